/*
 * Exercises the main screen's panel list under Robolectric: creating, opening, renaming, deleting
 * with undo, reordering, sharing by link and by NFC, and importing from links and NDEF messages.
 * Helpers launch the app through AppHost, find on-screen rows by name, drive touches and
 * preference taps, and check results in the database through DBManager and in the shared store
 * through Firebase. The main field holds the current main screen. It is replaced when the app is
 * relaunched or a link or message is delivered, so row lookups use the latest one.
 */
package com.teldeza;

import android.app.*;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.*;
import android.os.*;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.google.firebase.database.*;
import com.google.gson.Gson;
import com.teldeza.Activities.*;
import com.teldeza.Controllers.ControllerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J9-J17: the panels list, sharing and importing panels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PanelListJobsTest {
    /**
     * The share link expected for a shared panel; its last path part is also the key under layouts
     * in the shared store.
     */
    private static final String LINK = "http://www.shared-layouts.example/a1b2c3d4e5f60718";
    private MainActivity main;

    private static DBManager db() {
        return DBManager.getActiveInstance();
    }

    /** The app as a user starts it: the first run's tutorial skipped, then the drawer's "My panels". */
    private RecyclerView panels() throws Exception {
        // Each call relaunches the app and replaces main; a first-run tutorial, if one starts, is
        // skipped.
        main = (MainActivity) AppHost.launch();
        Activity t = AppHost.next();
        if (t != null) t.findViewById(R.id.skip).performClick();
        nav(R.id.nav_my_panels);
        return list();
    }

    private void nav(int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        AppHost.idle();
    }

    private static String str(View v) {
        return ((TextView) v).getText().toString();
    }

    /** The child goes back, and its result reaches the parent as the system hands it over. */
    private static void back(Activity child, Activity parent) {
        // Here the child comes first: it backs out, and the parent receives the child's own intent
        // with its result code and data.
        child.onBackPressed();
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private RecyclerView rv() {
        return main.findViewById(R.id.recycle_view);
    }

    private RecyclerView list() {
        AppHost.idle();
        RecyclerView list = rv();
        // Waits up to 5 s until the adapter holds one item per stored panel, then lets 300 ms more
        // pass.
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getItemCount() == db().getAllLayoutNames().size(), 5000));
        AppHost.later(300);
        return list;
    }

    private List<String> names() {
        // Only attached rows are read, so this lists what is on screen, top to bottom.
        List<String> n = new ArrayList<>();
        for (int i = 0; i < rv().getChildCount(); i++)
            n.add(str(rv().getChildAt(i).findViewById(R.id.panel_name)));
        return n;
    }

    private View row(String name) {
        // A name not on screen gives index -1, and getChildAt(-1) returns null.
        return rv().getChildAt(names().indexOf(name));
    }

    private static void type(AlertDialog d, String name) {
        ((EditText) d.findViewById(R.id.panel_name)).setText(name);
        // The positive button runs the name checks; a refused name keeps the dialog open, as
        // nameChecks shows.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private PanelActivity open(String name) throws Exception {
        row(name).performClick();
        // The panel is the next started activity; a one-screen tutorial may follow and is
        // dismissed with its button.
        PanelActivity p = (PanelActivity) AppHost.next();
        Activity t = AppHost.next();
        if (t instanceof OneScreenTutorialActivity) t.findViewById(R.id.fab).performClick();
        return p;
    }

    /** A tap on the preference row of the screen's settings list. */
    private static void pref(Activity a, String key) {
        // Rows are matched by identity with the Preference that findPreference returns, and only
        // on-screen rows can be clicked.
        PreferenceFragment f = (PreferenceFragment) a.getFragmentManager().findFragmentById(R.id.content);
        ListView lv = f.getView().findViewById(android.R.id.list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (lv.getAdapter().getItem(i) == f.findPreference(key))
                lv.performItemClick(lv.getChildAt(i), i, i);
        AppHost.idle();
    }

    /** A finger on the list from one point to another, in small steps. */
    private static void touch(RecyclerView list, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // 23 moves 30 ms apart; min(i, 20) / 20 reaches the end point at step 20 and holds it for
        // three more steps, e.g. from x 20 to 360, step 10 is at 190. The final 1 s wait lets the
        // swipe or drop finish.
        for (int i = 1; i <= 23; i++) {
            AppHost.later(30);
            float f = Math.min(i, 20) / 20f;
            list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
        AppHost.later(1000);
    }

    private void swipe(String name) {
        View r = row(name);
        // Runs across the row's middle, from 20 px to 10 px before the list's right edge.
        float y = r.getTop() + r.getHeight() / 2f;
        touch(rv(), 20, y, rv().getWidth() - 10, y);
    }

    private void undo() {
        main.findViewById(R.id.snackbar_action).performClick();
        AppHost.later(500);
    }

    private static String sheet() {
        // The share sheet is a chooser intent; the link is the text of the intent it wraps.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static void nfc() {
        // Reports NFC as present, so the NFC sharing paths are taken.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    private static ControllerState[] states(String name) {
        return db().loadAllContollerStates(db().getLayoutId(name));
    }

    private static Object stored(String path) {
        Object[] v = new Object[1];
        // Idling lets the listener run; the result stays null if onDataChange has not been called
        // by then.
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { v[0] = s.getValue(); }
            public void onCancelled(DatabaseError e) { }
        });
        AppHost.idle();
        return v[0];
    }

    /** Starts the activity of the app that the manifest names for the intent, as the system does. */
    private static Activity deliver(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resolution is limited to this app's package, then the intent targets the resolved class,
        // so the manifest's filters pick the screen.
        String cls = app.getPackageManager().resolveActivity(intent.setPackage(app.getPackageName()), 0).activityInfo.name;
        return AppHost.start(intent.setClassName(app, cls));
    }

    private static NdefRecord record(String s) {
        // A text/plain MIME record with an empty id, carrying the string's bytes in the platform
        // default charset.
        return new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "text/plain".getBytes(), new byte[0], s.getBytes());
    }

    private static Intent beam(NdefRecord... records) {
        // One NDEF message holding the records, in the extra that an NDEF_DISCOVERED intent
        // carries.
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain")
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(records)});
    }

    /** J9: the list's button and a name create an empty panel, which opens and heads the list. */
    @Test
    public void createPanel() throws Exception {
        panels();
        main.findViewById(R.id.fab1).performClick();
        type(AppHost.dialog(), "Mine");
        // Confirming the name opens the new panel.
        PanelActivity p = (PanelActivity) AppHost.next();
        assertEquals("Mine", p.getTitle().toString());
        assertEquals(View.VISIBLE, p.findViewById(R.id.empty_layout).getVisibility());
        assertEquals(0, states("Mine").length);
        // The newest panel heads the list.
        assertEquals("Mine", names().get(0));
    }

    /** J10: each panel, the six default ones included, opens with its controllers where they were saved; the last added heads the list, at every start. */
    @Test
    public void openPanel() throws Exception {
        panels();
        // The six stock panels in this order, newest first, and again after a relaunch.
        List<String> defaults = List.of("Curve Fever", "Presentation with laser", "Presentation", "Music", "Browser", "Mouse");
        assertEquals(defaults, names());
        panels();
        assertEquals(defaults, names());
        for (String name : names()) {
            PanelActivity p = open(name);
            RelativeLayout layout = p.findViewById(R.id.button_layout);
            ControllerState[] states = states(name);
            assertEquals(name, states.length, layout.getChildCount());
            for (ControllerState s : states) {
                View v = layout.findViewById(s.getDbId());
                // Each view, found by its row's database id, must sit at the stored left and top.
                assertEquals(s.getX(), v.getLeft());
                assertEquals(s.getY(), v.getTop());
            }
        }
    }

    /** J11 from the list: edit mode's "change name" renames the selected panel in the list and the database. */
    @Test
    public void renameFromList() throws Exception {
        panels();
        // The layout id must survive the rename, so the row is renamed, not recreated.
        int id = db().getLayoutId("Mouse");
        row("Mouse").performLongClick();
        assertTrue(AppHost.menu(main, R.id.change_name));
        type(AppHost.dialog(), "Desk mouse");
        AppHost.later(300);
        assertTrue(names().contains("Desk mouse"));
        assertEquals(id, db().getLayoutId("Desk mouse"));
    }

    /** J11 from the panel's settings: the panel shows its controllers once each, and the list the new name. */
    @Test
    public void renameFromPanelSettings() throws Exception {
        panels();
        PanelActivity p = open("Mouse");
        // Controller count before renaming, to show the panel does not draw its controllers twice
        // after the settings result.
        int n = states("Mouse").length;
        assertTrue(AppHost.menu(p, R.id.action_settings_panel_settings));
        PanelSettingActivity s = (PanelSettingActivity) AppHost.next();
        pref(s, "panel_name");
        type(AppHost.dialog(), "Desk mouse");
        // Backs out of settings so the rename result reaches the panel.
        back(s, p);
        assertEquals("Desk mouse", p.getTitle().toString());
        assertEquals(n, ((RelativeLayout) p.findViewById(R.id.button_layout)).getChildCount());
        // Settings is opened and left unchanged once more, then the panel is left so the list
        // shows the new name.
        assertTrue(AppHost.menu(p, R.id.action_settings_panel_settings));
        s = (PanelSettingActivity) AppHost.next();
        back(s, p);
        back(p, main);
        AppHost.later(300);
        assertTrue(names().contains("Desk mouse"));
    }

    /** J12: selected panels leave the list, come back on undo, and leave the database when the undo bar goes. */
    @Test
    public void deleteSelected() throws Exception {
        panels();
        int mouse = db().getLayoutId("Mouse");
        row("Mouse").performLongClick();
        // With selection under way, a plain click adds Music to it.
        row("Music").performClick();
        assertTrue(AppHost.menu(main, R.id.delete));
        assertFalse(names().contains("Mouse") || names().contains("Music"));
        undo();
        assertTrue(names().contains("Mouse") && names().contains("Music"));
        // After undo both stay selected: the title counts two and delete acts on them again.
        assertEquals("2", main.getTitle().toString());
        assertTrue(AppHost.menu(main, R.id.delete));
        // Waiting 4 s lets the undo bar go, which commits the deletion: four panels remain and
        // Mouse's controller rows are gone.
        AppHost.later(4000);
        assertEquals(4, db().getAllLayoutNames().size());
        assertFalse(db().getAllLayoutNames().contains("Mouse") || db().getAllLayoutNames().contains("Music"));
        assertEquals(0, db().loadAllContollerStates(mouse).length);
    }

    /**
     * J12 by swipe: swipes stack on one undo bar; undo brings back the latest, the earlier one is deleted when the bar
     * goes, also when a menu delete's undo bar takes the place of its own.
     */
    @Test
    public void deleteBySwipe() throws Exception {
        panels();
        // Two swipes share one undo bar; undo restores only Browser, and the bar then names Music.
        swipe("Music");
        swipe("Browser");
        assertFalse(names().contains("Music") || names().contains("Browser"));
        undo();
        assertTrue(names().contains("Browser"));
        assertEquals("Music " + main.getString(R.string.deleted), str(main.findViewById(R.id.snackbar_text)));
        // Once the bar is gone, Music is out of the database (getLayoutId gives -1), leaving five.
        AppHost.later(4000);
        assertEquals(-1, db().getLayoutId("Music"));
        assertEquals(5, db().getAllLayoutNames().size());
        // Mouse is swiped, then Browser deleted from the menu; the menu's bar replaces the
        // swipe's, and after 4 s both are deleted, leaving the three oldest stock panels in order.
        swipe("Mouse");
        row("Browser").performLongClick();
        assertTrue(AppHost.menu(main, R.id.delete));
        AppHost.later(4000);
        assertEquals(Arrays.asList("Curve Fever", "Presentation with laser", "Presentation"), db().getAllLayoutNames());
    }

    /** J12 from Settings: after the confirmation, all panels are gone. */
    @Test
    public void deleteAllFromSettings() throws Exception {
        panels();
        nav(R.id.nav_settings);
        // Settings is a preference screen inside main, so pref() taps it there.
        pref(main, "delete_panels");
        assertEquals(main.getString(R.string.delete_confirm), str(AppHost.dialog().findViewById(R.id.alertText)));
        AppHost.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(db().getAllLayoutNames().isEmpty());
        nav(R.id.nav_my_panels);
        assertEquals(0, list().getAdapter().getItemCount());
    }

    /** J13: a panel dragged by its handle keeps its new place after the app is started again. */
    @Test
    public void reorderByDrag() throws Exception {
        RecyclerView list = panels();
        List<String> before = names();
        View r = row(before.get(0)), handle = r.findViewById(R.id.handle);
        // The middle of the first row's handle, in list coordinates.
        float x = handle.getLeft() + handle.getWidth() / 2f, y = r.getTop() + handle.getTop() + handle.getHeight() / 2f;
        // Dragging 2.5 row heights down moves the first panel to index 2: [A, B, C, D] becomes [B,
        // C, A, D].
        touch(list, x, y, x, y + r.getHeight() * 2.5f);
        List<String> after = new ArrayList<>(before);
        after.add(2, after.remove(0));
        assertEquals(after, names());
        // The new order must reach the database within 3 s and survive a relaunch.
        assertTrue(AppHost.waitFor(() -> db().getAllLayoutNames().equals(after), 3000));
        panels();
        assertEquals(after, names());
    }

    /** J14+J16: a shared panel lands in the shared-panel store, the share sheet gets its link, and opening the link on a bigger screen imports it rescaled. */
    @Test
    public void shareAndImportByLink() throws Exception {
        panels();
        row("Mouse").performLongClick();
        assertTrue(AppHost.menu(main, R.id.share_panel));
        // The shared entry's data field holds the panel as JSON; its width and height fields hold
        // the sender's size as strings.
        assertEquals(LINK, sheet());
        Map<?, ?> shared = (Map<?, ?>) stored("layouts/a1b2c3d4e5f60718");
        assertEquals("Mouse", new Gson().fromJson((String) shared.get("data"), Helper.Shareable.Panel.class).name);
        int w = Integer.parseInt((String) shared.get("width")), h = Integer.parseInt((String) shared.get("height"));
        ControllerState[] sent = states("Mouse");

        // A larger screen makes the receiver's size differ from the sender's, so positions must be
        // rescaled.
        RuntimeEnvironment.setQualifiers("w411dp-h820dp-xxhdpi");
        main = (MainActivity) deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        PanelActivity p = (PanelActivity) AppHost.next();
        // An existing name gets 1 appended; the imported panel opens at once and the list grows to
        // seven.
        assertEquals("Mouse1", p.getTitle().toString());
        assertEquals(7, list().getAdapter().getItemCount());
        ControllerState[] got = states("Mouse1");
        assertEquals(sent.length, got.length);
        // Scale is receiver size over sender size per axis; a sender width of 1000 and receiver
        // width of 1440 map x 100 to 144.
        double fx = Helper.getMainWidth() / (double) w, fy = Helper.getMainHeight() / (double) h;
        // A factor of 1 would leave the rescaling unchecked.
        assertNotEquals(1.0, fx, 0.01);
        for (int i = 0; i < got.length; i++) {
            assertEquals(Math.round(sent[i].getX() * fx), got[i].getX());
            assertEquals(Math.round(sent[i].getY() * fy), got[i].getY());
        }
        p.finish();
        Application app = RuntimeEnvironment.getApplication();
        // A second view intent reaches the same running main screen and imports again as Mouse2.
        app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK), app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertSame(main, AppHost.next());
        assertEquals("Mouse2", AppHost.next().getTitle().toString());
    }

    /** J15: the NDEF message that the device beams holds the sender's size and the selected panels. */
    @Test
    public void shareByNfc() throws Exception {
        nfc();
        // With NFC enabled, sharing goes straight to beaming, announced by a toast.
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        panels();
        row("Mouse").performLongClick();
        row("Music").performClick();
        assertTrue(AppHost.menu(main, R.id.share_panel));
        assertEquals(main.getString(R.string.nfc_share), ShadowToast.getTextOfLatestToast());
        // Builds the message that would be beamed: record 0 holds the main layout's width, record
        // 1 its height, and each later record one panel as JSON.
        NdefRecord[] r = shadowOf(NfcAdapter.getDefaultAdapter(main)).getNdefPushMessageCallback().createNdefMessage(null).getRecords();
        View size = main.findViewById(R.id.main_layout);
        assertEquals(size.getWidth() + "," + size.getHeight(), new String(r[0].getPayload()) + "," + new String(r[1].getPayload()));
        assertEquals(4, r.length);
        Set<String> beamed = new HashSet<>();
        for (int i = 2; i < 4; i++) {
            Helper.Shareable.Panel panel = new Gson().fromJson(new String(r[i].getPayload()), Helper.Shareable.Panel.class);
            assertEquals(states(panel.name).length, panel.controllers.size());
            beamed.add(panel.name);
        }
        assertEquals(new HashSet<>(Arrays.asList("Mouse", "Music")), beamed);
        // Reporting the push as complete must show its toast once the looper idles.
        shadowOf(NfcAdapter.getDefaultAdapter(main)).getOnNdefPushCompleteCallback().onNdefPushComplete(null);
        AppHost.idle();
        assertEquals("finished pushing", ShadowToast.getTextOfLatestToast());
    }

    /** J17: panels received by NFC are added, rescaled, and shown in the list. */
    @Test
    public void importByNfc() throws Exception {
        panels();
        String panel = new Gson().toJson(new Helper.Shareable.Panel("Music"));
        // The sender is twice as large each way, so each imported x must be half the original,
        // rounded: 301 becomes 151.
        int w = Helper.getMainWidth() * 2, h = Helper.getMainHeight() * 2;
        main = (MainActivity) deliver(beam(record("" + w), record("" + h), record(panel)));
        list();
        assertTrue(names().contains("Music1"));
        ControllerState[] sent = states("Music"), got = states("Music1");
        assertEquals(sent.length, got.length);
        for (int i = 0; i < got.length; i++)
            assertEquals(Math.round(sent[i].getX() * 0.5), got[i].getX());
    }

    /** The name popup refuses an existing name, at creation and renaming, and the unchanged name, each with its message. */
    @Test
    public void nameChecks() throws Exception {
        panels();
        main.findViewById(R.id.fab1).performClick();
        AlertDialog d = AppHost.dialog();
        // A new panel named after an existing one keeps the dialog open with already_exist.
        type(d, "Music");
        assertRefused(d, R.string.already_exist);
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        row("Mouse").performLongClick();
        assertTrue(AppHost.menu(main, R.id.change_name));
        d = AppHost.dialog();
        // The current name gives current_name, another existing name already_exist; nothing is
        // added or renamed.
        type(d, "Mouse");
        assertRefused(d, R.string.current_name);
        type(d, "Music");
        assertRefused(d, R.string.already_exist);
        assertEquals(6, db().getAllLayoutNames().size());
        assertNotEquals(-1, db().getLayoutId("Mouse"));
    }

    private void assertRefused(AlertDialog d, int message) {
        assertTrue(d.isShowing());
        TextView alert = d.findViewById(R.id.panelAlertText);
        assertEquals(View.VISIBLE, alert.getVisibility());
        assertEquals(main.getString(message), alert.getText().toString());
    }

    /** A malformed or unknown link gets "invalid link" and the download popup closes; a malformed NFC message gets the "invalid NFC" alert. */
    @Test
    public void importErrors() throws Exception {
        panels();
        // One link has an extra path level, the other an unknown key; each must toast invalid_link
        // with the download dialog closed.
        for (String link : new String[]{"http://www.shared-layouts.example/a/b", "https://www.shared-layouts.example/unknown1"}) {
            ShadowToast.reset();
            deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.invalid_link), ShadowToast.getTextOfLatestToast());
            assertEquals(main.getString(R.string.panel_download), str(AppHost.dialog().findViewById(R.id.text)));
            assertFalse(AppHost.dialog().isShowing());
        }
        // A width that is not a number and no panel record make the message invalid; no panel is
        // added.
        deliver(beam(record("wide"), record("800")));
        assertEquals(main.getString(R.string.invalid_nfc), str(AppHost.dialog().findViewById(R.id.alertText)));
        assertEquals(6, db().getAllLayoutNames().size());
    }

    /** With NFC: when off, a bar leads to its settings; for one panel the user may pick the link; leaving edit mode stops the beam. */
    @Test
    public void shareChoices() throws Exception {
        nfc();
        panels();
        row("Mouse").performLongClick();
        row("Music").performClick();
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(main);
        assertTrue(AppHost.menu(main, R.id.share_panel));
        // NFC is present but off: a snackbar's action opens the wireless settings.
        assertEquals(main.getString(R.string.nfc_disabled), str(main.findViewById(R.id.snackbar_text)));
        main.findViewById(R.id.snackbar_action).performClick();
        assertEquals(android.provider.Settings.ACTION_WIRELESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        shadowOf(nfc).setEnabled(true);
        // Clicking Music again deselects it, so with Mouse alone the share dialog offers the link
        // choice.
        row("Music").performClick();
        assertTrue(AppHost.menu(main, R.id.share_panel));
        AlertDialog d = AppHost.dialog();
        d.findViewById(R.id.link).performClick();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(LINK, sheet());
        // With two panels selected again, sharing sets an NDEF push callback; leaving edit mode
        // with back removes it.
        row("Music").performClick();
        assertTrue(AppHost.menu(main, R.id.share_panel));
        assertNotNull(shadowOf(nfc).getNdefPushMessageCallback());
        main.onBackPressed();
        assertNull(shadowOf(nfc).getNdefPushMessageCallback());
    }
}
