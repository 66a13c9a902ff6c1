/*
 * Adapts an ImageView to the loader's ViewAware base. Sizes fall back to the view's max
 * dimensions, the scale type comes from the view, and images are set through ImageView methods.
 */
package ui.imageaware;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ViewAware;

/**
 * Wrapper for {@link ImageView}.
 */
public class ImageViewAware extends ViewAware {
	
	public ImageViewAware(ImageView imageView) {
		super(imageView);
	}


	/**
	 * {@inheritDoc}
	 * Falls back to the view's <b>maxWidth</b> when the base width is not positive.
	 */
	@Override
	public int getWidth() {
		int width = super.getWidth();
		// When the base width is not positive, maxWidth is used instead; if the view reference is
		// cleared, the base value is returned unchanged.
		if (width <= 0) {
			ImageView imageView = (ImageView) viewRef.get();
			if (imageView != null) {
				width = imageView.getMaxWidth();
			}
		}
		return width;
	}

	/**
	 * {@inheritDoc}
	 * Falls back to the view's <b>maxHeight</b> when the base height is not positive.
	 */
	@Override
	public int getHeight() {
		int height = super.getHeight();
		// Same fallback as getWidth, using maxHeight.
		if (height <= 0) {
			ImageView imageView = (ImageView) viewRef.get();
			if (imageView != null) {
				height = imageView.getMaxHeight();
			}
		}
		return height;
	}
	
	@Override
	public ViewScaleType getScaleType() {
		// Reads the scale type from the live view; once the reference is cleared, the base class
		// decides.
		ImageView imageView = (ImageView) viewRef.get();
		if (imageView != null) {
			return ViewScaleType.fromImageView(imageView);
		}
		return super.getScaleType();
	}

	@Override
	public ImageView getWrappedView() {
		return (ImageView) super.getWrappedView();
	}

	@Override
	protected void setImageBitmapInto(Bitmap bitmap, View view) {
		((ImageView) view).setImageBitmap(bitmap);
	}
	
	@Override
	protected void setImageDrawableInto(Drawable drawable, View view) {
		((ImageView) view).setImageDrawable(drawable);
		// An AnimationDrawable is started here, since setting it on the view does not run its
		// frames.
		if (drawable instanceof AnimationDrawable) {
			((AnimationDrawable) drawable).start();
		}
	}
		


}
