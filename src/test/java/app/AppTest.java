/*
 * Base class for Robolectric tests that drive MainActivity against a ClassroomServer started once
 * per test class on port 8443. A test calls launch() or startCourse() first, because every other
 * helper reads the activity field that launch sets. The waiting helpers repeatedly idle the main
 * looper until a condition holds or time runs out. The finders walk the content view tree
 * depth-first by type, tag or leading text. After each test, the controller takes the activity
 * through pause, stop and destroy.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.callback.ChromaKeyView;
import app.callback.SurfaceTask;

import com.thinkelution.mugamstudy.MainActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import server.ClassroomServer;

/**
 * Starts the server stand-in on the port of the app's base_url and drives MainActivity. TLS is the
 * JDK's (Conscrypt off), as the stand-in's certificate is trusted through javax.net.ssl.trustStore.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTest {
    protected static ClassroomServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ClassroomServer();
        server.start(8443);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @After
    public void finish() {
        // The controller is null when a test never launched the activity, and then there is
        // nothing to tear down.
        if (controller != null) controller.pause().stop().destroy();
    }

    protected MainActivity launch() {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // before any helper looks for them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Runs the main looper until the condition holds, as OkHttp's threads post their results. */
    protected void waitFor(String what, BooleanSupplier condition) {
        // The deadline is 15 seconds; each round idles the looper and then sleeps 15 ms, which
        // gives background threads time to post before the next check.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // The message carries the whole screen text, to show what was on screen when time ran
            // out.
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what + "; screen: " + screenText());
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void waitForText(String text) {
        waitFor("\"" + text + "\"", () -> screenText().contains(text));
    }

    protected void later(long millis) {
        // idleFor advances the paused looper's clock and runs the delayed messages that fall due
        // within that span, with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected String screenText() {
        StringBuilder text = new StringBuilder();
        // Collects every TextView's text, including Buttons and other subclasses, one per line in
        // depth-first order.
        collect(activity.findViewById(android.R.id.content), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    protected View tagged(String tag) {
        View view = activity.findViewById(android.R.id.content).findViewWithTag(tag);
        if (view == null) throw new AssertionError("No view tagged " + tag + "; screen: " + screenText());
        return view;
    }

    /** Opens a course from the library and picks a tutor by index. */
    protected void startCourse(String subjectTag, String courseId, int tutor) {
        launch();
        // A null subjectTag skips choosing a subject before the course is clicked.
        waitFor("the catalog", () -> activity.catalog != null);
        if (subjectTag != null) click(subjectTag);
        click("course-" + courseId);
        // The tutor tags are looked up only after screen reads "tutors", so the click that follows
        // can find them.
        waitFor("the tutor picker", () -> activity.screen.equals("tutors"));
        click("tutor-" + tutor);
    }

    /** Hands the video view the Surface that its GL thread makes on a device. */
    protected void deliverSurface() {
        ChromaKeyView view = find(activity.findViewById(android.R.id.content), ChromaKeyView.class);
        // A fresh SurfaceTexture takes the place of the GL thread's, SurfaceTask runs directly on
        // this thread, and idling then runs whatever it posted.
        view.surfaceTexture = new SurfaceTexture(false);
        new SurfaceTask(view, 0).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T> T find(View view, Class<T> type) {
        // The view itself is checked before its children, so the first depth-first match is
        // returned, or null if there is none.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected TextView withText(String start) {
        return withText(activity.findViewById(android.R.id.content), start);
    }

    private static TextView withText(View view, String start) {
        // Matches by prefix of the displayed text; the first matching TextView in depth-first
        // order wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start)) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = withText(((ViewGroup) view).getChildAt(i), start);
            if (found != null) return found;
        }
        return null;
    }

    protected void click(String tag) {
        tagged(tag).performClick();
        // Idling after the click runs the work it posted, so the next check sees its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
