/*
 * Each frame, onDrawOver takes the first visible row and asks the listener for its section's
 * header position and layout. It binds that data into one cached header view and measures and lays
 * it out by hand, since the view is never attached to the list. It then finds the row under the
 * header's bottom edge; if that row is a header, the canvas is shifted up by the overlap before
 * drawing.
 */
package com.cyvanex.tinydecisions.view;

import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Draws the header of the section at the top of the list over the rows, so it stays in place
 * while they scroll; the next header pushes it up as it arrives.
 */
public class StickHeaderItemDecoration extends RecyclerView.ItemDecoration {

    private final StickyHeaderInterface mListener;
    /**
     * Detached header view reused across frames; it is replaced only when the header layout id
     * changes.
     */
    private View mHeader;
    private int mHeaderLayout;

    public StickHeaderItemDecoration(@NonNull StickyHeaderInterface listener) {
        mListener = listener;
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        // Child 0 is the topmost laid-out row; an empty list draws nothing.
        View topChild = parent.getChildAt(0);
        if (topChild == null) {
            return;
        }
        // A row that is being removed has no adapter position, so no header is drawn for that
        // frame.
        int topChildPosition = parent.getChildAdapterPosition(topChild);
        if (topChildPosition == RecyclerView.NO_POSITION) {
            return;
        }
        int headerPosition = mListener.getHeaderPositionForItem(topChildPosition);
        // The header view is inflated once per layout and bound again for each frame.
        int headerLayout = mListener.getHeaderLayout(headerPosition);
        if (mHeader == null || mHeaderLayout != headerLayout) {
            mHeader = LayoutInflater.from(parent.getContext()).inflate(headerLayout, parent, false);
            mHeaderLayout = headerLayout;
        }
        mListener.bindHeaderData(mHeader, headerPosition);
        // Without measuring and laying it out here, the unattached view has no size, and getBottom
        // below would be 0.
        fixLayoutSize(parent, mHeader);

        View contactChild = getChildInContact(parent, mHeader.getBottom());
        c.save();
        // Example: with a header height of 48 and the next header's top at 30, the canvas shifts
        // by -18, so the two headers touch.
        if (contactChild != null && mListener.isHeader(parent.getChildAdapterPosition(contactChild))) {
            // The next header pushes the current one up.
            c.translate(0, contactChild.getTop() - mHeader.getHeight());
        }
        mHeader.draw(c);
        c.restore();
    }

    private View getChildInContact(RecyclerView parent, int contactPoint) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Top is inclusive and bottom exclusive, so a row ending exactly on the line does not
            // count, and the row starting there does.
            if (child.getBottom() > contactPoint && child.getTop() <= contactPoint) {
                return child;
            }
        }
        return null;
    }

    private void fixLayoutSize(ViewGroup parent, View view) {
        // Width is exact to the list; height is unspecified so the header takes the height it asks
        // for.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(), view.getLayoutParams().width);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(), view.getLayoutParams().height);
        view.measure(childWidthSpec, childHeightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    public interface StickyHeaderInterface {
        /**
         * @return the position of the header of the section that holds itemPosition
         */
        int getHeaderPositionForItem(int itemPosition);

        void bindHeaderData(View header, int headerPosition);

        int getHeaderLayout(int headerPosition);

        boolean isHeader(int itemPosition);
    }
}
