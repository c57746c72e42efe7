/*
 * Handles the OkHttp reply for one asset key. A successful body that is small enough is decoded
 * with AssetCache.decodeSampled, stored in the bitmap cache and announced to listeners by posting
 * a BackgroundTask to handler. Network errors, read or decode exceptions and replies that yield no
 * bitmap all go to AssetCache.scheduleRetry with the same attempt number and a short reason.
 */
package app.callback;

import android.graphics.Bitmap;
import android.os.Handler;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ImageCallback implements Callback {
    public final String key;
    /**
     * Holds the asset base passed in by startAssetLoad, not the full image URL.
     */
    public final String url;
    public final int attempt;
    public final Handler handler;
    public final OkHttpClient client;
    public ImageCallback(int attempt, Handler handler, String key, String url, OkHttpClient client) {
        this.attempt = attempt;
        this.handler = handler;
        this.key = key;
        this.client = client;
        this.url = url;
    }
    @Override public void onFailure(Call call, IOException error) {
        String reason = error.getMessage();
        AssetCache.scheduleRetry(attempt, handler, key, client, url, reason == null ? "network" : reason);
    }
    @Override public void onResponse(Call call, Response response) {
        Bitmap bitmap;
        try {
            try {
                ResponseBody body = response.body();
                // Bodies over 6,000,000 bytes are not decoded; OkHttp reports -1 when the length
                // is unknown, and that passes this check.
                if (response.isSuccessful() && body != null && body.contentLength() <= 6000000L) {
                    bitmap = AssetCache.decodeSampled(body.bytes());
                } else {
                    bitmap = null;
                }
            } catch (Throwable error) {
                // Closes the response, keeping a failing close as a suppressed exception.
                kotlin.io.CloseableKt.closeFinally(response, error);
                // Rethrowing sends the original error to the outer catch, which treats it as a
                // read failure; Errors that are not Exceptions propagate past it.
                throw error;
            }
            response.close();
        } catch (Exception error) {
            String reason = error.getMessage();
            AssetCache.scheduleRetry(attempt, handler, key, client, url, reason == null ? "read" : reason);
            return;
        }
        if (bitmap == null) {
            // A null bitmap covers a failed status, a missing or too large body and bytes
            // BitmapFactory could not decode; all are reported with the status code, for example
            // "http 404".
            AssetCache.scheduleRetry(attempt, handler, key, client, url, "http " + response.code());
            return;
        }
        synchronized (AssetCache.bitmapCache) {
            // Both updates happen under one lock, so code that also locks bitmapCache never sees
            // the key still loading and already cached at once.
            AssetCache.loadingKeys.remove(key);
            AssetCache.bitmapCache.put(key, bitmap);
        }
        handler.post(new BackgroundTask(0));
    }
}
