/*
 * Runs an order ticket page for exchange id "HKG": it keeps the stock code, price, quantity, order
 * type and good-till choice, subscribes to quotes for that one stock and fills the market figures
 * as quotes arrive. An order goes from showOrderConfirm to submitNewOrder, which sends a
 * NewOrderRequest and stores it in pendingRequests by message reference. Replies come through
 * processMessage, which may resend the stored request after a consideration or approval prompt, or
 * through onTradeResponse and the shared taskQueue, matched against request ids. Form contents are
 * saved to ticketInfo when hidden or stopped and restored on return, and pendingStockCode decides
 * whether a code change reloads.
 */
package com.telvezo.ticket;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.util.Log;
import android.view.LayoutInflater;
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
import android.widget.TextView;
import android.widget.Toast;

import com.talrotia.global.MQS;
import com.telvezo.nstd.msg.Account;
import com.telvezo.nstd.msg.ModifyOrderRequest;
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.nstd.msg.NewOrderRequest;
import com.telvezo.nstd.msg.NewOrderResponse;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.struct.OrderTypeStruct;
import com.telvezo.struct.StockInfoStruct;
import com.telvezo.util.Util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.quote2.QuoteJsonParser;

import app.net.AlertDialogHelper;
import app.net.NetworkConfig;
import app.net.OrderKeyboard;

import app.quote3.AShareQuoteFragment;

import app.server.ServerSession;

import app.info.LogoutDialogs;

import app.popup.AccountListPopup;

import app.trade.ReturnCodeMessages;
import app.trade.TradeConnection;
import app.trade.TradeStorage;

import app.request.ApiResponse;
import app.request.QuoteListener;
import app.request.TaskQueue;

import ui.trade.RtnMessages;
import ui.trade.TradeMenuFragment;

import app.quote4.AppLogger;
import app.quote4.PriceColorHelper;
import app.quote4.ShortNumberFormatter;
import app.quote4.StockFormatter;

import quote.QuoteItem;
import quote.QuoteItem2;

/**
 * Inherits subscribe, unsubscribe, requestQuotes and the streamEnabled flag from its parent quote
 * fragment; all quote traffic in this class goes through those members.
 */
public class BidAskTicketFM extends AShareQuoteFragment implements QuoteListener {

    /**
     * QUOTE_MODE_NONE makes updateQuotes treat the next quote as a full stock load through
     * applyRecentQuote; QUOTE_MODE_RECENT, set by tradeResponseHandler, makes it refresh only the
     * market figures through applyQuote, which then switches back to NONE.
     */
    protected static final int QUOTE_MODE_NONE = 0;

    private static final int QUOTE_MODE_RECENT = 2;

    /**
     * Static, so every instance of this fragment shares one queue; onTradeResponse pushes into it
     * and tradeQueueHandler drains it, dropping any response whose code matches none of the
     * draining instance's pending request ids.
     */
    public static TaskQueue taskQueue = new TaskQueue();

    public BidAskTicketFM() {
    }

    /**
     * Snapshot of the form kept between pause and resume: raw field texts, spinner positions and a
     * QuoteItem2 copy of the shown market data, so restoreTicketInfo can refill the screen without
     * waiting for a new quote.
     */
    private class BidAskTicketInfo {

        String stockCode;

        String price;

        String qty;

        int orderTypeIndex;

        int goodTillIndex;

        QuoteItem2 quote;

        private BidAskTicketInfo() {

            // Empty strings rather than null, so restored EditTexts show nothing, and the order
            // type starts at the configured default index like a fresh form.
            stockCode = "";
            price = "";
            qty = "";
            orderTypeIndex = NetworkConfig.defaultOrderTypeIndex;
            goodTillIndex = 0;
            quote = null;
        }

    }

    /**
     * Null until saveTicketInfo first runs; onResume and setUserVisibleHint restore from it only
     * when it holds a quote with a stock code.
     */
    public BidAskTicketInfo ticketInfo;

    /**
     * hkTicketFragment is attached under the child fragment tag "HK" by addHkFragment;
     * onCreateView checks that tag so a recreated view does not add a second copy.
     */
    BidAskTicketFMForHK hkTicketFragment = null;
    BidAskGlobalTicketFM globalTicketFragment = null;

    /**
     * tradeMenuFragment must be set before onCreate, which registers this fragment as its back
     * handler, and is used after a successful new order to select page 1; mainFragment supplies
     * the account id when the trade type is "ASHG".
     */
    TradeMenuFragment tradeMenuFragment;
    BidAskTicketMainFM mainFragment;

    /**
     * Parent for the dialog layouts and source of the context for alerts; assigned in
     * onCreateView.
     */
    protected View rootView;

    ArrayList<String> recentItems = new ArrayList<>();

    protected TextView sideLabel;

    protected TextView stockNameView;
    protected TextView stockDescriptionView;
    protected TextView lotSizeView;

    protected TextView bidPriceView;
    protected TextView lastPriceView;
    protected TextView askPriceView;
    protected TextView quoteCountView;
    protected TextView quoteCountLabel;
    protected TextView volumeView;
    protected TextView highPriceView;
    protected TextView lowPriceView;

    protected ImageView askIconView;
    protected ImageView bidIconView;
    protected ImageView lastPriceArrow;

    TextView accountView;

    AccountListPopup accountPicker;
    AlertDialog confirmDialog;

    private AlertDialog considerationDialog;

    protected Spinner orderTypeSpinner;
    protected Spinner goodTillSpinner;
    protected Button clearButton;
    protected Button resetButton;
    protected Button placeButton;
    protected Button backButton;

    protected EditText stockCodeText;
    protected EditText priceText;
    protected EditText qtyText;
    LinearLayout focusLayout;
    protected TableLayout orderTable;

    /**
     * Number of steps listed below and above the current value in the quantity and price
     * dropdowns; also baked into the prompt labels on their first build.
     */
    private int qtyOptionCount = 50;
    private int priceOptionCount = 50;
    /**
     * When false the dropdown values run from highest to lowest; populateSpinnerOptions builds
     * them ascending and reverses them in that case.
     */
    private boolean ascendingOrder = false;

    /**
     * Groups thousands with no decimals, e.g. 1500 becomes "1,500"; getQuantity strips the commas
     * back out.
     */
    protected NumberFormat qtyFormat = new DecimalFormat("#,###,###");

    /**
     * Built lazily by buildSpinnerPrompt and reused afterwards, so the option counts are read only
     * on the first build.
     */
    private String qtyLabel = null;
    private String priceLabel = null;


    // ---- State Variables

    protected String sourceStockCode = null;
    /**
     * Set by the response parsers; the dialog click listeners read it at click time, so they see
     * whatever the most recently parsed response left here.
     */
    protected String lastReturnCode = "";
    /**
     * orderSide "B" means buy; submitNewOrder sends any other value, including "A", as "S", and
     * "A" picks the sell styling in the confirm dialog.
     */
    protected String orderSide = "B";
    protected String currency;
    protected String pendingRef = "";
    protected String orderCategory = "R";
    /**
     * showOrderConfirm uses the new-order layout and submits only when orderAction is "N"; other
     * values use the modify layout.
     */
    protected String orderAction = "N";
    protected String refNumber = "";

    /**
     * Numeric form of the entered code; 0 or less means no stock, which makes refreshQuotes and
     * applyRecentQuote do nothing.
     */
    protected int stockCodeNum = 0;
    protected int pendingId = -1;

    protected double lastPrice = 0;

    /**
     * Lets clearInputs also reset the price to "0"; while false, the price text survives a cleared
     * stock code.
     */
    protected boolean resetPriceOnClear = false;
    protected boolean enabledFlag = true;
    protected boolean updatingFlag = false;

    /**
     * While a flag is true its step runnable reposts itself every 80 ms; setting it false stops
     * the loop after the current step.
     */
    protected boolean priceDownRepeating = false;
    protected boolean priceUpRepeating = false;
    protected boolean qtyDownRepeating = false;
    protected boolean qtyUpRepeating = false;

    protected boolean submitting = false;
    protected boolean confirmPending = false;

    /**
     * Code whose form has already been cleared and subscribed; refreshQuotes returns early when it
     * equals the current code, so restored price and quantity are not wiped. Empty or null forces
     * the next refresh to clear.
     */
    protected String pendingStockCode = "";

    int defaultSide = 1;

    // ---- Data Object

    protected boolean hasSelectedStock = false;
    /**
     * Spread type, lot size, currency and code of the loaded stock; filled by setValuesFromRecent
     * and emptied by clear() whenever the stock changes.
     */
    protected StockInfoStruct stockInfo = new StockInfoStruct();

    /**
     * Created with the fragment, so the repeating step runnables run on the thread that
     * constructed it.
     */
    protected Handler uiHandler = new Handler();

    // Store our request Ids

    protected int tradeRequestId = -1;
    /**
     * Request ids use -1 for none outstanding; tradeQueueHandler compares each queued response
     * code with them and resets the matching one to -1, so a second response with the same code is
     * ignored.
     */
    protected int orderChargeRequestId = -1;

    /**
     * The current subscription; refreshQuotes unsubscribes these before replacing them, while
     * onPause and a hidden page unsubscribe them without clearing the lists.
     */
    protected List<String> quoteCodes = new ArrayList<>();
    protected List<String> quoteFieldIds = new ArrayList<>();

    protected QuoteJsonParser quoteCache = new QuoteJsonParser();

    /**
     * Indexed by the good-till spinner's selected item id in submitNewOrder, so it needs one entry
     * per spinner item before an order is sent.
     */
    private String[] goodTillValues = null;

