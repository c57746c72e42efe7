/*
 * Error listener for the guide video. It logs the codes, invokes the guide dispatcher and starts
 * the activity's script player if there is one, so the lesson goes on without the video. Returning
 * true marks the error as handled, so completion is not also reported.
 */
package app.callback;

import android.media.MediaPlayer;
import android.util.Log;

import com.thinkelution.mugamstudy.MainActivity;

public final class GuideErrorListener implements MediaPlayer.OnErrorListener {
    public final ActionDispatcher guide;
    public final MainActivity activity;

    public GuideErrorListener(ActionDispatcher actionDispatcher, MainActivity mainActivity) {
        this.guide = actionDispatcher;
        this.activity = mainActivity;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.w("MugamCourse", "Guide video error " + what + "/" + extra);
        this.guide.invoke();
        IllustrationView illustrationView = this.activity.scriptPlayer;
        if (illustrationView != null) {
            illustrationView.start();
        }
        return true;
    }
}
