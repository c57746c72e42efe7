/*
 * Runnable with two jobs, chosen by kind and tied to a generation number captured when it was
 * created, so a task that runs late does nothing. Kind 0 replaces any confetti overlay in the
 * activity's content view with a new full-size ConfettiView and registers an OverlayDismisser to
 * remove it. Kind 1 parses a classroom message as JSON. Typed "rtc" messages from the teacher go
 * to the peer session, "companion" messages update the companion status, and messages without a
 * type are applied as classroom state.
 */
package app.callback;

import android.os.Handler;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.thinkelution.mugamstudy.MainActivity;

import org.json.JSONObject;

public final class ClassroomTask implements Runnable {
    // 0: shows the confetti overlay, 1: handles a classroom message
    public final int kind;
    /**
     * For kind 0 this must still equal the activity's generation, and for kind 1 its
     * classroomGeneration, when run() executes.
     */
    public final int index;
    public final MainActivity activity;
    /**
     * Holds a FrameLayout for kind 0 and a String message for kind 1; run() casts it according to
     * kind.
     */
    public final Object payload;

    public ClassroomTask(int index, MainActivity mainActivity, FrameLayout frameLayout) {
        this.kind = 0;
        this.index = index;
        this.activity = mainActivity;
        this.payload = frameLayout;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                FrameLayout frameLayout = (FrameLayout) this.payload;
                MainActivity mainActivity = this.activity;
                int generation = mainActivity.generation;
                // The overlay is skipped if the step changed after posting or if the frame has
                // been detached from the window.
                if (this.index == generation && frameLayout.isAttachedToWindow()) {
                    ViewGroup viewGroup = mainActivity.findViewById(android.R.id.content);
                    if (viewGroup != null) {
                        ConfettiView previous = mainActivity.overlayView;
                        // Removing the previous overlay first keeps at most one confetti view in
                        // the content area, even when triggers repeat.
                        if (previous != null) {
                            viewGroup.removeView(previous);
                        }
                        ConfettiView confettiView = new ConfettiView(mainActivity);
                        // dp(60) of elevation draws the overlay above sibling views that have
                        // lower elevation.
                        confettiView.setElevation(mainActivity.dp(60));
                        // Matching the parent in both directions, the overlay covers the whole
                        // content area.
                        viewGroup.addView(confettiView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        mainActivity.overlayView = confettiView;
                        // The dismisser removes this view only while it is still the activity's
                        // current overlay, so a newer overlay is not removed by an older one
                        // finishing.
                        confettiView.onFinish = new OverlayDismisser(mainActivity, confettiView, viewGroup);
                        // The start time is stamped before invalidate asks for the first draw.
                        confettiView.startTime = SystemClock.uptimeMillis();
                        confettiView.invalidate();
                    }
                }
                return;
            }
            default: {
                String message = (String) this.payload;
                MainActivity mainActivity = this.activity;
                boolean inClassroom = mainActivity.inClassroom;
                ConnectionTask companionTask = mainActivity.companionTask;
                Handler handler = mainActivity.mainHandler;
                // Messages are dropped once the activity has left the classroom, or when a newer
                // classroom session has changed classroomGeneration.
                if (inClassroom && mainActivity.classroomGeneration == this.index) {
                    try {
                        JSONObject update = new JSONObject(message);
                        if (update.has("type")) {
                            String type = update.optString("type");
                            // optString returns an empty string for a missing key, so a type that
                            // is neither "rtc" nor "companion" falls through both branches and
                            // does nothing.
                            if (kotlin.jvm.internal.Intrinsics.areEqual(type, "rtc")) {
                                // Signals not from "teacher", or arriving with no live client, are
                                // dropped. A missing "data" object makes getJSONObject throw,
                                // which ends in the toast below.
                                if (kotlin.jvm.internal.Intrinsics.areEqual(update.optString("from"), "teacher")) {
                                    PeerSession peerSession = mainActivity.liveClient;
                                    if (peerSession != null) {
                                        JSONObject data = update.getJSONObject("data");
                                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(data, "getJSONObject(...)");
                                        peerSession.handleSignal(data);
                                    }
                                }
                            } else if (kotlin.jvm.internal.Intrinsics.areEqual(type, "companion")) {
                                // optBoolean gives false when "online" is absent, so such a
                                // message counts as offline.
                                mainActivity.companionOnline = update.optBoolean("online");
                                mainActivity.updateCompanionStatus();
                                if (!mainActivity.companionOnline) {
                                    handler.removeCallbacks(companionTask);
                                    // removeCallbacks before postDelayed keeps one pending copy.
                                    // Example: two offline messages 100 ms apart lead to a single
                                    // run, 500 ms after the second.
                                    handler.postDelayed(companionTask, 500L);
                                }
                            }
                        } else {
                            // A message without "type" is treated as a full classroom state; the
                            // updated flag is set before the state is applied.
                            mainActivity.classroomUpdated = true;
                            mainActivity.applyClassroomState(update);
                        }
                    } catch (Exception e) {
                        // Any parse or apply failure is turned into a toast rather than escaping
                        // the main-thread callback.
                        mainActivity.showToast("Could not read classroom update.");
                    }
                }
                return;
            }
        }
    }

    /**
     * The kind 1 constructor; the kind 0 constructor above takes a FrameLayout instead.
     */
    public ClassroomTask(int index, MainActivity mainActivity, String message) {
        this.kind = 1;
        this.activity = mainActivity;
        this.index = index;
        this.payload = message;
    }
}
