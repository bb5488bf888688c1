/*
 * Lets the user edit their profile and send it to the server. onCreate fills seven text fields
 * from the JSON stored under "user_data" in MainActivity.preferences, then scrolls the form a
 * little. showChannels takes the clicked view, checks the name and email, and posts every field
 * using the shared StreamLive cookie store. Its callback closes the progress dialog and reports
 * the server's reply. openForgotPassword opens a fixed web page in the browser.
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

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProfileActivity extends SherlockActivity {
	/**
	 * Progress dialog created in showChannels and dismissed from that request's callback.
	 */
	ProgressDialog pd;
	/**
	 * Kept in a field so the callback can read cookies from the same request object that produced
	 * the reply.
	 */
	AsyncHttpRequest asyncHttpRequest;
	EditText emailET, nameET, affiliateET, homepageET, twitterET, facebookET,aboutET;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_update_layout);
		// A transparent drawable as the action bar icon leaves the icon slot blank.
		getSupportActionBar().setIcon(
				new ColorDrawable(getResources().getColor(
						android.R.color.transparent)));
		// On TV the first content child gets 48 px of side padding and 27 px above and below;
		// setPadding takes pixels, not dp.
		if (MainActivity.isTV(this)) {
			View rootView = getWindow().getDecorView().findViewById(
					android.R.id.content);
			((ViewGroup) rootView).getChildAt(0).setPadding(48, 27, 48, 27);
		}
		nameET = (EditText) findViewById(R.id.full_name);
		emailET = (EditText) findViewById(R.id.email);
		affiliateET = (EditText) findViewById(R.id.affiliate);
		homepageET = (EditText) findViewById(R.id.homepage);
		twitterET = (EditText) findViewById(R.id.twitter);
		facebookET = (EditText) findViewById(R.id.facebook);
		aboutET = (EditText) findViewById(R.id.about);
		// The soft keyboard stays hidden when the form opens, even though it holds text fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		JSONObject jo = null;
		// When no user data is stored, or it is not a JSON object, parsing throws; the fields stay
		// empty, the same scroll animation still runs, and onCreate returns early.
		try {
			jo = new JSONObject(
					MainActivity.preferences.getString("user_data", ""));
		} catch (JSONException e1) { 
			ScrollView simpleScrollView;

			simpleScrollView = (ScrollView) findViewById(R.id.my_scrollbar);
			// Animates the ScrollView's scrollY from 0 to 100 pixels over 1100 ms.
			ObjectAnimator a = ObjectAnimator.ofInt(simpleScrollView, "scrollY",
					0, 100).setDuration(1100);
			a.start();

			return;
		}

		// Each field is read in its own try, so a missing key leaves only that field empty and the
		// rest are still filled.
		try {
			nameET.setText(jo.getString("name"));
		} catch (JSONException e) {

		}
		try {
			emailET.setText(jo.getString("email"));
		} catch (JSONException e) {

		}
		try {
			// A JSON null comes back from getString as the text "null" and is shown as an empty
			// field instead.
			affiliateET
					.setText(jo.getString("click2Sell").equals("null") ? ""
							: jo.getString("click2Sell"));
		} catch (JSONException e) {

		}
		try {
			homepageET
					.setText(jo.getString("homePage").equals("null") ? ""
							: jo.getString("homePage"));
		} catch (JSONException e) {

		}
		try {
			twitterET
					.setText(jo.getString("twitterPage").equals("null") ? ""
							: jo.getString("twitterPage"));
		} catch (JSONException e) {
			 
		}
		try {
			facebookET.setText(jo.getString("facebookPage")
					.equals("null") ? "" : jo.getString("facebookPage"));
		} catch (JSONException e) {
			 
		}
		try {
			aboutET.setText(jo.getString("aboutMe")
					.equals("null") ? "" : jo.getString("aboutMe"));
		} catch (JSONException e) {
			 
		}
		ScrollView simpleScrollView;

		simpleScrollView = (ScrollView) findViewById(R.id.my_scrollbar);
		ObjectAnimator a = ObjectAnimator.ofInt(simpleScrollView, "scrollY",
				0, 100).setDuration(1100);
		a.start();

	}

	public void showChannels(final View v) {
		// The trimmed name must be 3 to 50 characters: "  Al  " trims to 2 and is rejected. The
		// email is only checked for being non-empty, not for its format.
		if (nameET.getText().toString().trim().length() >= 3
				&& nameET.getText().toString().trim().length() <= 50) {
			if (emailET.getText().toString().trim().length() == 0) {

				StreamLive.createAlertDialog(this, getString(R.string.error),"Email address is required").show();
				return;
			}
		} else {
			StreamLive.createAlertDialog(this, getString(R.string.error),"Name must be 3-50 characters long.").show();
			return;
		}
		// Shown before the request starts; every reply path in the callback dismisses it.
		pd = StreamLive.createProgressDialog(this, "Updating", "Please wait...");
		pd.show();
		// Values are sent untrimmed. The keys are lowercase and differ from the JSON keys read in
		// onCreate (for example click2sell here, click2Sell there).
		Map<String,Object> params=new HashMap<String,Object>();
		params.put("name", nameET.getText().toString());
		params.put("email", emailET.getText().toString());
		params.put("click2sell", affiliateET.getText().toString());
		params.put("homepage", homepageET.getText().toString());
		params.put("twitterpage", twitterET.getText().toString());
		params.put("facebookpage", facebookET.getText().toString());
		params.put("aboutme", aboutET.getText().toString());
		params.put("accessed_by", "web");
		// The cookie store is created once and shared through StreamLive, so cookies persist
		// across requests and app restarts.
		if (StreamLive.myCookieStore == null) {
			StreamLive.myCookieStore = new PersistentCookieStore(getApplicationContext());
		}
		 asyncHttpRequest = new AsyncHttpRequest(new AsyncHttpRequest.AjaxCallback() {
			
			@Override
			public void run(final int code, final String data) {
				 Logger.write(code + " : " + data);				
				asyncHttpRequest.getCookie();
				// The dismiss is posted through the clicked view so that it runs on the UI thread.
				v.post(new Runnable() {
					@Override
					public void run() {
						pd.dismiss();
					}
				});
				// A non-200 status shows a connection-error toast. With a 200 status, a body of
				// "ok" (case and surrounding spaces ignored) means success; any other body becomes
				// both the title and the message of an alert.
				if (code != 200) {
					StreamLive.showToast(UpdateProfileActivity.this, getString(R.string.connection_error), Toast.LENGTH_SHORT);
				}else{
					if (data.trim().equalsIgnoreCase("ok")) {
						StreamLive.showToast(UpdateProfileActivity.this,"ACCOUNT DETAILS SUCCESSFULLY UPDATED!", Toast.LENGTH_SHORT);
					}else{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								StreamLive.createAlertDialog(UpdateProfileActivity.this,data,data).show();
							}
						});
					}
				}
			}
		});
		 // Caching is off and cookies are on, so each update hits the server with the current
		 // session.
		 asyncHttpRequest.disableCaching().enableCookies(StreamLive.myCookieStore).load(StreamLive.USER_PROFILE_URL, params);		
	}

	/**
	 * Opens the password-reset page with ACTION_VIEW, which hands it to the browser.
	 */
	public void openForgotPassword(View v) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://channelhub.example/forgot-password"));
		startActivity(browserIntent);
	}
}
