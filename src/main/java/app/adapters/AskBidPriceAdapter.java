/*
 * Shows a list of bid and ask rows, each with a shortened volume and a rounded price for the price
 * level stored under that row's position. The number of rows is fixed at construction, independent
 * of how many levels the map holds. setDepths copies a new set of levels and clearDepths empties
 * it, and both make the list call getView again. getView reuses rows through a holder in the view
 * tag and either fills the four fields from the level or blanks them all.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talrotia.components.TransTextView;
import com.telvezo.ssplus.android.huajin.R;

import java.util.HashMap;
import java.util.Map;

import app.quote4.ShortNumberFormatter;
import app.quote4.StockFormatter;

import app.model.PriceLevel;

public class AskBidPriceAdapter extends BaseAdapter {
    private Map<Integer, PriceLevel> depths = new HashMap<Integer, PriceLevel>();
    private LayoutInflater inflater;
    private int rowHeight;
    /**
     * Rows requested run from zero to count minus one; for example, a count of 5 with levels under
     * keys 0 to 9 shows only keys 0 to 4.
     */
    private int count;

    public AskBidPriceAdapter(LayoutInflater inflater, int rowHeight, int count) {
        this.inflater = inflater;
        this.rowHeight = rowHeight;
        this.count = count;
    }

    public void clearDepths() {
        depths.clear();
        notifyDataSetChanged();
    }

    public void setDepths(Map<Integer, PriceLevel> depths) {

        // Copied so that the caller's later changes to its map do not reach the rows until the
        // next setDepths.
        this.depths = new HashMap<Integer, PriceLevel>(depths);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        return depths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int pos, View v, ViewGroup parent) {
        AskBidPriceViewHolder holder;

        if (v == null) {
            holder = new AskBidPriceViewHolder();
            v = inflater.inflate(R.layout.askbid_listitem2, parent, false);
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            lp.height = rowHeight;
            v.setLayoutParams(lp);
            holder.bidView = (TransTextView) v.findViewById(R.id.bid);
            holder.bidPriceView = (TransTextView) v.findViewById(R.id.bid_price);
            holder.askView = (TransTextView) v.findViewById(R.id.ask);
            holder.askPriceView = (TransTextView) v.findViewById(R.id.ask_price);
            v.setTag(holder);
        } else {
            holder = (AskBidPriceViewHolder) v.getTag();
        }

        // the first five rows get a different background
        if (pos < 5) {
            v.setBackgroundResource(R.color.summarydepthsup);
        } else {
            v.setBackgroundResource(R.color.summarydepthsa5);
        }

        PriceLevel root = null;
        if (depths.containsKey(pos)) {
            root = depths.get(pos);
        }

        if (root != null) {
            if (root.getBidVolume() != null)
                holder.bidView.setText(ShortNumberFormatter.parseAmountShort(root.getBidVolume()));
            if (root.getBidPrice() != null)
                holder.bidPriceView.setText(StockFormatter.roundToThreeDecimals(root.getBidPrice()));
            if (root.getAskVolume() != null)
                holder.askView.setText(ShortNumberFormatter.parseAmountShort(root.getAskVolume()));
            if (root.getAskPrice() != null)
                holder.askPriceView.setText(StockFormatter.roundToThreeDecimals(root.getAskPrice()));
        } else {
            // A position with no level gets all four fields emptied, so a reused row does not keep
            // another level's values.
            holder.bidView.setText("");
            holder.bidPriceView.setText("");
            holder.askView.setText("");
            holder.askPriceView.setText("");
        }

        return v;
    }

    /**
     * Caches the row's four text views after the first lookup so later bindings reuse them.
     */
    class AskBidPriceViewHolder {
        TransTextView bidView;
        TransTextView bidPriceView;
        TransTextView askView;
        TransTextView askPriceView;
    }
}
