/*
 * Runs an order ticket for A-shares on the "ASHG" exchange code. The user enters a stock code or
 * receives one, the fragment subscribes to quotes for it, and it shows bid, nominal, ask and stock
 * details. Price and quantity can be stepped with plus/minus buttons, a custom keyboard and
 * spinners. An order goes through validateOrder, a confirmation dialog and then sendNewOrder,
 * which sends a NewOrderRequest through TradeConnection and keeps it in pendingOrders under its
 * message reference. Replies come back two ways: processMessage handles "newOrder" messages, and
 * queued ApiResponse objects are drained by tradeHandler on the handler's thread. Field values are
 * saved into lastTicketInfo when the ticket pauses, stops or is hidden, and restored when it
 * resumes or is shown.
 */
package com.telvezo.ticket;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.talrotia.android.MainActivity;
import com.talrotia.global.MQS;
import com.telvezo.components.AutoTextView;
import com.telvezo.nstd.msg.Account;
import com.telvezo.nstd.msg.ModifyOrderRequest;
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.nstd.msg.NewOrderRequest;
import com.telvezo.nstd.msg.NewOrderResponse;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.struct.StockInfoStruct;
import com.telvezo.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.quote2.QuoteJsonParser;

import app.net.AlertDialogHelper;
import app.net.DecimalInputFilter;
import app.net.NetworkConfig;
import app.net.OrderKeyboard;

import app.quote3.AShareQuoteFragment;

import app.quote4.AppLogger;
import app.quote4.PriceColorHelper;
import app.quote4.ShortNumberFormatter;
import app.quote4.StockFormatter;
import app.quote4.TradeConfig;

import app.info.LogoutDialogs;
import app.server.AppSettings;
import app.server.ServerSession;
import app.trade.ReturnCodeMessages;
import app.trade.TradeConnection;
import app.trade.TradeStorage;
import ui.trade.RtnMessages;
import ui.trade.TradeMenuFragment;
import app.request.ApiResponse;
import app.request.QuoteListener;
import app.request.TaskQueue;
import quote.QuoteItem2;

@SuppressLint("NewApi")
public class BidAskChinaTicketFM extends AShareQuoteFragment implements QuoteListener {
    /**
     * Static, so every instance shares it. updatePopupHeight sets it to the distance from just
     * above the price field down to the bottom of the screen; it stays -100 until that runs.
     */
    public static int popupHeight = -100;
    /**
     * Static queue shared by every instance. handleTradeResponse adds to it and tradeHandler
     * drains it. Whichever instance drains it consumes all pending entries, including ones no
     * request id of that instance matches.
     */
    public static TaskQueue tradeResponseQueue = new TaskQueue();

    private AlertDialog confirmDialog;
    private AlertDialog warningDialog;
    protected View rootView;
    protected Button bidAskButton;
    protected Button resetButton;
    protected Button pricePlusButton;
    protected Button priceMinusButton;
    protected Button qtyPlusButton;
    protected Button qtyMinusButton;
    protected Button toBidButton;
    protected Button toAskButton;
    protected TableLayout ticketLayout;
    protected TableLayout toBidAskLayout;

    /**
     * Number of steps fillSpinnerOptions lists on each side of the current value. The prompt
     * caches below are built once from these sizes, so changing a size after the first prompt
     * leaves the old text in place.
     */
    private int qtyPageSize = 50;
    private int pricePageSize = 50;
    /**
     * When false, fillSpinnerOptions reverses the option list so the largest value comes first and
     * remaps the selected index to match.
     */
    private boolean ascendingOrder = false;
    private String qtyPromptCache = null;
    private String pricePromptCache = null;
    protected TextView titleView;
    protected TextView currencyView, lotView;
    protected AutoTextView stockNameView;
    protected EditText priceEdit;
    protected EditText qtyEdit;
    protected EditText stockCodeEdit;
    protected String sessionId = null;
    protected String lastReturnCode = "";
    /**
     * "B" for bid and "A" for ask. sendNewOrder and the click handler send "S" for anything that
     * is not "B".
     */
    protected String orderSide = "B";
    /**
     * Numeric stock code. Zero or less means no stock is loaded, and refreshQuote, loadStockInfo
     * and applyRecentQuote all return early in that case.
     */
    protected int stockCodeNum = 0;
    protected int initialQty = -1;
    protected double initialPrice = 0.0;
    protected String queueType = "";
    protected String allowAction = "R";
    /**
     * "N" means a new order; any other value switches titles and the confirm layout to the modify
     * form, and the confirm button then sends nothing.
     */
    protected String orderAction = "N";
    protected String refNo = "";
    protected boolean setNominalPrice = false;
    protected boolean realtimeQuote = true;
    protected boolean pendingLoad = false;
    protected boolean priceMinusRepeating = false;
    protected boolean pricePlusRepeating = false;
    protected boolean qtyMinusRepeating = false;
    protected boolean qtyPlusRepeating = false;
    /**
     * Set by the quantity watcher on every change and by the price watcher in one case. Cleared
     * when loadStockInfo finishes loading a stock.
     */
    protected boolean qtyEdited = false;

    protected boolean fromNews = false;
    /**
     * Zero-padded code of the stock last loaded. refreshQuote skips a full reload when it matches.
     * refreshView sets it to null to force a reload, and clearStock sets it to "".
     */
    protected String lastStockCode = "";
    protected TextView bidQuoteView;
    protected TextView nominalQuoteView;
    protected TextView quoteDiffView;
    protected TextView quoteDiffByView;
    protected TextView askQuoteView;
    protected TextView quoteTimeView;
    protected TextView quoteCountView;
    protected TextView retainInfoView;
    /**
     * Read from the modify_comfirmation string resource: "N" or "n" give false, and any other text
     * gives true.
     */
    protected boolean confirmEnabled = false;
    protected StockInfoStruct stockInfo = new StockInfoStruct();
    protected Handler repeatHandler = new Handler();
    /**
     * Request ids that tradeHandler compares with each ApiResponse code. -1 means nothing is
     * pending. An id is reset to -1 when its response arrives, so a repeated response is ignored.
     */
    protected int newOrderRequestId = -1;
    protected int modifyRequestId = -1;
    /**
     * The current quote subscription. It is kept so that refreshQuote, onPause and a hidden ticket
     * can unsubscribe exactly what was requested.
     */
    protected List<String> subscribedCodes = new ArrayList<String>();
    protected List<String> subscribedKeys = new ArrayList<String>();
    protected QuoteJsonParser ticketSettings = new QuoteJsonParser();

    final int newOrderCode = 1;
    final int modifyOrderCode = 2;
    /**
     * 2 means refresh only the quote figures. refreshHandler sets it, refreshQuote then skips the
     * same-stock check and leaves the stock details alone, updateQuotes routes the reply to
     * applyQuoteDisplay, and applyQuoteDisplay puts it back to 0.
     */
    int refreshMode = 0;

    /**
     * transferRequest is the amount from an order result that asks for a stock transfer.
     * confirmedTransfer takes that value only when the user agrees in the transfer prompt, and is
     * set back to "0" before each ordinary send.
     */
    String displayStockCode = "", lastPriceText = "0", transferRequest = "0";
    private String confirmedTransfer = "0";
    ProgressDialog loadingDialog = null;
    boolean viewCreated = false;
    /**
     * Raw dates sorted in yyyyMMdd form as parseGoodTillDates left them, or a single empty string
     * when the session gives none.
     */
    private String[] goodTillDates = null;
    public BidAskTicketInfo lastTicketInfo;
    BidAskTicketContainer ticketContainer;

    OrderKeyboard keyboardHelper = null;

    private boolean active = false;
    protected int orderRequestId = -1;
    protected LinearLayout stockCodeLayout;
    protected LinearLayout bidLayout, nominalLayout, askLayout;
    LinearLayout topLayout;
    LinearLayout focusLayout;
    protected ImageView quoteImage;
    protected TableRow ordTypeRow;
    /**
     * Key into TradeConfig.brokerGroups. The group prefix plus a six-digit code gives the quote
     * key used with ServerSession.findQuote and with stockInfo codes.
     */
    String exchangeCode = "ASHG";
    TradeMenuFragment orderHost;

    /**
     * Snapshot of the ticket taken by saveTicketInfo: the three text fields plus a QuoteItem2
     * rebuilt from the displayed figures and the cached quote.
     */
    private class BidAskTicketInfo {
        String stockCode = "";
        String price = "";
        String qty = "";
        int orderTypeIndex = NetworkConfig.defaultOrderTypeIndex;
        int queryMode = 0;
        QuoteItem2 quote = null;

    }

    /**
     * Host and container go straight into fields rather than an arguments bundle. onCreate calls
     * orderHost at once and order handling reads ticketContainer, so instances are built through
     * this factory.
     */
    public static BidAskChinaTicketFM newInstance(TradeMenuFragment orderHost, BidAskTicketContainer ticketContainer) {
        BidAskChinaTicketFM fragment = new BidAskChinaTicketFM();
        fragment.orderHost = orderHost;
        fragment.ticketContainer = ticketContainer;
        return fragment;
    }

