/*
 * Runs the whole app in one Activity, rebuilding every screen from scratch: buildScaffold makes a
 * fresh scrolling column and the add helpers append text, buttons and fields to it. Self-paced
 * courses go from the catalog JSON through the library, tutor picker and step screens, and
 * progress is kept in activity preferences under course-prefixed keys. The live classroom signs
 * in, opens a room WebSocket and a peer session, and redraws the whole screen from each state it
 * applies. Network replies arrive on OkHttp threads and are handed to app.callback objects. The
 * counters generation, sessionId and classroomGeneration are captured when work starts, so late
 * replies from an old screen or session can be told apart from current ones.
 */
package com.thinkelution.mugamstudy;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.callback.ActionCallback;
import app.callback.ActionDispatcher;
import app.callback.ActionRunner;
import app.callback.ActionTask;
import app.callback.AnswerHandler;
import app.callback.AnswerSelector;
import app.callback.AssetCache;
import app.callback.BitmapCache;
import app.callback.ChromaKeyView;
import app.callback.ClassroomTask;
import app.callback.ClickDispatcher;
import app.callback.ConditionalClickListener;
import app.callback.ConfettiView;
import app.callback.ConnectionStatsCallback;
import app.callback.ConnectionTask;
import app.callback.CoverImageView;
import app.callback.DelayedTask;
import app.callback.DrawingView;
import app.callback.FocusStyler;
import app.callback.FontSizeAdjuster;
import app.callback.IceServerParser;
import app.callback.IllustrationView;
import app.callback.ImageLoadCallback;
import app.callback.InputHandler;
import app.callback.ItemClickListener;
import app.callback.LabelFormatter;
import app.callback.NarrationLoader;
import app.callback.NarrationSurfaceCallback;
import app.callback.PeerSession;
import app.callback.PlaybackSurfaceCallback;
import app.callback.PollTask;
import app.callback.ResponseCallbackImpl;
import app.callback.StateRestoreTask;
import app.callback.StatusBackgroundFactory;
import app.callback.StrokeView;
import app.callback.SurfaceTask;
import app.callback.UnitSupplier;
import app.callback.WordOrFractionMapper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.SequencesKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

/**
 * The one screen of the app: it builds each screen into a scrolling column and joins the
 * callbacks, views and tasks of app.callback to the server and to each other.
 */
public class MainActivity extends Activity {
    public static final int INK = Color.rgb(61, 43, 96);
    /**
     * Static, so it is shared across screens and instances. It stays within 0.8 to 1.6 through
     * adjustTextSize, and setScaledTextSize multiplies sp sizes by it when a view is built.
     */
    public static float textScale = 1f;

    /**
     * Moves socket events and scheduled tasks onto the UI thread; leaveClassroom and stopMedia
     * remove their tasks from it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final OkHttpClient client = new OkHttpClient();
    /**
     * loadImage looks up full image URLs here before it fetches anything.
     */
    public final BitmapCache bitmapCache = new BitmapCache(32 * 1024 * 1024);
    /**
     * Set from resources in onCreate. resolveUrl and every API path are appended to it after a
     * slash, so a trailing slash here would give a double slash.
     */
    public String baseUrl = "";
    public String authToken = "";
    public String userName = "";
    public boolean requestInFlight;
    /**
     * Name of the screen last built: library, course, tutors, step, signin, dashboard or class.
     */
    public String screen = "";
    /**
     * True on the menu-style screens. startSession and onDestroy set it to false.
     */
    public boolean inMenu;
    public LinearLayout column;

    /**
     * Null until catalog.json has been handled. While it is null, showLibrary shows only a loading
     * line and requests the file.
     */
    public JSONObject catalog;
    /**
     * Empty until showLibrary picks the first subject that is not the live one.
     */
    public String selectedSubject = "";
    public String liveSubjectId = "";
    public String courseId = "";
    public JSONObject course;
    public JSONObject guide;
    public JSONObject captionCues;
    public boolean captionsRequested;
    /**
     * Index into getSteps. Once it reaches the step count, showStep shows the lesson summary
     * instead of a step.
     */
    public int stepIndex;
    /**
     * While this is "question", choices can be answered. "solution" shows the answer text, and any
     * other value shows the choices behind ConditionalClickListener along with a retry button.
     */
    public String stepMode = "question";
    public Integer lastAnswer;
    /**
     * Pairs with lastAnswer. An answer is shown only while answerStep equals stepIndex, so an
     * answer left over from another step is ignored.
     */
    public int answerStep = -1;
    /**
     * Maps step id to tries. Once a step reaches the course retryLimit, showStep also offers the
     * solution and a fresh explanation.
     */
    public JSONObject attemptCounts = new JSONObject();
    /**
     * Ids whose questions are listed under "Worth another look" at the end of the lesson.
     */
    public JSONArray missedStepIds = new JSONArray();
    public int firstTryCorrect;
    /**
     * Raised by every buildScaffold. showStep captures it as requestId for its media callbacks.
     */
    public int generation;
    public JSONObject scriptStep;
    public IllustrationView scriptPlayer;
    public MediaPlayer mediaPlayer;
    public boolean mediaPlaying;
    public boolean mediaPaused;
    public boolean hasAudioFocus;
    public Surface videoSurface;
    /**
     * A delayed runnable on mainHandler. stopMedia removes it so it cannot fire on a newer screen.
     */
    public Runnable pendingTask;
    public ConfettiView overlayView;
    public int highlightColor = Color.rgb(255, 214, 64);
    public int accentColor = Color.rgb(196, 176, 245);

