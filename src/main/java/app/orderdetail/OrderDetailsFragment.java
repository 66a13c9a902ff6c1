/*
 * Shows one trading order and the trades filled against it, and keeps both current while the
 * fragment is visible. onStart passes the arguments to loadArguments, which reads the order
 * reference, exchange, stock name and currency, clears any earlier order and trades, and registers
 * for "orderBook", "tradeBook" and "tradeUpdate" messages. processMessage sends each message by
 * its type to a handler, which updates the shared order, trades and errorMessage fields and then
 * redraws through bindOrder or bindTrades. onTradeBook reads errorMessage without a null check, so
 * it relies on an order book reply having been handled first.
 */
package app.orderdetail;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.ParseException;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.components.AutoTextView;
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.nstd.msg.Order;
import com.telvezo.nstd.msg.OrderBookResponse;
import com.telvezo.nstd.msg.Trade;
import com.telvezo.nstd.msg.TradeBookResponse;
import com.telvezo.nstd.msg.UpdateResponse;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.struct.OrderStatusStruct;
import com.telvezo.struct.OrderStruct;
import com.telvezo.struct.OrderTypeStruct;
import com.telvezo.struct.ZalteFenStruct;
import com.telvezo.util.Util;

import app.quote3.AShareQuoteFragment;
import app.server.ServerSession;
import app.trade.MessageRegistry;
import app.trade.ReturnCodeMessages;
import app.trade.TradeConnection;
import quote.QuoteItem2;
import app.request.ApiMessageThread;
import app.request.TaskQueue;
import app.quote4.AppLogger;
import app.quote4.TradeConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class OrderDetailsFragment extends AShareQuoteFragment {
    public static TaskQueue responseQueue = new TaskQueue();
    View rootView;
    private TransTextView tvMarket;
    private TextView tvAccountNo, tvMessage;
    private TextView tvDateTime, tvRefNo;
    TextView tvRemarkTitle;
    private AutoTextView tvOrderType, tvStockCode, tvStockName;

    private TextView tvTotalQty; //Traded Shares

    private TextView tvOfferPrice, tvAvgExePrice, tvCurrency, tvSharesUnit, tvStatus, tvOrderClass, tvReasonReject, tvZero;
    private TableRow rowSettlementCcy, rowGoodTillDate, rowInfo, rowNoTrades;
    private TextView tvSettlementCcy, tvGoodTillDate;
    private TableLayout layoutPrice, layoutQty, layoutMsgTable, layoutAvgExePrice;

    private OrderStruct order = null;
    private ArrayList<ZalteFenStruct> trades = null;
    /**
     * An empty errorMessage means the last order book reply succeeded; a non-empty one replaces
     * the order view and makes onTradeBook ignore trade book replies until a success or a matching
     * trade update clears it.
     */
    private String errorMessage, placeholder = "";
    private LinearLayout layoutLoading, layoutOrderDetail;
    /**
     * -1 marks that no request is pending; releaseRequest restores this value after cancelling.
     */
    private int pendingRequestId = -1;
    private String sharedLabel = "";
    ProgressDialog progressDialog = null;
    private boolean isRequesting = false;

    /**
     * orderRef comes from the arguments and is the key every incoming order and trade is matched
     * against; stockUnit is appended to the quantity text.
     */
    public String orderRef = "", stockUnit = "";
    private String stockName = "", exchangeCode = "", currency = "";

    /**
     * Fills the order section. A non-empty errorMessage replaces the whole binding with that
     * message. errorMessage is null until the first order book response, and a null order binds nothing.
     */
    private void bindOrder(OrderStruct order) {

        if (errorMessage != null && !errorMessage.equals("")) {
            tvMessage.setText(errorMessage);
            return;
        }
        if (order == null) return;

        // Currency from the arguments takes precedence, and the order's stock currency is used
        // only when the argument is empty; the result is also used later by bindTrades.
        currency = (currency.equals("")) ? order.getStockCcy() : currency;

        tvAccountNo.setText(order.getAccountId());
        tvRefNo.setText(order.getRefNumber());
        String sType = "";
        Resources r = getResources();
        tvDateTime.setText(order.getOrderDatetime());
        // Only type "B" is shown as a buy with the bid colour; any other type is shown as a sell.
        if (order.getOrderType().equals("B")) {
            sType = (String) r.getText(R.string.buy);
            tvOrderType.setBackgroundColor(r.getColor(R.color.bid));
        } else {
            sType = (String) r.getText(R.string.sell);
            tvOrderType.setBackgroundColor(r.getColor(R.color.ask));
        }
        tvOrderType.setText(sType);

        tvStockCode.setText(order.getStockCode());

        tvMarket.setText(Util.getFilterString(order.getExchangeId(), getActivity()));
        tvMarket.setBackgroundColor(Util.getExchangeColor(order.getExchangeId(), getActivity()));

        // The quote key is the broker group mapped to the argument exchange code, followed by the
        // stock code as returned by Util.stripLeadingZeros.
        String stockSymbol = TradeConfig.brokerGroups.get(this.exchangeCode)
                + Util.stripLeadingZeros(order.getStockCode());
        QuoteItem2 quote = ServerSession.findQuote(stockSymbol);
        // The order's name is reset to "--" and replaced by the quote name when a quote is found,
        // while the view shows the name passed in the arguments.
        order.setStockName("--");
        if (quote != null) {
            order.setStockName(quote.getName());
        }
        tvStockName.setText(this.stockName);

        String price = "";
        double dPrice = 0;
        try {
            // A price that cannot be parsed leaves dPrice at 0, which for an "M" order hides the
            // price below.
            dPrice = Double.valueOf(Util.formatPlainThreeDecimals(order.getOrderPrice()));
        } catch (Exception e) {
        }

        price = currency + " " + Util.formatPlainThreeDecimals(dPrice);
        tvOfferPrice.setText(price);

        // Order type 'A', or type 'M' without a price, has no price to show
        if (order.getOrigOrderType().equals("A") || (this.order.getOrigOrderType().equals("M") && dPrice <= 0)) {
            tvOfferPrice.setText("---");
        }
        // Shown as executed over ordered quantity, for example 300 executed of 1000 gives
        // "300/1000" followed by the unit, each number passed through Util.formatIntText.
        tvSharesUnit.setText(Util.formatIntText(order.getExeQty()) + "/" +
                Util.formatIntText(order.getOrderQty()) + " " + this.stockUnit);

        tvStatus.setText(applyStatus(order.getStatus()));

        // A positive string resource id is shown as localized text; otherwise the raw order type
        // code is shown.
        OrderTypeStruct orderTypeStruct = OrderTypeStruct.getOrderTypeStruct(order.getOrigOrderType(), getActivity());
        if (orderTypeStruct.getOrderTypeStringId() > 0)
            tvOrderClass.setText(orderTypeStruct.getOrderTypeStringId());
        else
            tvOrderClass.setText(orderTypeStruct.getOrderTypeCode());

        // This uses the exchange code from the arguments, while the good-till-date row below
        // checks the order's own exchange id.
        if (this.exchangeCode.equals("HKG") || this.exchangeCode.equals("ASHG")) rowSettlementCcy.setVisibility(View.GONE);
        else {
            rowSettlementCcy.setVisibility(View.VISIBLE);

            String settleCcy = order.getSettleCcy();
            if (settleCcy != null && !settleCcy.equals(""))
                tvSettlementCcy.setText(order.getSettleCcy());
            else tvSettlementCcy.setText("---");
        }
        if(order.getExchangeId().equals("HKG")) {
            rowGoodTillDate.setVisibility(View.VISIBLE);
            // An empty good-till date means the order lasts for the day. Both branches set or
            // clear the strike-through flag explicitly, because the same view is rebound on each
            // order update and would otherwise keep the previous state.
            if (order.getGoodTillDate().equals("")) {
                String goodTillDate = r.getString(R.string.goodTillDate_today);
                tvGoodTillDate.setPaintFlags(tvGoodTillDate.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                tvGoodTillDate.setText(goodTillDate);
            } else {
                // The date is struck through only when the status is "CN" and the system cancel
                // flag is "N".
                if (this.order.getStatus().equals("CN") && this.order.getSystemCancelFlag().equals("N"))
                    tvGoodTillDate.setPaintFlags(tvGoodTillDate.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                else tvGoodTillDate.setPaintFlags(tvGoodTillDate.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                tvGoodTillDate.setText(Util.formatDateWithDashes(order.getGoodTillDate()));
            }
        }else{
            rowGoodTillDate.setVisibility(View.GONE);
        }

        // A missing or empty reject reason is shown as "---".
        String message = order.getRejectReason();
        if(message == null || "".equals(message))
			message = "---";

        this.tvRemarkTitle.setGravity(Gravity.RIGHT);
        // The title reads as a reject cause only for status "Rej"; every other status uses the
        // remark label.
        this.tvRemarkTitle.setText(order.getStatus().equals("Rej")?R.string.ordTicketDetail_rejectcause:R.string.eipoapplications_label_remark);
        tvReasonReject.setText(message);
    }

    /**
     * Shows either the traded rows or the no-trades row, never both.
     */
    private void showTradeSection(boolean showTraded) {
        if (showTraded) {
            this.rowInfo.setVisibility(View.VISIBLE);
            this.rowNoTrades.setVisibility(View.GONE);
        } else {
            this.rowInfo.setVisibility(View.GONE);
            this.rowNoTrades.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Summarizes the trades: their total quantity, their quantity-weighted average price, and one
     * price/quantity row pair per distinct price. It is called on every trade book reply and every
     * matching trade update, so it rebuilds the rows from scratch each time.
     */
    private void bindTrades(ArrayList<ZalteFenStruct> trades) {
        if (trades == null) {
            showTradeSection(false);
            return;
        }
        if (trades.size() == 0) {
            showTradeSection(false);
            return;
        }
        showTradeSection(true);

        // Keys are the raw price strings, so the TreeMap orders them as text, not by number:
        // "10.5" comes before "9.8".
        TreeMap map = new TreeMap();

        ZalteFenStruct trade = null;
        int totalQty = 0;
        double totalCost = 0;
        double executedPrice = 0;
        int tradeQty = 0;
        // compute trades, summing quantities per executed price
        for (int i = 0; i < trades.size(); i++) {
            trade = trades.get(i);
            try {
                // An unparseable quantity counts as 0 but its price is still added as a key.
                tradeQty = Integer.valueOf(trade.getTradeQty());
            } catch (NumberFormatException e) {
                tradeQty = 0;
                AppLogger.error("OrderDetailsActivity", "Error parsing trade qty: " + e);
            }
            totalQty += tradeQty;
            try {
                executedPrice = Double.valueOf(trade.getExePrice());
                // A trade whose price cannot be parsed is left out of the cost but still counts
                // toward totalQty.
                totalCost += tradeQty * executedPrice;
            } catch (NumberFormatException e) {
                AppLogger.error("OrderDetailsActivity", "Error parsing trade price: " + e);
            }
            String price = trade.getExePrice();
            if (map.containsKey(trade.getExePrice())) {
                // tradeQty is reused as the running sum for this price: trades of 100 and 200 at
                // "1.20" leave "1.20" mapped to 300.
                tradeQty += (Integer) map.get(price);
            }
            map.put(price, tradeQty);
        }

        Resources r = getResources();

        tvTotalQty.setText(Util.formatIntText(totalQty));
        tvTotalQty.setTextColor(r.getColor(R.color.black));
        // Example: 100 at 1.20 and 300 at 1.30 give a cost of 120 + 390 = 510 over 400 shares, an
        // average of 1.275. If every quantity is 0, this double division gives NaN.
        double avePrice = totalCost / totalQty;

        try {
            tvAvgExePrice.setText(Util.formatPlainThreeDecimals(avePrice));
            tvCurrency.setText(currency);
        } catch (ParseException e) {
            AppLogger.error("OrderDetailsActivity", "Error parsing avg trade price: " + e);
        }

        // Clearing both tables first stops rows from piling up across repeated binds.
        layoutPrice.removeAllViews();
        layoutQty.removeAllViews();


        // Each price adds one row to the price table and one to the quantity table in the same
        // order, so the two columns stay aligned.
        for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();

            // textSize
            float textSize = 16 * MQS.defaultScale;

            // add normal price text view
            TableRow trPrice = new TableRow(getActivity());
            trPrice.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            trPrice.setGravity(Gravity.RIGHT);
            // add normal qty text view
            TableRow trQty = new TableRow(getActivity());
            trQty.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            trQty.setGravity(Gravity.RIGHT);

            TextView tvRowPrice = new TextView(getActivity());
            tvRowPrice.setTextColor(r.getColor(R.color.black));
            tvRowPrice.setTextSize(textSize);
            try {
                // If the key is not a number, the row is still added with empty text, which keeps
                // the two tables aligned.
                tvRowPrice.setText(Util.formatPlainThreeDecimals(Double.parseDouble((String) (entry.getKey()))));
            } catch (NumberFormatException e) {
                AppLogger.error("OrderDetailsActivity", "Error parsing trade price: " + e);
            }
            trPrice.addView(tvRowPrice);
            layoutPrice.addView(trPrice);

            TextView tvRowQty = new TextView(getActivity());
            tvRowQty.setTextColor(r.getColor(R.color.black));
            tvRowQty.setTextSize(textSize);
            tvRowQty.setText(Util.formatIntText((Integer) (entry.getValue())));
            trQty.addView(tvRowQty);
            layoutQty.addView(trQty);
        }
    }


    /**
     * Ignored once the fragment is detached. On success errorMessage becomes empty, which allows
     * the trade book to be handled. On failure the order field keeps its earlier value, but
     * bindOrder then shows only the error text.
     */
    private void onOrderBook(OrderBookResponse msg) {

        if (getActivity() == null) return;

        layoutLoading.setVisibility(View.GONE);
        if (MessageRegistry.checkSuccess(msg)) {
            // If no order matches, order becomes null and bindOrder draws nothing beyond hiding
            // the loading view.
            this.order = findOrder(msg, this.orderRef, this.exchangeCode);
            this.errorMessage = "";
        } else { // some errors
            Resources r = getActivity().getBaseContext().getResources();
            String returnCode = msg.getReturnCode();
            String rejectMsg = msg.getReturnMsg();
            this.errorMessage = ReturnCodeMessages.getNoTradeMessage(returnCode, r, rejectMsg);
        }

        bindOrder(this.order);
    }
    /**
     * Returns the first order whose original id and exchange both match, or null. Its position in
     * the response list is passed to getOrderDetails.
     */
    private OrderStruct findOrder(OrderBookResponse msg, String origOrderId, String exchangeId){
        Order order;
        OrderStruct found = null;
        List<Order> orders = msg.getOrders();
        for (int i = 0; i < orders.size(); i++) {
            order = orders.get(i);

            if (order.getOrigOrderId().equals(origOrderId)  && order.getExchangeId().equals(exchangeId)) {
                found = order.getOrderDetails(i);
                break;
            }
        }
        return found;
    }
    /**
     * A null status is looked up as "". Besides returning the label, this colours tvStatus as a
     * side effect.
     */
    private String applyStatus(String status) {
        Resources r = getResources();

        OrderStatusStruct statusStruct = null;
        if (status == null) status = "";
        statusStruct = OrderStatusStruct.getOrderStatusStruct(getActivity(), status);

        String orderStatus = (String) r.getText(statusStruct.getStatusStringId());
        tvStatus.setTextColor(statusStruct.getStatusColor());
        tvStatus.setBackgroundColor(statusStruct.getStatusBackgroundColor());
        ViewGroup.LayoutParams params = tvZero.getLayoutParams();
        // Setting tvZero's own layout params again makes Android request a new layout pass for it.
        tvZero.setLayoutParams(params);

        return orderStatus;
    }

    /**
     * Keeps only the trades of this order on this exchange. The index passed to getZalteFen is the
     * trade's position in the full response list, not in the filtered list.
     */
    private ArrayList<ZalteFenStruct> filterTrades(TradeBookResponse msg){
        Trade trade;
        ArrayList<ZalteFenStruct> orderTrades = new ArrayList<ZalteFenStruct>();
        List<Trade> tradesList = msg.getTrades();
        for (int i = 0; i < tradesList.size(); i++) {
            trade = tradesList.get(i);
            if(trade.getOrigOrderId().equals(this.orderRef) && trade.getExchangeId().equals(this.exchangeCode))
                orderTrades.add(trade.getZalteFen(i));
        }
        return orderTrades;
    }

    private void onTradeBook(TradeBookResponse msg) {
        if (getActivity() == null) {
            return;
        }
        // A pending error from the order book, or from an earlier trade book failure, blocks this
        // handler.
        if(!this.errorMessage.equals("")) return;

        if (MessageRegistry.checkSuccess(msg)) {
            this.trades = filterTrades(msg);
        } else { // some errors
            // On failure trades keeps its previous value, which is null right after loadArguments,
            // so bindTrades then shows the no-trades row. The error set here is not displayed
            // until the order is rebound.
            Resources r = getActivity().getBaseContext().getResources();
			String returnCode = msg.getReturnCode();
            errorMessage = msg.getReturnMsg();
			// The raw return message is kept unless the response reports itself as unsuccessful,
			// in which case the mapped no-trade message replaces it.
			if(!msg.isSuccessful())
				errorMessage = ReturnCodeMessages.getNoTradeMessage(returnCode, r, msg.getReturnMsg());
        }
        bindTrades(this.trades);
    }

    /**
     * A live update can carry a trade, an order or both, and each one found is merged separately.
     */
    private void onTradeUpdate(UpdateResponse msg) {
        Trade trade = msg.getTrade();
        if (trade != null) {
            // Trades are matched on the order reference alone, without the exchange check that
            // filterTrades applies.
            if (trade.getOrigOrderId().equals(this.orderRef)) { //trades
                this.errorMessage = "";
                boolean isAdd = true;
                ZalteFenStruct ts;
                if (this.trades == null) this.trades = new ArrayList<ZalteFenStruct>();
                for (int i = 0; i < this.trades.size(); i++) {
                    ts = this.trades.get(i);
                    // A trade with the same trade reference and exchange replaces the stored entry
                    // in place; anything else is appended. Either way the list is then redrawn in
                    // full.
                    if (ts.getTradeRef().equals(trade.getTradeRef()) && ts.getExchangeId().equals(trade.getExchangeId())) {
                        ts = trade.getZalteFen(i);
                        this.trades.set(i, ts);
                        isAdd = false;
                        break;
                    }
                }
                if (isAdd) {
                    ts = trade.getZalteFen(this.trades.size());
                    this.trades.add(ts);
                }
                bindTrades(this.trades);

            }
        }
        Order order = msg.getOrder();
        if (order != null) {
            if (order.getOrigOrderId().equals(this.orderRef)) { //order
                // A matching order replaces the stored order completely and is rebound, using
                // details index 0.
                this.order = order.getOrderDetails(0);
                bindOrder(this.order);
            }
        }
    }

	@Override
	public void updateQuotes(ArrayList<QuoteItem2> data) {
	}

	@Override
	public void refreshView() {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		String orientationLabel = "";
		// Checks the orientation of the screen
		if (MQS.appResources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			orientationLabel = "landscape";
		} else if (MQS.appResources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			orientationLabel = "portrait";
		} else return;
		AppLogger.log("info", orientationLabel);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Cancels the pending request and returns to the no-request state. onDestroyView calls it so a
	 * reply cannot arrive after the views are gone.
	 */
	public void releaseRequest() {
		this.isRequesting = false;
		ApiMessageThread.cancelRequest(this.pendingRequestId);
		this.pendingRequestId = -1;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		releaseRequest();
	}

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Inflating without a parent means layout params from the layout root are not applied
        // against a container.
        rootView = inflater.inflate(R.layout.order_details, null);
        Resources r = getResources();

        this.tvAccountNo = (TextView) rootView.findViewById(R.id.tv_orderdetail_accno);
        this.tvMessage = (TextView) rootView.findViewById(R.id.tv_orderdetail_msg);
        this.tvDateTime = (TextView) rootView.findViewById(R.id.tv_orderdetail_datetime);
        this.tvRefNo = (TextView) rootView.findViewById(R.id.tv_orderdetail_refno);
        this.tvOrderType = (AutoTextView) rootView.findViewById(R.id.tv_orderdetail_ordertype);

        this.tvStockCode = (AutoTextView) rootView.findViewById(R.id.tv_orderdetail_stockcode);
        this.tvStockName = (AutoTextView) rootView.findViewById(R.id.tv_orderdetail_stockname);
        this.tvMarket = (TransTextView) rootView.findViewById(R.id.stock_market);
        this.tvZero = (TextView) rootView.findViewById(R.id.tv_zero);
        // tvZero gets its text here; applyStatus only touches its layout params.
        this.tvZero.setText("0 ");

        this.layoutOrderDetail = (LinearLayout) rootView.findViewById(R.id.layout_orderdetail);

        this.tvTotalQty = (TextView) rootView.findViewById(R.id.totalQty);
        this.layoutPrice = (TableLayout) rootView.findViewById(R.id.tablelayout_price);
        this.layoutQty = (TableLayout) rootView.findViewById(R.id.tablelayout_Qty);
        this.layoutAvgExePrice = (TableLayout) rootView.findViewById(R.id.tablelayout_avgexeprice);

        this.tvAvgExePrice = (TextView) rootView.findViewById(R.id.tv_orderdetail_avgexeprice);
        this.tvCurrency = (TextView) rootView.findViewById(R.id.order_detail_currency);
        this.tvOfferPrice = (TextView) rootView.findViewById(R.id.tv_orderdetail_offerprice);
        this.tvSharesUnit = (TextView) rootView.findViewById(R.id.tv_orderdetail_sharesunit);

        this.tvStatus = (TextView) rootView.findViewById(R.id.tv_orderdetail_status);
        this.tvOrderClass = (TextView) rootView.findViewById(R.id.tv_orderdetail_class);
        this.tvSettlementCcy = (TextView) rootView.findViewById(R.id.tv_orderdetail_settlementCcy);
        this.tvReasonReject = (TextView) rootView.findViewById(R.id.tv_orderdetail_reasonrj);
        this.layoutMsgTable = (TableLayout) rootView.findViewById(R.id.tl_orderdetail_msg);
        this.rowInfo = (TableRow) rootView.findViewById(R.id.tr_orderdetail_info);

        // Loaded once per view creation and reused by every bindOrder call.
        this.stockUnit = (String) r.getText(R.string.stock_unit);

        this.layoutLoading = (LinearLayout) rootView.findViewById(R.id.layout_screenLoading);
        // no trades section
        this.rowNoTrades = (TableRow) rootView.findViewById(R.id.tr_tradedetail_transnothing);

        this.tvRemarkTitle = (TextView) rootView.findViewById(R.id.remark_title);

        rowSettlementCcy = (TableRow) rootView.findViewById(R.id.OrdDetail_SettlementCcy_row);
        rowGoodTillDate = (TableRow) rootView.findViewById(R.id.OrdDetail_GoodTillDate_row);
        tvGoodTillDate = (TextView) rootView.findViewById(R.id.tv_orderdetail_gtd);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Requires the views from onCreateView, which the fragment lifecycle creates before onStart
     * calls this.
     */
    public void loadArguments(Bundle bundle) {
        if (this.isRequesting) return;

        this.layoutMsgTable.setVisibility(View.GONE);
        this.layoutOrderDetail.setVisibility(View.VISIBLE);

        this.layoutPrice.removeViews(0, priceRowCount);
        this.layoutQty.removeViews(0, priceRowCount);
        this.layoutAvgExePrice.removeViews(1, avgRowCount);

        this.layoutLoading.setVisibility(View.VISIBLE);

        this.orderRef = bundle.getString("orderRef");
        this.stockName = bundle.getString("StockName");

        this.exchangeCode = bundle.getString("exchangeCode");
        this.currency = bundle.getString("currency");

        // Without an order reference, the loading view stays visible and no messages are
        // registered.
        if (this.orderRef == null || orderRef.equals("")) return;

        // Old order and trades are cleared before registering, so that updates are not merged into
        // data from a previous order. errorMessage is not reset here.
        this.trades = null;
        this.order = null;

        TradeConnection.register2("orderBook", this);
        TradeConnection.register2("tradeUpdate", this);
        TradeConnection.register2("tradeBook", this);

    }

    @Override
    public void onStart() {
        super.onStart();
        loadArguments(getArguments());
    }

    int avgRowCount = 0;
    int priceRowCount = 0;

    /**
     * Dispatches on the message type string, and each cast assumes the matching response class.
     * Other types are ignored.
     */
    @Override
    public void processMessage(MsgBase msg) {

        String type = msg.getMsgType();
        if (type.equals("orderBook")) {
            onOrderBook((OrderBookResponse)msg);
        }else if (type.equals("tradeBook")) {
            onTradeBook((TradeBookResponse)msg);
        }else if (type.equals("tradeUpdate")) {
            onTradeUpdate((UpdateResponse)msg);
        }
    }

}
