/*
 * Header bar that inflates a label and an arrow image. It reads its label text, its up and down
 * arrow drawables and its starting direction from XML attributes. showUp later swaps the arrow
 * between the two stored drawables.
 */
package com.veltarex.shopandgive.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltarex.shopandgive.R;

public class SectionHeader extends RelativeLayout {
    private View rootView;

    private TextView lblLabel;
    private ImageView imgArrow;

    private int upResource;
    private int downResource;

    /**
     * Inflates nothing, so the label and arrow stay unset when the header is built this way.
     */
    public SectionHeader(Context context) {
        super(context);
    }

    public SectionHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SectionHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // attachToRoot is true, so the inflated views become children of this layout.
        rootView = LayoutInflater.from(context).inflate(R.layout.section_header, this, true);

        lblLabel = rootView.findViewById(R.id.lblLabel);
        imgArrow = rootView.findViewById(R.id.imgArrow);

        TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.SectionHeader);
        String label = arr.getString(R.styleable.SectionHeader_label);

        // Falls back to the grey arrows when these attributes are absent; showUp defaults to
        // false, so the down arrow shows first.
        int upResource = arr.getResourceId(R.styleable.SectionHeader_upResource, R.drawable.grey_up);
        int downResource = arr.getResourceId(R.styleable.SectionHeader_downResource, R.drawable.grey_down);
        boolean showUp = arr.getBoolean(R.styleable.SectionHeader_showUp, false);
        // The TypedArray must be recycled once its values have been read.
        arr.recycle();

        lblLabel.setText(label);
        imgArrow.setImageResource(showUp ? upResource : downResource);

        // The locals shadow the fields of the same name, so they are copied into the fields here
        // for later showUp calls.
        this.upResource = upResource;
        this.downResource = downResource;
    }

    public void showUp(boolean showUp) {
        imgArrow.setImageResource(showUp ? upResource : downResource);
    }
}
