/*
 * Lets a user change their password. It checks the new password on the device first, then posts
 * the current and new passwords to the change-password endpoint using the app-wide cookie store.
 * onCreate binds the layout and the two stored fields. showChannels reads the three password
 * fields, validates them, shows a progress dialog and sends the request. Its callback closes the
 * dialog and reports the outcome with a toast or an alert. The shared StreamLive.myCookieStore is
 * created here if no other screen has made it yet.
 */
package code.magic.streamlive.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import code.magic.streamlive.R;
import code.magic.streamlive.config.StreamLive;
import code.magic.streamlive.libs.AsyncHttpRequest;
import code.magic.streamlive.libs.Logger;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.loopj.android.http.PersistentCookieStore;

import java.util.HashMap;
import java.util.Map;

public class ChangePasswordActivity extends SherlockActivity {


    /**
     * Shown while the request runs; the response callback dismisses it by posting to the clicked
     * view.
     */
    ProgressDialog pd;

    EditText usernameET;
    EditText passwordET;
    /**
     * Kept in a field because the response callback reads cookies back from this same connection
     * object.
     */
    AsyncHttpRequest okConnection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password_layout);
        getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        // On TV devices the first child of the content view gets 48 px of horizontal and 27 px of
        // vertical padding.
        if (MainActivity.isTV(this)) {
            View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
            ((ViewGroup) rootView).getChildAt(0).setPadding(48, 27, 48, 27);
        }

        usernameET = (EditText) findViewById(R.id.username);
        passwordET = (EditText) findViewById(R.id.password);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        ScrollView sv = (ScrollView) findViewById(R.id.my_scrollbar);
        // Scrolls the form from 0 to 100 px over 1100 ms.
        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(sv, "scrollY", 0, 100).setDuration(1100);
        objectAnimator.start();

    }

    /**
     * The new password is checked for length before the match check, so "abc" and "abd" report the
     * length error. The current password is sent exactly as typed, without validation.
     */
    public void showChannels(final View v) {
        final String password = passwordET.getText().toString();
        final String passwordc = ((EditText) findViewById(R.id.password2)).getText().toString();
        final String passwordcc = ((EditText) findViewById(R.id.password3)).getText().toString();
        // Accepts six characters or more: "secret" passes, "short" fails.
        if (passwordc.length() < 6) {
            StreamLive.createAlertDialog(ChangePasswordActivity.this, getString(R.string.error), "Password must be at least 6 characters long.").show();
        } else if (!passwordc.equals(passwordcc)) {
            StreamLive.createAlertDialog(ChangePasswordActivity.this, getString(R.string.error), "New passwords do not match.").show();
        } else {
            pd = StreamLive.createProgressDialog(this, "Authenticating", "Please wait...");
            pd.show();

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("password", password);
            params.put("passwordc", passwordc);
            params.put("passwordcheck", passwordcc);
            params.put("accessed_by", "web");

            // Creates the shared store lazily so that enableCookies below always receives a store.
            if (StreamLive.myCookieStore == null) {
                StreamLive.myCookieStore = new PersistentCookieStore(getApplicationContext());
            }
            okConnection = new AsyncHttpRequest(new AsyncHttpRequest.AjaxCallback() {
                @Override
                public void run(final int code, final String response) {
                    Logger.write(code + " : " + response);
                    okConnection.getCookie();
                    // The callback can run off the UI thread, so the dismissal is posted to the
                    // view's message queue.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            pd.dismiss();
                        }
                    });
                    if (code != 200) {
                        StreamLive.showToast(ChangePasswordActivity.this, getString(R.string.connection_error), Toast.LENGTH_SHORT);
                    } else if (response.trim().equalsIgnoreCase("ok")) {
                        StreamLive.showToast(ChangePasswordActivity.this, "Password update successful!", Toast.LENGTH_SHORT);
                    } else {
                       // Any other 200 body is shown as both the title and the message of an
                       // alert, built on the UI thread.
                       ChangePasswordActivity.this.runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                               StreamLive.createAlertDialog(ChangePasswordActivity.this, response, response).show();
                           }
                       });
                    }
                }
            });
            okConnection.disableCaching().enableCookies(StreamLive.myCookieStore)
                    .load(StreamLive.CHANGE_PASSWORD_URL, params);
        }
    }

    public void openForgotPassword(View v) {
        // Opens the forgot-password page in an external browser through ACTION_VIEW.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://tvservice.example/forgot-password"));
        startActivity(browserIntent);
    }
}
