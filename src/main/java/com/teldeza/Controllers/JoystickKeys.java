/*
 * Turns drags on an on-screen joystick into relative key presses sent through Network. While the
 * parent controller screen is in edit mode, the same drags instead reposition the view inside its
 * RelativeLayout. The four direction key-code lists live in the nested State, which the view reads
 * through getState and its getters. A single touch listener keeps the last touch point (x, y) and
 * its distance d from the background centre. onTouch must set these before doPress, moveStick,
 * sendPress and getPower read them. doPress always moves the drawn stick first, then either sends
 * the current direction or releases the keys.
 */
package com.teldeza.Controllers;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.teldeza.Networking.Network;
import com.teldeza.R;

import java.util.ArrayList;

public class JoystickKeys extends Joystick implements Controller
{
	/**
	 * One list of key codes per direction. The touch listener only ever sends the first code of
	 * each list, but Network.isSupported is asked about the full lists.
	 */
	public static class State extends Joystick.State
	{
	    private ArrayList<Integer> controls_up;
	    private ArrayList<Integer> controls_down;
	    private ArrayList<Integer> controls_left;
	    private ArrayList<Integer> controls_right;

		public State()
	    {
	        super("joystickKeys");
	    }

		/**
		 * Each getter creates its list on first read, so a State whose list was never set returns
		 * an empty list rather than null. onTouch treats an empty list as an undefined direction.
		 */
		public ArrayList<Integer> getControls_up()
		{
			if(controls_up == null)
				controls_up = new ArrayList<Integer>();
			return controls_up;
		}

		public ArrayList<Integer> getControls_down()
		{
			if(controls_down == null)
				controls_down = new ArrayList<Integer>();
			return controls_down;
		}

		public ArrayList<Integer> getControls_left()
		{
			if(controls_left == null)
				controls_left = new ArrayList<Integer>();
			return controls_left;
		}

		public ArrayList<Integer> getControls_right()
		{
			if(controls_right == null)
				controls_right = new ArrayList<Integer>();
			return controls_right;
		}
	}

    /**
     * The setters copy these local lists into State, so later changes to the locals do not reach
     * the controller.
     */
    public JoystickKeys(Context context)
    {
        super(context, "joystickKeys");
        // default arrow key codes
        ArrayList<Integer> controls_up = new ArrayList<Integer>();
        controls_up.add(38);
        setControls_up(controls_up);

        ArrayList<Integer> controls_left = new ArrayList<Integer>();
        controls_left.add(37);
        setControls_left(controls_left);

        ArrayList<Integer> controls_right = new ArrayList<Integer>();
        controls_right.add(39);
        setControls_right(controls_right);

        ArrayList<Integer> controls_down = new ArrayList<Integer>();
        controls_down.add(40);
        setControls_down(controls_down);

        setTouchListener();
    }

    /**
     * Restores a controller from an existing State. No default key codes are set, so any direction
     * whose list is empty stays undefined until a setter fills it.
     */
    public JoystickKeys(Context context, RelativeLayout layout, ControllerParent parent, State state)
    {
        super(context, layout, parent, state);
        setTouchListener();
    }

    /**
     * Each setter stores a copy of the given list, so the caller keeps ownership of its own list.
     * A null argument throws from the ArrayList copy constructor.
     */
    public void setControls_up(ArrayList<Integer> controls)
    {
        getState().controls_up = new ArrayList<Integer>(controls);
    }

    public void setControls_down(ArrayList<Integer> controls)
    {
        getState().controls_down = new ArrayList<Integer>(controls);
    }

    public void setControls_right(ArrayList<Integer> controls)
    {
        getState().controls_right = new ArrayList<Integer>(controls);
    }

    public void setControls_left(ArrayList<Integer> controls)
    {
        getState().controls_left = new ArrayList<Integer>(controls);
    }

    public ArrayList<Integer> getControls_up()
    {
        return getState().getControls_up();
    }

    public ArrayList<Integer> getControls_down()
    {
        return getState().getControls_down();
    }

