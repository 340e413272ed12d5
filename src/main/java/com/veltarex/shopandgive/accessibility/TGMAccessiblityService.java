/*
 * An accessibility service that logs each incoming event, then searches the event's source node
 * tree for on-screen text containing Amazon. On the first match it posts a high-priority
 * notification reminding the user to generate a clickout, and tapping it opens Main.
 * onAccessibilityEvent is the entry point; navigateTree does the recursive search and the
 * notification work.
 */
package com.veltarex.shopandgive.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.veltarex.shopandgive.R;
import com.veltarex.shopandgive.ui.Main;
import com.veltarex.shopandgive.util.Logger;

public class TGMAccessiblityService extends AccessibilityService
{
    private static final String logTag = AccessibilityService.class.getSimpleName();

    @Override
    protected void onServiceConnected()
    {
        super.onServiceConnected();

        Logger.d(logTag, "Service Connected");
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event)
    {
        Logger.d(logTag, "Event Arrived");
        String text = null;
        // Only click, content-change and focus events get a log prefix. The tree search below runs
        // for every event type that has a source.
        switch (event.getEventType())
        {
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
                text = "Clicked: ";
                break;

            case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
                text = "Window Content Changed";
                break;

            case AccessibilityEvent.TYPE_VIEW_FOCUSED:
                text = "Focused: ";
                break;
        }

        text += event.getContentDescription();
        Logger.d(logTag, text);

        // The event's source node is the root of the search. Events without a source node end here
        // and nothing is searched.
        AccessibilityNodeInfo root = event.getSource();
        if (root == null)
        {
            return;
        }

        navigateTree(root);
    }

    /**
     * A depth-first, pre-order search: a node's own text is checked before its children, left to
     * right, and the walk stops at the first match. It returns true when the node or any
     * descendant matched, and a null node counts as no match. The match is case-sensitive, so text
     * such as amazon in lower case is ignored.
     */
    private boolean navigateTree(AccessibilityNodeInfo node)
    {
        boolean found = false;
        int i;

        if (node == null)
        {
            return false;
        }
        else if (node.getText() != null)
        {
            String text = node.getText().toString();
            Logger.d(logTag, text);
            if (text.contains("Amazon"))
            {
                found = true;

                // Show a notification here
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.icon_notification).setContentTitle("Shop&Give")
                        .setContentText("Don't forget to generate a clickout for this purchase")
                        .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                        .setPriority(NotificationCompat.PRIORITY_MAX);

                Intent resultIntent = new Intent(this, Main.class);

                // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across
                // matches, updating it rather than creating new ones.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(resultPendingIntent);

                NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                // A fixed id means each later match replaces the existing notification instead of
                // adding another one.
                final int AMAZON_PURCHASE_NOTIFICATION = 12345;
                mNotifyMgr.notify(AMAZON_PURCHASE_NOTIFICATION, builder.build());

                return found;
            }
        }

        for (i = 0; i < node.getChildCount(); i++)
        {
            found = navigateTree(node.getChild(i));
            if (found)
            {
                break;
            }
        }

        return found;
    }

    @Override
    public void onInterrupt()
    {
        Logger.d(logTag, "Interrupted");
    }
}
