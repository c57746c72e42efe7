/*
 * Draws a timed confetti burst of 3.8 seconds, fired upward from both bottom corners. Nothing
 * draws while startTime is 0. Once it holds a SystemClock.uptimeMillis time, the first onDraw
 * builds the particles. Every frame then places each particle from elapsed time alone and
 * schedules the next frame. When time runs out, startTime is reset to 0 and onFinish, if set, is
 * invoked.
 */
package app.callback;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public final class ConfettiView extends View {

    public final float duration = 3.8f;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final int[] palette = new int[]{
            Color.rgb(255,207,63), Color.rgb(255,119,145), Color.rgb(107,221,238),
            Color.rgb(185,157,255), Color.rgb(149,224,124), Color.WHITE, Color.rgb(255,154,60)
    };
    /**
     * Built on the first drawn frame, when width and height are known, and reused by later bursts.
     */
    public final java.util.ArrayList<LayoutSpec> particles = new java.util.ArrayList<>();

    public long startTime;
    public OverlayDismisser onFinish;

    public ConfettiView(Context context) { super(context); }

    @Override public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (startTime == 0L) return;

        if (particles.isEmpty()) {
            float w = getWidth(), h = getHeight();
            particles.clear();
            // The fixed seed gives every burst the same layout.
            Random random = new Random(42L);
            float density = getResources().getDisplayMetrics().density;
            int side = 0;
            while (side < 2) {
                // The left launch point is at 6% of the width and the right at 94%, both just
                // below the bottom edge. direction mirrors the angles so each side fires toward
                // the centre.
                float origin = w * (side == 0 ? 0.06f : 0.94f), originY = h * 1.02f;
                float direction = side == 0 ? 1f : -1f;
                for (int item = 0; item < 110; item++) {
                    // -90 degrees points straight up, tilted 18 to 56 degrees toward the centre; a
                    // left particle drawing 0.5 gets -90 + 37 = -53 degrees.
                    double angle = Math.toRadians(-90f + direction * (18 + random.nextFloat() * 38));
                    // Speed in pixels per second is 0.855 to 1.5675 times the view height.
                    float speed = h * (0.9f + random.nextFloat() * 0.75f) * 0.95f;
                    // Size is 5 to 13 dp, spin -360 to 360 degrees per second, one in four is
                    // round, and launch delay is up to 0.18 s.
                    particles.add(new LayoutSpec(
                            origin, originY,
                            (float) (Math.cos(angle) * speed), (float) (Math.sin(angle) * speed),
                            (5f + random.nextFloat() * 8f) * density,
                            palette[random.nextInt(palette.length)],
                            (random.nextFloat() - 0.5f) * 720f,
                            random.nextInt(4) == 0,
                            random.nextFloat() * 0.18f
                    ));
                }
                side++;
            }
        }

        // Elapsed time in seconds since startTime.
        float t = (SystemClock.uptimeMillis() - startTime) / 1000f;
        if (t >= duration) {
            startTime = 0L;
            OverlayDismisser finish = onFinish;
            if (finish != null) finish.invoke();
            return;
        }
        // Downward acceleration in pixels per second squared, at 1.15 times the height.
        float gravity = getHeight() * 1.15f;
        // Alpha stays full until the last 0.9 s, then falls linearly to 0; at t = 3.35 it is 1 -
        // 0.45 / 0.9 = 0.5.
        float fade = kotlin.ranges.RangesKt.coerceIn(1f - Math.max(0f, t - (duration - 0.9f)) / 0.9f, 0f, 1f);
        Iterator<LayoutSpec> iterator = particles.iterator();
        while (iterator.hasNext()) {
            LayoutSpec p = iterator.next();
            float spin = p.spin;
            float size = p.size;
            float life = t - p.delay;
            // Particles still waiting out their delay are skipped.
            if (life < 0f) continue;
            // Drag grows with life and caps at 0.55 after about 3.06 s, scaling down the launch
            // velocity's contribution.
            float drag = 1f - Math.min(0.55f, life * 0.18f);
            // Adds a horizontal sway of up to 6 px each way.
            float dx = p.x + p.vx * life * drag + (float) Math.sin(life * 5f + spin) * 6f;
            float dy = p.y + p.vy * life * drag + 0.5f * gravity * life * life;
            // Particles below the bottom edge are not drawn.
            if (dy > getHeight() + size) continue;
            paint.setColor(p.color);
            paint.setAlpha((int) (255 * fade));
            canvas.save();
            canvas.rotate(spin * life, dx, dy);
            if (p.round) canvas.drawCircle(dx, dy, size * 0.45f, paint);
            else canvas.drawRect(dx - size*0.5f, dy - size*0.3f, dx + size*0.5f, dy + size*0.3f, paint);
            canvas.restore();
        }
        postInvalidateOnAnimation();
    }
}
