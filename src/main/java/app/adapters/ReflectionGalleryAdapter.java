package app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * Views are built ahead of time by createReflections. Until it runs, getView returns null for
 * every position.
 */
public class ReflectionGalleryAdapter extends BaseAdapter {


    private Context context;

    private Integer[] images;
    private ImageView[] imageViews;

    public ReflectionGalleryAdapter(Context c, Integer[] images) {
        context = c;
        this.images = images;
        // One slot per image, filled in order by createReflections.
        imageViews = new ImageView[images.length];
    }


    @Override
    public int getCount() {
        return images.length;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        // convertView is ignored; each position always returns its own prebuilt ImageView.
        return imageViews[pos];
    }


    /**
     * Decodes and builds every image at once, and always returns true. Calling it again replaces
     * all the views.
     */
    public boolean createReflections() {
        int i = 0;

        for (int resId : images) {
            // Load the image the reflection is applied to
            Bitmap originalImage = BitmapFactory.decodeResource(
                    context.getResources(), resId);

            // Extra space the fade extends past the bottom of the bitmap
            final int reflectionGap = 1;

            int width = originalImage.getWidth();
            int height = originalImage.getHeight();

            // This will not scale but will flip on the Y axis
            Matrix matrix = new Matrix();
            // A scale of (1, -1) mirrors the image top to bottom without resizing it.
            matrix.preScale(1, -1);

            // Create a Bitmap with the flip matrix applied to it.
            // Only the bottom half of the image is used
            Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0,
                    height / 2, width, height / 2, matrix, false);

            // Create a new bitmap with same width but taller to fit
            // reflection
            Bitmap bitmapWithReflection = Bitmap.createBitmap(width,
                    (height + height / 2), Bitmap.Config.ARGB_8888);

            // Create a new Canvas with the bitmap that's big enough for
            // the image plus reflection
            Canvas canvas = new Canvas(bitmapWithReflection);
            // Draw in the original image
            canvas.drawBitmap(originalImage, 0, 0, null);
            Paint defaultPaint = new Paint();
            defaultPaint.setColor(Color.RED);
            // Draw in the reflection
            canvas.drawBitmap(reflectionImage, 0, height
                    + 1, null);
            // Create a shader that is a linear gradient that covers the reflection
            Paint paint = new Paint();
            // Alpha fades from 0x70 at the bottom of the image to 0 just past the bottom of the
            // canvas. DST_IN keeps the reflection's pixels scaled by that alpha. For example, a
            // 200-pixel image gives a 300-pixel bitmap with the fade over the last 100 pixels.
            LinearGradient shader = new LinearGradient(0, originalImage
                    .getHeight(), 0, bitmapWithReflection.getHeight() + reflectionGap,
                    0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP);
            // Set the paint to use this shader (linear gradient)
            paint.setShader(shader);
            // Set the Transfer mode to be porter duff and destination in
            paint.setXfermode(new PorterDuffXfermode(
                    PorterDuff.Mode.DST_IN));
            // Draw a rectangle using the paint with our linear gradient
            canvas.drawRect(0, height, width,
                    bitmapWithReflection.getHeight() + reflectionGap, paint);

            ImageView imageView = new ImageView(context);
            imageView.setImageBitmap(bitmapWithReflection);
            // height × 1.5 matches the bitmap height of height + height / 2. For example, both
            // give 301 for 201.
            imageView
                    .setLayoutParams(new Gallery.LayoutParams(
                            width,
                            (int) (height * 1.5)));
            imageViews[i++] = imageView;
        }
        return true;
    }

    // The selected view and every view after it get ids offset from a fixed base
    public void markSelected(int index) {
        // With index 2 of five views, the ids are 0, 1, 1234567898, 1234567901 and 1234567902. If
        // index is out of range, every view gets its position as its id.
        boolean

                found = false;
        for (int i = 0; i < imageViews.length; i++) {
            if (i == index) {
                imageViews[i].setId(1234567898);
                found = true;
            } else if (found) {
                imageViews[i].setId(1234567898 + i);
            } else {
                imageViews[i].setId(i);
            }
        }

    }

}
