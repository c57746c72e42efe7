/*
 * Handles a click on a subject entry. Clicking the subject equal to liveSubjectId goes to the
 * dashboard when an auth token is present, otherwise to sign-in. Any other subject becomes
 * selectedSubject and the library is redrawn.
 */
package app.callback;

import android.view.View;

import com.thinkelution.mugamstudy.MainActivity;

import java.util.Objects;

public final class ItemClickListener implements android.view.View.OnClickListener {

    public final MainActivity activity;

    public final int index;

    public final String tag;

    public ItemClickListener(int index, MainActivity mainActivity, String tag) {
        this.tag = tag;
        this.activity = mainActivity;
        this.index = index;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        String str = mainActivity.liveSubjectId;
        String str2 = this.tag;
        if (Objects.equals(str2, str)) {
            if (mainActivity.authToken.length() > 0) {
                mainActivity.showDashboard();
                return;
            } else {
                mainActivity.showSignIn();
                return;
            }
        }
        mainActivity.selectedSubject = str2;
        mainActivity.showLibrary();
        // Posted after showLibrary so the focus request runs once the rebuilt views carrying the
        // "subject-" tags exist.
        mainActivity.mainHandler.post(new DelayedTask(mainActivity, this.index, 1));
    }
}
