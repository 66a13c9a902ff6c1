/*
 * Lists stocks by code, with each row showing the formatted code, name, nominal price, change
 * percent and an arrow. updateItems copies the codes, while the quotes map is kept by reference so
 * quote updates show on the next redraw. getView builds a row or clears a recycled one, and
 * returns early for a position past the list or a code with no quote. Otherwise it fills the text
 * and styles the nominal and arrow from the change percent. QuoteHelper.setLimitArrow has the last
 * word on the arrow.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.quote4.PriceColorHelper;
import app.quote4.StockFormatter;

import app.ranking.QuoteHelper;

import app.model.StockQuote;

public class NominalChgAdapter extends BaseAdapter {

    private List<String> items;
    private Map<String, Object> quotes;
    private LayoutInflater inflater;

    public NominalChgAdapter(List<String> items, Map<String, Object> quotes, LayoutInflater inflater) {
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
        // Gives null for a code that has no quote in the map.
        return quotes.get(items.get(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        NominalChgViewHolder holder;
        String code = items.get(position);

        // A new row is built only when there is no view to reuse and an inflater was supplied.
        if (view == null && inflater != null) {
            view = inflater.inflate(R.layout.ashare_nominal_chg_item, parent, false);
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // Height is textScale × defaultScale × labelSize truncated to an int, for example 2.0
            // × 1.0 × 30 = 60.
            layoutParams.height = (int) (MQS.textScale * MQS.defaultScale * MQS.labelSize);
            view.setLayoutParams(layoutParams);
            view.requestLayout();
            holder = new NominalChgViewHolder();
            holder.codeView = (TransTextView) view.findViewById(R.id.code);
            holder.nominalView = (TransTextView) view.findViewById(R.id.nominal);
            holder.nameView = (TransTextView) view.findViewById(R.id.name);
            holder.changePerView = (TransTextView) view.findViewById(R.id.changePer);
            holder.arrowView = (ImageView) view.findViewById(R.id.arrow);
            ViewGroup.LayoutParams arrowLayout = holder.arrowView.getLayoutParams();
            // The arrow's layout width and height are each multiplied by labelSize, so a 12-pixel
            // arrow with labelSize 2 becomes 24 pixels.
            arrowLayout.height *= MQS.labelSize;
            arrowLayout.width *= MQS.labelSize;
            holder.arrowView.setLayoutParams(arrowLayout);

            view.setTag(holder);
        } else {
            holder = (NominalChgViewHolder) view.getTag();
            // Recycled rows are cleared first, so the early returns below leave blank text and a
            // hidden arrow rather than another code's values.
            if (holder != null) {
                holder.codeView.setText("");
                holder.nameView.setText("");
                holder.nominalView.setText("");
                holder.arrowView.setVisibility(View.INVISIBLE);
                holder.changePerView.setText("");
            }
        }

        // Guards against a position beyond the current list.
        if (position >= items.size())
            return view;

        // A code with no quote yet keeps the cleared row.
        if (!quotes.containsKey(code))
            return view;

        try {
            StockQuote symbolClass = (StockQuote) quotes.get(code);
            String codeText;
            // A code containing a dot shows only what follows the first dot, so "SH.600000" shows
            // as "600000"; other codes go through padToFiveDigitsStr.
            if (code.contains(".")) {
                codeText = code.substring(code.indexOf(".") + 1);
            } else {
                codeText = StockFormatter.padToFiveDigitsStr(code);
            }

            holder.codeView.setText(codeText);
            // English inserts a space between the name prefix and the name; other languages join
            // them directly.
            if (MQS.isLanguage("en")) {
                holder.nameView.setText(symbolClass.getNamePrefix() + " " + symbolClass.getName());
            } else {
                holder.nameView.setText(symbolClass.getNamePrefix() + symbolClass.getName());
            }
            holder.nominalView.setText(symbolClass.getNominal());
            holder.changePerView.setText(symbolClass.getChangePercent());

            // text color, arrow drawable and arrow visibility
            int style[] = null;
            // The style is computed from the change percent, but only when the quote has a colour
            // key.
            if (symbolClass.getColorKey() != null) {
                style = PriceColorHelper.getChangeStyleWithColor(MQS.appContext, symbolClass.getChangePercent(), R.color.black);
            }

            // Without a style, the nominal keeps its current colour and the arrow stays as the
            // clearing left it.
            if (style != null) {
                holder.nominalView.setTextColor(style[0]);
                holder.arrowView.setBackgroundResource(style[1]);
                holder.arrowView.setVisibility(style[2]);
            }
            // Runs after the change-based style, so whatever setLimitArrow sets on the arrow
            // overrides it.
            QuoteHelper.setLimitArrow(symbolClass.getLimitFlag(), holder.arrowView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Caches the text views and the arrow image of a row after its first inflation.
     */
    private class NominalChgViewHolder {
        TransTextView codeView, nameView, nominalView, changePerView;
        ImageView arrowView;
    }

}
