/*
 * Shows a list of trades as history rows, each with a compact cell and an expanded detail cell,
 * grouped under the page number each trade carries. getView inflates or recycles a row, fills both
 * cells from the Trade, marks cancelled trades, and shows the expanded cell only for
 * selectedPosition. A tap toggles that position and asks the fragment for the stock name, then
 * redraws. pagePositions keeps the page label to one row per page, as in OrderHistoryAdapter.
 */
package com.telvezo.historicaldata;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrotia.components.TransTextView;
import com.telvezo.nstd.msg.Trade;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.util.Util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.server.AppSettings;

public class TradeHistoryAdapter  extends BaseAdapter {
    private ArrayList<Trade> trades;
    private LayoutInflater inflater;
    private Resources resources;
    private HistoricalDataFM fragment;
    protected NumberFormat priceFormat = new DecimalFormat("#,###,##0.000");
    /**
     * Page number to the first position bound for it; filled in getView and never cleared here.
     */
    Map<Integer, Integer> pagePositions = null;
    int selectedPosition = -1;
    String pageText = "";
    int pageCount;

    public TradeHistoryAdapter(HistoricalDataFM fragment, ArrayList<Trade> trades, int pageCount) {
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(fragment.getActivity());
        resources = fragment.getActivity().getResources();
        this.trades = trades;
        this.pageCount = pageCount;
        pagePositions = new HashMap<>();
        pageText = fragment.getResources().getString(R.string.page_text);
    }

