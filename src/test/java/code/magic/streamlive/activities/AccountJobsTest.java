/*
 * Drives the account screens end to end under Robolectric against the Backend replacement: the
 * start screen and its update prompt, sign-up, log-in, the password reset link, the dashboard and
 * its settings dialog, profile and password changes, log-out, and some helpers called directly.
 * Most tests act as a user would, typing into fields, clicking labelled views and pressing dialog
 * buttons. They then wait for the next activity, dialog or toast, because the app's requests
 * finish on background threads. Each result is checked in the UI and also in the Backend user
 * records, the default shared preferences or the persistent cookie store. A test that needs a
 * session calls logIn before it builds the screen it exercises.
 */
package code.magic.streamlive.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import code.magic.streamlive.R;
import code.magic.streamlive.config.StreamLive;
import code.magic.streamlive.settings.Settings;

import com.loopj.android.http.PersistentCookieStore;

import backend.Backend;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, update check, sign up, log in, forgot password, dashboard, profile, password, log out, helpers. */
public class AccountJobsTest extends AppTestCase {

    /**
     * The default preferences of the Robolectric application, the same store in which these tests
     * find userId, user_name, full_name, user_data and cookie_id.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * setup() takes MainActivity through create, start and resume, as a fresh launch of the app
     * does.
     */
    private static Activity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startWithoutCookiesShowsLogInAndSignUpWhileTheLicenceRefusalFinishesIt() {
        Activity main = startMain();
        // findText skips hidden views, so this holds only once the Sign up label is actually
        // shown.
        waitFor("main layout", () -> findText(main.getWindow().getDecorView(), "Sign up") != null);
        // The activity is finishing after the licence refusal, yet the clicks below on its views
        // still start the log-in and sign-up screens, which nextStarted reads from the shadow.
        waitFor("licence refusal", main::isFinishing);
        click(main, "Log in");
        nextStarted(main, LoginActivity.class);
        click(main, "Sign up");
        nextStarted(main, SignUpActivity.class);
    }

    @Test
    public void startWithStoredCookiesOpensTheDashboard() {
        // A cookie persisted before launch stands for a remembered session, so start skips its
        // buttons and opens the dashboard.
        new PersistentCookieStore(RuntimeEnvironment.getApplication()).addCookie(new BasicClientCookie("sid", "stored"));
        Activity main = startMain();
        nextStarted(main, DashboardActivity.class);
        assertNull(findText(main.getWindow().getDecorView(), "Sign up"));
    }

    @Test
    public void newerVersionAsksToUpdateAndLaterContinues() {
        // The updater reports version code 4, which this test treats as newer than the app. The
        // start layout must stay hidden while the prompt is open.
        Backend.setUpdaterProperty("latest_version_code", "4");
        Activity main = startMain();
        AlertDialog dialog = waitForDialog("Update Available");
        assertNull(findText(main.getWindow().getDecorView(), "Sign up"));
        // Declining the prompt lets start continue to its normal layout.
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        waitFor("main layout", () -> findText(main.getWindow().getDecorView(), "Sign up") != null);
    }

