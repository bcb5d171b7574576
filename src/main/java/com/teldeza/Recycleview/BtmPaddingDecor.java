/*
 * Adds a bottom offset under the last row of a list, so the final item is not flush with the
 * list's end, and drops it while the adapter is still filling in rows.
 */
package com.teldeza.Recycleview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class BtmPaddingDecor  extends RecyclerView.ItemDecoration {

    private int mBottomOffset;

    public BtmPaddingDecor(int bottomOffset) {
        mBottomOffset = bottomOffset;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int dataSize = state.getItemCount();
        int position = parent.getChildAdapterPosition(view);
        // The cast requires the list's adapter to be a PanelAdapter. While it is adding rows, or
        // if a row is not the last, no offset is applied.
        if (((PanelAdapter)parent.getAdapter()).isAddingStarted() || dataSize <= 0 || position != dataSize - 1) {
            outRect.set(0, 0, 0, 0);
        } else {
            outRect.set(0, 0, 0, mBottomOffset);
        }
    }

}
