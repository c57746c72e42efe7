/*
 * Receives the video surface for a feedback video and passes it on only if the activity reports
 * inMenu and its generation equals the request number captured here; any other surface is released
 * at once. An accepted surface is stored on the activity. Then headUrl is called for the stream
 * key with a FeedbackVideoPlayer built from the captured cleanup, stop and answer actions, the
 * autoplay and mute flags, and the target views. The gating rule matches NarrationSurfaceCallback;
 * only the player created and the values it gets differ.
 */
package app.callback;

import android.view.Surface;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.thinkelution.mugamstudy.MainActivity;

import org.json.JSONObject;

public final class PlaybackSurfaceCallback implements kotlin.jvm.functions.Function1 {
    public final MainActivity activity;
    public final ActionDispatcher cleanupAction;
    public final kotlin.jvm.functions.Function0 onStopAction;
    public final boolean autoPlay;
    public final ImageView imageView;
    public final AnswerHandler answerAction;
    public final JSONObject lessonJson;
    public final boolean muted;
    public final FrameLayout container;
    public final String streamKey;
    public final int requestId;

    public PlaybackSurfaceCallback(MainActivity activity, int requestId, String streamKey,
                                   ActionDispatcher cleanupAction, kotlin.jvm.functions.Function0 onStopAction,
                                   boolean autoPlay, AnswerHandler answerAction,
                                   JSONObject lessonJson, ImageView imageView,
                                   boolean muted, FrameLayout container) {
        this.activity = activity;
        this.requestId = requestId;
        this.streamKey = streamKey;
        this.cleanupAction = cleanupAction;
        this.onStopAction = onStopAction;
        this.autoPlay = autoPlay;
        this.answerAction = answerAction;
        this.lessonJson = lessonJson;
        this.imageView = imageView;
        this.muted = muted;
        this.container = container;
    }

    @Override
    public Object invoke(Object input) {
        Surface surface = (Surface)input;
        // A null surface throws here, before the generation check.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(surface, "videoSurface");
        MainActivity activity = this.activity;
        if(activity.inMenu && this.requestId == activity.generation) {
            activity.videoSurface = surface;
            activity.headUrl(this.streamKey, new FeedbackVideoPlayer(activity, this.requestId, this.cleanupAction, this.streamKey, this.onStopAction, this.autoPlay, this.answerAction, surface, this.lessonJson, this.imageView, this.muted, this.container));
        }
        else {
            surface.release();
        }

        return kotlin.Unit.INSTANCE;
    }
}
