/*
 * Presents a full-screen popup of account strings, with one of them marked as chosen, and passes
 * the picked string to a listener. The constructor inflates the layout and binds the row,
 * selection and background-touch handlers once. show() records the list, creates the window on
 * first use, syncs a SelectableAccountAdapter through selectItem and centres the window on the
 * parent. Picking a row notifies the listener and closes the popup, and touching the background
 * closes it with no choice. scrollToItem jumps to a named entry, using the list and adapter left
 * by the last show().
 */
package app.popup;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import app.server.ServerSession;

import com.telvezo.ssplus.android.huajin.R;

import java.util.ArrayList;

public class AccountSelectPopup {

    /**
     * Built by the first selectItem call that gets a non-null list, and refilled rather than
     * replaced afterwards.
     */
    SelectableAccountAdapter adapter;
    Context context;
    LayoutInflater inflater;

    View contentView;
    PopupWindow popupWindow;

    RelativeLayout backgroundLayout;
    ListView listView;

    /**
     * The list given to the latest show(); click positions and scrollToItem look names up in it.
     */
    ArrayList<String> items;
    OnAccountSelectListener listener;

    public AccountSelectPopup(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);

        initViews();
    }

    void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    void bindListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                if (items != null) {
                    String selectedItem = items.get(position);
                    selectItem(selectedItem, null);
                    // The listener hears the choice before dismiss() closes the window.
                    if (listener != null) {
                        listener.onAccountSelected(selectedItem);
                    }
                }
                dismiss();
            }
        });

        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                String selectedItem = items.get(position);
                selectItem(selectedItem, null);
                if (listener != null) {
                    listener.onAccountSelected(selectedItem);
                }
                dismiss();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        backgroundLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                dismiss();
                // Any touch on the background layer closes the popup; returning false keeps the
                // event unconsumed.
                return false;
            }
        });
    }

    /**
     * Finds item in the given list and hands the list and its index to the adapter. The parameter
     * hides the items field, and a null list returns at once with nothing changed. indexOf gives
     * the first match or -1. For example, "Q" in [P, Q] gives 1, while a missing name gives -1,
     * which checks no radio.
     */
    void selectItem(String item, ArrayList<String> items) {

        if (items == null) {
            return;
        }

        int selectedIndex = items.indexOf(item);
        if (adapter == null) {
            adapter = new SelectableAccountAdapter(context, items, selectedIndex);
            listView.setAdapter(adapter);
        } else {
            adapter.setSelectedIndex(selectedIndex);
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
        // Scrolling only for a found item keeps -1 out of setSelection.
        if (selectedIndex >= 0) {
            listView.setSelection(selectedIndex);
        }
    }

    void initViews() {
        // Inflates once. bindListeners runs after both view lookups because it attaches to those
        // views.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.account_list_main, null);

            backgroundLayout = (RelativeLayout) contentView.findViewById(R.id.account_list_bg);
            listView = (ListView) contentView.findViewById(R.id.account_list_view);
            bindListeners();
        }

    }

    public void setListener(OnAccountSelectListener listener) {
        this.listener = listener;
    }

    public void show(View parent, String selectedItem, ArrayList<String> items) {

        this.items = items;

        // Lazily created full-screen, focusable window that is reused for later shows.
        if (popupWindow == null) {
            popupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
            popupWindow.setAnimationStyle(R.style.AccountAnimationPopupWindow);
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        }

        selectItem(selectedItem, items);

        // If the window is already up, only the list contents and the checked row are refreshed.
        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Does nothing until show() has stored a list, or when the name is not in it. For [P, Q, R],
     * scrollToItem("R") finds index 2 and scrolls there; the checked radio is not changed.
     */
    public void scrollToItem(String itemName) {
        if (items == null) {
            return;
        }

        int index = items.indexOf(itemName);

        if (index >= 0) {

            // Setting the same adapter again resets the list view before it jumps to index.
            listView.setAdapter(adapter);
            listView.setSelection(index);
        }
    }

    /**
     * Callback that receives the string of the chosen row.
     */
    public interface OnAccountSelectListener {
        public void onAccountSelected(String item);
    }

}
