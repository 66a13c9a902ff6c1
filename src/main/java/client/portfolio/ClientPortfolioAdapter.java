/*
 * Binds a list of ClientPortfolioStruct holdings to ListView rows, showing code, name, quantities,
 * price, market value, cost and unrealized profit or loss. Each row has Buy and Liquidate buttons
 * that open an order ticket through the owning fragment. getView recycles rows through a
 * ViewHolder kept in the row's tag and records each row's position in the fragment's positionViews
 * and viewPositions maps. The public flags percentMode and convertToHkd are set from outside and
 * change how P/L and market value are shown. Exchange rates from TradeStorage divide market value
 * in toHkdValue and multiply the P/L amount in calcUnrealizedPL.
 */
package client.portfolio;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talrotia.components.TransTextView;
import com.telvezo.components.AutoTextView;
import com.telvezo.nstd.msg.ExRates;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.struct.ClientPortfolioStruct;
import com.telvezo.ticket.BidAskTicketForQuoteFM;
import com.telvezo.util.SysSettings;
import com.telvezo.util.Util;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import app.server.AppSettings;

import app.quote4.AppLogger;

import app.trade.TradeStorage;

public class ClientPortfolioAdapter extends BaseAdapter {

	private ClientPortfolioFragment fragment;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Held by reference and read directly by getCount, getItem, getView and both click handlers,
	 * so those handlers see the list as it is at click time.
	 */
	private ArrayList<ClientPortfolioStruct> portfolioStructs;
	/**
	 * May be null at construction; the click handlers then look it up in the fragment's view under
	 * R.id.lv_client_portfolio.
	 */
	ListView listView = null;
	/**
	 * When true, calcUnrealizedPL returns a percentage of cost instead of an amount, and no
	 * exchange rate is applied.
	 */
	public boolean percentMode = false;
	/**
	 * When true, market value goes through toHkdValue. The market value and P/L currency labels
	 * then show the holding's own currency; when false they show "(HKD)".
	 */
	public boolean convertToHkd = false;
	/**
	 * These three flags are raised in getView as rows of each market are bound, and nothing in
	 * this class clears them after the constructor. The remarks under the last row therefore
	 * reflect every row bound so far.
	 */
	public boolean hasHkStock;
	public boolean hasAShareStock;
	public boolean hasGlobalStock;

	public ClientPortfolioAdapter(ClientPortfolioFragment f, ArrayList<ClientPortfolioStruct> value, ListView listView) {
		fragment = f;
		// Needs the fragment to be attached to an activity when the adapter is built, since
		// getActivity() is dereferenced here.
		this.context = f.getActivity().getBaseContext();
		this.inflater = LayoutInflater.from(context);
		portfolioStructs = value;
		this.listView = listView;
		hasHkStock = false;
		hasAShareStock = false;
		hasGlobalStock = false;
	}

	/**
	 * Strips commas from the market value, then divides it by the rate of the first ExRates entry
	 * whose from-currency matches the holding. For "1,000.00" with a matching rate of 7.8, the
	 * result is 1000 / 7.8 ≈ 128.21 before formatting. The divisor stays 1.0 when the holding is
	 * HKD, no rate matches or the rate list is null. Any exception, such as a non-numeric value,
	 * yields "-".
	 */
	private String toHkdValue(ClientPortfolioStruct portfolioStruct) {
		try {
			double mkValue = Double.parseDouble(Util.removeCommas((portfolioStruct.getMktValue())));
			List<ExRates> exRates = TradeStorage.getExRates();
			double exQuote = 1.0;
			if (exRates != null && !portfolioStruct.getCurrency().equals("HKD")) {
				for (int i = 0; i < exRates.size(); i++)
					if (portfolioStruct.getCurrency().equals(exRates.get(i).getFromCcy())) {
						exQuote = exRates.get(i).getExRate();
						break;
					}
			}
			return Util.formatMoney(mkValue / exQuote);
		} catch (Exception e) {
			return ("-");
		}
	}

