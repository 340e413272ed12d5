/*
 * Registers a new account by email and password or through Facebook, with both paths gated on
 * accepted terms and set contact preferences, both flags held in CacheStore. When either is
 * missing, the user gets a warning popup or ContactPreferencesActivity, and onActivityResult
 * resumes the path chosen by the request code once both flags are set. A successful register reply
 * starts prepareData, which fetches missing merchant, featured and popular data plus achievements
 * and installation, clearing a flag for each request. Each reply sets its flag and calls
 * checkCallsComplete; when all five are true JoinConfirmationActivity opens, and an OK result from
 * it finishes the activity as signed up.
 */
package com.veltarex.shopandgive.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltarex.shopandgive.R;
import com.veltarex.shopandgive.TGMApplication;
import com.veltarex.shopandgive.model.MerchantList;
import com.veltarex.shopandgive.service.ServiceListener;
import com.veltarex.shopandgive.service.ServiceMethod;
import com.veltarex.shopandgive.service.ServiceProvider;
import com.veltarex.shopandgive.service.ServiceResponse;
import com.veltarex.shopandgive.ui.custom.TGMPasswordTransformation;
import com.veltarex.shopandgive.ui.custom.WebviewPopupActivity;
import com.veltarex.shopandgive.util.CacheStore;
import com.veltarex.shopandgive.util.Util;
import com.veltarex.shopandgive.util.error.ErrorManager;
import com.veltarex.shopandgive.util.error.TGMError;
import com.urbanairship.UAirship;

import java.util.List;

import org.json.JSONException;

/**
 * Acts as the ServiceListener for every request it starts; replies are routed by their request's
 * method in the two switch statements below.
 */
public class SignUpFragment extends LoginFragment implements ServiceListener {

    private static final String logTag = SignUpFragment.class.getSimpleName();

    private View rootView;

    private Button btnSignUpNow;

    private Button btnFacebook;

    private View viewCheck;
    private ImageView imgCheck;
    private TextView lblTerms;

    /**
     * These codes let onActivityResult tell apart the email and Facebook contact-preference paths,
     * join confirmation and the terms popup, so each must stay distinct.
     */
    private static final int SIGNUP_CONTACT_PREFS_CODE = 1001;
    private static final int SIGNUP_FB_CONTACT_PREFS_CODE = 1002;
    private static final int JOIN_CONFIRMATION_CODE = 1003;
    private static final int TERMS_REQUEST_CODE = 1004;

