/*
 * Item decoration that spreads a fixed spacing evenly across the columns of a grid RecyclerView.
 * It derives each child's column from its adapter position. With a MerchantsAdapter, the grid-info
 * and search-footer positions get only vertical spacing, and later items are shifted back one slot
 * past the grid-info row.
 */
package com.veltarex.shopandgive.ui.home;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingDecorator extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;
    private boolean includeEdge;

    public GridSpacingDecorator(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view); // item position
        int column = position % spanCount; // item column
        boolean gridInfo = false;
        boolean searchFooter = false;

        if (parent.getAdapter() instanceof MerchantsAdapter) {

            MerchantsAdapter adapter = (MerchantsAdapter) parent.getAdapter();
            gridInfo = (adapter.getGridInfoPosition() == position);
            searchFooter = (adapter.getSearchFooterPosition() == position);

            // Later items are counted as if the info row were absent; with spanCount 2 and info at
            // 0, position 3 gives column (3-1)%2 = 0.
            if (adapter.getGridInfoPosition() != -1 && adapter.getGridInfoPosition() < position) {
                column = (position - 1) % spanCount; // item column
            }
        }

        if (gridInfo || searchFooter) {
            outRect.top = spacing;
            outRect.bottom = includeEdge ? spacing : 0;

        } else {
            if (includeEdge) {
                // Each item's left plus right equals spacing plus spacing/spanCount; with
                // spanCount 3 and spacing 30, columns give left/right 30/10, 20/20 and 10/30, so
                // every gap and both outer edges are 30.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // Uses the raw position, so only the first spanCount adapter positions get top
                // spacing.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }

                outRect.bottom = spacing; // item bottom

            } else {
                // Same example gives 0/20, 10/10 and 20/0, so inner gaps are 30 and the outer
                // edges 0; the integer division truncates when spacing is not a multiple of
                // spanCount.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)

                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }
}
