package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.quote4.PriceColorHelper;
import app.quote4.StockFormatter;
import app.quote4.NumberParser;

/**
 * The constructor leaves all lists empty. Rows arrive only through setRows.
 */
public class MarketIndexAdapter extends BaseAdapter {
    private List<String> changes;

    private ArrayList<HashMap<String, Object>> rows;

    private List<String> indexCodes;

    private List<String> indexNames;

    private LayoutInflater inflater;

    private List<String> nominals;

    private List<String> percentChanges;

    int selected;

    Context context;

    public MarketIndexAdapter(Context paramContext, ArrayList<HashMap<String, Object>> paramArrayList, int paramInt) {
        this.rows = new ArrayList<HashMap<String, Object>>();
        this.indexCodes = new ArrayList<String>();
        this.indexNames = new ArrayList<String>();
        this.nominals = new ArrayList<String>();
        this.changes = new ArrayList<String>();
        this.percentChanges = new ArrayList<String>();
        this.context = paramContext;
        this.selected = paramInt;
        this.inflater = LayoutInflater.from(paramContext);
    }

    /**
     * All five lists are rebuilt together, so they stay aligned by row. This does not notify the
     * list, so callers must call notifyDataSetChanged themselves.
     */
    public void setRows(ArrayList<HashMap<String, Object>> paramArrayList) {
        this.rows.clear();
        this.rows.addAll(paramArrayList);
        this.indexCodes.clear();
        this.indexNames.clear();
        this.nominals.clear();
        this.changes.clear();
        this.percentChanges.clear();
        Iterator<HashMap<String, Object>> iterator = this.rows.iterator();
        while (iterator.hasNext()) {
            HashMap<String, Object> hashMap = iterator.next();
            // The "HSIS." prefix lets the code be compared with MQS.defaultIndexCode in getView. A
            // null index gives "HSIS.null".
            this.indexCodes.add("HSIS." + (String) hashMap.get("index"));
            this.indexNames.add((String) hashMap.get("indexname"));
            this.nominals.add((String) hashMap.get("nominal"));
            this.changes.add((String) hashMap.get("change"));
            this.percentChanges.add((String) hashMap.get("percentagechange"));
        }
    }

    /**
     * This changes only which row counts as the turnover row, and does not redraw.
     */
    public void setSelected(int paramInt) {
        this.selected = paramInt;
    }

    public int getCount() {
        return this.indexNames.size();
    }

    public Object getItem(int paramInt) {
        return Integer.valueOf(paramInt);
    }

    public long getItemId(int paramInt) {
        return paramInt;
    }

    public View getView(int paramInt, View paramView, ViewGroup paramViewGroup) {
        MarketIndexHolder marketIndexHolder = null;
        if (paramView == null) {
            paramView = this.inflater.inflate(R.layout.market_indexes_list_logout, paramViewGroup, false);
            ViewGroup.LayoutParams layoutParams = paramView.getLayoutParams();
            layoutParams.height = (int)(MQS.labelSize * MQS.textScale * MQS.defaultScale);
            paramView.setLayoutParams(layoutParams);
            paramView.requestLayout();
            marketIndexHolder = new MarketIndexHolder();
            marketIndexHolder.indexView = paramView.findViewById(R.id.market_indexes_list_index);
            marketIndexHolder.newestView = paramView.findViewById(R.id.market_indexes_list_newest);
            marketIndexHolder.changeView = paramView.findViewById(R.id.market_indexes_list_change);
            marketIndexHolder.changePerView = paramView.findViewById(R.id.market_indexes_list_changeper);
            paramView.setTag(marketIndexHolder);
        } else {
            marketIndexHolder = (MarketIndexHolder)paramView.getTag();
        }
        marketIndexHolder.indexView.setText(((String)this.indexNames.get(paramInt)).toString());
        // The first row of the first page shows the turnover in billions
        if (MQS.isLanguage("en")) {
            // In English, the nominal is divided by "10" to 3 decimal places and suffixed "B".
            // Other languages show the nominal unchanged plus the measurement_billion string.
            if (paramInt == 0 && this.selected == 0) {
                TransTextView transTextView = marketIndexHolder.newestView;
                String text;
                // A null or empty nominal shows blank text.
                if (this.nominals.get(paramInt) != null && !((String)this.nominals.get(paramInt)).equals("")) {
                    text = StockFormatter.divideToScale(this.nominals.get(paramInt), "10", 3).toString() + "B";
                } else {
                    text = "";
                }
                transTextView.setText(text);
            } else {
                TransTextView transTextView = marketIndexHolder.newestView;
                String text;
                if (this.nominals.get(paramInt) != null && !((String)this.nominals.get(paramInt)).equals("")) {
                    text = ((String)this.nominals.get(paramInt)).toString();
                } else {
                    text = "";
                }
                transTextView.setText(text);
            }
        } else if (paramInt == 0 && this.selected == 0) {
            TransTextView transTextView = marketIndexHolder.newestView;
            String text;
            if (this.nominals.get(paramInt) != null && !((String)this.nominals.get(paramInt)).equals("")) {
                text = ((String)this.nominals.get(paramInt)).toString() + this.context.getResources().getString(R.string.measurement_billion);
            } else {
                text = "";
            }
            transTextView.setText(text);
        } else {
            TransTextView transTextView = marketIndexHolder.newestView;
            String text;
            if (this.nominals.get(paramInt) != null && !((String)this.nominals.get(paramInt)).equals("")) {
                text = ((String)this.nominals.get(paramInt)).toString();
            } else {
                text = "";
            }
            transTextView.setText(text);
        }
        // The background is highlighted only when logged in, only when the code matches the
        // default index, and never on row 0. It is reset otherwise because rows are recycled.
        // -3350273 is 0xFFCCE0FF, a light blue under which the figures stay readable, and 0 is transparent.
        if (((String)this.indexCodes.get(paramInt)).equals(MQS.defaultIndexCode) && MQS.isLoggedIn && paramInt >= 1) {
            paramView.setBackgroundColor(-3350273);
        } else {
            paramView.setBackgroundColor(0);
        }
        int[] colors = null;
        // The change is normalised first. A positive value gets "+" and two decimals, for example
        // 12.3 gives "+12.30". Zero and negative values get no sign added, and empty input shows
        // blank.
        String str = this.changes.get(paramInt) == null ? "" : NumberParser.normalize(((String)this.changes.get(paramInt)).toString());
        if (str != null && !str.equals("")) {
            if (Double.valueOf(str).doubleValue() > 0.0D) {
                str = "+" + StockFormatter.formatFixedDecimals(2, Double.valueOf(str));
            } else {
                str = StockFormatter.formatFixedDecimals(2, Double.valueOf(str));
            }
        } else {
            str = "";
        }
        marketIndexHolder.changeView.setText(str);
        marketIndexHolder.changePerView.setText(this.percentChanges.get(paramInt) == null ? "" : this.percentChanges.get(paramInt).toString());
        // The colour is taken from the percentage change with black as the fallback. It is applied
        // only to the nominal, not to the change columns.
        if (str != null && this.percentChanges.get(paramInt) != null)
            colors = PriceColorHelper.getChangeStyleWithColor(MQS.appContext, this.percentChanges.get(paramInt).toString(), R.color.black);
        if (colors != null)
            marketIndexHolder.newestView.setTextColor(colors[0]);
        return paramView;
    }

    private class MarketIndexHolder {
        TransTextView changePerView;

        TransTextView changeView;

        TransTextView indexView;

        TransTextView newestView;

        private MarketIndexHolder() {
        }
    }
}
