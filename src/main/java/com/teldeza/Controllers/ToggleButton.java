/*
 * A latching key button that sends key-downs over Network for its controls when tapped on and the
 * matching key-ups when tapped off or closed, turning its text green while on and white while off.
 * One touch listener routes each event: with no parent it presses only when the controls are
 * present, permitted and supported; with a parent outside edit mode it shows an alert for the
 * first check that fails; in edit mode it selects the button and drags it inside its layout. The
 * isOn flag is shared by the listener and close().
 */
package com.teldeza.Controllers;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.teldeza.Helper;
import com.teldeza.Networking.Network;
import com.teldeza.R;

import java.util.ArrayList;

public class ToggleButton extends SimpleButton {
    boolean isOn = false;

    public ToggleButton(Context context) {
        super(context);
        // Only this constructor sets the state type; the other receives a State that is already
        // built.
        setStateType("toggle_button");
        setTouchListener();
        setTextColor(Color.WHITE);
    }
    public ToggleButton(Context context, RelativeLayout layout, ControllerParent parent, State state) {
        super(context, layout, parent, state);
        setTouchListener();
        setTextColor(Color.WHITE);
    }

    private void setTouchListener() {
        super.setOnTouchListener(new OnTouchListener() {
            // Offset of the finger from the button's corner, measured on ACTION_DOWN and reused by
            // every ACTION_MOVE of the same drag.
            float xFix, yFix;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                ToggleButton button = (ToggleButton) v;
                ControllerParent parent = button.parent;

                // A null or empty control list counts as undefined, so nothing is sent for it.
                boolean valid_controls =  (getControls_dup() != null && getControls_dup().size() != 0);

                if(parent == null) {
                    if(valid_controls && Network.isControlPermitted() && Network.isSupported(getControls_dup()))
                        doPress(event);
                } else {
                    if(!parent.getEditMode()) {
                        // The checks run in this order and only the first failure alerts, and only
                        // on ACTION_DOWN, so a held finger does not repeat the alert on each move.
                        if (!valid_controls) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN)
                                parent.showAlert(R.string.action_not_defined, ControllerParent.Action.NONE);
                            return false;
                        } else if (!Network.isControlPermitted()) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN)
                                parent.showAlert(R.string.not_connected, ControllerParent.Action.CONNECTION);
                            return false;
                        } else if(!Network.isSupported(getControls_dup())) {
                            if(event.getAction() == MotionEvent.ACTION_DOWN)
                                parent.showAlert(R.string.not_supported, ControllerParent.Action.NONE);
                            return false;
                        }
                        doPress(event);
                    } else {
                        parent.choseController(button.getId());
                        doMove(event, v, button);
                    }
                }
                // Returning false leaves every event unconsumed, so the view's own touch handling
                // still runs after this listener.
                return false;
            }

            private void doMove(MotionEvent event, View v, SimpleButton button) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    // Example: layout left at 0 and leftMargin 100, a press at rawX 150 gives xFix
                    // 50, so the finger keeps its grip 50 px inside the button.
                    xFix = event.getRawX() - params.leftMargin - button.layout.getLeft();
                    yFix = event.getRawY() - params.topMargin - button.layout.getTop();
                }

                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    int x = Math.round(event.getRawX() - xFix) - button.layout.getLeft();
                    int y = Math.round(event.getRawY() - yFix) - button.layout.getTop();
                    boolean flagX_l = Math.round(event.getRawX() - xFix) > button.layout.getLeft(); //left
                    boolean flagX_r = Math.round(event.getRawX() + (v.getWidth() - xFix)) < button.layout.getRight(); //right
                    boolean flagY_t = Math.round(event.getRawY() - yFix) > button.layout.getTop(); //top
                    boolean flagY_b = Math.round(event.getRawY() + (v.getHeight() - yFix)) < button.layout.getBottom(); //bottom


                    // The new position is taken only when both edges stay inside the layout;
                    // otherwise the button snaps to that edge. Example: layout 1000 wide, button
                    // 200 wide, xFix 50: rawX 30 gives -20, not past 0, so the margin is 0; rawX
                    // 900 puts the right edge at 1050, so the margin is 800.
                    if (flagX_l && flagX_r) {
                        params.leftMargin = x;
                    }
                    if (!flagX_l) params.leftMargin = 0;
                    if (!flagX_r) {
                        params.leftMargin = Math.round((button.layout.getRight() - button.layout.getLeft()) - v.getWidth());
                    }
                    if (flagY_t && flagY_b) {
                        params.topMargin = y;
                    }
                    if (!flagY_t) params.topMargin = 0;
                    if (!flagY_b) {
                        params.topMargin = Math.round((button.layout.getBottom() - button.layout.getTop()) - v.getHeight());
                    }
                    v.setLayoutParams(params);
                }
            }

            private void doPress(MotionEvent event) {
                // Only ACTION_DOWN toggles, so one tap flips the state once however many events
                // follow it.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isOn = !isOn;
                    if(isOn) {
                        setTextColor(Color.GREEN);
                        // Keys go down in list order with a 100 ms pause after each, so three
                        // controls hold the touch handler for about 300 ms.
                        for(Integer i: getControls_dup()) {
                            Network.keydown(i);
                            Helper.sleepMillis(100);
                        }
                    } else {
                        close();
                    }
                }
            }
        });
    }

    /**
     * Public so a caller can release a latched button; the key-ups follow the same list order as
     * the key-downs, and a null list is replaced with an empty one instead.
     */
    public void close() {
        setTextColor(Color.WHITE);
        isOn = false;
        ArrayList<Integer> controls = getControls_dup();
        if(controls != null) {
            for(Integer i: controls) {
                Network.keyup(i);
            }
        }
        else setControls(new ArrayList<Integer>());
    }
}
