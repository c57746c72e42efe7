/*
 * Builds a rounded background whose fill and border depend on the highlighted argument and three
 * flags. Precedence is fixed: highlighted, then answered, then selected, then locked, then a
 * neutral default.
 */
package app.callback;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import com.thinkelution.mugamstudy.MainActivity;

public final class StatusBackgroundFactory implements kotlin.jvm.functions.Function1 {
    public final MainActivity activity;
    public final boolean isAnswered;
    public final boolean isSelected;
    public final boolean isLocked;

    public StatusBackgroundFactory(MainActivity activity, boolean isAnswered, boolean isSelected, boolean isLocked) {
        this.activity = activity;
        this.isAnswered = isAnswered;
        this.isSelected = isSelected;
        this.isLocked = isLocked;
    }

    @Override
    public final Object invoke(Object obj) {
        boolean highlighted = ((Boolean) obj).booleanValue();
        GradientDrawable gradientDrawable = new GradientDrawable();
        MainActivity mainActivity = this.activity;
        boolean answered = this.isAnswered;
        boolean selected = this.isSelected;
        boolean locked = this.isLocked;
        // Example: answered and selected both true, not highlighted, gives the green fill
        // (226,246,234), because answered is tested first.
        gradientDrawable.setColor(highlighted ? mainActivity.highlightColor : answered ? Color.rgb(226, 246, 234) : selected ? Color.rgb(255, 234, 229) : locked ? Color.rgb(237, 229, 255) : Color.rgb(250, 248, 253));
        gradientDrawable.setCornerRadius(mainActivity.dp(14));
        // The border is 4dp when highlighted, locked or answered, and 1dp otherwise, so a
        // selected-only background gets a thin red border. Locked uses the activity's accent
        // colour.
        gradientDrawable.setStroke(mainActivity.dp((highlighted || locked || answered) ? 4 : 1), highlighted ? Color.rgb(160, 196, 40) : answered ? Color.rgb(34, 122, 89) : selected ? Color.rgb(206, 84, 62) : locked ? mainActivity.accentColor : Color.rgb(211, 202, 224));
        return gradientDrawable;
    }
}
