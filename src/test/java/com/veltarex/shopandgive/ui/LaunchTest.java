package com.veltarex.shopandgive.ui;

import android.content.Intent;
import android.view.View;

import com.veltarex.shopandgive.AppTest;
import com.veltarex.shopandgive.R;
import com.veltarex.shopandgive.ui.welcome.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends AppTest {

    @Test
    public void firstLaunchShowsSplashThenWelcome() throws Exception {
        Intent tap = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Main main = Robolectric.buildActivity(Main.class, tap).setup().get();

        assertEquals(View.VISIBLE, main.findViewById(R.id.viewSplash).getVisibility());
        assertNull(nextStarted());

        waitFor(main::isFinishing);
        assertEquals(WelcomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
