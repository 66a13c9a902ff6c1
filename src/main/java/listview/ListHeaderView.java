/*
 * Wraps the inflated header in a container whose height starts at 0, so nothing shows until
 * setVisibleHeight grows it during a pull. setState only swaps the hint text.
 */
package listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvezo.ssplus.android.huajin.R;

/**
 * The pull-to-refresh header of XListView: its visible height follows the pull, and its hint
 * tells the state (0 pull, 1 release, 2 refreshing).
 */
public class ListHeaderView extends LinearLayout {
    private final LinearLayout container;
    private final TextView hintView;

    public ListHeaderView(Context context) {
        super(context);
        container = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
        // Height 0 hides the header at first, while it still stays attached.
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        // Looked up from this view after addView, so the search reaches into the inflated layout.
        hintView = (TextView) findViewById(R.id.xlistview_header_hint);
    }

    public void setState(int state) {
        // Any state other than 1 or 2 shows the normal hint.
        hintView.setText(state == 2 ? R.string.xlistview_header_hint_loading
                : state == 1 ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
    }

    public void setVisibleHeight(int height) {
        LayoutParams lp = (LayoutParams) container.getLayoutParams();
        // A negative value is clamped: -30 becomes 0.
        lp.height = Math.max(height, 0);
        container.setLayoutParams(lp);
    }

    public int getVisibleHeight() {
        // Returns the last height set, 0 before any pull.
        return container.getLayoutParams().height;
    }
}
