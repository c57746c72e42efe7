package app.callback;

import com.thinkelution.mugamstudy.MainActivity;

/**
 * Both kinds run the same action, so kind has no effect on behaviour.
 */
public final class ActionRunner implements p.a_2 {
    public final int kind;
    public final ActionTask action;

    public ActionRunner(ActionTask action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final Object a() {
        int zero = MainActivity.ZERO;
        switch (this.kind) {
            case 0:
                this.action.run();
                break;

            default:
                this.action.run();
                break;
        }
        return h.d_2.c;
    }
}
