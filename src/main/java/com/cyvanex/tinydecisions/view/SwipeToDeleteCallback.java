/*
 * Lets a long press drag list rows up and down, and reports each step of a drag to an item-sort
 * listener, which does the reordering. No swipe directions are granted.
 */
package com.cyvanex.tinydecisions.view;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class SwipeToDeleteCallback extends ItemTouchHelper.Callback {

    private DecisionListItemView.OnItemSortListener mOnItemSortListener;

    public SwipeToDeleteCallback(DecisionListItemView.OnItemSortListener onItemSortListener) {
        mOnItemSortListener = onItemSortListener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag flags are UP and DOWN. Swipe flags are 0, so no swipe gesture is offered for any
        // row.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning true tells ItemTouchHelper that the move was accepted, so the drag carries on
        // from the target's position.
        mOnItemSortListener.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
