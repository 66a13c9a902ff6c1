/*
 * Shows a list of orders as history rows. Each row has a compact cell and an expanded detail cell,
 * and rows are grouped under the page number each order carries. getView inflates or recycles a
 * row, fills both cells from the Order, and shows the expanded cell only for selectedPosition.
 * Tapping a row toggles that position, asks the fragment to fetch the stock name, and redraws
 * through notifyDataSetChanged. pagePositions remembers which position first claimed each page, so
 * the page label appears once per page. setOrders and setPageCount only swap state; neither
 * refreshes the list by itself.
 */
package com.telvezo.historicaldata;

import android.content.res.Resources;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrotia.components.TransTextView;
import com.telvezo.nstd.msg.Order;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.struct.OrderStatusStruct;
import com.telvezo.util.Util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.server.AppSettings;

public class OrderHistoryAdapter extends BaseAdapter {
    private ArrayList<Order> orders;
    private LayoutInflater inflater;
    private Resources resources;
    private HistoricalDataFM fragment;
    /**
     * Always three decimals with grouping, e.g. 1234.5 becomes "1,234.500"; the compact and
     * expanded price cells both use it.
     */
    protected NumberFormat priceFormat = new DecimalFormat("#,###,##0.000");
    /**
     * Maps a page number to the first position whose row was bound for that page. getView fills it
     * and nothing in this class clears it, so replacing the orders keeps earlier claims.
     */
    Map<Integer, Integer> pagePositions = null;
    /**
     * -1 means no row is expanded; otherwise it is the index of the single expanded row.
     */
    int selectedPosition = -1;
    /**
     * Label template whose "%@" placeholder getView replaces with "current/total".
     */
    String pageText = "";
    int pageCount;

    /**
     * Must run while the fragment has an activity, since the inflater and resources come from
     * fragment.getActivity().
     */
    public OrderHistoryAdapter(HistoricalDataFM fragment, ArrayList<Order> orders, int pageCount) {
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(fragment.getActivity());
        resources = fragment.getActivity().getResources();
        this.orders = orders;
        this.pageCount = pageCount;
        pagePositions = new HashMap<>();
        pageText = fragment.getResources().getString(R.string.page_text);
    }

