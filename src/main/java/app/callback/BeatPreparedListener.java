/*
 * Runs when a step's MediaPlayer finishes preparing. It marks the activity as playing and sizes
 * the video to the player's dimensions. When the activity has both a script player and a script
 * step, it builds word timings from the step's "visual" object and the clip duration, then starts
 * the illustration. Playback starts only if the activity's started flag is set.
 */
package app.callback;

import android.media.MediaPlayer;

import com.thinkelution.mugamstudy.MainActivity;

import org.json.JSONObject;

public final class BeatPreparedListener implements MediaPlayer.OnPreparedListener {
    public final MainActivity activity;
    public final JSONObject step;

    /**
     * The String argument is not stored.
     */
    public BeatPreparedListener(MainActivity mainActivity, String unused, JSONObject step) {
        this.activity = mainActivity;
        this.step = step;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        MainActivity mainActivity = this.activity;
        mainActivity.mediaPlaying = true;
        mainActivity.resizeVideo(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        IllustrationView illustrationView = mainActivity.scriptPlayer;
        if (illustrationView != null) {
            JSONObject scriptStep = mainActivity.scriptStep;
            if (scriptStep != null) {
                JSONObject visual = scriptStep.optJSONObject("visual");
                // getDuration returns milliseconds and is only meaningful once the player is
                // prepared, which is why the timings are built here.
                int duration = mediaPlayer.getDuration();
                illustrationView.setBeats(mainActivity.buildWordTimings(visual, scriptStep, this.step, duration));
                illustrationView.start();
            }
        }
        if (mainActivity.started) {
            mainActivity.startPlayer(mediaPlayer);
        }
    }
}
