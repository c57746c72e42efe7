/*
 * Bundles two deferred UI actions as Kotlin functions, picked by the constructor used. The
 * five-argument form hides the progress bar, retitles the screen and shows a lesson's full
 * narration script in a text view. The four-argument form checks a classroom server address and
 * stores its scheme and authority as the activity's base URL. It then posts the typed email and
 * password to the login endpoint, with a ConnectionStatsCallback to handle the reply. Exceptions
 * from the check or the posting call are shown as a toast, not thrown.
 */
package app.callback;

import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.thinkelution.mugamstudy.MainActivity;

import java.net.URI;

import org.json.JSONObject;

public final class NarrationLoader implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final Object subject;
    /**
     * The field is typed as KeyEvent.Callback so it can hold either the title TextView or the
     * MainActivity, since both implement that interface.
     */
    public final KeyEvent.Callback owner;
    public final TextView textView;
    public final Object payload;

    public NarrationLoader(ProgressBar progressBar, TextView titleView, TextView scriptView, JSONObject lesson, MainActivity activity) {
        this.kind = 0;
        this.subject = progressBar;
        this.owner = titleView;
        this.textView = scriptView;
        this.payload = lesson;
    }

    public NarrationLoader(String serverUrl, MainActivity activity, EditText emailField, EditText passwordField) {
        this.kind = 1;
        this.subject = serverUrl;
        this.owner = activity;
        this.textView = emailField;
        this.payload = passwordField;
    }

    @Override
    public Object invoke() {
        try {
            switch(this.kind) {
                case 0: {
                    View progressView = (ProgressBar)this.subject;
                    TextView titleView = (TextView)this.owner;
                    Object lesson = this.payload;
                    // The progress bar and title change before the script is read, so a lesson
                    // without "script" leaves them changed and throws.
                    progressView.setVisibility(View.GONE);
                    titleView.setText("FULL NARRATION");
                    this.textView.setText(((JSONObject)lesson).getString("script"));
                    MainActivity.setScaledTextSize(this.textView, 18);
                    // A null typeface keeps the default family.
                    this.textView.setTypeface(null, Typeface.NORMAL);
                    return kotlin.Unit.INSTANCE;
                }
                default: {
                    String serverUrl = (String)this.subject;
                    MainActivity activity = (MainActivity)this.owner;
                    EditText emailField = (EditText)this.textView;
                    EditText passwordField = (EditText)this.payload;
                    try {
                        URI uri = new URI(serverUrl);
                        String host;
                        // Rejects a scheme other than https, a null host, a host for which isBlank
                        // is true, and any URL carrying user info.
                        if(!kotlin.jvm.internal.Intrinsics.areEqual(uri.getScheme(), "https") || (host = uri.getHost()) == null || kotlin.text.StringsKt.isBlank(host) || uri.getUserInfo() != null) {
                            throw new IllegalArgumentException("The classroom server address is invalid.");
                        }

                        activity.baseUrl = uri.getScheme() + "://" + uri.getRawAuthority();
                        activity.postJson("/api/auth/login", new JSONObject().put("email", emailField.getText().toString()).put("password", passwordField.getText().toString()), "", new ConnectionStatsCallback(activity, passwordField, 2));
                    }
                    catch(Exception error) {
                        // The toast shows the exception's own message, such as a
                        // URISyntaxException's or the invalid-address text, and falls back to a
                        // generic prompt when the message is null.
                        String message = error.getMessage();
                        if(message == null) {
                            message = "Check your server URL.";
                        }

                        activity.showToast(message);
                    }

                    return kotlin.Unit.INSTANCE;
                }
            }
        }
        catch(Throwable thrown) {
            // A missing "script" key throws the checked JSONException, which passes out through
            // here unchanged.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