    final int phaseOne = 1;
    final int phaseTwo = 2;
    int quoteMode = QUOTE_MODE_NONE;

    String confirmStockCode = "";
    String orderRefCache = "0";
    /**
     * Holds the amount from the last "transferRequest" reply field; it goes back to "0" after each
     * handled order reply except the "RTN00221" prompt, and when that prompt is cancelled.
     */
    String transferRequestValue = "0";
    private String pendingTransferValue = "0";

    /**
     * Built on the first showProgress call and reused afterwards; dismissProgress hides it only
     * while it is showing.
     */
    ProgressDialog progressDialog = null;
    OrderKeyboard orderKeyboard = null;

    /**
     * setUserVisibleHint may arrive before onCreateView; until this is true it only records
     * visibility and touches no views.
     */
    boolean viewCreated = false;

    /**
     * Set by onCreateView, onResume and setUserVisibleHint, cleared by onPause and onStop;
     * applyQuote and applyRecentQuote ignore quotes while it is false.
     */
    private boolean isVisibleToUser = false;

    protected int orderRequestId = -1;

    /**
     * Guards pendingRequests, which maps each sent request's message reference to the request, so
     * a reply can be matched back and the same object resent after a consideration or approval
     * prompt.
     */
    private Object requestLock = new Object();

    private HashMap<String, MsgBase> pendingRequests = new HashMap<>();

