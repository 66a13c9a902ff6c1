/*
 * Feeds the landscape trade view's holdings list from the portfolio list it is given, inflating
 * trade_landscape_portfolio rows and filling six text fields for each holding. The adapter keeps a
 * reference to that list rather than a copy, so changes made to it show once the adapter is
 * notified.
 */
package app.orderbook;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.struct.ClientPortfolioStruct;
import com.telvezo.ticket.BidAskChinaTicketForQuoteFM;
import com.telvezo.ticket.BidAskTicketForQuoteFM;
import com.telvezo.tradeland.TradeLandscapeFM;

import java.util.ArrayList;

/**
 * The holdings tab of the landscape trade view: one row a holding (code, name, on hand,
 * sellable, nominal, market value). Rows whose stock code is empty are the blank filler rows
 * TradeLandscapeFM appends, drawn empty.
 */
public class PortfolioListAdapter extends BaseAdapter {
	TradeLandscapeFM fragment;
	ArrayList<ClientPortfolioStruct> portfolios;
	BidAskTicketForQuoteFM ticketFm;
	BidAskChinaTicketForQuoteFM chinaTicketFm;
	LayoutInflater inflater;

	public PortfolioListAdapter(TradeLandscapeFM fragment, ArrayList<ClientPortfolioStruct> portfolios, BidAskTicketForQuoteFM ticketFm, BidAskChinaTicketForQuoteFM chinaTicketFm) {
		this.fragment = fragment;
		this.portfolios = portfolios;
		this.ticketFm = ticketFm;
		this.chinaTicketFm = chinaTicketFm;
		// Taking the inflater from the fragment's activity requires the fragment to be attached
		// when the adapter is built, because getActivity() returns null otherwise.
		this.inflater = LayoutInflater.from(fragment.getActivity());
	}

	public int getCount() {
		return portfolios.size();
	}

	public Object getItem(int position) {
		return portfolios.get(position);
	}

	public long getItemId(int position) {
		// Uses the position as the id, so ids do not stay with a holding when the list changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are; every field is rewritten below, so a blank row
		// never shows an earlier holding's text.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.trade_landscape_portfolio, null);
		}
		ClientPortfolioStruct portfolio = portfolios.get(position);
		// A null or empty code marks a filler row, and all six fields are then set to "".
		boolean blank = portfolio.getStockCode() == null || portfolio.getStockCode().equals("");
		((TextView) convertView.findViewById(R.id.tv_stock_code)).setText(blank ? "" : portfolio.getStockCode());
		((TextView) convertView.findViewById(R.id.tv_stock_name)).setText(blank ? "" : portfolio.getStockName());
		((TextView) convertView.findViewById(R.id.tv_stock_on_hand)).setText(blank ? "" : portfolio.getStockOnHand());
		((TextView) convertView.findViewById(R.id.tv_sellable_qty)).setText(blank ? "" : portfolio.getSellableQty());
		((TextView) convertView.findViewById(R.id.tv_nominal)).setText(blank ? "" : portfolio.getNominal());
		((TextView) convertView.findViewById(R.id.tv_mkt_value)).setText(blank ? "" : portfolio.getMktValue());
		return convertView;
	}
}
