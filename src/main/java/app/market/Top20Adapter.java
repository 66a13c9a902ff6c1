/*
 * Adapts a list of parsed ranking maps to rows that show the code, name, nominal price, a turnover
 * or percentage-change figure, and an up/down arrow. The constructor copies each map into six
 * parallel lists, so position i in every list belongs to the same row. getView reads those lists
 * through a ViewHolder cached in each recycled row.
 */
package app.market;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.quote4.PriceColorHelper;

public class Top20Adapter extends BaseAdapter {

    /**
     * Parallel lists filled together in the constructor, so they stay the same size; getCount
     * takes that size from codes.
     */
    private List<String> codes = new ArrayList<String>();
    private List<String> nominals = new ArrayList<String>();
    private List<String> names = new ArrayList<String>();
    private List<String> turnovers = new ArrayList<String>();
    private List<Integer> colors = new ArrayList<Integer>();
    private List<int[]> changeIcons = new ArrayList<int[]>();

    private class ViewHolder {
        TransTextView codeView;
        TransTextView nominalView;
        TransTextView nameView;
        TransTextView turnoverView;
        ImageView upDownIcon;
    }

    public Top20Adapter(Context context,
                        ArrayList<HashMap<String, Object>> source,
                        int type) {
        // Makes one row per map, in source order. The name key depends on the app language: "tc"
        // reads nametc, "sc" reads namesc, and anything else reads nameeng.
        for (HashMap<String, Object> sourceMap : source) {
            codes.add((String) sourceMap.get("code"));
            if (MQS.isLanguage("tc")) {
                names.add((String) sourceMap.get("nametc"));
            } else if (MQS.isLanguage("sc")) {
                names.add((String) sourceMap.get("namesc"));
            } else {
                names.add((String) sourceMap.get("nameeng"));
            }
            nominals.add((String) sourceMap.get("nominal"));

            // A type of 0 shows turnover in the last column; any other value shows
            // percentagechange.
            turnovers.add((String) sourceMap.get(type == 0 ? "turnover" : "percentagechange"));

            // The text color and the arrow both come from the same changecolor value. The arrow
            // entry is a pair of image resource and visibility, which getView uses.
            colors.add(Integer.valueOf(PriceColorHelper.getDirectionColor(context, (String) sourceMap.get("changecolor"))));
            changeIcons.add(PriceColorHelper.getArrowIcons(context, (String) sourceMap.get("changecolor")));
        }
    }

    @Override
    public int getCount() {
        return codes.size();
    }

    @Override
    public Object getItem(int position) {
        try {
            // Returns the code parsed as an integer, which drops leading zeros: "00700" gives
            // "700". A non-numeric code prints the stack trace and falls back to the position, so
            // row 3 gives "3".
            return String.valueOf(Integer.parseInt(codes.get(position)));
        } catch (NumberFormatException exception) {
            exception.printStackTrace();
        }
        return String.valueOf(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            // A row is inflated only when no recycled view exists. Its height is MQS.labelSize
            // times textScale times defaultScale, and the int cast drops any fraction, so 71.9
            // becomes 71.
            convertView = LayoutInflater.from(MQS.appContext)
                    .inflate(R.layout.market_top20_bmp_list, parent, false);
            ViewGroup.LayoutParams params = convertView.getLayoutParams();
            params.height = (int) (MQS.labelSize * MQS.textScale * MQS.defaultScale);
            convertView.setLayoutParams(params);
            viewHolder = new ViewHolder();
            viewHolder.codeView = (TransTextView) convertView.findViewById(R.id.market_top_list_code);
            viewHolder.nominalView = (TransTextView) convertView.findViewById(R.id.market_top_list_nominal);
            viewHolder.nameView = (TransTextView) convertView.findViewById(R.id.market_top_list_name);
            viewHolder.turnoverView = (TransTextView) convertView.findViewById(R.id.market_top_list_turnover);
            viewHolder.upDownIcon = (ImageView) convertView.findViewById(R.id.market_top_updown);
            convertView.setTag(viewHolder);
        } else {
            // Recycled rows reuse the holder stored in their tag, so findViewById runs once per
            // row view.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.codeView.setText(codes.get(position).toString());
        viewHolder.nominalView.setText(nominals.get(position).toString());
        viewHolder.nominalView.setTextColor(colors.get(position));

        viewHolder.nameView.setText(names.get(position).toString());
        viewHolder.turnoverView.setText(turnovers.get(position).toString());
        // Element 0 of the stored pair is the image resource, and element 1 is the visibility
        // value.
        viewHolder.upDownIcon.setImageResource(changeIcons.get(position)[0]);
        viewHolder.upDownIcon.setVisibility(changeIcons.get(position)[1]);

        return convertView;
    }

}
