/*
 * Completes an image load. If the activity is still alive, it stores the bitmap in bitmapCache
 * under key and shows it in imageView. It then hides the placeholder in every case.
 */
package app.callback;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.thinkelution.mugamstudy.MainActivity;

public final class ImageLoadTask implements Runnable {
    public final MainActivity activity;
    public final String key;
    public final Bitmap bitmap;
    public final ImageView imageView;
    public final View placeholder;

    public ImageLoadTask(MainActivity activity, String key, Bitmap bitmap, ImageView imageView, View placeholder) {
        this.activity = activity;
        this.key = key;
        this.bitmap = bitmap;
        this.imageView = imageView;
        this.placeholder = placeholder;
    }

    @Override
    public final void run() {
        final MainActivity activity = this.activity;
        // A destroyed activity skips both the cache and the view, but the placeholder below is
        // still hidden.
        if (!activity.isDestroyed()) {
            activity.bitmapCache.put(key, bitmap);
            // Only a view still attached to a window gets the bitmap.
            if (imageView.isAttachedToWindow()) imageView.setImageBitmap(bitmap);
        }
        View placeholder = this.placeholder;
        if (placeholder != null) placeholder.setVisibility(View.GONE);
    }
}