    /**
     * Switches to QUOTE_MODE_RECENT before refreshing, so refreshQuotes blanks only the market
     * figures, keeps the entered price and quantity, and the next quote goes through applyQuote.
     */
    public Handler tradeResponseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            quoteMode = QUOTE_MODE_RECENT;
            refreshQuotes();
        }
    };

    /**
     * Drains the whole shared queue on each message, since several responses can be pushed before
     * one message is handled. Each response is checked against the three ids in order and the
     * first match wins: tradeRequestId goes to handleOrderResponse, orderChargeRequestId to
     * handleModifyResponse, and orderRequestId through parseOrderCharge to showOrderConfirm.
     */
    public Handler tradeQueueHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // An earlier message may already have emptied the queue.
            if (taskQueue.size() == 0) {
                return;
            }
            while (taskQueue.size() > 0) {

                ApiResponse responseMessage = taskQueue.poll();
                if (tradeRequestId == responseMessage.getCode()) {
                    tradeRequestId = -1;
                    handleOrderResponse(responseMessage.getBody());
                } else if (orderChargeRequestId == responseMessage.getCode()) {
                    orderChargeRequestId = -1;
                    handleModifyResponse(responseMessage.getBody());
                } else if (orderRequestId == responseMessage.getCode()) {
                    orderRequestId = -1;
                    showOrderConfirm(parseOrderCharge(responseMessage.getBody()));
                }
            }
        }
    };

    /**
     * Steps the price up by one spread while the button is held
     */
    protected Runnable priceUpRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops the step when the loaded stock no longer matches stockCodeNum, e.g. after the
            // code changed while the button was held.
            if (!isSameStock(stockCodeNum)) {
                return;
            }
            double price = getPrice();
            // Util chooses the next price for the stock's spread type, then the text is rewritten
            // with the cursor at the end.
            double newPrice = Util.increasePrice(stockInfo.getSpreadType(), price);
            setTextKeepCursor(priceText, Util.formatPrice(newPrice));
            if (priceUpRepeating) {
                uiHandler.postDelayed(this, 80L);
            }
        }
    };

    /**
     * Steps the price down by one spread while the button is held
     */
    protected Runnable priceDownRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isSameStock(stockCodeNum)) {
                return;
            }
            double price = getPrice();
            // Same as the up step, one spread step lower.
            double newPrice = Util.decreasePrice(stockInfo.getSpreadType(), price);
            setTextKeepCursor(priceText, Util.formatPrice(newPrice));
            if (priceDownRepeating) {
                uiHandler.postDelayed(this, 80L);
            }
        }
    };

    /**
     * Steps the quantity up by one lot while the button is held
     */
    protected Runnable qtyUpRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isSameStock(stockCodeNum)) {
                return;
            }
            // getQuantity may first write "0" into an empty field; the step size comes from the
            // stock's lot size.
            int newQty = Util.increaseQty(getQuantity(), stockInfo.getLotSize());
            setTextKeepCursor(qtyText, Util.formatQty(newQty));
            if (qtyUpRepeating) {
                uiHandler.postDelayed(this, 80L);
            }
        }
    };

    /**
     * Steps the quantity down by one lot while the button is held
     */
    protected Runnable qtyDownRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isSameStock(stockCodeNum)) {
                return;
            }
            // Same as the up step, one lot lower.
            int newQty = Util.decreaseQty(getQuantity(), stockInfo.getLotSize());
            setTextKeepCursor(qtyText, Util.formatQty(newQty));
            if (qtyDownRepeating) {
                uiHandler.postDelayed(this, 80L);
            }
        }
    };

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * For product id "1" the counter view is shown and its label appears only when the session
     * count is above zero; for "3" the label is hidden but the count view stays visible; any other
     * product hides both and returns before the final setVisibility. For "1", getQuoteCount must
     * parse as an integer.
     */
    private void updateQuoteCount() {
        if (ServerSession.productId.equals("1")) {
            int count = Integer.valueOf(ServerSession.getQuoteCount());
            if (count > 0) {
                quoteCountLabel.setVisibility(View.VISIBLE);
                quoteCountView.setText(" " + count);
            } else {
                quoteCountView = (TextView) rootView.findViewById(R.id.tv_quotecnt);
                quoteCountLabel.setVisibility(View.GONE);
            }
        } else if (ServerSession.productId.equals("3")) {
            quoteCountLabel.setVisibility(View.GONE);
        } else {
            quoteCountLabel.setVisibility(View.GONE);
            quoteCountView.setVisibility(View.GONE);
            return;
        }
        quoteCountView.setVisibility(View.VISIBLE);
    }

    /**
     * Set selected text for user editing
     */
    final void selectFocusedText() {

        // Checks quantity, then price, then stock code and acts on the first focused field; with
        // selectAllOnFocus the whole text is selected so typing replaces it, otherwise the cursor
        // moves to the end. Nothing happens when none is focused.
        EditText focusedText = null;


            if (NetworkConfig.selectAllOnFocus) {
                if (qtyText != null && qtyText.isFocused()) {

                    focusedText = qtyText;

                } else if (priceText != null && priceText.isFocused()) {

                    focusedText = priceText;

                } else if (stockCodeText != null && stockCodeText.isFocused()) {

                    focusedText = stockCodeText;

                }

                if (focusedText != null) {
                    focusedText.selectAll();
                }

            }else{
                if (qtyText != null && qtyText.isFocused()) {

                    focusedText = qtyText;

                } else if (priceText != null && priceText.isFocused()) {

                    focusedText = priceText;

                } else if (stockCodeText != null && stockCodeText.isFocused()) {

                    focusedText = stockCodeText;

                }

                if (focusedText != null) {
                    focusedText.setSelection(focusedText.getText().toString().length());
                }
            }
    }


    /**
     * Set text field with new text and keep cursor position at end.
     *
     * @param editText EditText reference
     * @param text	text to set
     */
    final void setTextKeepCursor(EditText editText, String text) {

        // The position is taken from the new text, e.g. "12.50" puts the cursor at 5, after the
        // last character.
        int position = text.length();
        editText.setText(text);
        editText.setSelection(position, position);
    }

    /**
     * Shows the server's consideration limit beside the computed order amount and lets the user
     * resend the stored request. The dialog is built only when none is showing, so repeated
     * warnings do not stack, and it cannot be cancelled, so the user must pick one of its two
     * buttons.
     */
    private void showConsiderationWarning(double warningAmount, double orderAmount, final MsgBase request) {
        dismissProgress();
        setButtonsEnabled(true);
        if (considerationDialog == null || considerationDialog.isShowing() == false) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View view;

            view = inflater.inflate(R.layout.consideration_warning,
                    (ViewGroup) rootView.findViewById(R.id.ConfirmView_Layout_Root));

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(view);
            considerationDialog = builder.create();
            considerationDialog.setCancelable(false);
            Resources res = getActivity().getResources();
            ((TextView) view.findViewById(R.id.Consideration_Warning)).setText(Util
                    .formatDecimal(warningAmount));
            ((TextView) view.findViewById(R.id.Consideraction_Order)).setText(Util
                    .formatDecimal(orderAmount));
            considerationDialog.setButton(Dialog.BUTTON_POSITIVE, res
                    .getText(R.string.consideration_continue_yes), new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Resends the same request object, already marked "N" by
                    // checkConsiderationAmount, under requestLock and records it again by message
                    // reference so its reply can be matched.
                    showProgress(getActivity());
                    pendingTransferValue = "0";
                    setButtonsEnabled(false);
                    synchronized (requestLock) {
                        TradeConnection.sendMessage(request);
                        pendingRequests.put(request.getMsgRef(), request);
                    }
                }
            });

            considerationDialog.setButton(Dialog.BUTTON_NEGATIVE, res
                    .getText(R.string.consideration_continue_no), new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Declining only re-enables the buttons; the request was already taken out of
                    // pendingRequests when its reply arrived.
                    setButtonsEnabled(true);
                }
            });

            considerationDialog.show();
        }
    }

    /**
     * Method to set dropdown menu on click
     * @param tv_label the label view that opens the spinner
     * @param spinner Spinner object
     * @param editText EditText object
     */
    final void bindSpinnerDropdown(final TextView tv_label, final Spinner spinner,
                                   final EditText editText) {

        // The label shows the cached prompt; choosing a value copies it into the field with the
        // cursor at the end.
        tv_label.setText(buildSpinnerPrompt(editText));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long id) {

                String text = parent.getItemAtPosition(pos).toString();
                editText.setText(text);
                editText.setSelection(text.length());
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });

        tv_label.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The values are rebuilt on each click, so the list centres on what the field
                // holds at that moment.
                populateSpinnerOptions(spinner, editText);
                spinner.performClick();
            }
        });
    }

    /**
     * Offered when a new-order reply has ccAvailable "Y". Code "20008" or "20024" picks a heading
     * with the code appended, e.g. the 08 title plus "(20008)"; any other code leaves a blank
     * title. The progress dialog is hidden first so it does not cover this one.
     */
    private void showApprovalDialog(final NewOrderRequest request, String errorCode) {
        dismissProgress();
        Resources res = getActivity().getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
        String title = " ";
        if(errorCode.equals("20008")) {
            title = (res.getString(R.string.approval_dialog_title_08)) + "(" + errorCode + ")";

        }else if (errorCode.equals("20024")){
            title = res.getString(R.string.approval_dialog_title_24) + "(" + errorCode + ")";
        }
        builder.setTitle(title);
        builder.setMessage(R.string.approval_dialog_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.approval_dialog_toCC, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showProgress(getActivity());
                        // A null request means its reply had no entry in pendingRequests, so a
                        // fresh order is built from the form; otherwise the stored request is
                        // flagged setToCC("Y") and resent under its own message reference.
                        if(request == null) {
                            submitNewOrder();
                        }else {
                            request.setToCC("Y");
                            TradeConnection.sendMessage(request);
                            pendingRequests.put(request.getMsgRef(), request);
                            setButtonsEnabled(true);
                        }
                    }
                })
                .setNegativeButton(R.string.approval_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        setButtonsEnabled(true);
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Test if the current stock is same as quote stock
     *
     * @param quoteStockCode stock code of the quote
     * @return true if both stock codes match
     */
    final boolean isSameStock(int quoteStockCode) {

        // Compares numerically, so "00005" in stockInfo matches 5; a null or empty code never
        // matches, and a non-numeric one makes parseInt throw.
        String stockCode = stockInfo.getStockCode();

        return stockCode != null && stockCode.length() > 0
                && Integer.parseInt(stockCode) == quoteStockCode;
    }

    /**
     * Normalizes the stock code input and refreshes quotes when the stock changed
     */
    final void normalizeStockCode() {

        // An empty field becomes "0" so parseInt has a number to read.
        if (stockCodeText.getEditableText().toString().equals("")) {
            stockCodeText.setText("0");
        }
        stockCodeNum = Integer.parseInt(stockCodeText.getEditableText().toString());

        // A zero or negative entry falls back to pendingStockCode when one is set, keeping the
        // loaded stock.
        if (!pendingStockCode.equals("") && !pendingStockCode.equals("0") && stockCodeNum <= 0) {
            stockCodeNum = Integer.parseInt(pendingStockCode);
        }

        // Still no stock: clear the form and stop without resubscribing.
        if (stockCodeNum <= 0) {
            clearInputs();

            return;
        }
        // Pad to five digits, e.g. 5 becomes "00005", so the field and the comparisons below use
        // one form.
        String paddedCode = String.format("%05d", stockCodeNum);
        stockCodeText.setText(paddedCode);

        // Both branches end the same way: when padded pendingStockCode equals the new code the
        // stock is already loaded and nothing changes; otherwise stockInfo is cleared and
        // refreshQuotes reloads. In the non-streaming branch a matching ticketInfo code adds
        // nothing beyond that.
        if (!streamEnabled) {
            if (!(ShortNumberFormatter.padToFiveDigits(pendingStockCode).equals(paddedCode)
                    && ticketInfo != null && ticketInfo.stockCode.equals(paddedCode))) {
                if (ShortNumberFormatter.padToFiveDigits(pendingStockCode).equals(paddedCode)) {
                    return;
                }
                stockInfo.clear();
                refreshQuotes();
            }
        } else {
            if (ShortNumberFormatter.padToFiveDigits(pendingStockCode).equals(paddedCode)) {
                return;
            }
            stockInfo.clear();
            refreshQuotes();
        }
    }

    private String buildSpinnerPrompt(EditText editText) {

        // Joins the left resource text, the option count and the right text, e.g. left + " 50 " +
        // right; any field other than price or quantity gets an empty prompt.
        Resources res = getActivity().getResources();

        if (editText == priceText) {

            if (priceLabel == null) {
                priceLabel = res.getString(R.string.orderSpinnerValue_left) + " "
                        + priceOptionCount + " "
                        + res.getString(R.string.orderSpinnerValue_price_right);
            }
            return priceLabel;

        } else if (editText == qtyText) {

            if (qtyLabel == null) {
                qtyLabel = res.getString(R.string.orderSpinnerValue_left) + " "
                        + qtyOptionCount + " "
                        + res.getString(R.string.orderSpinnerValue_qty_right);
            }
            return qtyLabel;

        } else {
            return "";
        }
    }

    /**
     * Handles the "-100" reply. The amount is quantity × price × exchange rate, e.g. 2000 × 1.5 ×
     * 1.0 = 3000, and is multiplied by 1000 more when the loaded currency is "JPY". The stored
     * request is marked "N" so a resend from the warning carries it; with no stored request
     * nothing is shown.
     */
    private void checkConsiderationAmount(double exchangeRate, double consideration, MsgBase request) {
        dismissProgress();
        if (request == null)
            return;
        double order_amount = 0;
        double order_price = 0;
        double order_volume = 0;

        if (request instanceof NewOrderRequest) {
            order_volume = ((NewOrderRequest) request).getQty();
            order_price = ((NewOrderRequest) request).getPrice();
            order_amount = order_volume * order_price * exchangeRate;
            ((NewOrderRequest) request).setConsiderationWarning("N");
        } else if (request instanceof ModifyOrderRequest) {
            order_volume = ((ModifyOrderRequest) request).getQty();
            order_price = ((ModifyOrderRequest) request).getPrice();
            order_amount = order_volume * order_price * exchangeRate;
            ((ModifyOrderRequest) request).setConsiderationWarning("N");
        }
        if (currency != null && currency.equals("JPY")) {
            order_amount *= 1000;
        }
        showConsiderationWarning(consideration, order_amount, request);
    }

    private void handleNewOrderResponse(NewOrderResponse newOrderResponse) {

        // The stored request is taken out of pendingRequests by message reference before
        // branching, so each reply consumes its entry and the dialogs below can resend the
        // original object.
        Resources res = getActivity().getResources();
        String returnCode = newOrderResponse.getReturnCode();
        String ccAvaliable = newOrderResponse.getCcAvailable();
        NewOrderRequest request;
        synchronized (requestLock) {
            request = (NewOrderRequest) pendingRequests.remove(newOrderResponse.getMsgRef());
        }

        // "RTN00003" marks the activity result as cancelled and then falls through to the success
        // or failure display; "-100" and ccAvailable "Y" return early into their own dialogs and
        // leave transferRequestValue as it is.
        if (returnCode.equals("RTN00003")) {
            getActivity().setResult(Activity.RESULT_CANCELED);

        } else {
            if(returnCode.equals("-100"))
            {
                checkConsiderationAmount(newOrderResponse.getExRate(),newOrderResponse.getConsiderationAmount(),request);

                return;
            }
            if(ccAvaliable != null && ccAvaliable.equals("Y")) {
                showApprovalDialog(request,returnCode);
                return;
            }
            getActivity().setResult(Activity.RESULT_OK);
        }
        transferRequestValue = "0";
        // On success the form values are reset, a toast shows the reference, and the menu moves to
        // page 1.
        if (newOrderResponse.isSuccessful()) {
            dismissProgress();
            priceText.setText("0");
            qtyText.setText("0");
            orderTypeSpinner.setSelection(NetworkConfig.defaultOrderTypeIndex);
            goodTillSpinner.setSelection(0);
            selectFocusedText();
            setButtonsEnabled(true);

            String toastLabel = String.format(Locale.getDefault(),
                    "%s\n%s : %s", res
                            .getText(R.string.new_order_success), res
                            .getText(R.string.OrdTicket_RefNo), newOrderResponse
                            .getOrigOrderId());

            Toast toast = Toast.makeText(MQS.appContext,
                    toastLabel, Toast.LENGTH_LONG);

            toast.setMargin(0, 0.3f);
            toast.show();

            tradeMenuFragment.selectPage(1);
        } else {

            String label = res.getText(R.string.new_order_fail).toString();
            String message = newOrderResponse.getReturnMsg();

            // An empty server message falls back to the text for the return code.
            if (message.equals("")) {
                message = ReturnCodeMessages.getNoTradeMessage(returnCode, res, newOrderResponse.getReturnMsg());
            }

            String ref = newOrderResponse.getOrigOrderId();
            if (ref != null && !ref.equals("")) {
                message = message + res.getText(R.string.OrdTicket_RefNo) + " : " + ref;
            }

            try {
                dismissProgress();
                // The helper receives this fragment and the method name "onAlertConfirm" as a
                // string, so that method's name and its single String parameter must stay in step
                // with this call.
                AlertDialogHelper.showMessageWithCallback(rootView.getContext(), label, res.getText(R.string.confirm), returnCode, message, this, "onAlertConfirm");
            } catch (Exception e) {
                AppLogger.logError("BidAskTicket", "handleNewOrderResponse " + e.getMessage());
            }
        }

    }

    private void populateSpinnerOptions(Spinner spinner, EditText editText) {

        Resources res = getActivity().getResources();
        // Looked up with the unpadded code, e.g. "5".
        QuoteItem2 quoteItem = ServerSession.findQuote(String.valueOf(stockCodeNum));
        int spreadType = 0;
        int lotSize = 0;
        List<String> values = new ArrayList<String>();
        // Without a cached quote there is no spread type or lot size, so the list holds only "0".
        if(quoteItem == null){
            String prompt = null;
            if (editText == qtyText) {
                values.add("0");
                prompt = res.getString(R.string.OrdTicket_Qty);
                spinner.setPrompt(prompt);

            } else if (editText == priceText) {
                values.add("0");
                prompt = res.getString(R.string.OrdTicket_Price);
                spinner.setPrompt(prompt);
            }
            ArrayAdapter<String> s = new ArrayAdapter<>(getActivity().getBaseContext(),
                    R.layout.my_spinner_text, values);
            s.setDropDownViewResource(R.layout.myspinner_item);
            spinner.setAdapter(s);
            return;
        }else {
            // The cached quote's spread type and lot size must be integer strings.
            spreadType = Integer.parseInt(quoteItem.getSpreadType());
            lotSize = Integer.parseInt(quoteItem.getLotSize());
        }


        String prompt;

        int selection = -1;
        String text = editText.getText().toString();

        if (editText == qtyText) {

            values = new ArrayList<String>();

            int quantity = 0;

            // Util.parseQty handles formatted text such as "1,500"; if it fails, a plain
            // Integer.parseInt is tried, which throws for anything still non-numeric.
            try {

                if (!"".equals(text)) {

                    quantity = Util.parseQty(text);
                }

            } catch (ParseException e) {

                quantity = Integer.parseInt(text);
            }

            // An off-lot quantity is moved up to the next valid one, so every listed value is a
            // lot step from it.
            if (!Util.isValidQty(quantity, lotSize)) {

                quantity = Util.increaseQty(quantity, lotSize);
            }

            values.add(0, Util.formatQty(quantity));

            int quantityDec = quantity;

            // Prepend up to qtyOptionCount smaller values, stopping once a step reaches zero or
            // below, so no zero or negative quantity is listed.
            for (int i = 0; i < qtyOptionCount; i++) {

                quantityDec = Util.decreaseQty(quantityDec, lotSize);

                if (quantityDec <= 0) {

                    break;

                } else {

                	values.add(0, Util.formatQty(quantityDec));
                }
            }

            // Set default selected item
            selection = values.size() - 1;

            // selection now points at the current value, the last entry so far; the larger values
            // appended next come after it.
            int quantityInc = quantity;

            // Appends the full qtyOptionCount larger values; there is no upper bound here.
            for (int i = 0; i < qtyOptionCount; i++) {

                quantityInc = Util.increaseQty(quantityInc, lotSize);
	    		
                values.add(Util.formatQty(quantityInc));
            }

            prompt = res.getString(R.string.OrdTicket_Qty);
            spinner.setPrompt(prompt);

        } else if (editText == priceText) {

            values = new ArrayList<String>();

            double price = 0;
 
            try {

                if (!"".equals(text)) {
                	
                    price = Util.parsePrice(text);
                }

            } catch (ParseException e) {

            	price = Double.parseDouble(text);
            }

    		// An off-grid price is moved up to the next valid price for the spread type.
    		if (!Util.isValidPrice(spreadType, price)) {

    			price = Util.increasePrice(spreadType, price);
    		}
    		
    		values.add(0, Util.formatPrice(price));

    		double priceDec = price;

    		// Stops as soon as a step no longer changes the price, so no duplicate is listed.
    		for (int i = 0; i < priceOptionCount; i++) {
    			
    			double newPrice = Util.decreasePrice(spreadType, priceDec);

                if (priceDec == newPrice) {

                    break;
                }

                values.add(0, Util.formatPrice(newPrice));

				priceDec = newPrice;
    		}
    		
    		// Set default selected item
    		selection = values.size() - 1;
    		
    		double priceInc = price;
    		
            // Appends the full priceOptionCount higher prices above the current one.
            for (int i = 0; i < priceOptionCount; i++) {

            	priceInc = Util.increasePrice(spreadType, priceInc);
            	
                values.add(Util.formatPrice(priceInc));
            }

            prompt = res.getString(R.string.OrdTicket_Price);
            spinner.setPrompt(prompt);

        }

        // Reverse for highest-first display and mirror the index: e.g. 3 smaller values, the
        // current one and 50 larger give size 54 with selection 3, which becomes 54 − 3 − 1 = 50,
        // still the current value.
        if (!ascendingOrder) {

            List<String> tmpValues = new ArrayList<String>();

            int size = values.size();

            for (int i = size - 1; i >= 0; i--) {

                tmpValues.add(values.get(i));
            }

            values = tmpValues;

            selection = size - selection - 1;
        }

        ArrayAdapter<String> a = new ArrayAdapter<String>(getActivity().getBaseContext(),
                R.layout.my_spinner_text, values);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(a);
        spinner.setSelection(selection);


    }

    /**
     * Check if selected order type is auction
     *
     * @return boolean result
     */
    final boolean isAuctionOrderType() {
        // Order type code "A" is treated as auction: validateOrder skips the price check, and the
        // confirm dialog shows "-" for price and amount.
        OrderTypeStruct orderTypeStruct = OrderTypeStruct.getOrderTypeStruct(orderTypeSpinner.getSelectedItemPosition(), getActivity().getBaseContext());
        String orderTypeCode = orderTypeStruct.getOrderTypeCode();

        if ("A".equals(orderTypeCode)) {

            return true;
        }

        return false;
    }

    /**
     * Same check for any spinner position instead of the current selection.
     */
    final boolean isAuctionOrderTypeAt(int position) {
        OrderTypeStruct orderTypeStruct = OrderTypeStruct.getOrderTypeStruct(position, getActivity().getBaseContext());
        String orderTypeCode = orderTypeStruct.getOrderTypeCode();

        if ("A".equals(orderTypeCode)) {

            return true;
        }

        return false;
    }

    /**
     * Enable/disable the place and back buttons
     *
     * @param enabled disabled or enabled
     */
    private void setButtonsEnabled(boolean enabled) {
        // Disabled while a request is in flight so the order cannot be sent twice; dialog buttons
        // and response handlers turn them back on.
        placeButton.setEnabled(enabled);
        backButton.setEnabled(enabled);
    }

    private void addHkFragment(){
        // Creates the child in R.id.ticket_home under tag "HK", passing tradeMenuFragment, and
        // keeps the instance in hkTicketFragment.
        getChildFragmentManager().beginTransaction()
                .add(R.id.ticket_home, hkTicketFragment = BidAskTicketFMForHK.newInstance(tradeMenuFragment, null), "HK").commit();
    }

    void showOrderConfirm(String charge[]) {
        dismissProgress();
        // Builds the confirmation from the current form values, and only when no confirm dialog is
        // showing, so a second call while it is open does nothing.
        if (confirmDialog == null || confirmDialog.isShowing() == false) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View view;
            double orderPrice = getPrice();
            int orderQty = getQuantity();
            String currency = stockInfo.getCurrency();
            // Estimated amount before charges, e.g. 2000 × 1.5 = 3000; this local currency hides
            // the field of the same name set in applyQuote.
            double consideration = orderQty * orderPrice;
            if (orderAction.equals("N")) {
                view = inflater.inflate(R.layout.orderconfirm,
                        (ViewGroup) rootView.findViewById(R.id.ConfirmView_Layout_Root));
                view.findViewById(R.id.tr_refval).setVisibility(View.GONE);
            } else {
                view = inflater.inflate(R.layout.modify_order_confirm,
                        (ViewGroup) rootView.findViewById(R.id.ConfirmView_Layout_Root));
            }
            if (orderSide.equals("B")) {
                view.setBackgroundResource(R.drawable.bidconfirmbg);

            } else if (orderSide.equals("A")) {
                view.setBackgroundResource(R.drawable.askconfirmbg);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(view);
            confirmDialog = builder.create();

            Resources res = getActivity().getResources();
            if (orderAction.equals("N")) {
                confirmDialog.setTitle(res
                        .getText(R.string.order_confirm));
            } else {
                confirmDialog.setTitle(res.getText(R.string.modOrd_confirm));
            }

            String priceString = Util.formatPrice(orderPrice);

            // Auction orders have no fixed price, so price and amount read "-".
            boolean marketOrder = isAuctionOrderType();

            ((TextView) view.findViewById(R.id.AccNo_Val)).setText(!Util.isTradeType("ASHG") ? accountView.getText().toString() + "        " : mainFragment.getAccountId() + "        ");


            /****************** Order Type ****************/
			((TextView) view.findViewById(R.id.Action_Val)).setText(getOrderTypeLabel((int) orderTypeSpinner
					.getSelectedItemId()));
            TextView buySell_value = ((TextView) view.findViewById(R.id.BidAsk_Val));

            if (orderSide.equals("B")) {
                buySell_value.setText(res
                        .getText(R.string.OrdTicket_Bid));
                ((TextView) view.findViewById(R.id.tv_totalAmt_label))
                        .setText(res.getString(R.string.OrdTicket_Amount_B));
            } else if (orderSide.equals("A")) {
                buySell_value.setText(res
                        .getText(R.string.OrdTicket_Ask));
                ((TextView) view.findViewById(R.id.tv_totalAmt_label))
                        .setText(res.getString(R.string.OrdTicket_Amount_S));
            }

            // Prefer the loaded stock's code and fall back to the typed text; the value stays in
            // confirmStockCode for the transfer prompt in handleOrderResponse.
            if (stockInfo.getStockCode() != null && !stockInfo.getStockCode().equals("")) {
                confirmStockCode = stockInfo.getStockCode();
            } else {
                confirmStockCode = stockCodeText.getText().toString();
            }
            int stockCode = Integer.parseInt(confirmStockCode);
            ((TextView) view.findViewById(R.id.StockCode_Val))
                    .setText(String.format("%05d", stockCode));
            view.findViewById(R.id.tr_stockName).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.StockName_Val))
                    .setText(stockInfo.getStockName());
            ((TextView) view.findViewById(R.id.Price_Val))
                    .setText(marketOrder ? (stockInfo.getCurrency() + " - ")
                            : (stockInfo.getCurrency() + " " + priceString));
            ((TextView) view.findViewById(R.id.Qty_Val))
                    .setText(Util.formatQty(orderQty));
            ((TextView) view.findViewById(R.id.Goodtilldate)).setText(goodTillSpinner
                    .getSelectedItem().toString());
            if(marketOrder){
                ((TextView) view.findViewById(R.id.Amount_Val))
                        .setText(currency + " - ");
            }else {
                ((TextView) view.findViewById(R.id.Amount_Val))
                        .setText(currency + " " + Util.formatAmount(consideration));
            }
            ((TextView) view.findViewById(R.id.exchange_code)).setText(Util.getExchangeName("HKG",getActivity()));
            confirmDialog.setButton(Dialog.BUTTON_POSITIVE, getResources().getText(
                    R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Buttons go off first; for new orders progress is shown, any pending transfer
                    // amount is cleared and the order is sent, and the reply handlers turn the
                    // buttons back on.
                    setButtonsEnabled(false);
                    if (orderAction.equals("N")) {
                        showProgress(getActivity());
                        pendingTransferValue = "0";
                        submitNewOrder();
                    }
                }
            });
            // Cancel leaves the buttons as they were.
            confirmDialog.setButton(Dialog.BUTTON_NEGATIVE, getResources().getText(
                    R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            confirmDialog.show();
        }
    }

    @Override
    public void refreshView() {
        // Clearing pendingStockCode defeats the already-loaded check in refreshQuotes, so the form
        // is cleared and resubscribed even for the same code.
        pendingStockCode = null;
        refreshQuotes();
    }

    public void showProgress(Context context)
    {
        // Created once and reused, so the dialog stays bound to the first context given.
        if(progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getActivity()
                .getResources().getString(R.string.loading));
        progressDialog.show();
    }

    /**
     * Parse and handle modify order response
     *
     * @param body the body of response
     */
    protected void handleModifyResponse(String body) {

        // Parses the modify reply like handleOrderResponse, except the reference starts as
        // refNumber, any non-JSON reply of two or more parts takes its second part as the
        // reference, the reference is shown only on "RTN00000", and confirming does not reset the
        // form.
        Resources res = getActivity().getResources();

        // A body equal to "RTN00001" skips parsing and keeps this code.
        lastReturnCode = "RTN00001";
        String ref = refNumber;
        String message = "";

        if (!body.equals("RTN00001")) {

            if (Util.isJson(body)) {

                Map<String, String> map = Util.parseJson(body);

                // A returnCode without refNum counts as "RTN00002"; an errorCode is taken as the
                // code directly.
                if (map.containsKey("returnCode")) {

                    if (map.containsKey("refNum")) {

                        lastReturnCode = map.get("returnCode");
                        ref = map.get("refNum");

                    } else {

                        lastReturnCode = "RTN00002";
                    }

                } else if (map.containsKey("errorCode")) {

                    lastReturnCode = map.get("errorCode");

                } else {

                    lastReturnCode = "RTN00002";
                }

                if (map.containsKey("errorMessage")) {

                    message = map.get("errorMessage");
                }

            } else {

                String[] parts = Util.splitResponse(body);

                if (parts.length == 1) {

                    lastReturnCode = parts[0];

                } else {

                    lastReturnCode = parts[0];

                    ref = parts[1];
                }
            }
        }

        if (lastReturnCode.equals("RTN00003")) {
            getActivity().setResult(Activity.RESULT_CANCELED);

        } else {
            getActivity().setResult(Activity.RESULT_OK);
        }

        String label;
        String detail = "";

        if (lastReturnCode.equals("RTN00000")) {
            label = res.getText(R.string.modOrd_change_success).toString();

        } else {
            label = res.getText(R.string.modOrd_change_fail).toString();
            AppLogger.logError("errorMsg", body);
            // A decoding failure is ignored and the raw message is kept.
            try {
                message = Util.decodeMessage(message);
            } catch (Exception e) {

            }

            // With no server text the return code's own message from RtnMessages is used; a line
            // break follows either way.
            detail = Util.formatMessage(message == null || message.equals("")
                    ? RtnMessages.getMessage(lastReturnCode, res) : message) + "\n";
        }

        if (ref != null && lastReturnCode.equals("RTN00000")) {

            detail = detail + res.getText(R.string.OrdTicket_RefNo) + " : " + ref;
        }

        rootView.getContext();
        Context context = rootView.getContext();
        AlertDialog.Builder orderResponseAlert = new AlertDialog.Builder(context);
        orderResponseAlert.setTitle(label);
        orderResponseAlert.setMessage(detail)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // "RTN00003" ends the session on confirm; the buttons come back on in
                        // every case.
                        if (lastReturnCode.equals("RTN00003")) {
                            LogoutDialogs.finishLogout();

                        }

                        setButtonsEnabled(true);
                    }
                });

        AlertDialog alertDialog = orderResponseAlert.create();
        alertDialog.show();
    }

    /**
     * Update quote to GUI
     *
     * @param quotes quotes in list
     */
    @Override
    public void updateQuotes(ArrayList<QuoteItem2> quotes) {
        // Only the first quote is used. In QUOTE_MODE_RECENT the market figures refresh through
        // applyQuote; otherwise applyRecentQuote also fills names, lot size and stockInfo.
        if (quotes.size() > 0) {
            if (quoteMode == QUOTE_MODE_RECENT) {
                applyQuote(quotes.get(0));
            } else {
                applyRecentQuote(quotes.get(0));
            }

        }
    }

    /**
     * Parse and handle new order response
     *
     * @param body the body of response
     */
    protected void handleOrderResponse(String body) {

        Resources res = getActivity().getResources();

        // Normalises the body into lastReturnCode and ref: "RTN00001" is kept as is; JSON gives
        // returnCode with refNum, or "RTN00002" without it, or errorCode, plus optional
        // errorMessage, dtdcStockCode and transferRequest; a delimited reply gives a code or a
        // code and reference, and any other part count becomes "RTN00002".
        String ref = "";
        String label = "";
        String message = "";
        String stockCode = "";
        lastReturnCode = "RTN00001";

        if (!body.equals("RTN00001")) {

            if (Util.isJson(body)) {

                Map<String, String> map = Util.parseJson(body);

                if (map.containsKey("returnCode")) {

                    if (map.containsKey("refNum")) {

                        lastReturnCode = map.get("returnCode");
                        ref = map.get("refNum");

                    } else {

                        lastReturnCode = "RTN00002";
                    }

                    if (map.containsKey("dtdcStockCode")) {

                        stockCode = map.get("dtdcStockCode");
                    }

                    if (map.containsKey("transferRequest")) {

                        transferRequestValue = map.get("transferRequest");
                    }

                } else if (map.containsKey("errorCode")) {

                    lastReturnCode = map.get("errorCode");

                } else {

                    lastReturnCode = "RTN00002";
                }

                if (map.containsKey("errorMessage")) {

                    message = map.get("errorMessage");
                }

            } else {

                String[] parts = Util.splitResponse(body);

                if (parts.length == 1) {

                    lastReturnCode = parts[0];

                } else if (parts.length == 2) {

                    lastReturnCode = parts[0];

                    ref = parts[1];

                } else {

                    lastReturnCode = "RTN00002";
                }
            }
        }

        // Only "RTN00003" reports a cancelled result to the activity.
        if (lastReturnCode.equals("RTN00003")) {
            getActivity().setResult(Activity.RESULT_CANCELED);

        } else {
            getActivity().setResult(Activity.RESULT_OK);
        }

        // "RTN00221" asks the user to agree to a stock transfer before the order is resent.
        if (lastReturnCode.equals("RTN00221")) {
            // Trailing zeros are trimmed only when there is a decimal point: "1500.00" becomes
            // "1500." and then "1500", "12.50" becomes "12.5", while "100" stays as is.
            String transferAmount = transferRequestValue.contains(".") ? transferRequestValue.replaceAll("0+$", "").replaceAll("[.]$", "") : transferRequestValue;
            // The words transferRequest, dtdcStockCode and stockCode in the resource text are
            // replaced literally, then slashes become spaces.
            label = res.getString(R.string.dtdcagree_prompt_msg).replace("transferRequest", transferAmount).replace("dtdcStockCode", stockCode).replace("stockCode", StockFormatter.padToFiveDigitsStr(confirmStockCode)).replaceAll("/", " ");

            AlertDialog.Builder orderResponseAlert = new AlertDialog.Builder(rootView.getContext());
            orderResponseAlert.setTitle(R.string.stock_transfer);
            orderResponseAlert.setMessage(label)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Accepting keeps the transfer amount in pendingTransferValue and
                            // resends the order. Cancelling resets transferRequestValue to "0".
                            pendingTransferValue = transferRequestValue;
                            showProgress(getActivity());
                            submitNewOrder();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            transferRequestValue = "0";
                        }
                    });
            dismissProgress();
            AlertDialog alertDialog = orderResponseAlert.create();
            alertDialog.show();
            // Buttons come back on at once because this prompt is not waiting on a reply.
            setButtonsEnabled(true);
        } else {
            // Any other code ends a transfer round.
            transferRequestValue = "0";
            String detail;
            if (lastReturnCode.equals("RTN00000")) {
                label = res.getText(R.string.new_order_success).toString();
                detail = "";

            } else {
                label = res.getText(R.string.new_order_fail).toString();
                AppLogger.logError("errorMsg", body);
                try {
                    message = Util.decodeMessage(message);
                } catch (Exception e) {

                }

                detail = Util.formatMessage(message == null || message.equals("")
                        ? RtnMessages.getMessage(lastReturnCode, res) : message) + "\n";
            }

            // The reference is appended whenever one was parsed, on success or failure.
            if (!ref.equals("")) {
                detail = detail + res.getText(R.string.OrdTicket_RefNo) + " : " + ref;
            }

            rootView.getContext();
            Context context = rootView.getContext();
            AlertDialog.Builder orderResponseAlert = new AlertDialog.Builder(context);
            orderResponseAlert.setTitle(label);
            orderResponseAlert.setMessage(detail)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (lastReturnCode.equals("RTN00003")) {
                                LogoutDialogs.finishLogout();

                            }
                            // Success resets price, quantity and spinners when the user confirms,
                            // not when the reply arrives.
                            if (lastReturnCode.equals("RTN00000")) {
                                priceText.setText("0");
                                qtyText.setText("0");
                                orderTypeSpinner.setSelection(NetworkConfig.defaultOrderTypeIndex);
                                goodTillSpinner.setSelection(0);
                                selectFocusedText();
                            }
                            setButtonsEnabled(true);
                        }
                    });

            dismissProgress();
            AlertDialog alertDialog = orderResponseAlert.create();
            alertDialog.show();
        }
    }

    /**
     * Returns net charge, net amount and currency in that order, each "" when absent, when the
     * body is not JSON or is "RTN00001", or when returnCode is missing. An errorCode of "RTN00003"
     * instead shows a logout dialog and returns null.
     */
    public String[] parseOrderCharge(String body) {

        String value[] = {"", "", ""};
        AppLogger.logError("info", "orderCharge response:" + body);

        if (!body.equals("RTN00001")) {

            if (Util.isJson(body)) {

                Map<String, String> map = Util.parseJson(body);
                String errorCode = map.get("errorCode");
                if(errorCode != null && errorCode.equals("RTN00003")){
                    AlertDialog.Builder orderResponseAlert = new AlertDialog.Builder(getActivity());
                    orderResponseAlert.setMessage(RtnMessages.getMessage(errorCode, getActivity().getResources()))
                            .setCancelable(false)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    LogoutDialogs.finishLogout();
                                }
                            });
                    AlertDialog alertDialog = orderResponseAlert.create();
                    alertDialog.show();
                    return null;
                }
                if (map.containsKey("returnCode")) {

                    if (map.containsKey("netCharge")) {
                        value[0] = map.get("netCharge");
                    }
                    if (map.containsKey("netAmount")) {
                        value[1] = map.get("netAmount");
                    }
                    if (map.containsKey("ccy")) {
                        value[2] = map.get("ccy");
                    }

                }
            }
        }
        return value;
    }

    /**
     * Refreshes only the live figures, skipping null fields, and leaves the form inputs alone.
     * PriceColorHelper returns text colour, arrow drawable and arrow visibility, computed here
     * from the high price parsed to a Double, or null when unparsable. Ends by copying the stock
     * currency and returning quoteMode to NONE.
     */
    protected void applyQuote(QuoteItem2 quoteItem) {
        if (!isVisibleToUser) {
            return;
        }

        if (quoteItem.getLastPrice() != null) {
            lastPriceView.setText(quoteItem.getLastPrice());
            Double high = null;
            try {
                high = Double.parseDouble(quoteItem.getHighPrice());
            } catch (Exception ex) {
            }
            int[] style = PriceColorHelper.getChangeStyleWithColor(getActivity()
                    .getBaseContext(), high, R.color.black);

            lastPriceView.setTextColor(style[0]);
            lastPriceArrow.setBackgroundResource(style[1]);
            lastPriceArrow.setVisibility(style[2]);
        }

        if (quoteItem.getBidPrice() != null) {
            bidPriceView.setText(quoteItem.getBidPrice());
        }

        if (quoteItem.getAskPrice() != null) {
            askPriceView.setText(quoteItem.getAskPrice());
        }

        if (volumeView != null) {
            volumeView.setText(quoteItem.getVolume());
        }

        if (quoteCountView != null) {
            updateQuoteCount();
        }

        if (quoteItem.getHighPrice() != null) {
            highPriceView.setText(quoteItem.getHighPrice());
        }

        if (quoteItem.getLowPrice() != null) {
            lowPriceView.setText(quoteItem.getLowPrice());
        }

        currency = stockInfo.getCurrency();
        quoteMode = QUOTE_MODE_NONE;
    }

    /**
     * Full load of a stock from a quote, ignored when no stock is entered, the page is hidden, or
     * the quote's code differs from stockCodeNum written unpadded, e.g. "5" not "00005". Name, lot
     * size and description fall back to the cached ServerSession quote when the incoming one lacks
     * them.
     */
    protected void applyRecentQuote(QuoteItem2 quote) {

        if (stockCodeNum <= 0) {
            return;
        }

        if (!isVisibleToUser) {
            return;
        }

        QuoteItem2 storedQuote = ServerSession.findQuote(String.valueOf(stockCodeNum));

        if (quote == null || quote.getStockCode() == null || !quote.getStockCode().equals(String.valueOf(stockCodeNum))) {

            return;
        }

        String paddedCode = String.format("%05d", stockCodeNum);
        stockCodeText.setText(paddedCode);

        applyQuote(quote);

        /**
         * Name the stock name view
         */
        if (quote.getName() != null) {

            stockNameView.setText(quote.getName().trim());

        } else if (storedQuote != null) {

            stockNameView.setText(storedQuote.getName().trim());
        }

        if (quote.getLotSize() != null && !"".equals(quote.getLotSize())) {

            lotSizeView.setText(" " + quote.getLotSize() + " / "
                    + getActivity().getResources().getString(R.string.OrdTicket_Lot));

        } else if (storedQuote != null && !("".equals(storedQuote.getLotSize()))) {

            lotSizeView.setText(" " + storedQuote.getLotSize() + " / "
                    + getActivity().getResources().getString(R.string.OrdTicket_Lot));
        }
        /**
         * Name the stock description view
         */
        if (quote.getDescription() != null) {

            stockDescriptionView.setText(MQS.pickLocalizedNameThree(quote.getNameTc(),quote.getNameSc(),quote.getNameEn()));

        } else if (storedQuote != null) {

            stockDescriptionView.setText(MQS.pickLocalizedNameThree(storedQuote.getNameTc(),storedQuote.getNameSc(),storedQuote.getNameEn()));
        }

        // stockInfo, which drives the price and quantity checks, prefers the cached quote: while
        // streaming only a cached or incoming quote with a description is used; otherwise the
        // cached one, or else the incoming one.
        if (streamEnabled) {

            if (storedQuote != null && storedQuote.getDescription() != null && !storedQuote.getDescription().equals("")) {
                stockInfo.setValuesFromRecent(storedQuote);
            } else if (quote.getDescription() != null && !quote.getDescription().equals("")) {
                stockInfo.setValuesFromRecent(quote);
            }

        } else {

            if (storedQuote != null) {
                stockInfo.setValuesFromRecent(storedQuote);
            } else {
                stockInfo.setValuesFromRecent(quote);
            }
        }
    }

    /**
     * Check if order attribute complete
     *
     * @return boolean result
     */
    protected boolean validateOrder() {
        // Checks in order a non-empty code, a price valid for the spread type (skipped for
        // auction), a quantity valid for the lot size, a non-empty order type code and a chosen
        // account; each failure shows a toast and returns false.
        Resources res = getActivity().getResources();
        String stockCode = stockCodeText.getText().toString();

        if (stockCode.equals("")) {
            return false;
        }

        Integer.parseInt(stockCode);
        // Check if price fits the spread table
        if (!isAuctionOrderType()) {
            double price = getPrice();

            if (!Util.isValidPrice(stockInfo.getSpreadType(), price)) {
                Toast toast = Toast.makeText(getActivity().getBaseContext(), res
                                .getText(R.string.OrdTicket_invalid_price),
                        Toast.LENGTH_SHORT);

                toast.setMargin(0, 0.2f);
                toast.show();
                return false;
            }
        }

        // Check if quantity fits the lot size
        if (!Util.isValidQty(getQuantity(), stockInfo.getLotSize())) {

            Toast toast = Toast.makeText(
                    getActivity().getBaseContext(), res
                            .getText(R.string.OrdTicket_invalid_qty),
                    Toast.LENGTH_SHORT);

            qtyText.selectAll();
            toast.setMargin(0, 0.2f);
            toast.show();
            return false;
        }
        String orderType = OrderTypeStruct.getOrderTypeStruct((int) orderTypeSpinner.getSelectedItemId(), getActivity().getBaseContext()).getOrderTypeCode();
        if (!orderType.equals("")) {
            boolean hasAccount;
            // For "ASHG" the account comes from mainFragment and "---" counts as none; otherwise
            // the account text must not be blank.
            if (Util.isTradeType("ASHG")) {
                hasAccount = mainFragment.getAccountId() != null && !mainFragment.getAccountId().equals("")
                        && !mainFragment.getAccountId().equals("---");
            } else {
                hasAccount = !Util.isBlank(accountView.getText().toString());
            }
            if (hasAccount) {
                return true;
            }
            Toast toast = Toast.makeText(getActivity().getBaseContext(), res
                            .getText(R.string.trade_alert_placeorder_noselectedaccount),
                    Toast.LENGTH_SHORT);

            toast.setMargin(0, 0.2f);
            toast.show();
            return false;
        } else {

            Toast toast = Toast.makeText(getActivity().getBaseContext(), res
                            .getText(R.string.RTN00202),
                    Toast.LENGTH_SHORT);

            toast.setMargin(0, 0.2f);
            toast.show();
            return false;
        }
    }

    @Override
    public void onTradeResponse(ApiResponse response) {
        // Queues the response and posts a message, so tradeQueueHandler processes it on its own
        // thread whichever thread called this.
        AppLogger.logInfo("BidAskTicket", "handleTradeResponse is called");
        taskQueue.push(response);
        tradeQueueHandler.sendMessage(tradeQueueHandler.obtainMessage());
    }

    /**
     * Only null or empty is rejected, with a toast and a log entry.
     */
    boolean checkAccountType(String acctType) {
        if (acctType == null || acctType.equals("")) {
            Toast.makeText(getActivity(), "Account Type is Null", Toast.LENGTH_LONG).show();
            AppLogger.logError("BidAskTicket", "Account Type is Null");
            return false;
        }
        return true;
    }

    @Override
    public void onDataReceived(List<QuoteItem> data) {
        super.onDataReceived(data);
    }

    public void cancelTrade(){
        // Closes the order keyboard if one was created.
        if(orderKeyboard != null){
            orderKeyboard.dismiss();
        }
    }

    public void dismissProgress(){
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    /**
     * Reads the price from the price field
     */
    protected double getPrice() {

        // Empty text reads as 0.0 and unparsable text as 0, so callers never see an exception.
        String priceStr = priceText.getText().toString();

        if (priceStr.equals("")) {

            priceStr = "0.0";
        }

        double value = 0;

        try {

            value = Util.parsePrice(priceStr);

        } catch (ParseException e) {

            if(Log.isLoggable("BidAskTicket", Log.ERROR)) {AppLogger.logError("BidAskTicket", e.toString());}
        }

        return value;
    }

    protected int getQuantity() {

        // Commas from qtyFormat are stripped, e.g. "1,500" becomes 1500; an empty field is also
        // rewritten to "0" as a side effect.
        String qtyStr = qtyText.getText().toString();
        qtyStr = qtyStr.replaceAll(",", "");

        if (qtyStr.equals("")) {

            qtyText.setText("0");
            qtyStr = "0";
        }

        int value = 0;

        try {
            value = Integer.valueOf(qtyStr);
        } catch (Exception e) {
            if(Log.isLoggable("BidAskTicket", Log.ERROR)) {AppLogger.logError("BidAskTicket", e.toString());}
        }

        return value;
    }

    protected String getOrderTypeLabel(int position) {
        // Reads the label string resource of the order type found for the spinner's selected item
        // id.
        OrderTypeStruct orderTypeStruct = OrderTypeStruct.getOrderTypeStruct((int) orderTypeSpinner.getSelectedItemId(), getActivity().getBaseContext());
        return getResources().getString(orderTypeStruct.getOrderTypeStringId());
    }

    @Override
    public void processMessage(MsgBase message)
    {
        // Only "newOrder" messages, the type onCreate registers for, are handled; other types are
        // ignored.
        if(message.getMsgType().equals("newOrder")){
            handleNewOrderResponse((NewOrderResponse)message);
        }
    }

    /**
     * Closes the order keyboard on back if it is showing.
     */
    @Override
    public boolean isBackHandled(){
        if(orderKeyboard != null && orderKeyboard.isShowing()){
            cancelTrade();
            return true;
        }
        return super.isBackHandled();
    }

    public void onAlertConfirm(String returnCode) {
        // "-3" ends the session, "RTN00000" resets the form, and the buttons come back on either
        // way.
        if (returnCode.equals("-3")) {
            LogoutDialogs.finishLogout();
        }

        if (returnCode.equals("RTN00000")) {
            priceText.setText("0");
            qtyText.setText("0");
            orderTypeSpinner.setSelection(NetworkConfig.defaultOrderTypeIndex);
            goodTillSpinner.setSelection(0);

            selectFocusedText();
        }
        setButtonsEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tradeMenuFragment must already be set here; the registration routes "newOrder" replies
        // to processMessage.
        tradeMenuFragment.setBackHandlerFragment(this);
        TradeConnection.register2("newOrder", this);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The page counts as visible from here, and viewCreated lets setUserVisibleHint start
        // touching views.
        isVisibleToUser = true;
        rootView = inflater.inflate(R.layout.order_ticket, container, false);
        // The HK ticket is attached when the view is created, unless one is already present.
        if (getChildFragmentManager().findFragmentByTag("HK") == null) {
            addHkFragment();
        }
        viewCreated = true;
        return rootView;
    }

    @Override
    public void onDestroy() {
        AppLogger.logError("!!!!","---- onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisibleToUser = false;
        // Only the "ASHG" trade type unsubscribes and saves here; visibility is cleared for every
        // type.
        if (Util.isTradeType("ASHG")) {
            unsubscribe(quoteCodes, quoteFieldIds);
            saveTicketInfo();
            cancelTrade();
        }
    }

    @Override
    public void onResume() {
        isVisibleToUser = true;
        // focusLayout takes focus away from the input fields.
        focusLayout.requestFocus();
        updateQuoteCount();
        if (Util.isTradeType("ASHG")) {
            if (streamEnabled) {
                requestQuotes(quoteCodes, quoteFieldIds, true);
            }
            if (ticketInfo != null && ticketInfo.quote != null && ticketInfo.quote.getStockCode() != null) {
                // Setting pendingStockCode to the saved code before restoring makes refreshQuotes
                // and normalizeStockCode treat this stock as already loaded. Without it they would
                // clear the restored price and quantity.
                pendingStockCode = ticketInfo.quote.getStockCode();
                restoreTicketInfo();
            }
            updateQuoteCount();
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves for every trade type, unlike onPause.
        saveTicketInfo();
        isVisibleToUser = false;
    }

    public void restoreTicketInfo() {
        // Applies the saved quote first, which refills the market views and stockInfo, then the
        // raw field texts and spinner positions; stockCodeNum comes from the saved quote only when
        // no stock is set.
        if (ticketInfo != null) {
            if (ticketInfo.quote != null) {
                applyQuoteDetails(ticketInfo.quote);
            }
            stockCodeText.setText(ticketInfo.stockCode);
            priceText.setText(ticketInfo.price);
            qtyText.setText(ticketInfo.qty);
            orderTypeSpinner.setSelection(ticketInfo.orderTypeIndex);
            goodTillSpinner.setSelection(ticketInfo.goodTillIndex);
            if (stockCodeNum <= 0) {
                if (ticketInfo.quote != null && ticketInfo.quote.getStockCode() != null && !ticketInfo.quote.getStockCode().equals("")) {
                    stockCodeNum = Integer.valueOf(ticketInfo.quote
                            .getStockCode());
                }
            }
        }
        focusLayout.requestFocus();
    }

    protected void clearInputs() {
        stockInfo.clear();
        // Emptying pendingStockCode makes the next refreshQuotes a full reload for any code.
        pendingStockCode = "";
        stockDescriptionView.setText("");
        stockCodeText.setText("");
        if (resetPriceOnClear) {
            priceText.setText("0");

        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        // Before onCreateView only the flag is recorded.
        if (!viewCreated)
            return;
        focusLayout.requestFocus();
        // Becoming visible resubscribes when streaming, restores the saved ticket with
        // pendingStockCode preset as in onResume, and refreshes the account view; becoming hidden
        // unsubscribes, saves, closes the order keyboard and clears focus from the three inputs.
        if (isVisibleToUser) {
            if (streamEnabled) {
                requestQuotes(quoteCodes, quoteFieldIds, true);
            }
            if (ticketInfo != null && ticketInfo.quote != null && ticketInfo.quote.getStockCode() != null) {
                pendingStockCode = ticketInfo.quote.getStockCode();
                restoreTicketInfo();
            }
            updateQuoteCount();
            Util.updateAccountView(accountView, null);
        } else {
            unsubscribe(quoteCodes, quoteFieldIds);
            saveTicketInfo();
            cancelTrade();
            stockCodeText.clearFocus();
            priceText.clearFocus();
            qtyText.clearFocus();
        }
    }

    /**
     * Set the text field with recent quote detail
     *
     * @param quote QuoteItem2 instance
     */
    protected void applyQuoteDetails(QuoteItem2 quote) {

        // Like applyRecentQuote but without the code check; used to restore a saved quote.
        Resources res = getActivity().getResources();

        if (quote != null) {

            applyQuote(quote);

            QuoteItem2 storedQuote = ServerSession.findQuote(String.valueOf(quote.getStockCode()));

            /**
             * Name the stock name view
             */
            if (quote.getName() != null) {

                stockNameView.setText(quote.getName().trim());

            } else if (storedQuote != null && storedQuote.getName() != null) {

                stockNameView.setText(storedQuote.getName().trim());
            }

            /**
             * Add the LotSize display
             */
            if (quote.getLotSize() != null && !"".equals(quote.getLotSize())) {

                lotSizeView.setText(" " + quote.getLotSize() + " / "
                        + res.getString(R.string.OrdTicket_Lot));

            } else if (storedQuote != null) {

                lotSizeView.setText(" " + storedQuote.getLotSize() + " / "
                        + res.getString(R.string.OrdTicket_Lot));
            }

            /**
             * Name the stock description view
             */
            if (quote.getDescription() != null) {

                stockDescriptionView.setText(MQS.pickLocalizedNameThree(quote.getNameTc(),quote.getNameSc(),quote.getNameEn()));

            } else if (storedQuote != null) {

                stockDescriptionView.setText(MQS.pickLocalizedNameThree(storedQuote.getNameTc(),storedQuote.getNameSc(),storedQuote.getNameEn()));
            }

            // While streaming stockInfo comes from the given quote when it has a lot size, else
            // from the cached one; without streaming a cached quote is required, and the given
            // quote is still preferred when it has a lot size. With no usable source stockInfo
            // keeps its values.
            if (streamEnabled) {

                if (quote.getLotSize() != null && !"".equals(quote.getLotSize())) {

                    stockInfo.setValuesFromRecent(quote);
                }else if (storedQuote == null){
                    return;
                }else{
                    stockInfo.setValuesFromRecent(storedQuote);
                }

            } else {

                if (storedQuote == null){
                    return;
                }else if(quote.getLotSize() != null && !"".equals(quote.getLotSize())){
                    stockInfo.setValuesFromRecent(quote);

                }else{
                    stockInfo.setValuesFromRecent(storedQuote);
                }
            }
        }
    }

    protected void resetForm() {
        // Empties the form: no stock, price "0", quantity "0", order type at position 1, stockInfo
        // cleared, order keyboard and soft keyboard closed.
        stockCodeNum = 0;
        pendingStockCode = "";

        priceText.setText("0");
        qtyText.setText(qtyFormat.format(0));

        stockDescriptionView.setText("");

        stockCodeText.setText("");


        orderTypeSpinner.setSelection(1);

        stockInfo.clear();
        cancelTrade();
        InputMethodManager keyboard = (InputMethodManager)getActivity().getSystemService( Context.INPUT_METHOD_SERVICE );
        keyboard.hideSoftInputFromWindow(stockCodeText.getWindowToken(), 0);
    }

    public void saveTicketInfo() {
        // Copies the form into ticketInfo; the quote snapshot is updated only when the code is
        // non-empty and ServerSession has a cached quote for it, otherwise the earlier snapshot
        // stays.
        if (ticketInfo == null) ticketInfo = new BidAskTicketInfo();
        ticketInfo.stockCode = stockCodeText.getText().toString();
        ticketInfo.price = priceText.getText().toString();
        ticketInfo.qty = qtyText.getText().toString();
        ticketInfo.orderTypeIndex = orderTypeSpinner.getSelectedItemPosition();
        ticketInfo.goodTillIndex = goodTillSpinner.getSelectedItemPosition();
        if (ticketInfo.quote == null) ticketInfo.quote = new QuoteItem2();
        Editable ed = stockCodeText.getEditableText();
        if (ed == null) {
            return;
        } else if (ed.toString().equals("")) {
            return;
        } else {
            // parseInt drops leading zeros, e.g. "00005" becomes "5", to match the cache key form;
            // the text must be digits.
            QuoteItem2 item = ServerSession.findQuote(String.valueOf(Integer.parseInt(stockCodeText.getEditableText().toString())));
            if (item == null)
                return;
            // Live figures come from what is on screen, static details from the cached quote.
            ticketInfo.quote.setAskPrice(askPriceView.getText().toString());
            ticketInfo.quote.setBidPrice(bidPriceView.getText().toString());
            ticketInfo.quote.setLastPrice(lastPriceView.getText().toString());
            ticketInfo.quote.setLotSize(item.getLotSize());
            ticketInfo.quote.setHighPrice(highPriceView.getText().toString());
            ticketInfo.quote.setLowPrice(lowPriceView.getText().toString());
            ticketInfo.quote.setStockCode(item.getStockCode());
            ticketInfo.quote.setName(item.getName());
            ticketInfo.quote.setDescription(item.getDescription());
            ticketInfo.quote.setNameEn(item.getNameEn());
            ticketInfo.quote.setNameTc(item.getNameTc());
            ticketInfo.quote.setNameSc(item.getNameSc());
            ticketInfo.quote.setPrevClose(item.getPrevClose());
            ticketInfo.quote.setOpenPrice(item.getOpenPrice());
            ticketInfo.quote.setSpreadType(item.getSpreadType());
            ticketInfo.quote.setVolume(volumeView.getText().toString());
        }
    }

    /**
     * Submit new order request to server
     */
    protected void submitNewOrder() {
        String buySell = "B";

        // Any side other than "B" is sent as "S".
        if (orderSide.equals("B")) {

            buySell = "B";

        } else {

            buySell = "S";
        }

        OrderTypeStruct orderTypeStruct = OrderTypeStruct.getOrderTypeStruct((int) orderTypeSpinner.getSelectedItemId(), getActivity().getBaseContext());

        String orderTypeCode = orderTypeStruct.getOrderTypeCode();

        // The good-till value is looked up in goodTillValues by the spinner's item id.
        final int position = (int) goodTillSpinner.getSelectedItemId();
        String goodTill = goodTillValues[position];

        NewOrderRequest order = new NewOrderRequest();

        order.setSessionId(ServerSession.sessionParams.get("sessionId"));
        String accountId="";
        if(Util.isTradeType("ASHG")){
            accountId = mainFragment.getAccountId();
        }else {
            accountId = accountView.getText().toString();
        }

        order.setAccId(accountId);
        // Without a stored account the account id doubles as client id with type "C", so
        // checkAccountType can fail only for a stored account with no type.
        Account account = TradeStorage.getHkdAccount(accountId);
        String accountType;
        if(account != null) {
            order.setClientId(account.getClientId());
            accountType = account.getAccType();
        }else{
            order.setClientId(accountId);
            accountType = "C";
        }
        order.setAccType(accountType);

        order.setOrderSide(buySell);
        order.setOrderType(orderTypeCode);
        order.setPrice(getPrice());
        order.setQty(getQuantity());
        order.setExchangeId("HKG");
        order.setSecId(stockInfo.getStockCode());

        if (!checkAccountType(order.getAccType())) {
            dismissProgress();
            setButtonsEnabled(true);
            return;
        }
        // Asks the server to check consideration; a "-100" reply leads to
        // checkConsiderationAmount, which marks the request "N" before any resend.
        order.setConsiderationWarning("Y");
        // Sending and recording under one lock means a reply handled on another thread cannot look
        // up the reference before it is stored.
        synchronized (requestLock) {
            TradeConnection.sendMessage(order);
            pendingRequests.put(order.getMsgRef(), order);
        }
    }

    /**
     * Refresh quotes for tick boxes and lot size information
     * according to recent quote query
     */
    protected void refreshQuotes() {
        // Returns while hidden unless the trade type is "ASHG", and when no stock is entered.
        if (!isVisibleToUser  && !Util.isTradeType("ASHG")) {
            return;
        }
        String stockCode = String.valueOf(stockCodeNum);
        if (stockCodeNum <= 0) {
            return;
        }
        // After a trade reply only the market figures are blanked; the entered price and quantity
        // are kept.
        if (quoteMode == QUOTE_MODE_RECENT) {
            lastPriceView.setText("");
            bidPriceView.setText("");
            askPriceView.setText("");
            highPriceView.setText("");
            lowPriceView.setText("");
            lastPriceArrow.setVisibility(View.INVISIBLE);
            volumeView.setText("");

        } else {

            // pendingStockCode equal to the unpadded code, e.g. "5", means the form was already
            // cleared for it, so nothing is reset or resubscribed.
            if (pendingStockCode != null && pendingStockCode.equals(stockCode)) {
                return;
            }

            /*
             * Clear previous information
             */
            lastPriceView.setText("");
            bidPriceView.setText("");
            askPriceView.setText("");
            highPriceView.setText("");
            lowPriceView.setText("");

            // Auction orders start with an empty price, others with "0".
            if (isAuctionOrderType()) {
                priceText.setText("");
            }else{
                priceText.setText("0");
            }
            qtyText.setText("0");
            lastPriceArrow.setVisibility(View.INVISIBLE);
            stockNameView.setText("");
            lotSizeView.setText("");
            stockDescriptionView.setText("");
            volumeView.setText("");
            pendingStockCode = stockCode;
        }

        /*
         * Change quote subscription if necessary
         */
        unsubscribe(quoteCodes, quoteFieldIds);

        // The earlier subscription was dropped just above; the list is rebuilt for this one code.
        quoteCodes.clear();
        quoteCodes.add(stockCode);

        quoteFieldIds.clear();

        QuoteItem2 quoteItem = ServerSession.findQuote(stockCode);

        // With no cached quote twelve field ids are requested; with one, only five, all taken from
        // the longer list.
        if (quoteItem == null) {

            quoteFieldIds.add("2");
            quoteFieldIds.add("3");
            quoteFieldIds.add("4");
            quoteFieldIds.add("84");
            quoteFieldIds.add("85");
            quoteFieldIds.add("201");
            quoteFieldIds.add("34");
            quoteFieldIds.add("52");
            quoteFieldIds.add("53");
            quoteFieldIds.add("40");
            quoteFieldIds.add("36");
            quoteFieldIds.add("49");

        } else {
            quoteFieldIds.add("34");
            quoteFieldIds.add("52");
            quoteFieldIds.add("53");
            quoteFieldIds.add("40");
            quoteFieldIds.add("36");

        }
        /*
         * Request quotes for the subscribed fields
         */
        requestQuotes(quoteCodes, quoteFieldIds, true);
    }
}
