/*
 * Draws a joystick as a filled circle with a border, a smaller stick circle and centered text, and
 * implements Controller so the editor can place, size, style, select and persist it. All
 * configuration lives in a State object, JoystickKeys.State or JoystickMouse.State depending on
 * the type. The setters update that state, and updateState refreshes it from the layout params
 * before serializeState saves it. Drawing geometry is derived in onSizeChanged from the view size,
 * and the Paint objects are rebuilt in init after the constructors' setters have run.
 */
package com.teldeza.Controllers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.teldeza.Helper;
import com.teldeza.R;

/**
 * A class that represents a joystick.
 * It provides a View class for visualisation and a custom class State that stores the controller state for
 * saving in the database.
 * It implements the Controller interface that provides the basic methods for all controllers.
 *
 * @see Controller
 */

@SuppressLint ("ViewConstructor")
public class Joystick extends View implements Controller {
    
    //the custom state object for serialization
    protected State state;
    
    ControllerParent parent;
    
    RelativeLayout layout;
    
    RelativeLayout.LayoutParams params;
    
    Paint background;
    Paint border;
    Paint stick;
    Paint text;
    
    // Center of the background circle in view pixels, set in onSizeChanged; the stick is placed at
    // the same center.
    float xBackground;
    float yBackground;
    float xStick;
    float yStick;
    float backgroundRadius;
    
    /**
     * The constructor for an initial creation
     *
     * @param context the activity context
     */
    public Joystick (Context context, String TYPE) {
        super(context);
        // Any TYPE other than joystickKeys gets the mouse state. The state must exist before the
        // setters below, since each of them writes into it.
        if (TYPE.equals("joystickKeys"))
            state = new JoystickKeys.State();
        else
            state = new JoystickMouse.State();
        
        //initialize default settings
        setStickColor(ContextCompat.getColor(context, R.color.stick));
        // These setters create their Paint lazily because init has not run yet; init then replaces
        // those Paints using the values now stored in state.
        setBackgroundColor(ContextCompat.getColor(context, R.color.joystick));
        setText(getResources().getString(R.string.text_clear));
        setTextSize(16);
        // setBackgroundSize creates params, so it must come before setPositionX and setPositionY,
        // which write margins into params. A size of 600 makes a 600 by 600 square, and the stick
        // size is a percentage of the background radius.
        setBackgroundSize(600);
        setStickSize(33);
        
        setPositionX(0);
        setPositionY(0);

        init();
    }
    
    /**
     * The constructor for controller deserialization
     *
     * @param context the activity context
     * @param layout  the activity layout
     * @param parent  the controller parent
     * @param state   the saved state
     */
    public Joystick (Context context, RelativeLayout layout,
                     ControllerParent parent, State state) {
        super(context);
        // The saved state is reused directly, so colors and stick size reach the Paints through
        // init. The params rebuild the saved size and position without calling setBackgroundSize.
        this.state = state;

        //set the state details to layout params and variables
        setText(state.text);
        setTextSize(state.text_size);
        setId(state.db_id);
        this.parent = parent;
        this.layout = layout;
        this.params = new RelativeLayout.LayoutParams(state.width, state.height);
        this.params.leftMargin = state.x;
        this.params.topMargin = state.y;

        init();
    }

