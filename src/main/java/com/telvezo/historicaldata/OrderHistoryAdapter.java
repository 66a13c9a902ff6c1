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

/**
 * Adapter for the paged order-history list. Each row has a collapsed cell and an expanded cell. At
 * most one row, selectedPosition, shows the expanded cell at a time.
 */
public class OrderHistoryAdapter extends BaseAdapter {
    private ArrayList<Order> orders;
    private LayoutInflater inflater;
    private Resources resources;
    private HistoricalDataFM fragment;
    /**
     * Always three decimals with grouping, e.g. 1234.5 becomes "1,234.500".
     */
    protected NumberFormat priceFormat = new DecimalFormat("#,###,##0.000");
    /**
     * Maps a page number to the adapter position that shows that page's label. Entries are only
     * ever added here, so a page keeps the first position recorded for it.
     */
    Map<Integer, Integer> pagePositions = null;
    /**
     * -1 means no row is expanded.
     */
    int selectedPosition = -1;
    String pageText = "";
    int pageCount;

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
     * Parses "yyyyMMddHHmmss", reformats it as "MMM dd HH:mm" and splits at the last space, giving
     * {month and day, HH:mm}. If parsing fails, both parts stay "" and the caller shows only a
     * line break.
     */
    public String[] splitDateTime(String dateString) {
        String[] dates = {"", ""};
        DateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date;
        try {
            date = f.parse(dateString);
            f = new SimpleDateFormat("MMM dd HH:mm", AppSettings.getLocale());
            dateString = f.format(date);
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
     * Does not refresh the list or reset pagePositions. The caller has to call
     * notifyDataSetChanged.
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
        // Rows never go through the ListView's item click handling. Expansion is driven only by
        // the click listener set on each row view in getView.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Order order = orders.get(position);
        View s = convertView;
        OrderViewHolder v;
        // A recycled view carries the previous row's visibility, colours and paint flags. Every
        // field is therefore set again below on both paths.
        if (convertView == null) {
            s = inflater.inflate(R.layout.history_order_list_item, null);
            v = new OrderViewHolder();
            v.pageText = (TextView) s.findViewById(R.id.page_text);
            v.hideCell = (LinearLayout) s.findViewById(R.id.history_hide_cell);
            v.stockCode = (TextView) s.findViewById(R.id.tv_stock_code);
            v.orderType = (TextView) s.findViewById(R.id.tv_order_type);
            v.price = (TextView) s.findViewById(R.id.tv_price);
            v.exeQty = (TextView) s.findViewById(R.id.tv_exe_qty);
            v.orderQty = (TextView) s.findViewById(R.id.tv_order_qty);
            v.updateTime = (TextView) s.findViewById(R.id.tv_order_updatetime);
            v.expendCell = (LinearLayout) s.findViewById(R.id.history_expend_cell);
            v.expendOrderType = (TextView) s.findViewById(R.id.tv_expend_order_type);
            v.stockMarket = (TransTextView) s.findViewById(R.id.stock_market);
            v.expendStockCode = (TextView) s.findViewById(R.id.tv_expend_stock_code);
            v.expendStockName = (TransTextView) s.findViewById(R.id.tv_expend_stock_name);
            v.orderStatus = (TextView) s.findViewById(R.id.tv_order_sts);
            v.stockCcy = (TextView) s.findViewById(R.id.tv_order_stockCcy);
            v.settlementCcyFlag = (TextView) s.findViewById(R.id.settlementCcy_flag);
            v.settlementCcy = (TextView) s.findViewById(R.id.tv_order_settlementCcy);
            v.expendPrice = (TextView) s.findViewById(R.id.tv_expend_price);
            v.expendExeQty = (TextView) s.findViewById(R.id.tv_expend_exe_qty);
            v.expendOrderQty = (TextView) s.findViewById(R.id.tv_expend_order_qty);
            v.account = (TransTextView) s.findViewById(R.id.tv_order_acc);
            v.orderRef = (TextView) s.findViewById(R.id.tv_order_ref);
            v.expendUpdateTime = (TextView) s.findViewById(R.id.tv_order_expend_updatetime);
            v.goodTillDateLine = (LinearLayout) s.findViewById(R.id.line_goodTillDate);
            v.goodTillDate = (TextView) s.findViewById(R.id.tv_order_goodTillDate);
            s.setTag(v);
        } else {
            v = (OrderViewHolder) convertView.getTag();
        }
        if (selectedPosition == position) {
            v.expendCell.setVisibility(View.VISIBLE);
            v.hideCell.setVisibility(View.GONE);
        } else {
            v.expendCell.setVisibility(View.GONE);
            v.hideCell.setVisibility(View.VISIBLE);
        }
        // "%@" in the page string becomes "current/total", e.g. page 2 of 5 gives "2/5".
        v.pageText.setText(pageText.replace("%@", order.getCurPage()+"/"+pageCount));
        // the page label is shown only on the first row seen for each page
        if (!pagePositions.containsKey(order.getCurPage()) ||
                pagePositions.get(order.getCurPage()) != position) {
            // The page is already claimed by another position, so the label is hidden here. The
            // first position drawn for a page claims it for the adapter's lifetime.
            if (pagePositions.containsKey(order.getCurPage())) {
                v.pageText.setVisibility(View.GONE);
            } else {
                pagePositions.put(order.getCurPage(), position);
                v.pageText.setVisibility(View.VISIBLE);
            }
        } else {
            v.pageText.setVisibility(View.VISIBLE);
        }
        v.stockCode.setText(order.getSecId());
        v.orderType.setTextColor(resources.getColor(R.color.white));
        // Any side other than "B", including null, is shown as sell.
        if ("B".equals(order.getOrderSide())) {
            v.orderType.setText(resources.getText(R.string.buy));
            v.orderType.setBackgroundColor(resources.getColor(R.color.bid));
        } else {
            v.orderType.setText(resources.getText(R.string.sell));
            v.orderType.setBackgroundColor(resources.getColor(R.color.ask));
        }
        // Stays 0 when the price cannot be parsed, which also makes a market order show "---".
        double orderPrice = 0;
        try {
            orderPrice = Double.valueOf(Util.parseTwoDecimal(order.getPrice()));
        } catch (Exception e) {}
        // Order type "A", or "M" with a zero price, shows "---" instead of a price.
        if (order.getOrderType().equals("A") || (order.getOrderType().equals("M") && orderPrice == 0)) {
            v.price.setText("---");
        } else {
            v.price.setText(priceFormat.format(orderPrice));
        }
        // Fill colour compares the formatted strings. Equal to the order quantity means fully
        // filled, "0" means nothing filled, anything else is partial. A zero-quantity order with
        // zero fill takes the first branch.
        String fillStrQty = Util.formatIntText(order.getFillQty()),
                orderStrQty = Util.formatIntText(order.getQty());
        v.orderQty.setText(orderStrQty);
        if (fillStrQty.equals(orderStrQty))
            v.exeQty.setTextColor(fragment.getResources().getColor(R.color.order_qty_color));
        else if (fillStrQty.equals("0"))
            v.exeQty.setTextColor(fragment.getResources().getColor(R.color.order_exe_qty_light));
        else
            v.exeQty.setTextColor(fragment.getResources().getColor(R.color.order_exe_qty_dark));

        v.exeQty.setText(fillStrQty);

        String[] item = splitDateTime(order.getOrderTime());
        v.updateTime.setText(item[0] + "\n" + item[1]);

        v.expendOrderType.setTextColor(resources.getColor(R.color.white));
        if ("B".equals(order.getOrderSide())) {
            v.expendOrderType.setText(resources.getText(R.string.buy));
            v.expendOrderType.setBackgroundColor(resources.getColor(R.color.bid));
        } else {
            v.expendOrderType.setText(resources.getText(R.string.sell));
            v.expendOrderType.setBackgroundColor(resources.getColor(R.color.ask));
        }
        v.stockMarket.setText(Util.getFilterString(order.getExchangeId(), fragment.getActivity()));
        v.stockMarket.setBackgroundColor(Util.getExchangeColor(order.getExchangeId(), fragment.getActivity()));
        v.expendStockCode.setText(order.getSecId());
        v.expendStockName.setText(order.getStockName());

        OrderStatusStruct status = OrderStatusStruct.getOrderStatusStruct(fragment.getActivity(), order.getStatus());
        v.orderStatus.setText(status.getStatusStringId());
        v.orderStatus.setTextColor(status.getStatusColor());
        int bgcolor;
        bgcolor = status.getStatusBackgroundColor();
        v.orderStatus.setBackgroundColor(bgcolor);
        v.stockCcy.setText(order.getCcy());

        // HKG and ASHG rows never show the settlement-currency note.
        if (order.getExchangeId().equals("HKG") || order.getExchangeId().equals("ASHG")){
            v.settlementCcyFlag.setVisibility(View.GONE);
            v.settlementCcy.setVisibility(View.GONE);
        } else {
            // The note is shown only when a settlement currency exists and differs from the
            // trading currency.
            if (order.getSettleCcy() != null && !order.getCcy().equals(order.getSettleCcy())) {
                v.settlementCcyFlag.setVisibility(View.VISIBLE);
                v.settlementCcy.setVisibility(View.VISIBLE);
                // Builds "<footnote_1> <settleCcy> <footnote_2>" joined by single spaces.
                String footnote = String.format(Locale.getDefault(), "%s %s %s",
                        resources.getString(R.string.orderHistory_footnote_1),
                        order.getSettleCcy(),
                        resources.getString(R.string.orderHistory_footnote_2));
                v.settlementCcy.setText(footnote);
            } else {
                v.settlementCcyFlag.setVisibility(View.GONE);
                v.settlementCcy.setVisibility(View.GONE);
            }
        }

        // The good-till-date line appears only for HKG. An empty date is shown as the "today"
        // text.
        if (order.getExchangeId().equals("HKG")) {
            v.goodTillDateLine.setVisibility(View.VISIBLE);
            if (order.getGoodtillDate().equals("")) {
                // Clearing only the strike-through bit drops any strike-through left on a
                // recycled row.
                v.goodTillDate.setPaintFlags(v.goodTillDate.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                v.goodTillDate.setText(resources.getString(R.string.goodTillDate_today));
            } else {
                // The date is struck through only for status "CN" with system cancel flag "N".
                if (order.getStatus().equals("CN") && order.getSystemCancelFlag().equals("N")) {
                    v.goodTillDate.setPaintFlags(v.goodTillDate.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    v.goodTillDate.setPaintFlags(v.goodTillDate.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                }
                v.goodTillDate.setText(Util.formatDateWithDashes(order.getGoodtillDate()));
            }
        } else {
            v.goodTillDateLine.setVisibility(View.GONE);
        }
        // Same price rule as the collapsed cell, so both cells agree.
        if (order.getOrderType().equals("A") || (order.getOrderType().equals("M") && orderPrice == 0)) {
            v.expendPrice.setText("---");
        } else {
            v.expendPrice.setText(priceFormat.format(orderPrice));
        }
        if (fillStrQty.equals(orderStrQty))
            v.expendExeQty.setTextColor(fragment.getResources().getColor(R.color.order_qty_color));
        else if (fillStrQty.equals("0"))
            v.expendExeQty.setTextColor(fragment.getResources().getColor(R.color.order_exe_qty_light));
        else
            v.expendExeQty.setTextColor(fragment.getResources().getColor(R.color.order_exe_qty_dark));
        v.expendExeQty.setText(fillStrQty);
        v.expendOrderQty.setText(orderStrQty);
        v.account.setText(order.getAccId());
        v.orderRef.setText(order.getOrigOrderId());

        // The expanded cell shows the compact timestamp, while the collapsed cell shows the
        // two-line split.
        v.expendUpdateTime.setText(Util.formatCompactTimestamp(order.getOrderTime()));

        // A new listener is attached on every bind so it captures this row's position and order.
        s.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the expanded row collapses it. Tapping any other row moves the expansion
                // there.
                if (selectedPosition == position)
                    selectedPosition = -1;
                else {
                    selectedPosition = position;
                    //get stock name
                    fragment.fetchStockName(order,null,position, new HistoricalDataFM.StockNameListener() {

                        @Override
                        public void onStockName(String stockName, int position) {
                            // The list may have been replaced or shrunk before the name arrives.
                            // Refresh only while the position still exists.
                            if (orders.size() > position && orders.get(position)!= null) {
                                notifyDataSetChanged();
                            }
                        }
                    });
                }
                // Redraw at once so the expansion toggles without waiting for the name lookup.
                notifyDataSetChanged();
            }
        });
        return s;
    }

    /**
     * Caches the row's child views in the view tag so recycled rows skip findViewById.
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
