/*
 * Lists dividend announcement rows, each a map from string keys to values, in one of two layouts
 * chosen once at construction. With showFinYear set, a row hides its stock block and shows
 * financial year, release date, book-close range and payable date. Otherwise it shows code, a name
 * picked by the app language, announcement date, book-close range and pay date. Both layouts fill
 * particulars and ex-date. updateItems replaces the adapter's own list and redraws, and getView
 * reuses rows through a holder in the view tag.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.talrotia.components.TransTextView;
import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DividendAdapter extends BaseAdapter {

    /**
     * Owned by the adapter: updateItems copies entries into it instead of keeping the caller's
     * list.
     */
    private ArrayList<HashMap<String, Object>> items;
    private LayoutInflater inflater;
    /**
     * Set only in the constructor, so changing layout mode needs a new adapter.
     */
    private boolean showFinYear = false;

    public DividendAdapter(LayoutInflater inflater, boolean showFinYear) {
        items = new ArrayList<HashMap<String, Object>>();
        this.inflater = inflater;
        this.showFinYear = showFinYear;
    }

    public void updateItems(ArrayList<HashMap<String, Object>> items) {
        this.items.clear();
        // The argument must be non-null; ArrayList.addAll throws NullPointerException on null,
        // after the clear has already run and before any notification.
        this.items.addAll(items);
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
        View view = convertView;
        DividendViewHolder holder;
        if (convertView == null) {
            holder = new DividendViewHolder();
            // Inflated without a parent, so the layout parameters declared on the row's root
            // element are not applied.
            view = inflater.inflate(R.layout.dividend_listitem, null);
            holder.codeView = (TransTextView) view.findViewById(R.id.code);
            holder.nameView = (TransTextView) view.findViewById(R.id.name);
            holder.particularsView = (TransTextView) view.findViewById(R.id.particulars);
            holder.anndateView = (TransTextView) view.findViewById(R.id.anndate);
            holder.finyearView = (TransTextView) view.findViewById(R.id.finyear);
            holder.exdateView = (TransTextView) view.findViewById(R.id.exdate);
            holder.paydateView = (TransTextView) view.findViewById(R.id.paydate);
            holder.bclsFromView = (TransTextView) view.findViewById(R.id.bclsdatefrom);
            holder.bclsToView = (TransTextView) view.findViewById(R.id.bclsdateto);

            holder.stockLayout = (LinearLayout) view.findViewById(R.id.stock_ll);
            holder.finyearLayout = (LinearLayout) view.findViewById(R.id.finyear_ll);
            holder.firstDivider = (View) view.findViewById(R.id.first_divider);

            view.setTag(holder);
        } else {
            holder = (DividendViewHolder) view.getTag();
        }
        // Any exception while binding, such as a ClassCastException when a value is not a String,
        // is printed, and the row is returned with the fields set up to that point.
        try {
            HashMap<String, Object> item = items.get(position);
            // Each branch sets the visibility of all three toggled views, so a recycled row from
            // either mode ends up in the right state.
            if (showFinYear) {
                holder.stockLayout.setVisibility(View.GONE);
                holder.finyearLayout.setVisibility(View.VISIBLE);
                holder.firstDivider.setVisibility(View.VISIBLE);
                // The two modes read different keys into the same views: release date, bkclsfrm,
                // bkclsto and payabledate here, against anndate, bclsdatefrom, bclsdatelo and
                // paydate in the stock mode.
                holder.finyearView.setText((String) item.get("finyear"));
                holder.anndateView.setText((String) item.get("releasedate"));
                holder.bclsFromView.setText((String) item.get("bkclsfrm"));
                holder.bclsToView.setText((String) item.get("bkclsto"));
                holder.paydateView.setText((String) item.get("payabledate"));
            } else {
                holder.stockLayout.setVisibility(View.VISIBLE);
                // INVISIBLE keeps the space of the financial-year block and divider, whereas the
                // stock block in the other mode is removed with GONE.
                holder.finyearLayout.setVisibility(View.INVISIBLE);
                holder.firstDivider.setVisibility(View.INVISIBLE);
                holder.codeView.setText((String) item.get("code"));
                try {
                    // A language of sc reads namesc, en reads nameeng, and any other language
                    // falls back to nametc; a failure here is caught on its own so the remaining
                    // fields are still set.
                    if (MQS.isLanguage("sc"))
                        holder.nameView.setText((String) item.get("namesc"));
                    else if (MQS.isLanguage("en"))
                        holder.nameView.setText((String) item.get("nameeng"));
                    else
                        holder.nameView.setText((String) item.get("nametc"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                holder.anndateView.setText((String) item.get("anndate"));
                holder.bclsFromView.setText((String) item.get("bclsdatefrom"));
                holder.bclsToView.setText((String) item.get("bclsdatelo"));
                holder.paydateView.setText((String) item.get("paydate"));

            }
            // Particulars and ex-date use the same keys in both modes, so they are set after the
            // branch.
            holder.particularsView.setText((String) item.get("particulars"));
            holder.exdateView.setText((String) item.get("exdate"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    private class DividendViewHolder {
        TransTextView codeView, nameView, particularsView, anndateView, finyearView, exdateView, paydateView, bclsFromView, bclsToView;
        LinearLayout stockLayout, finyearLayout;
        View firstDivider;
    }

}
