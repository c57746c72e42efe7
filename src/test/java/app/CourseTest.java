/*
 * Opens courses from the catalog and runs through their tutor steps: tutor picker, narration or
 * clip playback with captions, answers with retries and solutions, feedback, saved progress and
 * the end-of-lesson summary. Clip playback is faked through Robolectric's ShadowMediaPlayer.
 * publish registers a clip's URL with a duration, and a clip that was never registered acts as
 * unpublished, so the app falls back to text narration or a timed advance. Most tests start
 * through startCourse and then deliverSurface before playback can begin.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.callback.CaptionSync;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Opening a course, the tutor's steps, answers, feedback, progress and the lesson end. */
public class CourseTest extends AppTest {
    /**
     * The URL must match exactly the one the app builds from the server address and the clip path,
     * or the shadow player treats the clip as missing.
     */
    private static void publish(String clip, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url() + "/clips/" + clip), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    @Test
    public void opensACourseOnItsTutorPickerWithPosters() {
        launch();
        waitFor("the catalog", () -> activity.catalog != null);
        click("course-pizza-fractions");
        waitForText("Learn with Anna");
        // The course's step count is stored in preferences when it opens; pizza-fractions has 3
        // steps.
        assertEquals(3, activity.getPreferences(0).getInt("pizza-fractions.total", 0));
        waitFor("the posters", () -> activity.bitmapCache.get(server.url() + "/tutors/ben.png") != null);
        // The poster's green backdrop is keyed out.
        assertEquals(0, android.graphics.Color.alpha(activity.bitmapCache.get(server.url() + "/tutors/ben.png").getPixel(0, 0)));
        waitFor("the caption cues", () -> activity.captionCues != null);
    }

    @Test
    public void anUnknownCourseIsUnavailable() throws Exception {
        launch();
        waitFor("the catalog", () -> activity.catalog != null);
        // Opens the item directly, since no catalog tile points to a course that doesn't exist.
        activity.openItem("no-such-course", new JSONObject().put("title", "Missing"));
        waitForText("The lesson is unavailable right now.");
        click("courses");
        assertEquals("library", activity.screen);
    }

    @Test
    public void anUnpublishedClipShowsTheFullNarration() {
        // Tutor index 1 gives Ben, as the guide check shows; no clip for Ben is published, so the
        // full text is shown.
        startCourse(null, "pizza-fractions", 1);
        assertEquals("Ben", activity.guide.optString("name"));
        deliverSurface();
        waitForText("FULL NARRATION");
        assertTrue(screenText().contains("We cut the pizza into two equal parts. Each part is one half."));
    }

    @Test
    public void aPublishedClipPlaysWithCaptionsAndBeats() {
        publish("anna/pizza-1.mp4", 4000);
        startCourse(null, "pizza-fractions", 0);
        deliverSurface();
        waitFor("the clip", () -> activity.mediaPlaying);
        assertTrue(activity.mediaPlayer.isPlaying());
        // Timed by Anna's caption cues: "cut" is shown by the cue at 900 ms.
        assertEquals(0.9f, (Float) activity.scriptPlayer.beats.get("cut"), 0.001f);
        assertTrue(screenText().contains("Listen closely"));
        later(1000);
        // One second into the clip, the cue at 900 ms is showing its words.
        assertTrue(screenText(), screenText().contains("We cut the pizza\n"));
    }

    @Test
    public void aNarrationWithoutWordsKeepsThePlaceholder() throws Exception {
        publish("anna/pizza-1.mp4", 4000);
        launch();
        TextView caption = new TextView(activity);
        activity.setContentView(caption);
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(server.url() + "/clips/anna/pizza-1.mp4");
        player.prepare();
        player.start();
        later(1000);
        // A blank narration with no cues leaves the placeholder text as it was.
        new CaptionSync(activity.generation, activity, caption, "none", "none", player, " ", List.of()).run();
        assertEquals("Listen closely\u2026", caption.getText().toString());
    }

