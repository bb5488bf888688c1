/*
 * Exercises the live sports events screen and the player screen under Robolectric, with the events
 * feed served by the local Backend. The sports helper logs in as the demo user, who starts in
 * Backend's unpaid group, and waits for the feed's five events. row and chooseChannel then reach
 * an event's rendered row and its channel dialog. Choosing a link is checked against the account's
 * group, which only Backend.makePremium changes, before the player is started. The player tests
 * read the video view's uri, headers and playing fields by reflection.
 */
package code.magic.streamlive.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import code.magic.streamlive.R;
import code.magic.streamlive.config.StreamLive;
import code.magic.streamlive.models.EventData;
import code.magic.streamlive.utils.HandleLiveSportsXML;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import backend.Backend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/** Live sports events and the player. */
public class SportsAndPlayerTest extends AppTestCase {

    private static LiveSportsActivity sports() {
        logIn("demo", "demo1234");
        LiveSportsActivity sports = Robolectric.buildActivity(LiveSportsActivity.class).setup().get();
        // mylist is read directly; five is the number of events in the feed.
        waitFor("events", () -> sports.mylist.size() == 5);
        return sports;
    }

    private static List<String> eventNames(List<EventData> events) {
        List<String> names = new ArrayList<>();
        for (EventData event : events) {
            names.add(event.getName());
        }
        return names;
    }

