/*
 * Per-item function for an IllustrationView, where kind fixes both the input type and the result:
 * kinds 0 and 2 return fadeAlpha for a named item or a numbered "s" item, and kinds 1 and 3 return
 * whether that item is on. items holds names for kinds 0 and 1 and Integer indices for kinds 2 and
 * 3.
 */
package app.callback;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ItemStateFunction implements Function1 {
    public final int kind;
    public final IllustrationView state;
    public final Object items;
    public ItemStateFunction(IllustrationView state, List items, int kind) {
        this.kind = kind;
        this.state = state;
        this.items = items;
    }
    @Override public Object invoke(Object o) {
        switch (kind) {
            case 0: {
                String name = (String) o;
                List active = (List) items;
                int alpha = 255;
                // An empty list leaves every item at full alpha 255; otherwise items not in it are
                // dimmed to 0x48 (72).
                if (!active.isEmpty() && !active.contains(name)) alpha = 0x48;
                return state.fadeAlpha(alpha, name);
            }
            case 1: {
                String name = (String) o;
                boolean on = false;
                // Nothing is on unless the view animates. A beat time takes precedence over list
                // membership: with a beat at 1.5 s the item is off at 1.0 s and on at 2.0 s,
                // whether or not it is listed.
                if (state.animate) {
                    boolean seen;
                    if (state.beats.containsKey(name)) {
                        Object t = state.beats.get(name);
                        Intrinsics.checkNotNull(t);
                        seen = state.elapsedSeconds() >= ((Number) t).floatValue();
                    } else {
                        seen = ((List) items).contains(name);
                    }
                    if (seen) on = true;
                }
                return on;
            }
            case 2: {
                Integer idx = (Integer) o;
                // An index maps to the name "s" + index, so index 3 uses "s3" with fadeAlpha;
                // dimming here is 0x4c (76).
                String name = "s" + idx;
                List active = (List) items;
                int alpha = 255;
                // contains is tested with the Integer, so the list must hold Integers for a match.
                if (!active.isEmpty() && !active.contains(idx)) alpha = 0x4c;
                return state.fadeAlpha(alpha, name);
            }
            default: {
                int idx = (Integer) o;
                boolean on = false;
                if (state.animate) {
                    boolean seen;
                    // Same rule as kind 1, but the beat key is "s" + index and the list lookup
                    // uses the Integer.
                    if (state.beats.containsKey("s" + idx)) {
                        Object t = state.beats.get("s" + idx);
                        Intrinsics.checkNotNull(t);
                        seen = state.elapsedSeconds() >= ((Number) t).floatValue();
                    } else {
                        seen = ((List) items).contains(idx);
                    }
                    if (seen) on = true;
                }
                return on;
            }
        }
    }
}
