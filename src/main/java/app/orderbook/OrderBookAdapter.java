/*
 * Feeds a ListView with one row per order and lets the user expand a single active order to see
 * live bid, nominal and ask prices. getView binds each OrderStruct into a recycled OrderRowHolder,
 * and a row tap goes through selectRow, which collapses every other holder and expands the tapped
 * one. When the fragment's pane is visible, selectRow points the public static price views at that
 * row and asks TradeLandscapeFM to subscribe to the quote. Selection lives in selectedPosition
 * plus static fields shared across adapters, so each new adapter resets them in its constructor.
 */
package app.orderbook;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.struct.OrderStatusStruct;
import com.telvezo.struct.OrderStruct;
import com.telvezo.struct.OrderTypeStruct;
import com.telvezo.ticket.BidAskChinaTicketForQuoteFM;
import com.telvezo.ticket.BidAskTicketForQuoteFM;
import com.telvezo.tradeland.TradeLandscapeFM;
import com.telvezo.util.Util;
import app.quote4.TradeConfig;

import java.util.ArrayList;

public class OrderBookAdapter extends BaseAdapter {
	
	private TradeLandscapeFM fragment;
	private Context context;
	private LayoutInflater inflater;
	private Resources resources;
	private ArrayList<OrderStruct> orders;
	/**
	 * Static, so it is shared by every adapter. Each newly inflated holder is appended; TradeLandscapeFM
	 * clears the list before it creates a new adapter. selectRow walks this list to collapse every other row.
	 */
	public static ArrayList<OrderRowHolder> rowHolders = new ArrayList<OrderBookAdapter.OrderRowHolder>();
	/**
	 * Position of the expanded row; -1 means none, and selectRow ignores a tap on the row already
	 * held here.
	 */
	int selectedPosition = -1;  
	/**
	 * Key of the quote being watched: requestPrice sets it to the exchange's broker group followed
	 * by the stock code, loadPricesInRow to the bare stock code.
	 */
	public static String selectedStockKey;
	
	/**
	 * Public static handles on the selected row's bid, nominal and ask cells, set by requestPrice
	 * and loadPricesInRow and nulled by the constructor.
	 */
	public static TextView bidPriceView;
	public static TextView nominalView;
	public static TextView askPriceView;
	
	/**
	 * Package-private so PriceClickListener can check isTicketShowing on both tickets and route a
	 * tapped price to one of them.
	 */
	BidAskTicketForQuoteFM ticketFm;
	BidAskChinaTicketForQuoteFM chinaTicketFm;
	
	public OrderBookAdapter(TradeLandscapeFM fragment, ArrayList<OrderStruct> orders,BidAskTicketForQuoteFM ticketFm,BidAskChinaTicketForQuoteFM chinaTicketFm) {
		this.fragment = fragment;
		this.context = fragment.getActivity();
		this.inflater = LayoutInflater.from(context);
		this.resources = context.getResources();
		this.orders = orders;
		this.selectedPosition = -1;
		// These fields are static, so assigning them here resets selection state left behind by an
		// earlier adapter.
		this.selectedStockKey = null;
		this.askPriceView= null;
		this.nominalView= null;
		this.bidPriceView=null;
		this.ticketFm=ticketFm;
		this.chinaTicketFm=chinaTicketFm;
	}

	/**
	 * Opens the cancel dialog for the order at position; a position past the end of the list is
	 * ignored.
	 */
	private void showOrderDetail(int position) {
		if (orders.size() <= position) return;
		fragment.showCancelDialog(orders.get(position));
	}
	
	/**
	 * Set when selectRow has just subscribed a quote, so the next getView for the selected row
	 * skips a second subscription.
	 */
	boolean priceRequested = false;
	
