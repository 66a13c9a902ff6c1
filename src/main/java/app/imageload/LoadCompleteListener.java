/*
 * Callback that receives a loaded bitmap, its target view and where it was loaded from.
 */
package app.imageload;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;

import ui.imageaware.ImageAware;

public interface LoadCompleteListener
{
	void onLoadComplete(final Bitmap bitmap, ImageAware view, LoadedFrom loadedFrom);
}
