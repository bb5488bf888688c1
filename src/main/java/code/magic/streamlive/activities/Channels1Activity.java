/*
 * Downloads the live channel list, sorts it by viewer count and shows it in a grid, 18 channels
 * per page, with a category spinner and a name search box for filtering. The list flows from the
 * downloader into mList, is narrowed by category into listForCat, is paged into tempList and is
 * copied into currentShowingList, which backs the grid adapter. Tapping a channel opens a dialog
 * to watch it or toggle it as a favourite. Watching is a chain of requests: first the account
 * status is checked, then non-premium groups get an upgrade prompt, and premium ones fetch a
 * stream link and open the player screen with it.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import code.magic.streamlive.adapters.ChannelAdapter1;
import code.magic.streamlive.config.StreamLive;
import code.magic.streamlive.libs.AsyncHttpRequest;
import code.magic.streamlive.libs.Logger;
import code.magic.streamlive.libs.MyImageLoader;
import code.magic.streamlive.models.LiveChannelItem;
import code.magic.streamlive.utils.HandleLiveChannelsXML;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.PersistentCookieStore;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Grid screen of live channels; several of its flags and the progress dialog are static, so their
 * values outlive a single instance of the activity.
 */
public class Channels1Activity extends SherlockActivity {

    /**
     * Wait, in milliseconds, before the next page is shown after the grid is scrolled to its
     * bottom; a progress dialog covers this wait.
     */
    private static final int DELAY_NORMAL = 3 * 1000;
    /**
     * Message code that mHandler treats as "show the next page".
     */
    private static final int DISPLAY_DATA = 1;

    /**
     * Upgrade prompt that is currently on screen, kept so that the delayed runnables can dismiss
     * it.
     */
    public static AlertDialog alert;
    /**
     * Shared by showProgressDialog and DownloadLiveChannels; whichever opened a dialog last is the
     * one dismissed.
     */
    static ProgressDialog pd;
    /**
     * Grid position of the last tapped channel, read later by the favourite callback to update
     * that same cell.
     */
    static int itemSelected = 0;
    static boolean isScrolling = false;
    /**
     * True from the moment a next-page load is triggered until mHandler shows that page.
     */
    static boolean isLoading = false;
    /**
     * Latch that stops repeated onScroll calls at the bottom of the grid from triggering the same
     * page more than once.
     */
    static boolean isLoading2 = false;
    public static boolean isFirst = true;

    /**
     * Adapter over currentShowingList that draws the grid cells.
     */
    ChannelAdapter1 adapter1;
    AsyncHttpRequest asyncHttpRequest;
    Spinner categorySpinner;
    private GridView mGridView;
    public HandleLiveChannelsXML obj;
    Button searchButton;
    EditText searchKey;
    /**
     * Full downloaded channel list, sorted by viewers in descending order.
     */
    public ArrayList<LiveChannelItem> mList = new ArrayList<LiveChannelItem>();
    /**
     * mList narrowed to the selected category; pages and searches are taken from this list.
     */
    public ArrayList<LiveChannelItem> listForCat = new ArrayList<LiveChannelItem>();
    List<String> categories = new ArrayList<String>();

    /**
     * Selected category in URL-encoded form; "All" means no category filter, and it encodes to
     * itself.
     */
    String cat = "All";
    /**
     * Search text in URL-encoded form; it is decoded again before matching names.
     */
    String key = "";

    /**
     * One-based page number; page p covers listForCat positions (p-1)*18 up to p*18.
     */
    int p = 1;
    /**
     * True once nothing more can be paged in, either because all of listForCat is shown or because
     * a name search is active; this stops scroll-triggered loading.
     */
    private boolean lastLoaded = false;
    /**
     * Pages shown so far; showItems appends to it page by page.
     */
    private ArrayList<LiveChannelItem> tempList = new ArrayList<LiveChannelItem>();

