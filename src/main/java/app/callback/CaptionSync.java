/*
 * Runs as a self-rescheduling main-thread loop that shows, in a caption TextView, the part of text
 * spoken so far in a MediaPlayer clip. Each tick finds a character offset into text, from timed
 * cues stored on the activity under sessionKey and trackKey if present, otherwise from the
 * playback fraction. It then displays text from the start of the segment holding that offset up to
 * the offset. The loop reposts itself every 90 ms. It ends for good once the activity's generation
 * differs from the one captured at creation or the view is detached.
 */
package app.callback;

import android.media.MediaPlayer;
import android.widget.TextView;

import com.thinkelution.mugamstudy.MainActivity;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CaptionSync implements Runnable {
    /**
     * Compared with MainActivity.generation each tick; once that counter moves on, this runnable
     * returns without reposting.
     */
    public final int expectedSerial;
    public final MainActivity activity;
    public final TextView captionView;
    public final String sessionKey;
    public final String trackKey;
    public final MediaPlayer player;
    public final String text;
    /**
     * Read as kotlin.text.MatchResult entries over text and searched front to back, so they are
     * expected in ascending position order.
     */
    public final List segments;

    public CaptionSync(int expectedSerial, MainActivity mainActivity, TextView textView, String sessionKey, String trackKey, MediaPlayer mediaPlayer, String text, List segments) {
        this.expectedSerial = expectedSerial;
        this.activity = mainActivity;
        this.captionView = textView;
        this.sessionKey = sessionKey;
        this.trackKey = trackKey;
        this.player = mediaPlayer;
        this.text = text;
        this.segments = segments;
    }

    @Override
    public final void run() {
        JSONObject sessionCues;
        JSONArray jSONArray;
        int i;
        int end;
        int i2 = this.expectedSerial;
        MediaPlayer mediaPlayer = this.player;
        MainActivity mainActivity = this.activity;
        if (i2 != mainActivity.generation) {
            return;
        }
        TextView textView = this.captionView;
        // A detached view also ends the loop, since the repost at the bottom only happens inside
        // this block.
        if (textView.isAttachedToWindow()) {
            JSONObject jSONObject = mainActivity.captionCues;
            // A missing cue table, session entry or track entry all yield null, which selects the
            // estimate path.
            if (jSONObject == null || (sessionCues = jSONObject.optJSONObject(this.sessionKey)) == null) {
                jSONArray = null;
            } else {
                jSONArray = sessionCues.optJSONArray(this.trackKey);
            }
            try {
                // getCurrentPosition can throw in some player states; the position is then taken
                // as 0.
                i = mediaPlayer.getCurrentPosition();
            } catch (Exception unused) {
                i = 0;
            }
            String str2 = this.text;
            if (jSONArray != null) {
                // Timed cues: [positionMs, characterOffset] pairs in ascending order.
                int length = jSONArray.length();
                int i3 = 0;
                // Keeps the offset of the last cue whose time is at or before the position and
                // stops at the first later cue. Entries that are not arrays are skipped. For
                // example, cues [[0,0],[1200,5],[2500,12]] at 2000 ms give offset 5, clamped to
                // the text length.
                for (int i4 = 0; i4 < length; i4++) {
                    JSONArray jSONArrayOptJSONArray = jSONArray.optJSONArray(i4);
                    if (jSONArrayOptJSONArray != null) {
                        if (jSONArrayOptJSONArray.optInt(0) > i) {
                            break;
                        } else {
                            i3 = kotlin.ranges.RangesKt.coerceIn(jSONArrayOptJSONArray.optInt(1), 0, str2.length());
                        }
                    }
                }
                end = i3;
            } else {
                // Without cues, estimate the spoken word from the playback fraction.
                int duration = 0;
                try {
                    duration = mediaPlayer.getDuration();
                } catch (Exception unused2) {
                }
                end = 0;
                // With no duration, before playback has advanced, or with no words, end stays 0
                // and the placeholder is shown.
                if (duration > 0) {
                    if (i > 0 && !str2.isBlank()) {
                        // Picks word index floor(position / duration × wordCount), clamped to the
                        // last word, and ends just past that word. For example, 10 words at 2600
                        // of 5000 ms gives 5.2, so the sixth word.
                        List listSplit = kotlin.sequences.SequencesKt.toList(new kotlin.text.Regex("\\S+").findAll(str2, 0));
                        kotlin.ranges.IntRange matcher = ((kotlin.text.MatchResult) listSplit.get(kotlin.ranges.RangesKt.coerceIn((int) ((float) i / duration * listSplit.size()), 0, listSplit.size() - 1))).getRange();
                        end = matcher.getLast() + 1;
                    }
                }
            }
            if (end > 0) {
                Object next = null;
                // Finds the first segment whose end (last index + 1) is at or beyond the offset;
                // if the offset lies past every segment, the last segment is used instead.
                Iterator it = this.segments.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    Object next2 = it.next();
                    kotlin.ranges.IntRange matcher2 = ((kotlin.text.MatchResult) next2).getRange();
                    if (end <= matcher2.getLast() + 1) {
                        next = next2;
                        break;
                    }
                }
                kotlin.text.MatchResult wordMatch = (kotlin.text.MatchResult) next;
                if (wordMatch != null) {
                    next = wordMatch;
                } else {
                    List list = this.segments;
                    if (!list.isEmpty()) {
                        next = list.get(list.size() - 1);
                    }
                }
                kotlin.text.MatchResult segment = (kotlin.text.MatchResult) next;
                if (segment != null) {
                    // Moves the cut forward over spaces and punctuation up to the next letter or
                    // digit. For "Hi, there" with offset 2, the cut moves to 4, and the trimmed
                    // result is "Hi,".
                    while (end < str2.length() && !Character.isLetterOrDigit(str2.charAt(end))) {
                        end++;
                    }
                    kotlin.ranges.IntRange matcher3 = segment.getRange();
                    String strSubstring = str2.substring(matcher3.getFirst(), end);
                    textView.setText(kotlin.text.StringsKt.trim((CharSequence) strSubstring).toString());
                }
            } else {
                textView.setText("Listen closely\u2026");
            }
            // Rescheduled only while the generation matches and the view is attached, so each tick
            // decides afresh whether to continue.
            mainActivity.mainHandler.postDelayed(this, 90L);
        }
    }
}
