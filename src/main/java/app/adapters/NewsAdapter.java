package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvezo.ssplus.android.huajin.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of a news list: each item is a map from the news list reply (newsid, timestamp, headline).
 * The row shows the time and the headline.
 */
public class NewsAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

    public NewsAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    /** Replaces the rows with a copy of the given list. */
    public void setItems(ArrayList<HashMap<String, Object>> newItems) {
        items.clear();
        if (newItems != null) items.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(R.layout.news_listitem, parent, false);
        HashMap<String, Object> item = items.get(position);
        ((TextView) row.findViewById(R.id.news_time)).setText(textOf(item.get("timestamp")));
        ((TextView) row.findViewById(R.id.headline)).setText(textOf(item.get("headline")));
        return row;
    }

    private static String textOf(Object value) {
        return value == null ? "" : value.toString();
    }
}
