/*
 * Checks the start screen: the course library loaded from the classroom server, subject tiles that
 * filter the course list, and recovery when the server is down at launch. Asset loading uses the
 * static AssetCache, which the recovery test empties so that every asset must be fetched again.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.callback.AssetCache;

import org.junit.Test;

import server.ClassroomServer;

public class LibraryTest extends AppTest {
    @Test
    public void startsOnTheLibraryFromTheServer() {
        launch();
        waitForText("Sharing a pizza");
        assertEquals("com.thinkelution.mugamstudy", activity.getPackageName());
        assertTrue(screenText().contains("Fractions"));
        // At start only the first subject's courses are shown.
        assertFalse(screenText().contains("Telling the time"));
    }

    @Test
    public void aSubjectTapShowsItsCoursesAndKeepsFocus() {
        launch();
        waitFor("the catalog", () -> activity.catalog != null);
        click("subject-1");
        assertTrue(screenText().contains("Telling the time"));
        assertFalse(screenText().contains("Sharing a pizza"));
        // The tile keeps focus after the tap.
        assertTrue(tagged("subject-1").isFocused());
        click("subject-3");
        assertEquals("signin", activity.screen);
    }

    @Test
    public void aStoppedServerShowsRetryAndTheAssetsLoadOnRetry() throws Exception {
        server.stop();
        synchronized (AssetCache.bitmapCache) {
            AssetCache.bitmapCache.clear();
            // Clearing loadingKeys together with the bitmaps makes every asset start a new load
            // instead of being taken as already in progress.
            AssetCache.loadingKeys.clear();
        }
        launch();
        waitForText("Could not load courses. Check your connection.");
        Thread.sleep(300);
        server = new ClassroomServer();
        // The restarted server must listen on the same port as before.
        server.start(8443);
        // Each asset is tried again 1.5 s after its failure, through RetryTask.
        waitFor("the assets", () -> {
            // Each poll moves time forward so the pending retries can run; done once every named
            // asset is cached.
            later(300);
            return AssetCache.bitmapCache.size() == AssetCache.assetNames.size();
        });
        click("retry");
        waitForText("Sharing a pizza");
    }
}