	/**
	 * Tapping the already-selected row, or an order Util.isOrderActive rejects, changes nothing;
	 * otherwise both tickets are dismissed or cleared first. Example: with row 2 expanded and the
	 * pane visible, tapping row 5 hides row 2's detail, shows row 5's, sets selectedPosition to 5,
	 * hides row 5's get-price icon and subscribes its quote. With the pane hidden, row 5's cells
	 * show "-" and the icon stays for a manual request.
	 */
	private void selectRow(OrderRowHolder rowHolder, int position) {
		if (selectedPosition == position) {
			return;
		}
		else {
			if(!Util.isOrderActive(orders.get(position))){
				return;
			}
				ticketFm.dismissTicket();
				chinaTicketFm.clearStockDisplay();


				// Show / Hide row detail
				int rowHolderCount = rowHolders.size();
				// Walks every holder in the static rowHolders list because recycled rows bound to
				// other positions may still be expanded.
				for(int i = 0; i < rowHolderCount; i++) {
					OrderRowHolder otherHolder = rowHolders.get(i);
					if (otherHolder != rowHolder) {
						otherHolder.additionalInfoRow.setVisibility(View.GONE);
						otherHolder.priceView.setVisibility(View.GONE);
						otherHolder.priceHideView.setVisibility(View.VISIBLE);
					}
				}
				rowHolder.additionalInfoRow.setVisibility(View.VISIBLE);
				rowHolder.priceView.setVisibility(View.VISIBLE);
				rowHolder.priceHideView.setVisibility(View.GONE);

				// Request Price for Selected Stock
				selectedPosition = position;

				if (fragment.isPaneVisible()) {
					rowHolder.getPriceIcon.setVisibility(View.GONE);
					priceRequested = true;
					requestPrice(position, rowHolder);
				}
				else {
					rowHolder.bidPriceText.setText("-");
					rowHolder.nominalText.setText("-");
					rowHolder.askPriceText.setText("-");
					rowHolder.getPriceIcon.setVisibility(View.VISIBLE);
				}
		}
	}

	/**
	 * Called from selectRow and from the get-price icon. It builds the quote key, redirects the
	 * static price views to this row and blanks them to "-" before asking the fragment to
	 * subscribe.
	 */
	private void requestPrice(int position, OrderRowHolder rowHolder) {
		selectedStockKey = TradeConfig.brokerGroups.get(orders.get(position).getExchangeId())+orders.get(position).getStockCode();
		
	

		bidPriceView = rowHolder.bidPriceText;
		nominalView = rowHolder.nominalText;
		askPriceView = rowHolder.askPriceText;

		bidPriceView.setText("-");
		nominalView.setText("-");
		askPriceView.setText("-");

		fragment.subscribeSelectedQuote();
	}

	/**
	 * Opens the modify ticket with the tapped price, then scrolls the list to that row; an
	 * out-of-range position does nothing. The ListView is looked up from the fragment's view on
	 * first use and cached in orderListView.
	 */
	final void updatePriceAndScroll(int position, double price){
		if (orders.size() <= position) return;
		
		

		fragment.openModifyTicket(orders.get(position),position,price);

		if (orderListView == null) {
			orderListView = (ListView)fragment.getView().findViewById(R.id.lv_trade_landscape_orderbook);
		}

		orderListView.setSelection(position);
	}

	ListView orderListView = null;

	public int getCount() {
		return orders.size();
	}

