/*
 * RecyclerView that attaches an ItemTouchHelper built on a SwipeToDeleteCallback holding this
 * view. When the adapter is a DecisionListAdapter, the view registers itself as the adapter's sort
 * listener, so drag starts and moves come back here. A move swaps the two entries in the adapter's
 * decision list and notifies the adapter. On each touch move it reads the right-open row and edit
 * mode from the adapter and, in edit mode, sends that row back to its left-open position.
 */
package com.cyvanex.tinydecisions.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.cyvanex.tinydecisions.adapter.DecisionListAdapter;

import java.util.Collections;

public class EditableRecyclerView extends RecyclerView implements DecisionListItemView.OnItemSortListener {
    // 列表中右侧处于滑开状态的item
    private DecisionListItemView mRightOpenItem;
    private boolean mEditEnabled;

    /**
     * Created at field initialisation and attached in the three-argument constructor, which the
     * other two constructors call.
     */
    private ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(new SwipeToDeleteCallback(this));

    public EditableRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public EditableRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public EditableRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mItemTouchHelper.attachToRecyclerView(this);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        // Only a DecisionListAdapter gets this view as its sort listener. Other adapters never
        // call onStartDrags or onItemMove.
        if (adapter instanceof DecisionListAdapter) {
            ((DecisionListAdapter) adapter).setOnItemSortListener(this);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_MOVE) {
            if (getAdapter() instanceof DecisionListAdapter) {
                DecisionListAdapter adapter = (DecisionListAdapter) getAdapter();
                // These fields are refreshed only when the adapter is a DecisionListAdapter.
                // Otherwise they keep their last values.
                mRightOpenItem = adapter.getRightOpenItem();
                mEditEnabled = adapter.isEditMode();
            }

            if (mEditEnabled && mRightOpenItem != null) {
                // openLeft slides a right-open row back to the position where its delete icon
                // shows, so scrolling in edit mode folds away the remove label.
                mRightOpenItem.openLeft();
            }
        }
        return super.onTouchEvent(e);
    }


    @Override
    public void onStartDrags(final ViewHolder holder) {
        // Starts a drag on demand, without waiting for a long press on the row.
        mItemTouchHelper.startDrag(holder);
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {

        DecisionListAdapter adapter = (DecisionListAdapter) getAdapter();
        // Swaps the entries in place: moving 0 to 1 on [A, B, C] gives [B, A, C]. notifyItemMoved
        // then animates that single row instead of rebinding the whole list.
        Collections.swap(adapter.getDecisions(), fromPosition, toPosition);
        adapter.notifyItemMoved(fromPosition, toPosition);
    }
}
