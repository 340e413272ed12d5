package com.veltarex.shopandgive.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.veltarex.shopandgive.AppTest;
import com.veltarex.shopandgive.R;
import com.veltarex.shopandgive.service.ServiceMethod;
import com.veltarex.shopandgive.ui.custom.WebviewPopupActivity;
import com.veltarex.shopandgive.util.CacheStore;
import com.veltarex.shopandgive.util.error.TGMError;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

    @Test
    public void signUpChecksDetailsTermsAndPreferencesThenJoins() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app(), LoginActivity.class).putExtra("ARG_SIGNUP", true)).setup().get();
        View page = page(login, SignUpFragment.class).getView();
        View signUp = page.findViewById(R.id.btnSignUpNow);

        type(page, "new.giver@example", "secret1");
        signUp.performClick();
        assertEquals(login.getString(R.string.msg_email_invalid), popupMessage());
        type(page, "new.giver@shopandgive.example", "short");
        signUp.performClick();
        assertEquals(login.getString(R.string.msg_password_invalid), popupMessage());
        type(page, "new.giver@shopandgive.example", "secret1");
        signUp.performClick();
        assertEquals("Please accept the Terms and Conditions by tapping the purple box", popupMessage());

        // The terms page, accepted
        page.findViewById(R.id.layTerms).performClick();
        Intent terms = nextStarted();
        assertEquals(WebviewPopupActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals("file:///android_asset/terms.html", terms.getStringExtra("ARG_URL"));
        shadowOf(login).receiveResult(terms, Activity.RESULT_OK, null);
        assertTrue(CacheStore.isTermsAccepted(login));

        // Contact preferences come next
        signUp.performClick();
        Intent preferences = nextStarted();
        ContactPreferencesActivity contact = Robolectric.buildActivity(ContactPreferencesActivity.class, preferences).setup().get();
        contact.findViewById(R.id.btnDone).performClick();
        assertFalse(contact.isFinishing());
        contact.findViewById(R.id.segEmail).findViewById(R.id.btnLeft).performClick();
        contact.findViewById(R.id.segCauses).findViewById(R.id.btnRight).performClick();
        contact.findViewById(R.id.btnDone).performClick();
        assertTrue(contact.isFinishing());
        assertTrue(CacheStore.isContactEmail(login));
        assertFalse(CacheStore.isContactCausesEmail(login));
        shadowOf(login).receiveResult(preferences, Activity.RESULT_CANCELED, null);

        // Registered, the follow-on fetches done, then the join confirmation
        Intent[] join = new Intent[1];
        waitFor(() -> (join[0] = nextStarted()) != null);
        assertEquals(JoinConfirmationActivity.class.getName(), join[0].getComponent().getClassName());
        assertEquals("new.giver@shopandgive.example", CacheStore.getProfile(login).getEmail());
        assertTrue(CacheStore.getMerchantList(login) != null && CacheStore.isWelcomeShown(login));

        JoinConfirmationActivity confirmation = Robolectric.buildActivity(JoinConfirmationActivity.class, join[0]).setup().get();
        confirmation.findViewById(R.id.btnShopping).performClick();
        shadowOf(login).receiveResult(join[0], shadowOf(confirmation).getResultCode(), null);
        assertEquals(LoginActivity.RESULT_OK_SIGNED_UP, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());

        // The same email can't join twice
        CacheStore.wipeUserData(login);
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app(), LoginActivity.class).putExtra("ARG_SIGNUP", true)).setup().get();
        CacheStore.setTermsAccepted(again, true);
        CacheStore.setContactPreferencesSet(again, true);
        type(page(again, SignUpFragment.class).getView(), "new.giver@shopandgive.example", "secret1");
        page(again, SignUpFragment.class).getView().findViewById(R.id.btnSignUpNow).performClick();
        waitFor(() -> popup() != null && popupMessage().equals(TGMError.ERR_SIGNUP_ACCOUNT_EXISTS.getMessage()));
    }

    @Test
    public void signInRefusesAWrongPasswordThenSignsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app(), LoginActivity.class).putExtra("ARG_SIGNUP", false)).setup().get();
        View page = page(login, SignInFragment.class).getView();

        type(page, "giver", PASSWORD);
        page.findViewById(R.id.btnSignInNow).performClick();
        assertEquals(login.getString(R.string.msg_email_invalid), popupMessage());

        type(page, EMAIL, "wrong-password");
        page.findViewById(R.id.btnSignInNow).performClick();
        waitFor(() -> popup() != null && popupMessage().equals(TGMError.ERR_SIGNIN_FAILED.getMessage()));
        assertNull(CacheStore.getProfile(login));

        type(page, EMAIL, PASSWORD);
        page.findViewById(R.id.btnSignInNow).performClick();
        waitFor(login::isFinishing);
        assertEquals(LoginActivity.RESULT_OK_SIGNED_IN, shadowOf(login).getResultCode());
        assertEquals(EMAIL, CacheStore.getProfile(login).getEmail());
        assertEquals(java.util.Arrays.asList(21), CacheStore.getFavourites(login));
        assertEquals(2, CacheStore.getAchievements(login).size() - CacheStore.getAttainedAchievementsCount(login));
        assertTrue(CacheStore.isInstallationCallComplete(login));
    }

    @Test
    public void facebookSignUpThenSignIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app(), LoginActivity.class).putExtra("ARG_SIGNUP", true)).setup().get();
        SignUpFragment signUp = page(login, SignUpFragment.class);
        CacheStore.setTermsAccepted(login, true);
        CacheStore.setContactPreferencesSet(login, true);
        signUp.getView().findViewById(R.id.btnFacebook).performClick();
        assertEquals("com.facebook.FacebookActivity", nextStarted().getComponent().getClassName());

        // Facebook's servers are out of reach: from here on as when it has answered
        signUp.facebookUserId = "10001";
        signUp.facebookEmail = "fb.giver@shopandgive.example";
        // The shop list fails meanwhile: nothing is cached for it, so home asks again
        ServiceMethod.MERCHANTS_LIST.setEndpoint("api/merchants/unknown");
        Intent[] join = new Intent[1];
        try {
            signUp.facebookDetailsObtained();
            waitFor(() -> (join[0] = nextStarted()) != null);
        } finally {
            ServiceMethod.MERCHANTS_LIST.setEndpoint(ServiceMethod.MERCHANTS_LIST.getBaseEndpoint());
        }
        assertEquals(JoinConfirmationActivity.class.getName(), join[0].getComponent().getClassName());
        assertEquals("fb.giver@shopandgive.example", CacheStore.getProfile(login).getEmail());
        assertNull(CacheStore.getMerchantList(login));
        assertFalse(CacheStore.hasMerchantData(login));

        CacheStore.wipeUserData(login);
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app(), LoginActivity.class).putExtra("ARG_SIGNUP", false)).setup().get();
        SignInFragment signIn = page(again, SignInFragment.class);
        signIn.facebookUserId = "20002";
        signIn.facebookDetailsObtained();
        waitFor(() -> popup() != null && popupMessage().equals(TGMError.ERR_SIGNIN_FAILED.getMessage()));

        signIn.facebookUserId = "10001";
        signIn.facebookDetailsObtained();
        waitFor(again::isFinishing);
        assertEquals(LoginActivity.RESULT_OK_SIGNED_IN, shadowOf(again).getResultCode());
        assertEquals("fb.giver@shopandgive.example", CacheStore.getProfile(again).getEmail());
    }

    @Test
    public void leavingSignInDuringItsFollowOnCallsKeepsTheGiverSignedIn() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app(), LoginActivity.class).putExtra("ARG_SIGNUP", false)).setup();
        View page = page(controller.get(), SignInFragment.class).getView();
        type(page, EMAIL, PASSWORD);
        page.findViewById(R.id.btnSignInNow).performClick();
        // Signed in, the follow-on calls sent, then the screen is closed before they answer
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        while (!CacheStore.isWelcomeShown(app()) && System.currentTimeMillis() < end) {
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
        controller.pause().stop().destroy();
        waitFor(() -> CacheStore.getAchievements(app()) != null && !CacheStore.getFavourites(app()).isEmpty()
                && !CacheStore.getPopular(app()).isEmpty() && CacheStore.isInstallationCallComplete(app()));
        Thread.sleep(200);
        idle();
        assertEquals(EMAIL, CacheStore.getProfile(app()).getEmail());
    }

    @Test
    public void facebookDetailsThatCannotBeFetchedShowAnError() throws Exception {
        AccessToken.setCurrentAccessToken(new AccessToken("token", app().getString(R.string.facebook_app_id), "10001",
                null, null, null, null, null, null));
        Profile.setCurrentProfile(new Profile("10001", "Fb", null, "Giver", "Fb Giver", null));
        try {
            // A session from before asks Facebook for the email straight away, and Facebook can't
            // be reached
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                    new Intent(app(), LoginActivity.class).putExtra("ARG_SIGNUP", false)).setup().get();
            page(login, SignInFragment.class).getView().findViewById(R.id.btnFacebook).performClick();
            waitFor(() -> popup() != null && popupMessage().equals(TGMError.ERR_FACEBOOK_RETRIEVE_EMAIL_FAILED.getMessage()));
        } finally {
            LoginManager.getInstance().logOut();
        }
    }

    private static void type(View page, String email, String password) {
        ((EditText) page.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) page.findViewById(R.id.txtPassword)).setText(password);
    }
}
