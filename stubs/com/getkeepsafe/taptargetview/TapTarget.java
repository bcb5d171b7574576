// Stand-in for TapTarget of the TapTargetView library (the served version takes no support Toolbar):
// what to highlight and the text to show for it; drawn by TapTargetView.
package com.getkeepsafe.taptargetview;

import android.graphics.Rect;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

public class TapTarget
{
    final CharSequence title;
    final CharSequence description;
    private final View view;
    private final Toolbar toolbar;
    boolean transparentTarget = false;
    boolean drawShadow = false;
    boolean cancelable = true;
    int targetRadius = 44;

    private TapTarget(View view, Toolbar toolbar, CharSequence title, CharSequence description)
    {
        this.view = view;
        this.toolbar = toolbar;
        this.title = title;
        this.description = description;
    }

    public static TapTarget forView(View view, CharSequence title, CharSequence description)
    {
        return new TapTarget(view, null, title, description);
    }

    /** Targets the toolbar's overflow button, found when shown (the menu may not exist yet). */
    public static TapTarget forToolbarOverflow(Toolbar toolbar, CharSequence title, CharSequence description)
    {
        return new TapTarget(null, toolbar, title, description);
    }

    public TapTarget transparentTarget(boolean transparent)
    {
        transparentTarget = transparent;
        return this;
    }

    public TapTarget drawShadow(boolean draw)
    {
        drawShadow = draw;
        return this;
    }

    public TapTarget cancelable(boolean cancelable)
    {
        this.cancelable = cancelable;
        return this;
    }

    /** Radius of the target circle in dp. */
    public TapTarget targetRadius(int radius)
    {
        targetRadius = radius;
        return this;
    }

    /** The target's bounds in window coordinates. */
    Rect bounds()
    {
        View target = view;
        if (target == null)
        {
            // The overflow button is the last child of the toolbar's menu view; without one, the
            // toolbar's right end is used.
            for (int i = 0; i < toolbar.getChildCount(); i++)
            {
                View child = toolbar.getChildAt(i);
                if (child instanceof ActionMenuView && ((ViewGroup) child).getChildCount() > 0)
                    target = ((ViewGroup) child).getChildAt(((ViewGroup) child).getChildCount() - 1);
            }
        }
        int[] at = new int[2];
        if (target != null)
        {
            target.getLocationInWindow(at);
            return new Rect(at[0], at[1], at[0] + target.getWidth(), at[1] + target.getHeight());
        }
        toolbar.getLocationInWindow(at);
        int right = at[0] + toolbar.getWidth();
        return new Rect(right - toolbar.getHeight(), at[1], right, at[1] + toolbar.getHeight());
    }
}