    @Test
    public void wrongAnswersReachTheRetryLimitAndTheSolution() {
        startCourse(null, "pizza-fractions", 1);
        click("choice-0");
        waitForText("Not quite.");
        // Attempts are counted per step id.
        assertEquals(1, activity.attemptCounts.optInt("pizza-1"));
        click("retry");
        click("choice-2");
        // The second wrong answer reaches the limit: the step is recorded as missed and the
        // solution is offered.
        waitForText("Show solution");
        assertEquals("[\"pizza-1\"]", activity.missedStepIds.toString());
        // Explaining again replays the step with its choices off until Try again.
        click("remediate");
        click("choice-1");
        assertEquals("remediate", activity.stepMode);
        assertEquals(-1, activity.answerStep);
        click("retry");
        click("choice-0");
        click("solution");
        waitForText("The answer is Two.");
        click("next");
        assertEquals(1, activity.stepIndex);
        // A step solved only after the solution doesn't count as right on the first try.
        assertEquals(0, activity.firstTryCorrect);
    }

    @Test
    public void aRightAnswerPlaysFeedbackWithConfettiThenAdvances() {
        publish("anna/pizza-1-right.mp4", 2000);
        startCourse(null, "pizza-fractions", 0);
        // Anna's first step accepts choice 1, and a first-try success is counted at once.
        click("choice-1");
        waitForText("That\u2019s right!");
        assertEquals(1, activity.firstTryCorrect);
        deliverSurface();
        waitFor("the feedback clip", () -> activity.mediaPlaying);
        // Code 3 is MediaPlayer's MEDIA_INFO_VIDEO_RENDERING_START; when the feedback video starts
        // rendering, the confetti overlay is shown.
        shadowOf(activity.mediaPlayer).invokeInfoListener(3, 0);
        later(10);
        assertNotNull(activity.overlayView);
        // About two seconds after the confetti, the lesson moves to step 2.
        later(2100);
        assertEquals(1, activity.stepIndex);
        assertTrue(screenText().contains("Step 2 of 3"));
    }

    @Test
    public void progressIsSavedResumedAndReset() {
        startCourse(null, "pizza-fractions", 1);
        click("choice-1");
        // Ben's feedback clip is unpublished: the step advances after 2.5 s.
        deliverSurface();
        ProgressBar spinner = find(activity.findViewById(android.R.id.content), ProgressBar.class);
        // Waits until the spinner is hidden, which marks the end of the check for the feedback
        // clip, and only then starts the 2.5 s count.
        waitFor("the clip check", () -> spinner.getVisibility() == View.GONE);
        later(2600);
        assertTrue(screenText().contains("Step 2 of 3"));
        click("courses");
        waitForText("In progress");
        click("course-pizza-fractions");
        waitForText("Learn with Anna");
        click("tutor-0");
        // Reopening the course with the same tutor resumes at the saved step.
        assertTrue(screenText().contains("Step 2 of 3"));
        click("tutors");
        // Restart clears the saved progress, so the same tutor starts again from step 1.
        click("restart");
        click("tutor-0");
        assertTrue(screenText().contains("Step 1 of 3"));
    }

    @Test
    public void theLessonEndsWithTheScoreAndMissedSteps() {
        startCourse("subject-2", "growing-plants", 1);
        // The first step is answered right on the first try; the second is failed, then solved
        // through the solution.
        click("choice-0");
        click("next");
        click("choice-1");
        waitForText("Show solution");
        click("solution");
        click("next");
        waitForText("Lesson complete!");
        assertTrue(screenText().contains("Right on the first try: 1 of 2"));
        assertTrue(screenText().contains("What falls from the clouds?"));
        // Only the missed step is listed at the end; the one answered right on the first try is
        // left out.
        assertFalse(screenText().contains("What does a plant need?"));
    }

    @Test
    public void textSizeAndFocusStyling() {
        launch();
        waitFor("the catalog", () -> activity.catalog != null);
        FrameLayout tile = (FrameLayout) tagged("subject-1");
        // The focus listener is called directly: gaining focus sets a foreground highlight, and
        // losing it clears it.
        tile.getOnFocusChangeListener().onFocusChange(tile, true);
        assertNotNull(tile.getForeground());
        tile.getOnFocusChangeListener().onFocusChange(tile, false);
        assertNull(tile.getForeground());
        click("course-pizza-fractions");
        waitForText("Learn with Anna");
        TextView intro = withText("Choose the tutor");
        float before = intro.getTextSize();
        click("larger");
        assertTrue(intro.getTextSize() > before);
        click("smaller");
        // Larger then smaller returns to the starting size, within rounding.
        assertEquals(before, intro.getTextSize(), 0.01f);
    }
}
