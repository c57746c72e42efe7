/*
 * Focus listener that restyles the view captured at construction, not the view passed to
 * onFocusChange; kind picks the style and also decides how view and target are cast.
 */
package app.callback;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.thinkelution.mugamstudy.MainActivity;

/** Restyles a view when it gains or loses focus. */
public final class FocusStyler implements View.OnFocusChangeListener {
    public final int kind;
    public final View view;
    public final Object target;
    public FocusStyler(View view, Object target, int kind) {
        this.kind = kind;
        this.view = view;
        this.target = target;
    }
    @Override public void onFocusChange(View v, boolean hasFocus) {
        switch (kind) {
            case 0: {
                // Kind 0 needs a FrameLayout and a MainActivity: gaining focus adds an outline
                // foreground and scales the tile toward 1.06, while losing it removes the outline
                // and passes false to animateScale.
                FrameLayout tile = (FrameLayout) view;
                MainActivity context = (MainActivity) target;
                tile.setForeground(hasFocus ? context.createOutlineDrawable() : null);
                MainActivity.animateScale(tile, hasFocus, 1.06f);
                break;
            }
            case 1: {
                // Kind 1 needs a TextView and a MainActivity; the card background uses
                // highlightColor while focused and accentColor otherwise.
                TextView chip = (TextView) view;
                MainActivity context = (MainActivity) target;
                chip.setBackground(context.createCardBackground(hasFocus ? context.highlightColor : context.accentColor));
                break;
            }
            default: {
                // Any other kind needs a LinearLayout and a StatusBackgroundFactory, whose result
                // for the focus flag must be a Drawable.
                LinearLayout layer = (LinearLayout) view;
                StatusBackgroundFactory bgFactory = (StatusBackgroundFactory) target;
                layer.setBackground((Drawable) bgFactory.invoke(hasFocus));
                break;
            }
        }
    }
}
