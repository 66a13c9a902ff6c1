/*
 * Supplies rows for the account list, each a name with a radio button that is checked only at
 * selectedIndex. The owner changes items and selectedIndex through the setters and then calls
 * notifyDataSetChanged, so that getView redraws with the new state.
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

/**
 * Single Choice Adapter
 * For Account/Account List Item Selection
 */

public class SingleChoiceAdapter extends BaseAdapter{
    ArrayList<String> items;
    /**
     * Position of the checked row; -1, or any value outside the list, leaves every radio
     * unchecked.
     */
    int selectedIndex;
    Context context;
    LayoutInflater inflater;

    public SingleChoiceAdapter(Context context, ArrayList<String> items, int selectedPosition){
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
        selectedIndex = selectedPosition;
    }

    public void setItems(ArrayList<String> items){
        this.items = items;
    }

    public void setSelectedIndex(int selectedIndex){
        this.selectedIndex = selectedIndex;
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
        // The position doubles as the id, so ids change when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Recycled rows carry their ViewHolder in the tag, which skips findViewById on each bind.
        if(convertView==null){
            convertView = inflater.inflate(R.layout.account_list_item, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.account_name);
            holder.checkBox = (RadioButton) convertView.findViewById(R.id.check_box);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();

        }

        // Both branches set the check state because a recycled row may still show the previous
        // row's mark.
        if(selectedIndex == position){
            holder.checkBox.setChecked(true);
        }else{
            holder.checkBox.setChecked(false);
        }

        holder.nameView.setText(items.get(position));

        return convertView;
    }

    class ViewHolder{
        RadioButton checkBox;
        TextView nameView;
    }

}