    /**
     * Clears the display and subscribes to quotes for the current code. With refreshMode 2 only
     * the quote figures are blanked and the request always goes out. Otherwise the call returns
     * when the code equals lastStockCode; if not, it blanks quote figures, price, quantity,
     * currency, lot, name and time, and records the new code. It then drops the old subscription
     * and requests the new one.
     */
    protected void refreshQuote() {

        // Returns only when the ticket is inactive and the market is also disabled, so an inactive
        // ticket still refreshes while the market is enabled.
        if (!active && !Util.isMarketEnabled("ASHG"))
            return;

        // "%06d" pads to six digits, for example 1 gives "000001" and 600519 stays "600519".
        // Negative codes are formatted too but return on the next check.
        String stkCode = String.format("%06d", stockCodeNum);
        if (stockCodeNum <= 0)
            return;

        if (refreshMode == 2) {

            nominalQuoteView.setText("");
            bidQuoteView.setText("");
            askQuoteView.setText("");
            quoteDiffView.setText("");
            quoteDiffByView.setText("");

            quoteImage.setVisibility(View.INVISIBLE);

            quoteTimeView.setText("");
        } else {

            if (lastStockCode != null && lastStockCode.equals(stkCode))
                return;

            nominalQuoteView.setText("");
            bidQuoteView.setText("");
            askQuoteView.setText("");
            quoteDiffView.setText("");
            quoteDiffByView.setText("");

            priceEdit.setText("0");
            qtyEdit.setText("0");

            quoteImage.setVisibility(View.INVISIBLE);

            currencyView.setText("");
            lotView.setText("");
            stockNameView.setText("");
            quoteTimeView.setText("");
            lastStockCode = stkCode;
        }

        // Must run before the lists are cleared, because unsubscribe is handed these same lists
        // with the old code and keys in them.
        unsubscribe(subscribedCodes, subscribedKeys);

        subscribedCodes.clear();
        subscribedCodes.add(Util.toQuoteCode(stkCode));

        subscribedKeys.clear();
        // A quote already in the session cache selects the shorter key list; without one the
        // longer list is requested. The same lists are reused by onResume and setUserVisibleHint
        // to resubscribe.
        QuoteItem2 cachedQuote = ServerSession.findQuote(TradeConfig.brokerGroups.get(exchangeCode) + stkCode);
        if (cachedQuote == null) {
            subscribedKeys.add("2");
            subscribedKeys.add("3");
            subscribedKeys.add("4");
            subscribedKeys.add("84");
            subscribedKeys.add("85");
            subscribedKeys.add("34");
            subscribedKeys.add("52");
            subscribedKeys.add("53");
            subscribedKeys.add("40");
            subscribedKeys.add("36");
            subscribedKeys.add("49");
        } else {
            subscribedKeys.add("34");
            subscribedKeys.add("52");
            subscribedKeys.add("53");
            subscribedKeys.add("40");
            subscribedKeys.add("36");
        }

        requestQuotes(subscribedCodes, subscribedKeys, true);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void initConfig() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Stretches the ticket table to at least the full screen width reported by the default
        // display.
        rootView.findViewById(R.id.TicketLayout).setMinimumWidth(dm.widthPixels);
        sessionId = ServerSession.sessionParams.get("sessionId");
        ticketLayout = (TableLayout) rootView.findViewById(R.id.TicketLayout);
        toBidAskLayout = (TableLayout) rootView.findViewById(R.id.ToBidAskLayout);
        toBidButton = (Button) rootView.findViewById(R.id.Btn_ToBid);
        toAskButton = (Button) rootView.findViewById(R.id.Btn_ToAsk);

        titleView = (TextView) rootView.findViewById(R.id.TextView_Title);
        stockNameView = (AutoTextView) rootView.findViewById(R.id.TextView_StockName);
        currencyView = (TextView) rootView.findViewById(R.id.TextView_Currency);
        lotView = (TextView) rootView.findViewById(R.id.TextView_Lot);
        stockCodeEdit = (EditText) rootView.findViewById(R.id.EditTextStockCode);
        stockCodeEdit.setText("");

        priceEdit = (EditText) rootView.findViewById(R.id.EditTextPrice);
        priceEdit.setBackgroundResource(R.drawable.edittext_bg);
        priceEdit.setFilters(new InputFilter[]{new DecimalInputFilter(4, 3)});

        bidQuoteView = (TextView) rootView.findViewById(R.id.quote_bid_text);
        nominalQuoteView = (TextView) rootView.findViewById(R.id.quote_nominal_text);
        quoteDiffView = (TextView) rootView.findViewById(R.id.Ord_QuoteDiff);
        quoteDiffByView = (TextView) rootView.findViewById(R.id.Ord_QuoteDiffBy);

        askQuoteView = (TextView) rootView.findViewById(R.id.quote_ask_text);
        quoteImage = (ImageView) rootView.findViewById(R.id.Ord_QuoteImg);
        stockCodeLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_stkCode);
        bidLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout3);
        nominalLayout = (LinearLayout) rootView.findViewById(R.id.LinearLayout02);
        askLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout5);
        quoteTimeView = (TextView) rootView.findViewById(R.id.tv_quote_time);
        quoteCountView = (TextView) rootView.findViewById(R.id.tv_quotecnt);
        retainInfoView = (TextView) rootView.findViewById(R.id.tv_retaininfo);
        focusLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout8);

        topLayout = (LinearLayout) rootView.findViewById(R.id.LinearLayout01);
        topLayout.setVisibility(View.VISIBLE);

        // Tapping the bid figure copies it into the price field and sets the quantity to
        // Util.qtyUp stepped once from 0 with the lot size. Nothing is copied while the figure is
        // empty. The custom keyboard is then closed and the focused field's text selected.
        bidLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isOrderLocked()) {
                    int lotSize = stockInfo.getLotSize();
                    int qty = Util.qtyUp(0, lotSize);
                    qtyEdit.setText(Util.formatQty(qty));
                    return;
                }

                if (!bidQuoteView.getText().equals("")) {
                    priceEdit.setText(bidQuoteView.getText());
                    int lotSize = stockInfo.getLotSize();
                    int qty = Util.qtyUp(0, lotSize);
                    qtyEdit.setText(Util.formatQty(qty));
                }
                if (keyboardHelper != null) {
                    keyboardHelper.dismiss();
                }
                selectInputText();
            }
        });
        // Same as the bid tap, but copies the nominal price.
        nominalLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isOrderLocked()) {
                    int lotSize = stockInfo.getLotSize();
                    int qty = Util.qtyUp(0, lotSize);
                    qtyEdit.setText(Util.formatQty(qty));
                    return;
                }

                if (!nominalQuoteView.getText().equals("")) {
                    priceEdit.setText(nominalQuoteView.getText());
                    int lotSize = stockInfo.getLotSize();
                    int qty = Util.qtyUp(0, lotSize);
                    qtyEdit.setText(Util.formatQty(qty));
                }
                if (keyboardHelper != null) {
                    keyboardHelper.dismiss();
                }
                selectInputText();
            }
        });
        // Same as the bid tap, but copies the ask price.
        askLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isOrderLocked()) {
                    int lotSize = stockInfo.getLotSize();
                    int qty = Util.qtyUp(0, lotSize);
                    qtyEdit.setText(Util.formatQty(qty));
                    return;
                }

                if (!askQuoteView.getText().equals("")) {
                    priceEdit.setText(askQuoteView.getText());
                    int lotSize = stockInfo.getLotSize();
                    int qty = Util.qtyUp(0, lotSize);
                    qtyEdit.setText(Util.formatQty(qty));
                }
                if (keyboardHelper != null) {
                    keyboardHelper.dismiss();
                }
                selectInputText();
            }
        });

        // With refreshSetting "0" each button keeps its own id. With any other value the ids are
        // swapped and the labels rewritten, so the "plus" fields point at the buttons in the minus
        // positions. Every handler below attaches through the fields, so they follow the swap.
        if ("0".equals(AppSettings.refreshSetting)) {
            pricePlusButton = (Button) rootView.findViewById(R.id.Btn_PricePlus);
            priceMinusButton = (Button) rootView.findViewById(R.id.Btn_PriceMinus);
            qtyPlusButton = (Button) rootView.findViewById(R.id.Btn_QtyPlus);
            qtyMinusButton = (Button) rootView.findViewById(R.id.Btn_QtyMinus);
        } else {
            String plus = getString(R.string.OrdTicket_Plus);
            String minus = getString(R.string.OrdTicket_Minus);

            pricePlusButton = (Button) rootView.findViewById(R.id.Btn_PriceMinus);
            pricePlusButton.setText(plus);
            priceMinusButton = (Button) rootView.findViewById(R.id.Btn_PricePlus);
            priceMinusButton.setText(minus);
            qtyPlusButton = (Button) rootView.findViewById(R.id.Btn_QtyMinus);
            qtyPlusButton.setText(plus);
            qtyMinusButton = (Button) rootView.findViewById(R.id.Btn_QtyPlus);
            qtyMinusButton.setText(minus);
        }

        qtyEdit = (EditText) rootView.findViewById(R.id.EditTextQty);
        qtyEdit.setBackgroundResource(R.drawable.edittext_bg);
        ordTypeRow = (TableRow) rootView.findViewById(R.id.TableRow_OrdType);

        // Padding width 9 in English and 12 otherwise, passed to setMinimumWidth so it is in
        // pixels.
        int padWidth = MQS.isLanguage("en") ? 9 : 12;
        rootView.findViewById(R.id.OrdTicket_Padding).setMinimumWidth(padWidth);

        // Created only once, so calling initConfig again keeps the same keyboard and its price
        // field binding.
        if (keyboardHelper == null) {
            keyboardHelper = new OrderKeyboard(getActivity(), false, true, exchangeCode);
            keyboardHelper.setPriceField(priceEdit);
        }

        stockCodeEdit.setRawInputType(InputType.TYPE_CLASS_TEXT);
        priceEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        qtyEdit.setInputType(InputType.TYPE_CLASS_TEXT);

        // The touch handler sets the input type to TYPE_NULL for one onTouchEvent call, so the
        // cursor moves without raising the system keyboard, then restores the type. It then shows
        // the custom keyboard for its key type. Returning true stops the default touch handling
        // from running a second time.
        class ShowKeyBoard implements View.OnTouchListener {
            int keyType;

            public ShowKeyBoard(int type) {
                this.keyType = type;
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                EditText edit = (EditText) v;
                int inType = edit.getInputType();// backup the input type
                edit.setInputType(InputType.TYPE_NULL);// disable soft input
                edit.onTouchEvent(event);// let the view handle the touch
                edit.setInputType(inType);// restore input type
                v.requestFocus();

                keyboardHelper.show(edit, keyType, stockCodeNum);
                return true; // consume touch event
            }
        }

        // keyboard types: 3 = stock code, 1 = price, 2 = quantity
        stockCodeEdit.setOnTouchListener(new ShowKeyBoard(3));
        priceEdit.setOnTouchListener(new ShowKeyBoard(1));
        qtyEdit.setOnTouchListener(new ShowKeyBoard(2));

        // On cancel only the stock code field reacts: clearing its focus triggers commitStockCode
        // through its focus listener. On confirm, focus moves from stock code to price and from
        // price to quantity; closing from quantity moves nothing.
        keyboardHelper.setListener(new OrderKeyboard.KeyboardListener() {

            @Override
            public void onClosed(int keyType, boolean isCanceled) {

                if (isCanceled) {
                    if (keyType == 3)
                        stockCodeEdit.clearFocus();
                } else {
                    View view = null;
                    if (isOrderLocked()) {
                        if (keyType == 3)
                            view = qtyEdit;
                        else
                            return;
                    } else {
                        if (keyType == 3)
                            view = priceEdit;
                        else if (keyType == 1)
                            view = qtyEdit;
                        else
                            return;
                    }
                    view.requestFocus();
                }
            }
        });
        Resources res = getActivity().getResources();
        // A null session value gives a one-item list holding "", so the adapter always has at
        // least one entry.
        String[] dates = parseGoodTillDates(ServerSession.sessionParams.get("goodTillDates"));
        if (dates == null) {
            dates = new String[]{""};
            goodTillDates = dates;
        }

        final ArrayAdapter<String> gtdadapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, dates);
        gtdadapter.setDropDownViewResource(R.layout.myspinner_item);

        bidAskButton = (Button) rootView.findViewById(R.id.Btn_BidAsk);
        resetButton = (Button) rootView.findViewById(R.id.Btn_Reset);
        String confirmSetting = res.getText(R.string.modify_comfirmation).toString();
        if (confirmSetting.equals("N") || confirmSetting.equals("n")) {
            confirmEnabled = false;
        } else {
            confirmEnabled = true;
        }

        // A preset code that did not come from news locks the code field, hides the bid/ask toggle
        // and shows a title by action and side; modify titles get the ref number in brackets. A
        // code from news locks the field but hides the title. With no code the field stays
        // editable. When a code is preset, stock details come from loadStockInfo only if Util has
        // them cached and setNominalPrice is off; otherwise refreshQuote fetches them.
        if ((stockCodeNum != 0) && (!fromNews)) {
            toBidAskLayout.setVisibility(View.GONE);
            stockCodeEdit.setEnabled(false);
            stockCodeEdit.setFocusable(false);
            if (orderAction.equals("N")) {
                if (orderSide.equals("B"))
                    titleView.setText(res.getText(R.string.OrdTicket_Bid));
                else
                    titleView.setText(res.getText(R.string.OrdTicket_Ask));
            } else {
                if (orderSide.equals("B"))
                    titleView.setText(res.getText(R.string.modOrd_bid_title));
                else
                    titleView.setText(res.getText(R.string.modOrd_ask_title));
                titleView.setText(titleView.getText() + "(" + refNo + ")");
            }
            titleView.setVisibility(View.VISIBLE);

            if (setNominalPrice || (!Util.hasStockInfo(stockCodeNum))) {
                refreshQuote();
            } else {
                loadStockInfo();
            }
        } else {
            if ((stockCodeNum != 0) && (fromNews)) {
                titleView.setVisibility(View.GONE);
                stockCodeEdit.setEnabled(false);
                stockCodeEdit.setFocusable(false);
                if (setNominalPrice || (!Util.hasStockInfo(stockCodeNum))) {
                    refreshQuote();
                } else {
                    loadStockInfo();
                }
            } else {
                titleView.setVisibility(View.GONE);
                stockCodeEdit.setEnabled(true);
                stockCodeEdit.setFocusable(true);
            }
        }

        // The order type row is shown only when no queue type was passed in.
        if (queueType.equals("")) {
            ordTypeRow.setVisibility(View.VISIBLE);
        } else {
            ordTypeRow.setVisibility(View.GONE);
        }

        // A quantity of 0 or less, including the -1 default, shows as a formatted 0.
        if (initialQty > 0) {
            qtyEdit.setText(Util.formatQty(initialQty));
        } else {
            qtyEdit.setText(Util.formatQty(0));
        }
        if (setNominalPrice) {
            priceEdit.setText(Util.formatPrice(stockInfo.getNominalPrice()));
        } else {
            if (initialPrice == 0) {
                priceEdit.setText("0");
            } else {
                priceEdit.setText(Util.formatPrice(initialPrice));
            }
        }

        // Sets qtyEdited when the current stock is loaded, the quantity is 0 or less, and the new
        // price text is neither empty nor "0". getQuantity may write "0" back into an empty
        // quantity field while this runs.
        priceEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1,
                                      int arg2, int arg3) {
                if (getQuantity() <= 0 && isCurrentStock(stockCodeNum)) {
                    if (!qtyEdited && !"0".equals(arg0.toString()) && !"".equals(arg0.toString())) {
                        qtyEdited = true;
                    }
                    if (getQuantity() == 0 && !"".equals(arg0.toString())) {
                        "0".equals(arg0.toString());
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Any change to the quantity, typed or set by code, marks it as edited.
        qtyEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1,
                                      int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                qtyEdited = true;
            }
        });

        // Losing focus commits the typed code, which may reload quotes, and closes the keyboard.
        // Gaining focus opens the stock code keyboard; an empty field also clears the loaded
        // stock.
        stockCodeEdit
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            commitStockCode();
                            dismissKeyboard();
                        } else {
                            keyboardHelper.show((EditText) v,
                                    3, stockCodeNum);
                            if ("".equals(stockCodeEdit.getEditableText().toString())) {
                                clearStock();
                            } else {
                                selectInputText();
                            }
                        }
                    }
                });

        // Losing focus normalises the price: empty text becomes "0", and other text is parsed by
        // getPriceValue and written back through Util.formatPrice, so text that fails to parse
        // shows as the formatted 0.
        priceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    dismissKeyboard();
                    String s = priceEdit.getText().toString();
                    if (isOrderLocked()) {
                        priceEdit.setText("");
                    } else {
                        if ("".equals(s)) {
                            priceEdit.setText("0");
                        } else {
                            double price = getPriceValue();
                            priceEdit.setText(Util.formatPrice(price));
                        }
                    }
                } else {
                    if (!isOrderLocked()) {
                        keyboardHelper.show((EditText) v,
                                1, stockCodeNum);
                        selectInputText();
                    }
                }
            }
        });

        // The quantity field only opens or closes the keyboard; it is not reformatted when it
        // loses focus.
        qtyEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    keyboardHelper.show((EditText) v, 2,
                            stockCodeNum);
                    selectInputText();
                } else {
                    dismissKeyboard();
                }
            }
        });

        // A long press starts repeating: the flag is set, and after 300 ms the runnable steps once
        // and then reposts itself every 80 ms while the flag stays set. Returning false lets the
        // click still fire on release. The same pattern is used for all four step buttons.
        qtyPlusButton.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                qtyPlusRepeating = true;

                repeatHandler.postDelayed(qtyPlusRunnable, 300);

                return false;
            }
        });

        qtyMinusButton.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                qtyMinusRepeating = true;

                repeatHandler.postDelayed(qtyMinusRunnable, 300);

                return false;
            }
        });

        // The touch listener runs before the view's own handling. It clears the repeat flag and
        // removes the runnable when the finger moves off the button or lifts, which is what ends a
        // long-press repeat.
        pricePlusButton.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isOutsideView(event, pricePlusButton)) {
                    if (pricePlusRepeating) {
                        pricePlusRepeating = false;
                        repeatHandler.removeCallbacks(pricePlusRunnable);
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (pricePlusRepeating) {
                        pricePlusRepeating = false;
                        repeatHandler.removeCallbacks(pricePlusRunnable);
                    }
                }
                return false;
            }
        });

        pricePlusButton.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                pricePlusRepeating = true;

                repeatHandler.postDelayed(pricePlusRunnable, 300);

                return false;
            }
        });

        // When the repeat flag is still set, the click only stops the repeat. Otherwise it steps
        // the price one tick up by the stock's spread type. It does nothing until the loaded stock
        // matches the typed code, since the spread type comes from stockInfo.
        pricePlusButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (pricePlusRepeating) {
                    pricePlusRepeating = false;
                    repeatHandler.removeCallbacks(pricePlusRunnable);
                } else {
                    if (!isCurrentStock(stockCodeNum))
                        return;

                    double prevPrice = getPriceValue();
                    double nextPrice = Util.priceUp(stockInfo.getSpreadType(), prevPrice);
                    setTextKeepCursor(priceEdit, Util.formatPrice(nextPrice));
                }
            }
        });
        priceMinusButton.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isOutsideView(event, priceMinusButton)) {
                    if (priceMinusRepeating) {
                        priceMinusRepeating = false;
                        repeatHandler.removeCallbacks(priceMinusRunnable);
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (priceMinusRepeating) {
                        priceMinusRepeating = false;
                        repeatHandler.removeCallbacks(priceMinusRunnable);
                    }
                }
                return false;
            }
        });

        priceMinusButton.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                priceMinusRepeating = true;

                repeatHandler.postDelayed(priceMinusRunnable, 300);

                return false;
            }
        });

        // Mirror of price plus, stepping down with Util.priceDown.
        priceMinusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (priceMinusRepeating) {
                    priceMinusRepeating = false;
                    repeatHandler.removeCallbacks(priceMinusRunnable);
                } else {
                    if (!isCurrentStock(stockCodeNum))
                        return;

                    double prevPrice = getPriceValue();
                    double nextPrice = Util.priceDown(stockInfo.getSpreadType(), prevPrice);
                    setTextKeepCursor(priceEdit, Util.formatPrice(nextPrice));
                }
            }
        });



        qtyPlusButton.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isOutsideView(event, qtyPlusButton)) {
                    if (qtyPlusRepeating) {
                        qtyPlusRepeating = false;
                        repeatHandler.removeCallbacks(qtyPlusRunnable);
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (qtyPlusRepeating) {
                        qtyPlusRepeating = false;
                        repeatHandler.removeCallbacks(qtyPlusRunnable);
                    }
                }
                return false;
            }
        });

        // Steps the quantity up by the loaded stock's lot size, under the same repeat flag and
        // current-stock checks as the price buttons.
        qtyPlusButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (qtyPlusRepeating) {
                    qtyPlusRepeating = false;
                    repeatHandler.removeCallbacks(qtyPlusRunnable);
                } else {
                    if (!isCurrentStock(stockCodeNum))
                        return;

                    int prevQty = getQuantity();
                    int nextQty = Util.qtyUp(prevQty, stockInfo.getLotSize());
                    setTextKeepCursor(qtyEdit, Util.formatQty(nextQty));
                }
            }
        });

        qtyMinusButton.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isOutsideView(event, qtyMinusButton)) {
                    if (qtyMinusRepeating) {
                        qtyMinusRepeating = false;
                        repeatHandler.removeCallbacks(qtyMinusRunnable);
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (qtyMinusRepeating) {
                        qtyMinusRepeating = false;
                        repeatHandler.removeCallbacks(qtyMinusRunnable);
                    }
                }
                return false;
            }
        });

        // Steps the quantity down by the lot size through Util.qtyDown.
        qtyMinusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (qtyMinusRepeating) {
                    qtyMinusRepeating = false;
                    repeatHandler.removeCallbacks(qtyMinusRunnable);
                } else {
                    if (!isCurrentStock(stockCodeNum))
                        return;

                    int prevQty = getQuantity();
                    int nextQty = Util.qtyDown(prevQty, stockInfo.getLotSize());
                    setTextKeepCursor(qtyEdit, Util.formatQty(nextQty));
                }
            }
        });

        setButtonsEnabled(true);

        // Shared by both action buttons: the bid button passes "B" and the reset button passes
        // "A". It records the side, validates the fields, and returns if a confirm dialog is
        // already open. It then freezes stepped text updates until a dialog button turns them back
        // on, and asks Util.isDirectTrade whether this limit order goes to the direct-trade notice
        // or to the confirmation.
        class BidAskClickListner implements OnClickListener {
            private String side;

            public BidAskClickListner(String side) {
                this.side = side;
            }

            @Override
            public void onClick(View v) {
                orderSide = side;
                dismissKeyboard();
                if (!validateOrder(side)) {
                    return;
                }
                if (confirmDialog != null) {
                    if (confirmDialog.isShowing())
                        return;
                }
                setTextUpdateEnabled(false);
                double price = getPriceValue();

                String wireSide = orderSide.equals("B") ? "B" : "S";
                String stockCode = stockCodeEdit.getText().toString();
                String accountId = ticketContainer.getAccountId();
                int qty = getQuantity();

                if (isOrderLocked()) {
                    price = 0;
                }

                final boolean directTrade = Util.isDirectTrade(exchangeCode, wireSide, stockCode, price, accountId, "L");

                if (directTrade)
                    showDirectTradeDialog();
                else
                    showConfirmDialog(qty);
            }
        }

        bidAskButton.setOnClickListener(new BidAskClickListner("B"));
        resetButton.setOnClickListener(new BidAskClickListner("A"));

        // The toggles only restyle the ticket and title when the side actually changes; pressing
        // the current side does nothing.
        toBidButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (orderSide.equals("A")) {
                    orderSide = "B";
                    ticketLayout.setBackgroundResource(R.drawable.bgtrade_buy2);
                    titleView.setBackgroundResource(R.drawable.bidheaderbg);
                    titleView.setText(R.string.OrdTicket_Bid);
                    bidAskButton.setBackgroundResource(R.drawable.bidbutton);
                    bidAskButton.setText(R.string.OrdTicket_Bid);
                }
            }
        });

        toAskButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (orderSide.equals("B")) {
                    orderSide = "A";
                    ticketLayout.setBackgroundResource(R.drawable.bgtrade_ask2);
                    titleView.setBackgroundResource(R.drawable.askheaderbg);
                    titleView.setText(R.string.OrdTicket_Ask);
                    bidAskButton.setBackgroundResource(R.drawable.askbutton);
                    bidAskButton.setText(R.string.OrdTicket_Ask);
                }
            }
        });

        // Hides the system keyboard on any editor action. Returning false leaves the default
        // action handling in place.
        qtyEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(qtyEdit.getWindowToken(), 0);
                return false;
            }
        });

        nominalQuoteView.setText("");
        bidQuoteView.setText("");
        askQuoteView.setText("");
        quoteDiffView.setText("");
        quoteDiffByView.setText("");

        priceEdit.setText("0");
        qtyEdit.setText("0");

        if (quoteImage != null)
            quoteImage.setVisibility(View.INVISIBLE);

        if (quoteTimeView != null)
            quoteTimeView.setText("");

        // With streaming quotes the time label is hidden as well as cleared.
        if (streamEnabled && quoteTimeView != null) {
            quoteTimeView.setVisibility(View.INVISIBLE);
        }

        hideRetainInfoForMarket();
    }

    private void setButtonsEnabled(final boolean enabled) {
        bidAskButton.setEnabled(enabled);
        resetButton.setEnabled(enabled);
    }

    /**
     * Hides the retain-info line for the two A-share modes named; in other modes it keeps whatever
     * visibility it has.
     */
    private void hideRetainInfoForMarket() {
        if (MQS.getAShareType() == MQS.AShare_Type.ASHARE_BMP || MQS.getAShareType() == MQS.AShare_Type.ASHARE_STREAMING) {
            retainInfoView.setVisibility(View.GONE);
        }
    }

    /**
     * Works on whichever of the three fields has focus, checking quantity, then price, then stock
     * code. With selectAllOnFocus on it selects all the text so typing replaces it; otherwise it
     * puts the cursor at the end.
     */
    private void selectInputText() {
        if (NetworkConfig.selectAllOnFocus) {
            if (qtyEdit != null && qtyEdit.isFocused()) {
                qtyEdit.selectAll();
            } else if (priceEdit != null && priceEdit.isFocused()) {
                priceEdit.selectAll();
            } else if (stockCodeEdit != null && stockCodeEdit.isFocused()) {
                stockCodeEdit.selectAll();
            }
        } else {
            if (qtyEdit != null && qtyEdit.isFocused()) {
                qtyEdit.setSelection(qtyEdit.getText().toString().length());
            } else if (priceEdit != null && priceEdit.isFocused()) {
                priceEdit.setSelection(priceEdit.getText().toString().length());
            } else if (stockCodeEdit != null && stockCodeEdit.isFocused()) {
                stockCodeEdit.setSelection(stockCodeEdit.getText().toString().length());
            }
        }
    }

    /**
     * Does nothing while textUpdateEnabled is false, so stepping and repeats cannot change the
     * fields while an order is in the confirm step. The cursor goes to the end of the new text.
     */
    private void setTextKeepCursor(EditText editText, String text) {

        if(textUpdateEnabled == false)
            return;

        int cursor = text.length();
        editText.setText(text);
        editText.setSelection(cursor, cursor);
    }

    /**
     * Shows the consideration warning for a request the server flagged. It turns the buttons back
     * on and hides loading first, and returns if a warning is already on screen. Continue resends
     * the same request object, already marked "N" by handleConsiderationWarning, under tradeLock
     * and records it again in pendingOrders. Cancel only turns the buttons back on.
     */
    private void showConsiderationWarning(final double consideration, final double orderConsideration, final MsgBase request) {
        setButtonsEnabled(true);
        dismissLoading();

        if (warningDialog != null) {
            if (warningDialog.isShowing())
                return;
        }

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.consideration_warning, (ViewGroup) rootView.findViewById(R.id.ConfirmView_Layout_Root));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        warningDialog = builder.create();
        warningDialog.setCancelable(false);
        Resources res = getActivity().getResources();

        TextView warningView = (TextView) layout.findViewById(R.id.Consideration_Warning);
        warningView.setText(Util.formatConsideration(consideration));

        TextView orderConsiderationView = (TextView) layout.findViewById(R.id.Consideraction_Order);
        orderConsiderationView.setText(Util.formatConsideration(orderConsideration));

        warningDialog.setButton(DialogInterface.BUTTON_POSITIVE, res.getText(R.string.consideration_continue_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showLoading(getActivity());
                confirmedTransfer = "0";
                setButtonsEnabled(false);
                synchronized(tradeLock) {
                    TradeConnection.sendMessage(request);
                    pendingOrders.put(request.getMsgRef(), request);
                }
            }
        });

        warningDialog.setButton(DialogInterface.BUTTON_NEGATIVE, res.getText(R.string.consideration_continue_no), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                setButtonsEnabled(true);
            }
        });

        warningDialog.show();
    }

    /**
     * Shows the direct-trade notice. Its only button turns text updates back on; no order is sent
     * from here.
     */
    private void showDirectTradeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
        Resources res = getActivity().getResources();
        builder.setMessage(res.getString(R.string.direct_trade_msg)).setCancelable(false);
        builder.setPositiveButton(res.getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setTextUpdateEnabled(true);
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Links a prompt label, a spinner and a field. Picking an item copies it into the field with
     * the cursor at the end. Tapping the prompt rebuilds the options around the field's current
     * value before opening the spinner, so the list always centres on what is typed.
     */
    final void bindSpinnerField(TextView promptView, final Spinner spinner, final EditText field) {
        promptView.setText(spinnerPromptText(field));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String pick = parent.getItemAtPosition(pos).toString();
                field.setText(pick);
                field.setSelection(pick.length());
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        promptView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fillSpinnerOptions(spinner, field);
                spinner.performClick();
            }
        });
    }

    /**
     * Offered when a new-order reply has ccAvailable "Y". Return codes "20008" and "20024" pick
     * their own titles, and any other code leaves a single space. Agreeing resends the pending
     * request with toCC "Y". If the pending request was no longer found, a fresh order is built
     * from the current fields through sendNewOrder instead.
     */
    private void showApprovalDialog(final NewOrderRequest request, final String returnCode) {
        dismissLoading();
        Resources res = getActivity().getResources();

        AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
        String title = " ";

        if (returnCode.equals("20008")) {
            title = res.getString(R.string.approval_dialog_title_08) + "(" + returnCode + ")";
        } else if (returnCode.equals("20024")) {
            title = res.getString(R.string.approval_dialog_title_24) + "(" + returnCode + ")";
        }

        builder.setTitle(title);
        builder.setMessage(R.string.approval_dialog_msg).setCancelable(false)
                .setPositiveButton(R.string.approval_dialog_toCC, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showLoading(getActivity());
                        if (request == null) {
                            sendNewOrder();
                        } else {
                            request.setToCC("Y");
                            synchronized(tradeLock) {
                                TradeConnection.sendMessage(request);
                                pendingOrders.put(request.getMsgRef(), request);
                            }
                            setButtonsEnabled(true);
                        }
                    }
                }).setNegativeButton(R.string.approval_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setButtonsEnabled(true);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * True only when stockInfo holds a code equal to the broker group prefix plus the six-digit
     * form of the number given, for example the prefix plus "000001" for 1. An empty or null
     * stockInfo code gives false, which is how the step buttons know not to run before a stock is
     * loaded.
     */
    @SuppressLint("DefaultLocale")
    private boolean isCurrentStock(int stkCodeNum) {
        String loadedCode = stockInfo.getStockCode();

        if ((loadedCode == null) || (loadedCode.length() <= 0))
            return false;

        String expectedCode = TradeConfig.brokerGroups.get(exchangeCode)
                + String.format("%06d", stkCodeNum);

        return loadedCode.equals(expectedCode);
    }

    /**
     * Turns the typed code into stockCodeNum. Empty text becomes "0", and Integer.parseInt throws
     * on non-numeric text. A result of 0 or less falls back to lastStockCode when that holds a
     * real code. When still 0 or less the stock is cleared; otherwise the field is rewritten as
     * six digits. The reload is skipped when padZero(lastStockCode) equals that text; otherwise
     * stockInfo is emptied and refreshQuote runs.
     */
    private void commitStockCode() {
        if (stockCodeEdit.getEditableText().toString().equals("")) {
            stockCodeEdit.setText("0");
        }
        stockCodeNum = Integer.parseInt(stockCodeEdit
                .getEditableText().toString());

        if (lastStockCode == null)
            lastStockCode = "";
        if (!lastStockCode.equals("") && !lastStockCode.equals("0") && stockCodeNum <= 0) {
            stockCodeNum = Integer.parseInt(lastStockCode);
        }
        if (stockCodeNum <= 0) {
            clearStock();
        } else {
            String stkCode = String.format("%06d", stockCodeNum);
            stockCodeEdit.setText(stkCode);

            if (!streamEnabled) {
                if (ShortNumberFormatter.padZero(lastStockCode).equals(stkCode)
                        && (lastTicketInfo != null)
                        && lastTicketInfo.stockCode.equals(stkCode))
                    return;
                if (ShortNumberFormatter.padZero(lastStockCode).equals(stkCode))
                    return;
            } else if (ShortNumberFormatter.padZero(lastStockCode).equals(stkCode)) {
                return;
            }

            stockInfo.clear();

            refreshQuote();
        }
    }

    /**
     * Builds the prompt once per field and caches it, for example the left string, " 50 ", then
     * the price or quantity right string. Fields other than price and quantity get "".
     */
    private String spinnerPromptText(EditText edit) {
        if (edit == priceEdit) {
            if (pricePromptCache == null) {
                pricePromptCache = getActivity().getResources().getString(R.string.orderSpinnerValue_left) + " " + pricePageSize + " "
                        + getActivity().getResources().getString(R.string.orderSpinnerValue_price_right);
            }
            return pricePromptCache;
        } else if (edit == qtyEdit) {
            if (qtyPromptCache == null) {
                qtyPromptCache = getActivity().getResources().getString(R.string.orderSpinnerValue_left) + " " + qtyPageSize + " "
                        + getActivity().getResources().getString(R.string.orderSpinnerValue_qty_right);
            }
            return qtyPromptCache;
        }

        return "";
    }

    /**
     * Works out the order's own consideration as quantity × price × exchange rate, for example
     * 1000 × 10.5 × 0.92 = 9660. It marks the request "N" before the warning dialog can resend it.
     * With no request to resend it only hides the loading dialog.
     */
    private void handleConsiderationWarning(final double exRate, final double consideration, final MsgBase request) {
        dismissLoading();

        if (request == null) {
            return;
        }

        double orderConsideration = 0;
        if (request instanceof NewOrderRequest) {
            NewOrderRequest newOrder = (NewOrderRequest) request;
            orderConsideration = newOrder.getQty() * newOrder.getPrice() * exRate;
            newOrder.setConsiderationWarning("N");
        } else if (request instanceof ModifyOrderRequest) {
            ModifyOrderRequest modOrder = (ModifyOrderRequest) request;
            orderConsideration = modOrder.getQty() * modOrder.getPrice() * exRate;
            modOrder.setConsiderationWarning("N");
        }
        showConsiderationWarning(consideration, orderConsideration, request);
    }

    /**
     * Handles a "newOrder" reply. The matching request is taken out of pendingOrders under
     * tradeLock. "-100" goes to the consideration warning and ccAvailable "Y" to the approval
     * dialog, and both return early. "RTN00003" sets RESULT_CANCELED and other codes RESULT_OK.
     * Success clears price and quantity, shows the order id in a toast and switches the host to
     * page 1. Failure shows an error dialog.
     */
    private void handleNewOrderResponse(final NewOrderResponse response) {
        NewOrderRequest request = null;
        synchronized(tradeLock) {
            request = (NewOrderRequest) pendingOrders.remove(response.getMsgRef());
        }

        Resources res = getResources();
        String rtn = response.getReturnCode();
        String ccAvailable = response.getCcAvailable();

        if (rtn.equals("RTN00003")) {
            getActivity().setResult(Activity.RESULT_CANCELED);
        } else if (rtn.equals("-100")) {
            handleConsiderationWarning(response.getExRate(), response.getConsiderationAmount(), request);
            return;
        } else if (ccAvailable != null && ccAvailable.equals("Y")) {
            showApprovalDialog(request, rtn);
            return;
        } else {
            getActivity().setResult(Activity.RESULT_OK);
        }

        transferRequest = "0";

        if (response.isSuccessful()) {
            dismissLoading();
            priceEdit.setText("0");
            qtyEdit.setText("0");
            selectInputText();
            setButtonsEnabled(true);

            String refText = String.format(Locale.getDefault(), "%s\n%s : %s", res.getText(R.string.new_order_success), res.getText(R.string.OrdTicket_RefNo), response.getOrigOrderId());

            Toast t = Toast.makeText(MQS.appContext, refText, Toast.LENGTH_LONG);
            t.setMargin(0, (float) 0.3);
            t.show();

            orderHost.selectPage(1);
        } else {
            String title = res.getText(R.string.new_order_fail).toString();
            String errorMsg = response.getReturnMsg();
            // An empty message from the server is replaced by text looked up from the message type
            // and return code.
            if (errorMsg.equals("")) {
                errorMsg = ReturnCodeMessages
                        .resolveMessage(response.getMsgType(),
                                rtn, res,
                                response.getReturnMsg());
            }
            String info = errorMsg;
            if (response.isSuccessful()) {
                String origId = response.getOrigOrderId();
                if ((origId != null) && (!origId.equals(""))) {
                    info = info + res.getText(R.string.OrdTicket_RefNo)
                            + " : " + origId;
                }
            }
            try {
                dismissLoading();
                // The callback is passed by its method name as a string, so onAlertConfirm must
                // keep that exact name and a single String parameter.
                AlertDialogHelper.showMessageWithCallback(rootView.getContext(),
                        title,
                        res.getText(R.string.confirm),
                        rtn, info,
                        this, "onAlertConfirm");
                setButtonsEnabled(true);
            } catch (Exception e) {
                AppLogger.log("BidAskTicket", "handleNewOrderResponse " + e.getMessage());
            }
        }
    }

    /**
     * URL-decodes the comma-separated list as UTF-8, sorts it as strings, keeps the raw sorted
     * copy in goodTillDates, and returns display strings. Sorting as strings gives date order
     * because the values are fixed-width yyyyMMdd. Each entry needs at least six characters or
     * substring throws. A null input returns null without touching goodTillDates.
     */
    private String[] parseGoodTillDates(String unsortedGoodTillDates) {
        String[] dates = null;
        if (unsortedGoodTillDates == null)
            return null;
        try {
            unsortedGoodTillDates = URLDecoder.decode(unsortedGoodTillDates,
                    "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        dates = unsortedGoodTillDates.split(",");
        Arrays.sort(dates, new Comparator<String>() {
            @Override
            public int compare(String arg0, String arg1) {
                return arg0.compareTo(arg1);
            }

        });
        goodTillDates = dates.clone();
        // yyyyMMdd -> dd/MM/yyyy
        for (int i = 0; i < dates.length; i++) {
            String dateItem = dates[i];
            String year = dateItem.substring(0, 4);
            String month = dateItem.substring(4, 6);
            String day = dateItem.substring(6);
            dates[i] = new String(day + "/" + month + "/" + year);
        }
        return dates;
    }

    /**
     * Rebuilds a spinner's items around the field's current value. With no cached quote it offers
     * just "0". For quantity the value is first rounded up to a valid lot. Up to qtyPageSize lower
     * steps are added in front, stopping at 0 or below, then qtyPageSize higher steps after. For
     * example, lot 100 and value 300, if qtyDown steps by one lot, gives 100, 200, 300, then 400
     * upward.
     */
    private void fillSpinnerOptions(Spinner spinner, EditText field) {
        List<String> values = new ArrayList<String>();
        List<String> order = values;
        int selectIndex = -1;
        String stkCode = TradeConfig.brokerGroups.get(exchangeCode)
                + String.format("%06d", stockCodeNum);
        QuoteItem2 quote = ServerSession.findQuote(stkCode);
        if (quote == null) {
            if (field == qtyEdit) {
                values.add("0");
                spinner.setPrompt(getActivity().getResources().getString(R.string.OrdTicket_Qty));
            } else if (field == priceEdit) {
                values.add("0");
                spinner.setPrompt(getActivity().getResources().getString(R.string.OrdTicket_Price));
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, values);
            adapter.setDropDownViewResource(R.layout.myspinner_item);
            spinner.setAdapter(adapter);

            return;
        }

        String pickString = field.getText().toString();
        // Integer.parseInt throws if the cached quote's lot size is empty or not a number.
        int lot = Integer.parseInt(quote.getLotSize());

        if (field == qtyEdit) {
            int pick = 0;
            if (!"".equals(pickString)) {
                try {
                    pick = Util.parseQty(pickString);
                } catch (ParseException e) {
                    // If Util.parseQty fails, plain Integer.parseInt is tried, and that throws on
                    // text neither can read.
                    pick = Integer.parseInt(pickString);
                }
            }
            if (!Util.isValidQty(pick, lot)) {
                pick = Util.qtyUp(pick, lot);
            }

            values.add(0, Util.formatQty(pick));

            int down = pick;
            for (int i = 0; i < qtyPageSize; i++) {
                down = Util.qtyDown(down, lot);
                if (down <= 0)
                    break;
                values.add(0, Util.formatQty(down));
            }

            // Index of the current value, since the lower steps were inserted in front of it.
            selectIndex = values.size() - 1;

            for (int i = 0; i < qtyPageSize; i++) {
                pick = Util.qtyUp(pick, lot);
                values.add(Util.formatQty(pick));
            }

            spinner.setPrompt(getActivity().getResources().getString(R.string.OrdTicket_Qty));
        } else if (field == priceEdit) {
            double pick = 0;
            if (!"".equals(pickString)) {
                try {
                    pick = Util.parsePrice(pickString);
                } catch (ParseException e) {
                    pick = Double.parseDouble(pickString);
                }
            }
            if (!Util.isValidPrice(1, pick)) {
                pick = Util.priceUp(stockInfo.getSpreadType(), pick);
            }

            values.add(0, Util.formatPrice(pick));

            double down, current = pick;
            // Stops stepping down once priceDown returns the same price, so the list ends at the
            // lowest price it can step to.
            for (int i = 0; i < pricePageSize; i++) {
                down = Util.priceDown(stockInfo.getSpreadType(), current);
                if (current == down)
                    break;
                values.add(0, Util.formatPrice(down));
                current = down;
            }

            selectIndex = values.size() - 1;
            for (int i = 0; i < pricePageSize; i++) {
                pick = Util.priceUp(stockInfo.getSpreadType(), pick);
                values.add(Util.formatPrice(pick));
            }

            spinner.setPrompt(getActivity().getResources().getString(
                    R.string.OrdTicket_Price));
        }

        // Reversing moves item i to size - 1 - i. In the 53-item quantity example the current
        // value at index 2 moves to index 50.
        if (!ascendingOrder) {
            order = new ArrayList<String>();

            int size = values.size();
            for (int i = size - 1; i >= 0; i--) {
                order.add(values.get(i));
            }
            selectIndex = size - selectIndex - 1;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, order);
        adapter.setDropDownViewResource(R.layout.myspinner_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(selectIndex);
    }

    /**
     * Returns false here, so every locked branch in the ticket is skipped and the price stays
     * editable.
     */
    private boolean isOrderLocked() {
        return false;
    }

    /**
     * Step runnables for long presses. Each one returns without reposting if the loaded stock no
     * longer matches the code, which also ends the repeat, and otherwise reposts every 80 ms while
     * its flag is set.
     */
    protected Runnable pricePlusRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isCurrentStock(stockCodeNum)) {
                return;
            }
            double prevPrice = getPriceValue();
            double nextPrice = Util.priceUp(stockInfo.getSpreadType(), prevPrice);
            setTextKeepCursor(priceEdit, Util.formatPrice(nextPrice));

            if (pricePlusRepeating)
                repeatHandler.postDelayed(this, 80);
        }
    };

    protected Runnable priceMinusRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isCurrentStock(stockCodeNum)) {
                return;
            }
            double prevPrice = getPriceValue();
            double nextPrice = Util.priceDown(stockInfo.getSpreadType(), prevPrice);
            setTextKeepCursor(priceEdit, Util.formatPrice(nextPrice));

            if (priceMinusRepeating)
                repeatHandler.postDelayed(this, 80);
        }
    };

    protected Runnable qtyPlusRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isCurrentStock(stockCodeNum)) {
                return;
            }
            int nextQty = Util.qtyUp(getQuantity(), stockInfo.getLotSize());
            setTextKeepCursor(qtyEdit, Util.formatQty(nextQty));

            if (qtyPlusRepeating)
                repeatHandler.postDelayed(this, 80);
        }
    };

    protected Runnable qtyMinusRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isCurrentStock(stockCodeNum)) {
                return;
            }
            int nextQty = Util.qtyDown(getQuantity(), stockInfo.getLotSize());
            setTextKeepCursor(qtyEdit, Util.formatQty(nextQty));

            if (qtyMinusRepeating)
                repeatHandler.postDelayed(this, 80);
        }
    };

    /**
     * Used by the step buttons' touch listeners so a repeat ends when the finger slides off the
     * button.
     */
    private boolean isOutsideView(MotionEvent event, View view) {
        // A touch counts as outside when x lies outside 0..width or y lies outside 0..height of
        // the view, measured from its top-left corner.
        return (event.getX() < 0 || event.getX() > view.getWidth() || event.getY() < 0
                || event.getY() > view.getHeight());
    }

    /**
     * Only the first quote in the set is used. In refreshMode 2 only the figures are redrawn;
     * otherwise applyRecentQuote also checks the code and updates the stock details. A focused
     * price or quantity field is selected again afterwards.
     */
    @Override
    public void updateQuotes(ArrayList<QuoteItem2> quoteSet) {

        if (quoteSet != null && quoteSet.size() > 0) {
            if (refreshMode == 2)
                applyQuoteDisplay(quoteSet.get(0));
            else
                applyRecentQuote(quoteSet.get(0));

            if (priceEdit.isFocused()) {
                priceEdit.selectAll();
            }

            if (qtyEdit.isFocused()) {
                qtyEdit.selectAll();
            }
        }
    }

    /**
     * The dialog is created once with the first context passed in and reused after that; later
     * calls only reset its message and show it.
     */
    public void showLoading(Context context) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(context);
        }
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(context.getResources().getString(R.string.loading));
        loadingDialog.show();
    }

    /**
     * Any message forces a figures-only refresh through refreshMode 2, without the same-stock
     * check refreshQuote makes otherwise.
     */
    public Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            refreshMode = 2;
            refreshQuote();
        }
    };

    /**
     * Runs on the thread whose looper the handler was created with. Each message drains the whole
     * shared queue, so one message can handle several queued responses.
     */
    public Handler tradeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (tradeResponseQueue.size() == 0){
                return;
            }

            while (tradeResponseQueue.size() > 0) {

                ApiResponse response = tradeResponseQueue.poll();

                // Each matched id is reset to -1, so a second response with the same code is
                // dropped. The new-order id leads to the order result and the modify id to the
                // modify result. The order id leads to the confirm dialog.
                if (newOrderRequestId == response.getCode()) {
                    newOrderRequestId = -1;
                    showOrderResult(response.getBody());

                } else if (modifyRequestId == response.getCode()) {
                    modifyRequestId = -1;
                    showModifyResult(response.getBody());

                } else if (orderRequestId == response.getCode()) {
                    orderRequestId = -1;
                    showOrderConfirm(parseOrderCharge(response.getBody()));
                }
            }
        }
    };

    /**
     * Builds the confirmation from the current fields. The amount is quantity × price, for example
     * 500 × 12.345 = 6172.5, and the price is shown with three decimals and grouping, so 1234.5
     * becomes "1,234.500". It returns if a confirm dialog is already showing. Confirming sends a
     * new order only when orderAction is "N". Every way of closing the dialog turns text updates
     * back on.
     */
    void showOrderConfirm(String[] charge) {
        dismissLoading();
        if (confirmDialog != null) {
            if (confirmDialog.isShowing())
                return;
        }

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        double price = this.getPriceValue();
        int qty = this.getQuantity();
        String currency = stockInfo.getCurrency();
        double amount = qty * price;

        View layout = null;
        if (orderAction.equals("N")) {
            layout = inflater.inflate(R.layout.orderconfirm, (ViewGroup) rootView.findViewById(R.id.ConfirmView_Layout_Root));
            View trRefVal = layout.findViewById(R.id.tr_refval);
            trRefVal.setVisibility(View.GONE);
        } else {
            layout = inflater.inflate(R.layout.modify_order_confirm, (ViewGroup) rootView.findViewById(R.id.ConfirmView_Layout_Root));
        }

        if (orderSide.equals("B")) {
            layout.setBackgroundResource(R.drawable.bidconfirmbg);
        } else if (orderSide.equals("A")) {
            layout.setBackgroundResource(R.drawable.askconfirmbg);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        confirmDialog = builder.create();
        if (orderAction.equals("N")) {
            confirmDialog.setTitle(getActivity().getResources().getText(R.string.order_confirm));
        } else {
            confirmDialog.setTitle(getActivity().getResources().getText(R.string.modOrd_confirm));
        }

        String priceText = new DecimalFormat("#,###,##0.000").format(price);
        boolean priceLocked = isOrderLocked();
        TextView accView = (TextView) layout.findViewById(R.id.AccNo_Val);
        accView.setText(ticketContainer.getAccountId() + "        ");

        TextView actionView = (TextView) layout.findViewById(R.id.Action_Val);
        actionView.setText(getActivity().getResources().getString(R.string.order_type_L));

        TextView bidAskView = (TextView) layout.findViewById(R.id.BidAsk_Val);

        if (orderSide.equals("B")) {
            bidAskView.setText(getActivity().getResources().getText(R.string.OrdTicket_Bid));
            TextView amountLabel = (TextView) layout.findViewById(R.id.tv_totalAmt_label);
            amountLabel.setText(getActivity().getResources().getString(R.string.OrdTicket_Amount_B));
        } else if (orderSide.equals("A")) {
            bidAskView.setText(getActivity().getResources().getText(R.string.OrdTicket_Ask));
            TextView amountLabel = (TextView) layout.findViewById(R.id.tv_totalAmt_label);
            amountLabel.setText(getActivity().getResources().getString(R.string.OrdTicket_Amount_S));
        }

        // The typed code is used when stockInfo has no code. The broker prefix is then removed
        // with replaceAll, which reads the prefix as a regular expression.
        if (stockInfo.getStockCode() == null || stockInfo.getStockCode().equals("")) {
            displayStockCode = stockCodeEdit.getText().toString();
        } else {
            displayStockCode = stockInfo.getStockCode();
        }

        TextView stockCodeView = (TextView) layout.findViewById(R.id.StockCode_Val);
        stockCodeView.setText(displayStockCode.replaceAll(TradeConfig.brokerGroups.get(exchangeCode), ""));

        View trStockName = layout.findViewById(R.id.tr_stockName);
        trStockName.setVisibility(View.VISIBLE);
        TextView stockNameView = (TextView) layout.findViewById(R.id.StockName_Val);
        // The name column is fixed at half of MQS.screenWidth.
        TableRow.LayoutParams stockNameViewLP = new TableRow.LayoutParams(MQS.screenWidth * 1 / 2, ViewGroup.LayoutParams.WRAP_CONTENT);
        stockNameView.setLayoutParams(stockNameViewLP);

        if (stockInfo.getStockName() == null)
            stockNameView.setText(this.stockNameView.getText().toString());
        else
            stockNameView.setText(stockInfo.getStockName());

        TextView priceView = (TextView) layout.findViewById(R.id.Price_Val);
        if (priceLocked) {
            priceView.setText(Util.currencySymbol(stockInfo.getCurrency()) + " - ");
        } else {
            priceView.setText(Util.currencySymbol(stockInfo.getCurrency()) + " " + priceText);
        }

        TextView qtyView = (TextView) layout.findViewById(R.id.Qty_Val);
        qtyView.setText(Util.formatQty(qty));

        TextView gtdLabel = (TextView) layout.findViewById(R.id.Goodtilldate);
        gtdLabel.setText(getActivity().getResources().getString(R.string.order_type_L));

        TextView amtView = (TextView) layout.findViewById(R.id.Amount_Val);
        amtView.setText(Util.currencySymbol(currency) + " " + Util.formatAmount(amount));

        TextView exchangeCodeTV = (TextView) layout.findViewById(R.id.exchange_code);
        exchangeCodeTV.setText(Util.exchangeName(exchangeCode, getActivity()));

        confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getResources().getText(R.string.confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (orderAction.equals("N")) {
                    showLoading(getActivity());
                    confirmedTransfer = "0";
                    setButtonsEnabled(false);
                    sendNewOrder();
                }
                setTextUpdateEnabled(true);
            }
        });
        confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                setTextUpdateEnabled(true);
            }
        });
        confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                setTextUpdateEnabled(true);
            }
        });

        confirmDialog.show();
    }

    /**
     * Read by setTextKeepCursor. The order button sets it to false, and the confirm and
     * direct-trade dialogs set it back to true.
     */
    boolean textUpdateEnabled = true;

    public void setTextUpdateEnabled(boolean enabled) {
        textUpdateEnabled = enabled;
    }

    /**
     * Clearing lastStockCode makes refreshQuote do a full reload even for the same code, unless
     * refreshMode is 2.
     */
    @Override
    public void refreshView() {
        lastStockCode = null;
        refreshQuote();
    }

    /**
     * Measures from 20 px above the price field's on-screen top to the bottom of the display. For
     * example, a field top at y = 900 on a 1920 px screen gives 1920 - 880 = 1040.
     */
    public void updatePopupHeight() {
        int[] location = new int[2];
        priceEdit.getLocationOnScreen(location);
        location[1] = location[1] - 20;

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        popupHeight = dm.heightPixels - location[1];
    }

    /**
     * Parses a modify reply in one of three forms. The exact text "RTN00001" keeps the default
     * code. JSON with both returnCode and refNum gives both; returnCode without refNum gives
     * "RTN00002". Otherwise errorCode is used, or "RTN00002". Any other text is split into a code
     * and an optional ref number. Only "RTN00000" counts as success. A failure message falls back
     * to RtnMessages when empty, and confirming on "RTN00003" runs the logout.
     */
    protected void showModifyResult(String response) {
        Resources res = getActivity().getResources();
        String returnCode = "RTN00001";
        String refNo = this.refNo;
        String errorMessage = "";

        if (response.equals(returnCode)) {
        } else if (Util.isJson(response)) {

            Map ret = Util.parseJson(response);

            if (ret.containsKey("returnCode")) {
                if (ret.containsKey("refNum")) {
                    returnCode = (String) ret.get("returnCode");
                    refNo = (String) ret.get("refNum");
                } else {
                    returnCode = "RTN00002";
                }

            } else if (ret.containsKey("errorCode")) {
                returnCode = (String) ret.get("errorCode");
            } else {
                returnCode = "RTN00002";
            }

            if (ret.containsKey("errorMessage")) {
                errorMessage = (String) ret.get("errorMessage");
            } else {
                errorMessage = "";
            }

        } else {
            String[] input = Util.splitResponse(response);

            if (input.length == 1) {
                returnCode = input[0];
            } else {
                returnCode = input[0];
                refNo = input[1];
            }

            errorMessage = "";
        }

        lastReturnCode = returnCode;

        if (returnCode.equals("RTN00003")) {
            getActivity().setResult(Activity.RESULT_CANCELED);
        } else {
            getActivity().setResult(Activity.RESULT_OK);
        }

        String title = "";
        String body = "";

        if (returnCode.equals("RTN00000")) {
            title = res.getText(R.string.modOrd_change_success).toString();
        } else {
            title = res.getText(R.string.modOrd_change_fail).toString();

            AppLogger.log("errorMsg", response);
            try {
                errorMessage = Util.decodeMessage(errorMessage);
            } catch (Exception e) {
            }
            String errorMsg = errorMessage;
            if (errorMsg == null || errorMsg.equals("")) {
                errorMsg = RtnMessages.getMessage(returnCode, res);
            }
            errorMsg = Util.formatMessage(errorMsg);
            body += errorMsg + "\n";
        }

        if ((refNo != null) && (returnCode.equals("RTN00000"))) {
            body = body + res.getText(R.string.OrdTicket_RefNo) + " : "
                    + refNo;
        }

        Context ctx = rootView.getContext();

        ctx = rootView.getContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title);
        builder.setMessage(body).setCancelable(false)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (lastReturnCode.equals("RTN00003")) {
                            LogoutDialogs.finishLogout();
                        }
                        setButtonsEnabled(true);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Parses a new-order reply like showModifyResult. JSON may also carry dtdcStockCode and
     * transferRequest, and split text with more than two parts becomes "RTN00002". "RTN00221"
     * opens a stock-transfer prompt whose confirm resends the order with confirmedTransfer set.
     * Any other code resets transferRequest and shows a result dialog. Its confirm clears the
     * fields on "RTN00000" and logs out on "RTN00003".
     */
    protected void showOrderResult(String response) {
        Resources res = getActivity().getResources();
        String returnCode = "RTN00001", refNo = "", dtdcStockCode = "", errorMessage = "";

        if (!response.equals(returnCode)) {
            if (Util.isJson(response)) {

                Map ret = Util.parseJson(response);

                if (ret.containsKey("returnCode")) {
                    if (ret.containsKey("refNum")) {
                        returnCode = (String) ret.get("returnCode");
                        refNo = (String) ret.get("refNum");
                    } else {
                        returnCode = "RTN00002";
                    }
                    if (ret.containsKey("dtdcStockCode")) {
                        dtdcStockCode = (String) ret.get("dtdcStockCode");
                    } else {
                        dtdcStockCode = "";
                    }
                    if (ret.containsKey("transferRequest")) {
                        transferRequest = (String) ret.get("transferRequest");
                    }
                } else if (ret.containsKey("errorCode")) {
                    returnCode = (String) ret.get("errorCode");
                } else {
                    returnCode = "RTN00002";
                }

                if (ret.containsKey("errorMessage")) {
                    errorMessage = (String) ret.get("errorMessage");
                } else {
                    errorMessage = "";
                }
            } else {
                String[] input = Util.splitResponse(response);

                if (input.length == 1) {
                    returnCode = input[0];
                }

                else if (input.length == 2) {
                    returnCode = input[0];
                    refNo = input[1];
                } else {
                    returnCode = "RTN00002";
                }

                errorMessage = "";
            }
        }

        lastReturnCode = returnCode;

        if (returnCode.equals("RTN00003")) {
            getActivity().setResult(Activity.RESULT_CANCELED);
        } else {
            getActivity().setResult(Activity.RESULT_OK);
        }

        if (returnCode.equals("RTN00221")) {

            String transReq = transferRequest;
            // Trims trailing zeros and then a trailing dot from decimal amounts, for example
            // "100.500" becomes "100.5" and "100.000" becomes "100". Text without a dot is left as
            // is.
            if (transReq.contains("."))
                transReq = transReq.replaceAll("0+$", "").replaceAll("[.]$", "");

            // Fills placeholder words in the resource text with the amount, the transfer code and
            // the five-digit stock code, then turns every slash into a space.
            String promptMsg = res.getString(R.string.dtdcagree_prompt_msg).replace("transferRequest", transReq).replace("dtdcStockCode", dtdcStockCode).replace("stockCode", StockFormatter.padToFiveDigitsStr(displayStockCode));
            promptMsg = promptMsg.replaceAll("/", " ");
            AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
            builder.setTitle(R.string.stock_transfer);
            builder.setMessage(promptMsg).setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            confirmedTransfer = transferRequest;
                            showLoading(getActivity());
                            sendNewOrder();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            transferRequest = "0";
                        }
                    });
            AlertDialog alert = builder.create();

            dismissLoading();
            alert.show();
            setButtonsEnabled(true);
        } else {
            transferRequest = "0";
            String title = "";
            String body = "";

            if (returnCode.equals("RTN00000")) {
                title = res.getText(R.string.new_order_success).toString();
            } else {
                title = res.getText(R.string.new_order_fail).toString();

                AppLogger.log("errorMsg", response);
                try {
                    errorMessage = Util.decodeMessage(errorMessage);
                } catch (Exception e) {
                }
                String errorMsg = errorMessage;
                if (errorMsg == null || errorMsg.equals("")) {
                    errorMsg = RtnMessages.getMessage(returnCode, res);
                }
                errorMsg = Util.formatMessage(errorMsg);
                body += errorMsg + "\n";
            }

            if (!refNo.equals("")) {
                body = body + res.getText(R.string.OrdTicket_RefNo) + " : "
                        + refNo;
            }

            Context ctx = rootView.getContext();

            ctx = rootView.getContext();

            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(title);
            builder.setMessage(body).setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (lastReturnCode.equals("RTN00003")) {
                                LogoutDialogs.finishLogout();
                            }

                            if (lastReturnCode.equals("RTN00000")) {
                                priceEdit.setText("0");
                                qtyEdit.setText("0");
                                selectInputText();
                            }
                            setButtonsEnabled(true);
                        }

                    });

            AlertDialog alert = builder.create();

            dismissLoading();
            alert.show();
        }
    }

    public void dismissKeyboard() {
        if (keyboardHelper != null)
            keyboardHelper.dismiss();
    }

    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Only when the market is enabled does pausing mark the ticket inactive, drop the quote
     * subscription, save the fields and close the keyboard.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (Util.isMarketEnabled("ASHG")) {
            active = false;
            unsubscribe(subscribedCodes, subscribedKeys);
            saveTicketInfo();
            dismissKeyboard();
        }
    }

    /**
     * Moving focus to a plain layout takes it off the edit fields, so their focus-loss handlers
     * run. With streaming the saved subscription is requested again. A saved quote with a code
     * sets lastStockCode before restoreTicketInfo refills the fields.
     */
    @Override
    public void onResume() {
        super.onResume();
        active = true;
        focusLayout.requestFocus();

        hideRetainInfoForMarket();
        if (Util.isMarketEnabled("ASHG")) {
            if (streamEnabled)
                requestQuotes(subscribedCodes, subscribedKeys, true);

            if ((lastTicketInfo != null) && (lastTicketInfo.quote != null)
                    && (lastTicketInfo.quote.getCode() != null)) {
                lastStockCode = lastTicketInfo.quote.getCode();
                restoreTicketInfo();
            }

            hideRetainInfoForMarket();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        saveTicketInfo();
        active = false;
    }

    /**
     * Can be called before the view exists, so after recording visibility it stops until
     * onCreateView has set viewCreated. When shown it resubscribes and restores like onResume;
     * when hidden it unsubscribes, saves, closes the keyboard and clears focus from all three
     * fields.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        active = visible;

        if (!viewCreated)
            return;

        focusLayout.requestFocus();

        if (visible) {

            if (streamEnabled)
                requestQuotes(subscribedCodes, subscribedKeys, true);

            if ((lastTicketInfo != null) && (lastTicketInfo.quote != null)
                    && (lastTicketInfo.quote.getCode() != null)) {
                lastStockCode = lastTicketInfo.quote.getCode();
                restoreTicketInfo();
            }

            hideRetainInfoForMarket();
        } else {

            unsubscribe(subscribedCodes, subscribedKeys);
            saveTicketInfo();
            dismissKeyboard();
            stockCodeEdit.clearFocus();
            priceEdit.clearFocus();
            qtyEdit.clearFocus();
        }
    }

    /**
     * Hides the system keyboard, bundles the current code and name, records the code in
     * lastStockCode and measures popupHeight. loadStockInfo calls it when pendingLoad is set.
     */
    protected void openStockSearch() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(stockCodeEdit.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        Bundle bundle = new Bundle();

        bundle.putString("STOCK_CODE", stockCodeEdit.getText().toString());
        bundle.putString("STOCK_NAME", stockNameView.getText().toString());

        Intent intent = new Intent();
        intent.putExtras(bundle);
        lastStockCode = stockCodeEdit.getText().toString();
        updatePopupHeight();
    }

    /**
     * Reads the hosting activity's intent extras, not fragment arguments, and applies defaults for
     * missing keys: side "B", code 0, quantity 0, action "N", real-time on. PRICE is read only
     * when setNominalPrice is false. Pending repeat runnables are removed first so none keeps
     * stepping the old fields. It ends by running initConfig.
     */
    public void readArguments() {
        repeatHandler.removeCallbacks(pricePlusRunnable);
        repeatHandler.removeCallbacks(priceMinusRunnable);
        repeatHandler.removeCallbacks(qtyPlusRunnable);
        repeatHandler.removeCallbacks(qtyMinusRunnable);
        Bundle bundle = getActivity().getIntent().getExtras();

        orderSide = (bundle != null && bundle.containsKey("BID_ASK")) ? bundle
                .getString("BID_ASK") : "B";
        if ((bundle != null) && (bundle.containsKey("STOCK_CODE"))) {
            stockCodeNum = bundle.getInt("STOCK_CODE");
            lastStockCode = ShortNumberFormatter.padZero("" + stockCodeNum);
        } else {
            stockCodeNum = 0;
        }
        if ((bundle != null) && bundle.containsKey("QTY")) {
            initialQty = bundle.getInt("QTY");
        } else {
            initialQty = 0;
        }
        if ((bundle != null) && bundle.containsKey("SET_NOMINAL_PRICE")) {
            setNominalPrice = bundle.getBoolean("SET_NOMINAL_PRICE");
        } else
            setNominalPrice = false;

        if ((bundle != null) && bundle.containsKey("NEWS_CONTENT")) {
            fromNews = bundle.getBoolean("NEWS_CONTENT");
        } else
            fromNews = false;

        if ((bundle != null) && !setNominalPrice && (bundle.containsKey("PRICE"))) {
            initialPrice = bundle.getDouble("PRICE");
        } else {
            initialPrice = 0;
        }

        allowAction = (bundle != null && bundle.containsKey("ALLOW_ACTION")) ? bundle
                .getString("ALLOW_ACTION") : "R";

        realtimeQuote = (bundle != null && bundle.containsKey("RT_QUOTE")) ? bundle
                .getBoolean("RT_QUOTE") : true;

        if ((bundle != null) && (bundle.containsKey("QUEUE_TYPE")))
            queueType = bundle.getString("QUEUE_TYPE");
        else
            queueType = "";

        orderAction = (bundle != null && bundle.containsKey("ORDER_ACTION")) ? bundle
                .getString("ORDER_ACTION") : "N";

        if ((bundle != null) && (bundle.containsKey("REF_NO")))
            refNo = bundle.getString("REF_NO");
        else
            refNo = "";

        initConfig();
    }

    /**
     * The quote is applied before the text fields, because applyStockQuote can update stockInfo
     * and the labels that the fields depend on. With no code set, the number is taken from the
     * saved quote code minus the broker prefix. Integer.valueOf throws if anything but digits
     * remains.
     */
    public void restoreTicketInfo() {
        if (lastTicketInfo != null) {
            if (lastTicketInfo.quote != null) {
                applyStockQuote(lastTicketInfo.quote);
            }
            stockCodeEdit.setText(lastTicketInfo.stockCode);
            priceEdit.setText(lastTicketInfo.price);
            qtyEdit.setText(lastTicketInfo.qty);

            if ((stockCodeNum <= 0) && (lastTicketInfo.quote != null)
                    && (lastTicketInfo.quote.getCode() != null)
                    && (!lastTicketInfo.quote.getCode().equals(""))) {
                stockCodeNum = Integer.valueOf((lastTicketInfo.quote.getCode()
                        .replaceAll(TradeConfig.brokerGroups.get(exchangeCode), "")));
            }
        }
        focusLayout.requestFocus();
    }

    /**
     * Empties stockInfo and the name and code fields, and sets lastStockCode to "" so the next
     * code entered always loads. The price is reset only for nominal-price tickets.
     */
    protected void clearStock() {
        stockInfo.clear();
        lastStockCode = "";
        stockNameView.setText("");
        stockCodeEdit.setText("");
        if (setNominalPrice)
            priceEdit.setText("0");
    }

    /**
     * Redraws the figures and labels from a quote, using the cached quote for missing currency,
     * lot or name. The stockInfo source depends on the mode. With streaming, a quote with a lot
     * size is used directly, otherwise the cached one if it exists. Without streaming nothing is
     * set when no cached quote exists, and the cached quote is used only when the given one lacks
     * a lot size.
     */
    protected void applyStockQuote(QuoteItem2 quote) {
        if (quote != null) {
            applyQuoteDisplay(quote);

            QuoteItem2 cachedQuote = ServerSession.findQuote(quote.getCode());
            if (quote.getCurrency() != null) {
                currencyView.setText(Util.currencySymbol(quote.getCurrency().trim()));
            } else if (cachedQuote != null && cachedQuote.getCurrency() != null) {
                currencyView.setText(Util.currencySymbol(cachedQuote.getCurrency().trim()));
            }

            if (quote.getLotSize() != null && !"".equals(quote.getLotSize())) {
                lotView.setText(" " + quote.getLotSize()
                        + " / "
                        + getActivity().getResources()
                        .getString(R.string.OrdTicket_Lot));
            } else if (cachedQuote != null) {
                lotView.setText(" " + cachedQuote.getLotSize()
                        + " / "
                        + getActivity().getResources()
                        .getString(R.string.OrdTicket_Lot));
            }
            if (quote.getName() != null) {
                stockNameView.setText(MQS.pickLocalizedNameThree(quote.getPrimaryName(), quote.getSecondaryName(),
                        quote.getTertiaryName()));
            } else if (cachedQuote != null) {
                stockNameView.setText(MQS.pickLocalizedNameThree(cachedQuote.getPrimaryName(), cachedQuote.getSecondaryName(),
                        cachedQuote.getTertiaryName()));
            }

            if (streamEnabled) {
                if ((quote.getLotSize() == null) || ("".equals(quote.getLotSize()))) {
                    if (cachedQuote == null) {
                        return;
                    }
                } else {
                    stockInfo.setValuesFromRecent(quote);
                    return;
                }
            } else {
                if (cachedQuote == null) {
                    return;
                }

                if ((quote.getLotSize() == null) || ("".equals(quote.getLotSize()))) {
                    stockInfo.setValuesFromRecent(cachedQuote);
                    return;
                }

                stockInfo.setValuesFromRecent(quote);
                return;
            }
            stockInfo.setValuesFromRecent(cachedQuote);
        }
    }

    /**
     * Copies the three fields, and builds a quote from the figures on screen plus the static
     * details of the cached quote. With a code but no cached quote the saved quote becomes null,
     * so resume skips restoring. With an empty code the previous saved quote object is kept.
     */
    public void saveTicketInfo() {
        if (lastTicketInfo == null) {
            lastTicketInfo = new BidAskTicketInfo();
        }
        lastTicketInfo.stockCode = stockCodeEdit.getText().toString();
        lastTicketInfo.price = priceEdit.getText().toString();
        lastTicketInfo.qty = qtyEdit.getText().toString();

        if (lastTicketInfo.quote == null)
            lastTicketInfo.quote = new QuoteItem2();

        Editable codeText = stockCodeEdit.getEditableText();
        if (codeText != null && !codeText.toString().equals("")) {
            codeText = stockCodeEdit.getEditableText();
            QuoteItem2 quote = ServerSession.findQuote(TradeConfig.brokerGroups.get(exchangeCode)
                    + codeText);
            if (quote != null) {
                lastTicketInfo.quote.setAsk(askQuoteView.getText().toString());
                lastTicketInfo.quote.setBid(bidQuoteView.getText().toString());
                lastTicketInfo.quote.setNominal(nominalQuoteView.getText().toString());
                lastTicketInfo.quote.setLotSize(quote.getLotSize());
                lastTicketInfo.quote.setDiff(quoteDiffView.getText().toString());
                lastTicketInfo.quote.setDiffBy(quoteDiffByView.getText().toString());
                lastTicketInfo.quote.setCode(quote.getCode());
                lastTicketInfo.quote.setCurrency(quote.getCurrency());
                lastTicketInfo.quote.setName(quote.getName());
                lastTicketInfo.quote.setTertiaryName(quote.getTertiaryName());
                lastTicketInfo.quote.setSecondaryName(quote.getSecondaryName());
                lastTicketInfo.quote.setPrimaryName(quote.getPrimaryName());
                lastTicketInfo.quote.setSpreadType(quote.getSpreadType());
                lastTicketInfo.quote.setExchangeId(quote.getExchangeId());
                lastTicketInfo.quote.setListingStatus(quote.getListingStatus());
                lastTicketInfo.quote.setQuoteTime(quoteTimeView.getText().toString());
            } else {
                lastTicketInfo.quote = null;
            }
        }
    }

    /**
     * Empty text counts as "0.0", and text Util.parsePrice cannot read counts as 0.0, which
     * validateOrder then rejects as an invalid price.
     */
    protected double getPriceValue() {
        String priceText = priceEdit.getText().toString();
        if (priceText.equals("")) {
            priceText = "0.0";
        }
        double price = 0.0;
        try {
            price = Util.parsePrice(priceText);
        } catch (java.text.ParseException ex) {
            price = 0.0;
            if (Log.isLoggable("BidAskTicket", Log.ERROR)) {
                AppLogger.log("BidAskTicket" , ex.toString());
            }
        }
        return price;
    }

    /**
     * Commas are stripped, so "1,000" gives 1000. Empty text also writes "0" back into the field,
     * which fires the quantity watcher. Text Integer.valueOf cannot read, including values beyond
     * int range, gives 0.
     */
    protected int getQuantity() {
        String qtyText = qtyEdit.getText().toString();
        int qty = 0;
        qtyText = qtyText.replaceAll(",", "");
        if (qtyText.equals("")) {
            qtyText = "0";
            qtyEdit.setText("0");
        }
        try {
            qty = Integer.valueOf(qtyText);
        } catch (Exception ex) {
            qty = 0;
            if (Log.isLoggable("BidAskTicket", Log.ERROR)) {
                AppLogger.log("BidAskTicket" , ex.toString());
            }
        }
        return qty;
    }

    /**
     * Opens the confirmation with no charge data.
     */
    public void showConfirmDialog(final int qty) {
        orderAction.equals("N");
        showOrderConfirm(null);
    }

    /**
     * May be called off the main thread. The response is queued and a message is posted so
     * tradeHandler handles it on its own thread.
     */
    @Override
    public void handleTradeResponse(ApiResponse response) {
        AppLogger.debug("BidAskTicket", "handleTradeResponse is called");
        tradeResponseQueue.add(response);
        tradeHandler.sendMessage(tradeHandler.obtainMessage());
    }

    /**
     * Acts only while this ticket's market, currentMarket 1, is selected and the ticket is
     * visible, and only on "newOrder" messages.
     */
    @Override
    public void processMessage(MsgBase response) {
        if (BidAskTicketContainer.currentMarket == 1 && getUserVisibleHint()) {
            String msgType = response.getMsgType();
            if (msgType.equals("newOrder")) {
                handleNewOrderResponse((NewOrderResponse) response);
            }
        }
    }

    /**
     * Callback named in handleNewOrderResponse. "-3" starts logout, "RTN00000" clears price and
     * quantity, and every code turns the buttons back on.
     */
    public void onAlertConfirm(String returnCode) {
        if (returnCode.equals("-3")) {
            LogoutDialogs.finishLogout();
        }
        if (returnCode.equals("RTN00000")) {
            priceEdit.setText("0");
            qtyEdit.setText("0");
        }
        setButtonsEnabled(true);
    }

    /**
     * A null or empty account type shows a toast and stops the order. sendNewOrder then hides
     * loading and turns the buttons back on.
     */
    boolean checkAccountType(String accountType) {
        if ((accountType == null) || (accountType.equals(""))) {
            Toast.makeText(getActivity(), "Account Type is Null",
                    Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns net charge, net amount and currency as three strings, using "" for anything missing,
     * for non-JSON replies, and for the exact text "RTN00001". An errorCode of "RTN00003" instead
     * shows a dialog that logs out on confirm, and returns null.
     */
    public String[] parseOrderCharge(String response) {
        String netCharge = "";
        String netAmount = "";
        String ccy = "";

        AppLogger.log("info", "orderCharge response:" + response);
        if (!response.equals("RTN00001")) {
            if (Util.isJson(response)) {

                Map ret = Util.parseJson(response);
                Resources res = getActivity().getResources();
                String error = (String) ret.get("errorCode");

                if (error != null && error.equals("RTN00003")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getActivity());
                    builder.setMessage(RtnMessages.getMessage(error, res)).setCancelable(false)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    LogoutDialogs.finishLogout();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                    return null;
                }
                if (ret.containsKey("returnCode")) {

                    if (ret.containsKey("netCharge")) {
                        netCharge = (String) ret.get("netCharge");
                    }

                    if (ret.containsKey("netAmount")) {
                        netAmount = (String) ret.get("netAmount");
                    }

                    if (ret.containsKey("ccy")) {
                        ccy = (String) ret.get("ccy");
                    }
                }
            }
        }

        return new String[]{netCharge, netAmount, ccy};
    }

    /**
     * Does nothing while inactive. Blank, single-space or negative figures show as empty text, and
     * Double.parseDouble throws on other non-numeric text. A diff that cannot be parsed passes
     * null to PriceColorHelper, whose result supplies the text colour, the arrow drawable and its
     * visibility in that order. refreshMode is reset to 0 at the end.
     */
    protected void applyQuoteDisplay(QuoteItem2 newQuote) {
        if (!active)
            return;

        String quoteValue = newQuote.getNominal();
        if (quoteValue != null) {
            if (newQuote.getNominal().equals("") || newQuote.getNominal().equals(" ")) {
                nominalQuoteView.setText("");
            } else {
                if (Double.parseDouble(newQuote.getNominal()) < 0)
                    nominalQuoteView.setText("");
                else
                    nominalQuoteView.setText(newQuote.getNominal());
            }

            Double diffValue = null;
            try {
                diffValue = Double.parseDouble(newQuote.getDiff());
            } catch (Exception e) {
            }
            int[] style = PriceColorHelper.resolveColors(getActivity(), diffValue, R.color.black);
            nominalQuoteView.setTextColor(style[0]);
            quoteImage.setBackgroundResource(style[1]);
            quoteImage.setVisibility(style[2]);
        }

        if ((newQuote.getBid() != null) && (!newQuote.getBid().equals(""))
                && (!newQuote.getBid().equals(" "))) {
            if (Double.parseDouble(newQuote.getBid()) < 0)
                bidQuoteView.setText("");
            else
                bidQuoteView.setText(newQuote.getBid());
        } else {
            bidQuoteView.setText("");
        }

        if ((newQuote.getAsk() != null) && (!newQuote.getAsk().equals(""))
                && (!newQuote.getAsk().equals(" "))) {
            if (Double.parseDouble(newQuote.getAsk()) < 0)
                askQuoteView.setText("");
            else
                askQuoteView.setText(newQuote.getAsk());
        } else {
            askQuoteView.setText("");
        }

        if (quoteTimeView != null)
            quoteTimeView.setText(newQuote.getQuoteTime());

        if (quoteCountView != null)
            hideRetainInfoForMarket();

        if (newQuote.getDiff() != null)
            quoteDiffView.setText(newQuote.getDiff());

        if (newQuote.getDiffBy() != null)
            quoteDiffByView.setText(newQuote.getDiffBy());
        refreshMode = 0;
    }

    /**
     * Fills stockInfo and the labels from Util's cache for stockCodeNum. Price and quantity are
     * reset to "0" when the loaded code differs from lastStockCode. A nominal-price ticket then
     * shows the nominal price. A pending search is opened once, and the quantity is marked
     * unedited.
     */
    protected void loadStockInfo() {
        if (!active)
            return;

        if (stockCodeNum <= 0)
            return;

        if (Util.hasStockInfo(stockCodeNum)) {
            stockInfo.setValues(Util.getStockInfo(stockCodeNum));

            stockNameView.setText(stockInfo.getStockName());
            stockCodeEdit.setText(stockInfo.getStockCode());
            currencyView.setText(Util.currencySymbol(stockInfo.getCurrency()));

            Resources res = getActivity().getResources();
            lotView.setText(" " + stockInfo.getLotSize()
                    + " / "
                    + res.getString(R.string.OrdTicket_Lot));

            if (lastStockCode == null
                    || !lastStockCode.equals(stockInfo.getStockCode())) {
                priceEdit.setText("0");
                qtyEdit.setText("0");
            }

            if (setNominalPrice)
                priceEdit.setText(Util.formatPrice(stockInfo.getNominalPrice()));

            if (pendingLoad) {
                pendingLoad = false;
                openStockSearch();
            }

            qtyEdited = false;
        }
    }

    /**
     * Ignores quotes whose code is not the broker prefix plus the current six-digit code, so a
     * late reply for a stock already left behind changes nothing. stockInfo prefers the cached
     * quote when one exists.
     */
    protected void applyRecentQuote(QuoteItem2 quote) {
        if (!active)
            return;

        if (stockCodeNum <= 0)
            return;

        String stkCode = String.format("%06d", stockCodeNum);
        QuoteItem2 cachedQuote = ServerSession
                .findQuote(TradeConfig.brokerGroups.get(exchangeCode) + stkCode);

        if (quote != null && quote.getCode() != null && quote.getCode().equals(TradeConfig.brokerGroups.get(exchangeCode) + stkCode)) {
            stockCodeEdit.setText(stkCode);
            applyQuoteDisplay(quote);

            if (quote.getCurrency() != null) {
                currencyView.setText(Util.currencySymbol(quote.getCurrency().trim()));
            } else if (cachedQuote != null) {
                currencyView.setText(Util.currencySymbol(cachedQuote.getCurrency().trim()));
            }

            if (quote.getLotSize() != null && !"".equals(quote.getLotSize())) {
                lotView.setText(" " + quote.getLotSize()
                        + " / "
                        + getActivity().getResources()
                        .getString(R.string.OrdTicket_Lot));
            } else if (cachedQuote != null && !"".equals(cachedQuote.getLotSize())) {
                lotView.setText(" " + cachedQuote.getLotSize()
                        + " / "
                        + getActivity().getResources()
                        .getString(R.string.OrdTicket_Lot));
            }

            if (quote.getName() != null) {
                stockNameView.setText(MQS.pickLocalizedNameThree(quote.getPrimaryName(), quote.getSecondaryName(),
                        quote.getTertiaryName()));
            } else if (cachedQuote != null) {
                stockNameView.setText(MQS.pickLocalizedNameThree(cachedQuote.getPrimaryName(), cachedQuote.getSecondaryName(),
                        cachedQuote.getTertiaryName()));
            }

            if (cachedQuote != null) {
                stockInfo.setValuesFromRecent(cachedQuote);
            } else {
                stockInfo.setValuesFromRecent(quote);
            }
        }
    }

    /**
     * Registers for "newOrder" messages; onDestroy removes the same registration.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderHost.setBackHandlerFragment(this);
        TradeConnection.register2("newOrder", BidAskChinaTicketFM.this);
    }

    /**
     * The order matters here. The view is inflated with no parent and viewCreated set before any
     * binding. The parent initConfig runs, then readArguments runs this class's initConfig. Saved
     * state is restored, and the ticket is made active before a pending jump from the activity can
     * load quotes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.order_ticket_for_ashares, null);
        viewCreated = true;
        super.initConfig();
        readArguments();
        restoreTicketInfo();
        active = true;
        consumeActivityStock();
        return rootView;
    }

    /**
     * Takes a stock code queued on MainActivity once: the jump and its flag are cleared after use
     * so it loads only one time. Integer.parseInt throws if the queued code is not numeric.
     */
    void consumeActivityStock() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            String pendingCode = activity.pendingJump;
            if (pendingCode != null && !pendingCode.equals("") && activity.pendingFlag) {
                stockCodeEdit.setText(activity.pendingJump);
                activity.pendingJump = null;
                activity.pendingFlag = false;
                stockCodeNum = Integer.parseInt(stockCodeEdit.getText().toString());
                refreshQuote();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        AppLogger.log("!!!!", "---- onDestroy");
        super.onDestroy();
        TradeConnection.unregister("newOrder", this);
    }


    /**
     * Guards pendingOrders between the send paths and handleNewOrderResponse. Requests are keyed
     * by message reference and removed when their reply arrives.
     */
    private Object tradeLock = new Object();
    private HashMap<String, MsgBase> pendingOrders = new HashMap<>();

    /**
     * Order checks, in this order: a code is present, the price is above 0, the quantity is valid,
     * and an account other than empty or "---" is selected. A missing code fails without a toast,
     * and Integer.parseInt throws on a non-numeric code. For side "A" any positive quantity
     * passes; bids must satisfy Util.isValidQty with the lot size.
     */
    protected boolean validateOrder(String side) {
        Resources res = getActivity().getResources();

        String stockCode = stockCodeEdit.getText().toString();
        if (stockCode.equals("")) {
            return false;
        }
        String unpaddedCode = String.valueOf(Integer.parseInt(stockCode));

        double price = getPriceValue();
        if (price <= 0) {
            Toast t = Toast.makeText(getActivity(), res.getText(R.string.OrdTicket_invalid_price),
                    Toast.LENGTH_SHORT);
            t.setMargin(0, .2f);
            t.show();
            return false;
        }

        int qty = this.getQuantity();
        if (side.equals("A") && qty > 0) {
        } else if (!Util.isValidQty(qty, stockInfo.getLotSize())) {
            Toast t = Toast.makeText(getActivity(), res.getText(R.string.OrdTicket_invalid_qty),
                    Toast.LENGTH_SHORT);
            t.setMargin(0, .2f);
            t.show();
            return false;
        }

        if ((ticketContainer.getAccountId() == null) || (ticketContainer.getAccountId().equals(""))
                || (ticketContainer.getAccountId().equals("---"))) {
            Toast t = Toast.makeText(getActivity().getBaseContext(),
                    res.getText(R.string.trade_alert_placeorder_noselectedaccount), Toast.LENGTH_SHORT);
            t.setMargin(0, .2f);
            t.show();
            return false;
        }

        return true;
    }

    /**
     * Builds a limit order from the current fields. When TradeStorage has no account for the id,
     * the id doubles as client id and the type is "C". The security id falls back to the typed
     * code when Util.toSecId returns "". The request goes out with consideration warning "Y" and
     * is recorded in pendingOrders under tradeLock.
     */
    protected void sendNewOrder() {
        String bidOrAsk = orderSide.equals("B") ? "B" : "S";
        NewOrderRequest request = new NewOrderRequest();

        request.setSessionId(ServerSession.sessionParams.get("sessionId"));

        String accId = ticketContainer.getAccountId();

        request.setAccId(accId);
        Account acc = TradeStorage.getHkdAccount(accId);
        String accType = "";
        if (acc != null) {
            request.setClientId(acc.getClientId());
            accType = acc.getAccType();
        } else {
            request.setClientId(accId);
            accType = "C";
        }
        request.setAccType(accType);

        request.setOrderSide(bidOrAsk);
        request.setOrderType("L");
        request.setPrice(getPriceValue());
        request.setQty(getQuantity());

        String secId = Util.toSecId(exchangeCode, stockInfo.getStockCode());
        if (secId.equals("")) {
            secId = stockCodeEdit.getText().toString();
        }
        request.setSecId(secId);

        request.setExchangeId(exchangeCode);
        if (!checkAccountType(request.getAccType())) {
            dismissLoading();
            setButtonsEnabled(true);
            return;
        }
        request.setConsiderationWarning("Y");
        request.setSettleCcy("");

        synchronized(tradeLock) {
            TradeConnection.sendMessage(request);
            pendingOrders.put(request.getMsgRef(), request);
        }
    }

}
