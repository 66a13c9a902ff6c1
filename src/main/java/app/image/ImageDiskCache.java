package app.image;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import com.nostra13.universalimageloader.utils.IoUtils;

/**
 * String-keyed image store on disk. Entries are written from a stream, reporting the bytes copied
 * to a listener, or from a bitmap.
 */
public interface ImageDiskCache {
    File get(String key);
    boolean putStream(String key, InputStream stream, IoUtils.CopyListener listener) throws IOException;

    boolean putBitmap(String key, Bitmap bitmap) throws IOException;
}
