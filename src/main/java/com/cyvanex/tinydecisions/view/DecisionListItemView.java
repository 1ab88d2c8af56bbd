/*
 * Row view for the decision list whose content row rests in one of three positions. Closed puts
 * the content at x 0. Left-open shifts it right by the delete width, showing the delete icon on
 * the left and the sort icon on the right. Right-open shifts it left to show the remove label. The
 * ViewDragHelper never captures touches; it only animates these moves through smoothSlideViewTo,
 * and computeScroll advances each frame. onMeasure and onLayout place every child by hand
 * according to mEditEnabled, and enableEdit only sets that flag, so a change takes effect at the
 * next measure and layout pass. openLeft and close always notify the state listener, while
 * openRight notifies it only when it actually moves.
 */
package com.cyvanex.tinydecisions.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvanex.tinydecisions.R;

/**
 * 定制的列表item，处理滑动删除、滑动菜单展开等效果
 */
public class DecisionListItemView extends FrameLayout {
    public LinearLayout mContentLL;
    public ImageView mInfoIV;
    public TextView mTitleTV;
    public ImageView mDeleteIV;
    public TextView mRemoveTV;
    public ImageView mSortIV;

    private int mWidth;
    private int mHeight;
    private int mDeleteWidth;
    private int mSortWidth;
    private int mRemoveWidth;
    private int mMarginWidth;
    private int mInfoWidth;

    /**
     * Read only in onMeasure and onLayout, which give the edit-mode and normal-mode geometry.
     */
    private boolean mEditEnabled = false;

    /**
     * itemView左右展开、关闭的状态变化监听器
     */
    private OnStateChangeListener mOnStateChangeListener;

    /**
     * 用于平滑滑动内容区域的ViewDragHelper，不直接捕获拖动
     */
    private ViewDragHelper mDragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {

        /**
         * 不捕获任何子View的拖动
         */
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Returning false means a finger never drags the content. Movement comes only from
            // smoothSlideViewTo.
            return false;
        }

