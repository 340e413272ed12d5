/*
 * Confirmation screen shown before a clickout to a merchant. It reads a merchant id and search
 * term from the launching intent, finds the merchant in the cached merchant list, and offers
 * close, continue, sign in and sign up. Continue, or a signed-in result from LoginActivity, shows
 * a progress HUD and asks ServiceProvider to create a clickout, with this activity receiving the
 * reply as ServiceListener. On success it hides the HUD, increments the cached clickout count,
 * opens the returned URL and finishes. On error it hides the HUD and finishes only if
 * ErrorManager.displayIfStandardError returns false.
 */
package com.veltarex.shopandgive.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.veltarex.shopandgive.R;
import com.veltarex.shopandgive.model.Merchant;
import com.veltarex.shopandgive.service.ServiceListener;
import com.veltarex.shopandgive.service.ServiceMethod;
import com.veltarex.shopandgive.service.ServiceProvider;
import com.veltarex.shopandgive.service.ServiceResponse;
import com.veltarex.shopandgive.ui.login.LoginActivity;
import com.veltarex.shopandgive.util.CacheStore;
import com.veltarex.shopandgive.util.Logger;
import com.veltarex.shopandgive.util.Util;
import com.veltarex.shopandgive.util.error.ErrorManager;
import com.veltarex.shopandgive.util.error.TGMError;

public class ClickoutWarningActivity extends AppCompatActivity implements ServiceListener, View.OnClickListener {

    /**
     * Intent extra keys set by the caller; the merchant id is read as an int and the search term
     * as a String.
     */
    public static final String ARG_MERCHANT_ID = "ARG_MERCHANT_ID";
    public static final String ARG_SEARCH_TERM = "ARG_SEARCH_TERM";
    private static final String logTag = ClickoutWarningActivity.class.getSimpleName();
    /**
     * Shared by the sign-in and sign-up launches; onActivityResult never checks it and branches on
     * resultCode alone.
     */
    private static final int LOGIN_REQUEST_CODE = 10001;

    private Merchant merchant;
    private String searchTerm;

    private ImageButton btnClose;
    private Button btnContinue;
    private Button btnSignIn;
    private Button btnSignUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_clickout_warning);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        this.configureUI(savedInstanceState);

        // bottom slide up animation
        this.overridePendingTransition(R.anim.slide_bottom_enter, R.anim.hold_position_500);
    }

    private void configureUI(Bundle savedInstanceState) {
        // Merchant from id
        int merchantId = this.getIntent().getIntExtra(ARG_MERCHANT_ID, 1);
        // The id falls back to 1 when the extra is absent, and the result is used without a check
        // in the log call below, so the id is expected to be in the cached list.
        this.merchant = CacheStore.getMerchantList(this).getMerchant(merchantId);
        // Null when the extra was not passed; it is forwarded unchanged to createClickout.
        this.searchTerm = this.getIntent().getStringExtra(ARG_SEARCH_TERM);
        Logger.d(logTag, "Merchant " + this.merchant.getFullName());

        // Views
        this.btnClose = (ImageButton) this.findViewById(R.id.btnClose);
        this.btnClose.setOnClickListener(this);

        this.btnContinue = (Button) this.findViewById(R.id.btnContinue);
        this.btnContinue.setOnClickListener(this);

        this.btnSignIn = (Button) this.findViewById(R.id.btnSignIn);
        this.btnSignIn.setOnClickListener(this);

        this.btnSignUp = (Button) this.findViewById(R.id.btnSignUp);
        this.btnSignUp.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Matches by view id, so this relies on the four buttons having distinct ids.
        if (v.getId() == this.btnClose.getId()) {
            this.setResult(RESULT_CANCELED);
            this.finish();
        } else if (v.getId() == this.btnContinue.getId()) {
            // The HUD stays up until createClickoutSuccess or createClickoutError hides it.
            Util.showProgressHUD(this);
            // Send a request to the server
            ServiceProvider.createClickout(this, this, this.merchant.getId(), this.searchTerm);
        } else if (v.getId() == this.btnSignIn.getId()){
            // Start the login activity
            Intent intent = new Intent(this, LoginActivity.class);
            // Only this ARG_SIGNUP flag differs between the sign-in and sign-up launches.
            intent.putExtra("ARG_SIGNUP", false);
            this.startActivityForResult(intent, LOGIN_REQUEST_CODE);
        } else if (v.getId() == this.btnSignUp.getId()) {
            // Start the login Activity
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("ARG_SIGNUP", true);
            this.startActivityForResult(intent, LOGIN_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result codes other than the two below leave this screen open unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        // After sign-in the clickout starts at once and the activity finishes only when the reply
        // arrives; the signed-in code is stored now so the caller receives it then.
        if (resultCode == LoginActivity.RESULT_OK_SIGNED_IN) {
            Util.showProgressHUD(this);
            // Send a request to the server
            ServiceProvider.createClickout(this, this, this.merchant.getId(), this.searchTerm);
            this.setResult(resultCode);
        } else if (resultCode == LoginActivity.RESULT_OK_SIGNED_UP) {
            // After sign-up no clickout is requested; the screen closes and passes the sign-up
            // code back.
            this.setResult(resultCode);
            this.finish();
        }
    }

    //<editor-fold desc="Service Listener">
    @Override
    public void serviceResponseSuccess(ServiceResponse response) {
        // Replies for other service methods are ignored; finish runs after the URL has been
        // opened.
        if (response.getRequest().getMethod() == ServiceMethod.CREATE_CLICKOUT) {
            this.createClickoutSuccess(response);
            this.finish();
        }
    }

    @Override
    public void serviceResponseError(ServiceResponse response) {
        if (response.getRequest().getMethod() == ServiceMethod.CREATE_CLICKOUT) {
            this.createClickoutError(response);
        }
    }

    private void createClickoutSuccess(ServiceResponse response) {
        Util.hideProgressHUD();

        // Counted only after the server reports success.
        CacheStore.incrementClickoutCount(this);

        // The result's string form is used as the URL to open.
        Util.browseUrl(this, response.getResult().toString());
    }

    private void createClickoutError(ServiceResponse response) {
        Util.hideProgressHUD();

        // Application error
        if (!ErrorManager.displayIfStandardError(this, response.getError())) {
            // Reached only when displayIfStandardError returned false; in the other case the
            // activity stays open with its buttons still active.
            ErrorManager.error(this, response.getError());
            ErrorManager.displayError(this, TGMError.ERR_CREATE_CLICKOUT_GENERIC);

            this.finish();
        }
    }
    //</editor-fold>
}
