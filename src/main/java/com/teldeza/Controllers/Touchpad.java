/*
 * A touchpad view that turns one-finger motion into pointer offsets or scroll steps over Network,
 * a tap into the primary key combination, a two-finger tap into the secondary one, and
 * tap-then-hold into a held key 1 while dragging. Every setter writes both the view and the nested
 * State, which is what gets persisted; updateState copies text, size, margins and id back from the
 * layout params before serialization. The touch listener keeps gesture flags in its own fields
 * across events and defers the single click by 250 ms on the main thread so a second touch can
 * cancel it. In edit mode the same listener drags the view, clamped inside its layout.
 */
package com.teldeza.Controllers;

import android.content.Context;
import android.graphics.Color;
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
 * params is the object handed to addView in addToLayout, so edits to the view's layout params
 * during a drag are what updateState later reads.
 */
public class Touchpad extends Button implements Controller, ShapeChangeable {
    private State state;
    ControllerParent parent;
    RelativeLayout.LayoutParams params;
    RelativeLayout layout;

    public Touchpad(Context context) {
        super(context);
        state = new State();
        // setBackgroundColor and setShape each rebuild the selector from both state fields, so the
        // shape 2 set next replaces whatever shape the first selector used.
        setBackgroundColor(ContextCompat.getColor(context,R.color.touch_pad));
        setShape(2);
        setText(getResources().getString(R.string.text_clear));
        setTextColor(Color.WHITE);
        setTextSize(16);
        // setHeight runs before any position setter because it creates params on its first call;
        // calling setPositionX first would find params null.
        setHeight(300);
        setWidth(300);
        setPositionX(0);
        setPositionY(0);
        setKeyType(0);
        // setPrimary copies the list, so clearing and refilling it for the secondary leaves
        // primaryKey as [1] and secondaryKey as [2].
        ArrayList<Integer> primary = new ArrayList<Integer>();
        primary.add(1);
        setPrimary(primary);
        primary.clear();
        primary.add(2);
        setSecondary(primary);
        parent = null;
        setTouchListener();
        // On API 21 and above the transition name is the state's id in text form; this constructor
        // never calls setId, so it uses whatever id the new State holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) setTransitionName(Integer.toString(state.db_id));
    }

