/*
 * LinearLayoutManager variant that turns off predictive item animations; AchievementFragment uses
 * it for its list.
 */
package com.veltarex.shopandgive.ui.custom;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

public class TGMLinearLayout extends LinearLayoutManager {
    public TGMLinearLayout(Context context) {
        super(context);
    }

    public TGMLinearLayout(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public TGMLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * False means RecyclerView does no pre-layout pass to predict where items move when the data
     * changes.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
