/*
 * Runs on OkHttp's callback thread for one image request and turns the response into a bitmap for
 * the main thread. onResponse reads at most about 5 MB and downsamples so the longest side is at
 * most 1024 px. On request, it keys out green before posting an ImageLoadTask with the url,
 * bitmap, target view and placeholder. Each failing path calls the fallback once and returns. The
 * finally block closes the response on every path, including early returns and exceptions.
 */
package app.callback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.thinkelution.mugamstudy.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

/**
 * Receives one image download, decodes it under size limits, optionally keys out green, and hands
 * the bitmap to the main thread. The fallback handler covers the network-failure, missing-body,
 * rejected-response, oversized and undecodable paths.
 */
public final class ImageLoadCallback implements okhttp3.Callback {

    /**
     * Invoked with no arguments on each failure path; every such call is followed by a return, so
     * it runs at most once per response.
     */
    public final InputHandler fallback;

    public final boolean keyGreen;

    public final MainActivity activity;

    public final String imageUrl;

    public final ImageView imageView;

    public final View placeholder;

    public ImageLoadCallback(InputHandler inputHandler, boolean keyGreen, MainActivity mainActivity, String imageUrl, ImageView imageView, View placeholder) {
        this.fallback = inputHandler;
        this.keyGreen = keyGreen;
        this.activity = mainActivity;
        this.imageUrl = imageUrl;
        this.imageView = imageView;
        this.placeholder = placeholder;
    }

    @Override
    public final void onFailure(okhttp3.Call call, IOException iOException) {
        this.fallback.invoke();
    }

    @Override
    public final void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
        MainActivity mainActivity = this.activity;
        String str = this.imageUrl;
        ImageView imageView = this.imageView;
        View view = this.placeholder;
        Throwable failure = null;
        try {
            okhttp3.ResponseBody responseBody = response.body();
            InputHandler inputHandler = this.fallback;
            if (responseBody == null) {
                inputHandler.invoke();
                return;
            }
            Bitmap bitmap;
            // An unknown length is reported as -1 and passes this check, so the limit is enforced
            // again while reading.
            if (response.isSuccessful() && responseBody.contentLength() <= 5000000L) {
                InputStream inputStreamInputStream = responseBody.byteStream();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] bArr2 = new byte[8192];
                // Reading stops once more than 5,000,000 bytes are buffered; the final read can
                // overshoot by up to 8192 bytes, which the next check catches.
                while (byteArrayOutputStream.size() <= 5000000) {
                    int i = inputStreamInputStream.read(bArr2);
                    if (i < 0) {
                        break;
                    }
                    byteArrayOutputStream.write(bArr2, 0, i);
                }
                // An oversized stream ends the call with the fallback instead of an image.
                if (byteArrayOutputStream.size() > 5000000) {
                    inputHandler.invoke();
                    return;
                }
                byte[] bArr = byteArrayOutputStream.toByteArray();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // This pass fills only outWidth and outHeight without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bArr, 0, bArr.length, options);
                BitmapFactory.Options options2 = new BitmapFactory.Options();
                options2.inSampleSize = 1;
                // Doubles the sample size until the longest side fits 1024. For example, 3000×2000
                // tries 3000, then 1500, then 750, so the sample size is 4 and the image decodes
                // at about 750×500.
                while (Math.max(options.outWidth, options.outHeight) / options2.inSampleSize > 1024) {
                    options2.inSampleSize *= 2;
                }
                bitmap = BitmapFactory.decodeByteArray(bArr, 0, bArr.length, options2);
            } else {
                inputHandler.invoke();
                return;
            }
            // decodeByteArray returns null for data it cannot decode.
            if (bitmap == null) {
                inputHandler.invoke();
                return;
            }
            Bitmap keyedBitmap;
            if (this.keyGreen) {
                // Keys out a green background: alpha drops as green exceeds the other channels, and green spill is clamped.
                int width = bitmap.getWidth() * bitmap.getHeight();
                int[] iArr = new int[width];
                bitmap.getPixels(iArr, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                for (int i2 = 0; i2 < width; i2++) {
                    int red = Color.red(iArr[i2]);
                    int green = Color.green(iArr[i2]);
                    int blue = Color.blue(iArr[i2]);
                    // Alpha is 0 when green exceeds the larger of red and blue by 41 or more, and
                    // 255 when the excess is 16 or less. For example, (30,200,40) becomes
                    // transparent with green clamped to 48, while (100,110,90) stays opaque with
                    // green 108.
                    int i3 = 41 - (green - Math.max(red, blue));
                    int i4 = (i3 * 255) / 25;
                    iArr[i2] = Color.argb(kotlin.ranges.RangesKt.coerceIn(i4, 0, 255), red, Math.min(green, Math.max(red, blue) + 8), blue);
                }
                keyedBitmap = Bitmap.createBitmap(iArr, bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                // The source bitmap is recycled once its pixels have been copied into the keyed
                // bitmap.
                bitmap.recycle();
            } else {
                keyedBitmap = bitmap;
            }
            Objects.requireNonNull(keyedBitmap);
            // Handed to the main thread because views may only be changed there.
            mainActivity.mainHandler.post(new ImageLoadTask(mainActivity, str, keyedBitmap, imageView, view));
        } catch (Throwable th) {
            failure = th;
            throw th;
        } finally {
            if (failure == null) {
                response.close();
            } else {
                // closeFinally closes the response and attaches any close error to the original
                // throwable as suppressed.
                kotlin.io.CloseableKt.closeFinally(response, failure);
            }
        }
    }
}
