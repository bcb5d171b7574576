/*
 * Connects ItemTouchHelper gestures on the panel list to a PanelAdapter. Vertical drags become
 * onItemMove calls with adapter positions, and horizontal swipes become onDelete. Row holders that
 * implement ItemTouchViewHolder are told when a gesture picks them up and when it lets them go.
 * adapter.enableTouch() gates swiping, and it is also passed, negated, to onClear.
 */
package com.teldeza.Recycleview;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Touch callback of the panel list: rows are dragged by their handle to reorder them, and swiped
 * aside to delete them, both only outside edit mode.
 */
public class SwipeDragHandler extends ItemTouchHelper.Callback {

    private final PanelAdapter adapter;

    public SwipeDragHandler(PanelAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Drags start from the handle, because a long press selects the row.
     */
    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Checked each time a swipe could start, so switching the adapter's mode takes effect
        // without a new callback.
        return adapter.enableTouch();
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Up and down are drag directions, start and end are swipe directions; start and end
        // follow the layout direction, so they also work right to left.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Returning true tells ItemTouchHelper the move happened, so the drag continues from the
        // new slot; the adapter must already have moved the item.
        adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onDelete(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // With ACTION_STATE_IDLE the holder may be null; the instanceof test also rules that out.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) viewHolder).onSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Runs after super has reset the row's translation. The holder gets the adapter and
        // whether touch is currently disabled.
        if (viewHolder instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) viewHolder).onClear(adapter, !adapter.enableTouch());
        }
    }

    public interface ItemTouchHandle {
        void onItemMove(int fromPosition, int toPosition);

        void onDelete(int pos);

        boolean enableTouch();
    }

    public interface ItemTouchViewHolder {
        void onSelected();

        void onClear(PanelAdapter adapter, boolean edit);
    }
}
