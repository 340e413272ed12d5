/*
 * Coordinator behavior for a scrolling view that pins its vertical offset to zero whenever an
 * AppBarLayout it depends on changes, instead of placing the view below the app bar. The content
 * therefore stays at the top of the parent, underneath the app bar.
 */
package com.veltarex.shopandgive.ui.custom;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

public class AppBarTransparentScrollingViewBehavior extends AppBarLayout.ScrollingViewBehavior {
    public AppBarTransparentScrollingViewBehavior() {
        super();
    }

    public AppBarTransparentScrollingViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // The result of updateOffset is ignored, and the method always reports false to the
        // CoordinatorLayout.
        updateOffset(parent, child, dependency);
        return false;
    }

    private boolean updateOffset(CoordinatorLayout parent, View child, View dependency) {
        final CoordinatorLayout.Behavior behavior =
                ((android.support.design.widget.CoordinatorLayout.LayoutParams) dependency.getLayoutParams()).getBehavior();
        // Only dependencies driven by an AppBarLayout behavior reset the offset; other
        // dependencies leave it unchanged.
        if (behavior instanceof AppBarLayout.Behavior) {
            int offset = 0;
            setTopAndBottomOffset(offset);
            return true;
        }
        return false;
    }
}
