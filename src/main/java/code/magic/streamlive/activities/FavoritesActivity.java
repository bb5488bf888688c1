/*
 * Shows the user's favourite channels in a paged grid and lets each one be played or removed from
 * favourites. onCreate checks the shared cookie store as the dashboard does, sets up the grid and
 * requests the first page. A scroll listener asks for the next page when the last item comes into
 * view, and each response is appended to the ChannelAdapter. Every server call goes through
 * loadChannels: isLoading allows one request at a time and lastLoaded stops paging once the server
 * reports the end. The page counter p and both flags are shared by the scroll listener, the remove
 * button and the response callback.
 */
package code.magic.streamlive.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import code.magic.streamlive.R;
import code.magic.streamlive.adapters.ChannelAdapter;
import code.magic.streamlive.config.StreamLive;
import code.magic.streamlive.libs.AsyncHttpRequest;
import code.magic.streamlive.libs.Logger;
import code.magic.streamlive.libs.MyImageLoader;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.PersistentCookieStore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesActivity extends SherlockActivity
{
    List<String> categories = new ArrayList<String>();
    Map<String, Integer> categoryIDs = new HashMap<String, Integer>();
    Map<String, String> channels = new HashMap<String, String>();
    Map<Integer, List> catChannels = new HashMap<Integer, List>();

    GridView channlsLV;

    /**
     * Page number sent as the p query parameter. It starts at 1, is incremented by the scroll
     * listener and is reset to 1 by a remove.
     */
    int p = 1;
    /**
     * Read in onCreate to trigger the first page load; onResume sets it back to true.
     */
    boolean start = true;
    /**
     * isLoading is true from the start of a request until its response arrives and blocks new
     * requests. isLoading2 keeps the scroll listener from incrementing p again on every onScroll
     * callback while the bottom of the grid stays in view.
     */
    boolean isLoading = false, isLoading2 = false;
    /**
     * Set once a response carries a last_loaded key. From then on loadChannels sends nothing until
     * a remove resets it.
     */
    private boolean lastLoaded = false;

    AsyncHttpRequest asyncHttpRequest;

    /**
     * Progress dialog for the request in flight. Each load replaces it, and the response callback
     * dismisses whichever dialog the field holds at that moment.
     */
    ProgressDialog pd;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);

        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // force the overflow menu even on devices with a hardware menu key
        try
        {
            ViewConfiguration config = ViewConfiguration.get(this);

            // sHasPermanentMenuKey is a private static field of ViewConfiguration read by
            // reflection. Any failure to find or set it is swallowed, leaving the device's default
            // menu behaviour.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

            if (menuKeyField != null)
            {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception ignored) { }

        if (StreamLive.myCookieStore == null)
        {
            StreamLive.myCookieStore = new PersistentCookieStore(getApplicationContext());
        }

        // Same session check as the dashboard: with no cookies the user goes back to MainActivity
        // and none of the grid setup below runs.
        if (StreamLive.myCookieStore.getCookies().size() == 0)
        {
            StreamLive.startActivity(this, MainActivity.class);
            finish();
        }
        else
        {
            setContentView(R.layout.favorites_layout);

            if(MainActivity.isTV(this))
            {
                View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
                ((ViewGroup)rootView).getChildAt(0).setPadding(48,27,48,27);
            }

            getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            channlsLV = (GridView) findViewById(R.id.channels_lv);

            // Grid metrics come from the shared item height: columns four heights wide, rows one
            // height apart, columns half a height apart.
            channlsLV.setColumnWidth(StreamLive.PREFERRED_LIST_ITEM_HEIGHT * 4);

            channlsLV.setVerticalSpacing(StreamLive.PREFERRED_LIST_ITEM_HEIGHT);

            channlsLV.setHorizontalSpacing(StreamLive.PREFERRED_LIST_ITEM_HEIGHT / 2);

            channlsLV.setOnScrollListener(new AbsListView.OnScrollListener()
            {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                {
                    // Fires when the last visible position reaches the item count. For example,
                    // firstVisibleItem 10 with 6 visible and 16 in total gives 16 >= 16. It is
                    // skipped while a fling is in progress, after the last page, or before
                    // anything is loaded.
                    if (totalItemCount > 0 && !lastLoaded && !ChannelAdapter.isScrolling
                            && firstVisibleItem + visibleItemCount >= totalItemCount)
                    {
                        if (!isLoading2)
                        {
                            p++;

                            loadChannels();
                        }

                        // Stays set while the bottom remains in view, so later onScroll callbacks
                        // for the same position do not increment p again.
                        isLoading2 = true;
                    }
                    else
                    {
                        // The guard is re-armed only once the bottom is out of view and no request
                        // is in flight.
                        if (!isLoading)
                        {
                            isLoading2 = false;
                        }
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState)
                {
                    // ChannelAdapter.isScrolling is a static flag the adapter reads. Once
                    // scrolling stops, the adapter is told to redraw so rows drawn during the
                    // scroll are refreshed.
                    if (scrollState != SCROLL_STATE_IDLE)
                    {
                        ChannelAdapter.isScrolling = true;
                    }
                    else
                    {
                        ChannelAdapter.isScrolling = false;

                        ((ChannelAdapter) channlsLV.getAdapter()).notifyDataSetChanged();
                    }
                }
            });

            channlsLV.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
                {
                    try
                    {
                        final ChannelAdapter ca = (ChannelAdapter) adapterView.getAdapter();

                        // Each adapter item is the string form of one channel JSON object from the
                        // server, with at least id, title and image keys. A missing key lands in
                        // the JSONException catch and no dialog is shown.
                        final JSONObject currentObject = new JSONObject(ca.getItem(i).toString());

                        final String chid = currentObject.getString("id");

                        // The channel title becomes the dialog message, and the title bar is
                        // removed so the channel image fills the dialog body.
                        final AlertDialog.Builder ad = StreamLive.createAlertDialog(FavoritesActivity.this, "", currentObject.getString("title"));

                        ad.setTitle(null);

                        ImageView iv = new ImageView(getApplicationContext());

                        iv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));

                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        new MyImageLoader(FavoritesActivity.this).displayImage(currentObject.getString("image"), iv);

                        ad.setView(iv);

                        ad.setPositiveButton("WATCH", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                ad.create().dismiss();

                                // Playback is handled by the static helper in Channels1Activity,
                                // called with the channel id and this activity.
                                Channels1Activity.getAndPlayStreamLink(chid, FavoritesActivity.this);
                            }
                        });

                        ad.setNegativeButton("REMOVE FAVORITES", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // Page and end flag are reset so the del request passes the guard
                                // in loadChannels and comes back as a fresh first page.
                                p = 1;

                                lastLoaded = false;

                                loadChannels(chid, false);

                                ad.create().dismiss();
                            }
                        });

                        ad.create().show();
                    }
                    catch (final JSONException je)
                    {
                        Logger.write(je);
                    }
                }
            });

            if (StreamLive.myCookieStore == null)
            {
                StreamLive.myCookieStore = new PersistentCookieStore(getApplicationContext());
            }

            if (start)
            {
                loadChannels();
            }
        }
    }

    private void loadChannels()
    {
        // Plain page load: with no channel id and no add flag, no cmd is added to the request.
        loadChannels(null, null);
    }

    private void loadChannels(final String cid, final Boolean add)
    {
        // Calls made while a request is in flight, or after the last page, return without doing
        // anything or showing a dialog.
        if (!isLoading && !lastLoaded)
        {
            isLoading = true;

            pd = StreamLive.createProgressDialog(this, "Loading Channels", "Please wait...");

            pd.show();

            String cmd = null;

            // Both arguments must be non-null to send a command; add true sends add, false sends
            // del.
            if (cid != null && add != null)
            {
                if (add)
                {
                    cmd = "add";
                }
                else
                {
                    cmd = "del";
                }
            }

            new AsyncHttpRequest(new AsyncHttpRequest.AjaxCallback()
            {
                @Override
                public void run(final int code, final String response)
                {
                    Log.d("devlog", "FavouriteResponse: " + response);

                    // Cleared before any response handling, so even an error response re-enables
                    // loading.
                    isLoading = false;

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                pd.dismiss();
                            }
                            catch (Exception ignored) { }
                        }
                    });

                    if (code != 200)
                    {
                        StreamLive.showToast(FavoritesActivity.this, getString(R.string.connection_error), Toast.LENGTH_SHORT);
                    }
                    else
                    {
                        // A 200 response with an empty body is taken as a lost session: the user
                        // is sent to MainActivity and this screen finishes.
                        if(response.equals(""))
                        {
                            StreamLive.startActivity(FavoritesActivity.this, MainActivity.class);
                            FavoritesActivity.this.finish();
                        }
                        else
                        {
                            try
                            {
                                final JSONObject jo = new JSONObject(response);

                                if (start)
                                {
                                }

                                try
                                {
                                    // channels holds a JSON array, read as a string and parsed
                                    // again here. A missing or malformed array skips the grid
                                    // update, but last_loaded is still checked below.
                                    final JSONArray ja = new JSONArray(jo.getString("channels"));

                                    final int len = ja.length();

                                    if (len == 0)
                                    {
                                        channlsLV.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                Toast.makeText(getApplicationContext(), "No channel found", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }

                                    // After a command the adapter's data is cleared on the UI
                                    // thread, because the request was for page 1 and its channels
                                    // should replace the grid rather than extend it.
                                    if (cid != null && add != null)
                                    {
                                        channlsLV.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                ((ChannelAdapter) channlsLV.getAdapter()).setData(new ArrayList<String>());

                                                Toast.makeText(getApplicationContext(), "Channel removed from your favorites", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }

                                    List<String> s = new ArrayList<String>(len);

                                    for (int i = 0; i < len; i++)
                                    {
                                        // Items are kept as JSON strings, which the item click
                                        // handler parses back into objects.
                                        s.add(ja.get(i).toString());

                                        Logger.write(ja.get(i).toString());
                                    }

                                    final ChannelAdapter adapter = (ChannelAdapter) channlsLV.getAdapter();

                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // The first successful response creates the adapter;
                                            // later ones copy the current data, append the new
                                            // page and set the combined list.
                                            if (adapter == null)
                                            {
                                                channlsLV.setAdapter(new ChannelAdapter(FavoritesActivity.this, s));

                                                ((ChannelAdapter) channlsLV.getAdapter()).notifyDataSetChanged();
                                            }
                                            else
                                            {
                                                List<String> all = new ArrayList<String>(adapter.getData());

                                                all.addAll(s);

                                                adapter.setData(all);

                                                adapter.notifyDataSetChanged();
                                            }
                                        }
                                    });
                                }
                                catch (JSONException e)
                                {
                                    Logger.write(e);
                                }

                                try
                                {
                                    // The value of last_loaded is not examined: the key being
                                    // present marks the end. If it is absent, getString throws,
                                    // the exception is ignored and lastLoaded stays as it was.
                                    if (jo.getString("last_loaded") != null)
                                    {
                                        lastLoaded = true;
                                    }
                                }
                                catch (JSONException ignored) { }
                            }
                            catch (Exception e)
                            {
                                Logger.write(e);
                            }
                        }
                    }
                }
            }).setSocketTimeout(10000).disableCaching().enableCookies(StreamLive.myCookieStore).
                    load(StreamLive.FAVORITES_URL + "?p=" + p + "&" + (cmd == null ? "" : "cmd=" + cmd + "&cid=" + cid));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // On TV no menu is inflated, so the logout and about items exist only on other devices.
        if(!MainActivity.isTV(this))
            getSupportMenuInflater().inflate(R.menu.main_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ok = true;

        switch (item.getItemId())
        {
            case R.id.log_out:

                // The dialog title is user_name (default "Confirm") with full_name appended
                // directly after it, without a separator.
                String name = PreferenceManager.getDefaultSharedPreferences(this).getString("user_name", "Confirm");

                name += PreferenceManager.getDefaultSharedPreferences(this).getString("full_name", "");

                final AlertDialog.Builder ad = StreamLive.createAlertDialog(this, name, "Are you sure you want to log out?");

                ad.setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // clear all cookies
                        DashboardActivity.signOut(FavoritesActivity.this);

                        StreamLive.startActivity(FavoritesActivity.this, MainActivity.class);

                        ad.create().dismiss();

                        FavoritesActivity.this.finish();
                    }
                });

                ad.setNegativeButton("No", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        ad.create().dismiss();
                    }
                });

                ad.create().show();

                break;

            case R.id.about:

                final AlertDialog.Builder ad2 = StreamLive.createAlertDialog(FavoritesActivity.this, getString(R.string.about), getString(R.string.about_us_text));

                ad2.setNegativeButton("Close", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        ad2.create().dismiss();
                    }
                });

                // The about dialog keeps only the Close button; the positive button is set to
                // null.
                ad2.setPositiveButton(null, null);

                ad2.create().show();

                break;

            default:
                // Other items, such as the home or up button, go to the superclass, whose return
                // value is passed back.
                ok = super.onOptionsItemSelected(item);
        }

        return ok;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Setting start here has effect only on a later onCreate of this instance; the first page
        // load happens in onCreate.
        start = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }
}
