/*
 * Completion listener that marks the activity's media as paused. It then runs onFinished if one
 * was given, and otherwise runs the answer handler when hasCallback is true. At most one of the
 * two runs; with no supplier and hasCallback false, completion only sets the flag.
 */
package app.callback;

import android.media.MediaPlayer;

import com.thinkelution.mugamstudy.MainActivity;

public final class PlaybackEndListener implements MediaPlayer.OnCompletionListener {
    public final MainActivity activity;
    public final kotlin.jvm.functions.Function0 onFinished;
    public final boolean hasCallback;
    public final AnswerHandler action;

    public PlaybackEndListener(MainActivity mainActivity, kotlin.jvm.functions.Function0 supplier, boolean hasCallback, AnswerHandler answerHandler) {
        this.activity = mainActivity;
        this.onFinished = supplier;
        this.hasCallback = hasCallback;
        this.action = answerHandler;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        this.activity.mediaPaused = true;
        kotlin.jvm.functions.Function0 supplier = this.onFinished;
        if (supplier != null) {
            supplier.invoke();
        } else if (this.hasCallback) {
            this.action.invoke();
        }
    }
}
