package com.teldeza;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.teldeza.Controllers.Controller;
import com.teldeza.Controllers.ControllerState;
import com.teldeza.Controllers.JoystickKeys;
import com.teldeza.Controllers.JoystickMouse;
import com.teldeza.Controllers.RotationControl;
import com.teldeza.Controllers.SimpleButton;
import com.teldeza.Controllers.ToggleButton;
import com.teldeza.Controllers.Touchpad;
import com.teldeza.Networking.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.*;

/** The rules that Helper holds for the jobs: encoding, the comma lists of server info, key labels, the shared panel form, type strings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelperRulesTest {
    private final Gson gson = new Gson();
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = AppHost.freshDevice();
    }

    /** Protocol text survives the base64 round trip (non-ASCII too, and a NUL-padded UDP buffer); a cut-off read is an IllegalArgumentException. */
    @Test
    public void encodingRoundTrip() {
        String text = "@1|Grüße – 日本 😀||";
        String b64 = Helper.stringToUnicodeB64(text);
        assertFalse(b64.contains("|") || b64.contains("\n"));
        assertEquals(text, Helper.base64UnicodeToString(b64));
        byte[] buf = new byte[1024];
        System.arraycopy(b64.getBytes(), 0, buf, 0, b64.length());
        assertEquals(text, Helper.base64UnicodeToString(Helper.bytesToString(buf)));
        assertThrows(IllegalArgumentException.class, () -> Helper.base64UnicodeToString(b64.substring(0, 5)));
    }

    /** Server info's comma lists split on unescaped commas, also when one starts with a comma or an escaped backslash. */
    @Test
    public void subParamsSplitOnUnescapedCommas() {
        assertArrayEquals(new String[]{"2", "15", "0"}, Message.getSubParam("2,15,0,"));
        assertArrayEquals(new String[]{"", "5"}, Message.getSubParam(",5,"));
        assertArrayEquals(new String[]{"\\", "a,b"}, Message.getSubParam("\\\\,a\\,b,"));
    }

    /** Every key code has its label at index + 1 of its R.array.X_key (index 0 the heading), shown intact in the callers' HTML; unknown codes fall back to the number. */
    @Test
    public void keyCodesLineUpWithLabels() throws Exception {
        Resources res = app.getResources();
        for (Field f : Helper.Keycodes.class.getFields()) {
            int[] codes = (int[]) f.get(null);
            String[] labels = res.getStringArray(res.getIdentifier(f.getName() + "_key", "array", app.getPackageName()));
            assertEquals(f.getName(), codes.length + 1, labels.length);
            for (int i = 0; i < codes.length; i++)
                assertEquals(labels[i + 1] + " + ", Html.fromHtml(Helper.codeToString(res, codes[i]) + "<font color='#FF4081'> + </font>").toString());
        }
        assertEquals("999", Helper.codeToString(res, 999));
        assertFalse(Collections.disjoint(Collections.singletonList(Helper.Keycodes.powerMode[0]), Helper.arrayToList(Helper.Keycodes.powerMode)));
    }

    /** A stored panel shared as Gson JSON and imported again equals the original, its controllers rescaled by x_fix/y_fix. */
    @Test
    public void panelRoundTripRescales() {
        DBManager db = DBManager.getActiveInstance();
        for (String name : new ArrayList<>(db.getAllLayoutNames())) {
            ControllerState[] before = db.loadAllContollerStates(db.getLayoutId(name));
            Helper.Shareable.Panel panel = gson.fromJson(gson.toJson(new Helper.Shareable.Panel(name)), Helper.Shareable.Panel.class);
            panel.x_fix = 2;
            panel.y_fix = 0.5;
            ControllerState[] after = db.loadAllContollerStates(db.addLayout(panel, "test"));
            assertNotEquals(name, panel.name);
            assertEquals(gson.toJson(db.getLayoutSettings(name)), gson.toJson(db.getLayoutSettings(panel.name)));
            assertEquals(name, before.length, after.length);
            for (int i = 0; i < before.length; i++) {
                before[i].stretch(2, 0.5);
                before[i].setDb_id(after[i].getDbId());
                assertEquals(gson.toJson(before[i]), gson.toJson(after[i]));
            }
        }
    }

    /** Each type string maps to its state class, and a stored state builds its own controller class again (a toggle stays a ToggleButton). */
    @Test
    public void typeStringsMapToStateAndController() {
        RelativeLayout layout = new RelativeLayout(app);
        Controller[] made = {new SimpleButton(app), new ToggleButton(app), new Touchpad(app),
                new JoystickKeys(app), new JoystickMouse(app), new RotationControl(app)};
        String[] types = {"simple_button", "toggle_button", "touchpad", "joystickKeys", "joystickMouse", "gyroscope"};
        Class<?>[] states = {SimpleButton.State.class, SimpleButton.State.class, Touchpad.State.class,
                JoystickKeys.State.class, JoystickMouse.State.class, RotationControl.State.class};
        for (int i = 0; i < made.length; i++) {
            ControllerState state = made[i].getState();
            assertEquals(types[i], state.getTYPE());
            assertEquals(states[i], Helper.controllerStateTypeStringToClass(types[i]));
            ControllerState stored = (ControllerState) gson.fromJson(gson.toJson(state), Helper.controllerStateTypeStringToClass(types[i]));
            Controller built = Helper.ControllerFromState(stored, app, layout);
            assertEquals(made[i].getClass(), built.getClass());
            assertEquals(types[i], built.getState().getTYPE());
        }
        assertNull(Helper.controllerStateTypeStringToClass("joystick"));
    }
}
