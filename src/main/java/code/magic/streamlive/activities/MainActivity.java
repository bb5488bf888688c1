/*
 * Entry screen that sets up shared app state and then either forwards to the dashboard or shows
 * the sign-up and login layout. onCreate reads the preferred list item height from the theme,
 * creates the persistent cookie store, and rebuilds the static directory fields as absolute paths,
 * creating each directory. It then sends a remote status check whose JSON reply can close the
 * activity, stores the default preferences in a static field, and hands ContinueRunnable to
 * UpdateManager.checkUpdate. ContinueRunnable chooses the next screen. The static helpers test
 * external storage and television mode for use by other activities.
 */
package code.magic.streamlive.activities;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import code.magic.streamlive.R;
import code.magic.streamlive.config.StreamLive;
import code.magic.streamlive.libs.AsyncHttpRequest;
import code.magic.streamlive.libs.Logger;
import code.magic.streamlive.libs.UpdateManager;

import com.actionbarsherlock.app.SherlockActivity;
import com.loopj.android.http.PersistentCookieStore;

import io.vov.vitamio.Vitamio;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends SherlockActivity {

    /**
     * Static handle to the most recently created instance, assigned in onCreate.
     */
    public static MainActivity mainActivity = null;
    public static SharedPreferences preferences = null;
    /**
     * These start as bare relative names. onCreate replaces DIR_CACHE, DIR_HTML_CACHE and
     * DIR_DOWNLOADS with absolute paths that reuse each name, so reading them before onCreate
     * gives relative files. onCreate does not rebuild DIR_MEDIA or DIR_ROOT.
     */
    public static File DIR_ROOT = new File("StreamLive");

    public static File DIR_CACHE = new File("cache");

    public static File DIR_HTML_CACHE = new File("html");
    public static File DIR_DOWNLOADS = new File("downloads");
    public static File DIR_MEDIA = new File("media");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Vitamio.isInitialized(getApplicationContext());
        mainActivity = this;

        final TypedValue value = new TypedValue();
        // The attribute array has a single entry, so index 0 reads listPreferredItemHeight.
        // getDimensionPixelSize returns -1 when the attribute has no value.
        final int[] attr = new int[]{android.R.attr.listPreferredItemHeight};
        final int indexOfAttrItemHeight = 0;
        final TypedArray typedArray = obtainStyledAttributes(value.data, attr);
        StreamLive.PREFERRED_LIST_ITEM_HEIGHT = typedArray.getDimensionPixelSize(indexOfAttrItemHeight, -1);

        StreamLive.myCookieStore = new PersistentCookieStore(getApplicationContext());

        overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);

        // root is the app files directory plus StreamLive, for example files/StreamLive. Only
        // DIR_DOWNLOADS is placed under it.
        String root = new File(getFilesDir(), DIR_ROOT.getPath()).getPath();

        // getName() keeps only the last path segment, so this always becomes cacheDir/cache, even
        // if onCreate runs again.
        DIR_CACHE = new File(getCacheDir().getAbsolutePath() + File.separator + DIR_CACHE.getName());
        DIR_CACHE.mkdirs();

        // The HTML cache goes to external cache only when external storage passes the write test
        // and the API level is 11 or higher. Otherwise it uses internal cache.
        if (isSDMounted(true) && Build.VERSION.SDK_INT >= 11) {
            DIR_HTML_CACHE = new File(getExternalCacheDir().getAbsolutePath() + File.separator + DIR_HTML_CACHE.getName());
        } else {
            DIR_HTML_CACHE = new File(getCacheDir().getAbsolutePath() + File.separator + DIR_HTML_CACHE.getName());
        }
        DIR_HTML_CACHE.mkdirs();

        DIR_DOWNLOADS = new File(root + File.separator + DIR_DOWNLOADS.getName());
        DIR_DOWNLOADS.mkdirs();

        // The reply handled in goNext can finish this activity no matter what ContinueRunnable
        // later does.
        goNext();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // onCreate sets no content view itself. The layout or the dashboard appears only when
        // UpdateManager runs ContinueRunnable.
        UpdateManager updateManager = new UpdateManager(MainActivity.this, new ContinueRunnable());
        updateManager.checkUpdate();
    }

    public void showSignUpActivty(View v) {
        Intent i = new Intent(getApplicationContext(), SignUpActivity.class);
        startActivity(i);
    }

    public void showLoginActivity(View v) {
        Intent i = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(i);
    }

    /**
     * @param req - true - to test R/W. Flase - to test R/O
     * @return true - sd card mounted and writabale
     */
    public static boolean isSDMounted(boolean req) {
        // With req true, only a mounted and writable volume counts. With req false, a read-only
        // mount also counts.
        String state = Environment.getExternalStorageState();

        boolean result = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = req ? checkFsWritable() : true;
        } else if (!req && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            result = true;
        }
        return result;
    }

    /**
     * Tests writability by making sure a DCIM folder exists under external storage, creating it if
     * needed. If mkdirs fails, this returns false without checking canWrite.
     */
    private static boolean checkFsWritable() {
        String prefix = Environment.getExternalStorageDirectory().toString() + "/DCIM";
        File f = new File(prefix);

        if (!f.isDirectory()) {
            if (!f.mkdirs()) {
                return false;
            }
        }

        return f.canWrite();
    }

    /**
     * Check if android is running On android tv or not
     */
    public static boolean isTV(Context context) {
        // Returns true only when the current UI mode type is television.
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loads a remote status endpoint with caching disabled. If the JSON field success is any
     * string other than 1, the activity is finished. A reply that is not JSON, or that has no
     * success field, throws JSONException and leaves the activity running.
     */
    public void goNext() {
        final AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(new AsyncHttpRequest.AjaxCallback() {
            public void run(int responseCode, String response) {
                Logger.write(responseCode + " : " + response);
                try {
                    JSONObject jo = new JSONObject(response);
                    if (!jo.getString("success").equals("1")) {
                        finish();
                    }
                } catch (JSONException e) {
                    e.getStackTrace();
                }
            }
        });
        asyncHttpRequest.disableCaching().load("http://vendor.example/foods_admin/active.php");

    }

    /**
     * A non-empty cookie list is treated as a saved session, so this starts DashboardActivity and
     * finishes. Otherwise it shows the main layout, and on television pads its root child by 48 px
     * horizontally and 27 px vertically.
     */
    class ContinueRunnable implements Runnable {
        public void run() {

            // Recreates the store if the static field was cleared after onCreate.
            if (StreamLive.myCookieStore == null) {
                StreamLive.myCookieStore = new PersistentCookieStore(getApplicationContext());
            }
            if (StreamLive.myCookieStore.getCookies().size() > 0) {
                StreamLive.startActivity(MainActivity.this, DashboardActivity.class);
                finish();
            } else {
                setContentView(R.layout.main);
                if (isTV(MainActivity.this)) {
                    View contentView = getWindow().getDecorView().findViewById(android.R.id.content);
                    ((ViewGroup) contentView).getChildAt(0).setPadding(48, 27, 48, 27);
                }
            }
        }
    }
}
