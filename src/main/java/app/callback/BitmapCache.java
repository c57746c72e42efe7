/*
 * Caches bitmaps by string key, least recently used first out, with capacity counted in bitmap
 * bytes rather than entries.
 */
package app.callback;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCache extends LruCache<String, Bitmap> {

    public BitmapCache(int size) {
        super(size);
    }

    @Override
    public final int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getByteCount();
    }
}