	/**
	 * Cost is rounded through formatThreeDecimals before it is parsed. Stock on hand is parsed as
	 * a long, so a value with a decimal point throws. Parse errors are not caught here and
	 * propagate to getView, unlike toHkdValue, which falls back to "-".
	 */
	private String calcUnrealizedPL(ClientPortfolioStruct portfolioStruct)  {
		double cost = Double.parseDouble(Util.removeCommas(Util.formatThreeDecimals((portfolioStruct.getCost()))));
		double total = Long.parseLong(Util.removeCommas((portfolioStruct.getStockOnHand())));
		double price = 0;
		NumberFormat nf = NumberFormat.getPercentInstance();
		nf.setMinimumFractionDigits(2);

		List<ExRates> exRates = TradeStorage.getExRates();
		double exQuote = 1;
		// A rate is looked up only in amount mode without HKD conversion. In percent mode, or when
		// convertToHkd is set, exQuote stays 1.
		if (!percentMode && !convertToHkd && exRates != null && !portfolioStruct.getCurrency().equals("HKD")) {
			for (int i = 0; i < exRates.size(); i++)
				if (portfolioStruct.getCurrency().equals(exRates.get(i).getFromCcy())) {
					exQuote = exRates.get(i).getExRate();
					break;
				}
		}

		// Whatever the exchange, the current price used here ends up being the parsed nominal.
		if (percentMode) { // Percentage
			if (!portfolioStruct.getExchangeId().equals("HKG") && !portfolioStruct.getExchangeId().equals("ASHG")) {
				if (portfolioStruct.getExchangeId().equals("HKG") || portfolioStruct.getExchangeId().equals("ASHG"))
					price = 0;
				else {
					portfolioStruct.isPrevClose();
					price = Double.parseDouble(Util.removeCommas((portfolioStruct.getNominal())));
				}
			} else {
				price = Double.parseDouble(Util.removeCommas((portfolioStruct.getNominal())));
			}
			// A zero cost returns "-" so the percentage never divides by zero.
			if (cost == 0)
				return "-";
			double PLPercent = (price - cost) * 100 / cost;
			return nf.format(PLPercent);
		} else { // Value
			if (!portfolioStruct.getExchangeId().equals("HKG") && !portfolioStruct.getExchangeId().equals("ASHG")) {
				if (portfolioStruct.getExchangeId().equals("HKG") || portfolioStruct.getExchangeId().equals("ASHG"))
					return Util.formatMoney(price);
				portfolioStruct.isPrevClose();
			}
			price = Double.parseDouble(Util.removeCommas((portfolioStruct.getNominal())));
			// For example, a nominal of 12.5, a cost of 10, 2,000 shares and a rate of 1 give
			// (12.5 − 10) × 2000 = 5,000. With a matching rate of 7.8 the result is 39,000.
			double PL = (price - cost) * total * exQuote;
			return Util.formatMoney(PL);
		}
	}

	/**
	 * Only swaps the reference; the list redraws with the new data only once the adapter is
	 * refreshed by its caller.
	 */
	public void setPortfolioStructs(ArrayList<ClientPortfolioStruct> portfolioStructs) {
		this.portfolioStructs = portfolioStructs;
	}

