/*
 * Holds static values shared across screens: permission request codes, rate-app thresholds,
 * intervals in milliseconds, bundled asset page URLs, grid and page sizes, and a test toggle.
 */
package com.veltarex.shopandgive.util;

/**
 * Shared data values between activities
 */
public class Constants {

    /**
     * Distinct codes, so a permission result can be matched to its request.
     */
    public static final int PERMISSION_CAMERA_REQUEST = 1;
    public static final int PERMISSION_WRITE_EXTERNAL = 2;

    /**
     * Non-final, so any code can change these at runtime.
     */
    public static int RATE_APP_LAUNCH_COUNT = 6;
    public static int RATE_APP_CLICKOUT_COUNT = 2;
    public static int RATE_APP_ACHIEVEMENT_COUNT = 1;

    /**
     * 60 * 60 * 1000 = 3,600,000 ms.
     */
    public static long MERCHANT_LIST_REFRESH_TIME = 60 * 60 * 1000; // 1 hour
    public static long PROFILE_REFRESH_TIME = 60 * 60 * 1000; // 1 hour

    public static final String TERMS_URL = "file:///android_asset/terms.html";
    public static final String PRIVACY_URL = "file:///android_asset/privacy.html";
    public static final String COOKIE_URL = "file:///android_asset/cookie.html";
    public static final int GRID_COLUMNS = 3;

    public static long ANON_WARNING_INTERVAL = 60 * 60 * 1000; // Pop up every hour
    /**
     * 60 * 60 * 1000 * 24 = 86,400,000 ms. It is computed in int and fits under 2,147,483,647
     * before widening to long.
     */
    public static long RATE_APP_LATER_INTERVAL = 60 * 60 * 1000 * 24; // Pop up every 24 hours
    public static int DONATION_HISTORY_PAGE_SIZE = 100;

    // Toggles between test settings
    public static boolean TEST = false;
}
