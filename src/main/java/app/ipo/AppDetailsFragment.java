/*
 * Shows the details of one IPO application and lets the user cancel it while it is pending.
 * onCreateView reads the arguments bundle; when it carries an "appStruct", that struct becomes
 * requestStruct, and uiHandler message 1 binds it to the views and swaps the loading layout for
 * the scroll view. Cancelling goes through a confirmation dialog that sends a CancelIPORequest
 * over TradeConnection. The "cancelIPOReq" reply arrives in processMessage, is stored in
 * returnCode and returnMsg, and message 2 shows the result dialog. Replies from ApiMessageThread
 * reach onResponse, which routes each one by comparing its response code with the stored request
 * ids.
 */
package app.ipo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talrotia.android.ipo.IPOMainFM;
import com.telvezo.nstd.msg.CancelIPORequest;
import com.telvezo.nstd.msg.CancelIPOResponse;
import com.telvezo.nstd.msg.IPOReqDetailRequest;
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.struct.EIPOStatusStruct;
import com.telvezo.struct.IPORequestQueryStruct;
import com.telvezo.struct.IPOStockStruct;
import com.telvezo.util.Util;

import java.util.List;
import java.util.Map;

import app.fragment.BaseFragment;
import quote.QuoteItem;
import app.server.ServerSession;
import app.trade.ReturnCodeMessages;
import app.trade.TradeConnection;
import app.request.ApiMessageThread;
import app.request.ApiResponse;
import app.request.QuoteListener;
import app.quote4.AppLogger;

public class AppDetailsFragment extends BaseFragment implements QuoteListener {

	static IPOStockStruct emptyStruct = new IPOStockStruct();
	View rootView;
	IPOMainFM mainFragment;

	TextView stockCodeView, stockNameView, quantityView, appAmtView, allottedShareView, refundAmtView, handlingFeeView, statusView, remarkView, isMarginView, marginRatioView, depositAmtView, loanAmtView, intRateView, clientIntDayView, clientIntAmtView, totalPaymentView;

	LinearLayout loadingLayout;
	LinearLayout allottedShareLayout, refundAmtLayout;
	ScrollView mainScrollView;
	Button unsubscribeButton;
	Resources resources;

	/**
	 * appDetailsReqId and ipoIds come from the arguments bundle in onCreateView. sessionId is read
	 * from ServerSession in initViews and set on each outgoing request.
	 */
	String appDetailsReqId, ipoIds, sessionId;

	/**
	 * ApiMessageThread request ids, where -1 means nothing is outstanding. onResponse only handles
	 * a reply whose code equals one of these ids and is greater than zero.
	 */
	int intDayRequestId = -1, intAmtRequestId = -1, statusRequestId = -1;

	ProgressDialog progressDialog;
	/**
	 * Filled from the cancel reply before message 2 is posted, so showCancelResult can read them
	 * on the handler's thread.
	 */
	String returnMsg, returnCode;

	/**
	 * Stores the parent and makes the new fragment the parent's current fragment, which
	 * processMessage checks before it handles any trade reply.
	 */
	public static AppDetailsFragment newInstance(IPOMainFM mainFragment) {
		AppDetailsFragment fragment = new AppDetailsFragment();
		fragment.mainFragment = mainFragment;
		mainFragment.setCurrentFragment(fragment);
		return fragment;
	}