    /**
     * Finishes a delayed page load on the UI thread: it closes the dialog, clears isLoading so the
     * scroll latch can reset, and appends the next page.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == DISPLAY_DATA) {
                showProgressDialog(false);
                isLoading = false;
                showItems();
            }
        }
    };

    /**
     * List the grid adapter shows; it is rebuilt by showFilteredResult and
     * filterChannelsWithCategory.
     */
    ArrayList<LiveChannelItem> currentShowingList = new ArrayList<LiveChannelItem>();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // An optional "channel" extra seeds the search, encoded so that key keeps its usual
        // URL-encoded form.
        if (extras != null) {

            try {
                key = URLEncoder.encode(extras.getString("channel"), "UTF-8");

            } catch (Exception e) {
            }

        }

        overridePendingTransition(R.anim.right_to_left,R.anim.left_to_right);

        final InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

        try {

            // Sets the private sHasPermanentMenuKey flag to false so that the action bar shows an
            // overflow menu even on devices with a hardware menu key; if reflection fails, the
            // default is kept.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }

        } catch (Exception ex) {
        }

        // The handler parses the channel feed into its static channelList, which
        // DownloadLiveChannels fills and then reads.
        obj = new HandleLiveChannelsXML(StreamLive.LIVE_CHANNELS);
        setContentView(R.layout.channel_list);

        // On TV-type devices the content root gets 48 px side padding and 27 px top and bottom
        // padding.
        if (MainActivity.isTV(this)) {
            View v = getWindow().getDecorView().findViewById(android.R.id.content);
            ((ViewGroup) v).getChildAt(0).setPadding(48, 27, 48, 27);
        }

        getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        // Keeps the soft keyboard hidden when the screen opens, even though the search box
        // requests focus below.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        searchKey = (EditText) findViewById(R.id.search_key);
        try {

            // Shows the decoded "channel" extra in the search box; with no extra, key is empty and
            // the box stays blank.
            searchKey.setText(URLDecoder.decode(key, "UTF-8"));
        } catch (Exception e) {
        }
        searchButton = (Button) findViewById(R.id.search_botton);
        categorySpinner = (Spinner) findViewById(R.id.channel_category);

