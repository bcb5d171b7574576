/*
 * Turns drags on an on-screen joystick into continuous relative mouse movement sent through
 * Network. In the parent's edit mode, the same drags instead reposition the view inside its
 * RelativeLayout. The nested State adds a sensitivity value that is passed with every move.
 * onTouch stores the touch point and its distance d from the background centre before doPress
 * moves the knob and sends a signed speed per axis. Releasing the touch stops the motion.
 */
package com.teldeza.Controllers;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.teldeza.Networking.Network;
import com.teldeza.R;

public class JoystickMouse extends Joystick implements Controller
{
	public static class State extends Joystick.State
	{
        /**
         * Sent as the third argument of relativeMouseMove. An unset int field is 0, and only the
         * context constructor sets 50.
         */
        private int sensitivity;

	    public State()
        {
            super("joystickMouse");
        }
	}

    public JoystickMouse(Context context)
    {
        super(context, "joystickMouse");
        setSensitivity(50);
        setTouchListener();
    }

	/**
	 * Restores from an existing State, keeping its sensitivity.
	 */
	public JoystickMouse(Context context, RelativeLayout layout, ControllerParent parent, State state)
	{
		super(context, layout, parent, state);
		setTouchListener();
	}

    public void setSensitivity(int sensitivity)
    {
        getState().sensitivity = sensitivity;
    }

    public int getSensitivity()
    {
        return getState().sensitivity;
    }

    @Override
    public State getState()
    {
        return (State)state;
    }

	private void setTouchListener()
    {
        super.setOnTouchListener(new View.OnTouchListener()
		{
            // Sentinel far outside the clamped power range [-1, 1], so it can never equal a real
            // power.
            private final float INVALID_POWER = -100;
            private float last_position_powerX = INVALID_POWER;
            private float last_position_powerY = INVALID_POWER;

            private double x;
            private double y;
            private double d;

            private float xFix;
            private float yFix;

            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
            	JoystickMouse caller = (JoystickMouse)view;
				ControllerParent parent = caller.parent;
                x = event.getX();
                y = event.getY();
                d = Math.sqrt(Math.pow(y - yBackground, 2) + Math.pow(x - xBackground, 2));
                // Without a parent, events are sent only when control is permitted and are
                // otherwise dropped without an alert. Unlike the key joystick, no key setup is
                // needed.
                if(parent == null) // no parent, just calculate and send
                {
                    if(Network.isControlPermitted())
                        doPress(event);

                }
                else if(!parent.getEditMode()) // not in editMode, just calculate and send commands
                {
                	if(!Network.isControlPermitted())
					{
						// Only ACTION_DOWN alerts, giving one alert per gesture.
						if(event.getAction() == MotionEvent.ACTION_DOWN)
							parent.showAlert(R.string.not_connected, ControllerParent.Action.CONNECTION);
					}
                    else
					{
                        doPress(event);
					}
                }
                else // editMode is on, make the button moveable
                {
                    parent.choseController(caller.getId());
                    doMove(event, view, caller);
                }
                // Returning true keeps the rest of the gesture coming to this listener.
                return true;
            }

            private void doMove(MotionEvent event, View v, JoystickMouse caller)
            {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    // Same grip offset and clamping as the key joystick: the view follows the
                    // finger but is pinned to the layout edge on any axis it would leave.
                    xFix = event.getRawX() - params.leftMargin - caller.layout.getLeft();
                    yFix = event.getRawY() - params.topMargin - caller.layout.getTop();
                }
                if(event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    int leftMargin = Math.round(event.getRawX() - xFix) - caller.layout.getLeft();
                    int topMargin = Math.round(event.getRawY() - yFix) - caller.layout.getTop();

                    boolean inside_left = Math.round(event.getRawX() - xFix) > caller.layout.getLeft();
                    boolean inside_right = Math.round(event.getRawX() + (v.getWidth() - xFix)) < caller.layout.getRight();
                    boolean inside_top = Math.round(event.getRawY() - yFix) > caller.layout.getTop();
                    boolean inside_bottom = Math.round(event.getRawY() + (v.getHeight() - yFix)) < caller.layout.getBottom();

                    if(inside_left && inside_right)
                        params.leftMargin = leftMargin;
                    if(!inside_left)
                        params.leftMargin = 0;
                    if(!inside_right)
                        params.leftMargin = Math.round(caller.layout.getRight() - caller.layout.getLeft() - v.getWidth());

                    if(inside_top && inside_bottom)
                        params.topMargin = topMargin;
                    if(!inside_top)
                        params.topMargin = 0;
                    if(!inside_bottom)
                        params.topMargin = Math.round(caller.layout.getBottom() - caller.layout.getTop() - v.getHeight());

                    v.setLayoutParams(params);

                }
            }

            // Down and move send the speed. Up, or a cancelled gesture, stops the movement and resets
            // the memory to the sentinel.
            private void doPress(MotionEvent event)
            {
                // The knob moves before the speed is computed, so the drawing and the sent values
                // come from the same touch point.
                moveStick(event);
                if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    sendPress();
                }
                else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    Network.relativeMouseMoveStop();
                    last_position_powerX = INVALID_POWER;
                    last_position_powerY = INVALID_POWER;
                }
            }

            // The stick follows the finger, limited to the background edge, and snaps back to the
            // centre on ACTION_UP or ACTION_CANCEL.
            private void moveStick(MotionEvent event)
            {
                // Same clamp as the key joystick: outside the travel radius, the knob sits on the
                // ray towards the finger at backgroundRadius - stickRadius from the centre.
                double stickRadius = backgroundRadius * getStickRadius() / 100.0;

                if(d + stickRadius > backgroundRadius)
                {
                    // clamp the stick to the edge of the background
                    double xm = (stickRadius - backgroundRadius) * (xBackground - x) / d + xBackground;
                    double ym = (stickRadius - backgroundRadius) * (yBackground - y) / d + yBackground;
                    xStick = (float)xm;
                    yStick = (float)ym;
                }
                else
                {
                    xStick = (float)x;
                    yStick = (float)y;
                }

                if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    xStick = xBackground;
                    yStick = yBackground;
                }
                postInvalidate();
            }

            private void sendPress()
            {
                double stickRadius = (getStickRadius()/100.0) * backgroundRadius;
                // Per-axis speed is the signed offset divided by the knob's travel radius.
                // Positive X is right and positive Y is down, since screen y grows downward.
                // Unlike the key joystick, each axis keeps its sign.
                double powerX = (x - xBackground) / (backgroundRadius - stickRadius);
                double powerY = (y - yBackground) / (backgroundRadius - stickRadius);

                // Clamping keeps a finger beyond the travel radius at full speed on that axis.
                if(powerX > 1)
                	powerX = 1;
                if(powerX < -1)
                	powerX = -1;

                if(powerY > 1)
                	powerY = 1;
                if(powerY < -1)
                	powerY = -1;

                // Quantising to sixths limits speeds to 13 steps from -1 to 1. Example: a travel
                // radius of 80 and an offset of -50 give -0.625, and round(-3.75) = -4, so -2/3 is
                // sent.
                float percents = 6;
                powerX = Math.round(powerX * percents)/percents;
                powerY = Math.round(powerY * percents)/percents;
                if(last_position_powerY != powerY || last_position_powerX != powerX)
                {
                    Network.relativeMouseMove((float)powerX, (float)powerY, getSensitivity());
                }
            }
        });
    }
}
