/*
 * Drives a buy/sell order ticket shown in a PopupWindow, with a separate on-screen number pad
 * popup, for a host fragment that creates it through newInstance. openTicket creates or reuses the
 * popups, then bindPopupWindows and readIntentExtras load state from the intent, after which
 * initConfig wires the ticket views and initKeyboard wires the keypad. The bid/ask button
 * validates input, shows a confirm dialog and sends a new or modify request through
 * TradeConnection. The request stays in pendingOrders under orderLock until processMessage hands
 * back its reply. String replies pushed through handleTradeResponse pass through the static
 * tradeResponseQueue to tradeHandler, which routes them by pending id.
 */
package com.telvezo.ticket;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;

import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.nstd.msg.Account;
import com.telvezo.nstd.msg.ModifyOrderRequest;
import com.telvezo.nstd.msg.ModifyOrderResponse;
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.nstd.msg.NewOrderRequest;
import com.telvezo.nstd.msg.NewOrderResponse;
import com.telvezo.nstd.msg.Portfolio;
import com.telvezo.rtquote.RTQuoteActivityForFM;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.struct.OrderTypeStruct;
import com.telvezo.struct.StockInfoStruct;
import com.telvezo.tfa.TfaCommonUtils;
import com.telvezo.util.Util;

import app.info.LogoutDialogs;

import app.quote4.AppLogger;
import app.quote4.StockFormatter;
import app.quote4.TradeConfig;

import quote.QuoteItem2;

import app.request.ApiResponse;
import app.request.QuoteListener;
import app.request.TaskQueue;

import ui.trade.RtnMessages;

import app.popup.AccountListPopup;

import app.quote3.AShareQuoteFragment;

import app.server.AppSettings;
import app.net.NetworkConfig;
import app.server.ServerSession;

import app.trade.MessageRegistry;
import app.trade.ReturnCodeMessages;
import app.trade.TradeConnection;
import app.trade.TradeStorage;

import app.net.AlertDialogHelper;
import app.net.DecimalInputFilter;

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

public class BidAskChinaTicketForQuoteFM extends AShareQuoteFragment implements QuoteListener
{
    /**
     * Distance in pixels from the bottom of the display up to the anchor view, as set by
     * computeKeyboardOffset. It is static, so the last ticket to compute it wins. It starts at
     * -100 from the static initializer.
     */
    public static int keyboardTopOffset;
    /**
     * Source-mode codes that are compared through equals with the SRC intent extra, so a matching
     * string from any caller selects that mode. They get their values in the static initializer at
     * the end of the class.
     */
    public static String SRC_NORMAL;
    public static String SRC_CONFIRM;
    public static String SRC_ACCOUNT_SELECT;
    public static String SRC_LIQUIDATE;
    public static String SRC_LIQUIDATE_ALT;
    /**
     * Static switch read only when handleModifyResult builds its alert. When anchorOnTitle is also
     * true, the builder uses the host fragment's activity instead of alertContext.
     */
    public static boolean finishAfterDual;
    /**
     * Static queue shared by every ticket instance. handleTradeResponse pushes into it and
     * tradeHandler drains it. A response whose code matches none of the draining ticket's pending
     * ids is still polled off and dropped.
     */
    public static TaskQueue tradeResponseQueue;
    /**
     * Keypad tab last chosen: 0 for the digit pad and 1 for the quantity-ratio tab. Because it is
     * static, a new ticket reopens the quantity field on the same tab.
     */
    private static int keyboardMode;
    /**
     * Labels for the four sell rows, matched by index with keyboardRatios. initKeyboard builds
     * them from a localized first entry and three fixed symbols.
     */
    private String[] sellAbleLabels;
    private Button bidButton;
    private Button askButton;
    private Button rtQuoteButton;
    private Button qtyPlusButton;
    private Button qtyMinusButton;
    private Button pricePlusButton;
    private Button priceMinusButton;
    private Button bidAskButton;
    private Button resetButton;
    private EditText priceEdit;
    private EditText qtyEdit;
    private TextView titleView;
    private TextView stockNameView;
    private TextView stockCodeView;
    private TextView currencyView;
    private TextView lotView;
    private ImageButton dtdcButton;
    private TextView orderTypeView;
    private TextView orderTypeLandView;
    /**
     * Kept so the show methods can return early while the same dialog is already on screen, which
     * stops a second tap from stacking a second dialog.
     */
    private AlertDialog confirmDialog;
    private AlertDialog considerationDialog;
    private AlertDialog approvalDialog;
    private LinearLayout ticketLayout;
    private LinearLayout titleLayout;
    /**
     * Ticket popup created by openTicket. On a fresh open, bindPopupWindows also stores it as
     * ticketPopupWindow, so both fields then refer to the same window, and methods use either
     * name.
     */
    public PopupWindow ticketPopup;
    private TableLayout toBidAskLayout;
    /**
     * Cached keypad popups, inflated once from keyboard2_land or keyboard2 and then reused.
     * keyboardWindow points at whichever one openTicket picked for the source mode.
     */
    public PopupWindow keyboardLandPopup;
    private TableLayout ticketContainer;
    public PopupWindow keyboardPopup;
    private TableRow orderTypeRow;
    /**
     * Host fragment given to newInstance. Its activity supplies resources, dialog contexts and
     * window metrics, and its view anchors both popups. It must therefore be set before initConfig
     * or any dialog runs.
     */
    Fragment fragment;
    private Activity hostActivity;
    TableRow accountRow;
    TextView accountIdView;
    AccountListPopup accountPicker;
    /**
     * Price and quantity read from the PRICE and QTY extras in readIntentExtras.
     * hasPriceOrQtyChanged compares the fields against them to decide whether a modify changes
     * anything.
     */
    private double lastPrice;
    private long lastQty;
    private TableRow keyboardRow;
    private LinearLayout keyboardModeRow;
    private TextView keySpinnerLabel;
    private TextView keyboardDefaultTab;
    private Spinner keySpinner;
    private TextView keyboardQtyTab;
    private ViewSwitcher keyboardSwitcher;
    private TextView purchasePowerView;
    private TextView sellAllView;
    private View rootView;
    private TableLayout buyTable;
    private PopupWindow ticketPopupWindow;
    private TableLayout sellTable;
    private PopupWindow keyboardWindow;
    /**
     * Labels for the four buy rows, matched by index with keyboardRatios in the same way as
     * sellAbleLabels.
     */
    private String[] buyAbleLabels;
    /**
     * Height passed to bidAskButton.setHeight after every restyle in refreshTicketStyle and
     * setBidAsk.
     */
    private final int defaultRowHeight;
    public final int expandedHeight;
    public final int collapsedHeight;
    /**
     * True by default. It makes computeKeyboardOffset anchor on titleView rather than priceEdit,
     * and makes the modify-result alert use hostActivity rather than the popup's context.
     */
    boolean anchorOnTitle;
    private String sessionId;
    /**
     * Last return code parsed from a reply. Dialog callbacks read this field when tapped, not when
     * they are built, so a later reply that arrives before the tap changes what the button does.
     */
    private String returnCode;
    /**
     * Vertical offset applied when the bid/ask button or a keypad key closes the keypad. It starts
     * at 0 and no other code in this class assigns it.
     */
    private int popupYOffset;
    /**
     * Side of the ticket: "B" for bid and "A" for ask. Order requests and the direct-trade check
     * turn any value other than "B" into side "S".
     */
    private String bidAskSide;
    /**
     * Stock code from the STOCK_CODE extra. The dtdc button swaps it between dtdcStockCode and
     * stockInfo's code, and Integer.parseInt drops leading zeros on each swap.
     */
    private String stockCode;
    String goodTillDate;
    /**
     * -1 until readIntentExtras stores the QTY extra, or 0 when there is none. initConfig writes
     * it into the quantity field only when it is positive.
     */
    private long initialQty;
    /**
     * PRICE extra. It stays 0.0 when SET_NOMINAL_PRICE is set, because the price then comes from
     * stockInfo instead.
     */
    private double nominalPrice;
    /**
     * Number of entries populateSpinner adds on each side of the current value. With 50 on each
     * side, a list holds at most 101 entries.
     */
    private int qtyStepCount;
    private int priceStepCount;
    /**
     * Spinner prompts that buildSpinnerPrompt builds once and then reuses. The step counts are
     * fixed into the text at that moment.
     */
    private String qtyPrompt;
    private String pricePrompt;
    /**
     * When false, populateSpinner reverses its ascending list so larger values come first. The
     * constructor sets it to false and nothing else here changes it.
     */
    private boolean reverseSpinnerOrder;
    /**
     * QUEUE_TYPE extra. "A" makes getPrice return 0.0. Any non-empty value hides the order-type
     * row and names the type shown in confirm and liquidation modes.
     */
    private String queueType;
    /**
     * ALLOW_ACTION extra: "R" labels the reset button Reset and "C" labels it Close. Either way,
     * the button closes the ticket.
     */
    private String allowAction;
    /**
     * ORDER_ACTION extra. "N" places a new order and "M" modifies refNo. confirmOrder ignores any
     * other value.
     */
    private String orderAction;
    private String refNo;
    /**
     * SET_NOMINAL_PRICE extra. When true, every stock update copies stockInfo's nominal price into
     * the price field, and initConfig subscribes afresh instead of using a cached quote.
     */
    private boolean setNominalPrice;
    private boolean priceRefreshPending;
    /**
     * True from confirmOrder until either confirm-dialog button is pressed. onPriceUpdated skips
     * price pushes while it is set, so the price being confirmed does not move.
     */
    public boolean confirmPending;
    /**
     * Long-press flags for the four step buttons. A long click sets one and starts its repeat.
     * Releasing the button, or the following click, clears it and removes the pending repeat.
     */
    private boolean priceMinusHeld;
    private boolean pricePlusHeld;
    private boolean qtyMinusHeld;
    private boolean qtyPlusHeld;
    protected boolean newsContent;
    private boolean isBuyModify;
    /**
     * Source mode from the SRC extra, defaulting to SRC_NORMAL. It decides the title, the visible
     * rows, the popup height, the keypad layout and which account is sent.
     */
    private String sourceMode;
    /**
     * Quote data for the ticket's stock, filled by applyStockInfo and read for lot size, spread
     * type, currency and name. recentStockInfo holds the dtdc stock loaded through
     * loadStockByCode.
     */
    private StockInfoStruct stockInfo;
    private StockInfoStruct recentStockInfo;
    /**
     * Handler on the thread that constructed the ticket. It is used only to schedule and cancel
     * the repeat runnables.
     */
    private Handler uiHandler;
    /**
     * Request ids awaited by tradeHandler, where -1 means nothing is pending. A matching response
     * resets its id to -1 before the result is handled.
     */
    private int pendingNewOrderId;
    private int pendingModifyId;
    /**
     * Keys and field ids of the current quote subscription. They are unsubscribed and refilled
     * before each new request, and dismissTicket unsubscribes them.
     */
    private List<String> matchedKeys;
    private List<String> matchedValues;
    Resources resources;
    /**
     * Latest progress dialog. showProgress replaces the reference on each call, and
     * dismissProgress closes only the dialog it currently refers to.
     */
    ProgressDialog progressDialog;
    /**
     * DTDC_STOCK extra. When it is non-empty, the dtdc button is shown and switches the ticket
     * between this code and the quoted stock, and dtdcMode records which one is shown.
     */
    private String dtdcStockCode;
    boolean dtdcMode;
    /**
     * When true, the next updateQuotes goes to applyRecentStock instead of applyStockInfo.
     * loadStockByCode sets it and applyRecentStock clears it.
     */
    boolean stockLoadFromRecent;
    /**
     * Set to "0" when the confirm or warning dialog sends an order, and to transferRequest when
     * the transfer prompt is accepted.
     */
    private String dtdcConfirmFlag;
    /**
     * Transfer amount text from a reply's transferRequest key, used in the "RTN00221" prompt. Any
     * other result, or cancelling that prompt, resets it to "0".
     */
    String transferRequest;
    /**
     * Set when the IS_QUOTE_DUAL extra equals "Y". Reset or a successful reply sends an
     * "isQuoteDual" broadcast once and then clears the flag.
     */
    boolean isQuoteDual;
    /**
     * Makes applyStockInfo fill the quantity with one lot only on the first update that carries a
     * lot size, so later updates do not overwrite what the user typed.
     */
    boolean qtyInitialized;
    /**
     * Records whether the open ticket came from a market quote (the IS_QUOTE extra). A later
     * market call on a showing ticket then only switches side and price.
     */
    public boolean popupOpened;
    protected int pendingChargeId;
    /**
     * EXCHANGE_CODE extra, "ASHG" by default. It prefixes quote keys and security ids, relaxes the
     * price and quantity checks in validateOrder, and decides whether the quote and step buttons
     * stay visible.
     */
    String exchangeCode;
    /**
     * Order type used when queueType is empty. "A" turns on auction mode, which blanks and
     * disables the price.
     */
    private String defaultOrderType;
    /**
     * ACCOUNT extra, or null. The bid/ask button prefers it for the direct-trade check when
     * non-null. Account-select mode sends it unless it is null or empty.
     */
    String accountOverride;
    /**
     * Set while a CC approval dialog is pending and cleared by either of that dialog's buttons.
     */
    private boolean ccApprovalPending;
    /**
     * Lock for pendingOrders. Every sender holds it across both sending and recording a request,
     * so a reply handler that takes the lock to remove the entry waits until the entry exists.
     */
    private Object orderLock;
    /**
     * Requests sent and awaiting a reply, keyed by message reference. The reply handlers remove
     * the entry for the reply's reference and pass the request on, for instance so it can be
     * resent after a warning.
     */
    private HashMap<String, MsgBase> pendingOrders;
    /**
     * Gate used only by setTextAndCursor. The bid/ask button turns it off before the confirm flow,
     * and the dialogs turn it back on. Direct setText calls are not gated.
     */
    boolean priceUpdatesEnabled;
    /**
     * Fractions of purchase power or sellable quantity for the four rows of the quantity tab,
     * paired by index with the row labels.
     */
    private double[] keyboardRatios;
    public Handler noopHandler;
    /**
     * Runs on the constructing thread after handleTradeResponse signals it, and drains
     * tradeResponseQueue.
     */
    public Handler tradeHandler;
    /**
     * Repeaters for held step buttons. Each run moves the field one step and, while its held flag
     * is set, reposts itself after 80 ms. The first run comes 300 ms after the long click, so
     * holding for one second gives about nine steps.
     */
    private Runnable priceRepeatPlus;
    private Runnable priceRepeatMinus;
    private Runnable qtyRepeatPlus;
    private Runnable qtyRepeatMinus;
    
