/*
 * Finish callback for a confetti overlay. It removes the view and clears the activity's reference
 * only while that overlay is still the current one. Once a newer overlay has taken its place,
 * nothing happens.
 */
package app.callback;

import android.view.ViewGroup;

import com.thinkelution.mugamstudy.MainActivity;

public final class OverlayDismisser implements kotlin.jvm.functions.Function0 {
    public final MainActivity activity;
    public final ConfettiView overlay;
    public final ViewGroup container;

    public OverlayDismisser(MainActivity mainActivity, ConfettiView confettiView, ViewGroup viewGroup) {
        this.activity = mainActivity;
        this.overlay = confettiView;
        this.container = viewGroup;
    }

    @Override
    public final Object invoke() {
        if (this.activity.overlayView == this.overlay) {
            this.container.removeView(this.overlay);
            this.activity.overlayView = null;
        }
        return kotlin.Unit.INSTANCE;
    }
}