    public ArrayList<Integer> getControls_left()
    {
        return getState().getControls_left();
    }

    public ArrayList<Integer> getControls_right()
    {
        return getState().getControls_right();
    }

    /**
     * Returns the live State lists, not copies, in the order up, down, right, left. Callers
     * indexing the result depend on this order.
     */
    public ArrayList<ArrayList<Integer>> getAllControls() {
        ArrayList<ArrayList<Integer>> allControls = new ArrayList<ArrayList<Integer>>();
        allControls.add(getControls_up());
        allControls.add(getControls_down());
        allControls.add(getControls_right());
        allControls.add(getControls_left());

        return allControls;
    }

    @Override
    public State getState()
    {
        // Narrows the inherited state field to this class's State so the key-list accessors can
        // reach its private lists.
        return (State)state;
    }

	private void setTouchListener()
    {
        super.setOnTouchListener(new View.OnTouchListener()
        {
            // Memory of the last relativeKeyDown sent: the two key codes, the ratio and the power.
            // -1 marks that nothing is held. Because sendPress never sends a ratio of -1, the
            // first send after a release always differs from the memory and goes out.
            private int last_position_keycode_high = -1;
            private int last_position_keycode_low  = -1;
            private float last_position_ratio = -1;
            private float last_position_power = -1;

            // Touch point and its distance from the background centre. onTouch writes them on
            // every event, and the helpers below read them during the same call.
            private double x;
            private double y;
            private double d;

            // Finger offset captured on ACTION_DOWN in edit mode: the raw position minus the
            // view's margin and the layout's left/top. Each ACTION_MOVE subtracts it again so the
            // view keeps its grip point instead of jumping under the finger.
            private float xFix;
            private float yFix;

            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                JoystickKeys caller = (JoystickKeys)view;
                ControllerParent parent = caller.parent;
                // A direction counts as defined only when its list is non-empty. All four are
                // required because sendPress and the release path read get(0) of every list.
                boolean has_up = caller.getControls_up().size() != 0;
                boolean has_down = caller.getControls_down().size() != 0;
                boolean has_right = caller.getControls_right().size() != 0;
                boolean has_left = caller.getControls_left().size() != 0;

                x = event.getX();
                y = event.getY();
                // Euclidean distance from the background centre, used by moveStick for clamping
                // and by getPower.
                d = Math.sqrt(Math.pow(y - yBackground, 2) + Math.pow(x - xBackground, 2));

                if(parent == null) // no parent, just calculate and send
                {
                    // Without a parent there is nowhere to show alerts, so failed checks simply
                    // drop the event. isSupported is only asked once control is permitted.
                    if(has_up && has_down && has_right && has_left && Network.isControlPermitted())
						if(Network.isSupported(caller.getControls_down()) &&
						Network.isSupported(caller.getControls_left()) &&
						Network.isSupported(caller.getControls_up()) &&
						Network.isSupported(caller.getControls_right()))
                            doPress(event);

                }
                else if(!parent.getEditMode()) // not in editMode, just calculate and send commands
                {
                    if(has_down && has_left && has_right && has_up) // if controls are defined
                    {
                        if(!Network.isControlPermitted())
						{
							// Alerts are raised only on ACTION_DOWN, so one failed gesture shows
							// one alert rather than one per move event.
							if(event.getAction() == MotionEvent.ACTION_DOWN)
								parent.showAlert(R.string.not_connected, ControllerParent.Action.CONNECTION);
						}
                        else if(Network.isSupported(caller.getControls_down()) &&
                                Network.isSupported(caller.getControls_left()) &&
                                Network.isSupported(caller.getControls_up()) &&
                                Network.isSupported(caller.getControls_right()))
                        {
                            doPress(event);
                        } else {
                            if(event.getAction() == MotionEvent.ACTION_DOWN)
                                parent.showAlert(R.string.not_supported, ControllerParent.Action.NONE);
                        }

                    }
                    else
                    {
                        if(event.getAction() == MotionEvent.ACTION_DOWN)
                            parent.showAlert(R.string.action_not_defined, ControllerParent.Action.NONE);
                    }
                }
                else // editMode is on, make the button moveable
                {
                    // Edit mode never sends keys: it selects this controller in the parent by view
                    // id and drags it.
                    parent.choseController(caller.getId());
                    doMove(event, view, caller);
                }
                // Returning true consumes every event, which keeps the MOVE and UP events of the
                // gesture coming to this listener.
                return true;
            }

            private void doMove(MotionEvent event, View v, JoystickKeys caller)
            {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    xFix = event.getRawX() - params.leftMargin - caller.layout.getLeft();
                    yFix = event.getRawY() - params.topMargin - caller.layout.getTop();
                }
                if(event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    // Candidate margins keep the grip offset. They are applied only if the whole
                    // view stays inside the layout on that axis.
                    int leftMargin = Math.round(event.getRawX() - xFix) - caller.layout.getLeft();
                    int topMargin = Math.round(event.getRawY() - yFix) - caller.layout.getTop();

                    boolean inside_left = Math.round(event.getRawX() - xFix) > caller.layout.getLeft();
                    boolean inside_right = Math.round(event.getRawX() + (v.getWidth() - xFix)) < caller.layout.getRight();
                    boolean inside_top = Math.round(event.getRawY() - yFix) > caller.layout.getTop();
                    boolean inside_bottom = Math.round(event.getRawY() + (v.getHeight() - yFix)) < caller.layout.getBottom();

                    // Clamping is done per axis: an edge that would leave the layout pins the view
                    // to that side. Example with layout left 0, right 1000, view width 200 and
                    // xFix 50: rawX 1200 gives a right edge of 1350, so leftMargin becomes 1000 -
                    // 200 = 800. If the view is wider than the layout, both tests fail and the
                    // right-side assignment, coming last, wins.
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

                    // Setting the params again requests a new layout with the changed margins.
                    v.setLayoutParams(params);
                    
                }
            }

            // Down and move send the current direction. Up, or a cancelled gesture, releases all four
            // first keys and resets the memory so the next touch starts fresh.
            private void doPress(MotionEvent event)
            {
                // moveStick runs first on every event, so the stick is redrawn, and recentred on
                // release, even for other actions that send nothing.
                moveStick(event);
                if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    sendPress();
                }
                else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    // get(0) cannot fail here because onTouch only calls doPress when all four
                    // lists are non-empty.
                    Network.keyup(getControls_down().get(0));
                    Network.keyup(getControls_up().get(0));
                    Network.keyup(getControls_left().get(0));
                    Network.keyup(getControls_right().get(0));

                    last_position_ratio = -1;
                    last_position_power = -1;

                    last_position_keycode_high = -1;
                    last_position_keycode_low  = -1;
                }
            }

            // On ACTION_UP or ACTION_CANCEL the stick snaps back to the centre. Otherwise it follows
            // the finger, limited to the background.
            private void moveStick(MotionEvent event)
            {
                // getStickRadius is a percentage of the background radius: with backgroundRadius
                // 100 and a value of 20, the knob radius is 20.
                double stickRadius = backgroundRadius * getStickRadius() / 100.0;

                // The knob would cross the background edge, so it is placed on the same ray from
                // the centre at distance backgroundRadius - stickRadius. Example: radius 100, knob
                // 20 and a finger 160 px right of the centre (d = 160) give xm = (20 - 100) *
                // (-160) / 160 + xBackground = xBackground + 80.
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
                // postInvalidate schedules a redraw so the new knob position shows.
                postInvalidate();
            }

            private void sendPress()
            {
                int vertical;
                int horizontal;
                float ratio;
                // Picks two keys for the current octant. horizontal gets the key of the larger
                // offset, vertical the key of the smaller one, and ratio = smaller / larger lies
                // in [0, 1]. Screen y grows downward, so y < yBackground is the up side. Example:
                // a finger 60 right of and 20 above the centre gives right, up and ratio 1/3. With
                // dx equal to dy the else arms apply, giving up, right and ratio 1.
                float dx = (float)Math.abs(x - xBackground);
                float dy = (float)Math.abs(y - yBackground);

                if(x > xBackground && y <= yBackground)
                {
                    if(dx > dy)
                    {
                        horizontal = getControls_right().get(0);
                        vertical = getControls_up().get(0);
                        ratio = dy / dx;
                    }
                    else
                    {
                        horizontal = getControls_up().get(0);
                        vertical = getControls_right().get(0);
                        ratio = dx / dy;
                    }
                }
                else if(x == xBackground && y < yBackground)
                {
                    horizontal = getControls_up().get(0);
                    vertical = getControls_left().get(0);
                    ratio = 0f;
                }
                else if(x < xBackground && y <= yBackground)
                {
                    if(dx > dy)
                    {
                        horizontal = getControls_left().get(0);
                        vertical = getControls_up().get(0);
                        ratio = dy / dx;
                    }
                    else
                    {
                        horizontal = getControls_up().get(0);
                        vertical = getControls_left().get(0);
                        ratio = dx / dy;
                    }
                }
                else if(x < xBackground && y >= yBackground)
                {
                    if(dx > dy)
                    {
                        horizontal = getControls_left().get(0);
                        vertical = getControls_down().get(0);
                        ratio = dy / dx;
                    }
                    else
                    {
                        horizontal = getControls_down().get(0);
                        vertical = getControls_left().get(0);
                        ratio = dx / dy;
                    }
                }
                else if(x == xBackground && y > yBackground)
                {
                    horizontal = getControls_down().get(0);
                    vertical = getControls_left().get(0);
                    ratio = 0f;
                }
                else if(x > xBackground && y >= yBackground)
                {
                    if(dx > dy)
                    {
                        horizontal = getControls_right().get(0);
                        vertical = getControls_down().get(0);
                        ratio = dy / dx;
                    }
                    else
                    {
                        horizontal = getControls_down().get(0);
                        vertical = getControls_right().get(0);
                        ratio = dx / dy;
                    }
                }
                else
                {
                    // Only the exact centre reaches here. The -1 values make the send below skip
                    // it.
                    horizontal = -1;
                    vertical = -1;
                    ratio = -1;
                }

                // Quantising to thirds means only the steps 0, 1/3, 2/3 and 1 are sent, so small
                // finger jitter produces no new message. Example: a ratio of 0.4 becomes
                // round(1.2) / 3 = 1/3.
                float percents = 3;
                float power = getPower();
                power = Math.round(power*percents)/percents;
                ratio = Math.round(ratio*percents)/percents;

                if(vertical != -1 && horizontal != -1 && ratio != -1)
                {
                    // Old keys that are not part of the new pair are released. A key still in the
                    // pair, even in the other slot, stays held.
                    if(last_position_keycode_low != vertical && last_position_keycode_low != horizontal)
                        Network.keyup(last_position_keycode_low);
                    if(last_position_keycode_high != vertical && last_position_keycode_high != horizontal)
                        Network.keyup(last_position_keycode_high);

                    // relativeKeyDown is sent only when the pair, the ratio step or the power step
                    // changes, and the memory is updated only when it is sent.
                    if(last_position_keycode_low != vertical || last_position_keycode_high != horizontal || last_position_power != power || last_position_ratio != ratio)
                    {
                        Network.relativeKeyDown(horizontal, vertical, ratio, power);
                        last_position_keycode_high = horizontal;
                        last_position_keycode_low = vertical;
                        last_position_ratio = ratio;
                        last_position_power = power;
                    }
                }
            }

            private float getPower()
            {
                // Power is the distance as a share of the knob's travel radius, capped at 1.
                // Example: radius 100, knob 20 and d 40 give 40 / 80 = 0.5, which sendPress rounds
                // to 2/3.
                double stickRadius = (getStickRadius()/100.0)*backgroundRadius;
                return Math.min((float)(d / (backgroundRadius - stickRadius)), 1);
            }
        });
    }
}
