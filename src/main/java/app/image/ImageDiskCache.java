package app.image;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import app.cache.DiskCacheStore;

/**
 * String-keyed image store on disk. Entries are written from a stream through a store editor, or
 * from a bitmap.
 */
public interface ImageDiskCache {
    File get(String key);
    boolean putStream(String key, InputStream stream, DiskCacheStore.Editor editor) throws IOException;

    boolean putBitmap(String key, Bitmap bitmap) throws IOException;
}
