/*
 * Wraps another Drawable and forwards drawing, sizing, state, level, alpha, filters and tint to
 * it. The wrapper registers itself as the child's callback, so the child's invalidation and
 * scheduling requests surface as the wrapper's own. setDrawable swaps the child and moves the
 * callback. The forwarding methods dereference the current child, so one must be set before the
 * wrapper is drawn or measured.
 */
package drawable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Forwards all drawing and state calls to a wrapped drawable.
 */
public class DrawableWrapper
    extends Drawable
    implements Drawable.Callback
{
    /**
     * The wrapper's only state; every forwarding call reads it, so replacing it takes effect at
     * once.
     */
    private Drawable drawable;

    public DrawableWrapper(Drawable drawable)
    {
        setDrawable(drawable);
    }

    public Drawable getDrawable()
    {
        return this.drawable;
    }

    public void setDrawable(Drawable drawable)
    {
        // Detaching the old child's callback stops it from invalidating or scheduling through this
        // wrapper after it has been replaced.
        if (this.drawable != null) this.drawable.setCallback(null);
        this.drawable = drawable;
        if (drawable != null) { drawable.setCallback(this);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        this.drawable.draw(canvas);
    }

    @Override
    public int getChangingConfigurations() {
        return this.drawable.getChangingConfigurations();
    }

    @Override
    public Drawable getCurrent() {
        // Callers asking for the current frame get the child's, not the wrapper.
        return this.drawable.getCurrent();
    }

    @Override
    public int getIntrinsicHeight() {
        return this.drawable.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return this.drawable.getIntrinsicWidth();
    }

    @Override
    public int getMinimumHeight() {
        return this.drawable.getMinimumHeight();
    }

    @Override
    public int getMinimumWidth() {
        return this.drawable.getMinimumWidth();
    }

    @Override
    public int getOpacity() {
        return this.drawable.getOpacity();
    }

    @Override
    public boolean getPadding(Rect padding) {
        return this.drawable.getPadding(padding);
    }

    @Override
    public int[] getState() {
        // setState goes straight to the child, so the child holds the only state set, and reading
        // it back from there keeps the two calls consistent.
        return this.drawable.getState();
    }

    @Override
    public Region getTransparentRegion() {
        return this.drawable.getTransparentRegion();
    }

    @Override
    public void invalidateDrawable(Drawable who)
    {
        // The child argument is ignored; the request goes to the wrapper's own callback, so the
        // host redraws the wrapper.
        invalidateSelf();
    }

    /**
     * Auto-mirroring, hotspot and tint calls go through DrawableCompat rather than straight
     * to the child.
     */
    @Override
    public boolean isAutoMirrored()
    {
        return DrawableCompat.isAutoMirrored(this.drawable);
    }

    @Override
    public boolean isStateful() {
        return this.drawable.isStateful();
    }

    @Override
    public void jumpToCurrentState() {
        this.drawable.jumpToCurrentState();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Bounds are pushed to the child on every change, so it draws in the same rectangle as the
        // wrapper.
        this.drawable.setBounds(bounds);
    }

    @Override
    protected boolean onLevelChange(int level) {
        // Returning the child's result tells Drawable whether the level change needs a redraw.
        return this.drawable.setLevel(level);
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when)
    {
        // The task is scheduled under the wrapper, so the wrapper's own host runs it.
        scheduleSelf(what, when);
    }

    @Override
    public void setAlpha(int alpha) {
        this.drawable.setAlpha(alpha);
    }

    @Override
    public void setAutoMirrored(boolean mirrored)
    {
        DrawableCompat.setAutoMirrored(this.drawable, mirrored);
    }

    @Override
    public void setChangingConfigurations(int configs) {
        this.drawable.setChangingConfigurations(configs);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        this.drawable.setColorFilter(cf);
    }

    @Override
    public void setDither(boolean dither) {
        this.drawable.setDither(dither);
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        this.drawable.setFilterBitmap(filter);
    }

    @Override
    public void setHotspot(float x, float y)
    {
        DrawableCompat.setHotspot(this.drawable, x, y);
    }

    @Override
    public void setHotspotBounds(int left, int top, int right, int bottom)
    {
        DrawableCompat.setHotspotBounds(this.drawable, left, top, right, bottom);
    }

    @Override
    public boolean setState(int[] stateSet) {
        return this.drawable.setState(stateSet);
    }

    @Override
    public void setTint(int tintColor)
    {
        DrawableCompat.setTint(this.drawable, tintColor);
    }

    @Override
    public void setTintList(ColorStateList tint)
    {
        DrawableCompat.setTintList(this.drawable, tint);
    }

    @Override
    public void setTintMode(PorterDuff.Mode tintMode)
    {
        DrawableCompat.setTintMode(this.drawable, tintMode);
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        return (super.setVisible(visible, restart)) || (this.drawable.setVisible(visible, restart));
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        // Mirrors scheduleDrawable, removing the task from the wrapper's host.
        unscheduleSelf(what);
    }
}
