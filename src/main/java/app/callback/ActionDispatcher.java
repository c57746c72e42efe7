/*
 * Wraps one of three deferred UI actions as a Kotlin no-argument function, chosen by the integer
 * kind. Kind 0 runs another function held as the target. Kind 1 hides a progress bar. Every other
 * kind asks an IllustrationView to redraw. Each branch casts the target, so its type must match
 * the kind.
 */
package app.callback;

import android.view.View;
import android.widget.ProgressBar;

public final class ActionDispatcher implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final Object target;

    public ActionDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                kotlin.jvm.functions.Function0 action = (kotlin.jvm.functions.Function0)this.target;
                action.invoke();
                break;
            }
            case 1: {
                View progressView = (ProgressBar)this.target;
                // Only a view still attached to a window is hidden; a detached one is left
                // untouched.
                if (progressView.isAttachedToWindow()) {
                    progressView.setVisibility(View.GONE);
                }
                break;
            }
            // postInvalidate only queues the redraw, so this branch may run off the UI thread.
            default: {
                ((IllustrationView)this.target).postInvalidate();
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
