/*
 * Drives a landscape trade page that shows the client's order book on five filtered tabs and the
 * portfolio holdings on a sixth, with account number and purchasing power above. Trade data
 * arrives two ways: raw ApiResponse bodies, queued by onTradeResponse and drained by
 * responseHandler, which matches each to a pending request id or an open ticket, and typed
 * messages dispatched by processMessage. Both paths parse into orderList and portfolioList and end
 * in finishRefresh, which subscribes quotes for the rows that need them and either redraws at once
 * or waits for updateQuotes to fill names, currencies and nominal values first. The subscription
 * kept in quoteKeys and quoteTypes is replaced on each refresh and on selecting a stock, and
 * dropped on pause. openModifyTicket and openSellTicket hand an order or holding to one of the two
 * bid/ask tickets by exchange, and showCancelDialog confirms and sends a cancel.
 */
package com.telvezo.tradeland;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talrotia.global.MQS;
import com.telvezo.nstd.msg.Account;
import com.telvezo.nstd.msg.AccountResponse;
import com.telvezo.nstd.msg.CancelOrderRequest;
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.nstd.msg.Order;
import com.telvezo.nstd.msg.OrderBookResponse;
import com.telvezo.nstd.msg.Portfolio;
import com.telvezo.nstd.msg.PortfolioResponse;
import com.telvezo.nstd.msg.UpdateResponse;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.struct.ClientPortfolioStruct;
import com.telvezo.struct.OrderStruct;
import com.telvezo.ticket.BidAskChinaTicketForQuoteFM;
import com.telvezo.ticket.BidAskTicketForQuoteFM;
import com.telvezo.util.Util;