    public Touchpad(Context context, RelativeLayout layout, ControllerParent parent, State state) {
        super(context);
        this.state = state;
        setText(state.text);
        setTextSize(state.text_size);
        setTextColor(Color.WHITE);
        setId(state.db_id);
        // Calling super.setBackground here skips the overridden setters, so the state's color and
        // shape are used as they are.
        super.setBackground(Helper.makeSelector(getContext(),state.back_color,state.shape));

        this.parent = parent;
        this.layout = layout;

        // The params are only built here; the view is placed on screen later by addToLayout.
        params = new RelativeLayout.LayoutParams(state.width, state.height);
        params.leftMargin = state.x;
        params.topMargin = state.y;
        setTouchListener();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) setTransitionName(Integer.toString(this.state.db_id));


    }

    @Override
    public void setShape(int shape) {
        state.shape = shape;
        super.setBackground(Helper.makeSelector(getContext(),state.back_color,state.shape));
    }

    @Override
    public void setBackgroundColor(int color) {
        state.back_color = color;
        super.setBackground(Helper.makeSelector(getContext(),state.back_color,state.shape));
    }

    public void setKeyType(int media_mouse){
        state.keyType = media_mouse;
    }

    public void setText(String text){
        super.setText(text);
        super.setAllCaps(false);
        state.text = text;
    }

    public void setTextSize(float text_size){
        // The size is truncated to an int before it is applied, so 14.7 is stored and shown as 14.
        state.text_size = (int)text_size;
        super.setTextSize(state.text_size);
    }

    public void setLayout(RelativeLayout layout) {
        this.layout = layout;
    }

    public void setId(int db_id) {
        super.setId(db_id);
        state.db_id = db_id;
    }

    /**
     * Width goes to the state and is applied to the view at once through its layout params.
     */
    public void setWidth(int width){
        state.width = width;
        // The params keep their margins; the default constructor's first call creates them.
        if (params == null)
            params = new RelativeLayout.LayoutParams(state.width, state.height);
        params.width = state.width;
        this.setLayoutParams(params);
    }

    public void setHeight(int height){
        state.height = height;
        if (params == null)
            params = new RelativeLayout.LayoutParams(state.width, state.height);
        params.height = state.height;
        this.setLayoutParams(params);
    }

    public void setControllerParent(ControllerParent parent) {
        this.parent = parent;
    }

    /**
     * Only the margin and the state change; setLayoutParams is not called, so the move shows when
     * the params are next applied, as in addToLayout. params must already exist.
     */
    public void setPositionX(int pos){
        params.leftMargin = pos;
        state.x = pos;
    }

    public void setPositionY(int pos) {
        params.topMargin = pos;
        state.y = pos;
    }

    public ArrayList<Integer> getPrimaryKey(){
        return state.primaryKey;
    }

    public ArrayList<Integer> getSecondaryKey(){
        return state.secondaryKey;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public ControllerParent getControllerParent() {
        return parent;
    }

    @Override
    public int getShape() {
        return state.shape;
    }

    @Override
    public void setSelected(boolean status){
        // Only the background drawable changes; the view's own selected state is left untouched.
        if(status) super.setBackground(Helper.makeSelectDrawable(getContext(),state.back_color, state.shape));
        else super.setBackground(Helper.makeSelector(getContext(),state.back_color, state.shape));
    }

    public void serializeState(String path) {
        // Text, size and position are copied from the view first, so a drag in edit mode is saved.
        updateState();
        state.serialize(path);
    }

    @Override
    public RelativeLayout addToLayout() {
        layout.addView(this, params);
        ViewGroup.LayoutParams p = getLayoutParams();
        p.height = state.getHeight();
        p.width = state.getWidth();
        this.setLayoutParams(p);
        return layout;
    }

    public void updateState() {
        state.text = this.getText().toString();
        state.width = params.width;
        state.height = params.height;
        state.x = params.leftMargin;
        state.y = params.topMargin;
        state.db_id = this.getId();
    }
    public void setControls(ArrayList<Integer> keycombination_leftClick, ArrayList<Integer> keycombination_two_finger) {
        // Both lists are copied, so later changes to the caller's lists do not reach the state.
        state.primaryKey = new ArrayList<Integer>(keycombination_leftClick);
        state.secondaryKey = new ArrayList<Integer>(keycombination_two_finger);
    }
    public void setPrimary(ArrayList<Integer> keycombination_leftClick) {
        state.primaryKey = new ArrayList<Integer>(keycombination_leftClick);
    }
    public void setSecondary(ArrayList<Integer> keycombination_two_finger) {
        state.secondaryKey = new ArrayList<Integer>(keycombination_two_finger);
    }


    private void setTouchListener() {
        super.setOnTouchListener(new OnTouchListener() {
            // xCurr and yCurr hold pointer 0's latest point and xLast and yLast the one before it;
            // the movement delta is their difference.
            float xFix, yFix, xCurr,  yCurr, xLast, yLast;
            int interval = 0;
            // singleClick stays true from a press until movement or a second finger;
            // twoFingerClick marks a second finger down with no movement since; doubleDrag is
            // armed by a quick second press and preformedDoubleDrag marks key 1 held.
            boolean singleClick = true, preformedClick = false, twoFingerClick = false,
                    doubleDrag = false, preformedDoubleDrag = false;
            // Time of the last lift or cancel, compared on the next press to detect tap-then-hold.
            long timestamp = 0;

            final int TIME_TO_DOUBLE = 250;
            // The main thread's handler, since the default panels build their controllers on
            // another thread.
            Handler handler = new Handler(Looper.getMainLooper());

            final int sensitive = 10,intervalCount = 1;
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                Touchpad touchpad = (Touchpad) v;
                ControllerParent parent = touchpad.parent;
                // Cleared per event, so the return value reflects only clicks fired during this
                // event's handling.
                preformedClick = false;

                if(parent == null) {
                    if(Network.isControlPermitted())
                        doPress(event);
                } else {
                    if(!parent.getEditMode()) {
                        if (!Network.isControlPermitted()) {
                            if(event.getAction() == MotionEvent.ACTION_DOWN)
                                parent.showAlert(R.string.not_connected, ControllerParent.Action.CONNECTION);
                        } else {
                            doPress(event);
                        }
                    } else {
                        parent.choseController(touchpad.getId());
                        doMove(event, v, touchpad);
                    }
                }
                // Returns true, consuming the event, unless this event set preformedClick, which
                // happens synchronously only for the two-finger click.
                return !preformedClick;
            }

            private void doPress(final MotionEvent event) {
                final boolean powerSaving = Helper.Settings.power_saving;
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    xCurr = event.getX(0);yCurr = event.getY(0);
                    interval = 0;
                    // Example: a lift at t=1000 and a press at t=1180 are 180 ms apart, under 250,
                    // with singleClick still true, so the drag is armed; a slower press starts a
                    // fresh tap instead.
                    if (System.currentTimeMillis() - timestamp < TIME_TO_DOUBLE && singleClick)
                        doubleDrag = true;
                    else
                        singleClick = true;
                }

                // The masked action catches a second finger at any pointer index.
                if(event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN){
                    twoFingerClick = true;
                    singleClick = false;
                }
                // The unmasked action equals ACTION_POINTER_DOWN only for pointer index 0, so a
                // finger landing at index 0 re-seeds the tracked point and the next delta does not
                // jump.
                if(event.getAction() == MotionEvent.ACTION_POINTER_DOWN){
                    if(event.getActionIndex()==0){
                        xCurr = event.getX(0);yCurr = event.getY(0);
                    }
                }

                if(event.getAction() == MotionEvent.ACTION_MOVE){
                    ++interval;
                    xLast = xCurr; xCurr = event.getX(0);yLast = yCurr;yCurr = event.getY(0);

                    float dx = xCurr - xLast;
                    float dy = yCurr - yLast;
                    // Any movement cancels both taps; if a drag was armed, key 1 goes down now and
                    // stays down until the lift.
                    if(dx!= 0 || dy!=0) {
                        singleClick = false;
                        twoFingerClick = false;
                        if (doubleDrag) {
                            doubleDrag = false;
                            preformedDoubleDrag = true;
                            Network.keydown(1);
                        }
                        // scale the finger movement by screen density, damping small steps
                        float sens_x = 400f / getResources().getDisplayMetrics().xdpi;
                        float sens_y = 400f / getResources().getDisplayMetrics().ydpi;
                        // Example: at 160 dpi the factor is 2.5, so dx 3 falls in the damped range
                        // and gives 3.75, rounded to 4, while dx 5 gives 12.5, rounded to 13. On
                        // the y axis only steps between 1 and 2 are halved.
                        float scaledX = (2 < dx && dx < 4 && sens_x > 2) ? dx * sens_x * 0.5f : dx * sens_x;
                        int y = Math.round((1 < dy && dy < 2 && sens_y > 2) ? dy * sens_y * 0.5f : dy * sens_y);
                        int x = Math.round(scaledX);
                        // Two fingers always scroll whatever keyType is set; one finger scrolls
                        // inverted with keyType 1 and moves the pointer with keyType 0. Example:
                        // dy 4 at factor 1 gives 40 with two fingers and -40 in scroll mode. Any
                        // other keyType sends nothing.
                        if (event.getPointerCount() == 2){
                            Network.mouseScroll(y*10);
                        } else if(state.keyType == 1){
                            Network.mouseScroll(y*-1 *10);
                        } else if (state.keyType == 0){
                            Network.mouseOffset(x,y);
                        }
                    }
                    interval = 0;
                }

                if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                    // The click runs after 250 ms and is dropped if a new touch has cleared
                    // singleClick by then, which is how a double drag suppresses it. A cancelled
                    // gesture clicks nothing; it only lets up the button of a double drag.
                    if(singleClick && event.getAction() == MotionEvent.ACTION_UP && state.primaryKey != null && state.primaryKey.size() >0) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Checked at run time, so a press or movement within the 250 ms
                                // cancels this click.
                                if(!singleClick) return;
                                if(Network.isSupported(state.getPrimaryKey())){
                                    preformedClick = true;
                                    // A combination of several keys is sent together, a single key
                                    // as one keypress; the size check before posting keeps the
                                    // list non-empty.
                                    Integer[] keyCombination = Arrays.copyOf(state.primaryKey.toArray(),state.primaryKey.size(), Integer[].class);
                                    if(keyCombination.length > 1)
                                        Network.keyCombination(keyCombination);
                                    else if(keyCombination.length == 1){
                                        Network.keypress(keyCombination[0]);
                                    }
                                } else {
                                    // Without a parent there is nowhere to show the alert, so the
                                    // click is dropped silently.
                                    if(parent != null)
                                        parent.showAlert(R.string.not_supported, ControllerParent.Action.NONE);
                                }
                            }
                        }, TIME_TO_DOUBLE);
                    } else if (preformedDoubleDrag) {
                        Network.keyup(1);
                        preformedDoubleDrag = false;
                    }
                    // Reset on every lift, so a quick press released without moving does not leave
                    // a drag armed for the next touch.
                    doubleDrag = false;

                    timestamp = System.currentTimeMillis();
                }


                if(event.getAction() == MotionEvent.ACTION_POINTER_UP || event.getAction() == MotionEvent.ACTION_UP){
                    // The secondary click fires on the first finger to lift. Example: two fingers
                    // down, no movement, one lifts: POINTER_UP sends the secondary and clears the
                    // flag, so the final UP sends nothing more.
                    if(twoFingerClick) {
                        twoFingerClick = false;
                        preformedClick = true;
                        if (Network.isSupported(state.getSecondaryKey())) {
                            Integer[] keyCombination = Arrays.copyOf(state.secondaryKey.toArray(),state.secondaryKey.size(), Integer[].class);
                            if(keyCombination.length > 1)
                                Network.keyCombination(keyCombination);
                            else if(keyCombination.length == 1){
                                Network.keypress(keyCombination[0]);
                            }
                        } else {
                            if(parent != null)
                                parent.showAlert(R.string.not_supported, ControllerParent.Action.NONE);
                        }
                    }
                }

                if (event.getAction() == MotionEvent.ACTION_POINTER_UP) {
                    // When pointer 0 lifts, tracking moves to pointer 1, which is still in this
                    // event, so movement carries on from the remaining finger without a jump.
                    if(event.getActionIndex() == 0){
                        xCurr = event.getX(1);yCurr = event.getY(1);
                    }
                }
            }
            private void doMove(MotionEvent event, View v, Touchpad touchpad) {
                // The finger's offset inside the view is kept for the whole drag so the view does
                // not jump to the touch point.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    xFix = event.getRawX()-params.leftMargin - touchpad.layout.getLeft();
                    yFix = event.getRawY()-params.topMargin - touchpad.layout.getTop();
                }

                if(event.getAction() == MotionEvent.ACTION_MOVE) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    int x = Math.round(event.getRawX() - xFix) - touchpad.layout.getLeft();
                    int y = Math.round(event.getRawY() - yFix) - touchpad.layout.getTop();
                    boolean flagX_l = Math.round(event.getRawX() - xFix) > touchpad.layout.getLeft(); //left
                    boolean flagX_r = Math.round(event.getRawX() + (v.getWidth() - xFix)) < touchpad.layout.getRight(); //right
                    boolean flagY_t = Math.round(event.getRawY() - yFix) > touchpad.layout.getTop(); //top
                    boolean flagY_b = Math.round(event.getRawY() + (v.getHeight() - yFix)) < touchpad.layout.getBottom(); //bottom


                    // The new margin is kept only while both edges stay inside the layout; past an
                    // edge the view snaps flush to it. Example: layout 1000 wide, view 300 wide:
                    // dragging past the right side sets the margin to 700.
                    if(flagX_l && flagX_r) {
                        params.leftMargin = x;
                    }
                    if(!flagX_l)params.leftMargin = 0;
                    if(!flagX_r){
                        params.leftMargin = Math.round((touchpad.layout.getRight()-touchpad.layout.getLeft())-v.getWidth());
                    }
                    if(flagY_t && flagY_b){
                        params.topMargin = y;
                    }
                    if(!flagY_t)params.topMargin = 0;
                    if(!flagY_b){
                        params.topMargin = Math.round((touchpad.layout.getBottom()-touchpad.layout.getTop()) - v.getHeight());
                    }
                    v.setLayoutParams(params);
                }
            }
        });
    }

    /**
     * The persisted settings of a touchpad, stored under the type tag "touchpad"; the outer class
     * reads and writes its private fields directly.
     */
    public static class State extends ControllerState {
        private int shape;
        private ArrayList<Integer> primaryKey;
        private ArrayList<Integer> secondaryKey;
        private int keyType; // 0 moves the pointer, 1 scrolls
        public State() {
            super("touchpad");
        }
        public ArrayList<Integer> getPrimaryKey() {
            return primaryKey;
        }
        public ArrayList<Integer> getSecondaryKey() {return secondaryKey;}
        public int getKeyType() { return keyType;}
    }

}
