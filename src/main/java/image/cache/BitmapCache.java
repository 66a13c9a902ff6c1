/*
 * Contract for a store of bitmaps keyed by strings, supporting removal and key listing.
 */
package image.cache;

import android.graphics.Bitmap;

import java.util.Collection;

public interface BitmapCache {

	boolean put(String key, Bitmap bitmap);

	Bitmap get(String key);

    Bitmap remove(String key);

    Collection<String> keys();
}
