/*
 * Callback with two uses: kind 0 reads a pasted classroom invitation from an EditText and asks the
 * server to join that room, and kind 1 posts a DeferredAction for a placeholder view to the
 * activity's main handler. The fields first and second are untyped and cast according to kind.
 */
package app.callback;

import android.view.View;
import android.widget.EditText;

import com.thinkelution.mugamstudy.MainActivity;

import java.net.URI;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class InputHandler implements Function0 {
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * Builds kind 1 with the activity as first and the placeholder as second.
     */
    public InputHandler(MainActivity context, View placeholder) {
        kind = 1;
        this.first = context;
        this.second = placeholder;
    }

    /**
     * Arguments arrive as (second, first). Kind 0 expects an EditText and MainActivity, and kind 1
     * a View and MainActivity.
     */
    public InputHandler(Object second, Object first, int kind) {
        this.kind = kind;
        this.second = second;
        this.first = first;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0: {
                EditText input = (EditText) second;
                MainActivity activity = (MainActivity) first;
                try {
                    String raw = kotlin.text.StringsKt.trim((CharSequence) input.getText().toString()).toString();
                    // When the text contains "://", only the part after # is used: a URL ending in
                    // "#abc-1/XYZ" gives "abc-1/XYZ", and one without a fragment gives an empty
                    // string that fails the check below.
                    if (kotlin.text.StringsKt.contains(raw, "://", false)) {
                        String fragment = new URI(raw).getFragment();
                        raw = fragment != null ? fragment : "";
                    }
                    List parts = kotlin.text.StringsKt.split(raw, new String[]{"/"}, false, 0);
                    // The text must have exactly one slash and a room part of letters, digits or
                    // hyphens: "abc-1/XYZ" passes with invite "XYZ", while "a/b/c" and "a b/c"
                    // fail. The invite part is not checked here.
                    boolean valid = parts.size() == 2
                            && Pattern.compile("[a-zA-Z0-9-]+").matcher((CharSequence) parts.get(0)).matches();
                    if (!valid) throw new IllegalArgumentException("Paste your teacher\u2019s invitation.");
                    // roomId is set before the join request is posted with the auth token; the
                    // reply goes to ActionCallback code 7.
                    activity.roomId = (String) parts.get(0);
                    activity.postJson("/api/rooms/" + activity.roomId + "/join",
                            new JSONObject().put("invite", parts.get(1)), activity.authToken,
                            new ActionCallback(activity, 7));
                } catch (Exception e) {
                    // A malformed URI, a failed check or a JSON error becomes a toast with the
                    // exception message, or a generic hint when the message is null.
                    activity.showToast(e.getMessage() == null ? "Check your invitation." : e.getMessage());
                }
                return Unit.INSTANCE;
            }
            default: {
                MainActivity activity = (MainActivity) first;
                View placeholder = (View) second;
                // Returns the Boolean from Handler.post rather than Unit.
                return activity.mainHandler.post(new DeferredAction(0, placeholder));
            }
        }
    }
}
