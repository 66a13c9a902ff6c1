package app.depth;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import app.fragment.RefreshContentFragment;
import app.server.AppSettings;
import quote.QuoteItem;

/**
 * Base of the futures pages that FuturesFragment2 shows in its content area (FuturesFragment,
 * DepthFragment): the two contract codes the host sets, the field ids, and the calls the host
 * makes on its content page. The pages name some of these calls differently; each call here
 * hands on to the other name (updateDepth/onPremiumChanged, updateLabels/updatePreCloseLabel,
 * resetAndRequest/onRefreshTick, refreshSubscribed/onStartRefresh, onMessage/onQuoteMessage,
 * onDataReceived/requestData).
 */
public abstract class BaseDepthFragment extends RefreshContentFragment {
    /** The contract codes the page shows (set by FuturesFragment2), row i shows codes.get(i). */
    public List<String> codes = new ArrayList<String>();
    protected List<String> fieldIds = new ArrayList<String>();
    public Handler handler = msgHandler;
    /** True once the page has resumed with its views; FuturesFragment2 refreshes it only then. */
    public boolean dataLoaded = false;

    @Override
    public void onResume() {
        super.onResume();
        dataLoaded = true;
    }

    public void clearRow(int index) {
    }

    public void updateDepth(Double basePrice, Double fallbackPrice) {
        onPremiumChanged(basePrice, fallbackPrice);
    }

    public void onPremiumChanged(Double premium, Double uiPrice) {
    }

    public void updateLabels(int mode) {
        updatePreCloseLabel(mode);
    }

    public void updatePreCloseLabel(int selectedIndex) {
    }

    public void resetAndRequest(String mode) {
        onRefreshTick(mode);
    }

    public void onRefreshTick(String requestId) {
    }

    public void refreshSubscribed() {
        onStartRefresh();
    }

    @Override
    public void onMessage(Message message) {
        onQuoteMessage(message);
    }

    public void onQuoteMessage(Message message) {
    }

    @Override
    public void onDataReceived(List<QuoteItem> items) {
        requestData(items);
    }

    public void requestData(List<QuoteItem> items) {
    }

    /** Requests the codes' fields: a subscription when AppSettings.refreshMode is "1", else a snapshot. */
    public void subscribe(List<String> codeList, List<String> fields) {
        sendQuoteRequest(codeList, fields, AppSettings.refreshMode.equals("1") ? "2" : "1");
    }

    public void subscribeQuotes(List<String> codeList, List<String> fields) {
        subscribe(codeList, fields);
    }

    public void resubscribe(List<String> codeList, List<String> fields, String mode) {
        sendQuoteRequest(codeList, fields, mode);
    }
}
