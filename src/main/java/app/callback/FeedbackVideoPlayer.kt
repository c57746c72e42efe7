/*
 * Handles the availability answer for a feedback video. Every path that does not start a player
 * calls showContent straight away. On the playing path, showContent is handed to the first-frame
 * and error listeners instead. When the clip is missing, a lesson-end callback may be scheduled.
 * Otherwise the player is built the same way as the avatar clip, is stored on the activity, and is
 * prepared asynchronously.
 */
package app.callback

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.util.Log
import android.view.Surface
import android.widget.FrameLayout
import android.widget.ImageView
import com.thinkelution.mugamstudy.MainActivity
import org.json.JSONObject

class FeedbackVideoPlayer(
    val activity: MainActivity,
    val generation: Int,
    val showContent: ActionDispatcher,
    val videoUrl: String,
    val branchAction: (() -> Unit)?,
    val autoHideFeedback: Boolean,
    val showLessonEnd: AnswerHandler,
    val videoSurface: Surface,
    val cartoon: JSONObject,
    val poster: ImageView,
    val revealOnRender: Boolean,
    val videoHost: FrameLayout
) : Function1<Boolean, Unit> {
    override fun invoke(available: Boolean) {
            if (!activity.inMenu) {
                showContent()
                return
            }
            // generation was captured when this object was created. A mismatch means the screen
            // has moved on, so content is shown without playing.
            if (generation != activity.generation) { showContent(); return }
            val live = available
            if (!live) {
                showContent()
                Log.i("MugamCourse", "Clip not published yet: $videoUrl")
                val endBeat = branchAction
                // The lesson end is scheduled only when no branch action follows, autoHideFeedback
                // is set, and answerStep still equals the current stepIndex. It is posted 2500 ms
                // later on the main handler.
                if (endBeat == null && autoHideFeedback) {
                    if (activity.answerStep == activity.stepIndex) {
                        activity.mainHandler.postDelayed(DeferredAction(1, showLessonEnd), 2500L)
                    }
                }
                return
            }
            try {
                val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                activity.hasAudioFocus = audio.requestAudioFocus(
                    null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN
                ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                // As in the avatar clip path, the player is stored on the activity before it is
                // configured.
                MediaPlayer().also { activity.mediaPlayer = it }.apply {
                    setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                    setVolume(1f, 1f)
                    setSurface(videoSurface)
                    setDataSource(videoUrl)
                    setOnVideoSizeChangedListener(VideoSizeListener(activity, 1))
                    setOnPreparedListener(BeatPreparedListener(activity, videoUrl, cartoon))
                    // On the playing path, the first-frame listener receives showContent along
                    // with the poster, host and generation.
                    setOnInfoListener(
                        FirstFrameListener(poster, showContent, revealOnRender, videoHost, generation, activity)
                    )
                    // On the playing path, the choice between branchAction and the lesson end is
                    // made by the completion listener.
                    setOnCompletionListener(
                        PlaybackEndListener(activity, branchAction, autoHideFeedback, showLessonEnd)
                    )
                    setOnErrorListener(GuideErrorListener(showContent, activity))
                    prepareAsync()
                }
            } catch (error: Exception) {
                // Unlike the avatar clip path, a setup failure only shows content and logs the
                // exception. No lesson end is scheduled.
                showContent()
                Log.w("MugamCourse", "Feedback video unavailable", error)
            }
    }
}
