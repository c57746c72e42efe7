/*
 * Predicate on an item name that returns true only when enabled and only during a 3.5 s window
 * that opens at the item's beat time in the IllustrationView.
 */
package app.callback;

import kotlin.jvm.functions.Function1;

public final class TimedVisibilityPredicate implements Function1 {
    public final boolean enabled;
    public final IllustrationView state;
    public TimedVisibilityPredicate(boolean enabled, IllustrationView state) {
        this.enabled = enabled;
        this.state = state;
    }
    @Override public Object invoke(Object o) {
        String name = (String) o;
        boolean visible = false;
        if (this.enabled) {
            IllustrationView state = this.state;
            // Beat values are cast to Float; a name with no beat is never visible.
            Number tNum = (Float) state.beats.get(name);
            if (tNum != null) {
                float t = tNum.floatValue();
                // The window is half-open: a beat at 2.0 shows the item from 2.0 s up to, but not
                // including, 5.5 s.
                if (state.elapsedSeconds() >= t && state.elapsedSeconds() < t + 3.5f) {
                    visible = true;
                }
            }
        }
        return visible;
    }
}
