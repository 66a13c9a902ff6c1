package wheel;

import android.content.Context;

import java.util.List;

/**
 * The items a WheelView shows, one text per row. style is the caller's row style number
 * (WheelPopup passes 1).
 */
public class WheelAdapter {
    private final Context context;
    private final List<String> items;
    private final int style;

    public WheelAdapter(Context context, List<String> items, int style) {
        this.context = context;
        this.items = items;
        this.style = style;
    }

    public int getItemsCount() {
        return items == null ? 0 : items.size();
    }

    public String getItemText(int index) {
        return items.get(index);
    }
}
