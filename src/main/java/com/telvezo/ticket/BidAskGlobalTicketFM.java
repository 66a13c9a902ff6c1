/*
 * Order ticket fragment for non-HKG, non-ASHG markets. The user picks a market from a spinner,
 * finds a security through autocomplete or launch extras, and enters a price and quantity with a
 * custom keyboard or step spinners. A confirmation dialog then sends a NewOrderRequest through
 * TradeConnection. Replies arrive two ways: "newOrder" messages in processMessage, matched to the
 * sent request by msgRef in pendingMessages under responseLock, and ApiResponse objects pushed
 * into a static queue that tradeHandler drains on its own thread, matched by pending request ids.
 * Quote subscriptions fill the name, currency, lot and price through updateQuotes. Ticket text is
 * saved into BidAskTicketInfo when the fragment is hidden and restored when it is shown again.
 */
package com.telvezo.ticket;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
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
import com.telvezo.ticket.globalsearch.Securities;
import com.telvezo.util.Util;

import app.info.LogoutDialogs;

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

import app.net.NetworkConfig;
import app.net.OrderKeyboard;
import app.net.AlertDialogHelper;
import app.net.DecimalInputFilter;

import app.quote3.AShareQuoteFragment;

import app.server.ServerSession;

import app.popup.AccountListPopup2;

import app.quote4.AppLogger;
import app.quote4.PriceColorHelper;
import app.quote4.ShortNumberFormatter;
import app.quote4.StockFormatter;
import app.quote4.TradeConfig;

import ui.trade.RtnMessages;
import ui.trade.TradeMenuFragment;

import app.request.ApiResponse;
import event.TradeResponseListener;
import app.request.TaskQueue;

import app.trade.ReturnCodeMessages;
import app.trade.TradeConnection;
import app.trade.TradeStorage;

import quote.QuoteItem2;

import search.SecuritiesAdapter;

/**
 * Implementing TradeResponseListener lets trade API replies reach onTradeResponse, which only
 * queues them; all UI work on them happens later in tradeHandler.
 */
@SuppressLint("NewApi")
public class BidAskGlobalTicketFM extends AShareQuoteFragment implements TradeResponseListener {

	/**
	 * Inflated in onCreateView; every findViewById in initConfig and the dialogs goes through it,
	 * so none of them can run before onCreateView.
	 */
	View rootView;
	/**
	 * Set only by newInstance, and onCreate dereferences it, so the fragment must be built through
	 * newInstance.
	 */
	TradeMenuFragment ticketHost;
	/**
	 * Latest order confirmation dialog; showOrderConfirm and the bid/ask listener check isShowing
	 * on it so a second confirmation is not stacked on top.
	 */
	private AlertDialog confirmDialog;
	/**
	 * Consideration warning dialog, checked the same way so a repeated warning reply does not open
	 * a second one.
	 */
	private AlertDialog warningDialog;
	/**
	 * How many steps below and above the current value the quantity spinner lists; the same number
	 * is baked into the cached label text.
	 */
	private int qtySpinnerSteps = 50;
	private int priceSpinnerSteps = 50;
	/**
	 * When false, buildSpinnerOptions reverses the option list so the highest value is at the top.
	 */
	private boolean isAscendingSpinner = false;

	protected String sessionId = null;
	protected String lastReturnCode = "";
	/**
	 * "B" for bid, "A" for ask, set by whichever button was pressed; submitOrder sends "B" for "B"
	 * and "S" for anything else.
	 */
	protected String side = "B";
	/**
	 * Numeric stock code from the launch extras; quote keys are the broker group prefix of
	 * exchangeCode followed by this number. Zero or below means no stock is preset, and the quote
	 * methods return early.
	 */
	protected int stockCode = 0;
	/**
	 * Replaced by readExtras with the "QTY" extra or 0; initConfig writes it to the quantity field
	 * only when it is above zero.
	 */
	protected int initialQty = -1;
	protected double initialPrice = 0.0;
	protected String queueType = "";
	/**
	 * Read from the "ALLOW_ACTION" extra, default "R".
	 */
	protected String allowAction = "R";
	/**
	 * "N" selects the new-order confirmation layout and is the only value for which the confirm
	 * button submits anything.
	 */
	protected String orderAction = "N";
	/**
	 * Fallback reference number that handleModifyResponse shows when the reply carries none.
	 */
	protected String refNo = "";
	/**
	 * When true the price field takes the nominal price from stockInfo, and readExtras ignores any
	 * "PRICE" extra.
	 */
	protected boolean setNominalPrice = false;
	protected boolean realTimeQuote = true;
	/**
	 * One-shot request consumed by selectRecentStock, which clears it before calling
	 * openStockDetail.
	 */
	protected boolean pendingStockDetail = false;
	protected AutoCompleteTextView stockCodeInput;
	protected EditText priceInput;
	protected EditText qtyInput;
	/**
	 * These four flags keep the matching repeater rescheduling itself every 80 ms; clearing a flag
	 * stops the repeater after its next run.
	 */
	protected boolean repeatingPriceDown = false;
	protected boolean repeatingPriceUp = false;
	protected boolean repeatingQtyDown = false;
	protected boolean repeatingQtyUp = false;
	/**
	 * Set by the price and quantity watchers, including on programmatic text changes, and cleared
	 * at the end of selectRecentStock.
	 */
	protected boolean inputDirty = false;
	protected boolean newsContent = false;
	/**
	 * Last stock code shown on the ticket. refreshQuoteSubscription compares it with the new code
	 * to skip resetting the fields, and refreshView sets it to null to force that reset.
	 */
	protected String stockCodeText = "";
	/**
	 * Snapshot written by saveTicketInfo when the fragment is paused, stopped or hidden, and read
	 * by restoreTicketInfo.
	 */
	public BidAskTicketInfo savedTicketInfo;
	protected boolean modifyConfirmation = false;
	protected ImageView quoteImage;
	/**
	 * The selected security. isCurrentStock, the lot check in validateOrder and the security id in
	 * submitOrder all read it, so it must be cleared together with the visible fields.
	 */
	protected StockInfoStruct stockInfo = new StockInfoStruct();
	protected AutoTextView stockNameText;
	protected TextView currencyText;
	protected TextView lotText;
	/**
	 * Created when the fragment is constructed and bound to that thread's looper; the step
	 * repeaters are posted here and readExtras removes them.
	 */
	protected Handler uiHandler = new Handler();
	protected LinearLayout stockCodeLayout;
	/**
	 * Request ids awaited by tradeHandler; -1 means nothing is pending. A reply whose code matches
	 * none of the three ids is dropped.
	 */
	protected int pendingOrderRequestId = -1;
	protected int pendingModifyRequestId = -1;
	protected Button bidButton;
	protected Button askButton;
	/**
	 * Static value shared by all instances and set by computePopupHeight: screen height minus the
	 * price field's top, where that top is first reduced by 20 pixels.
	 */
	public static int popupHeightOffset = -100;
	/**
	 * Codes and field types of the current quote subscription, kept so the same set can be
	 * unsubscribed on hide and requested again on show.
	 */
	protected List<String> subscribedCodes = new ArrayList<String>();
	protected List<String> subscribedTypes = new ArrayList<String>();
	protected QuoteJsonParser stockTypeHelper = new QuoteJsonParser();
	/**
	 * Raw good-till dates sorted ascending in yyyyMMdd form, or a single empty entry when the
	 * session has none.
	 */
	private String[] goodTillDates = null;
	LinearLayout lotLayout;
	final int stepUp = 1;
	final int stepDown = 2;
	/**
	 * Market code of the spinner selection; it is both the key into TradeConfig.brokerGroups for
	 * quote lookups and the exchange id sent with orders.
	 */
	String exchangeCode;

	/**
	 * Static, so every instance pushes into and drains the same queue.
	 */
	public static TaskQueue tradeResponseQueue = new TaskQueue();
	/**
	 * Set to 2 by refreshHandler. In that mode updateQuotes routes to applyQuote and
	 * refreshQuoteSubscription keeps the fields; applyQuote sets it back to 0.
	 */
	int quoteMode = 0;

	/**
	 * Stock code captured when the confirmation opens, later padded into the stock transfer
	 * prompt.
	 */
	String confirmStockCode = "";
	String lastSavedQty = "0";
	/**
	 * Transfer amount taken from an order reply; it goes into the transfer prompt and is reset to
	 * "0" when a reply needs no transfer or the prompt is cancelled.
	 */
	String transferRequest = "0";
	/**
	 * Holds the accepted transfer amount after the user confirms the transfer prompt; every other
	 * submission path resets it to "0".
	 */
	private String pendingTransferValue = "0";
	/**
	 * Created on the first showProgress call and reused afterwards.
	 */
	ProgressDialog progressDialog = null;
	BidAskTicketContainer ticketContainer;
	/**
	 * Lets setUserVisibleHint, which can be called before the view exists, skip its view work
	 * until onCreateView has run.
	 */
	boolean viewCreated = false;
	/**
	 * Custom keyboard, created once in initConfig; its market is updated on each market selection.
	 */
	OrderKeyboard keyboardHelper = null;
	/**
	 * Gate for applyQuote, applyRecentQuote and selectRecentStock; quotes arriving while hidden
	 * change nothing.
	 */
	private boolean isVisibleToUser = false;
	protected int pendingChargeRequestId = -1;
	/**
	 * Display names in spinner order; marketSpinner positions index into this list.
	 */
	ArrayList<String> marketNames = new ArrayList<String>();
	/**
	 * True when ServerSession.settleCcyMode equals "S". The settlement currency row, its
	 * validation and the value sent in the order are then all left out.
	 */
	private boolean isSettleCcyHidden = false;

	AccountListPopup2 settlementCcyPopup;
	protected TextView settlementCcyText;
	protected TableRow orderTypeRow;
	int lastMarketIndex = -1;		// index of previously selected market


	protected Spinner marketSpinner;

	private static final String LOG_TAG = "BidAskTicket";

    /**
     * Buttons are disabled while a submission is in flight; each reply dialog and cancel path
     * turns them back on.
     */
    private void setOrderButtonsEnabled(boolean enable) {
        bidButton.setEnabled(enable);
        askButton.setEnabled(enable);
    }
	
	InputFilter lengthFilter6 = new InputFilter.LengthFilter(6);
	/**
	 * Applied to the stock code field when the user switches market.
	 */
	InputFilter lengthFilter100 = new InputFilter.LengthFilter(100);

	/**
	 * The send-then-put in each submitting method and the remove in handleNewOrderResponse use
	 * this same lock, so a reply processed under the lock finds its request already recorded.
	 */
	private Object responseLock = new Object();
	/**
	 * Sent requests keyed by msgRef, removed when their "newOrder" reply arrives; the removed
	 * request is what the consideration and approval dialogs send again.
	 */
	private HashMap<String, MsgBase> pendingMessages = new HashMap<String, MsgBase>();

