/*
 * Declares what an image loader needs from a view that shows images: its size, scale type, the
 * view itself, collection state, an id, and setters that report success.
 */
package ui.imageaware;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;

/**
 * Wrapper around a view that presents an image.
 */
public interface ImageAware {
	int getWidth();

	int getHeight();

	ViewScaleType getScaleType();

	View getWrappedView();

	boolean isCollected();

	int getId();

	boolean setBitmap(Bitmap bitmap);

	boolean setDrawable(Drawable bitmap);
	
}