	/**
	 * Long.parseLong throws NumberFormatException for null as well as for malformed text, so both
	 * cases return 0.
	 */
	private long parseSellableQty(String qty) {
		try {
			return Long.parseLong(qty);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Caches the findViewById lookups once per inflated row so that recycled rows skip them.
	 */
	private class ViewHolder {
		LinearLayout portfolioItem;
		TextView stockCode;
		TextView stockName;
		AutoTextView stockOnHand;
		AutoTextView sellableQty;
		AutoTextView nominal;
		AutoTextView nominalCcy;
		AutoTextView stockNominal;
		AutoTextView mktValue;
		AutoTextView mktValueCcy;
		AutoTextView cost;
		AutoTextView costCcy;
		AutoTextView unrealizedPL;
		AutoTextView unrealizedPLCcy;
		TransTextView stockMarket;
		Button buyButton;
		Button liquidateButton;
		View lowerPanel;
		TextView dtdcText;
		TextView hkStockRemark;
		TextView aShareStockRemark;
		TextView globalStockRemark;
	}

	@Override
	public int getCount() {
		return portfolioStructs.size();
	}

	/**
	 * Every position reports disabled, so rows are not selectable through the list itself; actions
	 * go through the row buttons.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public Object getItem(int position) {
		return portfolioStructs.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final ViewHolder holder;
		View row;
		int showVisibility;
		// The recycle path assumes each convertView was inflated by this adapter and carries a
		// ViewHolder tag.
		if (convertView != null) {
			row = convertView;
			holder = (ViewHolder) row.getTag();
		} else {
			row = inflater.inflate(R.layout.clientportfolio_list, null);
			holder = new ViewHolder();
			holder.portfolioItem = (LinearLayout) row.findViewById(R.id.portfolioItem);
			holder.stockCode = (TextView) row.findViewById(R.id.tv_stock_code);
			holder.stockName = (TextView) row.findViewById(R.id.tv_stock_name);
			holder.stockOnHand = (AutoTextView) row.findViewById(R.id.tv_stock_on_hand);
			holder.sellableQty = (AutoTextView) row.findViewById(R.id.tv_sellable_qty);
			holder.nominal = (AutoTextView) row.findViewById(R.id.tv_nominal);
			holder.nominalCcy = (AutoTextView) row.findViewById(R.id.tv_nominal_ccy);
			holder.stockNominal = (AutoTextView) row.findViewById(R.id.tv_stock_nominal);
			holder.mktValueCcy = (AutoTextView) row.findViewById(R.id.tv_mkv_ccy);
			holder.mktValue = (AutoTextView) row.findViewById(R.id.tv_mkt_value);
			holder.cost = (AutoTextView) row.findViewById(R.id.tv_cost);
			holder.costCcy = (AutoTextView) row.findViewById(R.id.tv_cost_ccy);
			holder.unrealizedPL = (AutoTextView) row.findViewById(R.id.tv_unrealizedPL);
			holder.unrealizedPLCcy = (AutoTextView) row.findViewById(R.id.tv_unrealizedPL_ccy);
			holder.buyButton = (Button) row.findViewById(R.id.btn_buy);
			holder.liquidateButton = (Button) row.findViewById(R.id.btn_liquidate);
			holder.dtdcText = (TextView) row.findViewById(R.id.dtdc_text);
			holder.hkStockRemark = (TextView) row.findViewById(R.id.tv_HK_stock_remark);
			holder.aShareStockRemark = (TextView) row.findViewById(R.id.tv_AShare_stock_remark);
			holder.globalStockRemark = (TextView) row.findViewById(R.id.tv_Global_stock_remark);
			holder.stockMarket = (TransTextView) row.findViewById(R.id.stock_market);
			holder.lowerPanel = row.findViewById(R.id.lower_panel);
			row.setTag(holder);
		}

		// Both maps are written on every bind, so a recycled row is recorded again under its new
		// position.
		fragment.positionViews.put(position, row);
		fragment.viewPositions.put(row, position);
		showVisibility = View.VISIBLE;
		row.setVisibility(showVisibility);
		final ClientPortfolioStruct portfolioStruct = portfolioStructs.get(position);
		// Rows with a null or empty stock code are set INVISIBLE in the final else branch rather
		// than removed, so they keep their slot in the list.
		if (portfolioStruct.getStockCode() != null && portfolioStruct.getStockCode().length() != 0) {
			holder.portfolioItem.setVisibility(View.VISIBLE);
			// The item content is hidden when there is no outstanding exchange buy or sell
			// quantity and on-hand is exactly "0" after trimming. A value such as "0.00" does not
			// match this test.
			if ((portfolioStruct.getOsSellExchangeQty() == 0 && portfolioStruct.getOsBuyExchangeQty() == 0)
					&& (portfolioStruct.getStockOnHand().trim().equals("0"))) {
				holder.portfolioItem.setVisibility(View.GONE);
			}

			// Any exchange other than HKG or ASHG counts as global.
			if (portfolioStruct.getExchangeId().equals("HKG")) {
				hasHkStock = true;
			}else if (portfolioStruct.getExchangeId().equals("ASHG")) {
				hasAShareStock = true;
			}else {
				hasGlobalStock = true;
			}
			row.setPadding(0, 0, 0, 0);
			row.setVisibility(showVisibility);

			// The two branches differ only in the Hong Kong remark text: a streaming notice here,
			// and a delay notice built with the fragment's HK index code in the else branch.
			if (fragment.isChinaOnly()) { // China Only mode
				holder.stockNominal.setText(portfolioStruct.getNominal());
				String ccy;
				if (convertToHkd) {
					ccy = "(" + portfolioStruct.getCurrency() + ")";
					holder.mktValueCcy.setText(ccy);
				} else {
					holder.mktValueCcy.setText("(HKD)");
				}
				// Remarks appear only under the last position, and only if the matching market
				// flag has been raised.
				if (position == portfolioStructs.size()-1 && hasHkStock) {
					holder.hkStockRemark.setVisibility(View.VISIBLE);
				}else {
					holder.hkStockRemark.setVisibility(View.GONE);
				}
				holder.hkStockRemark.setText(fragment.getString(R.string.portfoliocontroller_streaming_info));

			} else {
				holder.stockNominal.setText(portfolioStruct.getNominal());
				String ccy;
				if (convertToHkd) {
					ccy = "(" + portfolioStruct.getCurrency() + ")";
					holder.mktValueCcy.setText(ccy);
				} else {
					holder.mktValueCcy.setText("(HKD)");
				}
				if (position == portfolioStructs.size()-1 && hasHkStock) {
					holder.hkStockRemark.setVisibility(View.VISIBLE);
				}else {
					holder.hkStockRemark.setVisibility(View.GONE);
				}
				String hkIndex = fragment.getHkIndexCode();
				String remarksHK = fragment.getString(R.string.portfoliocontroller_delay_info1) + " "
						+ hkIndex + fragment.getString(R.string.portfoliocontroller_delay_info2);
				holder.hkStockRemark.setText(remarksHK);
			}
			if (position == portfolioStructs.size()-1 && hasAShareStock) {
				holder.aShareStockRemark.setVisibility(View.VISIBLE);
				String indexCode = fragment.getAshgIndexCode();
				// A blank A-share index code is shown as "---" inside the remark.
				if(indexCode.trim().equals("")) {
					indexCode  = "---";
				}
				String remarksAShare = fragment.getString(R.string.portfoliocontroller_ashare_delay_info1)+indexCode+fragment.getString(R.string.portfoliocontroller_ashare_delay_info2);
				holder.aShareStockRemark.setText(remarksAShare);
			}else {
				holder.aShareStockRemark.setVisibility(View.GONE);
			}
			if (position == portfolioStructs.size()-1 && hasGlobalStock) {
				holder.globalStockRemark.setVisibility(View.VISIBLE);
			}else {
				holder.globalStockRemark.setVisibility(View.GONE);
			}
			holder.stockCode.setText(portfolioStruct.getStockCode());
			holder.stockName.setText(portfolioStruct.getStockName());

			holder.stockOnHand.setText(portfolioStruct.getStockOnHand());
			holder.sellableQty.setText(portfolioStruct.getSellableQty());
			holder.stockMarket.setText(Util.getFilterString(portfolioStruct.getExchangeId(), context));
			holder.stockMarket.setBackgroundColor(Util.getExchangeColor(portfolioStruct.getExchangeId(), context));

			// The cost panel shows only when the ShowCost setting is exactly "Y"; null or any
			// other value hides it.
			String showCost = SysSettings.getSetting(SysSettings.SysSettingId.ShowCost);
			if (showCost != null && showCost.equals("Y")) {
				holder.lowerPanel.setVisibility(View.VISIBLE);
			} else {
				holder.lowerPanel.setVisibility(View.GONE);
			}
			// The up and down colours swap with AppSettings.displayMode. With mode "0" a rise uses
			// R.color.up; with any other mode a fall does. For example, a change of −0.5 under
			// mode "1" is drawn in the up colour.
			double qod = 0;
			try {
				qod = Double.parseDouble(portfolioStruct.getQodChange());
			} catch (Exception e) {
				// an unparsable change is shown as unchanged
			}
			if (qod == 0) {
				holder.stockNominal.setTextColor(context.getResources().getColor(R.color.black));
			} else if ((qod > 0 && AppSettings.displayMode.equals("0")) || (qod < 0 && !AppSettings.displayMode.equals("0"))) {
				holder.stockNominal.setTextColor(context.getResources().getColor(R.color.up));
			} else {
				holder.stockNominal.setTextColor(context.getResources().getColor(R.color.down));
			}
			String mktVal = portfolioStruct.getMktValue();
			holder.mktValue.setText(convertToHkd ? toHkdValue(portfolioStruct) : mktVal);

			// The liquidate button becomes visible only for a positive sellable quantity on an
			// exchange accepted by Util.isSpecialStockCode. If the quantity fails to parse, the
			// button keeps whatever visibility the recycled row already had.
			boolean sellable = true;
			int visibility = Button.INVISIBLE;
			String sellableQty = Util.removeCommas(portfolioStruct.getSellableQty());
			try {
				long sellableQtyNum = Long.parseLong(sellableQty);
				sellable = sellableQtyNum > 0;
				if (sellable) {
					if (Util.isSpecialStockCode(portfolioStruct.getExchangeId()))
						visibility = Button.VISIBLE;
				}
				holder.liquidateButton.setVisibility(visibility);

			} catch (Exception e) {
				AppLogger.log("error", "Integer.parseInt(stockOnHand)");
			}
			holder.liquidateButton.setText(R.string.portfolio_liquidate);

			// Previous-close state takes precedence over the ASHG last-price label.
			if (portfolioStruct.isPrevClose()) {
				holder.nominal.setText(context.getResources().getString(R.string.portfolio_stock_previousClose));
			} else if (portfolioStruct.getExchangeId().equals("ASHG")) {
				holder.nominal.setText(context.getResources().getString(R.string.portfolio_stock_lastPrice));
			} else {
				holder.nominal.setText(context.getResources().getString(R.string.portfolio_stock_nominal));
			}
			if (portfolioStruct.getCurrency() != null && portfolioStruct.getCurrency().length() > 0) {
				String ccy = "(" + portfolioStruct.getCurrency() + ")";
				holder.nominalCcy.setText(ccy);
			} else {
				holder.nominalCcy.setText("");
			}

			// dtdc
			if (portfolioStruct.getDtdcStockCode() == null || portfolioStruct.getDtdcStockCode().equals("")) {
				holder.dtdcText.setVisibility(View.GONE);
				holder.dtdcText.setText("");
			} else {
				holder.dtdcText.setVisibility(View.VISIBLE);
				String dtdcText = "(" + portfolioStruct.getDtdcStockCode() + ":       " + portfolioStruct.getDtdcStockOnHand() + ")";
				holder.dtdcText.setText(dtdcText);
			}

			// Cost is displayed with the same three-decimal formatting that calcUnrealizedPL
			// parses.
			String value = Util.formatThreeDecimals(portfolioStruct.getCost());
			holder.cost.setText(value);
			if (portfolioStruct.getCurrency() != null && portfolioStruct.getCurrency().length() > 0) {
				String ccy = "(" + portfolioStruct.getCurrency() + ")";
				holder.costCcy.setText(ccy);
			} else {
				holder.costCcy.setText("");
			}

			// Exceptions from calcUnrealizedPL escape getView here.
			holder.unrealizedPL.setText(calcUnrealizedPL(portfolioStruct));

			if (convertToHkd) {
				String ccy = "(" + portfolioStruct.getCurrency() + ")";
				holder.unrealizedPLCcy.setText(ccy);
			} else {
				holder.unrealizedPLCcy.setText("(HKD)");
			}

			// Only the stock code and the sellable quantity are captured when the row is bound.
			// Name, currency, nominal and exchange are re-read by position when a button is
			// clicked.
			final String stockCode = portfolioStruct.getStockCode();
			// This is parsed again, and a sellable quantity that cannot be parsed counts as 0.
			final long sellableQtyValue = parseSellableQty(sellableQty);
			// The button is enabled for any non-zero parsed quantity, including a quantity that
			// failed to parse and became 0 being disabled.
			if (sellableQtyValue == 0) { // disable the button if quantity is 0
				holder.liquidateButton.setEnabled(false);
			} else {
				holder.liquidateButton.setEnabled(true);
			}

			// Builds a buy ticket request at the list's current nominal price. If the nominal does
			// not parse, Double.parseDouble throws inside the click. selectedIndex is set before
			// openTicket, and the list is scrolled to the row afterwards.
			holder.buyButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ClientPortfolioStruct clicked = portfolioStructs.get(position);
					String stockName = clicked.getStockName();
					String ccy = clicked.getCurrency();
					String nominal = clicked.getNominal();
					Bundle extras = new Bundle();
					extras.putString("BID_ASK", "B");
					extras.putString("STOCK_CODE", stockCode);
					extras.putBoolean("SET_NOMINAL_PRICE", false);
					extras.putString("ALLOW_ACTION", "C");
					extras.putString("ORDER_ACTION", "N");
					extras.putString("SRC", BidAskTicketForQuoteFM.srcPortfolio);
					extras.putString("STOCK_NAME", stockName);
					extras.putString("CURRENCY", ccy);
					extras.putString("EXCHANGE_CODE", clicked.getExchangeId());
					extras.putDouble("PRICE", Double.parseDouble(Util.removeCommas((nominal))));
					// If the list view cannot be found, it stays null and the scroll after opening
					// the ticket is skipped.
					if (listView == null) {
						try {
							listView = (ListView) fragment.getView().findViewById(R.id.lv_client_portfolio);
						} catch (Exception exc) {
							listView = null;
						}
					}
					fragment.selectedIndex = position;
					fragment.openTicket(v, extras);
					if (listView != null) {
						listView.setSelection(position);
					}
				}

			});

			// Builds a sell ticket ("A") preset with the sellable quantity captured at bind time.
			// It falls back to "B" when that quantity is not positive. The DTDC code and on-hand
			// extras are added only when the holding has a non-empty DTDC code.
			holder.liquidateButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ClientPortfolioStruct clicked = portfolioStructs.get(position);
					String stockName = clicked.getStockName();
					String ccy = clicked.getCurrency();
					String dtdcStock = clicked.getDtdcStockCode();
					String nominal = clicked.getNominal();
					Bundle extras = new Bundle();
					extras.putString("BID_ASK", sellableQtyValue > 0 ? "A" : "B");
					extras.putString("STOCK_CODE", stockCode);
					extras.putLong("QTY", sellableQtyValue); // set the quantity to the sellable quantity
					extras.putBoolean("SET_NOMINAL_PRICE", false);
					extras.putString("ALLOW_ACTION", "C");
					extras.putBoolean("FLOAT_WIN", true);
					extras.putBoolean("RT_QUOTE", true);
					extras.putString("ORDER_ACTION", "N");
					extras.putString("SRC", BidAskTicketForQuoteFM.srcPortfolio);
					extras.putString("STOCK_NAME", stockName);
					extras.putString("CURRENCY", ccy);
					extras.putString("EXCHANGE_CODE", clicked.getExchangeId());
					extras.putDouble("PRICE", Double.parseDouble(Util.removeCommas((nominal))));
					if (dtdcStock != null && !dtdcStock.equals("")) {
						extras.putString("DTDC_STOCK", dtdcStock);
						extras.putString("DTDC_STOCK_ONHAND", clicked.getDtdcStockOnHand());
					}
					if (listView == null) {
						listView = (ListView) fragment.getView().findViewById(R.id.lv_client_portfolio);
					}
					fragment.selectedIndex = position;
					fragment.openTicket(v, extras);
					listView.setSelection(position);
				}
			});
		} else {
			// The row keeps its place but draws nothing.
			row.setVisibility(View.INVISIBLE);
		}
		return row;
	}
}
