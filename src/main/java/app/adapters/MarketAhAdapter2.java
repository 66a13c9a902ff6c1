/*
 * Turns a list of row maps into parallel lists of name, nominal, anominal, their colours and
 * premium, all built once in the constructor. The name is chosen from the current language, and
 * each colour is resolved by PriceColorHelper from a string field in the row. getView reads every
 * list at the same position, and getCount uses the size of the names list. Nothing here replaces
 * the data later, so new rows mean a new adapter.
 */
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

public class MarketAhAdapter2 extends BaseAdapter {
    private List<String> anominals;

    private List<Integer> achangeColors;

    private List<Integer> changeColors;

    private LayoutInflater inflater;

    private int layoutMode;

    private List<String> names;

    private List<String> nominals;

    private List<String> premiums;

    /**
     * Reads each map by fixed keys; an exception in a row is printed and the loop moves on to the
     * next row.
     */
    public MarketAhAdapter2(Context context, ArrayList<HashMap<String, Object>> rows, int layoutMode) {
        this.names = new ArrayList<String>();
        this.nominals = new ArrayList<String>();
        this.anominals = new ArrayList<String>();
        this.changeColors = new ArrayList<Integer>();
        this.achangeColors = new ArrayList<Integer>();
        this.premiums = new ArrayList<String>();
        this.inflater = LayoutInflater.from(context);
        Iterator<HashMap<String, Object>> iterator = rows.iterator();
        while (iterator.hasNext()) {
            HashMap<String, Object> hashMap = iterator.next();
            try {
                // "sc" reads "namesc", "en" reads "nameeng", and any other language falls back to
                // "nametc".
                if (MQS.isLanguage("sc")) {
                    this.names.add((String) hashMap.get("namesc"));
                } else if (MQS.isLanguage("en")) {
                    this.names.add((String) hashMap.get("nameeng"));
                } else {
                    this.names.add((String) hashMap.get("nametc"));
                }
                this.nominals.add((String) hashMap.get("nominal"));
                this.anominals.add((String) hashMap.get("anominal"));
                // Colours are resolved once here from the row's colour strings and stored as ints,
                // so getView only applies them.
                this.changeColors.add(Integer.valueOf(PriceColorHelper.getDirectionColor(context, (String) hashMap.get("changecolor"))));
                this.achangeColors.add(Integer.valueOf(PriceColorHelper.getDirectionColor(context, (String) hashMap.get("achangecolor"))));
                this.premiums.add((String) hashMap.get("premium"));
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        this.layoutMode = layoutMode;
    }

    public int getCount() {
        return this.names.size();
    }

    public Object getItem(int position) {
        // Returns the boxed position rather than row data.
        return Integer.valueOf(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        MarketAhHolder marketAhHolder = null;
        if (convertView == null) {
            // Row height is labelSize times text scale times default scale, e.g. 30 * 1.0 * 2.0 =
            // 60 pixels.
            convertView = this.inflater.inflate(R.layout.market_ah_list, parent, false);
            ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
            layoutParams.height = (int)(MQS.labelSize * MQS.textScale * MQS.defaultScale);
            convertView.setLayoutParams(layoutParams);
            convertView.requestLayout();
            marketAhHolder = new MarketAhHolder();
            marketAhHolder.nameView = convertView.findViewById(R.id.market_ah_list_name);
            marketAhHolder.nominalView = convertView.findViewById(R.id.market_ah_list_nominal);
            marketAhHolder.anominalView = convertView.findViewById(R.id.market_ah_list_anominal);
            marketAhHolder.premiumView = convertView.findViewById(R.id.market_ah_list_premium);
            convertView.setTag(marketAhHolder);
        } else {
            marketAhHolder = (MarketAhHolder)convertView.getTag();
        }
        // Each list is indexed by the same position, so all of them need one entry per row in the
        // same order.
        marketAhHolder.nameView.setText(this.names.get(position).toString());
        marketAhHolder.nominalView.setText(this.nominals.get(position).toString());
        marketAhHolder.nominalView.setTextColor(this.changeColors.get(position).intValue());
        marketAhHolder.anominalView.setText(this.anominals.get(position).toString());
        marketAhHolder.anominalView.setTextColor(this.achangeColors.get(position).intValue());
        // The premium text keeps the layout's own colour; only the two nominal views are coloured.
        marketAhHolder.premiumView.setText(this.premiums.get(position).toString());
        return convertView;
    }

    private class MarketAhHolder {
        TransTextView anominalView;

        TransTextView nameView;

        TransTextView nominalView;

        TransTextView premiumView;

        private MarketAhHolder() {
        }
    }
}