	/**
	 * Any message switches to quote mode 2 and resubscribes, so the next quote updates the price
	 * and arrow without clearing the ticket.
	 */
	public Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			quoteMode = 2;
			refreshQuoteSubscription();
		}
	};

	// for handling trade api response
	public Handler tradeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Drains every queued reply in one pass. The matching id is reset to -1 before
			// handling, so a later reply with the same code is not handled twice.
			if (tradeResponseQueue.size() == 0) {
				return;
			}
			ApiResponse response;
			while (tradeResponseQueue.size() > 0) {
				response = tradeResponseQueue.poll();
				if (pendingOrderRequestId == response.getCode()) {
					pendingOrderRequestId = -1;

					handleOrderResponse(response.getBody());

				} else if (pendingModifyRequestId == response.getCode()) {
					pendingModifyRequestId = -1;

					handleModifyResponse(response.getBody());

				} else if (pendingChargeRequestId == response.getCode()) {
					pendingChargeRequestId = -1;

					// parseOrderCharge returns {netCharge, netAmount, ccy}, or null after it has
					// shown the logout prompt.
					showOrderConfirm(parseOrderCharge(response.getBody()));
				}
			}
		}
	};

	// repeats a price step up while held
	protected Runnable priceUpRepeater = new Runnable() {
		@Override
		public void run() {
			// Each repeater stops if the ticket's selected stock no longer matches stockCode.
			// Otherwise it moves one step from the current field value and posts itself again only
			// while its flag stays set.
			if (!isCurrentStock(stockCode)) {
				return;
			}
			double price = Util.stepPriceUp(1, getPrice());
			setTextKeepCursor(priceInput, Util.formatPrice(price));
			if (repeatingPriceUp) {
				uiHandler.postDelayed(this, 80L);
			}
		}
	};

	// repeats a price step down while held
	protected Runnable priceDownRepeater = new Runnable() {
		@Override
		public void run() {
			if (!isCurrentStock(stockCode)) {
				return;
			}
			double price = Util.stepPriceDown(1, getPrice());
			setTextKeepCursor(priceInput, Util.formatPrice(price));
			if (repeatingPriceDown) {
				uiHandler.postDelayed(this, 80L);
			}
		}
	};

	// repeats a lot step up while held
	protected Runnable qtyUpRepeater = new Runnable() {
		@Override
		public void run() {
			if (!isCurrentStock(stockCode)) {
				return;
			}
			// Quantity steps use the lot size of the selected security.
			int qty = Util.stepQtyUp(getQty(), stockInfo.getLotSize());
			setTextKeepCursor(qtyInput, Util.formatQty(qty));
			if (repeatingQtyUp) {
				uiHandler.postDelayed(this, 80L);
			}
		}
	};

	// repeats a lot step down while held
	protected Runnable qtyDownRepeater = new Runnable() {
		@Override
		public void run() {
			if (!isCurrentStock(stockCode)) {
				return;
			}
			int qty = Util.stepQtyDown(getQty(), stockInfo.getLotSize());
			setTextKeepCursor(qtyInput, Util.formatQty(qty));
			if (repeatingQtyDown) {
				uiHandler.postDelayed(this, 80L);
			}
		}
	};

	private void selectInputText() {

		// With selectAllOnFocus, the focused field's text is selected. Otherwise the cursor moves to
		// its end. Only the first focused field, checked in the order quantity, price, stock code,
		// is touched.
		if (NetworkConfig.selectAllOnFocus) {
			if(qtyInput != null && qtyInput.isFocused())
				qtyInput.selectAll();
			else if(priceInput != null && priceInput.isFocused())
				priceInput.selectAll();
			else if (stockCodeInput != null && stockCodeInput.isFocused())
				stockCodeInput.selectAll();
		}else{
			if(qtyInput !=null&&qtyInput.isFocused())
				qtyInput.setSelection(qtyInput.getText().toString().length());
			else if(priceInput !=null&&priceInput.isFocused())
				priceInput.setSelection(priceInput.getText().toString().length());
			else if (stockCodeInput != null && stockCodeInput.isFocused())
				stockCodeInput.setSelection(stockCodeInput.getText().toString().length());
		}
	}
	/**
	 * The cursor always lands at the end of the new text, not at its old position; "12.5" puts it
	 * at index 4.
	 */
	private void setTextKeepCursor(EditText editText,String newString){
		int curPos = newString.length() ;
		editText.setText(newString);
		editText.setSelection(curPos,curPos);
	}
	/**
	 * shows the consideration warning dialog
	 */
	private void showConsiderationWarning(double valueOfWarning, double valueOfOrder, final MsgBase orderRequest) {
		//allow place order again
		setOrderButtonsEnabled(true);
		// Buttons come back on and the progress dialog closes before the duplicate check, so the
		// ticket stays usable even when a warning is already showing.
		dismissProgress();
		if (warningDialog != null && warningDialog.isShowing())
			return;
		Context context = getActivity();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		@SuppressLint("InflateParams")
		View view = inflater
				.inflate(R.layout.consideration_warning, (ViewGroup) rootView.findViewById(R.id.ConfirmView_Layout_Root));

		AlertDialog.Builder warningBuilder = new AlertDialog.Builder(context);
		warningBuilder.setView(view);
		warningDialog = warningBuilder.create();
		// Not cancelable, so the user must pick continue or cancel.
		warningDialog.setCancelable(false);

		Resources resources = getActivity().getResources();

		// First User information
		TextView warningView = (TextView) view.findViewById(R.id.Consideration_Warning);
		warningView.setText(Util.formatConsideration(valueOfWarning));

		// Second order information
		TextView orderView = (TextView) view.findViewById(R.id.Consideraction_Order);
		orderView.setText(Util.formatConsideration(valueOfOrder));

		// dialog continue button
		warningDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				resources
						.getText(R.string.consideration_continue_yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) { 

						showProgress(getActivity());

						// Continue sends the same request object, which checkConsideration has
						// already marked with "N", and records it again so its reply is matched.
						pendingTransferValue = "0";
						setOrderButtonsEnabled(false);
						// send message
						synchronized (responseLock) {
							TradeConnection.sendMessage(orderRequest);
							pendingMessages.put(orderRequest.getMsgRef(), orderRequest);
						}
					}
				});

		// dialog cancel button
		warningDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				resources
						.getText(R.string.consideration_continue_no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// allow place order again
						setOrderButtonsEnabled(true);
					}
				});

		warningDialog.show();
	}
	
	/**
	 * Informational only: the OK button does nothing and no order is sent on this path.
	 */
	private void showDirectTradeMessage() {
		AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(rootView.getContext());
		Resources resources = getActivity().getResources();

		confirmBuilder.setMessage(resources.getString(R.string.direct_trade_msg));
		confirmBuilder.setCancelable(false);
		confirmBuilder.setPositiveButton(resources.getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		AlertDialog confirmDialog = confirmBuilder.create();
		confirmDialog.show();
	}

	/**
	 * The label shows the step count. Tapping it rebuilds the options around the field's current
	 * value and opens the spinner, and a picked option is written into the target field with the
	 * cursor at its end.
	 */
	final void bindSpinnerOptions(TextView stepsText, final Spinner optionSpinner,
			final EditText targetText) {

		stepsText.setText(getSpinnerLabel(targetText));

		optionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> spinner,
					View arg1, int pos, long id) {

				String value = spinner.getItemAtPosition(pos).toString();
				targetText.setText(value);
				targetText.setSelection(value.length());
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		stepsText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buildSpinnerOptions(optionSpinner, targetText);
				optionSpinner.performClick();
			}
		});
	}

	/**
	 * 在订单确认对话框中显示目前处理状态信息和代理提供的选项
	 * @param request 确认后将发送到服务器的订单请求
	 * @param rtnCode 服务器响应中的错误代码
	 */
	private void showApprovalDialog(final NewOrderRequest request, String rtnCode) {
		dismissProgress();
		
		Resources resources = getActivity().getResources();
		AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(rootView.getContext());
		String title = " ";
        // Only these two codes get a titled dialog; any other code leaves the title as a single
        // space.
        if (rtnCode.equals("20008")) {
            title = resources.getString(R.string.approval_dialog_title_08) + "(" + rtnCode + ")";
        }else if (rtnCode.equals("20024")) {
            title = resources.getString(R.string.approval_dialog_title_24) + "(" + rtnCode + ")";
		}
		confirmBuilder.setTitle(title);
		confirmBuilder.setMessage(R.string.approval_dialog_msg).setCancelable(false)
				.setPositiveButton(R.string.approval_dialog_toCC, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						showProgress(getActivity());

						// With no recorded request the ticket fields are submitted fresh.
						// Otherwise the stored request is sent again with toCC "Y" and re-recorded
						// under the lock.
						if (request == null) {
							submitOrder();
						} else {
							request.setToCC("Y");
							synchronized (responseLock) {
								TradeConnection.sendMessage(request);
								pendingMessages.put(request.getMsgRef(), request);
							}

							// Buttons are re-enabled right after sending, without waiting for the
							// reply.
							setOrderButtonsEnabled(true);
						}
					}
				}).setNegativeButton(R.string.approval_dialog_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						setOrderButtonsEnabled(true);
					}
				});
		AlertDialog confirmDialog = confirmBuilder.create();
		confirmDialog.show();

	}

	/**
	 * Matches only when stockInfo's code equals the broker-group prefix of exchangeCode followed
	 * by the decimal form of code. An empty or null selection is never current.
	 */
	private boolean isCurrentStock(int code) {
		String selected = stockInfo.getStockCode();
		if (selected == null || selected.length() <= 0) {
			return false;
		}
		return selected.equals(TradeConfig.brokerGroups.get(exchangeCode) + String.valueOf(code));
	}

	/**
	 * A null suggestion clears the stock. A different security clears the whole ticket first and
	 * remembers the new id, while picking the same id again keeps the entered price and quantity.
	 */
	private void selectSecurity(Securities secinfo) {
		if (secinfo == null) {
			clearStock();
			return;
		}
		else if (!secinfo.secId.equals(stockCodeText)) {
			clearTicket();
			stockCodeText = secinfo.secId;
		}
		stockCodeInput.setText(secinfo.secId);
		stockNameText.setText(secinfo.name);
		// The name follows the app language: the simplified or traditional name replaces the
		// default one for "sc" or "tc".
		if(MQS.isLanguage("sc"))
			stockNameText.setText(secinfo.scName);
		if(MQS.isLanguage("tc"))
			stockNameText.setText(secinfo.tcName);
		currencyText.setText(secinfo.currency);
		stockInfo.setStockName(stockNameText.getText().toString());
		stockInfo.setCurrency(secinfo.currency);
		lotText.setText(" " + secinfo.lotSize + " / " + getActivity().getResources().getString(R.string.OrdTicket_Lot));
		// The settlement currency is re-picked so it follows the security's trading currency when
		// the account supports it.
		refreshSettlementCcy(currencyText.getText().toString());
	}

	private ArrayAdapter<String> createSpinnerAdapter(List<String> items) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(R.layout.myspinner_item);
		return adapter;
	}

	private String qtyLabelCache = null;
	private String priceLabelCache = null;

	/**
	 * Labels are built once per instance, so later changes to the step counts or resources do not
	 * alter them; fields other than price and quantity get "".
	 */
	private String getSpinnerLabel(EditText targetText) {
		if (targetText == priceInput) {
			if (priceLabelCache == null) {
				priceLabelCache = getActivity().getResources().getString(R.string.orderSpinnerValue_left) + " " + priceSpinnerSteps + " " + getActivity().getResources().getString(R.string.orderSpinnerValue_price_right);
			}
			return priceLabelCache;
		}
		if (targetText == qtyInput) {
			if (qtyLabelCache == null) {
				qtyLabelCache = getActivity().getResources().getString(R.string.orderSpinnerValue_left) + " " + qtySpinnerSteps + " " + getActivity().getResources().getString(R.string.orderSpinnerValue_qty_right);
			}
			return qtyLabelCache;
		}
		return "";
	}

	/**
	 * check Consideration and warning
	 * @param exRate exRate
	 * @param considerationAmount  warning
	 * @param orderRequest orderRequest
	 */
	private void checkConsideration(double exRate, double considerationAmount, MsgBase orderRequest) {
		/** dismiss loading dialog */
		dismissProgress();

		// With no recorded request only the progress dialog is closed and no warning is shown.
		if (orderRequest == null)
			return;

		double orderConsideration = 0;
		if (orderRequest instanceof NewOrderRequest) {
			NewOrderRequest newOrder = (NewOrderRequest) orderRequest;
			// Order value in the rate-adjusted currency: for example 1000 shares at 2.5 with
			// exRate 0.9 gives 2250.
			orderConsideration = newOrder.getQty() * newOrder.getPrice() * exRate;
			// submitOrder sends "Y"; the copy resent from the warning dialog carries "N" instead.
			newOrder.setConsiderationWarning("N");

		} else if (orderRequest instanceof ModifyOrderRequest) {
			ModifyOrderRequest modifyOrder = (ModifyOrderRequest) orderRequest;
			orderConsideration = modifyOrder.getQty() * modifyOrder.getPrice() * exRate;

			modifyOrder.setConsiderationWarning("N");
		}

		/** dialog */
		showConsiderationWarning(considerationAmount, orderConsideration, orderRequest);
	}

	/**
	 * The request is removed under the lock whatever the outcome, so a later retry must put it
	 * back, as the consideration and approval dialogs do.
	 */
	private void handleNewOrderResponse(NewOrderResponse response) {
		NewOrderRequest originalRequest = null;
        synchronized(responseLock)
        {
        	originalRequest = (NewOrderRequest) pendingMessages.remove(response.getMsgRef());
        }
		
		Resources resources = getResources();

		// Branch order matters: "RTN00003" sets RESULT_CANCELED and still shows the result; "-100"
		// opens the consideration warning and stops; a "Y" in ccAvailable opens the approval
		// dialog and stops; anything else sets RESULT_OK and falls through.
		String rtnCode = response.getReturnCode();/** get rtn code */
		String ccAvailable = response.getCcAvailable();/** check if CC available */

		/** set result */
		if (rtnCode.equals("RTN00003")) {
			getActivity().setResult(Activity.RESULT_CANCELED);
		} else if (rtnCode.equals("-100")) {
			checkConsideration(response.getExRate(), response.getConsiderationAmount(), originalRequest);
			return;

        }else if(ccAvailable != null && ccAvailable.equals("Y")) {
			showApprovalDialog(originalRequest, rtnCode);
			return;
        } else
			getActivity().setResult(Activity.RESULT_OK);

		// Reset only on the paths that show a final result.
		transferRequest = "0";

		if (response.isSuccessful()) {
			/** close progress dialog */
			dismissProgress();

			/** set default input */
			priceInput.setText("0");
			qtyInput.setText("0");

			/** selectInput */
			selectInputText();

			/** allow place order again */
            setOrderButtonsEnabled(true);

			/** prompt success message */
			String message = String.format(Locale.getDefault(),"%s\n%s : %s", resources.getText(R.string.new_order_success),
					resources.getText(R.string.OrdTicket_RefNo), response.getOrigOrderId());
			// After the toast the host switches to page 1.
			Toast successToast = Toast.makeText(MQS.appContext, message, Toast.LENGTH_LONG);
			successToast.setMargin(0f, 0.3f);
			successToast.show();
			ticketHost.selectPage(1);
		}
		else
		{
			/** set dialog title */
			String failResultTitle = resources.getText(R.string.new_order_fail).toString();
			String message = "";
			String dialogMessage = "";
			String refno = response.getOrigOrderId();

			// The server's own text wins; an empty one is replaced by the message resolved from
			// the type and code.
			message = response.getReturnMsg();
			if (message.equals(""))
				message = ReturnCodeMessages.resolveMessage(response.getMsgType(), rtnCode, resources, response.getReturnMsg());

			if (refno != null && !refno.equals("")) {

				// The reference label is appended directly after the message, with no separator.
				dialogMessage = message + resources.getText(R.string.OrdTicket_RefNo) + " : " + refno;
			} else {
				dialogMessage = message;
			}

			try {
				/** close progress dialog */
				dismissProgress();
				
				/** set the alert dialog */
				AlertDialogHelper.showMessageWithCallback(rootView.getContext(), failResultTitle,
						resources.getText(R.string.confirm), rtnCode, dialogMessage, this, "onAlertComfirm");

				setOrderButtonsEnabled(true);

			} catch (Exception e) {
				AppLogger.error(LOG_TAG, "handleNewOrderResponse " + e.getMessage());
			}
		}
	}

	/**
	 * @param date comma separated yyyyMMdd dates
	 * @return the dates sorted and formatted as dd/MM/yyyy
	 */
	private String[] parseGoodTillDates(String date) {

		// Null or empty input returns null, and initConfig then uses a single empty entry.
		if (date == null || date.length() == 0) {
			return null;
		}

		try {
	        // URL-decoded first; if the charset is unsupported the raw string is split as is.
	        date = URLDecoder.decode(date, "UTF-8");
        } catch (UnsupportedEncodingException e) {
	        e.printStackTrace();
        }

		String[] dates = date.split(",");

		// Plain string order is date order here because every entry has the fixed-width yyyyMMdd
		// form.
		Arrays.sort(dates, new Comparator<String>() {
			@Override
			public int compare(String s1, String s2) {

				return s1.compareTo(s2);
			}
		});

		// The raw sorted values are kept before the array is reformatted in place.
		goodTillDates = dates.clone();

		String currentOrder;
		for (int i = 0; i < dates.length; i++) {
			currentOrder = dates[i];
			// Characters from index 6 give the day, 4 to 6 the month and 0 to 4 the year,
			// producing dd/MM/yyyy; an entry shorter than six characters throws.
			currentOrder = currentOrder.substring(6) + "/" + currentOrder.substring(4, 6) + "/"
					+ currentOrder.substring(0, 4);
			dates[i] = new String(currentOrder);
		}

		return dates;
	}

	/**
	 * fills the spinner with price or quantity steps around the current value
	 * @param targetSpinner
	 * @param targetText
	 */
	private void buildSpinnerOptions(Spinner targetSpinner, EditText targetText) {

		// Without a cached quote there is no lot size, so the spinner gets a single "0" option.
		QuoteItem2 stockQuote = ServerSession.findQuote(TradeConfig.brokerGroups.get(exchangeCode) + String.valueOf(stockCode));
		List<String> optionSteps = new ArrayList<String>();

		if (stockQuote == null)
		{
			if (targetText==qtyInput)
			{
				optionSteps.add("0");
				targetSpinner.setPrompt(getActivity().getResources().getString(R.string.OrdTicket_Qty));
			}
			else if (targetText==priceInput){
				optionSteps.add("0");
				targetSpinner.setPrompt(getActivity().getResources().getString(R.string.OrdTicket_Price));
			}
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, optionSteps);
			spinnerArrayAdapter.setDropDownViewResource(R.layout.myspinner_item);
			targetSpinner.setAdapter(spinnerArrayAdapter);
			return;
		}

		String textValue = targetText.getText().toString();
		// A lot size that is not a plain integer throws NumberFormatException here.
		int lotSize = Integer.parseInt(stockQuote.getLotSize());
		int selectionPos = -1;

		if (targetText == qtyInput) {
			int qty = 0;
			if(!"".equals(textValue)) {
				try{
					// Formatted parsing first, then plain Integer.parseInt on ParseException,
					// which can itself throw on text such as "abc".
					qty = Util.parseQty(textValue);
				}catch (ParseException e){
					qty = Integer.parseInt(textValue);
				}
			}

			/** bring qty to the best value for current lotSize*/
			if (!Util.isValidLotQty(qty, lotSize))
				qty = Util.stepQtyUp(qty, lotSize);

			// The current value, snapped up one step when Util rejects it for the lot size,
			// becomes the first option.
			optionSteps.add(0, Util.formatQty(qty));

			// lowerOptions
			int lowerValue = qty;
			// Lower values are prepended until qtySpinnerSteps is reached or a step reaches zero
			// or below.
			for (int i = 0; i < qtySpinnerSteps; i++) {
				lowerValue = Util.stepQtyDown(lowerValue, lotSize);
				if(lowerValue <= 0) {
					break;
				}

				optionSteps.add(0, Util.formatQty(lowerValue));
			}

			/** combine lowerOptions and current qty */
			selectionPos = optionSteps.size() - 1;

			// higherOptions
			int higherValue = qty;
			// The current value sits just after the lower options: quantity 300 with lot 100
			// yields 200 and 100, stops at 0, so selectionPos is 2 before 50 higher values are
			// appended.
			for (int i = 0; i < qtySpinnerSteps; i++) {
				higherValue = Util.stepQtyUp(higherValue, lotSize);
				optionSteps.add(Util.formatQty(higherValue));
			}

			/** qty prompt*/
			targetSpinner.setPrompt(getActivity().getResources().getString(R.string.OrdTicket_Qty));

		} else if (targetText == priceInput) {

			double priceValue = 0.0;
			if(!"".equals(textValue))
			{
				try{
					priceValue = Util.parsePrice(textValue);
				}catch (ParseException e) {
					priceValue = Double.parseDouble(textValue);
				}
			}

			/** bring price to the best value */
			if (!Util.isValidPriceStep(1, priceValue))
				 priceValue = Util.stepPriceUp(1, priceValue);

			optionSteps.add(0, Util.formatPrice(priceValue));

			// lowerOptions
			double lowerPrice = priceValue;
			double nextLowerPrice = priceValue;
			for (int i = 0; i < priceSpinnerSteps; i++) {

				nextLowerPrice = Util.stepPriceDown(1, lowerPrice);
				// A step that leaves the price unchanged means the bottom of the tick table was
				// reached.
				if (lowerPrice == nextLowerPrice)
					break;/** low limit hit */
				optionSteps.add(0, Util.formatPrice(nextLowerPrice));

				lowerPrice = nextLowerPrice;
			}

			/** combine lowerOptions and current price */
			selectionPos = optionSteps.size() - 1;

			// higherOptions
			double higherPrice = priceValue;
			for (int i = 0; i < priceSpinnerSteps; i++) {
				higherPrice = Util.stepPriceUp(1, higherPrice);
				optionSteps.add(Util.formatPrice(higherPrice));
			}

			/** price prompt*/
			targetSpinner.setPrompt(getActivity().getResources().getString(R.string.OrdTicket_Price));

		}

		if (!isAscendingSpinner){
			List<String> descendingOptions = new ArrayList<String>();
			int listSize = optionSteps.size();
			for (int i = listSize - 1; i >= 0; i--) {
				descendingOptions.add(optionSteps.get(i));
			}
			optionSteps = descendingOptions;
			// Reversing the list mirrors the index: 53 options with the current value at 2 move it
			// to 50.
			selectionPos = listSize - selectionPos -1;
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout
				.simple_spinner_item, optionSteps);
		dataAdapter.setDropDownViewResource(R.layout.myspinner_item);
		targetSpinner.setAdapter(dataAdapter);
		targetSpinner.setSelection(selectionPos);
	}

	/**
	 * Returns false, so each caller takes its priced branch: price text is shown and an empty
	 * price field is refilled with "0".
	 */
	private boolean isBlankPriceMode() {
		return false;
	}

	/**
	 * The only place ticketHost and ticketContainer are set; both must exist before onCreate and
	 * initConfig run.
	 */
	public static BidAskGlobalTicketFM newInstance(TradeMenuFragment ticketHost, BidAskTicketContainer container) {
		BidAskGlobalTicketFM bidAskTicketFragment = new BidAskGlobalTicketFM();
		bidAskTicketFragment.ticketHost = ticketHost;
		bidAskTicketFragment.ticketContainer = container;
		return bidAskTicketFragment;
	}

	/**
	 * class for store ticket info
	 */
	private class BidAskTicketInfo
	{	
		public BidAskTicketInfo()
		{

		}

		/**
		 * Ticket texts and quote details kept while the ticket is hidden. orderTypeIndex copies
		 * NetworkConfig.defaultOrderTypeIndex when the object is created.
		 */
		String stockCode = "";
		String priceText = "";
		String qtyText = "";
		int orderTypeIndex = NetworkConfig.defaultOrderTypeIndex;
		int flags = 0;
		QuoteItem2 quoteItem = null;
	}

	/**
	 * Proceeds when the fragment is visible or the ASHG market is present, and only for a positive
	 * stockCode.
	 */
	protected void refreshQuoteSubscription() {
		if (!isVisibleToUser && !Util.hasMarket("ASHG")) {
			return;
		}

		String newCode = String.valueOf(stockCode);
		if (stockCode <= 0) {
			return;
		}

		// In mode 2 only the arrow is hidden and the typed values stay; otherwise an unchanged
		// code returns early and a new code clears price, quantity and labels.
		if (quoteMode == 2) {
			quoteImage.setVisibility(View.INVISIBLE);
		} else {
			String currentCode = stockCodeText;
			if (currentCode != null && currentCode.equals(newCode)) {
				return;
			}
			priceInput.setText("0");
			qtyInput.setText("0");
			quoteImage.setVisibility(View.INVISIBLE);
			currencyText.setText("");
			lotText.setText("");
			stockNameText.setText("");
			stockCodeText = newCode;
		}

		// The old subscription is dropped before the lists are rebuilt, so only one code is
		// subscribed at a time.
		unsubscribe(subscribedCodes, subscribedTypes);
		subscribedCodes.clear();
		subscribedCodes.add(TradeConfig.brokerGroups.get(exchangeCode) + newCode);
		subscribedTypes.clear();

		// The larger field set is requested only when no cached quote exists for the code; the
		// last five types are always requested.
		if (ServerSession.findQuote(TradeConfig.brokerGroups.get(exchangeCode) + newCode) == null) {
			subscribedTypes.add("2");
			subscribedTypes.add("3");
			subscribedTypes.add("4");
			subscribedTypes.add("84");
			subscribedTypes.add("85");
			subscribedTypes.add("201");
		}

		subscribedTypes.add("34");
		subscribedTypes.add("52");
		subscribedTypes.add("53");
		subscribedTypes.add("40");
		subscribedTypes.add("36");
		requestQuotes(subscribedCodes, subscribedTypes, true);
	}

	/**
	 * handle the UI logic
	 * 
	 */
	@Override
	protected void initConfig() {

		// get the screen config
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// The ticket is at least as wide as the screen.
		rootView.findViewById(R.id.TicketLayout).setMinimumWidth(dm.widthPixels);

		sessionId = ServerSession.sessionParams.get("sessionId");

		// get UI resources
		stockNameText = (AutoTextView) rootView.findViewById(R.id.TextView_StockName);
		currencyText = (TextView) rootView.findViewById(R.id.TextView_Currency);
		lotText = (TextView) rootView.findViewById(R.id.TextView_Lot);
		stockCodeInput = (AutoCompleteTextView) rootView.findViewById(R.id.EditTextStockCode);

		stockCodeInput.setText("");
		// Suggestions start after one character; picking one goes to selectSecurity.
		stockCodeInput.setThreshold(1);
		stockCodeInput.setAdapter(new SecuritiesAdapter(getActivity()));
		stockCodeInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
				Securities secinfo = (Securities) listView.getItemAtPosition(position);
				selectSecurity(secinfo);
			}
		});

		priceInput = (EditText) rootView.findViewById(R.id.EditTextPrice);
		priceInput.setBackgroundResource(R.drawable.edittext_bg);
		priceInput.setFilters(new InputFilter[]{new DecimalInputFilter(7,3)});

		quoteImage = (ImageView) rootView.findViewById(R.id.Ord_QuoteImg);
		stockCodeLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_stkCode);
		lotLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout8);

		// Posted so it runs after layout, when lotLayout has its left position; the dropdown spans
		// from there to the screen's right edge.
		stockCodeInput.post(new Runnable() {

			@Override
			public void run() {
				stockCodeInput.setDropDownWidth(MQS.screenWidth - lotLayout.getLeft());
			}
		});

		// market selection spinner
		marketSpinner = (Spinner) rootView.findViewById(R.id.MarketSpinner);
		String market;
		// Cleared first so a repeated initConfig call does not duplicate markets; HKG and ASHG are
		// skipped.
		marketNames.clear();
		int marketSize = ServerSession.getSupportedExchanges().size();
		
		Locale cl = Locale.getDefault();
		String language = cl.getLanguage();
		for (int i = 0; i < marketSize; i++) {
			market = ServerSession.getSupportedExchanges().get(i);
			// HKG and ASHG are not listed on this ticket
			if(market.equals("HKG")||market.equals("ASHG")){
				continue;
            }
			marketNames.add(Util.getMarketName(market,getActivity()));
		}

		// The first listed market becomes the starting exchange; with no markets exchangeCode
		// stays unset.
		if (marketNames.size() > 0)
			exchangeCode = Util.getMarketCode(marketNames.get(0), getActivity());

		marketSpinner.setAdapter(createSpinnerAdapter(marketNames));

		/** ticket level config for securities adapter */
		final SecuritiesAdapter searchAdapter = (SecuritiesAdapter) stockCodeInput.getAdapter();

		if (marketNames.size() > 0)
			searchAdapter.setMarket(marketNames.get(0));

		// Add the listener
		marketSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> spinner, View selectedItemView, int pos, long id) {
				// The first callback only records the index. Later a move to a different market
				// clears the ticket and resets the stock code filter, so a code from the old
				// market is not kept.
				if (lastMarketIndex != -1 && lastMarketIndex != pos) {
					lastMarketIndex = pos;
					stockCodeInput.setFilters(new InputFilter[]{lengthFilter100});
					clearTicket();
				} else lastMarketIndex = pos;
				if (getResources().getBoolean(R.bool.isXlarge)) {
					((TextView) selectedItemView).setTextSize(30);
				}

				// The spinner holds display names, so the name is mapped back to a market code
				// before the keyboard and search adapter are told.
				exchangeCode = marketSpinner.getSelectedItem().toString();
				exchangeCode = Util.getMarketCode(exchangeCode, getActivity());
				keyboardHelper.setMarket(exchangeCode);
				searchAdapter.setMarket(exchangeCode);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// The settlement currency row is shown unless the session mode is "S".
		isSettleCcyHidden = ServerSession.settleCcyMode.equals("S");
		if(!isSettleCcyHidden)
			rootView.findViewById(R.id.TableRow_SettlementCcy).setVisibility(View.VISIBLE);
		else
			rootView.findViewById(R.id.TableRow_SettlementCcy).setVisibility(View.GONE);

		settlementCcyPopup = new AccountListPopup2(rootView.getContext());
		settlementCcyPopup.setListener(new AccountListPopup2.SelectListener() {
			@Override
			public void onSelected(String item) {
				settlementCcyText.setText(item);
			}
		});
		settlementCcyText = (TextView) rootView.findViewById(R.id.SettlementCcy_list);
		settlementCcyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup opens only when the selected account has settlement currencies.
				ArrayList<String> ccyList = ServerSession.accountSettleCurrencies.get(ticketContainer.getAccountId());

				if (ccyList != null && ccyList.size() != 0)
					settlementCcyPopup.show(settlementCcyText, settlementCcyText.getText().toString(), ccyList);
			}
		});
		refreshSettlementCcy("");

		qtyInput = (EditText) rootView.findViewById(R.id.EditTextQty);
		qtyInput.setBackgroundResource(R.drawable.edittext_bg);

		orderTypeRow = (TableRow) rootView.findViewById(R.id.TableRow_OrdType);
		rootView.findViewById(R.id.OrdTicket_Padding).setMinimumWidth(MQS.isLanguage("en") ? 9 : 12);
		// Built only once, so a repeated initConfig keeps the first instance, and the market it
		// started with, until a market selection calls setMarket.
		if (keyboardHelper == null) {
			keyboardHelper = new OrderKeyboard(getActivity(), false, true, exchangeCode);
			keyboardHelper.setPriceField(priceInput);
		}

		stockCodeInput.setRawInputType(InputType.TYPE_CLASS_TEXT);
		priceInput.setInputType(InputType.TYPE_CLASS_TEXT);
		qtyInput.setInputType(InputType.TYPE_CLASS_TEXT);

		stockCodeInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// The editor action takes the first suggestion; with none, selectSecurity(null)
				// clears the stock.
				Securities secinfo = null;
				if (stockCodeInput.getAdapter().getCount() > 0)
					secinfo = (Securities) stockCodeInput.getAdapter().getItem(0);

				selectSecurity(secinfo);

				stockCodeInput.dispatchWindowFocusChanged(false);
				Context context = getActivity();
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(stockCodeInput.getWindowToken(), 0);

				stockCodeInput.selectAll();

				return true;
			}
		});

		// shows the custom keyboard instead of the system one
		class ShowKeyBoard implements View.OnTouchListener {
			int position = 0;

			public ShowKeyBoard(int position) {
				this.position = position;
			}

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				EditText editText = ((EditText) v);
				// Input is switched off while the native touch handler runs, so the cursor moves
				// without the system keyboard opening; the custom keyboard then opens at position
				// 4 for price or 5 for quantity.
				int inType = editText.getInputType(); // back up the input type
				editText.setInputType(InputType.TYPE_NULL); // disable
				// edittext input
				editText.onTouchEvent(event); // call native handler
				editText.setInputType(inType); // restore input type
				v.requestFocus();
				keyboardHelper.show(editText, position, stockCodeInput.getText());
				return true; // consume touch even
			}
		}

		priceInput.setOnTouchListener(new ShowKeyBoard(4));
		qtyInput.setOnTouchListener(new ShowKeyBoard(5));

		// A user close on the stock code field (position 3) just drops focus; any other close
		// moves focus forward, from stock code to price and from price to quantity.
		keyboardHelper.setListener(new OrderKeyboard.KeyboardListener() {

			@Override
			public void onClosed(int position, boolean byUser) {
				if (byUser) {
					if (position == 3) {
						stockCodeInput.clearFocus();
					}
				} else {
					if (isBlankPriceMode()) {
						if (position == 3)
							qtyInput.requestFocus();
					} else {
						if (position == 3)
							priceInput.requestFocus();
						else if (position == 4)
							qtyInput.requestFocus();
					}
				}
			}
		});

		// good till dates

		Resources resources = getActivity().getResources();

		String goodTillDateStr = ServerSession.sessionParams.get("goodTillDates");
		String[] dateStrArr = parseGoodTillDates(goodTillDateStr);

		// An empty session value leaves one empty date so the adapter has an item.
		if (dateStrArr == null) {

			dateStrArr = new String[] { "" };
			goodTillDates = dateStrArr;
		}

		/** set default expiry */
		ArrayAdapter<String> expiryAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, dateStrArr);
		expiryAdapter.setDropDownViewResource(R.layout.myspinner_item);

		bidButton = (Button) rootView.findViewById(R.id.Btn_BidAsk);
		askButton = (Button) rootView.findViewById(R.id.Btn_Reset);

		String confirmStr = resources.getText(R.string.modify_comfirmation).toString();

		// Any resource value but "N" or "n" sets modifyConfirmation.
		if (confirmStr.equals("N") || confirmStr.equals("n")) {
			modifyConfirmation = false;
		} else {
			modifyConfirmation = true;
		}

		// With a preset stock the code field is locked, except on a non-news ticket with no stock,
		// where it stays editable. A recent stock without a nominal price is filled from the
		// recent cache; otherwise quotes are subscribed.
		if ((stockCode != 0) && newsContent == false) {
			stockCodeInput.setEnabled(false);
			stockCodeInput.setFocusable(false);

			orderAction.equals("N");
			side.equals("B");

			if (!this.setNominalPrice && Util.isRecentStock(stockCode)) {
				selectRecentStock();
			} else {
				refreshQuoteSubscription();
			}

		} else if (stockCode == 0 || newsContent == false) {
			stockCodeInput.setEnabled(true);
			stockCodeInput.setFocusable(true);
		} else {
			stockCodeInput.setEnabled(false);
			stockCodeInput.setFocusable(false);
			if (!this.setNominalPrice && Util.isRecentStock(stockCode)) {
				selectRecentStock();
			} else {
				refreshQuoteSubscription();
			}
		}

		// The order type row shows only when no queue type was passed in.
		if (queueType.equals("")) {
			orderTypeRow.setVisibility(View.VISIBLE);
		} else {
			orderTypeRow.setVisibility(View.GONE);
		}

		/**
		 * set initial price and qty
		 */
		if (initialQty > 0) {
			// Any quantity of zero or below shows as formatted 0.
			qtyInput.setText(Util.formatQty(initialQty));
		} else
		{
			qtyInput.setText(Util.formatQty(0));
		}



		// Nominal price wins, then "0" when no price was passed, then the passed price.
		if (setNominalPrice) {
			priceInput.setText(Util.formatPrice(stockInfo.getNominalPrice()));
		} else if (initialPrice == 0.0) {
			priceInput.setText("0");
		} else {

			priceInput.setText(Util.formatPrice(initialPrice));
		}
		


		priceInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// Does nothing once a quantity is entered or the ticket stock no longer matches
				// stockCode; any other non-empty text except "0" marks the input dirty.
				if (getQty() > 0)
					return;

				if (!isCurrentStock(stockCode)) {
					return;
				}

				if (!inputDirty && !"0".equals(arg0.toString()) && !"".equals(arg0.toString()))
					inputDirty = true;

				if (getQty() == 0 && !"".equals(arg0.toString())) {
					"0".equals(arg0.toString());
				}
			}
		});

		// Marks the input dirty after any change, including text set by code.
		qtyInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

				inputDirty = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		// Losing focus closes both the custom and the system keyboard. Gaining focus with an empty
		// code clears the stock, otherwise the text is selected.
		stockCodeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					hideKeyboard();
					Context context = MQS.mainActivity;
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(stockCodeInput.getWindowToken(), 0);
				} else {
					String stockCode = stockCodeInput.getEditableText().toString();
					if ("".equals(stockCode)) {
						clearStock();
					} else {
						/** select All */
						selectInputText();
					}
				}
			}
		});

		priceInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					hideKeyboard();
					Context context = MQS.mainActivity;
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(priceInput.getWindowToken(), 0);
					// On blur the price is normalised: empty becomes "0", anything else is
					// reformatted through getPrice, so text that does not parse becomes formatted
					// 0.
					String price = priceInput.getText().toString();

					if (isBlankPriceMode()) {
						priceInput.setText("");
					} else if ("".equals(price)) {
						priceInput.setText("0");
					} else {
						priceInput.setText(Util.formatPrice(getPrice()));
					}

				} else {
					if (isBlankPriceMode()) {
						return;
					}

					keyboardHelper.show((EditText) v, 4, stockCodeInput.getText());
					/** select All */
					selectInputText();
				}
			}
		});

		qtyInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					keyboardHelper.show((EditText) v, 5, stockCodeInput.getText());
					/** select All */
					selectInputText();
				} else {
					hideKeyboard();
					Context context = MQS.mainActivity;
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(qtyInput.getWindowToken(), 0);
				}
			}
		});
		
		setOrderButtonsEnabled(true);

		// Bid / Ask buttons
		class BidAskClickListner implements View.OnClickListener {

			private String sideValue;

			public BidAskClickListner(String sideValue) {
				this.sideValue = sideValue;
			}

			@Override
			public void onClick(View v) {
				// The side is set before validation so the confirmation dialog's colours and
				// labels follow the pressed button.
				side = this.sideValue;
				hideKeyboard();

				if (!validateOrder()) {
					return;
				}
				
				if (confirmDialog != null && confirmDialog.isShowing())
					return;
				
				double price = getPrice();
				String bidAskCode = side.equals("B") ? "B" : "S";
				String stockCode = stockCodeInput.getText().toString();
				String accountId = ticketContainer.getAccountId();
				int qty = getQty();
				double checkedPrice = (isBlankPriceMode()) ? 0 : price;
				String action = "L";
				// Util.isDirectTrade decides from market, side, code, price, account and order
				// type "L"; a true result shows the notice and sends nothing.
				boolean direct = Util.isDirectTrade(exchangeCode, bidAskCode, stockCode, checkedPrice, accountId, action);
				if (direct) {
					showDirectTradeMessage();
				} else {
					showConfirmDialog(qty);
				}

			}
		}

		// The ask button passes "A"; submitOrder sends "S" for it.
		bidButton.setOnClickListener(new BidAskClickListner("B"));
		askButton.setOnClickListener(new BidAskClickListner("A"));

		qtyInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(qtyInput.getWindowToken(), 0);
				return false;
			}
		});

		priceInput.setText("");
		qtyInput.setText("");

		if (quoteImage != null) {
			quoteImage.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * For example, a 1920-pixel screen with the price field at y 800 gives 1920 - 780 = 1140.
	 */
	public void computePopupHeight() {
		int[] location = new int[2];
		priceInput.getLocationOnScreen(location);
		int height = location[1];
		// offset screen bug for some phone
		height -= 20;
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		popupHeightOffset = displaymetrics.heightPixels - height;
	}

	/**
	 * Forces the quote subscription to be refreshed
	 */
	@Override
	public void refreshView() {
		// With stockCodeText null the equality check cannot match, so the fields are reset and
		// quotes are requested again.
		stockCodeText = null;
		refreshQuoteSubscription();
	}

	/**
	 * No currencies show the dash placeholder, which validateOrder rejects. A single currency is
	 * used as is, and a list containing txnCcy picks it: [HKD, USD] with "USD" shows USD, but with
	 * "" shows the placeholder.
	 */
	public void refreshSettlementCcy(String txnCcy) {
		ArrayList<String> settlementCcyList = ServerSession.accountSettleCurrencies.get(ticketContainer.getAccountId());
		if (settlementCcyList == null || settlementCcyList.size() == 0)
			settlementCcyText.setText("\u2014\u2014\u2014");
		else if (settlementCcyList.size() == 1)
			settlementCcyText.setText(settlementCcyList.get(0));
		else if (settlementCcyList.contains(txnCcy))
			settlementCcyText.setText(settlementCcyList.get(settlementCcyList.indexOf(txnCcy)));
		else
			settlementCcyText.setText("\u2014\u2014\u2014");
	}

	void showOrderConfirm(String[] orderCharge)
	{	
		// Built from the current field values; the charge array passed in is not read here.
		dismissProgress();
		if(confirmDialog != null && confirmDialog.isShowing())
			return;

		Context context = getActivity();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view;
		double price = getPrice();
		int qty = getQty();

		// When the market has no broker group the exchange code itself is the quote key prefix.
		String brokerGroupCode = TradeConfig.brokerGroups.get(exchangeCode);
		if (brokerGroupCode == null) { // if getting broker group fail
			brokerGroupCode = exchangeCode;
		}

		QuoteItem2 stockQuote = ServerSession.findQuote(brokerGroupCode + stockCodeInput.getText());

		String currencyString;
		if (stockQuote != null) {
			currencyString = stockQuote.getCurrency();
		} else {
			currencyString = stockInfo.getCurrency();
		}

		// Total shown to the user, for example 2000 × 1.25 = 2500 before formatting.
		double amount = qty * price;

		/** set view for new order and modify order */
		if (orderAction.equals("N")) {
			view = inflater.inflate(R.layout.orderconfirm, (ViewGroup) rootView.findViewById(R.id.ConfirmView_Layout_Root));
			view.findViewById(R.id.tr_refval).setVisibility(View.GONE);
		} else {
			view = inflater.inflate(R.layout.modify_order_confirm,
					(ViewGroup) rootView.findViewById(R.id.ConfirmView_Layout_Root));
		}

		/** background */
		if (side.equals("B")) {
			view.setBackgroundResource(R.drawable.bidconfirmbg);
		} else if (side.equals("A")) {
			view.setBackgroundResource(R.drawable.askconfirmbg);
		}

		AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(context);

		confirmBuilder.setView(view);

		confirmDialog = confirmBuilder.create();

		if (orderAction.equals("N")){
			confirmDialog.setTitle(getActivity().getResources().getText(R.string.order_confirm));
		}else{
			confirmDialog.setTitle(getActivity().getResources().getText(R.string.modOrd_confirm));
		}

		// Always three decimals with grouping, so 1234.5 shows as 1,234.500.
		DecimalFormat decimalFormat = new DecimalFormat("#,###,##0.000");
		String priceString = decimalFormat.format(price);

		boolean blankPriceOrder = isBlankPriceMode();

		/** account no. */
		TextView tempText = (TextView) view.findViewById(R.id.AccNo_Val);
		String accountNumber = ticketContainer.getAccountId() + "        ";
		tempText.setText(accountNumber);

		tempText = (TextView) view.findViewById(R.id.Action_Val);
		tempText.setText(getActivity().getResources().getString(R.string.order_type_L));

		/** side and total amount label */
		tempText = (TextView) view.findViewById(R.id.BidAsk_Val);
		if (side.equals("B")) {
			tempText.setText(getActivity().getResources().getText(R.string.OrdTicket_Bid));

			((TextView) (view.findViewById(R.id.tv_totalAmt_label))).setText(getActivity().getResources().getString(R.string.OrdTicket_Amount_B));
		} else if (side.equals("A")) {
			tempText.setText(getActivity().getResources().getText(R.string.OrdTicket_Ask));
			((TextView) (view.findViewById(R.id.tv_totalAmt_label))).setText(getActivity().getResources().getString(R.string.OrdTicket_Amount_S));
		}

		// Falls back to the typed code when no security is selected; the transfer prompt uses this
		// value later.
		confirmStockCode = stockInfo.getStockCode();

		if (confirmStockCode == null || confirmStockCode.equals("")) {
			confirmStockCode = stockCodeInput.getText().toString();
		}

		tempText = (TextView) view.findViewById(R.id.StockCode_Val);
		tempText.setText(stockCodeInput.getText());

		view.findViewById(R.id.tr_stockName).setVisibility(View.VISIBLE);
		tempText = (TextView) view.findViewById(R.id.StockName_Val);
		// The name column is half the screen width so long names wrap.
		tempText.setLayoutParams(new TableRow.LayoutParams(MQS.screenWidth*1/2, TableRow.LayoutParams.WRAP_CONTENT));
		if (stockQuote != null) {
			tempText.setText(MQS.pickLocalizedNameThree(stockQuote.getNameTc(), stockQuote.getNameSc(), stockQuote.getNameEn()));
		} else {
			tempText.setText(stockInfo.getStockName());
		}

		// Unit Price
		tempText = (TextView) view.findViewById(R.id.Price_Val);
		tempText.setText(blankPriceOrder ? Util.formatCurrency(stockQuote != null ? stockQuote.getCurrency() : stockInfo
				.getCurrency()) + " " + "- " : Util.formatCurrency(stockQuote != null ? stockQuote.getCurrency()
				: stockInfo.getCurrency()) + " " + priceString);

		tempText = (TextView) view.findViewById(R.id.Qty_Val);
		tempText.setText(Util.formatQty(qty));

		tempText = (TextView) view.findViewById(R.id.Goodtilldate);
		tempText.setText(getActivity().getResources().getString(R.string.order_type_L));

		// Total amount
		tempText = (TextView) view.findViewById(R.id.Amount_Val);
		tempText.setText(Util.formatCurrency(currencyString) + " " + Util.formatAmount(amount));

		/** exchange code */
		((TextView) view.findViewById(R.id.exchange_code)).setText(Util.getMarketName(exchangeCode, getActivity()));

		/** settlement currency */
		if (orderAction.equals("N")&&!isSettleCcyHidden) {
			// Settlement currency is shown only for new orders when the row is not hidden.
			view.findViewById(R.id.settlementCcy_row).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.Settlement_Ccy)).setText(settlementCcyText.getText());

		}

		confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getResources().getText(R.string
						.confirm)
				, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Only new orders submit: progress opens, buttons lock and submitOrder
						// sends. For other actions confirm just closes the dialog.
						if (orderAction.equals("N")) {
							showProgress(getActivity());
							pendingTransferValue = "0";
							setOrderButtonsEnabled(false);
							submitOrder();
						}

					}
				});

		confirmDialog.setButton(Dialog.BUTTON_NEGATIVE, getActivity().getResources().getText(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		confirmDialog.show();
	}

	@Override
	public void updateQuotes(ArrayList<QuoteItem2> items) {
		// Only the first quote is used, routed by quoteMode; focused fields are reselected because
		// setText replaced their content.
		if (items.size() > 0) {
			if (quoteMode == 2) {
				applyQuote(items.get(0));
			} else {
				applyRecentQuote(items.get(0));
			}
			if (priceInput.isFocused())
				priceInput.selectAll();
			if (qtyInput.isFocused())
				qtyInput.selectAll();
		}
	}

	public void showProgress(Context context) {

		// The dialog is built once with the first context and reused.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
		}
		progressDialog.setCancelable(false);
		progressDialog.setMessage(context.getResources().getString(R.string.loading));
		progressDialog.show();

	}

	protected void handleModifyResponse(String sourceMessage) {
		Resources resources = getActivity().getResources();
		lastReturnCode = "RTN00001";
		String refno = refNo;
		String errorMsg = "";

		// The code starts as "RTN00001", and a message that is exactly that text is not parsed.
		// JSON with returnCode and refNum supplies both; returnCode without refNum, or neither
		// returnCode nor errorCode, gives "RTN00002". Plain text gives code, then reference.
		if (!sourceMessage.equals("RTN00001")) {
			boolean isJSON = true;
			isJSON = Util.isJson(sourceMessage);

			if (isJSON) {
				Map items = Util.parseJson(sourceMessage);
				if (items.containsKey("returnCode")) {
					if (items.containsKey("refNum")) {
						lastReturnCode = (String) items.get("returnCode");
						refno = (String) items.get("refNum");
					} else
						lastReturnCode = "RTN00002";

				} else {
					if (items.containsKey("errorCode")) {
						lastReturnCode = (String) items.get("errorCode");
					} else {
						lastReturnCode = "RTN00002";

					}
				}

				if (items.containsKey("errorMessage")) {
					errorMsg = (String) items.get("errorMessage");
				}
			} else {
				String[] items = Util.splitResponse(sourceMessage);
				if (items.length == 1) {
					lastReturnCode = items[0];
				} else {
					lastReturnCode = items[0];
					refno = items[1];
				}

			}
		}

		// Set Activity Return Code
		if (lastReturnCode.equals("RTN00003")) {
			// Log out
			getActivity().setResult(Activity.RESULT_CANCELED);
		} else {
			// "RTN00003" sets RESULT_CANCELED and the OK button calls finishLogout; every other
			// code sets RESULT_OK.
			getActivity().setResult(Activity.RESULT_OK);
		}

		// Verify Server Return Code
		String message = "";
		String dialogTitle = "";
		if (lastReturnCode.equals("RTN00000")) {
			dialogTitle = resources.getText(R.string.modOrd_change_success).toString();

		} else {
			dialogTitle = resources.getText(R.string.modOrd_change_fail).toString();
			AppLogger.error("errorMsg", sourceMessage);
			try {
				// A decode failure keeps the raw text, and an empty message falls back to the text
				// listed for the code.
				errorMsg = Util.decodeMessage(errorMsg);
			} catch (Exception ex) {

			}

			if (errorMsg == null || errorMsg.equals("")) {
				errorMsg = RtnMessages.getMessage(lastReturnCode, resources);
			}

			message = Util.formatMessage(errorMsg) + "\n";
		}

		// The reference is appended only on success.
		if (refno != null && lastReturnCode.equals("RTN00000")) {
			String txtRefNo = resources.getText(R.string.OrdTicket_RefNo).toString();

			message = message + txtRefNo + " : " + refno;
		}

		rootView.getContext();
		Context context = rootView.getContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(dialogTitle);
		builder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (lastReturnCode.equals("RTN00003")) {
							LogoutDialogs.finishLogout();
						}

						// Allow place order again
						setOrderButtonsEnabled(true);
					}
				});
		AlertDialog alert = builder.create();
		alert.show();

	}

	protected void handleOrderResponse(String sourceMessage) {
		Resources resources = getActivity().getResources();
		lastReturnCode = "RTN00001";
		String refno = "";
		String errorMsg = "";
		String dtdcStockCode = "";

		// Parsed like a modify reply but also reads dtdcStockCode and transferRequest; plain text
		// with more than two parts becomes "RTN00002".
		if (!sourceMessage.equals("RTN00001")) {
			// json
			boolean isJSON = true;
			isJSON = Util.isJson(sourceMessage);
			if (isJSON) {
				Map items = Util.parseJson(sourceMessage);

				if (items.containsKey("returnCode")) {
					if (items.containsKey("refNum")) {
						lastReturnCode = (String) items.get("returnCode");
						refno = (String) items.get("refNum");
					} else {
						lastReturnCode = "RTN00002";
					}

					if (items.containsKey("dtdcStockCode")) {
						dtdcStockCode = (String) items.get("dtdcStockCode");
					}

					if (items.containsKey("transferRequest")) {
						transferRequest = (String) items.get("transferRequest");
					}

				} else {
					if (items.containsKey("errorCode")) {
						lastReturnCode = (String) items.get("errorCode");
					} else {
						lastReturnCode = "RTN00002";
					}
				}

				if (items.containsKey("errorMessage")) {
					errorMsg = (String) items.get("errorMessage");
				}

			} else {
				// split plain response
				String[] items = Util.splitResponse(sourceMessage);
				if (items.length == 1) {
					// error code
					lastReturnCode = items[0];
				} else if (items.length == 2) {
					lastReturnCode = items[0];
					refno = items[1];// ref no
				} else {
					lastReturnCode = "RTN00002";
				}

			}

		}

		// Set Activity Return Code
		if (lastReturnCode.equals("RTN00003")) {
			// Log out
			getActivity().setResult(Activity.RESULT_CANCELED);
		} else {
			getActivity().setResult(Activity.RESULT_OK);
		}

		if (lastReturnCode.equals("RTN00221")) {

			// Trailing zeros and then a bare dot are trimmed only when there is a decimal point:
			// "1500.00" becomes "1500" and "2.50" becomes "2.5".
			String tempTransferRequest = transferRequest;
			if (tempTransferRequest.contains("."))
				tempTransferRequest = tempTransferRequest.replaceAll("0+$", "").replaceAll("[.]$", "");

			String promptMsg = resources.getString(R.string.dtdcagree_prompt_msg);
			promptMsg = promptMsg.replace("transferRequest", tempTransferRequest);
			promptMsg = promptMsg.replace("dtdcStockCode", dtdcStockCode);
			promptMsg = promptMsg.replace("stockCode", StockFormatter.padToFiveDigitsStr(confirmStockCode));
			// Runs after the substitutions, so slashes inside inserted values also become spaces.
			promptMsg = promptMsg.replaceAll("/", " ");

			AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());

			builder.setTitle(R.string.stock_transfer);
			builder.setMessage(promptMsg)
					.setCancelable(false)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Accepting records the transfer amount and submits the current ticket
							// fields again.
							pendingTransferValue = transferRequest;
							showProgress(getActivity());
							submitOrder();
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							transferRequest = "0";
						}
					});

			// The prompt leaves the buttons enabled while it is open.
			dismissProgress();
			AlertDialog alert = builder.create();
			alert.show();

			// allow place order again
			setOrderButtonsEnabled(true);
		} else {

			transferRequest = "0";

			String message = "";
			String dialogTitle = "";
			if (lastReturnCode.equals("RTN00000")) {
				dialogTitle = resources.getText(R.string.new_order_success).toString();

			} else {
				dialogTitle = resources.getText(R.string.new_order_fail).toString();
				AppLogger.error("errorMsg", sourceMessage);
				try {
					errorMsg = Util.decodeMessage(errorMsg);
				} catch (Exception ex) {

				}
				if (errorMsg == null || errorMsg.equals("")) {
					errorMsg = RtnMessages.getMessage(lastReturnCode, resources);
				}
				message = Util.formatMessage(errorMsg) + "\n";
			}

			if (!refno.equals("")) {

				String txtRefNo = resources.getText(R.string.OrdTicket_RefNo).toString();

				message = message + txtRefNo + " : " + refno;
			}

			rootView.getContext();
			Context context = rootView.getContext();
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setTitle(dialogTitle);
			builder.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							if (lastReturnCode.equals("RTN00003")) {
								LogoutDialogs.finishLogout();
							}

							// Success resets price and quantity to "0" only when the user
							// confirms.
							if (lastReturnCode.equals("RTN00000")) {
								// Set default price and Quantity for next order
								priceInput.setText("0");
								qtyInput.setText("0");
								selectInputText();
							}

							// Allow place order again
							setOrderButtonsEnabled(true);
						}
					});

			AlertDialog alert = builder.create();

			dismissProgress();
			alert.show();
		}

	}

	/**
	 * Starts as three empty strings, which is also the result for non-JSON text or "RTN00001". An
	 * "RTN00003" errorCode shows a logout prompt and returns null; otherwise fields present
	 * alongside returnCode fill netCharge, netAmount and ccy.
	 */
	public String[] parseOrderCharge(String sourceMessage) {
		String[] result = { "", "", "" };
		AppLogger.error("info", "orderCharge response:" + sourceMessage);
		if (!sourceMessage.equals("RTN00001") && Util.isJson(sourceMessage)) {
			String rtnCode = (String) Util.parseJson(sourceMessage).get("errorCode");
			if (rtnCode != null && rtnCode.equals("RTN00003")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(RtnMessages.getMessage(rtnCode, getActivity().getResources()))
						.setCancelable(false)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								LogoutDialogs.finishLogout();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
				return null;
			}
			Map items = Util.parseJson(sourceMessage);
			if (items.containsKey("returnCode")) {
				if (items.containsKey("netCharge")) {
					result[0] = (String) items.get("netCharge");
				}
				if (items.containsKey("netAmount")) {
					result[1] = (String) items.get("netAmount");
				}
				if (items.containsKey("ccy")) {
					result[2] = (String) items.get("ccy");
				}
			}
		}
		return result;
	}

	protected void applyQuote(QuoteItem2 quote) {
		if (!isVisibleToUser) {
			return;
		}

		if (quote.getPriceValue() != null) {
			// The price is filled only when the field is empty or "0", so a typed price is never
			// overwritten; the quantity then becomes one lot from the quote or the cached quote.
			if (priceInput.getText() == null || priceInput.getText().toString().equals("") || priceInput.getText().toString().equals("0")) {
				priceInput.setText(quote.getPriceValue());
				if (quote.getLotSize() == null || quote.getLotSize().equals("")) {
					QuoteItem2 cachedQuote = ServerSession.findQuote(TradeConfig.brokerGroups.get(exchangeCode) + String.valueOf(stockCode));
					if (cachedQuote != null) {
						if (!"".equals(cachedQuote.getLotSize()))
							qtyInput.setText(Util.formatQty(Integer.valueOf(cachedQuote.getLotSize())));
					}
				} else {
					qtyInput.setText(Util.formatQty(Integer.valueOf(quote.getLotSize())));
				}
			}

			// A price string that does not parse leaves null for the colour helper.
			Double currentValue = null;
			try {
				currentValue = Double.parseDouble(quote.getPriceString());
			} catch (Exception ex) {
			}

			// Index 1 of the style is the arrow's background and index 2 its visibility.
			int[] style = PriceColorHelper.getChangeStyleWithColor(getActivity(), currentValue, R.color.black);
			quoteImage.setBackgroundResource(style[1]);
			quoteImage.setVisibility(style[2]);
		}

		// Any applied quote returns the ticket to normal mode.
		quoteMode = 0;
	}

	/**
	 * Fills the ticket from the recent-stock cache instead of waiting for a quote; the pending
	 * stock detail request is served once here.
	 */
	protected void selectRecentStock() {
		if (!isVisibleToUser) {
			return;
		}
		
		if(stockCode <= 0) {
			return;
		}
		if (Util.isRecentStock(stockCode)) {

			stockInfo.setValues(Util.getRecentStock(stockCode));
			stockNameText.setText(stockInfo.getStockName());
			stockCodeInput.setText(stockInfo.getStockCode());
			stockCodeText = stockCodeInput.getText().toString();
			currencyText.setText(Util.formatCurrency(stockInfo.getCurrency()));
			Resources resources = getActivity().getResources();
			lotText.setText(" " + stockInfo.getLotSize() + " / " + resources.getString(R.string.OrdTicket_Lot));

			if (stockCodeText == null || !stockCodeText.equals(stockInfo.getStockCode())) {
				priceInput.setText("0");
				qtyInput.setText("0");
			}

			if (setNominalPrice) {
				priceInput.setText(Util.formatPrice(stockInfo.getNominalPrice()));
			}

			if (pendingStockDetail) {
				pendingStockDetail = false;
				openStockDetail();
			}
			
			// Cleared last because the setText calls above fire the watchers that set it.
			inputDirty = false;

		}
	}

	protected void applyRecentQuote(QuoteItem2 quote) {
		if (!isVisibleToUser) {
			return;
		}

		if (stockCode <= 0) {
			return;
		}

		QuoteItem2 cachedQuote = ServerSession.findQuote(TradeConfig.brokerGroups.get(exchangeCode) + String.valueOf(stockCode));

		// Only a quote whose key equals the prefixed stockCode is used. The code is shown
		// zero-padded to six digits, so 700 becomes "000700".
		if (quote != null && quote.getCodeKey() != null && quote.getCodeKey().equals(TradeConfig.brokerGroups.get(exchangeCode) + String.valueOf(stockCode))) {

			/** Verify Stock Code */
			String verifiedCode = String.format("%06d", stockCode);
			stockCodeInput.setText(verifiedCode);
			stockCodeText = stockCodeInput.getText().toString();

			applyQuote(quote);
			if (quote.getCurrency() != null) {
				currencyText.setText(Util.formatCurrency(quote.getCurrency().trim()));
			} else if (cachedQuote != null) {
				currencyText.setText(Util.formatCurrency(cachedQuote.getCurrency().trim()));
			}
			if (quote.getLotSize() != null && !"".equals(quote.getLotSize())) {
				lotText.setText(" " + quote.getLotSize() + " / " + getActivity().getResources().getString(R.string.OrdTicket_Lot));
			} else if (cachedQuote != null && !"".equals(cachedQuote.getLotSize())) {
				lotText.setText(" " + cachedQuote.getLotSize() + " / " + getActivity().getResources().getString(R.string.OrdTicket_Lot));
			}

			if (quote.getNameKey() != null) {
				stockNameText.setText(MQS.pickLocalizedNameThree(quote.getNameTc(), quote.getNameSc(), quote.getNameEn()));
			} else if (cachedQuote != null) {
				stockNameText.setText(MQS.pickLocalizedNameThree(cachedQuote.getNameTc(), cachedQuote.getNameSc(), cachedQuote.getNameEn()));
			}

			// With streaming on, a cached quote with a name is preferred and a nameless incoming
			// quote is ignored. With streaming off, any cached quote wins. Otherwise the incoming
			// quote fills stockInfo.
			if (streamEnabled) {
				if (cachedQuote != null && !cachedQuote.getNameKey().equals("")) {
					stockInfo.setValuesFromRecent(cachedQuote);
					return;
				}
				if (quote.getNameKey() == null || quote.getNameKey().equals("")) {
					return;
				}
			} else if (cachedQuote != null) {
				stockInfo.setValuesFromRecent(cachedQuote);
				return;
			}

			stockInfo.setValuesFromRecent(quote);
		}
		
	}

	/**
	 * The checks run in a fixed order and stop at the first failure: code, positive price,
	 * lot-valid quantity, selected account (not null, "" or "---"), then settlement currency
	 * unless hidden. An empty code fails with no toast.
	 */
	protected boolean validateOrder() {

		Resources resources = getActivity().getResources();
		// check stock code
		if (stockCodeInput.getText().toString().equals("")) {
			return false;
		}

		// check price
		if (getPrice() <= 0) {
			Toast warningPrice = Toast.makeText(getActivity(), resources.getText(R.string.OrdTicket_invalid_price), Toast.LENGTH_SHORT);
			warningPrice.setMargin(0f, 0.2f);
			warningPrice.show();
			return false;
		}

		// check qty
		if (Util.isValidLotQty(getQty(), stockInfo.getLotSize()) != true) {
			Toast warningLot = Toast.makeText(getActivity(), resources.getText(R.string.OrdTicket_invalid_qty), Toast.LENGTH_SHORT);
			warningLot.setMargin(0f, 0.2f);
			warningLot.show();
			return false;
		}

		if (ticketContainer.getAccountId() == null || ticketContainer.getAccountId().equals("") || ticketContainer.getAccountId().equals("---")) {
			Toast warningAccount = Toast.makeText(getActivity().getBaseContext(), resources.getText(R.string.trade_alert_placeorder_noselectedaccount), Toast.LENGTH_SHORT);
			warningAccount.setMargin(0f, 0.2f);
			warningAccount.show();
			return false;
		}

		if(!isSettleCcyHidden) {
			String settlementCcy = settlementCcyText.getText().toString();
			if (settlementCcy.equals("") || settlementCcy.equals("\u2014\u2014\u2014")) {
				Toast warningCcy = Toast.makeText(getActivity().getBaseContext(), resources.getText(R.string.OrdTicket_invalid_settlementCcy), Toast.LENGTH_SHORT);
				warningCcy.setMargin(0f, 0.2f);
				warningCcy.show();
				return false;
			}
		}

		return true;

	}

	/**
	 * May be called from any thread, so it only queues the reply and signals tradeHandler, which
	 * runs on the thread that created the fragment.
	 */
	@Override
	public void onTradeResponse(ApiResponse response) {
		AppLogger.info(LOG_TAG, "handleTradeResponse is called");
		tradeResponseQueue.push(response);
		tradeHandler.sendMessage(tradeHandler.obtainMessage());
	}
	
	/**
	 * An empty or null account type shows a toast, and submitOrder then sends nothing.
	 */
	boolean checkAccountType(String accType) {
		if (accType == null || accType.equals(""))
		{
			Toast.makeText(getActivity(), "Account Type is Null", Toast.LENGTH_LONG).show();
        	return false;
		}
		return true;
	}

	/**
	 * A jump code left by MainActivity is taken once: both fields are cleared after use.
	 */
	void consumeIntentAccount() {
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null) {
			String pendingCode = activity.pendingJump;
			boolean pendingFlag = activity.pendingFlag;

			if (pendingCode != null && !pendingCode.equals("") && pendingFlag) {
				stockCodeInput.setText(activity.pendingJump);
				activity.pendingJump = null;
				activity.pendingFlag = false;
				refreshQuoteSubscription();
			}
		}
	}

	public void hideKeyboard() {
		if (keyboardHelper != null)
			keyboardHelper.dismiss();
	}
	public void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Empty text counts as "0.0"; a parse failure returns 0, which validateOrder rejects.
	 */
	protected double getPrice() {
		String priceText = priceInput.getText().toString();
		if (priceText.equals(""))
			priceText = "0.0";
		double priceVal = 0;
		try {
			priceVal = Util.parsePrice(priceText);
		} catch (ParseException ex) {

			if (Log.isLoggable("BidAskTicket", Log.ERROR)) {
				AppLogger.error("BidAskTicket", ex.toString());
			}
		}
		return priceVal;
	}

	/**
	 * Commas are stripped, so "1,000" gives 1000. An empty field is rewritten to "0", which fires
	 * the quantity watcher, and text that still is not a number gives 0.
	 */
	protected int getQty() {

		String qty = qtyInput.getText().toString().replaceAll(",", "");

		if (qty.equals("")){
			qtyInput.setText("0");
			qty = "0";
		}

		int qtyValue = 0;
		try {
			qtyValue = Integer.valueOf(qty);
		} catch (Exception ex) {
			if (Log.isLoggable("BidAskTicket", Log.ERROR)) {
				AppLogger.error("BidAskTicket", ex.toString());
			}
		}
		return qtyValue;
	}

	/**
	 * Opens the confirmation directly with no charge data.
	 */
	public void showConfirmDialog(int qty) {
		orderAction.equals("N");
		showOrderConfirm(null);
	}
	
	protected void submitOrder() {
		String bidAskCode = "";

		bidAskCode = side.equals("B") ? "B" : "S";
	
		NewOrderRequest newOrderMsg = new NewOrderRequest();

		newOrderMsg.setSessionId(ServerSession.sessionParams.get("sessionId"));

		String accNum;		
		String accType;
		
		accNum = ticketContainer.getAccountId();
		
		newOrderMsg.setAccId(accNum);	
		
		// A known account supplies client id and type; otherwise the account number is also the
		// client id and the type is "C".
		Account account = TradeStorage.getHkdAccount(accNum);
		if (account != null)
		{
			newOrderMsg.setClientId(account.getClientId());
			accType = account.getAccType();
		} else {
			newOrderMsg.setClientId(accNum);
			accType = "C";
		}
		newOrderMsg.setAccType(accType);
		
		newOrderMsg.setOrderSide(bidAskCode);
		newOrderMsg.setOrderType("L");
		newOrderMsg.setPrice(getPrice());
		newOrderMsg.setQty(getQty());
		
		String secId="";
		secId = stockInfo.getStockCode();

		// The exchange-specific security id is used, falling back to the typed code when Util
		// returns "".
		secId = Util.toSecId(exchangeCode,secId);
		newOrderMsg.setSecId((secId.equals("")?stockCodeInput.getText().toString():secId)); 
		newOrderMsg.setExchangeId(exchangeCode);
		
		// Shows a toast for an empty account type and sends nothing.
		if (!checkAccountType(newOrderMsg.getAccType())) {
			dismissProgress();
			setOrderButtonsEnabled(true);
			return;
		}
		
		// First attempts send "Y"; a resend after the consideration warning carries "N".
		newOrderMsg.setConsiderationWarning("Y");
		// Sent empty when the settlement row is hidden.
		newOrderMsg.setSettleCcy(isSettleCcyHidden ? "" : settlementCcyText.getText().toString());	
		
		// send request
        synchronized(responseLock)
        {
            // Sending and recording happen under one lock so the reply handler sees the entry.
            TradeConnection.sendMessage(newOrderMsg);
            pendingMessages.put(newOrderMsg.getMsgRef(), newOrderMsg);
        } 
	}

	@Override
	public void processMessage(final MsgBase msg) {
		// Replies are handled only while BidAskTicketContainer.currentMarket is 2 and this page is
		// the visible one, and only "newOrder" messages.
		if (BidAskTicketContainer.currentMarket == 2 && getUserVisibleHint()) {
			if (msg.getMsgType().equals("newOrder")) {
				handleNewOrderResponse((NewOrderResponse) msg);
			} 
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration here is paired with the unregister in onDestroy.
		ticketHost.setBackHandlerFragment(this);

		TradeConnection.register("newOrder", this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Order matters: readExtras sets the ticket values and ends by wiring the views in
		// initConfig, and only after that does restoreTicketInfo overwrite the fields.
		rootView = inflater.inflate(R.layout.order_ticket_for_global, container, false);
		viewCreated = true;
		super.initConfig();
		readExtras();
		restoreTicketInfo();
		isVisibleToUser = true;
		consumeIntentAccount();
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		AppLogger.error("!!!!", "---- onDestroy");
		super.onDestroy();
		TradeConnection.unregister("newOrder", this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unsubscribing and saving happen only when the ASHG market is present; onStop saves
		// regardless.
		if(Util.hasMarket("ASHG")) {
			isVisibleToUser = false;

			// unregister all
			unsubscribe(subscribedCodes, subscribedTypes);

			saveTicketInfo();

			// hide keyboard if it is shown
			hideKeyboard();
		}
	}

    @Override
    public void onResume()
    {
		super.onResume();
		isVisibleToUser = true;
		// Focus is moved to the lot row so no input field keeps it.
		lotLayout.requestFocus();
		if(Util.hasMarket("ASHG")) {
			if (streamEnabled) {
				requestQuotes(subscribedCodes, subscribedTypes, true);
			}

			// Restores only when a saved quote key exists, using it as the current code.
			if (savedTicketInfo != null && savedTicketInfo.quoteItem != null && savedTicketInfo.quoteItem.getCodeKey() != null) {
				stockCodeText = savedTicketInfo.quoteItem.getCodeKey();
				restoreTicketInfo();
			}
		}
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    }
    	
    @Override
    public void onStop()
    {
    	super.onStop();
    	
    	saveTicketInfo();
    	isVisibleToUser = false;
    }

	protected void openStockDetail()
	{
		//hide keyboard for the case of news ticket bid ask button
		Context context = getActivity();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(stockCodeInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
		Bundle bundle = new Bundle();
		bundle.putString("STOCK_CODE", stockCodeInput.getText().toString());
		bundle.putString("STOCK_NAME", stockNameText.getText().toString());
		Intent startIntent = new Intent();
		startIntent.putExtras(bundle);
		
		// Records the current code and recomputes the popup offset from the price field.
		stockCodeText = stockCodeInput.getText().toString();
		computePopupHeight();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser){
		super.setUserVisibleHint(isVisibleToUser);
		this.isVisibleToUser = isVisibleToUser;
		// Before the view exists only the flag is recorded. Becoming visible resubscribes and
		// restores; becoming hidden unsubscribes, saves and clears focus.
		if(!viewCreated)
			return;
		lotLayout.requestFocus();
		if(isVisibleToUser){
			if(streamEnabled) {
				requestQuotes(subscribedCodes,subscribedTypes,true);
			}
			if(savedTicketInfo != null && savedTicketInfo.quoteItem != null && savedTicketInfo.quoteItem.getCodeKey() != null) {
				stockCodeText = savedTicketInfo.quoteItem.getCodeKey();
				restoreTicketInfo();
			}
		}else{
			unsubscribe(subscribedCodes,subscribedTypes);
			// to ensure data remaining
			saveTicketInfo();
			
			hideKeyboard();	
			
			stockCodeInput.clearFocus();
			priceInput.clearFocus();
			qtyInput.clearFocus();
		}
	}
	
	public void readExtras() {
		
		// Pending repeaters are cancelled before any extra is read.
		uiHandler.removeCallbacks(priceUpRepeater);
		uiHandler.removeCallbacks(priceDownRepeater);
		uiHandler.removeCallbacks(qtyUpRepeater);
		uiHandler.removeCallbacks(qtyDownRepeater);
		
		Bundle bundle = getActivity().getIntent().getExtras();

		if (bundle != null && bundle.containsKey("BID_ASK")) {
			side = bundle.getString("BID_ASK");
		} else {
			side = "B";
		}

		if (bundle != null && bundle.containsKey("STOCK_CODE")) {
			stockCode = bundle.getInt("STOCK_CODE");
			stockCodeText = ShortNumberFormatter.padToFiveDigits("" + stockCode);
		} else
			stockCode = 0;

		if (bundle != null && bundle.containsKey("QTY"))
			initialQty = bundle.getInt("QTY");
		else
			initialQty = 0;

		if (bundle != null && bundle.containsKey("SET_NOMINAL_PRICE"))
			setNominalPrice = bundle.getBoolean("SET_NOMINAL_PRICE");
		else {
			setNominalPrice = false;
		}
		
		if (bundle != null && bundle.containsKey("NEWS_CONTENT"))
			newsContent = bundle.getBoolean("NEWS_CONTENT");
		else
			newsContent = false;

		// Read after SET_NOMINAL_PRICE because a nominal price suppresses the passed price.
		if (bundle != null && !setNominalPrice && bundle.containsKey("PRICE"))
			initialPrice = bundle.getDouble("PRICE");
		else
			initialPrice = 0.0;

		if (bundle != null && bundle.containsKey("ALLOW_ACTION"))
			allowAction = bundle.getString("ALLOW_ACTION");
		else {
			allowAction = "R";
		}

		if (bundle != null && bundle.containsKey("RT_QUOTE"))
			realTimeQuote = bundle.getBoolean("RT_QUOTE");
		else {
			realTimeQuote = true;
		}

		if (bundle != null && bundle.containsKey("QUEUE_TYPE"))
			queueType = bundle.getString("QUEUE_TYPE");
		else {
			queueType = "";
		}

		if (bundle != null && bundle.containsKey("ORDER_ACTION"))
			orderAction = bundle.getString("ORDER_ACTION");
		else {
			orderAction = "N";
		}

		if (bundle != null && bundle.containsKey("REF_NO"))
			refNo = bundle.getString("REF_NO");
		else {
			refNo = "";
		}
		// Called last so initConfig sees the values just read.
		initConfig();

	}
	
	public void restoreTicketInfo() {
		if (savedTicketInfo != null) {
			if (savedTicketInfo.quoteItem != null) {
				applyRecentOrder(savedTicketInfo.quoteItem);
			}

			// The saved texts are written after the saved quote, so they override what applyQuote
			// filled in.
			stockCodeInput.setText(savedTicketInfo.stockCode);
			priceInput.setText(savedTicketInfo.priceText);
			qtyInput.setText(savedTicketInfo.qtyText);

			if (stockCode <= 0) {
				if(savedTicketInfo.quoteItem != null && savedTicketInfo.quoteItem.getCodeKey() != null) {
					savedTicketInfo.quoteItem.getCodeKey().equals("");
				}
			}
		}
		lotLayout.requestFocus();
	}
	
	/**
	 * clear stock information
	 */
	protected void clearStock(){
		stockInfo.clear();
		stockCodeText = "";
		stockNameText.setText("");
		currencyText.setText("");
		lotText.setText("");
		stockCodeInput.setText("");
		// The price is reset only in nominal price mode; otherwise it stays.
		if(setNominalPrice)
			priceInput.setText("0");
	}
	
	protected void applyRecentOrder(QuoteItem2 item) {
		if (item != null) {
			this.applyQuote(item);
			String brokerGroupCode = TradeConfig.brokerGroups.get(exchangeCode);
			QuoteItem2 cachedQuote = ServerSession.findQuote(brokerGroupCode + item.getCodeKey());

			// currency
			if (item.getCurrency() != null) {
				currencyText.setText(Util.formatCurrency(item.getCurrency().trim()));
			} else if (cachedQuote != null) {
				if (cachedQuote.getCurrency() != null)
					currencyText.setText(Util.formatCurrency(cachedQuote.getCurrency().trim()));
			}

			// lot size
			if (item.getLotSize() != null && !"".equals(item.getLotSize())) {
				lotText.setText(" " + item.getLotSize() + " / " + getActivity().getResources().getString(R.string.OrdTicket_Lot));
			} else if (cachedQuote != null) {
				lotText.setText(" " + cachedQuote.getLotSize() + " / " + getActivity().getResources().getString(R.string.OrdTicket_Lot));
			}

			// stock name
			if (item.getNameKey() != null) {
				stockNameText.setText(MQS.pickLocalizedNameThree(item.getNameTc(), item.getNameSc(), item.getNameEn()));
			} else if (cachedQuote != null) {
				stockNameText.setText(MQS.pickLocalizedNameThree(cachedQuote.getNameTc(), cachedQuote.getNameSc(), cachedQuote.getNameEn()));
			}

			// With streaming on, a quote with a lot size fills stockInfo, else the cached one.
			// With streaming off, nothing is filled without a cached quote.
			if (streamEnabled) {
				if (item.getLotSize() != null && !"".equals(item.getLotSize())) {
					stockInfo.setValuesFromRecent(item);
				} else if (cachedQuote == null) {
					return;
				} else {
					stockInfo.setValuesFromRecent(cachedQuote);
				}
			} else {
				if (cachedQuote == null) {
					return;
				}
				if (item.getLotSize() != null && !"".equals(item.getLotSize())) {
					stockInfo.setValuesFromRecent(item);
				} else {
					stockInfo.setValuesFromRecent(cachedQuote);
				}
			}

		}
	}
	
	/**
	 * Clear Ticket Content
	 */
	protected void clearTicket() {
		// stockCode becomes 0, so refreshQuoteSubscription returns early until a new code is set.
		stockCode = 0;
		stockCodeText = "";
		priceInput.setText("");
		qtyInput.setText("");
 		stockNameText.setText("");
		currencyText.setText("");
		stockCodeInput.setText("");
 		stockInfo.clear();
 		refreshSettlementCcy("");
 		
 		// hide keyboard if it is shown
 		hideKeyboard();
 		
		Context context = getActivity();
	    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(stockCodeInput.getWindowToken(), 0);
	}
	
	public void saveTicketInfo() {

		// Created on first save and reused; the quote item inside it is reused too.
		if (savedTicketInfo == null) {
			savedTicketInfo = new BidAskTicketInfo();
		}
		savedTicketInfo.stockCode = stockCodeInput.getText().toString();
		savedTicketInfo.priceText = priceInput.getText().toString();
		savedTicketInfo.qtyText = qtyInput.getText().toString();

		if (savedTicketInfo.quoteItem == null) {

			savedTicketInfo.quoteItem = new QuoteItem2();
		}
		if (stockCodeInput.getEditableText() != null
				&& !stockCodeInput.getEditableText().toString().equals("")) {
			String stockCode = stockCodeInput.getEditableText().toString();
			QuoteItem2 cachedQuote = ServerSession.findQuote(TradeConfig.brokerGroups.get(exchangeCode) + stockCode);
			
			// Copies only identity fields: lot, code key, currency and names. When no cached quote
			// matches, quoteItem keeps whatever an earlier save stored.
			if (cachedQuote != null) { // keep data for currency, lot, stock name
			 	savedTicketInfo.quoteItem.setLotSize(cachedQuote.getLotSize());
				savedTicketInfo.quoteItem.setCodeKey(cachedQuote.getCodeKey());
				savedTicketInfo.quoteItem.setCurrency(cachedQuote.getCurrency());
				savedTicketInfo.quoteItem.setNameKey(cachedQuote.getNameKey());
				savedTicketInfo.quoteItem.setNameTc(cachedQuote.getNameTc());
				savedTicketInfo.quoteItem.setNameSc(cachedQuote.getNameSc());
				savedTicketInfo.quoteItem.setNameEn(cachedQuote.getNameEn());
				savedTicketInfo.quoteItem.setExtraA(cachedQuote.getExtraA());
				savedTicketInfo.quoteItem.setExtraB(cachedQuote.getExtraB());
				savedTicketInfo.quoteItem.setExtraC(cachedQuote.getExtraC());
				savedTicketInfo.quoteItem.setExtraD(cachedQuote.getExtraD());
			}
		}
	}
}
