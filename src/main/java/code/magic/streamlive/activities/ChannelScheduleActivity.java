/*
 * Shows one channel's programme schedule as a list that pages in from the schedule endpoint while
 * the user scrolls, and lets the user start watching that channel. The channel arrives as JSON
 * text in the "channel" extra. onCreate parses it, shows the logo, wires the watch button, list
 * scroll and item-click listeners, makes sure a cookie store exists and loads the first page.
 * loadChannels is guarded by isLoading and lastLoaded. It requests page p for the channel's id and
 * appends the returned programmes to the adapter on the UI thread. The scroll listener advances p
 * at the bottom of the list, and the static ChannelScheduleAdapter.isScrolling flag is shared with
 * the adapter.
 */
package code.magic.streamlive.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import code.magic.streamlive.R;
import code.magic.streamlive.adapters.ChannelScheduleAdapter;
import code.magic.streamlive.config.StreamLive;
import code.magic.streamlive.libs.AsyncHttpRequest;
import code.magic.streamlive.libs.Logger;
import code.magic.streamlive.libs.MyImageLoader;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.protocol.ClientContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelScheduleActivity extends SherlockActivity {
    List<String> categories = new ArrayList<String>();
    Map<String, Integer> categoryIDs = new HashMap<String, Integer>();
    Map<String, String> channels = new HashMap<String, String>();
    MyImageLoader myImageLoader;
    Map<Integer, List> catChannels = new HashMap<Integer, List>();

    ListView channlsLV;
    ProgressDialog pd;
    AsyncHttpRequest asyncHttpRequest;
    /**
     * A request in flight makes loadChannels a no-op until its callback runs.
     */
    boolean isLoading = false;
    /**
     * Zero-based page number sent as the p query parameter. The scroll listener increments it
     * before each further load, so the first request asks for p=0 and the next for p=1.
     */
    int p = 0;
    /**
     * True on creation, so onCreate loads the first page. It is cleared once scrolling triggers a
     * load, and onResume sets it back to true.
     */
    boolean start = true;
    /**
     * Set when a response carries a "last_loaded" key. From then on, loadChannels and the scroll
     * listener send no more requests.
     */
    private boolean lastLoaded = false;
    /**
     * Taken from "channel_id" in the extra and sent as the cid query parameter; it is also the
     * fallback for direct playback.
     */
    String channelID;
    String cat = "";
    JSONObject channelData = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
        Bundle extras = getIntent().getExtras();
        // If the extra is not valid JSON or has no "channel_id", the activity finishes
        // immediately.
        if (extras != null) {
            try {
                channelData = new JSONObject(extras.getString("channel"));
                channelID = channelData.getString("channel_id");
            } catch (JSONException e) {
                finish();
                return;
            }
        }
           /*  Force the overflow menu even on devices with a hardware menu key  */
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Reflection on a private framework field. Any failure, such as the field being
            // absent, is swallowed and the default menu behaviour stays.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {/*  Ignore  */}

        setContentView(R.layout.channel_schedule);
        if (MainActivity.isTV(this)) {
            View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
            ((ViewGroup) rootView).getChildAt(0).setPadding(48, 27, 48, 27);
        }
        myImageLoader = new MyImageLoader(this);
        getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        // A temporary client is given the shared store, and the store is then read back from its
        // HTTP context. The result is adopted only when the shared store is still null. A
        // PersistentCookieStore is created further down if it remains null.
        AsyncHttpClient mClient = new AsyncHttpClient();
        mClient.setCookieStore(StreamLive.myCookieStore);
        PersistentCookieStore cookieStore = (PersistentCookieStore) mClient.getHttpContext().getAttribute(ClientContext.COOKIE_STORE);
        if (StreamLive.myCookieStore == null)
            StreamLive.myCookieStore = cookieStore;

        channlsLV = (ListView) findViewById(R.id.channels_lv);

        ImageView channelLogo = (ImageView) findViewById(R.id.channel_logo);
        try {
            // Falls back to the bundled logo when the channel JSON has no "channel_image".
            myImageLoader.displayImage(channelData.getString("channel_image"), channelLogo);
        } catch (JSONException e) {
            channelLogo.setImageResource(R.drawable.logo);
        }

        Button watchButton = (Button) findViewById(R.id.watch_button);
        // Opens Channels1Activity with the channel's name. If the JSON lacks "channel_name", it
        // fetches and plays the stream directly by channel id.
        watchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(ChannelScheduleActivity.this, Channels1Activity.class);
                    intent.putExtra("channel", channelData.getString("channel_name"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (JSONException e) {
                    Channels1Activity.getAndPlayStreamLink(channelID, ChannelScheduleActivity.this);
                }
            }
        });
        channlsLV.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fetches the next page once the last row is visible. It skips this while the list
                // is empty, while a page is loading, after the final page, and while the adapter
                // reports scrolling.
                if (totalItemCount > 0 && !isLoading && !lastLoaded && !ChannelScheduleAdapter.isScrolling && ((firstVisibleItem + visibleItemCount) >= totalItemCount)) {
                    // The page number is advanced before the load, so loadChannels builds its URL
                    // with the new page.
                    p++;
                    loadChannels();
                    start = false;
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // While the list moves the shared flag is set. Once it goes idle, the adapter is
                // told to re-bind its rows.
                if (scrollState != SCROLL_STATE_IDLE) {
                    ChannelScheduleAdapter.isScrolling = true;
                } else {
                    ChannelScheduleAdapter.isScrolling = false;
                    ((ChannelScheduleAdapter) channlsLV.getAdapter()).notifyDataSetChanged();
                }

            }
        });
        channlsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // Each row holds one programme as JSON text. The dialog title is "name", and
                    // the message is "time_span", a blank line, then "description". If any key is
                    // missing, the error is logged and no dialog appears.
                    JSONObject currentObject = new JSONObject(((ChannelScheduleAdapter) adapterView.getAdapter()).getItem(i).toString());
                    final AlertDialog.Builder ad = StreamLive.createAlertDialog(ChannelScheduleActivity.this, currentObject.getString("name"), currentObject.getString("time_span") + "\n\n" + currentObject.getString("description"));
                    // Offers the same watch action as the watch button, with the same fallback to
                    // direct playback by id.
                    ad.setNegativeButton("WATCH CHANNEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                Intent intent = new Intent(ChannelScheduleActivity.this, Channels1Activity.class);
                                intent.putExtra("channel", channelData.getString("channel_name"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } catch (JSONException e) {
                                Channels1Activity.getAndPlayStreamLink(channelID, ChannelScheduleActivity.this);
                            }
                            ad.create().dismiss();
                        }
                    });
                    ad.setPositiveButton("CLOSE", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ad.create().dismiss();
                        }
                    });
                    ad.create().show();
                } catch (JSONException je) {
                    Logger.write(je);
                }
            }
        });
        // Guarantees the request below has a cookie store even when the temporary client produced
        // none.
        if (StreamLive.myCookieStore == null) {
            StreamLive.myCookieStore = new PersistentCookieStore(getApplicationContext());
        }
        // On a fresh creation start is true, so page 0 is requested here.
        if (start) {
            loadChannels();
        }
    }

    /**
     * isLoading is set before the request and cleared first thing in the callback, whatever the
     * outcome. A failed page therefore does not block the next scroll-triggered load. Each page
     * shows its own progress dialog.
     */
    private void loadChannels() {
        if (!isLoading && !lastLoaded) {
            isLoading = true;
            pd = StreamLive.createProgressDialog(this, "Loading Channels", "Please wait...");
            pd.show();
            new AsyncHttpRequest(new AsyncHttpRequest.AjaxCallback() {
                @Override
                public void run(final int code, final String response) {
                    isLoading = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pd.dismiss();
                        }
                    });

                    if (code != 200) {
                        StreamLive.showToast(ChannelScheduleActivity.this, getString(R.string.connection_error), Toast.LENGTH_SHORT);
                    } else if (response.equals("")) {
                        StreamLive.startActivity(ChannelScheduleActivity.this, MainActivity.class);
                        ChannelScheduleActivity.this.finish();
                    } else {
                        try {
                            JSONObject jo = new JSONObject(response);
                            if (start) {
                            }
                            try {
                                // Reads "programs" as text and parses it as an array. Each element
                                // is kept as its own JSON string, which the item-click handler
                                // parses again.
                                JSONArray ja = new JSONArray(jo.getString("programs"));
                                int len = ja.length();
                                final List<String> s = new ArrayList<String>(len);
                                for (int i = 0; i < len; i++) {
                                    s.add(ja.get(i).toString());
                                    Logger.write(ja.get(i).toString());
                                }
                                // The adapter is read here but used on the UI thread. With no
                                // adapter yet, the page becomes the list's data. Otherwise the
                                // existing rows are copied, the new ones appended and the adapter
                                // refreshed, so 20 rows plus a page of 10 gives 30.
                                final ChannelScheduleAdapter adapter = (ChannelScheduleAdapter) channlsLV.getAdapter();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (adapter == null) channlsLV.setAdapter(new ChannelScheduleAdapter(ChannelScheduleActivity.this, s));
                                        else {
                                            List<String> all = new ArrayList<String>(adapter.getData());
                                            all.addAll(s);
                                            adapter.setData(all);
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                            } catch (JSONException e) {
                                Logger.write(e);
                            }

                            /* A "last_loaded" key marks the final page */
                            try {
                                // Only the key's presence matters, not its value. Without it,
                                // getString throws, the exception is logged and lastLoaded stays
                                // false.
                                jo.getString("last_loaded");
                                lastLoaded = true;
                            } catch (JSONException je) {
                                Logger.write(je);
                            }
                        } catch (Exception e) {
                            Logger.write(e);
                        }
                    }
                }
            }).setSocketTimeout(10000).disableCaching().enableCookies(StreamLive.myCookieStore)
                    .load(StreamLive.CHANNEL_SCHEDULE_URL + "?cid=" + channelID + "&p=" + p);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options menu is inflated only on non-TV devices.
        if (!MainActivity.isTV(this)) {
            MenuInflater inflater = getSupportMenuInflater();
            inflater.inflate(R.menu.main_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
            case R.id.log_out:
                // The dialog title is the stored user name followed directly by the full name.
                // With neither stored it reads "Confirm".
                String name = PreferenceManager.getDefaultSharedPreferences(this).getString("user_name", "Confirm");
                name += PreferenceManager.getDefaultSharedPreferences(this).getString("full_name", "");
                final AlertDialog.Builder ad = StreamLive.createAlertDialog(this, name,
                        "Are you sure you want to log out?");
                ad.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Confirming signs out through DashboardActivity, opens MainActivity and
                        // finishes this screen.
                        DashboardActivity.signOut(ChannelScheduleActivity.this);
                        StreamLive.startActivity(ChannelScheduleActivity.this, MainActivity.class);
                        ad.create().dismiss();
                        ChannelScheduleActivity.this.finish();
                    }
                });
                ad.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ad.create().dismiss();
                    }
                });
                ad.create().show();

                break;
            case R.id.about:
                final AlertDialog.Builder ad2 = StreamLive.createAlertDialog(this, getString(R.string.about),
                        getString(R.string.about_us_text));
                ad2.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ad2.create().dismiss();
                    }
                });
                // Leaves the about dialog with only the Close button.
                ad2.setPositiveButton(null, null);
                ad2.create().show();
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    /**
     * Removes the stored "cookie_id" with a synchronous commit and drops the shared cookie store,
     * so the next request path has to create a new one.
     */
    private void signOut() {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
        e.remove("cookie_id");
        e.commit();
        StreamLive.myCookieStore = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        start = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);

    }

    /**
     * Plain holder for one channel's fields. The Boolean inFavorite argument is unboxed into a
     * primitive, so passing null throws a NullPointerException.
     */
    class Channel {
        public String id;
        public String cat_id;
        public String title;
        public String image;
        public String views;
        boolean inFavorite = false;

        public Channel(String id, String title, String catid, String image, String views, Boolean inFavorite) {
            this.id = id;
            this.cat_id = catid;
            this.title = title;
            this.image = image;
            this.views = views;
            this.inFavorite = inFavorite;
        }
    }
}
