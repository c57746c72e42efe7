/*
 * Handles a learner's answer to the current lesson step and the later move to the next step. Which
 * constructor built the handler picks the job: the (activity, index) form grades an answer and the
 * (index, activity) form advances. Both change MainActivity's step state, save progress and show
 * the step again. Grading records the answered step in answerStep. Advancing happens only while
 * answerStep still equals stepIndex and the stored number equals the activity's generation;
 * otherwise it does nothing.
 */
package app.callback;

import com.thinkelution.mugamstudy.MainActivity;

import org.json.JSONObject;

public final class AnswerHandler implements kotlin.jvm.functions.Function0 {
    public final MainActivity activity;
    public final int kind;
    public final int answerIndex;

    public AnswerHandler(MainActivity activity, int answerIndex) {
        this.kind = 0;
        this.activity = activity;
        this.answerIndex = answerIndex;
    }

    /**
     * In this form answerIndex holds a generation number, not an answer.
     */
    public AnswerHandler(int answerIndex, MainActivity activity) {
        this.kind = 1;
        this.answerIndex = answerIndex;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        try {
            switch(this.kind) {
                case 0: {
                    MainActivity activity = this.activity;
                    int answer = this.answerIndex;
                    JSONObject step = activity.getSteps().getJSONObject(activity.stepIndex);
                    activity.answerStep = activity.stepIndex;
                    activity.lastAnswer = answer;
                    int correctIndex = step.getInt("correct");
                    if(answer == correctIndex) {
                        // A correct answer counts toward firstTryCorrect only when no wrong
                        // attempt has been recorded for this step id.
                        if(activity.attemptCounts.optInt(step.getString("id"), 0) == 0) {
                            ++activity.firstTryCorrect;
                        }
                    }
                    else {
                        int attempts = activity.attemptCounts.optInt(step.getString("id"), 0) + 1;
                        activity.attemptCounts.put(step.getString("id"), attempts);
                        JSONObject course = activity.course;
                        // A missing course or retryLimit means a limit of 2. For example, the
                        // second wrong try gives attempts 2, which reaches the limit and marks the
                        // step missed.
                        if(attempts >= (course == null ? 2 : course.optInt("retryLimit", 2))) {
                            int missedCount = activity.missedStepIds.length();
                            boolean alreadyMissed = false;
                            int index = 0;
                            // The full scan keeps each step id in missedStepIds at most once,
                            // however many more wrong tries follow.
                            while(index < missedCount) {
                                if(kotlin.jvm.internal.Intrinsics.areEqual(activity.missedStepIds.optString(index), step.getString("id"))) {
                                    alreadyMissed = true;
                                }

                                ++index;
                            }

                            if(!alreadyMissed) {
                                activity.missedStepIds.put(step.getString("id"));
                            }
                        }
                    }

                    activity.saveProgress();
                    activity.showStep();
                    return kotlin.Unit.INSTANCE;
                }
                default: {
                    int requestId = this.answerIndex;
                    MainActivity activity = this.activity;
                    if(requestId == activity.generation && activity.answerStep == activity.stepIndex) {
                        activity.lastAnswer = null;
                        activity.answerStep = -1;
                        activity.stepIndex = activity.stepIndex + 1;
                        activity.stepMode = "question";
                        activity.saveProgress();
                        activity.showStep();
                    }

                    return kotlin.Unit.INSTANCE;
                }
            }
        }
        catch(Throwable thrown) {
            // JSON lookups throw the checked JSONException; any throwable leaves invoke unchanged.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
