/*
 * Shows market index rows with name, latest value, change and percentage change. The constructor
 * only prepares empty lists and stores the selected page; setRows fills the parallel lists from
 * row maps. getView reads those lists by position and gives row 0 a billion figure when the
 * selected page is 0. It also shades the row whose built code matches MQS.defaultIndexCode, signs
 * and formats the change, and colours the latest value from the percentage change.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Color;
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

public class MarketIndexAdapter extends BaseAdapter {
    private List<String> changes;

    /**
     * An own copy of the last rows passed to setRows; the constructor's rows argument is not
     * stored.
     */
    private ArrayList<HashMap<String, Object>> rows;

    private List<String> indexCodes;

    private List<String> indexNames;

    private LayoutInflater inflater;

    private List<String> nominals;

    private List<String> percentChanges;

    /**
     * Compared with 0 in getView; only page 0 gets the billion form on its first row.
     */
    int selected;

    Context context;

    public MarketIndexAdapter(Context context, ArrayList<HashMap<String, Object>> rows, int selected) {
        this.rows = new ArrayList<HashMap<String, Object>>();
        this.indexCodes = new ArrayList<String>();
        this.indexNames = new ArrayList<String>();
        this.nominals = new ArrayList<String>();
        this.changes = new ArrayList<String>();
        this.percentChanges = new ArrayList<String>();
        this.context = context;
        this.selected = selected;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Rebuilds all five lists with one entry per row in the same order. It does not notify
     * observers, so a visible list changes only after notifyDataSetChanged is called.
     */
    public void setRows(ArrayList<HashMap<String, Object>> rows) {
        this.rows.clear();
        this.rows.addAll(rows);
        this.indexCodes.clear();
        this.indexNames.clear();
        this.nominals.clear();
        this.changes.clear();
        this.percentChanges.clear();
        Iterator<HashMap<String, Object>> iterator = this.rows.iterator();
        while (iterator.hasNext()) {
            HashMap<String, Object> hashMap = iterator.next();
            // The code is "HSIS." plus the row's index value, e.g. "X1" gives "HSIS.X1", and
            // getView compares it with MQS.defaultIndexCode.
            this.indexCodes.add("HSIS." + (String) hashMap.get("index"));
            this.indexNames.add((String) hashMap.get("indexname"));
            this.nominals.add((String) hashMap.get("nominal"));
            this.changes.add((String) hashMap.get("change"));
            this.percentChanges.add((String) hashMap.get("percentagechange"));
        }
    }

    /**
     * Also does not notify; the new page affects rows only when they are drawn again.
     */
    public void setSelected(int selected) {
        this.selected = selected;
    }

    public int getCount() {
        return this.indexNames.size();
    }

    public Object getItem(int position) {
        return Integer.valueOf(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        MarketIndexHolder marketIndexHolder = null;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.market_indexes_list_logout, parent, false);
            ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
            layoutParams.height = (int)(MQS.labelSize * MQS.textScale * MQS.defaultScale);
            convertView.setLayoutParams(layoutParams);
            convertView.requestLayout();
            marketIndexHolder = new MarketIndexHolder();
            marketIndexHolder.indexView = convertView.findViewById(R.id.market_indexes_list_index);
            marketIndexHolder.newestView = convertView.findViewById(R.id.market_indexes_list_newest);
            marketIndexHolder.changeView = convertView.findViewById(R.id.market_indexes_list_change);
            marketIndexHolder.changePerView = convertView.findViewById(R.id.market_indexes_list_changeper);
            convertView.setTag(marketIndexHolder);
        } else {
            marketIndexHolder = (MarketIndexHolder)convertView.getTag();
        }
        marketIndexHolder.indexView.setText(this.indexNames.get(position).toString());
        // The first row of the first page shows the turnover in billions
        if (MQS.isLanguage("en")) {
            // In English, row 0 of page 0 passes the nominal, "10" and scale 3 to
            // StockFormatter.divideToScale and appends "B"; other rows show the nominal as given.
            if (position == 0 && this.selected == 0) {
                TransTextView transTextView = marketIndexHolder.newestView;
                String text;
                // A null or empty nominal shows as empty text in every branch.
                if (this.nominals.get(position) != null && !this.nominals.get(position).equals("")) {
                    text = StockFormatter.divideToScale(this.nominals.get(position), "10", 3).toString() + "B";
                } else {
                    text = "";
                }
                transTextView.setText(text);
            } else {
                TransTextView transTextView = marketIndexHolder.newestView;
                String text;
                if (this.nominals.get(position) != null && !this.nominals.get(position).equals("")) {
                    text = this.nominals.get(position).toString();
                } else {
                    text = "";
                }
                transTextView.setText(text);
            }
        } else if (position == 0 && this.selected == 0) {
            TransTextView transTextView = marketIndexHolder.newestView;
            String text;
            if (this.nominals.get(position) != null && !this.nominals.get(position).equals("")) {
                // In other languages the nominal is shown unchanged, followed by the localized
                // billion word.
                text = this.nominals.get(position).toString() + this.context.getResources().getString(R.string.measurement_billion);
            } else {
                text = "";
            }
            transTextView.setText(text);
        } else {
            TransTextView transTextView = marketIndexHolder.newestView;
            String text;
            if (this.nominals.get(position) != null && !this.nominals.get(position).equals("")) {
                text = this.nominals.get(position).toString();
            } else {
                text = "";
            }
            transTextView.setText(text);
        }
        // The background is highlighted only on the local index tab, only when the code matches the
        // default index, and never on row 0. It is reset otherwise because rows are recycled.
        // -3350273 is 0xFFCCE0FF, a light blue under which the figures stay readable.
        if (this.indexCodes.get(position).equals(MQS.defaultIndexCode) && MQS.isLocalIndexTab && position >= 1) {
            convertView.setBackgroundColor(-3350273);
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }
        int[] colors = null;
        // The change is normalized first; a null change becomes empty, and a non-numeric result
        // makes Double.valueOf throw.
        String str = this.changes.get(position) == null ? "" : NumberParser.normalize(this.changes.get(position).toString());
        if (str != null && !str.equals("")) {
            // Positive values get a leading "+", while zero and negatives are formatted without
            // one, both to 2 decimals via formatFixedDecimals.
            if (Double.valueOf(str).doubleValue() > 0.0D) {
                str = "+" + StockFormatter.formatFixedDecimals(2, Double.valueOf(str));
            } else {
                str = StockFormatter.formatFixedDecimals(2, Double.valueOf(str));
            }
        } else {
            str = "";
        }
        marketIndexHolder.changeView.setText(str);
        marketIndexHolder.changePerView.setText(this.percentChanges.get(position) == null ? "" : this.percentChanges.get(position).toString());
        // The colour comes from the percentage change, with black as the fallback resource, and
        // only its first entry is applied, to the latest-value view; the change views keep their
        // layout colours.
        if (str != null && this.percentChanges.get(position) != null)
            colors = PriceColorHelper.getChangeStyleWithColor(MQS.appContext, this.percentChanges.get(position).toString(), R.color.black);
        if (colors != null)
            marketIndexHolder.newestView.setTextColor(colors[0]);
        return convertView;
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
