/*
 * Shows a closing screen that names the first beneficiary of the cached profile and offers a
 * button that opens the manage-causes URL. Close, Shopping and the back key all end the screen the
 * same way, by setting RESULT_OK and finishing, so the caller gets one result whichever is used
 * and decides what comes next. The layout and listeners are built once in onCreate, while the
 * analytics screen name is sent on every resume.
 */
package com.veltarex.shopandgive.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.veltarex.shopandgive.R;
import com.veltarex.shopandgive.TGMApplication;
import com.veltarex.shopandgive.model.Profile;
import com.veltarex.shopandgive.util.BuildSettings;
import com.veltarex.shopandgive.util.CacheStore;
import com.veltarex.shopandgive.util.Util;

public class JoinConfirmationActivity extends AppCompatActivity{

    private String logTag = this.getClass().getSimpleName();

    private ImageButton btnClose;
    private Button btnCauses;
    private Button btnShopping;
    private TextView lblFeaturedCause;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_confirmation);
        overridePendingTransition(R.anim.slide_bottom_enter, R.anim.hold_position_500);
        configureUI(savedInstanceState);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    public void onBackPressed() {
        // Matches startMain, so for the caller back cannot be told apart from Close or Shopping.
        setResult(RESULT_OK);
        finish();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    private void configureUI(Bundle savedInstanceState) {
        btnClose = (ImageButton) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMain();
            }
        });

        btnCauses = (Button)findViewById(R.id.btnCauses);
        btnCauses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is read from the build settings on each tap, and this handler leaves the
                // activity open.
                BuildSettings settings = BuildSettings.getBuildSettings(JoinConfirmationActivity.this);
                String url = settings.getManageCausesUrl();
                Util.browseUrl(JoinConfirmationActivity.this, url);
            }
        });

        btnShopping = (Button)findViewById(R.id.btnShopping);
        btnShopping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMain();
            }
        });

        lblFeaturedCause = (TextView)findViewById(R.id.lblFeaturedCause);
        Profile profile = CacheStore.getProfile(this);

        // Requires a cached profile with a non-null beneficiary list; only entry 0 is shown, and
        // an empty list hides the label rather than leaving it blank.
        if (profile.getBeneficiaries().size() > 0) {
            lblFeaturedCause.setText(profile.getBeneficiaries().get(0).getName());
        } else {
            lblFeaturedCause.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent here rather than in onCreate, so the screen is recorded again each time the
        // activity returns to the foreground.
        TGMApplication.analytics.setCurrentScreen(this, "Join Confirmation", getClass().getSimpleName());
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Starts no activity itself; the caller acts on RESULT_OK.
     */
    private void startMain() {
        setResult(RESULT_OK);
        finish();
    }
}
