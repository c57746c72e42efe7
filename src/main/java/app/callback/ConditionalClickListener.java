package app.callback;

import android.view.View;

/**
 * Click listener that invokes the answer handler only when it was built with enabled set to true.
 * The flag is final, so changing it needs a new listener.
 */
public final class ConditionalClickListener implements View.OnClickListener {
    public final boolean enabled;
    public final AnswerHandler action;

    public ConditionalClickListener(boolean enabled, AnswerHandler action) {
        this.enabled = enabled;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        if (this.enabled) {
            this.action.invoke();
        }
    }
}
