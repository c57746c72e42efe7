package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LibraryTest extends AppTest {
    @Test
    public void startsOnTheLibraryFromTheServer() {
        launch();
        waitForText("Sharing a pizza");
        assertEquals("com.thinkelution.mugamstudy", activity.getPackageName());
        assertTrue(screenText().contains("Fractions"));
        assertTrue(screenText().contains("Plants"));
    }
}
