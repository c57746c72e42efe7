package app.callback;

import com.thinkelution.mugamstudy.MainActivity;

import java.util.Locale;
import java.util.regex.Pattern;

import org.webrtc.EglThread;

public final class WordOrFractionMapper implements p.Function, EglThread.ReleaseMonitor {
    public final int kind;

    public WordOrFractionMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object obj) {
        int kind = this.kind;
        // Kind 0 normalises a word for matching: lower case, keeping only a-z, digits, both
        // apostrophes, "½" and "¼". For example, "Don’t!" becomes "don’t".
        if (kind == 0) {
            String word = (String) obj;
            int zero = MainActivity.ZERO;
            q.Intrinsics.checkNotNullParameter(word, "w");
            String lowerCase = word.toLowerCase(Locale.ROOT);
            q.Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            Pattern pattern = Pattern.compile("[^a-z0-9'\u2019\u00bd\u00bc]");
            q.Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
            String cleaned = pattern.matcher(lowerCase).replaceAll("");
            q.Intrinsics.checkNotNullExpressionValue(cleaned, "replaceAll(...)");
            return cleaned;
        }
        int intValue = ((Integer) obj).intValue();
        // Other kinds map a denominator to a fraction glyph: 2 to "½", 3 to "⅓", 4 to "¼" and 8 to
        // "⅛". Any other value goes through C.StringConcat.concat.
        return intValue != 2 ? intValue != 3 ? intValue != 4 ? intValue != 8 ? C.StringConcat.concat(intValue, "1/") : "\u215b" : "\u00bc" : "\u2153" : "\u00bd";
    }

    @Override
    public boolean onRelease(EglThread eglThread) {
        return EglThread.b(eglThread);
    }
}
