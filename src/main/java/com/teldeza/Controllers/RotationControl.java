/*
 * Turns device tilt into remote key input through a toggle-style button. When switched on, it
 * listens to the accelerometer and sends key-downs with a frequency through Network. The view
 * setters write both the view and the State object, so State is the record that serializeState
 * saves and the loaded constructor restores. One touch listener handles all touches. Outside edit
 * mode a release toggles the sensor; in edit mode the parent is told of the selection and the view
 * is dragged within its layout. onSensorChanged and stopSensorListening share last_keycode and
 * last_frequency, so a held key is released before another is pressed.
 */
package com.teldeza.Controllers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.teldeza.Helper;
import com.teldeza.TeldeZaApp;
import com.teldeza.Networking.Network;
import com.teldeza.R;

import java.util.ArrayList;

public class RotationControl extends android.widget.ToggleButton implements Controller, SensorEventListener, ShapeChangeable {
    /**
     * Created in the default constructor before any size or position setter runs, because
     * setWidth, setHeight and setPositionX/Y write into it and updateState reads size and margins
     * back from it.
     */
    private RelativeLayout.LayoutParams params;
    private ControllerParent parent;
    private RelativeLayout layout;
    private boolean is_checked_real = false; // true while the sensor is active
    /**
     * Replaced wholesale by the loaded constructor; the touch listener reads this field at touch
     * time, so it sees the replacement.
     */
    private State state = new State();
    /**
     * Both the sensor and its manager stay null until the first release that toggles the control,
     * when doPress fetches the accelerometer.
     */
    private Sensor sensor;
    private SensorManager sensorManager;


