/*
 * Shows a bar with two buttons that each drop a list of choices into one shared container, plus a
 * list/grid toggle. Each list is a column of DropdownItem rows; the menu listens to every row,
 * moves the selection, updates the left label and collapses. Opening and closing animate the
 * container's height, and the expanded, leftMenuVisible and rightMenuVisible flags record which
 * list is open. Selection lives only in the rows' selected state.
 */
package com.veltarex.shopandgive.ui.custom.dropdown;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltarex.shopandgive.R;
import com.veltarex.shopandgive.util.Util;

import java.util.ArrayList;
import java.util.List;

public class DropdownMenu extends LinearLayout implements DropdownItemClickListener {

    private static final int ANIM_DURATION = 150;

    private View rootView;
    private FrameLayout layOptionsContainer;
    private LinearLayout layLeftMenu;
    private LinearLayout layRightMenu;
    private TextView lblLeftMenu;
    private ImageView imgLeftMenu;
    private LinearLayout layRightButton;
    private LinearLayout layLeftButton;
    /**
     * Holds only the DropdownItem rows, in option order, without separators, so an index here
     * equals the index in the options array.
     */
    private List<DropdownItem> leftItems = new ArrayList<>();
    private List<DropdownItem> rightItems = new ArrayList<>();
    /**
     * The click handlers read this together with the two visibility flags to choose between
     * closing and switching lists.
     */
    private boolean expanded = false;
    private boolean rightMenuVisible = false;
    private boolean leftMenuVisible = false;

    private DropDownMenuListener listener;

    private ImageButton btnListGrid;
    private TextView lblSearchResults;

    private boolean gridView = true;

    /**
     * The running expand or collapse, cancelled when the next one starts.
     */
    private ValueAnimator valueAnimator;

    public DropdownMenu(Context context, AttributeSet attrs) {
        super(context, attrs);

        configureUI(context);

    }

