/*
 * One row of a dropdown list: it inflates its layout into itself, shows a label, and marks its
 * selected state by showing or hiding an indicator view. A tap on the row goes to the listener
 * only while the row is not selected, so tapping the current choice does nothing.
 */
package com.veltarex.shopandgive.ui.custom.dropdown;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltarex.shopandgive.R;

public class DropdownItem extends LinearLayout {

    private String label;
    private int tag;
    private View rootView;
    private TextView lblLabel;
    private LinearLayout laySelected;
    private RelativeLayout layMain;
    private DropdownItemClickListener listener;

    public DropdownItem(Context context,String label,int tag) {
        super(context);

        this.label = label;
        this.tag = tag;

        configureUI(context);
    }

    private void configureUI(Context context) {
        // With attachToRoot true the inflated views become children of this LinearLayout, and
        // rootView is this view itself.
        rootView = LayoutInflater.from(context)
                .inflate(R.layout.dropdown_item,this,true);

        lblLabel = (TextView)rootView.findViewById(R.id.lblLabel);
        lblLabel.setText(label);

        laySelected = (LinearLayout)rootView.findViewById(R.id.laySelected);
        layMain = (RelativeLayout)rootView.findViewById(R.id.layMain);
        layMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!isSelected()) {
                    if(listener != null) {
                        listener.dropdownItemClicked(DropdownItem.this);
                    }
                }
            }
        });

    }

    public void setDropdownItemClickListener(DropdownItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        // INVISIBLE rather than GONE keeps the indicator's space, so a row keeps the same layout
        // whether selected or not.
        laySelected.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);

    }

    public String getLabel() {
        return label;
    }
}
