/*
 * Dispatches on the kind chosen at construction; one Function1 class serves as many different
 * callbacks. invoke casts its argument to the type that kind expects and acts on the shared
 * MainActivity. Depending on kind, it redraws the library or a retry screen, builds the class
 * dashboard, refreshes the companion QR code, or relays a WebRTC signal over the socket. Other
 * kinds post title updates, clear sign-in, start a session, apply classroom state or store caption
 * cues. Kind 10 alone returns a Boolean telling whether saved progress is partway; every other
 * kind returns Unit.
 */
package app.callback;

import android.os.Handler;
import android.widget.EditText;
import android.widget.ImageView;

import com.thinkelution.mugamstudy.MainActivity;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActionCallback implements kotlin.jvm.functions.Function1 {

    public final MainActivity activity;
    /**
     * Selects the branch of invoke; any value without its own case, such as the 11 PollTask uses,
     * takes the default branch.
     */
    public final int kind;

    public ActionCallback(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke(Object obj) {
        MainActivity mainActivity = this.activity;
        try {
        // getJSONArray, getBoolean, getString and put throw the checked JSONException, which
        // Function1.invoke cannot declare, so the whole switch is wrapped and the exception is
        // rethrown unchecked.
        switch (this.kind) {
            case 0:
                JSONObject jSONObject = (JSONObject) obj;
                // The result is ignored unless the activity is still in the menu on the library
                // screen, so a response that arrives after the user has moved elsewhere redraws
                // nothing.
                if (mainActivity.inMenu && Objects.equals(mainActivity.screen, "library")) {
                    // A null result is treated as a failed load: the screen is rebuilt with an
                    // error message and a Retry button bound to ActionTask kind 24.
                    if (jSONObject == null) {
                        mainActivity.buildScaffold();
                        mainActivity.addText("Could not load courses. Check your connection.", 24, false);
                        MainActivity.addButton(mainActivity, "Retry", "retry", false, false, new ActionTask(mainActivity, 24), 60);
                    } else {
                        mainActivity.catalog = jSONObject;
                        mainActivity.showLibrary();
                    }
                }
                break;
            case 1:
                JSONObject jSONObject2 = (JSONObject) obj;
                mainActivity.buildScaffold();
                mainActivity.addText("Hello, " + mainActivity.userName, 30, true);
                mainActivity.addText("My classes", 24, true);
                // Throws if "classes" is missing, and the error leaves invoke through sneakyThrow.
                JSONArray jSONArray = jSONObject2.getJSONArray("classes");
                int length = jSONArray.length();
                int i3 = 0;
                // Only classes that have not ended and where the user's role is student get a
                // button. Each tag uses the index in the full array, so tags can skip numbers: if
                // entries 0 and 2 qualify, the tags are class-0 and class-2.
                for (int i4 = 0; i4 < length; i4++) {
                    JSONObject jSONObject3 = jSONArray.getJSONObject(i4);
                    if (!jSONObject3.getBoolean("ended") && Objects.equals(jSONObject3.getString("role"), "student")) {
                        i3++;
                        MainActivity.addButton(mainActivity, jSONObject3.getString("title") + " →", "class-" + i4, false, false, new StateRestoreTask(mainActivity, jSONObject3, 0), 60);
                    }
                }
                // i3 counts the buttons added above; the hint appears only when none were.
                if (i3 == 0) {
                    mainActivity.addText("No active classes yet. Join using your teacher\u2019s invitation below or in the web portal.", 18, false);
                }
                EditText editTextAddTextField = MainActivity.addTextField(mainActivity, "Teacher\u2019s invitation link or room/invitation");
                // The InputHandler is given the text field so it can read whatever the user typed
                // when the button is clicked.
                MainActivity.addButton(mainActivity, "Join another class", "join", false, false, new InputHandler(editTextAddTextField, mainActivity, 0), 60);
                MainActivity.addButton(mainActivity, "Refresh my classes", "refresh", false, false, new ActionTask(mainActivity, 7), 60);
                MainActivity.addButton(mainActivity, "Browse self-paced courses", "courses", false, false, new ActionTask(mainActivity, 8), 60);
                MainActivity.addButton(mainActivity, "Sign out", "logout", false, false, new ActionTask(mainActivity, 9), 60);
                mainActivity.addText("Slides, quizzes and scribbles render natively; your teacher\u2019s camera streams peer to peer. In class, scan the QR code to add your phone as your camera.", 14, false);
                break;
            case 2:
                JSONObject jSONObject4 = (JSONObject) obj;
                // optString yields an empty string for a missing key, so a response without a url
                // skips the whole QR refresh.
                String strOptString = jSONObject4.optString("url");
                Objects.requireNonNull(strOptString);
                if (strOptString.length() != 0) {
                    ImageView imageView = mainActivity.qrImage;
                    ConnectionTask companionTask = mainActivity.companionTask;
                    Handler handler = mainActivity.mainHandler;
                    try {
                        if (imageView != null) {
                            imageView.setImageBitmap(MainActivity.createQrCode(mainActivity.dp(104), strOptString));
                        }
                    } catch (Exception unused) {
                        // This break leaves the switch, so a failed QR render also skips the panel
                        // update and the rescheduling below.
                        break;
                    }
                    mainActivity.updateQrPanel();
                    // Removing before posting keeps at most one companionTask pending, due 540000
                    // ms (9 minutes) from now.
                    handler.removeCallbacks(companionTask);
                    handler.postDelayed(companionTask, 540000L);
                }
                break;
            case 3:
                JSONObject jSONObject5 = (JSONObject) obj;
                okhttp3.WebSocket socket = mainActivity.socket;
                if (socket != null) {
                    // The signal is wrapped as {"type":"rtc","to":"teacher","data":signal}; with
                    // no socket it is dropped without error.
                    String string = new JSONObject().put("type", "rtc").put("to", "teacher").put("data", jSONObject5).toString();
                    socket.send(string);
                }
                break;
            case 4:
                String str = (String) obj;
                // Posted to the main handler so the update runs on the main looper whatever thread
                // invoked this callback.
                mainActivity.mainHandler.post(new TitleUpdater(0, mainActivity, str));
                break;
            case 5:
                // Credentials are cleared to empty strings, which ItemClickListener checks by
                // length to decide between dashboard and sign-in.
                mainActivity.authToken = "";
                mainActivity.userName = "";
                mainActivity.showSignIn();
                break;
            case 6:
                // Kinds 6 and 7 behave identically.
                JSONObject jSONObject7 = (JSONObject) obj;
                mainActivity.startSession(jSONObject7);
                break;
            case 7:
                JSONObject jSONObject8 = (JSONObject) obj;
                mainActivity.startSession(jSONObject8);
                break;
            case 8:
                JSONObject jSONObject9 = (JSONObject) obj;
                mainActivity.applyClassroomState(jSONObject9);
                break;
            case 9:
                mainActivity.captionsRequested = false;
                // A null argument leaves captionCues null, which makes CaptionSync fall back to
                // estimating captions from playback position.
                mainActivity.captionCues = (JSONObject) obj;
                break;
            case 10:
                String str2 = (String) obj;
                Objects.requireNonNull(str2);
                // Partway means a positive saved step below the saved total, where a total of 0
                // counts as unknown. For example, step 0 gives false; step 3 of 10 gives true;
                // step 10 of 10 gives false; step 5 with total 0 gives true.
                if (mainActivity.getSavedStep(str2) <= 0 || (mainActivity.getSavedTotal(str2) != 0 && mainActivity.getSavedStep(str2) >= mainActivity.getSavedTotal(str2))) {
                    return Boolean.FALSE;
                }
                return Boolean.TRUE;
            default:
                // Reached by kind 11, the stats sink PollTask creates, and by any other unlisted
                // kind.
                String str3 = (String) obj;
                mainActivity.mainHandler.post(new TitleUpdater(1, mainActivity, str3));
                break;
        }
        } catch (org.json.JSONException e) {
            throw sneakyThrow(e);
        }
        return kotlin.Unit.INSTANCE;
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
