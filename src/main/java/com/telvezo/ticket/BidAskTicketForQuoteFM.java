/*
 * Runs a buy/sell order ticket for one stock in a bottom PopupWindow, with a custom keypad in a
 * second popup. initFromIntent builds or reuses the popups and hands them to attachWindows.
 * loadFromIntent then reads the extras and calls initConfig and bindKeypadViews, which need the
 * root view and the fields set before them. Submit runs validateOrder, a conflicting-order check
 * and a confirm dialog, then sends a new or modify request through TradeConnection, filed in
 * pendingRequests by message ref. processMessage handles typed replies, which may resend through
 * consideration or approval dialogs; string replies queued by handleTradeResponse reach
 * tradeHandler, and quote pushes arrive through updateQuotes.
 */
package com.telvezo.ticket;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import com.telvezo.util.SysSettings;
import com.telvezo.util.Util;

import app.info.LogoutDialogs;
import app.net.AlertDialogHelper;
import app.net.DecimalInputFilter;
import app.net.NetworkConfig;
import app.popup.AccountListPopup;
import quote.QuoteItem2;
import app.quote3.AShareQuoteFragment;
import app.server.AppSettings;
import app.server.ServerSession;
import app.request.ApiResponse;
import app.request.QuoteListener;
import app.request.TaskQueue;
import app.trade.MessageRegistry;
import app.trade.ReturnCodeMessages;
import app.trade.TradeConnection;
import app.trade.TradeStorage;
import app.quote4.AppLogger;
import app.quote4.StockFormatter;
import ui.trade.RtnMessages;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BidAskTicketForQuoteFM extends AShareQuoteFragment implements QuoteListener {
    /**
     * Distance in pixels from the ticket title (phone layout) or from 20 px above the price field
     * (other layouts) down to the bottom of the display. computeScreenGap recomputes it when the
     * quote screen opens; until then it stays -100.
     */
    public static int screenBottomGap = -100;
    /**
     * Values of the "SRC" extra that record where the ticket was opened from. source is compared
     * against them to choose the title, the visible rows, the popup height, the keypad layout and
     * which account an order uses.
     */
    public static String srcDefault = "1";
    public static String srcConfirm = "2";
    public static String srcPortfolio = "3";
    public static String srcOrderFour = "4";
    public static String srcLiquidateA = "5";
    public static String srcLiquidateB = "6";
    /**
     * When true on a phone layout, handleModifyResult builds its result dialog on the fragment's
     * activity rather than on the host activity.
     */
    public static boolean dialogOnActivity;
    /**
     * Static, so one queue serves every ticket instance. handleTradeResponse pushes replies here,
     * and tradeHandler drains them on its own thread.
     */
    public static TaskQueue tradeQueue = new TaskQueue();
    /**
     * Keypad page last chosen for the quantity field: 0 is digits and 1 is buy/sell shortcuts.
     * Being static, the choice carries over to later tickets in the same process.
     */
    private static int keyboardTab = 0;
    private static final String TAG = "BidAskTicketForQuote";

    private Activity hostActivity;
    private String sessionId = null;
    /**
     * Account from the "ACCOUNT" extra. When set, it replaces the shown account in the
     * conflicting-order check and, for the portfolio source, becomes the order's account.
     */
    String accountOverride = null;
    /**
     * Currency from the "CURRENCY" extra. A value of "JPY" multiplies the order value in the
     * consideration warning by 1000.
     */
    private String currency = null;
    /**
     * Last return code seen by the string result handlers. The dialog listeners read this field
     * when they are clicked, not when they are built.
     */
    private String returnCode = "";
    /**
     * Order side, "B" or "A". submitNewOrder sends "B" for "B" and "S" for any other value.
     */
    private String bidAsk = "B";
    private String stockCode = "";
    /**
     * Good-till date from the "GTD" extra, where "" means today. It is shown read-only, on modify
     * tickets and in their confirm dialog only.
     */
    String gtdDate = null;
    /**
     * Quantity from the "QTY" extra. A value above 0 pre-fills the quantity field and stops the
     * first quote from replacing it with one lot.
     */
    private long qtyFromIntent = -1;
    private double priceFromIntent = 0;
    /**
     * Taken from "SET_NOMINAL_PRICE". When true, the price field takes the stock's nominal price
     * on every quote update, and any "PRICE" extra is ignored.
     */
    private boolean setNominalPrice = false;
    protected boolean isNews = false;
    /**
     * Number of entries fillSpinnerOptions adds above and below the current value: qtyStep for
     * quantity and priceStep for price. Each is also printed inside its spinner prompt label.
     */
    private int qtyStep = 50;
    private int priceStep = 50;
    /**
     * Spinner prompts built once, on first use, by getSpinnerPrompt and then reused.
     */
    private String qtyLabel = null;
    private String priceLabel = null;
    /**
     * When false, fillSpinnerOptions reverses its list so that the highest value comes first.
     */
    private boolean isAscending = false;
    /**
     * Order type code from "QUEUE_TYPE", or "" when the type is free to choose. A non-empty value
     * hides and locks the order type spinner. The codes "A" and "M" also make getPrice return 0.
     */
    private String queueType = "";
    /**
     * Taken from "ALLOW_ACTION": "R" labels the reset button Reset and "C" labels it Close. Both
     * labels dismiss the ticket when pressed.
     */
    private String allowAction = "R";
    /**
     * Taken from "ORDER_ACTION": "N" places a new order and "M" modifies order refNo. For any
     * other value, submitWithQty does nothing.
     */
    private String orderAction = "N";
    /**
     * Reference of the order being modified. It is sent as the original order id and shown in
     * brackets in the modify title.
     */
    private String refNo = "";
    private boolean priceLoaded = false;
    /**
     * Set by submitWithQty when the confirm dialog opens and cleared by either of its buttons.
     * While it is set, onPriceUpdated leaves the price field alone.
     */
    public boolean isModifyPending = false;
    /**
     * While true, the next updateQuotes call fills the dtdcStockCode details through
     * applyRecentStock instead of updating stockInfo.
     */
    private boolean isRecentLoading = false;
    private StockInfoStruct recentStockInfo = new StockInfoStruct();
    /**
     * True when the open ticket was started with an "IS_QUOTE" extra. A further quote intent then
     * only switches the side and price instead of rebuilding the ticket.
     */
    public boolean isQuoteFlow = false;
    private String source = srcDefault;
    /**
     * Price and quantity from the intent. hasChanged uses them as the baseline to reject a modify
     * that changes nothing.
     */
    private double initialPrice;
    private long initialQty;
    /**
     * Submit button height passed to setHeight, which takes pixels.
     */
    private final int buttonHeight = 40;
    private StockInfoStruct stockInfo = new StockInfoStruct();
    /**
     * Ids that tradeHandler compares with the codes of queued replies. Each is reset to -1 after a
     * match.
     */
    private int pendingBuyId = -1;
    private int pendingSellId = -1;
    /**
     * Bound to the looper of the thread that creates the ticket; it runs the press-and-hold
     * repeaters.
     */
    private Handler uiHandler = new Handler();
    public final int ticketWidth = 320; //width of order ticket
    /**
     * Each flag is true while a long press is repeating the matching step. It is cleared when the
     * finger lifts or by the next click on that button.
     */
    private boolean pricePlusRepeating, priceMinusRepeating;
    private boolean qtyPlusRepeating, qtyMinusRepeating;
    // share of the buying power / sellable quantity offered on the quantity keypad
    private double[] ratios = new double[]{1.0, 0.75, 0.5, 0.25};
    Resources resources = null;
    ProgressDialog progressDialog = null;
    private View rootView;
    private String dtdcStockCode = "";
    boolean isDtdcMode = false;
    /**
     * Set to transferRequest when the user agrees to a stock transfer, and to "0" before ordinary
     * sends from the confirm and consideration dialogs.
     */
    private String pendingConfirm = "0";
    /**
     * Transfer amount from the last new-order string reply. "0" means none is pending; it is reset
     * after any other reply or when the user refuses the transfer.
     */
    String transferRequest = "0";
    boolean isQuoteDual = false;
    /**
     * Set once the quantity field holds a value that the first quote must not replace with one
     * lot.
     */
    boolean qtyPrefilled = false;

    Fragment fragment;
    /**
     * Number of dates offered in the good-till spinner, read from SysSettings when the object is
     * built. Above 1, that many trade days are listed; otherwise only today is offered. A setting
     * that is not an integer makes construction throw.
     */
    int goodTillDays = Integer.parseInt(SysSettings.getSetting(SysSettings.SysSettingId.GOOD_TILL_DATE));
    /**
     * Popup holding the ticket layout. Its showing state decides isTicketShowing and
     * onPriceUpdated, and whether dismissTicket cleans up.
     */
    public PopupWindow mainPopup;
    /**
     * Keypad popup in use. It points at keyboard2LandWindow for liquidation sources and at
     * keyboard2Window for all others.
     */
    private PopupWindow keyboardWindow;
    public PopupWindow keyboard2LandWindow;
    public PopupWindow keyboard2Window;
    /**
     * Same window as mainPopup once attachWindows has run. It is moved up by the keypad height and
     * back down to 0 as the keypad opens and closes.
     */
    private PopupWindow containerPopup;

    private TableLayout buyTable, sellTable;
    private String[] buyLabels, sellLabels;
    private TextView purchasePowerView, sharesView;
    private ViewSwitcher keyboardSwitcher;
    private LinearLayout modeRow;
    private TextView keyboardDefaultTab, keyboardQtyTab;
    private TextView keyPromptView;
    private Spinner keySpinner;
    private TableRow spinnerRow;
    /**
     * Picks the anchor view in computeScreenGap and the dialog context in handleModifyResult.
     */
    boolean isPhone = true;
    private TextView titleView, stockCodeView, stockNameView, orderTypeLandView, orderType2View, currencyView, lotView;
    private LinearLayout titleLayout;
    private Button rtQuoteButton, submitButton, resetButton;
    private Button pricePlusButton, priceMinusButton, qtyPlusButton, qtyMinusButton;
    private EditText priceEdit, qtyEdit;
    private TableRow ordTypeRow;
    TableRow accountRow;
    TextView accountView;
    private TextView goodTillDateView;
    private TableRow goodTillRow;
    private Button bidButton, askButton;
    private Spinner ordTypeSpinner, gtdSpinner;
    AccountListPopup accountPicker;
    private LinearLayout ticketLayout;
    private TableLayout toBidAskLayout, ticketTable;
    private ImageButton dtdcButton;

    /**
     * setTextKeepCursor writes only while this is true. It becomes false when submit is pressed.
     * It becomes true again from the confirm or direct-trade dialog buttons, or when a modify is
     * rejected for having no change.
     */
    boolean suppressFocus = true;

    /**
     * Side shown by the last confirm dialog; it chooses between the buy and sell titles of the
     * modify dialog.
     */
    private boolean isBidSide = false;

    protected int lastTradeId = -1;

    /**
     * Guards pendingRequests so that a send and its registration do not interleave with a response
     * handler removing entries.
     */
    private Object requestLock = new Object();
    /**
     * Typed requests sent and not yet answered, keyed by message ref. A typed reply removes its
     * request, which a consideration or approval dialog may then send again.
     */
    private HashMap<String, MsgBase> pendingRequests = new HashMap<String, MsgBase>();

    private AlertDialog considerationDialog;
    private AlertDialog confirmDialog;
    private AlertDialog approvalDialog;

    /**
     * awaitingResponse is set when a consideration resend goes out and cleared by either typed
     * response handler. ccPending is set while the approval dialog waits. While the ticket popup
     * is hidden, processMessage drops every message if either flag is true.
     */
    private boolean awaitingResponse = false;
    private boolean ccPending = false;

    Date tradeDate;

    private List<String> stockCodes = new ArrayList<String>();
    private List<String> stockTypes = new ArrayList<String>();

    public Handler noopHandler = new Handler() {
        public void handleMessage(Message message) {
            super.handleMessage(message);
        }
    };

    /**
     * Drains the whole tradeQueue on each message. A reply whose code equals pendingBuyId goes to
     * handleNewOrderResult, and one equal to pendingSellId goes to handleModifyResult. Any other
     * reply is polled and dropped. Before either handler runs, submit is re-enabled and the
     * matched id reset to -1.
     */
    public Handler tradeHandler = new Handler() {
        public void handleMessage(Message message) {
            super.handleMessage(message);

            if (tradeQueue.size() == 0) {
                return;
            }

            while (tradeQueue.size() > 0) {
                ApiResponse response = tradeQueue.poll();
                if (pendingBuyId == response.getCode()) {
                    setSubmitEnabled(true);
                    pendingBuyId = -1;

                    handleNewOrderResult(response.getBody());
                } else if (pendingSellId == response.getCode()) {

                    setSubmitEnabled(true);
                    pendingSellId = -1;

                    handleModifyResult(response.getBody());
                }
            }
        }
    };

    /**
     * Long-press step for price plus: it moves the price one tick up using the stock's spread
     * table, then reposts itself every 80 ms while pricePlusRepeating holds. The first run comes
     * 300 ms after the long click.
     */
    private Runnable priceUpRepeater =
            new Runnable() {
                public void run() {
                    double lastPrice = getPrice();
                    double newPrice = Util.getHigherTickPrice(stockInfo.getSpreadType(), lastPrice);
                    setTextKeepCursor(priceEdit, Util.formatPlainThreeDecimals(newPrice));

                    if (pricePlusRepeating)
                        uiHandler.postDelayed(this, 80);
                }
            };

    /**
     * Counterpart of priceUpRepeater: it moves the price one tick down every 80 ms while
     * priceMinusRepeating holds.
     */
    private Runnable priceDownRepeater =
            new Runnable() {
                public void run() {
                    double lastPrice = getPrice();
                    double newPrice = Util.getLowerTickPrice(stockInfo.getSpreadType(), lastPrice);
                    setTextKeepCursor(priceEdit, Util.formatPlainThreeDecimals(newPrice));

                    if (priceMinusRepeating)
                        uiHandler.postDelayed(this, 80);
                }
            };

    /**
     * Repeats the quantity plus button's Util.ceilToLotSize step every 80 ms while
     * qtyPlusRepeating holds.
     */
    private Runnable qtyUpRepeater =
            new Runnable() {
                public void run() {
                    int lastQty = getQty();
                    int newQty = Util.ceilToLotSize(lastQty, stockInfo.getLotSize());
                    setTextKeepCursor(qtyEdit, Util.formatIntText(newQty));

                    if (qtyPlusRepeating)
                        uiHandler.postDelayed(this, 80);
                }
            };

    /**
     * Repeats the quantity minus button's Util.floorToLotSize step every 80 ms while
     * qtyMinusRepeating holds.
     */
    private Runnable qtyDownRepeater =
            new Runnable() {
                public void run() {
                    int lastQty = getQty();
                    int newQty = Util.floorToLotSize(lastQty, stockInfo.getLotSize());
                    setTextKeepCursor(qtyEdit, Util.formatIntText(newQty));

                    if (qtyMinusRepeating)
                        uiHandler.postDelayed(this, 80);
                }
            };

    /**
     * Height from initFromIntent's measure call or from the last layout pass. It is used as the
     * upward offset for the ticket popup while the keypad shows.
     */
    private int keypadHeight() {
        return keyboardWindow.getContentView().getMeasuredHeight();
    }

    /**
     * Shows page 0 (digits) or page 1 (quantity shortcuts) and paints the chosen tab as selected.
     * It also stores the tab in the static keyboardTab.
     */
    private void setKeyboardTab(int tab) {
        keyboardTab = tab;
        if (keyboardSwitcher.getDisplayedChild() != tab) keyboardSwitcher.setDisplayedChild(tab);
        if (tab == 0) {
            keyboardDefaultTab.setBackgroundColor(fragment.getContext().getResources().getColor(R.color.keyboard_tab_selected));
            keyboardDefaultTab.setTextColor(fragment.getContext().getResources().getColor(R.color.market_selected_title));
            keyboardQtyTab.setBackgroundColor(0);
            keyboardQtyTab.setTextColor(fragment.getContext().getResources().getColor(R.color.market_unselected_title));
        } else {
            keyboardDefaultTab.setBackgroundColor(0);
            keyboardDefaultTab.setTextColor(fragment.getContext().getResources().getColor(R.color.market_unselected_title));
            keyboardQtyTab.setBackgroundColor(fragment.getContext().getResources().getColor(R.color.keyboard_tab_selected));
            keyboardQtyTab.setTextColor(fragment.getContext().getResources().getColor(R.color.market_selected_title));
        }
    }

    /**
     * For quantity focus, shows the tab row, returns to the stored tab and rebuilds the shortcuts
     * when that tab is 1. For price focus, hides the row and forces the digit page without
     * changing keyboardTab.
     */
    private void setKeypadVisible(boolean showQty) {
        if (showQty) {
            modeRow.setVisibility(View.VISIBLE);
            setKeyboardTab(keyboardTab);
            if (keyboardTab == 1) refreshQtyKeypad();
        } else {
            modeRow.setVisibility(View.GONE);
            if (keyboardSwitcher.getDisplayedChild() != 0) keyboardSwitcher.setDisplayedChild(0);
        }

        // Posted so the ticket popup is lifted by the keypad height after the tab row's visibility
        // change has been applied. The -1 arguments to update keep the popup's current width and
        // height.
        modeRow.post(new Runnable() {
            @Override
            public void run() {
                containerPopup.update(0, keypadHeight(), -1, -1);
            }
        });

    }

    /**
     * Finds the keypad's views once per ticket load. Every key and both tabs get the same click
     * handler, which branches on the view id.
     */
    private void bindKeypadViews() {
        spinnerRow = ((TableRow) keyboardWindow.getContentView().findViewById(R.id.tableRowSpinner));
        keyPromptView = ((TextView) keyboardWindow.getContentView().findViewById(R.id.tv_key));
        keySpinner = ((Spinner) keyboardWindow.getContentView().findViewById(R.id.keySpinner));
        modeRow = ((LinearLayout) keyboardWindow.getContentView().findViewById(R.id.modeRow));
        keyboardDefaultTab = ((TextView) keyboardWindow.getContentView().findViewById(R.id.keyboardMode_default));
        keyboardQtyTab = ((TextView) keyboardWindow.getContentView().findViewById(R.id.keyboardMode_qty));
        keyboardSwitcher = ((ViewSwitcher) keyboardWindow.getContentView().findViewById(R.id.viewSwitcher));
        purchasePowerView = (TextView) keyboardWindow.getContentView().findViewById(R.id.keyboard_pp);
        sharesView = (TextView) keyboardWindow.getContentView().findViewById(R.id.keyboard_sell_all);
        buyTable = (TableLayout) keyboardWindow.getContentView().findViewById(R.id.buyTable);
        sellTable = (TableLayout) keyboardWindow.getContentView().findViewById(R.id.sellTable);
        keyboardWindow.getContentView().findViewById(R.id.keyboardMode_qty_line).setVisibility(View.GONE);
        // Labels pair by index with ratios. Index 0 is the string for the full amount;
        // refreshQtyKeypad shows the other three enlarged and followed by a unit label.
        buyLabels = new String[]{fragment.getActivity().getString(R.string.buy_able_all), "\u00be", "\u00bd", "\u00bc"};
        sellLabels = new String[]{fragment.getActivity().getString(R.string.sell_able_all), "\u00be", "\u00bd", "\u00bc"};
        TfaCommonUtils.setTextSizeScaled(keyboardWindow.getContentView().findViewById(R.id.buy_able_title), 14);
        TfaCommonUtils.setTextSizeScaled(keyboardWindow.getContentView().findViewById(R.id.sell_able_title), 14);
        TfaCommonUtils.setTextSizeScaled(purchasePowerView, 14);
        TfaCommonUtils.setTextSizeScaled(sharesView, 14);
        // Keys act on whichever of the price or quantity fields has focus. With neither focused,
        // every key does nothing, the close key included. Both fields are looked up again in
        // rootView on each click.
        class DigOnClickListener implements View.OnClickListener {
            public void onClick(View v) {
                EditText priceField = (EditText) rootView.findViewById(R.id.EditTextPrice);
                EditText qtyField = (EditText) rootView.findViewById(R.id.EditTextQty);
                final EditText editTextFocused;

                if (priceField.isFocused()) {
                    editTextFocused = priceField;
                } else if (qtyField.isFocused()) {
                    editTextFocused = qtyField;
                } else {
                    editTextFocused = null;
                }
                if (editTextFocused == null) {
                    return;
                }

                // Close hides the keypad and brings the ticket back down. On API level 24
                // (VERSION_CODES.N) the ticket popup is dismissed and shown again at the bottom;
                // on other levels update(0, 0, -1, -1) moves it.
                if (v.getId() == R.id.bt_close) {
                    keyboardWindow.dismiss();
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                        mainPopup.dismiss();
                        mainPopup.showAtLocation(fragment.getView(), Gravity.BOTTOM, 0, 0);
                    } else {
                        containerPopup.update(0, 0, -1, -1);
                    }

                    refreshSideUi();
                    rootView.requestFocus();

                } else if (v.getId() == R.id.bt_del) {
                    // Delete removes the selection, or one character before the cursor. On the
                    // quantity field the text is then regrouped, and the cursor is shifted by the
                    // change in length.
                    int targetCursorPos = -1;
                    int oldTextLen = editTextFocused.getText().toString().length();
                    int cursorPos = editTextFocused.getSelectionStart();
                    int cursorEndPos = editTextFocused.getSelectionEnd();
                    if (cursorPos == cursorEndPos) {
                        // When the character before the cursor is a grouping comma, the digit
                        // before it is removed as well. For example, deleting at "1,|000" removes
                        // "1,".
                        if (cursorPos > 0) {
                            // a grouping comma is removed together with the digit before it
                            if (String.valueOf(editTextFocused.getText().charAt(cursorPos - 1)) != null && !String.valueOf(editTextFocused.getText().charAt(cursorPos - 1)).equals("") && String.valueOf(editTextFocused.getText().charAt(cursorPos - 1)).equals(",")) {
                                editTextFocused.getText().delete(cursorPos - 2, cursorEndPos);
                            } else {
                                editTextFocused.getText().delete(cursorPos - 1, cursorEndPos);
                            }
                        }
                    } else {
                        editTextFocused.getText().delete(cursorPos, cursorEndPos);
                    }
                    // Regrouping example: "1,000" with the cursor at 5 loses its last 0 and
                    // becomes "1,00". Stripping commas gives 100, formatted as "100", so the
                    // cursor goes to 5 + (3 - 5) = 3, the end. A negative target falls back to 0.
                    if (qtyEdit.isFocused() && qtyEdit.getText() != null && !qtyEdit.getText().toString().equals("")) {
                        String qty = editTextFocused.getText().toString().replaceAll(",", "");

                        qty = Util.formatLongNumber(Long.valueOf(qty));

                        qtyEdit.setText(qty);
                        int newTextLen = editTextFocused.getText().toString().length();
                        targetCursorPos = cursorEndPos + (newTextLen - oldTextLen);
                        if (targetCursorPos >= 0) {
                            qtyEdit.setSelection(targetCursorPos);
                        } else {
                            qtyEdit.setSelection(0);
                        }
                    }
                } else if (v.getId() == R.id.bt_dot) {
                    // The dot key works only in the price field, and only when that field has no
                    // '.' yet. The key's own text is inserted at the cursor after any selection is
                    // removed.
                    String dot = (String) ((TextView) v).getText();
                    if (priceField == editTextFocused) {
                        if (editTextFocused.getText().toString().indexOf(46) < 0) {
                            int cursorPos = editTextFocused.getSelectionStart();
                            int cursorEndPos = editTextFocused.getSelectionEnd();
                            if (cursorEndPos != cursorPos) {
                                editTextFocused.getText().delete(cursorPos, cursorEndPos);
                            }
                            editTextFocused.getText().insert(cursorPos, dot);
                        }
                    }
                } else if (v.getId() == R.id.keyreturn) {
                    // Return moves focus from price to quantity, or closes the keypad when pressed
                    // on quantity. The spinner row is then rebound to the next field. After
                    // quantity that field is null, so the prompt label becomes empty.
                    EditText nextEditText = null;
                    if (editTextFocused == priceField) {
                        qtyField.requestFocus();
                        nextEditText = qtyEdit;
                    } else if (editTextFocused == qtyField) {
                        keyboardWindow.dismiss();

                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                            mainPopup.dismiss();
                            mainPopup.showAtLocation(fragment.getView(), Gravity.BOTTOM, 0, 0);
                        } else {
                            containerPopup.update(0, 0, -1, -1);
                        }

                        refreshSideUi();
                    }
                    spinnerRow.setVisibility(View.VISIBLE);
                    bindFieldSpinner(keyPromptView, keySpinner, nextEditText);
                } else if (v.getId() == R.id.keyboardMode_default) {
                    // Tab clicks switch pages only when the page differs. The shortcuts are
                    // rebuilt each time tab 1 is opened.
                    if (keyboardSwitcher.getDisplayedChild() != 0) setKeyboardTab(0);
                } else if (v.getId() == R.id.keyboardMode_qty) {
                    if (keyboardSwitcher.getDisplayedChild() != 1) {
                        setKeyboardTab(1);
                        refreshQtyKeypad();
                    }
                } else {
                    // Any other key is a digit key: its text replaces the selection or is inserted
                    // at the cursor. On the quantity field the value is re-read and reformatted,
                    // and the cursor moves by the change in length. For example, old length 5,
                    // cursor 5 and new length 6 give 6; a result of 0 or less puts the cursor at
                    // 1.
                    int oldTextLen = editTextFocused.getText().toString().length();
                    String digit = (String) ((TextView) v).getText();
                    int cursorPos = editTextFocused.getSelectionStart();
                    int cursorEndPos = editTextFocused.getSelectionEnd();
                    if (cursorEndPos != cursorPos) {
                        editTextFocused.getText().delete(cursorPos, cursorEndPos);
                    }
                    editTextFocused.getText().insert(cursorPos, digit);

                    if (qtyEdit.isFocused()) {
                        qtyEdit.setText(Util.formatIntText(getQty()));
                        int newTextLen = editTextFocused.getText().toString().length();
                        int targetCursorPos = cursorEndPos + (newTextLen - oldTextLen);
                        if (targetCursorPos > 0) {
                            qtyEdit.setSelection(targetCursorPos);
                        } else {
                            qtyEdit.setSelection(1);
                        }
                    }
                }
            }
        }
        keyboardWindow.getContentView().findViewById(R.id.dig1).setOnClickListener(new DigOnClickListener());
        keyboardWindow.getContentView().findViewById(R.id.dig2).setOnClickListener(new DigOnClickListener());
        keyboardWindow.getContentView().findViewById(R.id.dig3).setOnClickListener(new DigOnClickListener());
        keyboardWindow.getContentView().findViewById(R.id.dig4).setOnClickListener(new DigOnClickListener());
        keyboardWindow.getContentView().findViewById(R.id.dig5).setOnClickListener(new DigOnClickListener());
        keyboardWindow.getContentView().findViewById(R.id.dig6).setOnClickListener(new DigOnClickListener());
        keyboardWindow.getContentView().findViewById(R.id.dig7).setOnClickListener(new DigOnClickListener());
        keyboardWindow.getContentView().findViewById(R.id.dig8).setOnClickListener(new DigOnClickListener());
        keyboardWindow.getContentView().findViewById(R.id.dig9).setOnClickListener(new DigOnClickListener());
        keyboardWindow.getContentView().findViewById(R.id.dig0).setOnClickListener(new DigOnClickListener());
        keyboardWindow.getContentView().findViewById(R.id.dig20).setOnClickListener(new DigOnClickListener());
        keyboardWindow.getContentView().findViewById(R.id.dig30).setOnClickListener(new DigOnClickListener());
        keyboardWindow.getContentView().findViewById(R.id.keyreturn).setOnClickListener(new DigOnClickListener());
        keyboardWindow.getContentView().findViewById(R.id.bt_dot).setOnClickListener(new DigOnClickListener());
        keyboardWindow.getContentView().findViewById(R.id.bt_del).setOnClickListener(new DigOnClickListener());
        keyboardWindow.getContentView().findViewById(R.id.bt_close).setOnClickListener(new DigOnClickListener());
        keyboardDefaultTab.setOnClickListener(new DigOnClickListener());
        keyboardQtyTab.setOnClickListener(new DigOnClickListener());
    }

    /**
     * True when the price or quantity differs from the intent values. With auction queue types the
     * price reads as 0.
     */
    private boolean hasChanged() {
        double newPrice = getPrice();
        int newQty = getQty();

        if (initialPrice != newPrice || initialQty != newQty)
            return true;
        else
            return false;
    }

    /**
     * Keeps the host fragment, which supplies the activity, the resources and the popup anchor. It
     * also registers the ticket as Util.bidAskTicket.
     */
    public static BidAskTicketForQuoteFM newInstance(Fragment fragment) {
        BidAskTicketForQuoteFM ticket = new BidAskTicketForQuoteFM();
        ticket.fragment = fragment;
        Util.bidAskTicket = ticket;
        return ticket;
    }

    /**
     * Auction queue types "A" and "M" and an empty field give 0.0. Text that Util.parseTwoDecimal
     * rejects also gives 0.0, and the error is logged when ERROR logging is enabled for the tag.
     */
    private double getPrice() {
        String priceStr = priceEdit.getText().toString();
        if (queueType.equals("A") || queueType.equals("M")) {
            priceStr = "";
        }
        if (priceStr.equals("")) {
            priceStr = "0.0";
        }
        double price;

        try {
            price = Util.parseTwoDecimal(priceStr);
        } catch (ParseException e) {
            if (Log.isLoggable(TAG, Log.ERROR))
                AppLogger.logError(TAG, e.toString());
            price = 0.0;
        }

        return price;
    }

    /**
     * Reads the quantity with grouping commas removed. An empty field is written back as "0",
     * which fires the field's text listeners. Text that Integer.valueOf rejects, such as a decimal
     * or a value beyond int range, gives 0.
     */
    private int getQty() {
        String qtyStr = qtyEdit.getText().toString().replaceAll(",", "");
        if (qtyStr.equals("")) {
            qtyStr = "0";
            qtyEdit.setText(qtyStr);
        }
        int qty = 0;

        try {
            qty = Integer.valueOf(qtyStr);
        } catch (Exception e) {
            if (Log.isLoggable(TAG, Log.ERROR))
                AppLogger.logError(TAG, e.toString());
        }

        return qty;
    }

    /**
     * The price or quantity prompt has the step count in the middle and is built on first use. Any
     * other field, including null, gets "".
     */
    private String getSpinnerPrompt(EditText editText) {
        if (editText == priceEdit) {
            if (priceLabel == null) {
                priceLabel = fragment.getActivity().getResources().getString(R.string.orderSpinnerValue_left) + " " + priceStep + " "
                        + fragment.getActivity().getResources().getString(R.string.orderSpinnerValue_price_right);
            }
            return priceLabel;
        }
        if (editText == qtyEdit) {
            if (qtyLabel == null) {
                qtyLabel = fragment.getActivity().getResources().getString(R.string.orderSpinnerValue_left) + " " + qtyStep + " "
                        + fragment.getActivity().getResources().getString(R.string.orderSpinnerValue_qty_right);
            }
            return qtyLabel;
        }
        return "";
    }

    /**
     * Looks up the order type by the spinner's selected item id and returns its localized name.
     */
    private String getOrderTypeName(int position) {
        OrderTypeStruct orderType = OrderTypeStruct.getOrderTypeStruct((int) ordTypeSpinner.getSelectedItemId(), fragment.getActivity());
        return fragment.getActivity().getResources().getString(orderType.getOrderTypeStringId());
    }

    /**
     * Copies a quote into stockInfo and the header views, with the code taken from stockCode and
     * padded to five digits. A null quote is ignored.
     */
    private void applyStockInfo(QuoteItem2 quote) {
        if (quote == null) return;
        stockInfo.setValuesFromRecent(quote);
        stockInfo.setStockCode(StockFormatter.padToFiveDigitsStr(stockCode));

        String code = stockInfo.getStockCode();
        stockNameView.setText(stockInfo.getStockName());
        stockCodeView.setText(StockFormatter.padToFiveDigitsStr(code));
        currencyView.setText(stockInfo.getCurrency());
        Context context = rootView.getContext();
        Resources resources = context.getResources();

        // A positive lot size is shown. It also becomes the starting quantity once per ticket,
        // unless this is a news ticket or the intent supplied a quantity.
        if (stockInfo.getLotSize() > 0) {
            lotView.setText(stockInfo.getLotSize() + " / " + resources.getString(R.string.OrdTicket_Lot));
            if (!isNews && !qtyPrefilled) {
                qtyEdit.setText(Util.formatIntText(stockInfo.getLotSize()));
                qtyPrefilled = true;
            }
        }

        // With SET_NOMINAL_PRICE set, each quote update rewrites the price field with the nominal
        // price.
        if (setNominalPrice) {
            priceEdit.setText(Util.formatPlainThreeDecimals(stockInfo.getNominalPrice()));
        }

        if (priceLoaded)
            priceLoaded = false;
    }

    /**
     * Shows a quote for dtdcStockCode without touching stockInfo, so switching back can restore
     * the ticket's own stock. Clearing isRecentLoading sends later quotes to applyStockInfo again.
     */
    private void applyRecentStock(QuoteItem2 quote) {
        if (quote == null) return;
        recentStockInfo.setValuesFromRecent(quote);
        recentStockInfo.setStockCode(StockFormatter.padToFiveDigitsStr(dtdcStockCode));
        String str = recentStockInfo.getStockCode();
        stockNameView.setText(recentStockInfo.getStockName());
        stockCodeView.setText(StockFormatter.padToFiveDigitsStr(str));
        currencyView.setText(recentStockInfo.getCurrency());
        isRecentLoading = false;
    }

    /**
     * Works out the order value for the consideration dialog from the pending request. It flags
     * the request with consideration warning "N" before the request can be sent again. A null
     * request means no pending entry matched the reply; in that case only the progress dialog is
     * hidden.
     */
    private void showConsiderationForRequest(double exchangeRate, double consWarning, MsgBase request) {
        hideProgress();

        if (request == null)
            return;

        double orderValue = 0;

        if (request instanceof NewOrderRequest) {
            NewOrderRequest newRequest = (NewOrderRequest) request;
            // Example: 2000 shares at 1.5 with a rate of 1 give 3000. When the ticket's currency
            // is "JPY", the value becomes 3,000,000.
            orderValue = newRequest.getQty() * newRequest.getPrice() * exchangeRate;
            newRequest.setConsiderationWarning("N");
        } else if (request instanceof ModifyOrderRequest) {
            ModifyOrderRequest modRequest = (ModifyOrderRequest) request;
            orderValue = modRequest.getQty() * modRequest.getPrice() * exchangeRate;
            modRequest.setConsiderationWarning("N");

        }
        if (null != currency && currency.equals("JPY"))
            orderValue = orderValue * 1000;

        showConsiderationWarning(consWarning, orderValue, request);
    }

    /**
     * Only one consideration dialog shows at a time; if one is already open, this only re-enables
     * submit. The positive button resends the same request object under its message ref and
     * disables submit until the reply arrives. The negative button only re-enables submit.
     */
    private void showConsiderationWarning(double consWarning, double orderValue, final MsgBase request) {
        hideProgress();
        setSubmitEnabled(true);

        if (considerationDialog != null && considerationDialog.isShowing()) {
            // do nothing
        } else {

            Context context = fragment.getActivity();
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.consideration_warning,
                    (ViewGroup) rootView.findViewById(R.id.ConfirmView_Layout_Root));

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(layout);
            considerationDialog = builder.create();
            considerationDialog.setCancelable(false);
            Resources resources = fragment.getActivity().getResources();

            TextView warningText = (TextView) layout.findViewById(R.id.Consideration_Warning);
            warningText.setText(Util.formatInteger(consWarning));
            TextView orderText = (TextView) layout.findViewById(R.id.Consideraction_Order);
            orderText.setText(Util.formatInteger(orderValue));

            considerationDialog.setButton(Dialog.BUTTON_POSITIVE,
                    resources.getText(R.string.consideration_continue_yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showProgress(fragment.getActivity());
                            pendingConfirm = "0";

                            awaitingResponse = true;
                            setSubmitEnabled(false);

                            synchronized (requestLock) {
                                TradeConnection.sendMessage(request);
                                pendingRequests.put(request.getMsgRef(), request);
                            }
                        }
                    });
            considerationDialog.setButton(Dialog.BUTTON_NEGATIVE,
                    resources.getText(R.string.consideration_continue_no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setSubmitEnabled(true);
                        }
                    });

            considerationDialog.show();

        }
    }

    /**
     * Shown instead of submitting when Util.hasConflictingOrder reports a match. Its only button
     * restores suppressFocus, and no order is sent from this dialog.
     */
    private void showDirectTradeConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
        Resources resources = rootView.getResources();

        builder.setMessage(resources.getString(R.string.direct_trade_msg));
        builder.setCancelable(false);
        builder.setPositiveButton(resources.getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        setSuppressFocus(true);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Points the keypad's spinner row at one field. The label shows that field's prompt. Tapping
     * the label rebuilds the options around the field's current value and opens the spinner, and a
     * pick writes the value back with the cursor at the end.
     */
    private void bindFieldSpinner(final TextView fieldLabel, final Spinner spinner, final EditText editText) {
        fieldLabel.setText(getSpinnerPrompt(editText));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String value = adapterView.getItemAtPosition(position).toString();
                editText.setText(value);
                editText.setSelection(value.length());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        fieldLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fillSpinnerOptions(spinner, editText);
                spinner.performClick();
            }

        });
    }

    /**
     * Asks whether to send onwards a request that showConfirmWarning has already flagged with toCC
     * "Y". Codes "20008" and "20024" get their own titles; any other code gets a blank title. Both
     * buttons clear ccPending, but only the positive one sends, re-registers the request and shows
     * progress.
     */
    private void showApprovalDialog(final MsgBase request, String errCode) {
        hideProgress();

        if (approvalDialog != null && approvalDialog.isShowing()) {
            // do nothing
        } else {

            final Context context = fragment.getActivity();
            Resources resources = context.getResources();
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            String alertTitle = " ";
            if (errCode.equals("20008")) {
                alertTitle = resources.getString(R.string.approval_dialog_title_08) + "(" + errCode + ")";
            } else if (errCode.equals("20024")) {
                alertTitle = resources.getString(R.string.approval_dialog_title_24) + "(" + errCode + ")";
            }
            alertDialogBuilder.setTitle(alertTitle);
            alertDialogBuilder.setMessage(R.string.approval_dialog_msg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.approval_dialog_toCC, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ccPending = false;
                                    synchronized (requestLock) {
                                        TradeConnection.sendMessage(request);
                                        pendingRequests.put(request.getMsgRef(), request);
                                    }
                                    showProgress(context);
                                    setSubmitEnabled(true);
                                }
                            }
                    )
                    .setNegativeButton(R.string.approval_dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ccPending = false;
                            setSubmitEnabled(true);
                        }
                    });

            approvalDialog = alertDialogBuilder.create();
            approvalDialog.show();
        }
    }

    /**
     * Without a cached quote the list holds only "0". Otherwise quantity is first aligned to the
     * lot size, or price to the tick grid. Up to qtyStep or priceStep smaller values are added in
     * front, stopping at zero quantity or the lowest tick. The same number of larger values
     * follows, and labelIndex marks the current value.
     */
    private void fillSpinnerOptions(Spinner spinner, EditText editText) {
        QuoteItem2 quote = ServerSession.findQuote(stockCode);
        List<String> buffer = new ArrayList<String>();
        if (quote == null) {
            if (editText == qtyEdit) {
                buffer.add("0");
                String promptMessage = getResources().getString(R.string.OrdTicket_Qty);
                spinner.setPrompt(promptMessage);
            } else if (editText == priceEdit) {
                buffer.add("0");
                String promptMessage = getResources().getString(R.string.OrdTicket_Price);
                spinner.setPrompt(promptMessage);
            }
            ArrayAdapter<String> adp = new ArrayAdapter<String>(hostActivity, android.R.layout.simple_spinner_item, buffer);
            adp.setDropDownViewResource(R.layout.myspinner_item);
            spinner.setAdapter(adp);
            return;
        }
        String text = editText.getText().toString();

        int spreadType = Integer.parseInt(quote.getSpreadType());
        int lotSize = Integer.parseInt(quote.getLotSize());
        int labelIndex = -1;

        if (editText == qtyEdit) {
            int qty = 0;
            if (!"".equals(text)) {
                try {
                    qty = Util.parseWholeNumber(text);
                } catch (ParseException e) {
                    qty = Integer.parseInt(text);
                }
            }
            if (!Util.isValidQty(qty, lotSize)) {
                qty = Util.ceilToLotSize(qty, lotSize);
            }
            buffer.add(0, Util.formatIntText(qty));
            // How many times to roll down;
            int lowerQty = qty;
            for (int i = 0; i < qtyStep; ++i) {
                lowerQty = Util.floorToLotSize(lowerQty, lotSize);
                if (lowerQty > 0)
                    buffer.add(0, Util.formatIntText(lowerQty));
                else
                    break;
            }
            // Example with qtyStep 50: three lower values in front of the current one give
            // labelIndex 3 and 54 entries in all.
            labelIndex = buffer.size() - 1;
            // How many times to go up;
            for (int i = 0; i < qtyStep; ++i) {
                qty = Util.ceilToLotSize(qty, lotSize);
                buffer.add(Util.formatIntText(qty));
            }

            String promptMessage = fragment.getActivity().getResources().getString(R.string.OrdTicket_Qty);
            spinner.setPrompt(promptMessage);
        } else if (editText == priceEdit) {
            double price = 0.0;
            if (!"".equals(text)) {
                try {
                    price = Util.parseTwoDecimal(text);
                } catch (ParseException e) {
                    price = Double.parseDouble(text);
                }
            }
            if (!Util.isPriceOnTickGrid(spreadType, price)) {
                price = Util.getHigherTickPrice(spreadType, price);
            }
            buffer.add(0, Util.formatPlainThreeDecimals(price));
            // How many times to roll down;
            double lowerPrice = price;
            for (int i = 0; i < priceStep; ++i) {
                double nextPrice = Util.getLowerTickPrice(spreadType, lowerPrice);
                if (nextPrice != lowerPrice) {
                    lowerPrice = nextPrice;
                    buffer.add(0, Util.formatPlainThreeDecimals(lowerPrice));
                } else
                    break;
            }
            labelIndex = buffer.size() - 1;
            // How many times to go up;
            for (int i = 0; i < priceStep; ++i) {
                price = Util.getHigherTickPrice(spreadType, price);
                buffer.add(Util.formatPlainThreeDecimals(price));
            }

            String promptMessage = fragment.getActivity().getResources().getString(R.string.OrdTicket_Price);
            spinner.setPrompt(promptMessage);
        } else {
            labelIndex = -1;
        }

        // Reversal keeps labelIndex on the same value. With 54 entries and labelIndex 3, it
        // becomes 54 - 3 - 1 = 50.
        if (!isAscending) {
            List<String> reversed = new ArrayList<String>();
            int total = buffer.size();
            for (int i = total - 1; i >= 0; --i) {
                reversed.add(buffer.get(i));
            }
            labelIndex = total - labelIndex - 1;
            buffer = reversed;
        }

        ArrayAdapter<String> adp = new ArrayAdapter<String>(hostActivity, android.R.layout.simple_spinner_item, buffer);
        adp.setDropDownViewResource(R.layout.myspinner_item);
        spinner.setAdapter(adp);
        spinner.setSelection(labelIndex);

    }

    /**
     * For a modify, the order type comes from queueType; otherwise it comes from the spinner
     * position. The codes "A" and "M" count as auction, which carries no price.
     */
    private boolean isAuctionOrder() {
        OrderTypeStruct orderType = null;
        if (orderAction.equals("M")) {
            orderType = OrderTypeStruct.getOrderTypeStruct(queueType, fragment.getActivity());
        } else {
            orderType = OrderTypeStruct.getOrderTypeStruct(ordTypeSpinner.getSelectedItemPosition(), fragment.getActivity());
        }
        return "A".equals(orderType.getOrderTypeCode()) || "M".equals(orderType.getOrderTypeCode());
    }

    /**
     * Negative positions, such as Spinner.INVALID_POSITION, are never treated as auction.
     */
    private boolean isAuctionPosition(int id) {
        if (id < 0) {
            return false;
        }
        OrderTypeStruct orderType = OrderTypeStruct.getOrderTypeStruct(id, fragment.getActivity());
        return "A".equals(orderType.getOrderTypeCode()) || "M".equals(orderType.getOrderTypeCode());
    }

    /**
     * Checks the ticket before the confirm dialog and stops at the first problem with a toast and
     * false. The checks are: price off the tick grid (skipped for auction types), a quantity that
     * Util.isValidQty rejects for the lot size, an empty order type code, and no chosen account
     * for new orders not opened from the portfolio.
     */
    private boolean validateOrder() {
        Resources resources = fragment.getResources();

        OrderTypeStruct orderType = null;
        // For the price check, queueType takes precedence over the spinner whenever it is set. The
        // later type-code check uses queueType only for modifies.
        if (queueType != null && !queueType.equals("")) {
            orderType = OrderTypeStruct.getOrderTypeStruct(queueType, fragment.getActivity());
        } else {
            orderType = OrderTypeStruct.getOrderTypeStruct((int) ordTypeSpinner.getSelectedItemId(), fragment.getActivity());
        }

        // Auction
        if (orderType.getOrderTypeCode().equals("A") || orderType.getOrderTypeCode().equals("M") || isAuctionOrder()) {

        } else {
            double price = getPrice();
            if (!Util.isPriceOnTickGrid(stockInfo.getSpreadType(), price)) {
                Toast.makeText(rootView.getContext(), resources.getText(R.string.OrdTicket_invalid_price), Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        int qty = getQty();

        if (!Util.isValidQty(qty, stockInfo.getLotSize())) {
            Toast.makeText(rootView.getContext(), resources.getText(R.string.OrdTicket_invalid_qty), Toast.LENGTH_SHORT).show();
            qtyEdit.selectAll();
            return false;
        }

        orderType = null;
        if (orderAction.equals("M")) {
            orderType = OrderTypeStruct.getOrderTypeStruct(queueType, fragment.getActivity());
        } else {
            orderType = OrderTypeStruct.getOrderTypeStruct((int) ordTypeSpinner.getSelectedItemId(), fragment.getActivity());
        }

        if (orderType.getOrderTypeCode().equals("")) {
            Toast.makeText(rootView.getContext(), resources.getText(R.string.RTN00202), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (orderAction.equals("N")) {
            if (source != null &&
                    !source.equals(srcPortfolio)) {
                if (Util.isEmptyOrPlaceholder(accountView.getText().toString())) {
                    Toast alert = Toast.makeText(fragment.getActivity().getBaseContext(), resources.getText(R.string.trade_alert_placeorder_noselectedaccount), Toast.LENGTH_SHORT);
                    alert.setMargin(0, 0.2f);
                    alert.show();
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Closes the keypad and lowers the ticket back. It does nothing when the keypad is not
     * showing.
     */
    private void hideKeypad() {
        if (keyboardWindow != null && keyboardWindow.isShowing()) {
            keyboardWindow.dismiss();
            containerPopup.update(0, 0, -1, -1);
            rootView.requestFocus();
        }
    }

    /**
     * Rebuilds the buy and sell shortcut rows. The account is ServerSession.selectedAccount, or the
     * default account when that is null. Without both an account and a cached quote, every
     * shortcut shows 0.
     */
    public void refreshQtyKeypad() {
        clearKeypadRows();
        // Here the quote is looked up under the HKG security code built from stockCode, while
        // other lookups in the ticket use the plain code.
        QuoteItem2 quote = ServerSession.findQuote(Util.buildSecurityCode("HKG", String.valueOf(stockCode)));
        Context context = fragment.getActivity();
        String selectedAccount = ServerSession.selectedAccount;
        Account account = TradeStorage.getAccount(selectedAccount == null ? ServerSession.clientCode : selectedAccount, "ALL");
        purchasePowerView.setText(account == null ? "HKD ---" : "HKD " + Util.formatAmount(account.getPurchasePower()));
        int lotSize;
        double exchangeRate;
        double buyingPower;
        int multiplier;
        double price;
        long sellableQty;
        if (account != null && quote != null) {
            // Negative purchase power is treated as none, so the buy rows show 0 rather than a
            // negative count.
            if (account.getPurchasePower() < 0.0) {
                buyingPower = 0.0;
            } else {
                buyingPower = account.getPurchasePower();
            }
            price = getPrice();
            lotSize = Integer.parseInt(quote.getLotSize());
            sellableQty = 0L;
            // The sellable quantity comes from the first portfolio entry for this account whose
            // normalized security id equals the quote's code. If none matches, it stays 0.
            Iterator<Portfolio> iterator = TradeStorage.getPortfolios().iterator();
            while (iterator.hasNext()) {
                Portfolio portfolio = iterator.next();
                if (account.getAccId().equals(portfolio.getAccId()) && quote.getStockCode().equals(Util.normalizeStockCode(portfolio.getSecId()))) {
                    sellableQty = portfolio.getSellableQty();
                    break;
                }
            }
            String ccy = quote.getCurrency();
            // JPY prices count 1000 times in the cost of a lot, the same factor the consideration
            // dialog applies.
            if (ccy.equals("JPY")) {
                multiplier = 1000;
            } else {
                multiplier = 1;
            }
            exchangeRate = TradeStorage.getExRate(ccy);
            sharesView.setText(context.getResources().getString(R.string.keyboard_shares, Util.formatLongNumber(sellableQty)));
        } else {
            sharesView.setText(context.getResources().getString(R.string.keyboard_shares, "---"));
            multiplier = 1;
            sellableQty = 0L;
            buyingPower = 0.0;
            price = 0.0;
            lotSize = 0;
            exchangeRate = 0.0;
        }
        TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams unitParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        unitParams.gravity = Gravity.CENTER_VERTICAL;
        LinearLayout.LayoutParams qtyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        qtyParams.gravity = Gravity.CENTER_VERTICAL;
        // Each ratio adds one buy row and one sell row. buyLabels and sellLabels are indexed the
        // same way as ratios.
        for (int i = 0; i < ratios.length; i++) {
            LinearLayout buyRow = new LinearLayout(context);
            TextView buyRatioView = new TextView(context);
            buyRatioView.setTextColor(context.getResources().getColor(R.color.white));
            buyRatioView.setTextSize(16.0F);
            if (i == 0) {
                buyRatioView.setText(buyLabels[i]);
                buyRow.addView(buyRatioView);
            } else {
                buyRatioView.setText(Html.fromHtml("<font><big><big>" + buyLabels[i] + "</big></big></font>"));
                buyRow.addView(buyRatioView);
                TextView buyUnitView = new TextView(context);
                buyUnitView.setTextColor(context.getResources().getColor(R.color.white));
                buyUnitView.setTextSize(16.0F);
                buyUnitView.setText("\b" + context.getString(R.string.buy_able_unit));
                buyRow.addView(buyUnitView, unitParams);
            }
            TransTextView buyQtyView = new TransTextView(context, null);
            buyQtyView.setTextColor(context.getResources().getColor(R.color.white));
            buyQtyView.setTextSize(Util.scaleTextSize(context, 16.0F));
            buyQtyView.setLocation("right|center_vertical");
            // whole lots affordable with the given share of the buying power
            double buyQty = Math.floor(ratios[i] * buyingPower / (price * lotSize * multiplier * exchangeRate)) * lotSize;
            String buyText;
            // Worked example: ratio 0.5, power 100000, price 10, lot 500, multiplier 1 and rate 1
            // give floor(50000 / 5000) * 500 = 5000 shares. A zero price, lot or rate would make
            // the double division infinite or NaN, so the row shows "0" instead.
            if (price != 0.0 && lotSize != 0 && exchangeRate != 0.0) {
                buyText = Util.formatQuantity(buyQty);
            } else {
                buyText = "0";
            }
            buyQtyView.setText(context.getResources().getString(R.string.keyboard_shares, buyText));
            buyRow.addView(buyQtyView, qtyParams);
            buyRow.setPadding(Util.dpToPx(context, 12.0F), Util.dpToPx(context, 6.0F), Util.dpToPx(context, 12.0F),
                    Util.dpToPx(context, 4.0F));
            buyRow.setBackground(context.getResources().getDrawable(R.drawable.keyboard_qty_mode_bg));
            // Tapping a shortcut row copies its text into the quantity field and closes the
            // keypad. The sell rows below do the same.
            final String buyValue = buyText;
            buyRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    qtyEdit.setText(buyValue);
                    qtyEdit.setSelection(buyValue.length());
                    hideKeypad();
                }
            });
            buyTable.addView(buyRow, rowParams);

            LinearLayout sellRow = new LinearLayout(context);
            TextView sellRatioView = new TextView(context);
            sellRatioView.setTextColor(context.getResources().getColor(R.color.white));
            sellRatioView.setTextSize(16.0F);
            if (i == 0) {
                sellRatioView.setText(sellLabels[i]);
                sellRow.addView(sellRatioView);
            } else {
                sellRatioView.setText(Html.fromHtml("<font><big><big>" + sellLabels[i] + "</big></big></font>"));
                sellRow.addView(sellRatioView);
                TextView sellUnitView = new TextView(context);
                sellUnitView.setTextColor(context.getResources().getColor(R.color.white));
                sellUnitView.setTextSize(16.0F);
                sellUnitView.setText("\b" + context.getString(R.string.sell_able_unit));
                sellRow.addView(sellUnitView, unitParams);
            }
            TransTextView sellQtyView = new TransTextView(context, null);
            sellQtyView.setTextColor(context.getResources().getColor(R.color.white));
            sellQtyView.setTextSize(Util.scaleTextSize(context, 16.0F));
            sellQtyView.setLocation("right|center_vertical");
            // whole lots within the given share of the sellable quantity
            double sellQty = Math.floor((double) sellableQty * ratios[i] / lotSize) * lotSize;
            String sellText = "0";
            // Example: 3000 sellable, ratio 0.75 and lot 1000 give floor(2.25) * 1000 = 2000.
            // Without a lot size, the row stays "0".
            if (lotSize != 0) {
                sellText = Util.formatQuantity(sellQty);
            }
            final String sellValue = sellText;
            sellQtyView.setText(context.getResources().getString(R.string.keyboard_shares, sellValue));
            sellRow.addView(sellQtyView, qtyParams);
            sellRow.setPadding(Util.dpToPx(context, 12.0F), Util.dpToPx(context, 6.0F), Util.dpToPx(context, 12.0F),
                    Util.dpToPx(context, 4.0F));
            sellRow.setBackground(context.getResources().getDrawable(R.drawable.keyboard_qty_mode_bg));
            sellRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    qtyEdit.setText(sellValue);
                    qtyEdit.setSelection(sellValue.length());
                    hideKeypad();
                }
            });
            sellTable.addView(sellRow, rowParams);
        }
        // Leaves only the table for the current side visible.
        setSideViews(bidAsk);
    }

    /**
     * Binds the ticket views from rootView and installs every listener. It needs rootView,
     * containerPopup and the intent fields to be set first. It registers for "modOrder" and
     * "newOrder" messages, which dismissTicket undoes.
     */
    @Override
    protected void initConfig() {
        super.initConfig();
        // Session id kept for modify requests. New orders read sessionParams again when they are
        // sent.
        sessionId = ServerSession.sessionParams.get("sessionId");
        TradeConnection.register2("modOrder", this);
        TradeConnection.register2("newOrder", this);

        ticketLayout = (LinearLayout) rootView.findViewById(R.id.TicketLayout);
        toBidAskLayout = (TableLayout) rootView.findViewById(R.id.ToBidAskLayout);
        ticketTable = (TableLayout) rootView.findViewById(R.id.layout_ticket);

        resources = rootView.getContext().getResources();
        titleView = (TextView) rootView.findViewById(R.id.TextView_Title);
        titleLayout = (LinearLayout) rootView.findViewById(R.id.lv_title);
        stockNameView = (TextView) rootView.findViewById(R.id.StockNameValue);
        orderTypeLandView = (TextView) rootView.findViewById(R.id.tv_ordertype_land);
        orderType2View = (TextView) rootView.findViewById(R.id.tv_orderType2);
        stockCodeView = (TextView) rootView.findViewById(R.id.StockCodeValue);
        stockNameView.setText("");
        stockCodeView.setText("");

        currencyView = (TextView) rootView.findViewById(R.id.TextView_Currency);
        lotView = (TextView) rootView.findViewById(R.id.TextView_Lot);


        rtQuoteButton = (Button) rootView.findViewById(R.id.Btn_RTQuote);
        priceEdit = (EditText) rootView.findViewById(R.id.EditTextPrice);
        priceEdit.setBackgroundResource(R.drawable.edittext_bg);
        priceEdit.setEnabled(true);
        priceEdit.setText("");

        priceEdit.setFilters(new InputFilter[]{new DecimalInputFilter(4, 3)});


        String plusSign = rootView.getContext().getString(R.string.OrdTicket_Plus);
        String minusSign = rootView.getContext().getString(R.string.OrdTicket_Minus);


        accountRow = (TableRow) rootView.findViewById(R.id.TableRow_account);
        accountView = (TextView) rootView.findViewById(R.id.sp_acc_id);

        // With refreshSetting "0", each button keeps its own id. Otherwise the plus and minus
        // roles are swapped onto the opposite views, and each view is labeled by its role.
        if ("0".equals(AppSettings.refreshSetting)) {
            pricePlusButton = (Button) rootView.findViewById(R.id.Btn_PricePlus);
            priceMinusButton = (Button) rootView.findViewById(R.id.Btn_PriceMinus);
            qtyPlusButton = (Button) rootView.findViewById(R.id.Btn_QtyPlus);
            qtyMinusButton = (Button) rootView.findViewById(R.id.Btn_QtyMinus);

            pricePlusButton.setText(plusSign);
            priceMinusButton.setText(minusSign);
            qtyPlusButton.setText(plusSign);
            qtyMinusButton.setText(minusSign);
        } else {
            pricePlusButton = (Button) rootView.findViewById(R.id.Btn_PriceMinus);
            pricePlusButton.setText(plusSign);
            priceMinusButton = (Button) rootView.findViewById(R.id.Btn_PricePlus);
            priceMinusButton.setText(minusSign);
            qtyPlusButton = (Button) rootView.findViewById(R.id.Btn_QtyMinus);
            qtyPlusButton.setText(plusSign);
            qtyMinusButton = (Button) rootView.findViewById(R.id.Btn_QtyPlus);
            qtyMinusButton.setText(minusSign);
        }
        pricePlusButton.setEnabled(true);
        priceMinusButton.setEnabled(true);



        bidButton = (Button) rootView.findViewById(R.id.Btn_ToBid);
        bidButton.setText(R.string.OrdTicket_Bid);
        askButton = (Button) rootView.findViewById(R.id.Btn_ToAsk);
        askButton.setText(R.string.OrdTicket_Ask);


        qtyEdit = (EditText) rootView.findViewById(R.id.EditTextQty);
        qtyEdit.setBackgroundResource(R.drawable.edittext_bg);
        qtyEdit.setText("");


        ordTypeRow = (TableRow) rootView.findViewById(R.id.TableRow_OrdType);
        ordTypeSpinner = (Spinner) rootView.findViewById(R.id.OrdTypeSpinner);
        ordTypeSpinner.setAdapter(OrderTypeStruct.getArrayAdapter(fragment.getActivity()));

        goodTillRow = (TableRow) rootView.findViewById(R.id.TableRow_GoodTillDate);
        goodTillDateView = (TextView) rootView.findViewById(R.id.tv_goodTillDate);
        gtdSpinner = (Spinner) rootView.findViewById(R.id.OrdGtdSpinner);

        // New orders pick a good-till date from a spinner. A modify shows the stored date
        // read-only, with "" shown as today.
        if (orderAction.equals("N")) {
            goodTillDateView.setVisibility(View.GONE);
            gtdSpinner.setVisibility(View.VISIBLE);
            String[] values;
            // formatTradeDates also sets tradeDate, which formatGoodTillDate compares against.
            if (goodTillDays > 1) {
                values = formatTradeDates(goodTillDays);
            } else {
                values = new String[]{resources.getString(R.string.goodTillDate_today)};
            }
            ArrayAdapter<String> adp = new ArrayAdapter<String>(fragment.getActivity(),
                    R.layout.my_spinner_text, values);
            adp.setDropDownViewResource(R.layout.myspinner_item);
            gtdSpinner.setAdapter(adp);
            gtdSpinner.setSelection(0);
        } else {
            goodTillDateView.setVisibility(View.VISIBLE);
            gtdSpinner.setVisibility(View.GONE);
            goodTillDateView.setText(gtdDate.equals("") ? resources.getString(R.string.goodTillDate_today) : Util.formatDateWithDashes(gtdDate));
        }

        // Back on the ticket closes the keypad first, and closes the ticket only when the keypad
        // is already gone. Returning false lets the event continue.
        rootView.setFocusableInTouchMode(true);
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyboardWindow != null && keyboardWindow.isShowing()) {
                            keyboardWindow.dismiss();
                            containerPopup.update(0, 0, -1, -1);
                            rootView.requestFocus();
                        } else {
                            dismissTicket();
                        }
                    }
                }
                return false;
            }
        });

        submitButton = (Button) rootView.findViewById(R.id.Btn_BidAsk);
        setSubmitEnabled(true);

        resetButton = (Button) rootView.findViewById(R.id.Btn_Reset);

        // Relies on source having been set by loadFromIntent. Only the liquidation sources change
        // the layout.
        adjustLayoutForQuote();
        TextView stockCodeText = (TextView) rootView.findViewById(R.id.TextView_StockCode);

        TextView labelTextView = null;
        labelTextView = (TextView) rootView.findViewById(R.id.TextView_Price);
        labelTextView.setText(resources.getString(R.string.OrdTicket_Price));
        labelTextView = (TextView) rootView.findViewById(R.id.TextView_Qty);
        labelTextView.setText(resources.getString(R.string.OrdTicket_Qty));
        labelTextView = (TextView) rootView.findViewById(R.id.TextView_OrdType);
        labelTextView.setText(resources.getString(R.string.OrdTicket_OrderType));
        labelTextView = (TextView) rootView.findViewById(R.id.TextView_OrdType1);
        labelTextView.setText(resources.getString(R.string.OrdTicket_OrderType));
        labelTextView = rtQuoteButton;
        labelTextView.setText(resources.getString(R.string.OrdTicket_RTQuote));

        refreshSideUi();

        priceEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        qtyEdit.setInputType(InputType.TYPE_CLASS_TEXT);



        // The DTDC button shows only when the intent named a dtdcStockCode. Each tap toggles the
        // ticket between that code and its own stock.
        dtdcButton = (ImageButton) rootView.findViewById(R.id.dtdc_btn);
        if (dtdcStockCode != null && !dtdcStockCode.equals("")) {
            dtdcButton.setVisibility(View.VISIBLE);
        } else {
            dtdcButton.setVisibility(View.GONE);
        }

        dtdcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean nextDtdcMode = false;

                // Integer.parseInt drops leading zeros, so "00123" becomes "123", the form used
                // for quote lookups. Without a cached quote, loadStockByCode subscribes, and
                // applyRecentStock fills the name when the quote arrives.
                if (!isDtdcMode) {
                    stockCode = String.valueOf(Integer.parseInt(dtdcStockCode));
                    stockCodeView.setText(dtdcStockCode);

                    QuoteItem2 quote = ServerSession.findQuote(String.valueOf(Integer.parseInt(dtdcStockCode)));
                    if (quote == null) {
                        loadStockByCode(String.valueOf(Integer.parseInt(dtdcStockCode)));
                    } else {

                        stockNameView.setText(quote.getStockName());
                        currencyView.setText(quote.getCurrency());
                    }
                    nextDtdcMode = true;
                } else {

                    // Switching back restores the stock from stockInfo, which applyRecentStock
                    // never modifies.
                    stockCode = String.valueOf(Integer.parseInt(stockInfo.getStockCode()));
                    stockCodeView.setText(StockFormatter.padToFiveDigitsStr(stockCode));
                    stockNameView.setText(stockInfo.getStockName());
                    currencyView.setText(stockInfo.getCurrency());
                    nextDtdcMode = false;
                }
                isDtdcMode = nextDtdcMode;
            }
        });


        if (!"".equals(stockCode)) {


            // News tickets show the bid/ask switch buttons in place of the title bar.
            if (isNews) {
                titleLayout.setVisibility(LinearLayout.GONE);
                toBidAskLayout.setVisibility(TableLayout.VISIBLE);
            } else {
                titleLayout.setVisibility(LinearLayout.VISIBLE);
                toBidAskLayout.setVisibility(TableLayout.GONE);
            }


            if (orderAction.equals("N")) {
                if (bidAsk.equals("B")) {
                    titleView.setText(resources.getText(R.string.OrdTicket_Bid));
                } else {
                    titleView.setText(resources.getText(R.string.OrdTicket_Ask));
                }
                // Account selection appears only for new orders not launched from the portfolio.
                // The chosen account is also stored in ServerSession.selectedAccount, which
                // refreshQtyKeypad and submitNewOrder read.
                if (source == null || !source.equals(srcPortfolio)) {
                    accountRow.setVisibility(View.VISIBLE);
                    accountView = ((TextView) rootView.findViewById(R.id.sp_acc_id));

                    Util.refreshCodeDisplay(accountView);
                    accountPicker = new AccountListPopup(rootView.getContext());
                    accountPicker.setListener(new AccountListPopup.OnAccountSelectListener() {
                        @Override
                        public void onAccountSelected(String accountId) {
                            ServerSession.selectedAccount = accountId;
                            accountView.setText(accountId);
                        }
                    });
                    accountView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            accountPicker.show(fragment.getView(), accountView.getText().toString(), ServerSession.accountIds);

                        }
                    });
                    Util.setViewEnabledIfHasCodes(accountView);
                } else {
                    accountRow.setVisibility(View.GONE);
                }
            } else {
                // Modify tickets show a side-specific title followed by the order reference in
                // brackets, and they have no account row.
                if (bidAsk.equals("B")) {
                    titleView.setText(resources.getText(R.string.modOrd_bid_title));
                } else {
                    titleView.setText(resources.getText(R.string.modOrd_ask_title));
                }
                titleView.setText(titleView.getText() + "(" + refNo + ")");

                accountRow.setVisibility(View.GONE);
            }


            ordTypeSpinner.setVisibility(View.VISIBLE);
            orderType2View.setVisibility(View.GONE);

            // A cached quote fills the ticket at once unless the nominal price is requested.
            // Otherwise the header is cleared and a subscription is started, and updateQuotes
            // completes the details.
            QuoteItem2 quote = ServerSession.findQuote(stockCode);
            if (!setNominalPrice && quote != null) {

                loadCurrentStock();
            } else {
                clearStockInfo();
            }
            titleView.setTextColor(Color.rgb(255, 255, 255));
        }
        // The portfolio and second liquidation sources title a sell as a liquidation.
        // refreshSideUi and the end of this method set the same title again.
        if (source.equals(srcPortfolio) || source.equals(srcLiquidateB)) {
            if (bidAsk.equals("B")) {
                titleView.setText(resources.getText(R.string.OrdTicket_Bid));
            } else {
                titleView.setText(resources.getText(R.string.portfolio_liquidate).toString().trim());
            }
        }

        rtQuoteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                priceLoaded = false;
                if (!priceLoaded) {
                    openRtQuote();
                }
            }
        });

        // News tickets start blank. Otherwise the quantity comes from the intent, or from a
        // lot-aligned value starting at 0 using whatever lot size stockInfo holds so far. The
        // price comes from the nominal price, the intent, or 0.
        if (isNews) {
            priceEdit.setText("");
            qtyEdit.setText("");
        } else {
            if (qtyFromIntent > 0) {
                qtyEdit.setText(Util.formatLongNumber(qtyFromIntent));
                qtyPrefilled = true; // the first quote must not replace it with one lot
            } else {
                int qty = 0;
                qty = Util.ceilToLotSize(qty, stockInfo.getLotSize());
                qtyEdit.setText(Util.formatIntText(qty));
            }

            if (setNominalPrice) {
                priceEdit.setText(Util.formatPlainThreeDecimals(stockInfo.getNominalPrice()));
            } else {
                if (priceFromIntent == 0) {
                    priceEdit.setText(Util.formatPlainThreeDecimals(0));
                } else {
                    priceEdit.setText(Util.formatPlainThreeDecimals(priceFromIntent));
                }
            }
        }



        if (allowAction.equals("R")) {
            resetButton.setText(R.string.OrdTicket_Reset);
        } else if (allowAction.equals("C")) {
            resetButton.setText(R.string.OrdTicket_Close);
        }


        // A fixed queue type hides the order type row and selects that type's position. An auction
        // type also blanks and disables the price field and its buttons.
        if (queueType.equals("")) {
            ordTypeRow.setVisibility(TableRow.VISIBLE);
            ordTypeSpinner.setSelection(NetworkConfig.defaultOrderTypeIndex);
            ordTypeSpinner.setEnabled(true);
        } else {
            ordTypeRow.setVisibility(TableRow.GONE);
            int pos = OrderTypeStruct.getOrderTypeStruct(queueType, fragment.getActivity()).getOrderTypePosition();
            ordTypeSpinner.setSelection(pos);
            ordTypeSpinner.setEnabled(false);
            if (isAuctionPosition(pos)) {
                priceEdit.setText("");
                priceEdit.setEnabled(false);
                pricePlusButton.setEnabled(false);
                priceMinusButton.setEnabled(false);
            }
        }


        // Lifting the finger ends a price-plus repeat and removes its pending run. Returning false
        // lets the button handle the touch as usual.
        pricePlusButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (pricePlusRepeating) {
                        pricePlusRepeating = false;
                        uiHandler.removeCallbacks(priceUpRepeater);
                    }
                }
                return false;
            }
        });

        // A long press starts repeating after 300 ms. Returning false leaves the click path
        // active, and the click handler stops a repeat that is still flagged instead of stepping.
        qtyPlusButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                qtyPlusRepeating = true;
                uiHandler.postDelayed(qtyUpRepeater, 300);
                return false;
            }
        });

        qtyMinusButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                qtyMinusRepeating = true;
                uiHandler.postDelayed(qtyDownRepeater, 300);
                return false;
            }
        });

        pricePlusButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                pricePlusRepeating = true;
                uiHandler.postDelayed(priceUpRepeater, 300);
                return false;
            }
        });

        priceMinusButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (priceMinusRepeating) {
                        priceMinusRepeating = false;
                        uiHandler.removeCallbacks(priceDownRepeater);
                    }
                }
                return false;
            }
        });

        priceMinusButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                priceMinusRepeating = true;
                uiHandler.postDelayed(priceDownRepeater, 300);
                return false;
            }
        });

        // A normal tap moves the price one tick up, or stops a repeat that is still running.
        pricePlusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (pricePlusRepeating) {
                    pricePlusRepeating = false;
                    uiHandler.removeCallbacks(priceUpRepeater);
                } else {
                    double lastPrice = getPrice();
                    double newPrice = Util.getHigherTickPrice(stockInfo.getSpreadType(), lastPrice);
                    setTextKeepCursor(priceEdit, Util.formatPlainThreeDecimals(newPrice));
                }
            }
        });

        priceMinusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (priceMinusRepeating) {
                    priceMinusRepeating = false;
                    uiHandler.removeCallbacks(priceDownRepeater);
                } else {

                    double lastPrice = getPrice();
                    double newPrice = Util.getLowerTickPrice(stockInfo.getSpreadType(), lastPrice);
                    setTextKeepCursor(priceEdit, Util.formatPlainThreeDecimals(newPrice));
                }
            }
        });

        qtyPlusButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (qtyPlusRepeating) {
                        qtyPlusRepeating = false;
                        uiHandler.removeCallbacks(qtyUpRepeater);
                    }
                }
                return false;
            }
        });


        // A tap steps the quantity with Util.ceilToLotSize, or stops a repeat that is still
        // running.
        qtyPlusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (qtyPlusRepeating) {
                    qtyPlusRepeating = false;
                    uiHandler.removeCallbacks(qtyUpRepeater);
                } else {

                    int lastQty = getQty();
                    int newQty = Util.ceilToLotSize(lastQty, stockInfo.getLotSize());
                    setTextKeepCursor(qtyEdit, Util.formatIntText(newQty));
                }
            }
        });

        qtyMinusButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (qtyMinusRepeating) {
                        qtyMinusRepeating = false;
                        uiHandler.removeCallbacks(qtyDownRepeater);
                    }
                }
                return false;
            }
        });


        qtyMinusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (qtyMinusRepeating) {
                    qtyMinusRepeating = false;
                    uiHandler.removeCallbacks(qtyDownRepeater);
                } else {

                    int lastQty = getQty();
                    int newQty = Util.floorToLotSize(lastQty, stockInfo.getLotSize());
                    setTextKeepCursor(qtyEdit, Util.formatIntText(newQty));
                }
            }
        });

        // Reset or Close first broadcasts an "isQuoteDual" intent once, if IS_QUOTE_DUAL was "Y",
        // then closes the ticket and the keypad.
        resetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isQuoteDual) {
                    Intent intent = new Intent("isQuoteDual");
                    hostActivity.sendBroadcast(intent);
                    isQuoteDual = false;
                }
                dismissTicket();
                keyboardWindow.dismiss();
            }
        });

        // Falls back to the default order type if the spinner still has no selection.
        if (ordTypeSpinner.getSelectedItem() == null) {
            ordTypeSpinner.setSelection(NetworkConfig.defaultOrderTypeIndex);
        }


        // Picking an auction type blanks and disables the price field and its buttons; any other
        // type enables them. The side styling is refreshed in either case.
        ordTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                boolean isEnable = true;
                if (isAuctionPosition(position)) {
                    priceEdit.setText("");
                    isEnable = false;
                }

                priceEdit.setEnabled(isEnable);
                pricePlusButton.setEnabled(isEnable);
                priceMinusButton.setEnabled(isEnable);

                refreshSideUi();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                refreshSideUi();
                return;
            }
        });

        bidButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switchSide("B");
            }
        });

        askButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switchSide("A");
            }
        });


        // Submit closes the keypad, validates the ticket and ignores taps while a confirm dialog
        // is open. It then checks for a conflicting order with the same side, stock, price,
        // account and type before opening the confirm dialog.
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                refreshSideUi();
                if (keyboardWindow.isShowing()) {
                    keyboardWindow.dismiss();
                    containerPopup.update(0, 0, -1, -1);
                }

                if (!validateOrder()) {
                    return;
                }
                if (confirmDialog != null && confirmDialog.isShowing()) {
                    return;
                }

                // With suppressFocus false, the +/- buttons and repeaters leave the fields
                // unchanged until a dialog restores the flag.
                setSuppressFocus(false);

                double price = getPrice();
                String side = "S";
                if (bidAsk.equals("B")) {
                    side = "B";
                }

                String orderSide = side;
                String secId = stockCode;
                // clientId is the override account when one came in, otherwise the shown account.
                // It is used only for the conflict check.
                String clientId = accountOverride == null ? accountView.getText().toString() : accountOverride;
                int qty = getQty();
                double dPrice = price;
                // Auction orders are checked for conflicts with a price of 0.
                if (isAuctionOrder()) {
                    dPrice = 0;
                }

                String orderTypeCode = orderAction.equals("M") ? OrderTypeStruct.getOrderTypeStruct(queueType, fragment.getActivity()).getOrderTypeCode() : OrderTypeStruct.getOrderTypeStruct(ordTypeSpinner.getSelectedItemPosition(), fragment.getActivity()).getOrderTypeCode();
                if (Util.hasConflictingOrder("HKG", orderSide, secId, dPrice, clientId, orderTypeCode)) {
                    showDirectTradeConfirm();
                } else {
                    submitWithQty(qty);
                }

            }
        });

        // Closing the ticket popup closes the keypad too.
        containerPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (keyboardWindow != null && keyboardWindow.isShowing()) {
                    keyboardWindow.dismiss();
                }
            }
        });

        priceEdit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyboardWindow != null && keyboardWindow.isShowing()) {
                            keyboardWindow.dismiss();
                            containerPopup.update(0, 0, -1, -1);
                            rootView.requestFocus();
                        } else {
                            dismissTicket();
                        }
                    }
                }
                return false;
            }
        });

        // Tapping the price field binds the spinner row to it and, if the keypad is closed, opens
        // it on the digit page.
        priceEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinnerRow.setVisibility(View.VISIBLE);
                bindFieldSpinner(keyPromptView, keySpinner, priceEdit);
                if (!keyboardWindow.isShowing()) {
                    refreshSideUi();

                    setKeypadVisible(false);
                    keyboardWindow.showAtLocation(fragment.getView(), Gravity.BOTTOM, 0, 0);

                }
            }
        });

        // keep the system keyboard hidden while still moving the cursor on touch
        priceEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                spinnerRow.setVisibility(View.VISIBLE);
                EditText edittext = (EditText) v;
                int inType = edittext.getInputType();
                edittext.setInputType(InputType.TYPE_NULL);
                edittext.onTouchEvent(event);
                edittext.setInputType(inType);
                v.requestFocus();
                bindFieldSpinner(keyPromptView, keySpinner, priceEdit);
                return true;
            }
        });
        // As with price, the input type is briefly TYPE_NULL so the field handles the touch and
        // places the cursor without raising the system keyboard. The touch is then consumed.
        qtyEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                spinnerRow.setVisibility(View.VISIBLE);
                EditText edittext = (EditText) v;
                int inType = edittext.getInputType();
                edittext.setInputType(InputType.TYPE_NULL);
                edittext.onTouchEvent(event);
                edittext.setInputType(inType);
                v.requestFocus();
                bindFieldSpinner(keyPromptView, keySpinner, qtyEdit);
                return true;
            }
        });
        qtyEdit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyboardWindow != null && keyboardWindow.isShowing()) {
                            keyboardWindow.dismiss();
                            containerPopup.update(0, 0, -1, -1);
                            rootView.requestFocus();
                        } else {
                            dismissTicket();
                        }
                    }
                }
                return false;
            }
        });


        // When a real price is typed while the quantity is 0, the quantity becomes the lot-aligned
        // value starting from 0.
        priceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (getQty() == 0 && !"".equals(s.toString()) && !"0".equals(s.toString())) {
                    int qty = 0;
                    qty = Util.ceilToLotSize(qty, stockInfo.getLotSize());
                    qtyEdit.setText(Util.formatIntText(qty));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // Focus on price rebinds the spinner and selects the text or moves the cursor to the end,
        // depending on settings. It switches the keypad to the digit page and opens the keypad if
        // it is closed.
        priceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    spinnerRow.setVisibility(View.VISIBLE);
                    bindFieldSpinner(keyPromptView, keySpinner, priceEdit);
                    selectAllOrEnd();
                    setKeypadVisible(false);

                }
                if (hasFocus && !keyboardWindow.isShowing()) {
                    refreshSideUi();
                    keyboardWindow.showAtLocation(fragment.getView(), Gravity.BOTTOM, 0, 0);
                }
            }
        });

        // Focus on quantity does the same, but shows the tab row and the last chosen quantity tab.
        qtyEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    spinnerRow.setVisibility(View.VISIBLE);
                    bindFieldSpinner(keyPromptView, keySpinner, qtyEdit);
                    selectAllOrEnd();
                    setKeypadVisible(true);
                }

                if (hasFocus && !keyboardWindow.isShowing()) {
                    refreshSideUi();
                    keyboardWindow.showAtLocation(fragment.getView(), Gravity.BOTTOM, 0, 0);

                }
            }
        });

        qtyEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinnerRow.setVisibility(View.VISIBLE);
                bindFieldSpinner(keyPromptView, keySpinner, qtyEdit);
                if (!keyboardWindow.isShowing()) {
                    refreshSideUi();

                    setKeypadVisible(true);

                    keyboardWindow.showAtLocation(fragment.getView(), Gravity.BOTTOM, 0, 0);
                }
            }
        });

        rtQuoteButton.setVisibility(View.VISIBLE);
        pricePlusButton.setVisibility(View.VISIBLE);
        priceMinusButton.setVisibility(View.VISIBLE);
        qtyPlusButton.setVisibility(View.VISIBLE);
        qtyMinusButton.setVisibility(View.VISIBLE);

        currencyView.setVisibility(View.VISIBLE);
        lotView.setVisibility(View.VISIBLE);

        // The default source hides the stock name row and gives the price row 25 px of top
        // padding.
        View stockNameValueRow = rootView.findViewById(R.id.StockName_row);
        if (source.equals(srcDefault)) {
            stockNameValueRow.setVisibility(View.GONE);
            View stockPriceValueRow = rootView.findViewById(R.id.stockPrice_row);
            stockPriceValueRow.setPadding(stockPriceValueRow.getPaddingLeft(), 25, stockPriceValueRow.getPaddingRight(), stockPriceValueRow.getPaddingBottom());
        } else {
            stockNameValueRow.setVisibility(View.VISIBLE);
        }

        //this is the position to set the title of the bidask ticket
        if (source.equals(srcPortfolio) || source.equals(srcLiquidateB)) {
            if (bidAsk.equals("B")) {
                titleView.setText(resources.getText(R.string.OrdTicket_Bid));
            } else {
                titleView.setText(resources.getText(R.string.portfolio_liquidate).toString().trim());
            }
        }


        View orderType1Row = rootView.findViewById(R.id.OrderType_Row1);
        orderType1Row.setVisibility(View.GONE);
        orderTypeLandView.setVisibility(View.GONE);
        View orderType2Row = rootView.findViewById(R.id.TableRow_OrdType);
        // The confirm source shows the queue type as text, using its string resource when it has
        // one. Liquidation sources hide the quote button and show the type in the landscape label.
        // Every other source keeps the spinner row.
        if (source.equals(srcConfirm)) {
            // use the order type from queue ID (not spinner)
            orderType1Row.setVisibility(View.VISIBLE);
            orderType2Row.setVisibility(View.GONE);

            TextView orderTypeView =
                    (TextView) rootView.findViewById(R.id.TextView_OrderTypeValue);

            OrderTypeStruct orderType = OrderTypeStruct.getOrderTypeStruct(queueType, fragment.getActivity());
            if (orderType.getOrderTypeStringId() > 0)
                orderTypeView.setText(orderType.getOrderTypeStringId());
            else
                orderTypeView.setText(orderType.getOrderTypeCode());

        } else if (source.equals(srcLiquidateA) || source.equals(srcLiquidateB)) {
            rtQuoteButton.setVisibility(View.GONE);
            orderTypeLandView.setVisibility(View.VISIBLE);
            OrderTypeStruct orderType = OrderTypeStruct.getOrderTypeStruct(queueType, fragment.getActivity());
            orderTypeLandView.setText(orderType.getOrderTypeStringId());
        } else {
            orderType2Row.setVisibility(View.VISIBLE);
        }
        updateQuoteButton();
    }

    /**
     * For productId "1", the label depends on the remaining quote count, and an unreadable count
     * counts as zero. "3" always gets the delayed-quote label.
     */
    private void updateQuoteButton() {
        String text = resources.getString(R.string.OrdTicket_RTQuote);
        if (ServerSession.productId.equals("1")) {
            int count = 0;
            try {
                count = Integer.parseInt(ServerSession.getQuoteCount());
            } catch (Exception e) {
            }

            if (count > 0) {
                text = resources.getString(R.string.OrdTicket_RTQuote);
            } else {
                text = resources.getString(R.string.OrdTicket_DLQuote);
            }
        } else if (ServerSession.productId.equals("3")) {
            text = resources.getString(R.string.OrdTicket_DLQuote);
        }

        rtQuoteButton.setText(text);
        selectAllOrEnd();
    }


    /**
     * Acts on quantity unless price alone has focus. Depending on NetworkConfig.selectAllOnFocus, it
     * selects all or moves the cursor to the end.
     */
    private void selectAllOrEnd() {
        if (NetworkConfig.selectAllOnFocus) {
            EditText editText = qtyEdit;
            if (qtyEdit == null || !qtyEdit.isFocused()) {
                if (priceEdit != null && priceEdit.isFocused()) {
                    editText = priceEdit;
                }
            }
            editText.selectAll();
        } else {
            EditText editText = qtyEdit;
            if (qtyEdit == null || !qtyEdit.isFocused()) {
                if (priceEdit != null && priceEdit.isFocused()) {
                    editText = priceEdit;
                }
            }
            editText.setSelection(editText.getText().toString().length());
        }
    }

    /**
     * Sets the text and puts the cursor at its end, but only while suppressFocus is true;
     * otherwise the call changes nothing.
     */
    private void setTextKeepCursor(EditText editText, String text) {
        if (suppressFocus) {
            int selection = text.length();
            editText.setText(text);
            editText.setSelection(selection, selection);
        }
    }

    /**
     * Liquidation sources compact the layout: submit and reset lose 12 and 8 px of height, the
     * rows get small negative margins, and both fields grow 100 px wider. Other sources keep the
     * layout as inflated.
     */
    private void adjustLayoutForQuote() {
        if (source.equals(srcLiquidateA) || source.equals(srcLiquidateB)) {
            ViewGroup.LayoutParams submitParams = submitButton.getLayoutParams();
            ViewGroup.LayoutParams resetParams = resetButton.getLayoutParams();

            submitParams.height = submitParams.height - 12;
            resetParams.height = resetParams.height - 8;

            submitButton.setLayoutParams(submitParams);
            resetButton.setLayoutParams(resetParams);

            ViewGroup.MarginLayoutParams marginLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            marginLayoutParams.setMargins(0, -3, 0, -3);

            rootView.findViewById(R.id.stockPrice_row).setLayoutParams(marginLayoutParams);
            rootView.findViewById(R.id.stockQty_row).setLayoutParams(marginLayoutParams);
            rootView.findViewById(R.id.TableRow_OrdType).setLayoutParams(marginLayoutParams);
            rootView.findViewById(R.id.TableRow_bidAskBtn).setLayoutParams(marginLayoutParams);

            rootView.findViewById(R.id.StockName_row).setLayoutParams(marginLayoutParams);

            ViewGroup.MarginLayoutParams textLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textLayoutParams.setMargins(0, -4, 0, -1);

            rootView.findViewById(R.id.TextView_Currency).setLayoutParams(textLayoutParams);

            rootView.findViewById(R.id.TextView_Lot).setLayoutParams(textLayoutParams);

            ViewGroup.LayoutParams priceParams = priceEdit.getLayoutParams();
            ViewGroup.LayoutParams qtyParams = qtyEdit.getLayoutParams();

            priceParams.width += 100;
            qtyParams.width += 100;

            priceEdit.setLayoutParams(priceParams);
            qtyEdit.setLayoutParams(qtyParams);
        }
    }

    /**
     * New orders go straight to the confirm dialog. Modifies need a changed price or quantity,
     * otherwise a toast is shown; any other action does nothing. isModifyPending then keeps quote
     * prices out of the field while the dialog is open.
     */
    public void submitWithQty(int qty) {
        if (!orderAction.equals("N")) {
            if (!orderAction.equals("M")) {
                return;
            }
            if (!hasChanged()) {
                showToast(resources.getText(R.string.modOrd_no_change).toString());
                setSuppressFocus(true);
                return;
            }
        }

        isModifyPending = true;
        showOrderConfirm(null);
    }

    /**
     * Only the first item is used. isRecentLoading decides whether it belongs to dtdcStockCode or
     * to the ticket's own stock.
     */
    @Override
    public void updateQuotes(ArrayList<QuoteItem2> items) {
        if (items.size() > 0) {
            if (!isRecentLoading) {
                applyStockInfo(items.get(0));
            } else {
                applyRecentStock(items.get(0));
            }
        }
    }

    @Override
    public void refreshView() {

    }

    public void setBidAskEnabled(boolean enabled) {
        bidButton.setEnabled(enabled);
        askButton.setEnabled(enabled);
    }

    public boolean isTicketShowing() {
        if (mainPopup != null) {
            return mainPopup.isShowing();
        }
        return false;
    }

    /**
     * Opens the quote screen with the shown code and name and whether the order is an auction,
     * then records screenBottomGap.
     */
    protected void openRtQuote() {
        Bundle extras = new Bundle();
        extras.putString("STOCK_CODE", stockCodeView.getText().toString());
        extras.putString("STOCK_NAME", stockNameView.getText().toString());
        extras.putBoolean("IS_AUCTION", isAuctionOrder());
        Intent rtIntent = new Intent();
        rtIntent.putExtras(extras);
        rtIntent.setClass(fragment.getActivity(), RTQuoteActivityForFM.class);
        fragment.getActivity().startActivity(rtIntent);
        computeScreenGap();
    }

    /**
     * Resets every intent-driven field to its default and overwrites it from the extras present,
     * then calls initConfig and bindKeypadViews. It must run after attachWindows.
     */
    public void loadFromIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        bidAsk = "B";
        if (extras.containsKey("BID_ASK")) {
            bidAsk = extras.getString("BID_ASK");
        }

        if (extras.containsKey("STOCK_CODE")) {
            stockCode = extras.getString("STOCK_CODE");
        } else {
            stockCode = "";
        }

        // Integer.parseInt strips leading zeros, so "00123" becomes "123". The code must therefore
        // be numeric.
        stockCode = String.valueOf(Integer.parseInt(stockCode));

        if (extras.containsKey("IS_QUOTE_DUAL")) {
            if (extras.getString("IS_QUOTE_DUAL").equals("Y")) {
                isQuoteDual = true;
            } else {
                isQuoteDual = false;
            }
        } else {
            isQuoteDual = false;
        }

        if (extras.containsKey("GTD")) {
            gtdDate = extras.getString("GTD");
        } else {
            gtdDate = "";
        }

        qtyFromIntent = 0;
        if (extras.containsKey("QTY")) {
            qtyFromIntent = extras.getLong("QTY");
        }
        // The intent values also serve as the baseline for hasChanged.
        initialQty = qtyFromIntent;

        setNominalPrice = false;
        if (extras.containsKey("SET_NOMINAL_PRICE")) {
            setNominalPrice = extras.getBoolean("SET_NOMINAL_PRICE");
        }

        isNews = false;
        if (extras.containsKey("NEWS_CONTENT")) {
            isNews = extras.getBoolean("NEWS_CONTENT");
        }

        priceFromIntent = 0.0;
        // PRICE is ignored when the nominal price is requested.
        if (!setNominalPrice && extras.containsKey("PRICE")) {
            priceFromIntent = extras.getDouble("PRICE");
        }

        initialPrice = priceFromIntent;

        allowAction = "R";
        if (extras.containsKey("ALLOW_ACTION")) {
            allowAction = extras.getString("ALLOW_ACTION");
        }

        queueType = "";
        if (extras.containsKey("QUEUE_TYPE")) {
            queueType = extras.getString("QUEUE_TYPE");
        }

        orderAction = "N";
        if (extras.containsKey("ORDER_ACTION")) {
            orderAction = extras.getString("ORDER_ACTION");
        }

        refNo = "";
        if (extras.containsKey("REF_NO")) {
            refNo = extras.getString("REF_NO");
        }

        source = srcDefault;
        if (extras.containsKey("SRC")) {
            source = extras.getString("SRC");
        }

        dtdcStockCode = "";
        isDtdcMode = false;
        if (extras.containsKey("DTDC_STOCK")) {
            dtdcStockCode = extras.getString("DTDC_STOCK");
        }
        initConfig();
        bindKeypadViews();
    }

    /**
     * Sends a modify for refNo with the field values and consideration warning "Y", then files it
     * under its message ref for the reply handler.
     */
    protected void submitModifyOrder() {
        ModifyOrderRequest order = new ModifyOrderRequest();
        order.setSessionId(sessionId);
        order.setOrigOrderId(refNo);
        order.setPrice(getPrice());
        order.setQty(getQty());
        order.setConsiderationWarning("Y");

        synchronized (requestLock) {
            TradeConnection.sendMessage(order);
            pendingRequests.put(order.getMsgRef(), order);
        }


    }

    public void setSubmitEnabled(boolean valid) {
        submitButton.setEnabled(valid);
    }

    /**
     * Applies only while the ticket is showing and isModifyPending is clear.
     */
    public void onPriceUpdated(double price) {
        if (mainPopup != null && mainPopup.isShowing()) {
            if (!isModifyPending) {
                updatePriceFromQuote(price);
            }
        }
    }

    public void setSuppressFocus(boolean suppress) {
        this.suppressFocus = suppress;
    }

    /**
     * A negative price leaves the field alone but still refreshes the quote button. Auction orders
     * clear and disable the field, and the +/- buttons follow the field's enabled state.
     */
    public void updatePriceFromQuote(double price) {

        if (price >= 0) {
            if (isAuctionOrder()) {
                priceEdit.setText("");
                priceEdit.setEnabled(false);
            } else {
                priceEdit.setText(Util.formatPlainThreeDecimals(price));
                priceEdit.setEnabled(true);
            }
            pricePlusButton.setEnabled(priceEdit.isEnabled());
            priceMinusButton.setEnabled(priceEdit.isEnabled());
        }
        updateQuoteButton();
    }

    /**
     * Example: a display 1920 px tall with the anchor at 1200 px gives 720.
     */
    public void computeScreenGap() {
        int[] location = new int[2];
        if (isPhone) {
            titleView.getLocationOnScreen(location);
        } else {
            priceEdit.getLocationOnScreen(location);
            location[1] -= 20;
        }
        int popTop = location[1];
        DisplayMetrics metrics = new DisplayMetrics();
        fragment.getActivity().getWindowManager()
                .getDefaultDisplay().getMetrics(metrics);
        screenBottomGap = metrics.heightPixels - popTop;
    }

    /**
     * Must run before loadFromIntent, because initConfig reads rootView (the container's content
     * view) and the keypad popup stored here.
     */
    public void attachWindows(Activity activity, PopupWindow containerPopup, PopupWindow keyboardWindow) {
        this.hostActivity = activity;
        this.containerPopup = containerPopup;
        this.keyboardWindow = keyboardWindow;
        rootView = containerPopup.getContentView();

    }

    /**
     * Builds the confirm dialog from the current fields; it does nothing if one is already
     * showing. New orders use orderconfirm with the account, side, spinner type and good-till
     * date. Modifies use modify_order_confirm with the reference and queue type.
     */
    public void showOrderConfirm(final String[] charge) {
        hideProgress();

        if (confirmDialog != null && confirmDialog.isShowing()) {
            return;
        }

        final Context context = fragment.getActivity();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        double price = getPrice();
        int qty = getQty();
        final String ccy = stockInfo.getCurrency();

        // Total is price times quantity, for example 2.5 x 4000 = 10000. It is shown in the
        // stock's currency unless that currency is JPY.
        double totalVal = price * qty;

        View layout;
        if (orderAction.equals("N")) {
            layout = inflater.inflate(R.layout.orderconfirm,
                    (ViewGroup) rootView.findViewById(R.id.ConfirmView_Layout_Root));

            layout.findViewById(R.id.tr_refval).setVisibility(View.GONE);
        } else {

            layout = inflater.inflate(R.layout.modify_order_confirm,
                    (ViewGroup) rootView.findViewById(R.id.ConfirmView_Layout_Root));
        }

        // The background and isBidSide follow the side; isBidSide then picks the modify dialog's
        // title.
        if (bidAsk.equals("B")) {
            layout.setBackgroundResource(R.drawable.bidconfirmbg);
            isBidSide = true;
        } else if (bidAsk.equals("A")) {
            layout.setBackgroundResource(R.drawable.askconfirmbg);
            isBidSide = false;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);


        builder.setView(layout);
        confirmDialog = builder.create();
        if (orderAction.equals("N")) {
            confirmDialog.setTitle(rootView.getResources().getText(
                    R.string.order_confirm));
        } else {
            if (isBidSide) {
                confirmDialog.setTitle(rootView.getResources().getText(
                        R.string.dialog_modify_buy_title));
            } else {
                confirmDialog.setTitle(rootView.getResources().getText(
                        R.string.dialog_modify_sell_title));
            }
        }
        String priceStr = new DecimalFormat("#,###,##0.000").format(price);
        boolean isAuction = isAuctionOrder();
        TextView valueView;

        if (orderAction.equals("M")) {
            TextView textView;

            ((TextView) layout.findViewById(R.id.Ref_num)).setText(refNo);

            textView =
                    (TextView) layout.findViewById(R.id.Action_Val);

            OrderTypeStruct orderType = OrderTypeStruct.getOrderTypeStruct(queueType, fragment.getActivity());
            if (orderType.getOrderTypeStringId() > 0)
                textView.setText(orderType.getOrderTypeStringId());
            else
                textView.setText(orderType.getOrderTypeCode());

            if (bidAsk.equals("B")) {
                TextView label = (TextView) layout.findViewById(R.id.tv_totalAmt_label);
                label.setText(rootView.getResources().getString(R.string.OrdTicket_Amount_B));
            } else if (bidAsk.equals("A")) {
                TextView label = (TextView) layout.findViewById(R.id.tv_totalAmt_label);
                label.setText(rootView.getResources().getString(R.string.OrdTicket_Amount_S));
            }

            String fiveDigitStockCode = "";
            if (stockCodeView.getText() == null || stockCodeView.getText().toString().equals("")) {
                fiveDigitStockCode = stockInfo.getStockCode();
            } else {
                fiveDigitStockCode = stockCodeView.getText().toString();
            }
            // The code is re-padded, so "123" becomes "00123"; it must be numeric.
            int stockToInt = Integer.parseInt(fiveDigitStockCode);
            String stockCodeWithLeadingZeros = String.format("%05d", stockToInt);
            ((TextView) layout.findViewById(R.id.StockCode_Val)).setText(stockCodeWithLeadingZeros);

            valueView = ((TextView) layout.findViewById(R.id.StockName_Val));
            // The stock name is limited to half the screen width.
            TableRow.LayoutParams param =
                    new TableRow.LayoutParams(MQS.screenWidth * 1 / 2, ViewGroup.LayoutParams.WRAP_CONTENT);

            valueView.setLayoutParams(param);
            valueView.setText(stockInfo.getStockName() != null ? stockInfo.getStockName() : stockNameView.getText().toString());

            valueView = ((TextView) layout.findViewById(R.id.Price_Val));
            // An auction modify shows a dash for the price and also blanks and disables the
            // ticket's price field.
            if (isAuction || orderType.getOrderTypeCode().equals("A") || orderType.getOrderTypeCode().equals("M")) {
                valueView.setText(currencyView.getText() + " - ");
                priceEdit.setText("");
                priceEdit.setEnabled(false);
            } else {
                valueView.setText(currencyView.getText() + " " + priceStr);
            }

            layout.findViewById(R.id.goodTillDate_row).setVisibility(View.VISIBLE);
            TextView gtdText = (TextView) layout.findViewById(R.id.goodTillDate_Val);
            gtdText.setText(gtdDate.equals("") ? resources.getString(R.string.goodTillDate_today) : Util.formatDateWithDashes(gtdDate));

            if (!ccy.equalsIgnoreCase("JPY")) {
                TextView exchangeAmount =
                        (TextView) layout.findViewById(
                                R.id.Amount_Val);
                layout.findViewById(R.id.amount_row).setVisibility(View.VISIBLE);

                if (!isAuction) {
                    exchangeAmount.setText(new StringBuilder().append(ccy).append(" ").append(Util.formatPrice(totalVal)).toString());
                } else {
                    exchangeAmount.setText(new StringBuilder().append(ccy).append(" - ").toString());
                }
            }

        } else {
            TextView accNoText = ((TextView) layout.findViewById(R.id.AccNo_Val));
            // The portfolio source uses the override account when set, otherwise
            // ServerSession.selectedAccount. submitNewOrder resolves the account the same way.
            String clientId = source != null && source.equals(srcPortfolio) ?
                    !Util.isEmptyOrPlaceholder(accountOverride) ? accountOverride : ServerSession.selectedAccount
                    : accountView.getText().toString();
            accNoText.setText(clientId + "        ");

            ((TextView) layout.findViewById(R.id.Action_Val)).setText(getOrderTypeName((int) ordTypeSpinner.getSelectedItemId()));

            valueView =
                    ((TextView) layout.findViewById(R.id.BidAsk_Val));
            if (bidAsk.equals("B")) {
                valueView.setText(rootView.getResources().getText(
                        R.string.OrdTicket_Bid));
                TextView label = (TextView) layout.findViewById(R.id.tv_totalAmt_label);
                label.setText(rootView.getResources().getString(R.string.OrdTicket_Amount_B));
            } else if (bidAsk.equals("A")) {
                valueView.setText(rootView.getResources().getText(
                        R.string.OrdTicket_Ask));
                TextView label = (TextView) layout.findViewById(R.id.tv_totalAmt_label);
                label.setText(rootView.getResources().getString(R.string.OrdTicket_Amount_S));
            }


            String fiveDigitStockCode = "";
            if (stockCodeView.getText() == null || stockCodeView.getText().toString().equals("")) {
                fiveDigitStockCode = stockInfo.getStockCode();
            } else {
                fiveDigitStockCode = stockCodeView.getText().toString();
            }
            int stockToInt = Integer.parseInt(fiveDigitStockCode);
            String stockCodeWithLeadingZeros = String.format("%05d", stockToInt);
            ((TextView) layout.findViewById(R.id.StockCode_Val)).setText(stockCodeWithLeadingZeros);

            layout.findViewById(R.id.tr_stockName).setVisibility(View.VISIBLE);
            ((TextView) layout.findViewById(R.id.StockName_Val)).setText(stockNameView.getText());

            layout.findViewById(R.id.tr_stockName).setVisibility(View.VISIBLE);
            ((TextView) layout.findViewById(R.id.Price_Val)).setText(isAuction ? stockInfo.getCurrency() + " - " : stockInfo.getCurrency() + " " + priceStr);


            if (orderAction.equals("N")) {
                layout.findViewById(R.id.tr_goodTillDate).setVisibility(View.VISIBLE);
                TextView gtdText = (TextView) layout.findViewById(R.id.Goodtilldate);
                // New orders show the chosen spinner label as the good-till date.
                gtdText.setText(gtdSpinner.getSelectedItem().toString());
            } else {
                layout.findViewById(R.id.tr_goodTillDate).setVisibility(View.GONE);
            }


            // JPY orders hide the amount row.
            if (ccy.equalsIgnoreCase("JPY")) {
                layout.findViewById(R.id.amount_row).setVisibility(View.GONE);
            } else {
                TextView exchangeAmount =
                        (TextView) layout.findViewById(
                                R.id.Amount_Val);
                layout.findViewById(R.id.amount_row).setVisibility(View.VISIBLE);

                if (!isAuction) {
                    exchangeAmount.setText(new StringBuilder().append(ccy).append(" ").append(Util.formatPrice(totalVal)).toString());
                } else {
                    exchangeAmount.setText(new StringBuilder().append(ccy).append(" - ").toString());
                }
            }
        }

        ((TextView) layout.findViewById(R.id.Qty_Val))
                .setText(Util.formatIntText(qty));
        ((TextView) layout.findViewById(R.id.exchange_code))
                .setText(Util.getLocalizedString("HKG", context));

        // Confirm sends a new order at once. A modify is checked again with hasChanged before it
        // is sent. Either send shows progress and disables submit until a reply arrives.
        confirmDialog
                .setButton(Dialog.BUTTON_POSITIVE,
                        rootView.getResources().getText(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (orderAction.equals("N")) {
                                    showProgress(fragment.getActivity());
                                    pendingConfirm = "0";

                                    submitNewOrder();
                                    setSubmitEnabled(false);
                                } else if (!hasChanged()) {
                                    showToast(resources.getText(R.string.modOrd_no_change).toString());
                                } else {
                                    showProgress(fragment.getActivity());
                                    submitModifyOrder();
                                    setSubmitEnabled(false);
                                }

                                // Runs on every path through this button, including a modify
                                // rejected for having no change.
                                isModifyPending = false;
                                setSuppressFocus(true);
                            }
                        });
        confirmDialog.setButton(Dialog.BUTTON_NEGATIVE,
                rootView.getResources().getText(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        isModifyPending = false;
                        setSuppressFocus(true);
                    }
                });
        confirmDialog.setCancelable(false);
        confirmDialog.show();

    }

    /**
     * Receives a raw string reply, queues it and wakes tradeHandler, so the handling runs on the
     * handler's thread.
     */
    @Override
    public void handleTradeResponse(ApiResponse response) {

        AppLogger.logInfo(TAG, "handleTradeResponse is called");

        tradeQueue.push(response);

        tradeHandler.sendMessage(tradeHandler.obtainMessage());
    }

    /**
     * Entry point from the host activity. It reuses the ticket popup if it is showing, or inflates
     * a landscape or portrait one; the keypad popups are created once and then reused.
     */
    public void initFromIntent(Intent intent, Activity activity) {
        Bundle extras = intent.getExtras();
        currency = extras.getString("CURRENCY");

        boolean isQuoteNow = extras.containsKey("IS_QUOTE");
        // The source is read here as well as in loadFromIntent, because the popup height and
        // keypad choice below depend on it.
        String srcPage = srcDefault;
        if (extras.containsKey("SRC")) {
            srcPage = extras.getString("SRC");
        }
        accountOverride = null;
        if (extras.containsKey("ACCOUNT")) {
            accountOverride = extras.getString("ACCOUNT");
        }

        Display display = activity.getWindowManager().getDefaultDisplay();
        boolean isNewInstance = false;
        if (mainPopup == null || !mainPopup.isShowing()) {
            isNewInstance = true;
            if (MQS.isLandscapeOpen)
                mainPopup = new PopupWindow(activity.getLayoutInflater().inflate(R.layout.order_ticket_quote_land, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            else
                mainPopup = new PopupWindow(activity.getLayoutInflater().inflate(R.layout.order_ticket_quote, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        }

        // Default and confirm sources on displays up to 600 px tall get half the height.
        // Liquidation sources get 52%, for example 520 px of 1000. All others wrap their content.
        if ((srcPage.equals(srcDefault) || srcPage.equals(srcConfirm)) && display.getHeight() <= 600) {
            mainPopup.setHeight(display.getHeight() / 2);
        } else if (srcPage.equals(srcLiquidateB) || srcPage.equals(srcLiquidateA)) {
            mainPopup.setHeight((int) (display.getHeight() * 0.52));
        } else {
            mainPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Liquidation sources use the landscape keypad layout; the others use the standard one.
        if (srcPage.equals(srcLiquidateB) || srcPage.equals(srcLiquidateA)) {
            if (keyboard2LandWindow == null) {
                keyboard2LandWindow = new PopupWindow(activity.getLayoutInflater().inflate(R.layout.keyboard2_land, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            keyboardWindow = keyboard2LandWindow;
        } else {
            if (keyboard2Window == null) {
                keyboard2Window = new PopupWindow(activity.getLayoutInflater().inflate(R.layout.keyboard2, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            keyboardWindow = keyboard2Window;
        }
        // Measured now so keypadHeight has a value before the keypad is first laid out.
        keyboardWindow.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        // A full reload happens unless a quote-started ticket is open and this intent also comes
        // from a quote. In that case only the side and price change.
        if (!isQuoteFlow || !isQuoteNow || isNewInstance) {
            isQuoteFlow = isQuoteNow;
            isBidSide = false;
            attachWindows(activity, mainPopup, keyboardWindow);
            loadFromIntent(intent);

        } else {
            // ticket already open from a quote: only switch side and price
            Bundle quoteExtras = intent.getExtras();
            switchSide(quoteExtras.getString("BID_ASK"));
            updatePriceFromQuote(quoteExtras.getDouble("PRICE"));

        }
        // The popup is shown only if it is hidden, and it is focusable when the "ISFOCUS" extra
        // says so.
        if (!mainPopup.isShowing()) {
            Bundle focusExtras = intent.getExtras();
            boolean focusable = false;
            if (focusExtras.containsKey("ISFOCUS")) {
                focusable = focusExtras.getBoolean("ISFOCUS");
            }
            mainPopup.setFocusable(focusable);
            mainPopup.setAnimationStyle(R.style.AnimationPopupWindow);
            mainPopup.showAtLocation(fragment.getView(), Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Each call creates a new dialog and replaces the field, so hideProgress reaches the most
     * recent one.
     */
    public void showProgress(Context context) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(fragment.getActivity().getResources().getString(R.string.loading));
        progressDialog.show();
    }

    /**
     * Restyles the ticket only when the side actually changes. For the confirm source, submit is
     * relabeled afterwards in every case.
     */
    public void switchSide(String side) {
        Resources resources = rootView.getResources();
        if ("A".equals(side)) {
            if (bidAsk.equals("B")) {
                bidAsk = "A";
                ticketLayout.setBackgroundResource(R.drawable.bgtrade_ask2);
                titleLayout.setBackgroundResource(R.drawable.askheaderbg);
                titleView.setText(R.string.OrdTicket_Ask);
                submitButton.setBackgroundResource(R.drawable.askbutton);
                submitButton.setText(R.string.OrdTicket_Ask);
                setSideViews(bidAsk);
            }
        } else if ("B".equals(side)) {
            if (bidAsk.equals("A")) {
                bidAsk = "B";
                ticketLayout.setBackgroundResource(R.drawable.bgtrade_buy2);
                titleLayout.setBackgroundResource(R.drawable.bidheaderbg);
                titleView.setText(R.string.OrdTicket_Bid);
                submitButton.setBackgroundResource(R.drawable.bidbutton);
                submitButton.setText(R.string.OrdTicket_Bid);
                setSideViews(bidAsk);
            }
        }
        if (source.equals(srcConfirm)) {
            submitButton.setText(R.string.confirm);
        }

        submitButton.invalidate();
        submitButton.setHeight(buttonHeight);
        submitButton.invalidate();
    }

    /**
     * Shows the buy table for "B" and the sell table for "A"; other values change nothing.
     */
    private void setSideViews(String bidAsk) {
        if (bidAsk.equals("B")) {
            keyboardWindow.getContentView().findViewById(R.id.buy_able).setVisibility(View.VISIBLE);
            buyTable.setVisibility(View.VISIBLE);
            keyboardWindow.getContentView().findViewById(R.id.sell_able).setVisibility(View.GONE);
            sellTable.setVisibility(View.GONE);
        } else if (bidAsk.equals("A")) {
            keyboardWindow.getContentView().findViewById(R.id.buy_able).setVisibility(View.GONE);
            buyTable.setVisibility(View.GONE);
            keyboardWindow.getContentView().findViewById(R.id.sell_able).setVisibility(View.VISIBLE);
            sellTable.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Long toast on the application context, lifted by a vertical margin of 0.3.
     */
    private void showToast(String msg) {
        Toast alert = Toast.makeText(MQS.appContext, msg, Toast.LENGTH_LONG);
        alert.setMargin(0, 0.3f);
        alert.show();
    }

    /**
     * Reapplies the title, background and submit styling for the current side and source. It runs
     * before the keypad opens, on order type changes and on submit.
     */
    private void refreshSideUi() {
        Resources resources = rootView.getResources();

        boolean changeTitleName = true;
        if (orderAction.equals("N") && changeTitleName) {
            if (bidAsk.equals("B")) {
                titleView.setText(R.string.OrdTicket_Bid);
            } else if (bidAsk.equals("A")) {
                titleView.setText(R.string.OrdTicket_Ask);
            }
        }

        if (bidAsk.equals("B")) {
            ticketLayout.setBackgroundResource(R.drawable.bgtrade_buy2);
            titleLayout.setBackgroundResource(R.drawable.bidheaderbg);
            submitButton.setBackgroundResource(R.drawable.bidbutton);
            submitButton.setText(R.string.OrdTicket_Bid);

        } else if (bidAsk.equals("A")) {
            ticketLayout.setBackgroundResource(R.drawable.bgtrade_ask2);
            titleLayout.setBackgroundResource(R.drawable.askheaderbg);
            submitButton.setBackgroundResource(R.drawable.askbutton);
            submitButton.setText(R.string.OrdTicket_Ask);

        }

        if (source.equals(srcPortfolio) || source.equals(srcLiquidateB)) {
            if (bidAsk.equals("B")) {
                titleView.setText(resources.getText(R.string.OrdTicket_Bid));
            } else {
                titleView.setText(resources.getText(R.string.portfolio_liquidate).toString().trim());
            }

        }

        if (source.equals(srcConfirm)) {
            submitButton.setText(R.string.confirm);
        }

        submitButton.invalidate();
        submitButton.setHeight(buttonHeight);
        submitButton.invalidate();
    }

    /**
     * While the ticket popup is hidden and a consideration resend or approval is pending, messages
     * are dropped. Otherwise the matching handler runs, and the ticket closes unless that handler
     * left a consideration or approval dialog open. Other message types are ignored.
     */
    @Override
    public void processMessage(MsgBase message) {
        if (!containerPopup.isShowing()) {
            if (awaitingResponse || ccPending) {
                return;
            }
        }
        String type = message.getMsgType();
        if (type.equalsIgnoreCase("modOrder")) {
            ModifyOrderResponse response = (ModifyOrderResponse) message;
            handleModifyOrderResponse(response);
            if (considerationDialog != null && considerationDialog.isShowing())
                return;
            if (approvalDialog != null && approvalDialog.isShowing())
                return;
        } else if (type.equalsIgnoreCase("newOrder")) {
            NewOrderResponse response = (NewOrderResponse) message;
            handleNewOrderResponse(response);

            if (considerationDialog != null && considerationDialog.isShowing())
                return;
            if (approvalDialog != null && approvalDialog.isShowing())
                return;
        } else {
            return;
        }

        dismissTicket();
    }

    /**
     * "-100" opens the consideration dialog and ccAvailable "Y" opens the approval dialog.
     * Otherwise a success toast is shown, or an error alert whose message falls back to
     * ReturnCodeMessages when the reply has none. If the fragment has no activity, it returns
     * early and leaves the request in pendingRequests.
     */
    private void handleModifyOrderResponse(ModifyOrderResponse response) {
        awaitingResponse = false;

        Activity act = fragment.getActivity();
        if (act == null) {
            return;
        }
        ModifyOrderRequest orderRequest;
        synchronized (requestLock) {
            // Removing the entry by message ref also hands back the request for a possible resend.
            orderRequest = (ModifyOrderRequest) pendingRequests.remove(response.getMsgRef());
        }
        hideProgress();

        Resources res = rootView.getResources();
        String title = "";
        String errMsg = "";

        if (response.getReturnCode().equals("-100")) {
            showConsiderationForRequest(response.getExRate(), response.getConsiderationAmount(), orderRequest);
            return;
        } else {
            if (response.getCcAvailable() != null && response.getCcAvailable().equals("Y")) {
                this.ccPending = true;
                showConfirmWarning(orderRequest, response.getReturnCode());
                return;
            } else {
                if (MessageRegistry.checkSuccess(response)) {
                    title = res.getText(R.string.modOrd_change_success).toString();
                    showToast(title);
                } else {
                    title = res.getText(R.string.modOrd_change_fail).toString();
                    returnCode = response.getReturnCode();
                    errMsg = response.getReturnMsg();
                    if (errMsg.equals("")) {
                        errMsg = ReturnCodeMessages.resolveMessage(response.getMsgType(), returnCode, res, response.getReturnMsg());
                    }

                    // The alert calls onAlertConfirm by name with the return code.
                    AlertDialogHelper.showMessageWithCallback(rootView.getContext(), title, res.getText(R.string.confirm), returnCode, errMsg, this, "onAlertConfirm");
                }
                return;
            }
        }
    }


    /**
     * Same flow as handleModifyOrderResponse, but success also closes the ticket, broadcasts the
     * isQuoteDual intent when flagged, and shows the order reference in a toast.
     */
    private void handleNewOrderResponse(NewOrderResponse response) {
        awaitingResponse = false;

        Activity act = fragment.getActivity();
        if (act == null) {
            return;
        }
        NewOrderRequest orderRequest;
        synchronized (requestLock) {
            orderRequest = (NewOrderRequest) pendingRequests.remove(response.getMsgRef());
        }
        hideProgress();

        Resources res = rootView.getResources();
        String title = "";
        String errMsg = "";

        if (response.getReturnCode().equals("-100")) {
            showConsiderationForRequest(response.getExRate(), response.getConsiderationAmount(), orderRequest);
        } else {
            if (response.getCcAvailable() != null && response.getCcAvailable().equals("Y")) {
                this.ccPending = true;
                showConfirmWarning(orderRequest, response.getReturnCode());
            } else if (MessageRegistry.checkSuccess(response)) {

                title = res.getText(R.string.new_order_success).toString();

                dismissTicket();

                if (isQuoteDual) {
                    Intent intent = new Intent("isQuoteDual");
                    hostActivity.sendBroadcast(intent);
                    isQuoteDual = false;
                }
                // The toast text is the success string followed by the reference from
                // getOrigOrderId.
                final String message = String.format(Locale.getDefault(), "%s\n%s : %s", res.getText(R.string.new_order_success), res.getText(R.string.OrdTicket_RefNo), response.getOrigOrderId());
                Toast toast = Toast.makeText(MQS.appContext, message, Toast.LENGTH_LONG);
                toast.setMargin(0, 0.3f);
                toast.show();

            } else {
                title = res.getText(R.string.new_order_fail).toString();
                returnCode = response.getReturnCode();

                errMsg = response.getReturnMsg();
                if (errMsg.equals("")) {
                    errMsg = ReturnCodeMessages.resolveMessage(response.getMsgType(), returnCode, res, response.getReturnMsg());
                }

                AlertDialogHelper.showMessageWithCallback(rootView.getContext(), title, res.getText(R.string.confirm), returnCode, errMsg, this, "onAlertConfirm");
            }
        }
    }

    /**
     * Flags the request with toCC "Y" and opens the approval dialog. A null request, meaning no
     * pending entry matched, stops after the progress dialog is hidden.
     */
    private void showConfirmWarning(MsgBase orderRequest, String errCode) {
        hideProgress();

        if (orderRequest == null) {
            return;
        }

        if (orderRequest instanceof NewOrderRequest) {
            NewOrderRequest request = (NewOrderRequest) orderRequest;
            request.setToCC("Y");
        } else if (orderRequest instanceof ModifyOrderRequest) {
            ModifyOrderRequest request = (ModifyOrderRequest) orderRequest;
            request.setToCC("Y");
        }

        showApprovalDialog(orderRequest, errCode);
    }


    /**
     * Re-enables submit after an error alert; code "-3" also ends the session through
     * LogoutDialogs.
     */
    public void onAlertConfirm(String code) {
        submitButton.setEnabled(true);
        if (code.equals("-3")) {
            LogoutDialogs.finishLogout();
        }
    }

    /**
     * Builds a new order from the ticket fields, sends it and files it under its message ref.
     */
    private void submitNewOrder() {

        String buySell = "S";
        if (bidAsk.equals("B")) {
            buySell = "B";
        }

        OrderTypeStruct orderType = OrderTypeStruct.getOrderTypeStruct((int) ordTypeSpinner.getSelectedItemId(), fragment.getActivity());

        // The today label is sent as "". Other labels lose their dashes, so yyyy-MM-dd becomes
        // yyyyMMdd.
        String selectedItem = gtdSpinner.getSelectedItem().toString();
        if (selectedItem.equals(resources.getString(R.string.goodTillDate_today))) {
            selectedItem = "";
        } else {
            selectedItem = selectedItem.replace("-", "");
        }
        NewOrderRequest order = new NewOrderRequest();
        order.setSessionId(ServerSession.sessionParams.get("sessionId"));
        // Uses the shown account, or, for the portfolio source, the override account when set and
        // ServerSession.selectedAccount otherwise.
        String actualAccId = accountView.getText().toString();
        // Portfolio source: the override account, else ServerSession.selectedAccount.
        if (source != null && source.equals(srcPortfolio)) {
            actualAccId = Util.isEmptyOrPlaceholder(accountOverride) ? ServerSession.selectedAccount : accountOverride;
        }
        order.setAccId(actualAccId);
        // Without a matching HKD account, the account id also serves as the client id, and the
        // account type defaults to "C".
        String accType = "C";
        Account acct = TradeStorage.getHkdAccount(actualAccId);
        if (acct != null) {
            order.setClientId(acct.getClientId());
            accType = acct.getAccType();
        } else {
            order.setClientId(actualAccId);
        }
        order.setAccType(accType);
        order.setOrderSide(buySell);
        order.setOrderType(orderType.getOrderTypeCode());
        order.setPrice(getPrice());
        order.setQty(getQty());
        String code = stockInfo.getStockCode();
        // Prefers the padded code from stockInfo and falls back to stockCode before any quote has
        // arrived.
        order.setSecId(code.equals("") ? stockCode : code);
        order.setExchangeId("HKG");
        order.setConsiderationWarning("Y");
        order.setGoodtillDate(selectedItem);
        order.setSettleCcy("");

        synchronized (requestLock) {
            TradeConnection.sendMessage(order);
            pendingRequests.put(order.getMsgRef(), order);
        }
    }

    /**
     * Fills the ticket from the cached quote, if there is one; applyStockInfo ignores a missing
     * quote.
     */
    private void loadCurrentStock() {
        if ("".equals(stockCode)) {
            return;
        }
        applyStockInfo(ServerSession.findQuote("" + stockCode));
    }

    /**
     * Switches the quote subscription to one code and sets isRecentLoading so that the reply goes
     * to applyRecentStock. The type list is sent only when the code has no cached quote.
     */
    private void loadStockByCode(String code) {
        isRecentLoading = true;
        unsubscribe(stockCodes, stockTypes);
        String quoteCode = String.valueOf(code);
        stockCodes.clear();
        stockCodes.add(quoteCode);
        stockTypes.clear();
        if (ServerSession.findQuote(quoteCode) == null) {
            stockTypes.add("2");
            stockTypes.add("3");
            stockTypes.add("4");
            stockTypes.add("84");
            stockTypes.add("85");
            stockTypes.add("201");
        }
        requestQuotes(stockCodes, stockTypes, false);
    }

    /**
     * Blanks the header and the quantity, then subscribes to stockCode in the same way;
     * applyStockInfo fills them when the quote arrives.
     */
    private void clearStockInfo() {
        stockNameView.setText("");
        stockCodeView.setText("");
        currencyView.setText("");
        lotView.setText("");

        qtyEdit.setText("");
        unsubscribe(stockCodes, stockTypes);
        String code = String.valueOf(stockCode);
        stockCodes.clear();
        stockCodes.add(code);
        stockTypes.clear();
        if (ServerSession.findQuote(code) == null) {
            stockTypes.add("2");
            stockTypes.add("3");
            stockTypes.add("4");
            stockTypes.add("84");
            stockTypes.add("85");
            stockTypes.add("201");
        }
        requestQuotes(stockCodes, stockTypes, false);
    }

    public void dismissKeypadPopup() {
        if (keyboardWindow != null && keyboardWindow.isShowing()) {
            keyboardWindow.dismiss();
        }
    }

    public int getPendingBuyId() {
        return pendingBuyId;
    }

    public int getPendingSellId() {
        return pendingSellId;
    }

    public int getLastTradeId() {
        return lastTradeId;
    }

    /**
     * Unregisters and unsubscribes only if the ticket was showing, which pairs with initConfig.
     */
    public void dismissTicket() {
        if (mainPopup != null && mainPopup.isShowing()) {
            mainPopup.dismiss();
            TradeConnection.unregister("modOrder", this);
            TradeConnection.unregister("newOrder", this);
            unsubscribe(stockCodes, stockTypes);
        }
    }

    /**
     * Empties both shortcut tables so that refreshQtyKeypad can rebuild them.
     */
    public void clearKeypadRows() {
        if (buyTable.getChildCount() > 0) {
            buyTable.removeAllViews();
        }
        if (sellTable.getChildCount() > 0) {
            sellTable.removeAllViews();
        }
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Handles a string modify reply. "RTN00001" is kept as the code. JSON gives returnCode with
     * refNum, or errorCode, and otherwise "RTN00002". Other text is split into a code and an
     * optional reference. The method sets the activity result, shows a dialog, and returns false
     * only on failure.
     */
    public boolean handleModifyResult(String msg) {
        Resources res = rootView.getResources();
        AppLogger.logError("updateModifyOrder  msg --- ", msg);
        returnCode = "RTN00001";
        String refNum = this.refNo;
        boolean success = true;
        String message = "";
        String errorMessage;
        if (!msg.equals("RTN00001")) {
            if (Util.isJsonObject(msg)) {
                Map parsedMsg = Util.parseJsonToMap(msg);
                // A returnCode without refNum counts as "RTN00002".
                if (parsedMsg.containsKey("returnCode")) {
                    if (parsedMsg.containsKey("refNum")) {
                        returnCode = (String) parsedMsg.get("returnCode");
                        refNum = (String) parsedMsg.get("refNum");
                    } else {
                        returnCode = "RTN00002";
                    }
                } else if (parsedMsg.containsKey("errorCode")) {
                    returnCode = (String) parsedMsg.get("errorCode");
                } else {
                    returnCode = "RTN00002";
                }
                if (parsedMsg.containsKey("errorMessage")) {
                    errorMessage = (String) parsedMsg.get("errorMessage");
                } else {
                    errorMessage = "";
                }
            } else {
                String[] parts = Util.splitResponse(msg);
                if (parts.length == 1) {
                    returnCode = parts[0];
                } else {
                    returnCode = parts[0];
                    refNum = parts[1];
                }
                errorMessage = "";
            }
        } else {
            errorMessage = "";
        }
        // RTN00003 marks the result as cancelled, and its dialog ends the session.
        if (returnCode.equals("RTN00003")) {
            fragment.getActivity().setResult(Activity.RESULT_CANCELED);
        } else {
            fragment.getActivity().setResult(Activity.RESULT_OK);
        }
        String title;
        if (returnCode.equals("RTN00000")) {
            title = res.getText(R.string.modOrd_change_success).toString();
            dismissTicket();
            if (isQuoteDual) {
                Intent intent = new Intent("isQuoteDual");
                hostActivity.sendBroadcast(intent);
                isQuoteDual = false;
            }
        } else {
            title = res.getText(R.string.modOrd_change_fail).toString();
            AppLogger.logError("errorMsg", msg);
            String decodedMessage;
            try {
                decodedMessage = Util.decodeMessage(errorMessage);
            } catch (Exception e) {
                decodedMessage = errorMessage;
            }
            // The failure text is the decoded error message or, when there is none, the
            // RtnMessages text for the code. It is cleaned and followed by a newline.
            message = Util.cleanMessage(errorMessage == null || errorMessage.equals("") ? RtnMessages.getMessage(returnCode, res) : decodedMessage) + "\n";
            success = false;
        }
        // The reference is appended only on success.
        if (refNum != null && returnCode.equals("RTN00000")) {
            message = message + res.getText(R.string.OrdTicket_RefNo) + ": " + refNum;
        }
        // Phones use the host activity, which also gets a push-down transition, unless
        // dialogOnActivity selects the fragment's activity. Other layouts use the ticket's
        // context.
        Context dialogContext;
        if (isPhone) {
            dialogContext = hostActivity;
            hostActivity.overridePendingTransition(R.anim.push_down_out, R.anim.push_down_out);
        } else {
            dialogContext = rootView.getContext();
        }
        AlertDialog.Builder builder;
        if (isPhone && dialogOnActivity) {
            builder = new AlertDialog.Builder(fragment.getActivity());
        } else {
            builder = new AlertDialog.Builder(dialogContext);
        }
        AlertDialog.Builder messageBuilder;
        DialogInterface.OnClickListener listener;
        if (returnCode.equals("RTN00003")) {
            messageBuilder = builder.setMessage(R.string.RTN00003).setCancelable(false);
            listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    LogoutDialogs.finishLogout();
                }
            };
        } else {
            builder.setTitle(title);
            messageBuilder = builder.setMessage(message).setCancelable(false);
            listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (returnCode.equals("RTN00003")) {
                        LogoutDialogs.finishLogout();
                    } else if (returnCode.equals("RTN00000")) {
                        if (fragment instanceof AShareQuoteFragment) {
                            ((AShareQuoteFragment) fragment).refreshView();
                        }
                    }
                }
            };
        }
        messageBuilder.setPositiveButton(R.string.confirm, listener);
        hideProgress();
        builder.create().show();
        return success;
    }

    /**
     * Parsed like handleModifyResult, but it also reads dtdcStockCode and transferRequest.
     * RTN00221 asks about a stock transfer and returns false. Otherwise a result dialog is shown,
     * and the method returns true only on success.
     */
    public boolean handleNewOrderResult(String msg) {
        Resources res = rootView.getResources();
        returnCode = "RTN00001";
        boolean success = true;
        boolean result = false;
        String refNum;
        String dtdcCode;
        String errorMessage;
        if (!msg.equals("RTN00001")) {
            if (Util.isJsonObject(msg)) {
                Map parsedMsg = Util.parseJsonToMap(msg);
                if (parsedMsg.containsKey("returnCode")) {
                    if (parsedMsg.containsKey("refNum")) {
                        returnCode = (String) parsedMsg.get("returnCode");
                        refNum = (String) parsedMsg.get("refNum");
                    } else {
                        returnCode = "RTN00002";
                        refNum = "";
                    }
                    dtdcCode = parsedMsg.containsKey("dtdcStockCode") ? (String) parsedMsg.get("dtdcStockCode") : "";
                    if (parsedMsg.containsKey("transferRequest")) {
                        transferRequest = (String) parsedMsg.get("transferRequest");
                    }
                } else {
                    returnCode = parsedMsg.containsKey("errorCode") ? (String) parsedMsg.get("errorCode") : "RTN00002";
                    refNum = "";
                    dtdcCode = "";
                }
                if (parsedMsg.containsKey("errorMessage")) {
                    errorMessage = (String) parsedMsg.get("errorMessage");
                } else {
                    errorMessage = "";
                }
            } else {
                String[] parts = Util.splitResponse(msg);
                if (parts.length == 1) {
                    returnCode = parts[0];
                    errorMessage = "";
                    refNum = "";
                    dtdcCode = "";
                } else if (parts.length == 2) {
                    returnCode = parts[0];
                    refNum = parts[1];
                    errorMessage = "";
                    dtdcCode = "";
                } else {
                    returnCode = "RTN00002";
                    errorMessage = "";
                    refNum = "";
                    dtdcCode = "";
                }
            }
        } else {
            errorMessage = "";
            refNum = "";
            dtdcCode = "";
        }
        if (returnCode.equals("RTN00003")) {
            fragment.getActivity().setResult(Activity.RESULT_CANCELED);
        } else {
            fragment.getActivity().setResult(Activity.RESULT_OK);
        }
        if (returnCode.equals("RTN00221")) {
            // the order needs a stock transfer first; ask before resubmitting
            String transferQty = transferRequest.contains(".") ? transferRequest.replaceAll("0+$", "").replaceAll("[.]$", "") : transferRequest;
            String prompt = res.getString(R.string.dtdcagree_prompt_msg)
                    .replace("transferRequest", transferQty).replace("dtdcStockCode", dtdcCode).replace("stockCode", StockFormatter.padToFiveDigitsStr(stockCode))
                    .replaceAll("/", " ");
            AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
            builder.setTitle(R.string.stock_transfer);
            builder.setMessage(prompt).setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        // Agreeing stores the transfer amount in pendingConfirm and sends the same
                        // ticket values again as a new order.
                        public void onClick(DialogInterface dialog, int id) {
                            pendingConfirm = transferRequest;
                            showProgress(fragment.getActivity());
                            submitNewOrder();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            transferRequest = "0";
                        }
                    });
            hideProgress();
            builder.create().show();
        } else {
            transferRequest = "0";
            String title;
            String message;
            if (returnCode.equals("RTN00000")) {
                title = res.getText(R.string.new_order_success).toString();
                dismissTicket();
                if (isQuoteDual) {
                    Intent intent = new Intent("isQuoteDual");
                    hostActivity.sendBroadcast(intent);
                    isQuoteDual = false;
                }
                message = "";
            } else {
                title = res.getText(R.string.new_order_fail).toString();
                AppLogger.logError("errorMsg", msg);
                String decodedMessage;
                try {
                    decodedMessage = Util.decodeMessage(errorMessage);
                } catch (Exception e) {
                    decodedMessage = errorMessage;
                }
                message = Util.cleanMessage(errorMessage == null || errorMessage.equals("") ? RtnMessages.getMessage(returnCode, res) : decodedMessage) + "\n";
                success = false;
            }
            // A reference is appended whenever one came back, on success or on failure.
            if (!refNum.equals("")) {
                message = message + res.getText(R.string.OrdTicket_RefNo) + ": " + refNum;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
            AlertDialog.Builder messageBuilder;
            DialogInterface.OnClickListener listener;
            if (returnCode.equals("RTN00003")) {
                messageBuilder = builder.setMessage(R.string.RTN00003).setCancelable(false);
                listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        LogoutDialogs.finishLogout();
                    }
                };
            } else {
                builder.setTitle(title);
                messageBuilder = builder.setMessage(message).setCancelable(false);
                listener = new DialogInterface.OnClickListener() {
                    // On success, the button resets both fields to "0", restores the default order
                    // type and closes both popups before refreshing the host fragment.
                    public void onClick(DialogInterface dialog, int id) {
                        if (returnCode.equals("RTN00003")) {
                            LogoutDialogs.finishLogout();
                        }
                        if (returnCode.equals("RTN00000")) {
                            priceEdit.setText("0");
                            qtyEdit.setText("0");
                            ordTypeSpinner.setSelection(NetworkConfig.defaultOrderTypeIndex);
                            keyboardWindow.dismiss();
                            containerPopup.dismiss();
                            if (isQuoteDual) {
                                Intent intent = new Intent("isQuoteDual");
                                hostActivity.sendBroadcast(intent);
                                isQuoteDual = false;
                            }
                        }
                        if (returnCode.equals("RTN00000")) {
                            if (fragment instanceof AShareQuoteFragment) {
                                ((AShareQuoteFragment) fragment).refreshView();
                            }
                        }
                    }
                };
            }
            messageBuilder.setPositiveButton(R.string.confirm, listener);
            hideProgress();
            builder.create().show();
            result = success;
        }
        return result;
    }

    /**
     * Reads the order charges into [netCharge, netAmount, ccy], each "" when absent. After opening
     * a logout dialog for errorCode RTN00003 it returns null. Replies without returnCode, non-JSON
     * text and "RTN00001" give three empty strings.
     */
    public String[] fetchOrderCharge(String resp) {
        String[] charges = new String[]{"", "", ""};
        AppLogger.logError("info", "orderCharge response:" + resp);
        if (resp.equals("RTN00001")) {
            return charges;
        } else {
            if (Util.isJsonObject(resp)) {
                Map parsedMsg = Util.parseJsonToMap(resp);
                String rtnCode = (String) parsedMsg.get("errorCode");
                if (rtnCode != null && rtnCode.equals("RTN00003")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                    builder.setMessage(RtnMessages.getMessage(rtnCode, fragment.getActivity().getResources()))
                            .setCancelable(false)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    LogoutDialogs.finishLogout();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                    return null;
                }
                if (parsedMsg.containsKey("returnCode")) {
                    if (parsedMsg.containsKey("netCharge")) {
                        charges[0] = (String) parsedMsg.get("netCharge");
                    }
                    if (parsedMsg.containsKey("netAmount")) {
                        charges[1] = (String) parsedMsg.get("netAmount");
                    }
                    if (parsedMsg.containsKey("ccy")) {
                        charges[2] = (String) parsedMsg.get("ccy");
                    }
                }
                return charges;
            } else {
                return charges;
            }
        }
    }

    /**
     * Returns the today label for the trade date itself and yyyy-MM-dd for any other date.
     * tradeDate must already have been set by formatTradeDates.
     */
    public String formatGoodTillDate(Date date) {
        if (tradeDate.equals(date)) {
            return resources.getString(R.string.goodTillDate_today);
        } else {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            return formatter.format(date);
        }
    }

    /**
     * Lists count dates one day apart, starting from the session's trade date; a trade date that
     * does not parse falls back to the current time. Example: count 3 gives the today label
     * followed by the next two days.
     */
    private String[] formatTradeDates(int count) {
        String dateStr = ServerSession.sessionParams.get("tradeDate");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        try {
            tradeDate = formatter.parse(dateStr);
        } catch (ParseException e) {
            AppLogger.logError(TAG, "Unable to parse trade date [" + dateStr + "] " + e);
            tradeDate = new Date(System.currentTimeMillis());
        }
        List<String> dates = new ArrayList<String>();
        for (int i = 0; i < count; ++i) {
            Date dt = Util.addDays(tradeDate, i);
            dates.add(formatGoodTillDate(dt));
        }
        return dates.toArray(new String[dates.size()]);
    }
}
