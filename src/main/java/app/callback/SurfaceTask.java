/*
 * Runs ChromaKeyView surface work. Mode 0 wraps surfaceTexture in a new Surface and passes it to
 * the view's callback. Any other mode releases surfaceTexture and clears the field.
 */
package app.callback;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public final class SurfaceTask implements Runnable {

    public final int mode;

    public final ChromaKeyView view;

    public SurfaceTask(ChromaKeyView view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override public final void run() {
        switch (mode) {
            case 0:
                final ChromaKeyView view = this.view;
                SurfaceTexture texture = view.surfaceTexture;
                // Does nothing if the texture is already gone, so callback never receives a
                // Surface over a null texture.
                if (texture != null) view.callback.invoke(new Surface(texture));
                break;
            default:
                final ChromaKeyView target = this.view;
                SurfaceTexture oldTexture = target.surfaceTexture;
                if (oldTexture != null) oldTexture.release();
                // Cleared after release, so onDrawFrame and mode 0 see null from then on.
                target.surfaceTexture = null;
                break;
        }
    }
}