    private void configureUI(Context context) {

        rootView = LayoutInflater.from(context).inflate(R.layout.dropdown_menu,this,true);

        layOptionsContainer = (FrameLayout)rootView.findViewById(R.id.layOptionsContainer);
        layLeftMenu = (LinearLayout)rootView.findViewById(R.id.layLeftMenu);
        layRightMenu = (LinearLayout)rootView.findViewById(R.id.layRightMenu);
        layRightButton = (LinearLayout)rootView.findViewById(R.id.layRightButton);
        layLeftButton = (LinearLayout)rootView.findViewById(R.id.layLeftButton);
        lblLeftMenu = (TextView)rootView.findViewById(R.id.lblLeftMenu);
        imgLeftMenu = (ImageView)rootView.findViewById(R.id.imgLeftMenu);
        lblSearchResults = (TextView)rootView.findViewById(R.id.lblSearchResults);
        btnListGrid = (ImageButton)rootView.findViewById(R.id.btnListGrid);
        btnListGrid.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // The drawable is chosen from the new mode, then the listener hears exactly one of
                // the two callbacks.
                gridView = !gridView;

                btnListGrid.setImageDrawable(ContextCompat.getDrawable(getContext(),gridView ?
                                R.drawable.list_icon : R.drawable.grid_icon));

                if(gridView && listener != null) {
                    listener.gridViewSelected();
                } else if(listener != null) {
                    listener.listViewSelected();
                }

            }
        });

        layLeftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // A second tap on the open left list closes it; a tap while closed or while the
                // right list is open switches to the left list.
                if(expanded && leftMenuVisible) {
                    collapse();
                } else {

                    leftMenuVisible = true;
                    rightMenuVisible = false;
                    updateMenuIcons();

                    // Measured at this view's exact width with no height limit, so the full
                    // content height is known even while the container is 0 high.
                    layLeftMenu.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    int height = layLeftMenu.getMeasuredHeight();

                    // Both lists share one FrameLayout; bringing this one to the front makes it
                    // the list that is seen.
                    layLeftMenu.bringToFront();
                    expand(height);
                }

            }
        });

        layRightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                if(expanded && rightMenuVisible) {
                    collapse();
                } else {

                    leftMenuVisible = false;
                    rightMenuVisible = true;
                    updateMenuIcons();

                    layRightMenu.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    int height = layRightMenu.getMeasuredHeight();

                    layRightMenu.bringToFront();
                    expand(height);
                }

            }
        });

        // Starts closed at zero height, with no animation.
        collapseNow();
        expanded = false;

    }

    /**
     * Sets the mode without notifying the listener, unlike the toggle button.
     */
    public void setListViewSelected(boolean listViewSelected) {

        gridView = !listViewSelected;
        btnListGrid.setImageDrawable(ContextCompat.getDrawable(getContext(),gridView ?
                R.drawable.list_icon : R.drawable.grid_icon));

    }

    private void collapseNow() {

        ViewGroup.LayoutParams params = layOptionsContainer.getLayoutParams();
        params.height = 0;
        layOptionsContainer.setLayoutParams(params);

    }

    private void expand(int height) {

        layOptionsContainer.bringToFront();

        // Cancelling the running animation first keeps two animators from writing the same layout
        // params.
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        // Starting from the current height lets a switch continue smoothly, e.g. from 120px
        // straight to the new list's 200px.
        valueAnimator = ValueAnimator.ofInt(layOptionsContainer.getHeight(),height);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                int value = (int)animation.getAnimatedValue();

                ViewGroup.LayoutParams params = layOptionsContainer.getLayoutParams();
                params.height = value;
                layOptionsContainer.setLayoutParams(params);
                expanded = true;

            }
        });
        valueAnimator.setDuration(ANIM_DURATION);
        valueAnimator.start();

    }

    public void collapse() {

        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        valueAnimator = ValueAnimator.ofInt(layOptionsContainer.getHeight(),0);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                int value = (int)animation.getAnimatedValue();

                ViewGroup.LayoutParams params = layOptionsContainer.getLayoutParams();
                params.height = value;
                layOptionsContainer.setLayoutParams(params);
                // The flags are cleared from the first frame, so a tap during the closing
                // animation is treated as a request to open.
                leftMenuVisible = false;
                rightMenuVisible = false;
                expanded = false;
                updateMenuIcons();

            }
        });
        valueAnimator.setDuration(ANIM_DURATION);
        valueAnimator.start();

    }

    /**
     * selectedIndex must lie in 0..options.length-1, or the label lookup throws
     * ArrayIndexOutOfBoundsException after the rows are built.
     */
    public void setLeftMenu(String[] options,int selectedIndex) {

        setMenuOptions(options,layLeftMenu,leftItems,selectedIndex);

        lblLeftMenu.setText(options[selectedIndex]);

    }

    /**
     * No label is updated here, so an out-of-range index just leaves no row selected.
     */
    public void setRightMenu(String[] options,int selectedIndex) {

        setMenuOptions(options,layRightMenu,rightItems,selectedIndex);

    }

    public void selectLeftMenu(int selectedIndex) {

        // Indexes up to size-1 are applied: with 3 rows, 0 to 2 take effect and 3 is ignored.
        if(leftItems != null && leftItems.size() - 1 >= selectedIndex) {

            for(int i = 0; i < leftItems.size(); i++) {

                DropdownItem item = leftItems.get(i);

                if(i == selectedIndex) {
                    lblLeftMenu.setText(item.getLabel());
                    item.setSelected(true);
                } else {
                    item.setSelected(false);
                }

            }

        }

    }

    public void selectRightMenu(int selectedIndex) {

        if(rightItems != null  && rightItems.size() - 1 >= selectedIndex) {

            for(int i = 0; i < rightItems.size(); i++) {

                DropdownItem item = rightItems.get(i);

                if(i == selectedIndex) {
                    item.setSelected(true);
                } else {
                    item.setSelected(false);
                }

            }

        }


    }

    /**
     * Rebuilds a list from scratch, with a separator before the first row and after each row, so n
     * options give 2n+1 children, e.g. 3 options give 7.
     */
    private void setMenuOptions(String[] options,LinearLayout container,List<DropdownItem> items,int
            selectedIndex) {

        items.clear();
        container.removeAllViews();

        addSeperator(container);

        for(int i = 0; i < options.length; i++) {
            String option = options[i];
            DropdownItem item = new DropdownItem(getContext(),option,i);
            item.setDropdownItemClickListener(this);
            item.setSelected(i == selectedIndex);
            items.add(item);
            container.addView(item);

            addSeperator(container);

        }

    }

    public int getLeftMenuSelectedIndex() {

        return getMenuSelectedIndex(leftItems);

    }

    public int getRightMenuSelectedIndex() {

        return getMenuSelectedIndex(rightItems);

    }

    /**
     * Returns the first selected row's position, or -1 when none is selected, e.g. before the list
     * was filled.
     */
    private int getMenuSelectedIndex(List<DropdownItem> items) {

        for(int i = 0; i < items.size(); i++) {

            DropdownItem item = items.get(i);

            if(item.isSelected()) {
                return i;
            }

        }

        return -1;


    }

    private void addSeperator(LinearLayout container) {

        View seperator = new View(getContext());
        seperator.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,(int)Util.dpToPx
                (getContext(),1)));
        seperator.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.seperator));

        container.addView(seperator);

    }

    /**
     * Only the left button has an arrow, so only leftMenuVisible picks its up or down drawable.
     */
    private void updateMenuIcons() {

        imgLeftMenu.setImageDrawable(ContextCompat.getDrawable(getContext(),leftMenuVisible ?
                R.drawable.yellow_up : R.drawable.yellow_down));

    }

    @Override
    public void dropdownItemClicked(DropdownItem item) {

        // A row not in the left list is taken to belong to the right list.
        List<DropdownItem> menu = leftItems.contains(item) ? leftItems : rightItems;

        for(DropdownItem otherItem : menu) {

            // equals is View's identity check, so only the tapped row stays selected.
            otherItem.setSelected(otherItem.equals(item));

        }

        if(menu == leftItems) {
            lblLeftMenu.setText(item.getLabel());
        }

        // The menu starts closing before the listener is told, and the new selection is already
        // applied when the callback runs.
        collapse();

        if(listener != null) {

            if(menu == leftItems) {
                listener.leftMenuItemSelected(leftItems.indexOf(item),item.getLabel());
            } else {
                listener.rightMenuItemSelected(rightItems.indexOf(item),item.getLabel());
            }

        }

    }

    public void showSearchResultsText(boolean show) {

        // INVISIBLE keeps the hidden view's space, so the bar does not shift when the
        // search-results text replaces the left button.
        layLeftButton.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        lblSearchResults.setVisibility(show ? View.VISIBLE : View.INVISIBLE);

    }

    public void setDropDownMenuListener(DropDownMenuListener listener) {
        this.listener = listener;
    }

}
