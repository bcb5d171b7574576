/*
 * Robolectric tests that drive the app through AppHost the way a user would: launch it, skip or
 * walk the tutorials, pick items in the navigation drawer, tap preferences and dialog buttons.
 * They then check the stored preferences, started intents, toasts and tap-target hints. The
 * private helpers share one pattern: act, then run the main looper (idle or settle) so that posted
 * work, dialogs and hints exist before the next lookup. AppHost.launch gives each test a new
 * database handle and activity list. The Helper.Settings statics are set back by hand where a test
 * depends on them.
 */
package com.teldeza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.teldeza.Activities.MainActivity;
import com.teldeza.Activities.OneScreenTutorialActivity;
import com.teldeza.Fragments.SettingFragment;
import com.teldeza.Helper.Settings;
import java.util.function.Predicate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics mode makes the screenshots real pixels. The qualifiers fix a 360 x 640 dp screen
 * at xhdpi, which is 720 x 1280 px at density 2.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppJobsTest {
    /** J34: the user name, scan timeout and power saving are kept, and used by the next start's discovery. */
    @Test
    public void settingsAreKeptAndUsed() throws Exception {
        // The server runs before any setting changes, so the later launch finds it and its log
        // records what the app sent.
        AppHost.server();
        MainActivity main = start();
        nav(main, R.id.nav_settings);
        DialogPreference name = (DialogPreference) click(main, "user_name");
        ((EditText) name.getDialog().findViewById(android.R.id.edit)).setText("Dana");
        press((AlertDialog)  name.getDialog(), AlertDialog.BUTTON_POSITIVE);
        DialogPreference time = (DialogPreference) click(main, "scanning_timeout");
        ((AlertDialog) time.getDialog()).getListView().performItemClick(null, 0, 0);
        // Toggles power saving from its default of true; after the relaunch the static must read
        // false.
        click(main, "saving_mode");
        assertEquals("Dana", name.getSummary());
        assertEquals("1 second", time.getSummary());
        // Puts the statics back to their defaults, so after the relaunch the values can only have
        // come from the stored preferences; otherwise the assertions would pass from memory.
        Settings.user_name = "Android";
        Settings.discovery_timeout = 3;
        Settings.power_saving = true;
        main = (MainActivity) AppHost.launch();
        ListView list = (ListView) main.findViewById(R.id.listView);
        assertTrue(AppHost.waitFor(() -> list.getCount() > 0, 5000));
        assertTrue(AppHost.menu(main, R.id.refresh));
        long t0 = System.currentTimeMillis();
        assertTrue(AppHost.waitFor(() -> list.getCount() > 0, 5000));
        // With the default 3 s timeout a refresh would take longer than this bound, so finishing
        // in under 2.9 s shows that the stored 1 s timeout is in use.
        assertTrue(System.currentTimeMillis() - t0 < 2900);
        assertFalse(Settings.power_saving);
        // The server's log line for the discovery shows that the stored user name was sent.
        assertTrue(AppHost.serverLog(0).stream().anyMatch(l -> l.startsWith("1 discover user=Dana ")));
    }

    /** J34: the theme picker recolours the app, which comes back on its Settings screen; cancel keeps it. */
    @Test
    public void themePickerRecolorsAndReturnsToSettings() throws Exception {
        MainActivity main = start();
        nav(main, R.id.nav_settings);
        click(main, "theme");
        // Cancel first: the activity must not be finished or restarted when no colour was
        // confirmed.
        press(AppHost.dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        click(main, "theme");
        AlertDialog picker = AppHost.dialog();
        int teal = ContextCompat.getColor(main, R.color.TealColorPrimary);
        Predicate<View> swatch = v -> v instanceof ColorPicker && ((ColorPicker) v).getColor() == teal;
        // The swatches can appear only after posted work runs, so the looper is run until the teal
        // ColorPicker is found.
        AppHost.waitFor(() -> find(picker.getWindow().getDecorView(), swatch) != null, 3000);
        find(picker.getWindow().getDecorView(), swatch).performClick();
        press(picker, AlertDialog.BUTTON_POSITIVE);
        // setTheme finished main and asked for a new MainActivity. Because main is finishing,
        // AppHost.next builds a new instance instead of delivering onNewIntent.
        MainActivity again = (MainActivity) AppHost.next();
        shot(again, "theme-after");
        // Teal is row 1 of Helper's THEMES, so 1 is the stored index.
        assertEquals(1, prefs().getInt("theme", 0));
        assertEquals(main.getString(R.string.nav_settings), again.getTitle().toString());
        assertTrue(again.getFragmentManager().findFragmentById(R.id.content) instanceof SettingFragment);
        assertEquals(teal, ((ColorDrawable) ((View) again.findViewById(R.id.toolbar).getParent()).getBackground()).getColor());
    }

    /** J35: the first-run tutorial walks its pages once, Settings opens it again, and the search help shows its two pages. */
    @Test
    public void tutorialsShowOnceAndOnRequest() throws Exception {
        MainActivity main = (MainActivity) AppHost.launch();
        Activity tutorial = AppHost.next();

        // Five Next taps from page 0 must land on index 5, the last page, where Next is hidden.
        for (int i = 0; i < 5; i++) {
            tutorial.findViewById(R.id.next).performClick();
        }

        assertEquals(5, ((ViewPager) tutorial.findViewById(R.id.container)).getCurrentItem());
        assertEquals(View.GONE, tutorial.findViewById(R.id.next).getVisibility());
        assertEquals(R.id.page5, ((RadioGroup) tutorial.findViewById(R.id.page5).getParent()).getCheckedRadioButtonId());
        tutorial.findViewById(R.id.finish).performClick();
        assertTrue(tutorial.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
        // Finishing the tutorial stores first_run as false, so the second launch below starts no
        // tutorial and shows no dialog.
        assertFalse(prefs().getBoolean("first_run", true));
        main = (MainActivity) AppHost.launch();
        assertNull(AppHost.next());
        assertNull(ShadowDialog.getLatestDialog());
        nav(main, R.id.nav_settings);
        click(main, "show_tutorial");
        AppHost.next().findViewById(R.id.skip).performClick();
        nav(main, R.id.nav_login);
        main.findViewById(R.id.fab).performClick();
        // The neutral button of the search dialog opens the search help, a separate activity with
        // two pages.
        press(AppHost.dialog(), AlertDialog.BUTTON_NEUTRAL);
        Activity search = AppHost.next();
        assertEquals(2, ((ViewPager) search.findViewById(R.id.container)).getAdapter().getCount());
        assertEquals(View.GONE, search.findViewById(R.id.page2).getVisibility());
        search.findViewById(R.id.next).performClick();
        // One Next tap reaches the second and last page, where the finish control becomes visible.
        assertEquals(View.VISIBLE, search.findViewById(R.id.finish).getVisibility());
    }

    /** J35: an older version's user gets the what's-new popup once. */
    @Test
    public void whatsNewOnceAfterUpdate() throws Exception {
        AppHost.freshDevice();
        // Makes this look like a user of an earlier version: first run is over, but the what's-new
        // flag is still false.
        prefs().edit().putBoolean("first_run", false).putBoolean("first_version_run_2", false).commit();
        AppHost.launch();
        AlertDialog popup = AppHost.dialog();
        assertTrue(popup.isShowing());
        assertNotNull(
            find(popup.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals(v.getContext().getString(R.string.whats_new)))
        );
        // Once the popup is shown, the flag is removed rather than set to true.
        assertFalse(prefs().contains("first_version_run_2"));
        press(popup, AlertDialog.BUTTON_POSITIVE);
        AppHost.launch();
        // The latest dialog is still the first popup, so the second launch showed nothing new.
        assertSame(popup, AppHost.dialog());
        assertNull(AppHost.next());
    }

    /** J35: the first-panel tutorial, the create-panel hint after the third open and the add-control hint show once each. */
    @Test
    public void panelTutorialAndHintsOnce() throws Exception {
        MainActivity main = start();
        nav(main, R.id.nav_my_panels);

        // Three opens of the first panel. The create-panel hint must appear on the return from the
        // third open (i == 2) and on no earlier one.
        for (int i = 0; i < 3; i++) {
            Activity panel = openPanel(main);
            if (i == 0) {
                // Only the first open starts the first-panel tutorial; its button dismisses it and
                // stores first_panel as false.
                AppHost.next().findViewById(R.id.fab).performClick();
                assertFalse(prefs().getBoolean("first_panel", true));
            }

            assertNull(hint(panel));
            panel.onBackPressed();
            assertEquals(i < 2 ? null : main.getString(R.string.create_panel_title), hint(back(main)));
        }

        shot(main, "create-panel-hint");
        // The tap goes through the hint, which passes it on to the highlighted fab1.
        tap(main, main.findViewById(R.id.fab1));
        Activity desk = newPanel(AppHost.dialog(), "Desk");
        shot(desk, "add-control-hint");
        assertEquals(main.getString(R.string.add_control_title), hint(desk));
        assertNull(AppHost.next());
        desk.onBackPressed();
        assertNull(hint(back(main)));
        main.findViewById(R.id.fab1).performClick();
        // The second new panel gets no add-control hint, because it was shown once already.
        assertNull(hint(newPanel(AppHost.dialog(), "Desk 2")));
    }

    /** J35: the controller chooser's tour steps through the six kinds; the touchpad tutorial shows once and on Help. */
    @Test
    public void chooserTourAndTouchpadTutorial() throws Exception {
        Activity choose = chooserTour();
        ListView kinds = (ListView) choose.findViewById(R.id.ControllersListView);

        // Each tap on the highlighted row moves the tour to the next kind; after the sixth no hint
        // remains.
        for (int i = 0; i < KINDS.length; i++) {
            assertEquals(choose.getString(KINDS[i]), hint(choose));
            tap(choose, kinds.getChildAt(i));
        }

        assertNull(hint(choose));
        // Position 4 is the touchpad, as in KINDS.
        kinds.performItemClick(kinds.getChildAt(4), 4, 4);
        Activity setting = AppHost.next();
        ViewPager tabs = (ViewPager) setting.findViewById(R.id.viewpager);
        // The first visit to tab 3 starts the touchpad tutorial; leaving the tab and coming back
        // below must not start it again.
        tabs.setCurrentItem(3);
        AppHost.next().findViewById(R.id.fab).performClick();
        assertFalse(prefs().getBoolean("fist_touchpad", true));
        tabs.setCurrentItem(0);
        tabs.setCurrentItem(3);
        assertNull(AppHost.next());
        assertTrue(((Toolbar) setting.findViewById(R.id.toolbar)).getMenu().findItem(R.id.help).isVisible());
        assertTrue(AppHost.menu(setting, R.id.help));
        assertEquals(OneScreenTutorialActivity.class, AppHost.next().getClass());
    }

    /** J35 on a small phone turned sideways, where not all six kinds fit: the tour still steps through the six. */
    @Test
    @Config(qualifiers = "w480dp-h320dp-land-hdpi")
    public void chooserTourSideways() throws Exception {
        Activity choose = chooserTour();
        ListView kinds = (ListView) choose.findViewById(R.id.ControllersListView);
        for (int title : KINDS) {
            assertEquals(choose.getString(title), hint(choose));
            // Here the whole list is the target, tapped at its centre, because the rows of later
            // kinds may be off screen.
            tap(choose, kinds);
        }
        assertNull(hint(choose));
    }

    /** J36: about, contact, rate and share hand the right intents to the system. */
    @Test
    public void aboutContactRateShareIntents() throws Exception {
        MainActivity main = start();
        nav(main, R.id.nav_about);
        // Each drawer item hands an intent to the system at once, and started() consumes it, so
        // every check sees only that item's intent.
        assertEquals(Uri.parse("http://site.example/"), started(Intent.ACTION_VIEW).getData());
        nav(main, R.id.nav_contact_us);
        Intent mail = chosen(Intent.ACTION_SENDTO);
        assertEquals("contact@mail.example", mail.getData().getSchemeSpecificPart());
        assertEquals(main.getString(R.string.email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        nav(main, R.id.nav_rate_us);
        assertEquals(Uri.parse("market://details?id=com.teldeza"), started(Intent.ACTION_VIEW).getData());
        nav(main, R.id.nav_share_the_app);
        assertEquals(main.getString(R.string.share_content), chosen(Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT));
        nav(main, R.id.nav_login);
        main.findViewById(R.id.share_link2).performClick();
        assertEquals("http://app-home.example/home", chosen(Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT));
    }

    /** J36: without a store app, rate opens the web page; without a browser, it says so. */
    @Test
    public void rateFallsBackToWebThenToast() throws Exception {
        MainActivity main = start();
        Application app = RuntimeEnvironment.getApplication();
        // With checkActivities on, Robolectric fails a startActivity call whose intent resolves to
        // nothing. The store link fails, the app falls back to the web page, and only the browser
        // registered below can resolve it.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.teldeza"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, ShadowResolveInfo.newResolveInfo("Browser", "browser"));
        nav(main, R.id.nav_rate_us);
        assertEquals(web.getData(), started(Intent.ACTION_VIEW).getData());
        // With the browser gone, neither link resolves: no activity is recorded and the toast is
        // shown instead.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(web, "browser");
        nav(main, R.id.nav_rate_us);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(main.getString(R.string.could_not_open), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Launches the app and skips the first-run tutorial, which every fresh launch opens.
     */
    private static MainActivity start() throws Exception {
        MainActivity main = (MainActivity) AppHost.launch();
        AppHost.next().findViewById(R.id.skip).performClick();
        return main;
    }

    private static void settle(int millis) {
        // The condition is never true, so this runs the main looper roughly every 50 ms for the
        // whole period.
        AppHost.waitFor(() -> false, millis);
    }

    private static void shot(Activity a, String name) throws Exception {
        // 300 ms lets animations and posted drawing finish before the window is captured.
        settle(300);
        AppHost.screenshot(a, "jobs/" + name);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void nav(MainActivity main, int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        AppHost.idle();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        AppHost.idle();
    }

    private static Preference click(MainActivity main, String key) {
        settle(100);
        PreferenceScreen screen = ((PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.content)).getPreferenceScreen();
        ListView list = (ListView) main.findViewById(android.R.id.list);

        // The position in the root adapter is taken as the index of the shown row, which holds
        // only while every row up to the key is on screen without scrolling.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (key.equals(((Preference) screen.getRootAdapter().getItem(i)).getKey())) {
                list.performItemClick(list.getChildAt(i), i, i);
                AppHost.idle();
                return screen.findPreference(key);
            }
        }

        // The key is not on the current preference screen.
        throw new AssertionError(key);
    }

    /** The titles of the six kinds, in the chooser's order. */
    private static final int[] KINDS = {R.string.button_title, R.string.switch_title, R.string.joystick_key_title,
            R.string.joystick_mouse_title, R.string.touchpad_title, R.string.motion_title};

    /** Opens the controller chooser from a panel in edit mode and starts its tour from Help. */
    private static Activity chooserTour() throws Exception {
        MainActivity main = start();
        nav(main, R.id.nav_my_panels);
        Activity panel = openPanel(main);
        AppHost.next().findViewById(R.id.fab).performClick();
        // Fails unless the add-control item is visible, which happens only once the panel is in
        // edit mode.
        assertTrue(AppHost.menu(panel, R.id.action_settings_add_control));
        Activity choose = AppHost.next();
        assertTrue(AppHost.menu(choose, R.id.help));
        return choose;
    }

    private static Activity openPanel(MainActivity main) throws Exception {
        AppHost.idle();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycle_view);
        // Waits until the adapter has bound at least one row before tapping the first one.
        assertTrue(AppHost.waitFor(() -> list.getChildCount() > 0, 5000));
        list.getChildAt(0).performClick();
        return AppHost.next();
    }

    private static Activity newPanel(AlertDialog popup, String name) throws Exception {
        ((EditText) popup.findViewById(R.id.panel_name)).setText(name);
        press(popup, AlertDialog.BUTTON_POSITIVE);
        return AppHost.next();
    }

    private static MainActivity back(MainActivity main) {
        // Pauses and resumes main by reflection without creating it again, as happens when the
        // panel activity closes. The hint logic that runs on resume is exercised this way.
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performPause", new ClassParameter[0]);
        ReflectionHelpers.callInstanceMethod(
            Activity.class, main, "performResume", new ClassParameter[]{ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back")}
        );
        settle(200);
        return main;
    }

    private static String hint(Activity a) {
        View hint = find(a.getWindow().getDecorView(), v -> v instanceof TapTargetView);
        // The hint's text is the first TextView found depth-first inside the TapTargetView.
        return hint == null ? null : ((TextView) find(hint, v -> v instanceof TextView)).getText().toString();
    }

    private static void tap(Activity a, View target) {
        settle(100);
        int[] at = new int[2];
        target.getLocationInWindow(at);
        find(a.getWindow().getDecorView(), v -> v instanceof TapTargetView)
            .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + target.getWidth() / 2.0F, at[1] + target.getHeight() / 2.0F, 0));
        AppHost.idle();
    }

    private static View find(View v, Predicate<View> p) {
        // Depth-first search. A view that matches is returned before its children are looked at,
        // because the loop stops as soon as p.test(v) holds.
        for (int i = 0; !p.test(v) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (find(((ViewGroup) v).getChildAt(i), p) != null) {
                return find(((ViewGroup) v).getChildAt(i), p);
            }
        }

        return p.test(v) ? v : null;
    }

    private static Intent started(String action) {
        // getNextStartedActivity removes the intent from the queue, so each call sees the next
        // one.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent;
    }

    private static Intent chosen(String action) {
        // A chooser carries the real intent in EXTRA_INTENT; this returns that inner intent.
        return (Intent) started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
