/*
 * Info listener that hides the poster image once the player reports its first rendered video
 * frame, so the poster covers the view until real video appears.
 */
package app.callback;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;

public final class RenderStartListener implements MediaPlayer.OnInfoListener {
    public final ImageView posterView;

    public RenderStartListener(ImageView imageView) {
        this.posterView = imageView;
    }

    @Override
    public final boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        // Hiding the poster with INVISIBLE keeps its layout space.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            this.posterView.setVisibility(View.INVISIBLE);
        }
        // Returning false reports the event as not handled.
        return false;
    }
}
