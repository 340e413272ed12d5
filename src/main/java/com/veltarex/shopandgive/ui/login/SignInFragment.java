/*
 * Signs a user in with email and password or through Facebook, then fills the local cache before
 * closing the login activity. A button or the keyboard's Done action checks the email and calls
 * ServiceProvider.signin, and the reply comes back to serviceResponseSuccess or
 * serviceResponseError on this fragment. On success prepareData sends follow-on requests, skipping
 * merchant, featured and popular data already in CacheStore, and clears a completion flag for each
 * request it sends. Each reply, good or bad, sets its flag and calls checkCallsComplete, which
 * sets the signed-in result and finishes the activity once all six flags are true.
 */
package com.veltarex.shopandgive.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.veltarex.shopandgive.R;
import com.veltarex.shopandgive.TGMApplication;
import com.veltarex.shopandgive.model.MerchantList;
import com.veltarex.shopandgive.service.ServiceListener;
import com.veltarex.shopandgive.service.ServiceMethod;
import com.veltarex.shopandgive.service.ServiceProvider;
import com.veltarex.shopandgive.service.ServiceResponse;
import com.veltarex.shopandgive.ui.custom.TGMPasswordTransformation;
import com.veltarex.shopandgive.util.BuildSettings;
import com.veltarex.shopandgive.util.CacheStore;
import com.veltarex.shopandgive.util.Util;
import com.veltarex.shopandgive.util.error.ErrorManager;
import com.veltarex.shopandgive.util.error.TGMError;
import com.urbanairship.UAirship;

import java.util.HashMap;
import java.util.List;

/**
 * Acts as the ServiceListener for every request it starts, so each reply is routed by its
 * request's method in the two switch statements below.
 */
public class SignInFragment extends LoginFragment implements ServiceListener {

    private static final String logTag = SignInFragment.class.getSimpleName();

    private View rootView;

    private Button btnSignInNow;
    private Button btnForgottedPwd;

    private Button btnFacebook;