    /**
     * Parses a 14-digit yyyyMMddHHmmss value and re-formats it as "MMM dd HH:mm" in the app
     * locale. It returns the part before the last space (month and day) and the part after it
     * (hour:minute). On any parse failure both parts stay "" and the stack trace is printed.
     */
    public String[] splitDateTime(String dateString) {
        String[] dates = {"", ""};
        DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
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
     * Only swaps the list reference; the caller must call notifyDataSetChanged for the ListView to
     * see it.
     */
    public void setOrders(ArrayList<Order> orders) {
        this.orders = orders;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Object getItem(int index) {
        return orders.get(index);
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
        final Order order = orders.get(position);
        View row = convertView;
        OrderViewHolder holder;
        // The holder caches the child views in the row tag, so recycled rows skip findViewById.
        // Every visibility, colour and paint flag below is set in both branches because a recycled
        // row still carries the previous order's state.
        if (convertView == null) {
            row = inflater.inflate(R.layout.history_order_list_item, null);
            holder = new OrderViewHolder();
            holder.pageText = (TextView) row.findViewById(R.id.page_text);
            holder.hideCell = (LinearLayout) row.findViewById(R.id.history_hide_cell);
            holder.stockCode = (TextView) row.findViewById(R.id.tv_stock_code);
            holder.orderType = (TextView) row.findViewById(R.id.tv_order_type);
            holder.price = (TextView) row.findViewById(R.id.tv_price);
            holder.exeQty = (TextView) row.findViewById(R.id.tv_exe_qty);
            holder.orderQty = (TextView) row.findViewById(R.id.tv_order_qty);
            holder.updateTime = (TextView) row.findViewById(R.id.tv_order_updatetime);
            holder.expendCell = (LinearLayout) row.findViewById(R.id.history_expend_cell);
            holder.expendOrderType = (TextView) row.findViewById(R.id.tv_expend_order_type);
            holder.stockMarket = (TransTextView) row.findViewById(R.id.stock_market);
            holder.expendStockCode = (TextView) row.findViewById(R.id.tv_expend_stock_code);
            holder.expendStockName = (TransTextView) row.findViewById(R.id.tv_expend_stock_name);
            holder.orderStatus = (TextView) row.findViewById(R.id.tv_order_sts);
            holder.stockCcy = (TextView) row.findViewById(R.id.tv_order_stockCcy);
            holder.settlementCcyFlag = (TextView) row.findViewById(R.id.settlementCcy_flag);
            holder.settlementCcy = (TextView) row.findViewById(R.id.tv_order_settlementCcy);
            holder.expendPrice = (TextView) row.findViewById(R.id.tv_expend_price);
            holder.expendExeQty = (TextView) row.findViewById(R.id.tv_expend_exe_qty);
            holder.expendOrderQty = (TextView) row.findViewById(R.id.tv_expend_order_qty);
            holder.account = (TransTextView) row.findViewById(R.id.tv_order_acc);
            holder.orderRef = (TextView) row.findViewById(R.id.tv_order_ref);
            holder.expendUpdateTime = (TextView) row.findViewById(R.id.tv_order_expend_updatetime);
            holder.goodTillDateLine = (LinearLayout) row.findViewById(R.id.line_goodTillDate);
            holder.goodTillDate = (TextView) row.findViewById(R.id.tv_order_goodTillDate);
            row.setTag(holder);
        } else {
            holder = (OrderViewHolder) convertView.getTag();
        }
        // Only the selected position shows the detail cell; every other row shows the compact
        // cell.
        if (selectedPosition == position) {
            holder.expendCell.setVisibility(View.VISIBLE);
            holder.hideCell.setVisibility(View.GONE);
        } else {
            holder.expendCell.setVisibility(View.GONE);
            holder.hideCell.setVisibility(View.VISIBLE);
        }
        // For an order on page 2 with pageCount 5, the label reads "%@" replaced by "2/5".
        holder.pageText.setText(pageText.replace("%@", order.getCurPage()+"/"+pageCount));
        // the page label is shown only on the first row seen for each page
        if (!pagePositions.containsKey(order.getCurPage()) ||
                pagePositions.get(order.getCurPage()) != position) {
            // The page is claimed by another position, so this row hides the label. Example: page
            // 2 first bound at position 20, then position 21 on page 2 is hidden, and position 20
            // keeps showing it on rebind.
            if (pagePositions.containsKey(order.getCurPage())) {
                holder.pageText.setVisibility(View.GONE);
            } else {
                pagePositions.put(order.getCurPage(), position);
                holder.pageText.setVisibility(View.VISIBLE);
            }
        } else {
            holder.pageText.setVisibility(View.VISIBLE);
        }
        holder.stockCode.setText(order.getSecId());
        holder.orderType.setTextColor(resources.getColor(R.color.white));
        if ("B".equals(order.getOrderSide())) {
            holder.orderType.setText(resources.getText(R.string.buy));
            holder.orderType.setBackgroundColor(resources.getColor(R.color.bid));
        } else {
            holder.orderType.setText(resources.getText(R.string.sell));
            holder.orderType.setBackgroundColor(resources.getColor(R.color.ask));
        }
        // A price that fails to parse stays 0, which feeds the "---" rule below for type "M".
        double orderPrice = 0;
        try {
            orderPrice = Double.valueOf(Util.parseTwoDecimal(order.getPrice()));
        } catch (Exception e) {}
        // Prices show "---" for order type "A", or for type "M" with a zero price; otherwise they
        // are formatted with priceFormat.
        if (order.getOrderType().equals("A") || (order.getOrderType().equals("M") && orderPrice == 0)) {
            holder.price.setText("---");
        } else {
            holder.price.setText(priceFormat.format(orderPrice));
        }
        String fillStrQty = Util.formatIntText(order.getFillQty()),
                orderStrQty = Util.formatIntText(order.getQty());
        holder.orderQty.setText(orderStrQty);
        // The formatted strings are compared. A full fill uses order_qty_color, "0" uses the light
        // colour, and a partial fill such as 500 of 1000 uses the dark colour.
        if (fillStrQty.equals(orderStrQty))
            holder.exeQty.setTextColor(fragment.getResources().getColor(R.color.order_qty_color));
        else if (fillStrQty.equals("0"))
            holder.exeQty.setTextColor(fragment.getResources().getColor(R.color.order_exe_qty_light));
        else
            holder.exeQty.setTextColor(fragment.getResources().getColor(R.color.order_exe_qty_dark));

        holder.exeQty.setText(fillStrQty);

        // Shows the month and day above the hour and minute; a bad timestamp leaves only the
        // newline.
        String[] dateParts = splitDateTime(order.getOrderTime());
        holder.updateTime.setText(dateParts[0] + "\n" + dateParts[1]);

        holder.expendOrderType.setTextColor(resources.getColor(R.color.white));
        if ("B".equals(order.getOrderSide())) {
            holder.expendOrderType.setText(resources.getText(R.string.buy));
            holder.expendOrderType.setBackgroundColor(resources.getColor(R.color.bid));
        } else {
            holder.expendOrderType.setText(resources.getText(R.string.sell));
            holder.expendOrderType.setBackgroundColor(resources.getColor(R.color.ask));
        }
        // The exchange label and its background colour both come from Util, keyed by the exchange
        // id.
        holder.stockMarket.setText(Util.getFilterString(order.getExchangeId(), fragment.getActivity()));
        holder.stockMarket.setBackgroundColor(Util.getExchangeColor(order.getExchangeId(), fragment.getActivity()));
        holder.expendStockCode.setText(order.getSecId());
        holder.expendStockName.setText(order.getStockName());

        // The status code is mapped to a text, a text colour and a background colour in one struct
        // lookup.
        OrderStatusStruct status = OrderStatusStruct.getOrderStatusStruct(fragment.getActivity(), order.getStatus());
        holder.orderStatus.setText(status.getStatusStringId());
        holder.orderStatus.setTextColor(status.getStatusColor());
        holder.orderStatus.setBackgroundColor(status.getStatusBackgroundColor());
        holder.stockCcy.setText(order.getCcy());

        // "HKG" and "ASHG" rows never show a settlement note. Other rows show it only when a
        // settlement currency exists and differs from the trading currency.
        if (order.getExchangeId().equals("HKG") || order.getExchangeId().equals("ASHG")){
            holder.settlementCcyFlag.setVisibility(View.GONE);
            holder.settlementCcy.setVisibility(View.GONE);
        } else {
            if (order.getSettleCcy() != null && !order.getCcy().equals(order.getSettleCcy())) {
                holder.settlementCcyFlag.setVisibility(View.VISIBLE);
                holder.settlementCcy.setVisibility(View.VISIBLE);
                // Builds the note as footnote_1, the settlement currency and footnote_2, separated
                // by single spaces.
                String footnote = String.format(Locale.getDefault(), "%s %s %s",
                        resources.getString(R.string.orderHistory_footnote_1),
                        order.getSettleCcy(),
                        resources.getString(R.string.orderHistory_footnote_2));
                holder.settlementCcy.setText(footnote);
            } else {
                holder.settlementCcyFlag.setVisibility(View.GONE);
                holder.settlementCcy.setVisibility(View.GONE);
            }
        }

        // The good-till line is shown only for "HKG" orders. An empty date reads as the "today"
        // string; any other date is shown with dashes.
        if (order.getExchangeId().equals("HKG")) {
            holder.goodTillDateLine.setVisibility(View.VISIBLE);
            if (order.getGoodtillDate().equals("")) {
                // Clearing only the strike-through bit drops any strike-through left on a
                // recycled row.
                holder.goodTillDate.setPaintFlags(holder.goodTillDate.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                holder.goodTillDate.setText(resources.getString(R.string.goodTillDate_today));
            } else {
                // The date is struck through only for status "CN" with system-cancel flag "N";
                // every other case clears the flag so a recycled row loses it.
                if (order.getStatus().equals("CN") && order.getSystemCancelFlag().equals("N")) {
                    holder.goodTillDate.setPaintFlags(holder.goodTillDate.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    holder.goodTillDate.setPaintFlags(holder.goodTillDate.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                }
                holder.goodTillDate.setText(Util.formatDateWithDashes(order.getGoodtillDate()));
            }
        } else {
            holder.goodTillDateLine.setVisibility(View.GONE);
        }
        // Uses the same "---" rule as the compact price so the two cells always agree.
        if (order.getOrderType().equals("A") || (order.getOrderType().equals("M") && orderPrice == 0)) {
            holder.expendPrice.setText("---");
        } else {
            holder.expendPrice.setText(priceFormat.format(orderPrice));
        }
        if (fillStrQty.equals(orderStrQty))
            holder.expendExeQty.setTextColor(fragment.getResources().getColor(R.color.order_qty_color));
        else if (fillStrQty.equals("0"))
            holder.expendExeQty.setTextColor(fragment.getResources().getColor(R.color.order_exe_qty_light));
        else
            holder.expendExeQty.setTextColor(fragment.getResources().getColor(R.color.order_exe_qty_dark));
        holder.expendExeQty.setText(fillStrQty);
        holder.expendOrderQty.setText(orderStrQty);
        holder.account.setText(order.getAccId());
        holder.orderRef.setText(order.getOrigOrderId());

        // The expanded cell shows the full timestamp through Util instead of the two-part split.
        holder.expendUpdateTime.setText(Util.formatCompactTimestamp(order.getOrderTime()));

        // position and order are captured per bind, so each recycled row's listener refers to the
        // order it now shows.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A second tap on the expanded row collapses it (-1). Tapping another row moves
                // the expansion there.
                if (selectedPosition == position)
                    selectedPosition = -1;
                else {
                    selectedPosition = position;
                    //get stock name
                    fragment.fetchStockName(order,null,position, new HistoricalDataFM.StockNameListener() {

                        @Override
                        public void onStockName(String stockName, int position) {
                            if (orders.size() > position && orders.get(position)!= null) {
                                notifyDataSetChanged();
                            }
                        }
                    });
                }
                // Redraws at once so the expand or collapse shows without waiting for the
                // stock-name callback.
                notifyDataSetChanged();
            }
        });
        return row;
    }

    /**
     * Holds the child views of a row; only getView fills and reads it.
     */
    public class OrderViewHolder {
        TextView pageText;
        TextView settlementCcyFlag;
        LinearLayout hideCell;
        LinearLayout goodTillDateLine;
        TextView stockCode;
        TextView orderType;
        TextView price;
        TextView exeQty;
        TextView orderQty;
        TextView updateTime;
        LinearLayout expendCell;
        TransTextView expendStockName;
        TransTextView stockMarket;
        TransTextView account;
        TextView expendOrderType;
        TextView expendStockCode;
        TextView orderStatus;
        TextView stockCcy;
        TextView settlementCcy;
        TextView expendPrice;
        TextView expendExeQty;
        TextView expendOrderQty;
        TextView orderRef;
        TextView expendUpdateTime;
        TextView goodTillDate;
    }
}
