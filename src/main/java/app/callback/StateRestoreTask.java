/*
 * Restores activity state from a JSON payload. Action 0 takes a room id from the payload and posts
 * a resume request. Any other action treats the payload as the chosen tutor, saves its id, loads
 * that tutor's saved step, mode, attempt counts, missed-step list and first-try count from the
 * activity's private preferences, and then shows the step. Every preference key is built by
 * prefKey.
 */
package app.callback;

import android.content.Context;
import android.content.SharedPreferences;

import com.thinkelution.mugamstudy.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class StateRestoreTask implements Function0 {
    public final int action;
    public final MainActivity activity;
    public final JSONObject payload;
    public StateRestoreTask(MainActivity activity, JSONObject payload, int action) {
        this.action = action;
        this.activity = activity;
        this.payload = payload;
    }
    @Override public Object invoke() {
        try {
            switch (action) {
                case 0: {
                    String parsedId = payload.getString("id");
                    activity.roomId = parsedId;
                    // The resume body is empty; the reply goes to ActionCallback code 6.
                    activity.postJson("/api/rooms/" + activity.roomId + "/resume", new JSONObject(), activity.authToken, new ActionCallback(activity, 6));
                    break;
                }
                default: {
                    JSONObject tutor = payload;
                    Intrinsics.checkNotNull(tutor);
                    activity.guide = tutor;
                    activity.lastAnswer = null;
                    activity.answerStep = -1;
                    // If the tutor has no "id", getString throws before the edit is applied, after
                    // guide and the answer fields have already been changed.
                    activity.getPreferences(Context.MODE_PRIVATE).edit().putString(activity.prefKey("tutor"), tutor.getString("id")).apply();
                    SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
                    // The saved step is clamped to 0..steps.length(), so with 10 steps a saved 12
                    // becomes 10 and -3 becomes 0; the upper bound is the step count itself, not
                    // the last index.
                    activity.stepIndex = kotlin.ranges.RangesKt.coerceIn(prefs.getInt(activity.prefKey("step"), 0), 0, activity.getSteps().length());
                    String modeStr = prefs.getString(activity.prefKey("mode"), "question");
                    activity.stepMode = modeStr != null ? modeStr : "question";
                    JSONObject parsedAttempts;
                    // A missing or malformed stored value falls back to an empty object; the
                    // missed-step list below falls back to an empty array in the same way.
                    try {
                        String key = activity.prefKey("attempts");
                        String json = prefs.getString(key, "{}");
                        parsedAttempts = new JSONObject(json != null ? json : "{}");
                    } catch (Exception ignored) {
                        parsedAttempts = new JSONObject();
                    }
                    activity.attemptCounts = parsedAttempts;
                    JSONArray parsedMissed;
                    try {
                        String key = activity.prefKey("review");
                        String json = prefs.getString(key, "[]");
                        parsedMissed = new JSONArray(json != null ? json : "[]");
                    } catch (Exception ignored) {
                        parsedMissed = new JSONArray();
                    }
                    activity.missedStepIds = parsedMissed;
                    // All restored fields are set before showStep, so it renders with them.
                    activity.firstTryCorrect = prefs.getInt(activity.prefKey("firstTry"), 0);
                    activity.showStep();
                    break;
                }
            }
        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown unchanged to let invoke leave it
            // undeclared.
            throw sneakyThrow(e);
        }
        return Unit.INSTANCE;
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
