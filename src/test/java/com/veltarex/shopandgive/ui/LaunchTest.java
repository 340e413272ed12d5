/*
 * Runs the launcher activity under Robolectric to check both start-up paths. On a first launch the
 * splash shows and the activity then finishes into the welcome screen. On a later launch, after
 * startMain has run once, the activity stays open, hides the splash and fills the popular list
 * again.
 */
package com.veltarex.shopandgive.ui;

import android.content.Intent;
import android.view.View;

import com.veltarex.shopandgive.AppTest;
import com.veltarex.shopandgive.R;
import com.veltarex.shopandgive.ui.welcome.WelcomeActivity;
import com.veltarex.shopandgive.util.CacheStore;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class LaunchTest extends AppTest {

    @Test
    public void firstLaunchShowsSplashThenWelcome() throws Exception {
        Intent tap = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Main main = Robolectric.buildActivity(Main.class, tap).setup().get();

        assertEquals(View.VISIBLE, main.findViewById(R.id.viewSplash).getVisibility());
        // No activity has started yet; the welcome screen follows only once the splash finishes,
        // which the wait below catches.
        assertNull(nextStarted());

        waitFor(main::isFinishing);
        assertEquals(WelcomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void laterLaunchHidesSplashAndRefreshesHome() throws Exception {
        startMain();
        // Emptying the cached popular list and dropping in-memory copies means the later non-empty
        // check can only pass after a fresh fetch.
        CacheStore.setPopular(app(), new ArrayList<>());
        forgetCachedObjects();

        Intent tap = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Main main = Robolectric.buildActivity(Main.class, tap).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.viewSplash).getVisibility());
        // Both conditions are needed, because the splash can hide before the popular list has
        // arrived.
        waitFor(() -> main.splashHidden && !CacheStore.getPopular(app()).isEmpty());
        assertEquals(View.GONE, main.findViewById(R.id.viewSplash).getVisibility());
        assertFalse(main.isFinishing());
        assertNull(nextStarted());
    }
}
