/*
 * Shows the signed-in home screen: a welcome line with the stored user name, a grid of six icon
 * tiles built in renderView, and a settings dialog opened from one of those tiles. onCreate first
 * builds the shared persistent cookie store. With no cookies it hands off to MainActivity and
 * finishes, so renderView only runs when cookies are present. Tile clicks are routed by comparing
 * each tile's label with string resources. The static backPressed time is shared by the back key
 * and the Exit tile, so two presses within five seconds are needed before the process exits.
 */
package code.magic.streamlive.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import code.magic.streamlive.R;
import code.magic.streamlive.adapters.MenuAdapter;
import code.magic.streamlive.config.StreamLive;

import com.actionbarsherlock.app.SherlockActivity;
import com.loopj.android.http.PersistentCookieStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActivity extends SherlockActivity
{
    public static String USER_DATA = "";

    /**
     * Time in milliseconds of the last back press or Exit tap. It starts at 0, so the very first
     * press always falls outside the five-second window. Being static, it survives recreation of
     * this activity within the same process.
     */
    static long backPressed = 0L;

    SharedPreferences preferences = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A new store is built on every creation of this screen, and signOut and other screens
        // then read it from StreamLive. It has to exist before the cookie count check below.
        StreamLive.myCookieStore = new PersistentCookieStore(getApplicationContext());

        overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // No stored cookies means no session, so the user is sent to MainActivity and this screen
        // never sets its layout or builds the menu.
        if (StreamLive.myCookieStore.getCookies().size() == 0)
        {
            StreamLive.startActivity(this, MainActivity.class);
            finish();
        }
        else
        {
            setContentView(R.layout.dashboard);

            // On TV the first child of the content view gets 48 pixels of horizontal and 27 pixels
            // of vertical padding, keeping the grid away from the screen edges.
            if(MainActivity.isTV(this))
            {
                View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
                ((ViewGroup)rootView).getChildAt(0).setPadding(48,27,48,27);
            }

            renderView();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Second press within 5000 ms of the previous one: for example, presses at 1000 and 4500
        // exit, while presses at 1000 and 7000 show the toast both times.
        if (System.currentTimeMillis() - backPressed < 5000L)
        {
            this.finish();

            // MainActivity keeps a static reference to itself, which may be null if it was never
            // created or was already cleared. It is finished too, so no screen is left in the back
            // stack before the process is killed.
            if(MainActivity.mainActivity != null)
                MainActivity.mainActivity.finish();

            System.exit(0);
        }
        else
        {
            Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show();
        }

        // The time is recorded after either branch, so the press that showed the toast is the one
        // that opens the window for the next press.
        backPressed = System.currentTimeMillis();
    }

    private void renderView()
    {
        TextView welcome = (TextView) findViewById(R.id.welcome_tv);

        // If no user_name is stored, the default "" leaves the text as the welcome string, a space
        // and "!".
        welcome.setText(getString(R.string.welcome) + " " + preferences.getString("user_name", "") + "!");

        GridView iconGV = (GridView) findViewById(R.id.home_menu);

        // Order here is the on-screen order of the tiles. Each label is later compared against the
        // same string resources to decide what a tap does, so the label, not the position, is what
        // matters.
        List<MenuItem> menuItems = new ArrayList<MenuItem>();

        menuItems.add(new MenuItem(R.drawable.livechannels, getString(R.string.live_channels)));

        menuItems.add(new MenuItem(R.drawable.livesports, getString(R.string.title_activity_live_sports)));

        menuItems.add(new MenuItem(R.drawable.tvguide, getString(R.string.tv_guide)));

        menuItems.add(new MenuItem(R.drawable.favorites, getString(R.string.favorites)));

        menuItems.add(new MenuItem(R.drawable.settings, getString(R.string.settings)));

        menuItems.add(new MenuItem(R.drawable.exit, getString(R.string.exit)));


        MenuAdapter ma = new MenuAdapter(this, menuItems);

        // Column width is three times the shared item height from StreamLive, so tile size scales
        // with that one setting.
        iconGV.setColumnWidth(StreamLive.PREFERRED_LIST_ITEM_HEIGHT * 3);

        iconGV.setAdapter(ma);

        iconGV.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                MenuAdapter ma = (MenuAdapter) adapterView.getAdapter();

                final MenuItem mi = (MenuItem) ma.getItem(i);

                // The checks are separate ifs, not else-ifs, so every one is tested on each tap. A
                // tile fires each branch whose string equals its label.
                if (mi.label.equals(getString(R.string.live_channels)))
                {
                    StreamLive.startActivity(DashboardActivity.this, Channels1Activity.class);
                }

                if (mi.label.equals(getString(R.string.tv_guide)))
                {
                    StreamLive.startActivity(DashboardActivity.this, TvGuideActivity.class);
                }

                if (mi.label.equals(getString(R.string.title_activity_live_sports)))
                {
                    StreamLive.startActivity(DashboardActivity.this, LiveSportsActivity.class);
                }

                if (mi.label.equals(getString(R.string.favorites)))
                {
                    StreamLive.startActivity(DashboardActivity.this, FavoritesActivity.class);
                }

                if (mi.label.equals(getString(R.string.sports_schedule)))
                {
                    StreamLive.startActivity(DashboardActivity.this, LiveSportsActivity.class);
                }

                if (mi.label.equals(getString(R.string.settings)))
                {
                    // Built from the helper's builder with an empty message; the message is filled
                    // in below once the stored user data has been parsed.
                    final AlertDialog ad = StreamLive.createAlertDialog(DashboardActivity.this,
                            "SETTINGS", "").create();

                    try
                    {
                        // Filled in lazily here in case MainActivity has not set its static
                        // preferences in this process.
                        if (MainActivity.preferences == null)
                        {
                            MainActivity.preferences = PreferenceManager.getDefaultSharedPreferences(DashboardActivity.this);
                        }

                        // user_data is expected to be a JSON object string. The default "" makes
                        // the constructor throw JSONException, which lands in the catch that sets
                        // the message to null.
                        JSONObject jo = new JSONObject(MainActivity.preferences.getString("user_data", ""));

                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

                        String msg = "App Version: " + pInfo.versionName + "\n\n";

                        // account_type is required: if it is missing, getString throws and the
                        // whole message becomes null through the outer JSONException catch.
                        msg += "Account Type: " + jo.getString("account_type");

                        // expiry_date is optional; if it is absent, the message simply ends after
                        // the account type.
                        try
                        {
                            msg += "\nExpiry Date: " + jo.getString("expiry_date");
                        }
                        catch (JSONException ignored) { }

                        ad.setMessage(msg + "\n\n");
                    }
                    catch (JSONException ignored) {
                        ad.setMessage(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    ListView lv = new ListView(getApplicationContext());

                    lv.setBackgroundColor(getResources().getColor(R.color.light_grey));

                    // The divider is a horizontal gradient from transparent through light grey
                    // back to transparent, drawn one pixel high.
                    lv.setDivider(
                            new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                                    new int[]{0, 0xFFCCCCCC, 0}));

                    lv.setDividerHeight(1);

                    String[] menu = new String[]{getString(R.string.udpate_profile),
                            getString(R.string.change_password), getString(R.string.log_out)};

                    lv.setAdapter(new ArrayAdapter<String>(DashboardActivity.this, android.R.layout.simple_spinner_dropdown_item, menu)
                    {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent)
                        {
                            // simple_spinner_dropdown_item yields a TextView, so the cast holds.
                            // Each row is recolored black and centered on every call, whether the
                            // view is new or recycled.
                            TextView tv = (TextView) super.getView(position, convertView, parent);
                            tv.setTextColor(Color.BLACK);
                            tv.setGravity(Gravity.CENTER);
                            return tv;
                        }
                    });

                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
                        {
                            ArrayAdapter adapter = (ArrayAdapter) adapterView.getAdapter();

                            // Rows are matched on their text against the same resources used to
                            // build the array, ignoring case.
                            if (adapter.getItem(i).toString().equalsIgnoreCase(getString(R.string.log_out)))
                            {
                                ad.dismiss();

                                // Cookies are cleared before MainActivity starts, so it sees a
                                // signed-out state; this activity then finishes so back does not
                                // return to it.
                                signOut(DashboardActivity.this);

                                StreamLive.startActivity(DashboardActivity.this, MainActivity.class);

                                finish();
                            }

                            if (adapter.getItem(i).toString().equalsIgnoreCase(getString(R.string.udpate_profile)))
                            {
                                ad.dismiss();

                                StreamLive.startActivity(DashboardActivity.this,
                                        UpdateProfileActivity.class);
                            }

                            if (adapter.getItem(i).toString().equalsIgnoreCase(getString(R.string.change_password)))
                            {
                                ad.dismiss();

                                StreamLive.startActivity(DashboardActivity.this,
                                        ChangePasswordActivity.class);
                            }
                        }
                    });

                    ad.setButton(AlertDialog.BUTTON_POSITIVE, "CLOSE", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            ad.dismiss();
                        }
                    });

                    // The option list sits in the dialog under the version and account message,
                    // with CLOSE as the only button.
                    ad.setView(lv);

                    ad.show();
                }

                try
                {
                    if (mi.label.equals(getString(R.string.exit)))
                    {
                        // Uses the same static backPressed as the back key, so a back press
                        // followed by an Exit tap within five seconds also exits.
                        if (System.currentTimeMillis() - backPressed < 5000L)
                        {
                            finish();

                            if(MainActivity.mainActivity != null)
                                MainActivity.mainActivity.finish();

                            System.exit(0);
                        }
                        else
                        {
                            Toast.makeText(DashboardActivity.this, "Press again to exit", Toast.LENGTH_SHORT).show();
                        }

                        backPressed = System.currentTimeMillis();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    public void showSignUpActivty(View v)
    {
        // shows sign-up screen
        Intent i = new Intent(getApplicationContext(), SignUpActivity.class);
        startActivity(i);
    }

    /**
     * Logs out using the default preferences and the shared cookie store. StreamLive.myCookieStore
     * must already be set, as both activities here ensure in onCreate. Static so other screens,
     * such as FavoritesActivity, reuse it.
     */
    public static void signOut(SherlockActivity activity)
    {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        e.remove("cookie_id");
        // commit writes synchronously, so the removal is on disk before the next screen reads
        // preferences.
        e.commit();

        // Expired cookies are purged first, then clear drops every remaining cookie, leaving the
        // store empty for the cookie count check in onCreate.
        StreamLive.myCookieStore.clearExpired(new Date());
        StreamLive.myCookieStore.clear();
    }

    /**
     * A tile in the dashboard grid: a drawable resource id plus the text shown under it, which
     * also serves as the key that decides what a tap does.
     */
    public static class MenuItem
    {
        public int resource;

        public String label;

        public MenuItem(int imageResource, String iconLabel)
        {
            // set the item's resource icon
            resource = imageResource;

            // set the item's label
            label = iconLabel;
        }
    }
}
