/*
 * An order ticket fragment for the HKG exchange: the user enters a stock code, price and quantity,
 * picks an order type and good-till date, and sends a buy or sell NewOrderRequest through
 * TradeConnection. When the stock code field loses focus, refreshStockData subscribes to quote
 * fields for that code. Replies come back through updateQuotes into applyQuoteData or
 * applySearchResult, which fill the bid, ask and nominal views and stockInfo; stockInfo's spread
 * type and lot size then drive the steppers, spinners and validation. String trade replies are
 * queued in the static tradeResponseQueue and drained by tradeHandler, while newOrder messages
 * reach processMessage, matched to requests in pendingOrders under tradeLock. onCreateView must
 * run readExtras before initConfig, and inputs are saved to orderInfo when hidden and restored
 * when shown.
 */
package com.telvezo.ticket;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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
import com.telvezo.nstd.msg.Account;
import com.telvezo.nstd.msg.ModifyOrderRequest;
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.nstd.msg.NewOrderRequest;
import com.telvezo.nstd.msg.NewOrderResponse;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.struct.OrderTypeStruct;
import com.telvezo.struct.StockInfoStruct;
import com.telvezo.util.SysSettings;
import com.telvezo.util.Util;

import quote.QuoteItem;
import quote.QuoteItem2;

import app.info.LogoutDialogs;
import app.net.AlertDialogHelper;
import app.net.DecimalInputFilter;
import app.net.NetworkConfig;
import app.net.OrderKeyboard;
import app.popup.AccountListPopup;
import app.quote2.QuoteJsonParser;
import app.quote3.AShareQuoteFragment;
import app.server.AppSettings;
import app.server.ServerSession;
import app.trade.ReturnCodeMessages;
import app.trade.TradeConnection;
import app.trade.TradeStorage;
import app.request.ApiResponse;
import app.request.QuoteListener;
import app.request.TaskQueue;

import app.quote4.AppLogger;
import app.quote4.PriceColorHelper;
import app.quote4.ShortNumberFormatter;
import app.quote4.StockFormatter;

import ui.trade.RtnMessages;
import ui.trade.TradeMenuFragment;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Quote subscription (requestQuotes, unsubscribe) and the streamEnabled flag are inherited, and
 * QuoteListener delivers quote replies to updateQuotes. Build instances with newInstance, because
 * onCreate dereferences tradeMenu, which only that factory sets among the code shown.
 */
public class BidAskTicketFMForHK extends AShareQuoteFragment implements QuoteListener {

    /**
     * Shared by all ticket instances; it holds -100 until computeKeyboardHeight stores the screen
     * space below the price field.
     */
    public   static  int keyboardHeight = -100;

    /**
     * Static, so every ticket instance pushes replies into and drains the same queue;
     * onTradeResponse adds to it and tradeHandler empties it on the thread whose looper
     * tradeHandler was created on.
     */
    public static TaskQueue tradeResponseQueue = new TaskQueue();
    protected Button pricePlusButton;
    protected Button priceMinusButton;
    protected Button bidAskButton;
    protected Button resetButton;

    protected EditText priceEdit;
    protected EditText qtyEdit;
    protected EditText stockCodeEdit;
    protected TableLayout bidAskTable;
    protected Button toBidButton;
    protected Button toAskButton;

    protected TextView titleView;
    protected TextView stockNameView;
    protected TextView currencyView;
    protected TextView lotView;
    protected TextView bidQuoteView;
    protected TextView nominalQuoteView;
    protected TextView askQuoteView;
    protected TextView quoteDiffView;
    protected TextView quoteDiffByView;
    protected TextView quoteTimeView, quoteCountView;
    protected TextView retainInfoView;
    protected Button qtyPlusButton;
    protected Button qtyMinusButton;
    protected ImageView quoteImage;
    protected View rootView;
    protected TableRow ordTypeRow;
    protected Spinner orderTypeSpinner;
    protected Spinner gtdSpinner;
    /**
     * Number of lot steps listed on each side of the current quantity in the quantity spinner; the
     * same number appears in the spinner label built by getSpinnerLabel.
     */
    private int qtyListSize = 50;
    /**
     * Number of tick steps listed on each side of the current price in the price spinner, also
     * shown in its label.
     */
    private int priceListSize = 50;
    /**
     * False makes populateSpinner reverse its list so that larger values appear at the top of the
     * drop-down.
     */
    private boolean spinnerAscending = false;
    protected NumberFormat qtyFormat = new DecimalFormat("#,###,###");
    protected LinearLayout stockCodeLayout, priceLayout,nominalLayout,askLayout;
    /**
     * Snapshot of the ticket inputs and the last shown quote, written by saveTicketState and read
     * back by restoreTicketState and the resume paths; initConfig or saveTicketState creates it
     * when still null.
     */
    public BidAskTicketInfo orderInfo;

    /**
     * Toggles both order buttons together. The confirm dialog disables them before a send, and the
     * reply dialogs, the consideration and approval dialogs and the early-exit paths turn them
     * back on.
     */
    private void setButtonsEnabled(boolean enabled) {
        bidAskButton.setEnabled(enabled);
        resetButton.setEnabled(enabled);
    }

    protected String currency;
    private String qtySpinnerLabel = null;
    private String priceSpinnerLabel = null;
    protected String sessionId = null;
    protected String returnCode = "";

    /**
     * B for bid. The ticket buttons store the ask side as A, and submitOrder sends every value
     * other than B as S.
     */
    protected String bidAskSide = "B";
    /**
     * Numeric code with leading zeros dropped, so 00005 is held as 5. Zero or below means no stock
     * is loaded, which stops refreshStockData, fillStockDetails and applySearchResult early.
     */
    protected int stockCode = 0;
    /**
     * Starting quantity taken from the QTY extra by readExtras, which sets 0 when the extra is
     * absent; -1 only before readExtras runs.
     */
    protected int initialQty = -1;
    protected double initialPrice = 0;
    protected String queueType = "";
    protected String allowAction = "R";
    /**
     * N means a new order. Any other value gives the modify title with refNo, the modify confirm
     * layout, and a confirm button that sends nothing from this class.
     */
    protected String orderAction = "N";
    protected String refNo = "";
    /**
     * When true the price comes from stockInfo's nominal price rather than the PRICE extra, and
     * clearing the stock also resets the price to 0.
     */
    protected boolean setNominalPrice = false;

    protected boolean realTimeQuote=true;
    /**
     * When true, fillStockDetails clears it and opens the stock lookup once after the stock
     * details are filled.
     */
    protected boolean pendingStockLookup = false;
    /**
     * Set by any quantity text change and by typing a price while no quantity is entered;
     * fillStockDetails clears it after loading a stock.
     */
    protected boolean qtyEdited = false;
    protected boolean newsContent = false;

    /**
     * Code of the last stock loaded or requested, used to skip reloading the same stock. Null
     * forces the next refreshStockData to reload, which refreshView relies on.
     */
    protected String lastStockCode = "";
    /**
     * Read from a string resource in initConfig: only N or n turns it off.
     */
    protected boolean modifyConfirmation = false;
    /**
     * Source of the spread type, lot size, currency and name used by the steppers, validation,
     * submit and confirm dialog; cleared whenever a different stock code is entered.
     */
    protected StockInfoStruct stockInfo = new StockInfoStruct();
    /**
     * Main-thread handler that runs the long-press repeat runnables; readExtras removes all four
     * callbacks before a new ticket is set up.
     */
    protected Handler repeatHandler = new Handler();

    /**
     * -1 marks no request awaiting a reply. tradeHandler compares each queued response code with
     * these three fields and resets the matching one to -1 before handling it, so a repeated code
     * is not dispatched twice.
     */
    protected int pendingOrderRequest = -1;
    protected int pendingModifyRequest = -1;
    /**
     * What refreshStockData subscribed last, kept so it can be unsubscribed before the next stock
     * and requested again when the ticket becomes visible.
     */
    protected List<String> subscribedCodes = new ArrayList<String>();
    protected List<String> subscribedTypes = new ArrayList<String>();
    protected QuoteJsonParser quoteHelper = new QuoteJsonParser();


    final int TYPE_ONE =1;
    final int TYPE_TWO =2;
    TradeMenuFragment tradeMenu;
    /**
     * 2 means the next quote reply only refreshes the quote views (set by newOrderHandler); any
     * other value treats the reply as a search result for the entered stock. applyQuoteData sets
     * it back to 0.
     */
    int quoteRequestMode = 0;
    /**
     * Stock code shown in the last confirm dialog; the stock transfer prompt in
     * handleNewOrderResult formats it again.
     */
    String resolvedStockCode = "";
    String lastQtyText = "0";
    /**
     * Transfer amount from an RTN00221 reply, shown in the transfer prompt; set back to "0" after
     * any other outcome or when the prompt is declined.
     */
    String transferRequestValue="0";
    private String pendingRefNo = "0";
    /**
     * Created on first use by showProgress and reused afterwards.
     */
    ProgressDialog progressDialog = null;
    OrderKeyboard keyboardHelper = null;
    /**
     * Set once onCreateView has inflated the layout; setUserVisibleHint can run before that and
     * must not touch the views.
     */
    boolean viewReady = false;

    LinearLayout focusLayout;

    /**
     * Gates quote handling: applyQuoteData and applySearchResult drop payloads while it is false,
     * and refreshStockData skips unless the ASHG check in Util passes.
     */
    private boolean visible = false;
    protected int pendingChargeRequest = -1;
    /**
     * Guards pendingOrders, since requests are added on send and removed when replies arrive.
     */
    private Object tradeLock = new Object();
    /**
     * Sent requests keyed by message reference, so a NewOrderResponse can be matched to the
     * request it answers; the consideration and approval flows resend that same object.
     */
    private HashMap<String, MsgBase> pendingOrders = new HashMap<>();
    /**
     * While false, setTextAndSelectEnd ignores writes; the order button turns it off and the
     * confirm and direct-trade dialogs turn it back on.
     */
    boolean selectionEnabled = true;
    /**
     * Read once per instance from settings, so a non-numeric setting makes Integer.parseInt throw
     * while the fragment is constructed. Values above 1 build a list of dates; otherwise only
     * today is offered.
     */
    int  goodTillDays = Integer.parseInt(SysSettings.getSetting(SysSettings.SysSettingId.GOOD_TILL_DATE));
    Date tradeDate;
    /**
     * Requests a quote refresh that only updates the quote views: mode 2 makes refreshStockData
     * keep the inputs and makes the reply go to applyQuoteData.
     */
    public Handler newOrderHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            quoteRequestMode = 2;

