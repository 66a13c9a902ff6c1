/*
 * Rescales a view tree designed for a base size to fit the view's actual size. computeScale takes
 * the per-axis ratios and uses the smaller one as the uniform scale. runWhenLaidOut calls it once,
 * at the first pre-draw after layout, and then runs the given action. scaleView stretches margins
 * per axis and scales text uniformly, while scaleViewDrawables scales both uniformly and also
 * resizes bitmap compound drawables by the extra drawableScale. Both scaling methods read fields
 * that stay zero until computeScale runs.
 */
package chart2;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

public class ViewScaler {
    float baseWidth, baseHeight;
    float scaleX, scaleY, scale, drawableScale;
    public ViewScaler(float baseWidth, float baseHeight, float drawableScale) {
        this.baseWidth = baseWidth;
        this.baseHeight = baseHeight;
        this.drawableScale = drawableScale;
    }
    private void scaleText(View c) {
        if (c instanceof TextView) {
            TextView tv = (TextView)c;
            // Multiplies the current pixel size, so each call compounds the scale.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * this.scale);
        }
    }
    private void scaleTextAndDrawables(View c) {
        if (c instanceof TextView) {
            TextView tv = (TextView)c;
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * this.scale);
            Drawable[] drawable = tv.getCompoundDrawables();
            BitmapDrawable bmp = null;
            // scale driawable
            for (int i = 0; i < drawable.length; ++i) {
                Drawable d = drawable[i];
                if (d == null) continue;
                if (d instanceof BitmapDrawable) {
                    bmp = (BitmapDrawable)d;
                    Rect r = bmp.getBounds();
                    // Keeps the top-left corner. A 24px bitmap with scale 1.5 and drawableScale
                    // 0.5 becomes 18px.
                    bmp.setBounds(r.left, r.top,
                            r.left + Math.round(bmp.getIntrinsicWidth() * this.scale * this.drawableScale),
                            r.top  + Math.round(bmp.getIntrinsicHeight()* this.scale * this.drawableScale));
                }
            }
            // The TextView picks up the new bounds only when they are set again, which is done
            // only if a bitmap drawable was resized.
            if (bmp != null)
                tv.setCompoundDrawables(drawable[0], drawable[1], drawable[2], drawable[3]);
        }
    }
    /**
     * The int casts truncate: a 10px margin at 1.35 becomes 13.
     */
    private void scaleMarginsXY(ViewGroup.MarginLayoutParams params) {
        params.setMargins((int)(params.leftMargin * scaleX),
                (int)(params.topMargin * scaleY),
                (int)(params.rightMargin * scaleX),
                (int)(params.bottomMargin * scaleY));
    }
    private void scaleMargins(ViewGroup.MarginLayoutParams params) {
        params.setMargins((int)(params.leftMargin * scale),
                (int)(params.topMargin * scale),
                (int)(params.rightMargin * scale),
                (int)(params.bottomMargin * scale));
    }
    /**
     * Scales the margins of every node, but scales text only on leaves.
     */
    public void scaleView(View root) {
        if (root.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            scaleMarginsXY((ViewGroup.MarginLayoutParams)root.getLayoutParams());
        }
        if (root instanceof ViewGroup) {
            ViewGroup gr = (ViewGroup)root;
            for (int i = 0; i < gr.getChildCount(); ++i)
                scaleView(gr.getChildAt(i));
        }
        else this.scaleText(root);
    }
    public void scaleViewDrawables(View root) {
        if (root.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            scaleMargins((ViewGroup.MarginLayoutParams)root.getLayoutParams());
        }
        if (root instanceof ViewGroup) {
            ViewGroup gr = (ViewGroup)root;
            for (int i = 0; i < gr.getChildCount(); ++i)
                scaleViewDrawables(gr.getChildAt(i));
        }
        else this.scaleTextAndDrawables(root);
    }
    public float getScale() { return this.scale; }
    public void runWhenLaidOut(final View view, final Runnable action) {
        // after this, need to wait for the view to lay out
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){
            @Override
            public boolean onPreDraw() {
                // Removing the listener first makes this run once per registration.
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                computeScale(view.getWidth(), view.getHeight());
                if (action != null)
                    action.run();
                // Returning false cancels this draw pass, so the frame is redrawn after the
                // action's changes.
                return false;
            }
        });
    }
    public void computeScale(float width, float height) {
        this.scaleX = width / baseWidth;
        this.scaleY = height / baseHeight;
        // A 360x640 base on a 720x1600 view gives scaleX 2, scaleY 2.5 and scale 2.
        this.scale = Math.min(this.scaleX, this.scaleY);
    }
}
