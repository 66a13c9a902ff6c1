/*
 * Feeds a ListView with one row per string. Each row shows the text and a radio button that is
 * checked only at the stored selected position. Rows are inflated once and reused through a
 * ViewHolder kept in the view's tag. setItems and setSelectedIndex change state without redrawing,
 * so callers follow them with notifyDataSetChanged, as AccountListPopup does.
 */
package app.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telvezo.ssplus.android.huajin.R;

import java.util.ArrayList;

public class AccountSelectAdapter extends BaseAdapter {

    ArrayList<String> items;
    Context context;
    LayoutInflater inflater;

    /**
     * Position of the checked row. A value of -1, as indexOf returns for a missing item, matches
     * no position, so every radio is unchecked.
     */
    int selectedIndex;

    public AccountSelectAdapter(Context context, ArrayList<String> items, int selectedIndex) {
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.selectedIndex = selectedIndex;
    }

    public void setItems(ArrayList<String> items) {
        this.items = items;
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    @Override
    public int getCount() {
        // items must be non-null by the time the list asks for rows.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int arg0) {
        // The row id is the position itself, so ids follow position rather than content.
        return arg0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A recycled convertView already carries its holder in its tag; only a new row is inflated
        // and looked up.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.account_list_item, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.account_name);
            holder.checkBox = (RadioButton) convertView.findViewById(R.id.check_box);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Set on every bind, because a recycled row may still carry the checked state of the row
        // it showed before.
        holder.checkBox.setChecked((selectedIndex == position) ? true : false);

        holder.nameView.setText(items.get(position));

        return convertView;
    }

    class ViewHolder {
        TextView nameView;
        RadioButton checkBox;
    }
}
