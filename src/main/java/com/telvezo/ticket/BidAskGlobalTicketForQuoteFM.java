/*
 * Drives a buy or sell order ticket for one stock, shown as a bottom popup with a second popup
 * holding a custom keypad, quantity-ratio rows and a step spinner. show2 creates or reuses the
 * popups, hands them to initPopups, then loadFromIntent copies intent extras into fields before
 * initConfig and initKeyboard read those fields to build views and listeners. On submit,
 * validateOrderInput and showOrderConfirm lead to submitNewOrder, which sends a NewOrderRequest
 * over TradeConnection and stores it in pendingRequests under lock, keyed by message ref. Replies
 * come back either as NewOrderResponse objects through processMessage, which can resend the stored
 * request after a consideration or approval dialog, or as strings through onTradeResponse and the
 * static responseQueue. The queue is drained on responseHandler's thread into handleNewOrderResult
 * or handleModifyResponse. Shared state such as bidAsk, stockCode, exchangeCode, stockInfo and the
 * two popup windows ties these paths together.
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
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.nstd.msg.NewOrderRequest;
import com.telvezo.nstd.msg.NewOrderResponse;
import com.telvezo.nstd.msg.Portfolio;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.struct.OrderTypeStruct;
import com.telvezo.struct.StockInfoStruct;
import com.telvezo.tfa.TfaCommonUtils;
import com.telvezo.util.Util;

import quote.QuoteItem2;

import app.request.ApiResponse;
import app.request.QuoteListener;
import app.request.TaskQueue;

import app.info.LogoutDialogs;

import app.net.AlertDialogHelper;
import app.net.DecimalInputFilter;
import app.net.NetworkConfig;

import app.popup.AccountListPopup;
import app.popup.AccountListPopup2;

import app.quote3.AShareQuoteFragment;

import app.server.ServerSession;

import app.quote4.AppLogger;
import app.quote4.StockFormatter;

import app.trade.MessageRegistry;
import app.trade.ReturnCodeMessages;
import app.trade.TradeConnection;
import app.trade.TradeStorage;

import ui.trade.RtnMessages;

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

/**
 * Order ticket for one stock: a PopupWindow holding the form plus a separate custom keyboard
 * popup. show2 is the entry point. It places new limit orders for exchangeCode and receives
 * replies through processMessage and onTradeResponse.
 */
public class BidAskGlobalTicketForQuoteFM extends AShareQuoteFragment implements QuoteListener{
	/**
	 * Source codes are compared with the "SRC" extra: portfolio sources hide the account row and
	 * use the liquidate title on the ask side, order sources show a fixed order type, and the two
	 * land variants get the landscape keyboard, a 52% popup height and the compacted layout.
	 */
	public static String SRC_QUOTE="1";
	public static String SRC_ORDER="2";
	public static String SRC_PORTFOLIO="3";
	public static String SRC_ORDER_LAND="5";
	public static String SRC_PORTFOLIO_LAND="6";
	/**
	 * Static, so it applies to every ticket; with useActivityContext it makes handleModifyResponse
	 * build its dialog on parentFragment's activity instead of hostActivity.
	 */
	public static boolean useFragmentActivity;
	/**
	 * Reapplied through setHeight after every colour and label change in setBidAsk and
	 * updateBidAskUi.
	 */
	private final int buttonHeight=40;
	public final int maxWidth=320;
	public final int minWidth=280;
	/**
	 * Assigned in initPopups. ticketWindow is the form and keyboardWindow is whichever keypad
	 * popup show2 selected; back keys, the close key and submit move the form with
	 * ticketWindow.update when the keypad closes.
	 */
	private PopupWindow ticketWindow;
	private PopupWindow keyboardWindow;
	/**
	 * The ticket popup's content view; initConfig and the keypad listener look up every form
	 * widget through it, so initPopups must run before initConfig.
	 */
	private View contentView;
	boolean useActivityContext=true;
	/**
	 * Static and shared by every instance: onTradeResponse pushes into it from any thread, and
	 * whichever responseHandler gets the message drains all queued responses.
	 */
	public static TaskQueue responseQueue = new TaskQueue();
	private String sessionId=null;
	private String returnCode="";
	/**
	 * Y offset given to ticketWindow.update when the keypad is closed by submit, the close key or
	 * the return key on the quantity field.
	 */
	private int popupOffsetY=0;
	/**
	 * "B" means bid/buy and "A" means ask; submitNewOrder turns anything other than "B" into side
	 * "S".
	 */
	private String bidAsk="B";
	private String stockCode="";
	String goodTillDate=null;
	/**
	 * -1 until loadFromIntent, which sets 0 when no QTY extra exists; only a positive value is
	 * written into the quantity field and marks qtyInitialized.
	 */
	private long initQty=-1;
	private double initPrice=0;
	/**
	 * Number of spinner entries generated above and below the current value in populateSpinner;
	 * the same numbers appear in the hint texts built by getHintText.
	 */
	private int qtySteps=50;
	private int priceSteps=50;
	private String qtyHint=null;
	private String priceHint=null;
	/**
	 * When false, populateSpinner reverses its list so the spinner shows values from high to low.
	 */
	private boolean ascending=false;
	/**
	 * Queue type from the QUEUE_TYPE extra. Empty shows the order-type row; "A" makes
	 * getPriceValue return 0; it also chooses the OrderTypeStruct used in validation and the
	 * confirm dialog.
	 */
	private String queueType="";
	private String allowAction="R";//R=reset,C= close
	private String orderAction="N";//N=New,M=Modify
	private String refNo="";//REF NO
	private boolean setNominalPrice=false;//set nominal price
	private boolean stockChanged=false;
	private boolean reservedFlag1=false;
	private boolean reservedFlag2=false;
	private boolean reservedFlag3=false;
	private boolean reservedFlag4=false;
	protected boolean newsContent=false;
	private boolean isBuyConfirm=false;
	/**
	 * Set from the "SRC" extra and matched against the SRC_ constants when choosing rows, titles
	 * and button labels.
	 */
	private String source= SRC_QUOTE;
	/**
	 * stockInfo holds the quote of the ticket's own stock and feeds lot size, currency and nominal
	 * price; dtdcStockInfo is filled only when a quote for the alternate stock arrives while
	 * loadingDtdc is set.
	 */
	private StockInfoStruct stockInfo=new StockInfoStruct();
	private StockInfoStruct dtdcStockInfo=new StockInfoStruct();
	private Handler handler =new Handler();
	/**
	 * Matched against ApiResponse codes in responseHandler; -1 means no string reply is awaited
	 * for that kind of request.
	 */
	private int newOrderRequestId=-1;
	private int modifyRequestId=-1;
	/**
	 * Current quote subscription: resetStockInfo and loadStockQuote unsubscribe these lists before
	 * replacing their contents, so only one stock stays subscribed.
	 */
	private List<String> codeList=new ArrayList<String>();
	private List<String> fieldList=new ArrayList<String>();
	private TextView titleText;
	private TextView stockNameText,stockCodeText,currencyText,lotText,orderType2Text,orderTypeLandText;
	private LinearLayout ticketLayout;
	private LinearLayout titleLayout;
	private TableLayout toBidAskLayout;
	private TableLayout ticketTable;
	private TableRow orderTypeRow;
	private Button bidTabButton,askTabButton,submitButton,resetButton;
	private EditText priceEdit,qtyEdit;
	private TableRow spinnerRow;
	private Spinner keySpinner;
	private TextView spinnerKey;
	private ImageButton dtdcButton;
	Resources ticketResources=null;
	ProgressDialog progressDialog=null;

	private String dtdcStockCode="";
	private AlertDialog confirmDialog,considerationDialog,approvalDialog;

	/**
	 * showingDtdc records which stock the dtdc button currently shows; loadingDtdc routes the next
	 * updateQuotes call to updateStockInfoFromRecent instead of applyStockInfo.
	 */
	boolean showingDtdc=false;
	boolean loadingDtdc=false;
	/**
	 * transferRequest holds the transfer amount from an RTN00221 reply for the prompt; it goes
	 * back to "0" when the prompt is cancelled or any other reply is handled. transferQty copies
	 * it when the transfer is accepted.
	 */
	private String transferQty="0";
	String transferRequest="0";
	public PopupWindow ticketPopup;
	public PopupWindow landKeyboardPopup;
	/**
	 * True when IS_QUOTE_DUAL is "Y"; closing or completing the ticket then sends one
	 * "isQuoteDual" broadcast and clears the flag so it is not sent twice.
	 */
	boolean isQuoteDual;
	/**
	 * Once true, applyStockInfo stops replacing the quantity with the lot size, so a quantity
	 * prefilled from the intent or from an earlier quote is kept.
	 */
	boolean qtyInitialized=false;

	/**
	 * Set in show2 from the presence of IS_QUOTE; while true and the popup is still showing, a
	 * later show2 only changes side and price instead of reloading.
	 */
	public boolean isQuote = false;
	protected int chargeRequestId = -1;
	/**
	 * Prefix for quote cache keys, as in findQuote(exchangeCode+stockCode), and the exchange id of
	 * new orders; defaults to "ASHG" when EXCHANGE_CODE is absent.
	 */
	String exchangeCode = "ASHG";
	/**
	 * isAtMarket is true only for "A"; submitNewOrder sends "L" on every new order whatever this
	 * holds.
	 */
	private String orderType = "L";
	/**
	 * Static, so the chosen keypad mode (0 keys, 1 quantity ratios) carries over to the next
	 * ticket; it doubles as the ViewSwitcher child index.
	 */
	private static int keyboardMode =0;
	private Activity hostActivity;

	/**
	 * Set by newInstance; its view anchors both popups and its activity gives dialogs, resources
	 * and the keypad rows their context.
	 */
	Fragment parentFragment;
	/**
	 * From the ACCOUNT extra, else null; the portfolio path orders against it and settlement
	 * currencies are looked up by it, falling back to ServerSession.selectedAccId when empty.
	 */
	String accountId    =null;
	public PopupWindow keyboardPopup;
	/**
	 * True when ServerSession.settleCcyMode is "S": the settlement row is hidden, its validation
	 * is skipped and new orders carry an empty settleCcy.
	 */
	private boolean hideSettleCcy;
	private boolean approvalPending=false;
	/**
	 * lock guards pendingRequests, which maps a sent message's ref to the message;
	 * handleNewOrderResponse removes the entry to recover the request for a resend after a
	 * consideration or approval dialog.
	 */
	private Object lock=new Object();
	private HashMap<String,MsgBase> pendingRequests= new HashMap<>();
	TableRow accountRow;