    @Test
    public void unverifiableDownloadShowsUpdateErrorAndContinues() {
        Backend.setUpdaterProperty("latest_version_code", "4");
        Activity main = startMain();
        // Accepting begins the download. The test expects an "Update Error.." toast, then the
        // normal layout, and no other screen started.
        press(waitForDialog("Update Available"), AlertDialog.BUTTON_POSITIVE);
        waitFor("update error", () -> "Update Error..".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("main layout", () -> findText(main.getWindow().getDecorView(), "Sign up") != null);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void forcedUpdateExitFinishesTheApp() {
        Backend.setUpdaterProperty("latest_version_code", "4");
        // With force set to "1" the negative button reads Exit, and pressing it finishes
        // MainActivity before any layout is shown.
        Backend.setUpdaterProperty("force", "1");
        Activity main = startMain();
        AlertDialog dialog = waitForDialog("Update Available");
        assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
        assertNull(findText(main.getWindow().getDecorView(), "Sign up"));
    }

    /**
     * Builds a fresh sign-up screen, fills its five fields in order and clicks Sign up. The
     * activity is returned so the caller can look for a started screen or an alert.
     */
    private static SignUpActivity fillSignUp(String fullName, String email, String username, String password, String again) {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(signUp, R.id.full_name, fullName);
        type(signUp, R.id.email, email);
        type(signUp, R.id.username, username);
        type(signUp, R.id.password, password);
        type(signUp, R.id.password2, again);
        click(signUp, "Sign up");
        return signUp;
    }

    @Test
    public void signUpRegistersStoresTheUserAndOpensTheDashboard() throws Exception {
        // The expected state afterwards: a Backend record under the new username, userId equal to
        // that record's numeric id as text, user_data holding account_type Regular, and one cookie
        // in the session store.
        SignUpActivity signUp = fillSignUp("New Viewer", "new@tvapp.example", "newbie", "secret1", "secret1");
        nextStarted(signUp, DashboardActivity.class);
        Backend.User user = Backend.user("newbie");
        assertEquals("New Viewer", user.name);
        assertEquals(String.valueOf(user.id), prefs().getString("userId", null));
        assertEquals("newbie", prefs().getString("user_name", null));
        assertEquals("Regular", new JSONObject(prefs().getString("user_data", "")).getString("account_type"));
        // AppTestCase replaces myCookieStore before each test, so exactly one cookie here came
        // from this sign-up.
        assertEquals(1, StreamLive.myCookieStore.getCookies().size());
        // The password key must stay absent from preferences after sign-up.
        assertFalse(prefs().contains(StreamLive.PASSWORD_KEY));
    }

    @Test
    public void signUpFormAlertsEachBadFieldAndSendsNothing() {
        // Each row holds full name, email, username, password, repeated password and the expected
        // alert. Each row breaks one field of an otherwise valid set, e.g. a username "s" of 1
        // character or a password "short" of 5.
        String[][] cases = {
                {"", "a@b.example", "someone", "secret1", "secret1", "Full name field is empty"},
                {"Some One", "", "someone", "secret1", "secret1", "Email field is empty"},
                {"Some One", "a@b.example", "s", "secret1", "secret1", "Username must be at least 2 characters"},
                {"Some One", "a@b.example", "someone", "short", "short", "Password cannot be less than 6 characters"},
                {"Some One", "a@b.example", "someone", "secret1", "secret2", "Passwords do not match"}};
        for (String[] c : cases) {
            SignUpActivity signUp = fillSignUp(c[0], c[1], c[2], c[3], c[4]);
            // There is no wait here, because the alert is expected straight from the click, before
            // any request.
            assertEquals(c[5], dialogMessage());
            assertNull(shadowOf(signUp).getNextStartedActivity());
        }
        // Neither username reached the Backend, so none of the five forms was sent.
        assertNull(Backend.user("someone"));
        assertNull(Backend.user("s"));
    }

    @Test
    public void signUpWithATakenUsernameShowsTheServersError() {
        // "demo" already exists in the fresh Backend data, so the server rejects it and its text
        // appears in a dialog titled Error.
        fillSignUp("Another Demo", "another@tvapp.example", "demo", "secret1", "secret1");
        waitForDialog("Error");
        assertEquals("The username demo is already taken.", dialogMessage());
    }

    @Test
    public void logInStoresThePrefsAndSessionCookieAndOpensTheDashboard() throws Exception {
        // demo with demo1234 is the account with id 1 that later tests also log in with.
        logIn("demo", "demo1234");
        assertEquals("1", prefs().getString("userId", null));
        assertEquals("demo", prefs().getString("user_name", null));
        assertEquals("Demo Viewer", prefs().getString("full_name", null));
        assertEquals("demo@tvapp.example", new JSONObject(prefs().getString("user_data", "")).getString("email"));
        // A new PersistentCookieStore reads the stored cookies back, so a cookie named sid there
        // shows the session was persisted and not only held in memory.
        assertNotNull(prefs().getString("cookie_id", null));
        assertEquals("sid", new PersistentCookieStore(RuntimeEnvironment.getApplication()).getCookies().get(0).getName());
        assertFalse(prefs().contains(StreamLive.PASSWORD_KEY));
    }

    @Test
    public void logInAlertsEmptyFieldsAndShowsTheAnswerToAWrongPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With both fields empty the username alert comes first. Once a username is typed the
        // password alert comes next. Both texts come from string resources, so they are compared
        // through getString.
        click(login, "Log in");
        assertEquals(login.getString(R.string.enter_username), dialogMessage());
        type(login, R.id.username, "demo");
        click(login, "Log in");
        assertEquals(login.getString(R.string.enter_password), dialogMessage());
        type(login, R.id.password, "wrong-password");
        click(login, "Log in");
        // A wrong password does reach the server. Its answer becomes the dialog message, and no
        // userId is written.
        waitFor("answer", () -> "Invalid username or password.".equals(dialogMessage()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(prefs().getString("userId", null));
        // Back still closes the screen.
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(login.isFinishing());
    }

    @Test
    public void forgotPasswordOpensTheResetPageFromEachScreen() {
        // On a phone each of the three screens opens the reset page through an ACTION_VIEW intent
        // whose data ends in /forgot-password.
        Class<?>[] screens = {LoginActivity.class, ChangePasswordActivity.class, UpdateProfileActivity.class};
        for (Class<?> screen : screens) {
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            click(activity, "Forgot password?");
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertTrue(browser.getDataString().endsWith("/forgot-password"));
        }
        // In television mode the same click shows a Retrieve Password dialog instead and starts no
        // activity.
        shadowOf((UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        LoginActivity onTv = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(onTv, "Forgot password?");
        waitForDialog("Retrieve Password");
        assertNull(shadowOf(onTv).getNextStartedActivity());
    }

    /**
     * Logs in first so the dashboard finds the stored user preferences when it is created.
     */
    private static DashboardActivity dashboard() {
        logIn("demo", "demo1234");
        return Robolectric.buildActivity(DashboardActivity.class).setup().get();
    }

    /**
     * Clicks the grid item with a null view, using its position as the id.
     */
    private static void clickMenu(DashboardActivity dashboard, int position) {
        GridView menu = (GridView) dashboard.findViewById(R.id.home_menu);
        menu.performItemClick(null, position, position);
    }

    @Test
    public void dashboardWelcomesTheUserAndEachMenuItemOpensItsScreen() {
        DashboardActivity dashboard = dashboard();
        assertEquals("Welcome demo!", ((TextView) dashboard.findViewById(R.id.welcome_tv)).getText().toString());
        GridView menu = (GridView) dashboard.findViewById(R.id.home_menu);
        // The menu has six items. Indexes 0 to 3 start the screens listed below in order, index 4
        // opens settings, and index 5 only shows an exit toast.
        assertEquals(6, menu.getAdapter().getCount());
        Class<?>[] screens = {Channels1Activity.class, LiveSportsActivity.class, TvGuideActivity.class, FavoritesActivity.class};
        for (int i = 0; i < screens.length; i++) {
            clickMenu(dashboard, i);
            nextStarted(dashboard, screens[i]);
        }
        // The dashboard also carries a Sign up label that opens the sign-up screen.
        click(dashboard, "Sign up");
        nextStarted(dashboard, SignUpActivity.class);
        clickMenu(dashboard, 5);
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(dashboard.isFinishing());
        // backPressed is static. It is set to zero so that this back press counts as the first one
        // and only shows its toast, whatever the exit item above changed.
        DashboardActivity.backPressed = 0;
        dashboard.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(dashboard.isFinishing());
    }

    @Test
    public void settingsShowVersionAndAccountAndOpenProfileAndPassword() {
        DashboardActivity dashboard = dashboard();
        // Index 4 shows a settings dialog. Its message gives the app version and account type, and
        // its list rows are profile (0), password (1) and log out (2).
        clickMenu(dashboard, 4);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialogMessage().contains("App Version: 1.3"));
        assertTrue(dialogMessage().contains("Account Type: Regular"));
        // demo has no expiry date, so the message leaves that line out; the next test logs in as
        // an account that has one.
        assertFalse(dialogMessage().contains("Expiry Date"));
        ListView list = (ListView) shadowOf(settings).getView();
        list.performItemClick(null, 0, 0);
        nextStarted(dashboard, UpdateProfileActivity.class);
        clickMenu(dashboard, 4);
        ((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(null, 1, 1);
        nextStarted(dashboard, ChangePasswordActivity.class);
    }

    @Test
    public void settingsShowTheExpiryDateWhereTheAccountHasOne() {
        logIn("olduser", "secret99");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        clickMenu(dashboard, 4);
        assertTrue(dialogMessage().contains("Expiry Date: 2025-01-31"));
    }

    @Test
    public void logOutFromSettingsClearsTheSessionAndGoesToStart() {
        DashboardActivity dashboard = dashboard();
        clickMenu(dashboard, 4);
        ((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(null, 2, 2);
        nextStarted(dashboard, MainActivity.class);
        assertTrue(dashboard.isFinishing());
        assertNull(prefs().getString("cookie_id", null));
        assertEquals(0, new PersistentCookieStore(RuntimeEnvironment.getApplication()).getCookies().size());
    }

    @Test
    public void logOutFromTheChannelScreensMenusClearsTheSessionAndGoesToStart() {
        // All three screens start from this same intent with its channel JSON extra.
        Intent guideItem = new Intent().putExtra("channel", "{\"channel_id\":\"1\",\"channel_name\":\"World News 24\"}");
        Class<?>[] screens = {Channels1Activity.class, TvGuideActivity.class, ChannelScheduleActivity.class};
        for (Class<?> screen : screens) {
            // Each pass ends logged out, so it logs in again before building the next screen.
            logIn("demo", "demo1234");
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class), guideItem).setup().get();
            shadowOf(activity).clickMenuItem(R.id.log_out);
            // The log-out confirmation is titled with the username followed by the full name, here
            // "demo" then "Demo Viewer".
            press(waitForDialog("demoDemo Viewer"), AlertDialog.BUTTON_POSITIVE);
            nextStarted(activity, MainActivity.class);
            assertNull(prefs().getString("cookie_id", null));
            assertEquals(0, new PersistentCookieStore(RuntimeEnvironment.getApplication()).getCookies().size());
        }
    }

    private static UpdateProfileActivity profile() {
        logIn("demo", "demo1234");
        return Robolectric.buildActivity(UpdateProfileActivity.class).setup().get();
    }

    @Test
    public void updateProfileShowsTheStoredUserAndPostsChanges() {
        UpdateProfileActivity profile = profile();
        assertEquals("Demo Viewer", ((EditText) profile.findViewById(R.id.full_name)).getText().toString());
        assertEquals("demo@tvapp.example", ((EditText) profile.findViewById(R.id.email)).getText().toString());
        // demo has no homepage stored, so that field starts empty.
        assertEquals("", ((EditText) profile.findViewById(R.id.homepage)).getText().toString());
        type(profile, R.id.full_name, "Demo Renamed");
        type(profile, R.id.homepage, "http://demo.example");
        click(profile, "Save");
        // Success is judged by the toast and then by the Backend record, which must carry the new
        // name and homepage.
        waitFor("success toast", () -> "ACCOUNT DETAILS SUCCESSFULLY UPDATED!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Demo Renamed", Backend.user("demo").name);
        assertEquals("http://demo.example", Backend.user("demo").homePage);
    }

    @Test
    public void updateProfileAlertsABadNameOrEmptyEmailAndSendsNothing() {
        UpdateProfileActivity profile = profile();
        // Names of 2 and 51 characters fall outside the 3 to 50 range. The 51-character name is
        // built by replacing the NUL chars of a new char[51] with 'n'. An email of one space
        // counts as missing.
        String[][] cases = {{"ab", "demo@tvapp.example", "Name must be 3-50 characters long."},
                {new String(new char[51]).replace('\0', 'n'), "demo@tvapp.example", "Name must be 3-50 characters long."},
                {"Demo Viewer", " ", "Email address is required"}};
        for (String[] c : cases) {
            type(profile, R.id.full_name, c[0]);
            type(profile, R.id.email, c[1]);
            click(profile, "Save");
            assertEquals(c[2], dialogMessage());
        }
        // The Backend name is unchanged, so none of the three invalid forms was posted.
        assertEquals("Demo Viewer", Backend.user("demo").name);
    }

    @Test
    public void updateProfileWithoutASessionShowsTheServersAnswer() {
        UpdateProfileActivity profile = profile();
        // The session is cleared after the screen has loaded, so Save goes out without a cookie
        // and the server's refusal becomes the dialog title.
        StreamLive.myCookieStore.clear();
        click(profile, "Save");
        waitForDialog("Please log in first.");
    }

    private static ChangePasswordActivity changePassword(String current, String next, String again) {
        // The three fields are the current password, the new one and its repeat.
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(change, R.id.password, current);
        type(change, R.id.password2, next);
        type(change, R.id.password3, again);
        click(change, "Change password");
        return change;
    }

    @Test
    public void changePasswordPostsTheNewOneThatThenLogsIn() {
        logIn("demo", "demo1234");
        changePassword("demo1234", "newpass1", "newpass1");
        waitFor("success toast", () -> "Password update successful!".equals(ShadowToast.getTextOfLatestToast()));
        // The session is dropped so logIn has to go through the form. It reaches the dashboard
        // only if the Backend now holds newpass1.
        StreamLive.myCookieStore.clear();
        logIn("demo", "newpass1");
    }

    @Test
    public void changePasswordAlertsShortOrMismatchedAndShowsAWrongCurrentOne() {
        logIn("demo", "demo1234");
        // "short" has 5 characters and the mismatch is caught locally, so neither case is expected
        // to reach the server. A wrong current password is answered by the server.
        changePassword("demo1234", "short", "short");
        assertEquals("Password must be at least 6 characters long.", dialogMessage());
        changePassword("demo1234", "newpass1", "newpass2");
        assertEquals("New passwords do not match.", dialogMessage());
        changePassword("not-mine", "newpass1", "newpass1");
        waitForDialog("Your current password is wrong.");
        // After all three attempts the Backend still holds the original password.
        assertEquals("demo1234", Backend.user("demo").password);
    }

    @Test
    public void isPremiumReadsTheStoredAccountType() {
        // With no user_data stored the answer is false. Only account_type "premium" gives true;
        // "Regular", a missing key and text that is not JSON all give false.
        assertFalse(StreamLive.isPremium(RuntimeEnvironment.getApplication()));
        // commit writes synchronously, so the next isPremium call sees the new value.
        prefs().edit().putString(StreamLive.USER_DATA_KEY, "{\"account_type\":\"premium\"}").commit();
        assertTrue(StreamLive.isPremium(RuntimeEnvironment.getApplication()));
        prefs().edit().putString(StreamLive.USER_DATA_KEY, "{\"account_type\":\"Regular\"}").commit();
        assertFalse(StreamLive.isPremium(RuntimeEnvironment.getApplication()));
        prefs().edit().putString(StreamLive.USER_DATA_KEY, "{}").commit();
        assertFalse(StreamLive.isPremium(RuntimeEnvironment.getApplication()));
        prefs().edit().putString(StreamLive.USER_DATA_KEY, "not json").commit();
        assertFalse(StreamLive.isPremium(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void settingsGiveDefaultsBeforeLoadAndStoredValuesAfter() {
        // Before load, set is not kept and get returns the default passed in. After load, get
        // returns the stored values, and reset brings back the defaults, e.g. count falls from 5
        // back to 7.
        Settings settings = new Settings();
        settings.set("count", 5);
        assertEquals(7, settings.get("count", 7));
        assertEquals("none", settings.get("name", "none"));
        assertTrue(settings.get("flag", true));
        settings.load(RuntimeEnvironment.getApplication());
        settings.set("count", 5);
        settings.set("name", "stored");
        settings.set("flag", false);
        assertEquals(5, settings.get("count", 7));
        assertEquals("stored", settings.get("name", "none"));
        assertFalse(settings.get("flag", true));
        settings.reset();
        assertEquals(7, settings.get("count", 7));
    }
}