    /**
     * This initialization is defined separately, in order to use it in both constructors
     */
    private void init () {
    
        background = new Paint(Paint.ANTI_ALIAS_FLAG);
        background.setColor(state.back_color);
        background.setStyle(Paint.Style.FILL);
    
        border = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The unselected border here uses the accent color, while setSelected(false) later uses
        // the primary color.
        border.setColor(Helper.getAccentColor(getContext()));
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(3);
    
        stick = new Paint(Paint.ANTI_ALIAS_FLAG);
        stick.setColor(state.stickColor);
        stick.setStyle(Paint.Style.FILL_AND_STROKE);
    
        text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.WHITE);
        final float scale = getResources().getDisplayMetrics().density;
        // Converts the size from dp to pixels plus half a pixel; size 16 at density 2 gives 32.5.
        text.setTextSize((state.text_size * scale) + 0.5f);
    
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The database id doubles as the view's transition name.
            setTransitionName(Integer.toString(state.db_id));
        }
    }
    
    private void drawText (Canvas canvas) {
        //to have the text centered the size of the text has to be considered
        //this is done by taking half of the width and height of the text
        float x = xStick - (float) (text.measureText(state.text) / 2.0);
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the glyphs are vertically centered on the stick.
        float y = yStick - (float) ((text.descent() + text.ascent()) / 2.0);
        canvas.drawText(state.text, x, y, text);
    }
    
    @Override
    protected void onDraw (Canvas canvas) {
        Helper.print("draw");
        canvas.drawCircle(xBackground, yBackground, backgroundRadius, background);
        canvas.drawCircle(xBackground, yBackground, backgroundRadius, border);
        // stickRadius is a percentage: a background radius of 294 with stickRadius 33 draws a
        // stick of radius 97.02.
        canvas.drawCircle(xStick, yStick, (float) (backgroundRadius * state.stickRadius / 100.0), stick);
        drawText(canvas);
    }
    
    @Override
    protected void onSizeChanged (int w, int h, int oldW, int oldH) {
        Helper.print("sizeChanged");
        double paddingHorizontal = getPaddingLeft() + getPaddingRight();
        double paddingVertical = getPaddingBottom() + getPaddingTop();
        
        // Center of the content area; a 600 by 600 view without padding gives 300, 300.
        xBackground = (float) (((double) w - paddingHorizontal) / 2.0);
        yBackground = (float) (((double) h - paddingVertical) / 2.0);
        xStick = xBackground;
        yStick = yBackground;
        // Taking the smaller half-extent keeps the circle inside a non-square view; subtracting 6
        // leaves room for the border stroke, giving radius 294 in the example.
        backgroundRadius = Math.min(xBackground, yBackground) - 6;
    }
    
    // This are the methods, that are called by the parent activity.    //


    /**
     * Sets the stick color to the given value
     *
     * @param color the stick color
     */
    public void setStickColor (int color) {
        state.stickColor = color;
        if (stick == null) {
            stick = new Paint(Paint.ANTI_ALIAS_FLAG);
            stick.setStyle(Paint.Style.FILL_AND_STROKE);
        }
        stick.setColor(color);
        postInvalidate();     //has to be used, since it can be called from a thread other than UI
    }
    
    @Override
    public void setBackgroundColor (int back_color) {
        state.back_color = back_color;
        if (background == null) {
            background = new Paint(Paint.ANTI_ALIAS_FLAG);
            background.setStyle(Paint.Style.FILL);
        }
        background.setColor(back_color);
        postInvalidate();
    }
    
    @Override
    public void setText (CharSequence text) {
        state.text = text.toString();
        postInvalidate();
    }
    
    @Override
    public void setTextSize (float text_size) {
        // Fractional sizes are truncated, so 16.7 is stored as 16.
        state.text_size = (int) text_size;
        if (text == null) {
            text = new Paint(Paint.ANTI_ALIAS_FLAG);
            // In the constructors this black Paint is replaced by init's white one; only calls
            // made after construction reuse the existing Paint.
            text.setColor(Color.BLACK);
        }
        final float scale = getContext().getResources().getDisplayMetrics().density;
        text.setTextSize((state.text_size * scale) + 0.5f);
        postInvalidate();
    }
    
    @Override
    public void setLayout (RelativeLayout layout) {
        this.layout = layout;
    }
    
    @Override
    public void setId (int id) {
        // Keeps the view id and the stored database id equal; updateState reads the id back
        // through getId.
        super.setId(id);
        state.db_id = id;
    }
    
    @Override
    public void setWidth (int width) {
        // Width and height both set the single square size, so the last call wins for both
        // dimensions.
        setBackgroundSize(width);
    }
    
    @Override
    public void setHeight (int height) {
        setBackgroundSize(height);
    }
    
    public void setBackgroundSize (int size) {
        //the joystick must be a square, to calculate the position of the center of the background properly
        state.height = size;
        state.width = size;
        // The params keep their margins; the first call, from the constructor, creates them, and
        // the position setters write into this object afterwards.
        if (params == null)
            params = new RelativeLayout.LayoutParams(state.width, state.height);
        params.width = state.width;
        params.height = state.height;
        this.setLayoutParams(params);
    }
    
    public void setStickSize (int stickSize) {
        state.stickRadius = stickSize;
        postInvalidate();
    }
    
    @Override
    public void setControllerParent (ControllerParent parent) {
        this.parent = parent;
    }
    
    @Override
    public void setPositionX (int pos_x) {
        // Writes both the layout params and the saved state, so the two agree without waiting for
        // updateState.
        params.leftMargin = pos_x;
        state.x = pos_x;
    }
    
    @Override
    public void setPositionY (int pos_y) {
        params.topMargin = pos_y;
        state.y = pos_y;
    }
    
    public int getStickRadius () {
        return state.stickRadius;
    }
    
    @Override
    public State getState () {
        return state;
    }
    
    @Override
    public ControllerParent getControllerParent () {
        return parent;
    }
    
    @Override
    public void setSelected (boolean selected) {
        if (selected) {
            // Selection redraws the border thicker, 6 pixels instead of 3, in the
            // controller_selected color.
            border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setColor(ContextCompat.getColor(getContext(), R.color.controller_selected));
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(6);
        } else {
            border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setColor(Helper.getPrimaryColor(getContext()));
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(3);
        }
        postInvalidate();
    }

    // This are the methods, that wrap up the controller state                                                              //
    @Override
    public void serializeState (String profile_name) {
        // Refreshes state from the current layout first, so the saved values reflect any move or
        // resize.
        updateState();
        state.serialize(profile_name);
    }
    
    /**
     * Adds the pad to it's activity layout
     *
     * @return The activity layout
     */
    @Override
    public RelativeLayout addToLayout () {
        // Adds the view with params, then copies the state size onto the layout params the view
        // holds after being added, so it keeps its square size.
        layout.addView(this, params);
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        layoutParams.height = state.getHeight();
        layoutParams.width = state.getWidth();
        this.setLayoutParams(layoutParams);
        return layout;
    }
    
    @Override
    public void updateState () {
        // Reads size and margins back from params, the object that the position and size setters
        // write to.
        state.width = params.width;
        state.height = params.height;
        state.x = params.leftMargin;
        state.y = params.topMargin;
        state.db_id = this.getId();
    }
    
    // Adds the stick color and the stick radius, a percentage of the background radius, to the
    // common saved fields.
    public static class State extends ControllerState {
        private int stickColor;
        private int stickRadius;
        
        public State (String TYPE) {
            super(TYPE);
        }
        
        public int getStickColor () {
            return stickColor;
        }
    }
}