	public Object getItem(int position) {
		return orders.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Every row reports disabled, so the ListView's own item clicks are off; taps reach the
	 * listener getView sets on each row view instead.
	 */
	public boolean isEnabled(int position) {
		return false;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		OrderStruct order = this.orders.get(position);
		OrderRowHolder rowHolder = null;
		// A new row view gets a holder stored as its tag and appended to rowHolders; a recycled
		// view reuses its tag, so each holder is added once.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.trade_landscape_orderbook, null);

			rowHolder = new OrderRowHolder();

			rowHolders.add(rowHolder);
			
			rowHolder.refNoView        = (TextView) convertView.findViewById(R.id.tv_ref_no);
			rowHolder.orderTypeView    = (TextView) convertView.findViewById(R.id.tv_order_type);
			rowHolder.stockCodeView    = (TextView) convertView.findViewById(R.id.tv_stock_code);
			rowHolder.stockNameView    = (TextView) convertView.findViewById(R.id.tv_stock_name);
			rowHolder.priceView        = (TextView) convertView.findViewById(R.id.tv_price);
			rowHolder.priceHideView    = (TextView) convertView.findViewById(R.id.tv_priceHide);
			rowHolder.queueTypeView    = (TextView) convertView.findViewById(R.id.tv_queueType);
			rowHolder.stockCcyView     = (TextView) convertView.findViewById(R.id.tv_order_stockCcy);
			rowHolder.statusView       = (TextView) convertView.findViewById(R.id.tv_order_sts);
			rowHolder.exeQtyView       = (TextView) convertView.findViewById(R.id.tv_exe_qty);
			rowHolder.cancelButton     = (Button)   convertView.findViewById(R.id.btn_cancel);
			rowHolder.bidPriceLabel    = (TextView) convertView.findViewById(R.id.tv_bidprice);
			rowHolder.bidPriceText     = (TextView) convertView.findViewById(R.id.bidPrice);
			rowHolder.nominalLabel     = (TextView) convertView.findViewById(R.id.tv_nominal);
			rowHolder.nominalText      = (TextView) convertView.findViewById(R.id.nominal);
			rowHolder.askPriceLabel    = (TextView) convertView.findViewById(R.id.tv_askprice);
			rowHolder.askPriceText     = (TextView) convertView.findViewById(R.id.askPrice);
			rowHolder.expandIcon       = (ImageView) convertView.findViewById(R.id.iv_expand);
			rowHolder.getPriceIcon     = (ImageView) convertView.findViewById(R.id.iv_getprice);
			rowHolder.additionalInfoRow = (TableRow) convertView.findViewById(R.id.tr_addtionInfo);
			rowHolder.bidLayout			= (LinearLayout) convertView.findViewById(R.id.bid_lin);
			rowHolder.nominalLayout		= (LinearLayout) convertView.findViewById(R.id.nom_lin);
			rowHolder.askLayout			= (LinearLayout) convertView.findViewById(R.id.ask_lin);
			convertView.setTag(rowHolder);
		} else {
			rowHolder =  (OrderRowHolder) convertView.getTag();
		}
		
		final OrderRowHolder row = rowHolder;

		// Rows whose order has a null or empty stock code become INVISIBLE, keeping their space
		// but showing nothing.
		if (order.getStockCode() != null && !order.getStockCode().equals("")) {
			convertView.setPadding(0, 0, 0, 0);
			convertView.setVisibility(View.VISIBLE);
			convertView.setClickable(true);

			// The tap nulls the cached static price strings before selecting, so cached prices
			// from an earlier selection are not shown for the new row.
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					bidValue = null;
					nominalValue = null;
					askValue = null;
					selectRow(row, position);
				}
			});

			// A recycled view may carry another position's expanded state, so visibility is reset
			// from selectedPosition on every bind.
			if(selectedPosition != position) {
			row.additionalInfoRow.setVisibility(View.GONE);
			row.priceView.setVisibility(View.GONE);
			row.priceHideView.setVisibility(View.VISIBLE);
			}else {
			row.additionalInfoRow.setVisibility(View.VISIBLE);
			row.priceView.setVisibility(View.VISIBLE);
			row.priceHideView.setVisibility(View.GONE);
			}

			// Set Value
			row.refNoView.setText(order.getRefNumber());

			row.stockCcyView.setText(order.getStockCcy());

			if ("B".equals(order.getOrderType())) {
				row.orderTypeView.setText(resources.getText(R.string.buy));
				row.orderTypeView.setTextColor(resources.getColor(R.color.trdsts_buy_color));
			}
			else {
				row.orderTypeView.setText(resources.getText(R.string.sell));
				row.orderTypeView.setTextColor(resources.getColor(R.color.trdsts_sell_color));
			}

			row.stockCodeView.setText(order.getStockCode());

			row.stockNameView.setText(order.getStockName());

			OrderTypeStruct orderTypeStruct = OrderTypeStruct.getOrderTypeStruct(order.getQueueType(), context);
			row.queueTypeView.setText(orderTypeStruct.getOrderTypeStringId());

			// If the formatted order price does not parse, orderPrice stays 0 and the row shows
			// the formatted 0.
			double orderPrice = 0;
			try {
				orderPrice = Double.valueOf(Util.formatPlainThreeDecimals(order.getOrderPrice()));
			} catch (Exception e) {}

			String priceText = Util.formatPlainThreeDecimals(orderPrice);
			row.priceView.setText(priceText);
			row.priceHideView.setText(priceText);

			OrderStatusStruct orderStatusStruct = OrderStatusStruct.getOrderStatusStruct(context, order.getStatus());
			row.statusView.setText(orderStatusStruct.getStatusStringId());
			row.statusView.setTextColor(orderStatusStruct.getStatusColor());
			row.exeQtyView.setText(Util.formatIntText(order.getExeQty()) + "/" + Util.formatIntText(order.getOrderQty()));

			// Set Cancel Button
			if (Util.isAllowedForOrder(order.getStatus(), order.getQueueType(), order.getExchangeId())) {
				// INVISIBLE rather than GONE keeps the button's space in the layout for orders
				// that cannot be cancelled.
				row.cancelButton.setVisibility(Button.VISIBLE);
				row.expandIcon.setVisibility(ImageView.VISIBLE);
			}
			else {
				row.cancelButton.setVisibility(Button.INVISIBLE);
				row.expandIcon.setVisibility(ImageView.INVISIBLE);
			}
			
			// Set Background
			if (Util.isEligibleForBuy(order.getStatus(), order.getQueueType(), order.getExchangeId())) {
				// Same Util.isEligibleForBuy test PriceClickListener applies before opening the
				// modify ticket when no ticket is showing.
				row.bidLayout.setBackgroundResource(R.drawable.white_margin);
				row.nominalLayout.setBackgroundResource(R.drawable.white_margin);
				row.askLayout.setBackgroundResource(R.drawable.white_margin);
			}
			else {
				row.bidLayout.setBackgroundResource(R.drawable.transparent_margin);
				row.nominalLayout.setBackgroundResource(R.drawable.transparent_margin);
				row.askLayout.setBackgroundResource(R.drawable.transparent_margin);				
			}

			// Cancel
			row.cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showOrderDetail(position);
				}
			});

			row.getPriceIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					requestPrice(position, row);
				}
			});

			// 'O' reads the order price cell and 'B', 'N', 'A' the bid, nominal and ask cells;
			// label and value share a listener type, and each bind replaces the previous
			// listeners.
			row.priceView.setOnClickListener(new PriceClickListener(this,'O',row,order,position));
			row.bidPriceLabel.setOnClickListener(new PriceClickListener(this,'B',row,order,position));
			row.bidPriceText.setOnClickListener(new PriceClickListener(this,'B',row,order,position));
			row.nominalLabel.setOnClickListener(new PriceClickListener(this,'N',row,order,position));
			row.nominalText.setOnClickListener(new PriceClickListener(this,'N',row,order,position));
			row.askPriceLabel.setOnClickListener(new PriceClickListener(this,'A',row,order,position));
			row.askPriceText.setOnClickListener(new PriceClickListener(this,'A',row,order,position));
			

			// Update Selected Price
			if (selectedPosition == position) {
				// Right after selectRow subscribed, priceRequested is true and neither branch
				// runs. Otherwise a visible pane resubscribes through loadPricesInRow, and a
				// hidden pane shows the three cached strings only when all are non-null, else "-".
				if (!priceRequested && fragment.isPaneVisible() ){
					loadPricesInRow(position, row);
				}
				else if(!priceRequested && !fragment.isPaneVisible()){
					if(askValue!=null&&nominalValue!=null&&bidValue!=null){
							row.askPriceText.setText(askValue);
							row.nominalText.setText(nominalValue);
							row.bidPriceText.setText(bidValue);
					}else{
							row.askPriceText.setText("-");
							row.nominalText.setText("-");
							row.bidPriceText.setText("-");
					}
				
				}
					// Cleared on every bind of the selected row, so the skip covers one rebind
					// only.
					priceRequested = false;
			}
		}
		else {
			convertView.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}
	
	/**
	 * Resubscribes the quote for a selected row when it is rebound. Unlike requestPrice, it also
	 * sets the get-price icon and uses the bare stock code as selectedStockKey.
	 */
	public void loadPricesInRow(int position, OrderRowHolder rowHolder) {
		if (fragment.isPaneVisible()) {
			rowHolder.getPriceIcon.setVisibility(View.GONE);
		}
		else {
			rowHolder.bidPriceText.setText("-");
			rowHolder.nominalText.setText("-");
			rowHolder.askPriceText.setText("-");
			rowHolder.getPriceIcon.setVisibility(View.VISIBLE);
		}

		selectedStockKey = orders.get(position).getStockCode();

	

		bidPriceView = rowHolder.bidPriceText;
		nominalView = rowHolder.nominalText;
		askPriceView = rowHolder.askPriceText;

		bidPriceView.setText("-");
		nominalView.setText("-");
		askPriceView.setText("-");

		fragment.subscribeSelectedQuote();
	}

	/**
	 * Cached price strings; every row tap nulls them, and getView shows them only while the pane
	 * is hidden and all three are set.
	 */
	public static String bidValue = null;
	public static String nominalValue = null;
	public static String askValue = null;

	/**
	 * Holds one inflated row's views; its constructor is private, so only OrderBookAdapter creates
	 * holders.
	 */
	class OrderRowHolder {
		TextView  refNoView;
		TextView  orderTypeView;
		TextView  stockCodeView;
		TextView  stockNameView;
		TextView  priceView;
		TextView  priceHideView;
		TextView  queueTypeView;
		TextView  stockCcyView;
		TextView  statusView;
		TextView  exeQtyView;
		Button    cancelButton;
		TableRow  additionalInfoRow;
		TextView  bidPriceLabel;
		TextView  bidPriceText;
		TextView  nominalLabel;
		TextView  nominalText;
		TextView  askPriceLabel;
		TextView  askPriceText;
		ImageView getPriceIcon;
		ImageView expandIcon;
		LinearLayout bidLayout;
		LinearLayout nominalLayout;
		LinearLayout askLayout;

		private OrderRowHolder() {}
	}
}
