/*
 * Declares the four callbacks for one image load: start, successful completion with the bitmap,
 * failure with a reason, and cancellation.
 */
package app.imageloader;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;

public interface ImageLoadListener {
    void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

    void onLoadingStarted(String imageUri, View view);

    void onLoadingFailed(String imageUri, View view, FailReason failReason);

    void onLoadingCancelled(String imageUri, View view);
}
