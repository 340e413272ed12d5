/*
 * Exercises the account area against the test backend: signing in from the account tab, totals,
 * donation history paging and row popups, the causes list, achievement fanfares with sharing, and
 * sign-out. Tests either sign in up front or walk through LoginActivity. They start Main, click
 * views by id and read results back from CacheStore, started intents and shown dialogs. Two tests
 * lower static values in Constants and restore them in finally, so later tests see the usual
 * values.
 */
package com.veltarex.shopandgive.ui.account;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veltarex.shopandgive.AppTest;
import com.veltarex.shopandgive.R;
import com.veltarex.shopandgive.model.DonationHistory;
import com.veltarex.shopandgive.service.ServiceMethod;
import com.veltarex.shopandgive.service.ServiceProvider;
import com.veltarex.shopandgive.service.ServiceResponse;
import com.veltarex.shopandgive.ui.Main;
import com.veltarex.shopandgive.ui.login.LoginActivity;
import com.veltarex.shopandgive.ui.login.SignInFragment;
import com.veltarex.shopandgive.util.CacheStore;
import com.veltarex.shopandgive.util.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {

    @Test
    public void accountTabAsksAnonymousUsersToSignInThenShowsTotals() throws Exception {
        Main main = startMain();
        // An anonymous user gets a login prompt instead of the tab, and its positive button starts
        // the sign-in screen.
        main.findViewById(R.id.navigation_account).performClick();
        assertEquals("You need to login to access your Account", popupMessage());
        popup().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent signIn = nextStarted();

        // The started intent is run as a real LoginActivity. Its result code is then handed to
        // Main as if the activity had returned, which fills the drawer greeting and makes sign out
        // the last menu entry.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, signIn).setup().get();
        View page = page(login, SignInFragment.class).getView();
        ((TextView) page.findViewById(R.id.txtEmail)).setText(EMAIL);
        ((TextView) page.findViewById(R.id.txtPassword)).setText(PASSWORD);
        page.findViewById(R.id.btnSignInNow).performClick();
        waitFor(login::isFinishing);
        shadowOf(main).receiveResult(signIn, shadowOf(login).getResultCode(), null);
        assertEquals("Hi " + EMAIL, ((TextView) main.findViewById(R.id.lblNavHiEmail)).getText().toString());
        assertEquals(main.getString(R.string.menu_signout), menuLabels(main).get(menuLabels(main).size() - 1));

        main.findViewById(R.id.navigation_account).performClick();
        idle();
        // The totals come from the signed-in giver's profile: two donations, their sum, and two of
        // four achievements attained.
        assertEquals("2", text(main, R.id.lblTotalDonations));
        assertEquals("£4.65", text(main, R.id.lblAmountRaised));
        assertEquals("2/4", text(main, R.id.lblAchievements));

        main.findViewById(R.id.btnViewCauses).performClick();
        assertEquals(CausesActivity.class.getName(), nextStarted().getComponent().getClassName());
        main.findViewById(R.id.btnDonationHistory).performClick();
        // History is fetched before its activity starts, so the test waits instead of idling. The
        // extra carries all three donations.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        DonationHistory history = nextStarted().getParcelableExtra(DonationHistoryActivity.ARG_DONATION_HISTORY);
        assertEquals(3, history.getDonations().size());
        // The achievements button switches tabs inside Main instead of starting an activity, as
        // the title shows.
        main.findViewById(R.id.btnViewAchievements).performClick();
        idle();
        assertEquals(main.getString(R.string.title_achievements), text(main, R.id.navTitle));
    }

    @Test
    public void donationHistoryPagesShowsStatusesAndReportsMissing() throws Exception {
        signIn();
        Main main = startMain();
        int pageSize = Constants.DONATION_HISTORY_PAGE_SIZE;
        // With a page size of 2, three donations need two pages, so a count of 3 proves the second
        // page loaded. The static field is restored in finally.
        Constants.DONATION_HISTORY_PAGE_SIZE = 2;
        try {
            main.findViewById(R.id.navigation_account).performClick();
            idle();
            main.findViewById(R.id.btnDonationHistory).performClick();
            waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
            DonationHistoryActivity activity = Robolectric.buildActivity(DonationHistoryActivity.class, nextStarted()).setup().get();
            RecyclerView list = activity.findViewById(R.id.recyclerView);
            waitFor(() -> list.getAdapter().getItemCount() == 3);

            View newest = list.findViewHolderForAdapterPosition(0).itemView;
            assertEquals(Arrays.asList("Currys", "02/12/2026", "£0.90"), texts(newest));
            // The newest donation is declined, which shows in the drawable resource its status
            // view was created from.
            assertEquals(R.drawable.status_declined, shadowOf(newest.findViewById(R.id.viewStatus).getBackground()).getCreatedFromResId());
            // A row tapped after new data and before the next layout has no donation yet
            list.getAdapter().notifyDataSetChanged();
            newest.performClick();
            assertNull(popup());
            // Position 2 may not be laid out until the list settles after the data change.
            waitFor(() -> list.findViewHolderForAdapterPosition(2) != null);
            list.findViewHolderForAdapterPosition(2).itemView.performClick();
            // A tapped row shows the shop name, amount and status in a popup.
            assertEquals("Argos\nAmount : £1.25\nStatus : confirmed", popupMessage());

            activity.findViewById(R.id.btnReportMissing).performClick();
            // Reporting a missing donation opens the web page in a view intent.
            assertEquals("https://shopandgive.example/account/missing-donation", nextStarted().getDataString());
        } finally {
            Constants.DONATION_HISTORY_PAGE_SIZE = pageSize;
        }
    }

    @Test
    public void emptyDonationHistoryShowsPopup() throws Exception {
        ServiceResponse[] done = new ServiceResponse[1];
        // Terms are marked accepted before a fresh account is created through the service; that
        // account has no donation history.
        CacheStore.setTermsAccepted(app(), true);
        ServiceProvider.signup(app(), listener(done), "no.donations@shopandgive.example", "secret1");
        waitFor(() -> done[0] != null);
        Main main = startMain();
        main.findViewById(R.id.navigation_account).performClick();
        idle();
        main.findViewById(R.id.btnDonationHistory).performClick();
        // With nothing to list, history shows a popup instead of starting an activity.
        waitFor(() -> popup() != null);
        assertEquals(main.getString(R.string.msg_no_donations), popupMessage());
        assertNull(nextStarted());
    }

    @Test
    public void withNoCachedProfileDonationsWaitAndCausesShowOnlyTheirHeader() throws Exception {
        signIn();
        Main main = startMain();
        main.findViewById(R.id.navigation_account).performClick();
        idle();
        // Wiping user data while the tab is open removes the cached profile. History then neither
        // pops up nor starts, and causes lists only its header row, hence a count of 1.
        CacheStore.wipeUserData(main);

        main.findViewById(R.id.btnDonationHistory).performClick();
        assertNull(popup());
        main.findViewById(R.id.btnViewCauses).performClick();
        CausesActivity causes = Robolectric.buildActivity(CausesActivity.class, nextStarted()).setup().get();
        assertEquals(1, ((RecyclerView) causes.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void causesListsBeneficiariesAndManagesOnTheWeb() throws Exception {
        signIn();
        // Built with no intent; the list fills from the backend for the signed-in giver.
        CausesActivity causes = Robolectric.buildActivity(CausesActivity.class).setup().get();
        RecyclerView list = causes.findViewById(R.id.recyclerView);
        // Row 0 is the header, so the first cause sits at position 1 and the second at position 2.
        waitFor(() -> list.findViewHolderForAdapterPosition(2) != null);
        View first = list.findViewHolderForAdapterPosition(1).itemView;
        assertTrue(texts(first).containsAll(Arrays.asList("Riverside Animal Rescue", "50.0%", "£1,520.40", "88", "312")));
        assertEquals("Hillside Primary School PTA", ((TextView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.lblName)).getText());

        // Tapping a cause's header expands it; the wait ends once the details view has laid out
        // with a non-zero height.
        first.findViewById(R.id.layHeader).performClick();
        waitFor(() -> first.findViewById(R.id.layDetails).getHeight() > 0);

        // Amending causes goes to the website through a view intent.
        causes.findViewById(R.id.btnAmendCauses).performClick();
        assertEquals("https://shopandgive.example/account/causes", nextStarted().getDataString());
    }

    @Test
    public void achievementsTabListsThemAndNewOnesPopUpWithShare() throws Exception {
        signIn();
        Main main = startMain();
        main.findViewById(R.id.navigation_achievements).performClick();
        // Five items, with the first achievement at position 1 after a leading item.
        RecyclerView achievements = list(main, "AchievementFragment");
        waitFor(() -> achievements.getAdapter().getItemCount() == 5 && achievements.findViewHolderForAdapterPosition(1) != null);
        assertEquals("First Clickout", ((TextView) achievements.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.lblTitle)).getText());

        // A clickout attains "First Clickout", and home's next full refresh announces it
        main.findViewById(R.id.navigation_home).performClick();
        RecyclerView shops = list(main, "HomeFragment");
        waitFor(() -> shops.findViewHolderForAdapterPosition(0) != null);
        // A signed-in tap on the first shop is a clickout, which attains the first achievement on
        // the backend.
        shops.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> nextStarted() != null);
        // As cached before the giver's donation and causes were counted, three arrive together
        String cached = CacheStore.getServiceCachedResponseRaw(main, ServiceMethod.ACHIEVEMENTS);
        // Turning every attained flag in the cached achievements to false makes all attained ones
        // look new on the next load. Forgetting cached objects forces that edited text to be read.
        CacheStore.cacheServiceResult(main, ServiceMethod.ACHIEVEMENTS, cached.replace("\"attained\":true", "\"attained\":false"));
        forgetCachedObjects();
        long refreshTime = Constants.PROFILE_REFRESH_TIME;
        // A zero refresh time makes the next return to home a full refresh. The static field is
        // restored in finally.
        Constants.PROFILE_REFRESH_TIME = 0;
        try {
            main.findViewById(R.id.navigation_achievements).performClick();
            idle();
            main.findViewById(R.id.navigation_home).performClick();
            // A fanfare is told apart from plain popups by its title view.
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.lblTitle) != null);
        } finally {
            Constants.PROFILE_REFRESH_TIME = refreshTime;
        }
        Dialog fanfare = ShadowDialog.getLatestDialog();
        assertEquals("First Clickout", ((TextView) fanfare.findViewById(R.id.lblTitle)).getText());
        // Only the first fanfare has been counted so far.
        assertEquals(1, CacheStore.getAchievementFanfareCount(main));

        // Storage write permission is granted first; with it, the share button starts a chooser.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        fanfare.findViewById(R.id.btnShare).performClick();
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());

        // Each press brings the next one alone
        fanfare.findViewById(R.id.btnButton).performClick();
        idle();
        // Closing a fanfare, by its button or close icon, leaves only the next one showing.
        assertEquals(Arrays.asList("First Donation"), shownFanfares());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnButton).performClick();
        idle();
        assertEquals(Arrays.asList("Supporter"), shownFanfares());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAlertClose).performClick();
        idle();
        assertTrue(shownFanfares().isEmpty());
        // Three fanfares were shown in all, one per achievement reset above.
        assertEquals(3, CacheStore.getAchievementFanfareCount(main));
    }

    /**
     * Collects titles only from dialogs still showing that have a title view, so message popups
     * and dismissed fanfares are skipped.
     */
    private static List<String> shownFanfares() {
        List<String> titles = new java.util.ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.lblTitle) != null) {
                titles.add(((TextView) dialog.findViewById(R.id.lblTitle)).getText().toString());
            }
        }
        return titles;
    }

    @Test
    public void signOutConfirmsWipesAndShowsFeatured() throws Exception {
        signIn();
        Main main = startMain();
        ListView menu = main.findViewById(R.id.lstMenu);
        // Finds the sign-out entry by label, so the test does not depend on its position in the
        // menu.
        menu.performItemClick(null, menuLabels(main).indexOf(main.getString(R.string.menu_signout)), 0);
        assertEquals(main.getString(R.string.msg_logout_message), popupMessage());
        // Here the negative button is the one that confirms; the checks after it show the wipe.
        popup().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertNull(CacheStore.getProfile(main));
        assertTrue(CacheStore.getFavourites(main).isEmpty());
        // After the wipe the merchant list filter is 2, the logged-in drawer section is gone, and
        // sign up is the last menu entry.
        assertEquals(2, CacheStore.getMerchantList(main).getFilter());
        assertEquals(View.GONE, main.findViewById(R.id.layNavLoggedIn).getVisibility());
        assertEquals(main.getString(R.string.menu_sign_up), menuLabels(main).get(menuLabels(main).size() - 1));
    }

    /**
     * A tab switch may add its fragment or view later, so this waits for both before returning the
     * fragment's recycler view.
     */
    private static RecyclerView list(Main main, String fragmentTag) throws InterruptedException {
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(fragmentTag) != null
                && main.getSupportFragmentManager().findFragmentByTag(fragmentTag).getView() != null);
        return main.getSupportFragmentManager().findFragmentByTag(fragmentTag).getView().findViewById(R.id.recyclerView);
    }

    private static String text(Main main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * The menu adapter's items are string resource ids; each is resolved to text so entries can be
     * found by label.
     */
    private static List<String> menuLabels(Main main) {
        ListView menu = main.findViewById(R.id.lstMenu);
        List<String> labels = new java.util.ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            labels.add(main.getString((Integer) menu.getAdapter().getItem(i)));
        }
        return labels;
    }
}
