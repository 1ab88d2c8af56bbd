package com.cyvanex.tinydecisions.view;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyvanex.tinydecisions.R;

/**
 * A item decoration class that add dp16 margin to the top of every view item except the first.
 */

public class MarginTopItemDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                               @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int itemPosition = parent.getChildAdapterPosition(view);
        // Position 0 keeps a top offset of 0, so the gap only appears between items and never
        // above the list.
        if (itemPosition != 0) {
            // A view with no adapter position (NO_POSITION, -1) also gets the margin. getDimension
            // returns pixels as a float, and the cast truncates any fraction.
            outRect.top = (int) view.getResources().getDimension(R.dimen.decision_margin_16);
        }
    }
}
