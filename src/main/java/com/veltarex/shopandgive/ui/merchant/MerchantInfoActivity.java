/*
 * Shows the details of one merchant taken from the local cache, chosen by the int ID in the
 * launching intent, with offer, donation and detail sections that open and close. configureUI
 * reads the merchant once and fills every view, and later actions work on that same object. The
 * favourite toggle changes the merchant, the cache and the icon at once and sends the matching add
 * or remove request. The go-shopping button asks for a clickout, whose result or error comes back
 * through the ServiceListener callbacks, and those callbacks act only on CREATE_CLICKOUT
 * responses.
 */
package com.veltarex.shopandgive.ui.merchant;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltarex.shopandgive.R;
import com.veltarex.shopandgive.TGMApplication;
import com.veltarex.shopandgive.model.Merchant;
import com.veltarex.shopandgive.model.Profile;
import com.veltarex.shopandgive.model.SpecialOffer;
import com.veltarex.shopandgive.service.ServiceListener;
import com.veltarex.shopandgive.service.ServiceMethod;
import com.veltarex.shopandgive.service.ServiceProvider;
import com.veltarex.shopandgive.service.ServiceResponse;
import com.veltarex.shopandgive.ui.custom.SectionHeader;
import com.veltarex.shopandgive.ui.custom.SpecialOfferLayout;
import com.veltarex.shopandgive.ui.login.LoginActivity;
import com.veltarex.shopandgive.util.CacheStore;
import com.veltarex.shopandgive.util.Logger;
import com.veltarex.shopandgive.util.Util;
import com.veltarex.shopandgive.util.error.ErrorManager;
import com.veltarex.shopandgive.util.error.TGMError;
import com.veltarex.shopandgive.util.glide.GlideApp;

public class MerchantInfoActivity extends AppCompatActivity implements ServiceListener {

    /**
     * Intent extra key under which callers pass the merchant's int ID; configureUI reads it.
     */
    public static final String ARG_MERCHANT_ID = "ARG_MERCHANT_ID";

    private static final String logTag = MerchantInfoActivity.class.getSimpleName();

    /**
     * Request code used when the login popup starts LoginActivity for a result.
     */
    private final static int LOGIN_REQUEST_CODE = 10001;

    private final static int ANIM_DURATION = 150;

    /**
     * Set once in configureUI from the cached merchant list, then shared by the favourite toggle
     * and the clickout request.
     */
    private Merchant merchant;

    private ImageView imgLogo;
    private ImageView imgFav;
    private LinearLayout layFav;
    private LinearLayout layOffers;
    private LinearLayout layDonation;
    private LinearLayout layDetails;

    private TextView lblName;
    private TextView lblDonate;
    private Button btnGoShopping;
    private TextView lblCausesImpacted;
    private TextView lblNumDonations;
    private TextView lblDonationTotal;
    private TextView lblDetails;

    private SectionHeader hdrOffers;
    private SectionHeader hdrDonation;
    private SectionHeader hdrDetails;

