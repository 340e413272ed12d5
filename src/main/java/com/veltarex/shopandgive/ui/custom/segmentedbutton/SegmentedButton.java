/*
 * A two-option toggle view that inflates a layout holding a left and a right FrameLayout, records
 * which half was last tapped in selectedState, and swaps each half's background to match. Each tap
 * sets the state, redraws both halves, then notifies the optional SegmentedButtonListener.
 * Inflation and click wiring happen only through the constructors that take an AttributeSet; the
 * Context-only constructor skips both.
 */
package com.veltarex.shopandgive.ui.custom.segmentedbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.veltarex.shopandgive.R;
import com.veltarex.shopandgive.util.Util;

public class SegmentedButton extends LinearLayout {
    private View rootView;
    private FrameLayout btnLeft;
    private FrameLayout btnRight;
    private SegmentedButtonListener listener;

    /**
     * Values for selectedState, which starts at NONE; after the first tap it only ever moves
     * between LEFT and RIGHT.
     */
    private final static int NONE = 0;
    private final static int LEFT = 1;
    private final static int RIGHT = 2;
    private int selectedState = NONE;

    /**
     * Does not call configureUI, so no layout is inflated, no halves are found and no taps are
     * handled.
     */
    public SegmentedButton(Context context) {
        super(context);
    }

    public SegmentedButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SegmentedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.configureUI(context);
    }

    private void configureUI(Context context) {
        // With attachToRoot true the layout's views become children of this LinearLayout, and the
        // returned root is this view, so the lookups below search those children.
        this.rootView = LayoutInflater.from(context).inflate(R.layout.segmented_button, this, true);
        this.btnLeft = (FrameLayout) this.rootView.findViewById(R.id.btnLeft);
        this.btnRight = (FrameLayout) this.rootView.findViewById(R.id.btnRight);

        this.btnLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is set before refreshUI and before the listener runs, so both the
                // redraw and any isOptionSelected call from the listener see the new selection.
                SegmentedButton.this.selectedState = LEFT;
                SegmentedButton.this.refreshUI();
                if (SegmentedButton.this.listener != null) {
                    SegmentedButton.this.listener.leftOptionSelected(SegmentedButton.this);
                }
            }
        });

        this.btnRight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SegmentedButton.this.selectedState = RIGHT;
                SegmentedButton.this.refreshUI();
                if (SegmentedButton.this.listener != null) {
                    SegmentedButton.this.listener.rightOptionSelected(SegmentedButton.this);
                }
            }
        });
    }

    /**
     * Always sets both halves, so moving from LEFT to RIGHT also clears the left highlight; for
     * example, RIGHT gives the plain left drawable and the selected right drawable.
     */
    private void refreshUI() {
        switch (this.selectedState) {
            case NONE:
                this.btnLeft.setBackground(Util.getDrawable(this.getContext(), R.drawable.button_half_left_background));
                this.btnRight.setBackground(Util.getDrawable(this.getContext(), R.drawable.button_half_right_background));
                break;
            case LEFT:
                this.btnLeft.setBackground(Util.getDrawable(this.getContext(), R.drawable.button_half_left_selected_background));
                this.btnRight.setBackground(Util.getDrawable(this.getContext(), R.drawable.button_half_right_background));
                break;
            case RIGHT:
                this.btnLeft.setBackground(Util.getDrawable(this.getContext(), R.drawable.button_half_left_background));
                this.btnRight.setBackground(Util.getDrawable(this.getContext(), R.drawable.button_half_right_selected_background));
                break;
        }
    }

    public void setListener(SegmentedButtonListener listener) {
        this.listener = listener;
    }

    /**
     * True once either half has been tapped; it does not say which one.
     */
    public boolean isOptionSelected() {
        return this.selectedState != NONE;
    }
}
