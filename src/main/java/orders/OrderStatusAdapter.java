/*
 * Adapts a list of orders for a ListView. getView reuses row views through a view holder. Rows
 * with an empty stock code become invisible fillers whose bottom padding stretches the list, using
 * heights shared through static fields on OrderBookFM. Filled rows show the order's fields, status
 * colours and quantities, and decide cancel and modify button visibility from Util checks plus
 * exchange-specific rules. Row taps go to actionListener for details. Button taps go to
 * cancelOrder and modifyOrder, which cast the fragment to OrderBookFM, so the adapter must be
 * created with that fragment.
 */
package orders;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talrotia.components.TransTextView;
import com.telvezo.components.AutoTextView;
import com.telvezo.orderbook.OrderBookFM;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.struct.OrderStatusStruct;
import com.telvezo.struct.OrderStruct;
import com.telvezo.util.Util;

import java.util.ArrayList;

import ui.trade.TradeMenuFragment;

public class OrderStatusAdapter extends BaseAdapter {

	private Fragment fragment;
	private Context context;
	private LayoutInflater inflater_;
	private ArrayList<OrderStruct> orderRowlist_;
	private Resources resources;
	TradeMenuFragment actionListener;

	private int lastPosition = 0;
	/**
	 * May be null; modifyOrder then looks it up from the activity by id the first time it is
	 * needed.
	 */
	ListView listView = null;

	public OrderStatusAdapter(Fragment fragment, ArrayList<OrderStruct> orderRowlist, ListView listView, TradeMenuFragment actionListener) {
		this.fragment = fragment;
		this.context = fragment.getActivity();

		// Cache the LayoutInflate to avoid asking for a new one each time.
		inflater_ = LayoutInflater.from(context);
		resources = context.getResources();
		orderRowlist_ = orderRowlist;
		this.listView = listView;
		this.actionListener = actionListener;
	}

	/**
	 * Only swaps the list reference and does not call notifyDataSetChanged, so rows change only
	 * when the list is next refreshed.
	 */
	public void setOrders(ArrayList<OrderStruct> orderRowlist) {
		this.orderRowlist_ = orderRowlist;
	}

	/* (non-Javadoc)
	 * @see android.widget.ListAdapter#getCount()
	 */
	@Override
	public int getCount() {
		return orderRowlist_.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return orderRowlist_.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids do not follow an order when the list is replaced or
		// reordered.
		return position;
	}

	private class OrderRowViewHolder {
		TransTextView accountId;
		TextView refNo;
		TextView orderDatetime;
		TextView orderType;
		TextView stockCode;
		AutoTextView stockName;
		TextView price;
		TextView stockCcy;
		TextView status;
		Button modifyButton;
		Button cancelButton;
		TransTextView market;
		View spreadLine;
		AutoTextView qtyText;
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows are not selectable as list items; taps are handled by the row and button listeners
		// set in getView.
		return false;
	}

