package com.veltarex.shopandgive;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.veltarex.shopandgive.backend.BackendServer;
import com.veltarex.shopandgive.service.ServiceListener;
import com.veltarex.shopandgive.service.ServiceResponse;
import com.veltarex.shopandgive.ui.Main;
import com.veltarex.shopandgive.ui.login.LoginActivity;
import com.veltarex.shopandgive.ui.login.SignInFragment;
import com.veltarex.shopandgive.util.CacheStore;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the backend replacement in this JVM, reset to its seed, and the app's cached
 * state cleared before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * The seeded giver's sign-in details, entered by signIn.
     */
    protected static final String EMAIL = "giver@shopandgive.example";
    protected static final String PASSWORD = "giving123";

    /**
     * Static so it is started once per JVM and shared by every test.
     */
    protected static BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        if (backend == null) {
            backend = BackendServer.start(BackendServer.configuredPort());
        }
        // Reset on every test so data written by one test never reaches the next.
        backend.reset();
        // Run with -DshowLog=true to print the Android log to stdout.
        if (Boolean.getBoolean("showLog")) {
            ShadowLog.stream = System.out;
        }
        // Runs after the reset so no test sees objects cached by an earlier one.
        forgetCachedObjects();
    }

    /**
     * Drops what CacheStore holds in memory, as a new start of the app would; its files and
     * preferences stay.
     */
    protected static void forgetCachedObjects() throws IllegalAccessException {
        for (Field field : CacheStore.class.getDeclaredFields()) {
            // Only static non-final fields are cleared, so constants stay. Each one must be an
            // object type, since set(null, null) on a primitive throws.
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }

    /**
     * Runs the main looper until the condition holds, as the app's requests come back.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Fails after 10 seconds of real time.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Advances 50 ms of looper time, then sleeps for real so the backend's thread can
            // answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("Timed out waiting");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The texts of the visible text views under the view, in layout order.
     */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is INVISIBLE or GONE is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            // Buttons and edit texts are text views too, so their text counts.
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Opens home as the welcome screens do once they are done, and waits for the shops.
     */
    protected static Main startMain() throws InterruptedException {
        // Marks the welcome as shown so Main opens home and not the welcome screens.
        CacheStore.setWelcomeShown(app(), true);
        Main main = Robolectric.buildActivity(Main.class, new Intent(app(), Main.class)).setup().get();
        // Done only when the merchant list, popular and recommended are all cached.
        waitFor(() -> CacheStore.getMerchantList(app()) != null && !CacheStore.getPopular(app()).isEmpty()
                && !CacheStore.getRecommended(app()).isEmpty());
        return main;
    }

    /**
     * Signs the seeded giver in through the sign-in screen.
     */
    protected static void signIn() throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app(), LoginActivity.class).putExtra("ARG_SIGNUP", false)).setup().get();
        View page = page(login, SignInFragment.class).getView();
        ((EditText) page.findViewById(R.id.txtEmail)).setText(EMAIL);
        ((EditText) page.findViewById(R.id.txtPassword)).setText(PASSWORD);
        page.findViewById(R.id.btnSignInNow).performClick();
        // The login screen finishes only after a successful sign-in; otherwise waitFor times out.
        waitFor(login::isFinishing);
    }

    /**
     * The login screen's page of the given type.
     */
    protected static <T extends Fragment> T page(LoginActivity login, Class<T> type) {
        for (Fragment fragment : login.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("No page " + type);
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The popup shown last, or null.
     */
    protected static AlertDialog popup() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as no popup.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    protected static String popupMessage() {
        // Only valid while a popup is up; otherwise popup() is null and this throws.
        return ((TextView) popup().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * A listener that keeps the answer to its request in answer[0].
     */
    protected static ServiceListener listener(ServiceResponse[] answer) {
        // Success and error both fill answer[0], so a waitFor on it stops on either outcome.
        return new ServiceListener() {
            @Override
            public void serviceResponseSuccess(ServiceResponse result) {
                answer[0] = result;
            }

            @Override
            public void serviceResponseError(ServiceResponse result) {
                answer[0] = result;
            }
        };
    }

    protected static Intent nextStarted() {
        // Takes the next recorded intent off the queue; null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
