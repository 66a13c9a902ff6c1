/*
 * Radio button whose button image switches between two GradientTextDrawable captions built from
 * the same icon and text, a plain one when unchecked and a highlighted one when checked.
 */
package ui.keyboard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.RadioButton;

public class StateRadioButton extends RadioButton {
    Context context;

    public StateRadioButton(Context context) {
        super(context);
        this.context = context;
    }

    private void setStateDrawables(Drawable active_drawable,
                                   Drawable non_active_drawable) {
        StateListDrawable drawable = new StateListDrawable();
        // Negating the attribute matches the unchecked state; StateListDrawable uses the first
        // matching entry, so the checked image wins when the button is checked.
        drawable.addState(new int[]{android.R.attr.state_checked}, active_drawable);
        drawable.addState(new int[]{-android.R.attr.state_checked}, non_active_drawable);
        setButtonDrawable(drawable);
    }

    public void setButtonImages(final String text, final int rawID, final int normalStyle, final int highlightStyle) {
        // Each style number goes to setGradientStyle, which sets the icon colours for that state.
        Drawable non_active_drawable = new GradientTextDrawable(context, rawID, text, false, normalStyle);
        Drawable active_drawable = new GradientTextDrawable(context, rawID, text, true, highlightStyle);
        setStateDrawables(active_drawable, non_active_drawable);
    }
}
