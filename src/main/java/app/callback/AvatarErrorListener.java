/*
 * Handles a playback error from the avatar media player. It logs the error codes with the avatar
 * JSON's "id". If the activity's generation still equals the one captured at construction, it
 * invokes the narration loader, starts the illustration view and focuses the caption view, so the
 * lesson goes on without the avatar. Returning true marks the error as handled, so MediaPlayer
 * does not also report completion.
 */
package app.callback;

import android.media.MediaPlayer;
import android.util.Log;
import android.widget.TextView;

import com.thinkelution.mugamstudy.MainActivity;

import org.json.JSONObject;

public final class AvatarErrorListener implements MediaPlayer.OnErrorListener {
    public final JSONObject avatarJson;
    public final int expectedIndex;
    public final MainActivity activity;
    public final NarrationLoader controller;
    public final IllustrationView beatView;
    public final TextView captionView;

    public AvatarErrorListener(JSONObject avatarJson, int expectedIndex, MainActivity mainActivity, NarrationLoader narrationLoader, IllustrationView illustrationView, TextView textView) {
        this.avatarJson = avatarJson;
        this.expectedIndex = expectedIndex;
        this.activity = mainActivity;
        this.controller = narrationLoader;
        this.beatView = illustrationView;
        this.captionView = textView;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        try {
            // getString throws JSONException when "id" is missing; the catch rethrows it, so the
            // method does not return true in that case.
            Log.w("MugamCourse", "Avatar error " + what + "/" + extra + " for " + this.avatarJson.getString("id"));
            // An error from a player started for an earlier step fails this check, and then only
            // the log line runs.
            if (this.expectedIndex == this.activity.generation) {
                this.controller.invoke();
                this.beatView.start();
                this.captionView.requestFocus();
            }
            return true;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
