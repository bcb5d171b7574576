/*
 * Runs the app's connection flows under Robolectric against the server held by AppHost, and checks
 * screens, dialogs, notifications, the password database and the server's request log. Each test
 * starts with launch(), which stores the current log size in mark, so log() returns only the lines
 * written after that point. Tests move mark forward before an action whose own requests must be
 * seen apart from earlier ones. The helpers run in a fixed order: openRow opens the popup for the
 * first listed computer, login fills in and submits it, and waitResult polls until a result dialog
 * or the battery prompt appears. tearDown undoes the server settings a test may leave behind, so
 * later tests get plain answers.
 */
package com.teldeza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.teldeza.Activities.MainActivity;
import com.teldeza.Networking.Network;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import static com.teldeza.AppHost.PASSWORD;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J1-J8: find, connect, forget passwords, server info, disconnect, notifications, doze. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ConnectionJobsTest {
    /**
     * ROW is the row text of a discovered computer, its name and address joined by a newline, as
     * the list adapter's item 0 returns it. OK and DENIED are compared with the message read by
     * alertText().
     */
    static final String ROW = "StandInPC\n127.0.0.1", OK = "Connected to the computer.", DENIED = "The computer refused the connection. Check the password.";
    /**
     * The settings action that dozePromptDontAskAgain registers a handler for and then expects the
     * app to start.
     */
    static final String DOZE = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS;
    /**
     * Upper bound in milliseconds for the AppHost.waitFor polls here; a poll ends early once its
     * condition holds.
     */
    static final long WAIT = 30000;
    /**
     * Start index into the server log for log(); launch() sets it, and tests reset it before
     * actions whose requests must be told apart from earlier ones.
     */
    int mark;
    /**
     * Set by launch(); every helper that looks up views goes through it, so launch() must run
     * first.
     */
    MainActivity main;

    /**
     * Runs after every test, in this order: cut goes back to -1 so no later message is truncated,
     * the TCP session is dropped so the next test starts logged out, and a pending flag left on is
     * cleared and followed by a restart, mirroring pendingLogin, which sets the flag and then
     * restarts.
     */
    @After
    public void tearDown() throws Exception {
        AppHost.server.cut = -1;
        Network.disconnectTCP();
        if (AppHost.server.pending) {
            AppHost.server.pending = false;
            restartServer();
        }
    }

    /** J1: the login screen lists the stand-in by name and address after its scan; Refresh scans again. */
    @Test
    public void discoverListsComputer() throws Exception {
        ListView list = launch();
        assertEquals(ROW, list.getItemAtPosition(0));
        // mark was set in launch(), so this line can only come from the scan made when the screen
        // opened.
        assertTrue(log().contains("1 discover user=Android user"));
        AppHost.screenshot(main, "conn-login-list");
        list.getChildAt(0).clearAnimation();
        // A second picture is taken after the first row's animation is cleared, so the saved file
        // shows the row at rest.
        AppHost.screenshot(main, "conn-login-list");
        // Moving mark past the first scan means the wait below succeeds only on a discovery
        // request sent by Refresh.
        mark = AppHost.server.log.size();
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0));
        // waitFor returns false when WAIT runs out, which is why its result is asserted.
        assertTrue(AppHost.waitFor(() -> log().contains("1 discover"), WAIT));
    }

    /** J2: the right password connects: panels list, alert, notification, drawer header, login banner. */
    @Test
    public void connectWithPassword() throws Exception {
        launch();
        login(PASSWORD, false);
        assertEquals(OK, alertText());
        assertEquals("My panels", title());
        assertEquals("Connected to StandInPC", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("StandInPC", text(header(R.id.server_name)));
        String log = log();
        // The whole log is the failure message, so a failed run prints what the server received.
        // "-> 11" is the accepting reply, as opposed to 12 (waiting) and 13 (denied) in the tests
        // below.
        assertTrue(log, log.contains("10 connect user=Android user") && log.contains("-> 11") && log.contains("20 serverinfo"));
        AppHost.screenshot(main, "conn-panels");
        // Back on the login screen while connected, the banner must be visible and show the
        // connected computer's row text.
        drawer(R.id.nav_login);
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearLayout).getVisibility());
        assertEquals(ROW, text(main.login.getView().findViewById(R.id.server_name)));
    }

    /** J2: a computer that answers 12 keeps the app waiting until its 11, then it connects. */
    @Test
    public void pendingWaitsForApproval() throws Exception {
        pendingLogin();
        // pendingLogin has already waited for the server's log line, so the waiting dialog is up
        // and control is not yet permitted.
        assertEquals("Waiting for the computer to accept…", text(AppHost.dialog().findViewById(R.id.text)));
        assertFalse(Network.isControlPermitted());
        shot(AppHost.dialog(), "conn-pending");
        // Polls until the result dialog replaces the waiting one after the server's later 11.
        waitResult();
        assertTrue(Network.isControlPermitted());
        assertEquals("My panels", title());
    }

    /** J2: "save password" stores it, and the next connect goes with the masked field untouched. */
    @Test
    public void savedPasswordReused() throws Exception {
        launch();
        login(PASSWORD, true);
        // save=true stored the typed password in the database under the computer's name.
        assertEquals(PASSWORD, DBManager.getActiveInstance().getServerPassword("StandInPC"));
        // Drops the session and waits until the scan lists the computer again, so its row can be
        // opened.
        disconnectToList();
        AlertDialog popup = openRow();
        // A saved password shows as a fixed ten-asterisk mask, and the save checkbox is hidden.
        assertEquals("**********", text(popup.findViewById(R.id.server_password)));
        assertEquals(View.GONE, popup.findViewById(R.id.save_password).getVisibility());
        shot(popup, "conn-saved-password");
        // Moving mark here means "-> 11" below must come from this second connect, not the first.
        mark = AppHost.server.log.size();
        click(AlertDialog.BUTTON_POSITIVE);
        waitResult();
        assertTrue(Network.isControlPermitted());
        assertTrue(log().contains("-> 11"));
    }

    /** J3: a typed address connects (no DB password) and, with "remember", fills the next popup. */
    @Test
    public void connectByTypedAddress() throws Exception {
        launch();
        AlertDialog popup = searchPopup();
        type(popup, R.id.ip_text, "127.0.0.1");
        type(popup, R.id.ip_server_password, PASSWORD);
        ((CheckBox) popup.findViewById(R.id.save_search)).setChecked(true);
        click(AlertDialog.BUTTON_POSITIVE);
        // A valid address closes the popup at once, before any connection result arrives.
        assertFalse(popup.isShowing());
        waitResult();
        assertTrue(Network.isControlPermitted());
        assertTrue(log().contains("-> 11"));
        // A typed-address connect leaves the password database empty even with save_search
        // checked; that box only refills the search popup, as checked next.
        assertNull(DBManager.getActiveInstance().getServerPassword("StandInPC"));
        // Goes back to the login screen so the FAB opens the search popup again.
        drawer(R.id.nav_login);
        popup = searchPopup();
        assertEquals("127.0.0.1", text(popup.findViewById(R.id.ip_text)));
        assertEquals(PASSWORD, text(popup.findViewById(R.id.ip_server_password)));
    }

    /** J4: long-pressed computers lose their saved password through the menu, with the count in a toast. */
    @Test
    public void forgetSelectedPasswords() throws Exception {
        launch();
        login(PASSWORD, true);
        ListView list = disconnectToList();
        // A long press on row 0 starts selection mode, and the title turns into the number of
        // selected rows.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        AppHost.idle();
        assertEquals("1", title());
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.forget_password, 0));
        // The toast text takes the count, with the singular "computer" for 1.
        assertEquals("Forgot the password of 1 computer", ShadowToast.getTextOfLatestToast());
        assertNull(DBManager.getActiveInstance().getServerPassword("StandInPC"));
        assertEquals("Computers", title());
    }

    /** J4: Settings' "forget passwords" clears every saved password after the confirmation. */
    @Test
    public void forgetAllPasswordsFromSettings() throws Exception {
        launch();
        DBManager db = DBManager.getActiveInstance();
        // Two passwords go straight into the database, one for a computer that is not listed, to
        // show the Settings action clears more than the current computer.
        db.savePassword("StandInPC", "1234");
        db.savePassword("OtherPC", "abcd");
        drawer(R.id.nav_settings);
        // The settings screen is a PreferenceFragment placed in R.id.content.
        PreferenceFragment settings = (PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.content);
        ListView list = settings.getView().findViewById(android.R.id.list);
        // The list items are Preference objects, so the row is matched by identity with
        // findPreference and clicked; if none matches, nothing is clicked and the alert check
        // below fails.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) == settings.findPreference("forget_password"))
                list.performItemClick(null, i, i);
        AppHost.idle();
        assertEquals("Forget all saved passwords?", alertText());
        click(AlertDialog.BUTTON_POSITIVE);
        assertNull(db.getServerPassword("StandInPC"));
        assertNull(db.getServerPassword("OtherPC"));
    }

    /** J5: the drawer's info icon shows what the computer reports; the FAB asks again. */
    @Test
    public void serverInfoShowsReportedValues() throws Exception {
        launch();
        login(PASSWORD, false);
        header(R.id.server_info).performClick();
        // AppHost.next() hands back the activity the header click started.
        Activity info = AppHost.next();
        // The info view becomes shown once the reported values have arrived.
        assertTrue(AppHost.waitFor(() -> info.findViewById(R.id.info).isShown(), WAIT));
        // Values in the same order as ids below; the user and operating system come from this
        // JVM's system properties, since the server reporting them is a static of AppHost and runs
        // in the same process.
        String[] expect = {"StandInPC", "2.1.0", "1", "StandInNet", System.getProperty("user.name"),
                System.getProperty("os.name") + " " + System.getProperty("os.version"), "127.0.0.1", "76%", "2 hours and 15 minutes"};
        int[] ids = {R.id.server_name_info, R.id.server_version_info, R.id.connected_user_info, R.id.network_name_info,
                R.id.user_name, R.id.operating_system, R.id.ip, R.id.battery_percentage, R.id.working_time};
        for (int i = 0; i < ids.length; i++)
            assertEquals(expect[i], text(info.findViewById(ids[i])));
        AppHost.screenshot(info, "conn-server-info");
        // Moving mark past the request sent on opening means the wait below succeeds only on the
        // FAB's request.
        mark = AppHost.server.log.size();
        info.findViewById(R.id.fab).performClick();
        assertTrue(AppHost.waitFor(() -> log().contains("20 serverinfo"), WAIT));
    }

    /** J6: Disconnect in the drawer closes the session and shows the login screen and the disconnected state. */
    @Test
    public void disconnectFromDrawer() throws Exception {
        launch();
        login(PASSWORD, false);
        // Moving mark here means "tcp closed" must follow the drawer's Disconnect.
        mark = AppHost.server.log.size();
        drawer(R.id.nav_disconnect);
        assertFalse(Network.isControlPermitted());
        assertEquals("Computers", title());
        assertEquals(View.VISIBLE, header(R.id.title).getVisibility());
        // The expected text has two spaces before the name, and the comparison is exact.
        assertEquals("Lost the connection to  StandInPC", notification().extras.getString(Notification.EXTRA_TEXT));
        assertTrue(AppHost.waitFor(() -> log().contains("tcp closed"), WAIT));
    }

    /** J7: each tap on the connected notification opens the panels list, and its Disconnect action ends the session (J6). */
    @Test
    public void connectedNotificationActions() throws Exception {
        launch();
        login(PASSWORD, false);
        Notification connected = notification();
        // Two taps, each made from the login screen, show that every tap returns to the panels
        // list in the same MainActivity instance.
        for (int tap = 0; tap < 2; tap++) {
            drawer(R.id.nav_login);
            connected.contentIntent.send();
            AppHost.idle();
            assertSame(main, AppHost.next());
            assertEquals("My panels", main.getTitle().toString());
        }
        // actions[0] is the notification's Disconnect action.
        connected.actions[0].actionIntent.send();
        AppHost.idle();
        assertFalse(Network.isControlPermitted());
        // A manual disconnect posts on its own channel, unlike the server-side disconnect in
        // serverInfoClosesWithoutConnection.
        assertEquals("manual_disconnected_notification_channel_id", notification().getChannelId());
    }

    /** J7: closing the app's task while connected posts the disconnected notification (CloseService). */
    @Test
    public void closingTaskPostsDisconnected() throws Exception {
        launch();
        // launch() started CloseService; its intent is reused to build the service here.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CloseService.class.getName(), service.getComponent().getClassName());
        login(PASSWORD, false);
        // create, startCommand, then onTaskRemoved, in the order the system calls them when the
        // task is closed.
        Robolectric.buildService(CloseService.class, service).create().startCommand(0, 1).get().onTaskRemoved(new Intent());
        assertEquals("Lost the connection to  StandInPC", notification().extras.getString(Notification.EXTRA_TEXT));
    }

    /** J8: after connecting, the battery prompt asks the system; "don't ask again" keeps it away next time. */
    @Test
    public void dozePromptDontAskAgain() throws Exception {
        launch();
        // Registers a settings activity that resolves the battery-optimization intent for this
        // package; with it in place the prompt is expected after login.
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new ActivityInfo();
        settingsApp.activityInfo.packageName = settingsApp.activityInfo.name = "com.android.settings";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(DOZE, Uri.parse("package:com.teldeza")), settingsApp);
        login(PASSWORD, false);
        AlertDialog prompt = AppHost.dialog();
        assertEquals(main.getString(R.string.request_ignore_doze_popup_content), text(prompt.findViewById(R.id.content)));
        shot(prompt, "conn-doze");
        ((CheckBox) prompt.findViewById(R.id.dont_ask_again)).setChecked(true);
        click(AlertDialog.BUTTON_POSITIVE);
        // The positive button started the system request; launch() cleared earlier started
        // activities, so this is the one it sent.
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DOZE, asked.getAction());
        // The default is true, so false shows "don't ask again" was stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("request_ignore_doze", true));
        disconnectToList();
        // The second login ends on the plain OK alert instead of the prompt.
        login(PASSWORD, false);
        assertEquals(OK, alertText());
    }

    /** SearchServerListener: an empty, malformed or padded address keeps the popup open with the warning. */
    @Test
    public void searchPopupRejectsBadAddress() throws Exception {
        launch();
        AlertDialog popup = searchPopup();
        EditText ip = popup.findViewById(R.id.ip_text);
        TextView warning = popup.findViewById(R.id.panelAlertText);
        // An empty field, a three-part address and an address with a leading space.
        for (String bad : new String[]{"", "192.168.1", " 127.0.0.1"}) {
            ip.setText(bad);
            click(AlertDialog.BUTTON_POSITIVE);
            assertTrue(bad, popup.isShowing() && warning.getVisibility() == View.VISIBLE);
            assertEquals(main.getString(R.string.invalid_ip), text(warning));
        }
        shot(popup, "conn-search-warning");
        ip.setText("127.0.0.1");
        // Editing the field hides the warning again.
        assertEquals(View.GONE, warning.getVisibility());
        // A false result after 2 seconds shows no TCP connection was opened for any of the bad
        // addresses.
        assertFalse(AppHost.waitFor(() -> log().contains("tcp open"), 2000));
    }

    /** With no computer answering: the "not available" view, and a typed address gets "could not find". */
    @Test
    public void noComputerAnswering() throws Exception {
        // The server is stopped before launch so the first scan gets no answer; finally starts it
        // again for later tests.
        AppHost.server().stop();
        try {
            ListView list = launch();
            assertEquals(0, list.getCount());
            assertTrue(main.findViewById(R.id.not_available).isShown());
            AlertDialog popup = searchPopup();
            type(popup, R.id.ip_text, "127.0.0.1");
            click(AlertDialog.BUTTON_POSITIVE);
            waitResult();
            assertEquals("Could not connect to this computer.", alertText());
            assertFalse(Network.isControlPermitted());
        } finally {
            restartServer();
        }
    }

    /** A wrong password gets the denial; focusing a saved-password field drops the mask and sends the typed one. */
    @Test
    public void wrongTypedPasswordDenied() throws Exception {
        launch();
        DBManager.getActiveInstance().savePassword("StandInPC", PASSWORD);
        AlertDialog popup = openRow();
        EditText field = popup.findViewById(R.id.server_password);
        // Focusing the field clears the mask and shows the save checkbox again, so the typed
        // password is sent instead of the saved one.
        field.requestFocus();
        assertEquals("", text(field));
        assertEquals(View.VISIBLE, popup.findViewById(R.id.save_password).getVisibility());
        field.setText("0000");
        click(AlertDialog.BUTTON_POSITIVE);
        waitResult();
        assertEquals(DENIED, alertText());
        assertFalse(Network.isControlPermitted());
        assertTrue(log().contains("-> 13"));
    }

    /** Cancel on the waiting dialog while the request is pending leaves the app disconnected. */
    @Test
    public void cancelWhilePending() throws Exception {
        pendingLogin();
        // The negative button on the waiting dialog cancels the pending request.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(AppHost.waitFor(() -> log().contains("tcp closed"), WAIT));
        // A condition that never holds just lets 2 seconds pass, so any late answer from the
        // server would already have reached the app before the checks.
        AppHost.waitFor(() -> false, 2000);
        assertFalse(Network.isControlPermitted());
        // getNotification(0) is null when no notification with id 0 was posted.
        assertNull(notification());
        assertEquals("Computers", title());
    }

    /** Server info closes without a connection, and when the computer sends 14 (J6), which disconnects. */
    @Test
    public void serverInfoClosesWithoutConnection() throws Exception {
        launch();
        header(R.id.server_info).performClick();
        Activity info = AppHost.next();
        // Opened with no connection, the info screen finishes by itself.
        assertTrue(AppHost.waitFor(info::isFinishing, WAIT));
        login(PASSWORD, false);
        header(R.id.server_info).performClick();
        Activity info2 = AppHost.next();
        assertTrue(AppHost.waitFor(() -> info2.findViewById(R.id.info).isShown(), WAIT));
        // The server ends the session from its side; the info screen must close and the app must
        // post on the disconnected channel.
        AppHost.server.disconnectAll();
        assertTrue(AppHost.waitFor(info2::isFinishing, WAIT));
        assertFalse(Network.isControlPermitted());
        assertEquals("disconnected_notification_channel_id", notification().getChannelId());
        assertEquals(View.VISIBLE, header(R.id.title).getVisibility());
    }

    /** J6: a message cut short by a dropped connection (a bare "@14", a broken base64 piece) still ends the session. */
    @Test
    public void cutMessageStillDisconnects() throws Exception {
        // The two cut positions give the two truncated forms named above; each pass launches and
        // logs in again because the previous pass ended the session.
        for (int cut : new int[]{4, 9}) {
            launch();
            login(PASSWORD, false);
            AppHost.server.cut = cut;
            AppHost.server.disconnectAll();
            assertTrue("cut after " + cut, AppHost.waitFor(() -> !Network.isControlPermitted(), WAIT));
            // Reset before the next pass so its login is not truncated.
            AppHost.server.cut = -1;
        }
    }

    /**
     * mark is taken before launching so the first scan's lines are included. Clearing started
     * activities leaves later getNextStartedActivity calls with only what the test's own actions
     * started. The wait ends on a filled list or the "not available" view; its result is ignored.
     */
    private ListView launch() throws Exception {
        mark = AppHost.server().log.size();
        main = (MainActivity) AppHost.launch();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ListView list = main.findViewById(R.id.listView);
        AppHost.waitFor(() -> list.getCount() > 0 || main.findViewById(R.id.not_available).isShown(), WAIT);
        return list;
    }

    /**
     * Clicks row 0 and returns the dialog that then sits in front.
     */
    private AlertDialog openRow() {
        ListView list = main.findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHost.idle();
        return AppHost.dialog();
    }

    /**
     * The checkbox is set either way, so an earlier state cannot carry over into this login.
     */
    private void login(String password, boolean save) {
        AlertDialog popup = openRow();
        type(popup, R.id.server_password, password);
        ((CheckBox) popup.findViewById(R.id.save_password)).setChecked(save);
        click(AlertDialog.BUTTON_POSITIVE);
        waitResult();
    }

    /**
     * Order matters: the flag is set, then the server restarts, then the app launches and
     * connects.
     */
    private void pendingLogin() throws Exception {
        AppHost.server().pending = true;
        restartServer();
        launch();
        AlertDialog popup = openRow();
        type(popup, R.id.server_password, PASSWORD);
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(() -> log().contains("12, then 11"), WAIT));
    }

    private AlertDialog searchPopup() {
        main.findViewById(R.id.fab).performClick();
        AppHost.idle();
        return AppHost.dialog();
    }

    private ListView disconnectToList() {
        drawer(R.id.nav_disconnect);
        ListView list = main.findViewById(R.id.listView);
        assertTrue(AppHost.waitFor(() -> list.getCount() > 0, WAIT));
        return list;
    }

    /**
     * Triggers a drawer item as a tap would; idle() then runs the work it posted.
     */
    private void drawer(int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        AppHost.idle();
    }

    /**
     * Looks up a view inside the drawer's first header.
     */
    private View header(int id) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(id);
    }

    /**
     * Done once the front dialog holds either alertText (a connection result) or dont_ask_again
     * (the battery prompt). The result is ignored, so on timeout the caller's assertions report
     * the failure.
     */
    private static void waitResult() {
        AppHost.waitFor(() -> AppHost.dialog().findViewById(R.id.alertText) != null || AppHost.dialog().findViewById(R.id.dont_ask_again) != null, WAIT);
    }

    private static void click(int button) {
        AppHost.dialog().getButton(button).performClick();
        AppHost.idle();
    }

    private static void type(AlertDialog popup, int id, String text) {
        ((EditText) popup.findViewById(id)).setText(text);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private String title() {
        return main.getTitle().toString();
    }

    /**
     * null when the front dialog is not a result alert.
     */
    private static String alertText() {
        View t = AppHost.dialog().findViewById(R.id.alertText);
        return t == null ? null : text(t);
    }

    /**
     * Returns the notification posted with id 0, or null.
     */
    private static Notification notification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(0);
    }

    private String log() {
        return String.join("\n", AppHost.serverLog(mark));
    }

    /**
     * Draws the dialog's own window into an ARGB bitmap, since a dialog is not part of the
     * activity's view tree; the quality 100 has no effect on lossless PNG.
     */
    private static void shot(AlertDialog dialog, String name) throws Exception {
        View root = dialog.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Used by tearDown, noComputerAnswering and pendingLogin; it waits 300 ms between stop and
     * start.
     */
    private static void restartServer() throws Exception {
        AppHost.server.stop();
        Thread.sleep(300);
        AppHost.server.start();
    }
}
