package event;

import app.request.ApiResponse;

/** Receives the replies of the trading HTTP requests a page made. */
public interface TradeResponseListener {
    void onTradeResponse(ApiResponse response);
}
