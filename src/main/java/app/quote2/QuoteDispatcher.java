package app.quote2;

import app.request.QuoteListener;

/**
 * Holds the page that takes the quote replies of the open news article (its ticket's requests);
 * null when no article is loading.
 */
public class QuoteDispatcher {
    public static QuoteListener listener;

    public static void setListener(QuoteListener quoteListener) {
        listener = quoteListener;
    }
}
