/*
 * Completes an image load by setting the bitmap on the target view, ignoring where it came from.
 */
package app.imageload;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;

import ui.imageaware.ImageAware;

public final class DisplayOnLoadListener implements LoadCompleteListener
{
	@Override
	public void onLoadComplete(Bitmap bitmap, ImageAware view, LoadedFrom loadedFrom)
	{
		view.setBitmap(bitmap);
	}
}
