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

/**
 * Each row is one date with an inner list of the IPO events on that date. Rows keep the order of
 * the TreeSet passed to setData.
 */
public class IpoDateAdapter extends BaseAdapter {
    private ArrayList<String> dates;
    private LayoutInflater inflater;
    private Map<String,ArrayList<IpoListItem>> itemsByDate;

    public IpoDateAdapter(LayoutInflater paramLayoutInflater) {
        this.dates = new ArrayList<String>();
        this.itemsByDate = new HashMap<String,ArrayList<IpoListItem>>();
        this.inflater = paramLayoutInflater;
    }

    /**
     * The dates are copied, but the map is kept by reference, so later changes to the caller's map
     * show on the next redraw. A null set gives zero rows.
     */
    public void setData(TreeSet<String> paramTreeSet, Map<String, ArrayList<IpoListItem>> paramMap) {
        this.dates.clear();
        if (paramTreeSet != null)
            this.dates.addAll(paramTreeSet);
        this.itemsByDate = paramMap;
        notifyDataSetChanged();
    }

    public int getCount() {
        return this.dates.size();
    }

    public Object getItem(int paramInt) {
        return this.dates.get(paramInt);
    }

    public long getItemId(int paramInt) {
        return paramInt;
    }

    public View getView(int paramInt, View paramView, ViewGroup paramViewGroup) {
        IpoDateHolder holder = null;
        if (paramView == null) {
            holder = new IpoDateHolder();
            paramView = this.inflater.inflate(R.layout.ipo_list_listitem1, null);
            holder.dateView = paramView.findViewById(R.id.ipo_date);
            holder.weekView = paramView.findViewById(R.id.ipo_week);
            holder.detailList = paramView.findViewById(R.id.my_list);
            IpoDetailAdapter adapter = new IpoDetailAdapter();
            holder.detailAdapter = adapter;
            holder.detailList.setAdapter(adapter);
            paramView.setTag(holder);
        } else {
            holder = (IpoDateHolder)paramView.getTag();
        }
        String date = (String)this.dates.get(paramInt);
        holder.dateView.setText(IpoDateFormatter.formatIpoMonthDay(date));
        holder.weekView.setText(IpoDateFormatter.weekdayName(date));
        // On SDK 23 and below, the inner adapter made at inflation is refilled. Above that, a new
        // inner adapter replaces it on every bind.
        if(Build.VERSION.SDK_INT<=23){
            // A date with no entry in the map gives a null list, which the inner adapter counts as
            // zero rows.
            holder.detailAdapter.setItems((ArrayList<IpoListItem>)this.itemsByDate.get(date));
        }else{
            holder.detailAdapter = new IpoDetailAdapter();
            holder.detailAdapter.setItems((ArrayList<IpoListItem>)this.itemsByDate.get(date));
            holder.detailList.setAdapter(holder.detailAdapter);
        }

        return paramView;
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
     * Lists the events of one date. A null item list shows no rows.
     */
    private class IpoDetailAdapter extends BaseAdapter {

        private ArrayList<IpoListItem> items;

        public void setItems(ArrayList<IpoListItem> itemsList) {
            this.items = itemsList;
            notifyDataSetChanged();
        }

        public int getCount() {
            return (this.items == null) ? 0 : this.items.size();
        }

        public Object getItem(int param1Int) {
            return this.items.get(param1Int);
        }

        public long getItemId(int param1Int) {
            return param1Int;
        }

        public View getView(int param1Int, View param1View, ViewGroup param1ViewGroup) {
            IpoDetailHolder ipoDetailHolder = null;
            if (param1View == null) {
                ipoDetailHolder = new IpoDetailHolder();
                param1View = IpoDateAdapter.this.inflater.inflate(R.layout.ipo_list_listitem1_1, null);
                // The minimum height scales with text and default scale. For example, 25 × 1.2 ×
                // 2.0 = 60 px, with the fraction dropped by the int cast.
                param1View.setMinimumHeight((int)(25.0F * MQS.textScale * MQS.defaultScale));
                ipoDetailHolder.typeView = param1View.findViewById(R.id.type);
                ipoDetailHolder.codeView = param1View.findViewById(R.id.code);
                ipoDetailHolder.nameView = param1View.findViewById(R.id.name);
                param1View.setTag(ipoDetailHolder);
            } else {
                ipoDetailHolder = (IpoDetailHolder)param1View.getTag();
            }
            IpoListItem ipoListItem = this.items.get(param1Int);
            // Only types 1 to 4 set the label and colour. Any other type leaves the type view as
            // it was, including on a recycled row.
            param1Int = ipoListItem.getType();
            if (param1Int == 1) {
                ipoDetailHolder.typeView.setText(MQS.appResources.getString(R.string.ipo_listdate));
                // These are ARGB ints: -16777216 is 0xFF000000, opaque black. -16711936 is opaque
                // green and -65536 is opaque red.
                ipoDetailHolder.typeView.setTextColor(-16777216);
            } else if (param1Int == 2) {
                ipoDetailHolder.typeView.setText(MQS.appResources.getString(R.string.ipo_appstart));
                ipoDetailHolder.typeView.setTextColor(-16711936);
            } else if (param1Int == 3) {
                ipoDetailHolder.typeView.setText(MQS.appResources.getString(R.string.ipo_append));
                ipoDetailHolder.typeView.setTextColor(-65536);
            } else if (param1Int == 4) {
                ipoDetailHolder.typeView.setText(MQS.appResources.getString(R.string.ipo_resdate));
                ipoDetailHolder.typeView.setTextColor(Color.rgb(48, 153, 243));
            }
            ipoDetailHolder.codeView.setText(ipoListItem.getCode());
            ipoDetailHolder.nameView.setText(ipoListItem.getName());
            // Every row switches IPOMainFM.instance to tab 1, whichever item is tapped. The
            // listener is set again on each bind.
            param1View.setOnClickListener(new View.OnClickListener() {
                public void onClick(View param2View) {
                    IPOMainFM.instance.switchTab(1);
                }
            });
            return param1View;
        }

        private class IpoDetailHolder {
            TransTextView codeView;

            TransTextView nameView;

            TransTextView typeView;

        }
    }
}
