package com.urbanairship;

import android.app.Activity;

/**
 * Stand-in for the Urban Airship push SDK, which no package registry here serves: only the members
 * the app calls. It has no server, so the named user the app sets goes nowhere and no in-app
 * message is ever pending.
 */
public class UAirship {

    private static final UAirship instance = new UAirship();

    private final InAppMessageManager inAppMessageManager = new InAppMessageManager();
    private final NamedUser namedUser = new NamedUser();

    public static UAirship shared() {
        return instance;
    }

    public InAppMessageManager getInAppMessageManager() {
        return inAppMessageManager;
    }

    public NamedUser getNamedUser() {
        return namedUser;
    }

    public static class InAppMessageManager {

        public void showPendingMessage(Activity activity) {
            // Nothing is pending without a push server
        }
    }

    public static class NamedUser {

        public void setId(String id) {
            // No push server to register the named user with
        }
    }
}
