/*
 * Common contract that every on-screen control element implements, so a parent screen can place,
 * size, style, select and persist it uniformly through its ControllerState.
 */
package com.teldeza.Controllers;

import android.widget.RelativeLayout;

public interface Controller {
	ControllerState getState ();
	
	void updateState ();
	
	int getId ();
	
	void setId (int id);
	
	void setPositionX (int pos_x);
	
	void setPositionY (int pos_y);
	
	void setWidth (int width);
	
	void setHeight (int height);
	
	void setText (CharSequence text);
	
	void setTextSize (float text_size);
	
	void setBackgroundColor (int color);
	
	void setSelected (boolean selected);
	
	void setLayout (RelativeLayout layout);
	
	void setControllerParent (ControllerParent parent);
	
	ControllerParent getControllerParent ();
	
	void serializeState (String name);
	
	RelativeLayout addToLayout ();
}
