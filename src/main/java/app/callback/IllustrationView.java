/*
 * Draws one of several animated teaching illustrations on a single View, chosen by the config's
 * "type" string: a clock, a row of clocks, a water cycle, a growing plant, and three pizza
 * fraction scenes. onDraw picks the drawing path for the type, adds an optional label, and
 * schedules the next frame while animating. All timing comes from the beats map of named start
 * times, read through progress, progressOf, fadeAlpha, isInWindow and isBeatShown against
 * elapsedSeconds, which counts from start(). Every drawing method shares the one paint field, so
 * each sets the style, colour and alpha it needs and resets what it changed. Bitmaps come from
 * AssetCache through getBitmap, and each scene has a drawn fallback for when a bitmap is not
 * loaded.
 */
package app.callback;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import com.thinkelution.mugamstudy.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The config, dark flag and type are final, so a view stays bound to one scene for its whole life.
 * Only beats, through setBeats, and startTime, through start(), change after construction, and
 * both take effect on the next frame.
 */
public final class IllustrationView extends View {
    /**
     * Beat names map to start times in seconds, measured from start().
     */
    public final HashMap beats;
    /**
     * May be null. onDraw then paints only the background colour and skips the scene, the label
     * and the redraw loop, so such a view never animates.
     */
    public final JSONObject config;
    /**
     * Dark mode paints a purple background, enlarges and vertically centres the scenes that check
     * it, drops the label, and turns animation off through the constructor.
     */
    public final boolean dark;
    /**
     * When false, progress returns 1 and isBeatShown returns true, so scenes show their final
     * state. progressOf and isInWindow instead report that nothing has started, so effects driven
     * by them stay at rest.
     */
    public final boolean animate;
    /**
     * Never null: a missing config or key leaves it empty, which matches no case in onDraw, so
     * only the background and label are drawn.
     */
    public final String type;
    /**
     * Holds a SystemClock.uptimeMillis reading, the same clock elapsedSeconds reads, so their
     * difference is in milliseconds.
     */
    public long startTime;
    /**
     * Shared by every drawing method, including the static drawPizza through view.paint. Colour,
     * alpha, style, stroke, text settings and path effect carry over between draws unless each
     * step sets or resets them, which is why nearly every block sets them again.
     */
    public final Paint paint;

    /**
     * The same instance is added in onAttachedToWindow and removed in onDetachedFromWindow, so it
     * is created once here and never replaced.
     */
    public final ActionDispatcher listener;
    /**
     * The accent colour draws the clock rim and dots, the number markers, and the outline of pizza
     * slice labels. The ink colour is used only for the bottom label.
     */
    public final int colorAccent;
    public final int colorInk;

    /**
     * These five pizza colours feed only the drawn fallbacks in drawPizza and drawPizzaPart. When
     * the "pizza" bitmap is loaded they are not used.
     */
    public final int colorCheese;
    public final int colorPepper;
    public final int colorLeaf;
    public final int colorCrust;
    public final int colorTomato;

    /**
     * Only "type" and "animate" are read here. Every other key is read again on each frame by
     * onDraw and the drawing methods.
     */
    public IllustrationView(MainActivity context, JSONObject config, boolean dark) {
        super(context);
        this.config = config;
        this.dark = dark;

        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.colorInk = Color.rgb(61, 43, 96);

        this.colorAccent = Color.rgb(105, 65, 178);

        this.colorCrust = Color.rgb(177, 103, 45);
        this.colorCheese = Color.rgb(255, 207, 72);
        this.colorTomato = Color.rgb(232, 112, 54);
        this.colorPepper = Color.rgb(186, 62, 58);
        this.colorLeaf = Color.rgb(67, 139, 87);

        String typeString = "";
        if (config != null) {
            typeString = config.optString("type");
            if (typeString == null) {
                typeString = "";
            }
        }
        this.type = typeString;

        // Dark mode never animates, so every effect there shows its final state.
        this.animate = (config != null && config.optBoolean("animate")) && !dark;

        this.listener = new ActionDispatcher(2, this);
        // Starts empty. Until setBeats runs, progress falls back to each call's default time,
        // progressOf stays at 0, and every beat-gated effect behaves as if its beat were absent.
        this.beats = new HashMap<>();
    }

    /**
     * Replaces all beats. The values are read as Float elsewhere.
     */
    public final void setBeats(Map<String, Float> map) {
        // Clearing first drops any beat missing from the new map, so no stale key such as an old
        // "label" or "grow" lingers. Nothing is invalidated here, so the new beats show on the
        // next frame that is drawn.
        this.beats.clear();
        this.beats.putAll(map);
    }

    /**
     * Calling this again restarts every beat timeline from zero.
     */
    public final void start() {
        // Stores the current uptime, so elapsedSeconds counts from this call. invalidate then
        // requests the first frame, and when animating that frame schedules the next, which keeps
        // the loop running.
        this.startTime = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is registered only while the view is attached. The removal on detach pairs
        // with this add.
        AssetCache.listeners.add(this.listener);
    }

