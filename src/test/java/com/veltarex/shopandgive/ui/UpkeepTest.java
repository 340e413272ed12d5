/*
 * Checks the prompts and reloads that a home refresh triggers. The rate-app dialog is gated by
 * session count, clickouts or fanfares, and then by its three answers; the installation call and
 * the hourly profile and merchant reloads are covered too. Each test sets counters or timestamps
 * in CacheStore directly, calls refresh on the home fragment and inspects the popup or cache.
 */
package com.veltarex.shopandgive.ui;

import android.content.DialogInterface;

import com.veltarex.shopandgive.AppTest;
import com.veltarex.shopandgive.R;
import com.veltarex.shopandgive.service.ServiceProvider;
import com.veltarex.shopandgive.service.ServiceResponse;
import com.veltarex.shopandgive.ui.home.HomeFragment;
import com.veltarex.shopandgive.util.CacheStore;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UpkeepTest extends AppTest {

    @Test
    public void rateAppAfterEnoughLaunchesAndItsNotNowAndNeverAnswers() throws Exception {
        // Four increments take the session counter from 1 to 5, which raises no prompt; one more
        // increment brings it.
        assertEquals(1, CacheStore.getSessionId(app()));
        for (int launch = 2; launch <= 5; launch++) {
            CacheStore.incrementSessionId(app());
        }
        Main main = startMain();
        assertNull(popup());
        CacheStore.incrementSessionId(app());
        home(main).refresh();
        assertEquals(main.getString(R.string.msg_rate_app), popupMessage());

        // The negative button means not now, so the refresh that follows stays silent.
        popup().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        home(main).refresh();
        assertNull(popup());

        // Backdating the not-now time by 25 hours (90,000,000 ms) makes the prompt due again.
        CacheStore.setRateAppLaterTime(app(), System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        home(main).refresh();
        // The neutral button means never; once declined, later refreshes show no prompt.
        popup().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(CacheStore.isRateAppDeclined(app()));
        home(main).refresh();
        assertNull(popup());
    }

    @Test
    public void rateAppAfterTwoClickoutsOrOneFanfareAndItsRateAnswer() throws Exception {
        Main main = startMain();
        // One clickout is not enough, but the second one brings the prompt.
        CacheStore.incrementClickoutCount(app());
        home(main).refresh();
        assertNull(popup());
        CacheStore.incrementClickoutCount(app());
        home(main).refresh();
        popup().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(CacheStore.hasRatedApp(app()));
        // The positive answer records the rating and opens the store page through a market URI.
        assertEquals("market://details?id=com.veltarex.shopandgive", nextStarted().getDataString());

        // Clearing the rating and the clickout count isolates the other trigger, and a single
        // fanfare is then enough.
        CacheStore.setHasRatedApp(app(), false);
        CacheStore.clearSharedPref(app(), CacheStore.CLICKOUT_COUNT);
        CacheStore.incrementAchievementFanfareCount(app());
        home(main).refresh();
        assertEquals(main.getString(R.string.msg_rate_app), popupMessage());
    }

    @Test
    public void installationAndRefreshesWhenTheirTimeHasPassed() throws Exception {
        signIn();
        // The installation flag is cleared so that startup must make that call again.
        CacheStore.setInstallationCallComplete(app(), false);
        Main main = startMain();
        waitFor(() -> CacheStore.isInstallationCallComplete(app()));

        // Another device adds a favourite; it shows once the profile's hour has passed
        ServiceResponse[] added = new ServiceResponse[1];
        // The favourite is added through the service, not the UI. A refresh inside the hour keeps
        // the cached single favourite.
        ServiceProvider.addFavourite(app(), listener(added), CacheStore.getProfile(app()).getId(), 33);
        waitFor(() -> added[0] != null);
        home(main).refresh();
        idle();
        assertEquals(Arrays.asList(21), CacheStore.getFavourites(app()));

        // 61 minutes back (3,660,000 ms) puts both cached response files past the hour. The next
        // refresh must reload them, which shows as newer timestamps and as favourite 33 in the
        // list.
        long hourAgo = System.currentTimeMillis() - 61 * 60 * 1000L;
        File profile = app().getFileStreamPath(CacheStore.SERVICE_CACHED_RESPONSE + "profile");
        File merchants = app().getFileStreamPath(CacheStore.SERVICE_CACHED_RESPONSE + "merchants");
        assertTrue(profile.setLastModified(hourAgo) && merchants.setLastModified(hourAgo));
        home(main).refresh();
        waitFor(() -> CacheStore.getFavourites(app()).equals(Arrays.asList(21, 33))
                && profile.lastModified() > hourAgo && merchants.lastModified() > hourAgo);
    }

    /**
     * Looks up the home fragment by its simple class name, the tag it is found under.
     */
    private static HomeFragment home(Main main) {
        return (HomeFragment) main.getSupportFragmentManager().findFragmentByTag(HomeFragment.class.getSimpleName());
    }
}
