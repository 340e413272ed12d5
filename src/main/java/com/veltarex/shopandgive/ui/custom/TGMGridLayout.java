/*
 * GridLayoutManager that keeps the inherited constructors but reports no support for predictive
 * item animations.
 */
package com.veltarex.shopandgive.ui.custom;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;

public class TGMGridLayout extends GridLayoutManager {
    public TGMGridLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public TGMGridLayout(Context context, int spanCount) {
        super(context, spanCount);
    }

    public TGMGridLayout(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    /**
     * Returning false means RecyclerView runs no pre-layout pass to predict how items move when
     * they are added or removed.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