    @Override
    public final void onDetachedFromWindow() {
        // The listener is removed before the superclass call, so it is out of the list before
        // detach completes. This keeps the add and the remove paired for each attach cycle.
        AssetCache.listeners.remove(this.listener);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
            // -1 is opaque white.
            canvas.drawColor(this.dark ? Color.rgb(91, 66, 145) : -1);
            JSONObject json = this.config;
            if (json != null) {
                String string = this.type;
                // Dispatches on the string's hashCode and confirms each case with equals, so two
                // types that share a hash still reach only their own branch. An unknown type falls
                // to default and gets only the background and label.
                int hashCode = string.hashCode();
                switch (hashCode) {
                    case -1974012768:
                        if (string.equals("pizza-compare")) {
                            // Each count becomes the slice count of one pizza. With the defaults
                            // the left pizza is cut in 2 and the right in 4.
                            int left = json.optInt("left", 2);
                            int right = json.optInt("right", 4);
                            // The "=" overlay appears only when the config asks for it, 0.2 s
                            // after the "overlay" beat, which defaults to 1.0 s. Without animation
                            // it shows at once.
                            boolean overlay = json.optBoolean("overlay") && progress("overlay", 1.0f, 0.2f, 0.0f) >= 1.0f;
                            // The radius is the smaller of 26% of the height and 16% of the width.
                            // The centres are 40% of the width apart and the two radii together
                            // take at most 32%, so the pizzas keep at least 8% of the width
                            // between rims before separation. Example: a 1000 by 500 view gives
                            // min(130, 160) = 130.
                            float radius = Math.min(getHeight() * 0.26f, getWidth() * 0.16f);
                            float centerY = getHeight() * 0.42f;
                            float lift = 0.0f;
                            if (isInWindow("lift")) {
                                float elapsed = elapsedSeconds();
                                // One full cosine cycle over 2.6 s matches the isInWindow window.
                                // The lift rises from 0 to 1 at 1.3 s and returns to 0 as the
                                // window closes.
                                lift = 0.5f - ((float) Math.cos((float) ((elapsed - ((Number) this.beats.get("lift")).floatValue()) / 2.6f * 2.0f * 3.141592653589793d))) * 0.5f;
                            }
                            // The mask 2560 is 0x800 | 0x200, so whole is forced to 1 and
                            // sliceOffset to null, while lift still reaches the bubble argument.
                            drawPizza(this, canvas, getWidth() * 0.3f, centerY, radius, left, 1.0f, 0.9f, 1, false, null, lift, 0.0f, 2560);
                            // The left pizza always highlights one slice. The right one highlights
                            // one, or two once the overlay shows, so 1 of 2 sits beside 1 of 4 and
                            // then 2 of 4. Both get full outlines (1.0) and a 0.9 separation.
                            drawPizza(this, canvas, getWidth() * 0.7f, centerY, radius, right, 1.0f, 0.9f, overlay ? 2 : 1, false, null, lift, 0.0f, 2560);
                            this.paint.setColor(Color.rgb(139, 123, 176));
                            this.paint.setStyle(Paint.Style.FILL);
                            this.paint.setTextSize(radius * 0.3f);
                            this.paint.setTypeface(Typeface.DEFAULT_BOLD);
                            this.paint.setTextAlign(Paint.Align.CENTER);
                            // Offsetting the baseline by 0.1 × radius roughly centres the text
                            // vertically on the pizzas' middle.
                            canvas.drawText(overlay ? "=" : "vs", getWidth() * 0.5f, radius * 0.1f + centerY, this.paint);
                            // wordMapper is invoked with each count, and its result is cast to
                            // String and drawn under the matching pizza.
                            WordOrFractionMapper wordMapper = new WordOrFractionMapper(1);
                            this.paint.setColor(this.colorAccent);
                            this.paint.setTextSize(radius * 0.42f);
                            // The labels sit 1.45 radii below the centres, just under the rims, at
                            // 42% of the radius in text size. Example: radius 130 and centre y 210
                            // give a baseline at 398.5.
                            float textY = radius * 1.45f + centerY;
                            canvas.drawText((String) wordMapper.invoke(Integer.valueOf(left)), getWidth() * 0.3f, textY, this.paint);
                            String str = overlay ? wordMapper.invoke(Integer.valueOf(right)) + " + " + wordMapper.invoke(Integer.valueOf(right)) : (String) wordMapper.invoke(Integer.valueOf(right));
                            canvas.drawText(str, getWidth() * 0.7f, textY, this.paint);
                        }
                        break;
                    case -1357535707:
                        if (string.equals("clocks")) {
                            drawClocks(canvas, json);
                        }
                        break;
                    case 94755854:
                        if (string.equals("clock")) {
                            // Dark mode gives a larger clock centred at half height. Light mode
                            // keeps it smaller and higher, at 45%, to leave room for the label at
                            // 90%. Example: a light 1000 by 500 view gives min(160, 200) = 160.
                            float height3 = this.dark ? getHeight() * 0.4f : getHeight() * 0.32f;
                            float width = this.dark ? getWidth() * 0.22f : getWidth() * 0.2f;
                            drawClock(canvas, getWidth() * 0.5f, this.dark ? getHeight() * 0.5f : getHeight() * 0.45f, Math.min(height3, width), json, this.animate, "", 255);
                        }
                        break;
                    case 95131878:
                        if (string.equals("cycle")) {
                            drawCycle(canvas, json);
                        }
                        break;
                    case 106683528:
                        if (string.equals("pizza")) {
                            drawPizzaSlice(canvas, json);
                        }
                        break;
                    case 106748523:
                        if (string.equals("plant")) {
                            float width2 = getWidth() / 400.0f;
                            float height2 = getHeight();
                            // Fits the 400 by 260 scene inside the view. Light mode uses only 82%
                            // of the height and pins the scene to the top, leaving room for the
                            // label. Example: an 800 by 600 light view gives min(2, 600 × 0.82 /
                            // 260 ≈ 1.89) ≈ 1.89, and an x inset of (800 − 757) / 2 ≈ 21.5.
                            float min2 = Math.min(width2, (!this.dark ? height2 * 0.82f : height2) / 260.0f);
                            float width3 = (getWidth() - min2 * 400.0f) / 2.0f;
                            // Dark mode centres the scene vertically. Light mode pins it to the
                            // top, leaving the lower 18% of the height for the label.
                            float height4 = this.dark ? (getHeight() - min2 * 260.0f) / 2.0f : 0.0f;
                            // The plant scene is laid out in fixed 400 by 260 units. This save is
                            // undone by exactly one restore: the one ending the bitmap branch,
                            // which then breaks out of the switch, or the one ending the drawn
                            // fallback.
                            canvas.save();
                            canvas.translate(width3, height4);
                            canvas.scale(min2, min2);
                            // Without a highlight array the list is empty. The same list is handed
                            // to both ItemStateFunction instances below, so alpha and motion
                            // follow the same names.
                            JSONArray highlight = json.optJSONArray("highlight");
                            List highlighted;
                            if (highlight != null) {
                                ArrayList names = new ArrayList(highlight.length());
                                for (int index = 0; index < highlight.length(); index++) {
                                    names.add(highlight.getString(index));
                                }
                                highlighted = names;
                            } else {
                                highlighted = Collections.emptyList();
                            }
                            // Mode 0 is invoked with an item name, and its result is read as an
                            // int alpha. Mode 1 returns a Boolean that gates that item's motion.
                            // The names used are sun, soil, water and air.
                            ItemStateFunction alphaFor = new ItemStateFunction(this, highlighted, 0);
                            ItemStateFunction isActive = new ItemStateFunction(this, highlighted, 1);
                            boolean numbers = json.optBoolean("numbers");
                            // Sampled once, so every periodic motion in this frame shares one time
                            // value. The bubble window check below reads the clock again.
                            float elapsed = elapsedSeconds();
                            this.paint.setStyle(Paint.Style.FILL);
                            this.paint.setColor(Color.rgb(241, 247, 234));
                            canvas.drawRoundRect(new RectF(0.0f, 0.0f, 400.0f, 260.0f), 18.0f, 18.0f, this.paint);
                            Bitmap sunBitmap = getBitmap("sun");
                            Bitmap plantBitmap = getBitmap("plant");
                            Bitmap canBitmap = getBitmap("watering-can");
                            // The bitmap scene is used only when all three bitmaps are loaded.
                            // Otherwise the vector fallback below draws the same items.
                            if (sunBitmap != null && plantBitmap != null && canBitmap != null) {
                                // The sun breathes by ±3% with a period of π seconds, about 3.14
                                // s. It is scaled about its own centre, so it stays inside its
                                // fitted box.
                                float sunScale = this.animate ? (float) Math.sin(elapsed * 2.0f) * 0.03f + 1.0f : 1.0f;
                                RectF sunRect = fitBitmap(sunBitmap, 20.0f, 16.0f, 88.0f, 84.0f);
                                float sunCenterX = sunRect.centerX();
                                float sunCenterY = sunRect.centerY();
                                // The sun's highlight alpha is set before the save, and it carries
                                // through the scaled bitmap draw.
                                this.paint.setAlpha(((Number) alphaFor.invoke("sun")).intValue());
                                canvas.save();
                                canvas.scale(sunScale, sunScale, sunCenterX, sunCenterY);
                                canvas.drawBitmap(sunBitmap, null, sunRect, this.paint);
                                canvas.restore();
                                // Growth stages cross-fade only when all three stage bitmaps
                                // exist. The isEmpty check never skips the loop because the list
                                // always holds three entries.
                                List<Bitmap> stages = Arrays.asList(new Bitmap[]{getBitmap("plant-s1"), getBitmap("plant-s2"), getBitmap("plant-s3")});
                                boolean allStages = true;
                                if (!stages.isEmpty()) {
                                    for (Bitmap stage : stages) {
                                        if (stage == null) {
                                            allStages = false;
                                            break;
                                        }
                                    }
                                }
                                // Without a "grow" beat the plant is shown fully grown.
                                float grow = this.beats.containsKey("grow") ? progress("grow", 0.0f, 2.2f, 0.0f) : 1.0f;
                                // The droop eases in after "droop" and is undone by "tall". The
                                // difference can go negative before it is clamped at use.
                                float droop = this.beats.containsKey("droop") ? progress("droop", 0.0f, 0.9f, 0.0f) - (this.beats.containsKey("tall") ? progress("tall", 999.0f, 0.9f, 0.0f) : 0.0f) : 0.0f;
                                // Uses the same sin(2t) as the sun's pulse, so the sun and the
                                // plant move in step. It is zero when not animating.
                                float sway = this.animate ? (float) Math.sin(elapsed * 2.0f) * 2.0f : 0.0f;
                                // The floor of 190 keeps the plant at no less than about 75%
                                // opacity, 190 of 255, even when the soil is not highlighted. This
                                // alpha becomes the base that the stage and root cross-fades
                                // share.
                                this.paint.setAlpha(Math.max(((Number) alphaFor.invoke("soil")).intValue(), 190));
                                canvas.save();
                                // The pivot (200, 255) sits at the pot base. A full droop tilts
                                // the plant up to 9° and squashes it by 8%, and the sway adds ±2°.
                                canvas.rotate(sway - clamp(droop, 0.0f, 1.0f) * 9.0f, 200.0f, 255.0f);
                                canvas.scale(1.0f, 1.0f - clamp(droop, 0.0f, 1.0f) * 0.08f, 200.0f, 255.0f);
                                // When stages exist, every stage is drawn into the rectangle
                                // fitted for stage 3, so cross-faded stages line up.
                                RectF plantRect = allStages ? fitBitmap(stages.get(2), 96.0f, 14.0f, 304.0f, 258.0f) : fitBitmap(plantBitmap, 120.0f, 36.0f, 280.0f, 255.0f);
                                Bitmap rootsBitmap = getBitmap("pot-roots");
                                // The plant cross-fades into the roots image over 0.9 s after the
                                // "roots" beat. This stays 0 without that beat, without the
                                // bitmap, or when not animating.
                                float roots = rootsBitmap != null ? easeOut(progressOf(this, "roots", 0.9f)) : 0.0f;
                                // Here grow is in [0, 1), so blend = 2 × grow selects the stage
                                // pair 0 and 1, then 1 and 2. Example: grow 0.3 gives blend 0.6,
                                // with stage 0 at 40% and stage 1 at 60%. Grow 0.75 gives stages 1
                                // and 2 at 50% each.
                                if (!allStages || grow >= 1.0f) {
                                    // The soil alpha, at least 190, is kept as the base and
                                    // restored after the cross-fade.
                                    int alpha = this.paint.getAlpha();
                                    float baseAlpha = alpha;
                                    // Example: a base of 200 with roots at 0.25 gives the plant
                                    // 150 and the roots 50, so the two alphas add back up to the
                                    // base.
                                    this.paint.setAlpha((int) ((1.0f - roots) * baseAlpha));
                                    if (allStages) {
                                        plantBitmap = stages.get(2);
                                    }
                                    canvas.drawBitmap(plantBitmap, null, plantRect, this.paint);
                                    if (roots > 0.0f) {
                                        this.paint.setAlpha((int) (baseAlpha * roots));
                                        canvas.drawBitmap(rootsBitmap, null, plantRect, this.paint);
                                    }
                                    this.paint.setAlpha(alpha);
                                } else {
                                    float blend = grow * 2.0f;
                                    // When blend is below 1, stages 0 and 1 are used. Otherwise 1
                                    // is subtracted and stages 1 and 2 are used, so stageIndex + 1
                                    // never passes the last of the three stages.
                                    int stageIndex = blend < 1.0f ? 0 : 1;
                                    if (!(blend < 1.0f)) {
                                        blend -= 1.0f;
                                    }
                                    int alpha2 = this.paint.getAlpha();
                                    float baseAlpha2 = alpha2;
                                    this.paint.setAlpha((int) ((1.0f - blend) * baseAlpha2));
                                    canvas.drawBitmap(stages.get(stageIndex), null, plantRect, this.paint);
                                    this.paint.setAlpha((int) (baseAlpha2 * blend));
                                    canvas.drawBitmap(stages.get(stageIndex + 1), null, plantRect, this.paint);
                                    this.paint.setAlpha(alpha2);
                                }
                                // Undoes the droop rotation and squash, so the bubbles, can, drops
                                // and air strokes below are drawn upright in scene units.
                                canvas.restore();
                                // Bubbles show only for the 6 s after the "drink" beat.
                                if (this.beats.containsKey("drink") && elapsedSeconds() >= ((Number) this.beats.get("drink")).floatValue() && elapsedSeconds() < ((Number) this.beats.get("drink")).floatValue() + 6.0f) {
                                    this.paint.setStyle(Paint.Style.FILL);
                                    this.paint.setColor(Color.rgb(63, 139, 224));
                                    // Five bubbles spaced 7 units apart span x 186 to 214 around
                                    // the stem, and each wobbles sideways by up to 3 units as it
                                    // rises.
                                    for (int i3 = 0; i3 < 5; i3++) {
                                        float bubble = i3;
                                        // Each bubble rises once per 1.6 s, staggered by 0.32 s,
                                        // and fades as it climbs up to 95 units from y 238.
                                        float rise = (0.32f * bubble + elapsed) % 1.6f / 1.6f;
                                        this.paint.setAlpha((int) ((1.0f - rise) * 255));
                                        canvas.drawCircle((float) Math.sin(rise * 6.0f + bubble) * 3.0f
                                                + ((i3 - 2) * 7.0f + 200.0f), 238.0f - rise * 95.0f, 4.0f, this.paint);
                                    }
                                    this.paint.setAlpha(255);
                                }
                                // The can and its drops share the "water" highlight alpha. The
                                // alpha is set again after setColor, because setColor overwrites
                                // it.
                                this.paint.setAlpha(((Number) alphaFor.invoke("water")).intValue());
                                canvas.drawBitmap(canBitmap, null, fitBitmap(canBitmap, 214.0f, 18.0f, 316.0f, 84.0f), this.paint);
                                this.paint.setAlpha(255);
                                this.paint.setColor(Color.rgb(63, 139, 224));
                                this.paint.setAlpha(((Number) alphaFor.invoke("water")).intValue());
                                // Three drops at x 206, 222 and 238 fall from just under the can.
                                // The counter i4 staggers their timing.
                                Iterator it2 = Arrays.asList(new Float[]{206.0f, 222.0f, 238.0f}).iterator();
                                int i4 = 0;
                                while (it2.hasNext()) {
                                    int i5 = i4 + 1;
                                    float dropX = ((Number) it2.next()).floatValue();
                                    // Each drop falls up to 70 units per 1.6 s cycle, staggered by
                                    // 0.35 s, and only while "water" is active. Otherwise drops
                                    // rest at the spout.
                                    float fall = ((Boolean) isActive.invoke("water")).booleanValue() ? (i4 * 0.35f + elapsed) % 1.6f / 1.6f * 70.0f : 0.0f;
                                    Path path = new Path();
                                    // Each drop is a closed teardrop. One relative quadratic curve
                                    // goes 18 units down the left side and the other comes back up
                                    // the right, so the tip is at the top and the round end at the
                                    // bottom.
                                    path.moveTo(dropX, fall + 74.0f);
                                    path.rQuadTo(-7.0f, 12.0f, 0.0f, 18.0f);
                                    path.rQuadTo(7.0f, -6.0f, 0.0f, -18.0f);
                                    path.close();
                                    canvas.drawPath(path, this.paint);
                                    i4 = i5;
                                }
                                this.paint.setStyle(Paint.Style.STROKE);
                                this.paint.setStrokeWidth(4.0f);
                                this.paint.setStrokeCap(Paint.Cap.ROUND);
                                this.paint.setColor(Color.rgb(127, 179, 255));
                                this.paint.setAlpha(((Number) alphaFor.invoke("air")).intValue());
                                for (int i6 = 0; i6 < 3; i6++) {
                                    // Air strokes drift up to 16 units over a 2.4 s cycle,
                                    // staggered by 0.5 s per row, and only while "air" is active.
                                    float drift = ((Boolean) isActive.invoke("air")).booleanValue() ? (i6 * 0.5f + elapsed) % 2.4f / 2.4f * 16.0f : 0.0f;
                                    Path path2 = new Path();
                                    float row = i6;
                                    // Rows step 6 units right and 16 down from (78, 104). Each
                                    // stroke is a 30-unit wave, one relative cubic with its
                                    // controls above and then below the line.
                                    path2.moveTo(row * 6.0f + 78.0f + drift, row * 16.0f + 104.0f);
                                    path2.rCubicTo(10.0f, -8.0f, 20.0f, 8.0f, 30.0f, 0.0f);
                                    canvas.drawPath(path2, this.paint);
                                }
                                this.paint.setStyle(Paint.Style.FILL);
                                this.paint.setAlpha(255);
                                // Markers 1 to 4 sit at fixed scene-unit positions. Each appears
                                // when its beat "n1" to "n4" has passed, or at once when not
                                // animating.
                                if (numbers) {
                                    for (kotlin.Pair entry : Arrays.asList(new kotlin.Pair[]{
                                            new kotlin.Pair(Integer.valueOf(1), new kotlin.Pair(Float.valueOf(108.0f), Float.valueOf(31.0f))),
                                            new kotlin.Pair(Integer.valueOf(2), new kotlin.Pair(Float.valueOf(262.0f), Float.valueOf(96.0f))),
                                            new kotlin.Pair(Integer.valueOf(3), new kotlin.Pair(Float.valueOf(84.0f), Float.valueOf(180.0f))),
                                            new kotlin.Pair(Integer.valueOf(4), new kotlin.Pair(Float.valueOf(268.0f), Float.valueOf(236.0f)))
                                    })) {
                                        int number = ((Number) entry.getFirst()).intValue();
                                        kotlin.Pair point = (kotlin.Pair) entry.getSecond();
                                        // Each marker shows once its "n1" to "n4" beat has passed.
                                        // With no such beat, or with animation off, it shows at
                                        // once.
                                        if (isBeatShown(number)) {
                                            this.paint.setColor(this.colorAccent);
                                            canvas.drawCircle(((Number) point.getFirst()).floatValue(), ((Number) point.getSecond()).floatValue(), 16.0f, this.paint);
                                            this.paint.setColor(Color.WHITE);
                                            this.paint.setTextSize(20.0f);
                                            this.paint.setTypeface(Typeface.DEFAULT_BOLD);
                                            this.paint.setTextAlign(Paint.Align.CENTER);
                                            // The +7 lowers the baseline, so a 20-unit bold digit
                                            // sits roughly centred in the 16-unit circle.
                                            canvas.drawText(String.valueOf(number), ((Number) point.getFirst()).floatValue(), ((Number) point.getSecond()).floatValue() + 7.0f, this.paint);
                                        }
                                    }
                                }
                                // Ends the bitmap path and skips the vector fallback and its own
                                // restore.
                                canvas.restore();
                                break;
                            }
                            // The vector fallback uses the same highlight keys: sun, soil, water
                            // and air.
                            this.paint.setColor(Color.rgb(255, 204, 51));
                            this.paint.setAlpha(((Number) alphaFor.invoke("sun")).intValue());
                            canvas.drawCircle(62.0f, 60.0f, 30.0f, this.paint);
                            // Eight rays, every 45° starting straight up, run from 38 to 52 units
                            // out from the sun centre (62, 60). Each ray uses a round cap.
                            this.paint.setStyle(Paint.Style.STROKE);
                            this.paint.setStrokeWidth(4.0f);
                            this.paint.setStrokeCap(Paint.Cap.ROUND);
                            this.paint.setColor(Color.rgb(255, 180, 0));
                            this.paint.setAlpha(((Number) alphaFor.invoke("sun")).intValue());
                            for (int i7 = 0; i7 < 8; i7++) {
                                double dRadians = Math.toRadians((i7 * 45) - 90);
                                canvas.drawLine((float) Math.cos(dRadians) * 38.0f + 62.0f, (float) Math.sin(dRadians) * 38.0f + 60.0f, (float) Math.cos(dRadians) * 52.0f + 62.0f, (float) Math.sin(dRadians) * 52.0f + 60.0f, this.paint);
                            }
                            this.paint.setStyle(Paint.Style.FILL);
                            this.paint.setColor(Color.rgb(200, 112, 58));
                            this.paint.setAlpha(((Number) alphaFor.invoke("soil")).intValue());
                            // The pot tapers from 100 units wide at y 190 to 76 at y 250. The rim
                            // rectangle and the dark soil oval are drawn over its top edge.
                            Path path3 = new Path();
                            path3.moveTo(150.0f, 190.0f);
                            path3.lineTo(250.0f, 190.0f);
                            path3.lineTo(238.0f, 250.0f);
                            path3.lineTo(162.0f, 250.0f);
                            path3.close();
                            canvas.drawPath(path3, this.paint);
                            this.paint.setColor(Color.rgb(168, 86, 42));
                            this.paint.setAlpha(((Number) alphaFor.invoke("soil")).intValue());
                            canvas.drawRoundRect(new RectF(142.0f, 178.0f, 258.0f, 196.0f), 6.0f, 6.0f, this.paint);
                            this.paint.setColor(Color.rgb(90, 59, 34));
                            this.paint.setAlpha(((Number) alphaFor.invoke("soil")).intValue());
                            canvas.drawOval(new RectF(150.0f, 177.0f, 250.0f, 195.0f), this.paint);
                            this.paint.setColor(Color.rgb(122, 155, 214));
                            this.paint.setAlpha(((Number) alphaFor.invoke("water")).intValue());
                            // The can body spans x 292 to 344, with a spout running up to x 366.
                            // The quadratic curve below forms its handle, all in the water alpha.
                            canvas.drawRect(292.0f, 96.0f, 344.0f, 130.0f, this.paint);
                            Path path4 = new Path();
                            path4.moveTo(344.0f, 104.0f);
                            path4.lineTo(366.0f, 94.0f);
                            path4.lineTo(366.0f, 102.0f);
                            path4.lineTo(344.0f, 112.0f);
                            path4.close();
                            canvas.drawPath(path4, this.paint);
                            this.paint.setStyle(Paint.Style.STROKE);
                            this.paint.setStrokeWidth(3.0f);
                            this.paint.setColor(Color.rgb(74, 121, 201));
                            this.paint.setAlpha(((Number) alphaFor.invoke("water")).intValue());
                            Path path5 = new Path();
                            path5.moveTo(300.0f, 96.0f);
                            path5.quadTo(318.0f, 74.0f, 336.0f, 96.0f);
                            canvas.drawPath(path5, this.paint);
                            this.paint.setStyle(Paint.Style.FILL);
                            this.paint.setColor(Color.rgb(63, 139, 224));
                            this.paint.setAlpha(((Number) alphaFor.invoke("water")).intValue());
                            Iterator it4 = Arrays.asList(new Float[]{300.0f, 318.0f, 336.0f}).iterator();
                            int i8 = 0;
                            while (it4.hasNext()) {
                                int i9 = i8 + 1;
                                float dropX2 = ((Number) it4.next()).floatValue();
                                // Same drop motion as the bitmap scene, but each drop falls up to
                                // 60 units from y 60, under this can's position.
                                float fall2 = ((Boolean) isActive.invoke("water")).booleanValue() ? (i8 * 0.35f + elapsed) % 1.6f / 1.6f * 60.0f : 0.0f;
                                Path path6 = new Path();
                                path6.moveTo(dropX2, fall2 + 60.0f);
                                path6.rQuadTo(-7.0f, 12.0f, 0.0f, 18.0f);
                                path6.rQuadTo(7.0f, -6.0f, 0.0f, -18.0f);
                                path6.close();
                                canvas.drawPath(path6, this.paint);
                                i8 = i9;
                            }
                            // The stem and leaves are not among the highlight names, so they are
                            // drawn at full opacity.
                            this.paint.setAlpha(255);
                            this.paint.setStyle(Paint.Style.STROKE);
                            this.paint.setStrokeWidth(7.0f);
                            this.paint.setColor(Color.rgb(63, 143, 58));
                            Path path7 = new Path();
                            path7.moveTo(200.0f, 186.0f);
                            // The stem rises from the soil at y 186 to y 100, with small side
                            // controls that give it a slight S bend.
                            path7.cubicTo(202.0f, 160.0f, 198.0f, 130.0f, 200.0f, 100.0f);
                            canvas.drawPath(path7, this.paint);
                            // The leaves sway around the stem base (200, 186) instead of the pot
                            // base used in the bitmap path.
                            float sway2 = this.animate ? (float) Math.sin(elapsed * 2.0f) * 2.0f : 0.0f;
                            canvas.save();
                            canvas.rotate(sway2, 200.0f, 186.0f);
                            this.paint.setStyle(Paint.Style.FILL);
                            this.paint.setColor(Color.rgb(95, 191, 79));
                            // Each leaf holds 12 numbers: a start point, then two cubic segments
                            // (two controls and an end each), the second ending back at the start.
                            for (float[] leaf : Arrays.asList(new float[][]{new float[]{200.0f, 150.0f, 170.0f, 150.0f, 150.0f, 130.0f, 152.0f, 112.0f, 176.0f, 112.0f, 198.0f, 128.0f}, new float[]{200.0f, 125.0f, 230.0f, 125.0f, 250.0f, 105.0f, 248.0f, 87.0f, 224.0f, 87.0f, 202.0f, 103.0f}, new float[]{200.0f, 100.0f, 184.0f, 92.0f, 176.0f, 76.0f, 182.0f, 62.0f, 198.0f, 68.0f, 204.0f, 84.0f}})) {
                                Path path8 = new Path();
                                path8.moveTo(leaf[0], leaf[1]);
                                path8.cubicTo(leaf[2], leaf[3], leaf[4], leaf[5], leaf[6], leaf[7]);
                                path8.cubicTo(leaf[8], leaf[9], leaf[10], leaf[11], leaf[0], leaf[1]);
                                path8.close();
                                // Each leaf is filled and then outlined. Both passes set style and
                                // colour because the outline pass leaves the darker green on the
                                // paint for the next leaf.
                                this.paint.setStyle(Paint.Style.FILL);
                                this.paint.setColor(Color.rgb(95, 191, 79));
                                canvas.drawPath(path8, this.paint);
                                this.paint.setStyle(Paint.Style.STROKE);
                                this.paint.setStrokeWidth(2.0f);
                                this.paint.setColor(Color.rgb(63, 143, 58));
                                canvas.drawPath(path8, this.paint);
                            }
                            // Undoes only the leaf sway. The air strokes and markers that follow
                            // do not sway.
                            canvas.restore();
                            this.paint.setStyle(Paint.Style.STROKE);
                            this.paint.setStrokeWidth(4.0f);
                            this.paint.setColor(Color.rgb(127, 179, 255));
                            this.paint.setAlpha(((Number) alphaFor.invoke("air")).intValue());
                            for (int i10 = 0; i10 < 3; i10++) {
                                float drift2 = ((Boolean) isActive.invoke("air")).booleanValue() ? (i10 * 0.5f + elapsed) % 2.4f / 2.4f * 16.0f : 0.0f;
                                Path path9 = new Path();
                                float row2 = i10;
                                // Same air motion as the bitmap scene, but the rows start at (252,
                                // 126), to the right of the drawn plant.
                                path9.moveTo(row2 * 6.0f + 252.0f + drift2, row2 * 16.0f + 126.0f);
                                path9.rCubicTo(10.0f, -8.0f, 20.0f, 8.0f, 30.0f, 0.0f);
                                canvas.drawPath(path9, this.paint);
                            }
                            this.paint.setStyle(Paint.Style.FILL);
                            this.paint.setAlpha(255);
                            // Markers 1 to 3 sit in different places from the bitmap scene, to
                            // match the drawn items. Marker 4 shares the same spot.
                            if (numbers) {
                                for (kotlin.Pair entry : Arrays.asList(new kotlin.Pair[]{
                                        new kotlin.Pair(Integer.valueOf(1), new kotlin.Pair(Float.valueOf(110.0f), Float.valueOf(30.0f))),
                                        new kotlin.Pair(Integer.valueOf(2), new kotlin.Pair(Float.valueOf(372.0f), Float.valueOf(150.0f))),
                                        new kotlin.Pair(Integer.valueOf(3), new kotlin.Pair(Float.valueOf(300.0f), Float.valueOf(180.0f))),
                                        new kotlin.Pair(Integer.valueOf(4), new kotlin.Pair(Float.valueOf(268.0f), Float.valueOf(236.0f)))
                                })) {
                                    int number2 = ((Number) entry.getFirst()).intValue();
                                    kotlin.Pair point2 = (kotlin.Pair) entry.getSecond();
                                    if (isBeatShown(number2)) {
                                        this.paint.setColor(this.colorAccent);
                                        canvas.drawCircle(((Number) point2.getFirst()).floatValue(), ((Number) point2.getSecond()).floatValue(), 16.0f, this.paint);
                                        this.paint.setColor(Color.WHITE);
                                        this.paint.setTextSize(20.0f);
                                        this.paint.setTypeface(Typeface.DEFAULT_BOLD);
                                        this.paint.setTextAlign(Paint.Align.CENTER);
                                        canvas.drawText(String.valueOf(number2), ((Number) point2.getFirst()).floatValue(), ((Number) point2.getSecond()).floatValue() + 7.0f, this.paint);
                                    }
                                }
                            }
                            // Balances the scene save made before the translate and scale, for the
                            // fallback path only.
                            canvas.restore();
                        }
                        break;
                    case 1080182774:
                        if (string.equals("pizza-unequal")) {
                            // The left pizza is two pieces of 250° and 110°, and the right one is
                            // two equal halves, both highlighted. The radius uses the same 26% of
                            // the height and 16% of the width bound as pizza-compare.
                            float min3 = Math.min(getHeight() * 0.26f, getWidth() * 0.16f);
                            float height5 = getHeight() * 0.45f;
                            float width4 = getWidth() * 0.3f;
                            float width5 = getWidth() * 0.7f;
                            // The two pieces of 250° and 110° make a full circle. The smaller one
                            // is nudged up and left and drawn at 45% alpha.
                            drawPizzaPart(canvas, 0.05f * min3 + width4, height5, min3, 0.0f, 250.0f, 1.0f);
                            drawPizzaPart(canvas, width4 - min3 * 0.08f, height5 - 0.04f * min3, min3, 250.0f, 110.0f, 0.45f);
                            // Each mark appears 0.3 s after its beat. A missing beat counts as
                            // time 0.
                            if (progress("bad", 0.0f, 0.3f, 0.0f) >= 1.0f) {
                                // The mark is placed 0.95 radii right of and above the pizza
                                // centre, near the top-right of the rim, and its radius is 26% of
                                // the pizza radius.
                                float offset = min3 * 0.95f;
                                drawSmile(canvas, width4 + offset, height5 - offset, min3 * 0.26f, false);
                            }
                            // The mask 3584 is 0x800 | 0x400 | 0x200, so sliceOffset, bubble and
                            // whole all take their defaults.
                            drawPizza(this, canvas, width5, height5, min3, 2, 1.0f, 1.0f, 2, false, null, 0.0f, 0.0f, 3584);
                            if (progress("good", 0.0f, 0.3f, 0.0f) >= 1.0f) {
                                float offset2 = min3 * 0.95f;
                                drawSmile(canvas, width5 + offset2, height5 - offset2, min3 * 0.26f, true);
                            }
                            // The "vs" text uses the same muted colour, size and baseline offset
                            // as pizza-compare, so both scenes read alike.
                            this.paint.setColor(Color.rgb(139, 123, 176));
                            this.paint.setStyle(Paint.Style.FILL);
                            this.paint.setTextSize(min3 * 0.3f);
                            this.paint.setTypeface(Typeface.DEFAULT_BOLD);
                            this.paint.setTextAlign(Paint.Align.CENTER);
                            canvas.drawText("vs", getWidth() * 0.5f, min3 * 0.1f + height5, this.paint);
                        }
                        break;
                    default:
                        break;
                }
                // Dark mode never draws the label. A blank or missing label draws nothing.
                if (!this.dark) {
                    // optString gives an empty string for a missing key, and isBlank then turns it
                    // and any all-space label into null.
                    String label = json.optString("label");
                    if (isBlank(label)) {
                        label = null;
                    }
                    if (label != null) {
                        float fade = 1.0f;
                        if (this.animate && this.beats.containsKey("label")) {
                            // With a "label" beat the label stays hidden until that beat, then
                            // fades in over 0.4 s.
                            fade = progressOf(this, "label", 0.4f);
                        }
                        if (fade > 0.0f) {
                            float centerX = getWidth() * 0.5f;
                            // The baseline at 90% of the height falls in the space the light
                            // layouts leave below their scenes.
                            float height = getHeight() * 0.9f;
                            this.paint.setStyle(Paint.Style.FILL);
                            this.paint.setColor(this.colorInk);
                            this.paint.setAlpha((int) (255 * fade));
                            // 21 × scaledDensity gives 21sp, which follows the user's font scale.
                            this.paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 21.0f);
                            this.paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                            this.paint.setTextAlign(Paint.Align.CENTER);
                            canvas.drawText(label, centerX, height, this.paint);
                        }
                    }
                }
                // Redraws about every 33 ms, roughly 30 fps, for the first 60 s after start().
                // Before start() the elapsed time stays 0, so the redraw loop keeps running.
                if (this.animate && elapsedSeconds() < 60.0f) {
                    postInvalidateDelayed(33L);
                }
            }
        } catch (JSONException e) {
            // getString, getInt and getJSONObject throw the checked JSONException, which onDraw
            // cannot declare, so it is rethrown unchanged.
            throw sneakyThrow(e);
        }
    }

    /**
     * Unlike progress(), this returns 0 (not 1) when animation is off or the beat is missing, so
     * effects driven by it stay at their start state. Example: beat at 2.0 s, elapsed 2.45 s, f =
     * 0.9 gives 0.5.
     */
    public static float progressOf(IllustrationView view, String str, float f) {
        // Subtracting 0.0f is a zero delay, kept parallel to progress. A zero f would give
        // infinity, which clamps to 1, or NaN exactly at the beat, which clamp returns unchanged.
        if (view.animate && view.beats.containsKey(str)) {
            return clamp(((view.elapsedSeconds() - ((Number) view.beats.get(str)).floatValue()) - 0.0f) / f, 0.0f, 1.0f);
        }
        return 0.0f;
    }

    /**
     * Returns 1 when animation is off, so static views show every effect in its final state. A
     * missing beat falls back to defaultTime. Example: no beat, defaultTime 1.8, duration 1.4,
     * elapsed 2.5 gives 0.5.
     */
    public final float progress(String key, float defaultTime, float duration, float delay) {
        if (!this.animate) {
            return 1.0f;
        }
        float fElapsedSeconds = elapsedSeconds();
        // setBeats fills the map from Map<String, Float>, so the cast holds. A missing key yields
        // null and switches to defaultTime.
        Float fValueOf = (Float) this.beats.get(key);
        return clamp(((fElapsedSeconds - (fValueOf != null ? fValueOf.floatValue() : defaultTime)) - delay) / duration, 0.0f, 1.0f);
    }

    /**
     * A startTime of 0 means start() has not been called yet, so every beat reads as not reached.
     * uptimeMillis does not advance during deep sleep.
     */
    public final float elapsedSeconds() {
        if (this.startTime == 0) {
            return 0.0f;
        }
        return (SystemClock.uptimeMillis() - this.startTime) / 1000.0f;
    }

    /**
     * Returns defaultAlpha without a beat and 255 when not animating. Otherwise it fades from 72
     * to 255 over 0.5 s. Example: 0.25 s after the beat gives 0.5 × 183 + 72 = 163.
     */
    public final int fadeAlpha(int defaultAlpha, String key) {
        Float time = (Float) this.beats.get(key);
        if (time != null) {
            float fVal = time.floatValue();
            if (!this.animate) {
                return 255;
            }
            // The 183 range plus the floor of 72 lands exactly on 255 at full progress.
            return (int) (clamp((elapsedSeconds() - fVal) / 0.5f, 0.0f, 1.0f) * 183 + 72);
        }
        return defaultAlpha;
    }

    /**
     * True only while animating, for the half-open 2.6 s window starting at the beat.
     */
    public final boolean isInWindow(String key) {
        if (this.animate) {
            Float time = (Float) this.beats.get(key);
            if (time != null) {
                float timeVal = time.floatValue();
                if (elapsedSeconds() >= timeVal && elapsedSeconds() < timeVal + 2.6f) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A number stays visible unless animation is on and its "n<number>" beat exists and has not
     * been reached.
     */
    public final boolean isBeatShown(int number) {
        if (this.animate) {
            Float time = (Float) this.beats.get("n" + number);
            if (time != null) {
                return elapsedSeconds() >= time.floatValue();
            }
        }
        return true;
    }

    /**
     * Lays out the clocks side by side in equal cells and lets each one pop in on its own
     * "c<index>" beat.
     */
    public final void drawClocks(Canvas canvas, JSONObject config) throws JSONException {
        JSONArray items = config.optJSONArray("items");
        if (items == null) {
            items = new JSONArray();
        }
        // length is used only to size the cells. The draw loop reads items.length() again, so an
        // empty array still draws nothing.
        int length = items.length();
        // Treating an empty list as one cell keeps cellWidth finite. The loop then draws nothing.
        if (length < 1) {
            length = 1;
        }
        // Example: a 900-wide view with 3 items gives 300-unit cells, centred at x 150, 450 and
        // 750.
        float cellWidth = (float) getWidth() / length;
        boolean arrow = config.optBoolean("arrow");
        boolean hasIcon = false;
        // getJSONObject throws JSONException for an item that is not an object. onDraw rethrows it
        // unchanged.
        for (int index = 0; index < items.length(); index++) {
            if (items.getJSONObject(index).has("icon")) {
                hasIcon = true;
                break;
            }
        }
        // When any item has an icon, the clocks shrink and move down to leave room for the icon
        // above them.
        float radius = Math.min(getHeight() * (hasIcon ? 0.2f : 0.24f), 0.3f * cellWidth);
        float y = getHeight() * (hasIcon ? 0.52f : 0.4f);
        int n = items.length();
        for (int i = 0; i < n; i++) {
            JSONObject item = items.getJSONObject(i);
            float f = (i + 0.5f) * cellWidth;
            String icon = item.optString("icon");
            if (isBlank(icon)) {
                icon = null;
            }
            Bitmap iconBitmap = icon != null ? getBitmap(icon) : null;
            // A clock without a beat shows at full size. Otherwise it scales from 85% to 100% and
            // fades in over 0.45 s.
            float fEaseOut = !this.beats.containsKey("c" + i) ? 1.0f : easeOut(progress("c" + i, 0.0f, 0.45f, 0.0f));
            // A clock whose beat has not arrived is skipped entirely, including its icon, label
            // and arrow.
            if (!(fEaseOut <= 0.0f)) {
                canvas.save();
                // Scales about the clock centre, so a popping clock grows in place. The icon and
                // label sit inside this save and scale with it.
                canvas.scale((fEaseOut * 0.15f) + 0.85f, (fEaseOut * 0.15f) + 0.85f, f, y);
                int alpha = (int) (255 * fEaseOut);
                if (iconBitmap != null) {
                    this.paint.setAlpha(alpha);
                    // The icon box spans from 2.05 to 1.12 radii above the clock centre. fitBitmap
                    // bottom-aligns the icon in it.
                    canvas.drawBitmap(iconBitmap, null, fitBitmap(iconBitmap, f - (0.55f * radius), y - (2.05f * radius), f + (0.55f * radius), y - (1.12f * radius)), this.paint);
                }
                // Only items with "from" animate, and each uses its own "sweep<index>" key unless
                // shared "hour" or "minute" beats exist.
                drawClock(canvas, f, y, radius, item, this.animate && item.has("from"), "sweep" + i, alpha);
                this.paint.setColor(Color.rgb(81, 67, 109));
                this.paint.setAlpha(alpha);
                this.paint.setStyle(Paint.Style.FILL);
                this.paint.setTextSize(radius * 0.24f);
                this.paint.setTypeface(Typeface.DEFAULT_BOLD);
                this.paint.setTextAlign(Paint.Align.CENTER);
                // The label sits 1.35 radii below the clock centre and shares the clock's pop-in
                // alpha. The alpha is reset to 255 before the restore.
                canvas.drawText(item.optString("label"), f, (1.35f * radius) + y, this.paint);
                this.paint.setAlpha(255);
                canvas.restore();
                // The arrow sits on the cell border between clocks i − 1 and i, and appears only
                // after clock i has fully popped in.
                if (arrow && i > 0 && fEaseOut >= 1.0f) {
                    this.paint.setColor(Color.rgb(139, 123, 176));
                    this.paint.setTextSize(radius * 0.5f);
                    this.paint.setStyle(Paint.Style.FILL);
                    this.paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText("→", cellWidth * i, (radius * 0.18f) + y, this.paint);
                }
            }
        }
    }

    /**
     * Draws one clock face with hour and minute hands. With "from" it sweeps the hands from that
     * time to hour and minute, defaulting to 3:00.
     */
    public final void drawClock(Canvas canvas, float cx, float cy, float radius, JSONObject config, boolean animated, String sweepKey, int alpha) {
        float regularAngle2;
        // A missing hour or minute defaults to 3:00. hour % 12 treats 12 and 0 alike.
        int hourVal = config.optInt("hour", 3);
        int minVal = config.optInt("minute", 0);
        JSONObject from = config.optJSONObject("from");
        float regularAngle = 0.0f;
        if (from != null) {
            // Without "from" both start angles stay 0, so an animated hand sweeps up from 12
            // o'clock. A "from" without an hour starts the hour hand at 12.
            regularAngle = (((from.optInt("hour", 12) % 12) + (from.optInt("minute", 0) / 60.0f)) * 30.0f);
        }
        float minuteA1 = 0.0f;
        if (from != null) {
            // The minute hand starts at 6° per minute of "from". Example: :45 gives 270°.
            minuteA1 = from.optInt("minute", 0) * 6.0f;
        }
        // The hour hand moves 30° per hour plus the minute fraction. Example: 3:30 gives (3 + 0.5)
        // × 30 = 105°. Angles run clockwise from 12 o'clock.
        float minAngle = ((hourVal % 12) + (minVal / 60.0f)) * 30.0f;
        float minMinAngle = minVal * 6.0f;
        if (!animated) {
            regularAngle2 = 1.0f;
        } else {
            // A shared "hour" or "minute" beat overrides the per-clock sweep key. With neither
            // beat present, the sweep starts at 1.8 s and takes 1.4 s.
            regularAngle2 = easeOut(progress(this.beats.containsKey("hour") ? "hour" : sweepKey, 1.8f, 1.4f, 0.0f));
        }
        float minElapsedProgress = !animated ? 1.0f : easeOut(progress(this.beats.containsKey("minute") ? "minute" : sweepKey, 1.8f, 1.4f, 0.0f));
        // Linear blend from the start angle to the target angle. Example: from 9:00 (270°) to 3:00
        // (90°) at progress 0.5 gives 180°, the 6 o'clock position.
        float curHourAngle = ((minAngle - regularAngle) * regularAngle2) + regularAngle;
        // Adding 360 before the modulo makes the minute hand always travel clockwise. Example:
        // from :45 (270°) to :15 (90°) gives (90 − 270 + 360) % 360 = 180° of travel. Equal start
        // and end minutes give zero travel, not a full turn.
        float minTravel = ((minMinAngle - minuteA1 + 360.0f) % 360.0f) * minElapsedProgress;
        float minDrawAngle = minuteA1 + minTravel;

        // visibilityPredicate is invoked with "hour" and "minute" below. A true result paints that
        // hand in the same orange as "emphasize".
        TimedVisibilityPredicate visibilityPredicate = new TimedVisibilityPredicate(animated, this);

        Bitmap faceBitmap = getBitmap("clock-face");
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setAlpha(alpha);
        if (faceBitmap != null) {
            canvas.drawBitmap(faceBitmap, null, new RectF(cx - radius, cy - radius, cx + radius, cy + radius), this.paint);
        } else {
            this.paint.setColor(Color.WHITE);
            this.paint.setAlpha(alpha);
            canvas.drawCircle(cx, cy, radius, this.paint);
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setColor(this.colorAccent);
            this.paint.setAlpha(alpha);
            this.paint.setStrokeWidth(radius * 0.07f);
            canvas.drawCircle(cx, cy, radius, this.paint);
            this.paint.setStyle(Paint.Style.FILL);
        }
        // Dots and numerals are drawn only for the vector face, because the face bitmap is
        // expected to carry its own. Every third dot is larger.
        for (int n = 1; n < 13 && faceBitmap == null; n++) {
            // n × 30 − 90 puts 12 straight up, because Canvas angles grow clockwise from 3
            // o'clock. Example: n = 3 gives 0°, the 3 o'clock position.
            double rad = Math.toRadians((n * 30) - 90);
            this.paint.setColor(this.colorAccent);
            this.paint.setAlpha(alpha);
            canvas.drawCircle(
                cx + ((float) Math.cos(rad) * radius * 0.9f),
                cy + ((float) Math.sin(rad) * radius * 0.9f),
                ((n % 3 == 0 ? 0.045f : 0.028f) * radius),
                this.paint
            );
            this.paint.setColor(Color.rgb(61, 43, 96));
            this.paint.setAlpha(alpha);
            this.paint.setTextSize(0.19f * radius);
            this.paint.setTypeface(Typeface.DEFAULT_BOLD);
            this.paint.setTextAlign(Paint.Align.CENTER);
            // Numerals sit at 70% of the radius and dots at 90%. The 0.07 radius baseline offset
            // roughly centres each numeral on its point.
            canvas.drawText(String.valueOf(n), cx + ((float) Math.cos(rad) * radius * 0.7f), radius * 0.07f + (cy + ((float) Math.sin(rad) * radius * 0.7f)), this.paint);
        }
        String emphasize = config.optString("emphasize");
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeCap(Paint.Cap.ROUND);

        // Hour hand
        double hourRad = Math.toRadians((curHourAngle * 1.0f) - 90);
        this.paint.setColor("hour".equals(emphasize) || ((Boolean) visibilityPredicate.invoke("hour")).booleanValue() ? Color.rgb(226, 87, 46) : Color.rgb(42, 31, 69));
        this.paint.setStrokeWidth(radius * 0.1f);
        // Paint.setColor also replaces the alpha, so the clock's alpha has to be set again after
        // every colour change. The same pattern repeats throughout this class.
        this.paint.setAlpha(alpha);
        canvas.drawLine(cx, cy, cx + ((float) Math.cos(hourRad) * radius * 0.45f), cy + ((float) Math.sin(hourRad) * radius * 0.45f), this.paint);

        // Minute hand
        double minRad = Math.toRadians((minDrawAngle * 1.0f) - 90);
        this.paint.setColor("minute".equals(emphasize) || ((Boolean) visibilityPredicate.invoke("minute")).booleanValue() ? Color.rgb(226, 87, 46) : Color.rgb(139, 92, 246));
        this.paint.setStrokeWidth(radius * 0.06f);
        this.paint.setAlpha(alpha);
        canvas.drawLine(cx, cy, cx + ((float) Math.cos(minRad) * radius * 0.68f), cy + ((float) Math.sin(minRad) * radius * 0.68f), this.paint);

        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(Color.rgb(42, 31, 69));
        this.paint.setAlpha(alpha);
        // The hub is drawn after both hands, so it covers where they meet at the centre.
        canvas.drawCircle(cx, cy, radius * 0.06f, this.paint);
        this.paint.setAlpha(255);

        // The faint arc traces the minute hand's path for 5 s after the sweep beat, fading out
        // over the last 1.5 s from a peak alpha of 90.
        if (animated && from != null && minElapsedProgress > 0
                && this.beats.containsKey(this.beats.containsKey("minute") ? "minute" : sweepKey)) {
            String minute = this.beats.containsKey("minute") ? "minute" : sweepKey;
            float sweepStart = ((Number) this.beats.get(minute)).floatValue();
            if (elapsedSeconds() < sweepStart + 5) {
                this.paint.setStyle(Paint.Style.STROKE);
                this.paint.setStrokeWidth(radius * 0.07f);
                this.paint.setStrokeCap(Paint.Cap.BUTT);
                this.paint.setColor(Color.rgb(139, 92, 246));
                // Example: 4.25 s after the beat gives (1 − 0.5) × 90 = 45. Before 3.5 s the clamp
                // holds the alpha at 90.
                this.paint.setAlpha((int) ((1.0f - clamp((elapsedSeconds() - sweepStart - 3.5f) / 1.5f, 0.0f, 1.0f)) * 90));
                // The arc starts at the minute hand's starting angle and sweeps minTravel, so it
                // covers exactly the ground the hand has crossed so far, at 80% of the radius.
                canvas.drawArc(new RectF(cx - (radius * 0.8f), cy - (radius * 0.8f), (radius * 0.8f) + cx, (radius * 0.8f) + cy), minuteA1 - 90.0f, minTravel, false, this.paint);
                this.paint.setAlpha(255);
                this.paint.setStyle(Paint.Style.FILL);
            }
        }

        // Beats "ring1" to "ring12" circle the matching numeral for 2.6 s. The circle pulses by
        // ±12% of its size and fades out between 2.0 and 2.6 s.
        for (int n = 1; n < 13; n++) {
            String key = "ring" + n;
            if (isInWindow(key)) {
                float f5 = elapsedSeconds() - ((Number) this.beats.get(key)).floatValue();
                double angle = Math.toRadians((n * 30) - 90);
                // sin(6t) repeats every 2π/6, about 1.05 s, so each ring pulses about two and a
                // half times in its 2.6 s window.
                float pulse = 1.0f + ((float) Math.sin(6.0f * f5) * 0.12f);
                this.paint.setStyle(Paint.Style.STROKE);
                this.paint.setStrokeWidth(radius * 0.045f);
                this.paint.setColor(Color.rgb(226, 87, 46));
                this.paint.setAlpha((int) ((1.0f - clamp((f5 - 2.0f) / 0.6f, 0.0f, 1.0f)) * 255));
                canvas.drawCircle(
                    cx + ((float) Math.cos(angle) * radius * 0.7f),
                    cy + ((float) Math.sin(angle) * radius * 0.7f),
                    radius * 0.15f * pulse,
                    this.paint
                );
                this.paint.setAlpha(255);
                this.paint.setStyle(Paint.Style.FILL);
            }
        }
    }

    /**
     * Draws the water-cycle scene in the same 400 by 260 unit space as the plant. Highlight
     * entries are integer stage indices: 0 sun, 1 steam, 2 cloud, 3 rain, 4 river.
     */
    public final void drawCycle(Canvas canvas, JSONObject config) throws JSONException {
        float width = getWidth() / 400.0f;
        float fHeight = this.dark ? getHeight() : getHeight() * 0.82f;
        float fMin = Math.min(width, fHeight / 260.0f);
        float fWidth = (getWidth() - fMin * 400.0f) / 2.0f;
        float fHeight2 = this.dark ? (getHeight() - fMin * 260.0f) / 2.0f : 0.0f;
        canvas.save();
        canvas.translate(fWidth, fHeight2);
        canvas.scale(fMin, fMin);
        JSONArray highlight = config.optJSONArray("highlight");
        List highlighted;
        if (highlight != null) {
            ArrayList indices = new ArrayList(highlight.length());
            for (int index = 0; index < highlight.length(); index++) {
                // getInt throws JSONException for an entry it cannot read as a number, and onDraw
                // rethrows it.
                indices.add(Integer.valueOf(highlight.getInt(index)));
            }
            highlighted = indices;
        } else {
            highlighted = Collections.emptyList();
        }
        // Modes 2 and 3 take integer stage indices rather than names. Their results are read as an
        // int alpha and as a Boolean motion gate.
        ItemStateFunction alphaFor = new ItemStateFunction(this, highlighted, 2);
        ItemStateFunction isActive = new ItemStateFunction(this, highlighted, 3);
        boolean numbers = config.optBoolean("numbers");
        float elapsed = elapsedSeconds();
        this.paint.setStyle(Paint.Style.FILL);
        Bitmap landscapeBitmap = getBitmap("landscape");
        Bitmap sunBitmap = getBitmap("sun");
        Bitmap cloudBitmap = getBitmap("cloud");
        Path path = new Path();
        // The card outline is a rounded path, so clipPath can trim the square landscape bitmap to
        // the same 18-unit corners.
        path.addRoundRect(new RectF(0.0f, 0.0f, 400.0f, 260.0f), 18.0f, 18.0f, Path.Direction.CW);
        canvas.save();
        // Only the landscape is clipped to the rounded card, so the sun and cloud may overlap its
        // edge.
        canvas.clipPath(path);
        if (landscapeBitmap != null) {
            this.paint.setAlpha(255);
            canvas.drawBitmap(landscapeBitmap, null, new RectF(0.0f, 0.0f, 400.0f, 260.0f), this.paint);
        } else {
            // Fallback backdrop: a pale sky, a green hill band rising to the right, and a wavy
            // blue lake on the left 240 units.
            this.paint.setColor(Color.rgb(234, 243, 255));
            canvas.drawRect(0.0f, 0.0f, 400.0f, 260.0f, this.paint);
            this.paint.setColor(Color.rgb(159, 211, 140));
            Path path2 = new Path();
            path2.moveTo(0.0f, 215.0f);
            path2.cubicTo(60.0f, 170.0f, 120.0f, 170.0f, 180.0f, 200.0f);
            path2.cubicTo(230.0f, 225.0f, 300.0f, 215.0f, 400.0f, 190.0f);
            path2.lineTo(400.0f, 260.0f);
            path2.lineTo(0.0f, 260.0f);
            path2.close();
            canvas.drawPath(path2, this.paint);
            this.paint.setColor(Color.rgb(88, 169, 232));
            Path path3 = new Path();
            path3.moveTo(0.0f, 200.0f);
            path3.cubicTo(40.0f, 190.0f, 80.0f, 210.0f, 120.0f, 200.0f);
            path3.cubicTo(160.0f, 190.0f, 200.0f, 210.0f, 240.0f, 200.0f);
            path3.lineTo(240.0f, 260.0f);
            path3.lineTo(0.0f, 260.0f);
            path3.close();
            canvas.drawPath(path3, this.paint);
        }
        // Ends the clip, so everything below is drawn unclipped.
        canvas.restore();
        if (sunBitmap != null) {
            this.paint.setAlpha(((Number) alphaFor.invoke(0)).intValue());
            canvas.drawBitmap(sunBitmap, null, fitBitmap(sunBitmap, 20.0f, 16.0f, 88.0f, 84.0f), this.paint);
            this.paint.setAlpha(255);
        } else {
            this.paint.setColor(Color.rgb(255, 204, 51));
            this.paint.setAlpha(((Number) alphaFor.invoke(0)).intValue());
            canvas.drawCircle(58.0f, 58.0f, 28.0f, this.paint);
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeWidth(4.0f);
            this.paint.setStrokeCap(Paint.Cap.ROUND);
            this.paint.setColor(Color.rgb(255, 180, 0));
            this.paint.setAlpha(((Number) alphaFor.invoke(0)).intValue());
            for (int i = 0; i < 8; i++) {
                double dRadians = Math.toRadians((i * 45) - 90);
                canvas.drawLine(
                    (float) Math.cos(dRadians) * 36.0f + 58.0f,
                    (float) Math.sin(dRadians) * 36.0f + 58.0f,
                    (float) Math.cos(dRadians) * 48.0f + 58.0f,
                    (float) Math.sin(dRadians) * 48.0f + 58.0f,
                    this.paint
                );
            }
        }
        this.paint.setColor(Color.rgb(95, 143, 214));
        this.paint.setAlpha(((Number) alphaFor.invoke(1)).intValue());
        this.paint.setStrokeWidth(4.0f);
        this.paint.setStyle(Paint.Style.STROKE);
        // The paint is shared, so the dash effect must be cleared once the steam is drawn.
        this.paint.setPathEffect(new DashPathEffect(new float[]{6.0f, 6.0f}, 0.0f));
        int i2 = 0;
        for (Float steamX : Arrays.asList(new Float[]{120.0f, 150.0f, 180.0f})) {
            int i3 = i2 + 1;
            float fFloatValue = steamX.floatValue();
            // Steam rises up to 14 units per 2.4 s cycle, staggered by 0.4 s, and only while stage
            // 1 is active.
            float rise = ((Boolean) isActive.invoke(1)).booleanValue() ? (i2 * 0.4f + elapsed) % 2.4f / 2.4f * 14.0f : 0.0f;
            Path path4 = new Path();
            // Each plume is two identical 36-unit S curves stacked 72 units tall, starting at y
            // 188 and lifted by rise.
            path4.moveTo(fFloatValue, 188.0f - rise);
            path4.rCubicTo(-8.0f, -12.0f, 8.0f, -24.0f, 0.0f, -36.0f);
            path4.rCubicTo(-8.0f, -12.0f, 8.0f, -24.0f, 0.0f, -36.0f);
            canvas.drawPath(path4, this.paint);
            i2 = i3;
        }
        this.paint.setPathEffect(null);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(Color.rgb(74, 121, 201));
        this.paint.setAlpha(((Number) alphaFor.invoke(1)).intValue());
        Path path5 = new Path();
        // A small triangle with its apex at (150, 104), just above the middle plume, drawn with
        // the steam's alpha.
        path5.moveTo(150.0f, 104.0f);
        path5.rLineTo(-10.0f, 14.0f);
        path5.rLineTo(20.0f, 0.0f);
        path5.close();
        canvas.drawPath(path5, this.paint);
        if (cloudBitmap != null) {
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setAlpha(((Number) alphaFor.invoke(2)).intValue());
            float drift;
            if (((Boolean) isActive.invoke(2)).booleanValue()) {
                // The cloud drifts ±6 units sideways with a period of 2π/1.2, about 5.2 s, but
                // only while stage 2 is active.
                drift = (float) Math.sin(1.2f * elapsed) * 6.0f;
            } else {
                drift = 0.0f;
            }
            // After the "s2" beat the cloud grows from 55% to 100% over 1.6 s. Example: halfway,
            // easeOut gives 0.875, so the scale is about 0.94.
            float cloudScale = this.beats.containsKey("s2") ? easeOut(progressOf(this, "s2", 1.6f)) * 0.45f + 0.55f : 1.0f;
            // The drift moves the fitted box itself, so the scale pivot at the box centre moves
            // with the cloud.
            RectF cloudRect = fitBitmap(cloudBitmap, drift + 240.0f, 21.0f, drift + 376.0f, 99.0f);
            canvas.save();
            canvas.scale(cloudScale, cloudScale, cloudRect.centerX(), cloudRect.centerY());
            canvas.drawBitmap(cloudBitmap, null, cloudRect, this.paint);
            canvas.restore();
            this.paint.setAlpha(255);
        } else {
            this.paint.setColor(Color.WHITE);
            this.paint.setAlpha(((Number) alphaFor.invoke(2)).intValue());
            canvas.drawCircle(280.0f, 70.0f, 28.0f, this.paint);
            canvas.drawCircle(312.0f, 58.0f, 34.0f, this.paint);
            canvas.drawCircle(346.0f, 74.0f, 26.0f, this.paint);
            canvas.drawRoundRect(new RectF(252.0f, 70.0f, 372.0f, 100.0f), 15.0f, 15.0f, this.paint);
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeWidth(3.0f);
            this.paint.setColor(Color.rgb(183, 200, 232));
            this.paint.setAlpha(((Number) alphaFor.invoke(2)).intValue());
            canvas.drawCircle(280.0f, 70.0f, 28.0f, this.paint);
            canvas.drawCircle(312.0f, 58.0f, 34.0f, this.paint);
            canvas.drawCircle(346.0f, 74.0f, 26.0f, this.paint);
            this.paint.setStyle(Paint.Style.FILL);
        }
        this.paint.setColor(Color.rgb(63, 139, 224));
        this.paint.setAlpha(((Number) alphaFor.invoke(3)).intValue());
        // Four drops at x 276 to 348, 24 units apart, fall from y 112 under the cloud and share
        // the rain alpha.
        Iterator itIterator2 = Arrays.asList(new Float[]{276.0f, 300.0f, 324.0f, 348.0f}).iterator();
        int i4 = 0;
        while (itIterator2.hasNext()) {
            int i5 = i4 + 1;
            float dropX = ((Number) itIterator2.next()).floatValue();
            // Raindrops fall up to 60 units per 1.6 s cycle, staggered by 0.3 s.
            float fall = ((Boolean) isActive.invoke(3)).booleanValue() ? (i4 * 0.3f + elapsed) % 1.6f / 1.6f * 60.0f : 0.0f;
            Path path6 = new Path();
            path6.moveTo(dropX, fall + 112.0f);
            path6.rQuadTo(-7.0f, 12.0f, 0.0f, 18.0f);
            path6.rQuadTo(7.0f, -6.0f, 0.0f, -18.0f);
            path6.close();
            canvas.drawPath(path6, this.paint);
            i4 = i5;
        }
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(6.0f);
        this.paint.setColor(Color.rgb(63, 139, 224));
        this.paint.setAlpha(((Number) alphaFor.invoke(4)).intValue());
        if (((Boolean) isActive.invoke(4)).booleanValue()) {
            // The negative phase, growing with time, makes the dashes run along the river at 40
            // units per second.
            this.paint.setPathEffect(new DashPathEffect(new float[]{10.0f, 8.0f}, -elapsed * 40.0f));
        }
        // The river runs from (330, 190) down to the left, to (240, 215). With no dash effect set
        // it is drawn as a solid line.
        Path path7 = new Path();
        path7.moveTo(330.0f, 190.0f);
        path7.cubicTo(300.0f, 205.0f, 270.0f, 200.0f, 240.0f, 215.0f);
        canvas.drawPath(path7, this.paint);
        this.paint.setPathEffect(null);
        Bitmap puddleBitmap = getBitmap("puddle");
        if (puddleBitmap != null && this.beats.containsKey("puddle")) {
            // The puddle fades in over 0.4 s after "puddle", then shrinks to 10% toward its bottom
            // edge and fades over 1.4 s after "gone". It is hidden once gone.
            float appear = progressOf(this, "puddle", 0.4f);
            float fEaseOut = easeOut(progressOf(this, "gone", 1.4f));
            if (appear > 0.0f && fEaseOut < 1.0f) {
                RectF puddleRect = fitBitmap(puddleBitmap, 30.0f, 206.0f, 150.0f, 252.0f);
                this.paint.setStyle(Paint.Style.FILL);
                this.paint.setAlpha((int) ((1.0f - fEaseOut) * (255 * appear)));
                canvas.save();
                float shrink = 1.0f - fEaseOut * 0.9f;
                // Scaling about the bottom centre makes the puddle shrink into the ground instead
                // of toward its middle. Example: appear 1 and gone eased to 0.5 give alpha 127 and
                // scale 0.55.
                canvas.scale(shrink, shrink, puddleRect.centerX(), puddleRect.bottom);
                canvas.drawBitmap(puddleBitmap, null, puddleRect, this.paint);
                canvas.restore();
                this.paint.setAlpha(255);
            }
        }
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(Color.rgb(74, 121, 201));
        this.paint.setAlpha(((Number) alphaFor.invoke(4)).intValue());
        Path path8 = new Path();
        // A small triangle at the river's lower end, sharing the river alpha, closes the scene.
        path8.moveTo(246.0f, 212.0f);
        path8.rLineTo(-14.0f, 4.0f);
        path8.rLineTo(10.0f, 10.0f);
        path8.close();
        canvas.drawPath(path8, this.paint);
        this.paint.setAlpha(255);
        if (numbers) {
            for (kotlin.Pair entry : Arrays.asList(new kotlin.Pair[]{
                    new kotlin.Pair(Integer.valueOf(1), new kotlin.Pair(Float.valueOf(206.0f), Float.valueOf(150.0f))),
                    new kotlin.Pair(Integer.valueOf(2), new kotlin.Pair(Float.valueOf(372.0f), Float.valueOf(42.0f))),
                    new kotlin.Pair(Integer.valueOf(3), new kotlin.Pair(Float.valueOf(372.0f), Float.valueOf(150.0f))),
                    new kotlin.Pair(Integer.valueOf(4), new kotlin.Pair(Float.valueOf(206.0f), Float.valueOf(232.0f)))
            })) {
                int number = ((Number) entry.getFirst()).intValue();
                kotlin.Pair point = (kotlin.Pair) entry.getSecond();
                if (isBeatShown(number)) {
                    this.paint.setColor(this.colorAccent);
                    canvas.drawCircle(((Number) point.getFirst()).floatValue(), ((Number) point.getSecond()).floatValue(), 16.0f, this.paint);
                    this.paint.setColor(Color.WHITE);
                    this.paint.setTextSize(20.0f);
                    this.paint.setTypeface(Typeface.DEFAULT_BOLD);
                    this.paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(String.valueOf(number), ((Number) point.getFirst()).floatValue(), ((Number) point.getSecond()).floatValue() + 7.0f, this.paint);
                }
            }
        }
        canvas.restore();
    }

    /**
     * Cuts a pizza into "parts" slices with an optional knife pass, then moves the first slice
     * onto a plate and can rejoin it on "whole".
     */
    public final void drawPizzaSlice(Canvas canvas, JSONObject config) {
        int parts = config.optInt("parts", 2);
        // The slice count is clamped to 1 to 12.
        int sliceCount = parts < 1 ? 1 : (parts > 12 ? 12 : parts);
        // Without "highlight" every slice is bright. drawPizza lights the sectors whose index is
        // below this value, so 0 dims all slices and any value at or above the slice count lights
        // them all.
        int highlightEnd = config.has("highlight") ? config.optInt("highlight") : sliceCount;
        Bitmap knifeBitmap = getBitmap("knife");
        Bitmap plateBitmap = getBitmap("plate");

        // The plate animation needs both the "slice" beat and the plate bitmap. It shifts the
        // pizza to 30% of the width to leave room for the plate.
        boolean animated = this.beats.containsKey("slice") && plateBitmap != null;

        float size;
        if (this.dark) {
            size = Math.min(getHeight() * 0.36f, getWidth() * 0.2f);
        } else if (animated) {
            size = Math.min(getHeight() * 0.26f, getWidth() * 0.17f);
        } else {
            size = Math.min(getHeight() * 0.3f, getWidth() * 0.22f);
        }
        float cy = this.dark ? getHeight() * 0.5f : getHeight() * 0.46f;
        // The knife crosses once over 0.7 s after "cut". Without the knife the cut counts as
        // already done.
        float cutProgress = this.beats.containsKey("cut") && knifeBitmap != null ? progressOf(this, "cut", 0.7f) : 1.0f;

        // The white slice outlines grow in over 1.3 s, 0.45 s after the knife starts when it is
        // shown. Without a "cut" beat they start at 3.0 s.
        float s = progress("cut", 3.0f, 1.3f, this.beats.containsKey("cut") && knifeBitmap != null ? 0.45f : 0.0f);
        float e = easeOut(progressOf(this, "whole", 1.0f));
        // With animation off, progress returns 1 and progressOf returns 0. A static view therefore
        // shows full outlines and fully spread slices, with no plate move and no rejoin.
        float e2 = easeOut(progress("separate", 4.3f, 1.5f, 0.0f));
        // A "whole" beat scales both the separation and the slice's trip to the plate back to 0.
        float remaining = 1.0f - e;
        // Example: separation eased to 0.8 and "whole" eased to 0.25 give v = 0.8 × 0.75 = 0.6.
        float v = e2 * remaining;
        float s2 = easeOut(progressOf(this, "slice", 1.0f)) * remaining;
        float cx2 = animated ? getWidth() * 0.3f : getWidth() * 0.5f;

        kotlin.Pair sliceOffset = null;

        if (plateBitmap != null && s2 > 0.0f) {
            // The plate sits two sizes right of the pizza and 0.1 size lower. Example: size 100
            // and cx2 300 give a plate centred at (500, cy + 10), 180 units across.
            float px = size * 2.0f + cx2;
            float py = 0.1f * size + cy;
            this.paint.setAlpha((int) (255 * s2));
            float half = 0.9f * size;
            canvas.drawBitmap(plateBitmap, null, new RectF(px - half, py - half, px + half, py + half), this.paint);
            this.paint.setAlpha(255);
            // This is the first slice's middle angle. Example: 4 slices give −90 + 45 = −45°. The
            // offset moves that slice's centroid, at half radius, onto the plate centre.
            double rad = Math.toRadians(180.0f / sliceCount + -90.0f);
            Float offsetX = (px - ((float) Math.cos(rad) * size * 0.5f + cx2)) * s2;
            Float offsetY = (py - ((float) Math.sin(rad) * size * 0.5f + cy)) * s2;
            sliceOffset = new kotlin.Pair(offsetX, offsetY);
        }

        // The mask 1024 is 0x400 alone: bubble is reset to 0, while sliceOffset and whole pass
        // through as computed above.
        drawPizza(this, canvas, cx2, cy, size, sliceCount, s, v, highlightEnd, config.optBoolean("count"), sliceOffset, 0.0f, 1.0f - s2 * 0.3f, 1024);

        // The knife is drawn only mid-cut. It moves from 1.7 to −1.7 sizes about the pizza centre
        // and keeps the bitmap's aspect ratio.
        if (knifeBitmap != null && cutProgress > 0.0f && cutProgress < 1.0f) {
            // Example: cutProgress 0.5 puts the knife centre on cx2. Because progressOf is 0 when
            // not animating, the knife never appears in a static view.
            float knifeX = size * 1.7f + cx2 - 3.4f * size * cutProgress;
            float knifeW = 2.2f * size;
            float knifeH = knifeBitmap.getHeight() * knifeW / knifeBitmap.getWidth();
            this.paint.setAlpha(255);
            float knifeY = cy - size * 0.15f;
            canvas.drawBitmap(knifeBitmap, null, new RectF(knifeX - (knifeW / 2.0f), knifeY - (knifeH / 2.0f), knifeX + (knifeW / 2.0f), knifeY + (knifeH / 2.0f)), this.paint);
        }
    }

    /**
     * Cubic ease-out 1 − (1 − x)³ for x in [0, 1]. Example: 0.5 gives 0.875.
     */
    public static float easeOut(float x) {
        float x2 = 1.0f - x;
        return 1.0f - ((x2 * x2) * x2);
    }

    /**
     * Draws a pizza split into `slices` equal sectors, clockwise from 12 o'clock. It uses the
     * "pizza" bitmap clipped per sector when that bitmap is loaded, and drawn crust, sauce and
     * cheese arcs otherwise. Sectors with index below highlightEnd are drawn fully opaque and the
     * rest are dimmed. `slices` is taken as at least 1, since it divides 360.
     */
    public static void drawPizza(IllustrationView view, Canvas canvas, float cx, float cy, float radius, int slices, float highlightPulse, float separation, int highlightEnd, boolean showLabels, kotlin.Pair sliceOffset, float bubble, float whole, int i2SkipVisual) {

        // Set bits of the mask replace the trailing arguments with their defaults.
        if ((i2SkipVisual & 0x200) != 0) {
            sliceOffset = null;
        }
        if ((i2SkipVisual & 0x400) != 0) {
            bubble = 0.0f;
        }
        if ((i2SkipVisual & 0x800) != 0) {
            whole = 1.0f;
        }

        Paint paint = view.paint;
        // Example: 3 slices give 120° sectors whose middles lie at −30°, 90° and 210°.
        float degreesPerSlice = 360.0f / slices;
        Bitmap bitmapImage = getBitmap("pizza");

        if (bitmapImage != null) {
            RectF outer = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
            float radiusMultiplier = 1.06f * radius;
            // The clip sector reaches 6% beyond the bitmap, so only the straight cut edges are
            // clipped and the rim is not.
            RectF inner = new RectF(cx - radiusMultiplier, cy - radiusMultiplier, cx + radiusMultiplier, cy + radiusMultiplier);

            for (int slice = 0; slice < slices; slice++) {
                float midAngle = -90.0f + (slice + 0.5f) * degreesPerSlice;
                double radAngle = Math.toRadians(midAngle);
                // Each slice is pushed outward along its middle angle by up to 7% of the radius;
                // the fallback uses 9%.
                float clipOffsetX = (float) Math.cos(radAngle) * radius * 0.07f * separation;
                float clipOffsetY = (float) Math.sin(radAngle) * radius * 0.07f * separation;
                // Only slice 0 takes the plate offset, the bubble scale of up to 14%, and the
                // whole shrink about its own middle.
                float pieceOffsetX = (slice == 0 && sliceOffset != null) ? ((Number) sliceOffset.getFirst()).floatValue() : 0.0f;
                float pieceOffsetY = (slice == 0 && sliceOffset != null) ? ((Number) sliceOffset.getSecond()).floatValue() : 0.0f;

                canvas.save();
                // The translation joins the outward spread with the plate offset. The scales that
                // follow happen in that moved frame, so slice 0 grows and shrinks where it now
                // sits.
                canvas.translate(clipOffsetX + pieceOffsetX, clipOffsetY + pieceOffsetY);
                if (slice == 0 && bubble > 0.0f) {
                    float scale = 1.0f + (0.14f * bubble);
                    canvas.scale(scale, scale, cx, cy);
                }
                if (slice == 0 && whole < 1.0f) {
                    canvas.scale(whole, whole, cx + ((float) Math.cos(radAngle) * radius * 0.5f), cy + ((float) Math.sin(radAngle) * radius * 0.5f));
                }

                // The sector starts at the centre, arcs along the enlarged circle and closes back,
                // so clipPath keeps one wedge. The clip lasts until this slice's restore.
                Path sector = new Path();
                sector.moveTo(cx, cy);
                float startAngle = -90.0f + (slice * degreesPerSlice);
                sector.arcTo(inner, startAngle, degreesPerSlice);
                sector.close();
                canvas.clipPath(sector);

                paint.setStyle(Paint.Style.FILL);
                // Dimmed sectors use 90 of 255, about 35%, the same ratio as the drawn fallback.
                paint.setAlpha(slice < highlightEnd ? 255 : 90);
                canvas.drawBitmap(bitmapImage, null, outer, paint);
                paint.setAlpha(255);

                // The bitmap path skips the outline for a single slice, which would show only a
                // seam line.
                if (highlightPulse > 0.0f && slices > 1) {
                    paint.setColor(Color.WHITE);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(radius * 0.03f * highlightPulse);
                    // The outline is drawn while the sector clip is still active. Its width scales
                    // with highlightPulse, so the lines grow in as the cut progresses.
                    canvas.drawArc(outer, startAngle, degreesPerSlice, true, paint);
                    paint.setStyle(Paint.Style.FILL);
                }
                // The label for slice k waits for beat "nk" when animating, so the slices can be
                // counted off one at a time.
                if (showLabels && view.isBeatShown(slice + 1)) {
                    float labelX = cx + ((float) Math.cos(radAngle) * radius * 0.6f);
                    float labelY = cy + ((float) Math.sin(radAngle) * radius * 0.6f);
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    paint.setTextSize(radius * 0.3f);
                    // The label is stroked in the accent colour, then filled white on top, so it
                    // reads over any topping.
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(radius * 0.03f);
                    paint.setColor(view.colorAccent);
                    canvas.drawText(String.valueOf(slice + 1), labelX, radius * 0.1f + labelY, paint);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.WHITE);
                    canvas.drawText(String.valueOf(slice + 1), labelX, radius * 0.1f + labelY, paint);
                }
                canvas.restore();
            }
            return;
        }

        for (int fallbackIndex = 0; fallbackIndex < slices; fallbackIndex++) {
            float midAngle = -90.0f + (fallbackIndex + 0.5f) * degreesPerSlice;
            double radAngle = Math.toRadians(midAngle);
            float spreadX = (float) Math.cos(radAngle) * radius * 0.09f * separation;
            float spreadY = (float) Math.sin(radAngle) * radius * 0.09f * separation;
            // 0.35 matches the bitmap path's 90 of 255 alpha for dimmed slices.
            float ratio = fallbackIndex < highlightEnd ? 1.0f : 0.35f;

            canvas.save();
            canvas.translate(spreadX, spreadY);

            // Drawing the crust, then the sauce at 91% and the cheese at 86% of the radius leaves
            // a 9% crust band and a 5% sauce band showing as rings.
            RectF crust = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
            RectF sauce = new RectF(cx - (radius * 0.91f), cy - (radius * 0.91f), cx + (radius * 0.91f), cy + (radius * 0.91f));
            RectF cheese = new RectF(cx - (radius * 0.86f), cy - (radius * 0.86f), cx + (radius * 0.86f), cy + (radius * 0.86f));

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(view.colorCrust);
            paint.setAlpha((int) (255 * ratio));
            canvas.drawArc(crust, -90.0f + (fallbackIndex * degreesPerSlice), degreesPerSlice, true, paint);

            paint.setColor(view.colorTomato);
            paint.setAlpha((int) (255 * ratio));
            canvas.drawArc(sauce, -90.0f + (fallbackIndex * degreesPerSlice), degreesPerSlice, true, paint);

            paint.setColor(view.colorCheese);
            paint.setAlpha((int) (255 * ratio));
            canvas.drawArc(cheese, -90.0f + (fallbackIndex * degreesPerSlice), degreesPerSlice, true, paint);

            // The second topping is drawn only for 4 or fewer slices. The toppings sit ±16% of the
            // slice angle off its middle.
            for (int pep = 0; pep < 2 && (pep != 1 || slices <= 4); pep++) {
                // Example: 4 slices give 90° sectors, so the toppings sit 0.32 × 90 × ±0.5 =
                // ±14.4° off the middle.
                double pepAngle = Math.toRadians(degreesPerSlice * 0.32) * (pep - 0.5) + radAngle;
                // The pepper sits at 42% of the radius with a 7.5% dot, and the leaf at 68% with a
                // 4.6% dot.
                float dist = (pep == 0 ? 0.42f : 0.68f) * radius;
                paint.setColor(pep == 0 ? view.colorPepper : view.colorLeaf);
                paint.setAlpha((int) (255 * ratio));
                canvas.drawCircle(cx + ((float) Math.cos(pepAngle) * dist), cy + ((float) Math.sin(pepAngle) * dist), (pep == 0 ? 0.075f : 0.046f) * radius, paint);
            }
            paint.setAlpha(255);

            // The outline is skipped when highlightPulse is 0, so the slices show no seams until
            // the cut begins.
            if (highlightPulse > 0.0f) {
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(0.035f * radius * highlightPulse);
                canvas.drawArc(crust, -90.0f + (fallbackIndex * degreesPerSlice), degreesPerSlice, true, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            if (showLabels && view.isBeatShown(fallbackIndex + 1)) {
                float labelX = cx + ((float) Math.cos(radAngle) * radius * 0.6f);
                float labelY = cy + ((float) Math.sin(radAngle) * radius * 0.6f);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                paint.setTextSize(radius * 0.3f);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(radius * 0.03f);
                paint.setColor(view.colorAccent);
                canvas.drawText(String.valueOf(fallbackIndex + 1), labelX, radius * 0.1f + labelY, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.WHITE);
                canvas.drawText(String.valueOf(fallbackIndex + 1), labelX, radius * 0.1f + labelY, paint);
            }
            canvas.restore();
        }
    }

    /**
     * Draws one sector from startAngle, measured clockwise from 12 o'clock, with `progress`
     * scaling its alpha.
     */
    public final void drawPizzaPart(Canvas canvas, float cx, float cy, float radius, float startAngle, float sweepAngle, float progress) {
        RectF bounds = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        Bitmap bitmapImage = getBitmap("pizza");
        if (bitmapImage != null) {
            canvas.save();
            Path path = new Path();
            path.moveTo(cx, cy);
            RectF inner = new RectF(cx - (1.06f * radius), cy - (1.06f * radius), cx + (1.06f * radius), cy + (1.06f * radius));
            // Adding −90 turns the 12 o'clock based startAngle into Canvas degrees, which start at
            // 3 o'clock. Example: startAngle 250 draws from 160° on the Canvas.
            path.arcTo(inner, startAngle + -90.0f, sweepAngle);
            path.close();
            canvas.clipPath(path);
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setAlpha((int) (255 * progress));
            canvas.drawBitmap(bitmapImage, null, bounds, this.paint);
            this.paint.setAlpha(255);
            this.paint.setColor(Color.WHITE);
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeWidth(0.03f * radius);
            canvas.drawArc(bounds, startAngle + -90.0f, sweepAngle, true, this.paint);
            this.paint.setStyle(Paint.Style.FILL);
            canvas.restore();
            return;
        }
        // The fallback draws the same crust, sauce and cheese rings as drawPizza's fallback, with
        // a single pepper and no outline.
        RectF sauce = new RectF(cx - (0.91f * radius), cy - (0.91f * radius), cx + (0.91f * radius), (0.91f * radius) + cy);
        RectF cheese = new RectF(cx - (0.86f * radius), cy - (0.86f * radius), cx + (0.86f * radius), (0.86f * radius) + cy);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setAlpha(255);
        this.paint.setColor(this.colorCrust);
        this.paint.setAlpha((int) (255 * progress));
        canvas.drawArc(bounds, startAngle + -90.0f, sweepAngle, true, this.paint);
        this.paint.setColor(this.colorTomato);
        this.paint.setAlpha((int) (255 * progress));
        canvas.drawArc(sauce, startAngle + -90.0f, sweepAngle, true, this.paint);
        this.paint.setColor(this.colorCheese);
        this.paint.setAlpha((int) (255 * progress));
        canvas.drawArc(cheese, startAngle + -90.0f, sweepAngle, true, this.paint);
        // The pepper sits on the sector's middle angle at 45% of the radius. Example: 250° from 0
        // puts it at 125° clockwise from 12.
        double middle = Math.toRadians(sweepAngle / 2 + (startAngle + -90.0f));
        this.paint.setColor(this.colorPepper);
        this.paint.setAlpha((int) (255 * progress));
        canvas.drawCircle(cx + ((float) Math.cos(middle) * radius * 0.45f), cy + ((float) Math.sin(middle) * radius * 0.45f), 0.075f * radius, this.paint);
        this.paint.setAlpha(255);
    }

    /**
     * Draws a white disc with a green check when good and a red cross otherwise.
     */
    public final void drawSmile(Canvas canvas, float cx, float cy, float radius, boolean good) {
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius, this.paint);
        this.paint.setStyle(Paint.Style.STROKE);
        // The rim stroke is 16% of the radius and the marks 30%. Both use round caps, so the mark
        // ends look soft.
        this.paint.setStrokeWidth(0.16f * radius);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setColor(good ? Color.rgb(34, 122, 89) : Color.rgb(192, 57, 43));
        canvas.drawCircle(cx, cy, radius, this.paint);
        this.paint.setStrokeWidth(0.3f * radius);
        if (good) {
            Path path = new Path();
            // The check runs from the left middle down to just below centre, then up to the upper
            // right.
            path.moveTo(cx - (0.5f * radius), cy);
            path.lineTo(cx - (0.12f * radius), cy + (0.38f * radius));
            path.lineTo(cx + (0.55f * radius), cy - (0.4f * radius));
            canvas.drawPath(path, this.paint);
        } else {
            // Two diagonals of ±0.45 radius cross at the centre to form the X.
            canvas.drawLine(cx - (0.45f * radius), cy - (0.45f * radius), cx + (0.45f * radius), cy + (0.45f * radius), this.paint);
            canvas.drawLine(cx + (0.45f * radius), cy - (0.45f * radius), cx - (0.45f * radius), cy + (0.45f * radius), this.paint);
        }
        this.paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Scales the bitmap to fit the box while keeping its aspect ratio, centred horizontally and
     * aligned to the bottom. Example: a 100 by 50 bitmap in an 80 by 80 box becomes 80 by 40 with
     * its top 40 units down.
     */
    public static RectF fitBitmap(Bitmap bitmap, float left, float top, float right, float bottom) {
        // The smaller of the two scale factors keeps the whole bitmap inside the box. Any spare
        // space goes to the sides or above it.
        float scale = Math.min((right - left) / bitmap.getWidth(), (bottom - top) / bitmap.getHeight());
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        float centerX = (left + right) / 2.0f;
        return new RectF(centerX - (width / 2.0f), bottom - height, centerX + (width / 2.0f), bottom);
    }

    /**
     * Returns null until the asset is in the cache, so every caller needs a fallback or a skip.
     * The read holds the map's monitor.
     */
    public static Bitmap getBitmap(String name) {
        HashMap bitmaps = AssetCache.bitmapCache;
        Bitmap bitmap;
        synchronized (bitmaps) {
            bitmap = (Bitmap) bitmaps.get(name);
        }
        return bitmap;
    }

    private static float clamp(float value, float min, float max) {
        // NaN fails both comparisons and comes back unchanged.
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * An empty string counts as blank. isSpaceChar also catches Unicode spaces such as the
     * no-break space, which isWhitespace rejects.
     */
    private static boolean isBlank(String text) {
        for (int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);
            if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
                return false;
            }
        }
        return true;
    }

    // Rethrows a checked exception unchanged from a method that cannot declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception is thrown as is. The
        // RuntimeException return type lets callers write throw sneakyThrow(e) and still satisfy
        // the compiler.
        throw (T) thrown;
    }
}