    public RotationControl(Context context) {
        super(context);
        // Goes through the overridden setBackgroundColor, which builds the selector from state
        // alone and so works before params exists.
        this.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rotation_control));
        setShape(2);
        // The layout params must exist before the setters below, which write into them.
        params = new RelativeLayout.LayoutParams(300, 300);



        params.leftMargin = state.x;
        params.topMargin = state.y;



        setWidth(300);
        setHeight(300);
        setPositionX(0);
        setPositionY(0);
        setText("on/off");
        setTextColor(0xFFFFFFFF);
        setTextSize(20);
        // Default key codes for left and right tilt, replaced by setControls_left/right or by a
        // loaded State.
        state.control_left = 37;
        state.control_right = 39;
        setTouchListener();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) setTransitionName(Integer.toString(state.db_id));


    }

    public RotationControl(Context context, RelativeLayout layout, ControllerParent parent, State toLoad) {
        // Chains through the layout constructor to the default one, so the defaults are applied
        // first and then discarded when state is replaced below.
        this(context, layout);
        this.parent = parent;
        // From here on every value comes from the loaded state; the calls below push it into the
        // view and params and write each value back into the same state.
        state = toLoad;
        super.setBackground(Helper.makeSelector(getContext(), state.back_color, state.shape));

        setText(state.text);
        setTextColor(0xFFFFFFFF);
        // Both toggle texts equal the label, so switching the checked state leaves the shown text
        // unchanged.
        setTextOff(state.text);
        setTextOn(state.text);
        setTextSize(state.text_size);
        this.setId(state.db_id);
        setPositionX(state.x);
        setPositionY(state.y);
        setHeight(state.height);
        setWidth(state.width);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) setTransitionName(Integer.toString(state.db_id));
    }

    public RotationControl(Context context, RelativeLayout layout) {
        this(context);
        this.layout = layout;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) setTransitionName(Integer.toString(state.db_id));
    }

    @Override
    public void setShape(int shape) {
        state.shape = shape;
        super.setBackground(Helper.makeSelector(getContext(), state.back_color, shape));
    }

    @Override
    public void setBackgroundColor(int color) {
        state.back_color = color;
        super.setBackground(Helper.makeSelector(getContext(), color, state.shape));
    }

    private void setText(String text) {
        super.setText(text);
        // All-caps is turned off on each call, so labels show as typed.
        super.setAllCaps(false);
        state.text = text;
    }

    @Override
    public void setTextSize(float size) {
        // Only the truncated int is stored, so 20.7 is kept as 20, while the view receives the
        // full float.
        state.text_size = (int) size;
        super.setTextSize(size);
    }


    @Override
    public void setLayout(RelativeLayout layout) {
        this.layout = layout;
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        state.db_id = id;
    }

    @Override
    public void setWidth(int width) {
        // The same params object is updated and set again, which makes the view lay out at the new
        // size.
        state.width = width;
        params.width = state.width;
        super.setLayoutParams(params);
    }

    @Override
    public void setHeight(int height) {
        state.height = height;
        params.height = state.height;
        super.setLayoutParams(params);
    }

    @Override
    public void setControllerParent(ControllerParent parent) {
        this.parent = parent;
    }

    @Override
    public void setPositionX(int x) {
        // Only params and state change, and no setLayoutParams call follows, so the move relies on
        // a later application of params, such as the one in addToLayout.
        params.leftMargin = x;
        state.x = x;
    }

    @Override
    public void setPositionY(int y) {
        params.topMargin = y;
        state.y = y;
    }

    @Override
    public void serializeState(String app_name) {
        // updateState runs first so size, margins, text and id are copied from the view and params
        // into state before it is saved.
        updateState();
        state.serialize(app_name);
    }

    @Override
    public void updateState() {
        state.text = super.getText().toString();
        state.width = params.width;
        state.height = params.height;
        state.x = params.leftMargin;
        state.y = params.topMargin;
        state.db_id = this.getId();
    }

    @Override
    public RelativeLayout addToLayout() {
        // addView receives the field params; the local variable below shadows it and re-applies
        // width and height from state to the params the view holds after adding.
        layout.addView(this, params);

        ViewGroup.LayoutParams params = this.getLayoutParams();
        params.height = state.getHeight();
        params.width = state.getWidth();
        this.setLayoutParams(params);
        return layout;
    }

    /**
     * Overrides View.setSelected, so any selection change only swaps between the selected drawable
     * and the normal selector.
     */
    @Override
    public void setSelected(boolean select) {
        if (select) {
            super.setBackground(Helper.makeSelectDrawable(getContext(), state.back_color, state.shape));
        } else {
            super.setBackground(Helper.makeSelector(getContext(), state.back_color, state.shape));
        }
    }

    /**
     * Only the first key of the list is kept, so [40, 50] stores 40. A null or empty list stores
     * -1, which getControls_right maps back to an empty list.
     */
    public void setControls_right(ArrayList<Integer> controls) {
        if (controls != null && controls.size() > 0) {
            state.control_right = controls.get(0);
        } else {
            state.control_right = -1;
        }
    }

    /**
     * Same rule as setControls_right, applied to the left key.
     */
    public void setControls_left(ArrayList<Integer> controls) {
        if (controls != null && controls.size() > 0) {
            state.control_left = controls.get(0);
        } else {
            state.control_left = -1;
        }
    }

    @Override
    public int getShape() {
        return state.shape;
    }

    /**
     * Returns a new one-element list, or an empty list when the stored key is -1.
     */
    public ArrayList<Integer> getControls_right() {
        ArrayList<Integer> arr = new ArrayList<>();
        if (state.control_right != -1) arr.add(state.control_right);
        return arr;
    }

    public ArrayList<Integer> getControls_left() {
        ArrayList<Integer> arr = new ArrayList<>();
        if (state.control_left != -1) arr.add(state.control_left);
        return arr;
    }

    /**
     * Index 0 of the result holds the right list and index 1 the left list.
     */
    public ArrayList<ArrayList<Integer>> getAllControls() {
        ArrayList<ArrayList<Integer>> all_controls = new ArrayList<>();
        all_controls.add(getControls_right());
        all_controls.add(getControls_left());
        return all_controls;
    }

    @Override
    public State getState() {
        return this.state;
    }

    @Override
    public int getId() {
        return super.getId();
    }

    @Override
    public ControllerParent getControllerParent() {
        return this.parent;
    }


    /**
     * last_frequency starts at 0 and last_keycode at -1, meaning no key is held; both are set to
     * -1 after every release.
     */
    private float last_frequency;
    private int last_keycode = -1;

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events from any sensor other than the one registered in doPress are ignored.
        if (event.sensor != sensor) return;

        // An event that arrives after switching off unregisters the listener again and releases
        // the keys.
        if (!is_checked_real) {
            stopSensorListening();
            return;
        }

        float x = event.values[0];
        float y = event.values[1];
        // Angle in whole degrees of the accelerometer's x and y readings, from -180 to 180; for x
        // = 9.8 and y = 0 it is 0.
        double angle = Math.round(
                Math.atan2(y, x) / (Math.PI / 180));
        Helper.print("angle= " + angle);


        // Within 4 degrees either side counts as level, and the else branch releases any held key.
        if (Math.abs(angle) > 4) {
            int keycode;
            // A positive angle selects the right key and a negative one the left key.
            if (angle > 0)
                keycode = this.state.getControls_right();
            else
                keycode = this.state.getControls_left();

            // The frequency is |angle|/60 rounded to steps of 1/disc_factor = 0.2. At 20 degrees,
            // 20/60 = 0.333, times 5 is 1.67, which rounds to 2, giving 0.4. At 5 degrees, 0.083
            // times 5 rounds to 0, giving frequency 0.
            final float disc_factor = 5;
            float disc_freq = (float) Math.abs(angle) / 60;
            float frequency = Math.round(disc_factor * disc_freq) / disc_factor;
            // Nothing is sent when neither the frequency step nor the key changed, so a steady
            // tilt sends a single key-down. Nothing is sent either when the frequency rounds to 0,
            // as at 5 degrees.
            if (!(frequency == last_frequency && last_keycode == keycode) && !(frequency == 0)) {

                // Switching sides releases the previously held key before the new key-down.
                if (last_keycode != keycode && last_keycode != -1) {
                    Network.keyup(last_keycode);
                }

                Network.frequencyKeyDown(keycode, frequency);
                last_frequency = frequency;
                last_keycode = keycode;
            }

        } else {
            // Resetting to -1 makes the next tilt past the threshold send a fresh key-down, even
            // at the same frequency.
            if (last_keycode != -1) {
                Network.keyup(last_keycode);
                last_keycode = -1;
                last_frequency = -1;
            }
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Copes with a sensorManager that was never created, restores the white inactive text color
     * and sends key-ups for both mapped keys whether or not they are held.
     */
    public void stopSensorListening() {
        if (sensorManager != null)
            sensorManager.unregisterListener(this);
        setTextColor(0xFFFFFFFF);
        Network.keyup(state.control_left);
        Network.keyup(state.control_right);
        last_keycode = -1;
        last_frequency = -1;
        is_checked_real = false;
    }


    private void setTouchListener() {
        this.setOnTouchListener(new OnTouchListener() {
            float xFix;
            float yFix;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                RotationControl cur_cont = (RotationControl) v;
                ControllerParent parent = cur_cont.parent;

                // Both keys must be non-null for a press, and all_controls carries them to
                // Network.isSupported.
                boolean buttons_defined =
                        (state.control_left != null)
                                && (state.control_right !=null);
                ArrayList<Integer> all_controls = new ArrayList<Integer>();
                all_controls.add(state.control_left);
                all_controls.add(state.control_right);

                // Without a parent, the press is dropped silently when any check fails.
                if (parent == null) {
                    if (buttons_defined && Network.isControlPermitted() && Network.isSupported(all_controls))
                        doPress(event, cur_cont);
                } else {
                    // Outside edit mode the checks run in order and only the first failure raises
                    // an alert, once per gesture on ACTION_DOWN.
                    if (!parent.getEditMode()) {
                        if (!buttons_defined) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN)
                                parent.showAlert(R.string.action_not_defined, ControllerParent.Action.NONE);
                        } else if (!Network.isControlPermitted()) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN)
                                parent.showAlert(R.string.not_connected, ControllerParent.Action.CONNECTION);
                        } else if (!Network.isSupported(all_controls)) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN)
                                parent.showAlert(R.string.not_supported, ControllerParent.Action.NONE);
                        } else {
                            doPress(event, cur_cont);
                        }
                    } else {
                        // In edit mode a touch selects and drags the control instead of toggling
                        // it.
                        parent.choseController(cur_cont.getId());
                        doMove(event, v, cur_cont);
                    }
                }
                // Returning true consumes every touch, so the ToggleButton never toggles by
                // itself, and doPress sets the checked state explicitly.
                return true;
            }

            private void doMove(MotionEvent event, View v, RotationControl cur_cont) {
                RelativeLayout.LayoutParams param;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    param = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    // The finger's offset from the view's top-left corner is stored, so the view
                    // does not jump to the finger on ACTION_MOVE.
                    xFix = event.getRawX() - param.leftMargin - cur_cont.layout.getLeft();
                    yFix = event.getRawY() - param.topMargin - cur_cont.layout.getTop();
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    param = (RelativeLayout.LayoutParams) v.getLayoutParams();

                    int left = Math.round(event.getRawX() - xFix) - cur_cont.layout.getLeft();
                    int top = Math.round(event.getRawY() - yFix) - cur_cont.layout.getTop();

                    // Each flag tells whether that edge of the view stays inside the layout; an
                    // edge outside clamps the margin to 0 or to the far side. For a 1080-wide
                    // layout at left 0 and a 300-wide view, the far clamp gives a margin of 780.
                    // When both x edges are out, the far clamp runs last and wins.
                    boolean in_x_start = Math.round(event.getRawX() - xFix) > cur_cont.layout.getLeft();
                    boolean in_x_end = Math.round(
                            event.getRawX() + (v.getWidth() - xFix))
                            < cur_cont.layout.getRight();
                    boolean in_y_start = Math.round(event.getRawY() - yFix) > cur_cont.layout.getTop();
                    boolean in_y_end = Math.round(event.getRawY() + (v.getHeight() - yFix)) <
                            cur_cont.layout.getBottom();
                    if (in_x_start && in_x_end)
                        param.leftMargin = left;
                    if (!in_x_start)
                        param.leftMargin = 0;
                    if (!in_x_end)
                        param.leftMargin = Math.round(cur_cont.layout.getRight() - cur_cont.layout.getLeft() - v.getWidth());
                    if (in_y_start && in_y_end)
                        param.topMargin = top;
                    if (!in_y_start)
                        param.topMargin = 0;
                    if (!in_y_end)
                        param.topMargin = Math.round(cur_cont.layout.getBottom() - cur_cont.layout.getTop() - v.getHeight());

                    v.setLayoutParams(param);

                }
            }

            private void doPress(MotionEvent event, RotationControl cur_cont) {
                // ACTION_DOWN and ACTION_MOVE do nothing. Each ACTION_UP flips the state once, and
                // ACTION_CANCEL leaves it unchanged.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    return;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setText(state.text);
                    cur_cont.is_checked_real = !cur_cont.is_checked_real;
                    cur_cont.setChecked(cur_cont.is_checked_real);
                    // The manager and accelerometer are fetched through the application context on
                    // the first toggle and reused afterwards.
                    if (sensorManager == null || sensor == null) {
                        sensorManager = (SensorManager) TeldeZaApp.getAppContext().getSystemService(Context.SENSOR_SERVICE);
                        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    }
                    // Green text marks the active state, and stopSensorListening sets it back to
                    // white.
                    if (cur_cont.is_checked_real) {
                        setTextColor(0xFF00FF00);
                        sensorManager.registerListener(cur_cont, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                    } else
                        stopSensorListening();
                }
            }
        });
    }


    /**
     * Persisted state of the tilt control; control_left and control_right each hold one key code,
     * or -1 when cleared.
     */
    public static class State extends ControllerState {
        private Integer control_left, control_right;
        private int shape;

        public State() {
            super("gyroscope");
        }

        public Integer getControls_left() {
            return control_left;
        }

        public Integer getControls_right() {
            return control_right;
        }
    }

}