    // Follow-on call completion flags
    private boolean achievements;
    /**
     * A flag turns true when its request replies, with success or error, or when its data is
     * already cached; checkCallsComplete needs all five, and no giver-merchants call is made here.
     */
    private boolean merchantList;
    private boolean popular;
    private boolean featured;
    private boolean installation;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_sign_up, container, false);
        configureUI();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        TGMApplication.analytics.setCurrentScreen(this.getActivity(), "Sign Up", this.getClass().getSimpleName());
    }

    private void configureUI() {

        btnFacebook = (Button) rootView.findViewById(R.id.btnFacebook);
        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // If the terms box hasn't been ticked then show a popup
                if (!CacheStore.isTermsAccepted(getContext())) {

                    // Terms are checked before preferences, so an unticked box shows the warning
                    // even when preferences are also missing.
                    showTermsWarning();
                } else if (!CacheStore.isContactPreferencesSet(getContext())) {

                    // Go to the contact preferences screen first
                    showContactPreferences(SIGNUP_FB_CONTACT_PREFS_CODE);
                } else {

                    loginToFacebook();
                }
            }
        });

        btnSignUpNow = (Button) rootView.findViewById(R.id.btnSignUpNow);
        btnSignUpNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // Field validation runs before the terms and preferences gates, so a bad email or
                // password is reported even when terms are not yet accepted.
                if (isValid()) {

                    // Validation is okay, so perform sign-up
                    // If the terms box hasn't been ticked then show a popup
                    if (!CacheStore.isTermsAccepted(getContext())) {

                        showTermsWarning();
                    } else if (!CacheStore.isContactPreferencesSet(getContext())) {

                        // Go to the contact preferences screen first
                        showContactPreferences(SIGNUP_CONTACT_PREFS_CODE);
                    } else {

                        signup();
                    }

                }
            }
        });

        txtEmail = (EditText) rootView.findViewById(R.id.txtEmail);
        txtPassword = (EditText) rootView.findViewById(R.id.txtPassword);
        txtPassword.setTransformationMethod(new TGMPasswordTransformation());
        txtPassword.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves every keyboard action to default handling, so Done does
                // not submit sign-up here.
                return false;
            }
        });

        viewCheck = (FrameLayout) rootView.findViewById(R.id.viewCheck);
        imgCheck = (ImageView) rootView.findViewById(R.id.imgCheck);
        viewCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // Each tap flips the stored terms flag and redraws the box from the stored value,
                // so the checkbox always shows what CacheStore holds.
                CacheStore.setTermsAccepted(getContext(), !CacheStore.isTermsAccepted(getContext()));
                imgCheck.setImageDrawable(Util.getDrawable(getContext(), CacheStore.isTermsAccepted(getContext()) ? R.drawable.checkbox_selected : R.drawable.checkbox));

                CacheStore.setTermsAccepted(getContext(), CacheStore.isTermsAccepted(getContext()));
            }
        });



        lblTerms = (TextView) rootView.findViewById(R.id.lblTerms);
        String termsText = getString(R.string.lbl_terms_agree);

        SpannableString spannable = new SpannableString(termsText);
        // Underlines and colours only the last 18 characters of the label; the string resource
        // must be at least 18 characters long, or setSpan throws.
        spannable.setSpan(new UnderlineSpan(), termsText.length() - 18, termsText.length(), 0);
        spannable.setSpan(new ForegroundColorSpan(Util.getColor(getContext(), R.color.purple)), termsText.length() - 18, termsText.length(), 0);
        lblTerms.setText(spannable);

        rootView.findViewById(R.id.layTerms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // View the T&Cs HTML
                Intent intent = new Intent(SignUpFragment.this.getActivity(), WebviewPopupActivity.class);
                // The popup loads the bundled terms.html asset with an accept button, and its
                // result comes back under TERMS_REQUEST_CODE.
                intent.putExtra("ARG_OK_BUTTON_LBL", SignUpFragment.this.getString(R.string.terms_accept_btn));
                intent.putExtra("ARG_URL", "file:///android_asset/terms.html");
                SignUpFragment.this.startActivityForResult(intent, TERMS_REQUEST_CODE);
            }
        });

        // Set the checkbox if the terms have already been accepted
        final boolean termsAccepted = CacheStore.isTermsAccepted(getContext());
        // The first checkbox image comes from the stored flag, so a recreated view still shows
        // terms already accepted.
        imgCheck.setImageDrawable(Util.getDrawable(getContext(), termsAccepted ? R.drawable.checkbox_selected : R.drawable.checkbox));
    }

    /**
     * Email is checked before password and only the first failure's popup appears; a bad email
     * with a bad password shows just the email message.
     */
    private boolean isValid() {
        final String email = txtEmail.getText().toString();
        final String password = txtPassword.getText().toString();

        if (!Util.isValidEmail(email)) {
            Util.showPopupMessage(getContext(), getString(R.string.title_email_invalid), getString(R.string.msg_email_invalid), getString(R.string.ok));

            return false;
        }

        if (!Util.isValidPassword(password)) {
            Util.showPopupMessage(getContext(), getString(R.string.title_password_invalid), getString(R.string.msg_password_invalid), getString(R.string.ok));

            return false;
        }

        return true;
    }

    private void showContactPreferences(int requestCode) {
        Intent intent = new Intent(getActivity(), ContactPreferencesActivity.class);

        // The request code is passed through unchanged so onActivityResult knows whether to resume
        // email sign-up or Facebook login.
        startActivityForResult(intent, requestCode);
    }

    private void showTermsWarning() {
        Util.showPopupMessage(getContext(), "Terms & Conditions", "Please accept the Terms and Conditions by tapping the purple box", "OK");
    }

    private void signup() {
        final String email = txtEmail.getText().toString();
        final String password = txtPassword.getText().toString();
        // The HUD stays until a register error hides it, or until prepareData replaces it with the
        // setting-up HUD.
        Util.showProgressHUD(getContext());

        ServiceProvider.signup(getContext(), this, email, password);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case SIGNUP_CONTACT_PREFS_CODE:

                // Only proceed if the contact preferences step was successful
                if (CacheStore.isTermsAccepted(getContext()) && CacheStore.isContactPreferencesSet(getContext())) {
                    signup();
                }
                break;
            case SIGNUP_FB_CONTACT_PREFS_CODE:

                // Only proceed if the contact preferences step was successful
                if (CacheStore.isTermsAccepted(getContext()) && CacheStore.isContactPreferencesSet(getContext())) {
                    loginToFacebook();
                }
                break;

            case JOIN_CONFIRMATION_CODE:
                // Only finish if successful
                if (resultCode == Activity.RESULT_OK) {
                    getActivity().setResult(LoginActivity.RESULT_OK_SIGNED_UP);
                    getActivity().finish();
                }
                break;

            case TERMS_REQUEST_CODE:
                // Terms accepted in the popup
                if (resultCode == Activity.RESULT_OK) {
                    // This case has no break and falls through to default, so the terms result is
                    // also passed to callbackManager.
                    CacheStore.setTermsAccepted(getContext(), true);
                    imgCheck.setImageDrawable(Util.getDrawable(getContext(), R.drawable.checkbox_selected));
                }
            default:

                // Every other request code, including Facebook login results, goes to the
                // inherited callbackManager.
                callbackManager.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    private void prepareData() {

        CacheStore.setWelcomeShown(getActivity(), true);

        // Unlike sign-in, the setting-up HUD always replaces the plain one here, whatever is
        // already cached.
        Util.hideProgressHUD();
        Util.showProgressHUD(getContext(), getString(R.string.msg_setting_up));

        // A cached merchant list counts as done; only a null cache sends a request.
        merchantList = CacheStore.getMerchantList(getContext()) != null;
        if (!merchantList) {

            // Get the merchants data
            merchantList = false;
            ServiceProvider.getMerchantsList(getContext(), this, true);
        } else {

            // Merchants data already set
            merchantList = true;
        }

        // An empty recommended list, not only a missing one, sends a fresh request, whose reply is
        // handled in the RECOMMENDED case.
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

        // Get Achievements
        achievements = false;
        installation = false;
        // Achievements and installation are always requested, so completion waits for at least two
        // replies; both read the profile id from CacheStore, so the profile must be cached before
        // prepareData runs.
        ServiceProvider.getAchievements(getContext(), this, CacheStore.getProfile(getContext()).getId(), true);
        ServiceProvider.installation(getContext(), this, CacheStore.getProfile(getContext()).getId());
    }

    private void checkCallsComplete() {
        // Example: with merchants cached, an empty recommended list and a non-empty popular list,
        // merchantList and popular start true; the third of the recommended, achievement and
        // installation replies opens the confirmation screen.
        if (merchantList && featured && popular && achievements && installation) {

            // All calls complete - show the Join Confirmation screen
            Util.hideProgressHUD();

            // A screen the user has already left has nothing to confirm the join on.
            if (getActivity() != null) {
                // Started for a result so its outcome returns under JOIN_CONFIRMATION_CODE.
                startActivityForResult(new Intent(getActivity(), JoinConfirmationActivity.class), JOIN_CONFIRMATION_CODE);
            }
        }
    }

    @Override
    public void serviceResponseSuccess(final ServiceResponse response) {

        switch (response.getRequest().getMethod()) {

            case REGISTER:
            case REGISTER_FEDERATED:

                // Both prepareData and the Urban Airship named-user call read the profile id from
                // CacheStore, tying push delivery to the new account.
                prepareData();
                UAirship.shared().getNamedUser().setId(
                        CacheStore.getProfile(getContext()).getId());

                break;

            case MERCHANTS_LIST:

                merchantList = true;

                // Update in cache
                CacheStore.cacheServiceResult(getContext(), ServiceMethod.MERCHANTS_LIST, response.getRawResult());
                // The raw reply is cached under its method and the has-merchant-data flag set
                // before the parsed MerchantList is stored and the completion check runs.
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


            case ACHIEVEMENTS:
                // Achievements only mark their call done here; unlike sign-in, the reply is not
                // cached.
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
    public void serviceResponseError(final ServiceResponse response) {

        switch (response.getRequest().getMethod()) {

            case REGISTER:
            case REGISTER_FEDERATED:
                Util.hideProgressHUD();


                // ErrorManager gets the first chance to show a standard error; only when it
                // returns false is the error logged and mapped to a sign-up message.
                if (!ErrorManager.displayIfStandardError(getContext(), response.getError())) {
                    ErrorManager.logError(response.getError(), "Failed to sign up", null);

                    if (response.getError().getHttpStatusCode() == 400) {
                        // Bad request error
                        boolean displayed = false;

                        if (response.getJson() != null) {
                            try {

                                // In a 400 body a "Message" of Giver_FullAccountExists selects the
                                // account-exists error; with org.json a missing key throws
                                // JSONException, which is caught and leaves displayed false.
                                if (response.getJson().getString("Message").equals("Giver_FullAccountExists")) {
                                    // Display full account exists message
                                    ErrorManager.displayAndLogError(getContext(), TGMError.ERR_SIGNUP_ACCOUNT_EXISTS);
                                    displayed = true;
                                }
                            } catch (JSONException e) {
                            }
                        }

                        // A 400 with no JSON body or an unrecognised message gets the generic
                        // sign-up-failed error.
                        if (!displayed) {
                            ErrorManager.displayAndLogError(getContext(), TGMError.ERR_SIGNUP_FAILED);
                        }

                    } else {
                        // All other errors
                        ErrorManager.displayAndLogError(getContext(), TGMError.ERR_SIGNUP_FAILED);
                    }
                }

                break;
            case MERCHANTS_LIST:

                // A failed merchant list caches nothing, so home fetches it again.
                merchantList = true;

                // Check if all complete
                checkCallsComplete();
                break;


            case POPULAR:

                // Follow-on failures only mark their call done, so the confirmation screen still
                // opens once every reply is in.
                popular = true;
                checkCallsComplete();
                break;

            case RECOMMENDED:
                featured = true;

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

        // Falls back to the application context when the fragment is detached, so late replies
        // still have a Context for CacheStore, popups and further requests.
        return super.getContext() != null ? super.getContext() : TGMApplication.getAppContext();
    }

    @Override
    public void facebookDetailsObtained() {

        // Sends the Facebook user id and email gathered by the inherited login flow as a federated
        // sign-up with provider "Facebook".
        ServiceProvider.signupFederated(getContext(), this, "Facebook", facebookUserId, facebookEmail);

    }
}
