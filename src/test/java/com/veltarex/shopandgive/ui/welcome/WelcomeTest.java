package com.veltarex.shopandgive.ui.welcome;

import android.content.Intent;

import com.veltarex.shopandgive.AppTest;
import com.veltarex.shopandgive.R;
import com.veltarex.shopandgive.ui.Main;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WelcomeTest extends AppTest {

    @Test
    public void closingWelcomeFetchesShopsAndHomeShowsFeatured() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.btnNotNow).performClick();
        waitFor(welcome::isFinishing);

        Intent next = nextStarted();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        Main main = Robolectric.buildActivity(Main.class, next).setup().get();
        waitFor(() -> texts(main.findViewById(R.id.recyclerView)).contains("Hotels and holiday homes around the world."));
        assertEquals(4, ((android.support.v7.widget.RecyclerView) main.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertTrue(texts(main.findViewById(R.id.dropdownMenu)).contains("Featured Shops"));
    }
}
