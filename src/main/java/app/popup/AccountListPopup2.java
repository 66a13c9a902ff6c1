/*
 * Shows a full-screen popup listing account names with a radio mark on the current one, and
 * reports the picked name to a SelectListener. The constructor inflates the layout and wires the
 * listeners once; show() stores the list, creates the PopupWindow on first use, then calls
 * selectItem to build or refresh the SingleChoiceAdapter before displaying it. A click or
 * selection on the list, or any touch on the background, closes the popup. The row handlers index
 * into the list kept by show(), so show must run before any row can be picked.
 */
package app.popup;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import app.server.ServerSession;

import com.telvezo.ssplus.android.huajin.R;

import java.util.ArrayList;

/**
 * Account List Popup
 */

public class AccountListPopup2 {

    /**
     * Created lazily in show and reused on later calls, so the animation, focus and background are
     * set only once.
     */
    PopupWindow popupWindow;

    View contentView;

    SingleChoiceAdapter adapter;

    ListView listView;

    LayoutInflater inflater;

    /**
     * List last passed to show; the row handlers read names from it by position.
     */
    ArrayList<String> items;

    Context context;

    RelativeLayout backgroundLayout;
    
    /**
     * Optional; when null, a pick only closes the popup.
     */
    SelectListener listener;

    public AccountListPopup2(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        initViews();
    }

    /**
     * Does nothing when the window was never created or is already hidden.
     */
    private void hidePopup(){
        if(popupWindow!=null && popupWindow.isShowing()){
            popupWindow.dismiss();
        }
    }
    
    private void setListeners(){
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = null;
                if(items!=null){
                    name = items.get(position);
                    selectItem(name, null);
                    if(listener!=null){
                        // Receives the name at the clicked position in items; the popup then
                        // closes whether or not a listener is set.
                        listener.onSelected(name);
                    }
                }
                hidePopup();
            }
        });
        
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(items!=null){
                    String name = items.get(position);
                    selectItem(name,null);
                    if(listener!=null){
                        listener.onSelected(name);
                    }
                }
                hidePopup();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Returning false lets the touch go on to the views below, while any touch on the
        // background closes the popup.
        backgroundLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hidePopup();
                return false;
            }
        });
    }

    private void initViews() {
        // The null check keeps the listeners from being attached twice if this runs again.
        if(contentView==null){
            contentView = inflater.inflate(R.layout.account_list_main, null);
            backgroundLayout = (RelativeLayout) contentView.findViewById(R.id.account_list_bg);
            listView = (ListView) contentView.findViewById(R.id.account_list_view);
            setListeners();
        }
    }

    /**
     * With a null list nothing happens. position is the index of name in list, or -1 when it is
     * absent, in which case no row is checked and the list does not scroll. The first call builds
     * the adapter; later calls reuse it, pushing the new list and index before
     * notifyDataSetChanged redraws the rows.
     */
    public void selectItem(String name, ArrayList<String> list){
        if(list==null){
            return;
        }
        int position = list.indexOf(name);
        if(adapter==null){
            adapter = new SingleChoiceAdapter(context, list, position);
            listView.setAdapter(adapter);
        }else{
            adapter.setSelectedIndex(position);
            adapter.setItems(list);
            adapter.notifyDataSetChanged();
        }
        // For example, name B in the list A, B, C gives 1, so the list scrolls to the second row.
        if(position>=0)
            listView.setSelection(position);
    }
    
    public void setListener(SelectListener listener){
        this.listener = listener;
    }

    public void show(View parent, String name ,ArrayList<String> list) {
        this.items = list;
        if(popupWindow==null){
            // Full-screen size lets the background layout cover the screen, so that its touch
            // listener can close the popup.
            popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            popupWindow.setAnimationStyle(R.style.AccountAnimationPopupWindow);
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        }
        selectItem(name, list);
        // Skipping showAtLocation while already showing lets repeated calls just refresh the list
        // and the checked row.
        if(!popupWindow.isShowing())
            popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    public interface SelectListener{
        void onSelected(String value);
    }
}
