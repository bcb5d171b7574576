/*
 * A programmable on-screen button that sends its mapped key codes through Network, or in edit mode
 * is selected and dragged inside its RelativeLayout. All appearance, size, position and key
 * settings live in a State. The setters write that State, updateState refreshes it from the view,
 * and serializeState saves it. One touch listener decides per event between alerting the parent,
 * sending keys and moving the view. A Handler on the main looper times the long press, and a flag
 * shared by the delayed runnable and doPress decides whether release sends a key-up or a full
 * keypress.
 */
package com.teldeza.Controllers;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.teldeza.Helper;
import com.teldeza.Networking.Network;
import com.teldeza.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implements a simple programable two stage button.
 * <p/>
 * The button permits setting color, key mappings, textsize and shape.
 * Button can have 2 stages: long-pressed and short-pressed.
 * Main action is bind to short-press event.
 * Pressing with duration longer than long_press_delay triggers a long-press event.
 */
public class SimpleButton extends Button implements Controller, ShapeChangeable {

    /**
     * Created by the first setWidth or setHeight in the default constructor, or directly from
     * state in the loaded constructor; setPositionX/Y need it to exist.
     */
    RelativeLayout.LayoutParams params;
    ControllerParent parent;
    RelativeLayout layout;
    /**
     * Holds every persisted setting, and the touch listener reads it at touch time.
     */
    private State state;

    /**
     * Replaces the type name that the State constructor sets to simple_button.
     */
    protected void setStateType(String type) {
        this.state.TYPE = type;
    }

