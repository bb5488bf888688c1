/*
 * Shows a searchable, category-filtered grid of channels loaded page by page from a server, and
 * starts playback of a chosen channel. onCreate sends the user back to MainActivity when the
 * shared cookie store holds no cookies; otherwise it wires up the search box, spinner and grid and
 * makes the first loadChannels call. loadChannels builds one query from the category, the page
 * counter p and the search key. When start is set, the response also refills the category spinner,
 * and later pages are appended to the grid's adapter as it scrolls to its end. The fields
 * isLoading, isLoading2, lastLoaded, start and p are shared by the scroll listener, the search
 * button and the HTTP callback. Tapping a channel opens a dialog whose watch button runs
 * performLogin, which checks the account group before getAndPlayStreamLinkAfterLogin fetches the
 * stream details and opens PlayerActivity.
 */
package code.magic.streamlive.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import code.magic.streamlive.R;
import code.magic.streamlive.adapters.ChannelAdapter;
import code.magic.streamlive.config.StreamLive;
import code.magic.streamlive.libs.AsyncHttpRequest;
import code.magic.streamlive.libs.Logger;
import code.magic.streamlive.libs.MyImageLoader;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.PersistentCookieStore;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelsActivity extends SherlockActivity {

    EditText searchKey;
    Button searchButton;
    Spinner categorySpinner;
    GridView channlsLV;
    /**
     * Category titles shown in the spinner. The list is replaced with a new one whenever a
     * response arrives while start is true. "All" is added before sorting, so it ends up wherever
     * its spelling sorts rather than always first.
     */
    List<String> categories = new ArrayList<String>();
    /**
     * Maps each category title to the numeric key it had in the server's "cats" object. Keys are
     * parsed with Integer.valueOf, so "5":"News" stores News -> 5.
     */
    Map<String, Integer> categoryIDs = new HashMap<String, Integer>();
    Map<String, String> channels = new HashMap<String, String>();
    Map<Integer, List> catChannels = new HashMap<Integer, List>();
    AsyncHttpRequest asyncHttpRequest;
    ProgressDialog pd;
    /**
     * True from the moment loadChannels sends a request until its callback starts. While it is
     * set, loadChannels returns without doing anything, so at most one channel request is in
     * flight.
     */
    boolean isLoading = false;
    /**
     * Latch for the scroll listener. It is set when the grid reaches its end, so the many onScroll
     * calls made while the user stays at the bottom ask for only one extra page. It is cleared
     * once the user scrolls away and no request is pending.
     */
    boolean isLoading2 = false;
    /**
     * One-based page number sent as the p parameter. The scroll listener increments it, a new
     * search resets it to 1, and a failed page load moves it back by one.
     */
    int p = 1;
    /**
     * While this is true at the time a response is handled, the callback rebuilds the category
     * list from the response's "cats" object. It starts true and is set again by onResume and by
     * the search button.
     */
    boolean start = true;
    /**
     * Set once a response contains "last_loaded". From then on, loadChannels refuses to run until
     * a new search or a favourite toggle resets it, which stops paging past the final page.
     */
    private boolean lastLoaded = false;
    /**
     * URL-encoded category and search text, put into the query string as they are. key may first
     * come from the "channel" intent extra.
     */
    String cat = "";

    String key = "";
    /**
     * Static index of the grid item tapped last. The favourite response uses it to patch that
     * entry in the adapter's data.
     */
    static int itemSelected = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the "channel" extra is present, it becomes the first search key. It is URL-encoded
        // here and decoded back into the search box further down. A missing value makes encode
        // throw, which is caught, so key stays empty.
        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            try {
                key = URLEncoder.encode(bundle.getString("channel"), "UTF-8");
            } catch (Exception e) {
            }
        }
        this.overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
        final InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Force the overflow menu to show even on devices with a hardware menu key
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // The field is private to the platform class and is reached by reflection. Any failure
            // is swallowed, so the menu then behaves as the device defaults.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
        }

        // The cookie store is a static in StreamLive shared with the login flow. It is created on
        // first use from the application context, so it outlives this activity.
        if (StreamLive.myCookieStore == null) {
            StreamLive.myCookieStore = new PersistentCookieStore(ChannelsActivity.this.getApplicationContext());
        }
        // An empty cookie store is treated as logged out: MainActivity is started and this
        // activity finishes. In that case setContentView is never called and none of the view
        // fields are assigned.
        if (StreamLive.myCookieStore.getCookies().size() == 0) {
            StreamLive.startActivity(ChannelsActivity.this, MainActivity.class);
            finish();
        } else {
            setContentView(R.layout.channel_list);
            if (MainActivity.isTV(this)) {
                View rootView = this.getWindow().getDecorView().findViewById(android.R.id.content);
                ((ViewGroup) rootView).getChildAt(0).setPadding(48, 27, 48, 27);
            }
            getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            // Keeps the soft keyboard closed when the screen opens, even though searchKey asks for
            // focus a few lines below.
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            searchKey = (EditText) findViewById(R.id.search_key);
            try {
                searchKey.setText(URLDecoder.decode(key, "UTF-8"));
            } catch (Exception ex) {
            }
            searchButton = (Button) findViewById(R.id.search_botton);
            categorySpinner = (Spinner) findViewById(R.id.channel_category);
            channlsLV = (GridView) findViewById(R.id.channels_lv);
            // Grid spacing is derived from one preferred size. For a value of 40, columns are 160
            // wide, rows are 20 apart and columns 40 apart.
            channlsLV.setColumnWidth(StreamLive.PREFERRED_LIST_ITEM_HEIGHT * 4);
            channlsLV.setVerticalSpacing(StreamLive.PREFERRED_LIST_ITEM_HEIGHT / 2);
            channlsLV.setHorizontalSpacing(StreamLive.PREFERRED_LIST_ITEM_HEIGHT);
            // Selecting all text on focus lets the next typed search replace the previous one.
            searchKey.setSelectAllOnFocus(true);
            searchKey.requestFocus();

            channlsLV.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                                     final int totalItemCount) {
                    // Load the next page once the end of the grid is reached
                    if (totalItemCount > 0 && !lastLoaded && !ChannelAdapter.isScrolling
                            && firstVisibleItem + visibleItemCount >= totalItemCount) {
                        // For example, with 20 items, the first visible at 14 and 6 visible, 14 +
                        // 6 >= 20 triggers a load. p is raised before loadChannels, which checks
                        // its own guard again. isLoading2 is set even when no load starts, so the
                        // next onScroll calls at the bottom do nothing.
                        if (!isLoading2 && !isLoading) {
                            start = false;
                            p++;
                            loadChannels();
                        }
                        isLoading2 = true;
                    } else {
                        // The trigger is re-armed only when the end of the grid is no longer
                        // reached and no request is pending. A load is therefore never started
                        // from an old bottom position.
                        if (!isLoading)
                            isLoading2 = false;
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // ChannelAdapter.isScrolling is a static flag that onScroll also reads, so no
                    // page loads while a fling is in progress. When scrolling stops,
                    // notifyDataSetChanged redraws the rows with the flag cleared.
                    if (scrollState != SCROLL_STATE_IDLE)
                        ChannelAdapter.isScrolling = true;
                    else {
                        ChannelAdapter.isScrolling = false;
                        ((ChannelAdapter) channlsLV.getAdapter()).notifyDataSetChanged();
                    }
                }
            });
            channlsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Recorded before the dialog opens so a later favourite response patches this
                    // same position.
                    ChannelsActivity.itemSelected = i;
                    try {
                        // Each adapter item is the JSON text of one channel. optInt returns 0 when
                        // "infavorite" is absent, so only a value of 1 shows the remove option.
                        JSONObject currentObject = new JSONObject(((ChannelAdapter) adapterView.getAdapter()).getItem(i).toString());
                        final String chid = currentObject.getString("id");
                        final boolean inFavorite = currentObject.optInt("infavorite") == 1;
                        // The channel title becomes the dialog message and the title bar is
                        // cleared. The channel image, set as the dialog view, takes the place of a
                        // heading.
                        final AlertDialog.Builder ad = StreamLive.createAlertDialog(ChannelsActivity.this, "", currentObject.getString("title"));
                        ad.setTitle(null);
                        ImageView iv = new ImageView(getApplicationContext());

                        iv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                                AbsListView.LayoutParams.MATCH_PARENT));

                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        new MyImageLoader(ChannelsActivity.this).displayImage(currentObject.getString("image"), iv);
                        ad.setView(iv);
                        ad.setNegativeButton("WATCH", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    ad.create().dismiss();
                                } catch (Exception ex) {
                                }
                                // Playback always goes through the account check in performLogin
                                // before any stream link is requested.
                                getAndPlayStreamLink(chid, ChannelsActivity.this);
                            }
                        });
                        ad.setNeutralButton(inFavorite ? "REMOVE FROM FAVORITE" : "ADD TO FAVORITE", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                // lastLoaded is cleared so the guard in loadChannels lets the
                                // request through even after the final page. Passing the id with
                                // the inverted flag sends cmd=add or cmd=del for this channel.
                                lastLoaded = false;
                                loadChannels(chid, !inFavorite);
                                try {
                                    ad.create().dismiss();
                                } catch (Exception ex) {
                                }
                            }
                        });

                        ad.setPositiveButton("CLOSE", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    ad.create().dismiss();
                                } catch (Exception ex) {
                                }
                            }
                        });
                        ad.create().show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Logger.write(e);
                    }


                }

            });


            if (StreamLive.myCookieStore == null) {
                StreamLive.myCookieStore = new PersistentCookieStore(ChannelsActivity.this.getApplicationContext());
            }


            searchButton.setOnClickListener(new View.OnClickListener() {
                                                public void onClick(View v) {
                                                    try {
                                                        // A search sets start, clears the keyboard, and
                                                        // installs an empty adapter. The next response then
                                                        // takes the append branch and builds on an empty
                                                        // list, so earlier results are replaced rather than
                                                        // extended.
                                                        start = true;
                                                        imm.hideSoftInputFromWindow(searchKey.getWindowToken(), 0);
                                                        findViewById(R.id.main_layout).requestFocus();
                                                        channlsLV.setAdapter(new ChannelAdapter(ChannelsActivity.this, new ArrayList<String>()));
                                                        try {
                                                            cat = URLEncoder.encode(categorySpinner.getSelectedItem().toString(), "UTF-8");
                                                            // loadChannels re-reads and trims both widgets
                                                            // itself, so these encoded values are overwritten
                                                            // before the request is built.
                                                            key = URLEncoder.encode(searchKey.getText().toString(), "UTF-8");
                                                        } catch (Exception ex) {
                                                        }
                                                        // Resetting the last-page flag and the page counter
                                                        // starts the new search from page 1, even if the
                                                        // previous search had reached its end.
                                                        lastLoaded = false;
                                                        p = 1;
                                                        loadChannels();
                                                        start = false;
                                                    } catch (Exception ex) {
                                                        Logger.write(ex);
                                                    }
                                                }
                                            }
            );
            try {
                cat = URLEncoder.encode(categorySpinner.getSelectedItem().toString().trim(), "UTF-8");
                key = URLEncoder.encode(searchKey.getText().toString().trim(), "UTF-8");
            } catch (Exception ex) {
            }

            // start is true from its initializer on a fresh launch, so the first page and the
            // category list are requested here.
            if (start)
                loadChannels();
        }
    }

    /**
     * Plain page load with no favourite command. It is used by the first load, by searches and by
     * scroll-to-end paging.
     */
    private void loadChannels() {
        loadChannels(null, null);
    }

    /**
     * Returns without effect while a request is pending or the last page was reached. Passing both
     * cid and add switches to favourite mode: the server is asked to add or remove that channel,
     * and the response patches one grid item instead of appending a page.
     */
    private void loadChannels(final String cid, final Boolean add) {
        if (!isLoading && !lastLoaded) {
            isLoading = true;

            // The progress dialog is kept in the pd field so the callback can dismiss it on the UI
            // thread.
            pd = StreamLive.createProgressDialog(this, "Loading Channels", "Please wait...");
            pd.show();
            String cmd = null;
            // A null in either argument means no command. Otherwise add=true maps to "add" and
            // add=false to "del".
            if (cid == null || add == null) {
                cmd = null;
            } else {
                if (add)
                    cmd = "add";
                else
                    cmd = "del";
            }
            try {
                // Encoding trims first and turns spaces into '+', so "  news sport " becomes
                // "news+sport". Before the spinner has an adapter, getSelectedItem returns null.
                // The resulting exception is caught, and cat keeps its previous value.
                key = URLEncoder.encode(searchKey.getText().toString().trim(), "UTF-8");
                cat = URLEncoder.encode(categorySpinner.getSelectedItem().toString().trim(), "UTF-8");
            } catch (Exception ex) {
            }
            // The request uses a 20-second socket timeout, no caching and the shared cookies. For
            // category All, page 2 and key news, the URL ends "?n=All&p=2&q=news&". In favourite
            // mode, "cmd=add&cid=17" follows the trailing '&'.
            new AsyncHttpRequest(new AsyncHttpRequest.AjaxCallback() {
                @Override
                public void run(int statusCode, String response) {

                    Log.d("ChannelsDebug", "ChannelsResponse: " + response);
                    Log.d("ChannelsDebug", "ChannelsCode: " + statusCode);
                    // The loading flag is cleared before the response is examined, so failures and
                    // empty results also free the scroll listener to retry.
                    isLoading = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                pd.dismiss();
                            } catch (Exception ex) {
                            }
                        }
                    });
                    if (statusCode != 200) {
                        // For instance, page 3 failing sets p back to 2, and the next scroll to
                        // the end raises it to 3 again. Favourite requests and page 1 leave p
                        // alone.
                        if (cid == null && p > 1) {
                            p--; // the failed page is asked for again at the next scroll to the end
                        }
                        StreamLive.showToast(ChannelsActivity.this, getString(R.string.connection_error), Toast.LENGTH_SHORT);
                    } else if (response.equals("")) {
                        StreamLive.startActivity(ChannelsActivity.this, MainActivity.class);
                        ChannelsActivity.this.finish();
                    } else {
                        try {
                            final JSONObject jo = new JSONObject(response);
                            if (start) {
                                // "cats" holds a JSON object in string form that maps ids to
                                // titles. {"5":"News","2":"Sport"} yields All, News and Sport
                                // after sorting, with their ids in categoryIDs.
                                JSONObject json = new JSONObject(jo.getString("cats"));
                                Iterator<String> iter = json.keys();
                                categories = new ArrayList<String>();
                                categories.add("All");
                                while (iter.hasNext()) {
                                    String key = iter.next();
                                    try {
                                        categories.add(json.get(key).toString());
                                        categoryIDs.put(json.get(key).toString(), Integer.valueOf(key));

                                    } catch (JSONException e) {
                                        Logger.write(e);
                                    }
                                }
                                Collections.sort(categories);
                                catChannels = new HashMap<Integer, List>(categories.size());
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Only the closed spinner view is forced to black text.
                                        // The dropdown rows come from getDropDownView, which is
                                        // not overridden.
                                        categorySpinner.setAdapter(new ArrayAdapter<String>(ChannelsActivity.this, android.R.layout.simple_spinner_dropdown_item, categories) {
                                            @Override
                                            public View getView(int position, View convertView, ViewGroup parent) {
                                                TextView tv = (TextView) super.getView(position, convertView, parent);
                                                tv.setTextColor(Color.BLACK);
                                                return tv;
                                            }
                                        });
                                    }
                                });

                            }
                            try {
                                // "channels" holds a JSON array in string form. Each element is
                                // kept as its own JSON text, which is the form the adapter and the
                                // item click handler parse.
                                final JSONArray ja = new JSONArray(jo.getString("channels"));

                                int len = ja.length();
                                // An empty page shows a toast but still continues. Nothing is
                                // appended, and the last_loaded check below still runs.
                                if (len == 0)
                                    channlsLV.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(),
                                                    "No channel found", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                // Favourite mode returns before appending and before the
                                // last_loaded check. The grid length and lastLoaded are therefore
                                // left as they were; the only change is the favourite flag of the
                                // tapped item.
                                if (cid != null && add != null) {
                                    channlsLV.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!add)
                                                Toast.makeText(getApplicationContext(),
                                                        "Channel removed from favorites", Toast.LENGTH_SHORT).show();
                                            else
                                                Toast.makeText(getApplicationContext(),
                                                        "Channel added to your favorites", Toast.LENGTH_SHORT).show();
                                        }
                                    });

                                    // Update the favorite flag of the selected item in place, on the UI thread
                                    final ChannelAdapter adapter = (ChannelAdapter) channlsLV.getAdapter();
                                    channlsLV.post(new Runnable() {
                                        public void run() {
                                            try {
                                                // Reads the stored JSON at itemSelected, sets
                                                // infavorite to 1 or 0 and writes it back. Adding
                                                // channel 4 makes its entry carry "infavorite":1, so
                                                // tapping it again offers REMOVE FROM FAVORITE.
                                                List<String> s = adapter.getData();
                                                JSONObject jso = new JSONObject(s.get(itemSelected));
                                                jso.put("infavorite", add ? 1 : 0);
                                                s.set(itemSelected, jso.toString());
                                                adapter.setData(s);
                                            } catch (JSONException e) {
                                                Logger.write(e);
                                            }
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                    return;
                                }


                                // Each channel is also written to the app log as it is collected.
                                final List<String> s = new ArrayList<String>(len);
                                for (int i = 0; i < len; i++) {
                                    s.add(ja.get(i).toString());
                                    Logger.write(ja.get(i).toString());
                                }
                                // The adapter is captured before posting. A null adapter means
                                // nothing is shown yet, so one is created with this page.
                                // Otherwise the page is added after the existing items.
                                final ChannelAdapter adapter = (ChannelAdapter) channlsLV.getAdapter();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (adapter == null) {
                                            channlsLV.setAdapter(new ChannelAdapter(ChannelsActivity.this, s));
                                            ((ChannelAdapter) channlsLV.getAdapter()).notifyDataSetChanged();
                                        } else {
                                            // A new list holding the old data plus the page goes
                                            // to setData. For example, 20 shown and 20 received
                                            // gives 40 items.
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
                            // The presence of "last_loaded" marks the final page
                            try {
                                // Only the key's presence matters; its value is ignored. getString
                                // throws when the key is absent, which leaves lastLoaded false so
                                // paging can continue.
                                jo.getString("last_loaded");
                                lastLoaded = true;
                            } catch (JSONException e) {

                            }


                        } catch (Exception e) {
                            Logger.write(e);
                        }
                    }
                }
            }).setSocketTimeout(20000).disableCaching().enableCookies(StreamLive.myCookieStore).load(StreamLive.CHANNEL_LIST_API_URL + "?n=" + cat + "&p=" + p + "&q=" + key + "&" + (cmd == null ? "" : ("cmd=" + cmd + "&cid=" + cid)));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // On TV devices no items are inflated, so the about and log-out entries are not offered
        // there.
        if (!MainActivity.isTV(this)) {
            MenuInflater inflater = getSupportMenuInflater();
            inflater.inflate(R.menu.main_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    // Handle item selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the two items handled here. Other items fall through to the superclass
        // result.
        boolean b = true;
        switch (item.getItemId()) {
            case R.id.about:
                String appName = getResources().getString(R.string.about);
                String message = getResources().getString(R.string.about_us_text);

                // The about dialog has only a Close button; the positive button is cleared
                // explicitly.
                final AlertDialog.Builder ad2 = StreamLive.createAlertDialog(ChannelsActivity.this, appName, message);
                ad2.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            ad2.create().dismiss();
                        } catch (Exception ex) {
                        }
                    }
                });
                ad2.setPositiveButton(null, null);
                ad2.create().show();
                break;
            case R.id.log_out:
                // The dialog title joins the stored user name, defaulting to "Confirm", with the
                // full name without a separator. For example, "abc" and "Xyz" give "abcXyz".
                String name = PreferenceManager.getDefaultSharedPreferences(ChannelsActivity.this).getString("user_name", "Confirm");
                name += PreferenceManager.getDefaultSharedPreferences(ChannelsActivity.this).getString("full_name", "");
                String msg = "Are you sure you want to log out?";
                final AlertDialog.Builder ad = StreamLive.createAlertDialog(ChannelsActivity.this, name, msg);
                ad.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Signing out clears the session through DashboardActivity, then opens
                        // MainActivity and closes this screen.
                        DashboardActivity.signOut(ChannelsActivity.this);
                        StreamLive.startActivity(ChannelsActivity.this, MainActivity.class);
                        try {
                            ad.create().dismiss();
                        } catch (Exception ex) {
                        }
                        ChannelsActivity.this.finish();
                    }
                });
                ad.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            ad.create().dismiss();
                        } catch (Exception ex) {
                        }
                        // Do nothing.
                    }
                });
                ad.create().show();
                break;
            default:
                b = super.onOptionsItemSelected(item);
        }

        return b;
    }

    /**
     * Static entry point for playback, usable with any SherlockActivity. It always routes through
     * the account status check in performLogin.
     */
    public static void getAndPlayStreamLink(final String channelID, final SherlockActivity context) {
        performLogin(channelID, context);
    }


    /**
     * Plain holder for one channel's fields. The constructor unboxes its Boolean argument, so
     * passing null throws NullPointerException.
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

    /**
     * The upgrade dialog shown last. The delayed dismiss runnables in both of its buttons read
     * this static field.
     */
    public static AlertDialog alert;

    /**
     * status is the groupId from the status check. Any other group gets an upgrade prompt; group 3
     * gets a stream-link request, and the response starts PlayerActivity. The Handler objects here
     * bind to the calling thread's looper, which is the UI thread because performLogin posts this
     * call through runOnUiThread.
     */
    public static void getAndPlayStreamLinkAfterLogin(final String channelID, final SherlockActivity context, int status) {

        // Only group 3 may watch streams; everyone else is offered an upgrade
        if (status != 3) {
            try {
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Upgrade");
                builder.setMessage(
                        R.string.upgrade_account_message
                );
                String cancelTxt = "Later";

                builder.setPositiveButton(
                        "Upgrade to Premium",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissal is scheduled 500 ms later, and a browser is opened at
                                // once on the billing page for the stored user_name. A missing
                                // name is concatenated as the text "null".
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (alert != null && alert.isShowing()) {
                                                alert.dismiss();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, 500);
                                String userName = PreferenceManager.getDefaultSharedPreferences(context).getString("user_name", null);
                                String link = "https://billing.tvhub.example/cart.php?a=add&pid=1&customfield[2]=" + userName + "&billingcycle=monthly";
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                            }
                        }
                );

                builder.setNegativeButton(
                        cancelTxt,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Later only schedules the dialog's dismissal 550 ms after the
                                    // click.
                                    final Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if (alert != null && alert.isShowing()) {
                                                    alert.dismiss();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, 550);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                );

                // builder.show() both creates and displays the dialog. Keeping the result lets the
                // delayed runnables find and dismiss it.
                alert = builder.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The progress dialog appears 500 ms after the request starts, and the callback hides
            // it 600 ms after the response. For a response at 100 ms, it shows at 500 ms and is
            // dismissed at 700 ms. The isShowing check skips the dismiss if the dialog never
            // appeared.
            final ProgressDialog pd = StreamLive.createProgressDialog(context, "Connecting...", "Please wait...");
            try {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            pd.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            new AsyncHttpRequest(new AsyncHttpRequest.AjaxCallback() {
                @Override
                public void run(int statusCode, final String response) {
                    try {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (pd != null && pd.isShowing()) {
                                                pd.dismiss();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, 600);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Only a 200 response is parsed. Any other status shows the connection error
                    // toast.
                    if (statusCode == 200) {
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        try {
                            // A blank body stops here with a toast. No player is started.
                            if (response.trim().length() == 0) {
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // This code will always run on the UI thread, therefore is safe to modify UI elements.
                                        Toast.makeText(context, "Unable to retrieve stream url!", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                return;
                            }
                            // A parse failure here is only printed. Control still reaches the UI
                            // step below, which parses the response again and reports its own
                            // errors.
                            final JSONObject jo = new JSONObject(response);
                            final String url = jo.getString("streamer");
                            Uri videoUri = Uri.parse(url);
                            intent.setData(videoUri);
                            Logger.write(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                boolean femi = true;
                                if (femi) {
                                    String url = "";
                                    // PlayerActivity receives url, token and filepath from
                                    // "streamer", "token" and "file". If token or file is missing,
                                    // url already holds the streamer value and the player starts
                                    // with url alone. If streamer itself is missing, url is still
                                    // empty and a retry toast is shown.
                                    Intent i = new Intent(context, PlayerActivity.class);
                                    try {
                                        JSONObject jObj = new JSONObject(response);
                                        url = jObj.getString("streamer");
                                        String token = jObj.getString("token");
                                        String filepath = jObj.getString("file");
                                        i.putExtra("url", url);
                                        i.putExtra("token", token);
                                        i.putExtra("filepath", filepath);
                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(i);
                                    } catch (JSONException e) {
                                        if (url != null) {
                                            if (!url.isEmpty()) {
                                                i.putExtra("url", url);
                                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                context.startActivity(i);
                                            } else {
                                                Toast.makeText(context, "Network Error, Please retry", Toast.LENGTH_SHORT).show();
                                                e.printStackTrace();
                                            }
                                        } else {
                                            Toast.makeText(context, "Network Error, Please retry", Toast.LENGTH_SHORT).show();
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    try {
                                        intent.setPackage("com.mxtech.videoplayer.ad");
                                        context.startActivity(intent);
                                    } catch (ActivityNotFoundException ex) {
                                        try {
                                            intent.setPackage("com.mxtech.videoplayer.pro");
                                            context.startActivity(intent);
                                        } catch (ActivityNotFoundException ex2) {
                                            final AlertDialog.Builder ad = StreamLive.createAlertDialog(context, "Error", "MX Player not found. Do you want to dowload it now?");
                                            ad.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    String download_url = "https://play.google.com/store/apps/details?id=com.mxtech.videoplayer.ad";
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(download_url));
                                                    context.startActivity(intent);
                                                    try {
                                                        ad.create().dismiss();
                                                    } catch (Exception ex) {
                                                    }
                                                }
                                            });
                                            ad.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    try {
                                                        ad.create().dismiss();
                                                    } catch (Exception ex) {
                                                    }
                                                    // Do nothing.
                                                }
                                            });
                                            ad.create().show();
                                        }
                                    }
                                }
                            }
                        });
                    } else {
                        StreamLive.showToast(context, context.getString(R.string.connection_error), Toast.LENGTH_SHORT);
                    }
                }
            }).enableCookies(StreamLive.myCookieStore).disableCaching().load(StreamLive.GET_STREAM_LINK + "?n=" + channelID);
        }
    }

    /**
     * Reads the stored userId, shows an authenticating dialog and calls the status URL with the
     * shared cookies. A missing userId is sent as the text "null". The JSON result's groupId
     * decides, on the UI thread, whether playback proceeds.
     */
    private static void performLogin(final String channelID, final SherlockActivity context) {
        final String userId = PreferenceManager.getDefaultSharedPreferences(context).getString("userId", null);

        final ProgressDialog pd = StreamLive.createProgressDialog(context, "Authenticating", "Please wait...");

        pd.show();

        if (StreamLive.myCookieStore == null) {
            StreamLive.myCookieStore = new PersistentCookieStore(context);
        }
        AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(new AsyncHttpRequest.AjaxCallback() {
            @Override
            public void run(final int statusCode, final String response) {
                Logger.write(statusCode + " : " + response);
                StreamLive.myCookieStore.getCookies();
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            pd.dismiss();

                        } catch (Exception e) {
                        }
                    }
                });
                // A non-200 status ends the flow with a toast. No dialog follows, and nothing is
                // played.
                if (statusCode != 200) {
                    StreamLive.showToast(context, context.getString(R.string.connection_error), Toast.LENGTH_SHORT);
                } else {
                    try {
                        final JSONObject jo = new JSONObject(response);
                        // optInt yields 0 when groupId is missing or not numeric, so such accounts
                        // get the upgrade prompt.
                        final int status = jo.optInt("groupId");

                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getAndPlayStreamLinkAfterLogin(channelID, context, status);
                            }
                        });

                    } catch (JSONException e) {

                        // A body that is not JSON is shown verbatim as the message of an error
                        // dialog.
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                StreamLive.createAlertDialog(context, context.getString(R.string.error), response).show();
                            }
                        });
                    }
                }
            }
        });

        asyncHttpRequest.disableCaching().enableCookies(StreamLive.myCookieStore).load(StreamLive.CHECK_STATUS_URL + "?userId=" + userId);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground sets start again. The next channel response handled then
        // rebuilds the category spinner.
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
}
