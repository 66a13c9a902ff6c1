package app.index;

import app.quote.SymbolInfo;

/** A product's names, as the product list (MarketCodes.productInfos) keeps them. */
public class IndexDisplayState extends SymbolInfo {
}
