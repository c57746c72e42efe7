package app.callback;

import android.media.MediaPlayer;
import android.widget.TextView;

import com.thinkelution.mugamstudy.MainActivity;

/**
 * Completion listener for a script video. It marks media as paused, cancels and clears the pending
 * caption task on the main handler so captions stop advancing, then invokes the narration loader
 * and focuses the caption view.
 */
public final class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    public final MainActivity activity;
    public final NarrationLoader controller;
    public final TextView captionView;

    public VideoCompletionListener(MainActivity mainActivity, NarrationLoader narrationLoader, TextView textView) {
        this.activity = mainActivity;
        this.controller = narrationLoader;
        this.captionView = textView;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        MainActivity mainActivity = this.activity;
        mainActivity.mediaPaused = true;
        Runnable runnable = mainActivity.pendingTask;
        if (runnable != null) {
            mainActivity.mainHandler.removeCallbacks(runnable);
        }
        // Clearing the field means later cancellations, such as the prepared listener's, no longer
        // see the finished task.
        mainActivity.pendingTask = null;
        this.controller.invoke();
        this.captionView.requestFocus();
    }
}
