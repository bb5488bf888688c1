/*
 * Exercises the live channel screen, the JSON-paged channel list and the favorites screen, plus
 * direct checks of viewer sorting, category and name filters, and XML feed parsing. Most UI tests
 * log in, build the screen and wait for its background load to fill the list or adapter. They then
 * click rows, press the item dialog's buttons and check both the screen and the Backend user's
 * favorites. Watching a channel shows an Upgrade dialog until Backend.makePremium marks the user,
 * after which PlayerActivity starts with that channel's stream.
 */
package code.magic.streamlive.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import code.magic.streamlive.R;
import code.magic.streamlive.config.StreamLive;
import code.magic.streamlive.models.LiveChannelItem;
import code.magic.streamlive.utils.HandleLiveChannelsXML;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/** Live channels, watch through the purchase check, the JSON channel list, favorites. */
public class ChannelJobsTest extends AppTestCase {

    /**
     * Reduces items to their names, in order, so a whole list compares as strings.
     */
    private static List<String> names(List<LiveChannelItem> items) {
        List<String> names = new ArrayList<>();
        for (LiveChannelItem item : items) {
            names.add(item.name);
        }
        return names;
    }

    /**
     * The adapter is checked on each pass, so a spinner with no adapter yields an empty list.
     */
    private static List<String> spinnerItems(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
            items.add(spinner.getAdapter().getItem(i).toString());
        }
        return items;
    }

    /**
     * The intent may be null. The method waits until the background feed has filled
     * currentShowingList.
     */
    private static Channels1Activity liveChannels(Intent intent) {
        Channels1Activity channels = Robolectric.buildActivity(Channels1Activity.class, intent).setup().get();
        waitFor("channel feed", () -> !channels.currentShowingList.isEmpty());
        return channels;
    }

    /**
     * Clicks a row and waits for a showing dialog. If an earlier dialog is still the latest and is
     * showing, it is returned at once.
     */
    private static AlertDialog openItem(Activity activity, int id, int position) {
        ((AdapterView<?>) activity.findViewById(id)).performItemClick(null, position, position);
        waitFor("item dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void liveChannelsAreSortedByViewersPagedAndFilteredByCategory() {
        logIn("demo", "demo1234");
        Channels1Activity channels = liveChannels(null);
        // The first page shows 18 channels, with the three highest viewer counts first.
        assertEquals(18, channels.currentShowingList.size());
        assertEquals(Arrays.asList("Sport One", "Football Live", "World News 24"),
                names(channels.currentShowingList).subList(0, 3));
        Spinner categories = (Spinner) channels.findViewById(R.id.channel_category);
        assertEquals(Arrays.asList("All", "Kids", "Movies", "Music", "News", "Sports"), spinnerItems(categories));

        // Bringing the last row into view loads the next page, which brings the list to 24.
        scrollToEnd((GridView) channels.findViewById(R.id.channels_lv));
        waitFor("next page", () -> channels.currentShowingList.size() == 24);

        // Index 4 is News in the spinner order above, and Search keeps the five News channels. The
        // key "business TODAY" then narrows them to one, since matching ignores case and spaces.
        categories.setSelection(4);
        click(channels, "Search");
        assertEquals(Arrays.asList("World News 24", "Business Today", "City Report", "Global Headlines", "Weather Now"),
                names(channels.currentShowingList));
        type(channels, R.id.search_key, "business TODAY");
        click(channels, "Search");
        assertEquals(Arrays.asList("Business Today"), names(channels.currentShowingList));
    }

    @Test
    public void liveChannelsSearchTheChannelGivenAsExtra() {
        logIn("demo", "demo1234");
        // The channel extra fills the search box and filters the list down to that channel.
        Channels1Activity channels = liveChannels(new Intent().putExtra("channel", "Sport One"));
        assertEquals("Sport One", ((EditText) channels.findViewById(R.id.search_key)).getText().toString());
        assertEquals(Arrays.asList("Sport One"), names(channels.currentShowingList));
    }

    @Test
    public void liveChannelItemAddsItToFavoritesAndRemovesIt() {
        logIn("demo", "demo1234");
        Channels1Activity channels = liveChannels(null);
        // Position 1 is Football Live after sorting. The neutral button adds it, and the Backend
        // favorites then hold its id "8".
        AlertDialog item = openItem(channels, R.id.channels_lv, 1);
        assertEquals("Football Live", dialogMessage());
        press(item, AlertDialog.BUTTON_NEUTRAL);
        waitFor("toast", () -> "Channel added to your favorites".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("8"), new ArrayList<>(Backend.user("demo").favorites));
        assertTrue(channels.currentShowingList.get(1).favorite);
        item = openItem(channels, R.id.channels_lv, 1);
        // On a favorite the neutral button reads REMOVE FROM FAVORITE, and pressing it clears both
        // the Backend list and the row's flag.
        assertEquals("REMOVE FROM FAVORITE", item.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        press(item, AlertDialog.BUTTON_NEUTRAL);
        waitFor("toast", () -> "Channel removed from favorites".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Backend.user("demo").favorites.isEmpty());
        assertFalse(channels.currentShowingList.get(1).favorite);
    }

    @Test
    public void watchOffersAnUpgradeUntilTheUserIsPremiumThenPlaysTheStream() {
        logIn("demo", "demo1234");
        Channels1Activity channels = liveChannels(null);
        // The negative button is Watch here. For a user who is not premium it leads to Upgrade,
        // whose positive button opens a cart URL carrying the username in customfield[2].
        press(openItem(channels, R.id.channels_lv, 0), AlertDialog.BUTTON_NEGATIVE);
        AlertDialog upgrade = waitForDialog("Upgrade");
        press(upgrade, AlertDialog.BUTTON_POSITIVE);
        Intent cart = shadowOf(channels).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, cart.getAction());
        assertTrue(cart.getDataString().contains("customfield[2]=demo&"));

        // After makePremium the same button starts the player with the stream URL, the file path
        // and a 16-character token.
        Backend.makePremium("demo");
        press(openItem(channels, R.id.channels_lv, 0), AlertDialog.BUTTON_NEGATIVE);
        Intent player = nextStarted(channels, PlayerActivity.class);
        assertEquals("rtmp://stream.tvapp.example/live", player.getStringExtra("url"));
        assertEquals("channel6.stream", player.getStringExtra("filepath"));
        assertEquals(16, player.getStringExtra("token").length());
    }

    /**
     * Waits for the adapter to exist and hold at least one row.
     */
    private static ChannelsActivity channelList() {
        ChannelsActivity channels = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
        waitFor("first page", () -> rows(channels) != null && rows(channels).getCount() > 0);
        return channels;
    }

    private static Adapter rows(Activity activity) {
        return ((AdapterView<?>) activity.findViewById(R.id.channels_lv)).getAdapter();
    }

    /**
     * Each adapter item's toString is a JSON object text, parsed here to read its fields.
     */
    private static JSONObject row(Activity activity, int position) throws Exception {
        return new JSONObject(rows(activity).getItem(position).toString());
    }

    @Test
    public void channelListLoadsCategoriesAndPagesAndSearches() throws Exception {
        logIn("demo", "demo1234");
        ChannelsActivity channels = channelList();
        // The first page holds 12 rows and the second brings 24.
        assertEquals(12, rows(channels).getCount());
        Spinner categories = (Spinner) channels.findViewById(R.id.channel_category);
        assertEquals(Arrays.asList("All", "Kids", "Movies", "Music", "News", "Sports"), spinnerItems(categories));
        scrollToEnd((GridView) channels.findViewById(R.id.channels_lv));
        waitFor("second page", () -> rows(channels).getCount() == 24);
        scrollToEnd((GridView) channels.findViewById(R.id.channels_lv));
        // This wait returns as soon as no load is running, so the count check after it is what
        // shows the third scroll added nothing.
        waitFor("no request after the last page", () -> !channels.isLoading);
        assertEquals(24, rows(channels).getCount());

        // Index 3 is Music, and the key "rock" leaves only Rock Arena.
        categories.setSelection(3);
        type(channels, R.id.search_key, "rock");
        click(channels, "Search");
        waitFor("search", () -> rows(channels).getCount() == 1);
        assertEquals("Rock Arena", row(channels, 0).getString("title"));
    }

    @Test
    public void channelListFavoriteFlipsTheRowAndTheServersFavorites() throws Exception {
        logIn("demo", "demo1234");
        ChannelsActivity channels = channelList();
        // Position 2 is channel id "3". After adding it, the row's infavorite becomes 1 and the
        // category spinner keeps its six entries.
        press(openItem(channels, R.id.channels_lv, 2), AlertDialog.BUTTON_NEUTRAL);
        waitFor("added", () -> "Channel added to your favorites".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, row(channels, 2).getInt("infavorite"));
        assertEquals(Arrays.asList("All", "Kids", "Movies", "Music", "News", "Sports"),
                spinnerItems((Spinner) channels.findViewById(R.id.channel_category)));
        assertTrue(Backend.user("demo").favorites.contains("3"));

        AlertDialog item = openItem(channels, R.id.channels_lv, 2);
        assertEquals("REMOVE FROM FAVORITE", item.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        press(item, AlertDialog.BUTTON_NEUTRAL);
        waitFor("removed", () -> "Channel removed from favorites".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, row(channels, 2).getInt("infavorite"));
        assertFalse(Backend.user("demo").favorites.contains("3"));
    }

    /** WATCH on a row: unpaid, the Upgrade dialog; once premium, the player with that channel's stream. */
    private static void watchNeedsPremium(Activity activity, int position, int watch, String stream) {
        // The Watch button differs by screen: negative on the channel list, positive on favorites.
        press(openItem(activity, R.id.channels_lv, position), watch);
        waitForDialog("Upgrade");
        // Nothing starts while the user is unpaid; only the Upgrade dialog appears.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Backend.makePremium("demo");
        press(openItem(activity, R.id.channels_lv, position), watch);
        assertEquals(stream, nextStarted(activity, PlayerActivity.class).getStringExtra("filepath"));
    }

    @Test
    public void channelListWatchGoesThroughThePurchaseCheck() {
        logIn("demo", "demo1234");
        ChannelsActivity channels = channelList();
        watchNeedsPremium(channels, 4, AlertDialog.BUTTON_NEGATIVE, "channel5.stream");
    }

    @Test
    public void channelListAndFavoritesWithoutASessionGoBackToStart() {
        // No logIn here, so both screens start MainActivity and finish.
        Class<?>[] screens = {ChannelsActivity.class, FavoritesActivity.class};
        for (Class<?> screen : screens) {
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            nextStarted(activity, MainActivity.class);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void channelListWhoseSessionExpiredGoesBackToStart() throws Exception {
        logIn("demo", "demo1234");
        // Backend.reset after logIn leaves the app's stored cookie in place, and the test expects
        // the server to refuse it and send the screen back to start.
        Backend.reset();
        ChannelsActivity channels = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
        nextStarted(channels, MainActivity.class);
        assertTrue(channels.isFinishing());
    }

    private static FavoritesActivity favorites() {
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        waitFor("favorites", () -> rows(favorites) != null && rows(favorites).getCount() > 0);
        return favorites;
    }

    @Test
    public void favoritesListTheUsersFavoritesAndRemoveOne() throws Exception {
        logIn("demo", "demo1234");
        // Favorites are ids 5, 11 and 20. Row 1 is Cinema Classics, and its negative button
        // removes it, leaving "5" and "20" in order.
        Backend.user("demo").favorites.addAll(Arrays.asList("5", "11", "20"));
        FavoritesActivity favorites = favorites();
        assertEquals(3, rows(favorites).getCount());
        assertEquals("Cinema Classics", row(favorites, 1).getString("title"));
        press(openItem(favorites, R.id.channels_lv, 1), AlertDialog.BUTTON_NEGATIVE);
        waitFor("removed", () -> rows(favorites).getCount() == 2);
        assertEquals("Music Hits", row(favorites, 1).getString("title"));
        assertEquals(Arrays.asList("5", "20"), new ArrayList<>(Backend.user("demo").favorites));
    }

    @Test
    public void favoritesArePagedToTheLastOne() {
        logIn("demo", "demo1234");
        // 14 favorites are more than the first page of at least 12 holds, so the scroll has to
        // load the rest.
        for (int id = 1; id <= 14; id++) {
            Backend.user("demo").favorites.add(String.valueOf(id));
        }
        FavoritesActivity favorites = favorites();
        // The first load must finish before the scroll, which should then bring the count to
        // exactly 14.
        waitFor("first page", () -> rows(favorites).getCount() >= 12 && !favorites.isLoading);
        scrollToEnd((GridView) favorites.findViewById(R.id.channels_lv));
        waitFor("last page", () -> rows(favorites).getCount() == 14);
    }

    @Test
    public void favoritesWatchGoesThroughThePurchaseCheck() {
        logIn("demo", "demo1234");
        Backend.user("demo").favorites.add("20");
        FavoritesActivity favorites = favorites();
        watchNeedsPremium(favorites, 0, AlertDialog.BUTTON_POSITIVE, "channel20.stream");
    }

    @Test
    public void viewersSortPutsCountsInDescendingOrderAndLeavesNonNumericOnesInPlace() {
        // The activity is constructed directly with no lifecycle, so only its lists and methods
        // are used.
        Channels1Activity channels = new Channels1Activity();
        for (String viewers : new String[]{"10", "many", "30", "20"}) {
            LiveChannelItem item = new LiveChannelItem();
            item.name = "c" + viewers;
            item.viewers = viewers;
            channels.mList.add(item);
        }
        channels.sortItems();
        // Input 10, many, 30, 20 comes out as 30, many, 20, 10: the counts descend and "many"
        // stays at index 1. listForCat ends up equal to mList.
        assertEquals(Arrays.asList("c30", "cmany", "c20", "c10"), names(channels.mList));
        assertEquals(names(channels.mList), names(channels.listForCat));
    }

    @Test
    public void categoryAndNameFiltersMatchExactCategoryAndNameIgnoringSpacesAndCase() {
        Channels1Activity channels = new Channels1Activity();
        ArrayList<LiveChannelItem> items = new ArrayList<>();
        String[][] data = {{"World News 24", "News"}, {"Sport One", "Sports"}, {"Sport Two", "Sports"}};
        for (String[] d : data) {
            LiveChannelItem item = new LiveChannelItem();
            item.name = d[0];
            item.category = d[1];
            items.add(item);
        }
        // With cat unset all three items pass whatever category is asked for. Once cat is
        // "Sports", only exact, case-sensitive matches pass, so "sports" keeps none.
        assertEquals(3, channels.filterWithCat(items, "Sports").size());
        channels.cat = "Sports";
        assertEquals(Arrays.asList("Sport One", "Sport Two"), names(channels.filterWithCat(items, "Sports")));
        assertEquals(Arrays.asList(), names(channels.filterWithCat(items, "sports")));
        // Name matching ignores spaces and case and accepts a part of the name: "SPORTtwo" finds
        // Sport Two and "news 2" finds World News 24.
        assertEquals(Arrays.asList("Sport Two"), names(channels.filterWithKey(items, "SPORTtwo")));
        assertEquals(Arrays.asList("World News 24"), names(channels.filterWithKey(items, "news 2")));
    }

    @Test
    public void channelFeedParserFillsEachChannelAndKeepsTagNamesForMissingChildren() throws Exception {
        // channelList is static, so it is cleared to keep items from earlier parses out of this
        // check.
        HandleLiveChannelsXML.channelList.clear();
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader("<channels>\n<channel><id>1</id><name>One</name><viewers/></channel>\n"
                + "<channel><id>2</id><name>Two &amp; Co</name><language>French</language></channel>\n</channels>"));
        HandleLiveChannelsXML feed = new HandleLiveChannelsXML(StreamLive.LIVE_CHANNELS);
        feed.parseXMLAndStoreIt(parser);
        // parsingComplete is still false after the parse returns.
        assertFalse(feed.parsingComplete);
        List<LiveChannelItem> items = HandleLiveChannelsXML.channelList;
        assertEquals(Arrays.asList("One", "Two & Co"), names(items));
        assertEquals("1", items.get(0).id);
        // An empty viewers element gives null. A child missing from a channel keeps its tag name
        // as the value, so the first channel's language is "language" and the second one's viewers
        // is "viewers".
        assertNull(items.get(0).viewers);
        assertEquals("language", items.get(0).language);
        assertEquals("2", items.get(1).id);
        assertEquals("French", items.get(1).language);
        assertEquals("viewers", items.get(1).viewers);
    }
}
