/*
 * Draws stored strokes on a fixed 1000×600 logical canvas. The constructor turns each JSON
 * stroke's "points", pairs of fractions, into a Path scaled to that canvas, and pairs it with the
 * parsed "color" and "width". onDraw fills the view white, scales the canvas evenly to fit the
 * view, centres it, and draws each path with one shared paint.
 */
package app.callback;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.thinkelution.mugamstudy.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DrawingView extends View {
    public final Paint strokePaint;
    /**
     * Triples of path, colour int and stroke width, in input order. This is also draw order, so
     * later strokes cover earlier ones.
     */
    public final ArrayList strokes;

    /**
     * Throws JSONException for a missing "points", "color" or "width", or for a point with fewer
     * than two numbers. Color.parseColor throws IllegalArgumentException on a colour string it
     * cannot parse.
     */
    public DrawingView(MainActivity mainActivity, JSONArray strokeArray) throws JSONException {
        super(mainActivity);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        this.strokePaint = paint;
        kotlin.ranges.IntRange range = kotlin.ranges.RangesKt.until(0, strokeArray.length());
        ArrayList arrayList = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(range, 10));
        Iterator it = range.iterator();
        while (((kotlin.collections.IntIterator) it).hasNext()) {
            JSONObject stroke = strokeArray.getJSONObject(((kotlin.collections.IntIterator) it).nextInt());
            JSONArray points = stroke.getJSONArray("points");
            Path path = new Path();
            int length = points.length();
            for (int i = 0; i < length; i++) {
                JSONArray point = points.getJSONArray(i);
                float x = (float) point.getDouble(0);
                float y = (float) point.getDouble(1);
                // The first point starts the contour and each later point adds a straight segment.
                // Example: [0.5, 0.25] maps to (500, 150). A stroke with no points gives an empty
                // path that draws nothing.
                if (i == 0) {
                    path.moveTo(x * 1000.0f, y * 600.0f);
                } else {
                    path.lineTo(x * 1000.0f, y * 600.0f);
                }
            }
            kotlin.Triple strokeStyle = new kotlin.Triple(path, Integer.valueOf(Color.parseColor(stroke.getString("color"))), Float.valueOf((float) stroke.getDouble("width")));
            arrayList.add(strokeStyle);
        }
        this.strokes = arrayList;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        // The letterbox margins are white.
        canvas.drawColor(Color.WHITE);
        // The smaller ratio keeps the whole 1000×600 area visible. Example: a 2000×800 view gives
        // min(2, 1.333) = 1.333, a drawn area of 1333×800, and margins of about 333 on each side
        // with none vertically.
        float min = Math.min(getWidth() / 1000.0f, getHeight() / 600.0f);
        float width = getWidth() - (1000.0f * min);
        float height = (getHeight() - (600.0f * min)) / 2;
        // save and restore confine the translate and scale to the strokes.
        canvas.save();
        canvas.translate(width / 2.0f, height);
        canvas.scale(min, min);
        Iterator it = this.strokes.iterator();
        while (it.hasNext()) {
            kotlin.Triple strokeStyle = (kotlin.Triple) it.next();
            Path path = (Path) strokeStyle.getFirst();
            int intValue = ((Number) strokeStyle.getSecond()).intValue();
            float floatValue = ((Number) strokeStyle.getThird()).floatValue();
            Paint paint = this.strokePaint;
            paint.setColor(intValue);
            // The width is in logical units, so it scales with the canvas. Colour and width are
            // reset for every stroke because the paint is shared.
            paint.setStrokeWidth(floatValue);
            canvas.drawPath(path, paint);
        }
        canvas.restore();
    }
}
