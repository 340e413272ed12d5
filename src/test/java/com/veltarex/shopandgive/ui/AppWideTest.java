/*
 * Drives Main and the screens it opens through Robolectric against the seeded backend: every
 * drawer entry, the web-store fallback for feedback, and deep links for signed-out and signed-in
 * users, both straight into Main and through ParseDeepLinkActivity. Most checks read the intent
 * the app started next, or the popup it showed, rather than running the target screen.
 */
package com.veltarex.shopandgive.ui;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltarex.shopandgive.AppTest;
import com.veltarex.shopandgive.ParseDeepLinkActivity;
import com.veltarex.shopandgive.R;
import com.veltarex.shopandgive.model.DonationHistory;
import com.veltarex.shopandgive.ui.about.AboutActivity;
import com.veltarex.shopandgive.ui.account.CausesActivity;
import com.veltarex.shopandgive.ui.account.DonationHistoryActivity;
import com.veltarex.shopandgive.ui.custom.WebviewPopupActivity;
import com.veltarex.shopandgive.ui.home.ClickoutWarningActivity;
import com.veltarex.shopandgive.ui.merchant.MerchantInfoActivity;
import com.veltarex.shopandgive.util.CacheStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppWideTest extends AppTest {

    @Test
    public void drawerMenuOpensEachEntry() throws Exception {
        Main main = startMain();
        // The About screen is built from the very intent the menu started, so the menu entry and
        // the screen are checked together.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, menu(main, R.string.menu_about)).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.lblVersion)).getText().toString());
        about.findViewById(R.id.btnClose).performClick();
        assertTrue(about.isFinishing());
        assertEquals("https://shopandgive.example/help", menu(main, R.string.menu_help).getDataString());
        assertEquals("https://shopandgive.example/causes/register", menu(main, R.string.menu_register_cause).getDataString());
        assertEquals("https://shopandgive.example/account/missing-donation", menu(main, R.string.menu_report_missing).getDataString());
        assertEquals("https://shopandgive.example/", menu(main, R.string.menu_website).getDataString());
        assertEquals("market://details?id=com.veltarex.shopandgive", menu(main, R.string.menu_feedback).getDataString());
        // Sign-in and sign-up open the same login screen and differ only in ARG_SIGNUP; each
        // default is the opposite of the expected value, so a missing extra fails.
        assertFalse(menu(main, R.string.menu_sign_in).getBooleanExtra("ARG_SIGNUP", true));
        assertTrue(menu(main, R.string.menu_sign_up).getBooleanExtra("ARG_SIGNUP", false));

        Intent share = menu(main, R.string.menu_share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The share chooser wraps a send intent whose text ends with the app's link.
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).endsWith("https://shopandgive.example/app"));

        Intent cookies = menu(main, R.string.menu_cookie);
        assertEquals("file:///android_asset/cookie.html", cookies.getStringExtra("ARG_URL"));
        assertEquals("file:///android_asset/terms.html", menu(main, R.string.menu_terms).getStringExtra("ARG_URL"));
        assertEquals("file:///android_asset/privacy.html", menu(main, R.string.menu_privacy).getStringExtra("ARG_URL"));
        // The cookie page is opened from the menu's intent to check that its WebView loads the
        // asset URL it was given.
        WebviewPopupActivity page = Robolectric.buildActivity(WebviewPopupActivity.class, cookies).setup().get();
        assertEquals("file:///android_asset/cookie.html", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        page.findViewById(R.id.btnClose).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void feedbackFallsBackToTheWebStore() throws Exception {
        Main main = startMain();
        // With activity checks on, starting an intent that no activity resolves throws, so the
        // market link fails and only the web store URL, registered here, can open.
        shadowOf(main.getApplication()).checkActivities(true);
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.veltarex.shopandgive")),
                new android.content.pm.ResolveInfo());
        main.openAppStore();
        assertEquals("http://play.google.com/store/apps/details?id=com.veltarex.shopandgive", nextStarted().getDataString());
    }

    @Test
    public void deepLinksForAnAnonymousUser() throws Exception {
        startMain();
        // Each account-only link shows a login popup instead of opening a screen; dismissing it
        // keeps the next check from seeing the old popup.
        for (String link : new String[]{"account", "achievements", "causes", "donations"}) {
            link("shopandgive://" + link);
            assertTrue(link, popupMessage().startsWith("You need to login to access your "));
            popup().dismiss();
        }
        assertEquals(7, link("shopandgive://merchant?id=7").getIntExtra("ARG_MERCHANT_ID", 0));
        // A search clickout first opens the warning screen, which carries the search term.
        Intent warning = link("shopandgive://clickout_search?id=4&term=lego");
        assertEquals(ClickoutWarningActivity.class.getName(), warning.getComponent().getClassName());
        assertEquals("lego", warning.getStringExtra("ARG_SEARCH_TERM"));
    }

    @Test
    public void deepLinksForASignedInUserAlsoThroughTheParser() throws Exception {
        signIn();
        startMain();
        assertEquals(CausesActivity.class.getName(), link("shopandgive://causes").getComponent().getClassName());
        ActivityController<Main> account = linkThroughParser("shopandgive://account");
        // Through the parser, Main opens on the account page, judged by the title in its nav bar.
        assertEquals(app().getString(R.string.title_account), ((TextView) account.get().findViewById(R.id.navTitle)).getText().toString());
        // A second link, delivered to the running Main between pause and resume, also starts the
        // shop screen.
        account.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("shopandgive://merchant?id=7"))).resume();
        assertEquals(7, nextStarted().getIntExtra("ARG_MERCHANT_ID", 0));
        assertEquals(MerchantInfoActivity.class.getName(), link("shopandgive://merchant?id=21").getComponent().getClassName());

        Intent history = link("shopandgive://donations");
        // The donations screen gets the giver's history in its intent; the seed holds three
        // donations.
        assertEquals(3, ((DonationHistory) history.getParcelableExtra(DonationHistoryActivity.ARG_DONATION_HISTORY)).getDonations().size());
        // Signed in, a search clickout skips the warning and opens the shop's search URL in the
        // browser.
        assertEquals("https://www.amazon.co.uk/s?k=lego&tag=shopandgive-21&ref=1", link("shopandgive://clickout_search?id=4&term=lego").getDataString());
        linkThroughParser("shopandgive://clickout?id=714");
        Intent[] browser = new Intent[1];
        // The plain clickout's browser intent comes only after a backend request, so it is polled
        // for.
        waitFor(() -> (browser[0] = nextStarted()) != null);
        assertEquals("https://www.ebay.co.uk/sch/i.html?_nkw=&campid=shopandgive&customid=2", browser[0].getDataString());
        // The recent shops the test expects after these links, in this order.
        assertEquals(java.util.Arrays.asList(7, 4, 714), CacheStore.getRecents(app()));
    }

    /**
     * Opens a fresh Main on the link and waits for a popup or a started activity; if a popup
     * shows, null is returned, and while one is up nextStarted is not polled.
     */
    private static Intent link(String link) throws InterruptedException {
        Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        Intent[] started = new Intent[1];
        waitFor(() -> popup() != null || (started[0] = nextStarted()) != null);
        return started[0];
    }

    /**
     * The parser must finish itself and pass the link unchanged as Main's data; the returned
     * controller lets a test drive Main's lifecycle further.
     */
    private static ActivityController<Main> linkThroughParser(String link) {
        ParseDeepLinkActivity parser = Robolectric.buildActivity(ParseDeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        assertTrue(parser.isFinishing());
        Intent main = nextStarted();
        assertEquals(link, main.getDataString());
        return Robolectric.buildActivity(Main.class, main).setup();
    }

    /**
     * Menu items are string resource ids; the matching one is clicked and the intent it started is
     * returned, and the test fails when the entry is not in the menu.
     */
    private static Intent menu(Main main, int entry) {
        ListView menu = main.findViewById(R.id.lstMenu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if ((Integer) menu.getAdapter().getItem(i) == entry) {
                menu.performItemClick(null, i, 0);
                return nextStarted();
            }
        }
        throw new AssertionError("No menu entry " + main.getString(entry));
    }
}
