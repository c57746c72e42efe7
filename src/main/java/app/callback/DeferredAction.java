package app.callback;

import android.view.View;

/**
 * Kind 0 hides a view and does nothing for null. Any other kind runs an
 * AnswerHandler.
 */
public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                View view = (View) this.target;
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                break;

            default:
                ((AnswerHandler) this.target).invoke();
                break;
        }
    }
}
