/*
 * A Runnable that, when run, restarts one asset load through AssetCache with the handler, url, key
 * and client it was built with.
 */
package app.callback;

import android.os.Handler;

import okhttp3.OkHttpClient;

/**
 * Loads an asset again after a failed attempt, counting this as the next attempt.
 */
public final class RetryTask implements Runnable {
    public final int attempt;
    public final Handler handler;
    public final String url;
    public final String key;
    public final OkHttpClient client;

    public RetryTask(int attempt, Handler handler, String url, String key, OkHttpClient client) {
        this.attempt = attempt;
        this.handler = handler;
        this.url = url;
        this.key = key;
        this.client = client;
    }

    @Override
    public final void run() {
        // Passing attempt + 1 lets the loader count earlier tries; the first loads from
        // MainActivity.onCreate start at 1.
        AssetCache.startAssetLoad(attempt + 1, handler, url, key, client);
    }
}