import app.net.AlertDialogHelper;
import app.request.ApiMessageThread;
import app.request.ApiResponse;
import app.request.QuoteListener;
import app.request.TaskQueue;
import app.quote3.AShareQuoteFragment;
import ui.trade.RtnMessages;
import app.orderbook.OrderBookAdapter;
import app.orderbook.PortfolioListAdapter;
import quote.QuoteItem2;
import app.server.AppSettings;
import app.server.ServerSession;
import app.quote4.AppLogger;
import app.quote4.TradeConfig;
import app.trade.MessageRegistry;
import app.trade.TradeConnection;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class TradeLandscapeFM extends AShareQuoteFragment implements QuoteListener {

	private static final String TAG = "TradeLandscapeActivity";

	// Which quote request the next quote update answers
	private static final int IDLE = 0;
	/**
	 * Set by subscribeQuotes for the rows of the current list; updateQuotes then patches those
	 * rows and redraws.
	 */
	private static final int LIST_QUOTES = 1;
	/**
	 * Set by subscribeSelectedQuote; updateQuotes then fills the selected row's bid, ask and
	 * nominal and falls back to IDLE.
	 */
	private static final int SELECTED_QUOTE = 2;
	public static String CHANGE_CLICK_ACTION = "change_click";

	//UI components
	View rootView;
	/**
	 * Read from ServerSession.sessionParams in onCreateView and sent with cancel requests.
	 */
	private String sessionId = null;
	/**
	 * Last code parsed by handleCancelResponse or handleOrderBookResponse; the apply methods for
	 * typed messages reuse it to pick their failure text.
	 */
	private String returnCode = "";
	private boolean isLoading = false;
	private int refreshInterval = 0;
	/**
	 * Holds the order between opening the cancel dialog and pressing one of its buttons; both
	 * buttons clear it.
	 */
	private OrderStruct pendingCancelOrder = null;
	/**
	 * Request ids awaited for account, portfolio, order book and cancel replies, with -1 meaning
	 * none is awaited. responseHandler compares each reply's code with them and resets the
	 * matching id to -1 before handling the body.
	 */
	private int pendingAccountReqId = -1;
	private int pendingPortfolioReqId = -1;
	/**
	 * Filled by onTradeResponse and drained by responseHandler; onDestroy sets it to null, after
	 * which both return early.
	 */
	public TaskQueue responseQueue = new TaskQueue();
	private int pendingOrderBookReqId = -1;
	private int pendingCancelReqId = -1;
	private Timestamp lastUpdateTime = new Timestamp(System.currentTimeMillis ());
	/**
	 * Stock keys and quote types of the current subscription, kept so the same pair can be passed
	 * to unsubscribe before a new request and in onPause. finishRefresh treats an empty quoteKeys
	 * as nothing to wait for.
	 */
	private List<String> quoteKeys = new ArrayList<String>();
	private List<String> quoteTypes = new ArrayList<String>();
	TextView tipTextView ;
	/**
	 * Indexed by tab number 0 to 5: tab 5 shows the portfolio, tabs 0 to 4 the order book through
	 * the filters in showOrderList. tabIcons and tabIconsSelected hold the normal and selected
	 * backgrounds for the same index.
	 */
	TextView[] tabViews = new TextView[6];
	int[] tabIcons = new int[6];
	int[] tabIconsSelected = new int[6];
	ProgressDialog progressDialog = null;
	private ImageButton tradeLandscapeButton;
	//UI components
	TableRow orderStatusRow =null;
	TableRow portfolioRow =null;
	/**
	 * Reset to 0 and -1 in onCreateView and moved by TabClickListener; subscribeQuotes,
	 * refreshDisplay and showOrderList read currentTab to choose what to request and draw.
	 */
	int currentTab = 0;
	int previousTab = -1;

	//Order book and portfolio
	private double purchasingPower = 0f;
	private String currency = "";
	/**
	 * orderList holds every parsed order; showOrderList rebuilds displayOrderList from it for the
	 * current tab plus blank rows, so updateQuotes can patch orderList and a tab switch can
	 * refilter without a new request.
	 */
	private ArrayList<OrderStruct> orderList = new ArrayList<OrderStruct>();
	private ArrayList<OrderStruct> displayOrderList = new ArrayList<OrderStruct>();
	/**
	 * Holds the parsed holdings and, after showPortfolioList runs, five trailing blank rows whose
	 * stock code is empty.
	 */
	private ArrayList<ClientPortfolioStruct> portfolioList = new ArrayList<ClientPortfolioStruct>();
	/**
	 * A non-empty message is shown in place of its list; empty means the list is drawn.
	 * infoMessage, set from the account reply, takes precedence over both in refreshDisplay.
	 */
	private String orderMessage = "";
	private String portfolioMessage = "";
	private String infoMessage  ="";

	private LinearLayout loadingLayout;
	private TextView messageView;
	private TableLayout messageTable;
	TextView purchasingPowerView;
	TextView accountNoView;
	private ListView orderListView;
	private ListView portfolioListView;

	ImageView refreshIcon;

	BidAskTicketForQuoteFM bidAskTicket;
	BidAskChinaTicketForQuoteFM bidAskChinaTicket;
	
	/**
	 * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
	 * creates the fragment; onTradeResponse posts to it so replies are handled there, not on the
	 * caller's thread. One message drains the whole queue, so messages posted for replies already
	 * drained find it empty and return.
	 */
	public Handler responseHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// responseQueue is null once onDestroy has run.
			if (responseQueue == null || responseQueue.size() == 0) {
				return;
			}

			// Each reply goes to the first branch whose id equals its code: the four page requests
			// first, then the bidAskTicket ids, then the bidAskChinaTicket ids. A reply that
			// matches none is dropped. Each ticket branch re-enables bid/ask input before passing
			// the body on.
			while (responseQueue.size() > 0) {
				ApiResponse resp = responseQueue.poll();
				// Resetting the id first means a second reply with the same code no longer matches
				// this branch.
				if (pendingAccountReqId == resp.getCode()) {
					pendingAccountReqId = -1;
					handleAccountInfo(resp.getBody());
				}else if (pendingPortfolioReqId == resp.getCode()) {
					pendingPortfolioReqId = -1;
					handlePortfolioResponse(resp.getBody());
				} else if (pendingOrderBookReqId == resp.getCode()) {
					pendingOrderBookReqId = -1;
					handleOrderBookResponse(resp.getBody());
				} else if (pendingCancelReqId == resp.getCode()) {
					pendingCancelReqId = -1;
					handleCancelResponse(resp.getBody());
				} else if (bidAskTicket!=null && bidAskTicket.getPendingSellId() == resp.getCode()) {					
					bidAskTicket.setBidAskEnabled(true);
					bidAskTicket.handleModifyResult(resp.getBody());
				} else if (bidAskTicket!=null && bidAskTicket.getLastTradeId() == resp.getCode()) {
					bidAskTicket.setBidAskEnabled(true);
					bidAskTicket.showOrderConfirm(bidAskTicket.fetchOrderCharge(resp.getBody()));
				} else if (bidAskTicket!=null && bidAskTicket.getPendingBuyId() == resp.getCode()) {
					bidAskTicket.setBidAskEnabled(true);
					bidAskTicket.handleNewOrderResult(resp.getBody());
				} else if (bidAskChinaTicket!=null && bidAskChinaTicket.getModifyPendingId() == resp.getCode()) {
					bidAskChinaTicket.setBidAskEnabled(true);
					bidAskChinaTicket.handleModifyResult(resp.getBody());
				} else if (bidAskChinaTicket!=null && bidAskChinaTicket.getChargePendingId() == resp.getCode()) {
					bidAskChinaTicket.setBidAskEnabled(true);
					bidAskChinaTicket.showOrderConfirm(bidAskChinaTicket.parseOrderCharge(resp.getBody()));
				} else if (bidAskChinaTicket!=null && bidAskChinaTicket.getNewOrderPendingId() == resp.getCode()) {
					bidAskChinaTicket.setBidAskEnabled(true);
					bidAskChinaTicket.handleOrderResult(resp.getBody());
				}
				
			}
		}

	};

	/**
	 * Parses an account reply body into purchasingPower, currency and infoMessage and draws
	 * nothing itself. JSON bodies need returnCode together with accountId, or else errorCode;
	 * anything else becomes RTN00002. Non-JSON bodies are read as delimited fields with the code
	 * in field 0 and purchasing power in field 3.
	 */
	private void handleAccountInfo(String body) {
		final Resources res = getResources();
		// A body that is exactly RTN00001 skips parsing and keeps this code.
		String error = "RTN00001";
		String serverMessage = "";
		if (!body.equals("RTN00001")) {
			if(Util.isJsonObject(body)) {
				Map dataMap = Util.parseJsonToMap(body);
				if (dataMap.containsKey("returnCode")) {
					if (dataMap.containsKey("accountId")) {
						error = (String) dataMap.get("returnCode");
						if (dataMap.containsKey("purchasingPower")) {
							this.purchasingPower = Double.parseDouble((String) dataMap.get("purchasingPower"));
						}
						if(dataMap.containsKey("ccy")) {
							this.currency = (String)dataMap.get("ccy");
						}
					} else {
						error = "RTN00002";
					}
				} else if (dataMap.containsKey("errorCode")) {
					// serverMessage is filled only from an errorCode reply; a failure code carried
					// in returnCode falls back to the RtnMessages text below.
					if (dataMap.containsKey("errorMessage")) serverMessage = (String) dataMap.get("errorMessage");
					error = (String)dataMap.get("errorCode");
				} else {
					error = "RTN00002";
				}
			} else {
				// Example: fields {RTN00000, a, b, 15000.5} set the code to RTN00000 and
				// purchasingPower to 15000.5; a single field carries only the code and leaves
				// purchasing power as it was.
				String[] fields = Util.splitDelimitedDecoded(body);
				if (fields.length == 1) {
					error = fields[0];
				}else{
					error = fields[0];
					this.purchasingPower = Double.parseDouble(fields[3]);
					
				}
			}
		}
		// Only RTN00000 clears infoMessage; any other code leaves a message that refreshDisplay
		// shows instead of the lists.
		if(error.equals("RTN00000")) {
			this.infoMessage = "";

		} else {
				// A decoding failure keeps the raw server text, and an empty result falls back to
				// the text RtnMessages gives for the code.
				try{
					this.infoMessage = Util.urlDecodeWithNewlines(serverMessage);
				} catch (Exception e) {
					this.infoMessage = serverMessage;
				}
				if (this.infoMessage == null || this.infoMessage.equals("")) {
					infoMessage = RtnMessages.getMessage(error, res);
				}

		}

	}

	/**
	 * Closes the progress dialog, parses the cancel reply (JSON returnCode with refNum, errorCode,
	 * or a delimited code and reference) and shows the outcome in a success or failure dialog,
	 * with the reference number appended when the reply carried one.
	 */
	private void handleCancelResponse(String body) {
		dismissProgress();
		final Resources res = getResources();
		returnCode = "RTN00001";
		String dialogTitle = "";
		String dialogMessage = "";
		String errorMessage = "";
		String refno = null;

		if (!body.equals("RTN00001")) {
			if(Util.isJsonObject(body)) {
				Map dataMap = Util.parseJsonToMap(body);

				if (dataMap.containsKey("returnCode")) {					
					if (dataMap.containsKey("refNum")) {
						returnCode = (String) dataMap.get("returnCode");
						refno = (String) dataMap.get("refNum");
					} else {
						returnCode = "RTN00002";
					}
				} else if (dataMap.containsKey("errorCode")) {
					returnCode = (String)dataMap.get("errorCode");
				} else {
					returnCode = "RTN00002";
				}
				// Unlike the account handler, errorMessage is read whichever code field the JSON
				// carried.
				if (dataMap.containsKey("errorMessage")) {
					errorMessage = (String) dataMap.get("errorMessage");
				}
			} else {
				String[] fields = Util.splitDelimitedDecoded(body);
				if (fields.length == 1) {
					returnCode = fields[0];
				}else{
					returnCode = fields[0];
					refno = fields[1];
				}

			}
		}

		if(returnCode.equals("RTN00000")) {
			dialogTitle = res.getText(R.string.trdsts_cancel_success).toString();
			dialogMessage = "";

			if(refno != null) {
				dialogMessage += res.getText(R.string.trdsts_ref_no) + " : " +refno;
			}
		} else {
			dialogTitle = res.getText(R.string.trdsts_cancel_fail).toString();
			AppLogger.log("errorMsg",body);
				
			// A failed decode leaves the undecoded text in errorMessage.
			try{
				errorMessage = Util.urlDecodeWithNewlines(errorMessage);
			} catch (Exception e) {
			}
			// Server text is preferred over the RtnMessages text; either passes through
			// Util.unescapeNewlines before the reference number line is added.
			if (errorMessage == null || errorMessage.equals("")) {
				dialogMessage = Util.unescapeNewlines(RtnMessages.getMessage(returnCode, res)) + "\n";
			} else {
				dialogMessage = Util.unescapeNewlines(errorMessage) + "\n";
			}

			if(refno != null) {
				dialogMessage += res.getText(R.string.trdsts_ref_no) + " : " +refno;
			}
		}

		AlertDialogHelper.showMessage(this.getActivity(), dialogTitle, res.getText(R.string.confirm),refno, dialogMessage);
		if(returnCode.equals("RTN00003")) {

		}


	}

	/**
	 * Rebuilds orderList from an order book reply, sets orderMessage and hands over to
	 * finishRefresh. The list is cleared first, so any failure or unparsed body leaves it empty.
	 */
	private void handleOrderBookResponse(String body) {
		Resources res = getResources();
		orderList.clear();
		returnCode = "RTN00001";
		String errormsg = "";
		if (!body.equals("RTN00001")) {
			if(Util.isJsonObject(body)) {
				Map dataMap = Util.parseJsonToMap(body);

				if (dataMap.containsKey("returnCode")) {
					// Rows are read only when totalRecord is present and above zero and
					// orderBookList is present; a returnCode without totalRecord is reported as
					// RTN00002.
					if (dataMap.containsKey("totalRecord")) {
						returnCode = (String) dataMap.get("returnCode");
						int recordNumber = Integer.parseInt((String) dataMap.get("totalRecord"));
						if (recordNumber > 0) {
							if (dataMap.containsKey("orderBookList")) {
								orderList = parseOrderJson(body);
							}
						}
					} else {
						returnCode = "RTN00002";
					}
				} else if (dataMap.containsKey("errorCode")) {
					returnCode = (String)dataMap.get("errorCode");
				} else {
					returnCode = "RTN00002";
				}
				if (dataMap.containsKey("errorMessage")) {
					errormsg = (String) dataMap.get("errorMessage");
				}


			} else {

				// Delimited form: code in field 0, record count in field 1, then the records from
				// field 2 as parseOrderStructs reads them.
				String[] fields = Util.splitDelimitedDecoded(body);

				if (fields.length == 1) {
					returnCode = fields[0];
				}else{
					returnCode = fields[0];
					int recordNumber = Integer.parseInt(fields[1]);
					if (recordNumber > 0) {
						orderList = parseOrderStructs(fields, recordNumber);
					}
				}
			}
		}
		// Success with no rows shows the RTN00004 resource text in place of an empty list.
		if(returnCode.equals("RTN00000")) {
			if (orderList.size() != 0) {
				this.orderMessage = "";
			} else {
				errormsg = res.getText(R.string.RTN00004).toString();
				this.orderMessage = errormsg;
			}
		} else {
			try{
				this.orderMessage = Util.urlDecodeWithNewlines(errormsg);
			} catch (Exception e) {
				this.orderMessage = errormsg;
			}
			if (this.orderMessage == null || this.orderMessage.equals("")) {
				orderMessage = RtnMessages.getMessage(returnCode, res);
			}
			orderMessage = Util.unescapeNewlines(orderMessage);
		}
		finishRefresh();
	}

	/**
	 * Same flow as handleOrderBookResponse for holdings: clears portfolioList, logs the body,
	 * reads the JSON portfolioHoldingList or delimited records, sets portfolioMessage and ends in
	 * finishRefresh.
	 */
	private void handlePortfolioResponse(String body) {
		Resources res = getResources();
		portfolioList.clear();
		AppLogger.dump(TAG, body);

		String error = "RTN00001";
		String errormsg = "";

		if (!body.equals("RTN00001")) {
			if (Util.isJsonObject(body)) {
				Map dataMap = Util.parseJsonToMap(body);
				if (dataMap.containsKey("returnCode")) {
					if (dataMap.containsKey("totalRecord")) {
						error = (String) dataMap.get("returnCode");
						int recordNumber = Integer.parseInt((String) dataMap.get("totalRecord"));
						if (recordNumber > 0) {
							if(dataMap.containsKey("portfolioHoldingList"))
								portfolioList = parsePortfolioJson(body);
						}
					} else {
						error = "RTN00002";
					}
				} else if (dataMap.containsKey("errorCode")) {
					error = (String)dataMap.get("errorCode");
				} else {
					error = "RTN00002";
				}
				if (dataMap.containsKey("errorMessage")) errormsg = (String) dataMap.get("errorMessage");
			} else {
				String[] fields = Util.splitDelimitedDecoded(body);
				if (fields.length == 1) {
					error = fields[0];
				}else{
					error = fields[0];
					int recordNumber = Integer.parseInt(fields[1]);
					if (recordNumber > 0) {
						portfolioList = parsePortfolioStructs(fields, recordNumber);
					}
				}
			}
		}
		if(error.equals("RTN00000")) {
			if (portfolioList.size() != 0) {
				this.portfolioMessage = "";
			} else {
				errormsg = res.getText(R.string.RTN00004).toString();
				this.portfolioMessage = errormsg;
			}
		} else {
			AppLogger.log("errorMsg",body);
			try{
				this.portfolioMessage = Util.urlDecodeWithNewlines(errormsg);
			} catch (Exception e) {
				this.portfolioMessage = errormsg;
			}
			if (this.portfolioMessage == null || this.portfolioMessage.equals("")) {
				portfolioMessage = RtnMessages.getMessage(error, res);
			}
			portfolioMessage = Util.unescapeNewlines(portfolioMessage);
		}
		finishRefresh();
	}

	/**
	 * Both reply paths end here. subscribeQuotes rebuilds quoteKeys for the rows now shown; when
	 * it requests quotes, the redraw, the timestamp and hiding the loading layout wait for
	 * updateQuotes in LIST_QUOTES mode, otherwise they happen at once.
	 */
	private void finishRefresh() {
		subscribeQuotes();
		if(quoteKeys.size() == 0) {
			refreshDisplay();
			lastUpdateTime = new Timestamp(System.currentTimeMillis());
			isLoading = false;
			loadingLayout.setVisibility(View.GONE);
		}
	}

	private ArrayList<ClientPortfolioStruct> parsePortfolioStructs(String[] dataArray, int size) {
		// Records start at index 2 and take 15 fields each
		ArrayList<ClientPortfolioStruct> aList = new ArrayList<ClientPortfolioStruct>();
		if(size <= 0) return aList;
		// Only offsets 0, 1, 2, 3, 8, 11 and 12 of each 15-field record are read. Example: the
		// second record (i = 1) starts at index 17, so its stock code is field 18, its average
		// price field 25 and its profit/loss field 29.
		int index = 2;
		for(int i=0; i<size; i++) {
			ClientPortfolioStruct struct = new ClientPortfolioStruct();
			struct.setRecordIndex(Integer.parseInt(dataArray[index]));
			struct.setStockCode(dataArray[index+1]);
			struct.setStockName(dataArray[index+2]);
			// Quantity is stored as formatted text; updateQuotes and openSellTicket strip commas
			// before parsing it again.
			struct.setStockOnHand(Util.formatIntText(Integer.parseInt(dataArray[index+3])));
			
			struct.setAvgPrice(Util.formatPlainThreeDecimals(Double.parseDouble(dataArray[index+8])));
			struct.setMktValue(Util.formatPrice(Double.parseDouble(dataArray[index+11])));
			struct.setProfitLoss(Util.formatPrice(Double.parseDouble(dataArray[index+12])));
			aList.add(struct);

			index += 15;
		}
		return aList;
	}

	private ArrayList<OrderStruct> parseOrderStructs(String[] dataArray, int size) {
		// Records start at index 2 and are read field by field
		ArrayList<OrderStruct> aList = new ArrayList<OrderStruct>();
		if(size <= 0) return aList;
		// index starts one before the first record and every read pre-increments, so each record
		// takes 12 consecutive fields: the first spans fields 2 to 13, the second 14 to 25.
		int index = 1;
		for(int i=0; i<size; i++) {
			OrderStruct struct = new OrderStruct();
			struct.setRecordIndex(Integer.parseInt(dataArray[++index]));
			struct.setOrderType(dataArray[++index]);
			struct.setStockCode(dataArray[++index]);
			struct.setStockName(dataArray[++index]);
			double price = Double.parseDouble(dataArray[++index]);
			struct.setOrderPrice(price);
			double qty = Double.parseDouble(dataArray[++index]);
			struct.setOrderQty((int)qty);
			struct.setAvgExePrice(Double.parseDouble(dataArray[++index]));
			double exqty = Double.parseDouble(dataArray[++index]);
			struct.setExeQty((int)exqty);
			struct.setStatus(dataArray[++index]);
			struct.setQueueType(dataArray[++index]);
			struct.setOrderDatetime(Util.formatDateTime(dataArray[++index]));
			struct.setRefNumber(dataArray[++index]);
			
			// Amount and modifyQty use the untruncated doubles. Example: price 2.5, quantity 1000,
			// executed 400 give amount 2500 and modifyQty 600.
			struct.setAmount(price * qty);
			struct.setModifyQty((int)(qty - exqty));
			aList.add(struct);
		}
		return aList;
	}

	/**
	 * Builds holdings from the portfolioHoldingList array; an absent key leaves its field unset,
	 * except currency, which defaults to "--", and exchange, which defaults to HKG when missing or
	 * empty. That exchange decides whether openSellTicket uses bidAskTicket or bidAskChinaTicket.
	 */
	private ArrayList<ClientPortfolioStruct> parsePortfolioJson(String body) {
		ArrayList<ClientPortfolioStruct> aList = new ArrayList<ClientPortfolioStruct>();
		ArrayList<HashMap<String,String>> dataArray = Util.parseJsonArrayToMaps(body, "portfolioHoldingList");
		for(int i=0; i<dataArray.size(); i++) {
			HashMap<String,String> h = dataArray.get(i);
			ClientPortfolioStruct struct = new ClientPortfolioStruct();
			if(h.containsKey("recordIndex")) struct.setRecordIndex(Integer.parseInt(h.get("recordIndex")));
			if(h.containsKey("stockCode")) struct.setStockCode(h.get("stockCode"));
			if(h.containsKey("stockName")) struct.setStockName(h.get("stockName"));
			if(h.containsKey("stockOnHand")) {
				struct.setStockOnHand(Util.formatIntText(Integer.parseInt(h.get("stockOnHand"))));
			}
			if(h.containsKey("marketValue")) {
				struct.setMktValue(Util.formatThreeDecimals(Double.parseDouble(h.get("marketValue"))));
			}
			if(h.containsKey("avgPrice")) {
				struct.setAvgPrice(Util.formatPlainThreeDecimals(Double.parseDouble(h.get("avgPrice"))));
			}
			if(h.containsKey("profitLoss")) {
				struct.setProfitLoss(Util.formatPrice(Double.parseDouble(h.get("profitLoss"))));
			}
			struct.setCurrency(h.containsKey("currency") ? h.get("currency") : "--");
			
			if(h.containsKey("stockCcy")) struct.setStockCurrency(h.get("stockCcy"));
			if(h.containsKey("dtdcStockCode")) struct.setDtdcStockCode(h.get("dtdcStockCode"));
			if(h.containsKey("dtdcStockOnHand")) struct.setDtdcStockOnHand(h.get("dtdcStockOnHand"));
			struct.setExchangeId((h.containsKey("exchangeCode") && !h.get("exchangeCode").equals(""))?h.get("exchangeCode"):"HKG");
			
			aList.add(struct);
		}
		return aList;
	}

	/**
	 * Same mapping for orderBookList entries. Missing price or quantities count as 0, so an entry
	 * with orderQty 1000 and no exeQty gets modifyQty 1000; exchange defaults to HKG as for
	 * holdings.
	 */
	private ArrayList<OrderStruct> parseOrderJson(String body) {
		ArrayList<OrderStruct> aList = new ArrayList<OrderStruct>();
		ArrayList<HashMap<String,String>> dataArray = Util.parseJsonArrayToMaps(body, "orderBookList");
		for(int i=0; i<dataArray.size(); i++) {
			HashMap<String,String> h = dataArray.get(i);
			OrderStruct struct = new OrderStruct();
			if(h.containsKey("recordIndex")) struct.setRecordIndex(Integer.parseInt(h.get("recordIndex")));
			if(h.containsKey("orderType")) struct.setOrderType(h.get("orderType"));
			if(h.containsKey("stockCode")) struct.setStockCode(h.get("stockCode"));
			if(h.containsKey("stockName")) struct.setStockName(h.get("stockName"));
			double price = h.containsKey("orderPrice") ? Double.parseDouble(h.get("orderPrice")) : 0;
			struct.setOrderPrice(price);
			double qty = h.containsKey("orderQty") ? Double.parseDouble(h.get("orderQty")) : 0;
			struct.setOrderQty((int)qty);
			if(h.containsKey("avgExePrice")) struct.setAvgExePrice(Double.parseDouble(h.get("avgExePrice")));
			double exqty = h.containsKey("exeQty") ? Double.parseDouble(h.get("exeQty")) : 0;
			struct.setExeQty((int)exqty);
			if(h.containsKey("status")) struct.setStatus(h.get("status"));
			if(h.containsKey("stockCcy")) struct.setStockCcy(h.get("stockCcy"));
			if(h.containsKey("queueType")) struct.setQueueType(h.get("queueType"));
			if(h.containsKey("orderDatetime")) struct.setOrderDatetime(Util.formatDateTime(h.get("orderDatetime")));
			if(h.containsKey("goodTillDate")) struct.setGoodTillDate(Util.formatDateWithDashes(h.get("goodTillDate")));
			if(h.containsKey("refNumber")) struct.setRefNumber(h.get("refNumber"));
			struct.setExchangeId((h.containsKey("exchangeCode") && !h.get("exchangeCode").equals(""))?h.get("exchangeCode"):"HKG");
			struct.setAmount(price*qty);
			struct.setModifyQty((int)(qty-exqty));
			aList.add(struct);
		}
		return aList;
	}

	/**
	 * Typed counterpart of handleAccountInfo, called from processMessage, which draws purchasing
	 * power right after. It returns with nothing changed when the fragment has no activity, since
	 * resources come from the activity.
	 */
	private void applyAccountResponse(AccountResponse response) {
		if(getActivity() == null) return;
		if(!MessageRegistry.checkSuccess(response)) {
			Resources res = getActivity().getResources();
			// returnCode is whatever the last parsed reply body left in the field, not a code read
			// from this message.
			infoMessage = RtnMessages.getMessage(returnCode, res);
			return;
		}
		
		infoMessage = "";
		List<Account> aList = response.getAccounts();
		Account accountInfo = null;
		// Only the first account of the logged-in client (ServerSession.clientCode) is used. If none
		// matches, the previous purchasing power and currency stay.
		for(int i=0; i<aList.size(); i++) {
			Account account = aList.get(i);
			if(account.getClientId().equals(ServerSession.clientCode)) {
				accountInfo = account;
				break;
			}
		}
		if(accountInfo == null) return;
		this.purchasingPower = accountInfo.getPurchasePower();
		this.currency = accountInfo.getCcy();
	}

	/**
	 * orderList is cleared before the success check, so a failed reply empties the list and leaves
	 * the RtnMessages text to show instead.
	 */
	private void applyOrderBookResponse(OrderBookResponse response) {
		if(getActivity() == null) return;
		orderList.clear();
		Resources res = getActivity().getResources();
		if(!MessageRegistry.checkSuccess(response)) {
			orderMessage = RtnMessages.getMessage(returnCode, res);
			return;
		}
		
		List<Order> allOrders = response.getOrders();
		// Orders of other clients are skipped. The kept orders are numbered 0, 1, 2 and so on
		// without gaps.
		int seqno = 0;
		for (int i = 0; i<allOrders.size(); i++) {
			Order order = allOrders.get(i);
			if(!order.getClientId().equals(ServerSession.clientCode)) continue;
			orderList.add(order.getOrderDetails(seqno++));
		}
		orderMessage = orderList.size() == 0 ? res.getText(R.string.RTN00004).toString() : "";
	}

	private void applyPortfolioResponse(PortfolioResponse response) {
		if(getActivity() == null) return;
		portfolioList.clear();
		Resources res = getActivity().getResources();
		if(!MessageRegistry.checkSuccess(response)) {
			portfolioMessage = RtnMessages.getMessage(returnCode, res);
			return;
		}
		
		List<Portfolio> aList = response.getPortfolios();
		for(int i=0; i<aList.size(); i++) {
			Portfolio portfolio = aList.get(i);
			if(portfolio.getClientId().equals(ServerSession.clientCode)) {
				// Each kept holding is numbered by the list size when added, so numbering runs 0,
				// 1, 2 with other clients' holdings skipped.
				portfolioList.add(portfolio.getClientPortfolioStruct(portfolioList.size()));
			}
		}
		portfolioMessage = portfolioList.size() == 0 ? res.getText(R.string.RTN00004).toString() : "";
	}

	private void applyTradeUpdate(UpdateResponse response) {
	}
	
	/**
	 * The cancel is keyed by the order's reference number and the session id read in onCreateView.
	 */
	private void sendCancelOrder(OrderStruct struct) {
		CancelOrderRequest request = new CancelOrderRequest();
		request.setSessionId(sessionId);
		request.setOrigOrderId(struct.getRefNumber());
		TradeConnection.sendMessage(request);
	}

	private void showPurchasingPower() {
		purchasingPowerView.setText(currency + " " + Util.formatInteger(purchasingPower));
	}

	/**
	 * A non-empty infoMessage replaces everything else on screen; otherwise purchasing power is
	 * drawn and tab 5 picks the portfolio, every other tab the order book.
	 */
	private void refreshDisplay() {
		AppLogger.log("info","show info");
		if(!infoMessage.equals("")) {
			messageView.setText(infoMessage);
			messageTable.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.GONE);
			isLoading = false;
			return;
		}
		showPurchasingPower();
		if (currentTab == 5) {
			showPortfolioList();
		} else {
			showOrderList();
		}
	}
	
	/**
	 * Tab filters, each skipping blank rows: tab 0 keeps every order, tab 1 those whose status is
	 * in TradeConfig.flagCodes, tab 2 those Util.isOrderActive accepts, tab 3 the same minus type
	 * S, tab 4 the same minus type B.
	 */
	private void showOrderList() {
		if (!orderMessage.equals("")) {
			messageView.setText(orderMessage);
			messageTable.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.GONE);
			isLoading = false;
			return;
		}

		displayOrderList.clear();
		if (currentTab == 0) {
			for (int i = 0; i < orderList.size(); i++) {
				if(orderList.get(i).getStockCode().equals("")) {

				} else {
					displayOrderList.add(orderList.get(i));
				}

			}
		} else if (currentTab == 1) {
			for (int i = 0; i < orderList.size(); i++) {
				OrderStruct order = orderList.get(i);
				if(order.getStockCode().equals("")) continue;
				if (TradeConfig.flagCodes.contains(order.getStatus())) {
					displayOrderList.add(order);
				}
			}
		} else if (currentTab == 2 || currentTab == 3 || currentTab == 4) {
			for (int i = 0; i < orderList.size(); i++) {
				OrderStruct order = orderList.get(i);
				if(order.getStockCode().equals("")) continue;
				if (currentTab == 3) {
					if(order.getOrderType().equals("S")) continue;
				} else if (currentTab == 4) {
					if(order.getOrderType().equals("B")) continue;
				}
				if (Util.isOrderActive(order)) {
					displayOrderList.add(order);
				}

			}
		}
		// ListScrollListener's scroll limit subtracts the same count of 5, so the two must change
		// together.
		for (int i = 0; i < 5; i++) {
			OrderStruct empty  = new OrderStruct();
			empty.setStockCode("");
			displayOrderList.add(empty);
		}
		// rowHolders is a static collection in OrderBookAdapter, emptied before each new adapter
		// is built over displayOrderList.
		OrderBookAdapter.rowHolders.clear();
		OrderBookAdapter adapter = new OrderBookAdapter(this, displayOrderList, bidAskTicket, bidAskChinaTicket);
		orderListView.setDividerHeight(0);


		orderListView.setAdapter(adapter);

		portfolioListView.setVisibility(View.GONE);
		orderListView.setVisibility(View.VISIBLE);

	}

	/**
	 * Portfolio rows are drawn straight from portfolioList, not from a filtered copy, so the blank
	 * rows added here stay in it until the next redraw or reply clears them.
	 */
	private void showPortfolioList() {
		if (!portfolioMessage.equals("")) {
			messageView.setText(portfolioMessage);
			messageTable.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.GONE);
			isLoading = false;
			return;
		}

		// The blank rows go into portfolioList itself, those of the last redraw dropped first. Loops
		// elsewhere skip rows whose stock code is empty.
		while (portfolioList.size() > 0 && portfolioList.get(portfolioList.size() - 1).getStockCode().equals("")) {
			portfolioList.remove(portfolioList.size() - 1);
		}
		// Same count of 5 as in showOrderList and ListScrollListener.
		for (int i = 0; i < 5; i++) {
			ClientPortfolioStruct empty  = new ClientPortfolioStruct();
			empty.setStockCode("");
			portfolioList.add(empty);
		}

		PortfolioListAdapter adapter = new PortfolioListAdapter(this, portfolioList, bidAskTicket, bidAskChinaTicket);
		portfolioListView.setDividerHeight(0);
		
		portfolioListView.setAdapter(adapter);
		orderListView.setVisibility(View.GONE);
		portfolioListView.setVisibility(View.VISIBLE);

	}

	/**
	 * Cancels the outstanding account and portfolio requests and resets their ids to -1, so a
	 * reply arriving later no longer matches those branches in responseHandler.
	 */
	public void clearPendingRequests() {
		isLoading = false;
		ApiMessageThread.cancelRequest(pendingAccountReqId);
		ApiMessageThread.cancelRequest(pendingPortfolioReqId);
		pendingAccountReqId = -1;
		pendingPortfolioReqId = -1;
	}

	/**
	 * Read by updateQuotes to tell a list update from a selected-stock update; it starts IDLE,
	 * which updateQuotes handles like SELECTED_QUOTE.
	 */
	int pendingMode = IDLE;

	/**
	 * Routes through the refresh icon's TabClickListener, exactly as a tap on the icon would.
	 */
	@Override
	public void refreshView() {
		refreshIcon.performClick();
	}


	/**
	 * Handles quote replies for the subscriptions made here. nominalMap keeps only non-empty
	 * nominal prices by stock key; stock names, currencies and quote change come from
	 * ServerSession.findQuote's cached quote, not from the list passed in.
	 */
	@Override
	public void updateQuotes(ArrayList<QuoteItem2> quoteList) {
		if(quoteList.size() <= 0) return;

		Map<String, String> nominalMap = new HashMap<String, String>();
		for(int i=0; i<quoteList.size(); i++) {
			QuoteItem2 quoteItem = quoteList.get(i);
			if(quoteItem.getNominal() != null && !"".equals(quoteItem.getNominal())) {
				nominalMap.put(quoteItem.getStockKey(), quoteItem.getNominal());
			}
		}
		// pendingMode is not reset on this branch, so each later update again patches the rows and
		// redraws.
		if(pendingMode == LIST_QUOTES) {
			for (int i = 0; i < orderList.size(); i++) {
				OrderStruct order = orderList.get(i);
				if(order.getStockCode().length() == 0) continue;
				
				QuoteItem2 tmpQuote = ServerSession.findQuote(TradeConfig.brokerGroups.get(order.getExchangeId()) + Util.stripLeadingZeros(order.getStockCode()));
				if(tmpQuote != null) {
					if(tmpQuote.getStockName() != null && !tmpQuote.getStockName().equals("")) {
						order.setStockName(tmpQuote.getStockName());
					}
					// Order currency is overwritten only for exchanges Util.isUnspecifiedExchange
					// accepts, the same orders subscribeQuotes subscribes; holdings always take
					// the quote currency.
					if(Util.isUnspecifiedExchange(order.getExchangeId())) {
						order.setStockCcy(tmpQuote.getCurrency().trim());
					}
				}
			}
			for (int i = 0; i < portfolioList.size(); i++) {
				ClientPortfolioStruct pf = portfolioList.get(i);
				if(pf.getStockCode().length() == 0) continue;				
				String stockKey =TradeConfig.brokerGroups.get(pf.getExchangeId()) + Util.stripLeadingZeros(pf.getStockCode());
				QuoteItem2 tmpQuote = ServerSession.findQuote(stockKey);
				if(tmpQuote != null) {
					if(tmpQuote.getStockName() != null && !tmpQuote.getStockName().equals("")) {
						pf.setStockName(tmpQuote.getStockName());
					}
					pf.setStockCurrency(tmpQuote.getCurrency().trim());
					String nominalStr = nominalMap.get(stockKey);
					pf.setQodChange(tmpQuote.getQodChange());
					// Blank rows were skipped above, so only real holdings reach this parse.
					// Example: on-hand "1,000" becomes 1000, and with nominal "12.5" the market
					// value is 12500 before Util.formatPrice.
					int onHand = Integer.parseInt(pf.getStockOnHand().replaceAll(",",""));
					if(nominalStr!=null&&!nominalStr.equals("")) {
						double nominal = 0f;
						// An unparsable nominal leaves 0, so both nominal and market value show 0.
						try {
							nominal = Double.parseDouble(nominalStr);
						}catch(Exception e){
						}
						pf.setNominal(Util.formatThreeDecimals(nominal));
						pf.setMktValue(Util.formatPrice(nominal * onHand));
					}
				}
			}
			lastUpdateTime = new Timestamp(System.currentTimeMillis());
			isLoading = false;
			loadingLayout.setVisibility(View.GONE);
			refreshDisplay();
		} else {
			// IDLE and SELECTED_QUOTE both land here and end IDLE. Only the first quote is used,
			// and only when its key matches OrderBookAdapter.selectedStockKey after both pass
			// through Util.stripLeadingZeros; bid, ask and nominal go to the adapter's static
			// views and values.
			pendingMode = IDLE;
			QuoteItem2 tmpQuote = quoteList.get(0);
			if(tmpQuote != null && Util.stripLeadingZeros(OrderBookAdapter.selectedStockKey).equals(Util.stripLeadingZeros(tmpQuote.getStockKey()))){
				if (tmpQuote.getBid() != null && OrderBookAdapter.bidPriceView != null) {
					OrderBookAdapter.bidPriceView.setText(tmpQuote.getBid());
					OrderBookAdapter.bidValue = tmpQuote.getBid();
				}
				if (tmpQuote.getAsk() != null && OrderBookAdapter.askPriceView != null) {
					OrderBookAdapter.askPriceView.setText(tmpQuote.getAsk());
					OrderBookAdapter.askValue = tmpQuote.getAsk();
				}
				if(tmpQuote.getNominal()!=null && OrderBookAdapter.nominalView!=null)
				{
					OrderBookAdapter.nominalView.setText(tmpQuote.getNominal());
					OrderBookAdapter.nominalValue = tmpQuote.getNominal();
				}			
				// The tip reads the refresh label, ":", the quote time, then the dl15min text for
				// delay tag D or the quotecount text plus the count for R (nothing for other
				// tags), then the refresh hint.
				if(!isPaneVisible()) {
					String quoteTime = tmpQuote.getQuoteTime();
					String delayTag = tmpQuote.getDelayTag();
					Resources res = getActivity().getResources();
					String refreshInfo = res.getString(R.string.label_refresh) + ":" + quoteTime + ", ";
					if(delayTag!=null && delayTag.equals("D")) {
						refreshInfo += res.getString(R.string.dl15min);
					} else {
						if(delayTag!=null && delayTag.equals("R")) {
							refreshInfo += res.getString(R.string.quotecount) + tmpQuote.getQuoteCount();
						}
					}
					refreshInfo += ", " + res.getString(R.string.trade_land_refreshinfo);
					
					tipTextView.setText(refreshInfo);
				}
			}
		}
	}

	/**
	 * Closes both tickets, then asks for confirmation showing the order's reference number. Blank
	 * filler rows return before any dialog opens. The dialog is not cancelable, so only its two
	 * buttons close it, and both clear pendingCancelOrder.
	 */
	public void showCancelDialog(OrderStruct order){
		if (bidAskTicket != null) {
			bidAskTicket.dismissTicket();
		}
		if (bidAskChinaTicket != null) {
			bidAskChinaTicket.clearStockDisplay();
		}
		final Resources res = getResources();

		pendingCancelOrder = order;
		if(order.getStockCode() == null || "".equals(order.getStockCode())) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(res.getText(R.string.trdsts_cancel))
		.setMessage(res.getText(R.string.trdsts_ref_no) + " : " + order.getRefNumber())
		.setCancelable(false)
		.setPositiveButton(res.getText(R.string.confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				sendCancelOrder(pendingCancelOrder);
				pendingCancelOrder = null;
			}
		})
		.setNegativeButton(res.getText(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				pendingCancelOrder = null;
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}	

	public void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	
	/**
	 * Only read through isPaneVisible; updateQuotes writes the tip text only while it is false.
	 */
	private boolean paneVisible = false;

	public boolean isPaneVisible() {		
		return paneVisible;
	}

	/**
	 * Handles the typed trade messages registered in onCreateView, matching the type ignoring
	 * case. accountInfo updates and draws purchasing power only; orderBook and portfolio rebuild
	 * their list and continue to finishRefresh; tradeUpdate and any other type stop without a
	 * redraw.
	 */
	@Override
	public void processMessage(MsgBase message) {
		String msgId = message.getMsgType();
		if(msgId.equalsIgnoreCase("orderBook")) {
			applyOrderBookResponse((OrderBookResponse)message);
		} else if(msgId.equalsIgnoreCase("accountInfo")) {
			applyAccountResponse((AccountResponse)message);
			showPurchasingPower();
			return;
		} else if(msgId.equalsIgnoreCase("portfolio")) {
			applyPortfolioResponse((PortfolioResponse)message);
		} else if(msgId.equalsIgnoreCase("tradeUpdate")) {
			applyTradeUpdate((UpdateResponse)message);
			return;
		} else {//invalid message
			return;
		}
		//order book or portfolio case
		finishRefresh();
	}

	/**
	 * Replaces the list subscription with the selected stock alone and three quote types, so list
	 * updates stop until the next finishRefresh rebuilds them. The reply is handled by the
	 * non-list branch of updateQuotes.
	 */
	public void subscribeSelectedQuote() {
		String stockKey = Util.stripLeadingZeros(OrderBookAdapter.selectedStockKey);
		unsubscribe(quoteKeys, quoteTypes);
		quoteTypes.clear();
		quoteKeys.clear();
		quoteKeys.add(stockKey);
		quoteTypes.add("34");
		quoteTypes.add("52");
		quoteTypes.add("53");
		pendingMode = SELECTED_QUOTE;
		requestQuotes(quoteKeys, quoteTypes, true);
	}
	
	/**
	 * Shared by the refresh icon and, through DefaultTabClickListener, the six tabs. The refresh
	 * icon closes the tickets; a tab click swaps backgrounds and redraws; both end by showing the
	 * header row that fits the current tab.
	 */
	class TabClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			if(view == refreshIcon) {
				if (bidAskTicket!=null)
					bidAskTicket.dismissTicket();
				if (bidAskChinaTicket != null) {
					bidAskChinaTicket.clearStockDisplay();
				}
			} else {
				// A view not found among tabViews leaves currentTab unchanged, so it equals
				// previousTab and the click returns, as a click on the already selected tab does.
				previousTab = currentTab;
				for(int i=0; i<tabViews.length; i++) {
					if(view == tabViews[i]) {
						currentTab = i;
						break;				
					}
				}
				if(currentTab == previousTab) return;

				if (bidAskTicket!=null)
					bidAskTicket.dismissTicket();

				if(previousTab >= 0) {
					tabViews[previousTab].setBackgroundResource(tabIcons[previousTab]);
				}
				tabViews[currentTab].setBackgroundResource(tabIconsSelected[currentTab]);

				// Switching to or from tab 5 subscribes the quotes of the list now shown and redraws
				// through finishRefresh. Switching between tabs 0-4 redraws from the cached orderList
				// without a new request.
				if(currentTab == 5 || previousTab == 5) {
					previousTab = currentTab;
					finishRefresh();
				} else {
					previousTab = currentTab;
					refreshDisplay();
				}
			}
			// Tab 5 shows portfolioRow; every other tab shows orderStatusRow.
			if(currentTab == 5) {
				portfolioRow.setVisibility(View.VISIBLE);
				orderStatusRow.setVisibility(View.GONE);
			} else {
				portfolioRow.setVisibility(View.GONE);
				orderStatusRow.setVisibility(View.VISIBLE);
			}
		}
	};
	
	class ListScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// Keep the trailing blank rows from scrolling into view on their own
				int scrollLimit = (view.getCount() - 5 - 1);
				int pos = view.getFirstVisiblePosition();
				if ( pos >=scrollLimit) {
					view.setSelection(scrollLimit);
					break;
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.initConfig();
	}
	
	/**
	 * Finds the views, resets tab state to tab 0 with no previous tab, builds both tickets and
	 * registers for the four trade message types processMessage handles; onDestroyView undoes that
	 * registration.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppSettings.applyLanguage(MQS.appContext, Integer.parseInt(AppSettings.language));
		
		rootView = inflater.inflate(R.layout.trade_landscape, null);
		currentTab = 0;
		previousTab = -1;
		sessionId = ServerSession.sessionParams.get("sessionId");
		
		// A refresh_interval string that is not a number gives 0.
		try {
			String timerStr = getResources().getText(R.string.refresh_interval).toString();
			refreshInterval = Integer.parseInt(timerStr);
		} catch (NumberFormatException e) {
			refreshInterval = 0;
		}
		accountNoView = (TextView)rootView.findViewById(R.id.tv_acc_no);		
		purchasingPowerView =(TextView)rootView.findViewById(R.id.tv_pp_value);
		orderStatusRow = (TableRow)rootView.findViewById(R.id.tr_orderStatus);
		portfolioRow = (TableRow)rootView.findViewById(R.id.tr_portfolio);
		orderListView = (ListView)rootView.findViewById(R.id.lv_trade_landscape_orderbook);
		portfolioListView = (ListView)rootView.findViewById(R.id.lv_client_portfolio);
		tipTextView = (TextView) rootView.findViewById(R.id.tv_tiptext);
		
		messageView = (TextView)rootView.findViewById(R.id.tv_msg);
		messageTable = (TableLayout)rootView.findViewById(R.id.tl_msg);
		loadingLayout = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
		tradeLandscapeButton = (ImageButton)rootView.findViewById(R.id.trade_landscape_btn);
		
		accountNoView.setText(ServerSession.sessionParams.get("accountId"));
		refreshIcon = (ImageView)rootView.findViewById(R.id.iv_refresh);
		
		tabViews[0] = (TextView)rootView.findViewById(R.id.tv_tab_0);
		tabViews[1] = (TextView)rootView.findViewById(R.id.tv_tab_1);
		tabViews[2] = (TextView)rootView.findViewById(R.id.tv_tab_2);
		tabViews[3] = (TextView)rootView.findViewById(R.id.tv_tab_3);
		tabViews[4] = (TextView)rootView.findViewById(R.id.tv_tab_4);
		tabViews[5] = (TextView)rootView.findViewById(R.id.tv_tab_5);
		
		tabIcons[0] = R.drawable.trad_land1_nor;
		tabIcons[1] = R.drawable.trad_land2_nor;
		tabIcons[2] = R.drawable.trad_land3_nor;
		tabIcons[3] = R.drawable.trad_land4_nor;
		tabIcons[4] = R.drawable.trad_land5_nor;
		tabIcons[5] = R.drawable.trad_land6_nor;
		
		tabIconsSelected[0] = R.drawable.trad_land1_sel;
		tabIconsSelected[1] = R.drawable.trad_land2_sel;
		tabIconsSelected[2] = R.drawable.trad_land3_sel;
		tabIconsSelected[3] = R.drawable.trad_land4_sel;
		tabIconsSelected[4] = R.drawable.trad_land5_sel;
		tabIconsSelected[5] = R.drawable.trad_land6_sel;
		
		// Both tickets are built for this fragment; openModifyTicket and openSellTicket pick one
		// by exchange, and responseHandler routes their replies by their pending ids.
		bidAskTicket = BidAskTicketForQuoteFM.newInstance(this);
		bidAskChinaTicket = BidAskChinaTicketForQuoteFM.newInstance(this);

		// DefaultTabClickListener adds nothing to TabClickListener, so the refresh icon and the
		// tabs share one onClick.
		refreshIcon.setOnClickListener(new TabClickListener());
		for(int i=0; i<tabViews.length; i++) {
			tabViews[i].setOnClickListener(new DefaultTabClickListener(this));
		}
		orderListView.setOnScrollListener(new ListScrollListener());
		portfolioListView.setOnScrollListener(new ListScrollListener());
		TradeConnection.register2("portfolio", this);
		TradeConnection.register2("orderBook", this);
		TradeConnection.register2("accountInfo", this);
		TradeConnection.register2("tradeUpdate", this);
		tipTextView.setText(getResources().getString(R.string.trade_land_refreshinfo));
		// The landscape button closes the hosting activity.
		tradeLandscapeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		return rootView;
	}
	
	/**
	 * Lists are emptied and dropped; responseQueue set to null makes onTradeResponse and
	 * responseHandler return early for replies arriving afterwards.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		orderList.clear();
		displayOrderList.clear();
		portfolioList.clear();
		orderList = null;
		displayOrderList = null;
		portfolioList = null;
		responseQueue = null;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		clearPendingRequests();
		// The trade replies registered for in onCreateView stop here: a reply to a closed page
		// would subscribe its quotes again and take MQS.currentFragment back from the trade page.
		for (String type : new String[]{"portfolio", "orderBook", "accountInfo", "tradeUpdate"}) {
			TradeConnection.unregister(type, this);
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Drops the current quote subscription; quoteKeys keeps its entries, and the next
	 * subscribeQuotes or subscribeSelectedQuote passes them to unsubscribe again before replacing
	 * them.
	 */
	@Override
	public void onPause() {
		super.onPause();
		unsubscribe(quoteKeys, quoteTypes);
	}
	


	/**
	 * MQS.currentFragment points back to this page on each resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		AppLogger.log("error", "TradeLandscapeActivity onResume");
		MQS.currentFragment = this;
	}

	@Override
	public void onStop() {
		super.onStop();
		AppLogger.log("error", "TradeLandscapeActivity onStop");
		new Intent(CHANGE_CLICK_ACTION);
	}
	
	/**
	 * Opens a modify ticket (ORDER_ACTION M) for an order: type B stays B, every other type is
	 * sent as A. The good-till date, which parseOrderJson formats with dashes, has each "-"
	 * replaced by "/". HKG orders go to bidAskTicket, all others to bidAskChinaTicket.
	 */
	public void openModifyTicket(OrderStruct order, int dir, double priceWithTickSize) {
		Intent intent = new Intent();
		Bundle extras = new Bundle();
		extras.putString("STOCK_CODE", order.getStockCode());
		extras.putString("BID_ASK", (order.getOrderType().equals("B") ? "B" : "A"));
		extras.putBoolean("SET_NOMINAL_PRICE", false);
		extras.putString("ALLOW_ACTION", "C");
		extras.putDouble("PRICE", priceWithTickSize);
		extras.putInt("QTY", order.getOrderQty());
		extras.putString("QUEUE_TYPE", order.getQueueType());
		extras.putBoolean("FLOAT_WIN", true);
		extras.putBoolean("RT_QUOTE", false);
		extras.putString("ORDER_ACTION", "M");
		extras.putString("REF_NO", order.getRefNumber());
		extras.putString("STOCK_NAME", order.getStockName());
		extras.putString("SRC", BidAskTicketForQuoteFM.srcLiquidateA);
		extras.putString("GTD", order.getGoodTillDate().replace("-", "/"));
		extras.putBoolean("ISFOCUS", false);

		extras.putString("EXCHANGE_CODE", order.getExchangeId());
			
		
		intent.putExtras(extras);
		if (order.getExchangeId().equals("HKG"))
			bidAskTicket.initFromIntent(intent, getActivity());
		else
			bidAskChinaTicket.openTicket(intent, getActivity());
	}
	
	/**
	 * Opens a new sell ticket (side A, ORDER_ACTION N) for the whole holding. The on-hand text
	 * loses its commas, so "1,200" gives QTY 1200; a parse failure or a zero holding leaves
	 * stockOnHand at 0 and nothing opens. The DTDC extras are added only when the holding has a
	 * non-empty code for them.
	 */
	public void openSellTicket(ClientPortfolioStruct portfolio,  int dir, final double priceWithTickSize){
		Intent intent = new Intent();
		Bundle extras = new Bundle();
		int stockOnHand = 0;
		try{
			stockOnHand = Integer.parseInt(Util.removeCommas(portfolio.getStockOnHand()));
		} catch (Exception e) {
		}
		if(stockOnHand > 0) {
			extras.putString("BID_ASK", "A");
			extras.putString("STOCK_CODE", portfolio.getStockCode());
			extras.putInt("QTY", stockOnHand);
			extras.putBoolean("SET_NOMINAL_PRICE", false);
			extras.putString("ALLOW_ACTION", "C");
			extras.putBoolean("FLOAT_WIN", true);
			extras.putString("QUEUE_TYPE", "E");
			extras.putBoolean("RT_QUOTE", false);
			extras.putString("ORDER_ACTION", "N");
			extras.putString("SRC", BidAskTicketForQuoteFM.srcLiquidateB);
			extras.putString("STOCK_NAME", portfolio.getStockName());
			extras.putString("CURRENCY", portfolio.getStockCurrency());
			extras.putDouble("PRICE", priceWithTickSize);
			extras.putBoolean("ISFOCUS", false);
			extras.putString("EXCHANGE_CODE", portfolio.getExchangeId());
			
			if(portfolio.getDtdcStockCode() != null && !portfolio.getDtdcStockCode().equals("")) {
				extras.putString("DTDC_STOCK", portfolio.getDtdcStockCode());
				extras.putString("DTDC_STOCK_ONHAND", portfolio.getDtdcStockOnHand());
	        }
			intent.putExtras(extras);
			if (portfolio.getExchangeId().equals("HKG"))
				bidAskTicket.initFromIntent(intent, getActivity());
			else
				bidAskChinaTicket.openTicket(intent, getActivity());
		}
	}
	
	/**
	 * Rebuilds the list subscription for the tab now shown: on tabs 0 to 4 only orders on
	 * exchanges Util.isUnspecifiedExchange accepts are looked at, on tab 5 every real holding. The
	 * HashSet merges duplicate keys, so two orders in the same stock make one key. With no key
	 * left, no request goes out, pendingMode is untouched and finishRefresh redraws at once.
	 */
	protected void subscribeQuotes() {
		unsubscribe(quoteKeys, quoteTypes);
		quoteTypes.clear();
		quoteKeys.clear();
		HashSet<String> stockKeys = new HashSet<String>();
		for (int i = 0; currentTab != 5 && i < orderList.size(); i++) {
			OrderStruct order = orderList.get(i);
			if(order.getStockCode().length() == 0) continue;
			// The key is the exchange's entry in TradeConfig.brokerGroups followed by the code
			// passed through Util.stripLeadingZeros; updateQuotes builds the same key to find the
			// cached quote.
			String stockKey = TradeConfig.brokerGroups.get(order.getExchangeId()) + Util.stripLeadingZeros(order.getStockCode());
			QuoteItem2 tmpQuote = ServerSession.findQuote(stockKey);
			// Such orders lose name and currency first; when Util.ensureSecurityNameSet returns
			// true for the cached quote the key is subscribed and updateQuotes fills them later,
			// otherwise they are copied from the cached quote now.
			if(Util.isUnspecifiedExchange(order.getExchangeId())) {
				order.setStockName("");
				order.setStockCcy("");
				if(Util.ensureSecurityNameSet(tmpQuote)) {
					stockKeys.add(stockKey);
				} else {
					order.setStockName(tmpQuote.getStockName());
					order.setStockCcy(tmpQuote.getCurrency());
				}
			}
		}
		for (int i = 0; currentTab == 5 && i < portfolioList.size(); i++) {
			ClientPortfolioStruct pf = portfolioList.get(i);
			if(pf.getStockCode().length() == 0) continue;				
			String stockKey =TradeConfig.brokerGroups.get(pf.getExchangeId()) + Util.stripLeadingZeros(pf.getStockCode());
			stockKeys.add(stockKey);
		}
		if (stockKeys.size() > 0) {
			quoteKeys.addAll(stockKeys);
			quoteTypes.add("2");
			quoteTypes.add("3");
			quoteTypes.add("4");
			quoteTypes.add("84");
			quoteTypes.add("85");
			quoteTypes.add("201");
			quoteTypes.add("34");
			pendingMode = LIST_QUOTES;
			requestQuotes(quoteKeys, quoteTypes, false);
		}

	}
	
	/**
	 * Queues the reply and posts an empty message, so responseHandler handles it on its own Looper
	 * rather than on the caller's thread.
	 */
	@Override
	public void onTradeResponse(ApiResponse response) {
		AppLogger.trace(TAG, "handleTradeResponse is called");
		if (responseQueue == null)
			return;

		responseQueue.push(response);
		responseHandler.sendMessage(responseHandler.obtainMessage());
	}

}