    public boolean inClassroom;
    public boolean started;
    public boolean connected;
    public String roomId = "";
    /**
     * Raised per startSession and captured by connectSocket for its DelayedTask posts.
     */
    public int sessionId;
    /**
     * Raised per startSession and captured by connectSocket so that each ClassroomTask carries the
     * value from when its socket opened.
     */
    public int classroomGeneration;
    /**
     * The last state applied. It is rendered again when the socket opens, so the title drops
     * "connecting…".
     */
    public JSONObject lastState;
    public boolean classroomUpdated;
    /**
     * Written on the main thread but read in listener callbacks on OkHttp threads, where each
     * event compares its own socket with this one.
     */
    public volatile WebSocket socket;
    public PeerSession liveClient;
    public String connectionState = "idle";
    public String connectionQuality = "none";
    public ImageView qrImage;
    public boolean companionOnline;
    /**
     * Both tasks are removed from mainHandler by leaveClassroom.
     */
    public final ConnectionTask reconnectTask = new ConnectionTask(this, 0);
    public final ConnectionTask companionTask = new ConnectionTask(this, 1);
    /**
     * Option indexes chosen in the current quiz run, cleared when the run number changes.
     * contains(i) boxes i, so the stored values must be Integers.
     */
    public final ArrayList selectedAnswers = new ArrayList();
    /**
     * Run number of the last applied activity; 0 when the state has none.
     */
    public int runId;

