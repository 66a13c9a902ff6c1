package quote;

/**
 * What the quote stream hands to the pages: a QuoteGroup of quote updates, or a ListUpdate of a
 * sorted list's codes.
 */
public class QuoteItem {
}