    /**
     * Expects "yyyy-MM-dd HH:mm:ss" text and returns the "MMM dd" part and the "HH:mm" part in the
     * app locale. When the input does not parse, for example "N/A", both parts stay "".
     */
    public String[] splitDateTime(String dateString) {
        String[] dates = {"", ""};
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date;
        try {
            date = format.parse(dateString);
            format = new SimpleDateFormat("MMM dd HH:mm", AppSettings.getLocale());
            dateString = format.format(date);
            dates[0] = dateString.substring(0, dateString.lastIndexOf(" "));
            dates[1] = dateString.substring(dateString.lastIndexOf(" ") + 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dates;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Does not notify the list; the caller must call notifyDataSetChanged afterwards.
     */
    public void setTrades(ArrayList<Trade> trades) {
        this.trades = trades;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    @Override
    public int getCount() {
        return trades.size();
    }

    @Override
    public Object getItem(int index) {
        return trades.get(index);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Trade trade = trades.get(position);
        View row = convertView;
        TradeViewHolder holder;
        // Rows are recycled through the holder in the tag, so every visibility and colour below is
        // set in both branches.
        if (convertView == null) {
            row = inflater.inflate(R.layout.history_trade_list_item, null);
            holder = new TradeViewHolder();
            holder.pageText = (TextView) row.findViewById(R.id.page_text);
            holder.hideCell = (LinearLayout) row.findViewById(R.id.history_hide_cell);
            holder.stockCode = (TextView) row.findViewById(R.id.tv_stock_code);
            holder.orderType = (TextView) row.findViewById(R.id.tv_order_type);
            holder.price = (TextView) row.findViewById(R.id.tv_price);
            holder.orderQty = (TextView) row.findViewById(R.id.tv_order_qty);
            holder.updateTime = (TextView) row.findViewById(R.id.tv_order_updatetime);
            holder.cancelHide = (TextView) row.findViewById(R.id.tv_iscancel_hide);
            holder.expendCell = (LinearLayout) row.findViewById(R.id.history_expend_cell);
            holder.expendOrderType = (TextView) row.findViewById(R.id.tv_expend_order_type);
            holder.stockMarket = (TransTextView) row.findViewById(R.id.stock_market);
            holder.expendStockCode = (TextView) row.findViewById(R.id.tv_expend_stock_code);
            holder.expendStockName = (TransTextView) row.findViewById(R.id.tv_expend_stock_name);
            holder.stockCcy = (TextView) row.findViewById(R.id.tv_order_stockCcy);
            holder.expendPrice = (TextView) row.findViewById(R.id.tv_expend_price);
            holder.expendOrderQty = (TextView) row.findViewById(R.id.tv_expend_order_qty);
            holder.account = (TransTextView) row.findViewById(R.id.tv_order_acc);
            holder.orderRef = (TextView) row.findViewById(R.id.tv_order_ref);
            holder.expendUpdateTime = (TextView) row.findViewById(R.id.tv_order_expend_updatetime);
            holder.cancelExpend = (TextView) row.findViewById(R.id.tv_iscancel_expend);
            row.setTag(holder);
        } else {
            holder = (TradeViewHolder) convertView.getTag();
        }
        if (selectedPosition == position) {
            holder.expendCell.setVisibility(View.VISIBLE);
            holder.hideCell.setVisibility(View.GONE);
        } else {
            holder.expendCell.setVisibility(View.GONE);
            holder.hideCell.setVisibility(View.VISIBLE);
        }
        holder.pageText.setText(pageText.replace("%@", trade.getCurPage()+"/"+pageCount));
        // the page label is shown only on the first row seen for each page
        if(!pagePositions.containsKey(trade.getCurPage()) ||
                pagePositions.get(trade.getCurPage())!=position){
            // Another position already owns this page's label, so it is hidden here. Only the
            // claiming position shows it.
            if(pagePositions.containsKey(trade.getCurPage())){
                holder.pageText.setVisibility(View.GONE);
            }
            else{
                pagePositions.put(trade.getCurPage(), position);
                holder.pageText.setVisibility(View.VISIBLE);
            }
        }
        else{
            holder.pageText.setVisibility(View.VISIBLE);
        }
        // Only a cancel value of exactly "Y" marks the trade as cancelled; it drives both cancel
        // markers.
        boolean iscancel = trade.getCancel().equals("Y");
        holder.stockCode.setText(trade.getSecId());
        holder.orderType.setTextColor(resources.getColor(R.color.white));
        if ("B".equals(trade.getOrderSide())) {
            holder.orderType.setText(resources.getText(R.string.buy));
            holder.orderType.setBackgroundColor(resources.getColor(R.color.bid));
        } else {
            holder.orderType.setText(resources.getText(R.string.sell));
            holder.orderType.setBackgroundColor(resources.getColor(R.color.ask));
        }

        // A fill price that fails to parse shows as "0.000". Trades have no "---" case.
        double fillPrice = 0;
        try {
            fillPrice = Double.valueOf(Util.parseTwoDecimal(trade.getFillPrice()));
        } catch (Exception e) {}
        holder.price.setText(priceFormat.format(fillPrice));
        String fillStrQty = Util.formatIntText(trade.getFillQty());
        holder.orderQty.setText(fillStrQty);

        // Uses the exchange fill time when the book-in flag is not "Y" and the transfer-parent
        // flag is not "N"; every other combination uses the fill time.
        String timeStamp = (!trade.getBookInFlag().equals("Y") && !trade.getTransferParentFlag().equals("N"))?trade.getExchFillTime():trade.getFillTime();
        // A null timestamp becomes "N/A", which the split below cannot parse, so the compact cell
        // shows only a newline.
        String orderTimeStr = timeStamp == null ? "N/A" : Util.formatCompactTimestamp(timeStamp);

        String[] dateParts = splitDateTime(orderTimeStr);
        holder.updateTime.setText(dateParts[0] + "\n" + dateParts[1]);
        // INVISIBLE rather than GONE keeps the marker's space, so the row layout does not shift
        // between cancelled and live trades.
        holder.cancelHide.setVisibility(iscancel?View.VISIBLE:View.INVISIBLE);

        holder.expendOrderType.setTextColor(resources.getColor(R.color.white));
        if ("B".equals(trade.getOrderSide())) {
            holder.expendOrderType.setText(resources.getText(R.string.buy));
            holder.expendOrderType.setBackgroundColor(resources.getColor(R.color.bid));
        } else {
            holder.expendOrderType.setText(resources.getText(R.string.sell));
            holder.expendOrderType.setBackgroundColor(resources.getColor(R.color.ask));
        }
        holder.stockMarket.setText(Util.getFilterString(trade.getExchangeId(), fragment.getActivity()));
        holder.stockMarket.setBackgroundColor(Util.getExchangeColor(trade.getExchangeId(), fragment.getActivity()));
        holder.expendStockCode.setText(trade.getSecId());
        holder.expendStockName.setText(trade.getStockName());
        holder.stockCcy.setText(trade.getCcy());


        holder.expendPrice.setText(priceFormat.format(fillPrice));
        holder.expendOrderQty.setText(fillStrQty);
        holder.account.setText(trade.getAccId());
        holder.orderRef.setText(trade.getOrigOrderId());

        // The expanded cell shows the whole formatted timestamp, or "N/A".
        holder.expendUpdateTime.setText(orderTimeStr);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the expanded row collapses it; a tap elsewhere expands that row and
                // requests its stock name.
                if (selectedPosition == position)
                    selectedPosition = -1;
                else {
                    selectedPosition = position;
                    //get stock name
                    fragment.fetchStockName(null, trade, position, new HistoricalDataFM.StockNameListener() {
                        @Override
                        public void onStockName(String stockName, int position) {
                            if (trades.size() > position && trades.get(position) != null) {
                                notifyDataSetChanged();
                            }
                        }

                    });
                }
                notifyDataSetChanged();
            }
        });
        // Set after the listener, but on every bind, so a recycled row never keeps a stale cancel
        // marker.
        holder.cancelExpend.setVisibility(iscancel?View.VISIBLE:View.INVISIBLE);
        return row;
    }

    /**
     * Caches a trade row's child views; only getView fills and reads it.
     */
    public class TradeViewHolder {
        TextView pageText;
        LinearLayout hideCell;
        TextView stockCode;
        TextView orderType;
        TextView price;
        TextView orderQty;
        TextView updateTime;
        TextView cancelHide;
        LinearLayout expendCell;
        TransTextView expendStockName;
        TransTextView stockMarket;
        TransTextView account;
        TextView expendOrderType;
        TextView expendStockCode;
        TextView stockCcy;
        TextView expendPrice;
        TextView expendOrderQty;
        TextView orderRef;
        TextView expendUpdateTime;
        TextView cancelExpend;
    }
}
