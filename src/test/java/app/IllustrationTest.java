/*
 * Renders illustration visuals from course step data and checks how beat times drive them.
 * IllustrationView takes a visual's JSON and a dark-theme flag; start must be called before draw.
 * ItemStateFunction and TimedVisibilityPredicate read a started view's clock against its beats to
 * give each item's alpha, reveal and visibility.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;

import app.callback.AssetCache;
import app.callback.IllustrationView;
import app.callback.ItemStateFunction;
import app.callback.TimedVisibilityPredicate;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Every illustration type of the server's courses draws; beats drive the fades and highlights. */
public class IllustrationTest extends AppTest {
    @Test
    public void everyCourseVisualDraws() throws Exception {
        launch();
        waitFor("the catalog", () -> activity.catalog != null);
        int drawn = 0;
        for (String course : new String[] {"pizza-fractions", "telling-time", "growing-plants"}) {
            // Steps are read from the server's course files on disk, so every visual the server
            // can send is drawn.
            JSONArray steps = new JSONObject(Files.readString(Paths.get("stubs/server/content/courses", course + ".json"))).getJSONArray("steps");
            for (int i = 0; i < steps.length(); i++) {
                for (boolean dark : new boolean[] {false, true}) {
                    IllustrationView view = new IllustrationView(activity, steps.getJSONObject(i).getJSONObject("visual"), dark);
                    view.layout(0, 0, 400, 300);
                    view.start();
                    // Drawing into a real bitmap makes any exception while painting fail the test.
                    view.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
                    drawn++;
                }
            }
        }
        // 7 steps across the three courses, each drawn in the light and the dark theme, gives 14.
        assertEquals(14, drawn);
    }

    @Test
    public void beatsDriveFadesAndTimedVisibility() throws Exception {
        launch();
        IllustrationView view = new IllustrationView(activity, new JSONObject().put("type", "plant").put("animate", true), false);
        view.setBeats(Map.of("sun", 2.0f));
        view.start();
        // Mode 0 gives alphas and mode 1 gives whether an item is revealed; "water" is the item
        // listed as highlighted.
        ItemStateFunction alpha = new ItemStateFunction(view, List.of("water"), 0);
        ItemStateFunction revealed = new ItemStateFunction(view, List.of("water"), 1);
        TimedVisibilityPredicate visible = new TimedVisibilityPredicate(true, view);
        // An item without a beat that isn't highlighted stays dim at 0x48 (72), and the
        // highlighted one is fully opaque.
        assertEquals(0x48, alpha.invoke("air"));
        assertEquals(255, alpha.invoke("water"));
        assertEquals(72, alpha.invoke("sun"));
        assertFalse((Boolean) revealed.invoke("sun"));
        assertFalse((Boolean) visible.invoke("sun"));
        SystemClock.sleep(2250);
        // At 2.25 s, a quarter second after the sun's 2.0 s beat, its alpha is partway from 72
        // toward 255.
        assertEquals(163, alpha.invoke("sun"));
        assertTrue((Boolean) revealed.invoke("sun"));
        assertTrue((Boolean) visible.invoke("sun"));
        SystemClock.sleep(3300);
        // The timed visibility ends again by 5.55 s after the start.
        assertFalse((Boolean) visible.invoke("sun"));
    }

    @Test
    public void theCycleSteamIsDashedStrokesBesideTheSunBitmap() throws Exception {
        launch();
        synchronized (AssetCache.bitmapCache) {
            // The cache is static and shared between tests, so a sun bitmap placed here is seen by
            // the view; it is removed before the assertion, so a failing assertion doesn't leave
            // it behind.
            AssetCache.bitmapCache.put("sun", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        }
        IllustrationView view = new IllustrationView(activity, new JSONObject().put("type", "cycle"), false);
        view.layout(0, 0, 400, 300);
        view.start();
        List<Paint.Style> dashed = new ArrayList<>();
        // A Canvas subclass records the paint style of each path drawn with a path effect, that
        // is, each dashed path.
        view.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawPath(Path path, Paint paint) {
                if (paint.getPathEffect() != null) dashed.add(paint.getStyle());
                super.drawPath(path, paint);
            }
        });
        synchronized (AssetCache.bitmapCache) {
            AssetCache.bitmapCache.remove("sun");
        }
        assertEquals(List.of(Paint.Style.STROKE, Paint.Style.STROKE, Paint.Style.STROKE), dashed.subList(0, 3));
    }
}
