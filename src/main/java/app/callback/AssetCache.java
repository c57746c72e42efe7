/*
 * Holds the shared image-asset state: a bitmap cache keyed by asset name, the set of keys being
 * loaded, and listeners called when an image arrives. startAssetLoad requests assetBase + key +
 * ".png" through OkHttp and hands the reply to ImageCallback, which either stores a decoded bitmap
 * or calls scheduleRetry. Here and in ImageCallback, loadingKeys is changed while holding the
 * bitmapCache lock.
 */
package app.callback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class AssetCache {
    public static final List assetNames = kotlin.collections.CollectionsKt.listOf(new String[]{"pizza", "clock-face", "plant", "plant-s1", "plant-s2", "plant-s3", "pot-roots", "sun", "watering-can", "cloud", "landscape", "knife", "plate", "bowl", "lunchbox", "ball", "puddle"});
    public static final HashMap bitmapCache = new HashMap();
    public static final HashSet loadingKeys = new HashSet();
    public static final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();

    public static final Bitmap decodeSampled(byte[] bytes) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // A bounds-only pass reads the image size without allocating pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / opts.inSampleSize > 1400) opts.inSampleSize *= 2;
        opts.inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
    }

    public static final void scheduleRetry(int attempt, Handler handler, String key, OkHttpClient client, String url, String cause) {
        // Attempts 0 to 2 schedule a RetryTask after attempt × 1500 ms, so attempt 2 waits 3000
        // ms; from attempt 3 the key is removed from loadingKeys and a warning is logged.
        if (attempt < 3) {
            handler.postDelayed(new RetryTask(attempt, handler, url, key, client), (long) attempt * 1500);
            return;
        }
        synchronized (bitmapCache) {
            loadingKeys.remove(key);
        }
        Log.w("MugamVisuals", "Asset unavailable: " + key + " (" + cause + ")");
    }

    public static void startAssetLoad(int attempt, Handler handler, String assetBase, String key, OkHttpClient client) {
        Request.Builder builder = new Request.Builder();
        String path = assetBase + key + ".png";
        builder.url(path);
        Request request = builder.build();
        client.newCall(request).enqueue(new ImageCallback(attempt, handler, key, assetBase, client));
    }
}
