/*
 * Image view that scales its drawable to cover the whole view. It centres the image horizontally,
 * and vertically it places the point 38% down the image at the view's middle, clamped so no gap
 * shows. The matrix is recomputed after each layout and whenever a new bitmap is set.
 */
package app.callback;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.thinkelution.mugamstudy.MainActivity;

public final class CoverImageView extends ImageView {
    public final float focusRatio;

    public CoverImageView(MainActivity mainActivity) {
        super(mainActivity);
        this.focusRatio = 0.38f;
        setScaleType(ScaleType.MATRIX);
    }

    public final void fitCover() {
        Drawable drawable = getDrawable();
        // Without a size or intrinsic width there is nothing to fit, so the current matrix is
        // kept.
        if (drawable == null || getWidth() == 0 || getHeight() == 0 || drawable.getIntrinsicWidth() <= 0) {
            return;
        }
        // Taking the larger ratio fills both axes; the axis that overflows is cropped.
        float max = Math.max((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
        float offsetX = (getWidth() - (drawable.getIntrinsicWidth() * max)) / 2.0f;
        // Example: view height 600 and scaled image height 1000 give focusY 300 - 380 = -80 and
        // minY -400, so the image shifts up 80.
        float focusY = (getHeight() / 2.0f) - ((drawable.getIntrinsicHeight() * max) * this.focusRatio);
        float minY = getHeight() - (drawable.getIntrinsicHeight() * max);
        Matrix matrix = new Matrix();
        matrix.setScale(max, max);
        // Clamping between minY (bottom edges aligned) and 0 (top edges aligned) keeps the image
        // covering the view vertically.
        matrix.postTranslate(offsetX, kotlin.ranges.RangesKt.coerceIn(focusY, minY, 0.0f));
        setImageMatrix(matrix);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        fitCover();
    }

    @Override
    public final void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        fitCover();
    }
}
