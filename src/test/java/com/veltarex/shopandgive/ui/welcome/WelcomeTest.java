package com.veltarex.shopandgive.ui.welcome;

import android.content.Intent;

import com.veltarex.shopandgive.AppTest;
import com.veltarex.shopandgive.R;
import com.veltarex.shopandgive.ui.Main;
import com.veltarex.shopandgive.ui.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

    @Test
    public void signInAndSignUpOpenLoginThenMain() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.btnSignUp).performClick();
        assertTrue(nextStarted().getBooleanExtra("ARG_SIGNUP", false));
        welcome.findViewById(R.id.btnSignIn).performClick();
        Intent signIn = nextStarted();
        assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());
        assertFalse(signIn.getBooleanExtra("ARG_SIGNUP", true));

        shadowOf(welcome).receiveResult(signIn, LoginActivity.RESULT_OK_SIGNED_IN, null);
        assertTrue(welcome.isFinishing());
        assertEquals(Main.class.getName(), nextStarted().getComponent().getClassName());
    }
}
