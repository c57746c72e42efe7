/*
 * One-argument function with two behaviours chosen by kind. Kind 0 normalises a word for
 * comparison, and any other kind turns an integer denominator into a fraction label.
 */
package app.callback;

import java.util.Locale;
import java.util.regex.Pattern;

public final class WordOrFractionMapper implements kotlin.jvm.functions.Function1 {
    public final int kind;

    public WordOrFractionMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object obj) {
        int kind = this.kind;
        if (kind == 0) {
            String word = (String) obj;
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(word, "w");
            // Lowercasing with Locale.ROOT avoids locale-specific rules such as the Turkish
            // dotless i.
            String lowerCase = word.toLowerCase(Locale.ROOT);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            Pattern pattern = Pattern.compile("[^a-z0-9'\u2019\u00bd\u00bc]");
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
            // Everything except a–z, digits, straight and curly apostrophes, ½ and ¼ is removed.
            // Example: "Don’t!" becomes "don’t", and an accented "Á" lowercases to "á" and is
            // dropped.
            String cleaned = pattern.matcher(lowerCase).replaceAll("");
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(cleaned, "replaceAll(...)");
            return cleaned;
        }
        int intValue = ((Integer) obj).intValue();
        // Other kinds map a denominator to a fraction glyph: 2 to "½", 3 to "⅓", 4 to "¼" and 8 to
        // "⅛". Any other value becomes "1/" followed by it.
        return intValue != 2 ? intValue != 3 ? intValue != 4 ? intValue != 8 ? "1/" + intValue : "\u215b" : "\u00bc" : "\u2153" : "\u00bd";
    }
}
