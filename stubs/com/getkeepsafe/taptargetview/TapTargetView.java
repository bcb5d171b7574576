// Stand-in for TapTargetView of the TapTargetView library (the served version takes no support Toolbar):
// an overlay over the activity that dims the screen except the target circle and shows the title
// and description beside it. A tap on the target calls onTargetClick, on the text onOuterCircleClick,
// elsewhere onTargetCancel (onOuterCircleClick when the target is not cancelable).
package com.getkeepsafe.taptargetview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TapTargetView extends FrameLayout
{
    private final TapTarget target;
    private final Listener listener;
    private final LinearLayout caption;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect bounds = new Rect();

    public static class Listener
    {
        public void onTargetClick(TapTargetView view)
        {
            view.dismiss();
        }

        public void onOuterCircleClick(TapTargetView view)
        {
        }

        public void onTargetCancel(TapTargetView view)
        {
            view.dismiss();
        }
    }

    public static TapTargetView showFor(Activity activity, TapTarget target, Listener listener)
    {
        TapTargetView view = new TapTargetView(activity, target, listener);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    private TapTargetView(Context context, TapTarget target, Listener listener)
    {
        super(context);
        this.target = target;
        this.listener = listener != null ? listener : new Listener();
        setWillNotDraw(false);
        caption = new LinearLayout(context);
        caption.setOrientation(LinearLayout.VERTICAL);
        caption.setPadding(dp(24), dp(16), dp(24), dp(16));
        caption.addView(text(target.title, 20, Typeface.DEFAULT_BOLD));
        caption.addView(text(target.description, 16, Typeface.DEFAULT));
        addView(caption, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private TextView text(CharSequence value, int sizeSp, Typeface face)
    {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTypeface(face);
        view.setTextColor(Color.WHITE);
        if (target.drawShadow)
            view.setShadowLayer(4, 0, 2, Color.BLACK);
        return view;
    }

    private int dp(int value)
    {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        int[] at = new int[2];
        getLocationInWindow(at);
        bounds = target.bounds();
        bounds.offset(-at[0], -at[1]);
        // The text goes below a target in the upper half of the screen, above one in the lower half.
        int radius = dp(target.targetRadius);
        int y = bounds.centerY() < getHeight() / 2 ? bounds.centerY() + radius : bounds.centerY() - radius - caption.getHeight();
        y = Math.max(0, Math.min(y, getHeight() - caption.getHeight()));
        caption.offsetTopAndBottom(y - caption.getTop());
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        int radius = dp(target.targetRadius);
        Path dim = new Path();
        dim.setFillType(Path.FillType.EVEN_ODD);
        dim.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        dim.addCircle(bounds.centerX(), bounds.centerY(), radius, Path.Direction.CW);
        paint.setColor(0xCC000000);
        canvas.drawPath(dim, paint);
        if (!target.transparentTarget)
        {
            // A light circle over the target, which stays readable below it.
            paint.setColor(0x66FFFFFF);
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            float dx = event.getX() - bounds.centerX();
            float dy = event.getY() - bounds.centerY();
            int radius = dp(target.targetRadius);
            // On a target that is not cancelable, a tap outside both the target and the text calls
            // onOuterCircleClick in this stub, while the library ignores such a tap. The library
            // also stops reacting after a click or cancel, but this view keeps calling its
            // listener until it is removed.
            if (dx * dx + dy * dy <= radius * radius)
                listener.onTargetClick(this);
            else if (!target.cancelable || (event.getY() >= caption.getTop() && event.getY() < caption.getBottom()))
                listener.onOuterCircleClick(this);
            else
                listener.onTargetCancel(this);
        }
        return true;
    }

    private void dismiss()
    {
        // Removes the view at once, while the library's dismiss animates the view out first.
        if (getParent() != null)
            ((ViewGroup) getParent()).removeView(this);
    }
}
