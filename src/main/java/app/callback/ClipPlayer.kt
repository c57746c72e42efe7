/*
 * Handles the answer to whether a step's clip is available, and either falls back or starts
 * playing the clip onto the avatar surface. A late answer is ignored when the activity has moved
 * to another step. A missing clip or a setup exception calls failureHandler and starts
 * completionHandler. Otherwise a new MediaPlayer is stored on the activity, wired to listener
 * objects that handle preparation, first frame, completion and errors, and prepared asynchronously
 * after audio focus is requested.
 */
package app.callback

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.util.Log
import android.view.Surface
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.thinkelution.mugamstudy.MainActivity
import org.json.JSONObject

class ClipPlayer(
    val activity: MainActivity,
    val stepIndex: Int,
    val clipUrl: String,
    val failureHandler: NarrationLoader,
    val completionHandler: IllustrationView,
    val avatarHost: TextView,
    val avatarSurface: Surface,
    val progress: ProgressBar,
    val step: JSONObject,
    val captionCue: JSONObject,
    val stepIndicator: TextView,
    val slideView: ImageView
) : Function1<Boolean, Unit> {
    override fun invoke(available: Boolean) {
                // The activity's generation is compared with the stepIndex captured at
                // construction, so an availability answer that arrives after the step has changed,
                // or after inMenu is cleared, has no effect.
                if (!activity.inMenu || activity.generation != stepIndex) return
                val live = available
                if (!live) {
                    Log.i("MugamCourse", "Clip not published yet: $clipUrl")
                    failureHandler()
                    completionHandler.start()
                    // Only the unavailable path moves focus back to avatarHost. The exception path
                    // below skips this step.
                    avatarHost.requestFocus()
                    return
                }
                try {
                    val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    activity.hasAudioFocus = audio.requestAudioFocus(
                        null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN
                    ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                    // The player is assigned to activity.mediaPlayer before any setter runs. If
                    // setDataSource or a later call throws, the activity still holds this
                    // unprepared player.
                    MediaPlayer().also { activity.mediaPlayer = it }.apply {
                        setAudioAttributes(AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                        setVolume(1f, 1f)
                        setSurface(avatarSurface)
                        setDataSource(clipUrl)
                        setOnVideoSizeChangedListener(VideoSizeListener(activity, 0))
                        setOnPreparedListener(
                            ScriptVideoPreparedListener(activity, progress, completionHandler, step, captionCue, stepIndicator)
                        )
                        setOnInfoListener(RenderStartListener(slideView))
                        setOnCompletionListener(VideoCompletionListener(activity, failureHandler, avatarHost))
                        setOnErrorListener(
                            AvatarErrorListener(step, stepIndex, activity, failureHandler, completionHandler, avatarHost)
                        )
                        // prepareAsync returns at once, so everything after preparation happens in
                        // the listeners registered above.
                        prepareAsync()
                    }
                } catch (error: Exception) {
                    // Any exception from the focus request or from player setup takes the same
                    // fallback as a missing clip.
                    failureHandler()
                    completionHandler.start()
                }
    }
}
