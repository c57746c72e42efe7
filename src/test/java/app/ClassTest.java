/*
 * Drives the student app through sign-in, the dashboard and a live class against the classroom
 * server, while a second socket logged in as a teacher stands in for the other side of the room.
 * The post helper calls the server's JSON endpoints directly, connectTeacher opens the teacher
 * socket and collects every message into teacherInbox, and teacherGot searches that inbox. Tests
 * that need a class first call enterClass, which runs the catalog, sign-in and dashboard steps in
 * order. They then call connectTeacher before sending state or rtc messages.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.callback.ActionCallback;
import app.callback.ConnectionStatsCallback;
import app.callback.DrawingView;
import app.callback.StrokeView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

/** Sign-in, the dashboard and the live class, with a teacher on the server's socket. */
public class ClassTest extends AppTest {
    /**
     * One client serves both the plain HTTP calls and the teacher's socket.
     */
    private final OkHttpClient http = new OkHttpClient();
    /**
     * Synchronized because the socket listener adds messages on OkHttp's thread while tests read
     * them; iteration still needs the explicit lock taken in teacherGot and the offer test.
     */
    private final List<JSONObject> teacherInbox = Collections.synchronizedList(new ArrayList<>());
    private WebSocket teacher;

    /**
     * Returns the response body whatever the status code, so callers parse error bodies the same
     * way as successes.
     */
    private String post(String path, String token, JSONObject body) throws Exception {
        Request.Builder request = new Request.Builder().url(server.url() + path)
                .post(RequestBody.create(body.toString(), MediaType.get("application/json")));
        // A null token sends no Authorization header, which the login call needs.
        if (token != null) request.header("Authorization", "Bearer " + token);
        // Try-with-resources closes the response so its connection goes back to the pool.
        try (okhttp3.Response response = http.newCall(request.build()).execute()) {
            return response.body().string();
        }
    }

    private void connectTeacher() throws Exception {
        // Logs in as the teacher account and takes the token from the JSON reply; the socket is
        // opened with this token.
        String token = new JSONObject(post("/api/auth/login", null, new JSONObject().put("email", "ada@school.test").put("password", "birch-2"))).getString("token");
        teacher = http.newWebSocket(new Request.Builder().url(server.url() + "/api/rooms/room-1/socket").header("Authorization", "Bearer " + token).build(),
                new WebSocketListener() {
                    // A message that isn't JSON throws an AssertionError on the socket thread.
                    @Override public void onMessage(WebSocket webSocket, String text) {
                        try {
                            teacherInbox.add(new JSONObject(text));
                        } catch (Exception e) {
                            throw new AssertionError(e);
                        }
                    }
                });
        // The socket counts as connected once the server has pushed at least one message to it.
        int before = teacherInbox.size();
        waitFor("the teacher's socket", () -> teacherInbox.size() > before);
    }

    private void teacherSends(JSONObject message) {
        teacher.send(message.toString());
    }

    /**
     * Matches a message by type, then by a text search of its serialized JSON for the opening of
     * "key":"value. This is a prefix match, so value "ready" would also match "ready-2".
     */
    private boolean teacherGot(String type, String key, String value) {
        synchronized (teacherInbox) {
            for (JSONObject message : teacherInbox) {
                if (type.equals(message.optString("type")) && message.toString().contains("\"" + key + "\":\"" + value)) return true;
            }
        }
        return false;
    }

    /**
     * Only direct children of the column are collected, in layout order; signIn relies on that
     * order being address, email, password.
     */
    private List<EditText> fields() {
        List<EditText> fields = new ArrayList<>();
        ViewGroup column = activity.column;
        for (int i = 0; i < column.getChildCount(); i++) {
            if (column.getChildAt(i) instanceof EditText) fields.add((EditText) column.getChildAt(i));
        }
        return fields;
    }

    private void signIn(String address, String email, String password) {
        List<EditText> fields = fields();
        fields.get(0).setText(address);
        fields.get(1).setText(email);
        fields.get(2).setText(password);
        click("signin");
    }

