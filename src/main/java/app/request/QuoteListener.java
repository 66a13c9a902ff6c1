package app.request;

/**
 * A page that takes the replies of its API requests (ApiMessageThread calls onResponse). Pages
 * implement it under one of six names; each default hands the reply on to the next, so the one a
 * page implements receives it.
 */
public interface QuoteListener {

	default void onResponse(ApiResponse response) {
		onQuoteEvent(response);
	}

	default void onQuoteEvent(ApiResponse response) {
		onQuoteUpdate(response);
	}

	default void onQuoteUpdate(ApiResponse response) {
		enqueue(response);
	}

	default void enqueue(ApiResponse response) {
		onTradeResponse(response);
	}

	default void onTradeResponse(ApiResponse response) {
		handleTradeResponse(response);
	}

	default void handleTradeResponse(ApiResponse response) {
	}
}
