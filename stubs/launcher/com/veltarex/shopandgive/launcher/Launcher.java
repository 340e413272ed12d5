/*
 * Runs the launch as a JUnit test called from main and exits with 1 if any test fails; unlike a
 * device, the app only runs for the set number of seconds.
 */
package com.veltarex.shopandgive.launcher;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltarex.shopandgive.backend.BackendServer;
import com.veltarex.shopandgive.ui.Main;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device: starts the backend replacement, taps the app's icon (Main from its
 * launcher intent) under Robolectric, runs the main looper for some seconds (-Dseconds=N, 10 by
 * default), opening the app's own screens as they are started, then prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        BackendServer backend = BackendServer.start(BackendServer.configuredPort());
        try {
            Intent tap = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), Main.class));
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(Main.class, tap).setup();

            long end = System.currentTimeMillis() + Long.getLong("seconds", 10) * 1000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (started == null) {
                    continue;
                }
                ComponentName component = started.getComponent();
                if (component != null && component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
                    screen = Robolectric.buildActivity(type, started).setup();
                } else {
                    // Unlike a device, which would resolve this intent and open a matching
                    // activity, an intent with no component or one aimed at another package is
                    // only printed here, and the current screen stays.
                    System.out.println("Handed to another app: " + started.getAction() + " " + started.getData());
                }
            }

            Activity activity = screen.get();
            System.out.println("Screen: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
            printTexts(activity.getWindow().getDecorView());
        } finally {
            backend.stop();
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
