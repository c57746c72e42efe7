/*
 * Runs when a script video finishes preparing. It marks the activity as playing, hides the
 * spinner, sizes the video, and gives the illustration view word timings built from the step's
 * "visual" object and the clip duration. It then splits the step's "script" into sentences and
 * creates a CaptionSync with the current generation. Any earlier pending task is cancelled and
 * replaced by this sync, which runs once at once. The illustration and the player start only when
 * the activity's started flag is set.
 */
package app.callback;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.thinkelution.mugamstudy.MainActivity;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class ScriptVideoPreparedListener implements MediaPlayer.OnPreparedListener {
    public final MainActivity activity;
    public final ProgressBar progressBar;
    public final IllustrationView beatView;
    public final JSONObject step;
    public final JSONObject exchange;
    public final TextView captionView;

    public ScriptVideoPreparedListener(MainActivity activity, ProgressBar progressBar, IllustrationView illustrationView, JSONObject step, JSONObject exchange, TextView textView) {
        this.activity = activity;
        this.progressBar = progressBar;
        this.beatView = illustrationView;
        this.step = step;
        this.exchange = exchange;
        this.captionView = textView;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        try {
            MainActivity activity = this.activity;
            activity.mediaPlaying = true;
            // GONE rather than INVISIBLE, so the spinner also gives up its layout space.
            this.progressBar.setVisibility(View.GONE);
            activity.resizeVideo(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
            Map timings = activity.buildWordTimings(this.step.optJSONObject("visual"), this.step, this.exchange, mediaPlayer.getDuration());
            this.beatView.setBeats(timings);
            final int generation = activity.generation;
            // A missing "script" or "id" makes getString throw, and the catch rethrows it. By then
            // the spinner is hidden and the beats are set, but no caption sync exists.
            final String script = this.step.getString("script");
            final String stepId = this.step.getString("id");
            final String exchangeId = this.exchange.getString("id");
            // Each match runs up to and including one terminator, or takes the trailing text that
            // has none. Example: "Hi. Ready?" yields "Hi." and " Ready?" with its leading space,
            // and "Play now" yields one match.
            kotlin.text.Regex sentencePattern = new kotlin.text.Regex("[^.!?]+[.!?]?");
            kotlin.jvm.internal.Intrinsics.checkNotNull(script);
            List sentences = kotlin.sequences.SequencesKt.toList(sentencePattern.findAll(script, 0));
            CaptionSync captionSync = new CaptionSync(generation, activity, this.captionView, stepId, exchangeId, mediaPlayer, script, sentences);
            // Cancelling the old task first keeps at most one caption sync queued on the main
            // handler. The pendingTask field is also what VideoCompletionListener cancels.
            Runnable runnable = activity.pendingTask;
            if (runnable != null) {
                activity.mainHandler.removeCallbacks(runnable);
            }
            activity.pendingTask = captionSync;
            // run() is called directly, so the first caption pass happens inside this callback.
            captionSync.run();
            if (activity.started) {
                this.beatView.start();
                activity.startPlayer(mediaPlayer);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