        mGridView = (GridView) findViewById(R.id.channels_lv);
        // Loads the next page when the last visible cell reaches the end of the grid; onScroll
        // fires repeatedly, so isLoading2 makes each arrival at the bottom count once.
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // For example, with 18 cells loaded, firstVisibleItem 12 and visibleItemCount 6
                // give 18 >= 18, so the next page is requested.
                if (totalItemCount > 0 && !lastLoaded && !isScrolling
                        && visibleItemCount + firstVisibleItem >= totalItemCount) {
                    if (!isLoading2) {

                        // Advances the page before the delayed showItems call reads p.
                        p++;

                        isLoading = true;
                        showProgressDialog(true);
                        mHandler.sendEmptyMessageDelayed(DISPLAY_DATA, DELAY_NORMAL);
                    }
                    isLoading2 = true;
                } else if (!isLoading) {
                    isLoading2 = false;
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView v, int s) {
                // Lets the other adapter class know while the grid is moving.
                if (s != SCROLL_STATE_IDLE) {
                    ChannelAdapter.isScrolling = true;
                } else {
                    ChannelAdapter.isScrolling = false;
                }
            }
        });

        // The grid layout is scaled from one preferred item height; a value of 40 would give 160
        // px columns, 20 px row spacing and 40 px column spacing.
        mGridView.setColumnWidth(StreamLive.PREFERRED_LIST_ITEM_HEIGHT * 4);
        mGridView.setVerticalSpacing(StreamLive.PREFERRED_LIST_ITEM_HEIGHT / 2);
        mGridView.setHorizontalSpacing(StreamLive.PREFERRED_LIST_ITEM_HEIGHT);

        searchKey.setSelectAllOnFocus(true);
        searchKey.requestFocus();

        // The adapter is bound to currentShowingList, so later code refills this same list object
        // instead of replacing it.
        adapter1 = new ChannelAdapter1(this, currentShowingList);
        mGridView.setAdapter(adapter1);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View view, int i, long l) {
                // Saved before the dialog opens so that the favourite callback can update this
                // same cell.
                itemSelected = i;
                // Guards against a tap on a position that is no longer in the list after a
                // refresh.
                if (currentShowingList.size() > i) {
                    final LiveChannelItem item = currentShowingList.get(i);
                    final String chid = item.id;
                    final boolean favorite = item.favorite;

                    final AlertDialog.Builder ad = StreamLive.createAlertDialog(Channels1Activity.this, "", item.name);
                    ad.setTitle(null);

                    ImageView iv = new ImageView(getApplicationContext());
                    iv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // The channel image fills the dialog body and is loaded asynchronously into
                    // the ImageView.
                    MyImageLoader imageLoader = new MyImageLoader(Channels1Activity.this);
                    imageLoader.displayImage(item.image, iv);
                    ad.setView(iv);

                    ad.setNegativeButton("WATCH", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {

                            try {
                                ad.create().dismiss();
                            } catch (Exception e) {
                            }

                            // Starts the chain that checks the account status and then plays the
                            // channel.
                            getAndPlayStreamLink(chid, Channels1Activity.this);

                        }
                    });

                    // The label and the action both depend on the favourite state at the time of
                    // the tap; the request sends the opposite state.
                    ad.setNeutralButton((favorite ? "REMOVE FROM FAVORITE" : "ADD TO FAVORITE"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            addFavorite(chid, !favorite);

                            try {
                                ad.create().dismiss();
                            } catch (Exception e) {
                            }

                        }
                    });

                    ad.setPositiveButton("CLOSE", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {

                            try {
                                ad.create().dismiss();
                            } catch (Exception e) {
                            }

                        }
                    });

                    ad.create().show();
                }

            }
        });

        // Runs a new search: it hides the keyboard, stores the encoded category and text, resets
        // paging to page 1, rebuilds listForCat and shows the result.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    imm.hideSoftInputFromWindow(searchKey.getWindowToken(), 0);
                    findViewById(R.id.main_layout).requestFocus();
                    try {

                        // The encoded values are stored in the fields that filterWithCat and
                        // showFilteredResult read next.
                        cat = URLEncoder.encode(categorySpinner.getSelectedItem().toString(), "UTF-8");
                        key = URLEncoder.encode(searchKey.getText().toString(), "UTF-8");
                    } catch (Exception e) {
                    }

                    // tempList must be emptied along with p = 1, or page 1 would be appended after
                    // pages already shown.
                    tempList.clear();
                    listForCat.clear();
                    p = 1;
                    // The plain spinner text is passed for matching, while filterWithCat checks
                    // the encoded cat field for "All".
                    listForCat = filterWithCat(mList, categorySpinner.getSelectedItem().toString());
                    showItems();

                } catch (Exception ex) {
                    Logger.write(ex);
                }
            }
        });

        try {

            // Any exception here, such as the spinner having no selected item yet, leaves cat and
            // key at their earlier values.
            cat = URLEncoder.encode(categorySpinner.getSelectedItem().toString().trim(), "UTF-8");
            key = URLEncoder.encode(searchKey.getText().toString().trim(), "UTF-8");
        } catch (Exception e) {
        }

        // The first data load; its onPostExecute fills the spinner and shows page 1.
        new DownloadLiveChannels().execute("");

    }

    /**
     * Sorts mList in place by viewers, highest first, by swapping each pair that is out of order,
     * then resets listForCat to the full sorted list.
     */
    public void sortItems() {

        if (mList.size() != 0) {

            // Viewers 5, 9 and 2 sort like this: at i=0, 5<9 swaps to give 9, 5, 2, and 9<2 does
            // not swap; at i=1, 5<2 does not swap, so the result is 9, 5, 2.
            for (int i = 0; i < mList.size() - 1; i++) {
                for (int j = i + 1; j < mList.size(); j++) {
                    LiveChannelItem item1 = mList.get(i);
                    LiveChannelItem item2 = mList.get(j);

                    try {
                        // A viewer value that is not a number throws here, which is logged, and
                        // that pair keeps its order.
                        int views1 = Integer.valueOf(item1.viewers);
                        int views2 = Integer.valueOf(item2.viewers);
                        if (views1 < views2)
                            Collections.swap(mList, i, j);
                    } catch (Exception e) {
                        Log.e("floating error", e.toString());
                    }

                }
            }

            // A search or category change starts again from this complete sorted copy.
            listForCat.clear();
            listForCat.addAll(mList);
        }

    }

    /**
     * Fills the category spinner with "All" plus every distinct category in the parsed channel
     * list, sorted alphabetically with "All" sorted among them.
     */
    public void getCategories() {

        categories.clear();
        Set<String> set = new HashSet<String>();
        categories.add("All");

        List<String> list = new ArrayList<String>();

        // Skips channel objects that the HashSet sees as duplicates before their categories are
        // collected.
        Set<LiveChannelItem> clist = new HashSet<LiveChannelItem>();

        for (Iterator iter = HandleLiveChannelsXML.channelList.iterator(); iter.hasNext(); ) {
            LiveChannelItem obj = (LiveChannelItem) iter.next();
            if (clist.add(obj))
                list.add(obj.category);
        }

        for (Iterator iter = list.iterator(); iter.hasNext(); ) {
            String obj = (String) iter.next();
            // Keeps the first occurrence of each category name, so a category shared by many
            // channels appears once.
            if (set.add(obj))
                categories.add(obj);
        }

        Collections.sort(categories);
        // The dropdown text is forced to black for each item view.
        categorySpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, categories) {

            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setTextColor(Color.BLACK);
                return tv;
            }
        });
    }

    /**
     * Appends page p of listForCat to tempList while more remains; otherwise it shows all of
     * listForCat and marks the end so scrolling stops paging.
     */
    private void showItems() {

        // With 40 channels: p=1 adds positions 0 to 17, p=2 adds 18 to 35, and at p=3 40 > 54 is
        // false, so all 40 are shown and lastLoaded is set.
        if (listForCat.size() > p * 18) {
            tempList.addAll(listForCat.subList((p - 1) * 18, p * 18));
            lastLoaded = false;
        } else {
            // Clearing first avoids duplicates, because the whole list replaces the pages appended
            // earlier.
            tempList.clear();
            tempList.addAll(listForCat);
            lastLoaded = true;

        }
        showFilteredResult();
    }

    /**
     * Rebuilds the adapter data: a non-empty search key filters all of listForCat by name,
     * ignoring paging; otherwise the pages loaded so far are shown.
     */
    public void showFilteredResult() {

        currentShowingList.clear();
        ArrayList<LiveChannelItem> listFilteredWithKey = new ArrayList<LiveChannelItem>();

        if (!key.isEmpty()) {
            try {
                // A decode failure is logged and leaves the result empty, so the grid is cleared.
                String searchKey = URLDecoder.decode(key, "UTF-8");
                listFilteredWithKey = filterWithKey(listForCat, searchKey);
            } catch (Exception e) {
                Log.e("filter_key", e.toString());
            }

        } else {
            listFilteredWithKey.addAll(tempList);
        }

        currentShowingList.addAll(listFilteredWithKey);
        adapter1.setData(currentShowingList);

    }

    /**
     * Returns the whole list when cat is "All"; otherwise it returns the channels whose category
     * equals the given plain-text name exactly.
     */
    public ArrayList<LiveChannelItem> filterWithCat(ArrayList<LiveChannelItem> arrayList, String category) {

        ArrayList<LiveChannelItem> result = new ArrayList<LiveChannelItem>();
        if (cat.equals("All")) {
            result.addAll(arrayList);

        } else {
            for (int i = 0; i < arrayList.size(); i++) {
                if (arrayList.get(i).category.equals(category)) {
                    result.add(arrayList.get(i));
                }
            }
        }
        return result;
    }

    /**
     * Case- and space-insensitive name match: the key "Sky News" becomes "skynews" and matches a
     * channel named "SKY NEWS HD". An empty key returns an empty list.
     */
    public ArrayList<LiveChannelItem> filterWithKey(ArrayList<LiveChannelItem> arrayList, String searchKey) {

        ArrayList<LiveChannelItem> result = new ArrayList<LiveChannelItem>();
        if (!searchKey.isEmpty()) {
            for (int i = 0; i < arrayList.size(); i++) {
                if (arrayList.get(i).name.replace(" ", "").toLowerCase().contains(searchKey.replace(" ", "").toLowerCase())) {
                    result.add(arrayList.get(i));
                }
            }
            // Search results are shown all at once, so paging is switched off.
            lastLoaded = true;
        }

        return result;
    }

    /**
     * Opening always creates a fresh dialog in the static pd; closing dismisses whichever dialog
     * pd holds at the time.
     */
    public void showProgressDialog(boolean open) {
        if (open) {
            pd = new ProgressDialog(this);
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.setMessage("Please wait...");
            pd.show();
        } else if (pd != null) {
            pd.dismiss();
        }
    }

    /**
     * Rebuilds the grid from tempList filtered by the current category; when a search key is set,
     * it instead searches the full mList within that category and stops paging. When tempList is
     * empty, nothing changes.
     */
    public void filterChannelsWithCategory() {

        currentShowingList.clear();
        if (tempList.size() != 0) {

            ArrayList<LiveChannelItem> catFilteredList = new ArrayList<LiveChannelItem>();
            if (cat.equals("All")) {
                catFilteredList.addAll(tempList);
            } else {
                for (int i = 0; i < tempList.size(); i++) {
                    try {
                        // The category in cat is compared only after decoding, because channel
                        // categories are plain text.
                        String filterCatgory = URLDecoder.decode(cat, "UTF-8");

                        if (tempList.get(i).category.equals(filterCatgory)) {
                            catFilteredList.add(tempList.get(i));
                        }
                    } catch (Exception e) {
                    }

                }
            }

            ArrayList<LiveChannelItem> keyFilteredList = new ArrayList<LiveChannelItem>();
            keyFilteredList.addAll(catFilteredList);

            // With no key, keyFilteredList stays as the category-filtered loaded pages.
            if (!key.isEmpty()) {
                try {

                    String searchClip = URLDecoder.decode(key, "UTF-8");

                    if (!searchClip.isEmpty()) {

                        // A search looks past the loaded pages: the category filter is repeated on
                        // all of mList.
                        catFilteredList.clear();
                        if (cat.equals("All")) {
                            catFilteredList.addAll(mList);
                        } else {
                            // cat is stored URL-encoded, categories are plain text
                            String filterCatgory = URLDecoder.decode(cat, "UTF-8");
                            for (int i = 0; i < mList.size(); i++) {
                                if (mList.get(i).category.equals(filterCatgory)) {
                                    catFilteredList.add(mList.get(i));
                                }
                            }
                        }

                        keyFilteredList.clear();

                        for (int i = 0; i < catFilteredList.size(); i++) {
                            if (catFilteredList.get(i).name.replace(" ", "").toLowerCase().contains(searchClip.replace(" ", "").toLowerCase())) {
                                keyFilteredList.add(catFilteredList.get(i));
                            }
                        }

                        // A search result is complete, so the scroll listener stops requesting
                        // pages.
                        lastLoaded = true;
                    }
                } catch (Exception e) {

                }
            }
            currentShowingList.addAll(keyFilteredList);
            adapter1.setData(currentShowingList);
        }

    }

    /**
     * Sends an "add" or "del" favourite command for a channel to the channel list endpoint with
     * the current category and search text, then reports the outcome and updates the tapped cell.
     */
    private void addFavorite(final String cid, final Boolean add) {

        showProgressDialog(true);

        String cmd = null;
        // With a null id or flag no command is sent, and the request only fetches the list.
        if (cid != null && add != null) {
            if (add) {
                cmd = "add";
            } else {
                cmd = "del";
            }
        }
        try {

            // Refreshes the encoded filters from the widgets so that the request carries the
            // values currently shown.
            cat = URLEncoder.encode(categorySpinner.getSelectedItem().toString().trim(), "UTF-8");
            key = URLEncoder.encode(searchKey.getText().toString().trim(), "UTF-8");
        } catch (Exception e) {

        }
        new AsyncHttpRequest(new AsyncHttpRequest.AjaxCallback() {
            @Override
            public void run(int code, final String response) {

                // The dialog is closed on the UI thread whatever the outcome.
                runOnUiThread(new Runnable() {
                    public void run() {

                        try {
                            showProgressDialog(false);
                        } catch (Exception e) {
                        }

                    }
                });


                // A non-200 code shows a connection error, and an empty body is ignored.
                if (code != 200) {
                    StreamLive.showToast(Channels1Activity.this, getString(R.string.connection_error), Toast.LENGTH_SHORT);
                } else if (response.equals("")) {

                } else {

                    try {
                        //parse json object
                        JSONObject jo = new JSONObject(response);
                        try {
                            //get channels json array from json object
                            JSONArray ja = new JSONArray(jo.getString("channels"));
                            // An empty "channels" array in the reply shows the "No channel found"
                            // toast.
                            final int len = ja.length();
                            if (len == 0) {
                                mGridView.post(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "No channel found", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            // For a favourite command, the toast and the cell refresh are posted
                            // to the grid's UI thread, then the method returns without further
                            // parsing.
                            if (cid != null && add != null) {
                                mGridView.post(new Runnable() {
                                    public void run() {
                                        if (!add) {
                                            Toast.makeText(getApplicationContext(), "Channel removed from favorites", Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getApplicationContext(), "Channel added to your favorites", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                                mGridView.post(new Runnable() {
                                    public void run() {
                                        // Updates the cell saved in itemSelected when the dialog
                                        // was opened.
                                        adapter1.updateFavorite(itemSelected);
                                        adapter1.notifyDataSetChanged();
                                    }
                                });

                                return;
                            }


                        } catch (JSONException je) {
                            Logger.write(je);
                        }
                        //check last loaded or not
                        try {
                            // Reads "last_loaded" from the reply; the value is not stored, and a
                            // missing key is ignored.
                            jo.getString("last_loaded");
                        } catch (JSONException je) {

                        }
                    } catch (Exception ex) {
                        Logger.write(ex);
                    }
                }
            }
        })
        .setSocketTimeout(20 * 1000)
                .disableCaching()
                .enableCookies(StreamLive.myCookieStore)
                .load(StreamLive.CHANNEL_LIST_API_URL + "?n=" + cat + "&p=1" + key + "&" + (cmd == null ? "" : ("cmd=" + cmd + "&cid=" + cid)));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options menu is not inflated on TV-type devices.
        if (!MainActivity.isTV(this))
            getSupportMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        switch (item.getItemId()) {

            case R.id.about: {

                // About dialog with only a close button; a null positive button means no second
                // button is shown.
                final AlertDialog.Builder ad = StreamLive.createAlertDialog(this, getString(R.string.about), getString(R.string.about_us_text));
                ad.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            ad.create().dismiss();
                        } catch (Exception e) {
                        }

                    }
                });
                ad.setPositiveButton(null, null);
                ad.create().show();

            }
            break;
            case R.id.log_out: {
                // The dialog title is the stored user name followed by the full name, or "Confirm"
                // when no user name is stored.
                String name = PreferenceManager.getDefaultSharedPreferences(this).getString("user_name", "Confirm");
                name += PreferenceManager.getDefaultSharedPreferences(this).getString("full_name", "");
                final AlertDialog.Builder ad = StreamLive.createAlertDialog(this, name, "Are you sure you want to log out?");
                ad.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Signs out, opens the start screen and finishes this activity so it is
                        // not left on the back stack.
                        DashboardActivity.signOut(Channels1Activity.this);
                        StreamLive.startActivity(Channels1Activity.this, MainActivity.class);
                        try {
                            ad.create().dismiss();
                        } catch (Exception e) {
                        }
                        Channels1Activity.this.finish();
                    }
                });
                ad.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        try {
                            ad.create().dismiss();
                        } catch (Exception e) {
                        }

                    }
                });
                ad.create().show();
            }
            break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Entry point for playing a channel; playback always starts with the account status check in
     * performLogin.
     */
    public static void getAndPlayStreamLink(final String channelID, final SherlockActivity context) {

        performLogin(channelID, context);

    }

    /**
     * Continues after the status check: group 3 fetches the stream and opens the player, and any
     * other group, including 0 from a missing groupId, gets the upgrade prompt instead.
     */
    public static void getAndPlayStreamLinkAfterLogin(final String channelID, final SherlockActivity context, int groupId) {

        if (groupId != 3) {
            try {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Upgrade");

                builder.setMessage(R.string.upgrade_account_message);
                String cancelTxt = "Later";

                // The upgrade button closes the prompt after 500 ms and opens the upgrade page in
                // a browser, passing the stored user name.
                builder.setPositiveButton("Upgrade to Premium", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    if (alert != null) {
                                        if (alert.isShowing()) {
                                            alert.dismiss();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }, 500);

                        String userName = PreferenceManager.getDefaultSharedPreferences(context).getString("user_name", null);

                        String link = "https://www.cartpay.example/cart.php?a=add&pid=1&customfield[2]="
                                + userName + "&billingcycle=monthly";
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        context.startActivity(intent);
                    }
                });

                builder.setNegativeButton(cancelTxt, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        try {

                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        if (alert != null) {
                                            if (alert.isShowing()) {
                                                alert.dismiss();
                                            }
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
                });
                // Kept in the static alert field so that the delayed runnables can dismiss this
                // prompt.
                alert = builder.show();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return;
        }
        // The dialog is shown 500 ms later, and the reply closes it 600 ms after arrival, so a
        // fast reply cannot run its dismiss before the show.
        final ProgressDialog pd = StreamLive.createProgressDialog(context, "Connecting...", "Please wait...");

        try {

            new Handler().postDelayed(new Runnable() {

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

        // Requests the stream details for the channel with the shared cookies, so the session from
        // the status check goes with it.
        new AsyncHttpRequest(new AsyncHttpRequest.AjaxCallback() {
            @Override
            public void run(int code, final String response) {

                try {

                    context.runOnUiThread(new Runnable() {
                        public void run() {
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        if (pd != null) {
                                            if (pd.isShowing()) {
                                                pd.dismiss();
                                            }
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

                // A 200 reply with an empty body shows "Unable to retrieve stream url!" and stops.
                if (code == 200) {

                    final Intent intent = new Intent(Intent.ACTION_VIEW);

                    try {
                        if (response.trim().length() == 0) {
                            context.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(context, "Unable to retrieve stream url!", Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        }
                        // An intent is prepared from the "streamer" field; a JSON error here is
                        // printed and the code carries on.
                        String url = new JSONObject(response).getString("streamer");
                        Uri videoUri = Uri.parse(url);
                        intent.setData(videoUri);
                        Logger.write(response);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    context.runOnUiThread(new Runnable() {
                        public void run() {
                            boolean femi = true;
                            if (femi) {
                                String url = "";
                                Intent intent = new Intent(context, PlayerActivity.class);

                                try {
                                    // Opens the player with the "streamer", "token" and "file"
                                    // fields as the url, token and filepath extras.
                                    JSONObject jObj = new JSONObject(response);
                                    url = jObj.getString("streamer");
                                    String token = jObj.getString("token");
                                    String filepath = jObj.getString("file");
                                    intent.putExtra("url", url);
                                    intent.putExtra("token", token);
                                    intent.putExtra("filepath", filepath);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                } catch (JSONException e) {

                                    // If "streamer" was read but a later field is missing, the
                                    // player opens with only the url; if "streamer" itself is
                                    // missing, url stays empty and a network error toast is shown.
                                    if (url != null) {
                                        if (!url.isEmpty()) {
                                            intent.putExtra("url", url);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            context.startActivity(intent);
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
                                } catch (ActivityNotFoundException e) {
                                    try {
                                        intent.setPackage("com.mxtech.videoplayer.pro");
                                        context.startActivity(intent);
                                    } catch (ActivityNotFoundException ex) {
                                        final AlertDialog.Builder ad = StreamLive.createAlertDialog(context, "Error", "MX Player not found. Do you want to dowload it now?");
                                        ad.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                String download_url = "https://play.google.com/store/apps/details?id=com.mxtech.videoplayer.ad";
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(download_url));
                                                context.startActivity(intent);
                                                try {
                                                    ad.create().dismiss();
                                                } catch (Exception e) {
                                                }
                                            }
                                        });
                                        ad.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                                try {
                                                    ad.create().dismiss();
                                                } catch (Exception e) {
                                                }

                                            }
                                        });
                                        ad.create().show();
                                    }
                                }
                            }
                        }
                    });

                } else {
                    // Any non-200 code shows the connection error toast.
                    StreamLive.showToast(context, context.getString(R.string.connection_error), Toast.LENGTH_SHORT);
                }
            }
        })
                .enableCookies(StreamLive.myCookieStore)
                .disableCaching()
                .load(StreamLive.GET_STREAM_LINK + "?n=" + channelID);
    }

    /**
     * Checks the account status for the stored userId, then on the UI thread passes the returned
     * groupId to getAndPlayStreamLinkAfterLogin.
     */
    private static void performLogin(final String channelID, final SherlockActivity context) {

        // With no stored id, the string "null" is appended to the status URL.
        String userId = PreferenceManager.getDefaultSharedPreferences(context).getString("userId", null);

        final ProgressDialog pd = StreamLive.createProgressDialog(context, "Authenticating", "Please wait...");
        pd.show();

        // The cookie store is created lazily and shared with the stream request that follows.
        if (StreamLive.myCookieStore == null) {
            StreamLive.myCookieStore = new PersistentCookieStore(context);
        }

        AsyncHttpRequest request = new AsyncHttpRequest(new AsyncHttpRequest.AjaxCallback() {
            @Override
            public void run(int code, final String response) {
                Logger.write(code + " : " + response);
                StreamLive.myCookieStore.getCookies();

                context.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            pd.dismiss();
                        } catch (Exception e) {
                        }
                    }
                });

                // A non-200 code stops the chain with a connection error toast.
                if (code != 200) {
                    StreamLive.showToast(context, context.getString(R.string.connection_error),0);
                } else {
                    try {
                        JSONObject jObject = new JSONObject(response);
                        // optInt gives 0 when groupId is missing, which the next step treats as a
                        // non-premium account.
                        final int status = jObject.optInt("groupId");

                        context.runOnUiThread(new Runnable() {
                            public void run() {
                                getAndPlayStreamLinkAfterLogin(channelID, context, status);
                            }
                        });
                    } catch (JSONException je) {
                        // A reply that is not JSON is shown verbatim in an error dialog.
                        context.runOnUiThread(new Runnable() {
                            public void run() {
                                StreamLive.createAlertDialog(context, context.getString(R.string.error), response).show();
                            }
                        });
                    }

                }
            }
        });
        // Caching is disabled so that each call gets the current status from the server.
        request.disableCaching()
                .enableCookies(StreamLive.myCookieStore)
                .load(StreamLive.CHECK_STATUS_URL + "?userId=" + userId);
    }

    @Override
    protected void onResume() {
        super.onResume();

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
     * Downloads and parses the channel feed off the UI thread, then fills the spinner and shows
     * page 1 of the sorted list.
     */
    class DownloadLiveChannels extends AsyncTask<String, String, String> {

        /**
         * Before starting background thread Show Progress Bar Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stored in the shared static pd, which onPostExecute dismisses.
            pd = new ProgressDialog(Channels1Activity.this);
            pd.setMessage("Please wait...");
            pd.setCancelable(false);
            pd.show();
        }

        /**
         * Fetching the channel list in background thread
         */
        @Override
        protected String doInBackground(String... f_url) {

            // Both lists are emptied before fetching, so a repeated load does not duplicate
            // channels.
            HandleLiveChannelsXML.channelList.clear();
            mList.clear();
            obj.fetchXML();

            return null;
        }

        /**
         * After completing background task Dismiss the progress dialog
         */
        @Override
        protected void onPostExecute(String file_url) {

            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            // Categories must be built from the freshly parsed channelList before the spinner can
            // be read by a search.
            getCategories();
            mList.addAll(HandleLiveChannelsXML.channelList);

            // An empty feed shows "No channel found".
            if (mList.size() == 0) {
                mGridView.post(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "No channel found", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // Sorting also resets listForCat, which showItems pages from.
            sortItems();
            showItems();

        }

    }
}