	TextView accountText;
	AccountListPopup accountPopup;
	private TextView settleCcyText;
	AccountListPopup2 settleCcyPopup;
	/**
	 * Price and quantity captured in loadFromIntent; hasOrderChanged compares the current fields
	 * against them.
	 */
	private double origPrice;
	private long origQty;
    public Handler noopHandler=new Handler()
    {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        };
    };
	private LinearLayout modeRow;
	private TextView defaultModeTab;
	private TextView qtyModeTab;
	private ViewSwitcher viewSwitcher;
	private TextView purchasePowerText;
	private TextView sellAllText;
	private TableLayout buyTable;
	private TableLayout sellTable;
	/**
	 * Fractions for the four rows of the quantity keypad, index for index with buyLabels and
	 * sellLabels (whole amount, ¾, ½, ¼).
	 */
	private double[] ratios ={1,0.75,0.5,0.25};
	private String[] buyLabels;
	private String[] sellLabels;
    /**
     * Handler created with the constructing thread's looper, so handleMessage runs there. Each
     * queued response is matched by its code to a new-order, modify or charge request; the matched
     * id is reset to -1 and responses matching none are dropped.
     */
    public Handler responseHandler=new Handler()
    {
        public void handleMessage(Message  msg)
        {
            super.handleMessage(msg);

            if(responseQueue.size() == 0)
                return ;

            while(responseQueue.size() > 0)
            {
                ApiResponse resp = responseQueue.poll();
                if (newOrderRequestId == resp.getCode()) {
                    // Submit is re-enabled before handling the reply so the user can send again
                    // after a failure dialog.
                    setSubmitEnabled(true);
                    newOrderRequestId = -1;
                    handleNewOrderResult(resp.getBody());
                } else if (modifyRequestId == resp.getCode()) {
                    setSubmitEnabled(true);
                    modifyRequestId = -1;
                    handleModifyResponse(resp.getBody());
                } else if (chargeRequestId == resp.getCode()) {
                    chargeRequestId = -1;
                    showOrderConfirm(parseOrderCharge(resp.getBody()));
                }
            }
        }
    };

    /**
     * Fills dtdcStockInfo from the quote for the alternate stock and shows its name, padded code
     * and currency; clearing loadingDtdc sends later quotes back to applyStockInfo.
     */
    private void updateStockInfoFromRecent(QuoteItem2 recentItem) {
        if (recentItem == null) {
            return;
        }

        dtdcStockInfo.setValuesFromRecent(recentItem);
        dtdcStockInfo.setStockCode(StockFormatter.padToFiveDigitsStr(dtdcStockCode));
        String code = dtdcStockInfo.getStockCode();
        stockNameText.setText(dtdcStockInfo.getStockName());
        stockCodeText.setText(StockFormatter.padToFiveDigitsStr(code));
        currencyText.setText(Util.getCurrencyName(dtdcStockInfo.getCurrency()));
        loadingDtdc = false;
    }

    /**
     * Type 0 shows the digit keys and type 1 the ratio rows; the selected tab gets the highlight
     * colours and the other turns transparent.
     */
    private void setKeyboardMode(int type){
        keyboardMode=type;
        if(viewSwitcher.getDisplayedChild()!=type)
            viewSwitcher.setDisplayedChild(type);
        if(type==0) {
            defaultModeTab.setBackgroundColor(parentFragment.getContext().getResources().getColor(R.color.keyboard_tab_selected));
            defaultModeTab.setTextColor(parentFragment.getContext().getResources().getColor(R.color.market_selected_title));
            qtyModeTab.setBackgroundColor(Color.TRANSPARENT);
            qtyModeTab.setTextColor(parentFragment.getContext().getResources().getColor(R.color.market_unselected_title));
        }else {
            defaultModeTab.setBackgroundColor(Color.TRANSPARENT);
            defaultModeTab.setTextColor(parentFragment.getContext().getResources().getColor(R.color.market_unselected_title));
            qtyModeTab.setBackgroundColor(parentFragment.getContext().getResources().getColor(R.color.keyboard_tab_selected));
            qtyModeTab.setTextColor(parentFragment.getContext().getResources().getColor(R.color.market_selected_title));
        }
    }

    /**
     * Called from loadFromIntent after all intent fields are set, because it reads them to decide
     * rows, titles, account and prefilled values. It registers for "newOrder" messages, which
     * dismissOrderTicket later unregisters, and attaches all form listeners.
     */
    @Override
    protected void initConfig() {
		super.initConfig();
		sessionId = ServerSession.sessionParams.get("sessionId");
		TradeConnection.register2("newOrder",this);
        ticketLayout = (LinearLayout)contentView.findViewById(R.id.TicketLayout);
        toBidAskLayout = (TableLayout)contentView.findViewById(R.id.ToBidAskLayout);
        ticketTable = (TableLayout)contentView.findViewById(R.id.layout_ticket);
        ticketResources= contentView.getContext().getResources();
        titleText = (TextView)contentView.findViewById(R.id.TextView_Title);
        titleLayout = (LinearLayout)contentView.findViewById(R.id.lv_title);
		stockNameText=(TextView)contentView.findViewById(R.id.StockNameValue);
        orderTypeLandText=(TextView)contentView.findViewById(R.id.tv_ordertype_land);
        orderType2Text=(TextView)contentView.findViewById(R.id.tv_orderType2);
		stockCodeText=(TextView)contentView.findViewById(R.id.StockCodeValue);
        stockNameText.setText("");
        stockCodeText.setText("");
		currencyText=(TextView)contentView.findViewById(R.id.TextView_Currency);
		lotText=(TextView)contentView.findViewById(R.id.TextView_Lot);
		priceEdit=(EditText)contentView.findViewById(R.id.EditTextPrice);
		priceEdit.setFilters(new InputFilter[]{new DecimalInputFilter(4, 3)});

        priceEdit.setBackgroundResource(R.drawable.edittext_bg);
		priceEdit.setEnabled(true);
        priceEdit.setText("");
        contentView.getContext().getString(R.string.OrdTicket_Plus);
        contentView.getContext().getString(R.string.OrdTicket_Minus);
        accountRow = (TableRow) contentView.findViewById(R.id.TableRow_account);
        accountText = (TextView) contentView.findViewById(R.id.sp_acc_id);

		bidTabButton=(Button)contentView.findViewById(R.id.Btn_ToBid); bidTabButton.setText(R.string.OrdTicket_Bid);
		askTabButton=(Button)contentView.findViewById(R.id.Btn_ToAsk); askTabButton.setText(R.string.OrdTicket_Ask);
		qtyEdit=(EditText)contentView.findViewById(R.id.EditTextQty);
		qtyEdit.setBackgroundResource(R.drawable.edittext_bg);
		qtyEdit.setText("");
		orderTypeRow= (TableRow) contentView.findViewById(R.id.TableRow_OrdType);
        contentView.setFocusableInTouchMode(true);
        // First back press with the keypad open only closes the keypad, returns the form to y 0
        // and refocuses; a back press with no keypad closes the whole ticket. Returning false lets
        // the event continue.
        contentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if(event.getAction()!= KeyEvent.ACTION_DOWN)
                    return false;

                switch(keyCode){
                    case KeyEvent.KEYCODE_BACK:
                        if(keyboardWindow != null && keyboardWindow.isShowing()){
                            keyboardWindow.dismiss();
                            // Width and height -1 keep the popup's current size while moving it.
                            ticketWindow.update(0, 0, -1, -1);
                            contentView.requestFocus();
                        }else {
                            dismissOrderTicket();
                        }
                        break;
                }
                return false;
            }
        });
        submitButton=(Button)contentView.findViewById(R.id.Btn_BidAsk);
		// Submit stays disabled until a quote reaches applyStockInfo, or updateQuotes gets an
		// empty list and clearStockInfo runs.
		setSubmitEnabled(false);
        resetButton=(Button)contentView.findViewById(R.id.Btn_Reset);
        adjustLayoutForModify();
        hideSettleCcy = ServerSession.settleCcyMode.equals("S");
        if(!hideSettleCcy){
			contentView.findViewById(R.id.TableRow_SettlementCcy).setVisibility(View.VISIBLE);
		}else contentView.findViewById(R.id.TableRow_SettlementCcy).setVisibility(View.GONE);
		settleCcyText = (TextView)contentView.findViewById(R.id.SettlementCcy_list);
		settleCcyPopup = new AccountListPopup2(contentView.getContext());
		settleCcyPopup.setListener(new AccountListPopup2.SelectListener() {
			@Override
			public void onSelected(String ccy) {
				settleCcyText.setText(ccy);
			}
		});
		settleCcyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The currency list comes from accountSettleCurrencies, keyed by accountId, falling back to the
				// globally selected account when accountId is empty.
				settleCcyPopup.show(parentFragment.getView(),
						settleCcyText.getText().toString(),
						ServerSession.accountSettleCurrencies.get(
								Util.isEmpty(accountId)
								?ServerSession.selectedAccId
								:accountId));
			}
		});
        TextView tv = (TextView)contentView.findViewById(R.id.TextView_StockCode);
        tv = (TextView)contentView.findViewById(R.id.TextView_Price);
        tv.setText(ticketResources.getString(R.string.OrdTicket_Price));
        tv = (TextView)contentView.findViewById(R.id.TextView_Qty);
        tv.setText(ticketResources.getString(R.string.OrdTicket_Qty));

        tv = (TextView)contentView.findViewById(R.id.TextView_OrdType);
        tv.setText(ticketResources.getString(R.string.OrdTicket_OrderType));
        tv = (TextView)contentView.findViewById(R.id.TextView_OrdType1);
        tv.setText(ticketResources.getString(R.string.OrdTicket_OrderType));


        updateBidAskUi();
        // Plain text input types; the touch listeners below swap to TYPE_NULL around each touch so
        // the system keyboard does not open over the custom keypad.
        priceEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        qtyEdit.setInputType(InputType.TYPE_CLASS_TEXT);

        dtdcButton  = (ImageButton) contentView.findViewById(R.id.dtdc_btn);
        // The dtdc button appears only when a DTDC_STOCK extra was given.
        if(dtdcStockCode==null|| dtdcStockCode.equals("")){
            dtdcButton.setVisibility(View.GONE);
        }else {
            dtdcButton.setVisibility(View.VISIBLE);
        }

        // Toggles the form between the alternate and the original stock. Integer.parseInt drops
        // leading zeros, so "00700" becomes "700", and it throws on a non-numeric code. Without a
        // cached quote for the alternate code, loadStockQuote subscribes and the reply comes
        // through updateStockInfoFromRecent.
        dtdcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(!showingDtdc) {
                    stockCode = String.valueOf(Integer.parseInt(dtdcStockCode));
                    stockCodeText.setText(dtdcStockCode);
                    QuoteItem2 quote = ServerSession.findQuote(String.valueOf(Integer.parseInt(dtdcStockCode)));

                    if (quote == null) {
                        loadStockQuote(String.valueOf(Integer.parseInt(dtdcStockCode)));
                    } else {
                        stockNameText.setText(quote.getStockName());
                        currencyText.setText(Util.getCurrencyName(quote.getCurrency()));
                    }
                    showingDtdc = true;
                } else {
                    // Switching back rebuilds stockCode from stockInfo, so stockInfo must already
                    // hold a numeric code from a quote.
                    stockCode = String.valueOf(Integer.parseInt(stockInfo.getStockCode()));
                    stockCodeText.setText(StockFormatter.padToFiveDigitsStr(stockCode));
                    stockNameText.setText(stockInfo.getStockName());
                    currencyText.setText(Util.getCurrencyName(stockInfo.getCurrency()));
                    showingDtdc = false;
                }
            }
        });

        // With no stock code the stock, title and account setup is skipped and the fields keep
        // their cleared values.
        if(!"".equals(stockCode)){


            if(newsContent){
                titleLayout.setVisibility(View.GONE);
                toBidAskLayout.setVisibility(View.VISIBLE);

            }else{
                titleLayout.setVisibility(View.VISIBLE);
                toBidAskLayout.setVisibility(View.GONE);

            }
            // New orders ("N") get a bid or ask title and, unless opened from a portfolio, an
            // editable account selector; other actions get a modify title with the reference
            // number and no account row.
            if(orderAction.equals("N")){
                titleText.setText(bidAsk.equals("B")?ticketResources.getText(R.string.OrdTicket_Bid):ticketResources.getText(R.string.OrdTicket_Ask));
                if(source != null && source.equals(SRC_PORTFOLIO)) {
                    accountRow.setVisibility(View.GONE);
                }else{
                    accountRow.setVisibility(View.VISIBLE);

                    accountText = (TextView) contentView.findViewById(R.id.sp_acc_id);
                    // Initial account text: the selected account, else the client code; "---" when
                    // the account list is empty or the client code is missing.
                    if (ServerSession.accountList != null && ServerSession.clientCode != null && ServerSession.accountList.size() > 0) {
                        if (ServerSession.selectedAccId != null) {
                            accountText.setText(ServerSession.selectedAccId);
                        } else {
                            accountText.setText(ServerSession.clientCode);
                        }
                    } else {
                        accountText.setText("---");
                    }
                    // Picking an account also writes ServerSession.selectedAccId, so
                    // refreshKeyboardQty and the settlement-currency lookup see the new account.
                    accountPopup = new AccountListPopup(MQS.appContext);
                    accountPopup.setListener(new AccountListPopup.OnAccountSelectListener() {
                        @Override
                        public void onAccountSelected(String account) {
                            ServerSession.selectedAccId = account;
                            accountText.setText(account);
                        }
                    });

                    accountText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            accountPopup.show(contentView, accountText.getText().toString(), ServerSession.accountList);
                        }
                    });
                    Util.styleAccountView(accountText);
                }


            }else{
                titleText.setText(bidAsk.equals("B")? ticketResources.getText(R.string.modOrd_bid_title):ticketResources.getText(R.string.modOrd_ask_title));
                titleText.setText(titleText.getText()+"("+refNo+")");
                accountRow.setVisibility(View.GONE);
            }
            orderType2Text.setVisibility(View.GONE);

            // A cached quote fills the form at once; when nominal price is requested or nothing is
            // cached, resetStockInfo clears the fields and subscribes, and the quote arrives later
            // in updateQuotes.
            QuoteItem2 recentItem = ServerSession.findQuote(exchangeCode+stockCode);
            if(setNominalPrice || recentItem == null) {
               resetStockInfo();
            }else{
                loadStockInfoFromCache();
            }
            titleText.setTextColor(Color.rgb(255, 255, 255));


        }
        if(source.equals(SRC_PORTFOLIO) || source.equals(SRC_PORTFOLIO_LAND)){
            titleText.setText(bidAsk.equals("B")?ticketResources.getText(R.string.OrdTicket_Bid):ticketResources.getText(R.string.portfolio_liquidate).toString().trim());
        }
        // Quantity prefill: a positive intent quantity wins; otherwise one lot from nextLotQty(0,
        // lotSize), using stockInfo's lot size at this moment.
        if(initQty>0){
            qtyEdit.setText(Util.formatLong(initQty));
            qtyInitialized=true;
        }else{

            int lotSize = Util.nextLotQty(0, stockInfo.getLotSize());
            qtyEdit.setText(Util.formatQty(lotSize));
        }
        // Price prefill: nominal price when SET_NOMINAL_PRICE is true, otherwise initPrice, which
        // loadFromIntent leaves at 0 when PRICE is missing.
        priceEdit.setText(setNominalPrice?Util.formatPrice(stockInfo.getNominalPrice()):initPrice==0?Util.formatPrice(0):Util.formatPrice(initPrice));
        // ALLOW_ACTION only changes the label between reset and close; the click handler below
        // closes the ticket in both cases.
        if (allowAction.equals("R"))
        {
            resetButton.setText(R.string.OrdTicket_Reset);
        } else
        if (allowAction.equals("C"))
        {
            resetButton.setText(R.string.OrdTicket_Close);
        }

        // The selectable order-type row shows only when no queue type was passed; the source
        // checks at the end of this method can still override it.
        if (queueType.equals(""))
        {
            orderTypeRow.setVisibility(View.VISIBLE);
        }else
            orderTypeRow.setVisibility(View.GONE);

        resetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closing the dual-quote ticket tells the host through a broadcast and clears the
                // flag so the broadcast is sent once.
                if(isQuoteDual){
                    Intent intent=new Intent("isQuoteDual");
                    hostActivity.sendBroadcast(intent);
                    isQuoteDual=false;
                }
                dismissOrderTicket();
                keyboardWindow.dismiss();
            }
        });

        bidTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBidAsk("B");
            }
        });
        askTabButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                setBidAsk("A");
            }
        });
        // Submit closes the keypad first, then validates; a confirm dialog already on screen
        // blocks a second one. Direct-trade cases show an information message and send nothing;
        // otherwise confirmOrder opens the confirm dialog.
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                updateBidAskUi();
                if(keyboardWindow.isShowing()){
                    keyboardWindow.dismiss();
                    ticketWindow.update(0, popupOffsetY, -1, -1);
                }
                if(!validateOrderInput())
                {
                    return;
                }

                if((confirmDialog != null) && (confirmDialog.isShowing())) {
                    return;
                }

                double priceValue = getPriceValue();
                int qtyValue = getQtyValue();
                // The server side code uses "S" for sell while the ticket keeps "A".
                String side = bidAsk.equals("B") ? "B" : "S";
                String code = stockCode;
                String accId = accountId != null ? accountId : ServerSession.selectedAccId;
                // At-market orders are checked with price 0 rather than the typed price.
                double orderPrice = 0.0;
                if (!isAtMarket())
                {
                    orderPrice = priceValue;
                }

                if (Util.isDirectTrade(exchangeCode,
                        side,
                        code,
                        orderPrice,
                        accId,
                        "L"))
                {
                    showDirectTradeMessage();
                } else {
                    confirmOrder(qtyValue);
                }
            }
        });
        // Closing the ticket by any path also closes the keypad so it is not left floating alone.
        ticketWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if(keyboardWindow!=null&&keyboardWindow.isShowing())
                    keyboardWindow.dismiss();
            }
        });

		// Same back-key handling as the content view, needed because the focused price field
		// receives the key first.
		priceEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction()!= KeyEvent.ACTION_DOWN)
					return false;

				switch(keyCode){
					case KeyEvent.KEYCODE_BACK:
						if(keyboardWindow != null && keyboardWindow.isShowing()){
							keyboardWindow.dismiss();
							ticketWindow.update(0, 0, -1, -1);
							contentView.requestFocus();
						}else {
							dismissOrderTicket();
						}
						break;
				}
				return false;
			}
		});

		// Tapping the price field points the spinner at it, hides the ratio mode row and opens the
		// keypad if it is closed.
		priceEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				spinnerRow.setVisibility(View.VISIBLE);
				bindSpinnerPicker(spinnerKey, keySpinner, priceEdit);
				if(!keyboardWindow.isShowing()){
					updateBidAskUi();
					setKeyboardModeRowVisible(false);
					keyboardWindow.showAtLocation(parentFragment.getView(),
							Gravity.BOTTOM,
							0,
							0);
				}

			}
		});

        // The event goes to the field with input type TYPE_NULL so the caret moves without the
        // system keyboard, then the old type is restored; returning true stops the view handling
        // the same touch again.
        priceEdit.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                spinnerRow.setVisibility(View.VISIBLE);
                EditText et = (EditText)v;

                // suppress the soft keyboard while letting the field handle the touch
                int inType = et.getInputType();
                et.setInputType(InputType.TYPE_NULL);
                et.onTouchEvent(event);
                et.setInputType(inType);
                v.requestFocus();
				bindSpinnerPicker(spinnerKey, keySpinner, priceEdit);
                return true;
            }
        });

        qtyEdit.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                spinnerRow.setVisibility(View.VISIBLE);
                EditText et = (EditText)v;

                int inType = et.getInputType();
                et.setInputType(InputType.TYPE_NULL);
                et.onTouchEvent(event);
                et.setInputType(inType);
                v.requestFocus();
				bindSpinnerPicker(spinnerKey, keySpinner, qtyEdit);
                return true;
            }
        });
        qtyEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction()!= KeyEvent.ACTION_DOWN)
                    return false;

                switch(keyCode){
                    case KeyEvent.KEYCODE_BACK:
                        if(keyboardWindow != null && keyboardWindow.isShowing()){
                            keyboardWindow.dismiss();
                            ticketWindow.update(0, 0, -1, -1);
                            contentView.requestFocus();
                        }else {
                            dismissOrderTicket();
                        }
                        break;
                }
                return false;
            }
        });

        // When a real price is entered while quantity is 0, the quantity becomes one lot.
        // getQtyValue also writes "0" into an empty quantity field as a side effect.
        priceEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(getQtyValue() == 0){
                    if(!"".equals(s.toString()) && !"0".equals(s.toString())) {
                        int qtyValue = Util.nextLotQty(0, stockInfo.getLotSize());
                        qtyEdit.setText(Util.formatQty(qtyValue));
                    }
                }
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Focus on price hides the ratio mode row because ratio rows only fill the quantity field;
		// focus on quantity shows it. selectEditText prepares the text for the next keypad key.
		priceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					spinnerRow.setVisibility(View.VISIBLE);
					bindSpinnerPicker(spinnerKey, keySpinner, priceEdit);
					selectEditText();
					setKeyboardModeRowVisible(false);
				}

				if(hasFocus) {
					if (!keyboardWindow.isShowing()){
						updateBidAskUi();
						keyboardWindow.showAtLocation(parentFragment.getView(),
								Gravity.BOTTOM,
								0,
								0);
					}
				}
			}
		});

        qtyEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					spinnerRow.setVisibility(View.VISIBLE);
					bindSpinnerPicker(spinnerKey, keySpinner, qtyEdit);
					selectEditText();
					setKeyboardModeRowVisible(true);
				}

				if(hasFocus) {

					if (!keyboardWindow.isShowing()){
						updateBidAskUi();
						keyboardWindow.showAtLocation(parentFragment.getView(),
								Gravity.BOTTOM,
								0,
								0);
					}

				}
            }
        });
        qtyEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinnerRow.setVisibility(View.VISIBLE);
                bindSpinnerPicker(spinnerKey, keySpinner, qtyEdit);
                if(!keyboardWindow.isShowing()){
					updateBidAskUi();
					setKeyboardModeRowVisible(true);
					keyboardWindow.showAtLocation(parentFragment.getView(), Gravity.BOTTOM, 0, 0);
                }
            }
        });

        currencyText.setVisibility(View.VISIBLE);
        lotText.setVisibility(View.VISIBLE);

        View stockNameRow =contentView.findViewById(R.id.StockName_row);
        // Quote-sourced tickets hide the stock name row and give the price row 25 px top padding
        // instead.
        if(source.equals(SRC_QUOTE)) {
            stockNameRow.setVisibility(View.GONE);
            View priceRow = contentView.findViewById(R.id.stockPrice_row);
            priceRow.setPadding(priceRow.getPaddingLeft(),25,priceRow.getPaddingRight(),priceRow.getPaddingBottom());
        }else{
            stockNameRow.setVisibility(View.VISIBLE);
        }

        if(source.equals(SRC_PORTFOLIO)||source.equals(SRC_PORTFOLIO_LAND)) {
            titleText.setText(bidAsk.equals("B")?ticketResources.getText(R.string.OrdTicket_Bid):ticketResources.getText(R.string.portfolio_liquidate).toString().trim());
        }

        // SRC_ORDER shows a fixed order-type row read from queueType, land order and land
        // portfolio sources show the landscape text, and every other source shows the selectable
        // row.
        View fixedOrderTypeRow =contentView.findViewById(R.id.OrderType_Row1);
        fixedOrderTypeRow.setVisibility(View.GONE);
        orderTypeLandText.setVisibility(View.GONE);
        View orderTypeSelectRow =contentView.findViewById(R.id.TableRow_OrdType);

        if(source.equals(SRC_ORDER)){
            fixedOrderTypeRow.setVisibility(View.VISIBLE);
            orderTypeSelectRow.setVisibility(View.GONE);
            TextView orderTypeValueView = (TextView)contentView.findViewById(R.id.TextView_OrderTypeValue);
            OrderTypeStruct orderTypeStruct = OrderTypeStruct.getOrderTypeStruct(queueType,parentFragment.getActivity());
            orderTypeValueView.setText(orderTypeStruct.getOrderTypeStringId());
        }else  if(source.equals(SRC_ORDER_LAND)||source.equals(SRC_PORTFOLIO_LAND)){
            orderTypeLandText.setVisibility(View.VISIBLE);
            OrderTypeStruct orderTypeStruct = OrderTypeStruct.getOrderTypeStruct(queueType,parentFragment.getActivity());
            orderTypeLandText.setText(orderTypeStruct.getOrderTypeStringId());
        }else{
            orderTypeSelectRow.setVisibility(View.VISIBLE);

        }
	}
	

    /**
     * The returned ticket has only parentFragment set; show2 must run before any view method
     * because contentView and the popups are created there.
     */
    public static BidAskGlobalTicketForQuoteFM newInstance(Fragment parentFragment)
    {
        BidAskGlobalTicketForQuoteFM ticket = new BidAskGlobalTicketForQuoteFM();
        ticket.parentFragment=  parentFragment;
        return ticket;
    }

	/**
	 * Only for land sources: buttons lose 12 and 8 px of height, listed rows get small negative
	 * margins and both edit fields gain 100 px width to fit the landscape popup.
	 */
	private void adjustLayoutForModify()
	{
		if(source.equals(SRC_ORDER_LAND)||source.equals(SRC_PORTFOLIO_LAND) ){
			ViewGroup.LayoutParams submitParams = submitButton.getLayoutParams();
			ViewGroup.LayoutParams resetParams = resetButton.getLayoutParams();
			submitParams.height-=12;
			resetParams.height-=8;
			submitButton.setLayoutParams(submitParams);
			resetButton.setLayoutParams(resetParams);

			LinearLayout.LayoutParams rowParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			rowParams.setMargins(0,-3,0,-3);
			contentView.findViewById(R.id.stockPrice_row).setLayoutParams(rowParams);
			contentView.findViewById(R.id.stockQty_row).setLayoutParams(rowParams);
			contentView.findViewById(R.id.TableRow_OrdType).setLayoutParams(rowParams);
			contentView.findViewById(R.id.TableRow_bidAskBtn).setLayoutParams(rowParams);
			contentView.findViewById(R.id.StockName_row).setLayoutParams(rowParams);

			LinearLayout.LayoutParams textParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			textParams.setMargins(0,-4,0,-1);
			contentView.findViewById(R.id.TextView_Currency).setLayoutParams(textParams);
			contentView.findViewById(R.id.TextView_Lot).setLayoutParams(textParams);

			ViewGroup.LayoutParams priceParams = priceEdit.getLayoutParams();
			ViewGroup.LayoutParams qtyParams = qtyEdit.getLayoutParams();
			priceParams.width+=100;
			qtyParams.width+=100;
			priceEdit.setLayoutParams(priceParams);
			qtyEdit.setLayoutParams(qtyParams);
		}
	}


	/**
	 * Builds a limit order from the form. The account comes from accountId or the selected account
	 * for portfolio tickets, and from the account text otherwise. A known account supplies client
	 * id and type; an unknown one sends the account id as client id with type "C".
	 */
	private void submitNewOrder()
    {
        String side = bidAsk.equals("B") ? "B" : "S";

        NewOrderRequest newOrder = new NewOrderRequest();
        newOrder.setSessionId(ServerSession.sessionParams.get("sessionId"));
		accountText.getText().toString();
		String accId;
		if(source!=null&&source.equals(SRC_PORTFOLIO)){
			if(!Util.isEmpty(accountId)){
				accId = accountId;
			}else{
				accId =ServerSession.selectedAccId;
			}
		}else{
			accId = accountText.getText().toString();
		}

		newOrder.setAccId(accId);
        Account account=TradeStorage.getHkdAccount(accId);
        String accType;
		if (account != null)
		{
			newOrder.setClientId(account.getClientId());
			accType = account.getAccType();
		}else{
            newOrder.setClientId(accId);
            accType = "C";
        }
		newOrder.setAccType(accType);
        newOrder.setOrderSide(side);
        newOrder.setOrderType("L");
        newOrder.setPrice(getPriceValue());
        newOrder.setQty(getQtyValue());
        // An empty security id falls back to the code text on screen.
        String code = stockInfo.getStockCode();
        code = Util.toSecId(exchangeCode , code);
        String secId = code.equals("") ? stockCodeText.getText().toString() : code;
        newOrder.setSecId(secId);
        newOrder.setExchangeId(exchangeCode);
		// "Y" asks the server to check consideration; a "-100" reply leads
		// handleConsiderationCheck to flip this to "N" before the resend.
		newOrder.setConsiderationWarning("Y");
		newOrder.setSettleCcy(hideSettleCcy?"":settleCcyText.getText().toString());
        // Sending inside the lock means handleNewOrderResponse, which removes under the same lock,
        // cannot look up this ref before the entry is stored.
        synchronized(lock){
            TradeConnection.sendMessage(newOrder);
            pendingRequests.put(newOrder.getMsgRef(),newOrder);
        }
    }

	/**
	 * Returns netCharge, netAmount and ccy in that order, leaving blanks for missing keys; all
	 * three stay blank for "RTN00001", a reply that is not key-value, or one without returnCode.
	 * An RTN00003 errorCode shows a logout dialog and returns null.
	 */
	public String[] parseOrderCharge(String msg) {

		chargeRequestId = -1;

		String charges[] = new String[]{"", "", ""};

		AppLogger.log("info","orderCharge response:" + msg);

		if (!msg.equals("RTN00001")) {

			if (Util.isKeyValueResponse(msg)) {
				Map responseMap = Util.parseResponse(msg);

				String errorCode = (String)responseMap.get("errorCode");
				if ((errorCode != null) && (errorCode.equals("RTN00003"))) {

					AlertDialog.Builder builder = new AlertDialog.Builder(parentFragment.getActivity());
					builder.setMessage(RtnMessages.getMessage(errorCode, parentFragment.getActivity().getResources())).setCancelable(false)
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											LogoutDialogs.finishLogout();
										}
									});
					builder.create().show();
					return null;
				}
				else {
					Map chargeMap = Util.parseResponse(msg);
					if (chargeMap.containsKey("returnCode"))
					{
						if (chargeMap.containsKey("netCharge"))
							charges[0] = ((String)chargeMap.get("netCharge"));
						if (chargeMap.containsKey("netAmount"))
							charges[1] = ((String)chargeMap.get("netAmount"));
						if (chargeMap.containsKey("ccy"))
							charges[2] = ((String)chargeMap.get("ccy"));
					}
				}
			}

		}

		return charges;
	}





	@Override
	public void refreshView() {

	}


	protected void submitModify()
	{
	}

	/**
	 * Clears the stock fields and replaces the subscription with exchangeCode+stockCode. Field ids
	 * are requested only when no quote is cached; a cached stock is requested with an empty field
	 * list.
	 */
	private void resetStockInfo()
	{
		stockNameText.setText("");
		stockCodeText.setText("");
		currencyText.setText("");
		lotText.setText("");
		qtyEdit.setText("");
		unsubscribe(this.codeList,this.fieldList);

		String quoteCode = exchangeCode+stockCode;
		this.codeList.clear();
		this.codeList.add(quoteCode);
		this.fieldList.clear();
		if (ServerSession.findQuote(quoteCode) == null)
		{
			this.fieldList.add("2");
			this.fieldList.add("3");
			this.fieldList.add("4");
			this.fieldList.add("84");
			this.fieldList.add("85");
			this.fieldList.add("201");
		}
		requestQuotes(this.codeList, this.fieldList, false);
	}

	/**
	 * The target is the price field only when it alone has focus; otherwise it is the quantity
	 * field. With NetworkConfig.selectAllOnFocus the whole text is selected so the next key replaces
	 * it; otherwise the caret goes to the end.
	 */
	private void selectEditText()
	{
        if(NetworkConfig.selectAllOnFocus) {
            EditText target;
            if ((qtyEdit == null || !qtyEdit.isFocused()) && priceEdit != null && priceEdit.isFocused()) {
                target = priceEdit;
            } else {
                target = qtyEdit;
            }
            target.selectAll();
        }else{
            EditText target;
            if ((qtyEdit == null || !qtyEdit.isFocused()) && priceEdit != null && priceEdit.isFocused()) {
                target = priceEdit;
            } else {
                target = qtyEdit;
            }
            target.setSelection(target.getText().toString().length());
        }
	}

	/**
	 * refreshKeyboardQty rebuilds every row, so old rows are removed first to avoid duplicates.
	 */
	public void clearKeyboardViews(){
    	if(buyTable.getChildCount()>0)
			buyTable.removeAllViews();
    	if(sellTable.getChildCount()>0)
			sellTable.removeAllViews();
	}

	/**
	 * Unregistering only when the ticket was showing pairs with the registration in initConfig, so
	 * a hidden ticket stops receiving "newOrder" messages.
	 */
	public void dismissOrderTicket()
	{
		if (ticketWindow != null && ticketWindow.isShowing())
		{
			ticketWindow.dismiss();
			TradeConnection.unregister("newOrder",this);
		}
	}

	public void dismissProgress()
	{

    	if(progressDialog!=null&&progressDialog.isShowing()){
    		progressDialog.dismiss();
		}
	}

	/**
	 * New orders go straight to the confirm dialog; modify orders must differ from the original
	 * price or quantity, otherwise a toast explains nothing changed; any other action does
	 * nothing.
	 */
	public void confirmOrder(int qty)
	{
		if (!orderAction.equals("N"))
		{
			if (!orderAction.equals("M"))
			{
				return;
			}
			if (!hasOrderChanged())
			{
				showToast(ticketResources.getText(R.string.modOrd_no_change).toString());
				return;
			}
		}
		showOrderConfirm(null);
	}

	/**
	 * Returns null for null or empty input. The string is URL-decoded as UTF-8 (kept as is if that
	 * fails), split on commas and sorted by String.compareTo, so "b,a" gives ["a","b"] and the
	 * first entry is the smallest.
	 */
	String[] parseGoodTillDates(String s)
	{
		if (s == null || s.length() == 0)
			return null;
		try {
			s = URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String[] goodTillDates = s.split(",");
				Arrays.sort(goodTillDates, new Comparator<String>() {
					@Override
					public int compare(String left, String right) {
						return left.compareTo(right);
	}
	});
		return goodTillDates;
	}

	/**
	 * May be called off the UI thread: the response is queued and an empty message wakes
	 * responseHandler, which does all view work on its own thread.
	 */
	@Override
	public void onTradeResponse(ApiResponse response) {

		AppLogger.debug("GlobalTicketForQuote","handleTradeResponse is called");

        responseQueue.push(response);
        responseHandler.sendMessage(responseHandler.obtainMessage());
	}

	/**
	 * Rebuilds the ratio rows for the selected account. Buy rows use purchase power, negative
	 * clamped to 0: power 100000, price 10, lot 100, HKD multiplier 1, rate 1, ratio 0.5 give
	 * budget 50000, floor(50000/1000) = 50 lots = 5000 shares. JPY quotes multiply the price by
	 * 1000. Sell rows take the first matching holding's sellable quantity.
	 */
	public void refreshKeyboardQty(){
    	clearKeyboardViews();
		QuoteItem2 quote = ServerSession.findQuote(exchangeCode+stockCode);
		Activity activity = parentFragment.getActivity();
		String accId;

		accId = ServerSession.selectedAccId;

		// Reads ServerSession.selectedAccId, falling back to the client code, not the ticket's
		// accountId.
		Account selectedAccount = TradeStorage.getAccount(accId!=null?accId:ServerSession.clientCode, "ALL");
		if(selectedAccount==null){
			purchasePowerText.setText("HKD ---");
		}else{
			purchasePowerText.setText("HKD " + Util.formatPurchasePower(selectedAccount.getPurchasePower()));
		}
		double purchasePower=0;
		double price=0,useQty=0,budget=0,exRate=0;
		int lot=0,multiplier=1;
		long sellQty=0;
		// Missing account or quote leaves price, lot and rate at 0, which makes every buy row and
		// every sell row show "0".
		if(selectedAccount==null||quote==null){
			sellAllText.setText(activity.getResources().getString(R.string.keyboard_shares,"---"));
		}else{
			purchasePower =selectedAccount.getPurchasePower()<0?0:selectedAccount.getPurchasePower();
			price = getPriceValue();
			lot = Integer.parseInt(quote.getLotSize());

			for (Portfolio portfolio : TradeStorage.getPortfolios()) {

				// A holding matches when its account equals the selected one and exchange id plus
				// sec id equals the quote's full code; the loop stops at the first match.
				if(selectedAccount.getAccId().equals(portfolio.getAccId())
						&& quote.getFullCode().equals(portfolio.getExchangeId() + portfolio.getSecId())){
					sellQty = portfolio.getSellableQty();
					break;
				}
			}
			//calculate ccy*multiplier*exRate
			String ccy=quote.getCurrency();
			multiplier = ccy.equals("JPY")?1000:1;
			exRate = TradeStorage.getExRate(ccy);

			sellAllText.setText(activity.getResources().getString(R.string.keyboard_shares,Util.formatLong(sellQty)));
		}

		TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams unitParams = new LinearLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
		unitParams.gravity = Gravity.CENTER_VERTICAL;

		LinearLayout.LayoutParams qtyParams = new LinearLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
		qtyParams.gravity = Gravity.CENTER_VERTICAL;
		for(int i=0;i<ratios.length;i++){// max buy = whole lots of (purchase power * ratio) / (price * lot * multiplier * exRate)
			LinearLayout buyRow = new LinearLayout(activity);

			TextView buyRatioView = new TextView(activity);
			buyRatioView.setTextColor(activity.getResources().getColor(R.color.white));
			buyRatioView.setTextSize(16);
			// Row 0 shows the "all" label as is; the fraction rows use enlarged label text
			// followed by a unit label.
			if(i==0) {
				buyRatioView.setText(buyLabels[i]);
				buyRow.addView(buyRatioView);
			}
			else {
				buyRatioView.setText(Html.fromHtml("<font><big><big>"+buyLabels[i]+"</big></big></font>"));
				buyRow.addView(buyRatioView);
				TextView buyUnitView = new TextView(activity);
				buyUnitView.setTextColor(activity.getResources().getColor(R.color.white));
				buyUnitView.setTextSize(16);
				buyUnitView.setText("\b" + activity.getString(R.string.buy_able_unit));
				buyRow.addView(buyUnitView,unitParams);
			}
			TransTextView buyQtyView = new TransTextView(activity, null);
			buyQtyView.setTextColor(activity.getResources().getColor(R.color.white));
			buyQtyView.setTextSize(Util.scaleTextSize(activity,16));
			buyQtyView.setLocation("right|center_vertical");
			budget=purchasePower*ratios[i];
			double lotCount= Math.floor(budget/(price*lot*multiplier*exRate));
			useQty=lot*lotCount;//max buy
			// A zero price, lot or rate would make the division infinite or NaN, so the row shows
			// "0" instead.
			final String buyText = (price==0||lot==0||exRate==0)?"0":Util.formatShares(useQty);
			buyQtyView.setText(activity.getResources().getString(R.string.keyboard_shares,buyText));
			buyRow.addView(buyQtyView,qtyParams);
			buyRow.setPadding(Util.dpToPx(activity,12f),Util.dpToPx(activity,6f),Util.dpToPx(activity,12f),Util.dpToPx(activity,4f));
			buyRow.setBackground(activity.getResources().getDrawable(R.drawable.keyboard_qty_mode_bg));
			// Tapping a row copies its quantity into the field, moves the caret to the end and
			// closes the keypad.
			buyRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    qtyEdit.setText(buyText);
                    qtyEdit.setSelection(buyText.length());
                    dismissQtyPopup();
                }
            });
			buyTable.addView(buyRow,rowParams);

			LinearLayout sellRow = new LinearLayout(activity);
			TextView sellRatioView = new TextView(activity);
			sellRatioView.setTextColor(activity.getResources().getColor(R.color.white));
			sellRatioView.setTextSize(16);
			if(i==0) {
				sellRatioView.setText(sellLabels[i]);
				sellRow.addView(sellRatioView);
			}
			else {
				sellRatioView.setText(Html.fromHtml("<font><big><big>"+sellLabels[i]+"</big></big></font>"));
				sellRow.addView(sellRatioView);
				TextView sellUnitView = new TextView(activity);
				sellUnitView.setTextColor(activity.getResources().getColor(R.color.white));
				sellUnitView.setTextSize(16);
				sellUnitView.setText("\b" + activity.getString(R.string.sell_able_unit));
				sellRow.addView(sellUnitView,unitParams);
			}
			TransTextView sellQtyView = new TransTextView(activity, null);
			sellQtyView.setTextColor(activity.getResources().getColor(R.color.white));
			sellQtyView.setTextSize(Util.scaleTextSize(activity,16));
			sellQtyView.setLocation("right|center_vertical");
			// Whole lots of the sellable quantity: 1050 shares, lot 100, ratio 0.25 give
			// floor(262.5/100) = 2 lots = 200 shares.
			double sellable = Math.floor(sellQty * ratios[i] / lot) * lot;
            final String sellText = lot==0?"0":Util.formatShares(sellable);
			sellQtyView.setText(activity.getResources().getString(R.string.keyboard_shares,sellText));
			sellRow.addView(sellQtyView,qtyParams);
			sellRow.setPadding(Util.dpToPx(activity,12f),Util.dpToPx(activity,6f),Util.dpToPx(activity,12f),Util.dpToPx(activity,4f));
			sellRow.setBackground(activity.getResources().getDrawable(R.drawable.keyboard_qty_mode_bg));
			sellRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					qtyEdit.setText(sellText);
					qtyEdit.setSelection(sellText.length());
					dismissQtyPopup();
				}
			});
			sellTable.addView(sellRow,rowParams);
		}
		// Only the table for the current side stays visible.
		setBuySellVisibility(bidAsk);
	}

	/**
	 * Copies every extra into fields with its default, resets the dtdc state, then calls
	 * initConfig and initKeyboard, which depend on those fields. The intent must carry extras,
	 * since getExtras is used without a null check.
	 */
	public void loadFromIntent(Intent intent)
	{

		Bundle extras = intent.getExtras();
		this.bidAsk = (extras.containsKey("BID_ASK") ? extras.getString("BID_ASK") : "B");
		if (extras.containsKey("STOCK_CODE"))
		{
			this.stockCode = extras.getString("STOCK_CODE");
		}else{
			this.stockCode = "";
		}
		if (extras.containsKey("IS_QUOTE_DUAL") && extras.getString("IS_QUOTE_DUAL").equals("Y"))
		{
			isQuoteDual = true;
		}else
			isQuoteDual =	false;

		this.goodTillDate = (extras.containsKey("GTD") ? extras.getString("GTD") : "");
		// A missing QTY gives 0, so initConfig falls back to one lot; origQty keeps the same value
		// for hasOrderChanged.
		this.initQty =  (extras.containsKey("QTY") ? extras.getLong("QTY") : 0L);
		origQty = initQty;
		this.setNominalPrice = (extras.containsKey("SET_NOMINAL_PRICE") ? extras.getBoolean("SET_NOMINAL_PRICE") : false);
		this.newsContent = (extras.containsKey("NEWS_CONTENT") ? extras.getBoolean("NEWS_CONTENT") : false);
		// Price is 0 when a nominal price is wanted or PRICE is absent; origPrice mirrors it for
		// change detection.
		this.initPrice = ((this.setNominalPrice) || (!extras.containsKey("PRICE")) ? 0.0D : extras.getDouble("PRICE"));
		origPrice = this.initPrice;
		this.allowAction = (extras.containsKey("ALLOW_ACTION") ? extras.getString("ALLOW_ACTION") : "R");
		this.queueType = (extras.containsKey("QUEUE_TYPE") ? extras.getString("QUEUE_TYPE") : "");
		this.orderAction = (extras.containsKey("ORDER_ACTION") ? extras.getString("ORDER_ACTION") : "N");
		this.refNo = (extras.containsKey("REF_NO") ? extras.getString("REF_NO") : "");
		this.source = (extras.containsKey("SRC") ? extras.getString("SRC") : SRC_QUOTE);

		dtdcStockCode = "";
		showingDtdc = false;
		if (extras.containsKey("DTDC_STOCK"))
		{
			this.dtdcStockCode = extras.getString("DTDC_STOCK");
		}

		initConfig();
		initKeyboard();
	}

	/**
	 * Messages are ignored while the ticket is hidden; only "newOrder" (case-insensitive) is
	 * handled.
	 */
	@Override
	public void processMessage(MsgBase message)
	{

		if(!ticketWindow.isShowing())
			return;
		if (message.getMsgType().equalsIgnoreCase("newOrder")){
			handleNewOrderResponse((NewOrderResponse)message);
		}
	}

	public void setSubmitEnabled(boolean enabled)
	{
		submitButton.setEnabled(enabled);
	}

	/**
	 * Changes state only on a real switch between "B" and "A"; a repeated or unknown side leaves
	 * colours and labels, apart from the SRC_ORDER confirm label and the button height.
	 */
	public void setBidAsk(String side)
	{
		Resources r = contentView.getResources();
		if (("A".equals(side)) &&
				(this.bidAsk.equals("B"))) {
			this.bidAsk = "A";
			this.ticketLayout.setBackgroundResource(R.drawable.bgtrade_ask2);
			this.titleLayout.setBackgroundResource(R.drawable.askheaderbg);
			this.titleText.setText(R.string.OrdTicket_Ask);
			this.submitButton.setBackgroundResource(R.drawable.askbutton);
			this.submitButton.setText(R.string.OrdTicket_Ask);
		} else if (("B".equals(side)) &&
				(this.bidAsk.equals("A"))) {
			this.bidAsk = "B";
			this.ticketLayout.setBackgroundResource(R.drawable.bgtrade_buy2);
			this.titleLayout.setBackgroundResource(R.drawable.bidheaderbg);
			this.titleText.setText(R.string.OrdTicket_Bid);
			this.submitButton.setBackgroundResource(R.drawable.bidbutton);
			this.submitButton.setText(R.string.OrdTicket_Bid);
		}

		if(source.equals(SRC_ORDER)){
            submitButton.setText(R.string.confirm);
		}

		submitButton.invalidate();
		submitButton.setHeight(buttonHeight);
		submitButton.invalidate();
	}

	/**
	 * Negative prices are ignored; at-market orders get an empty, disabled price field.
	 */
	public void updatePrice(double price)
	{
		if (price >= 0.0D)
		{
			if (isAtMarket())
			{
				this.priceEdit.setText("");
				this.priceEdit.setEnabled(false);
			}
			else
			{
				this.priceEdit.setText(Util.formatPrice(price));
				priceEdit.setEnabled(true);
			}
		}
	}

	/**
	 * Only the first quote is used. It goes to the alternate stock while loadingDtdc is set and to
	 * the main stock otherwise; an empty list keeps the code and just enables submit.
	 */
	@Override
	public void updateQuotes(ArrayList<QuoteItem2> data)
	{

		if (data.size() > 0)
		{
			boolean isRecent = loadingDtdc;
			QuoteItem2 quote = data.get(0);
			if (!isRecent){
				applyStockInfo(quote);
			}else {
				updateStockInfoFromRecent(quote);
			}
		} else {
            clearStockInfo();
        }
	}

    /**
     * Reads a modify reply in three forms: "RTN00001" unchanged; a key-value map, where returnCode
     * without refNum becomes RTN00002 and errorCode is used when returnCode is absent; or split
     * parts, code first and reference second. The result goes into the field returnCode so the
     * dialog listener can read it, and the return value is true only for RTN00000.
     */
    public boolean handleModifyResponse(String msg)
    {

        Resources r = contentView.getResources();
        returnCode="RTN00001";
        modifyRequestId = -1;
        String refNum = this.refNo;

		AppLogger.log("updateModifyOrder  msg --- " , msg);
        boolean isSuccess = true;
        String errorMsg = "";
        if (!msg.equals("RTN00001"))
        {
			if (Util.isKeyValueResponse(msg))
			{
				Map responseMap = Util.parseResponse(msg);


				if (responseMap.containsKey("returnCode"))
				{
					if (responseMap.containsKey("refNum"))
					{
						returnCode=((String)responseMap.get("returnCode"));
						refNum = ((String)responseMap.get("refNum"));
					}
					else
					{
						returnCode="RTN00002";
					}
				}else if (responseMap.containsKey("errorCode")) {
					returnCode = ((String) responseMap.get("errorCode"));
				} else {
					returnCode="RTN00002";
				}

				if (responseMap.containsKey("errorMessage")) {
					errorMsg = (String) responseMap.get("errorMessage");
				} else {
					errorMsg = "";
				}

			}
			else {
				String[] parts = Util.splitResponse(msg);

				if (parts.length == 1)
				{
					returnCode = parts[0];
				}
				else
				{
					returnCode = parts[0];
					refNum = parts[1];
				}
			}
        }


		// RTN00003 sets RESULT_CANCELED on the host activity; every other code sets RESULT_OK.
		if (returnCode.equals("RTN00003"))
		{
			this.parentFragment.getActivity().setResult(Activity.RESULT_CANCELED);
		}else{
            this.parentFragment.getActivity().setResult(Activity.RESULT_OK);
        }

        String alertTitle = "";
        String alertMsg = "";

        // Success closes the ticket before the dialog; failure builds its text from the decoded
        // server message, or RtnMessages by code when the message is empty or undecodable.
        if (returnCode.equals("RTN00000"))
		{
			alertTitle = r.getText(R.string.modOrd_change_success).toString();
			this.dismissOrderTicket();
            if(isQuoteDual){
                Intent intent=new Intent("isQuoteDual");
                hostActivity.sendBroadcast(intent);
                isQuoteDual=false;
            }
		}
		else
		{
			alertTitle = r.getText(R.string.modOrd_change_fail).toString();
			AppLogger.log("errorMsg", msg);
			try
			{
				errorMsg = Util.decodeMessage(errorMsg);
			}
			catch (Exception localException)
			{
			}
			if ((errorMsg == null) || (errorMsg.equals("")))
			{
				errorMsg = RtnMessages.getMessage(this.returnCode, r);
			}
			alertMsg = Util.formatMessage(errorMsg) + "\n";
			isSuccess = false;
		}

        // The reference number is appended only on success.
        if ((refNum != null) && (this.returnCode.equals("RTN00000")))
        {
            alertMsg = alertMsg +  (r.getText(R.string.OrdTicket_RefNo) + ": " + refNum);
        }

        Context ctx = contentView.getContext();

        // With useActivityContext the host activity provides the dialog context and gets a
        // push-down transition.
        if(useActivityContext){
        	hostActivity.overridePendingTransition(R.anim.push_down_out, R.anim.push_down_out);
        	ctx = hostActivity;
		}

        AlertDialog.Builder builder = null;
        if(useActivityContext && useFragmentActivity)
            builder = new AlertDialog.Builder(parentFragment.getActivity());
        else
        	builder = new AlertDialog.Builder(ctx);

        // RTN00003 gets its own non-cancellable dialog whose confirm button logs out; other codes
        // show title and message, and confirming a success refreshes the parent fragment.
        if(returnCode.equals("RTN00003")) {
            builder.setMessage(R.string.RTN00003)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    LogoutDialogs.finishLogout();
                                }
                            });
        }else {
            builder.setTitle(alertTitle)
                    .setMessage(alertMsg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if(returnCode.equals("RTN00003")) {
                                LogoutDialogs.finishLogout();
                            }
                            if(returnCode.equals("RTN00000")){
                                Fragment f=parentFragment;
                                if(f instanceof AShareQuoteFragment){
                                    ((AShareQuoteFragment) f).refreshView();
                                }
                            }
                        }
                    });
        }
        dismissProgress();
        builder.create().show();
        return isSuccess;
    }

    /**
     * Parses a new-order string reply like handleModifyResponse, also reading dtdcStockCode and
     * transferRequest; in the split form only exactly two parts give code and reference, three or
     * more become RTN00002. RTN00221 shows a transfer prompt and returns false; other codes show a
     * result dialog and return true only for RTN00000.
     */
    public boolean handleNewOrderResult(String msg)
    {
        Resources r = contentView.getResources();
        newOrderRequestId = -1;
        returnCode = "RTN00001";
        boolean isSuccess = true;
        boolean result = false;
        String refNum = "";
        String dtdcCode = "";
        String errorMsg = "";
        if (!msg.equals("RTN00001"))
        {
            if (Util.isKeyValueResponse(msg))
            {
                Map responseMap = Util.parseResponse(msg);

                if (responseMap.containsKey("returnCode"))
                {
                    if (responseMap.containsKey("refNum"))
                    {
                        returnCode = ((String) responseMap.get("returnCode"));
                        refNum = ((String) responseMap.get("refNum"));
                    }
                    else
                    {
                        returnCode = "RTN00002";
                    }
                    if (responseMap.containsKey("dtdcStockCode")) {
                        dtdcCode = (String) responseMap.get("dtdcStockCode");
                    }
                    if (responseMap.containsKey("transferRequest")) {
                        transferRequest = (String) responseMap.get("transferRequest");
                    }
                } else if (responseMap.containsKey("errorCode")) {
                    returnCode = ((String) responseMap.get("errorCode"));
                } else {
                    returnCode = "RTN00002";
                }

                if (responseMap.containsKey("errorMessage")) {
                    errorMsg = (String) responseMap.get("errorMessage");
                }
            }
            else
            {
                String[] parts = Util.splitResponse(msg);

                if (parts.length == 1)
                {
                    returnCode = parts[0];
                }
                else if (parts.length == 2)
                {
                    returnCode = parts[0];
                    refNum = parts[1];
                }
                else
                {
                    returnCode = "RTN00002";
                }
            }
        }

        if (returnCode.equals("RTN00003"))
        {
            this.parentFragment.getActivity().setResult(Activity.RESULT_CANCELED);
        }else{
            this.parentFragment.getActivity().setResult(Activity.RESULT_OK);
        }

        if (returnCode.equals("RTN00221"))
        {
            // stock transfer needed before the order can go through
            String transferAmount = transferRequest.contains(".") ? transferRequest.replaceAll("0+$", "").replaceAll("[.]$", "") : transferRequest;
            // The resource text contains the literal tokens transferRequest, dtdcStockCode and
            // stockCode, which are replaced with the values; every slash becomes a space.
            String prompt = r.getString(R.string.dtdcagree_prompt_msg)
                    .replace("transferRequest", transferAmount)
                    .replace("dtdcStockCode", dtdcCode)
                    .replace("stockCode", StockFormatter.padToFiveDigitsStr(stockCode))
                    .replaceAll("/", " ");
            AlertDialog.Builder builder = new AlertDialog.Builder(contentView.getContext());
            builder.setTitle(R.string.stock_transfer);
            builder.setMessage(prompt)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                // Accepting resubmits the same order from the form fields with a
                                // progress dialog; cancelling only resets the transfer amount.
                                public void onClick(DialogInterface dialog, int id) {
                                    transferQty = transferRequest;
                                    showProgress(parentFragment.getActivity());
                                    submitNewOrder();
                                }
                            })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    transferRequest = "0";
                                }
                            });
            dismissProgress();
            builder.create().show();
        }
        else
        {
            transferRequest = "0";
            String alertTitle;
            String alertMsg;
            if (returnCode.equals("RTN00000"))
            {
                alertTitle = r.getText(R.string.new_order_success).toString();
                this.dismissOrderTicket();
                if(isQuoteDual){
                    Intent intent=new Intent("isQuoteDual");
                    hostActivity.sendBroadcast(intent);
                    isQuoteDual=false;
                }
                alertMsg = "";
            }
            else
            {
                alertTitle = r.getText(R.string.new_order_fail).toString();
                AppLogger.log("errorMsg", msg);
                String decodedMsg;
                try
                {
                    decodedMsg = Util.decodeMessage(errorMsg);
                }
                catch (Exception localException)
                {
                    decodedMsg = errorMsg;
                }
                // An empty server message falls back to the RtnMessages text for the code;
                // otherwise the decoded message is used, or the raw one if decoding threw.
                alertMsg = Util.formatMessage((errorMsg == null) || (errorMsg.equals(""))
                        ? RtnMessages.getMessage(this.returnCode, r) : decodedMsg) + "\n";
                isSuccess = false;
            }

            // Unlike the modify path, a non-empty reference is appended whether or not the order
            // succeeded.
            if (!refNum.equals(""))
            {
                alertMsg = alertMsg + (r.getText(R.string.OrdTicket_RefNo) + ": " + refNum);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(contentView.getContext());
            if(returnCode.equals("RTN00003")) {
                builder.setMessage(R.string.RTN00003)
                        .setCancelable(false)
                        .setPositiveButton(R.string.confirm,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        LogoutDialogs.finishLogout();
                                    }
                                });
            }else {
                builder.setTitle(alertTitle)
                        .setMessage(alertMsg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if(returnCode.equals("RTN00003")) {
                                    LogoutDialogs.finishLogout();
                                }
                                if(returnCode.equals("RTN00000")){
                                    // After a success the price is reset to "0" and both popups
                                    // close, so a reused ticket does not keep the old price.
                                    priceEdit.setText("0");
                                    keyboardWindow.dismiss();
                                    ticketWindow.dismiss();
                                    if(isQuoteDual){
                                        Intent intent=new Intent("isQuoteDual");
                                        hostActivity.sendBroadcast(intent);
                                        isQuoteDual=false;
                                    }
                                }
                                if(returnCode.equals("RTN00000")){
                                    Fragment f=parentFragment;
                                    if(f instanceof AShareQuoteFragment){
                                        ((AShareQuoteFragment) f).refreshView();
                                    }
                                }
                            }
                        });
            }
            dismissProgress();
            builder.create().show();
            result = isSuccess;
        }
        return result;
    }

    /**
     * Nothing happens once the parent fragment has no activity. The stored request is taken out by
     * ref, and is null for an unknown ref. A "-100" code leads to the consideration dialog,
     * ccAvailable "Y" to the approval dialog, and any other reply to a success toast with the
     * original order id or a failure alert.
     */
    private void handleNewOrderResponse(NewOrderResponse resp)
    {
        if(parentFragment.getActivity() == null)
            return;

        NewOrderRequest request=null;
        synchronized(lock){
            request = (NewOrderRequest) pendingRequests.remove(resp.getMsgRef());
        }
        dismissProgress();
        Resources r = this.contentView.getResources();

        if (resp.getReturnCode().equals("-100"))// consideration warning
        {
            handleConsiderationCheck(resp.getExRate(), resp.getConsiderationAmount(), request);

        }else if(resp.getCcAvailable() != null &&resp.getCcAvailable().equals("Y")){
            approvalPending=true;
            handleApprovalRequired(request, resp.getReturnCode());
        }else {
            if (MessageRegistry.checkSuccess(resp)) {
                String msg = r.getText(R.string.new_order_success).toString();
                this.dismissOrderTicket();

                if(isQuoteDual){
                    Intent intent=new Intent("isQuoteDual");
                    hostActivity.sendBroadcast(intent);
                    isQuoteDual=false;
                }

                msg = String.format(Locale.getDefault(),"%s\n%s : %s",
                        r.getText(R.string.new_order_success),r.getText(R.string.OrdTicket_RefNo),resp.getOrigOrderId());
                Toast msgBox = Toast.makeText(MQS.appContext, msg, Toast.LENGTH_LONG);
				msgBox.setMargin(0f,0.3f);
				msgBox.show();
            } else {
                String msg = r.getText(R.string.new_order_fail).toString();
                returnCode = resp.getReturnCode();
                String resMsg = resp.getReturnMsg();

                // An empty return message is replaced by the text ReturnCodeMessages resolves from
                // message type and code.
                if (resMsg.equals("")) {
                    resMsg = ReturnCodeMessages.resolveMessage(resp.getMsgType(), returnCode, r, resp.getReturnMsg());
                }

                // The helper calls onAlertConfirm by name on this object when the alert is
                // confirmed, so that method must keep its name and signature.
                AlertDialogHelper.showMessageWithCallback(contentView.getContext(),  msg,
                        r.getText(R.string.confirm), resMsg, resMsg, this, "onAlertConfirm" );
                setSubmitEnabled(true);
            }
        }
    }

    private void showToast(String message){
		Toast msgBox = Toast.makeText(MQS.appContext, message, Toast.LENGTH_LONG);
		msgBox.setMargin(0f,0.3f);
		msgBox.show();
	}

	/**
	 * Re-enables submit after a failure alert; code "-3" also logs the user out.
	 */
	public void onAlertConfirm(String code) {
		submitButton.setEnabled(true);
		if(code.equals("-3")){
			LogoutDialogs.finishLogout();
		}
    }

	/**
	 * Information only: the confirm button does nothing and no order is sent.
	 */
	private void showDirectTradeMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(contentView.getContext());
		Resources r = this.contentView.getResources();
	   	builder.setMessage(r.getString(R.string.direct_trade_msg));
	   	builder.setCancelable(false);
	   	builder.setPositiveButton(r.getString(R.string.confirm),new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog, int which) {

			 }
		});
	    AlertDialog directTradeDialogAlert = builder.create();
	    directTradeDialogAlert.show();
	}

	/**
	 * An unknown ref gives a null request and no dialog. A new-order request is marked toCC "Y"
	 * before the dialog so confirming resends it flagged.
	 */
	private void handleApprovalRequired(final MsgBase message, String code) {
		dismissProgress();
		if (message == null)
			return;
		if (message instanceof NewOrderRequest) {
			((NewOrderRequest)message).setToCC("Y");
		}
		showApprovalDialog(message,code);
	}

	/**
	 * Only one approval dialog at a time. Codes "20008" and "20024" pick a titled heading with the
	 * code; any other code leaves a blank title. Confirming resends and tracks the message under
	 * lock; either button re-enables submit.
	 */
	private void showApprovalDialog(final MsgBase message,String code) {
    	dismissProgress();
		if(approvalDialog!= null&&approvalDialog.isShowing())
			return;
		final Context context = parentFragment.getActivity();
		Resources res = context.getResources();
		String title =" ";
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		if(code.equals("20008")){
			title = res.getString(R.string.approval_dialog_title_08) + "(" + code + ")";
		}
		if(code.equals("20024")){
			title = res.getString(R.string.approval_dialog_title_24) + "(" + code + ")";
		}
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(R.string.approval_dialog_msg)
				.setCancelable(false)
				.setPositiveButton(R.string.approval_dialog_toCC, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{

						synchronized(lock){
							TradeConnection.sendMessage(message);
							approvalPending=false;
							pendingRequests.put(message.getMsgRef(),message);
						}
						showProgress(context);
						setSubmitEnabled(true);
					}
				})
				.setNegativeButton(R.string.approval_dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						approvalPending=false;
						setSubmitEnabled(true);
					}
				});
		approvalDialog = alertDialogBuilder.create();
		approvalDialog.show();
	}

	/**
	 * An empty field or queue type "A" gives 0. A parse failure also gives 0 and is logged only
	 * when Log.ERROR is loggable.
	 */
	private double getPriceValue()
	{
		String priceStr = this.priceEdit.getText().toString();
		if (this.queueType.equals("A"))
			priceStr = "";
		if (priceStr.equals(""))
			priceStr = "0.0";
		double priceValue = 0.0D;
		try
		{
			priceValue = Util.parsePrice(priceStr);
		}
		catch (ParseException e)
		{
			if (Log.isLoggable("GlobalTicketForQuote", Log.ERROR))
				AppLogger.log("GlobalTicketForQuote", e.toString());
		}
		return priceValue;
	}


	/**
	 * Commas are removed first, so "1,500" gives 1500. An empty field becomes "0" both in the
	 * result and in the field; text that Integer.valueOf rejects, including values beyond int
	 * range, gives 0.
	 */
	private int getQtyValue()
	{
		String qtyStr = this.qtyEdit.getText().toString().replaceAll(",", "");

		if (qtyStr.equals(""))
		{
			qtyStr = "0";
			this.qtyEdit.setText(qtyStr);
		}
		int qtyValue = 0;
		try
		{
			qtyValue = Integer.valueOf(qtyStr).intValue();
		} catch (Exception e) {
			if (Log.isLoggable("GlobalTicketForQuote", Log.ERROR))
			{
				AppLogger.log("GlobalTicketForQuote", e.toString());
			}
		}
		return qtyValue;
	}
	private boolean isAtMarket()
	{
		return "A".equals(orderType);
	}

	/**
	 * Exact comparison of parsed values, so a price typed in a different format but equal in value
	 * does not count as a change.
	 */
	private boolean hasOrderChanged()
	{
		return (origPrice != getPriceValue()) || (origQty != getQtyValue());
	}

	/**
	 * Settlement currencies come from accountId, or the selected account when it is empty. No list
	 * gives dashes, a single entry is taken as is, and several entries pick ccy when listed, else
	 * dashes. validateOrderInput rejects the dashes, so submit needs a resolvable currency.
	 */
	public void updateSettlementCcy(String ccy){
		ArrayList<String> list = ServerSession.accountSettleCurrencies.get(Util.isEmpty(accountId) ? ServerSession.selectedAccId : accountId);
		if(list==null){
			settleCcyText.setText("———");
		}else if(list.size()==1){
			settleCcyText.setText(list.get(0));
		}else{
			if(list.contains(ccy)){
				settleCcyText.setText(list.get(list.indexOf(ccy)));
			}else
				settleCcyText.setText("———");
		}
	}

	/**
	 * Shows the server's warning amount and this order's consideration side by side; a dialog
	 * already on screen is kept and no second one opens. Submit is re-enabled first so cancelling
	 * leaves the form usable.
	 */
	private void showConsiderationWarning(double warningAmount,double amount,MsgBase msg)
	{
        setSubmitEnabled(true);
		dismissProgress();
		if((considerationDialog != null) && (considerationDialog.isShowing())) {
			return;
		}
		AlertDialog.Builder builder = null;
		Context context = parentFragment.getActivity();
		LayoutInflater inflater = (LayoutInflater)this.parentFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.consideration_warning, (ViewGroup)this.contentView.findViewById(R.id.ConfirmView_Layout_Root));
		builder = new AlertDialog.Builder(context);
		builder.setView(dialogView);
		this.considerationDialog = builder.create();
		this.considerationDialog.setCancelable(false);
		Resources r = this.parentFragment.getActivity().getResources();
		TextView warningView =(TextView) dialogView.findViewById(R.id.Consideration_Warning);
		warningView.setText(Util.formatAmount(warningAmount));
		TextView orderView = (TextView) dialogView.findViewById(R.id.Consideraction_Order);
		orderView.setText(Util.formatAmount(amount));

		// Continuing resends the request, already flagged "N", and tracks it again.
		this.considerationDialog.setButton(DialogInterface.BUTTON_POSITIVE, r.getText(R.string.consideration_continue_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)
			{
                showProgress(parentFragment.getActivity());
				transferQty = "0";
				setSubmitEnabled(false);
				synchronized(lock){
					TradeConnection.sendMessage(msg);
					pendingRequests.put(msg.getMsgRef(),msg);
				}
			}
		});
		this.considerationDialog.setButton(DialogInterface.BUTTON_NEGATIVE, r.getText(R.string.consideration_continue_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				setSubmitEnabled(true);
			}
		});
		this.considerationDialog.show();
	}

	/**
	 * Consideration is quantity times price times the rate from the reply: 1000 shares at 12.5
	 * with rate 7.8 give 97500. The request is switched to "N" so its resend skips the check; a
	 * null request shows nothing.
	 */
	private void handleConsiderationCheck(double considerationRate, double considerationWarning, final MsgBase message)
	{
		this.dismissProgress();
		if (message == null)
			return;

		double consideration = 0;
		if (message instanceof NewOrderRequest) {
			double orderQty = ((NewOrderRequest) message).getQty();
			double orderPrice = ((NewOrderRequest) message).getPrice();
			consideration = orderQty * orderPrice * considerationRate;
			((NewOrderRequest)message).setConsiderationWarning("N");
		} else if (message instanceof ModifyOrderRequest) {
			double orderQty = ((ModifyOrderRequest) message).getQty();
			double orderPrice = ((ModifyOrderRequest) message).getPrice();
			consideration = orderQty * orderPrice * considerationRate;
			((ModifyOrderRequest)message).setConsiderationWarning("N");
		}

		showConsiderationWarning(considerationWarning, consideration,message);
	}

	/**
	 * Opens one confirm dialog at a time, using the new or modify layout and the side's colours.
	 * New orders show account, limit type, side, price and amount, for example 2000 × 3.45 = 6900;
	 * modify orders show reference, order type and price. The confirm button sends the order or
	 * modification and disables submit until a reply re-enables it.
	 */
	public void showOrderConfirm(String[] msg)
	{

		dismissProgress();
		Context ctx;
		if((confirmDialog != null) && (confirmDialog.isShowing())) {
			return;
		}
		ctx = parentFragment.getActivity();
		LayoutInflater inflater = (LayoutInflater)this.parentFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View confirmView;
		if(orderAction.equals("N")){
			confirmView = inflater.inflate(R.layout.orderconfirm, (ViewGroup)this.contentView.findViewById(R.id.ConfirmView_Layout_Root));
			(confirmView.findViewById(R.id.tr_refval)).setVisibility(View.GONE);
		}else{
			confirmView = inflater.inflate(R.layout.modify_order_confirm, (ViewGroup)this.contentView.findViewById(R.id.ConfirmView_Layout_Root));
		}

		if(this.bidAsk.equals("B")) {
			confirmView.setBackgroundResource(R.drawable.bidconfirmbg);
			isBuyConfirm = true;
		}else if(this.bidAsk.equals("A")) {
			confirmView.setBackgroundResource(R.drawable.askconfirmbg);
			isBuyConfirm = false;
		}


		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setView(confirmView);
		confirmDialog = builder.create();

		String curCurrency = "";
		if(orderAction.equals("N")){
			confirmDialog.setTitle(this.contentView.getResources().getText(R.string.order_confirm));
		}else {
			if (this.isBuyConfirm) {
				confirmDialog.setTitle(this.contentView.getResources().getText(R.string.dialog_modify_buy_title));
			} else
				confirmDialog.setTitle(this.contentView.getResources().getText(R.string.dialog_modify_sell_title));
		}

		DecimalFormat priceFormat = new DecimalFormat("#,###,##0.000");
		double priceValue = getPriceValue();
		int qtyValue = getQtyValue();
		String priceText = priceFormat.format(priceValue);
		curCurrency = this.stockInfo.getCurrency();
		double amount = qtyValue * priceValue;
		boolean atMarket = isAtMarket();

		if (orderAction.equals("M"))
		{
			((TextView)confirmView.findViewById(R.id.Ref_num)).setText(this.refNo);
			TextView tv = (TextView)confirmView.findViewById(R.id.Action_Val);
			OrderTypeStruct  orderTypeStruct = OrderTypeStruct.getOrderTypeStruct(this.queueType,this.parentFragment.getActivity());
			tv.setText(orderTypeStruct.getOrderTypeStringId());
			tv = (TextView)confirmView.findViewById(R.id.StockCode_Val);
			// The on-screen code is preferred; the stockInfo code is used only when the text is
			// empty.
			tv.setText((this.stockCodeText.getText() == null) || (this.stockCodeText.getText().toString().equals("")) ? this.stockInfo.getStockCode() : this.stockCodeText.getText().toString());
			confirmView.findViewById(R.id.tr_stockName).setVisibility(View.VISIBLE);

			tv = (TextView)confirmView.findViewById(R.id.StockName_Val);
			// stock name takes half of the screen width
			TableRow.LayoutParams lp =
			new TableRow.LayoutParams(MQS.screenWidth *1/2,ViewGroup.LayoutParams.WRAP_CONTENT);
			tv.setLayoutParams(lp);
			tv.setText(this.stockInfo.getStockName() == null ? this.stockNameText.getText().toString() : this.stockInfo.getStockName());
			tv = (TextView)confirmView.findViewById(R.id.Price_Val);
			// At-market or type "A" orders show a dash for price and clear and disable the price
			// field.
			if((atMarket)||(orderTypeStruct.getOrderTypeCode().equals("A")))
			{
				tv.setText(Util.getCurrencyName(this.stockInfo.getCurrency()) + " - ");
				this.priceEdit.setText("");
				this.priceEdit.setEnabled(false);
			} else {
				tv.setText(Util.getCurrencyName(this.stockInfo.getCurrency()) + " " + priceText);

			}
		}
		else
		{
            TextView tv = (TextView)confirmView.findViewById(R.id.AccNo_Val);
			String accId;

			// Same account choice as submitNewOrder, so the dialog shows the account the order
			// will be sent with.
			accId = source!=null&&source.equals(SRC_PORTFOLIO)?!Util.isEmpty(accountId)?accountId:ServerSession.selectedAccId: accountText.getText().toString();
			tv.setText(accId+"        ");
			tv = (TextView)confirmView.findViewById(R.id.Action_Val);
			tv.setText(R.string.order_type_L);
			tv = (TextView)confirmView.findViewById(R.id.BidAsk_Val);
			if(bidAsk.equals("B")){
				tv.setText(this.contentView.getResources().getText(R.string.OrdTicket_Bid));
				((TextView)confirmView.findViewById(R.id.tv_totalAmt_label)).setText(this.contentView.getResources().getString(R.string.OrdTicket_Amount_B));
			}else if (bidAsk.equals("A")){
				tv.setText(this.contentView.getResources().getText(R.string.OrdTicket_Ask));
				((TextView)confirmView.findViewById(R.id.tv_totalAmt_label)).setText(this.contentView.getResources().getString(R.string.OrdTicket_Amount_S));
			}

			tv = (TextView)confirmView.findViewById(R.id.StockCode_Val);
			tv.setText(this.stockCodeText.getText());
			confirmView.findViewById(R.id.tr_stockName).setVisibility(View.VISIBLE);
			tv = (TextView)confirmView.findViewById(R.id.StockName_Val);
			TableRow.LayoutParams lp =
			new TableRow.LayoutParams(MQS.screenWidth *1/2,ViewGroup.LayoutParams.WRAP_CONTENT);
			tv.setLayoutParams(lp);

			tv.setText(this.stockNameText.getText());
			confirmView.findViewById(R.id.tr_stockName).setVisibility(View.VISIBLE);

			tv = (TextView)confirmView.findViewById(R.id.Price_Val);
			tv.setText(atMarket ? Util.getCurrencyName(this.stockInfo.getCurrency()) + " - " : Util.getCurrencyName(this.stockInfo.getCurrency())+ " " + priceText);
			tv = (TextView)confirmView.findViewById(R.id.Goodtilldate);
			tv.setText(this.goodTillDate);
			tv = (TextView)confirmView.findViewById(R.id.Amount_Val);
			tv.setText(Util.getCurrencyName(curCurrency) + " " + Util.formatTotalAmount(amount));

			if(!hideSettleCcy){
				confirmView.findViewById(R.id.settlementCcy_row).setVisibility(View.VISIBLE);
				tv = (TextView)confirmView.findViewById(R.id.Settlement_Ccy);
				tv.setText(settleCcyText.getText());
			}

		}

		((TextView)confirmView.findViewById(R.id.Qty_Val)).setText(Util.formatQty(qtyValue));

		// For order sources the good-till date passed in the intent stays as it is; other sources
		// replace it with the first date from the session.
		if((source.equals(SRC_ORDER))||(source.equals(SRC_ORDER_LAND)))	{
        }else{
            String[] goodTillDates;
            goodTillDates = parseGoodTillDates(ServerSession.sessionParams.get("goodTillDates"));
			if(goodTillDates==null){
				goodTillDates=new String[]{""};
			}
            // The smallest entry after sorting is used; an eight-or-more character value in
            // YYYYMMDD form is rearranged to DD/MM/YYYY.
            goodTillDate=goodTillDates[0];
            if(goodTillDate.length()>=8){
                        String str="";
                        str+=goodTillDate.substring(6);//date
                        str+="/";
                        str+=goodTillDate.substring(4,6);//month
                        str+="/";
                        str+=goodTillDate.substring(0,4);//year
                        goodTillDate =str;
                }
            if(orderAction.equals("N")){
                ((TextView)confirmView.findViewById(R.id.Goodtilldate)).setText(goodTillDate);
            }
        }

		((TextView)confirmView.findViewById(R.id.exchange_code)).setText(Util.getExchangeName(exchangeCode,ctx));

		confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, this.contentView.getResources().getText(R.string.confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Modify orders are checked for changes again at confirm time, so a no-change
                // confirm shows a toast and leaves submit enabled.
                if(orderAction.equals("N")) {
                    showProgress(parentFragment.getActivity());
                    transferQty = "0";
                    submitNewOrder();
                }
                else {
                    if(hasOrderChanged()){
                        showProgress(parentFragment.getActivity());
                        submitModify();
                    }else{
                        showToast(ticketResources.getText(R.string.modOrd_no_change).toString());
                        return;
                    }
                }
                setSubmitEnabled(false);
            }
        }
      );
		confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.contentView.getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		confirmDialog.show();
	}

	/**
	 * Each call creates a new dialog and replaces the reference; dismissProgress closes only the
	 * most recent one.
	 */
	public void showProgress(Context ctx){
        progressDialog  = new ProgressDialog(ctx);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(parentFragment.getActivity().getResources().getString(R.string.loading));
        progressDialog.show();
    }

    /**
     * Must run before initConfig and initKeyboard, which read contentView and keyboardWindow from
     * here.
     */
    public void initPopups(Activity activity, PopupWindow popup, PopupWindow keyboard){
        hostActivity=activity;
        ticketWindow =popup;
        keyboardWindow = keyboard;
        contentView = ticketWindow.getContentView();
    }

    /**
     * Entry point. A showing ticket popup is reused; otherwise the portrait or land layout is
     * inflated depending on MQS.isLandscape. Height is wrap content for quote and order sources on
     * displays over 600 px and half the height otherwise; land sources use 52%, so 1000 px gives
     * 520. Each keypad popup is inflated once and cached.
     */
    public void show2(Intent intent,Activity activity) {
        Bundle extras = intent.getExtras();
        boolean isDual = extras.containsKey("IS_QUOTE");
        String action = extras.containsKey("SRC")?extras.getString("SRC"):SRC_QUOTE;
        this.exchangeCode = (extras.containsKey("EXCHANGE_CODE") ? extras.getString("EXCHANGE_CODE") : "ASHG");

        if (extras.containsKey("ACCOUNT")){
            this.accountId = extras.getString("ACCOUNT");
        }else
            this.accountId = null;
        Display display = activity.getWindowManager().getDefaultDisplay();
        boolean isNewPopup = false;
        if(ticketPopup !=null&&ticketPopup.isShowing()){
        }else{
            int resId = R.layout.order_global_ticket_quote;
            if (MQS.isLandscape) {
                resId = R.layout.order_global_ticket_quote_land;

            }
            ticketPopup = new PopupWindow(activity.getLayoutInflater().inflate(resId, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            isNewPopup =true;
        }
        if(action.equals(SRC_QUOTE)||(action.equals(SRC_ORDER))) {
            if(display.getHeight()>600){
                ticketPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            }else
                ticketPopup.setHeight(display.getHeight()/2);
        }else if(action.equals(SRC_ORDER_LAND) ||action.equals(SRC_PORTFOLIO_LAND)){
            ticketPopup.setHeight((int) (display.getHeight()*0.52));
        } else
            ticketPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        if(action.equals(SRC_ORDER_LAND) || (action.equals(SRC_PORTFOLIO_LAND))) {
            if(landKeyboardPopup==null)
                landKeyboardPopup = new PopupWindow(activity.getLayoutInflater().inflate(R.layout.keyboard2_land, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            keyboardWindow =landKeyboardPopup;
        } else {
            if(keyboardPopup==null)
                keyboardPopup = new PopupWindow(activity.getLayoutInflater().inflate(R.layout.keyboard2, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            keyboardWindow =keyboardPopup;
        }
        // Measuring with unspecified specs gives the keypad a measured height, which
        // getPopupHeight needs to place the ticket above it.
        keyboardWindow.getContentView().measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // A showing dual-quote ticket only switches side and takes the new price; every other call
        // reloads all state from the intent.
        if((isQuote&&isDual&&!isNewPopup)){
            Bundle quoteExtras = intent.getExtras();
            setBidAsk(quoteExtras.getString("BID_ASK"));
            updatePrice(quoteExtras.getDouble("PRICE"));
        }else {
            isQuote = isDual;
            initPopups(activity, ticketPopup, keyboardWindow);
            loadFromIntent(intent);
        }
        // A popup that is already showing is not shown again; ISFOCUS, default false, decides
        // whether it takes focus.
        if(!ticketPopup.isShowing()){
            Bundle focusExtras = intent.getExtras();
            boolean focusable = false;
            if(focusExtras.containsKey("ISFOCUS"))
                focusable = focusExtras.getBoolean("ISFOCUS");
            ticketPopup.setFocusable(focusable);
            ticketPopup.setAnimationStyle(R.style.AnimationPopupWindow);
            ticketPopup.showAtLocation(parentFragment.getView(), Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Binds the keypad widgets of the current keyboardWindow, builds the ratio labels and gives
     * every key one shared listener class, so it must run after show2 has chosen the keypad popup.
     */
    private void initKeyboard(){
        spinnerRow =(TableRow) keyboardWindow.getContentView().findViewById(R.id.tableRowSpinner);
        spinnerKey = (TextView)keyboardWindow.getContentView().findViewById(R.id.tv_key);
        keySpinner = (Spinner)keyboardWindow.getContentView().findViewById(R.id.keySpinner);
		modeRow=(LinearLayout) keyboardWindow.getContentView().findViewById(R.id.modeRow);
		defaultModeTab =(TextView) keyboardWindow.getContentView().findViewById(R.id.keyboardMode_default);
		qtyModeTab =(TextView) keyboardWindow.getContentView().findViewById(R.id.keyboardMode_qty);
		viewSwitcher = (ViewSwitcher) keyboardWindow.getContentView().findViewById(R.id.viewSwitcher);
		purchasePowerText = (TextView) keyboardWindow.getContentView().findViewById(R.id.keyboard_pp);
		sellAllText = (TextView) keyboardWindow.getContentView().findViewById(R.id.keyboard_sell_all);
		buyTable = (TableLayout) keyboardWindow.getContentView().findViewById(R.id.buyTable);
		sellTable = (TableLayout) keyboardWindow.getContentView().findViewById(R.id.sellTable);
		keyboardWindow.getContentView().findViewById(R.id.keyboardMode_qty_line).setVisibility(View.GONE);
		buyLabels = new String[]{parentFragment.getActivity().getString(R.string.buy_able_all),"¾","½","¼"};
		sellLabels = new String[]{parentFragment.getActivity().getString(R.string.sell_able_all),"¾","½","¼"};

		TfaCommonUtils.setTextSizeScaled(keyboardWindow.getContentView().findViewById(R.id.buy_able_title), 14);
		TfaCommonUtils.setTextSizeScaled(keyboardWindow.getContentView().findViewById(R.id.sell_able_title), 14);
        TfaCommonUtils.setTextSizeScaled(purchasePowerText, 14);
        TfaCommonUtils.setTextSizeScaled(sellAllText, 14);


        // Keys act on whichever of the price or quantity field has focus; with neither focused
        // every key, close included, is ignored.
        class DigOnClickListener implements View.OnClickListener {
            public void onClick(View v)
            {
                EditText priceField = (EditText)contentView.findViewById(R.id.EditTextPrice);
                EditText qtyField = (EditText)contentView.findViewById(R.id.EditTextQty);
                EditText focusedField = null;

                if(priceField.isFocused()) {
                    focusedField = priceField;
                } else if(qtyField.isFocused()) {
                    focusedField = qtyField;
                }

                if(focusedField == null) {
                    return;
                }

                if (v.getId() == R.id.bt_close) {
                    keyboardWindow.dismiss();
                    // On API level 24 the ticket is dismissed and shown again at the bottom; other
                    // levels just move it back with update.
                    if(Build.VERSION.SDK_INT ==Build.VERSION_CODES.N){
                        ticketPopup.dismiss();
                        ticketPopup.showAtLocation(parentFragment.getView(), Gravity.BOTTOM,0,0);
                    }else {
                        ticketWindow.update(0, popupOffsetY, -1, -1);
                    }
					updateBidAskUi();
                } else {
                    // Backspace deletes the selection, or the character before the caret; when
                    // that character is a comma the digit before it goes too, so "1,|500" becomes
                    // "500". The quantity is then reformatted and the caret shifted by the length
                    // change: end + (newLength - oldLength), clamped to 0.
                    if (v.getId() == R.id.bt_del) {

                        int oriStrLen = focusedField.getText().toString().length();

                        int start = focusedField.getSelectionStart();
                        int end = focusedField.getSelectionEnd();

                        if (start == end) {

                            if (start > 0) {
                                // Check for comma delete
                                String ch = String.valueOf(focusedField.getText().charAt(start-1));
                                if (ch != null && !ch.equals("") && ch.equals(",")) {
                                    focusedField.getText().delete(start-2, end);
                                } else {
                                    focusedField.getText().delete(start-1, end);
                                }
                            }

                        } else {
                            focusedField.getText().delete(start, end);
                        }

                        if (qtyEdit.isFocused()) {
                            if (!((qtyEdit.getText() == null) || (qtyEdit.getText().toString().equals("")))) {
                                String v2 = focusedField.getText().toString().replaceAll(",", "");
                                qtyEdit.setText(Util.formatLong(Long.valueOf(v2).longValue()));

                                int newStrLen = focusedField.getText().toString().length();
                                int offset = newStrLen - oriStrLen;
                                int newIdx = (end + offset);
                                if(newIdx>=0)
                                    focusedField.setSelection(newIdx);
                                else
                                    focusedField.setSelection(0);
                            }
                        }
                    } else if (v.getId() == R.id.bt_dot) {

                        // The dot is inserted only into the price field and only when it has no
                        // dot yet, replacing any selection.
                        String num = (String) ((TextView) v).getText();

                        if ((priceField == focusedField) && (focusedField.getText().toString().indexOf('.') < 0)) {
                            int start = focusedField.getSelectionStart();
                            int end = focusedField.getSelectionEnd();
                            if (end != start) {
                                focusedField.getText().delete(start, end);
                            }
                            focusedField.getText().insert(start, num);
                        }
                    } else if (v.getId() == R.id.keyreturn) {
                        EditText nextField = null;
                        if (focusedField == priceField) {
                            qtyField.requestFocus();
                            nextField = qtyEdit;
                        } else if (focusedField == qtyField) {
                            keyboardWindow.dismiss();
                            if(Build.VERSION.SDK_INT==Build.VERSION_CODES.N){
                                ticketPopup.dismiss();
                                ticketPopup.showAtLocation(parentFragment.getView(), Gravity.BOTTOM,0,0);
                            }else {
                                ticketWindow.update(0, popupOffsetY, -1, -1);
                            }
                            updateBidAskUi();
                        }
                        spinnerRow.setVisibility(View.VISIBLE);
                        bindSpinnerPicker(spinnerKey, keySpinner, nextField);
                    } else if(v.getId() == R.id.keyboardMode_default){
                    	if(viewSwitcher.getDisplayedChild()!=0){
							setKeyboardMode(0);
						}
					}else if(v.getId() == R.id.keyboardMode_qty){
						if(viewSwitcher.getDisplayedChild()!=1){
							setKeyboardMode(1);
							refreshKeyboardQty();
						}
                    } else {
                        // A digit key replaces the selection with its label text. For quantity the
                        // whole value is reformatted and the caret shifted by the length change; a
                        // non-positive index puts it after the first character.
                        int oriStrLen = focusedField.getText().toString().length();

                        String num = (String) ((TextView) v).getText();
                        int start = focusedField.getSelectionStart();
                        int end = focusedField.getSelectionEnd();
                        if (end != start)
                            focusedField.getText().delete(start, end);
                        focusedField.getText().insert(start, num);


                        if (qtyEdit.isFocused()) {
                            qtyEdit.setText(Util.formatQty(getQtyValue()));

                            int newStrLen = focusedField.getText().toString().length();
                            int offset = newStrLen - oriStrLen;
                            int newIdx = (end + offset);
							if(newIdx>0)
								focusedField.setSelection(newIdx);
							else
								focusedField.setSelection(1);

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
		defaultModeTab.setOnClickListener(new DigOnClickListener());
		qtyModeTab.setOnClickListener(new DigOnClickListener());
    }

    /**
     * Sets the label to the field's hint; tapping it fills the spinner around the current value
     * and opens it, and a pick writes the value into editText. Each call replaces the listener, so
     * the spinner always writes to the last bound field.
     */
    private void bindSpinnerPicker(TextView label, final Spinner spinner, final EditText editText)
    {
        label.setText(getHintText(editText));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String selected = adapterView.getItemAtPosition(position).toString();
                editText.setText(selected);
                editText.setSelection(selected.length());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                populateSpinner(spinner, editText);
                spinner.performClick();
            }
        });
    }

    /**
     * Syncs title, backgrounds and submit label with bidAsk. The title is set only for new orders,
     * portfolio tickets override it with the liquidate text on the ask side, and SRC_ORDER labels
     * submit as confirm.
     */
    private void updateBidAskUi(){

        Resources r = contentView.getResources();
        if( ("N".equals(this.orderAction) ) )
        {
			if (this.bidAsk.equals("B"))
			{
				this.titleText.setText(R.string.OrdTicket_Bid);
			} else if (this.bidAsk.equals("A")) {
				this.titleText.setText(R.string.OrdTicket_Ask);
            }
        }

        if (bidAsk.equals("B"))
        {
            this.ticketLayout.setBackgroundResource(R.drawable.bgtrade_buy2);
            titleLayout.setBackgroundResource(R.drawable.bidheaderbg);
            this.submitButton.setBackgroundResource(R.drawable.bidbutton);
            this.submitButton.setText(R.string.OrdTicket_Bid);
        } else if (bidAsk.equals("A")) {
            this.ticketLayout.setBackgroundResource(R.drawable.bgtrade_ask2);
            titleLayout.setBackgroundResource(R.drawable.askheaderbg);
            this.submitButton.setBackgroundResource(R.drawable.askbutton);
            this.submitButton.setText(R.string.OrdTicket_Ask);
        }

        if (((source.equals(SRC_PORTFOLIO)) || (source.equals(SRC_PORTFOLIO_LAND))))
        {
            this.titleText.setText(bidAsk.equals("B") ? r.getText(R.string.OrdTicket_Bid) : r.getText(R.string.portfolio_liquidate).toString().trim());
        }
        if(source.equals(SRC_ORDER)){
            submitButton.setText(R.string.confirm);
        }
        submitButton.invalidate();
        submitButton.setHeight(buttonHeight);
		submitButton.invalidate();
    }

    /**
     * Builds each hint once and caches it, inserting the step count, so both read with 50 in the
     * middle by default; any other field gets an empty string.
     */
    private String getHintText(EditText et){
        Activity activity = parentFragment.getActivity();
        if(et == priceEdit){
            if(priceHint==null){
                priceHint = activity.getResources().getString(R.string.orderSpinnerValue_left) + " "+priceSteps+" " + activity.getResources().getString(R.string.orderSpinnerValue_price_right);
            }
            return priceHint;
        } else  if (et == qtyEdit){
            if(qtyHint==null){
                qtyHint = activity.getResources().getString(R.string.orderSpinnerValue_left)+ " "+qtySteps+" " + activity.getResources().getString(R.string.orderSpinnerValue_qty_right);
            }
            return qtyHint;
        }else return "";
    }
	private void setBuySellVisibility(String type){

		if(type.equals("B")){
			keyboardWindow.getContentView().findViewById(R.id.buy_able).setVisibility(View.VISIBLE);
			buyTable.setVisibility(View.VISIBLE);
			keyboardWindow.getContentView().findViewById(R.id.sell_able).setVisibility(View.GONE);
			sellTable.setVisibility(View.GONE);
		}else if(type.equals("A")){
			keyboardWindow.getContentView().findViewById(R.id.buy_able).setVisibility(View.GONE);
			buyTable.setVisibility(View.GONE);
			keyboardWindow.getContentView().findViewById(R.id.sell_able).setVisibility(View.VISIBLE);
			sellTable.setVisibility(View.VISIBLE);
		}
	}
	private void dismissQtyPopup(){
		if (keyboardWindow != null && keyboardWindow.isShowing()){
			keyboardWindow.dismiss();
			ticketWindow.update(0, 0, -1, -1);
			contentView.requestFocus();
		}
	}

	/**
	 * Without a cached quote the spinner gets a single "0". Quantity lists hold the current value
	 * aligned by nextLotQty, up to qtySteps values below it that stop at the first non-positive
	 * one, and qtySteps values above. currentIndex is the count of values below the current one.
	 */
	private void populateSpinner(Spinner spinner, EditText editText){

        List<String> list = new ArrayList<String>();
        QuoteItem2 cachedQuote = ServerSession.findQuote(exchangeCode+stockCode);
        if(cachedQuote==null){
            if(editText == priceEdit){
                list.add("0");
                spinner.setPrompt(parentFragment.getActivity().getResources().getString(R.string.OrdTicket_Price));
            } else  if( editText == qtyEdit){
                list.add("0");
                spinner.setPrompt(parentFragment.getActivity().getResources().getString(R.string.OrdTicket_Qty));
            }

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(hostActivity,android.R.layout.simple_spinner_item, list);
            dataAdapter.setDropDownViewResource(R.layout.myspinner_item);
            spinner.setAdapter(dataAdapter);
            return;
        }
        String text = editText.getText().toString();

        int lotSize = Integer.parseInt(cachedQuote.getLotSize());
        int qtyValue = 0;
        int currentIndex = -1;
        double priceValue=0;
        if(editText==qtyEdit){

            if(!"".equals(text)){
                try {
                    qtyValue = Util.parseQty(text);
                } catch (ParseException e) {
                    // A quantity that Util.parseQty rejects is tried with Integer.parseInt, which
                    // throws for non-numeric text.
                    qtyValue=Integer.parseInt(text);
                }
            }

            if (!Util.isValidLotQty(qtyValue, lotSize))
            {
                qtyValue = Util.nextLotQty(qtyValue, lotSize);
            }

            list.add(0, Util.formatQty(qtyValue));

            int v2 = qtyValue;
            for (int i = 0; i < qtySteps; i++)
            {
                v2 = Util.prevLotQty(v2, lotSize);
                if (v2 <=0)
                    break ;
                list.add(0, Util.formatQty(v2));
            }
            currentIndex = list.size()-1;
            for (int i = 0; i < qtySteps; i++)
            {
                qtyValue = Util.nextLotQty(qtyValue, lotSize);
                list.add(Util.formatQty(qtyValue));
            }

            spinner.setPrompt(parentFragment.getActivity().getResources().getString(R.string.OrdTicket_Qty));
        }else if(editText==priceEdit){
            if(!"".equals(text)){
                try {
                    priceValue = Util.parsePrice(text);
                } catch (ParseException e) {
                    priceValue=Double.parseDouble(text);
                }
            }
            // Price lists start one spreadUp step above the typed price, add spreadDown steps
            // until the value stops changing, then add priceSteps spreadUp steps above the top
            // value.
            double v1 = priceValue;
            v1 = Util.spreadUp(1,v1);
            list.add(0, Util.formatPrice(v1));
            double up = v1;

            int i = 0;
            for ( i = 0; i < priceSteps; i++)
            {
                double v2 = Util.spreadDown(1,v1);

                if (v1 == v2)
                    break;
                v1 = v2;
                list.add(0, Util.formatPrice(v1));
            }
            // The last element before the upward loop is the spread-up value, so size-2 points at
            // the first step down from it.
            currentIndex = list.size()-1-1;
            for (i = 0; i < priceSteps; i++)
            {
                up = Util.spreadUp(1,up);
                list.add(Util.formatPrice(up));
            }
            spinner.setPrompt(parentFragment.getActivity().getResources().getString(R.string.OrdTicket_Price));
        }


        // By default the list is reversed so the highest value comes first, and the selected index
        // is mirrored to match.
        if (!ascending)
        {
            List<String> reversed = new ArrayList<String>();
            int size = list.size();
            for (int i = size - 1; i >= 0; i--)
            {
                reversed.add(list.get(i));
            }
            // Mirrors the index for the reversed list: size 101 and currentIndex 50 give 50.
            int i  = size - currentIndex-1;
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(hostActivity, android.R.layout.simple_spinner_item, reversed);
            dataAdapter.setDropDownViewResource(R.layout.myspinner_item);

            spinner.setAdapter(dataAdapter);
            spinner.setSelection(i);
        }else{

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(hostActivity, android.R.layout.simple_spinner_item, list);
            dataAdapter.setDropDownViewResource(R.layout.myspinner_item);
            spinner.setAdapter(dataAdapter);
            spinner.setSelection(currentIndex);

        }


    }

	/**
	 * The quantity field shows the mode row and restores the stored mode, recomputing ratios in
	 * mode 1; the price field hides the row and forces the digit view. The posted update runs
	 * after layout so the ticket's y offset equals the keypad's measured height.
	 */
	private void setKeyboardModeRowVisible(boolean isVisible){
		if(isVisible) {
			modeRow.setVisibility(View.VISIBLE);
			setKeyboardMode(keyboardMode);
			if(keyboardMode==1)// calculate the buy/sell able quantities
				refreshKeyboardQty();
		}else{
			modeRow.setVisibility(View.GONE);
			if(viewSwitcher.getDisplayedChild()!=0)
				viewSwitcher.setDisplayedChild(0);
		}
		modeRow.post(new Runnable() {
			@Override
			public void run() {
				ticketWindow.update(0, getPopupHeight(), -1, -1);
			}
		});
	}

	/**
	 * Does nothing without a stock code; otherwise applies the cached quote, which applyStockInfo
	 * ignores when null.
	 */
	private void loadStockInfoFromCache()
	{
		if ("".equals(this.stockCode))
			return ;
		applyStockInfo(ServerSession.findQuote(exchangeCode+stockCode));
	}

	/**
	 * Copies the quote into stockInfo under the ticket's own code and shows name, code and
	 * currency. A positive lot size shows the lot text and fills quantity once. Submit is enabled,
	 * the nominal price applied when requested and the settlement currency matched to the
	 * displayed currency name.
	 */
	private void applyStockInfo(QuoteItem2 recentItem) {
		if (recentItem == null) {
			return;
		}

			stockInfo.setValuesFromRecent(recentItem);
			stockInfo.setStockCode(stockCode);
			String code = stockInfo.getStockCode();
			stockNameText.setText( stockInfo.getStockName());
			stockCodeText.setText(code);
			currencyText.setText(Util.getCurrencyName(stockInfo.getCurrency()));

			Resources r = contentView.getContext().getResources();
			if (stockInfo.getLotSize() > 0) {
				lotText.setText(stockInfo.getLotSize() + " / " + r.getString(R.string.OrdTicket_Lot));
				if (!qtyInitialized) {
					qtyEdit.setText(Util.formatQty(stockInfo.getLotSize()));
					qtyInitialized = true;
				}
			}
			setSubmitEnabled(true);

			if (setNominalPrice)
			{
				priceEdit.setText(Util.formatPrice(stockInfo.getNominalPrice()));
			}
			if (stockChanged)
			{
				stockChanged = false;
			}
			updateSettlementCcy(currencyText.getText().toString());
	}

	/**
	 * Used when a quote request returns nothing: the typed code stays visible and submit is
	 * enabled anyway.
	 */
	private void clearStockInfo() {
		stockCodeText.setText(stockCode);
		setSubmitEnabled(true);
	}

	/**
	 * Like resetStockInfo but for the alternate code as given, without the exchange prefix;
	 * setting loadingDtdc makes updateQuotes route the result to updateStockInfoFromRecent.
	 */
	private void loadStockQuote(String newCode)
	{
		loadingDtdc  = true;
		unsubscribe(this.codeList, this.fieldList);

		this.codeList.clear();
		this.codeList.add(newCode);
		this.fieldList.clear();
		if (ServerSession.findQuote(newCode) == null)
		{
			this.fieldList.add("2");
			this.fieldList.add("3");
			this.fieldList.add("4");
			this.fieldList.add("84");
			this.fieldList.add("85");
			this.fieldList.add("201");
		}
		requestQuotes(this.codeList, this.fieldList, false);
	}

    /**
     * Checks in order and stops at the first failure with a toast: price above 0 unless the type
     * is "A" or at market, quantity valid for stockInfo's lot size, non-empty order type, an
     * account for new non-portfolio orders, and a settlement currency other than empty or dashes
     * when the row is shown.
     */
    private boolean validateOrderInput()
    {
        Resources r = parentFragment.getResources();
        String typeCode;
        // The queue type, when present, decides the order type used for the price check; otherwise
        // the ticket's own orderType does.
        if((queueType==null)||queueType.equals("")){
            typeCode =   orderType;
        }else {
            typeCode =  queueType;
        }
        OrderTypeStruct orderTypeStruct = OrderTypeStruct.getOrderTypeStruct(typeCode,parentFragment.getActivity());
		if(!orderTypeStruct.getOrderTypeCode().equals("A")){
			if(!isAtMarket()) {
				if (getPriceValue() <= 0) {
					Toast msg = Toast.makeText(contentView.getContext(), r.getText(R.string.OrdTicket_invalid_price), Toast.LENGTH_SHORT);
					msg.show();
					return false;
				}
			}
		}
		if (!Util.isValidLotQty(getQtyValue(), stockInfo.getLotSize()))
		{
			Toast msg =
					Toast.makeText(contentView.getContext(),
							r.getText(R.string.OrdTicket_invalid_qty),
					Toast.LENGTH_SHORT);
			msg.show();
			// Selecting the bad quantity lets the next keypad key replace it.
			qtyEdit.selectAll();
			return false;
		}
		if (orderType.equals(""))
		{
			Toast msg = Toast.makeText(contentView.getContext(), r.getText(R.string.RTN00202), Toast.LENGTH_SHORT);
			msg.show();

			return false;
		}

		if (orderAction.equals("N")) {

			if(source!=null&&!source.equals(SRC_PORTFOLIO)) {
				if (Util.isEmpty(accountText.getText().toString())) {
					Toast msg = Toast.makeText(parentFragment.getActivity().getBaseContext(), r.getText(R.string.trade_alert_placeorder_noselectedaccount), Toast.LENGTH_SHORT);
					msg.setMargin(0f, 0.2f);
					msg.show();
					return false;
				}
			}

		}

		if(!hideSettleCcy){
			String ccy = settleCcyText.getText().toString();
			if(ccy.equals("")||ccy.equals("———")){
				Toast msg = Toast.makeText(parentFragment.getActivity().getBaseContext(), r.getText(R.string.OrdTicket_invalid_settlementCcy), Toast.LENGTH_SHORT);
				msg.setMargin(0f, 0.2f);
				msg.show();
				return false;
			}
		}

		return true;
	}
	/**
	 * Measured height of the keypad content, valid only after the measure call in show2.
	 */
	private int getPopupHeight()
	{
		return keyboardWindow.getContentView().getMeasuredHeight();
	}
}
