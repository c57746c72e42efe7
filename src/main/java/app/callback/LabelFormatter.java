/*
 * Formats a label for an integer index from two JSON arrays; kind 0 looks a string up through
 * indices, and any other kind joins a string with the number at the same position.
 */
package app.callback;

import org.json.JSONArray;
import org.json.JSONException;

import kotlin.jvm.functions.Function1;

public final class LabelFormatter implements Function1 {
    public final int kind;
    public final JSONArray strings;
    public final JSONArray indices;

    public LabelFormatter(JSONArray strings, JSONArray indices, int kind) {
        this.kind = kind;
        this.strings = strings;
        this.indices = indices;
    }

    @Override
    public Object invoke(Object o) {
        try {
            int idx = (Integer) o;
            switch (kind) {
                case 0: {
                    // Indirect lookup: with strings ["a","b","c"] and indices [2,0], index 0 gives
                    // "c".
                    String value = strings.getString(indices.getInt(idx));
                    return value;
                }
                default: {
                    // With the same arrays, index 1 gives "b: 0". An index past the end of either
                    // array raises JSONException, which is rethrown unchecked.
                    return strings.getString(idx) + ": " + indices.getInt(idx);
                }
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
