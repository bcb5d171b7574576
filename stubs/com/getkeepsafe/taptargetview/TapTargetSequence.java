// Stand-in for TapTargetSequence of the TapTargetView library: shows its targets one after another
// with TapTargetView and reports each step to its listener.
package com.getkeepsafe.taptargetview;

import android.app.Activity;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;

public class TapTargetSequence
{
    private final Activity activity;
    private final Queue<TapTarget> targets = new LinkedList<>();
    private boolean continueOnCancel = false;
    private boolean considerOuterCircleCanceled = false;
    private Listener listener;

    public interface Listener
    {
        void onSequenceFinish();

        void onSequenceStep(TapTarget lastTarget, boolean targetClicked);

        void onSequenceCanceled(TapTarget lastTarget);
    }

    public TapTargetSequence(Activity activity)
    {
        this.activity = activity;
    }

    public TapTargetSequence targets(TapTarget... targets)
    {
        Collections.addAll(this.targets, targets);
        return this;
    }

    /** Whether a cancelled target moves on to the next one instead of ending the sequence. */
    public TapTargetSequence continueOnCancel(boolean status)
    {
        continueOnCancel = status;
        return this;
    }

    /** Whether a tap on the text (outer circle) counts as cancelling the target. */
    public TapTargetSequence considerOuterCircleCanceled(boolean status)
    {
        considerOuterCircleCanceled = status;
        return this;
    }

    public TapTargetSequence listener(Listener listener)
    {
        this.listener = listener;
        return this;
    }

    /**
     * An empty queue calls onSequenceFinish in this stub, while the library's start returns with
     * no callback when there are no targets. The library also ignores a second call while its
     * sequence is running; this stub has no such guard.
     */
    public void start()
    {
        final TapTarget target = targets.poll();
        if (target == null)
        {
            if (listener != null)
                listener.onSequenceFinish();
            return;
        }
        TapTargetView.showFor(activity, target, new TapTargetView.Listener()
        {
            @Override
            public void onTargetClick(TapTargetView view)
            {
                super.onTargetClick(view);
                step(target, true);
            }

            @Override
            public void onOuterCircleClick(TapTargetView view)
            {
                if (considerOuterCircleCanceled)
                    onTargetCancel(view);
            }

            @Override
            public void onTargetCancel(TapTargetView view)
            {
                super.onTargetCancel(view);
                if (continueOnCancel)
                    step(target, false);
                else
                {
                    targets.clear();
                    if (listener != null)
                        listener.onSequenceCanceled(target);
                }
            }
        });
    }

    private void step(TapTarget target, boolean clicked)
    {
        if (listener != null)
            listener.onSequenceStep(target, clicked);
        start();
    }
}
