/*
 * Shows a paged TV guide: it requests the guide endpoint with date, timeslot, category and page
 * parameters, fills the date and timeslot spinners from the first response after each resume, and
 * appends each page's channel entries to a TVGuideAdapter list. Scrolling to the bottom of the
 * list raises page and calls loadChannels, which lets one request run at a time through isLoading
 * and stops for good once a response carries last_loaded. doFilter resets paging, empties the list
 * and raises filterRuns so that a late page from the old filter is ignored. A tap on an entry
 * opens a dialog leading to the channel's schedule or stream, and toggleForm slides the filter
 * form out of view by translating the scroll child.
 */
package code.magic.streamlive.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import code.magic.streamlive.R;
import code.magic.streamlive.adapters.TVGuideAdapter;
import code.magic.streamlive.config.StreamLive;
import code.magic.streamlive.libs.AsyncHttpRequest;
import code.magic.streamlive.libs.Logger;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.PersistentCookieStore;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state for the guide lives in plain fields. UI work from request callbacks is passed
 * through runOnUiThread, so the fields are read and written from both callback and listener code.
 */
public class TvGuideActivity extends SherlockActivity {

    List<String> categories = new ArrayList();
    Map<String, Integer> categoryIDs = new HashMap<String, Integer>();
    Map<String, String> channels = new HashMap<String, String>();
    Map<Integer, List> catChannels = new HashMap<Integer, List>();
    /**
     * Set once a response contains "last_loaded". After that, loadChannels and the bottom-of-list
     * trigger do nothing until doFilter clears it.
     */
    boolean lastLoaded = false;
    /**
     * True means the next successful response also rebuilds the date and timeslot spinners.
     * onResume sets it, and loadChannels clears it after the spinners are filled.
     */
    boolean start = true;
    Spinner dateSpinner, timeslotSpinner;
    ListView channlsLV;
    /**
     * isLoading is true while a request is pending and is what loadChannels checks. isLoading2 is
     * a latch for the scroll listener, so that one arrival at the bottom raises page only once
     * while the bottom stays in view.
     */
    boolean isLoading = false, isLoading2 = false;
    AsyncHttpRequest asyncHttpRequest;
    ProgressDialog pd;
    /**
     * Both hold URL-encoded values set by doFilter. While they are empty, the request leaves it to
     * the server to pick the date and slot.
     */
    String timeslot = "", pdate = "";
    String catid = "";
    
