/*
 * Lists trade entries in rows of a fixed height, each showing time, flag, volume and price.
 * setItems copies the given list and notifies the view; getView fills a recycled holder from the
 * entry at that position. Text colour comes from the flag: "A" uses the bid colour, "B" the ask
 * colour, and anything else black. The price on the first row is then always drawn in red.
 */
package app.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import app.model.AskBidEntry;

import java.util.ArrayList;
import java.util.List;

import app.quote4.ShortNumberFormatter;
import app.quote4.StockFormatter;

public class LastTransAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private int rowHeight;
    /**
     * Starts empty so getCount returns 0 before setItems is first called.
     */
    private List<AskBidEntry> items = new ArrayList<>();

    public LastTransAdapter(LayoutInflater inflater, int rowHeight) {
        this.inflater = inflater;
        this.rowHeight = rowHeight;
    }

    public void clear() {
        this.items.clear();
        notifyDataSetChanged();
    }

    public void setItems(List<AskBidEntry> items) {
        // The list is copied, so the caller changing its own list later does not alter the rows
        // until setItems is called again; a null argument makes the ArrayList constructor throw.
        this.items = new ArrayList<AskBidEntry >(items);
        notifyDataSetChanged();
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int position) {
        // An index at or beyond the end returns null instead of throwing.
        return (this.items != null && this.items.size() > position) ? this.items.get(position) : null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LastTransHolder lastTransHolder = null;
        if (convertView == null) {
            lastTransHolder = new LastTransHolder();
            // Inflating against the parent without attaching gives the view layout params, which
            // are then overridden with the fixed row height.
            convertView = this.inflater.inflate(R.layout.lasttrans_listitem, parent, false);
            ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
            layoutParams.height = this.rowHeight;
            convertView.setLayoutParams(layoutParams);
            lastTransHolder.timeView = (TransTextView) convertView.findViewById(com.google.firebase.R.id.time);
            lastTransHolder.flagView = (TransTextView) convertView.findViewById(R.id.flag);
            lastTransHolder.volumeView = (TransTextView) convertView.findViewById(R.id.volume);
            lastTransHolder.priceView = (TransTextView) convertView.findViewById(R.id.price);
            convertView.setTag(lastTransHolder);
        } else {
            lastTransHolder = (LastTransHolder) convertView.getTag();
        }
        AskBidEntry askBidEntry = (this.items != null && this.items.size() > position) ? this.items.get(position) : null;
        if (askBidEntry != null) {
            // A null time becomes empty, and a suffix is appended after a space; for example time
            // "10:15:30" with suffix "X" shows "10:15:30 X".
            String str = (askBidEntry.getTime() != null) ? askBidEntry.getTime() : "";
            String time = str;
            if (askBidEntry.getTimeSuffix() != null)
                time = str + " " + askBidEntry.getTimeSuffix();
            lastTransHolder.timeView.setText(time);
            // A null flag, volume or price clears that view's text, so a recycled row shows no
            // value from another trade.
            if (askBidEntry.getFlag() != null)
                lastTransHolder.flagView.setText(askBidEntry.getFlag());
            else
                lastTransHolder.flagView.setText("");
            // The volume's long value is shortened by ShortNumberFormatter before display.
            if (askBidEntry.getVolume() != null && !askBidEntry.getVolume().equals(""))
                lastTransHolder.volumeView.setText(ShortNumberFormatter.formatAmountShort(askBidEntry.getVolume().longValue()));
            else
                lastTransHolder.volumeView.setText("");
            // The price is turned into a string by concatenation, then rounded by StockFormatter.
            if (askBidEntry.getPrice() != null)
                lastTransHolder.priceView.setText(StockFormatter.roundToThreeDecimals("" + askBidEntry.getPrice()));
            else
                lastTransHolder.priceView.setText("");

            // Comparing the constant against the flag keeps a null flag on the default black.
            int color = MQS.appResources.getColor(R.color.black);
            if ("A".equals(askBidEntry.getFlag())) {
                color = MQS.appResources.getColor(R.color.bid);
            } else if ("B".equals(askBidEntry.getFlag())) {
                color = MQS.appResources.getColor(R.color.ask);
            }
            lastTransHolder.timeView.setTextColor(color);
            lastTransHolder.flagView.setTextColor(color);
            lastTransHolder.volumeView.setTextColor(color);
            lastTransHolder.priceView.setTextColor(color);
        } else {
            // With no entry, only the texts are cleared; the colours are left as the recycled view
            // had them.
            lastTransHolder.timeView.setText("");
            lastTransHolder.flagView.setText("");
            lastTransHolder.volumeView.setText("");
            lastTransHolder.priceView.setText("");
        }
        // Runs after the flag colouring, so on row 0 red replaces whatever colour the flag chose
        // for the price.
        if (position == 0) {
            lastTransHolder.priceView.setTextColor(Color.RED);
        }
        return convertView;
    }

    class LastTransHolder {
        TransTextView flagView;

        TransTextView priceView;

        TransTextView timeView;

        TransTextView volumeView;

        LastTransHolder() {
        }
    }
}
