/*
 * Receives the video surface created for a narration clip and passes it on only while it still
 * matches the activity's state. The request number captured at construction must equal the
 * activity's generation, and the activity must report inMenu. Otherwise the surface is released at
 * once. On success the surface is stored on the activity, and headUrl is called for the stream key
 * with a ClipPlayer that carries every captured view and lesson object forward.
 */
package app.callback;

import android.view.Surface;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.thinkelution.mugamstudy.MainActivity;

import org.json.JSONObject;

public final class NarrationSurfaceCallback implements kotlin.jvm.functions.Function1 {
    public final MainActivity activity;
    public final TextView narrationView;
    public final TextView titleView;
    public final JSONObject lessonJson;
    public final JSONObject questionJson;
    public final ProgressBar progressBar;
    public final ImageView imageView;
    public final IllustrationView overlayView;
    public final String streamKey;
    public final int requestId;
    public final NarrationLoader narrationAction;

    public NarrationSurfaceCallback(MainActivity activity, int requestId, String streamKey,
                                    NarrationLoader narrationAction, IllustrationView overlayView,
                                    TextView titleView, ProgressBar progressBar, JSONObject lessonJson,
                                    JSONObject questionJson, TextView narrationView, ImageView imageView) {
        this.activity = activity;
        this.requestId = requestId;
        this.streamKey = streamKey;
        this.narrationAction = narrationAction;
        this.overlayView = overlayView;
        this.titleView = titleView;
        this.progressBar = progressBar;
        this.lessonJson = lessonJson;
        this.questionJson = questionJson;
        this.narrationView = narrationView;
        this.imageView = imageView;
    }

    @Override
    public Object invoke(Object input) {
        Surface surface = (Surface)input;
        // A null surface throws here, before any activity state is read or changed.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(surface, "videoSurface");
        MainActivity activity = this.activity;
        if(activity.inMenu && this.requestId == activity.generation) {
            // The surface is stored before headUrl is called, so the activity already holds it
            // when the player is built.
            activity.videoSurface = surface;
            activity.headUrl(this.streamKey, new ClipPlayer(activity, this.requestId, this.streamKey, this.narrationAction, this.overlayView, this.titleView, surface, this.progressBar, this.lessonJson, this.questionJson, this.narrationView, this.imageView));
        }
        else {
            surface.release();
        }

        return kotlin.Unit.INSTANCE;
    }
}
