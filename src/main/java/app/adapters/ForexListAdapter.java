/*
 * Shows forex rows, one per code in the given order, each looking up its quote in a map of quotes.
 * updateItems copies the code list but keeps the quotes map itself, so later changes to that map
 * show on the next redraw. getView reuses rows through a holder, blanks a row whose code has no
 * quote, and otherwise fills name, bid, ask, change and change percent. It colours the two change
 * fields from the change value.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.quote4.PriceColorHelper;

import model.ForexQuote;

public class ForexListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<String> codes = new ArrayList<String>();
    /**
     * Held by reference rather than copied; getView casts each value to ForexQuote, so any other
     * type stored under a listed code throws ClassCastException there.
     */
    private Map<String, Object> quotes = new HashMap<String, Object>();

    public ForexListAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void updateItems(List<String> codes, Map<String, Object> quotes) {
        this.codes.clear();
        this.codes.addAll(codes);
        this.quotes = quotes;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return codes.size();
    }

    @Override
    public Object getItem(int position) {
        // Gives null for a code that has no quote in the map.
        return quotes.get(codes.get(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ForexListViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent; the minimum height set next takes the place of a height
            // from the layout.
            view = inflater.inflate(R.layout.forex_list_item, null);
            // The minimum height is labelSize × textScale × defaultScale, truncated, as for the
            // other market rows. For example, 35 × 2.0 × 1.0 gives 70.
            view.setMinimumHeight((int) (MQS.labelSize * MQS.textScale * MQS.defaultScale));
            holder = new ForexListViewHolder();
            holder.nameView = (TransTextView) view.findViewById(R.id.forex_list_name);
            holder.bidView = (TransTextView) view.findViewById(R.id.forex_list_bid);
            holder.askView = (TransTextView) view.findViewById(R.id.forex_list_ask);
            holder.changeView = (TransTextView) view.findViewById(R.id.forex_list_change);
            holder.changePerView = (TransTextView) view.findViewById(R.id.forex_list_changeper);
            view.setTag(holder);
        } else {
            holder = (ForexListViewHolder) view.getTag();
        }

        ForexQuote fxQuote = (ForexQuote) quotes.get(codes.get(position));
        // With no quote for the code, the row's fields are cleared and the view is returned.
        if (fxQuote == null) {
            holder.nameView.setText("");
            holder.bidView.setText("");
            holder.askView.setText("");
            holder.changeView.setText("");
            holder.changePerView.setText("");
            return view;
        }

        // Black is taken first, so a failure inside PriceColorHelper still leaves a defined colour
        // for the change fields.
        int color = MQS.appResources.getColor(R.color.black);

        try {
            // The colour is derived from the change text, with the black resource passed as the
            // fallback.
            color = PriceColorHelper.getColorForValue(MQS.appContext, fxQuote.getChange(), R.color.black);
        } catch (Exception e) {
            e.printStackTrace();
        }

        holder.nameView.setText(fxQuote.getName());
        holder.bidView.setText(fxQuote.getBid());
        holder.askView.setText(fxQuote.getAsk());
        holder.changeView.setText(fxQuote.getChange());
        holder.changePerView.setText(fxQuote.getChangePercent());
        // Only the change and change-percent fields are coloured; name, bid and ask keep the
        // layout's text colour.
        holder.changeView.setTextColor(color);
        holder.changePerView.setTextColor(color);

        return view;
    }

    /**
     * Caches the five text views of a row after its first inflation.
     */
    private class ForexListViewHolder {
        TransTextView nameView, bidView, askView, changeView, changePerView;
    }

}
