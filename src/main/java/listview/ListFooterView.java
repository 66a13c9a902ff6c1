/*
 * Wraps the inflated footer layout. Every margin, height and hint change acts on the inner content
 * view or the hint text, not on this view. setBottomMargin and getBottomMargin track the pull-up
 * distance, and hide and show collapse or restore the footer without removing it.
 */
package listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvezo.ssplus.android.huajin.R;

/**
 * The load-more footer of XListView: pulling up raises its bottom margin, and its hint tells the
 * state (0 tap or pull, 1 release, 2 loading).
 */
public class ListFooterView extends LinearLayout {
    private final View content;
    private final TextView hintView;

    public ListFooterView(Context context) {
        super(context);
        // Inflated with no parent, so the layout's root params are dropped and the explicit params
        // on the next line apply.
        LinearLayout root = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_footer, null);
        addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        content = root.findViewById(R.id.xlistview_footer_content);
        hintView = (TextView) root.findViewById(R.id.xlistview_footer_hint);
    }

    public void setState(int state) {
        // Any state other than 1 or 2 shows the normal hint.
        hintView.setText(state == 2 ? R.string.xlistview_footer_hint_loading
                : state == 1 ? R.string.xlistview_footer_hint_ready : R.string.xlistview_footer_hint_normal);
    }

    public void setBottomMargin(int height) {
        // The cast needs content's parent to be a LinearLayout.
        LayoutParams lp = (LayoutParams) content.getLayoutParams();
        // A negative pull is clamped: -15 becomes 0.
        lp.bottomMargin = Math.max(height, 0);
        content.setLayoutParams(lp);
    }

    public int getBottomMargin() {
        return ((LayoutParams) content.getLayoutParams()).bottomMargin;
    }

    public void hide() {
        LayoutParams lp = (LayoutParams) content.getLayoutParams();
        // Height 0 keeps the footer in the list but takes up no space. show restores wrap_content.
        lp.height = 0;
        content.setLayoutParams(lp);
    }

    public void show() {
        LayoutParams lp = (LayoutParams) content.getLayoutParams();
        lp.height = LayoutParams.WRAP_CONTENT;
        content.setLayoutParams(lp);
    }
}
