/*
 * Registration screen that checks the sign-up form and posts it to the sign-up endpoint using the
 * shared cookie store. showChannels checks the fields in order and stops at the first failure with
 * an alert. It builds a parameter map that also carries a command, the API key and a submit value.
 * On a 200 reply, the profile fields are saved to default preferences and DashboardActivity
 * starts. Any other status shows a connection toast. Replies that lack the expected fields, or are
 * not JSON, are shown in an error alert. onCreate adds television padding, keeps the keyboard
 * hidden and animates the scroll view once.
 */
package code.magic.streamlive.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import code.magic.streamlive.R;
import code.magic.streamlive.config.StreamLive;
import code.magic.streamlive.libs.AsyncHttpRequest;
import code.magic.streamlive.libs.Logger;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends SherlockActivity {

    Spinner USStateSpinner;


    ProgressDialog pd;
    AsyncHttpRequest asyncHttpRequest;
    List<String> countryName;
    List<String> countryCode;
    EditText stateET;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
        setContentView(R.layout.signup);
        getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        if (MainActivity.isTV(SignUpActivity.this)) {
            View v = getWindow().getDecorView().findViewById(android.R.id.content);
            ((ViewGroup) v).getChildAt(0).setPadding(48, 27, 48, 27);
        }
        // The soft keyboard stays hidden when the screen gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        ScrollView sv = (ScrollView) findViewById(R.id.my_scrollbar);
        // Scrolls the form from Y 0 to 100 pixels over 1100 ms, once when the screen opens.
        ObjectAnimator anim = ObjectAnimator.ofInt(sv, "scrollY", 0, 100);
        anim.setDuration(1100).start();
    }

    public void showLoginActivity(View v) {
        Intent i = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(i);
        // Finishing here means the sign-up screen does not stay on the back stack under the login
        // screen.
        finish();
    }

    /**
     * Checks run in this order: full name not empty, email not empty, username at least 2
     * characters, password at least 6, confirmation equal to password. For example, username "a"
     * stops at the third check and no request is sent. v is final so the callback can post the
     * dialog dismiss through it.
     */
    public void showChannels(final View v) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("cmd", "register");
        params.put("API_KEY", new String(StreamLive.API_KEY));
        params.put("submit", "Register");

        String fullname = ((EditText) findViewById(R.id.full_name)).getText().toString();

        // Lengths are of the raw text with no trimming, so a name of two spaces passes this check.
        if (fullname.length() == 0) {
            StreamLive.createAlertDialog(this, getString(R.string.error), "Full name field is empty").show();
            // Full name field is empty.
        } else {
            params.put("fullname", fullname);

            String email = ((EditText) findViewById(R.id.email)).getText().toString();

            if (email.length() == 0) {
                StreamLive.createAlertDialog(SignUpActivity.this, getString(R.string.error), "Email field is empty").show();
                // Email field is empty.
            } else {
                params.put("email", email);
                String username = ((EditText) findViewById(R.id.username)).getText().toString();

                // A username of exactly 2 characters is accepted.
                if (username.length() < 2) {
                    StreamLive.createAlertDialog(SignUpActivity.this, getString(R.string.error), "Username must be at least 2 characters").show();
                } else {
                    params.put("username", username);

                    String password = ((EditText) findViewById(R.id.password)).getText().toString();
                    if (password.length() < 6) {
                        StreamLive.createAlertDialog(SignUpActivity.this, getString(R.string.error), "Password cannot be less than 6 characters").show();
                    } else {
                        params.put("password", password);
                        String password2 = ((EditText) findViewById(R.id.password2)).getText().toString();

                        if (!password.equals(password2)) {
                            StreamLive.createAlertDialog(SignUpActivity.this, getString(R.string.error), "Passwords do not match").show();
                        } else {
                            // passwordc sends the confirmation, which equals password by this
                            // point.
                            params.put("passwordc", password2);
                            pd = StreamLive.createProgressDialog(SignUpActivity.this, "Registering", "Please wait...");
                            pd.show();

                            AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(new AsyncHttpRequest.AjaxCallback() {
                                public void run(int responseCode, String response) {
                                    // The response carries the password hash, so only the status is logged
                                    Logger.write("register response code: " + responseCode);
                                    // The callback may run off the UI thread, so the dismiss is
                                    // posted through the view. The screen changes and alerts below
                                    // go through runOnUiThread.
                                    v.post(new Runnable() {
                                        public void run() {
                                            pd.dismiss();
                                        }
                                    });
                                    // Any status other than 200 ends with a toast only, and
                                    // nothing is stored.
                                    if (responseCode != 200) {
                                        StreamLive.showToast(SignUpActivity.this, getString(R.string.connection_error), Toast.LENGTH_SHORT);
                                    } else {
                                        try {
                                            // If the body does not parse, control goes to the
                                            // outer catch, which shows the raw reply.
                                            final JSONObject jsonObject = new JSONObject(response);
                                            try {
                                                // Each get throws when its key is missing. A reply
                                                // such as {"error":"..."} therefore reaches the
                                                // inner catch before commit, and none of these edits
                                                // are saved.
                                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SignUpActivity.this);
                                                SharedPreferences.Editor editor = sp.edit();
                                                // cookie_id holds the hash_pw field, and user_data
                                                // keeps the whole reply text.
                                                editor.putString("cookie_id", jsonObject.get("hash_pw").toString());
                                                editor.putString("user_email", jsonObject.get("email").toString());
                                                editor.putString("user_name", jsonObject.get("username").toString());
                                                editor.putString("full_name", jsonObject.get("name").toString());

                                                editor.putString("user_data", response);
                                                // Drops any stored password entry along with this
                                                // save.
                                                editor.remove("password");
                                                editor.putString("userId", jsonObject.get("id").toString());
                                                // commit writes synchronously, so the values are in
                                                // preferences before DashboardActivity is started.
                                                editor.commit();
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        StreamLive.startActivity(SignUpActivity.this, DashboardActivity.class);
                                                        finish();
                                                    }
                                                });

                                            } catch (Exception e) {
                                                // A missing field means the server answered with an error
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        // If the reply has no error field either, the raw
                                                        // reply text is shown.
                                                        try {
                                                            StreamLive.createAlertDialog(
                                                                    SignUpActivity.this,
                                                                    getString(R.string.error),
                                                                    jsonObject.get("error").toString()
                                                            ).show();
                                                        } catch (JSONException e1) {
                                                            StreamLive.createAlertDialog(
                                                                    SignUpActivity.this,
                                                                    getString(R.string.error),
                                                                    response
                                                            ).show();
                                                        }
                                                    }
                                                });
                                            }
                                        } catch (JSONException je) {
                                            // A body that is not JSON is logged and then shown as
                                            // it arrived.
                                            Logger.write(je);
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    StreamLive.createAlertDialog(SignUpActivity.this, getString(R.string.error), response).show();
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                            // This request uses the same shared cookie store that MainActivity's
                            // ContinueRunnable checks. When that store has cookies at the next
                            // launch, the app goes straight to DashboardActivity.
                            asyncHttpRequest.disableCaching().enableCookies(StreamLive.myCookieStore).load(StreamLive.USER_SIGNUP_URL, params);
                        }
                    }
                }
            }
        }
    }
}