    private final PollTask pollTask = new PollTask(0, this);
    private LinearLayout row;
    private ChromaKeyView videoView;
    private TextView connectionBadge;
    private TextView companionStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseUrl = getString(R.string.base_url);
        String visuals = resolveUrl("visuals/");
        // Starts one load per asset name that is neither cached nor already loading. The add on
        // loadingKeys also claims the name, so it is loaded only once.
        for (Object name : AssetCache.assetNames) {
            // The check and the claim happen together under the cache lock, so other code holding
            // that lock never sees them apart.
            synchronized (AssetCache.bitmapCache) {
                if (AssetCache.bitmapCache.containsKey(name) || !AssetCache.loadingKeys.add(name)) continue;
            }
            AssetCache.startAssetLoad(1, mainHandler, visuals, (String) name, client);
        }
        // The library shows a loading line until the catalog arrives.
        showLibrary();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // started is true only between onStart and onStop.
        started = true;
    }

    @Override
    protected void onStop() {
        started = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        inMenu = false;
        // leaveClassroom closes the socket and resets the peer session, and stopMedia releases the
        // player, the surface and the audio focus.
        leaveClassroom();
        stopMedia();
        super.onDestroy();
    }

    // ---- building blocks ----

    public int dp(int value) {
        // Rounds to whole pixels; for example, 24 dp at density 2.75 gives 66 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /** Starts a new screen: late callbacks of the old one see a newer generation and drop. */
    public void buildScaffold() {
        // Raising generation first means any callback already queued for the old screen sees a
        // stale value. stopMedia then releases the old player, surface and pending task.
        generation++;
        stopMedia();
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.rgb(250, 248, 253));
        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(24), dp(24), dp(24), dp(24));
        scroll.addView(column);
        setContentView(scroll);
        // Clearing row makes the next in-row button start a new row in the new column.
        row = null;
    }

    public TextView addText(String text, int sp, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(INK);
        setScaledTextSize(view, sp);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setPadding(0, dp(6), 0, dp(6));
        column.addView(view);
        // A text line ends any button row, so a later in-row button starts a fresh row below it.
        row = null;
        return view;
    }

    /** A focusable button; inRow places it beside the previous row button, small uses 14 sp. */
    public static TextView addButton(MainActivity activity, String label, String tag, boolean inRow, boolean small, Function0 onClick, int heightDp) {
        TextView button = new TextView(activity);
        button.setText(label);
        button.setTag(tag);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(INK);
        setScaledTextSize(button, small ? 14 : 18);
        button.setFocusable(true);
        button.setBackground(activity.createCardBackground(activity.accentColor));
        button.setOnFocusChangeListener(new FocusStyler(button, activity, 1));
        // showStep replaces this listener on choice buttons with a ConditionalClickListener.
        button.setOnClickListener(view -> onClick.invoke());
        // In a row the width is 0 with weight 1, so row buttons share the width equally; for
        // example, "Change tutor" and "← Courses" each take half.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(inRow ? 0 : MATCH_PARENT, activity.dp(heightDp), 1f);
        params.setMargins(activity.dp(4), activity.dp(6), activity.dp(4), activity.dp(6));
        if (inRow) {
            // The row is created lazily and enters the column at the point of its first button, so
            // it sits below whatever came before it.
            if (activity.row == null) {
                activity.row = new LinearLayout(activity);
                activity.column.addView(activity.row);
            }
            activity.row.addView(button, params);
        } else {
            activity.column.addView(button, params);
            activity.row = null;
        }
        return button;
    }

    public static EditText addTextField(MainActivity activity, String hint) {
        EditText field = new EditText(activity);
        field.setHint(hint);
        field.setSingleLine(true);
        setScaledTextSize(field, 18);
        activity.column.addView(field);
        activity.row = null;
        return field;
    }

    public static void adjustTextSize(MainActivity activity, TextView view, int step) {
        // Worked example: at scale 1.0 a step of 1 gives 1.1, and the view's current pixel size is
        // multiplied by 1.1/1.0. At 1.6, further steps clamp to 1.6, the ratio is 1 and nothing
        // changes. Only this view is resized now; other views pick up the new scale when they are
        // rebuilt.
        float next = kotlin.ranges.RangesKt.coerceIn(textScale + 0.1f * step, 0.8f, 1.6f);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() * next / textScale);
        textScale = next;
    }

    public static void setScaledTextSize(TextView view, int sp) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp * textScale);
    }

    public static void animateScale(View view, boolean focused, float scale) {
        // Grows the view to scale over 150 ms when focused and returns it to 1 when it loses
        // focus.
        view.animate().scaleX(focused ? scale : 1f).scaleY(focused ? scale : 1f).setDuration(150).start();
    }

    public static Bitmap createQrCode(int sizePx, String text) throws WriterException {
        // A WriterException from encoding goes to the caller.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, sizePx, sizePx);
        int width = matrix.getWidth(), height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Each matrix cell becomes one opaque black or white pixel, stored row-major at y
                // * width + x.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    public Drawable createOutlineDrawable() {
        GradientDrawable outline = new GradientDrawable();
        outline.setStroke(dp(4), highlightColor);
        outline.setCornerRadius(dp(14));
        return outline;
    }

    public Drawable createCardBackground(int color) {
        GradientDrawable card = new GradientDrawable();
        card.setColor(color);
        card.setCornerRadius(dp(14));
        return card;
    }

    // ---- server ----

    public String resolveUrl(String path) {
        // Absolute http or https URLs are kept as they are. Anything else is joined to baseUrl;
        // for example, "visuals/" becomes baseUrl + "/visuals/".
        return path.startsWith("https://") || path.startsWith("http://") ? path : baseUrl + "/" + path;
    }

    public void getJson(String url, Function1 callback) {
        // The ResponseCallbackImpl kind differs per verb: 2 here, 0 for POST and 1 for HEAD.
        client.newCall(new Request.Builder().url(url).build()).enqueue(new ResponseCallbackImpl(this, callback, 2));
    }

    public void postJson(String path, JSONObject body, String token, Function1 callback) {
        requestInFlight = true;
        // path is appended to baseUrl with no separator, so it must start with a slash, as the
        // /api paths do.
        Request.Builder request = new Request.Builder().url(baseUrl + path)
                .post(RequestBody.create(body.toString(), MediaType.get("application/json")));
        // With an empty token, no Authorization header is sent at all.
        if (!token.isEmpty()) request.header("Authorization", "Bearer " + token);
        client.newCall(request.build()).enqueue(new ResponseCallbackImpl(this, callback, 0));
    }

    public void headUrl(String url, Function1 callback) {
        client.newCall(new Request.Builder().url(url).head().build()).enqueue(new ResponseCallbackImpl(this, callback, 1));
    }

    private void loadImage(String url, ImageView view, View placeholder, boolean keyed) {
        // On a cache hit the image is set at once and the placeholder hidden. On a miss, the fetch
        // runs asynchronously and ImageLoadCallback fills the view.
        Bitmap cached = bitmapCache.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            if (placeholder != null) placeholder.setVisibility(View.GONE);
            return;
        }
        // keyed is passed on unchanged: tutor posters pass true, while course covers and slide
        // images pass false.
        client.newCall(new Request.Builder().url(url).build())
                .enqueue(new ImageLoadCallback(new InputHandler(this, placeholder), keyed, this, url, view, placeholder));
    }

    // ---- progress ----

    public String prefKey(String name) {
        // For example, courseId "fractions" with name "step" gives "fractions.step". getSavedStep
        // builds the same key from its id, so it reads what saveProgress wrote for that course.
        return courseId + "." + name;
    }

    public int getSavedStep(String id) {
        return getPreferences(MODE_PRIVATE).getInt(id + ".step", 0);
    }

    public int getSavedTotal(String id) {
        return getPreferences(MODE_PRIVATE).getInt(id + ".total", 0);
    }

    public void saveProgress() {
        // The five progress keys go in one edit. apply writes asynchronously.
        getPreferences(MODE_PRIVATE).edit()
                .putInt(prefKey("step"), stepIndex)
                .putString(prefKey("mode"), stepMode)
                .putString(prefKey("attempts"), attemptCounts.toString())
                .putString(prefKey("review"), missedStepIds.toString())
                .putInt(prefKey("firstTry"), firstTryCorrect)
                .apply();
    }

    public void resetProgress() {
        // Removes the same five keys as saveProgress. The fields in memory are left unchanged.
        getPreferences(MODE_PRIVATE).edit().remove(prefKey("step")).remove(prefKey("mode")).remove(prefKey("attempts"))
                .remove(prefKey("review")).remove(prefKey("firstTry")).apply();
    }

    public JSONArray getSteps() {
        JSONArray steps = course == null ? null : course.optJSONArray("steps");
        // Never returns null; before a course loads, or when it has no steps, the result is empty.
        return steps == null ? new JSONArray() : steps;
    }

    /** Beat name → seconds, timed at the word each beat names in the step's script. */
    public Map<String, Float> buildWordTimings(JSONObject visual, JSONObject step, JSONObject exchange, int durationMs) {
        HashMap<String, Float> timings = new HashMap<>();
        JSONObject beats = visual == null ? null : visual.optJSONObject("beats");
        // With no visual or no beats, the map is empty and nothing is timed.
        if (beats == null) return timings;
        // The same mapper is applied to both the beat word and each script word, so they are
        // compared in one normalised form.
        WordOrFractionMapper normalise = new WordOrFractionMapper(0);
        // Splits the script on whitespace. Each match keeps its character range, which the cue
        // matching needs.
        List<MatchResult> words = SequencesKt.toList(new Regex("\\S+").findAll(step.optString("script"), 0));
        JSONObject stepCues = captionCues == null ? null : captionCues.optJSONObject(step.optString("id"));
        // Cues are found by step id and then by exchange id. If either level is missing, cues
        // stays null and only the proportional timing is used.
        JSONArray cues = stepCues == null ? null : stepCues.optJSONArray(exchange.optString("id"));
        Iterator<String> names = beats.keys();
        while (names.hasNext()) {
            String name = names.next();
            Object word = normalise.invoke(beats.optString(name));
            for (int i = 0; i < words.size(); i++) {
                // Only the first matching word counts for each beat. A beat whose word never
                // appears gets no entry.
                if (!word.equals(normalise.invoke(words.get(i).getValue()))) continue;
                // Without cues the word is timed by its share of the clip.
                float seconds = durationMs / 1000f * i / words.size();
                // One past the word's last character; a word at characters 10 to 14 gives 15.
                int end = words.get(i).getRange().getLast() + 1;
                for (int c = 0; cues != null && c < cues.length(); c++) {
                    JSONArray cue = cues.optJSONArray(c);
                    // Index 0 of a cue is read as milliseconds and index 1 is compared with the
                    // character end. The first cue reaching the end wins; for example, [2400, 20]
                    // for end 15 gives 2.4 s.
                    if (cue != null && cue.optInt(1) >= end) {
                        seconds = cue.optInt(0) / 1000f;
                        break;
                    }
                }
                timings.put(name, seconds);
                break;
            }
        }
        return timings;
    }

    // ---- media ----

    public void resizeVideo(int width, int height) {
        // Non-positive sizes return before the division, so a zero height cannot divide by zero.
        if (videoView == null || width <= 0 || height <= 0) return;
        ViewGroup.LayoutParams params = videoView.getLayoutParams();
        // Keeps the aspect ratio at a 240 dp height using integer division. For example, 1920×1080
        // at density 2 gives 480 × 1920 / 1080 = 853 px; the height is left as it is.
        params.width = dp(240) * width / height;
        videoView.setLayoutParams(params);
    }

    public void startPlayer(MediaPlayer player) {
        player.start();
        // Clears mediaPaused to match the running player.
        mediaPaused = false;
    }

    private void stopMedia() {
        // The pending task is removed before the reference is dropped, so it cannot run after the
        // screen changes.
        if (pendingTask != null) mainHandler.removeCallbacks(pendingTask);
        pendingTask = null;
        // Releasing and then nulling ensures a later stopMedia never releases the same player
        // twice.
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = null;
        mediaPlaying = false;
        mediaPaused = false;
        // Focus is given up only when this activity recorded that it held focus.
        if (hasAudioFocus) ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(null);
        hasAudioFocus = false;
        // The SurfaceTask runs at once on the old view before the view is dropped.
        if (videoView != null) new SurfaceTask(videoView, 1).run();
        videoView = null;
        if (videoSurface != null) videoSurface.release();
        videoSurface = null;
        // Clearing these means nothing refers to the illustration or the step of the previous
        // screen.
        scriptPlayer = null;
        scriptStep = null;
    }

    /** A tutor clip on a green-keyed view over its poster, with a spinner until it shows. */
    private FrameLayout addVideoHost(ProgressBar progress, ImageView poster) {
        FrameLayout host = new FrameLayout(this);
        // Poster and spinner are both centered. The later video view stacks above them because
        // FrameLayout draws later children on top.
        host.addView(poster, new FrameLayout.LayoutParams(dp(240), dp(240), Gravity.CENTER));
        host.addView(progress, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        // guide must already be set, because the poster is the chosen tutor's image.
        loadImage(resolveUrl(guide.optString("image")), poster, null, true);
        column.addView(host, new LinearLayout.LayoutParams(MATCH_PARENT, dp(240)));
        row = null;
        return host;
    }

    private void addVideo(FrameLayout host, Function1 callback) {
        videoView = new ChromaKeyView(this, callback);
        // The same 240 dp centered box as the poster, so the keyed video covers the poster
        // exactly.
        host.addView(videoView, new FrameLayout.LayoutParams(dp(240), dp(240), Gravity.CENTER));
    }

    // ---- self-paced courses ----

    public void showLibrary() {
        // Leaving the class first means that returning from a live class closes its socket and
        // peer session.
        leaveClassroom();
        inMenu = true;
        screen = "library";
        buildScaffold();
        if (catalog == null) {
            addText("Loading courses\u2026", 20, false);
            // ActionCallback kind 0 handles the catalog reply.
            getJson(resolveUrl("catalog.json"), new ActionCallback(this, 0));
            return;
        }
        addText("Courses", 30, true);
        liveSubjectId = catalog.optString("liveSubject");
        JSONArray subjects = catalog.optJSONArray("subjects");
        LinearLayout subjectRow = new LinearLayout(this);
        for (int i = 0; i < subjects.length(); i++) {
            JSONObject subject = subjects.optJSONObject(i);
            String id = subject.optString("id");
            // When nothing is selected, the first subject that is not the live one is chosen; for
            // example, [live, maths, art] with live id "live" selects maths.
            if (selectedSubject.isEmpty() && !id.equals(liveSubjectId)) selectedSubject = id;
            FrameLayout tile = new FrameLayout(this);
            tile.setTag("subject-" + i);
            tile.setFocusable(true);
            // The selected subject's tile uses the highlight colour and the others use the accent
            // colour.
            tile.setBackground(createCardBackground(id.equals(selectedSubject) ? highlightColor : accentColor));
            tile.setOnClickListener(new ItemClickListener(i, this, id));
            tile.setOnFocusChangeListener(new FocusStyler(tile, this, 0));
            TextView label = new TextView(this);
            label.setText(subject.optString("title"));
            label.setTextColor(INK);
            label.setPadding(dp(16), dp(12), dp(16), dp(12));
            setScaledTextSize(label, 18);
            tile.addView(label);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            params.setMargins(0, dp(8), dp(12), dp(8));
            subjectRow.addView(tile, params);
        }
        HorizontalScrollView subjectScroll = new HorizontalScrollView(this);
        subjectScroll.addView(subjectRow);
        column.addView(subjectScroll);
        JSONArray courses = catalog.optJSONArray("courses");
        for (int i = 0; i < courses.length(); i++) {
            JSONObject item = courses.optJSONObject(i);
            // Only courses of the selected subject are shown.
            if (!item.optString("subject").equals(selectedSubject)) continue;
            String id = item.optString("id");
            FrameLayout tile = new FrameLayout(this);
            tile.setTag("course-" + id);
            tile.setFocusable(true);
            tile.setBackground(createCardBackground(accentColor));
            tile.setOnClickListener(new ClickDispatcher(0, this, id, item));
            tile.setOnFocusChangeListener(new FocusStyler(tile, this, 0));
            CoverImageView cover = new CoverImageView(this);
            tile.addView(cover, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            ProgressBar placeholder = new ProgressBar(this);
            tile.addView(placeholder, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
            TextView title = new TextView(this);
            title.setText(item.optString("title"));
            title.setTextColor(Color.WHITE);
            title.setBackgroundColor(Color.argb(170, 42, 31, 69));
            title.setPadding(dp(12), dp(8), dp(12), dp(8));
            setScaledTextSize(title, 20);
            tile.addView(title, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
            // ActionCallback kind 10 is called synchronously with the course id, and the marker is
            // added only when it returns true.
            if ((Boolean) new ActionCallback(this, 10).invoke(id)) {
                TextView marker = new TextView(this);
                marker.setText("In progress");
                marker.setTag("progress-" + id);
                marker.setTextColor(INK);
                marker.setBackground(createCardBackground(highlightColor));
                marker.setPadding(dp(10), dp(4), dp(10), dp(4));
                tile.addView(marker, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.END));
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(180));
            params.setMargins(0, dp(8), 0, dp(8));
            column.addView(tile, params);
            // The image is loaded after the tile is added, so the placeholder is already attached
            // when the image arrives.
            loadImage(resolveUrl(item.optString("cover")), cover, placeholder, false);
        }
    }

    public void openItem(String key, JSONObject item) {
        courseId = key;
        // Clearing course makes getSteps return empty until the new course arrives.
        course = null;
        inMenu = true;
        screen = "course";
        buildScaffold();
        addText(item.optString("title"), 30, true);
        addText("Loading the lesson\u2026", 20, false);
        // The course JSON for this key is passed to ConnectionStatsCallback.
        getJson(resolveUrl("courses/" + key + ".json"), new ConnectionStatsCallback(this, key, 1));
    }

    public void showTutorPicker() {
        inMenu = true;
        screen = "tutors";
        buildScaffold();
        // Requires course to be loaded, because title and tutors are read from it.
        addText(course.optString("title"), 30, true);
        TextView intro = addText("Choose the tutor who teaches you this course.", 20, false);
        // The two font buttons share one row and both resize the intro line.
        addButton(this, "A\u2212", "smaller", true, false, new FontSizeAdjuster(this, intro, 0), 60);
        addButton(this, "A+", "larger", true, false, new FontSizeAdjuster(this, intro, 1), 60);
        JSONArray tutors = course.optJSONArray("tutors");
        for (int i = 0; i < tutors.length(); i++) {
            JSONObject tutor = tutors.optJSONObject(i);
            ImageView poster = new ImageView(this);
            column.addView(poster, new LinearLayout.LayoutParams(dp(160), dp(160)));
            loadImage(resolveUrl(tutor.optString("image")), poster, null, true);
            addButton(this, "Learn with " + tutor.optString("name"), "tutor-" + i, false, false, new StateRestoreTask(this, tutor, 1), 60);
        }
        addButton(this, "Start over", "restart", false, false, new ActionTask(this, 13), 60);
        addButton(this, "\u2190 Courses", "courses", false, false, new ActionTask(this, 11), 60);
    }

    public void showStep() {
        inMenu = true;
        screen = "step";
        buildScaffold();
        JSONArray steps = getSteps();
        // Past the last step, the lesson summary is shown instead.
        if (stepIndex >= steps.length()) {
            showLessonEnd(steps);
            return;
        }
        JSONObject step = steps.optJSONObject(stepIndex);
        scriptStep = step;
        // Captured after buildScaffold, so it equals this screen's generation.
        int requestId = generation;
        // Clip base is clips/<tutor id>/<step id>. The branches below add "-right.mp4",
        // "-wrong.mp4" or ".mp4".
        String clip = resolveUrl("clips/" + guide.optString("id") + "/" + step.optString("id"));
        JSONArray choices = step.optJSONArray("choices");
        int correct = step.optInt("correct");
        boolean answered = answerStep == stepIndex && lastAnswer != null;
        boolean solution = stepMode.equals("solution");
        addText("Step " + (stepIndex + 1) + " of " + steps.length() + " \u00b7 " + guide.optString("name"), 16, false);
        IllustrationView illustration = new IllustrationView(this, step.optJSONObject("visual"), solution);
        scriptPlayer = illustration;
        column.addView(illustration, new LinearLayout.LayoutParams(MATCH_PARENT, dp(260)));
        if (answered) {
            // lastAnswer is unboxed here; answered has already proved it is not null.
            boolean right = lastAnswer == correct;
            addText(right ? "That\u2019s right!" : "Not quite.", 26, true);
            ProgressBar progress = new ProgressBar(this);
            ImageView poster = new ImageView(this);
            FrameLayout host = addVideoHost(progress, poster);
            addVideo(host, new PlaybackSurfaceCallback(this, requestId, clip + (right ? "-right.mp4" : "-wrong.mp4"),
                    new ActionDispatcher(1, progress), right ? null : new UnitSupplier(), right,
                    new AnswerHandler(requestId, this), guide, poster, right, host));
            illustration.start();
            if (right) {
                addButton(this, "Next \u2192", "next", false, false, new ActionRunner(new ActionTask(this, 17), 0), 60);
            } else {
                addButton(this, "Try again", "retry", false, false, new ActionTask(this, 1), 60);
                // A step id with no entry counts as 0. When the course sets no retryLimit, a count
                // of 2 brings up both extra buttons.
                if (attemptCounts.optInt(step.optString("id")) >= course.optInt("retryLimit", 2)) {
                    addButton(this, "Show solution", "solution", false, false, new ActionTask(this, 18), 60);
                    addButton(this, "Explain again", "remediate", false, false, new ActionTask(this, 19), 60);
                }
            }
        } else if (solution) {
            addText(step.optString("question"), 22, true);
            addText("The answer is " + choices.optString(correct) + ".", 22, false);
            illustration.start();
            addButton(this, "Next \u2192", "next", false, false, new ActionTask(this, 0), 60);
        } else {
            ProgressBar progress = new ProgressBar(this);
            ImageView poster = new ImageView(this);
            FrameLayout host = addVideoHost(progress, poster);
            TextView header = addText("NARRATION", 14, true);
            header.setFocusable(true);
            TextView captions = addText("Listen closely\u2026", 22, true);
            NarrationLoader narration = new NarrationLoader(progress, header, captions, step, this);
            addVideo(host, new NarrationSurfaceCallback(this, requestId, clip + ".mp4", narration, illustration,
                    header, progress, step, guide, captions, poster));
            addText(step.optString("question"), 22, true);
            boolean asking = stepMode.equals("question");
            for (int i = 0; i < choices.length(); i++) {
                AnswerHandler answer = new AnswerHandler(this, i);
                // addButton's own listener is replaced, so clicks go through
                // ConditionalClickListener with the asking flag.
                addButton(this, choices.optString(i), "choice-" + i, false, false, answer, 60)
                        .setOnClickListener(new ConditionalClickListener(asking, answer));
            }
            if (!asking) addButton(this, "Try again", "retry", false, false, new ActionTask(this, 1), 60);
        }
        // These two small buttons share one row and appear in every step state.
        addButton(this, "Change tutor", "tutors", true, true, new ActionTask(this, 12), 60);
        addButton(this, "\u2190 Courses", "courses", true, true, new ActionTask(this, 14), 60);
    }

    private void showLessonEnd(JSONArray steps) {
        addText("Lesson complete!", 30, true);
        addText("Right on the first try: " + firstTryCorrect + " of " + steps.length(), 22, false);
        if (missedStepIds.length() > 0) addText("Worth another look:", 20, true);
        // Questions are listed in step order, not in the order they were missed. An id listed
        // twice prints twice.
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.optJSONObject(i);
            for (int m = 0; m < missedStepIds.length(); m++) {
                if (missedStepIds.optString(m).equals(step.optString("id"))) addText(step.optString("question"), 18, false);
            }
        }
        addButton(this, "\u2190 Courses", "courses", false, false, new ActionTask(this, 20), 60);
        addButton(this, "Start over", "restart", false, false, new ActionTask(this, 22), 60);
    }

    // ---- live classroom ----

    public void showSignIn() {
        leaveClassroom();
        inMenu = true;
        screen = "signin";
        buildScaffold();
        addText("Sign in to your class", 30, true);
        EditText server = addTextField(this, "Classroom server address");
        // Prefilled with the current baseUrl.
        server.setText(baseUrl);
        EditText email = addTextField(this, "Email");
        EditText password = addTextField(this, "Password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        addButton(this, "Sign in", "signin", false, false,
                () -> new NarrationLoader(server.getText().toString().trim(), this, email, password).invoke(), 60);
        addButton(this, "\u2190 Courses", "courses", false, false, new ActionTask(this, 15), 60);
    }

    public void showDashboard() {
        leaveClassroom();
        inMenu = true;
        screen = "dashboard";
        buildScaffold();
        addText("Loading your classes\u2026", 20, false);
        // An empty JSON body is posted with the stored token, and ActionCallback kind 1 handles
        // the reply.
        postJson("/api/classes", new JSONObject(), authToken, new ActionCallback(this, 1));
    }

    private void leaveClassroom() {
        inClassroom = false;
        connected = false;
        mainHandler.removeCallbacks(reconnectTask);
        mainHandler.removeCallbacks(companionTask);
        mainHandler.removeCallbacks(pollTask);
        // socket is cleared before closing, so this socket's later events fail the webSocket ==
        // socket checks and schedule nothing.
        WebSocket open = socket;
        socket = null;
        if (open != null) open.close(1000, "left");
        // liveClient is reset but kept, and startSession reuses it.
        if (liveClient != null) liveClient.reset();
    }

    public void startSession(JSONObject session) {
        leaveClassroom();
        JSONObject room = session.optJSONObject("room");
        // When the room has no id, the previous roomId is kept.
        if (room != null) roomId = room.optString("id", roomId);
        inClassroom = true;
        inMenu = false;
        screen = "class";
        // Raising both counters makes tasks and messages from an earlier session carry stale
        // values.
        sessionId++;
        classroomGeneration++;
        companionOnline = false;
        lastState = null;
        connectionState = "idle";
        connectionQuality = "none";
        // The PeerSession is created only once and then reused across sessions.
        if (liveClient == null) liveClient = new PeerSession(this, new ActionCallback(this, 3), new ActionCallback(this, 4));
        new IceServerParser(0, liveClient).invoke(session);
        // A new QR view is made for each session, and renderState moves it into each rebuilt
        // column.
        qrImage = new ImageView(this);
        mainHandler.post(pollTask);
        connectSocket();
        fetchCompanion();
        JSONObject state = session.optJSONObject("state");
        // With no state, an empty one is applied, so the class screen still renders.
        applyClassroomState(state == null ? new JSONObject() : state);
    }

    public void connectSocket() {
        // Captured now so that every event of this socket reports the session and message
        // generation it was opened under.
        int session = sessionId;
        int messages = classroomGeneration;
        WebSocket old = socket;
        socket = null;
        // cancel drops the old socket at once, and since socket is already null its events are
        // ignored.
        if (old != null) old.cancel();
        Request request = new Request.Builder().url(baseUrl + "/api/rooms/" + roomId + "/socket")
                .header("Authorization", "Bearer " + authToken).build();
        socket = client.newWebSocket(request, new WebSocketListener() {
            @Override public void onOpen(WebSocket webSocket, Response response) {
                mainHandler.post(() -> {
                    // Only the current socket marks the class connected. Rendering again replaces
                    // the "connecting" title.
                    if (webSocket != socket) return;
                    connected = true;
                    if (lastState != null) renderState(lastState);
                });
            }

            @Override public void onMessage(WebSocket webSocket, String text) {
                mainHandler.post(new ClassroomTask(messages, MainActivity.this, text));
            }

            @Override public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answers the server's close with the same code.
                webSocket.close(code, null);
                // 4401: the token was revoked, so the session has expired; any other close reconnects.
                if (webSocket == socket) mainHandler.post(new DelayedTask(MainActivity.this, session, code == 4401 ? 2 : 0));
            }

            @Override public void onFailure(WebSocket webSocket, Throwable error, Response response) {
                // Only a failure of the current socket schedules a reconnect.
                if (webSocket == socket) mainHandler.post(new DelayedTask(MainActivity.this, session, 0));
            }
        });
    }

    public void fetchCompanion() {
        postJson("/api/rooms/" + roomId + "/companion", new JSONObject(), authToken, new ActionCallback(this, 2));
    }

    public void postRoomAction(String action, JSONObject payload) {
        postJson("/api/rooms/" + roomId + "/" + action, payload, authToken, new ActionCallback(this, 8));
    }

    public void applyClassroomState(JSONObject state) {
        // States that arrive after leaving the class are ignored.
        if (!inClassroom) return;
        lastState = state;
        JSONObject activity = state.optJSONObject("activity");
        // With no activity the run is 0, so a state that drops its activity also clears the
        // selection.
        int run = activity == null ? 0 : activity.optInt("run");
        // A new quiz run starts with nothing selected.
        if (run != runId) {
            runId = run;
            selectedAnswers.clear();
        }
        renderState(state);
    }

    public void renderState(JSONObject state) {
        // Every state rebuilds the whole screen.
        buildScaffold();
        addText(connected ? "Live class" : "Live class (connecting\u2026)", 28, true);
        connectionBadge = addText("", 16, false);
        updateConnectionBadge();
        SurfaceViewRenderer renderer = liveClient.renderer;
        // The renderer outlives each rebuild and a View may have only one parent, so it is
        // detached from the old column first.
        if (renderer.getParent() != null) ((ViewGroup) renderer.getParent()).removeView(renderer);
        column.addView(renderer, new LinearLayout.LayoutParams(MATCH_PARENT, dp(200)));
        JSONObject slide = state.optJSONObject("slide");
        if (slide != null) {
            addText(slide.optString("title"), 24, true);
            FrameLayout frame = new FrameLayout(this);
            ImageView image = new ImageView(this);
            frame.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            StrokeView annotations = new StrokeView(this);
            JSONArray strokes = slide.optJSONArray("strokes");
            if (strokes != null) annotations.setStrokes(strokes);
            frame.addView(annotations, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            column.addView(frame, new LinearLayout.LayoutParams(MATCH_PARENT, dp(220)));
            // An empty image path leaves the frame showing only its strokes.
            if (!slide.optString("image").isEmpty()) loadImage(resolveUrl(slide.optString("image")), image, null, false);
            addText(slide.optString("text"), 18, false);
        }
        JSONObject scribble = state.optJSONObject("scribble");
        JSONArray scribbleStrokes = scribble == null ? null : scribble.optJSONArray("strokes");
        if (scribbleStrokes != null && scribbleStrokes.length() > 0) {
            try {
                column.addView(new DrawingView(this, scribbleStrokes), new LinearLayout.LayoutParams(MATCH_PARENT, dp(180)));
            } catch (JSONException e) {
                showToast("Could not draw the scribble.");
            }
        }
        JSONObject activity = state.optJSONObject("activity");
        if (activity != null) {
            String mode = activity.optString("mode", "single");
            JSONArray options = activity.optJSONArray("options");
            boolean locked = activity.optBoolean("locked");
            JSONArray results = activity.optJSONArray("results");
            addText(activity.optString("prompt"), 22, true);
            for (int i = 0; options != null && i < options.length(); i++) {
                boolean selected = selectedAnswers.contains(i);
                StatusBackgroundFactory background = new StatusBackgroundFactory(this, results != null && selected, selected, locked);
                LinearLayout tile = new LinearLayout(this);
                tile.setTag("option-" + i);
                tile.setFocusable(true);
                tile.setPadding(dp(16), dp(12), dp(16), dp(12));
                // false gives the unfocused background. FocusStyler kind 2 asks the same factory
                // again when focus changes.
                tile.setBackground((Drawable) background.invoke(false));
                tile.setOnFocusChangeListener(new FocusStyler(tile, background, 2));
                // Locked options get no click listener, so they cannot be chosen.
                if (!locked) {
                    AnswerSelector selector = new AnswerSelector(i, this, mode, state);
                    // The selector receives the option index, the mode and this state.
                    tile.setOnClickListener(view -> selector.invoke());
                }
                TextView label = new TextView(this);
                label.setText(options.optString(i));
                label.setTextColor(INK);
                setScaledTextSize(label, 18);
                tile.addView(label);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                params.setMargins(0, dp(6), 0, dp(6));
                column.addView(tile, params);
            }
            // In order mode the picks are joined with arrows in selection order, for example "Your
            // order: A → C → B".
            if (mode.equals("order") && !selectedAnswers.isEmpty()) {
                LabelFormatter order = new LabelFormatter(options, new JSONArray(selectedAnswers), 0);
                StringBuilder text = new StringBuilder("Your order: ");
                for (int i = 0; i < selectedAnswers.size(); i++) text.append(i == 0 ? "" : " \u2192 ").append(order.invoke(i));
                addText(text.toString(), 18, false);
            }
            if (locked) addText("Answers are locked.", 16, false);
            else addButton(this, "Submit", "submit", false, false, new ActionTask(this, 3), 60);
            if (results != null) {
                LabelFormatter result = new LabelFormatter(options, results, 1);
                // One line per result, formatted by LabelFormatter kind 1.
                for (int i = 0; i < results.length(); i++) addText((String) result.invoke(i), 18, false);
            }
        }
        addButton(this, "Help", "help", true, false, new ActionTask(this, 4), 60);
        addButton(this, "Repeat", "repeat", true, false, new ActionTask(this, 5), 60);
        addButton(this, "Ready", "ready", true, false, new ActionTask(this, 6), 60);
        addText("Add your phone as your camera: scan this code.", 16, false);
        // The QR view also survives rebuilds, so it is detached before being re-added.
        if (qrImage.getParent() != null) ((ViewGroup) qrImage.getParent()).removeView(qrImage);
        column.addView(qrImage, new LinearLayout.LayoutParams(dp(104), dp(104)));
        companionStatus = addText("", 16, false);
        updateCompanionStatus();
        addButton(this, "Leave class", "leave", false, false, new ActionTask(this, 2), 60);
    }

    public void updateConnectionBadge() {
        // Null until the first class render, so calls before then do nothing.
        if (connectionBadge == null) return;
        connectionBadge.setText("Teacher camera: " + connectionState
                + (connectionQuality.equals("none") ? "" : " \u00b7 " + connectionQuality));
    }

    public void updateQrPanel() {
        // The QR code is hidden while the phone companion is online.
        if (qrImage != null) qrImage.setVisibility(companionOnline ? View.GONE : View.VISIBLE);
    }

    public void updateCompanionStatus() {
        if (companionStatus != null) companionStatus.setText(companionOnline ? "Phone camera: online" : "Phone camera: offline");
        // The QR panel is refreshed together with the status text.
        updateQrPanel();
    }
}
