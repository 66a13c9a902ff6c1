/*
 * Feeds a list of exactly ten rows, each showing bid volume and count and ask volume and count for
 * the price level stored under that row's position. A caller replaces all levels with setDepths or
 * empties them with clearDepths, and both notify the list so it asks getView for every position
 * again. getView reuses row views through a holder kept in the view's tag, sets new rows to the
 * height given at construction, and then fills the four fields from the level at that position or
 * blanks them.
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

import app.model.PriceLevel;

public class AskBidDepthAdapter extends BaseAdapter {
    private Map<Integer, PriceLevel> depths = new HashMap<Integer, PriceLevel>();
    private LayoutInflater inflater;
    private int rowHeight;

    public AskBidDepthAdapter(LayoutInflater inflater, int rowHeight) {
        this.inflater = inflater;
        this.rowHeight = rowHeight;
    }

    public void clearDepths() {
        depths.clear();
        notifyDataSetChanged();
    }

    public void setDepths(Map<Integer, PriceLevel> depths) {

        // The incoming map is copied, so later changes the caller makes to its own map do not show
        // until setDepths is called again.
        this.depths = new HashMap<Integer, PriceLevel>(depths);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The row count stays at ten whatever the map holds: positions with no entry render blank,
        // and levels under keys of ten or more are never shown.
        return 10;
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
        AskBidDepthViewHolder holder;

        if (v == null) {
            holder = new AskBidDepthViewHolder();
            v = inflater.inflate(R.layout.askbid_listitem1, parent, false);
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            // Only newly inflated rows need the height; a recycled row already carries it from
            // when it was built.
            lp.height = rowHeight;
            v.setLayoutParams(lp);
            holder.bidView = (TransTextView) v.findViewById(R.id.bid);
            holder.bidNumView = (TransTextView) v.findViewById(R.id.bid_num);
            holder.askView = (TransTextView) v.findViewById(R.id.ask);
            holder.askNumView = (TransTextView) v.findViewById(R.id.ask_num);
            v.setTag(holder);
        } else {
            holder = (AskBidDepthViewHolder) v.getTag();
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
                holder.bidView.setText(root.getBidVolume());
            if (root.getBidCount() != null)
                holder.bidNumView.setText(root.getBidCount() + "  ");
            if (root.getAskVolume() != null)
                holder.askView.setText(root.getAskVolume());
            if (root.getAskCount() != null)
                holder.askNumView.setText(root.getAskCount() + "  ");
        } else {
            // With no level for this position, all four fields are emptied so a recycled row does
            // not show another position's numbers.
            holder.bidView.setText("");
            holder.bidNumView.setText("");
            holder.askView.setText("");
            holder.askNumView.setText("");
        }

        return v;
    }

    /**
     * Holds the four text views found once at inflation, so rebinding a recycled row skips the
     * findViewById lookups.
     */
    class AskBidDepthViewHolder {
        TransTextView bidView;
        TransTextView bidNumView;
        TransTextView askView;
        TransTextView askNumView;
    }
}