    // Follow-on call completion flags
    private boolean achievements;
    /**
     * A flag turns true when its request replies, with success or error, or when prepareData finds
     * that data already cached; checkCallsComplete waits for all six, so a failed follow-on call
     * does not hold up the finish.
     */
    private boolean merchantList;
    private boolean popular;
    private boolean featured;
    private boolean myShops;
    private boolean installation;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_sign_in, container, false);
        configureUI();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        TGMApplication.analytics.setCurrentScreen(this.getActivity(), "Sign In", this.getClass().getSimpleName());
    }

    /**
     * Looks up each view in rootView and wires its listener; txtEmail and txtPassword are
     * inherited fields and must be set here before isValid or signin read them.
     */
    private void configureUI() {

        /* Login with Facebook */
        btnFacebook = (Button) rootView.findViewById(R.id.btnFacebook);
        btnFacebook.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {

                loginToFacebook();
            }
        });

        btnSignInNow = (Button) rootView.findViewById(R.id.btnSignInNow);
        btnSignInNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Only a valid email reaches signin; on failure isValid has already shown its
                // popup.
                if (isValid()) {
                    signin();
                }
            }
        });

        btnForgottedPwd = (Button) rootView.findViewById(R.id.btnForgottenPwd);
        btnForgottedPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Opens the forgotten-password address held in BuildSettings through
                // Util.browseUrl instead of a screen in this fragment.
                Util.browseUrl(getContext(), BuildSettings.getBuildSettings(getContext()).getForgottenPasswordUrl());
            }
        });

        txtEmail = (EditText) rootView.findViewById(R.id.txtEmail);
        txtPassword = (EditText) rootView.findViewById(R.id.txtPassword);
        txtPassword.setTransformationMethod(new TGMPasswordTransformation());
        txtPassword.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done is consumed with true whether or not validation passes; any other action
                // returns false and keeps the keyboard's default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (isValid()) {
                        signin();
                    }

                    return true;
                }

                return false;
            }
        });


    }

    /**
     * Checks only the email format, so an empty password still goes to the server; returns false
     * after showing the invalid-email popup.
     */
    private boolean isValid() {
        boolean valid = false;

        if (!Util.isValidEmail(txtEmail.getText().toString())) {
            Util.showPopupMessage(getContext(), getString(R.string.title_email_invalid), getString(R.string.msg_email_invalid), getString(R.string.ok));
        } else {
            // Drop through and return true
            valid = true;
        }

        return valid;
    }

    private void signin() {
        final String email = txtEmail.getText().toString();
        final String password = txtPassword.getText().toString();

        // The progress HUD stays up until a login error hides it, or until checkCallsComplete
        // hides it after prepareData's requests.
        Util.showProgressHUD(getContext());
        ServiceProvider.signin(getContext(), this, email, password);
    }

    private void signinFacebook() {

        // Sends the Facebook user id gathered by the inherited login flow as a federated sign-in
        // with provider "Facebook"; no password is sent.
        ServiceProvider.signinFederated(getContext(), this, "Facebook", facebookUserId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result, whatever its request code, is passed to the inherited callbackManager so
        // the Facebook login begun by loginToFacebook can complete.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void prepareData() {

        // The welcome flag is set before any request goes out, so it stays set even if a later
        // request fails.
        CacheStore.setWelcomeShown(getActivity(), true);

        // A cached merchant list counts as done at once; only a null cache sends a request, whose
        // reply later sets the flag.
        merchantList = CacheStore.getMerchantList(getContext()) != null;
        if (!merchantList) {

            // Get the merchants data
            merchantList = false;
            ServiceProvider.getMerchantsList(getContext(), this, true);
        } else {

            // Merchants data already set
            merchantList = true;
        }

        // An empty recommended list, not only a missing one, sends a fresh request; its reply is
        // handled in the RECOMMENDED case, which sets featured.
        featured = CacheStore.getRecommended(getContext()).size() != 0;

        if (!featured) {

            // Get the featured data
            featured = false;
            ServiceProvider.getFeatured(getContext(), this, true);
        } else {

            // Featured data already set
            featured = true;
        }

        popular = CacheStore.getPopular(getContext()).size() != 0;
        if (!popular) {
            // Get the popular data
            popular = false;
            ServiceProvider.getPopular(getContext(), this, true);
        } else {

            // Popular data already set
            popular = true;
        }

        // When the merchant list must be fetched, the plain HUD is replaced by one showing the
        // setting-up message; if it was cached, the original HUD stays.
        if (!merchantList) {

            // Need to get the merchants list so show another progress HUD
            Util.hideProgressHUD();
            Util.showProgressHUD(getContext(), getString(R.string.msg_setting_up));
        }

        // Get giver's shops
        myShops = false;
        // These three requests always go out, so completion always waits for at least three
        // replies; each reads the profile id from CacheStore, so the profile must be cached before
        // prepareData runs.
        ServiceProvider.getGiversMerchants(getContext(), this, CacheStore.getProfile(getContext()).getId());


        // Get Achievements
        achievements = false;
        ServiceProvider.getAchievements(getContext(), this, CacheStore.getProfile(getContext()).getId(), true);

        installation = false;
        ServiceProvider.installation(getContext(), this, CacheStore.getProfile(getContext()).getId());

    }

    private void checkCallsComplete() {
        // Example: with the merchant list cached and non-empty recommended and popular lists,
        // prepareData leaves three flags true; the third of the giver-merchant, achievement and
        // installation replies makes this true, and earlier replies pass through here with no
        // effect.
        if (merchantList && popular && featured && myShops && achievements && installation) {

            Util.hideProgressHUD();
            // Finish
            CacheStore.setWelcomeShown(getContext(), true);
            // The result code 70001 tells the hosting activity's caller that sign-in finished.
            // A screen the user has already left has nothing to finish.
            if (getActivity() != null) {
                getActivity().setResult(LoginActivity.RESULT_OK_SIGNED_IN);
                getActivity().finish();
            }
        }
    }

    @Override
    public void serviceResponseSuccess(final ServiceResponse response) {

        // Methods not listed fall to default and are ignored.
        switch (response.getRequest().getMethod()) {

            case LOGIN:
            case LOGIN_FEDERATED:
                // Both prepareData and the Urban Airship named-user call read the profile id from
                // CacheStore, tying push delivery to this account.
                prepareData();
                UAirship.shared().getNamedUser().setId(
                        CacheStore.getProfile(getContext()).getId());

                break;

            case MERCHANTS_LIST:

                merchantList = true;

                // Update in cache
                CacheStore.cacheServiceResult(getContext(), ServiceMethod.MERCHANTS_LIST, response.getRawResult());
                // The raw reply is cached under its method and the has-merchant-data flag set
                // before the parsed MerchantList is stored and the completion check can finish the
                // activity.
                CacheStore.setHasMerchantData(getContext(), true);
                CacheStore.setMerchantList(getContext(), ((MerchantList) response.getResult()));

                // Check if all complete
                checkCallsComplete();

                break;


            case POPULAR:

                popular = true;
                CacheStore.setPopular(getContext(), ((List) response.getResult()));
                checkCallsComplete();
                break;

            case RECOMMENDED:
                featured = true;
                CacheStore.setRecommended(getContext(), ((List) response.getResult()));
                checkCallsComplete();
                break;

            case GIVER_MERCHANTS:
                myShops = true;

                // The reply is a map of lists under "recents" and "favourites"; a missing key
                // passes null on to CacheStore.
                HashMap<String, List> result = ((HashMap<String, List>) response.getResult());

                CacheStore.setRecents(getContext(), result.get("recents"), false);
                CacheStore.setFavourites(getContext(), result.get("favourites"), true);

                checkCallsComplete();
                break;

            case ACHIEVEMENTS:
                achievements = true;

                // Update in cache
                CacheStore.cacheServiceResult(getContext(), ServiceMethod.ACHIEVEMENTS, response.getRawResult());
                CacheStore.setAchievements(((List) response.getResult()));

                checkCallsComplete();
                break;

            case INSTALLATION:
                installation = true;

                checkCallsComplete();
                break;

            default:
                break;
        }

    }

    @Override
    public void serviceResponseError(final ServiceResponse response) {

        switch (response.getRequest().getMethod()) {

            case LOGIN:
            case LOGIN_FEDERATED:
                Util.hideProgressHUD();
                ErrorManager.logError(response.getError(), "Failed to login", null);

                // A 400 is shown as the fixed sign-in-failed error without reading the body; any
                // other status is shown from the error itself. No follow-on requests are made, so
                // the user stays on this screen.
                if (response.getError().getHttpStatusCode() == 400) {
                    // Bad request error
                    ErrorManager.displayError(getContext(), TGMError.ERR_SIGNIN_FAILED);
                } else {
                    // Use the default handling
                    ErrorManager.displayError(getContext(), response.getError());
                }

                break;

            case MERCHANTS_LIST:
                // Follow-on failures only mark their call done; nothing is cached, and
                // checkCallsComplete can still finish the activity.
                merchantList = true;

                checkCallsComplete();
                break;

            case POPULAR:
                popular = true;

                checkCallsComplete();
                break;

            case RECOMMENDED:
                featured = true;
                checkCallsComplete();
                break;
            case GIVER_MERCHANTS:
                myShops = true;

                checkCallsComplete();
                break;

            case ACHIEVEMENTS:
                achievements = true;

                checkCallsComplete();
                break;

            case INSTALLATION:
                installation = true;

                checkCallsComplete();
                break;

            default:
                break;
        }


    }

    @Override
    public Context getContext() {
        // Falls back to the application context when the fragment is detached, so replies arriving
        // after the user leaves still have a Context for CacheStore, popups and further requests.
        return super.getContext() != null ? super.getContext() : TGMApplication.getAppContext();
    }

    @Override
    public void facebookDetailsObtained() {

        // Called once the inherited Facebook flow has the user's details; it starts the federated
        // sign-in.
        signinFacebook();

    }
}
