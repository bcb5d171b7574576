/*
 * Walks the app under Robolectric through its screens in a fixed order. Each step opens the next
 * screen from the one before, checks that one key view exists, and saves an image through
 * AppHost.screenshot. State is carried along the walk: main stays open as the host for the screens
 * chosen from the navigation drawer, and panel is reused for its options menu after other
 * activities have opened over it. The fixed 360x640 dp xhdpi qualifiers and native graphics give
 * every image the same size.
 */
package com.teldeza;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.teldeza.Activities.MainActivity;
import com.teldeza.Networking.Network;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreensTest {
    /**
     * Runs after the test whether it passes or fails, so the connection made by AppHost.connect is
     * closed even when an assertion stops the walk partway.
     */
    @After
    public void disconnect() {
        Network.disconnectTCP();
    }

    /** Every screen of the app opens, as the app opens it, with its views in place; a PNG of each goes to target/screens. */
    @Test
    public void everyScreenOpensWithItsViews() throws Exception {
        MainActivity main = AppHost.connect(AppHost.PASSWORD);
        Activity tutorial = shot(AppHost.next(), R.id.container, "01-tutorial");
        // The tutorial is skipped here so that the following steps act on main.
        tutorial.findViewById(R.id.skip).performClick();
        shot(panels(main), R.id.recycle_view, "02-panels");
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        // performIdentifierAction selects the drawer item as if it were tapped, which swaps main's
        // content; the 0 means no flags.
        nav.getMenu().performIdentifierAction(R.id.nav_login, 0);
        shot(main, R.id.listView, "03-login");
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        shot(main, android.R.id.list, "04-settings");
        nav.getHeaderView(0).findViewById(R.id.server_info).performClick();
        Activity info = AppHost.next();
        // A visibility of 0 is View.VISIBLE; this waits up to 5000 ms for the server info, and the
        // next line then expects the name StandInPC in it.
        AppHost.waitFor(() -> info.findViewById(R.id.info).getVisibility() == 0, 5000);
        assertEquals("StandInPC", ((TextView) shot(info, R.id.server_name_info, "05-server-info").findViewById(R.id.server_name_info)).getText().toString());
        nav.getMenu().performIdentifierAction(R.id.nav_my_panels, 0);
        ((RecyclerView) panels(main).findViewById(R.id.recycle_view)).getChildAt(0).performClick();
        Activity panel = shot(AppHost.next(), R.id.button_layout, "06-panel");
        // The fab of the first-panel tutorial is clicked before panel's options menu is used.
        shot(AppHost.next(), R.id.content, "07-first-panel-tutorial").findViewById(R.id.fab).performClick();
        assertTrue(AppHost.menu(panel, R.id.action_settings_add_control));
        Activity choose = shot(AppHost.next(), R.id.ControllersListView, "08-choose-controller");
        ListView kinds = (ListView) choose.findViewById(R.id.ControllersListView);
        // Picks the fifth controller kind (position 4, id 4); the setting screen and the touchpad
        // page checked next depend on this choice.
        kinds.performItemClick(kinds.getChildAt(4), 4, 4);
        Activity setting = shot(AppHost.next(), R.id.viewpager, "09-controller-setting");
        // A width above zero shows that the controller preview was laid out, not just inflated.
        assertTrue(((ViewGroup) setting.findViewById(R.id.controller_layout)).getChildAt(0).getWidth() > 0);
        ((ViewPager) setting.findViewById(R.id.viewpager)).setCurrentItem(3);
        // Lets the page change to item 3 finish before the next activity is taken.
        AppHost.idle();
        shot(AppHost.next(), R.id.fab, "10-touchpad-tutorial");
        setting.findViewById(R.id.primary_choose).performClick();
        shot(AppHost.next(), R.id.controls, "11-choose-key");
        assertTrue(AppHost.menu(panel, R.id.action_settings_panel_settings));
        shot(AppHost.next(), R.id.content, "12-panel-setting");
        assertTrue(AppHost.menu(panel, R.id.action_settings_full_size));
        // Switches the Robolectric configuration to landscape before the full-size screen is
        // taken.
        RuntimeEnvironment.setQualifiers("+land");
        shot(AppHost.next(), R.id.button_layout_full_size, "13-full-size");
    }

    /**
     * Runs pending main-thread work, then fails unless the panel list shows at least one row
     * within 5000 ms; returns main so that it can be passed straight into shot.
     */
    private static Activity panels(Activity main) {
        AppHost.idle();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycle_view);
        assertTrue(AppHost.waitFor(() -> list.getChildCount() > 0, 5000));
        return main;
    }

    private static Activity shot(Activity a, int view, String name) throws Exception {
        // A condition that is never true makes waitFor a 300 ms pause, which lets layout settle
        // before the check and the capture.
        AppHost.waitFor(() -> false, 300);
        // The screen name is also the failure message when the view is missing.
        assertNotNull(name, a.findViewById(view));
        AppHost.screenshot(a, "screens/" + name);
        return a;
    }
}
