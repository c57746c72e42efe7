/*
 * Changes a text view's size through MainActivity.adjustTextSize, with a step of -1 for kind 0 and
 * +1 for any other kind, so one class serves both directions.
 */
package app.callback;

import android.widget.TextView;

import com.thinkelution.mugamstudy.MainActivity;

public final class FontSizeAdjuster implements kotlin.jvm.functions.Function0 {
    public final MainActivity activity;
    public final TextView view;
    public final int kind;

    public FontSizeAdjuster(MainActivity activity, TextView view, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 0:
                TextView view = this.view;
                MainActivity.adjustTextSize(this.activity, view, -1);
                break;
            default:
                view = this.view;
                MainActivity.adjustTextSize(this.activity, view, 1);
        }
        return kotlin.Unit.INSTANCE;
    }
}
