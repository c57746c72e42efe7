/*
 * View that draws freehand strokes from a JSON array. Each stroke is an object whose "points"
 * array holds [x, y] pairs given as fractions of the view's width and height, with optional
 * "color" and "width". setStrokes swaps in a new array and requests a redraw, and onDraw rebuilds
 * one Path per stroke and draws it with a single shared Paint.
 */
package app.callback;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.thinkelution.mugamstudy.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StrokeView extends View {
    public final Paint paint;
    /**
     * Public, so assigning it directly skips the invalidate that setStrokes does.
     */
    public JSONArray strokes = new JSONArray();

    public StrokeView(MainActivity context) {
        super(context);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        this.paint = p;
    }

    public final JSONArray getStrokes() {
        return strokes;
    }

    public final void setStrokes(JSONArray value) {
        this.strokes = value;
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = (float) getWidth(), height = (float) getHeight();
        // Stroke widths are scaled by screen density times 0.9: width 5 on a density-2 screen
        // draws 9 px.
        float scale = getResources().getDisplayMetrics().density * 0.9f;
        int count = strokes.length();
        for (int s = 0; s < count; s++) {
            JSONObject stroke = strokes.optJSONObject(s);
            // Entries that are not objects or have no points array are skipped instead of failing
            // the draw.
            if (stroke == null) continue;
            JSONArray pts = stroke.optJSONArray("points");
            if (pts == null) continue;
            Path path = new Path();
            int pCount = pts.length();
            try {
                for (int i = 0; i < pCount; i++) {
                    JSONArray pt = pts.getJSONArray(i);
                    // On a 400 × 200 view, point [0.5, 0.25] maps to (200, 50); the first point
                    // starts the path and each later one adds a straight line.
                    float x = ((float) pt.getDouble(0)) * width;
                    float y = ((float) pt.getDouble(1)) * height;
                    if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
                }
            } catch (JSONException e) {
                // A point that is not an array of two numbers makes onDraw throw the JSONException
                // unchecked.
                throw sneakyThrow(e);
            }
            int color;
            try {
                // A missing colour uses the default hex value, and one that cannot be parsed falls
                // back to plain red.
                color = Color.parseColor(stroke.optString("color", "#e03131"));
            } catch (Exception ignored) {
                color = Color.RED;
            }
            // Colour and width are set again for every stroke because the Paint is shared.
            paint.setColor(color);
            paint.setStrokeWidth((float) stroke.optDouble("width", 5.0) * scale);
            canvas.drawPath(path, paint);
        }
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