    /**
     * screen width in dp, screen height in pixels
     */
    float screenWidthInDp, screenHeightInPixels;
    Button filterBut;
    LinearLayout form;
    LinearLayout sc;
    /**
     * True while the filter form is in view, meaning the scroll child is at translationY 0.
     */
    boolean showingForm = true;
    ImageButton ib;
    String cat = "";
    /**
     * Zero-based page index sent with every request. The scroll listener raises it, a failed
     * request lowers it, and doFilter resets it to 0.
     */
    int page = 0;
    /**
     * Raised by each filter; a page asked for under an earlier count is dropped when it arrives.
     */
    int filterRuns = 0;
    /**
     * Pixel height of the action bar, left at 0 when the bar is hidden or the theme has no
     * actionBarSize. toggleForm adds it to the list height on non-TV devices.
     */
    int actionBarHeight = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);

        // Force the overflow menu even on devices with a hardware menu key
        try {
            // Clearing the private flag through reflection makes the framework report no permanent
            // menu key. If the field is absent or inaccessible, the exception is swallowed and the
            // default behaviour stays.
            ViewConfiguration config = ViewConfiguration.get(TvGuideActivity.this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e1) {
        }

        setContentView(R.layout.tvguide_layout);
        getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        if (MainActivity.isTV(this)) {
            // On TV devices the first child of the content view gets fixed padding of 48 px left
            // and right and 27 px top and bottom.
            View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
            ((ViewGroup) rootView).getChildAt(0).setPadding(48, 27, 48, 27);
        }

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Width in dp is pixels divided by density. For example, 1080 px at density 3.0 gives 360
        // dp.
        screenWidthInDp = displayMetrics.widthPixels / displayMetrics.density;

        screenHeightInPixels = displayMetrics.heightPixels;

        Logger.write("" + screenHeightInPixels);

        dateSpinner = (Spinner) findViewById(R.id.schedule_date);
        timeslotSpinner = (Spinner) findViewById(R.id.timeslot);

        channlsLV = (ListView) findViewById(R.id.channels_lv);
        sc = (LinearLayout) findViewById(R.id.scrollChild);
        form = (LinearLayout) findViewById(R.id.form_layout);
        filterBut = (Button) findViewById(R.id.filter_button);
        ib = (ImageButton) findViewById(R.id.toggleSearch);
        getRelativeTop(filterBut);
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.root_view);
        getRelativeTop(filterBut);
        // The root and scroll child are made four screen heights tall so the content can be
        // translated upward.
        rl.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Math.round(screenHeightInPixels) * 4));
        sc.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Math.round(screenHeightInPixels) * 4));
        rl.invalidate();
        
        TypedValue tv = new TypedValue();
        // The action bar height is read from the theme only when the bar is visible and the
        // attribute resolves. Otherwise actionBarHeight keeps its 0 default.
        if (getSupportActionBar().isShowing()
                && getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        
        ib.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Logger.write("POST: " + getRelativeTop(filterBut));
                toggleForm();
            }
        });

        // Load the next page when the end of the list is reached
        channlsLV.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount,
                    int totalItemCount) {
                // Paging is skipped while the list is empty, after the last page, or while the
                // adapter's static isScrolling flag is set.
                if (totalItemCount > 0 && !lastLoaded && !TVGuideAdapter.isScrolling) {
                    // The list is at its end when the visible range reaches the item count. For
                    // example, first 12 plus 8 visible equals a total of 20, so the next page is
                    // asked for.
                    int lastInScreen = firstVisibleItem + visibleItemCount;
                    if (lastInScreen >= totalItemCount) {
                        if (!isLoading2) {
                            page++;
                            loadChannels();
                        }
                        // The latch is set even when no load was started, so further onScroll
                        // callbacks at the bottom add no more pages.
                        isLoading2 = true;
                    } else {
                        // The latch is released only once the bottom is out of view and no request
                        // is pending, which allows the next arrival at the bottom to load again.
                        if (!isLoading) {
                            isLoading2 = false;
                        }
                    }
                } else {
                    if (!isLoading) {
                        isLoading2 = false;
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // While the list moves, the adapter sees isScrolling set, and a refresh runs once
                // scrolling stops.
                if (scrollState != SCROLL_STATE_IDLE) {
                    TVGuideAdapter.isScrolling = true;
                } else {
                    TVGuideAdapter.isScrolling = false;
                    ((TVGuideAdapter) channlsLV.getAdapter()).notifyDataSetChanged();
                }
            }
        });

        channlsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Each list item's string form is parsed as JSON. It must hold "channel_name"
                    // and "program", and the program in turn must hold prog_name, prog_desc,
                    // prog_start and prog_end. A missing key throws JSONException, which is only
                    // logged, so no dialog opens.
                    final JSONObject currentObject = new JSONObject(((TVGuideAdapter) parent.getAdapter()).getItem(position).toString());
                    JSONObject programObj = new JSONObject(currentObject.getString("program"));
                    final String channel_name = currentObject.getString("channel_name");
                    // The dialog is kept in the field ad, so that every button handler and the
                    // delayed show and dismiss runnables act on the dialog built by the latest
                    // tap.
                    ad = StreamLive.createAlertDialog(TvGuideActivity.this,
                            programObj.getString("prog_name") + "\n-" + currentObject.getString("channel_name"),
                            programObj.getString("prog_desc") + "\n\nStart: " + programObj.getString("prog_start") + "\nEnd: " + programObj.getString("prog_end")).create();
                    
                    ad.setButton(DialogInterface.BUTTON_NEUTRAL, "CHANNEL SCHEDULE", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ad.dismiss();
                                }
                            }, 500);
                            try {
                                Intent intent = new Intent(TvGuideActivity.this, ChannelScheduleActivity.class);
                                // The schedule screen gets the whole channel entry as a JSON
                                // string, while the WATCH button passes only the channel name.
                                intent.putExtra("channel", currentObject.toString());
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                startActivity(intent);
                            } catch (Exception e) {
                            }
                        }
                    });
                    
                    ad.setButton(DialogInterface.BUTTON_POSITIVE, "CLOSE", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ad.dismiss();
                                }
                            }, 500);
                        }
                    });
                    ad.setButton(DialogInterface.BUTTON_NEGATIVE, "WATCH", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(TvGuideActivity.this, Channels1Activity.class);
                            intent.putExtra("channel", channel_name);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            startActivity(intent);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ad.dismiss();
                                }
                            }, 500);
                        }
                    });
                    // The dialog is shown after a 500 ms delay. Each button also dismisses it with
                    // the same delay.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ad.show();
                        }
                    }, 500);
                } catch (JSONException je) {
                    Logger.write(je);
                }
            }
        });


        // One PersistentCookieStore is kept on StreamLive and shared by requests. It is created
        // here only if no store exists yet.
        if (StreamLive.myCookieStore == null) {
            StreamLive.myCookieStore = new PersistentCookieStore(getApplicationContext());
        }

        loadChannels();
    }
    AlertDialog ad;

    private void loadChannels() {
        // Only one guide request of this screen can be in flight; a call made while one is pending
        // does nothing.
        if (!isLoading && !lastLoaded) {
            isLoading = true;
            // Captures the filter generation at request time. The callback compares it with
            // filterRuns and returns at once if doFilter has run in the meantime, leaving
            // isLoading and the dialog alone.
            final int run = filterRuns;
            pd = StreamLive.createProgressDialog(this, "Loading Channels", "Please wait...");
            // The progress dialog is shown 500 ms later, and not at all if the activity is
            // finishing by then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        pd.show();
                    }
                }
            }, 500);
            new AsyncHttpRequest(new AsyncHttpRequest.AjaxCallback() {
                @Override
                public void run(int code, String response) {
                    if (run != filterRuns) {
                        return;
                    }
                    isLoading = false;
                    // On any status other than 200, page goes back one step, a connection-error
                    // toast is shown and the progress dialog is dismissed after 500 ms. The list
                    // keeps what it already has.
                    if (code != 200) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The scroll listener has already moved page on; it goes back, so
                                // the next scroll to the bottom asks for the failed page again.
                                if (page > 0) {
                                    page--;
                                }
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        pd.dismiss();
                                    }
                                }, 500);
                            }
                        });
                        StreamLive.showToast(TvGuideActivity.this, getString(R.string.connection_error), Toast.LENGTH_SHORT);
                        isLoading = false;
                    } else {
                        // A 200 response with an empty body makes the screen open MainActivity and
                        // finish itself.
                        if (response.equals("")) {
                            isLoading = false;
                            pd.dismiss();
                            StreamLive.startActivity(TvGuideActivity.this, MainActivity.class);
                            finish();
                        } else {
                            try {
                                JSONObject jo = new JSONObject(response);
                                // Spinners are filled only when start is set. It is reset in
                                // onResume, so the first response after each resume
                                // rebuilds the date and timeslot lists; later pages only append
                                // channels.
                                if (start) {
                                    JSONArray json = new JSONArray(jo.getString("dates"));
                                    int len = json.length();
                                    final List<String> content = new ArrayList<String>(len);
                                    String today = jo.getString("today");
                                    // datePos ends as the index of the last date that equals
                                    // "today", ignoring case. It stays 0 when none matches, so the
                                    // first date is selected.
                                    int datePos = 0;

                                    for (int i = 0; i < len; i++) {
                                        content.add(json.get(i).toString());
                                        if (json.get(i).toString().equalsIgnoreCase(today)) {
                                            datePos = i;
                                        }
                                    }
                                    final int datePoss = datePos;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dateSpinner.setAdapter(new ArrayAdapter<String>(TvGuideActivity.this, android.R.layout.simple_spinner_dropdown_item, content) {
                                                @Override
                                                public View getView(int position, View convertView, android.view.ViewGroup parent) {
                                                    TextView tv = (TextView) super.getView(position, convertView, parent);
                                                    tv.setTextColor(Color.BLACK);
                                                    return tv;
                                                }
                                            });
                                            dateSpinner.setSelection(datePoss);
                                        }
                                    });

                                    json = new JSONArray(jo.getString("timeslots"));
                                    len = json.length();
                                    final List<String> slotContent = new ArrayList<String>(len);
                                    for (int i = 0; i < len; i++) {
                                        slotContent.add(json.get(i).toString());
                                    }
                                    // "time" is used directly as a position in the timeslot list.
                                    // doFilter later sends getSelectedItemId, which for an
                                    // ArrayAdapter is that position, so the server sees the same
                                    // index scheme it sent.
                                    final int ctime = jo.getInt("time");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            timeslotSpinner.setAdapter(new ArrayAdapter<String>(TvGuideActivity.this, android.R.layout.simple_spinner_dropdown_item, slotContent) {
                                                @Override
                                                public View getView(int position, View convertView, android.view.ViewGroup parent) {
                                                    TextView tv = (TextView) super.getView(position, convertView, parent);
                                                    tv.setTextColor(Color.BLACK);
                                                    return tv;
                                                }
                                            });
                                            timeslotSpinner.setSelection(ctime);
                                        }
                                    });

                                    start = false;
                                }

                                try {
                                    // Each element of "channels" is kept as its JSON string, which
                                    // is the form the item click handler parses back.
                                    JSONArray ja = new JSONArray(jo.getString("channels"));
                                    int len = ja.length();

                                    final List<String> s = new ArrayList<String>(len);
                                    for (int i = 0; i < len; i++) {
                                        s.add(ja.get(i).toString());
                                    }
                                    final TVGuideAdapter adapter = (TVGuideAdapter) channlsLV.getAdapter();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The first page creates the adapter. Later pages copy
                                            // the adapter's current data into a new list, append
                                            // the new entries and hand that list back before
                                            // notifying.
                                            if (adapter == null) {
                                                channlsLV.setAdapter(new TVGuideAdapter(TvGuideActivity.this, s));
                                            } else {
                                                List<String> all = new ArrayList(adapter.getData());
                                                all.addAll(s);
                                                adapter.setData(all);
                                                adapter.notifyDataSetChanged();
                                            }
                                            // The first page that arrives while the form is shown
                                            // slides the form away to give the list room.
                                            if (showingForm) {
                                                toggleForm();
                                            }
                                        }
                                    });
                                } catch (JSONException e) {
                                    Logger.write(e);
                                }

                                // The presence of "last_loaded" marks the final page
                                try {
                                    jo.getString("last_loaded");
                                    lastLoaded = true;
                                } catch (JSONException e) {
                                }

                                isLoading = false;
                            } catch (Exception e) {
                                Logger.write(e);
                            }
                            // isLoading is cleared even when parsing threw, so a malformed page
                            // does not block further loads. lastLoaded is left unchanged in that
                            // case.
                            isLoading = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            pd.dismiss();
                                        }
                                    }, 500);
                                }
                            });
                        }
                    }
                }
            }).setSocketTimeout(10000).disableCaching().enableCookies(StreamLive.myCookieStore).load(StreamLive.TV_GUIDE_URL + "?timeslot=" + timeslot + "&pdate=" + pdate + "&catid=" + catid + "&page=" + page);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        // On TV devices no menu is inflated, so the about and log-out items are absent there.
        if (!MainActivity.isTV(this)) {
            MenuInflater inflater = getSupportMenuInflater();
            inflater.inflate(R.menu.main_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.about:
                // Shows the about text with a single Close button. Both show and dismiss are
                // posted 500 ms later.
                final AlertDialog.Builder ad = StreamLive.createAlertDialog(TvGuideActivity.this, getString(R.string.about), getString(R.string.about_us_text));
                ad.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ad.create().dismiss();
                            }
                        }, 500);
                    }
                });
                ad.setPositiveButton(null, null);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ad.create().show();
                    }
                }, 500);
                return true;
            case R.id.log_out:
                // The dialog title is the stored user_name followed by full_name. If no user name
                // is stored, the title begins with "Confirm".
                String name = PreferenceManager.getDefaultSharedPreferences(this).getString("user_name", "Confirm");
                name += PreferenceManager.getDefaultSharedPreferences(this).getString("full_name", "");
                final AlertDialog.Builder ad2 = StreamLive.createAlertDialog(this, name, "Are you sure you want to log out?");
                ad2.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A confirmed log-out signs out through DashboardActivity, opens
                        // MainActivity and finishes this screen.
                        DashboardActivity.signOut(TvGuideActivity.this);
                        StreamLive.startActivity(TvGuideActivity.this, MainActivity.class);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ad2.create().dismiss();
                            }
                        }, 500);
                        finish();
                    }
                });
                ad2.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ad2.create().dismiss();
                            }
                        }, 500);
                    }
                });
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ad2.create().show();
                    }
                }, 500);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void signOut() {
        // Removes the stored cookie id and drops the shared cookie store, so the next loadChannels
        // builds a new, empty PersistentCookieStore.
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
        e.remove("cookie_id");
        e.commit();
        StreamLive.myCookieStore = null;
    }

    public void doFilter(View v) {
        try {
            // The date is sent as the selected spinner text, URL-encoded as UTF-8. If either
            // spinner has no adapter yet, getSelectedItem returns null and the whole reset is
            // skipped by the catch.
            pdate = URLEncoder.encode(dateSpinner.getSelectedItem().toString(), "UTF-8");

            timeslot = URLEncoder.encode("" + timeslotSpinner.getSelectedItemId(), "UTF-8");
            page = 0;
            lastLoaded = false;
            // A page still on its way belongs to the old filter: it is dropped, and this one loads now.
            filterRuns++;
            isLoading = false;
            pd.dismiss();
            // The list is replaced with an empty adapter, so the first page of the new filter
            // appends to nothing.
            TVGuideAdapter tvg = new TVGuideAdapter(this, new ArrayList());
            channlsLV.setAdapter(tvg);
            tvg.notifyDataSetChanged();
            loadChannels();
        } catch (Exception e) {
        }
        // When the first loadChannels already started a request, isLoading is set and this call
        // does nothing. If the try block failed early, it retries with whatever state is current.
        loadChannels();
    }

    /**
     * Adds up getTop of the view and each ancestor until the parent is the root view, which gives
     * the view's top relative to the root's content. For example, a button at 40 inside a parent
     * at 100 whose parent is the root returns 140.
     */
    private int getRelativeTop(View myView) {
        if (myView.getParent() == myView.getRootView()) {
            return myView.getTop();
        } else {
            return myView.getTop() + getRelativeTop((View) myView.getParent());
        }
    }

    private void toggleForm() {
        // Showing the form only animates the scroll child back to translationY 0. The list height
        // set on hide is kept.
        if (!showingForm) {
            ObjectAnimator oa = ObjectAnimator.ofFloat(sc, "translationY", 0);
            oa.start();
            showingForm = true;
        } else {
            int height;
            if (MainActivity.isTV(this)) {
                // On TV the list height is twice the screen height minus twice the form height.
                // For example, 1080 and 300 give 2160 − 600 = 1560 px.
                height = Math.round(screenHeightInPixels * 2) - (form.getMeasuredHeight() * 2);
            } else {
                // Elsewhere the list takes the screen height minus the form, plus 25 and the
                // action bar height. For example, 1920, 400 and 112 give 1657 px.
                height = (Math.round(screenHeightInPixels) - form.getMeasuredHeight()) + 25 + actionBarHeight;
            }
            channlsLV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));


            try {
                // The scroll child moves up so that the filter button lands 15 px below the top.
                // For example, a relative top of 140 gives a translationY of −125. showingForm
                // flips only after the animation starts.
                ObjectAnimator oa = ObjectAnimator.ofFloat(sc, "translationY", -getRelativeTop(filterBut) + 15);
                oa.start();
                showingForm = false;
            } catch (Exception e) {
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the first response already finds start set.
        start = true;
    }

    class Channel {

        public String id;
        public String cat_id;
        public String title;
        public String image;
        public String views;
        boolean inFavorite = false;

        /**
         * inFavorite is unboxed from a Boolean, so passing null throws a NullPointerException. The
         * constructor takes catid after title but stores it in cat_id.
         */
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
