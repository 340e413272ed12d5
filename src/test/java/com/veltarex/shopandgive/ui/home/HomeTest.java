/*
 * Covers the home shop list: dropdown filter, sort and view menus; offline retries; search with
 * its marketplace footer; the grid info cell; anonymous and signed-in clickouts; favourites; and
 * the merchant info screen. Tests click real views inside Main. They then read displayed names
 * from the cached merchant list, started intents and the test backend's stored shop lists. Helpers
 * find rows by adapter position and menu entries by label, waiting when a layout or fetch must
 * finish first.
 */
package com.veltarex.shopandgive.ui.home;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.veltarex.shopandgive.AppTest;
import com.veltarex.shopandgive.R;
import com.veltarex.shopandgive.model.Merchant;
import com.veltarex.shopandgive.service.ServiceProvider;
import com.veltarex.shopandgive.service.ServiceResponse;
import com.veltarex.shopandgive.ui.Main;
import com.veltarex.shopandgive.ui.custom.dropdown.DropdownItem;
import com.veltarex.shopandgive.ui.custom.dropdown.DropdownMenu;
import com.veltarex.shopandgive.ui.login.LoginActivity;
import com.veltarex.shopandgive.ui.merchant.MerchantInfoActivity;
import com.veltarex.shopandgive.util.CacheStore;
import com.veltarex.shopandgive.util.error.TGMError;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTest {

    @Test
    public void filterSortAndViewMenus() throws Exception {
        Main main = startMain();
        // The starting filter shows four shops.
        assertEquals(Arrays.asList("Amazon", "Booking.com", "John Lewis", "eBay"), shown());

        menuItem(main, "Popular Shops").performClick();
        assertEquals(Arrays.asList("Amazon", "Argos", "Booking.com", "John Lewis", "eBay"), shown());
        menuItem(main, "All Shops").performClick();
        // All Shops shows eight.
        assertEquals(8, shown().size());

        menuItem(main, "Z to A").performClick();
        assertEquals("Trainline", shown().get(0));
        menuItem(main, "Highest Donation Value First").performClick();
        // The donation-value sort gives a fixed order that the row positions in later assertions
        // rely on.
        assertEquals(Arrays.asList("Sainsbury's", "Booking.com", "Amazon", "John Lewis", "eBay", "Argos", "Currys", "Trainline"), shown());
        menuItem(main, "A to Z").performClick();
        assertEquals("Amazon", shown().get(0));

        // The list/grid toggle is saved in CacheStore and also applied to the adapter.
        main.findViewById(R.id.btnListGrid).performClick();
        assertFalse(CacheStore.isListViewSelected(main));
        assertFalse(((MerchantsAdapter) recycler(main).getAdapter()).isListView());

        // My Shops for an anonymous user offers sign in and sign up
        menuItem(main, "My Shops").performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layNoResults).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnSignUp).getVisibility());
        // The sign-up button starts LoginActivity with the sign-up flag set to true.
        main.findViewById(R.id.btnSignUp).performClick();
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("ARG_SIGNUP", false));

        // A giver with no shops yet joins: the filter and its menu go back to Featured
        ServiceResponse[] joined = new ServiceResponse[1];
        CacheStore.setTermsAccepted(app(), true);
        ServiceProvider.signup(app(), listener(joined), "no.shops@shopandgive.example", "secret1");
        waitFor(() -> joined[0] != null);
        // The sign-up result is handed to Main directly, as if LoginActivity had returned it.
        shadowOf(main).receiveResult(login, LoginActivity.RESULT_OK_SIGNED_UP, null);
        assertEquals(Arrays.asList("Amazon", "Booking.com", "eBay", "John Lewis"), shown());
        assertEquals(0, ((DropdownMenu) main.findViewById(R.id.dropdownMenu)).getLeftMenuSelectedIndex());
    }

    @Test
    public void withoutNetworkRetryFetchesShops() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The live network info is kept for restoring later; a null active network makes the
        // device look offline.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Marking the welcome as shown keeps this launch off the welcome screen that a first
        // launch opens.
        CacheStore.setWelcomeShown(app(), true);
        Main main = Robolectric.buildActivity(Main.class, new Intent(app(), Main.class)).setup().get();
        waitFor(() -> popup() != null);
        List<String> messages = new ArrayList<>();
        // Several dialogs can be shown, so every message is gathered and the merchant list failure
        // must be among them.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            messages.add(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        }
        assertTrue(messages.contains(TGMError.ERR_SERVICE_WELCOME_GET_MERCHANT_LIST_FAILED.getMessage()));
        assertEquals(main.getString(R.string.lbl_no_merchants), ((TextView) main.findViewById(R.id.lblNoResults)).getText().toString());
        // With no shops loaded a sort has nothing to order
        menuItem(main, "Z to A").performClick();

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network back, the first retry loads the merchant list.
        main.findViewById(R.id.btnNoResults).performClick();
        waitFor(() -> CacheStore.getMerchantList(app()) != null);
        // The featured shops failed too, so their own retry is offered next
        assertEquals(main.getString(R.string.lbl_no_featured), ((TextView) main.findViewById(R.id.lblNoResults)).getText().toString());
        // The second retry loads the featured shops, and once four show, the no-results layout
        // hides.
        main.findViewById(R.id.btnNoResults).performClick();
        waitFor(() -> shown().size() == 4);
        assertEquals(View.GONE, main.findViewById(R.id.layNoResults).getVisibility());
    }

    @Test
    public void searchNarrowsShopsAndFooterSearchesAmazonAndEbay() throws Exception {
        Main main = startMain();
        SearchView search = main.findViewById(R.id.searchView);
        // A query filters even without submitting; "o" matches four names.
        search.setQuery("o", false);
        assertEquals(Arrays.asList("Amazon", "Argos", "Booking.com", "John Lewis"), shown());
        // A submitted query narrows the list the same way.
        search.setQuery("oo", true);
        assertEquals(Arrays.asList("Booking.com"), shown());
        search.setQuery("ook", true);
        // After a submitted query, the search footer becomes the adapter's last item.
        waitFor(() -> footer(main) != null);

        // An anonymous user sees the clickout warning at most once an hour
        CacheStore.setAnonWarningRefresh(app(), System.currentTimeMillis());
        footer(main).findViewById(R.id.btnAmazon).performClick();
        assertEquals("https://www.amazon.co.uk/s?k=ook&tag=shopandgive-21&ref=1", waitForBrowser());
        footer(main).findViewById(R.id.btnEbay).performClick();
        assertEquals("https://www.ebay.co.uk/sch/i.html?_nkw=ook&campid=shopandgive&customid=2", waitForBrowser());

        // Going back widens the search again; an empty one shows the filter
        search.setQuery("o", false);
        assertEquals(4, shown().size());
        // Clearing the query brings back the four starting shops, and the adapter count of 4 shows
        // the footer has gone.
        search.setQuery("", false);
        assertEquals(Arrays.asList("Amazon", "Booking.com", "John Lewis", "eBay"), shown());
        assertEquals(4, recycler(main).getAdapter().getItemCount());
    }

    @Test
    public void gridInfoCellOpensAfterItsRowAndShopsAfterItStayTheirOwn() throws Exception {
        Main main = startMain();
        menuItem(main, "All Shops").performClick();
        main.findViewById(R.id.btnListGrid).performClick();
        // In grid view, tapping a cell's info area inserts one info cell after that cell's row:
        // eight shops become nine items.
        row(main, 0).findViewById(R.id.layInfo).performClick();
        waitFor(() -> recycler(main).getAdapter().getItemCount() == 9);
        // The info cell lands at position 3 with the first shop's name, and its more-info button
        // passes that shop's id, 4.
        assertEquals("Amazon", ((TextView) row(main, 3).findViewById(R.id.lblName)).getText().toString());
        row(main, 3).findViewById(R.id.btnMoreInfo).performClick();
        assertEquals(4, nextStarted().getIntExtra("ARG_MERCHANT_ID", 0));

        CacheStore.setAnonWarningRefresh(app(), System.currentTimeMillis());
        // Position 4 now holds the shop that was fourth before, and it clicks out as itself.
        row(main, 4).performClick();
        assertEquals("https://www.currys.co.uk/?ref=1", waitForBrowser());
    }

    @Test
    public void anonymousClickoutWarnsFirst() throws Exception {
        Main main = startMain();
        // An anonymous tap on a row first starts the clickout warning instead of the shop.
        row(main, 1).performClick();
        Intent warning = nextStarted();
        assertEquals(ClickoutWarningActivity.class.getName(), warning.getComponent().getClassName());

        ClickoutWarningActivity activity = Robolectric.buildActivity(ClickoutWarningActivity.class, warning).setup().get();
        // Sign in from the warning starts login with the sign-up flag false; the true default
        // would fail the check if the flag were missing.
        activity.findViewById(R.id.btnSignIn).performClick();
        assertFalse(nextStarted().getBooleanExtra("ARG_SIGNUP", true));
        // Continuing opens the shop in a browser and finishes the warning.
        activity.findViewById(R.id.btnContinue).performClick();
        assertEquals("https://www.booking.com/?aid=shopandgive&label=1", waitForBrowser());
        assertTrue(activity.isFinishing());

        // Within the hour the clickout goes straight to the shop
        row(main, 0).performClick();
        // A plain row tap still gives a search URL with an empty query, and this is the second
        // clickout counted.
        assertEquals("https://www.amazon.co.uk/s?k=&tag=shopandgive-21&ref=2", waitForBrowser());
        assertEquals(2, CacheStore.getClickoutCount(app()));
    }

    @Test
    public void signedInClickoutsAndFavouritesMakeMyShops() throws Exception {
        signIn();
        Main main = startMain();
        // A signed-in giver starts on their own shops, two of them here.
        assertEquals(Arrays.asList("Argos", "John Lewis"), shown());

        menuItem(main, "All Shops").performClick();
        // This favourites the first shop and clicks out on the third; recents are kept as ids, 7
        // then 12.
        row(main, 0).findViewById(R.id.btnFavourite).performClick();
        row(main, 2).performClick();
        assertEquals("https://www.booking.com/?aid=shopandgive&label=1", waitForBrowser());
        assertEquals(Arrays.asList(7, 12), CacheStore.getRecents(app()));

        menuItem(main, "My Shops").performClick();
        assertEquals(Arrays.asList("Amazon", "Argos", "Booking.com", "John Lewis"), shown());
        // The backend lists reflect both actions: the new favourite joins the earlier one, and the
        // clickout joins recents.
        assertEquals(Arrays.asList(21, 4), backendShops("favourites"));
        assertEquals(Arrays.asList(12, 7), backendShops("recent"));

        // Taking the favourite away again
        row(main, 0).findViewById(R.id.btnFavourite).performClick();
        // The removal reaches the backend later, so the wait is on its favourites count dropping
        // to one.
        waitFor(() -> backendShops("favourites").size() == 1);
        assertEquals(Arrays.asList("Argos", "Booking.com", "John Lewis"), shown());
    }

    @Test
    public void anonymousFavouriteAsksToSignIn() throws Exception {
        Main main = startMain();
        // An anonymous favourite tap shows a login prompt instead of saving anything.
        row(main, 0).findViewById(R.id.btnFavourite).performClick();
        assertEquals("You need to login to access your Favourites", popupMessage());
        popup().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The prompt starts login for signing in, not signing up, and leaves the favourites empty.
        assertFalse(nextStarted().getBooleanExtra("ARG_SIGNUP", true));
        assertTrue(CacheStore.getFavourites(app()).isEmpty());
    }

    @Test
    public void merchantInfoShowsShopFavouritesAndShopsNow() throws Exception {
        signIn();
        Main main = startMain();
        menuItem(main, "All Shops").performClick();
        row(main, 1).findViewById(R.id.btnMoreInfo).performClick();
        Intent info = nextStarted();
        // Under All Shops the second row is the shop with id 7.
        assertEquals(7, info.getIntExtra("ARG_MERCHANT_ID", 0));

        MerchantInfoActivity activity = Robolectric.buildActivity(MerchantInfoActivity.class, info).setup().get();
        // Gathers text from the whole content view, so the check ignores which view shows each
        // value.
        List<String> texts = texts(activity.findViewById(android.R.id.content));
        assertTrue(texts.containsAll(Arrays.asList("Argos", "Up to 1.5% donated", "WINTER10", "10% off toys", "31/01/2027", "£20,811.00")));

        // The favourite toggle here writes to the backend and then to the local cache.
        activity.findViewById(R.id.layFavourite).performClick();
        waitFor(() -> backendShops("favourites").contains(7));
        assertTrue(CacheStore.isFavourite(app(), 7));

        activity.findViewById(R.id.btnGoShopping).performClick();
        assertEquals("https://www.argos.co.uk/?ref=1", waitForBrowser());
    }

    /**
     * Waits for a started intent, requires a VIEW action and returns its data string; the array
     * lets the lambda hand back the intent it took.
     */
    private static String waitForBrowser() throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextStarted()) != null);
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        return started[0].getDataString();
    }

    /**
     * Waits until the position is laid out, since a click may arrive before the adapter has bound
     * it.
     */
    private static View row(Main main, int position) throws InterruptedException {
        waitFor(() -> recycler(main).findViewHolderForAdapterPosition(position) != null);
        return recycler(main).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns null unless the last adapter item is bound as a search footer holder.
     */
    private static View footer(Main main) {
        RecyclerView recycler = recycler(main);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(recycler.getAdapter().getItemCount() - 1);
        return holder instanceof MerchantsAdapter.SearchFooterHolder ? holder.itemView : null;
    }

    /**
     * Reads the named list for the test account straight from the shared test backend.
     */
    private static List<Integer> backendShops(String list) {
        return backend.giverShops(EMAIL, list);
    }

    /**
     * Reads names from the cached display list, not from views, so rows off screen count too.
     */
    private static List<String> shown() {
        List<String> names = new ArrayList<>();
        for (Merchant merchant : CacheStore.getMerchantList(app()).getDisplayList()) {
            names.add(merchant.getFullName());
        }
        return names;
    }

    private static RecyclerView recycler(Main main) {
        return main.findViewById(R.id.recyclerView);
    }

    /**
     * Collects views whose text matches the label, then walks up from each one to its enclosing
     * DropdownItem and returns that item's main layout as the click target. The raw cast passes
     * the List where findViewsWithText expects an ArrayList. Throws an AssertionError when no
     * entry has the label.
     */
    private static View menuItem(Main main, String label) {
        List<View> found = new ArrayList<>();
        main.findViewById(R.id.dropdownMenu).findViewsWithText((ArrayList<View>) (List) found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            for (View parent = view; parent != null; parent = (View) parent.getParent()) {
                if (parent instanceof DropdownItem) {
                    return parent.findViewById(R.id.layMain);
                }
            }
        }
        throw new AssertionError("No menu item " + label);
    }
}
