/*
 * Builds one special-offer card in code from an offer and its display number, filling in the offer
 * number, expiry date, code and text once at construction. It has no constructor taking an
 * AttributeSet, so it is created from code rather than declared in XML layouts.
 */
package com.veltarex.shopandgive.ui.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltarex.shopandgive.R;
import com.veltarex.shopandgive.model.SpecialOffer;

public class SpecialOfferLayout extends LinearLayout
{
    private SpecialOffer offer;
    private int num;

    private View rootView;
    private TextView lblOfferNum;
    private TextView lblExpires;
    private TextView lblCode;
    private TextView lblOffer;

    public SpecialOfferLayout(Context context, SpecialOffer offer, int num) {
        super(context);

        this.offer = offer;
        this.num = num;

        // The fields must be set before configureUI, which reads them.
        configureUI(context);
    }

    private void configureUI(Context context) {
        rootView = LayoutInflater.from(context).inflate(R.layout.special_offer, this, true);

        lblOfferNum = rootView.findViewById(R.id.lblOfferNum);
        lblExpires = rootView.findViewById(R.id.lblExpires);
        lblCode = rootView.findViewById(R.id.lblCode);
        lblOffer = rootView.findViewById(R.id.lblOffer);

        // Concatenating with an empty string turns the number into text; setText with a bare int
        // would be read as a resource id.
        lblOfferNum.setText(num + "");
        // Shows the expiry as day/month/four-digit year.
        lblExpires.setText(offer.getFormattedEndDate("dd/MM/yyyy"));
        lblCode.setText(offer.getCode());
        lblOffer.setText(offer.getOffer());
    }
}
