/*
 * Records two yes/no contact choices, one for email contact and one for contact from causes, each
 * held in a segmented control whose side is written to CacheStore as soon as it is tapped. The
 * activity is the listener for both controls and both buttons, and it tells the controls apart
 * only by comparing them with segEmail. Close and Done share one handler that will not finish the
 * screen until both controls have a selection, and only then marks the preferences as set.
 */
package com.veltarex.shopandgive.ui.login;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.veltarex.shopandgive.R;
import com.veltarex.shopandgive.TGMApplication;
import com.veltarex.shopandgive.ui.custom.segmentedbutton.SegmentedButton;
import com.veltarex.shopandgive.ui.custom.segmentedbutton.SegmentedButtonListener;
import com.veltarex.shopandgive.util.CacheStore;
import com.veltarex.shopandgive.util.Util;

/**
 * Displays the Contact Preferences Activity
 */
public class ContactPreferencesActivity extends AppCompatActivity implements SegmentedButtonListener, View.OnClickListener {

    /**
     * Assigned in configureUI; the option callbacks treat any control that is not this one as
     * segCauses.
     */
    private SegmentedButton segEmail;
    private SegmentedButton segCauses;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_preferences);
        TGMApplication.analytics.setCurrentScreen(this, "Contact Preferences", getClass().getSimpleName());
        configureUI();
    }


    private void configureUI() {
        segEmail = (SegmentedButton) findViewById(R.id.segEmail);
        segCauses = (SegmentedButton) findViewById(R.id.segCauses);

        segEmail.setListener(this);
        segCauses.setListener(this);

        ImageButton btnClose =(ImageButton)findViewById(R.id.btnClose);
        Button btnDone =(Button)findViewById(R.id.btnDone);

        btnClose.setOnClickListener(this);
        btnDone.setOnClickListener(this);
    }


    @Override
    public void leftOptionSelected(SegmentedButton segmentedButton) {
        // The left side stores true and the right side (next method) stores false, so the latest
        // tap is the value kept.
        if (segmentedButton == segEmail) {
            CacheStore.setContactEmail(this, true);
        } else {
            CacheStore.setContactCausesEmail(this, true);
        }
    }


    @Override
    public void rightOptionSelected(SegmentedButton segmentedButton) {
        if (segmentedButton == segEmail) {
            CacheStore.setContactEmail(this, false);
        } else {
            CacheStore.setContactCausesEmail(this, false);
        }
    }


    @Override
    public void onClick(View v) {
        // Close and Done both arrive here; the email check runs first, so when neither control is
        // set only its message shows.
        if (!segEmail.isOptionSelected()) {
            Util.showPopupMessage(this, "Email Contact", "Please indicate if you are happy for VeltaRex to contact you via email by selecting the Yes or No option", "OK");
            return;
        }

        if (!segCauses.isOptionSelected()) {
            Util.showPopupMessage(this, "Causes Contact", "Please indicate if you are happy for your causes to contact you by selecting the Yes or No option", "OK");
            return;
        }

        // Written only once both checks have passed.
        CacheStore.setContactPreferencesSet(this, true);
        finish();
    }


}
