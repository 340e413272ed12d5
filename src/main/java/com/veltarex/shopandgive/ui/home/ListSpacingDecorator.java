/*
 * Item decoration that adds a fixed gap below each list item except the last.
 */
package com.veltarex.shopandgive.ui.home;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ListSpacingDecorator extends RecyclerView.ItemDecoration {

    private int spacing;

    public ListSpacingDecorator(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view); // item position

        // The adapter's item count finds the last item; with 5 items, positions 0 to 3 get the gap
        // and 4 does not.
        if (position != (parent.getAdapter().getItemCount() - 1)) {
            outRect.bottom = spacing; // item bottom
        }
    }
}