    /**
     * Sets every default before openTicket reads the intent. sourceMode already receives
     * SRC_NORMAL's value, because class initialization, including the static block, finishes
     * before the first instance is built.
     */
    public BidAskChinaTicketForQuoteFM() {
        defaultRowHeight = 40;
        expandedHeight = 320;
        collapsedHeight = 280;
        anchorOnTitle = true;
        sessionId = null;
        returnCode = "";
        popupYOffset = 0;
        bidAskSide = "B";
        stockCode = "";
        goodTillDate = null;
        initialQty = -1L;
        nominalPrice = 0.0;
        qtyStepCount = 50;
        priceStepCount = 50;
        qtyPrompt = null;
        pricePrompt = null;
        reverseSpinnerOrder = false;
        queueType = "";
        allowAction = "R";
        orderAction = "N";
        refNo = "";
        setNominalPrice = false;
        priceRefreshPending = false;
        confirmPending = false;
        priceMinusHeld = false;
        pricePlusHeld = false;
        qtyMinusHeld = false;
        qtyPlusHeld = false;
        newsContent = false;
        isBuyModify = false;
        sourceMode = SRC_NORMAL;
        stockInfo = new StockInfoStruct();
        recentStockInfo = new StockInfoStruct();
        uiHandler = new Handler();
        pendingNewOrderId = -1;
        pendingModifyId = -1;
        matchedKeys = new ArrayList<>();
        matchedValues = new ArrayList<>();
        resources = null;
        progressDialog = null;
        dtdcStockCode = "";
        dtdcMode = false;
        stockLoadFromRecent = false;
        dtdcConfirmFlag = "0";
        transferRequest = "0";
        isQuoteDual = false;
        qtyInitialized = false;
        popupOpened = false;
        pendingChargeId = -1;
        exchangeCode = "ASHG";
        defaultOrderType = "L";
        accountOverride = null;
        ccApprovalPending = false;
        orderLock = new Object();
        pendingOrders = new HashMap<>();
        priceUpdatesEnabled = true;
        keyboardRatios = new double[] { 1.0, 0.75, 0.5, 0.25 };
        noopHandler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                super.handleMessage(msg);
            }
        };
        tradeHandler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                super.handleMessage(msg);
                // The early return plus the loop drain every response queued so far within one
                // message. Several responses signalled by separate messages can therefore all be
                // handled by the first message, and the later messages find the queue empty.
                if (BidAskChinaTicketForQuoteFM.tradeResponseQueue.size() == 0) {
                    return;
                }
                while (BidAskChinaTicketForQuoteFM.tradeResponseQueue.size() > 0) {
                    final ApiResponse apiResponse = BidAskChinaTicketForQuoteFM.tradeResponseQueue.poll();
                    // Ids are checked in a fixed order: new order, then modify, then charge. For
                    // example, with pendingNewOrderId at 7, a response coded 7 re-enables the
                    // bid/ask button, clears the id and goes to handleOrderResult.
                    if (BidAskChinaTicketForQuoteFM.this.pendingNewOrderId == apiResponse.getCode()) {
                        BidAskChinaTicketForQuoteFM.this.setBidAskEnabled(true);
                        BidAskChinaTicketForQuoteFM.this.pendingNewOrderId = -1;
                        BidAskChinaTicketForQuoteFM.this.handleOrderResult(apiResponse.getBody());
                    }
                    else if (BidAskChinaTicketForQuoteFM.this.pendingModifyId == apiResponse.getCode()) {
                        BidAskChinaTicketForQuoteFM.this.setBidAskEnabled(true);
                        BidAskChinaTicketForQuoteFM.this.pendingModifyId = -1;
                        BidAskChinaTicketForQuoteFM.this.handleModifyResult(apiResponse.getBody());
                    }
                    else {
                        // A response that matches no pending id has already been polled off the
                        // queue, so it is dropped here rather than left for another ticket.
                        if (BidAskChinaTicketForQuoteFM.this.pendingChargeId != apiResponse.getCode()) {
                            continue;
                        }
                        BidAskChinaTicketForQuoteFM.this.pendingChargeId = -1;
                        // The charge reply is parsed first and the result handed to
                        // showOrderConfirm, which opens the confirmation dialog.
                        BidAskChinaTicketForQuoteFM.this.showOrderConfirm(BidAskChinaTicketForQuoteFM.this.parseOrderCharge(apiResponse.getBody()));
                    }
                }
            }
        };
        priceRepeatPlus = new Runnable() {
            @Override
            public void run() {
                double current = BidAskChinaTicketForQuoteFM.this.getPrice();
                // The step comes from Util.getHigherTickPriceCached for the stock's spread type.
                // The new price is written with three decimals and the cursor placed at its end.
                current = Util.getHigherTickPriceCached(BidAskChinaTicketForQuoteFM.this.stockInfo.getSpreadType(), current);
                BidAskChinaTicketForQuoteFM.this.setTextAndCursor(BidAskChinaTicketForQuoteFM.this.priceEdit, Util.formatPlainThreeDecimals(current));
                if (BidAskChinaTicketForQuoteFM.this.pricePlusHeld) {
                    BidAskChinaTicketForQuoteFM.this.uiHandler.postDelayed(BidAskChinaTicketForQuoteFM.this.priceRepeatPlus, 80L);
                }
            }
        };
        priceRepeatMinus = new Runnable() {
            @Override
            public void run() {
                double current = BidAskChinaTicketForQuoteFM.this.getPrice();
                current = Util.getLowerTickPriceCached(BidAskChinaTicketForQuoteFM.this.stockInfo.getSpreadType(), current);
                BidAskChinaTicketForQuoteFM.this.setTextAndCursor(BidAskChinaTicketForQuoteFM.this.priceEdit, Util.formatPlainThreeDecimals(current));
                if (BidAskChinaTicketForQuoteFM.this.priceMinusHeld) {
                    BidAskChinaTicketForQuoteFM.this.uiHandler.postDelayed(BidAskChinaTicketForQuoteFM.this.priceRepeatMinus, 80L);
                }
            }
        };
        qtyRepeatPlus = new Runnable() {
            @Override
            public void run() {
                int current = BidAskChinaTicketForQuoteFM.this.getQty();
                // Quantity steps use the stock's lot size through Util.ceilToLotSize, and the
                // result is rewritten through Util.formatIntText.
                current = Util.ceilToLotSize(current, BidAskChinaTicketForQuoteFM.this.stockInfo.getLotSize());
                BidAskChinaTicketForQuoteFM.this.setTextAndCursor(BidAskChinaTicketForQuoteFM.this.qtyEdit, Util.formatIntText(current));
                if (BidAskChinaTicketForQuoteFM.this.qtyPlusHeld) {
                    BidAskChinaTicketForQuoteFM.this.uiHandler.postDelayed(BidAskChinaTicketForQuoteFM.this.qtyRepeatPlus, 80L);
                }
            }
        };
        qtyRepeatMinus = new Runnable() {
            @Override
            public void run() {
                int current = BidAskChinaTicketForQuoteFM.this.getQty();
                current = Util.floorToLotSize(current, BidAskChinaTicketForQuoteFM.this.stockInfo.getLotSize());
                BidAskChinaTicketForQuoteFM.this.setTextAndCursor(BidAskChinaTicketForQuoteFM.this.qtyEdit, Util.formatIntText(current));
                if (BidAskChinaTicketForQuoteFM.this.qtyMinusHeld) {
                    BidAskChinaTicketForQuoteFM.this.uiHandler.postDelayed(BidAskChinaTicketForQuoteFM.this.qtyRepeatMinus, 80L);
                }
            }
        };
    }
    
    /**
     * Needs keyboardWindow, which bindPopupWindows sets, and the host fragment. readIntentExtras
     * calls it after initConfig. It looks up the keypad's views and routes every key, and both
     * mode tabs, to one DigOnClickListener that dispatches on the view id.
     */
    private void initKeyboard() {
        keyboardRow = (TableRow) keyboardWindow.getContentView().findViewById(R.id.tableRowSpinner);
        keySpinnerLabel = (TextView) keyboardWindow.getContentView().findViewById(R.id.tv_key);
        keySpinner = (Spinner) keyboardWindow.getContentView().findViewById(R.id.keySpinner);
        keyboardModeRow = (LinearLayout) keyboardWindow.getContentView().findViewById(R.id.modeRow);
        keyboardDefaultTab = (TextView) keyboardWindow.getContentView().findViewById(R.id.keyboardMode_default);
        keyboardQtyTab = (TextView) keyboardWindow.getContentView().findViewById(R.id.keyboardMode_qty);
        keyboardSwitcher = (ViewSwitcher) keyboardWindow.getContentView().findViewById(R.id.viewSwitcher);
        purchasePowerView = (TextView) keyboardWindow.getContentView().findViewById(R.id.keyboard_pp);
        sellAllView = (TextView) keyboardWindow.getContentView().findViewById(R.id.keyboard_sell_all);
        buyTable = (TableLayout) keyboardWindow.getContentView().findViewById(R.id.buyTable);
        sellTable = (TableLayout) keyboardWindow.getContentView().findViewById(R.id.sellTable);
        // The separator under the quantity tab is hidden on every setup.
        keyboardWindow.getContentView().findViewById(R.id.keyboardMode_qty_line).setVisibility(View.GONE);
        // The first label is the localized "all" text and the other three are fixed symbols.
        // refreshKeyboardQuantities shows label i next to keyboardRatios[i].
        buyAbleLabels = new String[] { fragment.getActivity().getString(R.string.buy_able_all), "\u00be", "\u00bd", "\u00bc" };
        sellAbleLabels = new String[] { fragment.getActivity().getString(R.string.sell_able_all), "\u00be", "\u00bd", "\u00bc" };
        TfaCommonUtils.setTextSizeScaled(keyboardWindow.getContentView().findViewById(R.id.buy_able_title), 14.0f);
        TfaCommonUtils.setTextSizeScaled(keyboardWindow.getContentView().findViewById(R.id.sell_able_title), 14.0f);
        TfaCommonUtils.setTextSizeScaled(purchasePowerView, 14.0f);
        TfaCommonUtils.setTextSizeScaled(sellAllView, 14.0f);
        final DigOnClickListener listener = new DigOnClickListener();
        keyboardWindow.getContentView().findViewById(R.id.dig1).setOnClickListener(listener);
        keyboardWindow.getContentView().findViewById(R.id.dig2).setOnClickListener(listener);
        keyboardWindow.getContentView().findViewById(R.id.dig3).setOnClickListener(listener);
        keyboardWindow.getContentView().findViewById(R.id.dig4).setOnClickListener(listener);
        keyboardWindow.getContentView().findViewById(R.id.dig5).setOnClickListener(listener);
        keyboardWindow.getContentView().findViewById(R.id.dig6).setOnClickListener(listener);
        keyboardWindow.getContentView().findViewById(R.id.dig7).setOnClickListener(listener);
        keyboardWindow.getContentView().findViewById(R.id.dig8).setOnClickListener(listener);
        keyboardWindow.getContentView().findViewById(R.id.dig9).setOnClickListener(listener);
        keyboardWindow.getContentView().findViewById(R.id.dig0).setOnClickListener(listener);
        keyboardWindow.getContentView().findViewById(R.id.dig20).setOnClickListener(listener);
        keyboardWindow.getContentView().findViewById(R.id.dig30).setOnClickListener(listener);
        keyboardWindow.getContentView().findViewById(R.id.keyreturn).setOnClickListener(listener);
        keyboardWindow.getContentView().findViewById(R.id.bt_dot).setOnClickListener(listener);
        keyboardWindow.getContentView().findViewById(R.id.bt_del).setOnClickListener(listener);
        keyboardWindow.getContentView().findViewById(R.id.bt_close).setOnClickListener(listener);
        keyboardDefaultTab.setOnClickListener(listener);
        keyboardQtyTab.setOnClickListener(listener);
    }
    
    /**
     * Factory used by the host. It records the host fragment, which the ticket needs for
     * activities, resources and the popup anchor. It also stores the new ticket in the static
     * Util.bidAskChinaTicket, where other code can reach the latest one.
     */
    public static BidAskChinaTicketForQuoteFM newInstance(final Fragment fragment) {
        final BidAskChinaTicketForQuoteFM ticket = new BidAskChinaTicketForQuoteFM();
        ticket.fragment = fragment;
        Util.bidAskChinaTicket = ticket;
        return ticket;
    }
    
    /**
     * Only liquidation modes adjust the layout. Heights and widths change relative to the current
     * params, so each call shrinks or widens them again.
     */
    private void applyLandscapeLayout() {
        if (sourceMode.equals(BidAskChinaTicketForQuoteFM.SRC_LIQUIDATE) || sourceMode.equals(BidAskChinaTicketForQuoteFM.SRC_LIQUIDATE_ALT)) {
            final ViewGroup.LayoutParams submitParams = bidAskButton.getLayoutParams();
            final ViewGroup.LayoutParams resetParams = resetButton.getLayoutParams();
            submitParams.height -= 12;
            resetParams.height -= 8;
            bidAskButton.setLayoutParams(submitParams);
            resetButton.setLayoutParams(resetParams);
            LinearLayout.LayoutParams marginParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            marginParams.setMargins(0, -3, 0, -3);
            rootView.findViewById(R.id.stockPrice_row).setLayoutParams(marginParams);
            rootView.findViewById(R.id.stockQty_row).setLayoutParams(marginParams);
            rootView.findViewById(R.id.TableRow_OrdType).setLayoutParams(marginParams);
            rootView.findViewById(R.id.TableRow_bidAskBtn).setLayoutParams(marginParams);
            rootView.findViewById(R.id.StockName_row).setLayoutParams(marginParams);
            marginParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            marginParams.setMargins(0, -4, 0, -1);
            rootView.findViewById(R.id.TextView_Currency).setLayoutParams(marginParams);
            rootView.findViewById(R.id.TextView_Lot).setLayoutParams(marginParams);
            final ViewGroup.LayoutParams lpPrice = priceEdit.getLayoutParams();
            final ViewGroup.LayoutParams lpQty = qtyEdit.getLayoutParams();
            lpPrice.width += 100;
            lpQty.width += 100;
            priceEdit.setLayoutParams(lpPrice);
            qtyEdit.setLayoutParams(lpQty);
        }
    }
    
    /**
     * Builds a limit order ("L") from the current fields and sends it. Price and quantity are read
     * through getPrice and getQty when this runs, so they reflect the fields at confirm time.
     */
    private void submitNewOrder() {
        final String orderSide = this.bidAskSide.equals("B") ? "B" : "S";
        final NewOrderRequest orderRequest = new NewOrderRequest();
        orderRequest.setSessionId(ServerSession.sessionParams.get("sessionId"));
        String accountNo = this.accountIdView.getText().toString();
        // Account-select mode ignores the visible account field. It uses the ACCOUNT extra and
        // falls back to ServerSession.selectedAccount when that extra is null or empty.
        if (this.sourceMode != null && this.sourceMode.equals(BidAskChinaTicketForQuoteFM.SRC_ACCOUNT_SELECT)) {
            accountNo = (Util.isNullOrEmpty(this.accountOverride) ? ServerSession.selectedAccount : this.accountOverride);
        }
        orderRequest.setAccId(accountNo);
        // Account details come from TradeStorage.getHkdAccount. With no match, the account number
        // is also used as the client id and the account type falls back to "C".
        final Account account = TradeStorage.getHkdAccount(accountNo);
        String accountType;
        if (account != null) {
            orderRequest.setClientId(account.getClientId());
            accountType = account.getAccType();
        }
        else {
            orderRequest.setClientId(accountNo);
            accountType = "C";
        }
        orderRequest.setAccType(accountType);
        orderRequest.setOrderSide(orderSide);
        orderRequest.setOrderType("L");
        orderRequest.setPrice(this.getPrice());
        orderRequest.setQty(this.getQty());
        // A stock code that is blank once spaces are removed counts as missing. In that case the
        // raw stockCode from the intent is sent. Either goes without an exchange prefix, as the
        // other tickets send it and the order book and holdings read it.
        final String secId = (this.stockInfo.getStockCode() != null && !this.stockInfo.getStockCode().replace(" ", "").equals("")) ? Util.toSecId(this.exchangeCode, this.stockInfo.getStockCode()) : this.stockCode;
        orderRequest.setSecId(secId);
        orderRequest.setExchangeId(this.exchangeCode);
        // The first send asks for the consideration check with "Y". A "-100" reply makes
        // checkConsideration set "N" on this same request before it can be resent.
        orderRequest.setConsiderationWarning("Y");
        orderRequest.setSettleCcy("");
        // Sending and recording happen inside one lock. The reply handler removes the entry under
        // the same lock, so it cannot look for the entry before it is stored.
        synchronized (this.orderLock) {
            TradeConnection.sendMessage(orderRequest);
            this.pendingOrders.put(orderRequest.getMsgRef(), orderRequest);
        }
    }
    
    /**
     * Clears the displayed stock details and quantity, drops the old quote subscription and
     * subscribes again for the current stockCode. The reply arrives in updateQuotes, which fills
     * the fields back in.
     */
    private void resetInputs() {
        this.stockNameView.setText("");
        this.stockCodeView.setText("");
        this.currencyView.setText("");
        this.lotView.setText("");
        this.qtyEdit.setText("");
        this.unsubscribe(this.matchedKeys, this.matchedValues);
        // ASHG codes go through Util.toAShareCode. Other exchanges use the exchange code followed
        // by the stock code, so exchange "X" and code "123" give the key "X123".
        final String quoteKey = (this.exchangeCode.equals("ASHG") ? Util.toAShareCode(this.stockCode) : (this.exchangeCode + this.stockCode));
        this.matchedKeys.clear();
        this.matchedKeys.add(quoteKey);
        this.matchedValues.clear();
        final QuoteItem2 quote = ServerSession.findQuote(this.exchangeCode.equals("ASHG") ? Util.toAShareCode(quoteKey) : quoteKey);
        // Without a cached quote the request names six field ids. With one, the field list stays
        // empty.
        if (quote == null) {
            this.matchedValues.add("2");
            this.matchedValues.add("3");
            this.matchedValues.add("4");
            this.matchedValues.add("84");
            this.matchedValues.add("85");
            this.matchedValues.add("201");
        }
        this.requestQuotes(this.matchedKeys, this.matchedValues, false);
    }
    
    /**
     * Sets the quote-button label for the two A-share quote types that MQS reports; any other type
     * keeps the current label. applyNominalPrice calls it after rewriting the price, so the
     * focused field's text is reselected as well.
     */
    private void updateQuoteLinkText() {
        if (MQS.getAShareType() == MQS.AShare_Type.ASHARE_BMP) {
            rtQuoteButton.setText(this.resources.getString(R.string.quotelink_BMP));
        }
        else if (MQS.getAShareType() == MQS.AShare_Type.ASHARE_STREAMING) {
            rtQuoteButton.setText(this.resources.getString(R.string.quotelink_S));
        }
        this.selectEditorText();
    }
    
    /**
     * Picks the price field only when it has focus and the quantity field does not. Otherwise the
     * quantity field is used, even when neither field is focused. NetworkConfig.selectAllOnFocus
     * then chooses between selecting all the text and placing the cursor at the end.
     */
    private void selectEditorText() {
        EditText editText;
        if ((this.qtyEdit == null || !this.qtyEdit.isFocused()) && this.priceEdit != null && this.priceEdit.isFocused()) {
            editText = this.priceEdit;
        }
        else {
            editText = this.qtyEdit;
        }
        if (NetworkConfig.selectAllOnFocus) {
            editText.selectAll();
        }
        else {
            editText.setSelection(editText.getText().toString().length());
        }
    }
    
    /**
     * Subscribes under the raw code given, with no exchange prefix. It sets stockLoadFromRecent,
     * so the reply fills recentStockInfo through applyRecentStock instead of replacing stockInfo.
     */
    private void loadStockByCode(final String code) {
        this.stockLoadFromRecent = true;
        this.unsubscribe(this.matchedKeys, this.matchedValues);
        final String quoteKey = String.valueOf(code);
        this.matchedKeys.clear();
        this.matchedKeys.add(quoteKey);
        this.matchedValues.clear();
        final QuoteItem2 quote = ServerSession.findQuote(quoteKey);
        if (quote == null) {
            this.matchedValues.add("2");
            this.matchedValues.add("3");
            this.matchedValues.add("4");
            this.matchedValues.add("84");
            this.matchedValues.add("85");
            this.matchedValues.add("201");
        }
        this.requestQuotes(this.matchedKeys, this.matchedValues, false);
    }
    
    /**
     * Used by the step buttons and their repeaters. While price updates are disabled during the
     * confirm flow it does nothing, so the fields stay as they were when the bid/ask button was
     * pressed.
     */
    private void setTextAndCursor(final EditText input, final String text) {
        if (this.priceUpdatesEnabled) {
            final int cursorOffset = text.length();
            input.setText(text);
            input.setSelection(cursorOffset, cursorOffset);
        }
    }
    
    /**
     * Shown after a "-100" reply with the warning amount and the computed order amount. It first
     * re-enables the bid/ask button and closes the progress dialog, and it returns early if a
     * warning is already showing.
     */
    private void showConsiderationWarning(final double warningAmount, final double orderAmount, final MsgBase order) {
        this.setBidAskEnabled(true);
        this.dismissProgress();
        if (this.considerationDialog != null && this.considerationDialog.isShowing()) {
            return;
        }
        final Context context = this.fragment.getActivity();
        final LayoutInflater factory = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = factory.inflate(R.layout.consideration_warning, (ViewGroup)this.rootView.findViewById(R.id.ConfirmView_Layout_Root));
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);
        (this.considerationDialog = builder.create()).setCancelable(false);
        final Resources r = this.fragment.getActivity().getResources();
        ((TextView)dialogView.findViewById(R.id.Consideration_Warning)).setText(Util.formatInteger(warningAmount));
        ((TextView)dialogView.findViewById(R.id.Consideraction_Order)).setText(Util.formatInteger(orderAmount));
        // Continuing disables the bid/ask button and resends the order, whose warning flag was
        // already set to "N".
        this.considerationDialog.setButton(DialogInterface.BUTTON_POSITIVE, r.getText(R.string.consideration_continue_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                BidAskChinaTicketForQuoteFM.this.showProgress(BidAskChinaTicketForQuoteFM.this.fragment.getActivity());
                BidAskChinaTicketForQuoteFM.this.dtdcConfirmFlag = "0";
                BidAskChinaTicketForQuoteFM.this.setBidAskEnabled(false);
                synchronized (BidAskChinaTicketForQuoteFM.this.orderLock) {
                    TradeConnection.sendMessage(order);
                    BidAskChinaTicketForQuoteFM.this.pendingOrders.put(order.getMsgRef(), order);
                }
            }
        });
        // Declining only re-enables the bid/ask button. The request was already removed from
        // pendingOrders when the reply arrived, so nothing more is sent.
        this.considerationDialog.setButton(DialogInterface.BUTTON_NEGATIVE, r.getText(R.string.consideration_continue_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                BidAskChinaTicketForQuoteFM.this.setBidAskEnabled(true);
            }
        });
        this.considerationDialog.show();
    }
    
    /**
     * Shown when Util.needsDirectTradeConfirm says so. Its single button turns price updates back
     * on. Nothing is submitted from this dialog and the confirm dialog is not opened.
     */
    private void showDirectTradeDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.rootView.getContext());
        final Resources resources = this.rootView.getResources();
        builder.setMessage(resources.getString(R.string.direct_trade_msg));
        builder.setCancelable(false);
        builder.setPositiveButton(resources.getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                BidAskChinaTicketForQuoteFM.this.setPriceUpdatesEnabled(true);
            }
        });
        builder.create().show();
    }
    
    /**
     * Binds the keypad spinner and its label to one field. Each call replaces both listeners, so
     * the spinner always writes into the field bound last. Tapping the label rebuilds the list
     * from that field's current text before the spinner opens.
     */
    private void bindKeypadSpinner(final TextView label, final Spinner spin, final EditText editText) {
        label.setText(this.buildSpinnerPrompt(editText));
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The chosen entry is written as it is and the cursor moved to its end.
                final String item = parent.getItemAtPosition(position).toString();
                editText.setText(item);
                editText.setSelection(item.length());
            }
            
            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                BidAskChinaTicketForQuoteFM.this.populateSpinner(spin, editText);
                spin.performClick();
            }
        });
    }
    
    /**
     * Asks whether to send the order on for CC approval. The title names the rule for "20008" and
     * "20024" and is a single space for any other id.
     */
    private void showApprovalDialog(final MsgBase newOrder, final String ruleId) {
        this.dismissProgress();
        if (this.approvalDialog != null && this.approvalDialog.isShowing()) {
            return;
        }
        final Context context = this.fragment.getActivity();
        final Resources r = context.getResources();
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String title = " ";
        if (ruleId.equals("20008")) {
            title = r.getString(R.string.approval_dialog_title_08) + "(" + ruleId + ")";
        }
        else if (ruleId.equals("20024")) {
            title = r.getString(R.string.approval_dialog_title_24) + "(" + ruleId + ")";
        }
        builder.setTitle(title);
        // Confirming resends the same request, which showCcApproval already marked toCC. It
        // records the request again in pendingOrders and shows progress until the reply arrives.
        builder.setMessage(R.string.approval_dialog_msg).setCancelable(false).setPositiveButton(R.string.approval_dialog_toCC, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                synchronized (BidAskChinaTicketForQuoteFM.this.orderLock) {
                    TradeConnection.sendMessage(newOrder);
                    BidAskChinaTicketForQuoteFM.this.ccApprovalPending = false;
                    BidAskChinaTicketForQuoteFM.this.pendingOrders.put(newOrder.getMsgRef(), newOrder);
                }
                BidAskChinaTicketForQuoteFM.this.showProgress(context);
                BidAskChinaTicketForQuoteFM.this.setBidAskEnabled(true);
            }
        }).setNegativeButton(R.string.approval_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                // Cancelling drops the order. The request was already taken out of pendingOrders
                // when the reply arrived.
                BidAskChinaTicketForQuoteFM.this.ccApprovalPending = false;
                BidAskChinaTicketForQuoteFM.this.setBidAskEnabled(true);
            }
        });
        (this.approvalDialog = builder.create()).show();
    }
    
    /**
     * The vertical margin lifts the toast away from the bottom.
     */
    private void showToast(final String message) {
        final Toast toast = Toast.makeText(MQS.appContext, message, Toast.LENGTH_LONG);
        toast.setMargin(0.0f, 0.3f);
        toast.show();
    }
    
    /**
     * Restyles the ticket for bidAskSide. Here the title is set only for new orders;
     * account-select and liquidate-alt modes then replace it, and confirm mode relabels the
     * button. A side other than "B" or "A" leaves the backgrounds unchanged.
     */
    private void refreshTicketStyle() {
        final Resources resources = this.rootView.getResources();
        if ("N".equals(this.orderAction)) {
            if (this.bidAskSide.equals("B")) {
                this.titleView.setText(R.string.OrdTicket_Bid);
            }
            else if (this.bidAskSide.equals("A")) {
                this.titleView.setText(R.string.OrdTicket_Ask);
            }
        }
        if (this.bidAskSide.equals("B")) {
            this.ticketLayout.setBackgroundResource(R.drawable.bgtrade_buy2);
            this.titleLayout.setBackgroundResource(R.drawable.bidheaderbg);
            this.bidAskButton.setBackgroundResource(R.drawable.bidbutton);
            this.bidAskButton.setText(R.string.OrdTicket_Bid);
        }
        else if (this.bidAskSide.equals("A")) {
            this.ticketLayout.setBackgroundResource(R.drawable.bgtrade_ask2);
            this.titleLayout.setBackgroundResource(R.drawable.askheaderbg);
            this.bidAskButton.setBackgroundResource(R.drawable.askbutton);
            this.bidAskButton.setText(R.string.OrdTicket_Ask);
        }
        if (this.sourceMode.equals(BidAskChinaTicketForQuoteFM.SRC_ACCOUNT_SELECT) || this.sourceMode.equals(BidAskChinaTicketForQuoteFM.SRC_LIQUIDATE_ALT)) {
            CharSequence titleMessage;
            if (this.bidAskSide.equals("B")) {
                titleMessage = resources.getText(R.string.OrdTicket_Bid);
            }
            else {
                // Sides other than bid in these modes show the liquidate text with surrounding
                // spaces trimmed.
                titleMessage = resources.getText(R.string.portfolio_liquidate).toString().trim();
            }
            this.titleView.setText(titleMessage);
        }
        if (this.sourceMode.equals(BidAskChinaTicketForQuoteFM.SRC_CONFIRM)) {
            this.bidAskButton.setText(R.string.confirm);
        }
        // After the background changes, the button's height is reset to defaultRowHeight.
        this.bidAskButton.invalidate();
        this.bidAskButton.setHeight(this.defaultRowHeight);
        this.bidAskButton.invalidate();
    }
    
    /**
     * Fills recentStockInfo from the dtdc stock's quote, taking the code from dtdcStockCode as
     * padded by StockFormatter. It clears stockLoadFromRecent so the next update goes back to
     * applyStockInfo. Lot size and price are left untouched.
     */
    private void applyRecentStock(final QuoteItem2 quote) {
        if (quote == null) {
            return;
        }
        this.recentStockInfo.setValuesFromRecent(quote);
        this.recentStockInfo.setStockCode(StockFormatter.padToFiveDigitsStr(this.dtdcStockCode));
        final String code = this.recentStockInfo.getStockCode();
        this.stockNameView.setText(this.recentStockInfo.getStockName());
        this.stockCodeView.setText(StockFormatter.padToFiveDigitsStr(code));
        this.currencyView.setText(Util.formatCurrency(this.recentStockInfo.getCurrency()));
        this.stockLoadFromRecent = false;
    }
    
    /**
     * Shows the buy rows for "B" and the sell rows for "A". Any other value leaves both sections
     * as they were.
     */
    private void toggleKeyboardSections(final String bidAsk) {
        if (bidAsk.equals("B")) {
            keyboardWindow.getContentView().findViewById(R.id.buy_able).setVisibility(View.VISIBLE);
            buyTable.setVisibility(View.VISIBLE);
            keyboardWindow.getContentView().findViewById(R.id.sell_able).setVisibility(View.GONE);
            sellTable.setVisibility(View.GONE);
        }
        else if (bidAsk.equals("A")) {
            keyboardWindow.getContentView().findViewById(R.id.buy_able).setVisibility(View.GONE);
            buyTable.setVisibility(View.GONE);
            keyboardWindow.getContentView().findViewById(R.id.sell_able).setVisibility(View.VISIBLE);
            sellTable.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Closes the keypad and moves the ticket back to offset 0; the -1 width and height tell
     * PopupWindow.update to keep the current size. Focus returns to the root so its Back handling
     * applies.
     */
    private void dismissKeyboard() {
        if (this.keyboardWindow != null && this.keyboardWindow.isShowing()) {
            this.keyboardWindow.dismiss();
            this.ticketPopupWindow.update(0, 0, -1, -1);
            this.rootView.requestFocus();
        }
    }
    
    /**
     * Records the tab in the static keyboardMode, flips the switcher only when needed, and swaps
     * the highlight colours between the two tab labels.
     */
    private void selectKeyboardTab(final int tab) {
        BidAskChinaTicketForQuoteFM.keyboardMode = tab;
        if (this.keyboardSwitcher.getDisplayedChild() != tab) {
            this.keyboardSwitcher.setDisplayedChild(tab);
        }
        if (tab == 0) {
            this.keyboardDefaultTab.setBackgroundColor(this.fragment.getContext().getResources().getColor(R.color.keyboard_tab_selected));
            this.keyboardDefaultTab.setTextColor(this.fragment.getContext().getResources().getColor(R.color.market_selected_title));
            this.keyboardQtyTab.setBackgroundColor(0);
            this.keyboardQtyTab.setTextColor(this.fragment.getContext().getResources().getColor(R.color.market_unselected_title));
        }
        else {
            this.keyboardDefaultTab.setBackgroundColor(0);
            this.keyboardDefaultTab.setTextColor(this.fragment.getContext().getResources().getColor(R.color.market_unselected_title));
            this.keyboardQtyTab.setBackgroundColor(this.fragment.getContext().getResources().getColor(R.color.keyboard_tab_selected));
            this.keyboardQtyTab.setTextColor(this.fragment.getContext().getResources().getColor(R.color.market_selected_title));
        }
    }
    
    /**
     * Looks up the cached quote under the exchange's broker group followed by the stock code, and
     * applies it. An empty stock code does nothing.
     */
    private void loadStockFromCache() {
        if ("".equals(this.stockCode)) {
            return;
        }
        this.applyStockInfo(ServerSession.findQuote(TradeConfig.brokerGroups.get(this.exchangeCode) + this.stockCode));
    }
    
    /**
     * Copies a quote into stockInfo and the visible fields. The displayed code is this.stockCode
     * padded by StockFormatter, not the quote's own code.
     */
    private void applyStockInfo(final QuoteItem2 quote) {
        if (quote == null) {
            return;
        }
        this.stockInfo.setValuesFromRecent(quote);
        this.stockInfo.setStockCode(StockFormatter.padToFiveDigitsStr(this.stockCode));
        final String code = this.stockInfo.getStockCode();
        this.stockNameView.setText(this.stockInfo.getStockName());
        this.stockCodeView.setText(StockFormatter.padToFiveDigitsStr(code));
        this.currencyView.setText(Util.formatCurrency(this.stockInfo.getCurrency()));
        final Resources resources = this.rootView.getContext().getResources();
        // A lot size of 100 is shown as "100 / " plus the lot label. On the first such update it
        // also puts 100 into the quantity field.
        if (this.stockInfo.getLotSize() > 0) {
            this.lotView.setText((this.stockInfo.getLotSize() + " / " + resources.getString(R.string.OrdTicket_Lot)));
            if (!this.qtyInitialized) {
                this.qtyEdit.setText(Util.formatIntText(this.stockInfo.getLotSize()));
                this.qtyInitialized = true;
            }
        }
        // With SET_NOMINAL_PRICE, every update overwrites the price field, even after the user has
        // typed a price.
        if (this.setNominalPrice) {
            this.priceEdit.setText(Util.formatPlainThreeDecimals(this.stockInfo.getNominalPrice()));
        }
        if (this.priceRefreshPending) {
            this.priceRefreshPending = false;
        }
    }
    
    /**
     * Reads the measured height. openTicket measures the keypad content before the ticket is
     * shown, so the value is available on first use.
     */
    private int getKeyboardHeight() {
        return keyboardWindow.getContentView().getMeasuredHeight();
    }
    
    /**
     * Checks the ticket before the confirm flow and shows a toast for the first problem found. The
     * price check is skipped for order type "A" or in auction mode.
     */
    private boolean validateOrder(final String exchangeCode) {
        final Resources ordTicketResources = this.fragment.getResources();
        final String orderTypeCode = (this.queueType != null && !this.queueType.equals("")) ? this.queueType : this.defaultOrderType;
        if (!OrderTypeStruct.getOrderTypeStruct(orderTypeCode, this.fragment.getActivity()).getOrderTypeCode().equals("A") && !this.isAuctionMode()) {
            final double price = this.getPrice();
            // Rejects a price that fails Util.isValidTickPrice, unless the exchange is ASHG and
            // the price is positive. So ASHG with 0 or a negative price still goes through the
            // tick test, and every other exchange always does.
            if ((!exchangeCode.equals("ASHG") || price <= 0.0) && !Util.isValidTickPrice(this.stockInfo.getSpreadType(), price)) {
                Toast.makeText(this.rootView.getContext(), ordTicketResources.getText(R.string.OrdTicket_invalid_price), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        final int qty = this.getQty();
        // For ASHG any positive quantity passes; otherwise it must pass Util.isValidLotQty. For
        // example, ASHG with lot 100 accepts 150 without the lot test.
        if ((exchangeCode.equals("ASHG") && qty > 0) || Util.isValidLotQty(qty, this.stockInfo.getLotSize())) {
            if (this.defaultOrderType.equals("")) {
                Toast.makeText(this.rootView.getContext(), ordTicketResources.getText(R.string.RTN00202), Toast.LENGTH_SHORT).show();
                return false;
            }
            if (this.orderAction.equals("N")) {
                // New orders outside account-select mode need a non-empty account field. The
                // placeholder "---" is not empty, so it passes this check.
                if (this.sourceMode != null && !this.sourceMode.equals(BidAskChinaTicketForQuoteFM.SRC_ACCOUNT_SELECT) && Util.isNullOrEmpty(this.accountIdView.getText().toString())) {
                    final Toast toast = Toast.makeText(this.fragment.getActivity().getBaseContext(), ordTicketResources.getText(R.string.trade_alert_placeorder_noselectedaccount), Toast.LENGTH_SHORT);
                    toast.setMargin(0.0f, 0.2f);
                    toast.show();
                    return false;
                }
            }
            return true;
        }
        Toast.makeText(this.rootView.getContext(), ordTicketResources.getText(R.string.OrdTicket_invalid_qty), Toast.LENGTH_SHORT).show();
        // After an invalid quantity, the whole field is selected so the next key replaces it.
        this.qtyEdit.selectAll();
        return false;
    }
    
    /**
     * Queue type "A" always yields 0.0. Empty text also reads as 0.0, and so does text that fails
     * to parse, after an error log.
     */
    private double getPrice() {
        String priceText = this.priceEdit.getText().toString();
        if (this.queueType.equals("A")) {
            priceText = "";
        }
        if (priceText.equals("")) {
            priceText = "0.0";
        }
        double price;
        try {
            price = Util.parseFormattedDouble(priceText);
        }
        catch (ParseException e) {
            if (Log.isLoggable("BidAskTicketForQuote", Log.ERROR)) {
                AppLogger.error("BidAskTicketForQuote", e.toString());
            }
            price = 0.0;
        }
        return price;
    }
    
    /**
     * Reads the quantity as an int with commas removed, so "1,200" gives 1200. An empty field is
     * also rewritten to "0". Text that is not a plain integer, or too large for an int such as
     * "3000000000", logs an error and yields 0.
     */
    private int getQty() {
        String qtyText = this.qtyEdit.getText().toString();
        qtyText = qtyText.replaceAll(",", "");
        if (qtyText.equals("")) {
            this.qtyEdit.setText("0");
            qtyText = "0";
        }
        int qty;
        try {
            qty = Integer.valueOf(qtyText);
        }
        catch (Exception e) {
            if (Log.isLoggable("BidAskTicketForQuote", Log.ERROR)) {
                AppLogger.error("BidAskTicketForQuote", e.toString());
            }
            qty = 0;
        }
        return qty;
    }
    
    /**
     * Returns the cached prompt for the price or quantity field, building it once from the left
     * text, the step count and the right text; with 50 steps the number 50 sits between the two
     * strings. Any other field, including null, gives an empty string.
     */
    private String buildSpinnerPrompt(final EditText field) {
        if (field == this.priceEdit) {
            if (this.pricePrompt == null) {
                this.pricePrompt = this.fragment.getActivity().getResources().getString(R.string.orderSpinnerValue_left) + " " + this.priceStepCount + " " + this.fragment.getActivity().getResources().getString(R.string.orderSpinnerValue_price_right);
            }
            return this.pricePrompt;
        }
        if (field == this.qtyEdit) {
            if (this.qtyPrompt == null) {
                this.qtyPrompt = this.fragment.getActivity().getResources().getString(R.string.orderSpinnerValue_left) + " " + this.qtyStepCount + " " + this.fragment.getActivity().getResources().getString(R.string.orderSpinnerValue_qty_right);
            }
            return this.qtyPrompt;
        }
        return "";
    }
    
    /**
     * Computes the order amount as quantity times price times exRate; for example, 1000 times 10.5
     * times 0.9 gives 9450. It then marks the request so the resend skips the check. A null order,
     * meaning no pending request matched the reply, only closes the progress dialog.
     */
    private void checkConsideration(final double exRate, final double considerationWarning, final MsgBase order) {
        this.dismissProgress();
        if (order == null) {
            return;
        }
        double orderAmount = 0.0;
        if (order instanceof NewOrderRequest) {
            final NewOrderRequest newOrder = (NewOrderRequest)order;
            final double qty = newOrder.getQty();
            orderAmount = qty * newOrder.getPrice() * exRate;
            newOrder.setConsiderationWarning("N");
        }
        else if (order instanceof ModifyOrderRequest) {
            final ModifyOrderRequest modifyOrder = (ModifyOrderRequest)order;
            final double qty = modifyOrder.getQty();
            orderAmount = qty * modifyOrder.getPrice() * exRate;
            modifyOrder.setConsiderationWarning("N");
        }
        this.showConsiderationWarning(considerationWarning, orderAmount, order);
    }
    
    /**
     * Handles a newOrder reply delivered through processMessage. The matching request is taken out
     * of pendingOrders first, so a resend after a warning or an approval puts it back.
     */
    private void handleNewOrderResult(final NewOrderResponse response) {
        // Replies that arrive after the host activity is gone are ignored, and their request stays
        // in pendingOrders.
        if (this.fragment.getActivity() == null) {
            return;
        }
        NewOrderRequest newOrder;
        synchronized (this.orderLock) {
            newOrder = (NewOrderRequest)this.pendingOrders.remove(response.getMsgRef());
        }
        this.dismissProgress();
        final Resources resources = this.rootView.getResources();
        // The branch order matters. The consideration code is checked before CC availability, and
        // that is checked before success, so a "-100" reply never reaches the approval path.
        if (response.getReturnCode().equals("-100")) {
            this.checkConsideration(response.getExRate(), response.getConsiderationAmount(), newOrder);
        }
        else if (response.getCcAvailable() != null && response.getCcAvailable().equals("Y")) {
            this.ccApprovalPending = true;
            this.showCcApproval(newOrder, response.getReturnCode());
        }
        else if (MessageRegistry.checkSuccess(response)) {
            resources.getText(R.string.new_order_success).toString();
            this.dismissTicket();
            if (this.isQuoteDual) {
                this.hostActivity.sendBroadcast(new Intent("isQuoteDual"));
                this.isQuoteDual = false;
            }
            // The toast shows the success text and, on a second line, the reference label and the
            // reply's original order id.
            final String message = String.format(Locale.getDefault(), "%s\n%s : %s", resources.getText(R.string.new_order_success), resources.getText(R.string.OrdTicket_RefNo), response.getOrigOrderId());
            final Toast toast = Toast.makeText(MQS.appContext, message, Toast.LENGTH_LONG);
            toast.setMargin(0.0f, 0.3f);
            toast.show();
        }
        else {
            final String failTitle = resources.getText(R.string.new_order_fail).toString();
            this.returnCode = response.getReturnCode();
            String errorDescription = response.getReturnMsg();
            if (errorDescription.equals("")) {
                errorDescription = ReturnCodeMessages.resolveMessage(response.getMsgType(), this.returnCode, resources, response.getReturnMsg());
            }
            AlertDialogHelper.showMessageWithCallback(this.rootView.getContext(), failTitle, resources.getText(R.string.confirm), errorDescription, errorDescription, this, "onAlertConfirm");
            this.setBidAskEnabled(true);
        }
    }
    
    /**
     * Only new orders get the toCC flag; other request types go to the dialog unchanged.
     */
    private void showCcApproval(final MsgBase msg, final String code) {
        this.dismissProgress();
        if (msg == null) {
            return;
        }
        if (msg instanceof NewOrderRequest) {
            ((NewOrderRequest)msg).setToCC("Y");
        }
        this.showApprovalDialog(msg, code);
    }
    
    /**
     * Outside ASHG, the quote button and the four step buttons are made invisible but keep their
     * space. initConfig makes them visible first and calls this at its end, so the exchange rule
     * wins.
     */
    private void hideRtQuoteButtons() {
        if (!this.exchangeCode.equals("ASHG")) {
            ticketPopup.getContentView().findViewById(R.id.Btn_RTQuote).setVisibility(View.INVISIBLE);
            ticketPopup.getContentView().findViewById(R.id.Btn_PricePlus).setVisibility(View.INVISIBLE);
            ticketPopup.getContentView().findViewById(R.id.Btn_PriceMinus).setVisibility(View.INVISIBLE);
            ticketPopup.getContentView().findViewById(R.id.Btn_QtyPlus).setVisibility(View.INVISIBLE);
            ticketPopup.getContentView().findViewById(R.id.Btn_QtyMinus).setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Builds the spinner list around the field's current value from the cached quote's spread type
     * and lot size, then selects the current entry. With no cached quote, the list holds only "0".
     */
    private void populateSpinner(final Spinner spin, final EditText editText) {
        final QuoteItem2 quote = ServerSession.findQuote(TradeConfig.brokerGroups.get(this.exchangeCode) + this.stockCode);
        final List<String> items = new ArrayList<String>();
        if (quote == null) {
            if (editText == this.qtyEdit) {
                items.add("0");
                spin.setPrompt(this.fragment.getActivity().getResources().getString(R.string.OrdTicket_Qty));
            }
            else if (editText == this.priceEdit) {
                items.add("0");
                spin.setPrompt(this.fragment.getActivity().getResources().getString(R.string.OrdTicket_Price));
            }
            final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this.hostActivity, android.R.layout.simple_spinner_item, items);
            dataAdapter.setDropDownViewResource(R.layout.myspinner_item);
            spin.setAdapter(dataAdapter);
            return;
        }
        final String fieldText = editText.getText().toString();
        final int spreadType = Integer.parseInt(quote.getSpreadType());
        final int lotSize = Integer.parseInt(quote.getLotSize());
        int i;
        int currentPosition;
        if (editText == this.qtyEdit) {
            int qty = 0;
            if (!"".equals(fieldText)) {
                try {
                    qty = Util.parseFormattedInt(fieldText);
                }
                catch (ParseException e) {
                    qty = Integer.parseInt(fieldText);
                }
            }
            // A quantity that fails Util.isValidLotQty is first moved with ceilToLotSize before it
            // becomes the middle entry.
            if (!Util.isValidLotQty(qty, lotSize)) {
                qty = Util.ceilToLotSize(qty, lotSize);
            }
            items.add(0, Util.formatIntText(qty));
            // Lower entries are prepended, which keeps the list ascending. If floorToLotSize steps
            // down one lot at a time, 300 with lot 100 gives 100, 200, 300 and stops when 0 is
            // reached, leaving the current entry at index 2.
            int nextQty = qty;
            i = 0;
            while (i < this.qtyStepCount) {
                nextQty = Util.floorToLotSize(nextQty, lotSize);
                if (nextQty <= 0) {
                    break;
                }
                items.add(0, Util.formatIntText(nextQty));
                ++i;
            }
            // currentPosition is the index of the current entry, taken before the higher entries
            // are appended after it.
            currentPosition = items.size() - 1;
            i = 0;
            while (i < this.qtyStepCount) {
                qty = Util.ceilToLotSize(qty, lotSize);
                items.add(Util.formatIntText(qty));
                ++i;
            }
            spin.setPrompt(this.fragment.getActivity().getResources().getString(R.string.OrdTicket_Qty));
        }
        else if (editText == this.priceEdit) {
            double price = 0.0;
            if (!"".equals(fieldText)) {
                try {
                    price = Util.parseFormattedDouble(fieldText);
                }
                catch (ParseException e) {
                    price = Double.parseDouble(fieldText);
                }
            }
            // The price is first raised one tick, and that raised value is the entry inserted. The
            // selection later lands one below it, on the tick under the raised price.
            price = Util.getHigherTickPriceCached(spreadType, price);
            items.add(0, Util.formatPlainThreeDecimals(price));
            double boundaryPrice = price;
            i = 0;
            while (i < this.priceStepCount) {
                final double lowerPrice = Util.getLowerTickPriceCached(spreadType, boundaryPrice);
                // The lower walk stops early when getLowerTickPriceCached returns the same price,
                // because there is then no lower tick to add.
                if (boundaryPrice == lowerPrice) {
                    break;
                }
                items.add(0, Util.formatPlainThreeDecimals(lowerPrice));
                ++i;
                boundaryPrice = lowerPrice;
            }
            // Subtracting one more than for quantity selects the entry below the raised price.
            // When the original price already sat on a tick, that entry is the original price.
            currentPosition = items.size() - 1 - 1;
            i = 0;
            while (i < this.priceStepCount) {
                price = Util.getHigherTickPriceCached(spreadType, price);
                items.add(Util.formatPlainThreeDecimals(price));
                ++i;
            }
            spin.setPrompt(this.fragment.getActivity().getResources().getString(R.string.OrdTicket_Price));
        }
        else {
            currentPosition = -1;
        }
        List<String> finalItems = items;
        // By default the list is reversed to descending order and the position mirrored. In the
        // quantity example, 100, 200 and 300 plus 50 higher entries make 53 items, so index 2
        // becomes 53 minus 2 minus 1, which is 50.
        if (!this.reverseSpinnerOrder) {
            finalItems = new ArrayList<String>();
            for (int j = items.size() - 1; j >= 0; --j) {
                finalItems.add(items.get(j));
            }
            currentPosition = items.size() - currentPosition - 1;
        }
        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this.hostActivity, android.R.layout.simple_spinner_item, finalItems);
        dataAdapter.setDropDownViewResource(R.layout.myspinner_item);
        spin.setAdapter(dataAdapter);
        spin.setSelection(currentPosition);
    }
    
    /**
     * Auction mode comes only from defaultOrderType "A", not from queueType.
     */
    private boolean isAuctionMode() {
        return "A".equals(this.defaultOrderType);
    }
    
    /**
     * True when the price or quantity differs from lastPrice or lastQty. For a modify opened at
     * price 10.0 and quantity 500, changing only the quantity to 600 counts as a change.
     */
    private boolean hasPriceOrQtyChanged() {
        return this.lastPrice != this.getPrice() || this.lastQty != this.getQty();
    }
    
    /**
     * Shows or hides the tab row above the keypad. Showing it restores the remembered tab and, for
     * the quantity tab, rebuilds its rows. Hiding it returns the keypad to the digit pad.
     */
    private void setKeyboardVisible(final boolean isVisible) {
        if (isVisible) {
            this.keyboardModeRow.setVisibility(View.VISIBLE);
            this.selectKeyboardTab(BidAskChinaTicketForQuoteFM.keyboardMode);
            if (BidAskChinaTicketForQuoteFM.keyboardMode == 1) {
                this.refreshKeyboardQuantities();
            }
        }
        else {
            this.keyboardModeRow.setVisibility(View.GONE);
            if (this.keyboardSwitcher.getDisplayedChild() != 0) {
                this.keyboardSwitcher.setDisplayedChild(0);
            }
        }
        // Posted so it runs after layout. It then lifts the ticket by the keypad's measured
        // height, so the two popups, both shown at the bottom, do not overlap.
        this.keyboardModeRow.post(new Runnable() {
            @Override
            public void run() {
                BidAskChinaTicketForQuoteFM.this.ticketPopupWindow.update(0, BidAskChinaTicketForQuoteFM.this.getKeyboardHeight(), -1, -1);
            }
        });
    }
    
    /**
     * Wires the ticket views and listeners. readIntentExtras calls it after setting every field
     * from the intent, and rootView must already be bound. It registers for newOrder and modOrder
     * messages, which dismissTicket unregisters.
     */
    @Override
    protected void initConfig() {
        super.initConfig();
        this.sessionId = ServerSession.sessionParams.get("sessionId");
        TradeConnection.register("newOrder", this);
        TradeConnection.register("modOrder", this);
        this.ticketLayout = (LinearLayout)this.rootView.findViewById(R.id.TicketLayout);
        this.toBidAskLayout = (TableLayout)this.rootView.findViewById(R.id.ToBidAskLayout);
        this.ticketContainer = (TableLayout)this.rootView.findViewById(R.id.layout_ticket);
        this.resources = this.rootView.getContext().getResources();
        this.titleView = (TextView)this.rootView.findViewById(R.id.TextView_Title);
        this.titleLayout = (LinearLayout)this.rootView.findViewById(R.id.lv_title);
        this.stockNameView = (TextView)this.rootView.findViewById(R.id.StockNameValue);
        this.orderTypeLandView = (TextView)this.rootView.findViewById(R.id.tv_ordertype_land);
        this.orderTypeView = (TextView)this.rootView.findViewById(R.id.tv_orderType2);
        this.stockCodeView = (TextView)this.rootView.findViewById(R.id.StockCodeValue);
        this.stockNameView.setText("");
        this.stockCodeView.setText("");
        this.currencyView = (TextView)this.rootView.findViewById(R.id.TextView_Currency);
        this.lotView = (TextView)this.rootView.findViewById(R.id.TextView_Lot);
        this.rtQuoteButton = (Button)this.rootView.findViewById(R.id.Btn_RTQuote);
        (this.priceEdit = (EditText)this.rootView.findViewById(R.id.EditTextPrice)).setFilters(new InputFilter[] { new DecimalInputFilter(4, 3) });
        this.priceEdit.setBackgroundResource(R.drawable.edittext_bg);
        this.priceEdit.setEnabled(true);
        this.priceEdit.setText("");
        final String plusSign = this.rootView.getContext().getString(R.string.OrdTicket_Plus);
        final String minusSign = this.rootView.getContext().getString(R.string.OrdTicket_Minus);
        this.accountRow = (TableRow)this.rootView.findViewById(R.id.TableRow_account);
        this.accountIdView = (TextView)this.rootView.findViewById(R.id.sp_acc_id);
        // With refresh setting "0", each plus or minus field takes the view named for it.
        // Otherwise the fields are bound to the opposite views and relabelled, so the plus and
        // minus buttons swap places on screen.
        if ("0".equals(AppSettings.refreshSetting)) {
            this.pricePlusButton = (Button)this.rootView.findViewById(R.id.Btn_PricePlus);
            this.priceMinusButton = (Button)this.rootView.findViewById(R.id.Btn_PriceMinus);
            this.qtyPlusButton = (Button)this.rootView.findViewById(R.id.Btn_QtyPlus);
            this.qtyMinusButton = (Button)this.rootView.findViewById(R.id.Btn_QtyMinus);
            this.pricePlusButton.setText(plusSign);
            this.priceMinusButton.setText(minusSign);
            this.qtyPlusButton.setText(plusSign);
            this.qtyMinusButton.setText(minusSign);
        }
        else {
            this.pricePlusButton = (Button)this.rootView.findViewById(R.id.Btn_PriceMinus);
            this.pricePlusButton.setText(plusSign);
            this.priceMinusButton = (Button)this.rootView.findViewById(R.id.Btn_PricePlus);
            this.priceMinusButton.setText(minusSign);
            this.qtyPlusButton = (Button)this.rootView.findViewById(R.id.Btn_QtyMinus);
            this.qtyPlusButton.setText(plusSign);
            this.qtyMinusButton = (Button)this.rootView.findViewById(R.id.Btn_QtyPlus);
            this.qtyMinusButton.setText(minusSign);
        }
        this.pricePlusButton.setEnabled(true);
        this.priceMinusButton.setEnabled(true);
        (this.bidButton = (Button)this.rootView.findViewById(R.id.Btn_ToBid)).setText(R.string.OrdTicket_Bid);
        (this.askButton = (Button)this.rootView.findViewById(R.id.Btn_ToAsk)).setText(R.string.OrdTicket_Ask);
        (this.qtyEdit = (EditText)this.rootView.findViewById(R.id.EditTextQty)).setBackgroundResource(R.drawable.edittext_bg);
        this.qtyEdit.setText("");
        this.orderTypeRow = (TableRow)this.rootView.findViewById(R.id.TableRow_OrdType);
        this.rootView.setFocusableInTouchMode(true);
        this.rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                // Back closes the keypad first and the ticket on the next press. Returning false
                // lets the key continue to other handlers.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (BidAskChinaTicketForQuoteFM.this.keyboardWindow != null && BidAskChinaTicketForQuoteFM.this.keyboardWindow.isShowing()) {
                        BidAskChinaTicketForQuoteFM.this.keyboardWindow.dismiss();
                        BidAskChinaTicketForQuoteFM.this.ticketPopupWindow.update(0, 0, -1, -1);
                        BidAskChinaTicketForQuoteFM.this.rootView.requestFocus();
                    }
                    else {
                        BidAskChinaTicketForQuoteFM.this.dismissTicket();
                    }
                }
                return false;
            }
        });
        this.bidAskButton = (Button)this.rootView.findViewById(R.id.Btn_BidAsk);
        this.setBidAskEnabled(true);
        this.resetButton = (Button)this.rootView.findViewById(R.id.Btn_Reset);
        this.applyLandscapeLayout();
        final TextView stockCodeLabel = (TextView)this.rootView.findViewById(R.id.TextView_StockCode);
        final TextView priceLabel = (TextView)this.rootView.findViewById(R.id.TextView_Price);
        final TextView qtyLabel = (TextView)this.rootView.findViewById(R.id.TextView_Qty);
        final TextView orderTypeLabel = (TextView)this.rootView.findViewById(R.id.TextView_OrdType);
        final TextView orderTypeLabel2 = (TextView)this.rootView.findViewById(R.id.TextView_OrdType1);
        priceLabel.setText(this.resources.getString(R.string.OrdTicket_Price));
        qtyLabel.setText(this.resources.getString(R.string.OrdTicket_Qty));
        orderTypeLabel.setText(this.resources.getString(R.string.OrdTicket_OrderType));
        orderTypeLabel2.setText(this.resources.getString(R.string.OrdTicket_OrderType));
        this.rtQuoteButton.setText(this.resources.getString(R.string.OrdTicket_RTQuote));
        this.refreshTicketStyle();
        // The touch listeners swap this out briefly to keep the system keyboard away.
        this.priceEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        this.qtyEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        this.dtdcButton = (ImageButton)this.rootView.findViewById(R.id.dtdc_btn);
        // The dtdc button appears only when a DTDC_STOCK code was given.
        if (this.dtdcStockCode == null || this.dtdcStockCode.equals("")) {
            this.dtdcButton.setVisibility(View.GONE);
        }
        else {
            this.dtdcButton.setVisibility(View.VISIBLE);
        }
        this.dtdcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // First press switches to the dtdc code, and Integer.parseInt drops leading zeros,
                // so "00123" becomes "123". A cached quote fills the name and currency; otherwise
                // a subscription is made and the reply goes to applyRecentStock.
                if (!BidAskChinaTicketForQuoteFM.this.dtdcMode) {
                    BidAskChinaTicketForQuoteFM.this.stockCode = String.valueOf(Integer.parseInt(BidAskChinaTicketForQuoteFM.this.dtdcStockCode));
                    BidAskChinaTicketForQuoteFM.this.stockCodeView.setText(BidAskChinaTicketForQuoteFM.this.dtdcStockCode);
                    final QuoteItem2 quote = ServerSession.findQuote(String.valueOf(Integer.parseInt(BidAskChinaTicketForQuoteFM.this.dtdcStockCode)));
                    if (quote == null) {
                        BidAskChinaTicketForQuoteFM.this.loadStockByCode(String.valueOf(Integer.parseInt(BidAskChinaTicketForQuoteFM.this.dtdcStockCode)));
                    }
                    else {
                        BidAskChinaTicketForQuoteFM.this.stockNameView.setText(quote.getStockName());
                        BidAskChinaTicketForQuoteFM.this.currencyView.setText(Util.formatCurrency(quote.getCurrency()));
                    }
                    BidAskChinaTicketForQuoteFM.this.dtdcMode = true;
                }
                else {
                    // Second press restores the stock from stockInfo and pads its code again for
                    // display.
                    BidAskChinaTicketForQuoteFM.this.stockCode = String.valueOf(Integer.parseInt(BidAskChinaTicketForQuoteFM.this.stockInfo.getStockCode()));
                    BidAskChinaTicketForQuoteFM.this.stockCodeView.setText(StockFormatter.padToFiveDigitsStr(BidAskChinaTicketForQuoteFM.this.stockCode));
                    BidAskChinaTicketForQuoteFM.this.stockNameView.setText(BidAskChinaTicketForQuoteFM.this.stockInfo.getStockName());
                    BidAskChinaTicketForQuoteFM.this.currencyView.setText(Util.formatCurrency(BidAskChinaTicketForQuoteFM.this.stockInfo.getCurrency()));
                    BidAskChinaTicketForQuoteFM.this.dtdcMode = false;
                }
            }
        });
        // Everything in this block needs a stock code. With none, the title, account row and quote
        // subscription stay as initialised.
        if (!"".equals(this.stockCode)) {
            // Content opened from news hides the title bar and shows the ToBidAsk layout in its
            // place.
            if (this.newsContent) {
                this.titleLayout.setVisibility(View.GONE);
                this.toBidAskLayout.setVisibility(View.VISIBLE);
            }
            else {
                this.titleLayout.setVisibility(View.VISIBLE);
                this.toBidAskLayout.setVisibility(View.GONE);
            }
            if (this.orderAction.equals("N")) {
                if (this.bidAskSide.equals("B")) {
                    this.titleView.setText(this.resources.getText(R.string.OrdTicket_Bid));
                }
                else {
                    this.titleView.setText(this.resources.getText(R.string.OrdTicket_Ask));
                }
                if (this.sourceMode == null || !this.sourceMode.equals(BidAskChinaTicketForQuoteFM.SRC_ACCOUNT_SELECT)) {
                    this.accountRow.setVisibility(View.VISIBLE);
                    this.accountIdView = (TextView)this.rootView.findViewById(R.id.sp_acc_id);
                    // The account field shows ServerSession.selectedAccount, or else clientCode, only when
                    // accountIds is non-empty. Otherwise it shows "---".
                    if (ServerSession.accountIds != null && ServerSession.clientCode != null && ServerSession.accountIds.size() > 0) {
                        if (ServerSession.selectedAccount != null) {
                            this.accountIdView.setText(ServerSession.selectedAccount);
                        }
                        else {
                            this.accountIdView.setText(ServerSession.clientCode);
                        }
                    }
                    else {
                        this.accountIdView.setText("---");
                    }
                    (this.accountPicker = new AccountListPopup(this.rootView.getContext())).setListener(new AccountListPopup.OnAccountSelectListener() {
                        @Override
                        public void onAccountSelected(final String accountId) {
                            // The chosen account is written to the static
                            // ServerSession.selectedAccount, which is also read by submitNewOrder's
                            // fallback and by refreshKeyboardQuantities.
                            ServerSession.selectedAccount = accountId;
                            BidAskChinaTicketForQuoteFM.this.accountIdView.setText(accountId);
                        }
                    });
                    this.accountIdView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            BidAskChinaTicketForQuoteFM.this.accountPicker.show(BidAskChinaTicketForQuoteFM.this.rootView, BidAskChinaTicketForQuoteFM.this.accountIdView.getText().toString(), ServerSession.accountIds);
                        }
                    });
                    Util.decorateAccountView(this.accountIdView);
                }
                else {
                    this.accountRow.setVisibility(View.GONE);
                }
            }
            else {
                // Modify tickets show the modify title with the reference number in brackets, and
                // hide the account row.
                if (this.bidAskSide.equals("B")) {
                    this.titleView.setText(this.resources.getText(R.string.modOrd_bid_title));
                }
                else {
                    this.titleView.setText(this.resources.getText(R.string.modOrd_ask_title));
                }
                this.titleView.setText(this.titleView.getText() + "(" + this.refNo + ")");
                this.accountRow.setVisibility(View.GONE);
            }
            this.orderTypeView.setVisibility(View.GONE);
            // An exchange without a broker group looks up the exchange code alone.
            final String brokerStock;
            if (TradeConfig.brokerGroups.get(this.exchangeCode) == null) {
                brokerStock = this.exchangeCode;
            }
            else {
                brokerStock = TradeConfig.brokerGroups.get(this.exchangeCode) + this.stockCode;
            }
            final QuoteItem2 quote = ServerSession.findQuote(brokerStock);
            // A cached quote is applied directly unless SET_NOMINAL_PRICE is set. Otherwise a
            // fresh subscription is made, and with SET_NOMINAL_PRICE the price then follows each
            // update.
            if (!this.setNominalPrice && quote != null) {
                this.loadStockFromCache();
            }
            else {
                this.resetInputs();
            }
            this.titleView.setTextColor(Color.rgb(255, 255, 255));
        }
        if (this.sourceMode.equals(BidAskChinaTicketForQuoteFM.SRC_ACCOUNT_SELECT) || this.sourceMode.equals(BidAskChinaTicketForQuoteFM.SRC_LIQUIDATE_ALT)) {
            CharSequence titleMessage;
            if (this.bidAskSide.equals("B")) {
                titleMessage = this.resources.getText(R.string.OrdTicket_Bid);
            }
            else {
                titleMessage = this.resources.getText(R.string.portfolio_liquidate).toString().trim();
            }
            this.titleView.setText(titleMessage);
        }
        this.rtQuoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                BidAskChinaTicketForQuoteFM.this.priceRefreshPending = false;
                if (!BidAskChinaTicketForQuoteFM.this.priceRefreshPending) {
                    BidAskChinaTicketForQuoteFM.this.openRtQuote();
                }
            }
        });
        // A positive QTY extra wins. Otherwise the field gets Util.ceilToLotSize of 0, using the
        // lot size stockInfo holds at this point.
        if (this.initialQty > 0L) {
            this.qtyEdit.setText(Util.formatLongText(this.initialQty));
        }
        else {
            final int defaultQty = Util.ceilToLotSize(0, this.stockInfo.getLotSize());
            this.qtyEdit.setText(Util.formatIntText(defaultQty));
        }
        // Price precedence: SET_NOMINAL_PRICE takes stockInfo's price, then a non-zero PRICE extra
        // is used. A missing or zero PRICE shows zero with three decimals.
        if (this.setNominalPrice) {
            this.priceEdit.setText(Util.formatPlainThreeDecimals(this.stockInfo.getNominalPrice()));
        }
        else if (this.nominalPrice == 0.0) {
            this.priceEdit.setText(Util.formatPlainThreeDecimals(0.0));
        }
        else {
            this.priceEdit.setText(Util.formatPlainThreeDecimals(this.nominalPrice));
        }
        if (this.allowAction.equals("R")) {
            this.resetButton.setText(R.string.OrdTicket_Reset);
        }
        else if (this.allowAction.equals("C")) {
            this.resetButton.setText(R.string.OrdTicket_Close);
        }
        // An empty queue type leaves the order-type row for the user to set; a given type hides
        // it.
        if (this.queueType.equals("")) {
            this.orderTypeRow.setVisibility(View.VISIBLE);
        }
        else {
            this.orderTypeRow.setVisibility(View.GONE);
        }
        this.pricePlusButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // Releasing a held button stops its repeat. Returning false lets the click and
                // long-click handling continue.
                if (event.getAction() == MotionEvent.ACTION_UP && BidAskChinaTicketForQuoteFM.this.pricePlusHeld) {
                    BidAskChinaTicketForQuoteFM.this.pricePlusHeld = false;
                    BidAskChinaTicketForQuoteFM.this.uiHandler.removeCallbacks(BidAskChinaTicketForQuoteFM.this.priceRepeatPlus);
                }
                return false;
            }
        });
        // Long clicks return false, so Android still performs a click on release. The touch
        // listener sees the release first and stops the repeat, and the click then adds one more
        // step.
        this.qtyPlusButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                BidAskChinaTicketForQuoteFM.this.qtyPlusHeld = true;
                BidAskChinaTicketForQuoteFM.this.uiHandler.postDelayed(BidAskChinaTicketForQuoteFM.this.qtyRepeatPlus, 300L);
                return false;
            }
        });
        this.qtyMinusButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                BidAskChinaTicketForQuoteFM.this.qtyMinusHeld = true;
                BidAskChinaTicketForQuoteFM.this.uiHandler.postDelayed(BidAskChinaTicketForQuoteFM.this.qtyRepeatMinus, 300L);
                return false;
            }
        });
        this.pricePlusButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                BidAskChinaTicketForQuoteFM.this.pricePlusHeld = true;
                BidAskChinaTicketForQuoteFM.this.uiHandler.postDelayed(BidAskChinaTicketForQuoteFM.this.priceRepeatPlus, 300L);
                return false;
            }
        });
        this.priceMinusButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && BidAskChinaTicketForQuoteFM.this.priceMinusHeld) {
                    BidAskChinaTicketForQuoteFM.this.priceMinusHeld = false;
                    BidAskChinaTicketForQuoteFM.this.uiHandler.removeCallbacks(BidAskChinaTicketForQuoteFM.this.priceRepeatMinus);
                }
                return false;
            }
        });
        this.priceMinusButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                BidAskChinaTicketForQuoteFM.this.priceMinusHeld = true;
                BidAskChinaTicketForQuoteFM.this.uiHandler.postDelayed(BidAskChinaTicketForQuoteFM.this.priceRepeatMinus, 300L);
                return false;
            }
        });
        this.pricePlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A click that finds the flag still set only ends the repeat and adds no step.
                if (BidAskChinaTicketForQuoteFM.this.pricePlusHeld) {
                    BidAskChinaTicketForQuoteFM.this.pricePlusHeld = false;
                    BidAskChinaTicketForQuoteFM.this.uiHandler.removeCallbacks(BidAskChinaTicketForQuoteFM.this.priceRepeatPlus);
                    return;
                }
                double price = BidAskChinaTicketForQuoteFM.this.getPrice();
                price = Util.getHigherTickPriceCached(BidAskChinaTicketForQuoteFM.this.stockInfo.getSpreadType(), price);
                BidAskChinaTicketForQuoteFM.this.setTextAndCursor(BidAskChinaTicketForQuoteFM.this.priceEdit, Util.formatPlainThreeDecimals(price));
            }
        });
        this.priceMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (BidAskChinaTicketForQuoteFM.this.priceMinusHeld) {
                    BidAskChinaTicketForQuoteFM.this.priceMinusHeld = false;
                    BidAskChinaTicketForQuoteFM.this.uiHandler.removeCallbacks(BidAskChinaTicketForQuoteFM.this.priceRepeatMinus);
                    return;
                }
                double price = BidAskChinaTicketForQuoteFM.this.getPrice();
                price = Util.getLowerTickPriceCached(BidAskChinaTicketForQuoteFM.this.stockInfo.getSpreadType(), price);
                BidAskChinaTicketForQuoteFM.this.setTextAndCursor(BidAskChinaTicketForQuoteFM.this.priceEdit, Util.formatPlainThreeDecimals(price));
            }
        });
        this.qtyPlusButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && BidAskChinaTicketForQuoteFM.this.qtyPlusHeld) {
                    BidAskChinaTicketForQuoteFM.this.qtyPlusHeld = false;
                    BidAskChinaTicketForQuoteFM.this.uiHandler.removeCallbacks(BidAskChinaTicketForQuoteFM.this.qtyRepeatPlus);
                }
                return false;
            }
        });
        this.qtyPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (BidAskChinaTicketForQuoteFM.this.qtyPlusHeld) {
                    BidAskChinaTicketForQuoteFM.this.qtyPlusHeld = false;
                    BidAskChinaTicketForQuoteFM.this.uiHandler.removeCallbacks(BidAskChinaTicketForQuoteFM.this.qtyRepeatPlus);
                    return;
                }
                int qty = BidAskChinaTicketForQuoteFM.this.getQty();
                qty = Util.ceilToLotSize(qty, BidAskChinaTicketForQuoteFM.this.stockInfo.getLotSize());
                BidAskChinaTicketForQuoteFM.this.setTextAndCursor(BidAskChinaTicketForQuoteFM.this.qtyEdit, Util.formatIntText(qty));
            }
        });
        this.qtyMinusButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && BidAskChinaTicketForQuoteFM.this.qtyMinusHeld) {
                    BidAskChinaTicketForQuoteFM.this.qtyMinusHeld = false;
                    BidAskChinaTicketForQuoteFM.this.uiHandler.removeCallbacks(BidAskChinaTicketForQuoteFM.this.qtyRepeatMinus);
                }
                return false;
            }
        });
        this.qtyMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (BidAskChinaTicketForQuoteFM.this.qtyMinusHeld) {
                    BidAskChinaTicketForQuoteFM.this.qtyMinusHeld = false;
                    BidAskChinaTicketForQuoteFM.this.uiHandler.removeCallbacks(BidAskChinaTicketForQuoteFM.this.qtyRepeatMinus);
                    return;
                }
                int qty = BidAskChinaTicketForQuoteFM.this.getQty();
                qty = Util.floorToLotSize(qty, BidAskChinaTicketForQuoteFM.this.stockInfo.getLotSize());
                BidAskChinaTicketForQuoteFM.this.setTextAndCursor(BidAskChinaTicketForQuoteFM.this.qtyEdit, Util.formatIntText(qty));
            }
        });
        // Closes the ticket and the keypad whatever label allowAction gave the button, after
        // telling a dual-quote host.
        this.resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (BidAskChinaTicketForQuoteFM.this.isQuoteDual) {
                    BidAskChinaTicketForQuoteFM.this.hostActivity.sendBroadcast(new Intent("isQuoteDual"));
                    BidAskChinaTicketForQuoteFM.this.isQuoteDual = false;
                }
                BidAskChinaTicketForQuoteFM.this.dismissTicket();
                BidAskChinaTicketForQuoteFM.this.keyboardWindow.dismiss();
            }
        });
        this.bidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                BidAskChinaTicketForQuoteFM.this.setBidAsk("B");
            }
        });
        this.askButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                BidAskChinaTicketForQuoteFM.this.setBidAsk("A");
            }
        });
        // Main submit path: restyle, close the keypad, validate, then freeze price updates so
        // steps cannot move the values while a dialog decides. A confirm dialog that is already
        // showing stops a second tap.
        this.bidAskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                BidAskChinaTicketForQuoteFM.this.refreshTicketStyle();
                if (BidAskChinaTicketForQuoteFM.this.keyboardWindow.isShowing()) {
                    BidAskChinaTicketForQuoteFM.this.keyboardWindow.dismiss();
                    BidAskChinaTicketForQuoteFM.this.ticketPopupWindow.update(0, BidAskChinaTicketForQuoteFM.this.popupYOffset, -1, -1);
                }
                if (!BidAskChinaTicketForQuoteFM.this.validateOrder(BidAskChinaTicketForQuoteFM.this.exchangeCode)) {
                    return;
                }
                if (BidAskChinaTicketForQuoteFM.this.confirmDialog != null && BidAskChinaTicketForQuoteFM.this.confirmDialog.isShowing()) {
                    return;
                }
                BidAskChinaTicketForQuoteFM.this.setPriceUpdatesEnabled(false);
                final double price = BidAskChinaTicketForQuoteFM.this.getPrice();
                // Direct-trade check inputs: side B or S, the account from accountOverride when it
                // is non-null, and price 0 in auction mode, always with order type L.
                final String orderSide = !BidAskChinaTicketForQuoteFM.this.bidAskSide.equals("B") ? "S" : "B";
                final String stockCode = BidAskChinaTicketForQuoteFM.this.stockCode;
                String accountNo = BidAskChinaTicketForQuoteFM.this.accountOverride;
                if (accountNo == null) {
                    accountNo = BidAskChinaTicketForQuoteFM.this.accountIdView.getText().toString();
                }
                final int qty = BidAskChinaTicketForQuoteFM.this.getQty();
                final double orderPrice = BidAskChinaTicketForQuoteFM.this.isAuctionMode() ? 0.0 : price;
                if (Util.needsDirectTradeConfirm(BidAskChinaTicketForQuoteFM.this.exchangeCode, orderSide, stockCode, orderPrice, accountNo, "L")) {
                    BidAskChinaTicketForQuoteFM.this.showDirectTradeDialog();
                }
                else {
                    // Without a direct-trade prompt, the flow continues into confirmOrder.
                    BidAskChinaTicketForQuoteFM.this.confirmOrder(qty);
                }
            }
        });
        // Closing the ticket by any route also closes the keypad.
        this.ticketPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (BidAskChinaTicketForQuoteFM.this.keyboardWindow != null && BidAskChinaTicketForQuoteFM.this.keyboardWindow.isShowing()) {
                    BidAskChinaTicketForQuoteFM.this.keyboardWindow.dismiss();
                }
            }
        });
        this.priceEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (BidAskChinaTicketForQuoteFM.this.keyboardWindow != null && BidAskChinaTicketForQuoteFM.this.keyboardWindow.isShowing()) {
                        BidAskChinaTicketForQuoteFM.this.keyboardWindow.dismiss();
                        BidAskChinaTicketForQuoteFM.this.ticketPopupWindow.update(0, 0, -1, -1);
                        BidAskChinaTicketForQuoteFM.this.rootView.requestFocus();
                    }
                    else {
                        BidAskChinaTicketForQuoteFM.this.dismissTicket();
                    }
                }
                return false;
            }
        });
        // A price tap binds the spinner to the price field and opens the keypad on the digit pad,
        // without the tab row.
        this.priceEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                BidAskChinaTicketForQuoteFM.this.keyboardRow.setVisibility(View.VISIBLE);
                BidAskChinaTicketForQuoteFM.this.bindKeypadSpinner(BidAskChinaTicketForQuoteFM.this.keySpinnerLabel, BidAskChinaTicketForQuoteFM.this.keySpinner, BidAskChinaTicketForQuoteFM.this.priceEdit);
                if (!BidAskChinaTicketForQuoteFM.this.keyboardWindow.isShowing()) {
                    BidAskChinaTicketForQuoteFM.this.refreshTicketStyle();
                    BidAskChinaTicketForQuoteFM.this.setKeyboardVisible(false);
                    BidAskChinaTicketForQuoteFM.this.keyboardWindow.showAtLocation(BidAskChinaTicketForQuoteFM.this.fragment.getView(), Gravity.BOTTOM, 0, 0);
                }
            }
        });
        // Input type TYPE_NULL is set just for this touch, so the field moves its cursor
        // without opening the system keyboard. The type is then restored. Returning true consumes
        // the touch.
        this.priceEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                BidAskChinaTicketForQuoteFM.this.keyboardRow.setVisibility(View.VISIBLE);
                final EditText editText = (EditText)v;
                final int inType = editText.getInputType();
                editText.setInputType(InputType.TYPE_NULL);
                editText.onTouchEvent(event);
                editText.setInputType(inType);
                v.requestFocus();
                BidAskChinaTicketForQuoteFM.this.bindKeypadSpinner(BidAskChinaTicketForQuoteFM.this.keySpinnerLabel, BidAskChinaTicketForQuoteFM.this.keySpinner, BidAskChinaTicketForQuoteFM.this.priceEdit);
                return true;
            }
        });
        this.qtyEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                BidAskChinaTicketForQuoteFM.this.keyboardRow.setVisibility(View.VISIBLE);
                final EditText editText = (EditText)v;
                final int inType = editText.getInputType();
                editText.setInputType(InputType.TYPE_NULL);
                editText.onTouchEvent(event);
                editText.setInputType(inType);
                v.requestFocus();
                BidAskChinaTicketForQuoteFM.this.bindKeypadSpinner(BidAskChinaTicketForQuoteFM.this.keySpinnerLabel, BidAskChinaTicketForQuoteFM.this.keySpinner, BidAskChinaTicketForQuoteFM.this.qtyEdit);
                return true;
            }
        });
        this.qtyEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (BidAskChinaTicketForQuoteFM.this.keyboardWindow != null && BidAskChinaTicketForQuoteFM.this.keyboardWindow.isShowing()) {
                        BidAskChinaTicketForQuoteFM.this.keyboardWindow.dismiss();
                        BidAskChinaTicketForQuoteFM.this.ticketPopupWindow.update(0, 0, -1, -1);
                        BidAskChinaTicketForQuoteFM.this.rootView.requestFocus();
                    }
                    else {
                        BidAskChinaTicketForQuoteFM.this.dismissTicket();
                    }
                }
                return false;
            }
        });
        // Typing a real price while the quantity is 0 fills in one lot. The getQty call here also
        // rewrites an empty quantity field to "0".
        this.priceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(final Editable arg0) {
            }
            
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }
            
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Entering "12.5" with quantity 0 puts Util.ceilToLotSize(0, lot) into the
                // quantity; entering "" or "0" does not.
                if (BidAskChinaTicketForQuoteFM.this.getQty() == 0 && !"".equals(s.toString()) && !"0".equals(s.toString())) {
                    final int qty = Util.ceilToLotSize(0, BidAskChinaTicketForQuoteFM.this.stockInfo.getLotSize());
                    BidAskChinaTicketForQuoteFM.this.qtyEdit.setText(Util.formatIntText(qty));
                }
            }
        });
        // Price focus hides the quantity tabs and forces the plain keypad.
        this.priceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (hasFocus) {
                    BidAskChinaTicketForQuoteFM.this.keyboardRow.setVisibility(View.VISIBLE);
                    BidAskChinaTicketForQuoteFM.this.bindKeypadSpinner(BidAskChinaTicketForQuoteFM.this.keySpinnerLabel, BidAskChinaTicketForQuoteFM.this.keySpinner, BidAskChinaTicketForQuoteFM.this.priceEdit);
                    BidAskChinaTicketForQuoteFM.this.selectEditorText();
                    BidAskChinaTicketForQuoteFM.this.setKeyboardVisible(false);
                }
                if (hasFocus && !BidAskChinaTicketForQuoteFM.this.keyboardWindow.isShowing()) {
                    BidAskChinaTicketForQuoteFM.this.refreshTicketStyle();
                    BidAskChinaTicketForQuoteFM.this.keyboardWindow.showAtLocation(BidAskChinaTicketForQuoteFM.this.fragment.getView(), Gravity.BOTTOM, 0, 0);
                }
            }
        });
        // Quantity focus shows the tab row and restores the remembered tab, so the ratio rows can
        // appear.
        this.qtyEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (hasFocus) {
                    BidAskChinaTicketForQuoteFM.this.keyboardRow.setVisibility(View.VISIBLE);
                    BidAskChinaTicketForQuoteFM.this.bindKeypadSpinner(BidAskChinaTicketForQuoteFM.this.keySpinnerLabel, BidAskChinaTicketForQuoteFM.this.keySpinner, BidAskChinaTicketForQuoteFM.this.qtyEdit);
                    BidAskChinaTicketForQuoteFM.this.selectEditorText();
                    BidAskChinaTicketForQuoteFM.this.setKeyboardVisible(true);
                }
                if (hasFocus && !BidAskChinaTicketForQuoteFM.this.keyboardWindow.isShowing()) {
                    BidAskChinaTicketForQuoteFM.this.refreshTicketStyle();
                    BidAskChinaTicketForQuoteFM.this.keyboardWindow.showAtLocation(BidAskChinaTicketForQuoteFM.this.fragment.getView(), Gravity.BOTTOM, 0, 0);
                }
            }
        });
        // A quantity tap does the same as a price tap but opens the keypad with the tab row.
        this.qtyEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                BidAskChinaTicketForQuoteFM.this.keyboardRow.setVisibility(View.VISIBLE);
                BidAskChinaTicketForQuoteFM.this.bindKeypadSpinner(BidAskChinaTicketForQuoteFM.this.keySpinnerLabel, BidAskChinaTicketForQuoteFM.this.keySpinner, BidAskChinaTicketForQuoteFM.this.qtyEdit);
                if (!BidAskChinaTicketForQuoteFM.this.keyboardWindow.isShowing()) {
                    BidAskChinaTicketForQuoteFM.this.refreshTicketStyle();
                    BidAskChinaTicketForQuoteFM.this.setKeyboardVisible(true);
                    BidAskChinaTicketForQuoteFM.this.keyboardWindow.showAtLocation(BidAskChinaTicketForQuoteFM.this.fragment.getView(), Gravity.BOTTOM, 0, 0);
                }
            }
        });
        // All price and quote controls are made visible here. hideRtQuoteButtons at the end of the
        // method hides them again outside ASHG.
        this.rtQuoteButton.setVisibility(View.VISIBLE);
        this.pricePlusButton.setVisibility(View.VISIBLE);
        this.priceMinusButton.setVisibility(View.VISIBLE);
        this.qtyPlusButton.setVisibility(View.VISIBLE);
        this.qtyMinusButton.setVisibility(View.VISIBLE);
        this.currencyView.setVisibility(View.VISIBLE);
        this.lotView.setVisibility(View.VISIBLE);
        final View stockNameRow = this.rootView.findViewById(R.id.StockName_row);
        // Normal mode hides the stock name row and instead adds 25 px of top padding to the price
        // row.
        if (this.sourceMode.equals(BidAskChinaTicketForQuoteFM.SRC_NORMAL)) {
            stockNameRow.setVisibility(View.GONE);
            final View stockPriceRow = this.rootView.findViewById(R.id.stockPrice_row);
            stockPriceRow.setPadding(stockPriceRow.getPaddingLeft(), 25, stockPriceRow.getPaddingRight(), stockPriceRow.getPaddingBottom());
        }
        else {
            stockNameRow.setVisibility(View.VISIBLE);
        }
        if (this.sourceMode.equals(BidAskChinaTicketForQuoteFM.SRC_ACCOUNT_SELECT) || this.sourceMode.equals(BidAskChinaTicketForQuoteFM.SRC_LIQUIDATE_ALT)) {
            CharSequence titleMessage;
            if (this.bidAskSide.equals("B")) {
                titleMessage = this.resources.getText(R.string.OrdTicket_Bid);
            }
            else {
                titleMessage = this.resources.getText(R.string.portfolio_liquidate).toString().trim();
            }
            this.titleView.setText(titleMessage);
        }
        final View orderTypeRowConfirm = this.rootView.findViewById(R.id.OrderType_Row1);
        orderTypeRowConfirm.setVisibility(View.GONE);
        this.orderTypeLandView.setVisibility(View.GONE);
        final View orderTypeSelectRow = this.rootView.findViewById(R.id.TableRow_OrdType);
        // Confirm mode shows the fixed order type from queueType in place of the selector.
        // Liquidation modes show it in the landscape label, and other modes show the selector.
        if (this.sourceMode.equals(BidAskChinaTicketForQuoteFM.SRC_CONFIRM)) {
            orderTypeRowConfirm.setVisibility(View.VISIBLE);
            orderTypeSelectRow.setVisibility(View.GONE);
            final TextView orderTypeValueView = (TextView)this.rootView.findViewById(R.id.TextView_OrderTypeValue);
            final OrderTypeStruct orderTypeStruct = OrderTypeStruct.getOrderTypeStruct(this.queueType, this.fragment.getActivity());
            orderTypeValueView.setText(orderTypeStruct.getOrderTypeStringId());
        }
        else if (!this.sourceMode.equals(BidAskChinaTicketForQuoteFM.SRC_LIQUIDATE) && !this.sourceMode.equals(BidAskChinaTicketForQuoteFM.SRC_LIQUIDATE_ALT)) {
            orderTypeSelectRow.setVisibility(View.VISIBLE);
        }
        else {
            this.rtQuoteButton.setVisibility(View.GONE);
            this.orderTypeLandView.setVisibility(View.VISIBLE);
            final OrderTypeStruct orderTypeStruct = OrderTypeStruct.getOrderTypeStruct(this.queueType, this.fragment.getActivity());
            this.orderTypeLandView.setText(orderTypeStruct.getOrderTypeStringId());
        }
        this.rtQuoteButton.setVisibility(View.VISIBLE);
        // Sets the quote button text from the A-share type and reselects the focused field's text.
        this.updateQuoteLinkText();
        this.hideRtQuoteButtons();
    }
    
    /**
     * Opens the real-time quote activity with the displayed code and name, the auction flag and
     * the exchange. It then recomputes keyboardTopOffset from the anchor view's current position.
     */
    protected void openRtQuote() {
        final Bundle args = new Bundle();
        args.putString("STOCK_CODE", this.stockCodeView.getText().toString());
        args.putString("STOCK_NAME", this.stockNameView.getText().toString());
        args.putBoolean("IS_AUCTION", this.isAuctionMode());
        args.putString("EXCHANGE_CODE", this.exchangeCode);
        final Intent intent = new Intent();
        intent.putExtras(args);
        intent.setClass(this.fragment.getActivity(), RTQuoteActivityForFM.class);
        this.fragment.getActivity().startActivity(intent);
        this.computeKeyboardOffset();
    }
    
    /**
     * Resets every intent-driven field, using defaults for missing keys, then builds the views
     * through initConfig and the keypad through initKeyboard, in that order. It assumes the intent
     * carries extras.
     */
    public void readIntentExtras(final Intent intent) {
        final Bundle extras = intent.getExtras();
        if (extras.containsKey("BID_ASK")) {
            this.bidAskSide = extras.getString("BID_ASK");
        }
        else {
            this.bidAskSide = "B";
        }
        if (extras.containsKey("STOCK_CODE")) {
            this.stockCode = extras.getString("STOCK_CODE");
        }
        else {
            this.stockCode = "";
        }
        if (extras.containsKey("IS_QUOTE_DUAL") && extras.getString("IS_QUOTE_DUAL").equals("Y")) {
            this.isQuoteDual = true;
        }
        else {
            this.isQuoteDual = false;
        }
        if (extras.containsKey("GTD")) {
            this.goodTillDate = extras.getString("GTD");
        }
        else {
            this.goodTillDate = "";
        }
        if (extras.containsKey("QTY")) {
            this.initialQty = extras.getLong("QTY");
        }
        else {
            this.initialQty = 0L;
        }
        // lastQty and lastPrice keep the opening values so a modify can tell whether anything
        // changed.
        this.lastQty = this.initialQty;
        if (extras.containsKey("SET_NOMINAL_PRICE")) {
            this.setNominalPrice = extras.getBoolean("SET_NOMINAL_PRICE");
        }
        else {
            this.setNominalPrice = false;
        }
        if (extras.containsKey("NEWS_CONTENT")) {
            this.newsContent = extras.getBoolean("NEWS_CONTENT");
        }
        else {
            this.newsContent = false;
        }
        this.nominalPrice = 0.0;
        // PRICE is read only without SET_NOMINAL_PRICE, so when both extras are present lastPrice
        // is 0.0.
        if (!this.setNominalPrice && extras.containsKey("PRICE")) {
            this.nominalPrice = extras.getDouble("PRICE");
        }
        this.lastPrice = this.nominalPrice;
        if (extras.containsKey("ALLOW_ACTION")) {
            this.allowAction = extras.getString("ALLOW_ACTION");
        }
        else {
            this.allowAction = "R";
        }
        if (extras.containsKey("QUEUE_TYPE")) {
            this.queueType = extras.getString("QUEUE_TYPE");
        }
        else {
            this.queueType = "";
        }
        if (extras.containsKey("ORDER_ACTION")) {
            this.orderAction = extras.getString("ORDER_ACTION");
        }
        else {
            this.orderAction = "N";
        }
        if (extras.containsKey("REF_NO")) {
            this.refNo = extras.getString("REF_NO");
        }
        else {
            this.refNo = "";
        }
        if (extras.containsKey("SRC")) {
            this.sourceMode = extras.getString("SRC");
        }
        else {
            this.sourceMode = BidAskChinaTicketForQuoteFM.SRC_NORMAL;
        }
        // The dtdc state is reset on each read, so a ticket reopened without DTDC_STOCK hides the
        // button and starts on the quoted stock.
        this.dtdcStockCode = "";
        this.dtdcMode = false;
        if (extras.containsKey("DTDC_STOCK")) {
            this.dtdcStockCode = extras.getString("DTDC_STOCK");
        }
        this.initConfig();
        this.initKeyboard();
    }
    
    @Override
    public void refreshView() {
    }
    
    /**
     * Sends a modify of refNo with the current price and quantity, using the session id captured
     * in initConfig, and records it the same way as a new order. The reply comes back through
     * processMessage.
     */
    protected void submitModifyOrder() {
        final ModifyOrderRequest order = new ModifyOrderRequest();
        order.setSessionId(this.sessionId);
        order.setOrigOrderId(this.refNo);
        order.setPrice(this.getPrice());
        order.setQty(this.getQty());
        order.setConsiderationWarning("Y");
        synchronized (this.orderLock) {
            TradeConnection.sendMessage(order);
            this.pendingOrders.put(order.getMsgRef(), order);
        }
    }

    /**
     * The modify reply: "-100" leads to the consideration dialog, success closes the ticket with a
     * toast, anything else shows the failure alert.
     */
    private void handleModifyOrderResult(final ModifyOrderResponse response) {
        MsgBase order;
        synchronized (this.orderLock) {
            order = this.pendingOrders.remove(response.getMsgRef());
        }
        this.dismissProgress();
        final Resources resources = this.rootView.getResources();
        if (response.getReturnCode().equals("-100")) {
            this.checkConsideration(response.getExRate(), response.getConsiderationAmount(), order);
        } else if (MessageRegistry.checkSuccess(response)) {
            this.dismissTicket();
            Toast.makeText(MQS.appContext, resources.getText(R.string.modOrd_change_success), Toast.LENGTH_LONG).show();
        } else {
            String errorDescription = response.getReturnMsg();
            if (errorDescription == null || errorDescription.equals("")) {
                errorDescription = ReturnCodeMessages.resolveMessage(response.getMsgType(), response.getReturnCode(), resources, response.getReturnMsg());
            }
            AlertDialogHelper.showMessageWithCallback(this.rootView.getContext(), resources.getText(R.string.modOrd_change_fail).toString(), resources.getText(R.string.confirm), errorDescription, errorDescription, this, "onAlertConfirm");
            this.setBidAskEnabled(true);
        }
    }
    
    public void setBidAskEnabled(final boolean enabled) {
        this.bidAskButton.setEnabled(enabled);
    }
    
    /**
     * Quote updates from the subscription. Only the first item is used, and stockLoadFromRecent
     * decides whether it fills stockInfo or recentStockInfo.
     */
    @Override
    public void updateQuotes(final ArrayList<QuoteItem2> itemList) {
        if (itemList.size() > 0) {
            final boolean stockLoadedFromRecent = this.stockLoadFromRecent;
            final QuoteItem2 item = itemList.get(0);
            if (!stockLoadedFromRecent) {
                this.applyStockInfo(item);
            }
            else {
                this.applyRecentStock(item);
            }
        }
    }
    
    /**
     * Price pushes from the host are applied only while the ticket is showing and no confirm is
     * pending.
     */
    public void onPriceUpdated(final double newNominalPrice) {
        if (this.ticketPopup != null && this.ticketPopup.isShowing() && !this.confirmPending) {
            this.applyNominalPrice(newNominalPrice);
        }
    }
    
    public void setPriceUpdatesEnabled(final boolean enabled) {
        this.priceUpdatesEnabled = enabled;
    }
    
    /**
     * A negative price leaves the field and its buttons as they are and only refreshes the quote
     * label. In auction mode, the price is blanked and the price field and step buttons disabled;
     * otherwise they are re-enabled with the new price.
     */
    public void applyNominalPrice(final double newNominalPrice) {
        if (newNominalPrice >= 0.0) {
            boolean isEnabled;
            if (this.isAuctionMode()) {
                this.priceEdit.setText("");
                isEnabled = false;
            }
            else {
                this.priceEdit.setText(Util.formatPlainThreeDecimals(newNominalPrice));
                isEnabled = true;
            }
            this.priceEdit.setEnabled(isEnabled);
            this.pricePlusButton.setEnabled(isEnabled);
            this.priceMinusButton.setEnabled(isEnabled);
        }
        this.updateQuoteLinkText();
    }
    
    /**
     * Distance from the screen bottom up to the anchor. With heightPixels 1920 and the title's top
     * at 1200, it is 720. The price anchor is taken 20 px higher, giving 740 for a field at 1200.
     */
    public void computeKeyboardOffset() {
        final int[] location = new int[2];
        if (this.anchorOnTitle) {
            this.titleView.getLocationOnScreen(location);
        }
        else {
            this.priceEdit.getLocationOnScreen(location);
            location[1] -= 20;
        }
        final int totalTopY = location[1];
        final DisplayMetrics outMetrics = new DisplayMetrics();
        this.fragment.getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        BidAskChinaTicketForQuoteFM.keyboardTopOffset = outMetrics.heightPixels - totalTopY;
    }
    
    /**
     * Stores the host activity and both popups, and makes the ticket content rootView, which
     * initConfig searches. openTicket calls it before readIntentExtras.
     */
    public void bindPopupWindows(final Activity activity, final PopupWindow ticketWindow, final PopupWindow keyboardWindow) {
        this.hostActivity = activity;
        this.ticketPopupWindow = ticketWindow;
        this.keyboardWindow = keyboardWindow;
        this.rootView = ticketWindow.getContentView();
    }
    
    /**
     * Builds and shows the confirmation dialog from the current fields. New orders use the
     * orderconfirm layout without its reference row, and modifies use modify_order_confirm.
     */
    public void showOrderConfirm(final String[] orderCharge) {
        this.dismissProgress();
        if (this.confirmDialog != null && this.confirmDialog.isShowing()) {
            return;
        }
        final Context context = this.fragment.getActivity();
        final LayoutInflater factory = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final double price = this.getPrice();
        final int qty = this.getQty();
        final String currency = this.stockInfo.getCurrency();
        // The displayed amount is quantity times price, for example 2000 at 3.5 gives 7000, with
        // no exchange rate or charges applied.
        final double amount = qty * price;
        View dialogView;
        if (this.orderAction.equals("N")) {
            dialogView = factory.inflate(R.layout.orderconfirm, (ViewGroup)this.rootView.findViewById(R.id.ConfirmView_Layout_Root));
            dialogView.findViewById(R.id.tr_refval).setVisibility(View.GONE);
        }
        else {
            dialogView = factory.inflate(R.layout.modify_order_confirm, (ViewGroup)this.rootView.findViewById(R.id.ConfirmView_Layout_Root));
        }
        if (this.bidAskSide.equals("B")) {
            dialogView.setBackgroundResource(R.drawable.bidconfirmbg);
            this.isBuyModify = true;
        }
        else if (this.bidAskSide.equals("A")) {
            dialogView.setBackgroundResource(R.drawable.askconfirmbg);
            this.isBuyModify = false;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);
        this.confirmDialog = builder.create();
        if (this.orderAction.equals("N")) {
            this.confirmDialog.setTitle(this.rootView.getResources().getText(R.string.order_confirm));
        }
        else if (this.isBuyModify) {
            this.confirmDialog.setTitle(this.rootView.getResources().getText(R.string.dialog_modify_buy_title));
        }
        else {
            this.confirmDialog.setTitle(this.rootView.getResources().getText(R.string.dialog_modify_sell_title));
        }
        // Outside confirm and liquidate modes, the first good-till entry after sorting replaces
        // goodTillDate. A value of eight or more characters is rearranged as characters 6 onward,
        // then 4 to 6, then 0 to 4, joined by slashes.
        if (!this.sourceMode.equals(BidAskChinaTicketForQuoteFM.SRC_CONFIRM) && !this.sourceMode.equals(BidAskChinaTicketForQuoteFM.SRC_LIQUIDATE)) {
            String[] goodTillDateArray = this.splitGoodTillDates(ServerSession.sessionParams.get("goodTillDates"));
            if (goodTillDateArray == null) {
                goodTillDateArray = new String[] { "" };
            }
            if ((this.goodTillDate = goodTillDateArray[0]).length() >= 8) {
                this.goodTillDate = new String(this.goodTillDate.substring(6) + "/" + this.goodTillDate.substring(4, 6) + "/" + this.goodTillDate.substring(0, 4));
            }
        }
        // The pattern groups thousands and keeps three decimals, so 1234.5 prints as 1,234.500.
        final String nominalPriceStr = new DecimalFormat("#,###,##0.000").format(price);
        final boolean isAuction = this.isAuctionMode();
        if (this.orderAction.equals("M")) {
            final TextView refNoView = (TextView)dialogView.findViewById(R.id.Ref_num);
            refNoView.setText(this.refNo);
            final TextView ordType = (TextView)dialogView.findViewById(R.id.Action_Val);
            final OrderTypeStruct orderTypeStruct = OrderTypeStruct.getOrderTypeStruct(this.queueType, this.fragment.getActivity());
            ordType.setText(orderTypeStruct.getOrderTypeStringId());
            final TextView stockCodeValTextView = (TextView)dialogView.findViewById(R.id.StockCode_Val);
            String stockCodeValStr;
            if (this.stockCodeView.getText() != null && !this.stockCodeView.getText().toString().equals("")) {
                stockCodeValStr = this.stockCodeView.getText().toString();
            }
            else {
                stockCodeValStr = this.stockInfo.getStockCode();
            }
            stockCodeValTextView.setText(stockCodeValStr);
            dialogView.findViewById(R.id.tr_stockName).setVisibility(View.VISIBLE);
            final TextView stockNameTextView = (TextView)dialogView.findViewById(R.id.StockName_Val);
            stockNameTextView.setLayoutParams(new TableRow.LayoutParams(MQS.screenWidth * 1 / 2, ViewGroup.LayoutParams.WRAP_CONTENT));
            String stockNameStr;
            if (this.stockInfo.getStockName() == null) {
                stockNameStr = this.stockNameView.getText().toString();
            }
            else {
                stockNameStr = this.stockInfo.getStockName();
            }
            stockNameTextView.setText(stockNameStr);
            String priceText;
            final TextView modPriceTextView = (TextView)dialogView.findViewById(R.id.Price_Val);
            // For modifies of auction or type-A orders, the price shows as a dash, and the
            // ticket's price field is cleared and disabled.
            if (!isAuction && !orderTypeStruct.getOrderTypeCode().equals("A")) {
                priceText = Util.formatCurrency(this.stockInfo.getCurrency()) + " " + nominalPriceStr;
                modPriceTextView.setText(priceText);
            }
            else {
                priceText = Util.formatCurrency(this.stockInfo.getCurrency()) + " - ";
                modPriceTextView.setText(priceText);
                this.priceEdit.setText("");
                this.priceEdit.setEnabled(false);
            }
        }
        else {
            final TextView accIdTextView = (TextView)dialogView.findViewById(R.id.AccNo_Val);
            // The account shown follows the same rule as submitNewOrder, so the dialog matches the
            // account that will be sent.
            final String accountNo = (this.sourceMode != null && this.sourceMode.equals(BidAskChinaTicketForQuoteFM.SRC_ACCOUNT_SELECT)) ? (Util.isNullOrEmpty(this.accountOverride) ? ServerSession.selectedAccount : this.accountOverride) : this.accountIdView.getText().toString();
            accIdTextView.setText((accountNo + "        "));
            final TextView ordTypeTextView = (TextView)dialogView.findViewById(R.id.Action_Val);
            ordTypeTextView.setText(R.string.order_type_L);
            final TextView bidAskTextview = (TextView)dialogView.findViewById(R.id.BidAsk_Val);
            if (this.bidAskSide.equals("B")) {
                bidAskTextview.setText(this.rootView.getResources().getText(R.string.OrdTicket_Bid));
                ((TextView)dialogView.findViewById(R.id.tv_totalAmt_label)).setText(this.rootView.getResources().getString(R.string.OrdTicket_Amount_B));
            }
            else if (this.bidAskSide.equals("A")) {
                bidAskTextview.setText(this.rootView.getResources().getText(R.string.OrdTicket_Ask));
                ((TextView)dialogView.findViewById(R.id.tv_totalAmt_label)).setText(this.rootView.getResources().getString(R.string.OrdTicket_Amount_S));
            }
            final TextView stockCodeValTextView = (TextView)dialogView.findViewById(R.id.StockCode_Val);
            String stockCodeValStr;
            // A code that is blank once spaces are removed falls back to the raw stockCode.
            if (this.stockCodeView.getText() != null && !this.stockCodeView.getText().toString().replace(" ", "").equals("")) {
                stockCodeValStr = this.stockCodeView.getText().toString();
            }
            else {
                stockCodeValStr = this.stockCode;
            }
            stockCodeValTextView.setText(stockCodeValStr);
            dialogView.findViewById(R.id.tr_stockName).setVisibility(View.VISIBLE);
            final TextView stockNameTextView = (TextView)dialogView.findViewById(R.id.StockName_Val);
            stockNameTextView.setLayoutParams(new TableRow.LayoutParams(MQS.screenWidth * 1 / 2, ViewGroup.LayoutParams.WRAP_CONTENT));
            stockNameTextView.setText(this.stockNameView.getText());
            dialogView.findViewById(R.id.tr_stockName).setVisibility(View.VISIBLE);
            final TextView modPriceTextView = (TextView)dialogView.findViewById(R.id.Price_Val);
            String priceText;
            if (isAuction) {
                priceText = Util.formatCurrency(this.stockInfo.getCurrency()) + " - ";
            }
            else {
                priceText = Util.formatCurrency(this.stockInfo.getCurrency()) + " " + nominalPriceStr;
            }
            modPriceTextView.setText(priceText);
            final TextView goodTillDateView = (TextView)dialogView.findViewById(R.id.Goodtilldate);
            goodTillDateView.setText(this.goodTillDate);
            final TextView amountValue = (TextView)dialogView.findViewById(R.id.Amount_Val);
            amountValue.setText((Util.formatCurrency(currency) + " " + Util.formatPrice(amount)));
        }
        final TextView qtyTextView = (TextView)dialogView.findViewById(R.id.Qty_Val);
        qtyTextView.setText(Util.formatIntText(qty));
        final TextView exchangeCodeTextView = (TextView)dialogView.findViewById(R.id.exchange_code);
        exchangeCodeTextView.setText(Util.getExchangeName(this.exchangeCode, context));
        // For new orders, confirming submits and disables the bid/ask button until a reply
        // arrives. For modifies, an unchanged price and quantity only shows a toast. A changed
        // modify is handed to submitModifyOrder.
        this.confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, this.rootView.getResources().getText(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (BidAskChinaTicketForQuoteFM.this.orderAction.equals("N")) {
                    BidAskChinaTicketForQuoteFM.this.showProgress(BidAskChinaTicketForQuoteFM.this.fragment.getActivity());
                    BidAskChinaTicketForQuoteFM.this.dtdcConfirmFlag = "0";
                    BidAskChinaTicketForQuoteFM.this.submitNewOrder();
                    BidAskChinaTicketForQuoteFM.this.setBidAskEnabled(false);
                }
                else if (!BidAskChinaTicketForQuoteFM.this.hasPriceOrQtyChanged()) {
                    BidAskChinaTicketForQuoteFM.this.showToast(BidAskChinaTicketForQuoteFM.this.resources.getText(R.string.modOrd_no_change).toString());
                }
                else {
                    BidAskChinaTicketForQuoteFM.this.showProgress(BidAskChinaTicketForQuoteFM.this.fragment.getActivity());
                    BidAskChinaTicketForQuoteFM.this.submitModifyOrder();
                    BidAskChinaTicketForQuoteFM.this.setBidAskEnabled(false);
                }
                // Both buttons release confirmPending and price updates, which confirmOrder and
                // the bid/ask button had held.
                BidAskChinaTicketForQuoteFM.this.confirmPending = false;
                BidAskChinaTicketForQuoteFM.this.setPriceUpdatesEnabled(true);
            }
        });
        this.confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.rootView.getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                BidAskChinaTicketForQuoteFM.this.confirmPending = false;
                BidAskChinaTicketForQuoteFM.this.setPriceUpdatesEnabled(true);
            }
        });
        // The dialog is not cancelable, so the user has to press one of the buttons, and the
        // buttons are what clear confirmPending.
        this.confirmDialog.setCancelable(false);
        this.confirmDialog.show();
    }
    
    /**
     * Entry point for the host. It reads source mode, exchange and account, creates the ticket
     * popup unless one is showing, sizes it for the mode and picks the keypad popup. It then
     * either only updates side and price on a showing market ticket, or binds and reloads
     * everything from the intent, and shows the popup if it is hidden.
     */
    public void openTicket(final Intent intent, final Activity activity) {
        final Bundle extras = intent.getExtras();
        final boolean isFromMarket = extras.containsKey("IS_QUOTE");
        String requestedSource;
        if (extras.containsKey("SRC")) {
            requestedSource = extras.getString("SRC");
        }
        else {
            requestedSource = BidAskChinaTicketForQuoteFM.SRC_NORMAL;
        }
        if (extras.containsKey("EXCHANGE_CODE")) {
            this.exchangeCode = extras.getString("EXCHANGE_CODE");
        }
        else {
            this.exchangeCode = "ASHG";
        }
        if (extras.containsKey("ACCOUNT")) {
            this.accountOverride = extras.getString("ACCOUNT");
        }
        else {
            this.accountOverride = null;
        }
        final Display display = activity.getWindowManager().getDefaultDisplay();
        boolean initialOpen;
        // A showing ticket is reused, so the call only reloads its content.
        if (this.ticketPopup != null && this.ticketPopup.isShowing()) {
            initialOpen = false;
        }
        else {
            // With the landscape page open it inflates the "_land" ticket layout.
            if (MQS.isLandscapeOpen) {
                this.ticketPopup = new PopupWindow(activity.getLayoutInflater().inflate(R.layout.order_china_ticket_quote_land, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            else {
                this.ticketPopup = new PopupWindow(activity.getLayoutInflater().inflate(R.layout.order_china_ticket_quote, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            initialOpen = true;
        }
        this.hideRtQuoteButtons();
        if (requestedSource.equals(BidAskChinaTicketForQuoteFM.SRC_NORMAL) || requestedSource.equals(BidAskChinaTicketForQuoteFM.SRC_CONFIRM)) {
            // Normal and confirm modes wrap their content on screens taller than 600 px and
            // use half the height otherwise. Liquidation modes use 52 percent: 1280 px gives (int)
            // 665.6 = 665.
            if (display.getHeight() > 600) {
                this.ticketPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            else {
                this.ticketPopup.setHeight(display.getHeight() / 2);
            }
        }
        else if (requestedSource.equals(BidAskChinaTicketForQuoteFM.SRC_LIQUIDATE_ALT) || requestedSource.equals(BidAskChinaTicketForQuoteFM.SRC_LIQUIDATE)) {
            this.ticketPopup.setHeight((int)(display.getHeight() * 0.52));
        }
        else {
            // Any other source mode, such as account select, wraps its content.
            this.ticketPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (!requestedSource.equals(BidAskChinaTicketForQuoteFM.SRC_LIQUIDATE_ALT) && !requestedSource.equals(BidAskChinaTicketForQuoteFM.SRC_LIQUIDATE)) {
            if (this.keyboardPopup == null) {
                this.keyboardPopup = new PopupWindow(activity.getLayoutInflater().inflate(R.layout.keyboard2, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            this.keyboardWindow = this.keyboardPopup;
        }
        else {
            if (this.keyboardLandPopup == null) {
                this.keyboardLandPopup = new PopupWindow(activity.getLayoutInflater().inflate(R.layout.keyboard2_land, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            this.keyboardWindow = this.keyboardLandPopup;
        }
        // Measuring now lets getKeyboardHeight return a real height before the keypad is first
        // shown.
        this.keyboardWindow.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // The short path needs an earlier market open, a market call now and a ticket that is
        // already showing. Every other call rebuilds the ticket from the intent, which also
        // registers the message listeners again.
        if (this.popupOpened && isFromMarket && !initialOpen) {
            final Bundle quoteExtras = intent.getExtras();
            this.setBidAsk(quoteExtras.getString("BID_ASK"));
            this.applyNominalPrice(quoteExtras.getDouble("PRICE"));
        }
        else {
            this.popupOpened = isFromMarket;
            this.bindPopupWindows(activity, this.ticketPopup, this.keyboardWindow);
            this.readIntentExtras(intent);
        }
        if (!this.ticketPopup.isShowing()) {
            final Bundle focusExtras = intent.getExtras();
            // Focusability comes from ISFOCUS and defaults to false.
            final boolean isFocusable = focusExtras.containsKey("ISFOCUS") ? focusExtras.getBoolean("ISFOCUS") : false;
            this.ticketPopup.setFocusable(isFocusable);
            this.ticketPopup.setAnimationStyle(R.style.AnimationPopupWindow);
            this.ticketPopup.showAtLocation(this.fragment.getView(), Gravity.BOTTOM, 0, 0);
        }
    }
    
    /**
     * Creates a new, non-cancelable progress dialog on each call, replacing the reference to any
     * earlier one.
     */
    public void showProgress(final Context context) {
        (this.progressDialog = new ProgressDialog(context)).setCancelable(false);
        this.progressDialog.setMessage(this.fragment.getActivity().getResources().getString(R.string.loading));
        this.progressDialog.show();
    }
    
    /**
     * Entry point for string replies. It may run off the UI thread, so it only queues the reply
     * and signals tradeHandler, which handles it on the thread that built the ticket.
     */
    @Override
    public void handleTradeResponse(final ApiResponse rsp) {
        AppLogger.debug("BidAskTicketForQuote", "handleTradeResponse is called");
        BidAskChinaTicketForQuoteFM.tradeResponseQueue.push(rsp);
        this.tradeHandler.sendMessage(this.tradeHandler.obtainMessage());
    }
    
    /**
     * Switches side only when the new side differs, updating the backgrounds, title and button.
     * Any other value changes nothing except reapplying the confirm label and button height.
     */
    public void setBidAsk(final String side) {
        this.rootView.getResources();
        if ("A".equals(side)) {
            if (this.bidAskSide.equals("B")) {
                this.bidAskSide = "A";
                this.ticketLayout.setBackgroundResource(R.drawable.bgtrade_ask2);
                this.titleLayout.setBackgroundResource(R.drawable.askheaderbg);
                this.titleView.setText(R.string.OrdTicket_Ask);
                this.bidAskButton.setBackgroundResource(R.drawable.askbutton);
                this.bidAskButton.setText(R.string.OrdTicket_Ask);
            }
        }
        else if ("B".equals(side)) {
            if (this.bidAskSide.equals("A")) {
                this.bidAskSide = "B";
                this.ticketLayout.setBackgroundResource(R.drawable.bgtrade_buy2);
                this.titleLayout.setBackgroundResource(R.drawable.bidheaderbg);
                this.titleView.setText(R.string.OrdTicket_Bid);
                this.bidAskButton.setBackgroundResource(R.drawable.bidbutton);
                this.bidAskButton.setText(R.string.OrdTicket_Bid);
            }
        }
        if (this.sourceMode.equals(BidAskChinaTicketForQuoteFM.SRC_CONFIRM)) {
            this.bidAskButton.setText(R.string.confirm);
        }
        this.bidAskButton.invalidate();
        this.bidAskButton.setHeight(this.defaultRowHeight);
        this.bidAskButton.invalidate();
    }
    
    /**
     * Parses a modify reply, shows the outcome, and returns true only for "RTN00000". The literal
     * "RTN00001" keeps that code. A key-value reply takes returnCode together with refNum, or else
     * errorCode. Any other text is split into the code and an optional reference.
     */
    public boolean handleModifyResult(final String response) {
        final Resources r = this.rootView.getResources();
        AppLogger.error("updateModifyOrder  msg --- ", response);
        this.returnCode = "RTN00001";
        this.pendingModifyId = -1;
        String refNumVal = this.refNo;
        boolean success = true;
        String message = "";
        String errorMsg = "";
        if (!response.equals("RTN00001")) {
            if (Util.isKeyValueResponse(response)) {
                final Map map = Util.parseResponseMap(response);
                if (map.containsKey("returnCode")) {
                    // A returnCode without refNum is treated as "RTN00002", and so is a map with
                    // neither key.
                    if (map.containsKey("refNum")) {
                        this.returnCode = (String)map.get("returnCode");
                        refNumVal = (String)map.get("refNum");
                    }
                    else {
                        this.returnCode = "RTN00002";
                    }
                }
                else if (map.containsKey("errorCode")) {
                    this.returnCode = (String)map.get("errorCode");
                }
                else {
                    this.returnCode = "RTN00002";
                }
                if (map.containsKey("errorMessage")) {
                    errorMsg = (String)map.get("errorMessage");
                }
            }
            else {
                // A one-part split gives only the code; two or more parts give the code and a
                // reference, ignoring any further parts.
                final String[] returnCodeValues = Util.splitResponse(response);
                if (returnCodeValues.length == 1) {
                    this.returnCode = returnCodeValues[0];
                }
                else {
                    this.returnCode = returnCodeValues[0];
                    refNumVal = returnCodeValues[1];
                }
            }
        }
        if (this.returnCode.equals("RTN00003")) {
            // RESULT_CANCELED is reported only for "RTN00003". Every other code reports RESULT_OK.
            this.fragment.getActivity().setResult(Activity.RESULT_CANCELED);
        }
        else {
            this.fragment.getActivity().setResult(Activity.RESULT_OK);
        }
        String title;
        // Only "RTN00000" counts as success. It closes the ticket and notifies a dual-quote host.
        if (this.returnCode.equals("RTN00000")) {
            title = r.getText(R.string.modOrd_change_success).toString();
            this.dismissTicket();
            if (this.isQuoteDual) {
                this.hostActivity.sendBroadcast(new Intent("isQuoteDual"));
                this.isQuoteDual = false;
            }
        }
        else {
            title = r.getText(R.string.modOrd_change_fail).toString();
            AppLogger.error("errorMsg", response);
            // A failed decode keeps the raw errorMessage, and an empty one is replaced by
            // RtnMessages' text for the code.
            try {
                errorMsg = Util.decodeMessage(errorMsg);
            }
            catch (Exception ex) {}
            if (errorMsg == null || errorMsg.equals("")) {
                errorMsg = RtnMessages.getMessage(this.returnCode, r);
            }
            message = Util.formatMessage(errorMsg) + "\n";
            success = false;
        }
        // The reference line is added only on success, taking refNum from the reply, or refNo when
        // the reply gave none.
        if (refNumVal != null && this.returnCode.equals("RTN00000")) {
            message = message + r.getText(R.string.OrdTicket_RefNo) + ": " + refNumVal;
        }
        this.rootView.getContext();
        Context alertContext;
        // When anchored on the title, the alert is built on hostActivity and that activity's
        // transition is overridden. Otherwise the alert uses the popup's context.
        if (this.anchorOnTitle) {
            alertContext = this.hostActivity;
            this.hostActivity.overridePendingTransition(R.anim.push_down_out, R.anim.push_down_out);
        }
        else {
            alertContext = this.rootView.getContext();
        }
        AlertDialog.Builder builder;
        if (this.anchorOnTitle && BidAskChinaTicketForQuoteFM.finishAfterDual) {
            builder = new AlertDialog.Builder(this.fragment.getActivity());
        }
        else {
            builder = new AlertDialog.Builder(alertContext);
        }
        // For "RTN00003" the alert has no title and its button logs out.
        if (this.returnCode.equals("RTN00003")) {
            builder.setMessage(R.string.RTN00003).setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    LogoutDialogs.finishLogout();
                }
            });
        }
        else {
            builder.setTitle(title);
            // On success, this button asks an AShareQuoteFragment host to refresh.
            builder.setMessage(message).setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    if (BidAskChinaTicketForQuoteFM.this.returnCode.equals("RTN00003")) {
                        LogoutDialogs.finishLogout();
                    }
                    else if (BidAskChinaTicketForQuoteFM.this.returnCode.equals("RTN00000")) {
                        final Fragment hostFragment = BidAskChinaTicketForQuoteFM.this.fragment;
                        if (hostFragment instanceof AShareQuoteFragment) {
                            ((AShareQuoteFragment)hostFragment).refreshView();
                        }
                    }
                }
            });
        }
        this.dismissProgress();
        builder.create().show();
        return success;
    }
    
    public void clearQtyTables() {
        if (this.buyTable.getChildCount() > 0) {
            this.buyTable.removeAllViews();
        }
        if (this.sellTable.getChildCount() > 0) {
            this.sellTable.removeAllViews();
        }
    }
    
    /**
     * Parses a new-order reply in the same formats as handleModifyResult, plus extra keys for a
     * stock transfer. "RTN00221" asks the user to confirm a transfer and then resubmits; any other
     * code shows a result alert. It returns true only for "RTN00000".
     */
    public boolean handleOrderResult(final String msg) {
        final Resources r = this.rootView.getResources();
        this.pendingNewOrderId = -1;
        this.returnCode = "RTN00001";
        boolean success = true;
        boolean result = false;
        String refNumVal;
        String dtdcStockCodeVal;
        String errorMsg;
        if (!msg.equals("RTN00001")) {
            if (Util.isKeyValueResponse(msg)) {
                final Map map = Util.parseResponseMap(msg);
                if (map.containsKey("returnCode")) {
                    if (map.containsKey("refNum")) {
                        this.returnCode = (String)map.get("returnCode");
                        refNumVal = (String)map.get("refNum");
                    }
                    else {
                        this.returnCode = "RTN00002";
                        refNumVal = "";
                    }
                    // The dtdc code and transfer amount are read only from a map that has
                    // returnCode. transferRequest keeps its old value when its key is missing.
                    dtdcStockCodeVal = map.containsKey("dtdcStockCode") ? (String)map.get("dtdcStockCode") : "";
                    if (map.containsKey("transferRequest")) {
                        this.transferRequest = (String)map.get("transferRequest");
                    }
                }
                else {
                    this.returnCode = map.containsKey("errorCode") ? (String)map.get("errorCode") : "RTN00002";
                    refNumVal = "";
                    dtdcStockCodeVal = "";
                }
                if (map.containsKey("errorMessage")) {
                    errorMsg = (String)map.get("errorMessage");
                }
                else {
                    errorMsg = "";
                }
            }
            else {
                // Plain replies with more than two parts are treated as "RTN00002", unlike in the
                // modify parser.
                final String[] returnCodeValues = Util.splitResponse(msg);
                if (returnCodeValues.length == 1) {
                    this.returnCode = returnCodeValues[0];
                    errorMsg = "";
                    refNumVal = "";
                    dtdcStockCodeVal = "";
                }
                else if (returnCodeValues.length == 2) {
                    this.returnCode = returnCodeValues[0];
                    refNumVal = returnCodeValues[1];
                    errorMsg = "";
                    dtdcStockCodeVal = "";
                }
                else {
                    this.returnCode = "RTN00002";
                    errorMsg = "";
                    refNumVal = "";
                    dtdcStockCodeVal = "";
                }
            }
        }
        else {
            errorMsg = "";
            refNumVal = "";
            dtdcStockCodeVal = "";
        }
        // RESULT_CANCELED is used only for "RTN00003". Every other code reports RESULT_OK to the
        // hosting activity.
        if (this.returnCode.equals("RTN00003")) {
            this.fragment.getActivity().setResult(Activity.RESULT_CANCELED);
        }
        else {
            this.fragment.getActivity().setResult(Activity.RESULT_OK);
        }
        if (this.returnCode.equals("RTN00221")) {
            // Trailing zeros are dropped only when there is a dot, followed by a trailing dot.
            // "1500.00" becomes "1500" and "2.50" becomes "2.5", while "100" keeps its zeros.
            final String transferRequestVal = this.transferRequest.contains(".") ? this.transferRequest.replaceAll("0+$", "").replaceAll("[.]$", "") : this.transferRequest;
            // The three placeholder names in the prompt are replaced as literal text. Every slash
            // in the result, including any inside the inserted values, then becomes a space.
            final String dtdcMessage = r.getString(R.string.dtdcagree_prompt_msg).replace("transferRequest", transferRequestVal).replace("dtdcStockCode", dtdcStockCodeVal).replace("stockCode", StockFormatter.padToFiveDigitsStr(this.stockCode)).replaceAll("/", " ");
            final AlertDialog.Builder builder = new AlertDialog.Builder(this.rootView.getContext());
            builder.setTitle(R.string.stock_transfer);
            builder.setMessage(dtdcMessage).setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    // Accepting stores the transfer amount in dtdcConfirmFlag and submits the same
                    // ticket again.
                    BidAskChinaTicketForQuoteFM.this.dtdcConfirmFlag = BidAskChinaTicketForQuoteFM.this.transferRequest;
                    BidAskChinaTicketForQuoteFM.this.showProgress(BidAskChinaTicketForQuoteFM.this.fragment.getActivity());
                    BidAskChinaTicketForQuoteFM.this.submitNewOrder();
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    BidAskChinaTicketForQuoteFM.this.transferRequest = "0";
                }
            });
            this.dismissProgress();
            builder.create().show();
        }
        else {
            this.transferRequest = "0";
            String title;
            String message;
            if (this.returnCode.equals("RTN00000")) {
                title = r.getText(R.string.new_order_success).toString();
                this.dismissTicket();
                if (this.isQuoteDual) {
                    this.hostActivity.sendBroadcast(new Intent("isQuoteDual"));
                    this.isQuoteDual = false;
                }
                message = "";
            }
            else {
                title = r.getText(R.string.new_order_fail).toString();
                AppLogger.error("errorMsg", msg);
                String decodedMsg;
                try {
                    decodedMsg = Util.decodeMessage(errorMsg);
                }
                catch (Exception ex) {
                    decodedMsg = errorMsg;
                }
                // An empty errorMessage falls back to RtnMessages' text for the code. A message
                // that fails to decode is shown raw.
                message = Util.formatMessage((errorMsg == null || errorMsg.equals("")) ? RtnMessages.getMessage(this.returnCode, r) : decodedMsg) + "\n";
                success = false;
            }
            // The reference line is added whenever one was parsed, for success and for failure.
            if (!refNumVal.equals("")) {
                message = message + r.getText(R.string.OrdTicket_RefNo) + ": " + refNumVal;
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(this.rootView.getContext());
            if (this.returnCode.equals("RTN00003")) {
                builder.setMessage(R.string.RTN00003).setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        LogoutDialogs.finishLogout();
                    }
                });
            }
            else {
                builder.setTitle(title);
                builder.setMessage(message).setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        if (BidAskChinaTicketForQuoteFM.this.returnCode.equals("RTN00003")) {
                            LogoutDialogs.finishLogout();
                        }
                        if (BidAskChinaTicketForQuoteFM.this.returnCode.equals("RTN00000")) {
                            // After a success, the button clears the price to "0", closes both
                            // popups and refreshes an AShareQuoteFragment host.
                            BidAskChinaTicketForQuoteFM.this.priceEdit.setText("0");
                            BidAskChinaTicketForQuoteFM.this.keyboardWindow.dismiss();
                            BidAskChinaTicketForQuoteFM.this.ticketPopupWindow.dismiss();
                            if (BidAskChinaTicketForQuoteFM.this.isQuoteDual) {
                                BidAskChinaTicketForQuoteFM.this.hostActivity.sendBroadcast(new Intent("isQuoteDual"));
                                BidAskChinaTicketForQuoteFM.this.isQuoteDual = false;
                            }
                        }
                        if (BidAskChinaTicketForQuoteFM.this.returnCode.equals("RTN00000")) {
                            final Fragment hostFragment = BidAskChinaTicketForQuoteFM.this.fragment;
                            if (hostFragment instanceof AShareQuoteFragment) {
                                ((AShareQuoteFragment)hostFragment).refreshView();
                            }
                        }
                    }
                });
            }
            this.dismissProgress();
            builder.create().show();
            result = success;
        }
        return result;
    }
    
    /**
     * Reads the charge reply into three strings: net charge, net amount and currency, each left
     * empty when absent. Only a key-value reply with returnCode fills them. An errorCode of
     * "RTN00003" shows a logout alert and returns null instead.
     */
    public String[] parseOrderCharge(final String msg) {
        this.pendingChargeId = -1;
        final String[] orderCharge = { "", "", "" };
        AppLogger.error("info", "orderCharge response:" + msg);
        if (!msg.equals("RTN00001") && Util.isKeyValueResponse(msg)) {
            final String errorCode = (String)Util.parseResponseMap(msg).get("errorCode");
            if (errorCode != null && errorCode.equals("RTN00003")) {
                final AlertDialog.Builder builderLogout = new AlertDialog.Builder(this.fragment.getActivity());
                builderLogout.setMessage(RtnMessages.getMessage(errorCode, this.fragment.getActivity().getResources())).setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        LogoutDialogs.finishLogout();
                    }
                });
                builderLogout.create().show();
                return null;
            }
            final Map map = Util.parseResponseMap(msg);
            if (map.containsKey("returnCode")) {
                if (map.containsKey("netCharge")) {
                    orderCharge[0] = (String)map.get("netCharge");
                }
                if (map.containsKey("netAmount")) {
                    orderCharge[1] = (String)map.get("netAmount");
                }
                if (map.containsKey("ccy")) {
                    orderCharge[2] = (String)map.get("ccy");
                }
            }
        }
        return orderCharge;
    }
    
    /**
     * Only a showing ticket is dismissed, and only then are the message registrations and the
     * quote subscription released.
     */
    public void dismissTicket() {
        if (this.ticketPopupWindow != null && this.ticketPopupWindow.isShowing()) {
            this.ticketPopupWindow.dismiss();
            TradeConnection.unregister("newOrder", this);
            TradeConnection.unregister("modOrder", this);
            this.unsubscribe(this.matchedKeys, this.matchedValues);
        }
    }
    
    /**
     * Closes the ticket popup and clears the name and stockInfo, but only when the popup is
     * showing.
     */
    public void clearStockDisplay() {
        if (this.ticketPopup != null && this.ticketPopup.isShowing()) {
            this.ticketPopup.dismiss();
            this.stockNameView.setText("");
            this.stockInfo.clear();
        }
    }
    
    public void dismissProgress() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }
    
    /**
     * Public getters for the pending ids, where -1 means no reply of that kind is awaited.
     */
    public int getModifyPendingId() {
        return this.pendingModifyId;
    }
    
    public int getNewOrderPendingId() {
        return this.pendingNewOrderId;
    }
    
    public int getChargePendingId() {
        return this.pendingChargeId;
    }
    
    /**
     * Messages are ignored while the ticket is hidden. "newOrder" and "modOrder", matched without
     * regard to case, are handled.
     */
    @Override
    public void processMessage(final MsgBase msg) {
        if (!this.ticketPopupWindow.isShowing()) {
            return;
        }
        if (msg.getMsgType().equalsIgnoreCase("newOrder")) {
            this.handleNewOrderResult((NewOrderResponse)msg);
        } else if (msg.getMsgType().equalsIgnoreCase("modOrder")) {
            this.handleModifyOrderResult((ModifyOrderResponse)msg);
        }
    }
    
    /**
     * Starts the confirm step. Actions other than "N" and "M" are ignored. A modify with no change
     * shows a toast and re-enables price updates, which the bid/ask button had turned off.
     */
    public void confirmOrder(final int qty) {
        if (!this.orderAction.equals("N")) {
            if (!this.orderAction.equals("M")) {
                return;
            }
            if (!this.hasPriceOrQtyChanged()) {
                this.showToast(this.resources.getText(R.string.modOrd_no_change).toString());
                this.setPriceUpdatesEnabled(true);
                return;
            }
        }
        this.confirmPending = true;
        this.showOrderConfirm(null);
    }
    
    /**
     * Callback named to AlertDialogHelper by the failure alerts. It re-enables the bid/ask button
     * and logs out when the code is "-3".
     */
    public void onAlertConfirm(final String code) {
        this.bidAskButton.setEnabled(true);
        if (code.equals("-3")) {
            LogoutDialogs.finishLogout();
        }
    }
    
    /**
     * URL-decodes the comma-separated list from the session and sorts it as plain strings, so
     * "b,a" gives a then b. On a decoding error the stack trace is printed and the raw text is
     * split.
     */
    String[] splitGoodTillDates(String goodTillDateStr) {
        try {
            goodTillDateStr = URLDecoder.decode(goodTillDateStr, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final String[] goodTillDates = goodTillDateStr.split(",");
        Arrays.sort(goodTillDates, new Comparator<String>() {
            @Override
            public int compare(final String gtd1, final String gtd2) {
                return gtd1.compareTo(gtd2);
            }
        });
        return goodTillDates;
    }
    
    /**
     * Rebuilds the quantity tab for the selected account, or for clientCode when none is selected.
     * Each buy row sizes an order from a share of purchase power at the current price. Each sell
     * row takes a share of the sellable quantity from the first matching portfolio.
     */
    public void refreshKeyboardQuantities() {
        this.clearQtyTables();
        final QuoteItem2 quote = ServerSession.findQuote(Util.buildQuoteCode("ASHG", this.stockCode));
        final Context ctx = this.fragment.getActivity();
        final String selectedAccount = ServerSession.selectedAccount;
        final Account account = TradeStorage.getAccount(selectedAccount == null ? ServerSession.clientCode : selectedAccount, "ALL");
        this.purchasePowerView.setText(((account == null) ? "HKD ---" : ("HKD " + Util.formatPurchasePower(account.getPurchasePower()))));
        double purchasePower;
        double priceInput;
        int lotSize;
        long sellableQty;
        int adjust;
        double currencyRate;
        if (account != null && quote != null) {
            // Negative purchase power counts as 0, so every buy row then shows 0 shares.
            purchasePower = (account.getPurchasePower() < 0.0) ? 0.0 : account.getPurchasePower();
            priceInput = this.getPrice();
            lotSize = Integer.parseInt(quote.getLotSize());
            sellableQty = 0L;
            for (final Portfolio portfolio : TradeStorage.getPortfolios()) {
                if (account.getAccId().equals(portfolio.getAccId()) && quote.getCode().equals(Util.buildQuoteCode(portfolio.getExchangeId(), portfolio.getSecId()))) {
                    sellableQty = portfolio.getSellableQty();
                    break;
                }
            }
            final String stockCcy = quote.getCurrency();
            // JPY multiplies the divisor of the buy formula by 1000; every other currency uses 1.
            if (stockCcy.equals("JPY")) {
                adjust = 1000;
            }
            else {
                adjust = 1;
            }
            currencyRate = TradeStorage.getExRate(stockCcy);
            this.sellAllView.setText(ctx.getResources().getString(R.string.keyboard_shares, Util.formatLongText(sellableQty)));
        }
        else {
            // Without an account or a cached quote, every input is zero, and the guards below then
            // show "0" shares.
            this.sellAllView.setText(ctx.getResources().getString(R.string.keyboard_shares, "---"));
            adjust = 1;
            currencyRate = 0.0;
            sellableQty = 0L;
            purchasePower = 0.0;
            priceInput = 0.0;
            lotSize = 0;
        }
        final TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final LinearLayout.LayoutParams ratioParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ratioParams.gravity = Gravity.CENTER_VERTICAL;
        final LinearLayout.LayoutParams amountParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        amountParams.gravity = Gravity.CENTER_VERTICAL;
        for (int i = 0; i < this.keyboardRatios.length; ++i) {
            final LinearLayout buyRowLayout = new LinearLayout(ctx);
            final TextView ratioLabel = new TextView(ctx);
            ratioLabel.setTextColor(ctx.getResources().getColor(R.color.white));
            ratioLabel.setTextSize(16.0f);
            if (i == 0) {
                ratioLabel.setText(this.buyAbleLabels[i]);
                buyRowLayout.addView(ratioLabel);
            }
            else {
                ratioLabel.setText(Html.fromHtml("<font><big><big>" + this.buyAbleLabels[i] + "</big></big></font>"));
                buyRowLayout.addView(ratioLabel);
                final TextView unitLabel = new TextView(ctx);
                unitLabel.setTextColor(ctx.getResources().getColor(R.color.white));
                unitLabel.setTextSize(16.0f);
                unitLabel.setText(("\b" + ctx.getString(R.string.buy_able_unit)));
                buyRowLayout.addView(unitLabel, ratioParams);
            }
            final TransTextView amountLabel = new TransTextView(ctx, null);
            amountLabel.setTextColor(ctx.getResources().getColor(R.color.white));
            amountLabel.setTextSize(Util.spToPx(ctx, 16.0f));
            amountLabel.setLocation("right|center_vertical");
            final double estimatedAmount = this.keyboardRatios[i] * purchasePower;
            // Shares are floor(ratio times purchase power, divided by price times lot times adjust
            // times rate) times lot. With purchase power 100000, ratio 0.5, price 10, lot 100 and
            // rate 1, this is floor(50000 / 1000) times 100, or 5000.
            final double shares = Math.floor(estimatedAmount / (priceInput * lotSize * adjust * currencyRate)) * lotSize;
            // A zero price, lot or rate would make the double division meaningless, so those cases
            // show "0".
            final String formattedShares = (priceInput != 0.0 && lotSize != 0 && currencyRate != 0.0) ? Util.formatShares(shares) : "0";
            amountLabel.setText(ctx.getResources().getString(R.string.keyboard_shares, formattedShares));
            buyRowLayout.addView(amountLabel, amountParams);
            buyRowLayout.setPadding(Util.dpToPx(ctx, 12.0f), Util.dpToPx(ctx, 6.0f), Util.dpToPx(ctx, 12.0f), Util.dpToPx(ctx, 4.0f));
            buyRowLayout.setBackground(ctx.getResources().getDrawable(R.drawable.keyboard_qty_mode_bg));
            // Each row captures its own figure, so a tap writes the value shown when the rows were
            // built into the quantity field and closes the keypad.
            buyRowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    BidAskChinaTicketForQuoteFM.this.qtyEdit.setText(formattedShares);
                    BidAskChinaTicketForQuoteFM.this.qtyEdit.setSelection(formattedShares.length());
                    BidAskChinaTicketForQuoteFM.this.dismissKeyboard();
                }
            });
            this.buyTable.addView(buyRowLayout, tableLayoutParams);
            final LinearLayout sellRowLayout = new LinearLayout(ctx);
            final TextView sellRatioLabel = new TextView(ctx);
            sellRatioLabel.setTextColor(ctx.getResources().getColor(R.color.white));
            sellRatioLabel.setTextSize(16.0f);
            if (i == 0) {
                sellRatioLabel.setText(this.sellAbleLabels[i]);
                sellRowLayout.addView(sellRatioLabel);
            }
            else {
                sellRatioLabel.setText(Html.fromHtml("<font><big><big>" + this.sellAbleLabels[i] + "</big></big></font>"));
                sellRowLayout.addView(sellRatioLabel);
                final TextView sellUnitLabel = new TextView(ctx);
                sellUnitLabel.setTextColor(ctx.getResources().getColor(R.color.white));
                sellUnitLabel.setTextSize(16.0f);
                sellUnitLabel.setText(("\b" + ctx.getString(R.string.sell_able_unit)));
                sellRowLayout.addView(sellUnitLabel, ratioParams);
            }
            final TransTextView sellAmountLabel = new TransTextView(ctx, null);
            sellAmountLabel.setTextColor(ctx.getResources().getColor(R.color.white));
            sellAmountLabel.setTextSize(Util.spToPx(ctx, 16.0f));
            sellAmountLabel.setLocation("right|center_vertical");
            // Sell rows round down to whole lots: 1250 sellable at ratio 0.75 with lot 100 gives
            // floor(9.375) times 100, or 900.
            final double sellableShares = Math.floor(sellableQty * this.keyboardRatios[i] / lotSize) * lotSize;
            final String formattedSellShares = (lotSize != 0) ? Util.formatShares(sellableShares) : "0";
            sellAmountLabel.setText(ctx.getResources().getString(R.string.keyboard_shares, formattedSellShares));
            sellRowLayout.addView(sellAmountLabel, amountParams);
            sellRowLayout.setPadding(Util.dpToPx(ctx, 12.0f), Util.dpToPx(ctx, 6.0f), Util.dpToPx(ctx, 12.0f), Util.dpToPx(ctx, 4.0f));
            sellRowLayout.setBackground(ctx.getResources().getDrawable(R.drawable.keyboard_qty_mode_bg));
            sellRowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    BidAskChinaTicketForQuoteFM.this.qtyEdit.setText(formattedSellShares);
                    BidAskChinaTicketForQuoteFM.this.qtyEdit.setSelection(formattedSellShares.length());
                    BidAskChinaTicketForQuoteFM.this.dismissKeyboard();
                }
            });
            this.sellTable.addView(sellRowLayout, tableLayoutParams);
        }
        // Only one of the two tables is shown, chosen by the ticket's side.
        this.toggleKeyboardSections(this.bidAskSide);
    }
    
    public boolean isTicketShowing() {
        if (this.ticketPopup != null) {
            return this.ticketPopup.isShowing();
        }
        return false;
    }
    
    static {
        // Runs once at class initialization. The keypad starts on the digit pad, and the offset is
        // -100 until computeKeyboardOffset runs.
        BidAskChinaTicketForQuoteFM.keyboardTopOffset = -100;
        BidAskChinaTicketForQuoteFM.SRC_NORMAL = "1";
        BidAskChinaTicketForQuoteFM.SRC_CONFIRM = "2";
        BidAskChinaTicketForQuoteFM.SRC_ACCOUNT_SELECT = "3";
        BidAskChinaTicketForQuoteFM.SRC_LIQUIDATE = "5";
        BidAskChinaTicketForQuoteFM.SRC_LIQUIDATE_ALT = "6";
        BidAskChinaTicketForQuoteFM.tradeResponseQueue = new TaskQueue();
        BidAskChinaTicketForQuoteFM.keyboardMode = 0;
    }
    
    // Handles the keys of the on-screen number pad for the price and quantity fields.
    private class DigOnClickListener implements View.OnClickListener
    {
        /**
         * Acts on whichever of the price and quantity fields has focus, looking both up again
         * through rootView on each click. A key pressed with neither field focused does nothing.
         */
        @Override
        public void onClick(final View v) {
            final EditText priceField = (EditText)BidAskChinaTicketForQuoteFM.this.rootView.findViewById(R.id.EditTextPrice);
            final EditText qtyField = (EditText)BidAskChinaTicketForQuoteFM.this.rootView.findViewById(R.id.EditTextQty);
            EditText focusedEditText = null;
            if (priceField.isFocused()) {
                focusedEditText = priceField;
            }
            else if (qtyField.isFocused()) {
                focusedEditText = qtyField;
            }
            if (focusedEditText == null) {
                return;
            }
            EditText nextEditText = null;
            // Close hides the keypad. On SDK level N it dismisses and reshows the ticket instead
            // of moving it with update.
            if (v.getId() == R.id.bt_close) {
                BidAskChinaTicketForQuoteFM.this.keyboardWindow.dismiss();
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                    BidAskChinaTicketForQuoteFM.this.ticketPopup.dismiss();
                    BidAskChinaTicketForQuoteFM.this.ticketPopup.showAtLocation(BidAskChinaTicketForQuoteFM.this.fragment.getView(), Gravity.BOTTOM, 0, 0);
                }
                else {
                    BidAskChinaTicketForQuoteFM.this.ticketPopupWindow.update(0, BidAskChinaTicketForQuoteFM.this.popupYOffset, -1, -1);
                }
                BidAskChinaTicketForQuoteFM.this.refreshTicketStyle();
            }
            else if (v.getId() == R.id.bt_del) {
                final int prevLength = focusedEditText.getText().toString().length();
                final int cursorStart = focusedEditText.getSelectionStart();
                final int cursorEnd = focusedEditText.getSelectionEnd();
                // With no selection, one character before the cursor is removed, and if it is a
                // comma the character before it goes too. For "1,234" with the cursor after the
                // comma, both "1" and "," are deleted, leaving "234".
                if (cursorStart == cursorEnd) {
                    if (cursorStart > 0) {
                        int deleteFrom = cursorStart - 1;
                        final String prevChar = String.valueOf(focusedEditText.getText().charAt(deleteFrom));
                        if (prevChar != null && !prevChar.equals("") && prevChar.equals(",")) {
                            deleteFrom = cursorStart - 2;
                        }
                        focusedEditText.getText().delete(deleteFrom, cursorEnd);
                    }
                }
                else {
                    focusedEditText.getText().delete(cursorStart, cursorEnd);
                }
                // The quantity is then rewritten through formatLongText, and the cursor shifts by
                // the change in length. In the example above that is 2 plus (3 minus 5), which is
                // 0; a negative result is clamped to 0.
                if (BidAskChinaTicketForQuoteFM.this.qtyEdit.isFocused() && BidAskChinaTicketForQuoteFM.this.qtyEdit.getText() != null && !BidAskChinaTicketForQuoteFM.this.qtyEdit.getText().toString().equals("")) {
                    final String numText = focusedEditText.getText().toString().replaceAll(",", "");
                    BidAskChinaTicketForQuoteFM.this.qtyEdit.setText(Util.formatLongText(Long.valueOf(numText)));
                    final int cursorIndex = cursorEnd + (focusedEditText.getText().toString().length() - prevLength);
                    final EditText qtyEdit = BidAskChinaTicketForQuoteFM.this.qtyEdit;
                    if (cursorIndex >= 0) {
                        qtyEdit.setSelection(cursorIndex);
                    }
                    else {
                        qtyEdit.setSelection(0);
                    }
                }
            }
            else if (v.getId() == R.id.bt_dot) {
                final String key = (String)((TextView)v).getText();
                // The dot key works only in the price field and only while the price has no "."
                // yet, and it replaces any selection.
                if (priceField == focusedEditText && focusedEditText.getText().toString().indexOf(46) < 0) {
                    final int cursorStart = focusedEditText.getSelectionStart();
                    final int cursorEnd = focusedEditText.getSelectionEnd();
                    if (cursorEnd != cursorStart) {
                        focusedEditText.getText().delete(cursorStart, cursorEnd);
                    }
                    focusedEditText.getText().insert(cursorStart, key);
                }
            }
            else if (v.getId() == R.id.keyreturn) {
                // Return moves from price to quantity; from quantity it closes the keypad the same
                // way as the close key. The spinner is then rebound to nextEditText, which stays
                // null when leaving the quantity field.
                if (focusedEditText == priceField) {
                    qtyField.requestFocus();
                    nextEditText = BidAskChinaTicketForQuoteFM.this.qtyEdit;
                }
                else if (focusedEditText == qtyField) {
                    BidAskChinaTicketForQuoteFM.this.keyboardWindow.dismiss();
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                        BidAskChinaTicketForQuoteFM.this.ticketPopup.dismiss();
                        BidAskChinaTicketForQuoteFM.this.ticketPopup.showAtLocation(BidAskChinaTicketForQuoteFM.this.fragment.getView(), Gravity.BOTTOM, 0, 0);
                    }
                    else {
                        BidAskChinaTicketForQuoteFM.this.ticketPopupWindow.update(0, BidAskChinaTicketForQuoteFM.this.popupYOffset, -1, -1);
                    }
                    BidAskChinaTicketForQuoteFM.this.refreshTicketStyle();
                }
                BidAskChinaTicketForQuoteFM.this.keyboardRow.setVisibility(View.VISIBLE);
                BidAskChinaTicketForQuoteFM.this.bindKeypadSpinner(BidAskChinaTicketForQuoteFM.this.keySpinnerLabel, BidAskChinaTicketForQuoteFM.this.keySpinner, nextEditText);
            }
            else if (v.getId() == R.id.keyboardMode_default) {
                if (BidAskChinaTicketForQuoteFM.this.keyboardSwitcher.getDisplayedChild() != 0) {
                    BidAskChinaTicketForQuoteFM.this.selectKeyboardTab(0);
                }
            }
            else if (v.getId() == R.id.keyboardMode_qty) {
                // Switching to the quantity tab also rebuilds its rows from the current price and
                // account.
                if (BidAskChinaTicketForQuoteFM.this.keyboardSwitcher.getDisplayedChild() != 1) {
                    BidAskChinaTicketForQuoteFM.this.selectKeyboardTab(1);
                    BidAskChinaTicketForQuoteFM.this.refreshKeyboardQuantities();
                }
            }
            else {
                // Any other key inserts its label at the cursor, replacing any selection. In the
                // quantity field the value is then reparsed and rewritten. If formatIntText groups
                // thousands, "1,234" with the cursor at the end plus "5" becomes "12,345", and the
                // cursor moves to 5 plus (6 minus 5), which is 6.
                final int prevLength = focusedEditText.getText().toString().length();
                final String key = (String)((TextView)v).getText();
                final int cursorStart = focusedEditText.getSelectionStart();
                final int cursorEnd = focusedEditText.getSelectionEnd();
                if (cursorEnd != cursorStart) {
                    focusedEditText.getText().delete(cursorStart, cursorEnd);
                }
                focusedEditText.getText().insert(cursorStart, key);
                if (BidAskChinaTicketForQuoteFM.this.qtyEdit.isFocused()) {
                    BidAskChinaTicketForQuoteFM.this.qtyEdit.setText(Util.formatIntText(BidAskChinaTicketForQuoteFM.this.getQty()));
                    final int cursorIndex = cursorEnd + (focusedEditText.getText().toString().length() - prevLength);
                    final EditText qtyEdit = BidAskChinaTicketForQuoteFM.this.qtyEdit;
                    // A cursor index of 0 or less becomes 1, just after the first character.
                    if (cursorIndex > 0) {
                        qtyEdit.setSelection(cursorIndex);
                    }
                    else {
                        qtyEdit.setSelection(1);
                    }
                }
            }
        }
    }
}
