/*
 * Lists trade entries in rows of a fixed height, with time, volume and price but no flag column.
 * setItems copies the given list, and getView fills a recycled holder from the entry at that
 * position. formatTime cuts the time down to hours and minutes before any suffix is added. The
 * flag still sets the text colour: "A" uses the bid colour, "B" the ask colour, and anything else
 * black, while row 0's price is always red.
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

public class LastTransDetailAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    private int rowHeight;

    private List<AskBidEntry> items = new ArrayList<AskBidEntry>();

    public LastTransDetailAdapter(LayoutInflater inflater, int rowHeight) {
        this.inflater = inflater;
        this.rowHeight = rowHeight;
    }

    // Keeps only the hour and minute parts of a "HH:mm:ss" time
    private String formatTime(String fullTime) {
        // Splits on colons and joins the first two parts, so "09:30:15" becomes "09:30"; a time
        // with no colon, such as "0930", has only one part, so reading the second part throws and
        // the method returns an empty string.
        String[] parts = fullTime.split(":");
        String time;
        try {
            time = parts[0] + ":" + parts[1];
        } catch (Exception exception) {
            exception.printStackTrace();
            time = "";
        }
        return time;
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void setItems(List<AskBidEntry> items) {
        // Copies the caller's list, so its later changes do not reach the rows until the next
        // setItems; null input throws.
        this.items = new ArrayList<AskBidEntry >(items);
        notifyDataSetChanged();
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int position) {
        // Positions at or past the end return null.
        return (this.items != null && this.items.size() > position) ? this.items.get(position) : null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LastTransDetailHolder lastTransDetailHolder = null;
        if (convertView == null) {
            lastTransDetailHolder = new LastTransDetailHolder();
            // Inflating with the parent but not attaching gives the view layout params, whose
            // height is then set to the fixed row height.
            convertView = this.inflater.inflate(R.layout.lasttrans_listitem2, parent, false);
            ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
            layoutParams.height = this.rowHeight;
            convertView.setLayoutParams(layoutParams);
            lastTransDetailHolder.timeView = (TransTextView) convertView.findViewById(com.google.firebase.R.id.time);
            lastTransDetailHolder.volumeView = (TransTextView) convertView.findViewById(R.id.volume);
            lastTransDetailHolder.priceView = (TransTextView) convertView.findViewById(R.id.price);
            convertView.setTag(lastTransDetailHolder);
        } else {
            lastTransDetailHolder = (LastTransDetailHolder) convertView.getTag();
        }
        AskBidEntry askBidEntry = (this.items != null && this.items.size() > position) ? this.items.get(position) : null;
        if (askBidEntry != null) {
            // A null time shows as empty; otherwise formatTime trims it, and a suffix follows
            // after a space, e.g. "09:30:15" with suffix "X" gives "09:30 X".
            String str2, str1 =(askBidEntry.getTime() != null) ? formatTime(askBidEntry.getTime()) : "";
            if (askBidEntry.getTimeSuffix() != null) {
                str2 = str1 + " " + askBidEntry.getTimeSuffix();
            } else {
                str2 = str1;
            }
            lastTransDetailHolder.timeView.setText(str2);
            // A null or empty volume clears the view's previous text on a recycled row.
            if (askBidEntry.getVolume() != null && !askBidEntry.getVolume().equals(""))
                lastTransDetailHolder.volumeView.setText(ShortNumberFormatter.formatAmountShort(askBidEntry.getVolume().longValue()));
            else
                lastTransDetailHolder.volumeView.setText("");
            // The price's double value is turned into a string, then rounded by StockFormatter.
            if (askBidEntry.getPrice() != null)
                lastTransDetailHolder.priceView.setText(StockFormatter.roundToThreeDecimals("" + askBidEntry.getPrice().doubleValue()));
            else
                lastTransDetailHolder.priceView.setText("");
            // The flag is read here even though this layout has no flag view; it only chooses the
            // colour of the three texts.
            int color = MQS.appResources.getColor(R.color.black);
            if (askBidEntry.getFlag().equals("A")) {
                color = MQS.appResources.getColor(R.color.bid);
            } else if (askBidEntry.getFlag().equals("B")) {
                color = MQS.appResources.getColor(R.color.ask);
            }
            lastTransDetailHolder.timeView.setTextColor(color);
            lastTransDetailHolder.volumeView.setTextColor(color);
            lastTransDetailHolder.priceView.setTextColor(color);
        } else {
            // A missing entry clears the texts but keeps the recycled colours.
            lastTransDetailHolder.timeView.setText("");
            lastTransDetailHolder.volumeView.setText("");
            lastTransDetailHolder.priceView.setText("");
        }
        // Applied last, so red overrides the flag colour for row 0's price.
        if (position == 0) {
            lastTransDetailHolder.priceView.setTextColor(Color.RED);
        }
        return convertView;
    }

    class LastTransDetailHolder {
        TransTextView priceView;

        TransTextView timeView;

        TransTextView volumeView;

        LastTransDetailHolder() {
        }
    }
}
