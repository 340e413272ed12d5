/*
 * Row of dot images used as a page indicator. setTotalPages grows or shrinks the row to the page
 * count, and setCurrentPage paints the dot at the chosen index purple and every other dot white.
 * The images list mirrors, in order, the child views added here, so list indices match page
 * numbers.
 */
package com.veltarex.shopandgive.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.veltarex.shopandgive.R;
import com.veltarex.shopandgive.util.Util;

import java.util.ArrayList;
import java.util.List;

public class Pager extends LinearLayout
{
    /**
     * Holds the dots in display order and is kept in step with the views added to this layout.
     */
    private List<ImageView> images = new ArrayList<>();

    private int currentPage;

    public Pager(Context context) {
        super(context);
    }

    public Pager(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public Pager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTotalPages(int totalPages)
    {
        // Removes surplus dots from the end, detaching each from its parent before dropping it
        // from the list; going from 5 pages to 3 removes index 4, then index 3.
        while(images.size() > totalPages)
        {
            ImageView img = images.get(images.size() - 1);
            ((ViewManager)img.getParent()).removeView(img);
            images.remove(images.size() - 1);
        }

        // Two dp of padding on each side spaces neighbouring dots apart.
        int padding = (int) Util.dpToPx(getContext(), 2);

        // New dots start white, so setCurrentPage must be called again to mark the current one.
        while(images.size() < totalPages)
        {
            ImageView img = new ImageView(getContext());
            img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            img.setPadding(padding, 0, padding, 0);
            img.setImageResource(R.drawable.pager_white);
            addView(img);

            images.add(img);
        }
    }

    public void setCurrentPage(int page)
    {
        // The page is stored without a range check; an index outside 0..size-1 leaves every dot
        // white.
        currentPage = page;

        for(int i = 0; i < images.size(); i++)
        {
            if(i == page)
                images.get(i).setImageResource(R.drawable.pager_purple);
            else
                images.get(i).setImageResource(R.drawable.pager_white);
        }
    }

    public int getCurrentPage()
    {
        return currentPage;
    }
}
