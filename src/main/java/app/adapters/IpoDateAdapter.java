/*
 * Shows one row per date, and each row holds its own nested list of IPO items for that date.
 * setData copies the sorted date set into the row list and keeps the caller's map by reference.
 * getView looks up each row's date in that map and hands the result to the row's inner
 * IpoDetailAdapter. The inner adapter draws each item's type label and colour, code and name, and
 * a tap on any item switches IPOMainFM.instance to tab 1.
 */
package app.adapters;

import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.server.IpoDateFormatter;
import com.talrotia.android.ipo.IPOMainFM;
import com.talrotia.components.MyListView;
import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import model.IpoListItem;

public class IpoDateAdapter extends BaseAdapter {
    /**
     * Row order of the outer list; setData fills it by iterating a TreeSet, so dates appear in the
     * set's sorted string order.
     */
    private ArrayList<String> dates;
    private LayoutInflater inflater;
    /**
     * Keyed by the same date strings as dates; a date with no entry gives null, which the inner
     * adapter counts as zero rows.
     */
    private Map<String,ArrayList<IpoListItem>> itemsByDate;

    public IpoDateAdapter(LayoutInflater inflater) {
        this.dates = new ArrayList<String>();
        this.itemsByDate = new HashMap<String,ArrayList<IpoListItem>>();
        this.inflater = inflater;
    }

    /**
     * The date strings are copied into this adapter's own list, while the map is stored as given,
     * so later changes to that map show up on the next bind. A null set leaves no rows.
     */
    public void setData(TreeSet<String> dates, Map<String, ArrayList<IpoListItem>> itemsByDate) {
        this.dates.clear();
        if (dates != null)
            this.dates.addAll(dates);
        this.itemsByDate = itemsByDate;
        notifyDataSetChanged();
    }

    public int getCount() {
        return this.dates.size();
    }

    public Object getItem(int position) {
        return this.dates.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        IpoDateHolder holder = null;
        // A new row view gets its own inner adapter, attached to its nested list and kept in the
        // holder stored as the view's tag; recycled views reuse that holder.
        if (convertView == null) {
            holder = new IpoDateHolder();
            convertView = this.inflater.inflate(R.layout.ipo_list_listitem1, null);
            holder.dateView = convertView.findViewById(R.id.ipo_date);
            holder.weekView = convertView.findViewById(R.id.ipo_week);
            holder.detailList = convertView.findViewById(R.id.my_list);
            IpoDetailAdapter adapter = new IpoDetailAdapter();
            holder.detailAdapter = adapter;
            holder.detailList.setAdapter(adapter);
            convertView.setTag(holder);
        } else {
            holder = (IpoDateHolder)convertView.getTag();
        }
        String date = this.dates.get(position);
        holder.dateView.setText(IpoDateFormatter.formatIpoMonthDay(date));
        holder.weekView.setText(IpoDateFormatter.weekdayName(date));
        // On API level M or older, the existing inner adapter of a recycled row receives the new
        // items in place; on newer levels a fresh inner adapter is built and set on the nested
        // list on every bind.
        if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.M){
            holder.detailAdapter.setItems(this.itemsByDate.get(date));
        }else{
            holder.detailAdapter = new IpoDetailAdapter();
            holder.detailAdapter.setItems(this.itemsByDate.get(date));
            holder.detailList.setAdapter(holder.detailAdapter);
        }

        return convertView;
    }


    private class IpoDateHolder {
        TransTextView dateView;

        IpoDetailAdapter detailAdapter;

        MyListView detailList;

        TransTextView weekView;

        private IpoDateHolder() {
        }
    }

    /**
     * Renders the IPO items of one date inside an outer row; it reads the outer adapter's
     * inflater.
     */
    private class IpoDetailAdapter extends BaseAdapter {

        private ArrayList<IpoListItem> items;

        public void setItems(ArrayList<IpoListItem> itemsList) {
            this.items = itemsList;
            notifyDataSetChanged();
        }

        public int getCount() {
            // Null items, as for a date missing from the map, give an empty nested list.
            return (this.items == null) ? 0 : this.items.size();
        }

        public Object getItem(int position) {
            return this.items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            IpoDetailHolder ipoDetailHolder = null;
            if (convertView == null) {
                ipoDetailHolder = new IpoDetailHolder();
                convertView = IpoDateAdapter.this.inflater.inflate(R.layout.ipo_list_listitem1_1, null);
                // Minimum height is 25 scaled by text and default scale, for example 25 * 1.2 *
                // 2.0 = 60 pixels.
                convertView.setMinimumHeight((int)(25.0F * MQS.textScale * MQS.defaultScale));
                ipoDetailHolder.typeView = convertView.findViewById(R.id.type);
                ipoDetailHolder.codeView = convertView.findViewById(R.id.code);
                ipoDetailHolder.nameView = convertView.findViewById(R.id.name);
                convertView.setTag(ipoDetailHolder);
            } else {
                ipoDetailHolder = (IpoDetailHolder)convertView.getTag();
            }
            IpoListItem ipoListItem = this.items.get(position);
            // Types 1 to 4 each pick a label string and a text colour; any other value leaves the
            // type view's text and colour as they were.
            int type = ipoListItem.getType();
            if (type == 1) {
                ipoDetailHolder.typeView.setText(MQS.appResources.getString(R.string.ipo_listdate));
                ipoDetailHolder.typeView.setTextColor(Color.BLACK);
            } else if (type == 2) {
                ipoDetailHolder.typeView.setText(MQS.appResources.getString(R.string.ipo_appstart));
                ipoDetailHolder.typeView.setTextColor(Color.GREEN);
            } else if (type == 3) {
                ipoDetailHolder.typeView.setText(MQS.appResources.getString(R.string.ipo_append));
                ipoDetailHolder.typeView.setTextColor(Color.RED);
            } else if (type == 4) {
                ipoDetailHolder.typeView.setText(MQS.appResources.getString(R.string.ipo_resdate));
                ipoDetailHolder.typeView.setTextColor(Color.rgb(48, 153, 243));
            }
            ipoDetailHolder.codeView.setText(ipoListItem.getCode());
            ipoDetailHolder.nameView.setText(ipoListItem.getName());
            // A new listener is set on every bind, and each item opens the same tab regardless of
            // which item was tapped.
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    IPOMainFM.instance.switchTab(1);
                }
            });
            return convertView;
        }

        private class IpoDetailHolder {
            TransTextView codeView;

            TransTextView nameView;

            TransTextView typeView;

        }
    }
}