        /**
         * 在view位置改变后回调此方法
         */
        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // The delete and sort icons are shifted by the same dx, so they travel with the
            // content. Opening left from x 0 moves the delete icon from -mDeleteWidth..0 to
            // 0..mDeleteWidth. The remove label is not moved.
            if (changedView == mContentLL) {
                mDeleteIV.offsetLeftAndRight(dx);
                mSortIV.offsetLeftAndRight(dx);
            }
            invalidate();
        }
    });

    public DecisionListItemView(Context context) {
        this(context, null);
    }

    public DecisionListItemView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public DecisionListItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mContentLL = findViewById(R.id.ll_decision_list_item_content);
        mInfoIV = findViewById(R.id.iv_decision_item_info);
        mTitleTV = findViewById(R.id.tv_decision_list_item_title);
        mDeleteIV = findViewById(R.id.iv_decision_item_delete);
        mRemoveTV = findViewById(R.id.tv_decision_item_remove);
        mSortIV = findViewById(R.id.iv_decision_item_sort);
        mSortIV.setLongClickable(true);

        // Dimension values are in pixels and are truncated to int.
        mMarginWidth = (int) getResources().getDimension(R.dimen.decision_margin_16);
        mDeleteWidth = (int) getResources().getDimension(R.dimen.decision_icon_width_48);
        mSortWidth = (int) getResources().getDimension(R.dimen.decision_icon_width_48);
        mRemoveWidth = (int) getResources().getDimension(R.dimen.decision_list_item_remove_width);
        mInfoWidth = (int) getResources().getDimension(R.dimen.decision_icon_width_48);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The size is cached because onLayout places the remove label, sort icon and content from
        // it.
        this.mWidth = w;
        this.mHeight = h;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The remove label always sits at the right edge, mRemoveWidth wide, and shows once the
        // content slides left.
        mRemoveTV.layout(mWidth - mRemoveWidth, 0, mWidth, mHeight);

        if (mEditEnabled) {
            // In edit mode the content starts after the delete icon. onMeasure has already
            // narrowed it by the delete and sort widths, so the sort icon fits at the right.
            mContentLL.layout(mDeleteWidth, 0, mDeleteWidth + mContentLL.getMeasuredWidth(), mHeight);

            // Title and info icon are placed relative to the content row. The info icon is centred
            // vertically: with mHeight 144 and a measured height of 48 it spans 48 to 96.
            mTitleTV.layout(0, 0, mTitleTV.getMeasuredWidth(), mHeight);
            mInfoIV.layout(mTitleTV.getMeasuredWidth(),
                    (mHeight - mInfoIV.getMeasuredHeight()) / 2,
                    mTitleTV.getMeasuredWidth() + mInfoWidth,
                    (mHeight - mInfoIV.getMeasuredHeight()) / 2 +
                            mInfoIV.getMeasuredHeight()
            );
            mDeleteIV.layout(0, 0, mDeleteWidth, mHeight);
            mSortIV.layout(mWidth - mSortWidth, 0, mWidth, mHeight);

            mSortIV.setVisibility(View.VISIBLE);
            mDeleteIV.setVisibility(View.VISIBLE);
        } else {
            // layout paddingLeft and paddingRight by mMarginWidth
            mContentLL.layout(mMarginWidth, 0, mContentLL.getMeasuredWidth() - mMarginWidth, mHeight);

            mTitleTV.layout(0, 0, mTitleTV.getMeasuredWidth(), mHeight);
            mInfoIV.layout(mTitleTV.getMeasuredWidth(),
                    (mHeight - mInfoIV.getMeasuredHeight()) / 2,
                    mTitleTV.getMeasuredWidth() + mInfoWidth,
                    (mHeight - mInfoIV.getMeasuredHeight()) / 2 +
                            mInfoIV.getMeasuredHeight()
            );
            // The delete icon is parked just off the left edge, so the dx offsets in
            // onViewPositionChanged can slide it into view.
            mDeleteIV.layout(-mDeleteWidth, 0, 0, mHeight);

            mSortIV.setVisibility(View.INVISIBLE);
            mDeleteIV.setVisibility(View.INVISIBLE);
            mRemoveTV.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // in edit mode the content leaves room for the delete and sort icons
        mContentLL.measure(widthMeasureSpec, heightMeasureSpec);
        // Measured twice: the first pass gives the full width, and the second re-measures at an
        // exact, possibly narrower size. In edit mode 1080 minus 144 for delete and 144 for sort
        // gives 792.
        int contentWidth = mContentLL.getMeasuredWidth();
        int contentWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec, 0,
                mEditEnabled ? (contentWidth - mDeleteWidth - mSortWidth) : contentWidth
        );
        mContentLL.measure(contentWidthMeasureSpec, heightMeasureSpec);
        contentWidth = mContentLL.getMeasuredWidth();

        // 裁剪出空间用以临时显示mInfoIV图标
        int titleWidth = mEditEnabled ? (contentWidth - mInfoWidth) : (contentWidth - 2 * mMarginWidth - mInfoWidth);

        mTitleTV.measure(getChildMeasureSpec(widthMeasureSpec, 0, titleWidth), heightMeasureSpec);
    }


    @Override
    public void computeScroll() {
        // continueSettling(true) advances the slide by one step. Another frame is posted while the
        // slide is still in progress.
        invalidate();
        super.computeScroll();
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public void setTitle(String name) {
        mTitleTV.setText(name);
    }

    public void enableEdit(boolean enable) {
        // Only sets the flag; the caller must trigger a new layout for the geometry to change.
        this.mEditEnabled = enable;
    }

    /**
     * Listeners are told before the slide starts. The content moves to x mDeleteWidth, revealing
     * the delete icon on the left and the sort icon on the right.
     */
    public void openLeft() {
        if (mOnStateChangeListener != null) {
            mOnStateChangeListener.onLeftOpen(this);
        }

        mDeleteIV.setVisibility(View.VISIBLE);
        mSortIV.setVisibility(View.VISIBLE);
        mDragHelper.smoothSlideViewTo(mContentLL, mDeleteWidth, 0);
        invalidate();
    }

    public void openRight() {
        // Only proceeds from the left-open position, when the content's left edge equals
        // mDeleteWidth. Otherwise the call does nothing. The target is -(mRemoveWidth -
        // mDeleteWidth): with a remove width of 240 and a delete width of 144 the content ends at
        // -96.
        if (mContentLL.getLeft() == mDeleteWidth) {
            if (mOnStateChangeListener != null) {
                mOnStateChangeListener.onRightOpen(this);
            }

            mRemoveTV.setVisibility(View.VISIBLE);
            mDragHelper.smoothSlideViewTo(mContentLL, -(mRemoveWidth - mDeleteWidth), 0);
            invalidate();
        }
    }

    public void close() {
        if (mOnStateChangeListener != null) {
            mOnStateChangeListener.onClose(this);
        }

        // A positive left edge means the row was left-open, so only the delete icon is hidden.
        // Otherwise the remove label is hidden as well. Either way the content slides back to 0.
        if (mContentLL.getLeft() > 0) {
            mDeleteIV.setVisibility(View.INVISIBLE);
        } else {
            mDeleteIV.setVisibility(View.INVISIBLE);
            mRemoveTV.setVisibility(View.INVISIBLE);
        }

        mSortIV.setVisibility(View.INVISIBLE);
        mDragHelper.smoothSlideViewTo(mContentLL, 0, 0);
        invalidate();
    }

    public void setOnDragStateChangeListener(OnStateChangeListener listener) {
        this.mOnStateChangeListener = listener;
    }

    /**
     * Sort callbacks from a row: onStartDrags asks to begin dragging the given holder, and
     * onItemMove asks to swap two positions. EditableRecyclerView implements both.
     */
    public interface OnItemSortListener {
        void onStartDrags(final RecyclerView.ViewHolder holder);

        void onItemMove(int fromPosition, int toPosition);
    }

    /**
     * Called at the start of openLeft and close, and in openRight only when the row is left-open.
     */
    public interface OnStateChangeListener {
        void onLeftOpen(DecisionListItemView itemView);

        void onRightOpen(DecisionListItemView itemView);

        void onClose(DecisionListItemView itemView);
    }
}
