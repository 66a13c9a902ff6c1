/*
 * Shows one stock's quote page: price, change, day and 52-week range, bid/ask and type-specific
 * fields, plus a mini chart and the user's holding. When the page becomes visible,
 * setUserVisibleHint sends message 201, and onMessage turns it into requestQuote. requestQuote
 * fetches and parses the quote on a worker thread into quoteData, then sends 1000, which makes
 * onMessage run updateQuote to fill the views. Holding data arrives through processMessage
 * ("portfolio" or "tradeUpdate") or through messageHandler draining the static taskQueue. All of
 * these paths end in updateHolding, which reads the shared clientPortfolio, nominalPrice and
 * quoteData. Tapping bid or ask opens a BidAskTicketForQuoteFM popup, whose server responses are
 * routed back through messageHandler.
 */
package app.quote2;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.talrotia.android.ChartActivity;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.talrotia.network.http.HTTPConnectController;
import com.telvezo.nstd.msg.ExRates;
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.nstd.msg.Portfolio;
import com.telvezo.nstd.msg.PortfolioResponse;
import com.telvezo.nstd.msg.UpdateResponse;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.struct.ClientPortfolioStruct;
import com.telvezo.ticket.BidAskTicketForQuoteFM;
import com.telvezo.util.Util;

import app.chart.ChartHelper;
import app.chart.indicator.IndicatorUtils;
import app.chart.indicator.PriceSeries;
import app.fragment.RefreshContentFragment;
import app.quote.NullableTextRecord;
import app.quote4.AppLogger;
import app.quote4.PriceColorHelper;
import app.quote4.StockFormatter;
import app.request.ApiResponse;
import app.request.QuoteListener;
import app.request.TaskQueue;
import app.server.AppSettings;
import app.server.ServerSession;
import app.trade.MessageRegistry;
import app.trade.ReturnCodeMessages;
import app.trade.TradeConnection;
import app.trade.TradeStorage;
import chart2.MiniChartDrawable;
import client.portfolio.ClientPortfolioFragment;
import quote.QuoteItem;
import quote.QuoteItem2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuoteFragment3 extends RefreshContentFragment implements View.OnClickListener, QuoteListener {

    /**
     * Log tag passed to AppLogger when a security id or stock code cannot be parsed as an integer.
     */
    private final String tag = "QuoteQuoteBmpFrag";
    /**
     * Set from the "type" key in updateQuote, where an empty value becomes "Stock"; it selects the
     * Warrant, CBBC or default label set. It is not reset between quotes, so a quote without a
     * "type" key keeps the previous type.
     */
    private String quoteType = "";
    /**
     * Copied from MQS.currentStockCode at each requestQuote; the chart request, the ChartActivity
     * intent and the ticket bundles all use this copy.
     */
    private String stockCodeValue = "";
    /**
     * Root view inflated from quote_quote_main and returned by onCreateView; bindViews looks up
     * the header, chart and bid/ask views in it.
     */
    private View quoteView;
    /**
     * Detail layout inflated from quote_for_hk_dl; bindDetailViews binds its fields and
     * onCreateView adds it to displayLayout.
     */
    private View hkView;
    private LinearLayout displayLayout;
    /**
     * Background of chartView: loadChart sets its config and series, and updateQuote sets its
     * previous close.
     */
    private MiniChartDrawable chartDrawable = new MiniChartDrawable();
    /**
     * Parsed quote fields by key, replaced as a whole by the requestQuote worker thread and read
     * by updateQuote, updateHolding and the bid click. It is null until the first quote is parsed.
     */
    private HashMap<String, String> quoteData;
    /**
     * Rotate hint animation; its listener shows rotateImage at alpha 200 while it plays and hides
     * it at alpha 0 when it ends.
     */
    private Animation rotateAnimation;
    private final int initialPage = 1;

    private ImageView arrowImage;
    private TransTextView nominal;
    private TransTextView updown;
    private TransTextView updownNum;
    private TransTextView open;
    private TransTextView peRatio;
    private TransTextView ask;
    private TransTextView bid;
    private TransTextView previousClose;
    private TransTextView noOfTrans;
    private TransTextView boardLot;
    private TransTextView high;
    private TransTextView low;
    private TransTextView high52w;
    private TransTextView low52w;
    private TransTextView spread;
    private TransTextView turnover;
    private TransTextView volume;
    private TransTextView yieldValue;
    private TransTextView currency;
    private TransTextView shortSell;
    private TransTextView marketCap;

    private TransTextView lotValue;
    private TransTextView lotSize;
    private TransTextView lotRatio;
    private TransTextView lotNote;
    private TransTextView yieldLabel;
    private TransTextView peRatioLabel;
    private TransTextView shortSellLabel;
    private TransTextView marketCapLabel;
    private ImageView askImage;
    private ImageView bidImage;
    private ImageView rotateImage;
    private ImageView enlargeImage;
    private LinearLayout holdingLayout;
    private LinearLayout dtdcLayout;
    private TransTextView stockOnHand;
    private TransTextView marketValue;
    private TransTextView stockCode;
    private TransTextView dtdcStockOnHand;
    private TransTextView dtdcStockCode;
    private TransTextView dtdcStockOnHandValue;
    /**
     * Non-null only while a ticket popup is open; the popup's dismiss listener sets it back to
     * null, and messageHandler checks it before routing order responses.
     */
    BidAskTicketForQuoteFM bidAskTicket;
    private View chartView;

    /**
     * Request id of an awaited holding query, -1 meaning none; messageHandler compares each
     * response code against it and resets it to -1 once matched.
     */
    private int pendingRequestId = -1;
    String exchangeCode = "HKG";
    /**
     * Holding of the current stock, or null. While it is null, updateHolding shows "---".
     */
    ClientPortfolioStruct clientPortfolio = null;
    /**
     * Raw "nominal" string from the latest quote; hideHoldings clears it so no market value is
     * computed from the previous stock's price.
     */
    String nominalPrice = null;
    /**
     * Static, so every instance shares one queue: onQuoteUpdate pushes responses onto it and
     * messageHandler drains it.
     */
    public static TaskQueue taskQueue = new TaskQueue();


    /**
     * Clears the old values, takes the code from MQS.currentStockCode and fetches the quote on a
     * background thread. The parsed map is applied on the handler thread through message 1000,
     * while the chart loads on its own thread at the same time.
     */
    private void requestQuote() {
        clearViews();
        stockCodeValue = MQS.currentStockCode;
        // When logged out, hideHoldings is skipped, so the holding rows keep the GONE state set in
        // bindDetailViews.
        if (MQS.loginState) {
            hideHoldings();
        }
        new Thread() {
            public void run() {
                QuoteJsonParser parser = new QuoteJsonParser();
                String mode;
                // Only the "sc" language asks for "schi" names; every other language gets "chi".
                if (MQS.isLanguage("sc")) {
                    mode = "schi";
                } else {
                    mode = "chi";
                }
                // Blocking GET on the worker thread carrying the login timestamp, the stock code,
                // the language mode and feed=true.
                String response = ServerSession.httpGetString(ServerSession.quoteUrl + "?"
                        + "LOGIN_TIMESTAMP=" + ServerSession.loginTimestamp + "&"
                        + "code=" + stockCodeValue + "&lang=" + mode + "&feed=" + "true").toString();
                quoteData = parser.parseStringMap(response);
                // The views must not be touched from this thread, so the parsed map is handed to
                // onMessage through message 1000.
                msgHandler.sendEmptyMessage(1000);
            }
        }.start();
        // Runs in parallel with the quote fetch, so the chart and the text fields can arrive in
        // either order.
        loadChart(stockCodeValue);
    }

    /**
     * Drops the cached holding and price so updateHolding shows "---" until fresh data arrives. When
     * logged in it also subscribes to "portfolio" messages, which come back through onMsg.
     */
    private void hideHoldings() {
        dtdcLayout.setVisibility(View.GONE);
        holdingLayout.setVisibility(View.GONE);
        clientPortfolio = null;
        nominalPrice = null;
        if (MQS.loginState) {
            TradeConnection.register2("portfolio", this);
        }
    }

    /**
     * Handles a "portfolio" reply: a failed reply shows the mapped return-code message as a toast.
     * A successful reply is scanned for HKG entries whose security id equals the current stock
     * code by integer value, so "00700" matches "700". If either code is not numeric, the
     * exception is logged and the entry is used without the code match. Each matching entry calls
     * updateHolding, so the last one wins.
     */
    private void onPortfolioResponse(PortfolioResponse result) {
        if (!MessageRegistry.checkSuccess(result)) {
            Resources r = MQS.appResources;
            String returnCode = result.getReturnCode();
            String errmsg = ReturnCodeMessages.getNoTradeMessage(returnCode, r, result.getReturnMsg());
            Toast.makeText(MQS.appContext, errmsg, Toast.LENGTH_SHORT).show();
            return;
        }

        // Holdings are ignored whenever more than one account is present.
        if (ServerSession.accountIds.size() > 1) {
            return;
        }

        for (int i = 0; i < result.getPortfolios().size(); i++) {
            Portfolio p = (Portfolio) result.getPortfolios().get(i);
            if (!p.getExchangeId().equals("HKG")) {
                continue;
            }
            try {
                if (Integer.valueOf(p.getSecId()).intValue() != Integer.valueOf(MQS.currentStockCode).intValue())
                    continue;
            } catch (NumberFormatException e) {
                AppLogger.log(tag, e.getMessage());
            }
            clientPortfolio = p.getClientPortfolioStruct(0);
            updateHolding(clientPortfolio, nominalPrice);
        }
    }

    /**
     * Applies a pushed "tradeUpdate" to the holding. It passes only when the update has a
     * portfolio, belongs to ServerSession.clientCode, only one account exists, the exchange is HKG
     * and the code matches numerically, with the same non-numeric fallthrough as
     * onPortfolioResponse.
     */
    private void onTradeUpdate(UpdateResponse p) {
        Portfolio portfolio = p.getPortfolio();
        if (portfolio == null) {
            return;
        }
        if (!portfolio.getAccId().equals(ServerSession.clientCode)) {
            return;
        }
        if (ServerSession.accountIds.size() > 1) {
            return;
        }
        if (!portfolio.getExchangeId().equals("HKG")) {
            return;
        }

        try {
            if (Integer.valueOf(portfolio.getSecId()).intValue() != Integer.valueOf(MQS.currentStockCode).intValue())
                return;
        } catch (NumberFormatException e) {
            AppLogger.log(tag, e.getMessage());
        }
        clientPortfolio = portfolio.getClientPortfolioStruct(0);
        updateHolding(clientPortfolio, nominalPrice);
    }

    /**
     * Binds the header, chart and bid/ask views from quoteView, wires the chart tap and rotate
     * hint, then lets bindDetailViews bind hkView's fields.
     */
    @SuppressLint("NewApi")
    private void bindViews() {
        displayLayout = (LinearLayout) quoteView.findViewById(R.id.display_ll);
        enlargeImage = (ImageView) quoteView.findViewById(R.id.enlargeImage);
        arrowImage = (ImageView) quoteView.findViewById(R.id.arrow_img);
        nominal = (TransTextView) quoteView.findViewById(R.id.nominal);

        updown = (TransTextView) quoteView.findViewById(R.id.updown);    //pchange
        updownNum = (TransTextView) quoteView.findViewById(R.id.updown_num); //change
        open = (TransTextView) quoteView.findViewById(R.id.open);
        previousClose = (TransTextView) quoteView.findViewById(R.id.previousclose);
        high = (TransTextView) quoteView.findViewById(R.id.high);
        low = (TransTextView) quoteView.findViewById(R.id.low);
        ask = (TransTextView) quoteView.findViewById(R.id.ask);
        bid = (TransTextView) quoteView.findViewById(R.id.bid);
        askImage = (ImageView) quoteView.findViewById(R.id.image_ask);
        bidImage = (ImageView) quoteView.findViewById(R.id.image_bid);

        rotateImage = (ImageView) quoteView.findViewById(R.id.rotate);
        rotateAnimation = AnimationUtils.loadAnimation(MQS.mainActivity, R.anim.my_rotate_action);
        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                rotateImage.setAlpha(200);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rotateImage.setAlpha(0);
            }
        });

        // hkView is bound here before onCreateView attaches it to displayLayout; findViewById on
        // the detached view still finds its children.
        bindDetailViews(hkView);

        // stock chart
        chartView = quoteView.findViewById(R.id.fiveminutechart_main);
        // The chart is drawn through a software layer, with chartDrawable as its background.
        chartView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        chartView.setBackgroundDrawable(chartDrawable);

        // When the chart is unavailable, neither branch runs: the chart has no click handler, and
        // the rotate and enlarge images keep their layout state. When landscapeChartMode is "1", a tap
        // opens ChartActivity; otherwise the rotate hint plays instead.
        if (isChartAvailable()) {
            if (AppSettings.landscapeChartMode.equals("1")) {
                rotateImage.setVisibility(View.GONE);
                Toast.makeText(MQS.appContext, R.string.jump_to_chart, Toast.LENGTH_SHORT).show();
                chartView.setOnClickListener(this);
                enlargeImage.setVisibility(View.VISIBLE);
                enlargeImage.setOnClickListener(this);
            } else {
                chartView.setOnClickListener(null);
                enlargeImage.setVisibility(View.GONE);
                rotateImage.setVisibility(View.VISIBLE);
                rotateImage.startAnimation(rotateAnimation);
            }
        }

        // Only when MQS.isShSymbol is true are the bid/ask images clickable and able to open a
        // ticket; otherwise they get the "_dl" images and no listener.
        if (MQS.isShSymbol) {
            bidImage.setImageResource(R.drawable.btn_bid);
            askImage.setImageResource(R.drawable.btn_ask);
            bidImage.setOnClickListener(this);
            askImage.setOnClickListener(this);
        } else {
            bidImage.setImageResource(R.drawable.btn_bid_dl);
            askImage.setImageResource(R.drawable.btn_ask_dl);
            bidImage.setOnClickListener(null);
            askImage.setOnClickListener(null);
        }
    }

    /**
     * Binds the detail and holding fields from the given view. Both holding rows start hidden, and
     * the short-sell and market-cap labels stay hidden while updateQuote still sets their text.
     */
    private void bindDetailViews(View view) {
        noOfTrans = (TransTextView) view.findViewById(R.id.NoofTr);
        boardLot = (TransTextView) view.findViewById(R.id.boardlot);
        peRatio = (TransTextView) view.findViewById(R.id.peratio);
        high52w = (TransTextView) view.findViewById(R.id.q52whigh);
        low52w = (TransTextView) view.findViewById(R.id.q52wlow);
        spread = (TransTextView) view.findViewById(R.id.spread);
        turnover = (TransTextView) view.findViewById(R.id.turnover);
        volume = (TransTextView) view.findViewById(R.id.volume);
        yieldValue = (TransTextView) view.findViewById(R.id.yield);
        currency = (TransTextView) view.findViewById(R.id.currency);
        shortSell = (TransTextView) view.findViewById(R.id.shortsell);
        marketCap = (TransTextView) view.findViewById(R.id.marketcap);
        yieldLabel = (TransTextView) view.findViewById(R.id.yield_t);
        peRatioLabel = (TransTextView) view.findViewById(R.id.peratio_t);
        shortSellLabel = (TransTextView) view.findViewById(R.id.shortsell_t);
        marketCapLabel = (TransTextView) view.findViewById(R.id.marketcap_t);

        holdingLayout = (LinearLayout) view.findViewById(R.id.tr_holding);
        stockOnHand = (TransTextView) view.findViewById(R.id.onHand);
        marketValue = (TransTextView) view.findViewById(R.id.marketvolume);
        holdingLayout.setVisibility(View.GONE);

        dtdcLayout = (LinearLayout) view.findViewById(R.id.tr_dtdc);
        stockCode = (TransTextView) view.findViewById(R.id.stock_code);
        dtdcStockOnHand = (TransTextView) view.findViewById(R.id.stock_onHand);
        dtdcStockCode = (TransTextView) view.findViewById(R.id.dtdc_stock_code);
        dtdcStockOnHandValue = (TransTextView) view.findViewById(R.id.dtdc_stock_onHand);

        shortSellLabel.setVisibility(View.GONE);
        marketCapLabel.setVisibility(View.GONE);
    }

    /**
     * For a logged-in delayed-quote user this reads QuoteMainFragment2's current page, otherwise
     * QuoteMainFragment's; true only when that page is 0.
     */
    private boolean isChartAvailable() {
        // Since && binds tighter than ?:, the test is (loginState && isDelayedUser()); a
        // logged-out delayed user therefore reads QuoteMainFragment's page.
        return MQS.loginState && MQS.isDelayedUser()
                ? QuoteMainFragment2.instance.currentPage == 0
                : QuoteMainFragment.currentInstance.currentPage == 0;
    }

    /**
     * Builds the "I5" series off the UI thread. The drawable update and invalidate are posted back
     * to chartView because views may only be touched on the UI thread.
     */
    private void loadChart(final String code) {
        new Thread() {
            public void run() {
                // Returns early if the views have not been bound yet, since the drawable update
                // below needs chartView to post to.
                if (chartView == null) {
                    return;
                }
                List<String> chartUrls = ChartHelper.buildChartRequest(code, "I5", HTTPConnectController.ReqTypeOfChart.Stock, true);
                // The chart key and the series are both fetched on this worker thread and captured
                // as finals for the posted Runnable.
                final NullableTextRecord chartInfo = IndicatorUtils.getChartKey(code);
                final PriceSeries priceSeries = IndicatorUtils.buildSeries(code, chartUrls, "I5");

                chartView.post(new Runnable() {
                    @Override
                    public void run() {
                        chartDrawable.setConfig(chartInfo);
                        chartDrawable.setSeriesData(priceSeries);
                        chartView.invalidate();
                    }
                });
            }
        }.start();
    }

    /**
     * Shows the holding row's market value as price × shares on hand × exchange rate. For example,
     * nominal "12.5" with "1,000" on hand in HKD gives 12.5 × 1000 × 1 = 12500. If either input is
     * null, the value fields show "---" and the row is left as it is. A missing currency is
     * treated like HKD.
     */
    private void updateHolding(ClientPortfolioStruct clientPortfolio, String nominalPrice) {
        if (clientPortfolio == null || nominalPrice == null) {
            stockOnHand.setText("---");
            marketValue.setText("---");
            // Yellow below marks a shown value.
            holdingLayout.setBackgroundColor(Color.TRANSPARENT);
            return;
        }
        // The row is shown only here, once both inputs exist; the null branch above never changes
        // its visibility.
        holdingLayout.setVisibility(View.VISIBLE);
        stockOnHand.setText(clientPortfolio.getStockOnHand());
        float currentPrice = 0;
        float onHand = 0;
        try {
            currentPrice = Float.valueOf(nominalPrice);
            // Thousands separators are stripped first, so "1,000" parses as 1000. A parse failure
            // leaves the value at 0 and the market value at 0.
            onHand = Float.valueOf(clientPortfolio.getStockOnHand().replaceAll(",", ""));
        } catch (Exception e) {
        }
        double exchangeRate = 1;
        List<ExRates> exRatesList = TradeStorage.getExRates();
        // Without a rate list, or for HKD or a missing currency, the rate stays 1. Otherwise the
        // first ExRates whose fromCcy equals the quote currency supplies it, and with no match the
        // rate also stays 1.
        if (exRatesList != null) {
            if (quoteData.get("currency") != null && !quoteData.get("currency").equals("HKD")) {
                for (int j = 0; j < exRatesList.size(); j++) {
                    if (quoteData.get("currency").equals(exRatesList.get(j).getFromCcy())) {
                        exchangeRate = exRatesList.get(j).getExRate();
                        break;
                    }
                    if (j == exRatesList.size() - 1 && onHand != 0) {
                        break;
                    }
                }
            }
        }
        // For a JPY quote the price is scaled by 1000 before multiplying, so nominal 0.5 with 2000
        // on hand at rate 1 gives 0.5 × 1000 × 2000 = 1,000,000.
        if ("JPY".equals(quoteData.get("currency"))) {
            currentPrice = currentPrice * 1000;
        }
        marketValue.setText(Util.formatMoney(currentPrice * onHand * exchangeRate));
        holdingLayout.setBackgroundColor(Color.YELLOW);
    }

    /**
     * Fills the views from quoteData on the handler thread. Each field changes only when its key
     * is present, so a missing key leaves the blank that clearViews set in requestQuote. Returns
     * at once if no quote has been parsed.
     */
    private void updateQuote() {
        if (quoteData == null)
            return;

        // Writes the quote timestamp into QuoteMainFragment's shared date view, as "* <timestamp>
        // ".
        QuoteMainFragment.updateDateView.setText("* " + StockFormatter.emptyIfNull(quoteData.get("timestamp")) + " ");
        // Registers a QuoteItem2 for this code with ServerSession; the name goes into the
        // simplified or traditional slot according to the current language.
        QuoteItem2 q = new QuoteItem2();
        q.setCode(MQS.currentStockCode);
        if (MQS.isLanguage("sc")) {
            q.setSimplifiedName(StockFormatter.emptyIfNull(quoteData.get("name")));
        } else {
            q.setTraditionalName(StockFormatter.emptyIfNull(quoteData.get("name")));
        }

        q.setEnglishName(StockFormatter.emptyIfNull(quoteData.get("nameeng")));
        q.setLot(StockFormatter.emptyIfNull(quoteData.get("lot")));
        // Only the first three characters of the currency are kept, so "HKD(x)" becomes "HKD"; a
        // value shorter than three characters becomes null and then "" through emptyIfNull.
        q.setCurrency(StockFormatter.emptyIfNull(quoteData.get("currency") == null || quoteData.get("currency").length() < 3 ? null : quoteData.get("currency").substring(0, 3)));
        q.setSpreadType(StockFormatter.emptyIfNull(quoteData.get("spreadtype")));
        // Stores only the upper-cased first character of the snapshot, so "yes" becomes "Y"; a
        // missing or empty value stores null.
        q.setSnapshot(quoteData.get("snapshot") != null && quoteData.get("snapshot").length() > 0 ? quoteData.get("snapshot").substring(0, 1).toUpperCase() : null);

        ServerSession.addQuoteEntry(q);

        if (quoteData.containsKey("nominal")) {
            nominal.setText(StockFormatter.padToThreeDecimals(quoteData.get("nominal")));
            // getChangeStyle returns three ints from the change value: the text color, the arrow
            // background resource and the arrow visibility.
            int[] colors = PriceColorHelper.getChangeStyle(MQS.mainActivity,
                    quoteData.get("chg"));
            nominal.setTextColor(colors[0]);
            arrowImage.setBackgroundResource(colors[1]);
            arrowImage.setVisibility(colors[2]);
            // The new price is stored and the holding recomputed, so the market value follows each
            // quote.
            nominalPrice = quoteData.get("nominal");
            updateHolding(clientPortfolio, nominalPrice);
        }

        if (quoteData.containsKey("perchg")) {
            String perchg = StockFormatter.formatWithSign(quoteData.get("perchg"));
            // Shown as "(" + signed value + "%)"; an empty formatted value leaves the field as
            // cleared.
            if (perchg != null && !perchg.equals("")) {
                updown.setText("(" + perchg + "%)");
            }
        }

        if (quoteData.containsKey("chg")) {
            updownNum.setText(StockFormatter.formatWithSign(quoteData.get("chg")));
        }

        if (quoteData.containsKey("high")) {
            high.setText(StockFormatter.roundToThreeDecimals(quoteData.get("high")));
        }

        if (quoteData.containsKey("low")) {
            low.setText(StockFormatter.roundToThreeDecimals(quoteData.get("low")));
        }

        if (quoteData.containsKey("prevcls")) {
            previousClose.setText(StockFormatter.roundToThreeDecimals(quoteData.get("prevcls")));
            // The chart drawable gets the previous close as well, and invalidate makes the chart
            // redraw with it.
            chartDrawable.setPrevClose(quoteData.get("prevcls"));
            chartView.invalidate();
        }

        if (quoteData.containsKey("open")) {
            open.setText(StockFormatter.roundToThreeDecimals(quoteData.get("open")));
        }

        if (quoteData.containsKey("bid")) {
            bid.setText(StockFormatter.padToThreeDecimals(StockFormatter.emptyIfNull(quoteData.get("bid"))));
        }

        if (quoteData.containsKey("ask")) {
            ask.setText(StockFormatter.padToThreeDecimals(StockFormatter.emptyIfNull(quoteData.get("ask"))));
        }

        if (quoteData.containsKey("turnover")) {
            turnover.setText(StockFormatter.emptyIfNull(quoteData.get("turnover")));
        }

        if (quoteData.containsKey("volume")) {
            volume.setText(StockFormatter.formatCompactLong(quoteData.get("volume")));
        }
        if (quoteData.containsKey("NoOfTrans")) {
            noOfTrans.setText(StockFormatter.emptyIfNull(quoteData.get("NoOfTrans")));
        }
        if (quoteData.containsKey("lot")) {
            boardLot.setText(StockFormatter.emptyIfNull(quoteData.get("lot")));
        }

        // Joined as "bid/ask", for example "0.01" and "0.05" give "0.01/0.05". When both keys are
        // present but empty the result is "/", which is blanked below; with only the ask key it
        // reads "/ask".
        String spreadValue = "";
        if (quoteData.containsKey("spreadbid")) {
            spreadValue += StockFormatter.emptyIfNull(quoteData.get("spreadbid"));
        }
        if (quoteData.containsKey("spreadask")) {
            spreadValue += "/" + StockFormatter.emptyIfNull(quoteData.get("spreadask"));
        }

        if (spreadValue.equals("/")) {
            spreadValue = "";
        }
        spread.setText(spreadValue);

        if (quoteData.containsKey("type")) {
            quoteType = StockFormatter.emptyIfNull(quoteData.get("type"));
        }
        if (quoteType.equals(""))
            quoteType = "Stock";

        String yieldLabelText = "";
        String peRatioLabelText = "";
        String shortSellLabelText = "";
        String marketCapLabelText = "";
        Resources res = MQS.appResources;
        // A warrant reuses the yield slot for implied volatility (IV) and the P/E slot for the
        // strike price, under warrant labels.
        if (quoteType.equals("Warrant")) {
            yieldLabelText = res.getString(R.string.periv);
            peRatioLabelText = res.getString(R.string.exercseprice);
            shortSellLabelText = res.getString(R.string.availabletradingday);
            marketCapLabelText = res.getString(R.string.effectivegearingratio);

            String peRatioText = "";
            if (quoteData.containsKey("IV")) {
                yieldValue.setText(StockFormatter.roundToThreeDecimals(quoteData.get("IV")));
            }
            if (quoteData.containsKey("strike")) {
                peRatioText = StockFormatter.roundToThreeDecimals(quoteData.get("strike"));
                peRatio.setText(peRatioText);
            }

        } else if (quoteType.equals("CBBC")) {

            // A CBBC reuses the yield slot for the call price and the P/E slot for the strike
            // price.
            yieldLabelText = res.getString(R.string.callprice);
            peRatioLabelText = res.getString(R.string.exercseprice);
            shortSellLabelText = res.getString(R.string.availabletradingday);
            marketCapLabelText = res.getString(R.string.gearingratio);

            String peRatioText = "";
            if (quoteData.containsKey("callprice")) {
                yieldValue.setText(StockFormatter.roundToThreeDecimals(quoteData.get("callprice")));
            }
            if (quoteData.containsKey("strike")) {
                peRatioText = StockFormatter.roundToThreeDecimals(quoteData.get("strike"));
                peRatio.setText(peRatioText);
            }
        } else {
            // Any other type shows P/E and yield; a yield that formats to "" shows empty instead
            // of a bare "%".
            yieldLabelText = res.getString(R.string.yield);
            peRatioLabelText = res.getString(R.string.peratio);
            shortSellLabelText = res.getString(R.string.listprice);
            marketCapLabelText = res.getString(R.string.marketcap);

            String peRatioText = "";
            if ((quoteData.containsKey("p/er"))) {
                peRatioText = StockFormatter.roundToThreeDecimals(quoteData.get("p/er"));
                peRatio.setText(peRatioText);
            }

            String yieldText = "";
            if ((quoteData.containsKey("peryield"))) {
                if (!StockFormatter.roundToThreeDecimals(quoteData.get("peryield")).equals(""))
                    yieldText = StockFormatter.roundToThreeDecimals(quoteData.get("peryield")) + "%";
                yieldValue.setText(yieldText);
            }

        }

        // These two values are always blanked, whatever the type; only their hidden labels change.
        shortSell.setText("");
        marketCap.setText("");

        yieldLabel.setText(yieldLabelText);
        peRatioLabel.setText(peRatioLabelText);
        shortSellLabel.setText(shortSellLabelText);
        marketCapLabel.setText(marketCapLabelText);

        if (quoteData.containsKey("currency")) {
            currency.setText(StockFormatter.emptyIfNull(quoteData.get("currency")));
        }

        if (quoteData.containsKey("52weekhigh")) {
            high52w.setText(quoteData.get("52weekhigh") == null ? "" : StockFormatter.roundToThreeDecimals(quoteData.get("52weekhigh")));
        }
        if (quoteData.containsKey("52weeklow")) {
            low52w.setText(quoteData.get("52weeklow") == null ? "" : StockFormatter.roundToThreeDecimals(quoteData.get("52weeklow")));
        }
        // Colors are reset to black first, so a color from an earlier quote does not stay. The day
        // high is colored only when it is above the 52-week high, using the up color when
        // displayMode is "0" and the down color otherwise. Both values are compared as displayed
        // text.
        high.setTextColor(res.getColor(R.color.black));
        if (!high52w.getText().toString().equals("") && !high.getText().toString().equals("")) {
            if (StockFormatter.isGreater(high.getText().toString(), high52w.getText().toString())) {
                int color = AppSettings.displayMode.equals("0") ? res.getColor(R.color.up) : res.getColor(R.color.down);
                high.setTextColor(color);
            } else {
                high.setTextColor(res.getColor(R.color.black));
            }
        }

        // Mirror of the high rule: a day low below the 52-week low gets the down color in mode "0"
        // and the up color otherwise.
        low.setTextColor(res.getColor(R.color.black));
        if (!low52w.getText().toString().equals("") && !low.getText().toString().equals("")) {
            if (StockFormatter.isLess(low.getText().toString(), low52w.getText().toString())) {
                int color = AppSettings.displayMode.equals("0") ? res.getColor(R.color.down) : res.getColor(R.color.up);
                low.setTextColor(color);
            } else {
                low.setTextColor(res.getColor(R.color.black));
            }
        }
    }

    /**
     * Parses a holding-query body: the string "RTN00001", non-JSON text or JSON lacking
     * returnCode, totalRecord or portfolioHoldingList all give null. Otherwise the first parsed
     * holding is returned, or null if the list is empty or null.
     */
    private ClientPortfolioStruct parsePortfolio(String s) {
        ArrayList<ClientPortfolioStruct> list = new ArrayList<ClientPortfolioStruct>();
        if (!s.equals("RTN00001") && Util.isJson(s)) {
            Map result = Util.jsonToMap(s);
            if (result.containsKey("returnCode") && result.containsKey("totalRecord") && result.containsKey("portfolioHoldingList")) {
                list = ClientPortfolioFragment.parseHoldings(s, false);
            }
        }
        return (list != null && list.size() > 0) ? list.get(0) : null;
    }

    /**
     * Blanks every quote field and hides the arrow. Null entries are skipped, since fields that
     * have not been bound are still null.
     */
    public void clearViews() {
        TransTextView[] a = new TransTextView[]{
                nominal, updown, updownNum,
                open, peRatio, ask, bid, previousClose,
                noOfTrans, boardLot, high, low, high52w, low52w,
                spread, turnover, volume, yieldValue, currency,
                shortSell, marketCap, lotValue, lotSize, lotRatio, lotNote
        };
        for (TransTextView r: a) {
            if (r != null) {
                r.setText("");
            }
        }
        {
            if (arrowImage != null) {
                arrowImage.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Reuses an open ticket if there is one. On dismiss, MQS.currentFragment is reset and the reference is
     * dropped, so messageHandler stops routing responses to the ticket.
     */
    public void showBidAskTicket(View view, Bundle bundle) {
        Intent intent = new Intent();
        intent.putExtras(bundle);
        if (bidAskTicket == null) {
            bidAskTicket = BidAskTicketForQuoteFM.newInstance(this);
        }
        bidAskTicket.initFromIntent(intent, getActivity());

        bidAskTicket.mainPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                MQS.currentFragment = QuoteMainFragment.currentInstance;
                bidAskTicket = null;
            }
        });
    }

    /**
     * Posts an empty message after queuing, so messageHandler drains the queue on the thread whose
     * looper it was created on, the one that constructed this fragment.
     */
    @Override
    public void onQuoteUpdate(ApiResponse response) {
        taskQueue.push(response);
        messageHandler.sendMessage(messageHandler.obtainMessage());
    }

    @Override
    public void onDataReceived(List<QuoteItem> quoteItems) {

    }

    /**
     * Drains every queued response on each message and routes it by request id: first to the open
     * ticket's order request, then to its order-charge request, and otherwise to the pending holding
     * request. A response matching none of these is dropped.
     */
    public Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (taskQueue.size() == 0) {
                return;
            }
            while (taskQueue.size() > 0) {
                final ApiResponse result = taskQueue.poll();
                // Checked in this order: the ticket's pending buy id, then its last trade id, then
                // pendingRequestId. A code matching several of them is handled only by the first
                // match.
                if (bidAskTicket != null && bidAskTicket.getPendingBuyId() == result.getCode())
                {
                    // Submit is re-enabled before the result is handled, so the ticket can be used
                    // again once a reply arrives.
                    bidAskTicket.setSubmitEnabled(true);
                    bidAskTicket.handleNewOrderResult(result.getBody());
                } else if (bidAskTicket != null && bidAskTicket.getLastTradeId() == result.getCode())
                {
                    bidAskTicket.setSubmitEnabled(true);
                    bidAskTicket.showOrderConfirm(bidAskTicket.fetchOrderCharge(result.getBody()));
                } else if (pendingRequestId == result.getCode()) {
                    // Reset before parsing so that a repeated response with the same code is not
                    // applied again.
                    pendingRequestId = -1;
                    clientPortfolio = parsePortfolio(result.getBody());
                    updateHolding(clientPortfolio, nominalPrice);
                }
            }
        }
    };

    /**
     * Handles message 201 from setUserVisibleHint and 1000 from requestQuote. Any exception is
     * printed and swallowed, so a failed update leaves the page as it was.
     */
    @Override
    public void onMessage(Message msg) {
        try {
            switch (msg.what) {
                case 201:
                    requestQuote();
                    break;
                case 1000:
                    updateQuote();
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Routes trade messages by type, ignoring case; the casts assume "portfolio" always arrives as
     * a PortfolioResponse and "tradeUpdate" as an UpdateResponse.
     */
    @Override
    public void processMessage(MsgBase p) {
        String msgType = p.getMsgType();
        if (msgType.equalsIgnoreCase("portfolio")) {
            onPortfolioResponse((PortfolioResponse) p);
        } else if (msgType.equalsIgnoreCase("tradeUpdate")) {
            onTradeUpdate((UpdateResponse) p);
        }
    }

    /**
     * The enlarge icon and the chart itself both open ChartActivity with the current code and
     * interval "I5".
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.enlargeImage:
            case R.id.fiveminutechart_main:
                Intent intent = new Intent(MQS.mainActivity, ChartActivity.class);
                intent.putExtra("code", stockCodeValue);
                intent.putExtra("interval", "I5");
                startActivity(intent);
                break;
            case R.id.image_ask: {
                // No ticket opens for an empty or placeholder code.
                if (Util.isEmptyOrPlaceholder(stockCodeValue)) {
                    return;
                }
                // An empty ask field opens the ticket at price 0.0. Text that fails to parse is
                // logged and no ticket opens.
                String price = "0.0";
                try {
                    if (!ask.getText().equals("")) {
                        price = ask.getText();
                    }
                    double priceValue = Double.parseDouble(price);
                    Bundle b = new Bundle();
                    b.putString("STOCK_CODE", stockCodeValue);
                    b.putString("BID_ASK", "A");
                    b.putBoolean("SET_NOMINAL_PRICE", false);
                    b.putString("ALLOW_ACTION", "C");
                    b.putDouble("PRICE", priceValue);
                    b.putBoolean("FLOAT_WIN", true);
                    b.putBoolean("RT_QUOTE", false);
                    b.putString("ORDER_ACTION", "N");

                    showBidAskTicket(getView(), b);
                } catch (NumberFormatException e) {
                    Log.e("Quote", "NumberFormatException, when click image_ask. _code=" + stockCodeValue + ", ask price =" + ask.getText());
                }
            }
            break;
            case R.id.image_bid: {
                if (Util.isEmptyOrPlaceholder(stockCodeValue)) {
                    return;
                }
                String price = "0.0";
                try {
                    if (!bid.getText().equals("")) {
                        price = bid.getText();
                    }
                    double priceValue = Double.parseDouble(price);
                    Bundle b = new Bundle();
                    b.putString("STOCK_CODE", stockCodeValue);
                    b.putString("BID_ASK", "B");
                    b.putBoolean("SET_NOMINAL_PRICE", false);
                    b.putString("ALLOW_ACTION", "C");
                    b.putDouble("PRICE", priceValue);
                    b.putBoolean("FLOAT_WIN", true);
                    b.putBoolean("RT_QUOTE", false);
                    b.putString("ORDER_ACTION", "N");
                    // Unlike the ask bundle, the bid bundle also carries the quote currency, or
                    // null before any quote has been parsed.
                    b.putString("CURRENCY", quoteData == null ? null : quoteData.get("currency"));

                    showBidAskTicket(getView(), b);
                } catch (NumberFormatException e) {
                    Log.e("Quote", "NumberFormatException, when click image_bid. _code=" + stockCodeValue + ", bid price =" + bid.getText());
                }
            }
            break;

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // enabled stays false while views are inflated and bound, so the waiting thread in
        // setUserVisibleHint cannot send 201 before the fields exist.
        enabled = false;
        quoteView = inflater.inflate(R.layout.quote_quote_main, null, false);
        hkView = inflater.inflate(R.layout.quote_for_hk_dl, null, false);
        bindViews();

        displayLayout.addView(hkView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        enabled = true;

        return quoteView;
    }

    @Override
    public void onStop() {
        // Stopping the fragment dismisses any open ticket through onStartRefresh.
        super.onStop();
        onStartRefresh();
    }

    @Override
    public void onStartRefresh() {
        // Dismisses any open ticket; the ticket's dismiss listener, if it fires, clears
        // bidAskTicket.
        super.onStartRefresh();

        if (bidAskTicket != null) {
            bidAskTicket.dismissTicket();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible starts a thread that checks enabled every 100 ms and then sends 201 to
        // load the quote. Becoming hidden dismisses the ticket instead.
        if (isVisibleToUser) {
            new Thread() {
                public void run() {
                    // wait until the views have been created
                    while (!enabled) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    msgHandler.sendEmptyMessage(201);
                }
            }.start();
        } else {
            onStartRefresh();
        }
    }


}