            refreshStockData();
        }
    };


    // Dispatches queued trade responses to the matching request handler
    public Handler tradeHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if(tradeResponseQueue.size() == 0) {
                return;
            }
            // Several replies can be queued before this message is handled, so one message drains
            // the whole queue; a reply whose code matches none of the three pending fields is
            // polled and dropped.
            while(tradeResponseQueue.size() > 0) {
                ApiResponse response = tradeResponseQueue.poll();
                if (pendingOrderRequest == response.getCode()) {
                    pendingOrderRequest = -1;
                    handleNewOrderResult(response.getBody());
                } else if (pendingModifyRequest == response.getCode()) {
                    pendingModifyRequest = -1;
                    handleModifyResponse(response.getBody());
                } else if (pendingChargeRequest == response.getCode()) {

                    pendingChargeRequest = -1;
                    // parseOrderCharge returns null after showing a logout dialog for RTN00003;
                    // otherwise its three strings go into the confirm dialog.
                    showOrderConfirm(parseOrderCharge(response.getBody()));
                }
            }
        }
    };



    // Either select the whole text or move the cursor to the end of the focused field
    private void selectEditText() {
        // Only the focused field is changed, checked in the order quantity, price, stock code;
        // with none of them focused nothing happens.
        if (NetworkConfig.selectAllOnFocus) {
            if ((this.qtyEdit != null) && (this.qtyEdit.isFocused())) {
                this.qtyEdit.selectAll();
            } else if ((this.priceEdit != null) && (this.priceEdit.isFocused())) {
                this.priceEdit.selectAll();
            } else if ((this.stockCodeEdit != null) && (this.stockCodeEdit.isFocused())) {
                this.stockCodeEdit.selectAll();
            }
        } else {
            if ((this.qtyEdit != null) && (this.qtyEdit.isFocused())) {
                this.qtyEdit.setSelection(this.qtyEdit.getText().toString().length());
            } else if ((this.priceEdit != null) && (this.priceEdit.isFocused())) {
                this.priceEdit.setSelection(this.priceEdit.getText().toString().length());
            } else if ((this.stockCodeEdit != null) && (this.stockCodeEdit.isFocused())) {
                this.stockCodeEdit.setSelection(this.stockCodeEdit.getText().toString().length());
            }
        }
    }


    /**
     * While selectionEnabled is false nothing is written, so steppers and repeat runnables cannot
     * change the price or quantity while a confirmation is open. The cursor is placed after the
     * last character.
     */
    private void setTextAndSelectEnd(EditText editText, String value) {
        if (selectionEnabled) {
            int textLength = value.length();
            editText.setText(value);
            editText.setSelection(textLength, textLength);
        }
    }

    /**
     * Long-press repeat for raising the price: each run moves the price with
     * Util.getHigherTickPrice for stockInfo's spread type and posts itself again after 80 ms while
     * pricePlusRepeating stays true. The isCurrentStock guard stops stepping when stockInfo does
     * not hold the entered stock, whose spread type would then be missing.
     */
    protected Runnable priceUpRunnable = new Runnable() {
        @Override
        public void run() {
            if(!isCurrentStock(stockCode)) {
                return;
            }
            double midPrice = getPriceValue();
            double newPrice = Util.getHigherTickPrice(stockInfo.getSpreadType(), midPrice);
            setTextAndSelectEnd(priceEdit, Util.formatPlainThreeDecimals(newPrice));
            if (pricePlusRepeating) {
                repeatHandler.postDelayed(this, 80);
            }
        }
    };

    /**
     * Mirror of priceUpRunnable using Util.getLowerTickPrice, repeating every 80 ms while
     * priceMinusRepeating is true.
     */
    protected Runnable priceDownRunnable = new Runnable() {
        @Override
        public void run() {
            if(!isCurrentStock(stockCode)) {
                return;
            }
            double midPrice = getPriceValue();
            double newPrice = Util.getLowerTickPrice(stockInfo.getSpreadType(), midPrice);
            setTextAndSelectEnd(priceEdit, Util.formatPlainThreeDecimals(newPrice));
            if (priceMinusRepeating) {
                repeatHandler.postDelayed(this, 80);
            }
        }
    };

    /**
     * Long-press repeat for the quantity: each run passes the current quantity and stockInfo's lot
     * size to Util.ceilToLotSize, writes the formatted result and repeats every 80 ms while
     * qtyPlusRepeating is true.
     */
    protected Runnable qtyUpRunnable = new Runnable() {
        @Override
        public void run() {
            if(!isCurrentStock(stockCode)) {
                return;
            }
            int newQty = getQtyValue();
            newQty = Util.ceilToLotSize(newQty, stockInfo.getLotSize());
            setTextAndSelectEnd(qtyEdit, Util.formatIntText(newQty));
            if (qtyPlusRepeating) {
                repeatHandler.postDelayed(this, 80);
            }
        }
    };


    /**
     * Mirror of qtyUpRunnable using Util.floorToLotSize, repeating while qtyMinusRepeating is
     * true.
     */
    protected Runnable qtyDownRunnable = new Runnable() {
        @Override
        public void run() {
            if(!isCurrentStock(stockCode)) {
                return;
            }
            int newQty = getQtyValue();
            newQty = Util.floorToLotSize(newQty, stockInfo.getLotSize());
            setTextAndSelectEnd(qtyEdit, Util.formatIntText(newQty));

            if(qtyMinusRepeating) {
                repeatHandler.postDelayed(this, 80);
            }
        }
    };

    /**
     * Only the first item is used and an empty list is ignored. The mode set by newOrderHandler
     * decides whether the item only refreshes quote views or is matched as the search result for
     * the entered stock.
     */
    @Override
    public void updateQuotes(ArrayList<QuoteItem2> updatedData) {
        if (updatedData.size() > 0) {

            QuoteItem2 quote = updatedData.get(0);
            if(quoteRequestMode == 2) {
                applyQuoteData(quote);
            } else {
                applySearchResult(quote);
            }

        }
    }



    // Validate the order input before confirmation
    protected boolean validateOrder() {
        Resources res = getActivity().getResources();

        // An empty code fails without a toast, and the caller then returns before any dialog
        // opens.
        String stockCodeStr = stockCodeEdit.getText().toString();
        if (stockCodeStr.equals("")) {
            return false;
        }
        // Throws if the stock code is not numeric
        Integer.parseInt(stockCodeStr);

        // Validate price against the tick grid
        if(!isMarketOrderType()) {
            // Market-type orders carry no price, so only other types are checked against the tick
            // grid of stockInfo's spread type.
            double price = getPriceValue();
            if (!Util.isPriceOnTickGrid(stockInfo.getSpreadType(), price)) {
                Toast toast = Toast.makeText(getActivity().getBaseContext(), res.getText(R.string.OrdTicket_invalid_price), Toast.LENGTH_SHORT);
                toast.setMargin(0, (float) 0.2);
                toast.show();
                return false;
            }
        }

        // Validate quantity, must be multiple of lot size
        int qty = getQtyValue();
        if (!Util.isValidQty(qty, stockInfo.getLotSize())) {
            Toast toast = Toast.makeText(getActivity().getBaseContext(), res.getText(R.string.OrdTicket_invalid_qty), Toast.LENGTH_SHORT);
            // Selecting the whole quantity lets the user type over the rejected value straight
            // away.
            qtyEdit.selectAll();
            toast.setMargin(0, (float) 0.2);
            toast.show();
            return false;
        }

        // The spinner's item id is mapped back to an order type; an empty code means no usable
        // type is selected.
        OrderTypeStruct orderTypeStruct = OrderTypeStruct.getOrderTypeStruct((int) orderTypeSpinner.getSelectedItemId(), getActivity().getBaseContext());
        if (orderTypeStruct.getOrderTypeCode().equals("")) {
            Toast toast = Toast.makeText(getActivity().getBaseContext(), res.getText(R.string.RTN00202), Toast.LENGTH_SHORT);
            toast.setMargin(0, (float)0.2);
            toast.show();
            return false;
        }

        // An account is required only when Util.isSpecialStockCode("ASHG") is true; null, empty
        // and the --- placeholder all count as no account.
        if (Util.isSpecialStockCode("ASHG") && (container.getAccountId() == null || container.getAccountId().equals("") || container.getAccountId().equals("---"))) {
            Toast toast = Toast.makeText(getActivity().getBaseContext(), res.getText(R.string.trade_alert_placeorder_noselectedaccount), Toast.LENGTH_SHORT);
            toast.setMargin(0, (float)0.2);
            toast.show();
            return false;
        }

        return true;
    }

    /**
     * Shown in place of the confirm dialog when a conflicting order exists; confirming only turns
     * selection back on, so no order is sent from here.
     */
    private void showDirectTradeDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
        Resources resources = getActivity().getResources();
        String  msg =  resources.getString(R.string.direct_trade_msg);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(resources.getString(R.string.confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setSelectionEnabled(true);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * True only when stockInfo holds a code whose numeric value equals the argument, so 00005 in
     * stockInfo matches 5. A null or empty code gives false, and a non-numeric one makes
     * Integer.parseInt throw.
     */
    private boolean isCurrentStock(int quoteStockCode) {
        String stockCodeStr = stockInfo.getStockCode();
        if (stockCodeStr == null || stockCodeStr.length() <= 0) {
            return false;
        }
        if (Integer.parseInt(stockCodeStr) != quoteStockCode) {
            return false;
        }
        return true;
    }

    /**
     * Forgets the loaded stock so the next code entered is loaded afresh. Price is reset only in
     * nominal-price mode, where the price belongs to the stock.
     */
    protected void clearStockInput() {
        stockInfo.clear();
        lastStockCode= "";
        stockNameView.setText("");
        stockCodeEdit.setText("");
        if(setNominalPrice){
            priceEdit.setText("0");
        }
    }

    /**
     * Runs when the stock code field loses focus. Blank text becomes 0, and a code of zero falls
     * back to lastStockCode when that is set and not 0; otherwise the stock is cleared. For
     * example, clearing the field after stock 5 was loaded reads 0, falls back to 5 and writes
     * 00005 back.
     */
    private void validateStockCode() {
        if (stockCodeEdit.getEditableText().toString().equals("")) {
            stockCodeEdit.setText("0");
        }
        stockCode = Integer.parseInt(stockCodeEdit.getEditableText().toString());
        if (lastStockCode == null)
            lastStockCode = "";
        if (!lastStockCode.equals("") && !lastStockCode.equals("0") && stockCode <= 0) {
            stockCode = Integer.parseInt(lastStockCode);
        }
        if (stockCode <= 0) {
            clearStockInput();
        } else {
            // Writes the zero-padded form back, e.g. 5 becomes 00005, so the field shows at least
            // five digits after validation.
            String stockCodeStr = String.format("%05d", stockCode);
            stockCodeEdit.setText(stockCodeStr);

            // In streaming and non-streaming mode alike, a match between the padded lastStockCode
            // and the new code returns here, so leaving the field again on the same stock keeps
            // the quote and the typed price and quantity.
            if(!streamEnabled) {
                // Avoid duplicate reloading (same code with last loaded).
                if(ShortNumberFormatter.padToFiveDigits(lastStockCode).equals(stockCodeStr) &&
                                orderInfo !=null && orderInfo.stockCodeText.equals(stockCodeStr)) {
                    return;
                }
                if (ShortNumberFormatter.padToFiveDigits(lastStockCode).equals(stockCodeStr)) {
                    return;
                }

            } else if (ShortNumberFormatter.padToFiveDigits(lastStockCode).equals(stockCodeStr)){
                return;
            }
            // stockInfo is cleared before the refresh, so steppers and isCurrentStock reject the
            // new code until its quote fills stockInfo.
            stockInfo.clear();
            refreshStockData();
        }
    }

    // send order to server
    protected void submitOrder() {
        // A is the ask side set by the ticket buttons; every value other than B goes out as S.
        String bidAsk = bidAskSide.equals("B")?"B":"S";
        OrderTypeStruct orderTypeStruct = OrderTypeStruct.getOrderTypeStruct((int)orderTypeSpinner.getSelectedItemId(),getActivity().getBaseContext());
        String orderType = orderTypeStruct.getOrderTypeCode();
        // The first entry may be the localised today label, which becomes an empty good-till date;
        // dated entries are yyyy-MM-dd and lose their dashes to become yyyyMMdd.
        String goodTillDate = (String) gtdSpinner.getSelectedItem();
        if(goodTillDate.equals(getString(R.string.goodTillDate_today))){
            goodTillDate = "";
        } else {
            goodTillDate = goodTillDate.replace("-", "");
        }

        NewOrderRequest ordReq = new NewOrderRequest();
        ordReq.setSessionId(ServerSession.sessionParams.get("sessionId"));

        String accountId = container.getAccountId();
        // Client id and account type default to the account id and C when TradeStorage has no HKD
        // account for it.
        String clientId = accountId;

        ordReq.setAccId(accountId);


        Account account = TradeStorage.getHkdAccount(accountId);
        String accType = "C";
        if(account != null) {
            clientId = account.getClientId();
            accType = account.getAccType();
        }
        ordReq.setClientId(clientId);

        ordReq.setAccType(accType);
        ordReq.setOrderSide(bidAsk);
        ordReq.setOrderType(orderType);
        ordReq.setPrice (getPriceValue());
        ordReq.setQty(getQtyValue());

        ordReq.setExchangeId("HKG");
        String secId =stockInfo.getStockCode();
        // Falls back to the typed code when no quote has filled stockInfo yet.
        if(secId .equals("")){
            secId =stockCodeEdit.getText().toString();
        }
        ordReq.setSecId(secId);

        // The confirm button disabled the order buttons and showed progress before calling here,
        // so this exit has to undo both.
        if (!checkAccountType(ordReq.getAccType())) {
            dismissProgress();
            setButtonsEnabled(true);
            return;
        }

        ordReq.setConsiderationWarning("Y"); //Y for first check, N for second check.
        ordReq.setGoodtillDate(goodTillDate);
        ordReq.setSettleCcy("");
        // Sending and storing happen under one lock, so handleNewOrderResponse, which removes
        // entries under the same lock, cannot look up the reference before it is stored.
        synchronized (tradeLock) {
            TradeConnection.sendMessage(ordReq);
            pendingOrders.put(ordReq.getMsgRef(), ordReq);
        }
    }

    /**
     * Handles a -100 reply. Marks the same request object N for the second check, then computes
     * the order amount as quantity times price times exRate, e.g. 2,000 shares at 1.50 with rate
     * 1.0 gives 3,000; a JPY amount is multiplied by 1,000 before display. A null request, meaning
     * no pending entry matched, only closes the progress dialog.
     */
    private void checkConsideration(double exRate, double considerationAmount, MsgBase msgBase) {
        dismissProgress();

        if(msgBase == null) {
            return;
        }

        double amount = 0;
        if(msgBase instanceof NewOrderRequest) {
            NewOrderRequest newOrderRequest = (NewOrderRequest)msgBase;
            amount = newOrderRequest.getQty() * newOrderRequest.getPrice() * exRate;
            newOrderRequest.setConsiderationWarning("N");
        } else if(msgBase instanceof ModifyOrderRequest) {
            ModifyOrderRequest modifyOrderRequest = (ModifyOrderRequest)msgBase;
            amount = modifyOrderRequest.getQty() * modifyOrderRequest.getPrice() * exRate;
            modifyOrderRequest.setConsiderationWarning("N");
        }

        if(currency != null && currency.equals("JPY")) {
            amount *= 1000;
        }
        showConsiderationWarning(considerationAmount, amount, msgBase);
    }

    /**
     * Produces goodTillDays entries, one per offset from 0 to goodTillDays minus 1 passed to
     * Util.addDays, each formatted by formatTradeDate. It also sets the tradeDate field, which
     * formatTradeDate needs; when the session trade date cannot be parsed as yyyyMMddHHmmss the
     * current time is used instead.
     */
    private String[] buildGoodTillDates(int goodTillDays) {
        String tradeDateStr = ServerSession.sessionParams.get("tradeDate");

        DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        try {
            tradeDate = formatter.parse(tradeDateStr);
        } catch (ParseException e){
            AppLogger.error("BidAskTicket", "Unable to parse trade date [" + tradeDateStr + "] " + e);
            tradeDate = new Date(System.currentTimeMillis());
        }

        List<String> dates = new ArrayList<String>();
        for (int i = 0 ; i < goodTillDays; ++i) {
            Date date = Util.addDays(tradeDate, i);
            dates.add(formatTradeDate(date));
        }

        return dates.toArray(new String[dates.size()]);
    }

    /**
     * Shows the threshold amount next to the order amount and lets the user resend the request
     * already marked for the second check. The isShowing check stops a second warning from
     * stacking, and the buttons are re-enabled first so that cancelling leaves the ticket usable.
     */
    private void showConsiderationWarning(double considerationAmount,double orderAmount, final MsgBase msgBase) {
        dismissProgress();
        setButtonsEnabled(true);
        if (warningDialog != null && warningDialog.isShowing()) {
            return;
        }
        Context context = getActivity();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.consideration_warning, (ViewGroup) rootView.findViewById(R.id.ConfirmView_Layout_Root));
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);
        warningDialog = builder.create();
        warningDialog.setCancelable(false);

        Resources resources = getActivity().getResources();

        TextView warningTextView = (TextView)layout.findViewById(R.id.Consideration_Warning);
        warningTextView.setText(Util.formatInteger(considerationAmount));

        TextView orderTextView = (TextView)layout.findViewById(R.id.Consideraction_Order);
        orderTextView.setText(Util.formatInteger(orderAmount));

        // Resending reuses the same message object and stores it again under getMsgRef, so the
        // next reply can be matched in pendingOrders.
        warningDialog.setButton(AlertDialog.BUTTON_POSITIVE, resources.getText(R.string.consideration_continue_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showProgress(getActivity());
                pendingRefNo = "0";
                setButtonsEnabled(false);
                synchronized (tradeLock) {
                    TradeConnection.sendMessage(msgBase);
                    pendingOrders.put(msgBase.getMsgRef(), msgBase);
                }
            }
        });

        warningDialog.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getText(R.string.consideration_continue_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setButtonsEnabled(true);
            }
        });

        warningDialog.show();
    }

    /**
     * Kept so that another -100 reply does not open a second warning while one is still showing.
     */
    private AlertDialog warningDialog;

    /**
     * Builds the drop-down list around the field's current text. Without a cached quote for the
     * stock a single 0 entry is offered, since lot size and spread type are unknown.
     */
    private void populateSpinner(Spinner spinner, EditText editText) {
        Resources res = getActivity().getResources();
        QuoteItem2 quoteItem = ServerSession.findQuote(String.valueOf(stockCode));
        if(quoteItem == null) {
            List<String> dataArray = new ArrayList<String>();
            if(editText == qtyEdit) {
                dataArray.add("0");
                spinner.setPrompt(res.getString(R.string.OrdTicket_Qty));
            } else if(editText == priceEdit) {
                dataArray.add("0");
                spinner.setPrompt(res.getString(R.string.OrdTicket_Price));
            }
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity().getBaseContext(), R.layout.my_spinner_text, dataArray);
            dataAdapter.setDropDownViewResource(R.layout.myspinner_item);
            spinner.setAdapter(dataAdapter);
            return;
        }

        int highlightPos = -1;
        String editTextStr = editText.getText().toString();
        int spreadType = Integer.parseInt(quoteItem.getSpreadType());
        int lotSize = Integer.parseInt(quoteItem.getLotSize());
        List<String> dataArray = new ArrayList<String>();
        if (editText == qtyEdit) {
            int value = 0;
            // Blank text starts from 0; when Util.parseWholeNumber fails, Integer.parseInt is
            // tried, which throws on non-numeric text.
            if(!"".equals(editTextStr)) {
                try {
                    value = Util.parseWholeNumber(editTextStr);
                } catch (ParseException ex) {
                    value = Integer.parseInt(editTextStr);
                }
            }
            // Adjust value to lot size
            if (!Util.isValidQty(value, lotSize))
                value = Util.ceilToLotSize(value, lotSize);

            // The list grows toward lower values by inserting at index 0, so the current value
            // ends up after all lower entries.
            dataArray.add(0, Util.formatIntText(value));
            // Each pass feeds the previous result into Util.floorToLotSize and stops at the first
            // result of zero or below, giving at most qtyListSize lower entries.
            for (int tmpVal = value, i = 0; i < qtyListSize; ++i) {
                tmpVal = Util.floorToLotSize(tmpVal, lotSize);
                if (tmpVal <= 0) {
                    break;  // Ignore invalid quantities
                }
                dataArray.add(0, Util.formatIntText(tmpVal));
            }
            // Index of the current value: with three lower entries in front of it, it is 3.
            highlightPos = dataArray.size() - 1;

            // This loop has no stop condition, so exactly qtyListSize (50) higher entries are
            // appended via Util.ceilToLotSize.
            for (int tmpVal = value, i = 0; i < qtyListSize; ++i) {
                tmpVal = Util.ceilToLotSize(tmpVal, lotSize);
                dataArray.add(Util.formatIntText(tmpVal));
            }
            spinner.setPrompt(res.getString(R.string.OrdTicket_Qty));
        } else if (editText == priceEdit) {
            // Adjust value to the tick grid
            double price = 0d;
            if(!"".equals(editTextStr)) {
                try {
                    price = Util.parseTwoDecimal(editTextStr);
                } catch (ParseException ex) {
                    price = Double.parseDouble(editTextStr);
                }
            }
            if (!Util.isPriceOnTickGrid(spreadType, price))
                price = Util.getHigherTickPrice(spreadType, price);

            dataArray.add(0, Util.formatPlainThreeDecimals(price));
            // Stops early when Util.getLowerTickPrice returns the same price, which means no lower
            // step exists.
            for (double tmpVal = price, i = 0; i < priceListSize; ++i) {
                double lowerVal = Util.getLowerTickPrice(spreadType, tmpVal);
                if (tmpVal == lowerVal) {
                    break;
                }
                dataArray.add(0, Util.formatPlainThreeDecimals(lowerVal));
                tmpVal = lowerVal;
            }
            highlightPos = dataArray.size() - 1;

            // As with quantity, exactly priceListSize higher ticks are appended after the current
            // price.
            for (double tmpVal = price, i = 0; i < priceListSize; ++i) {
                tmpVal = Util.getHigherTickPrice(spreadType, tmpVal);
                dataArray.add(Util.formatPlainThreeDecimals(tmpVal));
            }
            spinner.setPrompt(res.getString(R.string.OrdTicket_Price));
        }
        // Reverse data array to display larger value on top
        if (!spinnerAscending) {
            List<String> reversedArray = new ArrayList<String>();
            for (int i = dataArray.size() - 1; i >= 0; i--) {
                reversedArray.add(dataArray.get(i));
            }
            // Maps the index through the reversal: with three lower and 50 higher entries the list
            // has 54 items, so index 3 becomes 54 - 3 - 1 = 50, right below the 50 higher values.
            highlightPos = reversedArray.size() - highlightPos - 1;
            dataArray = reversedArray;
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity().getBaseContext(), R.layout.my_spinner_text, dataArray);
        dataAdapter.setDropDownViewResource(R.layout.myspinner_item);
        spinner.setAdapter(dataAdapter);
        spinner.setSelection(highlightPos);
    }

    /**
     * Built once per field and cached: the left text, the list size (e.g. 50) and the field's
     * right text joined by spaces. Any other field gets an empty label.
     */
    private String getSpinnerLabel(EditText editText)
    {
        Resources res = getActivity().getResources();
        String label = "";
        if(editText == priceEdit)
        {
            if(priceSpinnerLabel == null)
            {
                priceSpinnerLabel = res.getString(R.string.orderSpinnerValue_left) + " " + priceListSize + " " + res.getString(R.string.orderSpinnerValue_price_right);
            }
            label = priceSpinnerLabel;
        } else if(editText == qtyEdit)
        {
            if(qtySpinnerLabel == null)
            {
                qtySpinnerLabel = res.getString(R.string.orderSpinnerValue_left) + " " + qtyListSize + " " + res.getString(R.string.orderSpinnerValue_qty_right);
            }
            label = qtySpinnerLabel;
        }
        return label;
    }
    /**
     * Tapping the label rebuilds the list around the field's current value before opening the
     * spinner, so the choices follow whatever was typed; choosing an item copies it into the field
     * with the cursor at the end.
     */
    final void bindSpinner(TextView label, final Spinner spinner, final EditText editText) {
        // Handle dropdown text view selection
        label.setText(getSpinnerLabel(editText));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String newValue = parent.getItemAtPosition(position).toString();
                editText.setText(newValue);
                // Move the cursor to the end of the text
                editText.setSelection(newValue.length());
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // Open the spinner dropdown on click
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                populateSpinner(spinner, editText);
                spinner.performClick();
            }
        });
    }
    /// Add/Minus button repeat control
    protected boolean pricePlusRepeating = false;

    /**
     * Each repeat flag is set by a long click and cleared by lifting the finger, sliding off the
     * button or a click; the matching runnable posts itself again only while its flag is true.
     */
    protected boolean priceMinusRepeating = false;

    protected boolean qtyPlusRepeating = false;

    protected boolean qtyMinusRepeating = false;

    /**
     * Supplies the selected account id to validation, submit and the confirm dialog; set by
     * newInstance.
     */
    BidAskTicketContainer container;
    /**
     * Account picker whose choice is stored in ServerSession.selectedAccount.
     */
    AccountListPopup accountListPopup;
    /**
     * Kept so a second order-button click does not open another confirm dialog while one is
     * showing.
     */
    private AlertDialog confirmDialog;
    private static final String TAG = "BidAskTicket";



    /**
     * Resolves the display name of the spinner's currently selected order type through the string
     * resource id OrderTypeStruct gives for it.
     */
    protected String getOrderTypeName(int orderType) {
        OrderTypeStruct orderTypeStruct = OrderTypeStruct.getOrderTypeStruct((int)orderTypeSpinner.getSelectedItemId(),getActivity().getBaseContext());
        return getResources().getString(orderTypeStruct.getOrderTypeStringId());
    }

    /**
     * tradeMenu and container must be set here before onCreate runs, since onCreate calls
     * tradeMenu.setBackHandlerFragment.
     */
    public static BidAskTicketFMForHK newInstance(TradeMenuFragment tradeMenu, BidAskTicketContainer container) {
        BidAskTicketFMForHK fragment = new BidAskTicketFMForHK();
        fragment.tradeMenu = tradeMenu;
        fragment.container = container;
        return fragment;
    }


    /**
     * Fills the ticket from a saved or passed-in quote, preferring the item's own currency, lot
     * size and names and falling back to the cached session quote field by field. In streaming
     * mode stockInfo takes the item when it has a lot size, else the cache; otherwise stockInfo
     * changes only when a cached quote exists. A null item changes nothing.
     */
    protected void applyStockInfo(QuoteItem2 item) {
        Resources res = getActivity().getResources();

        if (item != null) {
            applyQuoteData(item);
            QuoteItem2 cachedQuote = ServerSession.findQuote(String.valueOf(item.getStockCode()));

            if (item.getCurrency() != null)
                currencyView.setText(item.getCurrency().trim());
            else if (cachedQuote != null && cachedQuote.getCurrency() != null)
                currencyView.setText(cachedQuote.getCurrency().trim());

            if (item.getLotSize() != null && !"".equals(item.getLotSize()))
                lotView.setText(" " + item.getLotSize() + " / " + res.getString(R.string.OrdTicket_Lot));
            else if (cachedQuote != null)
                lotView.setText(" " + cachedQuote.getLotSize() + " / " + res.getString(R.string.OrdTicket_Lot));

            if (item.getMarket() != null) {
                stockNameView.setText(MQS.pickLocalizedNameThree(item.getNameTc(), item.getNameSc(), item.getNameEn()));
            } else if (cachedQuote != null) {
                 stockNameView.setText(MQS.pickLocalizedNameThree(cachedQuote.getNameTc(), cachedQuote.getNameSc(), cachedQuote.getNameEn()));
            }
            if(streamEnabled) {
                if (item.getLotSize() != null && !"".equals(item.getLotSize())) {
                    stockInfo.setValuesFromRecent(item);
                } else if (cachedQuote != null) {
                    stockInfo.setValuesFromRecent(cachedQuote);
                }
            } else {
                if (cachedQuote != null) {
                    if (item.getLotSize() != null && !"".equals(item.getLotSize())){
                        stockInfo.setValuesFromRecent(item);
                    } else {
                        stockInfo.setValuesFromRecent(cachedQuote);
                    }
                }

            }
        }
    }


    /**
     * Binds every view, installs every listener and resets the inputs. readExtras calls it after
     * reading the extras, because the title, the stock code lock, the order type lock and the
     * starting values depend on them.
     */
    @Override
    @SuppressLint("NewApi")
    protected void initConfig() {

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Created here so saveTicketState and restoreTicketState have an object to work on.
        if(orderInfo  == null){
            orderInfo = new BidAskTicketInfo();
        }

        sessionId = ServerSession.sessionParams.get("sessionId");

        bidAskTable = (TableLayout)rootView.findViewById(R.id.ToBidAskLayout);
        toBidButton = (Button)rootView.findViewById(R.id.Btn_ToBid);
        toAskButton = (Button)rootView.findViewById(R.id.Btn_ToAsk);
        titleView = (TextView)rootView.findViewById(R.id.TextView_Title);
        stockNameView = (TextView)rootView.findViewById(R.id.TextView_StockName);
        currencyView = (TextView)rootView.findViewById(R.id.TextView_Currency);
        lotView =  (TextView)rootView.findViewById(R.id.TextView_Lot);

        stockCodeEdit = (EditText)rootView.findViewById(R.id.EditTextStockCode);
        stockCodeEdit.setText("");

        priceEdit = (EditText)rootView.findViewById(R.id.EditTextPrice);
        priceEdit.setBackgroundResource(R.drawable.edittext_bg);
        priceEdit.setFilters(new InputFilter[] { new DecimalInputFilter(4, 3) });

        bidQuoteView = (TextView)rootView.findViewById(R.id.quote_bid_text);
        nominalQuoteView= (TextView)rootView.findViewById(R.id.quote_nominal_text);
        quoteDiffView= (TextView)rootView.findViewById(R.id.Ord_QuoteDiff);
        quoteDiffByView= (TextView)rootView.findViewById(R.id.Ord_QuoteDiffBy);
        askQuoteView= (TextView)rootView.findViewById(R.id.quote_ask_text);
        quoteImage = (ImageView)rootView.findViewById(R.id.Ord_QuoteImg);
        stockCodeLayout = (LinearLayout)rootView.findViewById(R.id.linearLayout_stkCode);
        priceLayout = (LinearLayout)rootView.findViewById(R.id.linearLayout3);
        nominalLayout = (LinearLayout)rootView.findViewById(R.id.LinearLayout02);
        askLayout = (LinearLayout)rootView.findViewById(R.id.linearLayout5);
        quoteTimeView = (TextView)rootView.findViewById(R.id.tv_quote_time);
        quoteCountView = (TextView)rootView.findViewById(R.id.tv_quotecnt);
        retainInfoView = (TextView)rootView.findViewById(R.id.tv_retaininfo);
        focusLayout = (LinearLayout)rootView.findViewById(R.id.linearLayout8);
        // Tapping the bid area copies the bid into the price. For market types, which take no
        // price, it only resets the quantity; in both cases the quantity becomes
        // Util.ceilToLotSize of 0 for stockInfo's lot size.
        priceLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                if(isMarketOrderType()){
                    int newQty = 0;
                    newQty = Util.ceilToLotSize(newQty, stockInfo.getLotSize());
                    qtyEdit.setText(Util.formatIntText(newQty));
                    return;
                }

                // An empty bid, meaning no quote yet, leaves price and quantity as they were.
                if (!bidQuoteView.getText().equals("")) {
                    priceEdit.setText(bidQuoteView.getText());
                    int newQty = 0;
                    newQty = Util.ceilToLotSize(newQty, stockInfo.getLotSize());
                    qtyEdit.setText(Util.formatIntText(newQty));
                }
                if (keyboardHelper != null) {
                    keyboardHelper.dismiss();
                }
                selectEditText();
            }
        });

        // Same as the bid area, copying the nominal price instead.
        nominalLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if(isMarketOrderType()){
                    int newQty = 0;
                    newQty = Util.ceilToLotSize(newQty, stockInfo.getLotSize());
                    qtyEdit.setText(Util.formatIntText(newQty));
                    return;
                }
                if (!nominalQuoteView.getText().equals("")) {
                    priceEdit.setText(nominalQuoteView.getText());

                    int newQty = 0;
                    newQty = Util.ceilToLotSize(newQty, stockInfo.getLotSize());
                    qtyEdit.setText(Util.formatIntText(newQty));
                }
                if (keyboardHelper != null) {
                    keyboardHelper.dismiss();
                }
                selectEditText();
            }
        });
        // Same as the bid area, copying the ask price instead.
        askLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if(isMarketOrderType()){
                    int newQty = 0;
                    newQty = Util.ceilToLotSize(newQty, stockInfo.getLotSize());
                    qtyEdit.setText(Util.formatIntText(newQty));
                    return;
                }
                if (!askQuoteView.getText().equals("")) {
                    priceEdit.setText(askQuoteView.getText());

                    int newQty = 0;
                    newQty = Util.ceilToLotSize(newQty, stockInfo.getLotSize());
                    qtyEdit.setText(Util.formatIntText(newQty));
                }
                if (keyboardHelper != null) {
                    keyboardHelper.dismiss();
                }
                selectEditText();
                }

        });
        // The popup's selection is written straight into ServerSession.selectedAccount.
        accountListPopup = new AccountListPopup(getActivity());
        accountListPopup.setListener(new AccountListPopup.OnAccountSelectListener() {
            @Override
            public void onAccountSelected(String accId) {
                ServerSession.selectedAccount = accId;
            }

        });

        // When refreshSetting is not 0 the four stepper fields are bound to the opposite button
        // views and relabelled, which swaps the plus and minus positions on screen while the
        // handlers below stay the same.
        if("0".equals(AppSettings.refreshSetting)){
            pricePlusButton = (Button)rootView.findViewById(R.id.Btn_PricePlus);
            priceMinusButton = (Button)rootView.findViewById(R.id.Btn_PriceMinus);
            qtyPlusButton = (Button)rootView.findViewById(R.id.Btn_QtyPlus);
            qtyMinusButton = (Button)rootView.findViewById(R.id.Btn_QtyMinus);
        } else {
            String plusText = getString(R.string.OrdTicket_Plus);
            String minusText = getString(R.string.OrdTicket_Minus);

            pricePlusButton = (Button)rootView.findViewById(R.id.Btn_PriceMinus);
            pricePlusButton.setText(plusText);

            priceMinusButton = (Button)rootView.findViewById(R.id.Btn_PricePlus);
            priceMinusButton.setText(minusText);

            qtyPlusButton = (Button)rootView.findViewById(R.id.Btn_QtyMinus);
            qtyPlusButton.setText(plusText);

            qtyMinusButton = (Button)rootView.findViewById(R.id.Btn_QtyPlus);
            qtyMinusButton.setText(minusText);
        }

        qtyEdit = (EditText)rootView.findViewById(R.id.EditTextQty);
        qtyEdit.setBackgroundResource(R.drawable.edittext_bg);
        ordTypeRow = (TableRow)rootView.findViewById(R.id.TableRow_OrdType);
        orderTypeSpinner = (Spinner)rootView.findViewById(R.id.OrdTypeSpinner);
        gtdSpinner = (Spinner)rootView.findViewById(R.id.OrdGtdSpinner);
        // Minimum padding width is 9 in English and 12 for other languages.
        int len = MQS.isLanguage("en") ? 9:12;
        rootView.findViewById(R.id.OrdTicket_Padding).setMinimumWidth(len);

        // Created once per fragment and kept across later initConfig calls, so its listener is
        // simply replaced below.
        if (keyboardHelper == null) {
            keyboardHelper = new OrderKeyboard(getActivity(),false);
            keyboardHelper.setPriceField(priceEdit);
        }


        // All three fields keep a text input type; ShowKeyBoard swaps in TYPE_NULL only for the
        // length of one touch.
        stockCodeEdit.setRawInputType(InputType.TYPE_CLASS_TEXT);
        priceEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        qtyEdit.setInputType(InputType.TYPE_CLASS_TEXT);

        // Touch handler shared by the three input fields; fieldMode tells OrderKeyboard which
        // field it serves, 3 for stock code, 1 for price and 2 for quantity, the same numbers
        // onClosed switches on.
        class ShowKeyBoard implements View.OnTouchListener {
            int fieldMode;

            public ShowKeyBoard(int fieldMode) {
                this.fieldMode = fieldMode;
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                EditText editText = (EditText) v;
                // suppress the system keyboard while passing the touch on
                int inType = editText.getInputType();
                // The saved type is put back at once, so the field keeps its text input type
                // outside this touch.
                editText.setInputType(InputType.TYPE_NULL);
                editText.onTouchEvent(event);
                editText.setInputType(inType);

                v.requestFocus();
                keyboardHelper.show(editText, fieldMode, stockCode);
                // Returning true consumes the touch, so the view's own touch handling does not run
                // a second time.
                return true;
            }
        }

        stockCodeEdit.setOnTouchListener(new ShowKeyBoard(3));
        priceEdit.setOnTouchListener(new ShowKeyBoard(1));
        qtyEdit.setOnTouchListener(new ShowKeyBoard(2));

        // Back on the stock field drops its focus, which runs validateStockCode through the focus
        // listener. Otherwise focus moves from stock code to price to quantity, skipping price for
        // market types; nothing follows quantity.
        keyboardHelper.setListener(new OrderKeyboard.KeyboardListener() {
            @Override
            public void onClosed(int mode, boolean isBackHandle) {
                EditText nextEditText = null;
                if (isBackHandle) {
                    if (mode == 3) {
                        stockCodeEdit.clearFocus();
                    }
                } else {
                    if (isMarketOrderType()) {
                        switch (mode) {
                            case 3:
                                nextEditText = qtyEdit;
                                break;
                        }
                    } else {
                        switch (mode) {
                            case 3:
                                nextEditText = priceEdit;
                                break;
                            case 1:
                                nextEditText = qtyEdit;
                                break;
                        }
                    }
                    if (nextEditText != null) {
                        nextEditText.requestFocus();
                    }
                }
            }
        });

        orderTypeSpinner.setAdapter(OrderTypeStruct.getArrayAdapter(getActivity().getBaseContext()));


        // More than one good-till day builds a dated list and sets tradeDate; otherwise only the
        // today label is offered.
        String[] goodTillDateArray = null;
        if (goodTillDays > 1) {
            goodTillDateArray = buildGoodTillDates(goodTillDays);
        } else {
            goodTillDateArray = new String[]{getString(R.string.goodTillDate_today)};
        }

        ArrayAdapter<String> goodTillDateArr = new ArrayAdapter<String>(getActivity().getBaseContext(), R.layout.my_spinner_text, goodTillDateArray);
        goodTillDateArr.setDropDownViewResource(R.layout.myspinner_item);
        gtdSpinner.setAdapter(goodTillDateArr);

        gtdSpinner.setSelection(0);
        // Position NetworkConfig.defaultOrderTypeIndex is the default order type, here and wherever the
        // ticket is reset.
        orderTypeSpinner.setSelection(NetworkConfig.defaultOrderTypeIndex);

        // Market types clear and disable the price and its steppers and close the custom keyboard;
        // all other types enable them again.
        orderTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (isMarketOrderTypeAt(position)) {
                    priceEdit.setText("");
                    priceEdit.setEnabled(false);
                    pricePlusButton.setEnabled(false);
                    priceMinusButton.setEnabled(false);
                    if (keyboardHelper != null) {
                        keyboardHelper.dismiss();
                    }
                } else {
                    priceEdit.setEnabled(true);
                    pricePlusButton.setEnabled(true);
                    priceMinusButton.setEnabled(true);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        bidAskButton = (Button) rootView.findViewById(R.id.Btn_BidAsk);
        resetButton = (Button) rootView.findViewById(R.id.Btn_Reset);

        Resources res = getActivity().getResources();
        // Only N or n in the resource turns modify confirmation off; any other text turns it on.
        String modify_comf = res.getText(R.string.modify_comfirmation).toString();

        if(modify_comf.equals("N") || modify_comf.equals("n")) {
            modifyConfirmation = false;
        } else {
            modifyConfirmation = true;
        }

        // A stock passed in the extras locks the code field. Without NEWS_CONTENT the bid/ask
        // switch table is hidden and the title names the side, plus the reference number for a
        // modify; with it the title is hidden. Without a code the field stays editable and the
        // title hidden.
        if (stockCode != 0 && !newsContent)
        {
            bidAskTable.setVisibility(View.GONE);
            stockCodeEdit.setEnabled(false);
            stockCodeEdit.setFocusable(false);

            if (orderAction.equals("N")) {
                if(bidAskSide.equals("B")) {
                    titleView.setText(res.getText(R.string.OrdTicket_Bid));
                } else {
                    titleView.setText(res.getText(R.string.OrdTicket_Ask));
                }
            } else {
                if(bidAskSide.equals("B")) {
                    titleView.setText(res.getText(R.string.modOrd_bid_title));
                } else {
                    titleView.setText(res.getText(R.string.modOrd_ask_title));
                }
                titleView.setText(titleView.getText() + "(" + refNo + ")");
            }
            titleView.setVisibility(View.VISIBLE);
            // Details come from Util.getStockInfo only outside nominal-price mode and only when
            // that stock is known there.
            if(!setNominalPrice) {
                if (Util.hasStockInfo(stockCode)) {
                    fillStockDetails();
                }
            }
        } else  if (stockCode != 0 && newsContent)
        {
            titleView.setVisibility(View.GONE);
            stockCodeEdit.setEnabled(false);
            stockCodeEdit.setFocusable(false);

            if(!setNominalPrice) {
                if (Util.hasStockInfo(stockCode)) {
                    fillStockDetails();
                }
            }
        } else
        {
            titleView.setVisibility(View.GONE);
            stockCodeEdit.setEnabled(true);
            stockCodeEdit.setFocusable(true);
        }

        // A queue type from the extras fixes the order type and hides its row; otherwise the
        // default type is selected and stays changeable.
        if (queueType.equals("")) {
            ordTypeRow.setVisibility(View.VISIBLE);
            orderTypeSpinner.setSelection(NetworkConfig.defaultOrderTypeIndex);
            orderTypeSpinner.setEnabled(true);
        } else {
            ordTypeRow.setVisibility(View.GONE);
            OrderTypeStruct orderTypeStruct = OrderTypeStruct.getOrderTypeStruct(queueType,getActivity().getBaseContext());
            orderTypeSpinner.setSelection(orderTypeStruct.getOrderTypePosition());
            orderTypeSpinner.setEnabled(false);
        }

        // A positive QTY extra starts the quantity; anything else starts at 0.
        if(initialQty > 0) {
            qtyEdit.setText(Util.formatIntText(initialQty));
        } else {
            qtyEdit.setText(Util.formatIntText(0));
        }

        // Nominal-price mode takes stockInfo's nominal price; a zero PRICE extra gives the plain
        // text 0 rather than the formatted form.
        if (setNominalPrice) {
            priceEdit.setText(Util.formatPlainThreeDecimals(stockInfo.getNominalPrice()));
        } else if (initialPrice == 0) {
            priceEdit.setText("0");
        } else {
            priceEdit.setText(Util.formatPlainThreeDecimals(initialPrice));
        }

        // When no quantity is entered yet for the loaded stock, typing a price other than blank or
        // 0 marks the quantity as edited.
        priceEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (getQtyValue() <= 0 && isCurrentStock(stockCode)) {
                    if (!qtyEdited && !"0".equals(s.toString()) && !"".equals(s.toString())) {
                        qtyEdited = true;

                    }
                    if (getQtyValue() == 0 && !"".equals(s.toString())) {
                        "0".equals(s.toString());
                    }

                }
            }
        });

        // Every quantity change, including resets made in code, sets qtyEdited; fillStockDetails
        // clears it.
        qtyEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                qtyEdited = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // Leaving the field validates and loads the code and closes the custom keyboard; entering
        // it opens the keyboard in stock code mode.
        stockCodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {

                    validateStockCode();
                    clearKeyboardFocus();
                } else {

                    // An empty field clears the loaded stock instead of selecting text.
                    keyboardHelper.show((EditText) v, 3, stockCode);
                    if ("".equals(stockCodeEdit.getEditableText().toString())) {
                        clearStockInput();
                        return;
                    }
                    selectEditText();
                }
            }
        });


        priceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Price focus handling applies only when logged out. On leaving the field the text
                // is normalised: empty for market orders, "0" when blank, otherwise the parsed
                // value in three-decimal form.
                if(!MQS.loginState){
                    // The handling below therefore runs only while MQS.loginState is true;
                    // otherwise focus changes leave the price text as it is.
                    return;
                }
                if (!hasFocus) {

                    clearKeyboardFocus();
                    String priceStr = priceEdit.getText().toString();

                    if(isMarketOrderType()){
                        priceEdit.setText("");
                    } else if ("".equals(priceStr)) {
                        priceEdit.setText("0");
                    } else {
                        // Re-formats the parsed value as three-decimal text; text
                        // Util.parseTwoDecimal rejects reads as 0 and is written back as 0 in that
                        // form.
                        priceEdit.setText(Util.formatPlainThreeDecimals(getPriceValue()));
                    }

                } else {

                    // Market types take no price, so no keyboard is offered.
                    if(isMarketOrderType()){
                        return;
                    }

                    keyboardHelper.show((EditText) v, 1, stockCode);
                    selectEditText();
                }
            }
        });

        // Entering opens the custom keyboard in quantity mode; leaving closes it.
        qtyEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    keyboardHelper.show((EditText) v, 2, stockCode);
                    selectEditText();
                } else {

                    clearKeyboardFocus();
                }
            }
        });
        // Repeating starts 300 ms after the long press, then continues every 80 ms; returning
        // false leaves the long click unconsumed.
        qtyPlusButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                qtyPlusRepeating = true;
                repeatHandler.postDelayed(qtyUpRunnable, 300);
                return false;
            }
        });
        qtyMinusButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                qtyMinusRepeating = true;
                repeatHandler.postDelayed(qtyDownRunnable, 300);
                return false;
            }
        });

        // Returns false so click and long-click detection still receive every event; this listener
        // only ends a running repeat when the finger slides off or lifts.
        pricePlusButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isTouchOutside(event, pricePlusButton) && pricePlusRepeating) {
                    // Stop repeat when finger is not over the button
                    pricePlusRepeating = false;
                    repeatHandler.removeCallbacks(priceUpRunnable);
                }
                if (event.getAction() == MotionEvent.ACTION_UP && pricePlusRepeating) {
                    // Stop repeat when user lifts the finger
                    pricePlusRepeating = false;
                    repeatHandler.removeCallbacks(priceUpRunnable);
                }
                return false;
            }
        });
        pricePlusButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                pricePlusRepeating = true;
                repeatHandler.postDelayed(priceUpRunnable, 300);
                return false;
            }
        });
        // A click while repeating only stops the repeat; otherwise it steps once by the same rule
        // as priceUpRunnable.
        pricePlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pricePlusRepeating) {
                    pricePlusRepeating = false;
                    repeatHandler.removeCallbacks(priceUpRunnable);
                } else {
                    if(!isCurrentStock(stockCode)) {
                        return;
                    }
                    double midPrice = getPriceValue();
                    double newPrice = Util.getHigherTickPrice(stockInfo.getSpreadType(), midPrice);
                    setTextAndSelectEnd(priceEdit,  Util.formatPlainThreeDecimals(newPrice) );
                }
            }
        });

        // Same stop rules as the raise button, for priceDownRunnable.
        priceMinusButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isTouchOutside(event, priceMinusButton) && priceMinusRepeating) {
                    // Stop repeat when finger is not over the button
                    priceMinusRepeating = false;
                    repeatHandler.removeCallbacks(priceDownRunnable);
                }
                if (event.getAction() == MotionEvent.ACTION_UP && priceMinusRepeating) {
                    // Stop repeat when user lifts the finger
                    priceMinusRepeating = false;
                    repeatHandler.removeCallbacks(priceDownRunnable);
                }
                return false;
            }
        });
        priceMinusButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                priceMinusRepeating = true;
                repeatHandler.postDelayed(priceDownRunnable, 300);
                return false;
            }
        });
        // Single step down by Util.getLowerTickPrice, or stops a running repeat.
        priceMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (priceMinusRepeating) {
                    priceMinusRepeating = false;
                    repeatHandler.removeCallbacks(priceDownRunnable);
                } else {
                    //Stock not available
                    if(!isCurrentStock(stockCode)) {
                        return;
                    }
                    double midPrice = getPriceValue();
                    double newPrice = Util.getLowerTickPrice(stockInfo.getSpreadType(), midPrice);
                    setTextAndSelectEnd(priceEdit, Util.formatPlainThreeDecimals(newPrice));
                }
            }
        });

        qtyPlusButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (isTouchOutside(event, qtyPlusButton) && qtyPlusRepeating) {
                    // Stop repeat when finger is not over the button
                    qtyPlusRepeating = false;
                    repeatHandler.removeCallbacks(qtyUpRunnable);
                }
                if (event.getAction() == MotionEvent.ACTION_UP && qtyPlusRepeating) {
                    // Stop repeat when user lifts the finger
                    qtyPlusRepeating = false;
                    repeatHandler.removeCallbacks(qtyUpRunnable);
                }
                return false;
            }
        });

        // Single step by Util.ceilToLotSize with stockInfo's lot size, or stops a running repeat.
        qtyPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (qtyPlusRepeating) {
                    qtyPlusRepeating = false;
                    repeatHandler.removeCallbacks(qtyUpRunnable);
                } else {
                    if(!isCurrentStock(stockCode)) {
                        return;
                    }
                    int newQty = getQtyValue();
                    newQty = Util.ceilToLotSize(newQty, stockInfo.getLotSize());
                    setTextAndSelectEnd(qtyEdit,  Util.formatIntText(newQty));
                }
            }
        });

        qtyMinusButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isTouchOutside(event, qtyMinusButton) && qtyMinusRepeating) {
                    // Stop repeat when finger is not over the button
                    qtyMinusRepeating = false;
                    repeatHandler.removeCallbacks(qtyDownRunnable);
                }
                if (event.getAction() == MotionEvent.ACTION_UP && qtyMinusRepeating) {
                    // Stop repeat when user lifts the finger
                    qtyMinusRepeating = false;
                    repeatHandler.removeCallbacks(qtyDownRunnable);
                }
                return false;
            }
        });

        // Single step by Util.floorToLotSize with stockInfo's lot size, or stops a running repeat.
        qtyMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (qtyMinusRepeating) {
                    qtyMinusRepeating = false;
                    repeatHandler.removeCallbacks(qtyDownRunnable);
                } else {
                    if(!isCurrentStock(stockCode)) {
                        return;
                    }
                    int newQty = getQtyValue();
                    newQty = Util.floorToLotSize(newQty, stockInfo.getLotSize());
                    setTextAndSelectEnd(qtyEdit, Util.formatIntText(newQty));
                }
            }
        });
        setButtonsEnabled(true);
        // Shared handler for the two order buttons, each carrying its side code. It validates,
        // refuses a second confirm, turns selection off so the fields stay fixed, then checks
        // Util.hasConflictingOrder with market HKG, the symbol without leading zeros (00005
        // becomes 5) and price 0 for market types; a conflict shows the direct-trade notice
        // instead of the confirm dialog.
        class BidAskClickListner implements View.OnClickListener {

            private String sideCode;
            public BidAskClickListner(String sideCode) {
                this.sideCode = sideCode;
            }
            @Override
            public void onClick(View v) {
                bidAskSide = sideCode;
                clearKeyboardFocus();
                // Validation fails before selection is turned off, so nothing needs to be turned
                // back on here.
                if (!validateOrder()) {
                    return;
                }
                if (confirmDialog != null && confirmDialog.isShowing()) {
                    return;
                }
                setSelectionEnabled(false);
                double midPrice = getPriceValue();
                String side = !bidAskSide.equals("B")?"S":"B";
                String symbol =String.valueOf(Integer.parseInt(stockCodeEdit.getText().toString()));

                String accountId = container.getAccountId();
                int qty = getQtyValue();

                double price = isMarketOrderType()? 0:midPrice;
                String orderTypeCode= OrderTypeStruct.getOrderTypeStruct(orderTypeSpinner.getSelectedItemPosition(),getActivity().getBaseContext()).getOrderTypeCode();

                if(Util.hasConflictingOrder("HKG",side,symbol,price, accountId,orderTypeCode)){
                    showDirectTradeDialog();
                } else {
                    showConfirm(qty);
                }
            }
        }
        // The second button uses side A, which the confirm dialog shows as ask and submitOrder
        // sends as S.
        bidAskButton.setOnClickListener(new BidAskClickListner("B"));
        resetButton.setOnClickListener(new BidAskClickListner("A"));

        // Switches to bid only when the ticket is on ask, restyling title and button to match;
        // tapping again changes nothing.
        toBidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bidAskSide.equals("A")) {
                    bidAskSide = "B";
                    titleView.setBackgroundResource(R.drawable.bidheaderbg);
                    titleView.setText(R.string.OrdTicket_Bid);
                    bidAskButton.setBackgroundResource(R.drawable.bidbutton);
                    bidAskButton.setText(R.string.OrdTicket_Bid);
                }

            }
        });

        // Switches to ask only when the ticket is on bid, restyling title and button to match.
        toAskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bidAskSide.equals("B")) {
                    bidAskSide = "A";
                    titleView.setBackgroundResource(R.drawable.askheaderbg);
                    titleView.setText(R.string.OrdTicket_Ask);
                    bidAskButton.setBackgroundResource(R.drawable.askbutton);
                    bidAskButton.setText(R.string.OrdTicket_Ask);
                }
            }
        });

        // Hides the system keyboard on the editor action; returning false lets the default action
        // still run.
        qtyEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(qtyEdit.getWindowToken(), 0);
                return false;
            }
        });
        // Clears the quote views and the price and quantity, and restores the default order type
        // and good-till selections, before any quote arrives.
        nominalQuoteView.setText("");
        bidQuoteView.setText("");
        askQuoteView.setText("");
        quoteDiffView.setText("");
        quoteDiffByView.setText("");
        priceEdit.setText("0");
        qtyEdit.setText("0");
        if(quoteImage != null) {
            quoteImage.setVisibility(View.INVISIBLE);
        }
        orderTypeSpinner.setSelection(NetworkConfig.defaultOrderTypeIndex);
        gtdSpinner.setSelection(0);

        if(quoteTimeView != null) {
            quoteTimeView.setText("");
        }
        if(quoteCountView != null) {
            quoteCountView.setVisibility(View.GONE);
        }

       // In streaming mode the quote time and count views are hidden; updateDelayInfo below may
       // change the count view's visibility again.
       if( streamEnabled){
          if(quoteTimeView != null) {
              quoteTimeView.setVisibility(View.INVISIBLE);
          }
          if(quoteCountView != null) {
              quoteCountView.setVisibility(View.INVISIBLE);
          }
      }
        updateDelayInfo();
    }


    /**
     * Captures field text and spinner positions into orderInfo, plus a snapshot of the shown bid,
     * ask, nominal and change texts with the cached quote's code, currency, names, day range and
     * spread type. The snapshot is refreshed only when a cached quote exists for the typed code;
     * otherwise the previous one stays.
     */
    public  void  saveTicketState(){
        if(orderInfo  == null){
            orderInfo = new BidAskTicketInfo();
        }

        orderInfo.stockCodeText = stockCodeEdit .getText().toString();
        orderInfo.priceText = priceEdit .getText().toString();
        orderInfo.qtyText = qtyEdit .getText().toString();
        orderInfo.orderTypeIndex = orderTypeSpinner.getSelectedItemPosition();
        orderInfo.gtdIndex = gtdSpinner.getSelectedItemPosition();
        if(orderInfo.recentStock == null){
            orderInfo.recentStock = new QuoteItem2();
        }

        Editable stockCodeEditText =  stockCodeEdit .getEditableText();

        if(stockCodeEditText !=null && !stockCodeEditText.toString().equals("")) {

            // Parsed from the text, so 00005 gives 5, the form used to look up the session quote
            // cache.
            int stockCode = Integer.parseInt(stockCodeEdit.getEditableText().toString());
            QuoteItem2 cachedQuote = ServerSession.findQuote(String.valueOf(stockCode));

        if (cachedQuote != null) {

                 orderInfo.recentStock.setAskPrice(askQuoteView.getText().toString());
                 orderInfo.recentStock.setBidPrice(bidQuoteView.getText().toString());
                 orderInfo.recentStock.setNominalPrice(nominalQuoteView.getText().toString());
                 orderInfo.recentStock.setLotSize(cachedQuote.getLotSize());
                 orderInfo.recentStock.setQuoteDiff(quoteDiffView.getText().toString());
                 orderInfo.recentStock.setQuoteDiffBy(quoteDiffByView.getText().toString());

                 orderInfo.recentStock. setStockCode( cachedQuote.getStockCode());
                 orderInfo.recentStock.  setCurrency(cachedQuote.getCurrency());
                 orderInfo.recentStock.  setMarket( cachedQuote.getMarket());
                 orderInfo.recentStock.  setNameTc( cachedQuote.getNameTc());
                 orderInfo.recentStock.  setNameSc( cachedQuote.getNameSc());
                 orderInfo.recentStock.  setNameEn( cachedQuote.getNameEn());
                 orderInfo.recentStock. setDayHigh( cachedQuote.getDayHigh());
                 orderInfo.recentStock. setDayLow( cachedQuote.getDayLow());
                 orderInfo.recentStock. setSpreadType( cachedQuote.getSpreadType());
                 orderInfo.recentStock. setQuoteTime( quoteTimeView.getText().toString());
        }
       }
    }

    /**
     * Both branches open showOrderConfirm without charge data; the dialog itself chooses new or
     * modify layout from orderAction.
     */
    public void showConfirm(int  qty) {
        boolean newOrder = orderAction.equals("N");
        if (newOrder) {
            showOrderConfirm(null);
        } else {
            showOrderConfirm(null);
        }
    }

    /**
     * Reuses one non-cancelable dialog, created with the first context passed in; the loading
     * message is set again on every call.
     */
    public void showProgress(Context context) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }

        progressDialog.setCancelable(false);
        progressDialog.setMessage(getActivity().getResources().getString(R.string.loading));
        progressDialog.show();
    }
    /**
     * Safe to call when nothing is showing, so error paths call it freely.
     */
    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Builds the confirmation from the current fields. Consideration is quantity times price, e.g.
     * 2,000 at 1.500 gives 3,000, shown with stockInfo's currency unless that is JPY, which hides
     * the amount row. New orders use the order layout without a reference row and show the
     * good-till date; other actions use the modify layout. Market types show a dash for price and
     * amount.
     */
    void showOrderConfirm(String[] rtnData) {

        dismissProgress();
        // A dialog already on screen blocks a second one.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            return;
        }
        Context context = getActivity();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        double price = getPriceValue();
        int qty = getQtyValue();

        String currency = stockInfo.getCurrency();
        double consideration = qty * price;

        View layout;
        if(orderAction.equals("N")) {
            layout = inflater.inflate(R.layout.orderconfirm, (ViewGroup) rootView.findViewById(R.id.ConfirmView_Layout_Root));

            View trRefno = layout.findViewById(R.id.tr_refval);
            trRefno.setVisibility(View.GONE);
        } else {
            layout = inflater.inflate(R.layout.modify_order_confirm, (ViewGroup) rootView.findViewById(R.id.ConfirmView_Layout_Root));
        }

        if(bidAskSide.equals("B")) {

            layout.setBackgroundResource(R.drawable.bidconfirmbg);
        } else if(bidAskSide.equals("A")) {
            layout.setBackgroundResource(R.drawable.askconfirmbg);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);
        confirmDialog = builder.create();

        Resources resources = getActivity().getResources();

        if(orderAction.equals("N")) {
            confirmDialog.setTitle(resources.getText(R.string.order_confirm));
        } else {
            confirmDialog.setTitle(resources.getText(R.string.modOrd_confirm));
        }


        String priceStr = Util.formatPlainThreeDecimals(price);
        TextView accInfoText = (TextView)layout.findViewById(R.id.AccNo_Val);
        boolean isMarket = isMarketOrderType();
        accInfoText.setText(container.getAccountId()+ "        ");

        TextView orderTypeText = (TextView)layout.findViewById(R.id.Action_Val);
        orderTypeText.setText(getOrderTypeName((int) orderTypeSpinner.getSelectedItemId()));

        TextView bidAskText = (TextView)layout.findViewById(R.id.BidAsk_Val);
        if(bidAskSide.equals("B")) {
            bidAskText.setText(resources.getText(R.string.OrdTicket_Bid));
            TextView tvAmount = (TextView)layout.findViewById(R.id.tv_totalAmt_label);
            tvAmount.setText(resources.getString(R.string.OrdTicket_Amount_B));

        } else if(bidAskSide.equals("A")) {
            bidAskText.setText(resources.getText(R.string.OrdTicket_Ask));
            TextView tvAmount = (TextView)layout.findViewById(R.id.tv_totalAmt_label);
            tvAmount.setText(resources.getString(R.string.OrdTicket_Amount_S));
        }
        // The code comes from stockInfo when loaded, else from the field, and is kept in
        // resolvedStockCode for the transfer prompt; 5 is shown as 00005.
        if(stockInfo.getStockCode()==null ||stockInfo.getStockCode().equals("")){
            resolvedStockCode =stockCodeEdit.getText().toString();
        }else{
            resolvedStockCode = stockInfo.getStockCode();
        }
        int code  = Integer.parseInt(resolvedStockCode);
        TextView stockNoText = (TextView)layout.findViewById(R.id.StockCode_Val);
        stockNoText.setText(String.format("%05d", code));

        View viewStockName = layout.findViewById(R.id.tr_stockName);
        viewStockName.setVisibility(View.VISIBLE);
        TextView stockNameText = (TextView)layout.findViewById(R.id.StockName_Val);
        // The stock name column is set to half of MQS.screenWidth.
        stockNameText.setLayoutParams(new TableRow.LayoutParams((1 * MQS.screenWidth/2), ViewGroup.LayoutParams.WRAP_CONTENT));
        stockNameText.setText(stockInfo.getStockName());

        TextView orderPriceText = (TextView)layout.findViewById(R.id.Price_Val);
        orderPriceText.setText(isMarket?(stockInfo.getCurrency()+ " - ") : (stockInfo.getCurrency() + " " + priceStr));

        TextView qtyText = (TextView)layout.findViewById(R.id.Qty_Val);
        qtyText.setText(Util.formatIntText(qty));

        if(orderAction.equals("N")) {
            // good till date visible only on New order
            View gtdView = layout.findViewById(R.id.tr_goodTillDate);
            gtdView.setVisibility(View.VISIBLE);
            TextView gtdText = (TextView)layout.findViewById(R.id.Goodtilldate);
            gtdText.setText(gtdSpinner.getSelectedItem().toString());
        } else {
            View gtdView = layout.findViewById(R.id.tr_goodTillDate);
            gtdView.setVisibility(View.GONE);
        }

        if(!currency.equalsIgnoreCase("JPY")) {
            TextView amountText = (TextView) layout.findViewById(R.id.Amount_Val);
            View amountView = layout.findViewById(R.id.amount_row);
            amountView.setVisibility(View.VISIBLE);
            amountText.setText(isMarket?(currency + " - ") : (currency + " " + Util.formatPrice(consideration)));
        } else {
            View amountView = layout.findViewById(R.id.amount_row);
            amountView.setVisibility(View.GONE);
        }

        TextView exCodeVal =  (TextView) layout.findViewById(R.id.exchange_code);
        exCodeVal.setText(Util.getLocalizedString("HKG", getActivity()));

        confirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.confirm),

                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Only new orders ("N") are sent from here; their order buttons stay
                        // disabled until a later reply or dialog re-enables them.
                        if (orderAction.equals("N")) {
                            // Avoid continuous clicking
                            setButtonsEnabled(false);
                            showProgress(getActivity());
                            pendingRefNo = "0";
                            submitOrder();
                        }
                        // Selection is turned back on by confirm, cancel and back-cancel alike,
                        // undoing the order button's setSelectionEnabled(false).
                        setSelectionEnabled(true);
                    }
                }
        );
        confirmDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getText(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setSelectionEnabled(true);
                    }
                }
        );
        confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                setSelectionEnabled(true);
            }
        });
        confirmDialog.show();
    }


    // Handles the response to a new order request
    private void handleNewOrderResponse(NewOrderResponse response) {
        Resources res = getContext().getResources();
        String returnCode = response.getReturnCode();
        String ccAvailable = response.getCcAvailable();
        NewOrderRequest requestMsg;
        // The pending request is removed under tradeLock whatever the outcome; for -100 and
        // approval replies it is handed on so the same object can be resent.
        synchronized (tradeLock) {
             requestMsg = (NewOrderRequest) pendingOrders.remove(response.getMsgRef());
            // The message is supposed to be an NewOrderRequest
        }
        // RTN00003 sets a cancelled result; -100 and a Y ccAvailable return early into their
        // dialogs; any other code sets RESULT_OK.
        if (returnCode.equals("RTN00003")) {

            getActivity().setResult(Activity.RESULT_CANCELED);
        } else {
            // "-100" asks for a consideration warning before resending
            if (returnCode.equals("-100")){
                checkConsideration(response.getExRate(), response.getConsiderationAmount(), requestMsg);
                return;
            } else if (ccAvailable != null && ccAvailable.equals("Y")) {
              showApprovalDialog(requestMsg, returnCode);
                return;
            } else {
                ((Activity)getContext()).setResult(Activity.RESULT_OK);
            }
        }

        transferRequestValue = "0";
        // A successful reply resets the ticket inputs and selections, reports the reference number
        // in a long toast and switches tradeMenu to page 1.
        if (response.isSuccessful()) {
            dismissProgress();
            priceEdit.setText(isMarketOrderType()?"":"0");
            qtyEdit.setText("0");
            orderTypeSpinner.setSelection(NetworkConfig.defaultOrderTypeIndex);
            gtdSpinner.setSelection(0);
            selectEditText();
            setButtonsEnabled(true);
            String message = String.format(Locale.getDefault(), "%s\n%s : %s", res.getText(R.string.new_order_success),
                    res.getText(R.string.OrdTicket_RefNo),
                    response.getOrigOrderId());
            Toast toast = Toast.makeText(MQS.appContext, message, Toast.LENGTH_LONG);
            toast.setMargin(0, (float)0.3);
            toast.show();

            tradeMenu.selectPage(1);
        } else {
            String title = res.getText(R.string.new_order_fail).toString();
            String errorMsg = response.getReturnMsg();

            // An empty server message is replaced with ReturnCodeMessages text for the message
            // type and code.
            if(errorMsg.equals("")) {
                errorMsg = ReturnCodeMessages.resolveMessage(response.getMsgType(), returnCode, res, response.getReturnMsg());
            }

            String refNo = response.getOrigOrderId();
            if(response.isSuccessful() && refNo != null && !refNo.equals("")) {
                errorMsg += res.getText(R.string.OrdTicket_RefNo) +" : "+  refNo ;
            }
            try {
                dismissProgress();
                // The alert reports back through the method named onAlertConfirm on this fragment,
                // passing returnCode.
                AlertDialogHelper.showMessageWithCallback(rootView.getContext(), title,res.getText(R.string.confirm),returnCode, errorMsg, this, "onAlertConfirm");
                setButtonsEnabled(true);
            } catch (Exception e) {
                AppLogger.error("BidAskTicket", "handleNewOrderResponse " + e.getMessage());
            }
        }
    }

    /**
     * Offered when the reply sets ccAvailable to Y. Codes 20008 and 20024 get their own titles,
     * others a blank one. Accepting resends the same request with ToCC set to Y, or submits a new
     * order when no pending request was found; declining only re-enables the buttons.
     */
    private void showApprovalDialog(final NewOrderRequest request, String approvalCode) {
        dismissProgress();
        Resources res = getActivity().getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
        String title;
        if (approvalCode.equals("20008")) {
            title = res.getString(R.string.approval_dialog_title_08) + "(" + approvalCode + ")";
        } else if (approvalCode.equals("20024")) {
            title = res.getString(R.string.approval_dialog_title_24) + "(" + approvalCode + ")";
        } else {
            title = " ";
        }
        builder.setTitle(title);
        builder.setMessage(R.string.approval_dialog_msg).setCancelable(false)
                .setPositiveButton(R.string.approval_dialog_toCC, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showProgress(getActivity());
                        if (request == null) {
                            submitOrder();
                        } else {
                            request.setToCC("Y");
                            synchronized (tradeLock) {
                                TradeConnection.sendMessage(request);
                                pendingOrders.put(request.getMsgRef(), request);
                            }
                            setButtonsEnabled(true);
                        }
                    }
                }).setNegativeButton(R.string.approval_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setButtonsEnabled(true);
                    }
                });
        builder.create().show();
    }

    /**
     * Parses a modify reply string into a return code and reference. The bare text RTN00001 keeps
     * that code; key-value replies need both returnCode and refNum, else they fall back to
     * errorCode or RTN00002; other replies are split, the first part giving the code and a second
     * part, when present, the reference. Only RTN00000 counts as success and appends the
     * reference.
     */
    protected void handleModifyResponse(String response) {
        Resources res = getActivity().getResources();
        returnCode = "RTN00001";
        String modifyRefNo = this.refNo;
        String message = "";
        String errorMessage;
        if (!response.equals("RTN00001")) {
            if (Util.isKeyValueResponse(response)) {
                Map map = Util.parseResponseMap(response);
                if (map.containsKey("returnCode")) {
                    if (map.containsKey("refNum")) {
                        returnCode = (String) map.get("returnCode");
                        modifyRefNo = (String) map.get("refNum");
                    } else {
                        returnCode = "RTN00002";
                    }
                } else if (map.containsKey("errorCode")) {
                    returnCode = (String) map.get("errorCode");
                } else {
                    returnCode = "RTN00002";
                }
                if (map.containsKey("errorMessage")) {
                    errorMessage = (String) map.get("errorMessage");
                } else {
                    errorMessage = "";
                }
            } else {
                String[] parts = Util.splitResponse(response);
                if (parts.length == 1) {
                    returnCode = parts[0];
                } else {
                    returnCode = parts[0];
                    modifyRefNo = parts[1];
                }
                errorMessage = "";
            }
        } else {
            errorMessage = "";
        }
        if (returnCode.equals("RTN00003")) {
            getActivity().setResult(Activity.RESULT_CANCELED);
        } else {
            getActivity().setResult(Activity.RESULT_OK);
        }
        String title;
        if (returnCode.equals("RTN00000")) {
            title = res.getText(R.string.modOrd_change_success).toString();
        } else {
            title = res.getText(R.string.modOrd_change_fail).toString();
            AppLogger.error("errorMsg", response);
            // A decoding failure is ignored and the undecoded message kept.
            try {
                errorMessage = Util.decodeMessage(errorMessage);
            } catch (Exception e) {
            }
            // With no server message, RtnMessages supplies the text for the code.
            message = Util.formatErrorMessage(errorMessage == null || errorMessage.equals("")
                    ? RtnMessages.getMessage(returnCode, res) : errorMessage) + "\n";
        }
        String body = modifyRefNo != null && returnCode.equals("RTN00000")
                ? message + res.getText(R.string.OrdTicket_RefNo) + " : " + modifyRefNo : message;
        AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
        builder.setTitle(title);
        builder.setMessage(body).setCancelable(false)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // returnCode is the field, read when the button is pressed; RTN00003 logs
                        // the user out.
                        if (returnCode.equals("RTN00003")) {
                            LogoutDialogs.finishLogout();
                        }
                        setButtonsEnabled(true);
                    }
                });
        builder.create().show();
    }

    /**
     * Parses a new-order reply string the same way as handleModifyResponse, also picking up
     * dtdcStockCode and transferRequest from key-value replies; split replies of one part give
     * only a code, two parts a code and reference, and more parts RTN00002. RTN00221 leads to the
     * transfer prompt, every other code to a result dialog.
     */
    protected void handleNewOrderResult(String response) {
        Resources res = getActivity().getResources();
        returnCode = "RTN00001";
        String refNum;
        String dtdcStockCode;
        String errorMessage;
        if (!response.equals("RTN00001")) {
            if (Util.isKeyValueResponse(response)) {
                Map map = Util.parseResponseMap(response);
                if (map.containsKey("returnCode")) {
                    if (map.containsKey("refNum")) {
                        returnCode = (String) map.get("returnCode");
                        refNum = (String) map.get("refNum");
                    } else {
                        returnCode = "RTN00002";
                        refNum = "";
                    }
                    dtdcStockCode = map.containsKey("dtdcStockCode") ? (String) map.get("dtdcStockCode") : "";
                    if (map.containsKey("transferRequest")) {
                        transferRequestValue = (String) map.get("transferRequest");
                    }
                } else {
                    returnCode = map.containsKey("errorCode") ? (String) map.get("errorCode") : "RTN00002";
                    refNum = "";
                    dtdcStockCode = "";
                }
                if (map.containsKey("errorMessage")) {
                    errorMessage = (String) map.get("errorMessage");
                } else {
                    errorMessage = "";
                }
            } else {
                String[] parts = Util.splitResponse(response);
                if (parts.length == 1) {
                    returnCode = parts[0];
                    errorMessage = "";
                    refNum = "";
                    dtdcStockCode = "";
                } else if (parts.length == 2) {
                    returnCode = parts[0];
                    refNum = parts[1];
                    errorMessage = "";
                    dtdcStockCode = "";
                } else {
                    returnCode = "RTN00002";
                    errorMessage = "";
                    refNum = "";
                    dtdcStockCode = "";
                }
            }
        } else {
            errorMessage = "";
            refNum = "";
            dtdcStockCode = "";
        }
        if (returnCode.equals("RTN00003")) {
            getActivity().setResult(Activity.RESULT_CANCELED);
        } else {
            getActivity().setResult(Activity.RESULT_OK);
        }
        // RTN00221 asks for a stock transfer. The amount has trailing decimal zeros trimmed, e.g.
        // 1500.00 becomes 1500. and then 1500, and 2.50 becomes 2.5; text without a point is left
        // alone so 1500 keeps its zeros.
        if (returnCode.equals("RTN00221")) {
            // Ask the user to confirm the stock transfer request
            String transfer = transferRequestValue.contains(".") ? transferRequestValue.replaceAll("0+$", "").replaceAll("[.]$", "") : transferRequestValue;
            // Placeholder words in the resource text are replaced by the transfer amount, transfer
            // code and formatted stock code, and slashes become spaces.
            String prompt = res.getString(R.string.dtdcagree_prompt_msg)
                    .replace("transferRequest", transfer).replace("dtdcStockCode", dtdcStockCode)
                    .replace("stockCode", StockFormatter.formatStockCode(resolvedStockCode))
                    .replaceAll("/", " ");
            AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
            builder.setTitle(R.string.stock_transfer);
            builder.setMessage(prompt).setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Accepting keeps the transfer value in pendingRefNo and resends the
                            // order. Declining resets transferRequestValue to "0".
                            pendingRefNo = transferRequestValue;
                            showProgress(getActivity());
                            submitOrder();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            transferRequestValue = "0";
                        }
                    });
            dismissProgress();
            builder.create().show();
            // Buttons are re-enabled while the prompt is open, so declining leaves the ticket
            // usable.
            setButtonsEnabled(true);
        } else {
            transferRequestValue = "0";
            String title;
            String message;
            if (returnCode.equals("RTN00000")) {
                title = res.getText(R.string.new_order_success).toString();
                message = "";
            } else {
                title = res.getText(R.string.new_order_fail).toString();
                AppLogger.error("errorMsg", response);
                try {
                    errorMessage = Util.decodeMessage(errorMessage);
                } catch (Exception e) {
                }
                message = Util.formatErrorMessage(errorMessage == null || errorMessage.equals("")
                        ? RtnMessages.getMessage(returnCode, res) : errorMessage) + "\n";
            }
            // The reference line is added whenever a reference was parsed, failed replies
            // included.
            String body = !refNum.equals("")
                    ? message + res.getText(R.string.OrdTicket_RefNo) + " : " + refNum : message;
            AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
            builder.setTitle(title);
            builder.setMessage(body).setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (returnCode.equals("RTN00003")) {
                                LogoutDialogs.finishLogout();
                            }
                            // Only a success resets price, quantity and selections once the user
                            // confirms.
                            if (returnCode.equals("RTN00000")) {
                                priceEdit.setText("0");
                                qtyEdit.setText("0");
                                orderTypeSpinner.setSelection(NetworkConfig.defaultOrderTypeIndex);
                                gtdSpinner.setSelection(0);
                                selectEditText();
                            }
                            setButtonsEnabled(true);
                        }
                    });
            dismissProgress();
            builder.create().show();
        }
    }

    /**
     * Returns netCharge, netAmount and ccy at indices 0 to 2, each empty when missing, when the
     * reply is not key-value or when it is RTN00001. An RTN00003 error shows a logout dialog and
     * returns null.
     */
    public String[] parseOrderCharge(String response) {
        String[] result = {"", "", ""};
        AppLogger.error("info", "orderCharge response:" + response);
        if (!response.equals("RTN00001") && Util.isKeyValueResponse(response)) {
            String errorCode = (String) Util.parseResponseMap(response).get("errorCode");
            if (errorCode != null && errorCode.equals("RTN00003")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(RtnMessages.getMessage(errorCode, getActivity().getResources())).setCancelable(false)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                LogoutDialogs.finishLogout();
                            }
                        });
                builder.create().show();
                return null;
            }
            Map map = Util.parseResponseMap(response);
            if (map.containsKey("returnCode")) {
                if (map.containsKey("netCharge")) {
                    result[0] = (String) map.get("netCharge");
                }
                if (map.containsKey("netAmount")) {
                    result[1] = (String) map.get("netAmount");
                }
                if (map.containsKey("ccy")) {
                    result[2] = (String) map.get("ccy");
                }
            }
        }
        return result;
    }

    /**
     * Only dismisses the custom keyboard; focus of the fields is not changed here.
     */
    public void clearKeyboardFocus() {
        if (keyboardHelper != null) {
            keyboardHelper.dismiss();
        }
    }

    /**
     * Stores the screen height below a point 20 pixels above the price field, e.g. a 1,920-pixel
     * screen with the field top at 1,200 gives 1,920 - 1,180 = 740.
     */
    public void computeKeyboardHeight() {
        final int[] location = new int[2];
        priceEdit.getLocationOnScreen(location);
        int priceTop = location[1];
        priceTop = priceTop - 20;
        final DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int screenHeight = metrics.heightPixels;
        // Space available below the price field
        keyboardHeight = screenHeight - priceTop;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
        }
    };

    /**
     * Nulling lastStockCode makes refreshStockData pass its same-stock check and reload the
     * current stock.
     */
    @Override
    public void refreshView() {
        lastStockCode = null;
        refreshStockData();
    }

    // Clears the quote fields and subscribes to the current stock
    protected void refreshStockData() {
        // Skipped while hidden unless Util.isSpecialStockCode("ASHG") holds, and for codes of zero
        // or below.
        if (!visible && !Util.isSpecialStockCode("ASHG")) {
            return;
        }
        String code = String.valueOf(stockCode);
        if (stockCode <= 0) {
            return;
        }
        // Mode 2 clears only the quote views, keeping price, quantity and the stock header, and
        // skips the same-stock check.
        if (quoteRequestMode == 2) {
            nominalQuoteView.setText("");
            bidQuoteView.setText("");
            askQuoteView.setText("");
            quoteDiffView.setText("");
            quoteDiffByView.setText("");
            quoteImage.setVisibility(View.INVISIBLE);
            quoteTimeView.setText("");
        } else {
            // lastStockCode equal to the code means it is already loaded, so nothing is cleared or
            // requested.
            if (lastStockCode != null && lastStockCode.equals(code)) {
                return;
            }
            nominalQuoteView.setText("");
            bidQuoteView.setText("");
            askQuoteView.setText("");
            quoteDiffView.setText("");
            quoteDiffByView.setText("");
            if (isMarketOrderType()) {
                priceEdit.setText("");
            } else {
                priceEdit.setText("0");
            }
            qtyEdit.setText("0");
            quoteImage.setVisibility(View.INVISIBLE);
            currencyView.setText("");
            lotView.setText("");
            stockNameView.setText("");
            quoteTimeView.setText("");
            // Stored without padding, e.g. 5, which validateStockCode pads before comparing.
            lastStockCode = code;
        }
        // The previous subscription is dropped before the lists are rebuilt, so one stock is
        // subscribed at a time.
        unsubscribe(subscribedCodes, subscribedTypes);
        subscribedCodes.clear();
        subscribedCodes.add(code);
        subscribedTypes.clear();
        QuoteItem2 quoteItem = ServerSession.findQuote(code);
        // Without a cached quote a list of twelve field types is requested; with one, a shorter
        // list of five, all of which are also in the longer list.
        if (quoteItem == null) {
            subscribedTypes.add("2");
            subscribedTypes.add("3");
            subscribedTypes.add("4");
            subscribedTypes.add("84");
            subscribedTypes.add("85");
            subscribedTypes.add("201");
            subscribedTypes.add("34");
            subscribedTypes.add("52");
            subscribedTypes.add("53");
            subscribedTypes.add("40");
            subscribedTypes.add("36");
            subscribedTypes.add("49");
        } else {
            subscribedTypes.add("34");
            subscribedTypes.add("52");
            subscribedTypes.add("53");
            subscribedTypes.add("40");
            subscribedTypes.add("36");
        }
        requestQuotes(subscribedCodes, subscribedTypes, true);
    }

    /**
     * Copies each non-null quote field into its view and leaves the rest unchanged; it also fixes
     * the currency and ends the quote-only mode.
     */
    protected void applyQuoteData(QuoteItem2 item) {
        // Discard payload if not visible
        if (!visible) {
            return;
        }
        // Do not refresh null fields
        if (item.getNominalPrice() != null) {
            nominalQuoteView.setText(item.getNominalPrice());
            Double quoteDiff = null;
            // An unparsable change leaves quoteDiff null for PriceColorHelper; the returned array
            // gives text colour, arrow drawable and arrow visibility, in that order.
            try {
                quoteDiff = Double.parseDouble(item.getQuoteDiff());
            } catch (Exception e) {
                e.printStackTrace();
            }
            int[] changestyle = PriceColorHelper.getChangeStyleWithColor(getActivity().getBaseContext(), quoteDiff, R.color.black);
            nominalQuoteView.setTextColor(changestyle[0]);
            quoteImage.setBackgroundResource(changestyle[1]);
            quoteImage.setVisibility(changestyle[2]);
        }
        if (item.getBidPrice() != null) {
            bidQuoteView.setText(item.getBidPrice());
        }
        if (item.getAskPrice() != null) {
            askQuoteView.setText(item.getAskPrice());
        }
        if (quoteTimeView != null) {
            quoteTimeView.setText(item.getQuoteTime());
        }
        if (quoteCountView != null) {
            updateDelayInfo();
        }
        if (item.getQuoteDiff() != null) {
            quoteDiffView.setText(item.getQuoteDiff());
        }
        if (item.getQuoteDiffBy() != null) {
            quoteDiffByView.setText(item.getQuoteDiffBy());
        }

        // Only the first three characters are kept, e.g. HKD followed by padding becomes HKD.
        if (item.getCurrency() != null && !Util.isEmptyOrPlaceholder(item.getCurrency())) {
            currency = item.getCurrency().substring(0, 3);
        }
        // Clearing the mode here makes later replies count as search results again.
        quoteRequestMode = 0;
    }

    /**
     * Queues the reply and posts an empty message, so tradeHandler drains the queue on its own
     * thread.
     */
    @Override
    public void onTradeResponse(ApiResponse apiData) {
        AppLogger.info(TAG, "handleTradeResponse is called");
        tradeResponseQueue.push(apiData);
        tradeHandler.sendMessage(tradeHandler.obtainMessage());
    }

    /**
     * Loads stockInfo from Util.getStockInfo and fills the header. Inputs and selections are reset
     * only when the loaded code differs from lastStockCode; nominal-price mode then writes the
     * nominal price.
     */
    protected void fillStockDetails() {
        if(stockCode <= 0) {
            return;
        }
        if (Util.hasStockInfo(stockCode)) {
            stockInfo.setValues(Util.getStockInfo(stockCode));
            stockNameView.setText(stockInfo.getStockName());
            stockCodeEdit.setText(stockInfo.getStockCode());

            currencyView.setText(stockInfo.getCurrency());
            Resources res = getActivity().getResources();
            lotView.setText(" " + stockInfo.getLotSize() + " / " + res.getString(R.string.OrdTicket_Lot));
            if(lastStockCode == null || !lastStockCode.equals(stockInfo.getStockCode())) {
                priceEdit.setText("0");
                qtyEdit.setText("0");
                orderTypeSpinner.setSelection(NetworkConfig.defaultOrderTypeIndex);
                gtdSpinner.setSelection(0);
            }
            if(setNominalPrice) {
                priceEdit.setText(Util.formatPlainThreeDecimals(stockInfo.getNominalPrice()));
            }

            if (pendingStockLookup) {
                pendingStockLookup = false;
                openStockLookup();
            }
            qtyEdited = false;
        }
    }

    /**
     * An account type that is null or empty blocks the send with a toast and a log entry.
     */
    boolean checkAccountType(String accountType) {
        if (accountType!= null && !accountType.equals("")) {
            return true;
        } else {
            Toast.makeText(getActivity(), "Account Type is Null", Toast.LENGTH_LONG).show();
            AppLogger.error(TAG, "Account Type is Null");
            return false;
        }
    }

    /**
     * Takes a stock code handed over through MainActivity once: the jump fields are cleared so a
     * later view rebuild does not apply it again, then the code is parsed and loaded.
     */
    void pickStockFromActivity() {
        final MainActivity mainAct = (MainActivity)getActivity();
        if (mainAct != null && mainAct.pendingJump != null && !mainAct.pendingJump.equals("") && mainAct.pendingFlag) {
            stockCodeEdit.setText (mainAct.pendingJump);
            mainAct.pendingJump = null;
            mainAct.pendingFlag = false;
            this.stockCode = Integer.parseInt(stockCodeEdit.getText().toString());
            refreshStockData();
        }
    }

    @Override
    public void onDataReceived(List<QuoteItem> dataList) {
        super.onDataReceived(dataList);
    }

    /**
     * Accepted only when the item's code equals stockCode as unpadded text, e.g. 5 matches "5" but
     * not "00005"; other items are ignored.
     */
    protected void applySearchResult(QuoteItem2 item) {
        // Discard payload if not visible
        if (stockCode <= 0 || !visible)
            return;
        QuoteItem2 cachedQuote = ServerSession.findQuote(String.valueOf(stockCode));
        if (item != null && item.getStockCode() != null && item.getStockCode().equals(String.valueOf(stockCode))) {
            stockCodeEdit.setText(String.format("%05d", stockCode));
            applyQuoteData(item);

            if (item.getCurrency() != null) {
                currencyView.setText(item.getCurrency().trim());
            } else if (cachedQuote != null) {
                currencyView.setText(cachedQuote.getCurrency().trim());
                currency = currencyView.getText().toString();
            }

            // Currency text longer than three characters is cut to three.
            if (currencyView.getText().toString().length() > 3) {
                currencyView.setText(currencyView.getText().subSequence(0, 3));
            }

            if (item.getLotSize() != null && !"".equals(item.getLotSize()))
                lotView.setText(" " + item.getLotSize() + " / " + getActivity().getResources().getString(R.string.OrdTicket_Lot));
            else if (cachedQuote != null && !"".equals(cachedQuote.getLotSize()))
                lotView.setText(" " + cachedQuote.getLotSize() + " / " + getActivity().getResources().getString(R.string.OrdTicket_Lot));

            if (item.getMarket() != null) {
                stockNameView.setText(MQS.pickLocalizedNameThree(item.getNameTc(), item.getNameSc(), item.getNameEn()));
            } else if (cachedQuote != null) {
                stockNameView.setText(MQS.pickLocalizedNameThree(cachedQuote.getNameTc(), cachedQuote.getNameSc(), cachedQuote.getNameEn()));
            }
             // In streaming mode the cached quote wins when it has a non-empty market, else the
             // item; otherwise the cache wins whenever it exists.
             if(streamEnabled) {
                if (cachedQuote != null && !"".equals(cachedQuote.getMarket())) {
                    stockInfo.setValuesFromRecent(cachedQuote);
                } else if (!"".equals(item.getMarket())) {
                    stockInfo.setValuesFromRecent(item);
                }
            } else {
                if (cachedQuote != null) {
                    stockInfo.setValuesFromRecent(cachedQuote);
                } else {
                    stockInfo.setValuesFromRecent(item);
                }
            }
        }
    }

    /**
     * Only newOrder messages are handled, and only while BidAskTicketContainer.currentMarket is 0
     * and this fragment is user-visible.
     */
    @Override
    public void processMessage(MsgBase msgBase)
    {
        if (BidAskTicketContainer.currentMarket == 0 && getUserVisibleHint() && msgBase.getMsgType().equals("newOrder")) {
            handleNewOrderResponse((NewOrderResponse)msgBase);
        }
    }

    /**
     * Saved ticket state: field texts, spinner positions and the last quote snapshot, starting
     * from empty text and the default order type.
     */
    private class BidAskTicketInfo {
        String stockCodeText="";
        String priceText="";
        String qtyText="";
        int orderTypeIndex = NetworkConfig.defaultOrderTypeIndex;
        int gtdIndex =0;
        QuoteItem2 recentStock =null;
    }

    /**
     * Back first closes the custom keyboard and is consumed; otherwise the parent decides.
     */
    @Override
    public boolean isBackHandled() {
        if (keyboardHelper != null && keyboardHelper.isShowing()) {
            clearKeyboardFocus();
            return true;
        }

        return super.isBackHandled();
    }

    /**
     * Called with the return code when the error alert is confirmed: -3 logs out, RTN00000 resets
     * the ticket, and the buttons are re-enabled in every case.
     */
    public void onAlertConfirm(String errorCode) {
        if (errorCode.equals("-3")) {
            LogoutDialogs.finishLogout();
        }
        if (errorCode.equals("RTN00000")) {
            priceEdit.setText("0");
            qtyEdit.setText("0");
            orderTypeSpinner.setSelection(NetworkConfig.defaultOrderTypeIndex);
            gtdSpinner.setSelection(0);
            selectEditText();
        }
        setButtonsEnabled(true);
    }


    /**
     * Registers for newOrder messages, which onDetach unregisters.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tradeMenu.setBackHandlerFragment(this);

        TradeConnection.register2("newOrder", this);
    }

    /**
     * Order matters: the layout is inflated, readExtras then reads the extras and runs initConfig,
     * the saved state is reapplied, and a pending stock from MainActivity is applied last so it
     * wins.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        visible = true;
        rootView = inflater.inflate(R.layout.order_ticket_for_hk, container, false);
        viewReady = true;

        // Calls the parent's initConfig directly; this class's own initConfig runs at the end of
        // readExtras.
        super.initConfig();

        readExtras();
        restoreTicketState();
        pickStockFromActivity();

        return rootView;
    }

    @Override
    public void onDestroy() {
        AppLogger.error("!!!!", "---- onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        TradeConnection.unregister("newOrder", this);
    }

    /**
     * Marks the ticket hidden so quote payloads are dropped; the ASHG case also unsubscribes,
     * saves the inputs and closes the keyboard.
     */
    @Override
    public void onPause() {
        super.onPause();

        visible = false;

        if(Util.isSpecialStockCode("ASHG")) {
            unsubscribe(subscribedCodes, subscribedTypes);
            saveTicketState();
            clearKeyboardFocus();
        }
    }

    /**
     * For the ASHG case, resubscribes when streaming and reapplies saved state when a snapshot
     * with a stock code exists, setting lastStockCode first so the same stock is not reloaded.
     */
    @Override
    public void onResume() {
        visible = true;
        focusLayout.requestFocus();
        updateDelayInfo();

        if(Util.isSpecialStockCode("ASHG")) {
            if(streamEnabled){
                requestQuotes(subscribedCodes, subscribedTypes, true);
            }
            if(orderInfo !=null){
                if(orderInfo.recentStock!=null && orderInfo.recentStock.getStockCode()!=null) {
                    lastStockCode = orderInfo.recentStock.getStockCode();
                    restoreTicketState();
                }
            }
            updateDelayInfo();
        }
        super.onResume();
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    /**
     * Saves the inputs on every stop, whatever the ASHG check gives.
     */
    @Override
    public void onStop() {
        super.onStop();
        saveTicketState();

        visible = false;
    }


    /**
     * Showing resubscribes when streaming and restores saved state; hiding unsubscribes, saves the
     * inputs, closes the keyboard and clears field focus.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        visible = isVisibleToUser;

        // Visibility can change before onCreateView, when the views are not yet bound.
        if (!viewReady)
            return;
        focusLayout.requestFocus();


        if(isVisibleToUser) {
            if(streamEnabled){
                requestQuotes(subscribedCodes, subscribedTypes, true);
            }
            if(orderInfo !=null){
                if(orderInfo.recentStock!=null && orderInfo.recentStock.getStockCode()!=null) {
                    lastStockCode = orderInfo.recentStock.getStockCode();
                    restoreTicketState();
                }
            }
            updateDelayInfo();
        } else {
            unsubscribe(subscribedCodes, subscribedTypes);
            saveTicketState();
            clearKeyboardFocus();

            // Clearing focus on the stock field runs its focus listener, which validates the code
            // if the field had focus.
            stockCodeEdit.clearFocus();
            priceEdit.clearFocus();
            qtyEdit.clearFocus();
        }
    }

    /**
     * Hides the system keyboard, records the typed code as lastStockCode so the same code is not
     * reloaded, and measures the space below the price field.
     */
    protected void openStockLookup() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(stockCodeEdit.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        Intent intent =new Intent();
        Bundle extras;
        extras = new Bundle();
        extras.putString("STOCK_CODE", stockCodeEdit.getText().toString());
        extras.putString("STOCK_NAME", stockNameView.getText().toString());
        intent.putExtras(extras);
        lastStockCode = stockCodeEdit.getText().toString();
        computeKeyboardHeight();
    }


    /**
     * Fetch data from Previous Screen and set the values accordingly
     */
    public void readExtras() {
        // Pending repeat steps are cancelled first so none keeps stepping into the new ticket.
        repeatHandler.removeCallbacks(priceUpRunnable);
        repeatHandler.removeCallbacks(priceDownRunnable);
        repeatHandler.removeCallbacks(qtyUpRunnable);
        repeatHandler.removeCallbacks(qtyDownRunnable);

        Intent intent = getActivity().getIntent();
        Bundle extras = intent.getExtras();
        bidAskSide = (extras != null && extras.containsKey("BID_ASK") ? extras.getString("BID_ASK") : "B");
        if (extras != null && extras.containsKey("STOCK_CODE")) {
            stockCode = extras.getInt("STOCK_CODE");
            // lastStockCode gets the padded form of the passed code, e.g. from 5.
            lastStockCode = ShortNumberFormatter.padToFiveDigits(stockCode + "");
        } else {
            stockCode = 0;
        }
        if (extras != null && extras.containsKey("QTY")) {
            initialQty = extras.getInt("QTY");
        } else {
            initialQty = 0;
        }
        if (extras != null && extras.containsKey("SET_NOMINAL_PRICE")) {
            setNominalPrice = extras.getBoolean("SET_NOMINAL_PRICE");
        } else {
            setNominalPrice = false;
        }

        if (extras != null && extras.containsKey("NEWS_CONTENT")) {
            newsContent = extras.getBoolean("NEWS_CONTENT");
        } else {
            newsContent = false;
        }

        // PRICE is ignored in nominal-price mode, which takes the price from the stock instead.
        if (extras != null && !setNominalPrice && extras.containsKey("PRICE")) {
            initialPrice = extras.getDouble("PRICE");
        } else {
            initialPrice = 0;
        }
        allowAction = (extras != null && extras.containsKey("ALLOW_ACTION") ? extras.getString("ALLOW_ACTION") : "R");

        realTimeQuote = (extras != null && extras.containsKey("RT_QUOTE") ? extras.getBoolean("RT_QUOTE") : true);


        if (extras != null && extras.containsKey("QUEUE_TYPE")) {
            queueType = extras.getString("QUEUE_TYPE");
        } else {
            queueType = "";
        }
        orderAction = (extras != null && extras.containsKey("ORDER_ACTION") ? extras.getString("ORDER_ACTION") : "N");
        if (extras != null && extras.containsKey("REF_NO")) {
            refNo = extras.getString("REF_NO");
        } else {
            refNo = "";
        }
        // initConfig has to come after the fields above, as it reads them.
        initConfig();
    }


    /**
     * Reapplies orderInfo: the quote snapshot through applyStockInfo, the field texts, and the
     * spinner positions. When stockCode is still zero or below it is recovered from the snapshot,
     * e.g. 00005 gives 5.
     */
    public void restoreTicketState()
    {
        if(orderInfo!=null){

            if(orderInfo.recentStock !=null){
                applyStockInfo(orderInfo.recentStock);
            }

            stockCodeEdit .setText(orderInfo.stockCodeText);

            // The market check uses the order type selected before the saved index is restored.
            if(!isMarketOrderType()){
                priceEdit .setText(orderInfo.priceText);
            }

            qtyEdit .setText(orderInfo.qtyText);
            orderTypeSpinner.setSelection(orderInfo.orderTypeIndex);
            gtdSpinner.setSelection(orderInfo.gtdIndex);

            if(stockCode <=0){
                if(orderInfo.recentStock !=null && orderInfo.recentStock.getStockCode()!=null
                        && !orderInfo.recentStock.getStockCode().equals("")){
                    stockCode = Integer.valueOf(orderInfo.recentStock.getStockCode());

                }
            }
        }
        focusLayout.requestFocus();
    }

    /**
     * Order type codes A and M count as market types, which take no price.
     */
    private boolean isMarketOrderType() {
        OrderTypeStruct orderTypeStruct = OrderTypeStruct.getOrderTypeStruct(orderTypeSpinner.getSelectedItemPosition(),getActivity().getBaseContext());
        return ("A".equals(orderTypeStruct.getOrderTypeCode())||"M".equals(orderTypeStruct.getOrderTypeCode()));
    }

    private boolean isMarketOrderTypeAt(int pos) {
        OrderTypeStruct orderTypeStruct = OrderTypeStruct.getOrderTypeStruct(pos,getActivity().getBaseContext());
        return ("A".equals(orderTypeStruct.getOrderTypeCode())||"M".equals(orderTypeStruct.getOrderTypeCode()));
    }

    /**
     * Coordinates are relative to the button, so a 200-pixel-wide button reports x = 210 as
     * outside.
     */
    private boolean isTouchOutside(MotionEvent event, View v) {
        return event.getX() < 0 || event.getX() > v.getWidth() || event.getY() < 0 || event.getY() > v.getHeight();
    }

    /**
     * Gate read by setTextAndSelectEnd.
     */
    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
    }

    /**
     * What is shown depends on productId. "1" shows the quote count, or the delay text when the
     * count is zero. "3" hides only the retain info. Any other value hides both.
     */
    private void updateDelayInfo(){
        if(ServerSession.productId.equals("1")){
            // For product 1 the count text is a space followed by the number, e.g. " 12".
            Integer count = Integer.valueOf(ServerSession.getQuoteCount());
            if(count >0) {
                retainInfoView.setVisibility(View.VISIBLE);
                quoteCountView.setText(" "+count);
            }  else {
                quoteCountView.setText(getResources().getString(R.string.OrdTicket_Delayinfo));
                retainInfoView.setVisibility(View.GONE);
            }
        } else if(ServerSession.productId.equals("3")){
            retainInfoView.setVisibility(View.GONE);
        } else {
            retainInfoView.setVisibility(View.GONE);
            quoteCountView.setVisibility(View.GONE);
            return ;
        }
        quoteCountView.setVisibility(View.VISIBLE);
    }

    /**
     * Needs tradeDate, set by buildGoodTillDates. Date.equals compares exact milliseconds, so only
     * the trade date itself becomes the today label; other dates are formatted yyyy-MM-dd.
     */
    public  String formatTradeDate(Date date){
        if(tradeDate.equals(date)){
            return getString(R.string.goodTillDate_today);
        } else {
            SimpleDateFormat targetFormatter = new SimpleDateFormat("yyyy-MM-dd");
            return  targetFormatter.format(date);
        }
    }

    /**
     * Blank text reads as 0.0; text Util.parseTwoDecimal rejects yields 0 and is logged only when
     * error logging is enabled for the tag.
     */
    protected double getPriceValue() {
        String priceString = priceEdit.getText().toString();
        if (priceString.equals("")) {
            priceString = "0.0";
        }

        double midPrice = 0;
        try {
            midPrice = Util.parseTwoDecimal(priceString);
        } catch (ParseException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                AppLogger.error(TAG, e.toString());
            }
        }

        return midPrice;
    }

    /**
     * Commas are removed first, so 1,000 reads as 1000. Blank text is written back as 0, which
     * fires the quantity watcher and sets qtyEdited; unparsable text yields 0.
     */
    protected int getQtyValue() {
        String qtyString = qtyEdit.getText().toString().replaceAll(",", "");
        if (qtyString.equals("")){
            qtyEdit.setText("0");
            qtyString = "0";
        }

        int qtyValue = 0;
        try {
            qtyValue = Integer.valueOf(qtyString);
        } catch (Exception e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                AppLogger.error(TAG, e.toString());
            }
        }
        return qtyValue;
    }
}