	/**
	 * The application being shown. onCreateView replaces it with the "appStruct" argument, and
	 * onRequestQueried and onIposQueried fill parts of it.
	 */
	IPORequestQueryStruct requestStruct = new IPORequestQueryStruct();
	// 1: show the request details, 2: show the cancel result
	Handler uiHandler = new Handler() {
		// A Handler built without arguments binds to the looper of the thread that creates the
		// fragment, so reply callbacks from other threads post here before they touch views.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				bindDetails(requestStruct);
				// The views are swapped only after binding, so the scroll view never appears with
				// unfilled fields.
				loadingLayout.setVisibility(View.GONE);
				mainScrollView.setVisibility(View.VISIBLE);
				break;
			case 2:
				showCancelResult(returnCode);
				break;
			}

		};
	};

	/**
	 * Shows the loading layout, sends an IPOReqDetailRequest for appDetailsReqId with the current
	 * session, and marks requestPending. The loading layout stays visible until a reply leads to
	 * message 1.
	 */
	private void requestDetails() {
		loadingLayout.setVisibility(View.VISIBLE);
		mainScrollView.setVisibility(View.GONE);
		IPOReqDetailRequest requestIPOReqDetails = new IPOReqDetailRequest();
		requestIPOReqDetails.setReqIds(appDetailsReqId);
		requestIPOReqDetails.setSessionId(sessionId);
		TradeConnection.sendMessage(requestIPOReqDetails);
		requestPending = true;
	}

	/**
	 * "0" is the success code: the OK button then hides this fragment through mainFragment. Any
	 * other code, null included, shows the failure title with a message that ReturnCodeMessages
	 * resolves from the code and returnMsg. The progress dialog from showLoading is dismissed
	 * before the result appears.
	 */
	private void showCancelResult(String msg) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
		dialog.setCancelable(false);
		if ("0".equals(msg)) {
			dialog.setTitle(resources.getString(R.string.eipoalert_title_unsubsuccess)).setMessage(resources.getString(R.string.eipoalert_message_unsubscribed)).setPositiveButton(resources.getString(R.string.eipoalert_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mainFragment.hideFragment();
				}
			});
		} else {
			dialog.setTitle(getResources().getString(R.string.eipoalert_title_fail)).setMessage(ReturnCodeMessages.getNoTradeMessage(msg, resources, returnMsg)).setPositiveButton(getResources().getString(R.string.eipoalert_ok), null);
		}
		dismissLoading();
		dialog.create().show();
	}

	/**
	 * Fills every view from the struct. The status code picks the colour and text through
	 * EIPOStatusStruct. The cancel button shows only for status "P" with allowCancel "Y", and the
	 * allotted and refund rows show only for status "L".
	 */
	private void bindDetails(IPORequestQueryStruct struct) {
		stockCodeView.setText(struct.getSecId());
		stockNameView.setText(struct.getStockName());
		quantityView.setText(Util.formatQuantity(struct.getAppQty()));
		appAmtView.setText((struct.getCurrency() + " " + Util.formatAmount(struct.getAppAmt())));
		allottedShareView.setText(Util.formatQuantity(struct.getAllottedQty()));
		refundAmtView.setText((struct.getCurrency() + " " + Util.formatAmount(struct.getRefundAmt())));
		handlingFeeView.setText(struct.getHandlingFeeCcy() + " " + Util.formatAmount(struct.getHandlingFee()));
		EIPOStatusStruct eIPOstatus = EIPOStatusStruct.getEIPOStatusStruct(getActivity(), struct.getStatus());
		statusView.setTextColor(resources.getColor(eIPOstatus.getePIOColorResource()));
		statusView.setText(resources.getString(eIPOstatus.getePIOStringResource()));
		String remarkText = "---";
		// Only rejected applications get a remark. The reason is trimmed only to test for blank
		// text; the untrimmed reason is what gets resolved.
		if (struct.getStatus().equals("R")) {
			if (!struct.getRejectReason().trim().equals(""))
				remarkText = ReturnCodeMessages.getNoTradeMessage(struct.getRejectReason(), resources, "");
		}
		remarkView.setText(remarkText);

		String isMarginString = "";
		// Margin total is deposit plus interest, plus the handling fee only when it is billed in
		// the application currency. For example, fee 50, deposit 1,000 and interest 20 give 1,070;
		// with the fee in another currency the total is 1,020.
		Double totalAmt = 0d + (struct.getCurrency().equals(struct.getHandlingFeeCcy()) ? struct.getHandlingFee() : 0d) + struct.getDepositAmt() + struct.getIntAmt();
		if ("M".equalsIgnoreCase(struct.getReqType())) {
			isMarginString = resources.getString(R.string.eipoapplications_ismargin_yes);
			marginRatioView.setText(Util.formatRate(struct.getMarginRate()));
			depositAmtView.setText(struct.getCurrency() + " " + Util.formatAmount(struct.getDepositAmt()));
			loanAmtView.setText(struct.getCurrency() + " " + Util.formatAmount(struct.getLoanAmt()));
			intRateView.setText(Util.formatRate(struct.getIntRate()));
			clientIntDayView.setText(formatIntDay());
			clientIntAmtView.setText(struct.getCurrency() + " " + Util.formatAmount(struct.getIntAmt()));

		} else if ("C".equalsIgnoreCase(struct.getReqType())) {
			isMarginString = resources.getString(R.string.eipoapplications_ismargin_no);
			// The cash total replaces the margin total: application amount plus the same-currency
			// fee, e.g. 10,000 + 50 = 10,050. Any other reqType keeps the margin-style sum and
			// leaves the margin label blank.
			totalAmt = struct.getAppAmt() + (struct.getCurrency().equals(struct.getHandlingFeeCcy()) ? struct.getHandlingFee() : 0d);
		}
		isMarginView.setText(isMarginString);
		totalPaymentView.setText(struct.getCurrency() + " " + Util.formatAmount(totalAmt));

		// The null and empty checks before equals keep a missing status or allowCancel from
		// throwing. Both values must match exactly for the button to show.
		if (null != struct.getStatus() && !struct.getStatus().equals("") && struct.getStatus().equals("P") && (null != struct.getAllowCancel() && !struct.getAllowCancel().equals("") && struct.getAllowCancel().equals("Y"))) {
			unsubscribeButton.setVisibility(View.VISIBLE);
		} else {
			unsubscribeButton.setVisibility(View.GONE);
		}
		// The click only opens a confirmation dialog; the cancel request is sent from that
		// dialog's positive button.
		unsubscribeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
				dialog.setTitle(getResources().getString(R.string.eipoalert_title_confimation)).setMessage(getResources().getString(R.string.eipoalert_message_unsubscribeconfirm)).setCancelable(true).setPositiveButton(getResources().getString(R.string.eipoalert_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// The request id is read from the arguments rather than from
						// requestStruct, so the cancel targets the application the list opened.
						String reqId = getArguments().getString("appDetailsReqId");
						// The progress dialog stays up until showCancelResult dismisses it after
						// the reply.
						showLoading(getActivity());
						CancelIPORequest request = new CancelIPORequest();
						request.setSessionId(sessionId);
						request.setReqId(reqId);
						TradeConnection.sendMessage(request);
					}
				}).setNegativeButton(getResources().getString(R.string.eipoalert_cancel), null);
				;
				dialog.create().show();

			}
		});
		if (null != struct.getStatus() && !struct.getStatus().equals("") && struct.getStatus().equals("L")) {
			refundAmtLayout.setVisibility(View.VISIBLE);
			allottedShareLayout.setVisibility(View.VISIBLE);
		} else {
			refundAmtLayout.setVisibility(View.GONE);
			allottedShareLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Starts from the "not available" text and keeps it if reading or formatting the interest days
	 * throws NumberFormatException. Otherwise it returns Util.formatDays of the value.
	 */
	private String formatIntDay() {
		String dayText = resources.getString(R.string.eipo_label_notavailiable);
		try {
			long intDay = requestStruct.getClientIntDay();
			dayText = Util.formatDays(intDay);
		} catch (NumberFormatException e) {
		}
		return dayText;
	}

	/**
	 * Handles a detail reply and continues only when returnCode is "0". It unwraps the
	 * "ipoRequests" value, copies currency, refundAmt, status, reqType and marginRate into
	 * requestStruct, then posts message 1 to rebind the views.
	 */
	private void onRequestQueried(String data) {
		Map<String, String> map = Util.parseResponse(data);
		String returnCode = map.get("returnCode");
		if ("0".equals(returnCode)) {
			String responseString = map.get("ipoRequests");
			// Drops the first and last character: a value of length 10 keeps indexes 1 to 8. A
			// missing key, or a value shorter than two characters, throws here.
			responseString = responseString.substring(1, responseString.length() - 1);
			map = Util.parseResponse(responseString);
			if (map.containsKey("currency"))
				requestStruct.setCurrency(map.get("currency"));
			if (map.containsKey("appQty"))
				;
			if (map.containsKey("appAmt"))
				;
			if (map.containsKey("allotedQty")) ;
			if (map.containsKey("refundAmt"))
				requestStruct.setRefundAmt(Double.parseDouble(map.get("refundAmt")));
			if (map.containsKey("status"))
				requestStruct.setStatus(map.get("status"));
			if (map.containsKey("remark")) ;
			if (map.containsKey("remark"))
				;
			if (map.containsKey("remark"))
				;
			if (map.containsKey("reqType"))
				requestStruct.setReqType(map.get("reqType"));
			if (map.containsKey("marginRate"))
				requestStruct.setMarginRate(Double.parseDouble(map.get("marginRate")));
			if (map.containsKey("depositAmt"))
				;
			if (map.containsKey("loanAmt"))
				;
			if (map.containsKey("intRate")) ;
			if (map.containsKey("intAmt")) ;
			uiHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * Handles an IPO reply: it copies secId and handlingFeeCcy from the unwrapped "ipos" record,
	 * then clears statusRequestId and calls requestDetails.
	 */
	private void onIposQueried(String data) {
		Map<String, String> map = Util.parseResponse(data);
		String returnCode = map.get("returnCode");
		if ("0".equals(returnCode)) {
			String responseString = map.get("ipos");

			responseString = responseString.substring(1, responseString.length() - 1);
			map = Util.parseResponse(responseString);
			if (map.containsKey("exchangeId") && map.containsKey("secId")) ;
			if (map.containsKey("exchangeId")) ;
			if (map.containsKey("secId"))
				requestStruct.setSecId(map.get("secId"));
			if (map.containsKey("name")) ;
			if (map.containsKey("tcName")) ;
			if (map.containsKey("scName")) ;
			if (map.containsKey("clientIntDay")) ;
			if (map.containsKey("handlingFeeCcy"))
				requestStruct.setHandlingFeeCcy(map.get("handlingFeeCcy"));
			if (map.containsKey("handlingFee")) ;
			if (map.containsKey("totalAmountPayment")) ;
			// Clearing the id stops onResponse from routing another reply with this code here.
			statusRequestId = -1;
			requestDetails();
		}
	}

	private void onCancelReply(String data) {
		Map<String, String> map = Util.parseResponse(data);
		// The local variable below shadows the field, so the field is set explicitly through this.
		returnCode = null;
		String returnCode = map.get("returnCode");
		this.returnCode = returnCode;
		// Only returnCode is updated here; returnMsg keeps whatever value it had before.
		uiHandler.sendEmptyMessage(2);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.eipo_app_details, null);
		// A page the system recreates (after a rotation) has no mainFragment from newInstance.
		if (mainFragment == null) mainFragment = IPOMainFM.forRecreated(this);
		initViews();
		bindBackButton();
		// Both ids are read straight from the bundle, so a fragment created without setArguments
		// throws at this point.
		Bundle bundle = getArguments();
		ipoIds = bundle.getString("ipoIds");
		appDetailsReqId = bundle.getString("appDetailsReqId");
		// With an "appStruct" argument, the screen binds directly from the passed struct without
		// any network request.
		if (bundle.get("appStruct") != null) {
			requestStruct = (IPORequestQueryStruct) bundle.get("appStruct");
			// The bind is posted rather than called, so it runs on the handler after onCreateView
			// has returned the view.
			uiHandler.sendEmptyMessage(1);
		}
		return rootView;

	}

	/**
	 * Back is always consumed here: it hides this fragment through the parent instead of using the
	 * default back stack.
	 */
	@Override
	public boolean isBackHandled() {
		mainFragment.hideFragment();
		return true;
	}

	/**
	 * Must run after rootView is inflated and mainFragment is set. It caches resources and
	 * sessionId for later methods, sets the parent's title and hides the parent's refresh button.
	 */
	void initViews() {
		resources = getResources();
		stockCodeView = (TextView) rootView.findViewById(R.id.eipo_detail_stock_code);
		stockNameView = (TextView) rootView.findViewById(R.id.eipo_detail_stock_name);
		quantityView = (TextView) rootView.findViewById(R.id.eipo_detail_quantity);
		appAmtView = (TextView) rootView.findViewById(R.id.eipo_detail_app_amt);
		allottedShareView = (TextView) rootView.findViewById(R.id.eipo_detail_allotted_share);
		refundAmtView = (TextView) rootView.findViewById(R.id.eipo_detail_refund_amt);
		handlingFeeView = (TextView) rootView.findViewById(R.id.eipo_detail_handling_fee);
		statusView = (TextView) rootView.findViewById(R.id.eipo_detail_status);
		remarkView = (TextView) rootView.findViewById(R.id.eipo_detail_remark);
		isMarginView = (TextView) rootView.findViewById(R.id.eipo_detail_is_margin);
		marginRatioView = (TextView) rootView.findViewById(R.id.eipo_detail_margin_ratio);
		depositAmtView = (TextView) rootView.findViewById(R.id.eipo_detail_deposit_amt);
		loanAmtView = (TextView) rootView.findViewById(R.id.eipo_detail_loan_amt);
		intRateView = (TextView) rootView.findViewById(R.id.eipo_detail_int_rate);
		clientIntDayView = (TextView) rootView.findViewById(R.id.eipo_detail_client_int_day);
		clientIntAmtView = (TextView) rootView.findViewById(R.id.eipo_detail_client_int_amt);
		totalPaymentView = (TextView) rootView.findViewById(R.id.eipo_detail_total_amt_payment);
		loadingLayout = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
		mainScrollView = (ScrollView) rootView.findViewById(R.id.main_scroll);
		unsubscribeButton = (Button) rootView.findViewById(R.id.btn_unsubscribe);
		allottedShareLayout = (LinearLayout) rootView.findViewById(R.id.allottedshare_lin);
		refundAmtLayout = (LinearLayout) rootView.findViewById(R.id.refundamt_lin);
		this.sessionId = ServerSession.sessionParams.get("sessionId");
		mainFragment.setTitle(R.string.eipoapplications_detail_title);
		mainFragment.refreshButton.setVisibility(View.GONE);
	}

	/**
	 * Each call creates a new non-cancelable dialog and overwrites progressDialog, so
	 * dismissLoading can only close the most recent one.
	 */
	public void showLoading(Context context) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(resources.getString(R.string.loading));
		progressDialog.show();
	}

	@Override
	public void onMessage(Message msg) {
	}

	@Override
	public void onDataReceived(List<QuoteItem> quoteItems) {

	}

	/**
	 * Registers for "cancelIPOReq" trade replies and as the back handler; onDetach undoes both.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		backHandler.setBackHandlerFragment(this);
		TradeConnection.register2("cancelIPOReq", this);

	}

	/**
	 * Resetting the ids to -1 makes the > 0 checks in onResponse reject late replies.
	 */
	public void unregisterRequests() {
		ApiMessageThread.cancelRequest(intDayRequestId);
		ApiMessageThread.cancelRequest(intAmtRequestId);
		intDayRequestId = -1;
		intAmtRequestId = -1;
	}

	/**
	 * Each stored id maps to one handler, and a reply whose body is null or empty is dropped. The
	 * three checks are independent, so one reply would reach more than one handler if two ids held
	 * the same value.
	 */
	@Override
	public void onResponse(ApiResponse response) {
		String data = response.getBody();
		if (intDayRequestId > 0 && intDayRequestId == response.getCode()) {
			if (null != data && !data.equals("")) {
				onRequestQueried(data);
			}
		}
		if (statusRequestId > 0 && statusRequestId == response.getCode()) {
			if (null != data && !data.equals("")) {
				onIposQueried(data);
			}
		}
		if (intAmtRequestId > 0 && intAmtRequestId == response.getCode()) {
			if (null != data && !data.equals("")) {
				onCancelReply(data);
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterRequests();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		backHandler.setBackHandlerFragment(null);
		TradeConnection.unregister("cancelIPOReq", this);
	}

	/**
	 * Does nothing when showLoading was never called or the dialog is already closed.
	 */
	public void dismissLoading() {
		if (null != progressDialog && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

	}

	/**
	 * returnButton is static on IPOMainFM, so each details view rebinds that one shared button to
	 * hide this fragment.
	 */
	void bindBackButton() {
		IPOMainFM.returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mainFragment.hideFragment();
			}
		});
	}

	/**
	 * Set by requestDetails and cleared by any trade reply that processMessage accepts.
	 */
	boolean requestPending = false;

	@Override
	protected void processMessage(MsgBase response) {
		// Replies are dropped unless the parent's current fragment is a details fragment; in that
		// case requestPending stays set.
		if (!(mainFragment.currentFragment instanceof AppDetailsFragment)) {
			return;
		}

		String msgType = ((MsgBase) response).getMsgType();
		AppLogger.info("EIPOAppDetailsFM", msgType + " received");
		requestPending = false;

		// Only cancel replies are acted on; any other type just clears requestPending and is
		// logged.
		if (msgType.equals("cancelIPOReq")) {
			onCancelIpoResponse((CancelIPOResponse) response);
		}
	}

	/**
	 * Both the code and the message are stored before message 2 is posted, so the handler reads a
	 * matching pair. The dialog appears later, on the handler's thread.
	 */
	public void onCancelIpoResponse(CancelIPOResponse response) {
		returnCode = null;
		String returnCode = response.getReturnCode();
		this.returnCode = returnCode;
		returnMsg = response.getReturnMsg();
		uiHandler.sendEmptyMessage(2);
	}
}
