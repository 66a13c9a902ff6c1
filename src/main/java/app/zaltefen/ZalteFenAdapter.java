/*
 * Backs a ListView with a list of trade records. getCount and getItem read the list held in
 * trades, and getView fills one row per record. setData swaps in another list without notifying
 * the view, so the rows change only after notifyDataSetChanged is called.
 */
package app.zaltefen;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.struct.ZalteFenStruct;

import java.util.ArrayList;

/**
 * Today's executed trades, one row a fill: stock code and name, side, quantity, price,
 * currency, the order's reference number and the fill time.
 */
public class ZalteFenAdapter extends BaseAdapter {
	private final ZalteFenFragment fragment;
	private ArrayList<ZalteFenStruct> trades;

	public ZalteFenAdapter(ZalteFenFragment fragment, ArrayList<ZalteFenStruct> trades) {
		this.fragment = fragment;
		// The list is held, not copied, so the caller's later changes show on the next redraw; it
		// must not be null, since getCount calls size on it.
		this.trades = trades;
	}

	public void setData(ArrayList<ZalteFenStruct> trades) {
		this.trades = trades;
	}

	public int getCount() {
		return trades.size();
	}

	public Object getItem(int position) {
		return trades.get(position);
	}

	public long getItemId(int position) {
		// Positions serve as ids, so a row's id changes when the list changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A row is inflated only when no recycled one is given; every text view is set below,
			// so a reused row keeps nothing from an earlier trade.
			convertView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.zaltefen_list, null);
		}
		ZalteFenStruct trade = trades.get(position);
		((TextView) convertView.findViewById(R.id.tv_stock_code)).setText(trade.getStockCode());
		((TextView) convertView.findViewById(R.id.tv_stock_name)).setText(trade.getStockName());
		((TextView) convertView.findViewById(R.id.tv_order_type)).setText("B".equals(trade.getOrderType()) ? R.string.bid : R.string.ask);
		((TextView) convertView.findViewById(R.id.tv_trade_qty)).setText(trade.getTradeQty());
		((TextView) convertView.findViewById(R.id.tv_price)).setText(trade.getExePrice());
		((TextView) convertView.findViewById(R.id.tv_order_stockCcy)).setText(trade.getStockCcy());
		((TextView) convertView.findViewById(R.id.tv_ref_no)).setText(trade.getRefNumber());
		((TextView) convertView.findViewById(R.id.tv_order_datetime)).setText(trade.getExeTime());
		return convertView;
	}
}