    /**
     * One listener instance serves all three section headers and tells them apart by view ID.
     */
    private HeaderListener headerListener = new HeaderListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_info);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow is handled by onSupportNavigateUp, which simply finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        configureUI(savedInstanceState);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void configureUI(Bundle savedInstanceState) {

        // Load the merchant using the ID passed in as parameter
        Intent intent = getIntent();
        // When the extra is absent, the ID defaults to 1.
        int merchantId = intent.getIntExtra(ARG_MERCHANT_ID, 1);

        TGMApplication.analytics.setCurrentScreen(this, "Merchant Info " + merchantId, getClass().getSimpleName());

        Logger.d(logTag, "Displaying Merchant with Id " + merchantId);

        // The merchant comes from the locally cached list and is not fetched from the service
        // here.
        merchant = CacheStore.getMerchantList(this).getMerchant(merchantId);

        Logger.d(logTag, "Merchant " + merchant.getFullName());

        lblName = findViewById(R.id.lblName);
        imgFav = findViewById(R.id.imgFavourite);
        layFav = findViewById(R.id.layFavourite);
        // Tapping anywhere in the favourite area, not just the icon, toggles the favourite.
        layFav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleFavourite();
			}
		});
        imgLogo = findViewById(R.id.imgLogo);
        lblDonate = findViewById(R.id.lblDonate);
        btnGoShopping = findViewById(R.id.btnGoShopping);
        btnGoShopping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress HUD shown here is hidden again in both createClickoutSuccess and
                // createClickoutError.
                Util.showProgressHUD(MerchantInfoActivity.this);
                ServiceProvider.createClickout(MerchantInfoActivity.this, MerchantInfoActivity.this, merchant.getId(), null);
            }
        });
        hdrOffers = findViewById(R.id.hdrOffers);
        hdrDonation = findViewById(R.id.hdrDonation);
        hdrDetails = findViewById(R.id.hdrDetails);

        hdrOffers.setOnClickListener(headerListener);
        hdrDonation.setOnClickListener(headerListener);
        hdrDetails.setOnClickListener(headerListener);

        // Only the donation header is hidden for merchants that hide commission, so that section
        // has no header to toggle it; the donation layout's own visibility is not changed here.
        hdrDonation.setVisibility(merchant.isHideCommission() ? View.GONE : View.VISIBLE);

        layOffers = findViewById(R.id.layOffers);
        layDonation = findViewById(R.id.layDonation);
        lblCausesImpacted = findViewById(R.id.lblCausesImpacted);
        lblNumDonations = findViewById(R.id.lblNumDonations);
        lblDonationTotal = findViewById(R.id.lblDonationsTotal);
        layDetails = findViewById(R.id.layDetails);
        lblDetails = findViewById(R.id.lblDetails);

        lblName.setText(merchant.getFullName());
        imgFav.setImageResource(merchant.isFavourite()? R.drawable.fav_selected : R.drawable.fav);
        // Expects at least one logo; Glide loads the first one into the logo view.
        GlideApp.with(this).load(merchant.getLogos().get(0).getLogoUrl()).into(imgLogo);

        lblDonate.setText(merchant.getHeadlineDonationText());
        lblCausesImpacted.setText(Util.formatInt(merchant.getNumCausesAffected()));
        lblNumDonations.setText(Util.formatInt(merchant.getDonationCount()));
        lblDonationTotal.setText(Util.formatCurrency((float)merchant.getDonationTotal()));
        lblDetails.setText(merchant.getDescription());

        // With no current offers, both the header and its container are hidden. Otherwise one
        // SpecialOfferLayout is added for each offer, numbered from 1.
        if (merchant.getCurrentSpecialOffers().size() == 0) {
            hdrOffers.setVisibility(View.GONE);
            layOffers.setVisibility(View.GONE);
        } else {
            int margBottom = (int)Util.dpToPx(this, 16);
            for (int i = 0; i < merchant.getCurrentSpecialOffers().size(); i++) {
                SpecialOffer specialOffer = merchant.getCurrentSpecialOffers().get(i);
                SpecialOfferLayout offerView = new SpecialOfferLayout(this, specialOffer, i+1);
                // Only the first offer gets an 8dp top margin, and every offer gets 16dp below.
                // For example, two offers get (top 8, bottom 16) and then (top 0, bottom 16).
                int margTop = i == 0 ? (int)Util.dpToPx(this, 8) : 0;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, margTop, 0, margBottom);
                offerView.setLayoutParams(params);
                layOffers.addView(offerView);
            }
        }
    }

    /**
     * Needs a cached profile; without one, the login popup appears and nothing changes. With a
     * profile, the request is sent and then the merchant flag, the cached favourite,
     * refreshMyShops and the icon are all updated at once, without waiting for a response. The
     * service callbacks here ignore favourite responses.
     */
    private void toggleFavourite() {
        Profile profile = CacheStore.getProfile(this);
        if (profile == null) {
            showLoginPopup();
        } else {
            if (merchant.isFavourite()) {
                ServiceProvider.removeFavourite(this, this, profile.getId(), merchant.getId());
                merchant.setFavourite(false);
                CacheStore.setFavourite(this, merchant.getId(), false);
                CacheStore.getMerchantList(this).refreshMyShops(this);
                imgFav.setImageResource(R.drawable.fav);
            } else {
                ServiceProvider.addFavourite(this, this, profile.getId(), merchant.getId());
                merchant.setFavourite(true);
                CacheStore.setFavourite(this, merchant.getId(), true);
                CacheStore.getMerchantList(this).refreshMyShops(this);
                imgFav.setImageResource(R.drawable.fav_selected);
            }
        }
    }

    /**
     * The neutral button closes the popup and does nothing else. The positive button opens
     * LoginActivity for sign-in (ARG_SIGNUP false), and the other button opens it for sign-up
     * (ARG_SIGNUP true).
     */
    private void showLoginPopup() {
        Util.showPopupMessage(this, "Login", "You need to login to set your favourite merchants", "Sign In", "Sign Up", "No Thanks", true, true, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEUTRAL)
                    return;

                Intent intent = new Intent(MerchantInfoActivity.this, LoginActivity.class);
                intent.putExtra("ARG_SIGNUP", which == DialogInterface.BUTTON_POSITIVE ? false : true);
                startActivityForResult(intent, LOGIN_REQUEST_CODE);
            }
        });
    }

    private void toggleOffers() {
        toggleView(layOffers, hdrOffers);
    }

    private void toggleDonation() {
        toggleView(layDonation, hdrDonation);
    }

    private void toggleDetails() {
        toggleView(layDetails, hdrDetails);
    }

    /**
     * Uses the layout's current height as its state. Any height above zero counts as expanded and
     * the layout is collapsed, while a height of zero is expanded. The header's showUp flag is set
     * to match before the collapse or expand helper runs.
     */
    private void toggleView(LinearLayout lay, SectionHeader header) {
        boolean isExpanded = lay.getHeight() > 0;
        if (isExpanded) {
            header.showUp(false);
            Util.collapse(lay);
        } else {
            header.showUp(true);
            Util.expand(lay);
        }

    }

    @Override
    public void serviceResponseSuccess(ServiceResponse response) {
        // Only clickout responses are handled; favourite add and remove responses that arrive here
        // are dropped.
        if(response.getRequest().getMethod() == ServiceMethod.CREATE_CLICKOUT) {
            createClickoutSuccess(response);
        }
    }

    @Override
    public void serviceResponseError(ServiceResponse response) {
        if(response.getRequest().getMethod() == ServiceMethod.CREATE_CLICKOUT) {
            createClickoutError(response);
        }
    }

    private void createClickoutSuccess(ServiceResponse response) {
        Util.hideProgressHUD();
        // The string form of the result is used as the URL to open in the browser.
        String url = response.getResult().toString();
        Util.browseUrl(this, url);
    }

    private void createClickoutError(ServiceResponse response) {
        Util.hideProgressHUD();
        // ErrorManager shows standard errors itself. Any other error is reported through
        // ErrorManager.error, and then the generic clickout error is shown.
        if(!ErrorManager.displayIfStandardError(this, response.getError())) {
            ErrorManager.error(this, response.getError());
            ErrorManager.displayError(this, TGMError.ERR_CREATE_CLICKOUT_GENERIC);
        }
    }

    private class HeaderListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.getId() == hdrOffers.getId()) {
                toggleOffers();
            } else if (v.getId() == hdrDonation.getId()) {
                toggleDonation();
            } else if (v.getId() == hdrDetails.getId()) {
                toggleDetails();
            }
        }
    }
}
