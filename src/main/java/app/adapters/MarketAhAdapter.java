/*
 * Lists pairs of quotes: each item is a code, MarketCodes.codeToSymbol maps it to a second code,
 * and both quotes are read from a map of quotes shared with the caller. A row shows a name taken
 * from the second quote, the nominal of each quote and the premium of the second, and colours each
 * nominal from its quote's colour key. updateItems replaces the code list and redraws, and getView
 * reuses rows through a holder in the view tag.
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

import app.quote.MarketCodes;
import app.model.StockQuote;
import app.quote4.PriceColorHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MarketAhAdapter extends BaseAdapter {

    private List<String> items;
    private LayoutInflater inflater;
    private Map<String, Object> quotes;

    public MarketAhAdapter(List<String> items, Map<String, Object> quotes, LayoutInflater inflater) {
        // Codes are copied, but quotes is kept by reference, so refreshed quotes show on the next
        // redraw without calling updateItems.
        this.items = new ArrayList<String>(items);
        this.quotes = quotes;
        this.inflater = inflater;
    }


    public void updateItems(List<String> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the code string itself, not its quote.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        MarketAhViewHolder holder;
        if (convertView == null) {
            view = LayoutInflater.from(MQS.appContext).inflate(R.layout.market_ah_list, parent, false);
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // Row height is textScale × defaultScale × labelSize truncated to an int; for example,
            // 1.5 × 1.0 × 30 gives 45.
            layoutParams.height = (int) (MQS.textScale * MQS.defaultScale * MQS.labelSize);
            view.setLayoutParams(layoutParams);
            view.requestLayout();
            holder = new MarketAhViewHolder();
            holder.nameView = (TransTextView) view.findViewById(R.id.market_ah_list_name);
            holder.nominalView = (TransTextView) view.findViewById(R.id.market_ah_list_nominal);
            holder.anominalView = (TransTextView) view.findViewById(R.id.market_ah_list_anominal);
            holder.premiumView = (TransTextView) view.findViewById(R.id.market_ah_list_premium);
            view.setTag(holder);
        } else {
            holder = (MarketAhViewHolder) view.getTag();
        }

        String code = items.get(position);
        // If either quote is missing, a dereference inside the try throws, the exception is
        // printed, and the row is returned with the fields set up to that point.
        String aShareCode = MarketCodes.codeToSymbol.get(code);
        StockQuote symbolClass = (StockQuote) quotes.get(code);
        StockQuote aShareSymbolClass = (StockQuote) quotes.get(aShareCode);
        try {
            // Falls back to the first quote's name only when the prefix and name together are
            // empty.
            String aShareName = aShareSymbolClass.getNamePrefix() + aShareSymbolClass.getName();
            // fall back to the name of the listed code
            if (aShareName == null || "".equals(aShareName))
                aShareName = symbolClass.getName();
            holder.nameView.setText(aShareName);
            holder.nominalView.setText(symbolClass.getNominal());
            holder.anominalView.setText(aShareSymbolClass.getNominal());
            // The premium is read from the second quote, the one found through the mapped code.
            holder.premiumView.setText(aShareSymbolClass.getPremium());
            // A null or empty colour key gives black; otherwise PriceColorHelper turns the key
            // into a colour.
            if (symbolClass.getColorKey() != null && !symbolClass.getColorKey().equals("")) {
                holder.nominalView.setTextColor(PriceColorHelper.getColorForText(MQS.appContext, symbolClass.getColorKey()));
            } else
                holder.nominalView.setTextColor(Color.BLACK);
            if (aShareSymbolClass.getColorKey() != null && !aShareSymbolClass.getColorKey().equals("")) {
                holder.anominalView.setTextColor(PriceColorHelper.getColorForText(MQS.appContext, aShareSymbolClass.getColorKey()));
            } else
                holder.anominalView.setTextColor(Color.BLACK);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Caches the four text views of a row after its first inflation.
     */
    private class MarketAhViewHolder {
        TransTextView nameView, nominalView, anominalView, premiumView;
    }
}
