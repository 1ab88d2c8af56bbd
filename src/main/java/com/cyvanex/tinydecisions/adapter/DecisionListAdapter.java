/*
 * Shows the user's decisions as swipeable rows and turns taps and touches on each row into
 * navigation, deletion and drag sorting. A tap on a row's content opens MainActivity and the info
 * icon opens DecisionDetailActivity, each with the tapped decision's id. Three fields carry shared
 * state: mIsEdit for the edit mode, mItemViews for every row view bound so far, and mRightOpenItem
 * for the row whose right-side delete area is open. setEdit pushes the mode to the recorded rows.
 * Each row's state listener keeps mRightOpenItem current, and the remove handler notifies the
 * removal first and then drops the entry from the list.
 */
package com.cyvanex.tinydecisions.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvanex.tinydecisions.R;
import com.cyvanex.tinydecisions.activity.DecisionDetailActivity;
import com.cyvanex.tinydecisions.activity.MainActivity;
import com.cyvanex.tinydecisions.persistence.db.Decision;
import com.cyvanex.tinydecisions.util.Constants;
import com.cyvanex.tinydecisions.view.DecisionListItemView;

import java.util.ArrayList;
import java.util.List;

public class DecisionListAdapter
        extends RecyclerView.Adapter<DecisionListAdapter.ViewHolder> {

    /**
     * Null until setDecisions is called, in which case getItemCount reports 0 and nothing is
     * bound.
     */
    private List<Decision> mDecisions;
    private boolean mIsEdit = false;
    /**
     * Each row view bound so far, so that setEdit can reach rows that are already on screen; views
     * are added once and never removed here.
     */
    private ArrayList<DecisionListItemView> mItemViews = new ArrayList<>();
    private DecisionListItemView.OnItemSortListener mOnItemSortListener;
    /**
     * At most one row at a time; the touch handlers use it to close that row before any other row
     * can open or start a drag.
     */
    private DecisionListItemView mRightOpenItem;

    /**
     * Keeps the given list itself rather than a copy, so the remove handler below also shortens
     * the caller's list.
     */
    public void setDecisions(List<Decision> decisions) {
        mDecisions = decisions;
        notifyDataSetChanged();
    }

    public List<Decision> getDecisions() {
        return mDecisions;
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The cast requires decision_list_item's root view to be a DecisionListItemView, otherwise
        // it throws ClassCastException.
        DecisionListItemView itemView = (DecisionListItemView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.decision_list_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, int position) {

        final DecisionListItemView decisionListItemView = viewHolder.mItemView;

        // Recycled views come through here many times, so the contains check keeps each one in the
        // list only once.
        if (!mItemViews.contains(decisionListItemView)) {
            mItemViews.add(decisionListItemView);
        }

        // Gives views created or rebound after the last setEdit call the current mode.
        decisionListItemView.enableEdit(mIsEdit);

        viewHolder.mItemView.setTitle(mDecisions.get(position).getQuestionName());
        viewHolder.mContentLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), MainActivity.class);
                // Looks the position up at click time instead of using the bound position, which
                // can be stale after items move. Clicks without a position are ignored.
                if (viewHolder.getAdapterPosition() < 0) return;
                intent.putExtra(Constants.EXTRA_DECISION_ID, mDecisions.get(viewHolder.getAdapterPosition()).getId());
                v.getContext().startActivity(intent);
            }
        });

        // 信息编辑Button
        viewHolder.mItemView.mInfoIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                if (context == null || viewHolder.getAdapterPosition() < 0) return;
                Intent intent = new Intent(v.getContext(), DecisionDetailActivity.class);
                intent.putExtra(Constants.EXTRA_DECISION_ID, mDecisions.get(viewHolder.getAdapterPosition()).getId());
                context.startActivity(intent);
            }
        });

        // 删除按钮：编辑时若有右侧展开的项则先将其收回，否则展开本项的右侧删除区
        viewHolder.mDeleteIV.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts only on ACTION_DOWN and returns true to consume the gesture. In edit mode,
                // if another row is already open, the first press slides that row back left
                // instead of opening this one.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mIsEdit && mRightOpenItem != null) {
                        mRightOpenItem.openLeft();
                    } else {
                        decisionListItemView.openRight();
                    }
                }
                return true;
            }
        });
        viewHolder.mRemoveTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time. A negative value means the row is no longer
                // in the adapter, and the click is then ignored.
                int pos = viewHolder.getAdapterPosition();
                if (pos >= 0) {
                    mRightOpenItem = null;
                    notifyItemRemoved(pos);
                    // Dropped after the notice, whose observer deletes the decision at pos from
                    // storage, so the list matches the rows left.
                    mDecisions.remove(pos);
                }
            }
        });

        // 触摸Sort图标开始拖动排序
        viewHolder.mSortIV.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mIsEdit && mRightOpenItem != null) {
                    mRightOpenItem.openLeft();
                } else {
                    // Starts a drag only when no row is open on the right. setOnItemSortListener
                    // must have been called before the first touch. Returning false leaves the
                    // touch for other handlers.
                    mOnItemSortListener.onStartDrags(viewHolder);
                }
                return false;
            }
        });

        // Sets mRightOpenItem when a row opens right, and clears it only when that same row opens
        // left or closes, so another row's change cannot clear it.
        decisionListItemView.setOnDragStateChangeListener(new DecisionListItemView.OnStateChangeListener() {
            @Override
            public void onLeftOpen(DecisionListItemView decisionListItemView) {
                if (mRightOpenItem == decisionListItemView) {
                    mRightOpenItem = null;
                }
            }

            @Override
            public void onRightOpen(DecisionListItemView decisionListItemView) {
                if (mRightOpenItem != decisionListItemView) {
                    mRightOpenItem = decisionListItemView;
                }
            }

            @Override
            public void onClose(DecisionListItemView decisionListItemView) {
                if (mRightOpenItem == decisionListItemView) {
                    mRightOpenItem = null;
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return mDecisions == null ? 0 : mDecisions.size();
    }

    /**
     * Entering edit mode slides every recorded row to its left-open state, and leaving it closes
     * them; the edit controls of each row are then switched to match.
     */
    public void setEdit(boolean isEdit) {
        mIsEdit = isEdit;

        if (mIsEdit) {
            openLeftAll();
        } else {
            closeAll();
        }

        for (DecisionListItemView itemView : mItemViews) {
            itemView.enableEdit(mIsEdit);
        }
    }

    public void setOnItemSortListener(DecisionListItemView.OnItemSortListener onItemSortListener) {
        mOnItemSortListener = onItemSortListener;
    }

    private void closeAll() {
        for (DecisionListItemView itemView : mItemViews) {
            itemView.close();
        }
    }

    private void openLeftAll() {
        for (DecisionListItemView itemView : mItemViews) {
            itemView.openLeft();
        }
    }

    public boolean isEditMode() {
        return mIsEdit;
    }

    public DecisionListItemView getRightOpenItem() {
        return mRightOpenItem;
    }

    /**
     * Looks up the row's child views once by id and casts the root view to DecisionListItemView
     * for the handlers above.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout mContentLL;
        public ImageView mDeleteIV;
        public TextView mRemoveTV;
        public DecisionListItemView mItemView;
        public ImageView mSortIV;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            mItemView = (DecisionListItemView) itemView;
            mContentLL = itemView.findViewById(R.id.ll_decision_list_item_content);
            mDeleteIV = itemView.findViewById(R.id.iv_decision_item_delete);
            mRemoveTV = itemView.findViewById(R.id.tv_decision_item_remove);
            mSortIV = itemView.findViewById(R.id.iv_decision_item_sort);
        }
    }
}
