/*
 * Runs one of a fixed set of step, classroom and navigation actions on the MainActivity, chosen by
 * the action code given at construction, and returns Unit so it can serve as a Kotlin no-argument
 * callback. Step actions change stepIndex, stepMode, lastAnswer and answerStep first and then call
 * saveProgress and showStep, so both see the new step state. Classroom actions build a small JSON
 * object and send it through postRoomAction. The logout action goes through postJson with an
 * ActionCallback. The remaining codes open the dashboard, library or tutor picker, sometimes after
 * resetProgress.
 */
package app.callback;

import com.thinkelution.mugamstudy.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ActionTask implements Function0 {
    /**
     * Selects the branch in invoke; codes 0 to 23 have their own branches and any other value
     * opens the library.
     */
    public final int action;
    public final MainActivity activity;
    public ActionTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }
    @Override public Object invoke() {
        try {
            switch (action) {
                case 0: {
                    // Moves to the next step in question mode but leaves lastAnswer and answerStep
                    // as they are; code 17 does the same and also clears them.
                    activity.stepIndex++;
                    activity.stepMode = "question";
                    activity.saveProgress();
                    activity.showStep();
                    break;
                }
                case 1: {
                    // Stays on the current step and restarts it in question mode, with the
                    // previous answer cleared and answerStep reset to -1.
                    activity.stepMode = "question";
                    activity.lastAnswer = null;
                    activity.answerStep = -1;
                    activity.saveProgress();
                    activity.showStep();
                    break;
                }
                case 2: {
                    // Codes 2 and 7 both open the dashboard.
                    activity.showDashboard();
                    break;
                }
                case 3: {
                    // Sends the run id with a copy of selectedAnswers as a JSON array, so
                    // selections 0 and 2 give answer [0,2].
                    JSONObject payload = new JSONObject().put("run", activity.runId).put("answer", new JSONArray(activity.selectedAnswers));
                    activity.postRoomAction("responses", payload);
                    break;
                }
                case 4: {
                    // Help, repeat and ready signals go out only while connected; otherwise the
                    // action does nothing. Returning here gives the same Unit result as the break
                    // in the other cases.
                    if (activity.connected) {
                        JSONObject payload = new JSONObject().put("type", "help");
                        activity.postRoomAction("signals", payload);
                    }
                    return Unit.INSTANCE;
                }
                case 5: {
                    if (activity.connected) {
                        JSONObject payload = new JSONObject().put("type", "repeat");
                        activity.postRoomAction("signals", payload);
                    }
                    return Unit.INSTANCE;
                }
                case 6: {
                    if (activity.connected) {
                        JSONObject payload = new JSONObject().put("type", "ready");
                        activity.postRoomAction("signals", payload);
                    }
                    return Unit.INSTANCE;
                }
                case 7: {
                    activity.showDashboard();
                    break;
                }
                case 8: {
                    activity.showLibrary();
                    break;
                }
                case 9: {
                    // Logs out by posting an empty JSON body with the current auth token; the
                    // reply is handled by ActionCallback code 5.
                    activity.postJson("/api/auth/logout", new JSONObject(), activity.authToken, new ActionCallback(activity, 5));
                    break;
                }
                case 10: {
                    activity.showStep();
                    break;
                }
                case 11: {
                    activity.showLibrary();
                    break;
                }
                case 12: {
                    activity.showTutorPicker();
                    break;
                }
                case 13: {
                    // Progress is reset before the tutor picker opens; code 22 does the same.
                    activity.resetProgress();
                    activity.showTutorPicker();
                    break;
                }
                case 14: {
                    activity.showLibrary();
                    break;
                }
                case 15: {
                    activity.showLibrary();
                    break;
                }
                case 16: {
                    activity.showLibrary();
                    break;
                }
                case 17: {
                    activity.lastAnswer = null;
                    activity.answerStep = -1;
                    activity.stepIndex++;
                    activity.stepMode = "question";
                    activity.saveProgress();
                    activity.showStep();
                    break;
                }
                case 18: {
                    // Codes 18 and 19 reopen the same step in solution or remediate mode, with the
                    // answer cleared and answerStep set to -1.
                    activity.stepMode = "solution";
                    activity.lastAnswer = null;
                    activity.answerStep = -1;
                    activity.saveProgress();
                    activity.showStep();
                    break;
                }
                case 19: {
                    activity.stepMode = "remediate";
                    activity.lastAnswer = null;
                    activity.answerStep = -1;
                    activity.saveProgress();
                    activity.showStep();
                    break;
                }
                case 20: {
                    activity.showLibrary();
                    break;
                }
                case 21: {
                    activity.showTutorPicker();
                    break;
                }
                case 22: {
                    activity.resetProgress();
                    activity.showTutorPicker();
                    break;
                }
                case 23: {
                    activity.showLibrary();
                    break;
                }
                default: {
                    activity.showLibrary();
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
