/*
 * Info listener that waits for the player's first rendered video frame. It then hides the poster
 * image and invokes the guide dispatcher. When showOverlay is set, it also posts a kind 0
 * ClassroomTask with the captured generation to the container, which shows confetti.
 */
package app.callback;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.thinkelution.mugamstudy.MainActivity;

public final class FirstFrameListener implements MediaPlayer.OnInfoListener {
    public final ImageView posterView;
    public final ActionDispatcher guideView;
    public final boolean showOverlay;
    public final FrameLayout container;
    public final int index;
    public final MainActivity activity;

    public FirstFrameListener(ImageView imageView, ActionDispatcher actionDispatcher, boolean showOverlay, FrameLayout frameLayout, int index, MainActivity mainActivity) {
        this.posterView = imageView;
        this.guideView = actionDispatcher;
        this.showOverlay = showOverlay;
        this.container = frameLayout;
        this.index = index;
        this.activity = mainActivity;
    }

    @Override
    public final boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        // The poster stays until a real frame is drawn.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            this.posterView.setVisibility(View.INVISIBLE);
            this.guideView.invoke();
            if (this.showOverlay) {
                // Posting defers the overlay to the container's message queue; the task itself
                // checks the generation and window attachment again.
                this.container.post(new ClassroomTask(this.index, this.activity, this.container));
            }
        }
        // Returning false reports the info event as not handled.
        return false;
    }
}
