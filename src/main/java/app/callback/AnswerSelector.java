/*
 * Updates the activity's selectedAnswers when answer index is chosen and then re-renders with the
 * stored payload; in "multi" and "order" modes a tap toggles the index, in any other mode it
 * replaces the whole selection.
 */
package app.callback;

import com.thinkelution.mugamstudy.MainActivity;

import java.util.ArrayList;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class AnswerSelector implements Function0 {
    public final String mode;
    public final MainActivity activity;
    public final int index;
    public final JSONObject payload;
    public AnswerSelector(int index, MainActivity activity, String mode, JSONObject payload) {
        this.mode = mode;
        this.activity = activity;
        this.index = index;
        this.payload = payload;
    }
    @Override public Object invoke() {
        ArrayList selectedAnswers = activity.selectedAnswers;
        if (Intrinsics.areEqual(mode, "multi") || Intrinsics.areEqual(mode, "order")) {
            // remove gets an Integer object, so it removes that value, not the element at that
            // position. An absent index is appended, so [2,0] tapped on 2 gives [0], then a tap on
            // 1 gives [0,1], keeping tap order.
            if (!selectedAnswers.remove(Integer.valueOf(index))) selectedAnswers.add(Integer.valueOf(index));
        } else {
            selectedAnswers.clear();
            selectedAnswers.add(Integer.valueOf(index));
        }
        activity.renderState(payload);
        return Unit.INSTANCE;
    }
}