    private static View row(LiveSportsActivity sports, int position) {
        GridView events = (GridView) sports.findViewById(R.id.channelLV);
        // A fresh row from the adapter, built without a convert view, so it can be read whether or
        // not it is on screen.
        return events.getAdapter().getView(position, null, events);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static ListView chooseChannel(LiveSportsActivity sports, int event) {
        ((GridView) sports.findViewById(R.id.channelLV)).performItemClick(null, event, event);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Choose Channel", shadowOf(dialog).getTitle().toString());
        return (ListView) dialog.findViewById(R.id.typeLV);
    }

    @Test
    public void eventsAreListedWithTheirLinksAndFilteredByCategory() {
        LiveSportsActivity sports = sports();
        Spinner categories = (Spinner) sports.findViewById(R.id.autoSearchTV);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < categories.getCount(); i++) {
            items.add(categories.getItemAtPosition(i).toString());
        }
        // The category spinner lists All first and then the event categories.
        assertEquals(Arrays.asList("All", "Soccer", "Tennis", "Basketball", "Racing", "Boxing"), items);

        View racing = row(sports, 3);
        assertEquals("Grand Prix : Qualifying", text(racing, R.id.nameTV));
        // This event starts tomorrow at 12:00; tomorrow is taken as now plus 86400000 ms, which is
        // one day.
        String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L));
        assertEquals(tomorrow + " 12:00", text(racing, R.id.startTV));
        // The links are laid out as table rows: two rows, the first with two cells, and the second
        // row's first cell named Sport Two.
        TableLayout links = (TableLayout) racing.findViewById(R.id.channelLL);
        assertEquals(2, links.getChildCount());
        assertEquals(2, ((TableRow) links.getChildAt(0)).getChildCount());
        assertEquals("Sport Two", ((TextView) ((TableRow) links.getChildAt(1)).getChildAt(0)).getText().toString());

        // Position 2 is Tennis, and the search keeps only its one event; choosing All again brings
        // back all five.
        categories.setSelection(2);
        click(sports, "Search");
        assertEquals(Arrays.asList("Open Final"), eventNames(sports.mylist));
        categories.setSelection(0);
        click(sports, "Search");
        assertEquals(5, sports.mylist.size());
    }

    @Test
    public void eventsStayListedWhileTheFeedLoadsAgain() throws Exception {
        logIn("demo", "demo1234");
        ActivityController<LiveSportsActivity> controller = Robolectric.buildActivity(LiveSportsActivity.class).setup();
        LiveSportsActivity sports = controller.get();
        waitFor("events", () -> sports.mylist.size() == 5);
        // Back on the screen, the feed loads again; the backend answers nothing while its lock is held.
        synchronized (Backend.class) {
            // Pausing, stopping and restarting brings the screen back, and the feed is requested
            // again while Backend is locked.
            controller.pause().stop().restart().start();
            Thread.sleep(200);
            // After 200 ms with no possible answer, the old events must still be listed.
            assertEquals(5, sports.mylist.size());
        }
        waitFor("the feed again", () -> !sports.pd.isShowing());
        // Still five, not ten, once the feed has loaded again: the new answer replaces the events
        // instead of adding to them.
        assertEquals(5, sports.mylist.size());
    }

    @Test
    public void chosenChannelGoesThroughThePurchaseCheckToThePlayer() {
        LiveSportsActivity sports = sports();
        ListView links = chooseChannel(sports, 0);
        assertEquals(2, links.getAdapter().getCount());
        // Link 1 is chosen while demo is in Backend's unpaid group, so an Upgrade dialog appears
        // and no activity is started.
        links.performItemClick(null, 1, 1);
        waitForDialog("Upgrade");
        assertNull(shadowOf(sports).getNextStartedActivity());

        // makePremium moves demo to group 3, so choosing the same link again now starts the
        // player.
        Backend.makePremium("demo");
        chooseChannel(sports, 0).performItemClick(null, 1, 1);
        Intent player = nextStarted(sports, PlayerActivity.class);
        // Backend's channel_mobile.php names the file channel, then the channel id, then .stream,
        // so this link is channel 8. The url is Backend's fixed streamer address.
        assertEquals("channel8.stream", player.getStringExtra("filepath"));
        assertEquals("rtmp://stream.tvapp.example/live", player.getStringExtra("url"));
    }

    @Test
    public void linkInAnEventRowAlsoGoesThroughThePurchaseCheck() {
        LiveSportsActivity sports = sports();
        TableLayout links = (TableLayout) row(sports, 0).findViewById(R.id.channelLL);
        ((TableRow) links.getChildAt(0)).getChildAt(0).performClick();
        waitForDialog("Upgrade");
        assertNull(shadowOf(sports).getNextStartedActivity());
    }

    @Test
    public void eventWithoutChannelsSaysSo() {
        LiveSportsActivity sports = sports();
        ((GridView) sports.findViewById(R.id.channelLV)).performItemClick(null, 4, 4);
        assertEquals("No channel available yet.", ShadowToast.getTextOfLatestToast());
        // String.valueOf lets the comparison run even when the latest dialog has a null title.
        assertFalse("Choose Channel".equals(String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle())));
    }

    @Test
    public void eventsParserNamesLinksByTheNamesInsideChannelsAndKeepsTheEventsOwnName() throws Exception {
        // eventList is static and shared, so it is emptied first and then holds only this parse.
        HandleLiveSportsXML.eventList.clear();
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        // The first event's channels element holds its own name tags, which must become link names
        // and not replace the event's name. The second event has no category, no starts and empty
        // channels.
        parser.setInput(new StringReader("<events><event><category>Golf</category><name>Masters</name><teams>Round 1</teams>"
                + "<channels><name>Sport One</name><link>http://a/1</link><name>Sport Two</name><link>http://a/2</link></channels>"
                + "</event><event><name>Friendly</name><channels/></event></events>"));
        HandleLiveSportsXML feed = new HandleLiveSportsXML(StreamLive.LIVE_SPORTS);
        feed.parseXMLAndStoreIt(parser);
        assertFalse(feed.parsingComplete);
        List<EventData> events = HandleLiveSportsXML.eventList;
        assertEquals(Arrays.asList("Masters", "Friendly"), eventNames(events));
        assertEquals("Sport Two", events.get(0).getChannelLinkList().get(1).channelName);
        assertEquals("http://a/2", events.get(0).getChannelLinkList().get(1).channelLink);
        assertEquals(2, events.get(0).getChannelLinkList().size());
        // An element that an event lacks keeps a default equal to its tag name: starts for the
        // first event, category for the second.
        assertEquals("starts", events.get(0).getStarts());
        assertTrue(events.get(1).getChannelLinkList().isEmpty());
        assertEquals("category", events.get(1).getCategory());
    }

    private static PlayerActivity player(String url, String token, String filepath) {
        Intent intent = new Intent().putExtra("url", url).putExtra("token", token).putExtra("filepath", filepath);
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    }

    @Test
    public void playerHandsTheRtmpOptionsToTheVideoAndStartsWhenPrepared() {
        // The url arrives wrapped in double quotes, and the video view gets it without them.
        PlayerActivity player = player("\"rtmp://stream.tvapp.example/live\"", "abc123", "channel6.stream");
        assertEquals("rtmp://stream.tvapp.example/live", ReflectionHelpers.getField(player.videoView, "uri").toString());
        // The RTMP play path, token and live flag reach the video view as its header map.
        Map<String, String> options = ReflectionHelpers.getField(player.videoView, "headers");
        assertEquals("channel6.stream", options.get("rtmp_playpath"));
        assertEquals("abc123", options.get("rtmp_token"));
        assertEquals("1", options.get("rtmp_live"));
        // Playback begins once the video is prepared, and the progress dialog is closed by then.
        waitFor("playback", () -> ReflectionHelpers.<Boolean>getField(player.videoView, "playing"));
        assertFalse(player.pDialog.isShowing());
    }

    @Test
    public void playerWithoutAPlayPathGivesThePlainUri() {
        PlayerActivity player = player("http://stream.tvapp.example/live.m3u8", "", "");
        assertEquals("http://stream.tvapp.example/live.m3u8", ReflectionHelpers.getField(player.videoView, "uri").toString());
        // With an empty file path, the url is passed alone, with no header map.
        assertNull(ReflectionHelpers.getField(player.videoView, "headers"));
    }

    @Test
    public void playerErrorSaysTheTvIsNotReadyAndItsButtonCloses() {
        // An empty url makes the video fail, so the player shows an Error dialog instead of
        // playing.
        PlayerActivity player = player("", "", "");
        AlertDialog error = waitForDialog("Error");
        assertEquals("TV is not ready.", dialogMessage());
        assertFalse(ReflectionHelpers.<Boolean>getField(player.videoView, "playing"));
        press(error, AlertDialog.BUTTON_POSITIVE);
        assertTrue(player.isFinishing());
    }
}