	/* (non-Javadoc)
	 * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unneccessary calls
		final OrderStruct order = orderRowlist_.get(position);
		final OrderRowViewHolder holder;

		if (convertView == null) {
			convertView = inflater_.inflate(R.layout.trade_status_list, null);

			// Creates a ViewHolder and stores references to the children views
			// we want to bind data to.
			holder = new OrderRowViewHolder();
			holder.accountId = (TransTextView) convertView.findViewById(R.id.tv_account_id);
			holder.refNo = (TextView) convertView.findViewById(R.id.tv_ref_no);
			holder.orderDatetime = (TextView) convertView.findViewById(R.id.tv_order_datetime);
			holder.orderType = (TextView) convertView.findViewById(R.id.tv_order_type);
			holder.stockCode = (TextView) convertView.findViewById(R.id.tv_stock_code);
			holder.stockName = (AutoTextView) convertView.findViewById(R.id.tv_stock_name);
			holder.price = (TextView) convertView.findViewById(R.id.tv_price);
			holder.stockCcy = (TextView) convertView.findViewById(R.id.tv_order_stockCcy);
			holder.status = (TextView) convertView.findViewById(R.id.tv_order_sts);
			holder.modifyButton = (Button) convertView.findViewById(R.id.btn_modify);
			holder.cancelButton = (Button) convertView.findViewById(R.id.btn_cancel);
			holder.market = (TransTextView) convertView.findViewById(R.id.stock_market);
			holder.spreadLine = convertView.findViewById(R.id.spred_line);
			holder.qtyText = (AutoTextView) convertView.findViewById(R.id.tv_order_autoTextView);

			convertView.setTag(holder);

		} else {
			// Get the ViewHolder back
			holder = (OrderRowViewHolder) convertView.getTag();
		}
		//Only non-empty rows will store their heights
		if (!(order.getStockCode() == null || order.getStockCode().equals(""))) {
			// Each filled row stores its height in the shared static field, and later filler rows
			// read it.
			OrderBookFM.heightOffset = convertView.getHeight();
		}

		// Bind the data efficiently with the holder.
		if (order.getStockCode() == null || order.getStockCode().equals("")) { // DON'T show any row
			//Set the Bottom Side Padding 

			if (OrderBookFM.heightOffset < 0.8 * convertView.getHeight() || OrderBookFM.heightOffset > 1.2 * convertView.getHeight()) {
				// The stored height is reset when it is outside 80% to 120% of this row's height.
				// For example, with a row of 100, an offset of 130 becomes 100 and an offset of 90
				// is kept.
				OrderBookFM.heightOffset = convertView.getHeight();
			}
			// Filler padding fills the rest of the list. For example, with listHeight 800, an
			// offset of 100 and a row of 100, the padding is 800-100-100-5 = 595.
			convertView.setPadding(0, 0, 0, OrderBookFM.listHeight - OrderBookFM.heightOffset - convertView.getHeight() - 5);
			// INVISIBLE rather than GONE, so the padded filler still takes space.
			convertView.setVisibility(View.INVISIBLE);
		} else {
			// Recycled views may come from a filler, so padding and visibility are restored for
			// filled rows.
			convertView.setPadding(0, 0, 0, 0);
			convertView.setClickable(true);
			// A new listener is set on each bind so it captures this position's order, not one
			// from the recycled view's earlier use.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("orderRef", order.getRefNumber());
					bundle.putString("StockName", order.getStockName());
					bundle.putString("exchangeCode", order.getExchangeId());
					bundle.putString("currency", order.getStockCcy());
					intent.putExtras(bundle);
					actionListener.showOrderDetail(intent);
				}
			});
			convertView.setVisibility(View.VISIBLE);

			holder.accountId.setText(order.getAccountId());
			holder.stockCcy.setText(order.getStockCcy());
			holder.refNo.setText(order.getRefNumber());
			String orderDatetime = order.getOrderDatetime();
			try {
				// Drops the first 11 characters; for example, a 19-character value shows its last
				// 8. A shorter string makes subSequence throw, and the raw value is shown instead.
				holder.orderDatetime.setText(orderDatetime.subSequence(11, orderDatetime.length()));
			} catch (Exception e) {
				holder.orderDatetime.setText(orderDatetime);
			}
			// Text colour is reset on every bind because recycled views keep the previous row's
			// styling.
			holder.orderType.setTextColor(this.resources.getColor(R.color.white));
			// Any type other than "B", including null, is shown as a sell.
			if ("B".equals(order.getOrderType())) {
				holder.orderType.setText(this.resources.getText(R.string.buy));
				holder.orderType.setBackgroundColor(this.resources.getColor(R.color.bid));
			} else {
				holder.orderType.setText(this.resources.getText(R.string.sell));
				holder.orderType.setBackgroundColor(this.resources.getColor(R.color.ask));
			}
			holder.stockCode.setText(order.getStockCode());
			holder.stockName.setText(order.getStockName());

			double orderPrice = 0.00D;
			try {
				// The price is formatted to three decimals and parsed back. Any failure leaves
				// 0.0, which an "M" order then shows as "---".
				orderPrice = Double.valueOf(Util.formatPlainThreeDecimals(order.getOrderPrice()));
			} catch (Exception e) {

			}
			holder.price.setText(Util.formatPriceValue(orderPrice));

			// "A" orders always show "---"; "M" orders show it only when the parsed price is zero
			// or below.
			if (order.getOrigOrderType().equals("A")
					|| (order.getOrigOrderType().equals("M") && orderPrice <= 0)) {
				holder.price.setText("---");
			}

			// Change color of status
			OrderStatusStruct orderStatusStruct = OrderStatusStruct.getOrderStatusStruct(context, order.getStatus());
			// A zero string id clears the status text.
			if (orderStatusStruct.getStatusStringId() != 0) {
				// This overload takes a string resource id, which is why the zero case is handled
				// separately.
				holder.status.setText(orderStatusStruct.getStatusStringId());
			} else {
				holder.status.setText("");
			}
			holder.status.setTextColor(orderStatusStruct.getStatusColor());
			int backgroundColor = orderStatusStruct.getStatusBackgroundColor();
			holder.status.setBackgroundColor(backgroundColor);

			// exe_qty/order_qty
			String exeQty = Util.formatIntText(order.getExeQty());
			String orderQty = Util.formatIntText(order.getOrderQty());

			String exeQtyColor;

			// Equality is checked first, so 0/0 gets order_qty_color. For example, 500/1000 gets
			// the dark colour, 0/1000 the light one, and 1000/1000 order_qty_color.
			if (exeQty.equals(orderQty)) {
				exeQtyColor = context.getResources().getColor(R.color.order_qty_color) + "";
			} else if (exeQty.equals("0")) {
				exeQtyColor = context.getResources().getColor(R.color.order_exe_qty_light) + "";
			} else {
				exeQtyColor = context.getResources().getColor(R.color.order_exe_qty_dark) + "";
			}
			String orderQtyColor = "#09767D";
			String exeQtyHtml = "<font color='" + exeQtyColor + "'>" + exeQty + "</font>";
			String separator = "/";
			String orderQtyHtml = "<font color='" + orderQtyColor + "'>" + orderQty + "</font>";

			// Builds executed/ordered as two coloured spans, for example 500/1000.
			String qtyHtml = exeQtyHtml + separator + orderQtyHtml;
			holder.qtyText.setText(Html.fromHtml(qtyHtml));
			// The separator line is hidden first and shown again below only if a cancel or modify
			// button becomes visible.
			holder.spreadLine.setVisibility(View.INVISIBLE);

			// Base cancel visibility comes from Util; the HKG block after it may override this
			// result either way.
			if (Util.isAllowedForOrder(order.getStatus(), order.getOrigOrderType(), order.getExchangeId())) {
				holder.cancelButton.setVisibility(View.VISIBLE);
				holder.spreadLine.setVisibility(View.VISIBLE);
			} else {
				holder.cancelButton.setVisibility(View.INVISIBLE);
			}

			//HKG 
			if (order.getExchangeId().equals("HKG")) {
				if (order.getGtdFlag().equals("N")) {
					//day orders
					if (order.getStatus().equals("CN") || order.getStatus().equals("Rej") || order.getStatus().equals("F")) {
						holder.cancelButton.setVisibility(View.INVISIBLE);
						holder.spreadLine.setVisibility(View.INVISIBLE);
					}
				} else if (order.getGtdFlag().equals("Y")) {
					//gtd 
					if (order.getStatus().equals("Rej")
							|| (order.getStatus().equals("CN") && order.getSystemCancelFlag().equals("Y"))) {
						holder.cancelButton.setVisibility(View.VISIBLE);
						holder.spreadLine.setVisibility(View.VISIBLE);
					}
				}
			}

			//Amendable
			if (Util.isEligibleForBuy(order.getStatus(), order.getOrigOrderType(), order.getExchangeId())) {
				// The separator may also be shown here even when the cancel button is hidden.
				holder.modifyButton.setVisibility(View.VISIBLE);
				holder.spreadLine.setVisibility(View.VISIBLE);
			} else {
				holder.modifyButton.setVisibility(View.INVISIBLE);
			}

			// Listeners capture the bind-time position, so the handlers re-check it against the
			// current list size.
			holder.cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					cancelOrder(position);
				}
			});

			holder.modifyButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					modifyOrder(position);
				}
			});
			// Holding market
			holder.market.setText(Util.getFilterString(order.getExchangeId(), context));
			holder.market.setBackgroundColor(Util.getExchangeColor(order.getExchangeId(), context));
		}
		return convertView;
	}

	private void cancelOrder(int currentPos) {
		// Skips positions beyond the current list, for example after setOrders has installed a
		// shorter list.
		if (orderRowlist_.size() <= currentPos) {
			return;
		}
		OrderStruct currentOrder = orderRowlist_.get(currentPos);
		((OrderBookFM) fragment).showCancelConfirmDialog(currentOrder);
	}

	/**
	 * Opens the modify ticket, stores the index on the fragment, and then scrolls the list to that
	 * row.
	 */
	private void modifyOrder(int currentPos) {
		if (orderRowlist_.size() <= currentPos) {
			return;
		}

		OrderStruct selectedOrder = orderRowlist_.get(currentPos);
		((OrderBookFM) fragment).openModifyTicket(selectedOrder);
		((OrderBookFM) fragment).selectedDrawerIndex = currentPos;
		// Lazily resolves the list from the activity when none was given to the constructor.
		if (listView == null) {
			listView = (ListView) fragment.getActivity().findViewById(R.id.lv_trade_sts);
		}
		listView.setSelection(currentPos);
	}
}
