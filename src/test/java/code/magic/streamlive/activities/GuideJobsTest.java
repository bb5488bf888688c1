/*
 * Drives the TV guide and channel schedule screens under Robolectric against the local Backend,
 * mostly after logging in as the demo user. The helpers all read the channel ListView: rowCount
 * can be polled before any page has arrived, and rowText renders a row fresh from the adapter. The
 * guide helper waits for two guide pages, since Backend serves guide rows 4 per page. Several
 * tests hold the Backend class lock, which Backend's handler also takes before answering, so
 * requests stay pending while the screen is acted on.
 */
package code.magic.streamlive.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import code.magic.streamlive.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The TV guide and a channel's schedule. */
public class GuideJobsTest extends AppTestCase {
    /**
     * Channel 1's programmes by day and six-hour block, as the guide and schedule show them. A
     * block index is the three-hour slot divided by 2, so slot 5 (15:00) falls in block 2, which
     * runs from 12:00 to 18:00.
     */
    private static final String[][] WORLD_NEWS_DAYS = {
            {"Night Bulletin", "Morning News", "Midday Report", "Evening News"},
            {"Night Bulletin", "Morning News", "World Affairs", "Evening News"}};
    /**
     * The channel extra the schedule screen is started with; channel_id 1 selects World News 24's
     * programmes in Backend's channel_schedule.php answer.
     */
    private static final String WORLD_NEWS = "{\"channel_id\":\"1\",\"channel_name\":\"World News 24\","
            + "\"channel_image\":\"http://static.tvapp.example/images/1/channel.png\"}";

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.channels_lv);
    }

    private static int rowCount(Activity activity) {
        // A list without an adapter counts as zero rows, so waitFor conditions can be checked
        // before the first page has been set on the list.
        return list(activity).getAdapter() == null ? 0 : list(activity).getAdapter().getCount();
    }

    /** The texts a row shows, by the ids of its views. */
    private static String rowText(Activity activity, int position, int id) {
        // A null convertView makes the adapter build a new row, so the text is read whether or not
        // that row is laid out on screen.
        View row = list(activity).getAdapter().getView(position, null, list(activity));
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static AlertDialog openRow(Activity activity, int position, String title) {
        // The click passes no row view and uses the position as the item id too; the click is
        // expected to open a dialog with the given title.
        list(activity).performItemClick(null, position, position);
        return waitForDialog(title);
    }

    private static TvGuideActivity guide() {
        logIn("demo", "demo1234");
        TvGuideActivity guide = Robolectric.buildActivity(TvGuideActivity.class).setup().get();
        // The loading flag must be off as well, so the scroll to the end below is not made while
        // the first page is still being fetched.
        waitFor("first guide page", () -> rowCount(guide) >= 4 && !guide.isLoading);
        scrollToEnd(list(guide));
        // With pages of 4 rows in Backend, six rows are a full first page plus 2 from the second;
        // exactly 6 also shows that no page was added twice.
        waitFor("both guide pages", () -> rowCount(guide) == 6);
        return guide;
    }

    @Test
    public void guideOpenedAgainWhileTheFirstIsLoadingLoadsItsOwnPage() {
        logIn("demo", "demo1234");
        TvGuideActivity again;
        // The backend answers nothing while its lock is held, so the first guide's request stays in flight.
        synchronized (Backend.class) {
            // This first guide is built only to leave its request pending; the second guide must
            // still get its own first page once the lock is released.
            Robolectric.buildActivity(TvGuideActivity.class).setup();
            again = Robolectric.buildActivity(TvGuideActivity.class).setup().get();
        }
        waitFor("the second guide's first page", () -> rowCount(again) >= 4);
        // Three dates, Backend's GUIDE_DAYS counted from today, show that the second guide was
        // filled from its own answer.
        assertEquals(3, ((Spinner) again.findViewById(R.id.schedule_date)).getCount());
    }

    @Test
    public void guideShowsTodayAtTheCurrentSlotAndFiltersByDateAndSlot() {
        TvGuideActivity guide = guide();
        Spinner dates = (Spinner) guide.findViewById(R.id.schedule_date);
        Spinner slots = (Spinner) guide.findViewById(R.id.timeslot);
        assertEquals(3, dates.getCount());
        // The date spinner starts on today, in the same yyyy-MM-dd form as Backend's dates.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), dates.getSelectedItem());
        // 24 hours in 3-hour slots give 8 slot entries.
        assertEquals(8, slots.getCount());
        // The current slot is the hour divided by 3; at 14:00 that is slot 4, labelled 12:00.
        int slot = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) / 3;
        assertEquals(slot, slots.getSelectedItemPosition());
        assertEquals("World News 24", rowText(guide, 0, R.id.channel_name));
        // A programme spans six hours, so two slots share one; slot 4 gives block 2, Midday
        // Report, shown as 12:00 - 18:00.
        int block = slot / 2;
        assertEquals(WORLD_NEWS_DAYS[0][block], rowText(guide, 0, R.id.program_name));
        assertEquals(String.format("%02d:00 - %02d:00", block * 6, block * 6 + 6), rowText(guide, 0, R.id.channel_discription));

        dates.setSelection(1);
        // Picks a slot in another block on the next day: slot 5 (block 2) before noon, otherwise
        // slot 1 (block 0). Either way the first row's programme name differs from the one shown
        // before, so waiting on it proves that the filtered page arrived.
        slots.setSelection(slot < 4 ? 5 : 1);
        click(guide, "Filter");
        int other = slot < 4 ? 2 : 0;
        waitFor("filtered guide", () -> rowCount(guide) >= 4 && rowText(guide, 0, R.id.program_name).equals(WORLD_NEWS_DAYS[1][other]));
        // Row 2 is checked to confirm the channel order of the filtered page.
        assertEquals("Sport One", rowText(guide, 2, R.id.channel_name));
    }

    @Test
    public void guideItemOpensTheChannelScheduleOrWatchesTheChannel() throws Exception {
        TvGuideActivity guide = guide();
        String programme = rowText(guide, 0, R.id.program_name);
        // A guide row's dialog is titled with the programme and then the channel name; its neutral
        // button opens that channel's schedule.
        press(openRow(guide, 0, programme + "\n-World News 24"), AlertDialog.BUTTON_NEUTRAL);
        Intent schedule = nextStarted(guide, ChannelScheduleActivity.class);
        // The schedule screen gets the channel as a JSON string that carries the id Backend's
        // schedule request needs.
        assertEquals("1", new JSONObject(schedule.getStringExtra("channel")).getString("channel_id"));
        // The negative button starts the player screen with only the channel name.
        press(openRow(guide, 0, programme), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("World News 24", nextStarted(guide, Channels1Activity.class).getStringExtra("channel"));
    }

    @Test
    public void filterWhileAPageIsLoadingShowsOnlyTheFiltersPages() {
        TvGuideActivity guide = guide();
        Spinner dates = (Spinner) guide.findViewById(R.id.schedule_date);
        ((Spinner) guide.findViewById(R.id.timeslot)).setSelection(4);
        // Both filters are sent while Backend cannot answer, so both requests are pending together
        // and are answered only after the second filter was chosen.
        synchronized (Backend.class) {
            dates.setSelection(1);
            click(guide, "Filter");
            dates.setSelection(2);
            click(guide, "Filter");
        }
        waitFor("the last filter's pages", () -> rowCount(guide) == 6 && !guide.isLoading);
        // Only day 2's rows may show. Day 1's block 2 is World Affairs, so its answer mixed in
        // would change row 0 or push the count above 6.
        assertEquals("Midday Report", rowText(guide, 0, R.id.program_name));
        assertEquals(6, rowCount(guide));
    }

    @Test
    public void guidePageThatFailedIsAskedForAgain() {
        logIn("demo", "demo1234");
        // Backend answers 404 to the next request containing this text. With 4 rows per page,
        // page=1 is the page that starts at row 4.
        Backend.failNext("tvguide.php?timeslot=&pdate=&catid=&page=1");
        TvGuideActivity guide = Robolectric.buildActivity(TvGuideActivity.class).setup().get();
        // The failed page shows up as the connection_error toast.
        waitFor("the failed page", () -> guide.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
        // Laying the list out at 480 by 50 pixels gives it a size, so the scroll to its end takes
        // effect.
        list(guide).layout(0, 0, 480, 50);
        scrollToEnd(list(guide));
        // Six rows mean the failed page was requested again and answered this time.
        waitFor("the second page", () -> rowCount(guide) == 6);
    }

    @Test
    public void guideToggleHidesAndShowsTheFilterForm() {
        TvGuideActivity guide = guide();
        View form = guide.findViewById(R.id.scrollChild);
        // The first page hides the form; the button shows it, then hides it again.
        assertFalse(guide.showingForm);
        guide.findViewById(R.id.toggleSearch).performClick();
        // Shown means the translation is back to 0; hidden means the form is moved up, to a
        // negative translation.
        waitFor("form shown", () -> guide.showingForm && form.getTranslationY() == 0);
        guide.findViewById(R.id.toggleSearch).performClick();
        waitFor("form hidden", () -> !guide.showingForm && form.getTranslationY() < 0);
    }

    @Test
    public void guideWithoutASessionGoesBackToStart() {
        // There is no logIn here, so there is no session: the guide must start MainActivity and
        // finish.
        TvGuideActivity guide = Robolectric.buildActivity(TvGuideActivity.class).setup().get();
        nextStarted(guide, MainActivity.class);
        assertTrue(guide.isFinishing());
    }

    private static ChannelScheduleActivity schedule(String channel) {
        // Each call builds a new schedule activity with the given string as its channel extra.
        return Robolectric.buildActivity(ChannelScheduleActivity.class,
                new Intent().putExtra("channel", channel)).setup().get();
    }

    @Test
    public void scheduleListsTheChannelsProgrammesPageAfterPage() {
        logIn("demo", "demo1234");
        ChannelScheduleActivity schedule = schedule(WORLD_NEWS);
        // Backend serves 5 programmes per schedule page, so 5, 10 and 12 rows mark the first,
        // second and last page. Channel 1 has 12 programmes: 3 days of 4 blocks.
        waitFor("first pages", () -> rowCount(schedule) >= 5 && !schedule.isLoading);
        scrollToEnd(list(schedule));
        waitFor("second page", () -> rowCount(schedule) >= 10 && !schedule.isLoading);
        scrollToEnd(list(schedule));
        waitFor("every page", () -> rowCount(schedule) == 12);
        // The time column shows the start and end on two lines.
        assertEquals("00:00\n06:00", rowText(schedule, 0, R.id.channel_name));
        assertEquals("Night Bulletin", rowText(schedule, 0, R.id.program_name));
        // With four rows per day, row 6 is day 1's third block, WORLD_NEWS_DAYS[1][2].
        assertEquals("World Affairs", rowText(schedule, 6, R.id.program_name));
    }

    @Test
    public void scheduleRowDialogAndWatchButtonOpenTheChannel() {
        logIn("demo", "demo1234");
        ChannelScheduleActivity schedule = schedule(WORLD_NEWS);
        waitFor("first page", () -> rowCount(schedule) >= 5);
        // Row 1 is day 0's 06:00 block.
        AlertDialog row = openRow(schedule, 1, "Morning News");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The message is Backend's time_span (day 0's date with start and end), then a blank line,
        // then the description.
        assertEquals(today + " 06:00 - 12:00\n\nMorning News on day 1 of the guide.", dialogMessage());
        press(row, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("World News 24", nextStarted(schedule, Channels1Activity.class).getStringExtra("channel"));
        // The watch button leads to the same player screen as the dialog's negative button.
        schedule.findViewById(R.id.watch_button).performClick();
        assertEquals("World News 24", nextStarted(schedule, Channels1Activity.class).getStringExtra("channel"));
    }

    @Test
    public void scheduleOfAnExtraThatIsNotAChannelFinishes() {
        logIn("demo", "demo1234");
        // The screen finishes both for a string that is not JSON and for JSON without a
        // channel_id.
        assertTrue(schedule("not a channel").isFinishing());
        assertTrue(schedule("{\"channel_name\":\"World News 24\"}").isFinishing());
    }
}
