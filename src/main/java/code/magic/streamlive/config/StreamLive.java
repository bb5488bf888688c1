/*
 * Holds app-wide constants (list row height, a shared cookie store, endpoint URLs, preference
 * keys) and static helpers that screens call without creating an instance of the abstract class.
 * isPremium reads the stored user JSON from default shared preferences, while the dialog, toast
 * and activity helpers build UI objects or post work onto an activity's UI thread.
 */
package code.magic.streamlive.config;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Toast;

import code.magic.streamlive.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.loopj.android.http.PersistentCookieStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class StreamLive {

	/**
	 * Public and mutable, so a change made by any screen is seen by every later reader.
	 */
	public static int PREFERRED_LIST_ITEM_HEIGHT = 70;
	public static PersistentCookieStore myCookieStore = null;

	public static final char[] API_KEY = "YOUR_API_KEY"
			.toCharArray();

	public static final String LIVE_CHANNELS = "http://api.tvapp.example/api/live_channels_android_app.xml";
	public static final String LIVE_SPORTS = "http://www.tvapp.example/api/live-events-android.xml";

	public static final String USER_LOGIN_URL = "https://api.tvapp.example/mobile_app/login_mobile.php";
	public static final String USER_SIGNUP_URL = "https://api.tvapp.example/mobile_app/register.php";
	public static final String FAVORITES_URL = "https://api.tvapp.example/mobile_app/favorites.php";
	public static final String USER_PROFILE_URL = "https://api.tvapp.example/mobile_app/profile.php";
	public static final String CHANGE_PASSWORD_URL = "https://api.tvapp.example/mobile_app/change_password.php";
	public static final String TV_GUIDE_URL = "https://api.tvapp.example/mobile_app/tvguide.php";
	public static final String CHECK_STATUS_URL = "https://api.tvapp.example/mobile_app/check_user_group.php";
	public static final String CHANNEL_SCHEDULE_URL = "https://api.tvapp.example/mobile_app/channel_schedule.php";
	public static final String SPORTS_SCHEDULE_URL = "http://api.matchdata.example/";
	public static final String GET_STREAM_LINK = "https://api.tvapp.example/mobile_app/channel_mobile.php";
	public static final String CHANNEL_LIST_API_URL = "https://api.tvapp.example/mobile_app/live_channels.php";

	public static final String USER_ID_KEY = "userId";
	public static final String USER_DATA_KEY = "user_data";
	public static final String COOKIE_KEY = "cookie_id";
	public static final String FULLNAME_KEY = "full_name";
	public static final String USERNAME_KEY = "user_name";
	public static final String EMAIL_KEY = "user_email";
	public static final String PASSWORD_KEY = "password";

	/**
	 * Returns true only when the stored user JSON has account_type equal to Premium in any letter
	 * case, so {"account_type":"premium"} gives true. A missing key defaults to Regular and gives
	 * false; absent data or unparseable JSON also yields false, with the exception logged.
	 */
	public static boolean isPremium(Context mContext) {
		boolean isPrem = false;
		try {
			String userData = PreferenceManager.getDefaultSharedPreferences(
					mContext).getString(USER_DATA_KEY, null);
			if (userData != null) {
				JSONObject user_jObj = new JSONObject(userData);
				String acctType = user_jObj
						.optString("account_type", "Regular");
				isPrem = acctType.equalsIgnoreCase("Premium");
			}
		} catch (Exception ae) {
			ae.printStackTrace();
		}
		return isPrem;
	}

	public static class Country {
		public String name, code, phoneCode;

		public Country(String name, String code, String phoneCode) {
			super();
			this.name = name;
			this.code = code;
			this.phoneCode = phoneCode;
		}

	}

	/**
	 * The constructor starts the list empty, and addProduct appends without checking, so adding
	 * the same product twice stores it twice.
	 */
	public static class Cart {
		public List<StreamLive.Product> products;

		public void addProduct(StreamLive.Product p) {
			products.add(p);
		}

		public class Product {
			int id, quantity;

			public Product(int id, int quantity) {
				super();
				this.id = id;
				this.quantity = quantity;
			}

		}

		public Cart() {
			products = new ArrayList<StreamLive.Product>();
		}

	}

	public static class Product {
		public String id;

		public Product() {
		}
	}

	/**
	 * Returns the builder unshown, so callers can add more before calling show. The OK button has
	 * no listener, so pressing it only closes the dialog, and a null message leaves just the title
	 * and button.
	 */
	public static AlertDialog.Builder createAlertDialog(final Context c,
			String title, String message) {
		AlertDialog.Builder db = new AlertDialog.Builder(c);
		if (message != null) {
			db.setTitle(title).setMessage(message)
					.setPositiveButton(c.getString(R.string.ok), null);
		} else {
			db.setTitle(title).setPositiveButton(c.getString(R.string.ok), null);
		}
		return db;
	}

	/**
	 * The context must be a SherlockActivity because it is cast to post the toast onto the UI
	 * thread, which lets background threads call this.
	 */
	public static void showToast(final Context c, final String message,
			final int length) {
		((SherlockActivity) c).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(c, message, length).show();
			}
		});
	}

	/**
	 * Builds an indeterminate spinner that an outside touch cannot close; it is returned unshown,
	 * so the caller must show and later dismiss it.
	 */
	public static ProgressDialog createProgressDialog(Context c, String title,
			String message) {
		ProgressDialog pd = new ProgressDialog(c);
		pd.setIndeterminate(true);
		pd.setTitle(title);
		pd.setCanceledOnTouchOutside(false);
		pd.setMessage(message);
		return pd;
	}

	/**
	 * Posts the launch to the activity's UI thread so background code can call it, and adds
	 * FLAG_ACTIVITY_NEW_TASK to every launch.
	 */
	public static void startActivity(final SherlockActivity c, final Class cls) {
		c.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(c, cls);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				c.startActivity(intent);
			}
		});

	}

}