    /**
     * New button with defaults
     *
     * @param context application context
     */
    public SimpleButton(final Context context) {
        super(context);
        // state must exist before any setter below, since each of them writes into it.
        state = new State();
        setBackgroundColor(ContextCompat.getColor(context, R.color.simple_button));
        setShape(2);
        setLongPressDelay(200); // default time for long press
        setText(getResources().getString(R.string.text_clear));
        setTextColor(0xFFFFFFFF);
        setTextSize(16);
        // Size is set before the position setters, which dereference params.
        setHeight(300);
        setWidth(300);
        setPositionX(0);
        setPositionY(0);
        setTouchListener();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) setTransitionName(Integer.toString(state.db_id));
    }

    /**
     * @param context     application context
     * @param layout      RelativeLayout of the parent
     * @param parent      parent of the controller
     * @param toLoad      state to load
     */
    public SimpleButton(final Context context, RelativeLayout layout, ControllerParent parent,
                        State toLoad) {
        super(context);
        // The loaded state is used as is, and the setters below write its own values back into it.
        state = toLoad;
        setText(state.text);
        setTextSize(state.text_size);
        setTextColor(0xFFFFFFFF);
        setId(state.db_id);
        // The background is built straight from state; going through setBackgroundColor and
        // setShape would only write the same values again.
        super.setBackground(Helper.makeSelector(getContext(), state.back_color, state.shape));
        this.parent = parent;
        this.layout = layout;
        // params is built from state but not set on the view here; addToLayout applies it.
        params = new RelativeLayout.LayoutParams(state.width, state.height);
        params.leftMargin = state.x;
        params.topMargin = state.y;
        setTouchListener();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) setTransitionName(Integer.toString(state.db_id));


    }

    @Override
    public void setShape(int shape) {
        state.shape = shape;
        super.setBackground(Helper.makeSelector(getContext(), state.back_color, state.shape));
    }

    @Override
    public void setBackgroundColor(int color) {
        state.back_color = color;
        super.setBackground(Helper.makeSelector(getContext(), color, state.shape));
    }

    /**
     * Set how long to wait for long press.
     *
     * @param delay delay to set
     */
    public void setLongPressDelay(int delay) {
        state.long_press_delay = delay;
    }

    /**
     * Sets text and adjusts to AllCaps = false
     *
     * @param text text to set
     */
    public void setText(String text) {
        super.setText(text);
        super.setAllCaps(false);
        state.text = text;
    }

    @Override
    public void setTextSize(float size) {
        // The size is truncated before it reaches the view, so 16.8 is shown and stored as 16.
        state.text_size = (int) size;
        super.setTextSize(state.text_size);
    }


    @Override
    public void setLayout(RelativeLayout realtive) {
        layout = realtive;
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        state.db_id = id;
    }

    @Override
    public void setWidth(int width) {
        state.width = width;
        // The params keep their margins; the default constructor's first call creates them.
        if (params == null)
            params = new RelativeLayout.LayoutParams(state.width, state.height);
        params.width = state.width;
        this.setLayoutParams(params);
    }

    @Override
    public void setHeight(int height) {
        state.height = height;
        if (params == null)
            params = new RelativeLayout.LayoutParams(state.width, state.height);
        params.height = state.height;
        this.setLayoutParams(params);
    }

    @Override
    public void setControllerParent(ControllerParent parent) {
        this.parent = parent;
    }

    @Override
    public void setPositionX(int x) {
        params.leftMargin = x;
        state.x = x;
        this.setLayoutParams(params);
    }

    @Override
    public void setPositionY(int y) {
        params.topMargin = y;
        state.y = y;
        this.setLayoutParams(params);
    }

    @Override
    public int getShape() {
        return state.shape;
    }

    /**
     * Returns the state's own list, not a copy, so changes made by the caller alter the mapping.
     */
    public ArrayList<Integer> getControls_dup() {
        return state.getControls_dup();
    }

    @Override
    public State getState() {
        return this.state;
    }

    @Override
    public ControllerParent getControllerParent() {
        return this.parent;
    }

    @Override
    public void setSelected(boolean select) {
        if (select) {
            super.setBackground(Helper.makeSelectDrawable(getContext(), state.back_color, state.shape));
        } else {
            super.setBackground(Helper.makeSelector(getContext(), state.back_color, state.shape));
        }
    }

    @Override
    public void serializeState(String app_name) {
        updateState();
        state.serialize(app_name);
    }

    /**
     * Adds the controller to its layout and sets the layout params from the state.
     *
     * @return layout with controller attached
     */
    @Override
    public RelativeLayout addToLayout() {
        // addView receives the field params; the local params below shadows it and re-applies
        // width and height from state.
        layout.addView(this, params);

        ViewGroup.LayoutParams params = this.getLayoutParams();
        params.height = state.getHeight();
        params.width = state.getWidth();
        this.setLayoutParams(params);
        return layout;
    }


    /**
     * Updates current state based onto the controller.
     */
    @Override
    public void updateState() {
        state.text = this.getText().toString();
        state.width = params.width;
        state.height = params.height;
        state.x = params.leftMargin;
        state.y = params.topMargin;
        state.db_id = this.getId();
    }


    /**
     * Sets the key mapping.
     *
     * @param controls list of keycodes to set.
     */
    public void setControls(ArrayList<Integer> controls) {
        // The mapping is copied, so later changes to the caller's list leave the button
        // unaffected; a null list makes the copy constructor throw.
        state.controls_dup = new ArrayList<Integer>(controls);
    }


    private void setTouchListener() {
        this.setOnTouchListener(new OnTouchListener() {
            // The main thread's handler, since the default panels build their controllers on
            // another thread.
            Handler handler = new Handler(Looper.getMainLooper());
            float xFix;
            float yFix;
            boolean preformedLong;

            // Posted on ACTION_DOWN and run after long_press_delay, unless a release removes it
            // first.
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    myRun();
                }
            };

            // Only the first key is used because doPress posts the runnable only for single-key
            // mappings; preformedLong tells the release to send just a key-up.
            public void myRun() {
                Network.keydown(state.controls_dup.get(0));
                preformedLong = true;
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                SimpleButton cur_cont = (SimpleButton) v;
                ControllerParent parent = cur_cont.parent;

                // A null or empty mapping counts as undefined and leads to the action_not_defined
                // alert when a parent exists.
                boolean buttons_defined = !(state.controls_dup == null || state.controls_dup.size() == 0);
                // Without a parent, a failed check drops the touch silently.
                if (parent == null) {
                    if (buttons_defined && Network.isControlPermitted() && Network.isSupported(getControls_dup()))
                        doPress(event);
                } else {

                    // The checks run in order and only the first failure alerts, once per gesture
                    // on ACTION_DOWN.
                    if (!parent.getEditMode()) {
                        if (!buttons_defined) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN)
                                parent.showAlert(R.string.action_not_defined, ControllerParent.Action.NONE);
                        } else if (!Network.isControlPermitted()) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN)
                                parent.showAlert(R.string.not_connected, ControllerParent.Action.CONNECTION);
                        } else if (!Network.isSupported(getControls_dup())) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN)
                                parent.showAlert(R.string.not_supported, ControllerParent.Action.NONE);
                        } else {
                            doPress(event);
                        }


                    } else {
                        // In edit mode the touch selects this controller and drags it instead of
                        // sending keys.
                        parent.choseController(cur_cont.getId());
                        doMove(event, v, cur_cont);
                    }
                }
                // Returning false lets the Button's own touch handling run after this listener.
                return false;
            }

            private void doMove(MotionEvent event, View v, SimpleButton cur_cont) {
                RelativeLayout.LayoutParams param;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    param = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    // The finger's offset inside the view is kept so the view does not jump under
                    // the finger on ACTION_MOVE.
                    xFix = event.getRawX() - param.leftMargin - cur_cont.layout.getLeft();
                    yFix = event.getRawY() - param.topMargin - cur_cont.layout.getTop();
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    param = (RelativeLayout.LayoutParams) v.getLayoutParams();

                    int left = Math.round(event.getRawX() - xFix) - cur_cont.layout.getLeft();
                    int top = Math.round(event.getRawY() - yFix) - cur_cont.layout.getTop();

                    // Each edge is tested against the layout, and an edge outside clamps its
                    // margin to 0 or to layout size minus view size. For example, a 1920-high
                    // layout and a 300-high view give a top margin of 1620. The far-side clamp is
                    // applied last and wins over the near one.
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

            // A short press sends one keypress, or a combination when several keys are mapped. A
            // press held past long_press_delay sends a key-down now and a key-up on release; a
            // cancelled gesture sends only that key-up.
            private void doPress(MotionEvent event) {
                // preformedLong is cleared for the new gesture. Multi-key mappings never post the
                // runnable, so they have no long press.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    preformedLong = false;
                    if (state.controls_dup.size() == 1)
                        handler.postDelayed(myRunnable, state.long_press_delay);
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Removing the pending runnable cancels a long press that has not fired. With
                    // a 200 ms delay, a release at 150 ms sends a keypress, while a release at 300
                    // ms finds the key-down sent at 200 ms and sends only the key-up.
                    handler.removeCallbacks(myRunnable);
                    if (preformedLong) //for single key only
                    {
                        Network.keyup(state.controls_dup.get(0));
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Arrays.copyOf turns the Object array from toArray into the Integer[]
                        // passed to Network.
                        Integer[] processed = Arrays.copyOf(state.controls_dup.toArray(), state.controls_dup.size(), Integer[].class);

                        if (processed.length > 1) {
                            Network.keyCombination(processed);
                        } else if (processed.length == 1) {
                            Network.keypress(processed[0]);
                        }
                    }
                    // Reset so a stale flag cannot turn the next short press into a lone key-up.
                    preformedLong = false;
                }
            }
        });
    }


    /**
     * Persisted settings of the button; controls_dup stays null on a default-built button until
     * setControls is called.
     */
    public static class State extends ControllerState {
        private ArrayList<Integer> controls_dup;
        private int long_press_delay, shape;

        public State() {
            super("simple_button");
        }

        @Override
        public String toString() {
            return super.toString();
        }

        public ArrayList<Integer> getControls_dup() {
            return controls_dup;
        }

        public int getLongPressDelay() {
            return long_press_delay;
        }
    }

}
