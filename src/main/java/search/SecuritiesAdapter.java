/*
 * Backs an autocomplete list of securities: each typed text runs an HTTP search on the Filter's
 * worker thread, and the parsed results replace the rows shown. The adapter keeps its own results
 * list and overrides getCount, getItem and getView to read it instead of the ArrayAdapter's
 * storage, so the rows change only through publishResults.
 */
package search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.ticket.globalsearch.Securities;
import com.telvezo.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Stock search of the global ticket's code field: the typed text and the ticket's market go to
 * the securities search (R.string.securities_search), whose JSON reply Util.parseSecuritiesJson
 * reads. A row shows "secId name".
 */
public class SecuritiesAdapter extends ArrayAdapter<Securities> {
    private String market = "";
    private final List<Securities> results = new ArrayList<Securities>();

    public SecuritiesAdapter(Context context) {
        super(context, android.R.layout.simple_dropdown_item_1line);
    }

    public void setMarket(String market) {
        // A null market is stored as "", so the URL always carries an exchangeId parameter.
        this.market = market == null ? "" : market;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Securities getItem(int position) {
        return results.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        Securities s = results.get(position);
        // A null name leaves only the code and a trailing space, e.g. "700 ".
        row.setText(s.secId + " " + (s.name == null ? "" : s.name));
        return row;
    }

    List<Securities> search(String key) throws Exception {
        // Both values are URL-encoded as UTF-8, so a key of "a b" is sent as "a+b".
        String url = getContext().getString(R.string.securities_search) + "?exchangeId="
                + URLEncoder.encode(market, "UTF-8") + "&key=" + URLEncoder.encode(key, "UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads 4 KB at a time until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            List<Securities> found = Util.parseSecuritiesJson(out.toString("UTF-8"));
            // A null parse result becomes an empty list, so callers can take its size.
            return found == null ? new ArrayList<Securities>() : found;
        } finally {
            // Runs whether the read succeeds or throws.
            conn.disconnect();
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults fr = new FilterResults();
                List<Securities> found = new ArrayList<Securities>();
                // An empty or null text sends no request and yields no rows.
                if (constraint != null && constraint.length() > 0) {
                    try {
                        found = search(constraint.toString());
                    } catch (Exception e) {
                        // A failed search is printed and gives an empty result instead of an
                        // error.
                        e.printStackTrace(System.out);
                    }
                }
                fr.values = found;
                fr.count = found.size();
                return fr;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults fr) {
                results.clear();
                if (fr.values != null) results.addAll((List<Securities>) fr.values);
                // An empty result invalidates the list instead of just refreshing it.
                if (results.size() > 0) notifyDataSetChanged();
                else notifyDataSetInvalidated();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Picking a row puts only its secId in the field, not the shown name.
                return ((Securities) resultValue).secId;
            }
        };
    }
}
