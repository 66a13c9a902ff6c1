package app.imageload;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;

import ui.imagetarget.ImageTarget;

/**
 * Called once an image load finishes, with the bitmap, its target and where it was loaded from.
 */
public interface LoadCompleteListener
{
	void onLoadComplete(final Bitmap bitmap, ImageTarget view, LoadedFrom loadedFrom);
}
