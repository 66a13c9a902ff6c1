/*
 * Shows a live order-book view for the stock code taken from MQS.currentStockCode at refresh:
 * latest price, change, best bid and ask, five depth rows and up to five recent trade entries,
 * with ask and bid buttons that open an order ticket. When the fragment becomes visible, a
 * background thread waits for the views and sends message 201, which runs refreshData; it clears
 * the screen and, on another thread, rebuilds the subscription lists and loads market times.
 * Incoming quote batches are parsed by PriceDataTask on MQS.threadPool1, merged into one field map
 * through mergeQuote, and posted as an updateWhat message that onMessage renders. depthMap
 * persists across batches and is emptied only by clearViews.
 */
package app.quote2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapters.AskBidPriceAdapter;
import app.adapters.LastTransDetailAdapter;
import app.fragment.RefreshContentFragment;
import app.quote.QuoteField;
import app.quote.QuoteGroup;
import quote.QuoteItem;
import app.model.AskBidData;
import app.model.AskBidEntry;
import app.model.DepthArray;
import app.model.PriceLevel;
import app.quote4.PriceColorHelper;
import app.quote4.StockFormatter;
import app.ranking.QuoteHelper;
import app.server.ServerSession;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.ticket.BidAskChinaTicketForQuoteFM;
import com.telvezo.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class QuoteDepthFragment extends RefreshContentFragment implements View.OnClickListener {
    /**
     * Holds the ticket popup while it is open; the dismiss listener set in openTicket sets it back
     * to null.
     */
    BidAskChinaTicketForQuoteFM ticketDialog;
    private LayoutInflater layoutInflater;
    private View rootView;

    /**
     * Written by the background thread in refreshData and read in onMessage; it stays null until
     * the first fetch returns.
     */
    private String[] quoteInfo;
    private String depthTransText;

    private TextView percent3Text, percent4Text, percent5Text, percent6Text, percent7Text, percent8Text;

    private LinearLayout temptable4Layout, askBidTitleLayout, lastTransTitleLayout;
    private RelativeLayout below5LinesLayout;

    /**
     * Maps depth row index 0 to 4 to the level shown in that row. Partial updates are merged into
     * it field by field, so a row keeps its last known values until clearViews empties the map.
     */
    private Map<Integer, PriceLevel> depthMap = new HashMap<Integer, PriceLevel>();
    /**
     * Taken from QuoteMainFragment3.titleTextSize and used both for adapter row height and for the
     * offset of the lower layout.
     */
    private int rowHeight;

    private AskBidPriceAdapter askBidAdapter;

    private LastTransDetailAdapter lastTransAdapter;

    private View dividerLine;
    private ListView askBidList, lastTransList;
    private TransTextView nominalText, updownText, updownNumText, askText, bidText;
    private ImageView arrowImg, bidImg, askImg, queueMoreImg;
    private TextView queueMoreText;

    /**
     * Marks messages that carry a merged field map, as distinct from message 201, which triggers a
     * refresh.
     */
    private final int updateWhat = 1000;
    /**
     * Snapshot of MQS.currentStockCode taken at each refresh; PriceDataTask drops any field whose
     * normalized code differs from it.
     */
    private String stockCode = "";

    /**
     * Resets every widget and both adapters before a new subscription. Emptying depthMap here
     * stops depth levels of the previously shown stock from being merged into the new one. It
     * needs initViews to have run first, because the fields are null before that.
     */
    private void clearViews() {
        arrowImg.setVisibility(ImageView.GONE);
        nominalText.setText("");
        updownText.setText("");
        updownNumText.setText("");
        askText.setText("");
        bidText.setText("");
        depthMap.clear();
        askBidAdapter.clearDepths();
        lastTransAdapter.clear();
        percent3Text.setVisibility(TextView.INVISIBLE);
        percent4Text.setVisibility(TextView.INVISIBLE);
        percent5Text.setVisibility(TextView.INVISIBLE);
        percent6Text.setVisibility(TextView.INVISIBLE);
        percent7Text.setText("");
        percent8Text.setText("");
    }

    /**
     * Binds all views from rootView and builds both adapters, so onCreateView must set rootView
     * and layoutInflater before calling it.
     */
    private void initViews() {
        depthTransText = MQS.appResources.getString(R.string.ashare_quote_depth_trans);
        arrowImg = (ImageView) rootView.findViewById(R.id.arrow_img);
        bidImg = (ImageView) rootView.findViewById(R.id.image_bid);
        askImg = (ImageView) rootView.findViewById(R.id.image_ask);
        nominalText = (TransTextView) rootView.findViewById(R.id.nominal);
        updownText = (TransTextView) rootView.findViewById(R.id.updown);
        updownNumText = (TransTextView) rootView.findViewById(R.id.updown_num);
        askText = (TransTextView) rootView.findViewById(R.id.ask);
        bidText = (TransTextView) rootView.findViewById(R.id.bid);

        dividerLine = rootView.findViewById(R.id.dividend_line);
        dividerLine.setVisibility(View.VISIBLE);

        temptable4Layout = (LinearLayout) rootView.findViewById(R.id.Temptable4);
        temptable4Layout.setVisibility(View.GONE);

        askBidTitleLayout = (LinearLayout) rootView.findViewById(R.id.ashare_askbid_title);
        askBidTitleLayout.setVisibility(View.VISIBLE);

        lastTransTitleLayout = (LinearLayout) rootView.findViewById(R.id.ashare_lasttrans_title);
        lastTransTitleLayout.setVisibility(View.GONE);

        below5LinesLayout = (RelativeLayout) rootView.findViewById(R.id.below5lines);
        View background = rootView.findViewById(R.id.background);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) background.getLayoutParams();
        layoutParams.topMargin = 0;
        background.setLayoutParams(layoutParams);
        queueMoreImg = (ImageView) rootView.findViewById(R.id.queue_moreimg);
        queueMoreImg.setVisibility(View.GONE);

        queueMoreText = (TextView) rootView.findViewById(R.id.queue_more);
        queueMoreText.setVisibility(View.GONE);
        below5LinesLayout.setBackgroundColor(MQS.appResources.getColor(R.color.transparent));

        askBidList = (ListView) rootView.findViewById(R.id.askbid_list);
        lastTransList = (ListView) rootView.findViewById(R.id.lasttrans_list);

        rowHeight = QuoteMainFragment3.titleTextSize;
        // The depth adapter gets the shared row height and a fixed five rows, matching the levels
        // 0 to 4 that renderQuote merges.
        askBidAdapter = new AskBidPriceAdapter(layoutInflater, rowHeight, 5);
        lastTransAdapter = new LastTransDetailAdapter(layoutInflater, rowHeight);

        askBidList.setAdapter(askBidAdapter);
        lastTransList.setAdapter(lastTransAdapter);

        percent3Text = (TextView) rootView.findViewById(R.id.pecent3);
        percent4Text = (TextView) rootView.findViewById(R.id.pecent4);
        percent5Text = (TextView) rootView.findViewById(R.id.pecent5);
        percent6Text = (TextView) rootView.findViewById(R.id.pecent6);
        percent7Text = (TextView) rootView.findViewById(R.id.pecent7);
        percent8Text = (TextView) rootView.findViewById(R.id.pecent8);

        // The buttons get this fragment as their click listener only when MQS.isShSymbol is set.
        // Otherwise they show the alternate drawables and their listeners are cleared, so onClick
        // is never reached for them.
        if (MQS.isShSymbol) {
            bidImg.setImageResource(R.drawable.btn_bid);
            askImg.setImageResource(R.drawable.btn_ask);
            bidImg.setOnClickListener(this);
            askImg.setOnClickListener(this);
        } else {
            bidImg.setImageResource(R.drawable.btn_bid_dl);
            askImg.setImageResource(R.drawable.btn_ask_dl);
            bidImg.setOnClickListener(null);
            askImg.setOnClickListener(null);
        }

        RelativeLayout.LayoutParams below5LinesParams = (RelativeLayout.LayoutParams) below5LinesLayout.getLayoutParams();
        // The lower layout starts six row heights down; with rowHeight 30 the top margin is 180.
        below5LinesParams.topMargin = rowHeight * 6;
        below5LinesLayout.setLayoutParams(below5LinesParams);
    }

    /**
     * Copies the recognised keys from one field's value map into the batch map quoteMap,
     * formatting them on the way. For single-value keys a later field in the same batch overwrites
     * an earlier one, while depth arrays under "318" are appended in arrival order.
     */
    private void mergeQuote(String itemCode, HashMap<String, Object> quoteMap, Map<String, Object> quoteToBeMergedMap) {

        // A null value is stored as "" rather than skipped, so renderQuote blanks the widget
        // instead of keeping the old text.
        if (quoteToBeMergedMap.containsKey("34")) {
            quoteMap.put(
                    "34",
                    quoteToBeMergedMap.get("34") == null ? ""
                            : StockFormatter.formatPrice(String.valueOf(quoteToBeMergedMap.get("34"))));
        }
        if (quoteToBeMergedMap.containsKey("36")) {
            // Expects a Double. Only values above zero get an added "+", so 1.5 becomes "(+"
            // followed by formatChange("1.5") and "%)", while zero and negative values get no
            // prefix.
            quoteMap.put(
                    "36",
                    quoteToBeMergedMap.get("36") == null ? ""
                            : ("(" + (((Double) quoteToBeMergedMap.get("36")) > 0 ? "+"
                            + StockFormatter.formatChange(quoteToBeMergedMap.get("36").toString()) : StockFormatter.formatChange(quoteToBeMergedMap.get("36").toString())) + "%)"));
        }
        if (quoteToBeMergedMap.containsKey("40")) {
            // Same sign rule as "36", but without the parentheses and percent sign; renderQuote
            // also uses this string to pick the price colour and the arrow.
            quoteMap.put(
                    "40",
                    quoteToBeMergedMap.get("40") == null ? ""
                            : (((Double) quoteToBeMergedMap.get("40")) > 0 ? "+"
                            + StockFormatter.formatChange(quoteToBeMergedMap.get("40").toString()) : StockFormatter.formatChange(quoteToBeMergedMap.get("40").toString())));
        }

        // "53" ends up in bidText and "52" in askText, and those texts are the prices read by the
        // bid and ask buttons in onClick.
        if (quoteToBeMergedMap.containsKey("53")) {
            quoteMap.put(
                    "53",
                    quoteToBeMergedMap.get("53") == null ? ""
                            : StockFormatter.formatPrice(String.valueOf(quoteToBeMergedMap.get("53"))));
        }
        if (quoteToBeMergedMap.containsKey("52")) {
            quoteMap.put(
                    "52",
                    quoteToBeMergedMap.get("52") == null ? ""
                            : StockFormatter.formatPrice(String.valueOf(quoteToBeMergedMap.get("52"))));
        }

        // Depth updates are collected under "318"; renderQuote merges levels 0 to 4, the adapter's
        // five rows, into depthMap on the UI thread and pushes it to the adapter. A value that is
        // not a DepthArray leaves no entry.
        if (quoteToBeMergedMap.containsKey("318")) {
            if (quoteToBeMergedMap.get("318") instanceof DepthArray) {
                // The list is created by the first depth update in a batch and reused by later
                // ones, so none are lost before renderQuote replays them.
                List<DepthArray> depthUpdates = (List<DepthArray>) quoteMap.get("318");
                if (depthUpdates == null) {
                    depthUpdates = new ArrayList<DepthArray>();
                    quoteMap.put("318", depthUpdates);
                }
                depthUpdates.add((DepthArray) quoteToBeMergedMap.get("318"));
            }
        }

        // Trade entries replace any earlier "82S1" list in the batch rather than adding to it. For
        // eight entries the loop takes indices 7, 6, 5, 4 and 3.
        if (quoteToBeMergedMap.containsKey("82S1") && (quoteToBeMergedMap.get("82S1") != null)
                && quoteToBeMergedMap.get("82S1") instanceof AskBidData) {
            AskBidData askbidData = (AskBidData) quoteToBeMergedMap.get("82S1");
            if (null != askbidData && null != askbidData.getEntries()) {
                int count = 0;
                List<AskBidEntry> newestEntries = new ArrayList<AskBidEntry>();
                Vector<AskBidEntry> askBidEntries = askbidData.getEntries();
                if (null != askBidEntries) {
                    // newest entries first, at most five
                    for (int i = askBidEntries.size() - 1; i >= 0; i--) {
                        newestEntries.add(askBidEntries.get(i));
                        if (++count == 5) {
                            break;
                        }
                    }
                    quoteMap.put("82S1", newestEntries);
                }
            }
        }

        if (quoteToBeMergedMap.containsKey("327")) {
            // Stored as a string for QuoteHelper.setLimitArrow in renderQuote.
            if ((quoteToBeMergedMap.get("327") != null)) {
                quoteMap.put("327", quoteToBeMergedMap.get("327").toString());
            }
        }
    }

    /**
     * Updates only the widgets whose keys are in the batch; widgets for absent keys keep their
     * previous text. It touches views, so it runs from onMessage rather than from the pool thread.
     */
    private void renderQuote(HashMap<String, Object> quoteMap) {

        if (quoteMap.containsKey("34")) {
            nominalText.setText(quoteMap.get("34").toString());
        }
        if (quoteMap.containsKey("36")) {
            updownText.setText(quoteMap.get("36").toString());
        }
        if (quoteMap.containsKey("40")) {
            String change = quoteMap.get("40").toString();
            updownNumText.setText(change);
            // The style array holds the price text colour at index 0, the arrow background at
            // index 1 and the arrow visibility at index 2.
            int[] style = PriceColorHelper.getChangeStyle(MQS.appContext, change);
            nominalText.setTextColor(style[0]);
            arrowImg.setBackgroundResource(style[1]);
            arrowImg.setVisibility(style[2]);
        }

        if (quoteMap.containsKey("53")) {
            bidText.setText(quoteMap.get("53").toString());
        }
        if (quoteMap.containsKey("52")) {
            askText.setText(quoteMap.get("52").toString());
        }

        if (quoteMap.containsKey("318")) {
            // Arrays are applied in arrival order, so a later update to a field of a level wins.
            // The adapter always gets the whole map, even when only one level changed.
            for (DepthArray depthArray : (List<DepthArray>) quoteMap.get("318")) {
                for (int i = 0; i < 5; i++) {
                    if (depthArray.hasLevel(i)) {
                        mergeDepth(i, depthArray.getLevel(i));
                    }
                }
            }
            askBidAdapter.setDepths(depthMap);
        }

        if (quoteMap.containsKey("327")) {
        	// This runs after the change style from "40", so any change it makes to arrowImg comes
        	// last when both keys arrive in one batch.
        	QuoteHelper.setLimitArrow(quoteMap.get("327").toString(), arrowImg);
        }

        if (quoteMap.containsKey("82S1")) {
            lastTransAdapter.setItems((List<AskBidEntry>) quoteMap.get("82S1"));
        }
    }

    /**
     * Applies a partial update to one depth row: null fields in the update keep the stored value.
     * On a row's first update the given object itself is stored, so later merges change that same
     * object; a null level there becomes an empty PriceLevel.
     */
    private void mergeDepth(int rowIndex, PriceLevel level) {
        PriceLevel existingLevel = depthMap.get(rowIndex);
        if (existingLevel != null) {
            if ((level.getBidPrice() != null)) {
                existingLevel.setBidPrice(level.getBidPrice());
            }
            if ((level.getAskPrice() != null)) {
                existingLevel.setAskPrice(level.getAskPrice());
            }
            if ((level.getBidVolume() != null)) {
                existingLevel.setBidVolume(level.getBidVolume());
            }
            if ((level.getAskVolume() != null)) {
                existingLevel.setAskVolume(level.getAskVolume());
            }
            if ((level.getBidCount() != null)) {
                existingLevel.setBidCount(level.getBidCount());
            }
            if ((level.getAskCount() != null)) {
                existingLevel.setAskCount(level.getAskCount());
            }
        } else {
            depthMap.put(rowIndex, level == null ? new PriceLevel() : level);
        }
    }

    /**
     * Clears the views on the calling thread, then a background thread resets the inherited
     * updateCodes and subscribedCodes lists and fetches market times. quoteInfo is replaced only
     * when that fetch returns, so messages handled before then see the old value or null.
     */
    public void refreshData() {
        stockCode = MQS.currentStockCode;
        clearViews();
        new Thread() {
            public void run() {
                updateCodes.clear();
                updateCodes.add(stockCode);
                subscribedCodes = new ArrayList<String>();
                subscribedCodes.add("82S1");
                MQS.expandCodeGroups(subscribedCodes, false, updateCodes);

                quoteInfo = ServerSession.fetchAllMarketTimes(depthTransText, stockCode);
            }
        }.start();
    }

    public void openTicket(View anchor, Bundle bundle) {
        Intent intent = new Intent();
        // The bundle built in onClick travels to the ticket as intent extras.
        intent.putExtras(bundle);
        // The existing dialog is reused while it is open. On dismiss, the reference is dropped so
        // the next click builds a new one, and MQS.currentFragment is reset.
        if (ticketDialog == null) {
            ticketDialog = BidAskChinaTicketForQuoteFM.newInstance(this);
        }

        ticketDialog.openTicket(intent, getActivity());
        // The listener is set again on every open, replacing the previous one on the same popup.
        ticketDialog.ticketPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                MQS.currentFragment = QuoteMainFragment3.instance;
                ticketDialog = null;
            }
        });
    }

    @Override
    public void onDataReceived(List<QuoteItem> quoteItems) {
        PriceDataTask task = new PriceDataTask();
        task.setItems(quoteItems);
        MQS.threadPool1.execute(task);
    }

    @Override
    public void onMessage(Message msg) {
        // Message 201 comes from the thread started in setUserVisibleHint once the views exist.
        if (msg.what == 201) {
            refreshData();
        } else if (msg.what == updateWhat) {
            // The market-time suffix is shown only when logged out, and only when quoteInfo
            // has loaded and its second entry is not empty.
            if (!MQS.loginState && (quoteInfo != null) && !TextUtils.isEmpty(quoteInfo[1])) {
                QuoteHelper.setSuffixText(quoteInfo, QuoteMainFragment.updateDateView,
                        MQS.appResources.getString(R.string.tip_submenu_refresh));
            }
            // The object is the field map built by PriceDataTask for one batch.
            HashMap<String, Object> quoteMap = (HashMap<String, Object>) msg.obj;
            renderQuote(quoteMap);
        }
    }

    @Override
    public void onClick(View v) {
        // The two cases differ only in BID_ASK ("A" or "B") and in which text supplies the price.
        switch (v.getId()) {
            case R.id.image_ask:
                // A ticket opens only when a stock code is set, the price text is not empty and
                // Util.isSpecialStockCode("ASHG") holds.
                if (!MQS.currentStockCode.equals("") && !askText.getText().equals("")
                		&& Util.isSpecialStockCode("ASHG")) {
                    try {
                        double price = Double.parseDouble(askText.getText().toString().trim());
                        Bundle ticketBundle = new Bundle();
                        // A leading market prefix is removed, so "SH.600000" becomes "600000";
                        // other codes pass unchanged.
                        ticketBundle.putString("STOCK_CODE",
                        		MQS.currentStockCode.startsWith("SH.")
                                        ? MQS.currentStockCode.replace("SH.", "") : MQS.currentStockCode);
                        ticketBundle.putString("BID_ASK", "A");
                        ticketBundle.putBoolean("SET_NOMINAL_PRICE", false);
                        ticketBundle.putString("ALLOW_ACTION", "C");
                        ticketBundle.putDouble("PRICE", price);
                        ticketBundle.putBoolean("FLOAT_WIN", true);
                        ticketBundle.putBoolean("RT_QUOTE", false);
                        ticketBundle.putString("ORDER_ACTION", "N");
                        ticketBundle.putString("EXCHANGE_CODE", "ASHG");
                        openTicket(getView(), ticketBundle);
                    } catch (NumberFormatException e) {
                        Log.e("Quote",
                                "NumberFormatException, when click image_ask. _code="
                                        + MQS.currentStockCode + ", ask price =" + askText.getText());
                    }
                }
                break;
            case R.id.image_bid:
                if (!MQS.currentStockCode.equals("") && !bidText.getText().equals("")
                		&& Util.isSpecialStockCode("ASHG")) {
                    try {
                        double price = Double.parseDouble(bidText.getText().toString().trim());
                        Bundle ticketBundle = new Bundle();
                        ticketBundle.putString("STOCK_CODE",
                        		MQS.currentStockCode.startsWith("SH.")
                                        ? MQS.currentStockCode.replace("SH.", "") : MQS.currentStockCode);
                        ticketBundle.putString("BID_ASK", "B");
                        ticketBundle.putBoolean("SET_NOMINAL_PRICE", false);
                        ticketBundle.putString("ALLOW_ACTION", "C");
                        ticketBundle.putDouble("PRICE", price);
                        ticketBundle.putBoolean("FLOAT_WIN", true);
                        ticketBundle.putBoolean("RT_QUOTE", false);
                        ticketBundle.putString("ORDER_ACTION", "N");
                        ticketBundle.putString("EXCHANGE_CODE", "ASHG");
                        openTicket(getView(), ticketBundle);
                    } catch (NumberFormatException e) {
                        Log.e("Quote",
                                "NumberFormatException, when click image_bid. _code="
                                        + MQS.currentStockCode + ", bid price =" + bidText.getText());
                    }
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutInflater = inflater;
        // enabled stays false while the layout is inflated and bound, which holds back the waiting
        // threads in setUserVisibleHint and PriceDataTask until the views exist.
        enabled = false;
        rootView = inflater.inflate(R.layout.quote_queue, null, false);

        initViews();

        enabled = true;

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // stopped is true only while the fragment is marked visible, so a hidden fragment does not
        // refresh on resume.
        if (stopped) {
            refreshData();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When shown, a thread polls every 100 ms until enabled is true and then sends 201, which
        // onMessage turns into refreshData. When hidden, stopped is cleared so onResume skips the
        // refresh.
        if (isVisibleToUser) {
            stopped = true;
            new Thread() {
                public void run() {
                    // wait until the views have been created
                    while (!enabled) {
                        try {
                            Thread.sleep(100L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    msgHandler.sendEmptyMessage(201);
                }
            }.start();
        } else {
            stopped = false;
        }
    }

    /**
     * Runs on MQS.threadPool1 and turns one batch of quote items into a single field map for the
     * UI message.
     */
    private class PriceDataTask implements Runnable {

        private List<QuoteItem> items;

        public void setItems(List<QuoteItem> items) {
            this.items = new ArrayList<QuoteItem>(items);
        }

        @Override
        public void run() {
            // One map per batch, so all fields for the current stock in this batch are rendered
            // together.
            HashMap<String, Object> updateFields = new HashMap<String, Object>();
            for (QuoteItem qi : items) {
                if ((qi instanceof QuoteGroup)) {
                    QuoteGroup quoteGroup = (QuoteGroup) qi;
                    if (quoteGroup.getFieldCount() > 0) {

                        for (QuoteField quoteField : quoteGroup.getFields()) {
                            String itemCode = quoteField.getCode();
                            // Codes are compared after normalization, so fields for any other
                            // stock are dropped before merging.
                            if (!StockFormatter.normalizeCode(stockCode).equals(StockFormatter.normalizeCode(itemCode))) {
                                continue;
                            }
                            Map<String, Object> quoteMap = quoteField.getValues();
                            if ((itemCode == null) || ("".equals(itemCode))) {
                                continue;
                            }
                            mergeQuote(itemCode, updateFields, quoteMap);
                        }

                    }
                }
            }

            // Holds the result until the views exist, since renderQuote would otherwise touch
            // unbound widgets.
            while (!enabled) {
                try {
                    Thread.currentThread().sleep(100L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A fresh Message is built for every batch, with the merged map as its payload.
            Message msg = new Message();
            msg.obj = updateFields;
            msg.what = updateWhat;
            msgHandler.sendMessage(msg);
        }
    }

}
