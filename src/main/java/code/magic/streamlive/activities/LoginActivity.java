/*
 * Collects a username and password, posts them to the login URL with the shared cookie store, and
 * on a JSON reply saves the user's profile fields in default shared preferences before opening
 * DashboardActivity. The saved "userId" and "user_name" are read later by LiveSportsActivity for
 * the status check and the upgrade link. openForgotPassword shows a message on TV and opens a
 * browser page elsewhere. onKeyDown records the last horizontal D-pad press in i and then passes
 * the key on.
 */
package code.magic.streamlive.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import code.magic.streamlive.R;
import code.magic.streamlive.config.StreamLive;
import code.magic.streamlive.libs.AsyncHttpRequest;
import code.magic.streamlive.libs.AsyncHttpRequest.AjaxCallback;
import code.magic.streamlive.libs.Logger;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.loopj.android.http.PersistentCookieStore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends SherlockActivity {

	EditText usernameET, passwordET;
	AsyncHttpRequest asyncHttpRequest;
	ProgressDialog pd;
	/**
	 * The last horizontal D-pad direction: 0 for left, which is also the start value, and 1 for
	 * right.
	 */
	int i = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);
		getSupportActionBar().setIcon(
				new ColorDrawable(getResources().getColor(
						android.R.color.transparent)));
		if (MainActivity.isTV(this)) {
			View rootView = getWindow().getDecorView().findViewById(
					android.R.id.content);
			((ViewGroup) rootView).getChildAt(0).setPadding(48, 27, 48, 27);

		}

		usernameET = (EditText) findViewById(R.id.username);
		passwordET = (EditText) findViewById(R.id.password);
		
		
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        ScrollView sv = (ScrollView) findViewById(R.id.my_scrollbar);
        // Scrolls the form from 0 to 100 px over 1100 ms when the screen opens.
        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(sv,
                "scrollY", 0, 100).setDuration(1100);
objectAnimator.start();

	}

	/**
	 * Receives the view it was called with, which it later uses to post the progress dismissal.
	 * The username is checked first, so when both fields are empty only the username error shows.
	 */
	public void showChannels(final View v) {

		final String username = usernameET.getText().toString();
		final String password = passwordET.getText().toString();

		if (username.length() == 0) {
			StreamLive.createAlertDialog(this,getString(R.string.error),
					getString(R.string.enter_username)).show();
		} else if (password.length() == 0) {
			StreamLive.createAlertDialog(this, getString(R.string.error),
					getString(R.string.enter_password)).show();
		} else {
			pd = StreamLive.createProgressDialog(
					this, "Authenticating", "Please wait...");
			pd.show();

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("username", username);
			params.put("password", password);
			// Sends "web" as the access source along with the credentials.
			params.put("accessed_by", "web");

			// Created lazily and shared through StreamLive, so the session cookies from this login
			// are reused by LiveSportsActivity's status request.
			if (StreamLive.myCookieStore==null)
				StreamLive.myCookieStore = new PersistentCookieStore(
						getApplicationContext());
			
			asyncHttpRequest = new AsyncHttpRequest(
					new AjaxCallback() {

						@Override
						public void run(int statusCode, final String body) {

							Logger.write(String.valueOf(statusCode));
							asyncHttpRequest.getCookie();
							
							StreamLive.myCookieStore.getCookies();
							
							// The dismissal is posted through the view so it runs on the UI
							// thread, since this callback is not assumed to run there.
							v.post(new Runnable() {
								@Override
								public void run() {
									pd.dismiss();
								}
							});

							// A non-200 status only shows a toast; the user stays on the form.
							if (statusCode != 200){
								StreamLive.showToast(LoginActivity.this,getString(R.string.connection_error), Toast.LENGTH_SHORT);

							}
							else
								try {
									final JSONObject jsonObject = new JSONObject(
											body);

									SharedPreferences sp = PreferenceManager
											.getDefaultSharedPreferences(LoginActivity.this);
									SharedPreferences.Editor editor = sp
											.edit();
									// get throws JSONException when any of these keys is missing.
									// That jumps to the catch before commit, so nothing is saved.
									editor.putString("cookie_id", jsonObject
											.get("hash_pw").toString());
									editor.putString("user_email", jsonObject
											.get("email").toString());
									editor.putString("user_name", jsonObject
											.get("username").toString());
									editor.putString("full_name", jsonObject
											.get("name").toString());
									editor.putString("user_data", body);
									// Drops any "password" entry left in preferences.
									editor.remove("password");
									editor.putString("userId", jsonObject
											.get("id").toString());
									editor.commit();

									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Finishing the login screen keeps the back key from
											// returning to it from the dashboard.
											StreamLive.startActivity(LoginActivity.this, DashboardActivity.class);
											LoginActivity.this.finish();
										}
									});
								} catch (JSONException e) {
									// A reply that is not JSON, or that lacks a field, is shown
									// raw in an error alert.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											StreamLive.createAlertDialog(LoginActivity.this, 
													getString(R.string.error), body).show();
										}
									});
									if (body.equals("1")) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
											}
										});
									}
								}
						}
					});

			asyncHttpRequest
					.disableCaching()
					.enableCookies(StreamLive.myCookieStore)
					.load(StreamLive.USER_LOGIN_URL,
							params);
		}
	}

	public void openForgotPassword(View v) {

		// On TV the user sees a message pointing to the website instead of a browser launch.
		if (MainActivity.isTV(this)) {
			final AlertDialog ad = StreamLive.createAlertDialog(LoginActivity.this, 
					"Retrieve Password",
					"Please visit www.streamsite.example on your desktop to recover your password.").create();
			ad.setButton(AlertDialog.BUTTON_POSITIVE, "CLOSE", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					ad.dismiss();
				}
			});
			ad.show();
		} else {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
					.parse("https://streamsite.example/forgot-password"));
			startActivity(browserIntent);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			i = 1;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			i = 0;
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			if (i == 0) {

			} else if (i == 1) {
			}
			break;
		default:
			break;
		}

		// Every key, D-pad ones included, is still passed on for default handling such as back.
		return super.onKeyDown(keyCode, event);

	}
}
