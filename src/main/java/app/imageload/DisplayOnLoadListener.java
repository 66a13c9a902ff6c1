package app.imageload;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;

import ui.imagetarget.ImageTarget;

/**
 * Puts the loaded bitmap straight into the target, whatever its source.
 */
public final class DisplayOnLoadListener implements LoadCompleteListener
{
	@Override
	public void onLoadComplete(Bitmap bitmap, ImageTarget view, LoadedFrom loadedFrom)
	{
		view.setBitmap(bitmap);
	}
}
