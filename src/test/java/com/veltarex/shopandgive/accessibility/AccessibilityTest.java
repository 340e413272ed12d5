/*
 * Checks that TGMAccessiblityService posts a reminder notification when a window's text matches a
 * shop's checkout page title and stays silent otherwise.
 */
package com.veltarex.shopandgive.accessibility;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.veltarex.shopandgive.AppTest;
import com.veltarex.shopandgive.ui.Main;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccessibilityTest extends AppTest {

    @Test
    public void amazonOnScreenPostsTheClickoutReminder() {
        TGMAccessiblityService service = Robolectric.setupService(TGMAccessiblityService.class);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

        // Text without the checkout title posts nothing, so any notification found later comes
        // from the second event.
        service.onAccessibilityEvent(event("Your basket"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        service.onAccessibilityEvent(event("Proceed to checkout - Amazon.co.uk"));
        // The reminder is looked up by the id the service posts it under; its text is compared,
        // and its tap intent must lead to Main.
        Notification reminder = shadowOf(notifications).getNotification(12345);
        assertEquals("Don't forget to generate a clickout for this purchase", shadowOf(reminder).getContentText());
        assertEquals(Main.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Builds a window-content event whose source is a root node with one child holding the text,
     * so the text sits one level below the root.
     */
    private static AccessibilityEvent event(String text) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo child = AccessibilityNodeInfo.obtain();
        child.setText(text);
        shadowOf(root).addChild(child);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        shadowOf(event).setSourceNode(root);
        return event;
    }
}