    /**
     * Subject tile 3 leads to the sign-in screen rather than a course list, as the assertion
     * checks.
     */
    private void toSignIn() {
        launch();
        waitFor("the catalog", () -> activity.catalog != null);
        click("subject-3");
        assertEquals("signin", activity.screen);
    }

    private void waitForToast(String text) {
        waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Waits on activity.connected, so callers start with the class socket open.
     */
    private void enterClass() {
        toSignIn();
        signIn(server.url(), "sam@school.test", "maple-7");
        waitForText("Hello, Sam");
        click("class-0");
        waitFor("the class socket", () -> activity.connected);
    }

    /**
     * Builds the state message a teacher sends. It carries a slide, a single scribble stroke from
     * corner to corner and a three-option activity whose run number tells one question from the
     * next. The prompt text "Pick " + mode is what tests wait for on screen.
     */
    private JSONObject quiz(int run, String mode) throws Exception {
        return new JSONObject().put("type", "state").put("state", new JSONObject()
                .put("slide", new JSONObject().put("title", "Quarters").put("text", "Four equal parts."))
                .put("scribble", new JSONObject().put("strokes", new JSONArray("[{\"points\": [[0.1, 0.1], [0.9, 0.9]], \"color\": \"#1971c2\", \"width\": 6}]")))
                .put("activity", new JSONObject().put("run", run).put("mode", mode).put("prompt", "Pick " + mode)
                        .put("options", new JSONArray("[\"A\", \"B\", \"C\"]")).put("locked", false)));
    }

    @Test
    public void signInChecksTheAddressPasswordAndRole() {
        // Each failure has its own toast, checked in turn: a bad address, a wrong password, a
        // teacher account, and an unreachable server.
        toSignIn();
        signIn("http://localhost:8443", "sam@school.test", "maple-7");
        waitForToast("The classroom server address is invalid.");
        signIn(server.url(), "sam@school.test", "wrong");
        waitForToast("Wrong email or password.");
        signIn(server.url(), "ada@school.test", "birch-2");
        waitForToast("Please sign in with a student account.");
        // A teacher account is refused after it authenticates, and no token is kept.
        assertEquals("", activity.authToken);
        signIn("https://localhost:9", "sam@school.test", "maple-7");
        waitForToast("Connection failed. Please retry.");
        // After a failed connection the in-flight flag is cleared, which lets the last, valid
        // sign-in go through.
        assertFalse(activity.requestInFlight);
        signIn(server.url(), "sam@school.test", "maple-7");
        waitForText("Hello, Sam");
        assertFalse(activity.authToken.isEmpty());
    }

    @Test
    public void theDashboardListsOngoingClassesJoinsAndSignsOut() {
        toSignIn();
        signIn(server.url(), "sam@school.test", "maple-7");
        waitForText("Hello, Sam");
        // Only the ongoing class is listed; the two other titles must not appear.
        assertTrue(screenText().contains("Fractions with Ms Ada \u2192"));
        assertFalse(screenText().contains("Last term"));
        assertFalse(screenText().contains("Reading buddies"));
        fields().get(0).setText("nonsense");
        click("join");
        // Checked at once without waitFor, so the malformed invitation is rejected before any
        // request is sent.
        assertEquals("Paste your teacher\u2019s invitation.", ShadowToast.getTextOfLatestToast());
        fields().get(0).setText("room-1/wrong");
        click("join");
        // A well-formed room/code pair with the wrong code is only refused after the server
        // replies.
        waitForToast("That invitation is not valid.");
        // A full link whose fragment holds room-1/pizza-42 is accepted, so the invitation is read
        // from the part after '#'.
        fields().get(0).setText("https://school.test/join#room-1/pizza-42");
        click("join");
        waitFor("the class", () -> "class".equals(activity.screen));
        click("leave");
        waitForText("Sign out");
        click("logout");
        waitFor("sign-in", () -> "signin".equals(activity.screen));
        assertEquals("", activity.authToken);
    }

    @Test
    public void theClassShowsWhatTheTeacherSetsAndReconnects() throws Exception {
        enterClass();
        // Before the teacher sends anything, the screen shows the room's stored state: a slide
        // titled Halves with one stroke.
        assertTrue(screenText().contains("Halves"));
        assertEquals(1, find(activity.column, StrokeView.class).getStrokes().length());
        connectTeacher();
        teacherSends(quiz(1, "single"));
        waitForText("Pick single");
        assertNotNull(find(activity.column, DrawingView.class));
        // Signals go out only while connected.
        server.dropSockets("room-1");
        // The student's socket is dropped on the server side, and the app must notice that it is
        // disconnected.
        waitFor("the drop", () -> !activity.connected);
        connectTeacher();
        // Help is clicked while disconnected; the assertion below shows it is not queued and sent
        // after the reconnect.
        click("help");
        // Gives the app time to reconnect before the wait below starts.
        later(2100);
        waitFor("the reconnect", () -> activity.connected);
        assertFalse(teacherGot("signal", "signal", "help"));
        click("ready");
        waitFor("the signal", () -> teacherGot("signal", "signal", "ready"));
        // Signing out elsewhere revokes the token: the session expires.
        post("/api/auth/logout", activity.authToken, new JSONObject());
        waitForToast("Session expired. Leave and rejoin the class.");
        // The app leaves the classroom when its token is rejected.
        assertFalse(activity.inClassroom);
    }

    /** Waits for the submit's own answer too, so it can't land after the teacher's next question. */
    private void submit() {
        click("submit");
        waitFor("the submit's response", () -> !activity.requestInFlight);
    }

    @Test
    public void quizAnswersAreSubmittedAndTallied() throws Exception {
        enterClass();
        connectTeacher();
        teacherSends(quiz(1, "single"));
        waitForText("Pick single");
        // In single mode the second click replaces the first, so only B is counted.
        click("option-0");
        click("option-1");
        submit();
        waitForText("B: 1");
        teacherSends(quiz(2, "multi"));
        waitForText("Pick multi");
        click("option-0");
        click("option-2");
        submit();
        waitForText("C: 1");
        // Multi mode keeps both picks, so A and C each get one vote and B none.
        assertTrue(screenText().contains("A: 1\nB: 0\n"));
        teacherSends(quiz(3, "order"));
        waitForText("Pick order");
        click("option-2");
        click("option-0");
        click("option-1");
        // Order mode records the clicks in sequence: C, then A, then B.
        assertTrue(screenText().contains("Your order: C \u2192 A \u2192 B"));
        submit();
        waitForText("C: 3");
        // The tallies score the order by position among three options: C first gets 3, A second
        // gets 2, and B last gets 1.
        assertTrue(screenText().contains("A: 2\nB: 1\n"));
    }

    @Test
    public void theTeachersOfferIsAnsweredAndTheBadgeFollows() throws Exception {
        enterClass();
        connectTeacher();
        // A send-only video offer; the ice-ufrag value lets the check below tell the teacher's own
        // credentials from the student's answer.
        String offer = "v=0\r\no=- 7 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:0\r\na=ice-ufrag:teach\r\na=setup:actpass\r\na=sendonly\r\n";
        teacherSends(new JSONObject().put("type", "rtc").put("to", "student").put("data", new JSONObject().put("kind", "offer").put("sdp", offer)));
        teacherSends(new JSONObject().put("type", "rtc").put("to", "student").put("data", new JSONObject().put("kind", "candidate")
                .put("candidate", new JSONObject().put("candidate", "candidate:2 1 udp 1 127.0.0.1 5000 typ host").put("sdpMid", "0").put("sdpMLineIndex", 0))));
        // The answer and at least one of the student's own candidates must both reach the teacher.
        waitFor("the answer", () -> teacherGot("rtc", "kind", "answer"));
        waitFor("the student's candidate", () -> teacherGot("rtc", "kind", "candidate"));
        synchronized (teacherInbox) {
            for (JSONObject message : teacherInbox) {
                String sdp = message.optJSONObject("data") == null ? "" : message.optJSONObject("data").optString("sdp");
                // Any message carrying an SDP must be a receive-only answer that takes the active
                // DTLS role and doesn't echo the teacher's ufrag.
                if (!sdp.isEmpty()) assertTrue(sdp, sdp.contains("a=recvonly") && sdp.contains("a=setup:active") && !sdp.contains("teach"));
            }
        }
        waitFor("the connection", () -> activity.connectionState.equals("connected"));
        assertEquals(PeerConnection.PeerConnectionState.CONNECTED, activity.liveClient.peerConnection.connectionState());
        assertNotNull(activity.liveClient.videoTrack);
        later(2000);
        // The quality badge is only set after a stats report, which the later(2000) above allows
        // time for.
        waitFor("the quality", () -> activity.connectionQuality.equals("fair"));
        assertTrue(screenText().contains("Teacher camera: connected \u00b7 fair"));
        // A bye message tears the call down: the state goes back to idle and the peer connection
        // is cleared.
        teacherSends(new JSONObject().put("type", "rtc").put("to", "student").put("data", new JSONObject().put("kind", "bye")));
        waitFor("the reset", () -> activity.connectionState.equals("idle"));
        assertEquals(null, activity.liveClient.peerConnection);
    }

    @Test
    public void theQualityRuleWeighsRoundTripAndLossSinceTheLastReport() {
        enterClass();
        // Reports are fed by hand here instead of coming from a live peer connection; later(1)
        // lets the posted result reach the activity before each check.
        ConnectionStatsCallback stats = new ConnectionStatsCallback(activity.liveClient, new ActionCallback(activity, 11), 0);
        stats.onStatsDelivered(report(0.05, 0, 1000));
        later(1);
        assertEquals("good", activity.connectionQuality);
        // 30 lost of the next 1000: loss 0.029 is fair even with a short round trip.
        stats.onStatsDelivered(report(0.05, 30, 1970));
        later(1);
        assertEquals("fair", activity.connectionQuality);
        // This report has no new losses, so the poor rating comes from the 0.5 s round trip alone.
        stats.onStatsDelivered(report(0.5, 30, 2970));
        later(1);
        assertEquals("poor", activity.connectionQuality);
    }

    /**
     * Builds a report in the shape the stats callback reads: a nominated candidate pair with its
     * round-trip time in seconds, and inbound RTP counters that only ever grow.
     */
    private static RTCStatsReport report(double rtt, long lost, long received) {
        return new RTCStatsReport(Map.of(
                "CP", new RTCStats("candidate-pair", "CP", Map.of("nominated", true, "currentRoundTripTime", rtt)),
                "IT", new RTCStats("inbound-rtp", "IT", Map.of("packetsLost", lost, "packetsReceived", received))));
    }

    @Test
    public void thePhoneJoinsThroughTheQrCode() throws Exception {
        enterClass();
        // The QR code is drawn once the companion link is available.
        waitFor("the QR code", () -> activity.qrImage.getDrawable() != null);
        String link = decode(((BitmapDrawable) activity.qrImage.getDrawable()).getBitmap());
        assertTrue(link, link.startsWith(server.url() + "/companion/"));
        // Fetching the link stands in for a phone opening it; the app then shows the phone as
        // online and hides the QR code.
        http.newCall(new Request.Builder().url(link).build()).execute().close();
        waitForText("Phone camera: online");
        assertEquals(View.GONE, activity.qrImage.getVisibility());
        // The "?left" query marks the phone as gone, after which a fresh link must replace the old
        // one.
        http.newCall(new Request.Builder().url(link + "?left").build()).execute().close();
        waitForText("Phone camera: offline");
        later(500);
        waitFor("a new link", () -> {
            try {
                // Decoding can fail while the image is being replaced, which counts as not yet
                // changed.
                return !decode(((BitmapDrawable) activity.qrImage.getDrawable()).getBitmap()).equals(link);
            } catch (Exception e) {
                return false;
            }
        });
        assertNotEquals(View.GONE, activity.qrImage.getVisibility());
    }

    /**
     * Copies the bitmap's ARGB pixels into a luminance source and decodes it with ZXing; it throws
     * if no QR code is found.
     */
    private static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
