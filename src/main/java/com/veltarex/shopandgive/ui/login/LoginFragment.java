/*
 * Base for the sign-up and sign-in pages, giving them Facebook login and access to their email and
 * password fields that tolerates unset fields. loginToFacebook either reuses a token that is
 * already current or asks LoginManager for the public_profile and email permissions. On success
 * the user id is kept, and getFacebookEmail sends a Graph "me" request for id and email. When the
 * email arrives it is stored and the subclass's facebookDetailsObtained runs; failures are logged
 * and reported through ErrorManager. Subclasses are expected to assign txtEmail and txtPassword,
 * which stay null until they do.
 */
package com.veltarex.shopandgive.ui.login;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.veltarex.shopandgive.TGMApplication;
import com.veltarex.shopandgive.util.Logger;
import com.veltarex.shopandgive.util.Util;
import com.veltarex.shopandgive.util.error.ErrorManager;
import com.veltarex.shopandgive.util.error.TGMError;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements an abstract base class with shared sign up and sign in methods
 */
public abstract class LoginFragment extends Fragment{
    private String logTag = this.getClass().getSimpleName();

    // Facebook Login
    protected CallbackManager callbackManager;
    protected String facebookUserId;
    protected String facebookEmail;

    protected EditText txtEmail;
    protected EditText txtPassword;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupFacebookCallback();
    }


    private void setupFacebookCallback() {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Only the user id comes from the login result; the email needs a separate Graph
                // request.
                facebookUserId = loginResult.getAccessToken().getUserId();
                getFacebookEmail();
            }


            @Override
            public void onCancel() {
                // user has cancelled the facebook login operation, so don't do anything
            }


            @Override
            public void onError(FacebookException exception) {
                // report the error to the user
                Logger.e(logTag, "Facebook Login Error", exception);
                TGMError error = TGMError.ERR_SIGNUP_FACEBOOK_FAILED;
                // The Facebook exception's message replaces the error's text before it is
                // reported.
                error.setMessage(exception.getMessage());
                ErrorManager.error(getContext(), error);
            }
        });
    }


    private void getFacebookEmail() {
        // Shown before the async request; this class hides it only on the failure path.
        Util.showProgressHUD(getContext());

        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                try {
                    // A failed request gives no object, which is handled as a missing email.
                    if (object == null) {
                        throw new JSONException("No user details: " + response.getError());
                    }
                    // getString throws JSONException when the field is absent, for example when
                    // the email permission was declined, so that case shares the catch below with
                    // a null object.
                    facebookEmail = object.getString("email");
                    facebookDetailsObtained();
                } catch (JSONException e) {
                    Logger.e(logTag, "Error Retrieving Users Facebook Email Address", e);
                    Util.hideProgressHUD();
                    ErrorManager.displayAndLogError(getContext(), TGMError.ERR_FACEBOOK_RETRIEVE_EMAIL_FAILED);
                }
            }
        });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,email");
        request.setParameters(parameters);
        // The callback can run after the fragment is detached, which is why getContext falls back
        // to the application context.
        request.executeAsync();
    }


    /**
     * Called with facebookUserId and facebookEmail both set and the progress HUD still showing.
     */
    public abstract void facebookDetailsObtained();


    /**
     * Attempts to log in to Facebook
     */
    protected void loginToFacebook() {
        // Check also if the user is already logged in from a previous session
        if (Profile.getCurrentProfile() != null && AccessToken.getCurrentAccessToken() != null) {
            // A profile and token from an earlier session skip the login dialog and go straight to
            // the email request.
            facebookUserId = AccessToken.getCurrentAccessToken().getUserId();
            getFacebookEmail();
        } else {
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
        }
    }


    public String getEmail() {
        // Returns an empty string rather than null before the field is bound, so callers never get
        // null.
        if (txtEmail != null) {
            return txtEmail.getText().toString();
        }
        return "";
    }


    public String getPassword() {
        if (txtPassword != null) {
            return txtPassword.getText().toString();
        }
        return "";
    }


    public void setEmail(String email) {
        // Before the field is bound the value is dropped, not kept for later.
        if (txtEmail != null) {
            txtEmail.setText(email);
        }
    }


    public void setPassword(String password) {
        if (txtPassword != null) {
            txtPassword.setText(password);
        }
    }


    @Override
    public Context getContext() {
        return (super.getContext() != null) ? super.getContext() : TGMApplication.getAppContext();
    }
}
