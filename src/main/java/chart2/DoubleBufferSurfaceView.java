/*
 * Turns a plain View into a double-buffered drawing target behind a SurfaceHolder-like interface.
 * A drawing thread calls the holder's lockCanvas to get a Canvas over the off-screen
 * drawingBitmap, then calls unlockCanvasAndPost to swap that bitmap in as shownBitmap. onDraw then
 * copies shownBitmap to the screen on the UI thread. bitmapLock is held from a successful
 * lockCanvas until the matching unlockCanvasAndPost, so onDraw waits while a frame is being drawn.
 * The single registered callback gets surfaceCreated on the first layout after attach,
 * surfaceChanged on later layouts, and surfaceDestroyed on detach.
 */
package chart2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import java.util.concurrent.locks.ReentrantLock;

public class DoubleBufferSurfaceView extends View {

    /**
     * shownBitmap is what onDraw paints, drawingBitmap is what lockDrawingCanvas hands out, and
     * swapBuffers exchanges the two references.
     */
    private Bitmap shownBitmap, drawingBitmap;
    /**
     * Guards both bitmap fields between the drawing thread and the UI thread.
     */
    private ReentrantLock bitmapLock = new ReentrantLock();
    private SurfaceHolder holder;
    private SurfaceHolder.Callback callback;
    /**
     * Set on attach so that the next onLayout reports surfaceCreated instead of surfaceChanged.
     */
    private boolean surfacePending;

    public DoubleBufferSurfaceView(Context context) {
        super(context);
        initHolder();
    }

    private void initHolder() {
        // Only callback registration and the canvas lock and post calls have behaviour here:
        // getSurface and getSurfaceFrame return null, isCreating always returns true, and the
        // sizing and format setters do nothing.
        this.holder = new SurfaceHolder() {
            @Override
            public void addCallback(Callback callback) {
                // There is one callback slot, so a second addCallback replaces the first.
                DoubleBufferSurfaceView.this.callback = callback;
            }

            @Override
            public Surface getSurface() {
                return null;
            }

            @Override
            public Rect getSurfaceFrame() {
                return null;
            }

            @Override
            public boolean isCreating() {
                return true;
            }

            @Override
            public Canvas lockCanvas() {
                return lockDrawingCanvas();
            }

            @Override
            public Canvas lockCanvas(Rect dirty) {
                return lockDrawingCanvas();
            }

            @Override
            public void removeCallback(Callback callback) {
                if (DoubleBufferSurfaceView.this.callback == callback) {
                    DoubleBufferSurfaceView.this.callback = null;
                }
            }

            @Override
            public void setFixedSize(int width, int height) {

            }

            @Override
            public void setFormat(int format) {

            }

            @Override
            public void setKeepScreenOn(boolean screenOn) {

            }

            @Override
            public void setSizeFromLayout() {

            }

            @Override
            public void setType(int type) {

            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                swapBuffers(canvas);
            }
        };
    }

    // When a canvas is returned the lock stays held until swapBuffers releases it
    protected Canvas lockDrawingCanvas() {
        bitmapLock.lock();
        Canvas c = null;
        try{
            int w = getWidth();
            int h = getHeight();
            // Recreates the buffer when it is missing, recycled or a different size from the view.
            // For example, a 600x1080 bitmap on a view laid out at 1080x600 is recycled and
            // reallocated. This also covers the old shown bitmap coming back from swapBuffers as
            // null or stale.
            if (drawingBitmap == null || drawingBitmap.getWidth() != w || drawingBitmap.getHeight() != h || drawingBitmap.isRecycled()) {
                if (drawingBitmap != null) {
                    drawingBitmap.recycle();
                    drawingBitmap = null;
                }
                // At zero width or height, such as before layout, no bitmap exists, so
                // lockDrawingCanvas returns null and the finally block releases the lock. Calling
                // unlockCanvasAndPost after a null return would unlock a lock this thread does not
                // hold, which ReentrantLock rejects with IllegalMonitorStateException.
                if (w > 0 && h > 0)
                    drawingBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            if (drawingBitmap != null) {
                c = new Canvas(drawingBitmap);
            }
            return c;
        } finally {
            if (c == null) {
                bitmapLock.unlock();
            }
        }
    }

    /**
     * Runs on the thread that still holds bitmapLock from lockDrawingCanvas. The finished frame
     * becomes shownBitmap, and the previously shown bitmap is reused for the next frame.
     * postInvalidate schedules onDraw from a non-UI thread.
     */
    protected void swapBuffers(Canvas canvas) {
        Bitmap tmp = shownBitmap;
        shownBitmap = drawingBitmap;
        drawingBitmap = tmp;
        bitmapLock.unlock();
        postInvalidate();
    }

    public SurfaceHolder getHolder() {
        return holder;
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        surfacePending = true;
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The callback is told first so the drawing side can stop before the off-screen buffer is
        // recycled.
        callback.surfaceDestroyed(holder);
        if (drawingBitmap != null) {
            drawingBitmap.recycle();
            drawingBitmap = null;
        }
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Taking the lock keeps the references from being swapped in the middle of the draw. The
        // bitmap is drawn unscaled at the view's top-left corner.
        bitmapLock.lock();
        try {
            if (shownBitmap != null) {
                canvas.drawBitmap(shownBitmap, 0, 0, null);
            }
        } finally {
            bitmapLock.unlock();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Later layouts report surfaceChanged with format 0 and the current size, but only when
        // the new bounds have positive area.
        if (surfacePending) {
            surfacePending = false;
            callback.surfaceCreated(holder);
        } else if (right > left && bottom > top) {
            callback.surfaceChanged(getHolder(), 0, getWidth(), getHeight());
        }
    }
}
