/*
 * Keeps app state between launches in two stores: the private SharedPreferences file PREF_NAME
 * holds flags, counters, the bearer token and merchant id lists, and private internal files
 * prefixed SERVICE_CACHED_RESPONSE hold raw service responses. Static fields hold in-memory copies
 * (merchant list, profile, achievements, id lists) that are loaded lazily from those stores on
 * first get. They stay until a setter replaces them or wipeUserData nulls them. The favourite,
 * recent, recommended and popular setters save to preferences and then ask the in-memory merchant
 * list to rebuild the section that depends on them. All of this state is process-wide and static,
 * with no locking.
 */
package com.veltarex.shopandgive.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.login.LoginManager;
import com.veltarex.shopandgive.TGMApplication;
import com.veltarex.shopandgive.model.Achievement;
import com.veltarex.shopandgive.model.MerchantList;
import com.veltarex.shopandgive.model.Profile;
import com.veltarex.shopandgive.service.ServiceMethod;
import com.veltarex.shopandgive.util.error.ErrorManager;
import com.veltarex.shopandgive.util.error.TGMError;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cache store for keeping data between launches
 */
public class CacheStore {

    /**
     * Tag passed to every Logger call here.
     */
    private final static String logTag = CacheStore.class.getSimpleName();

    /**
     * The one preferences file that every store, get, clear and reset helper opens, always in
     * MODE_PRIVATE.
     */
    public static final String PREF_NAME = "SOLO_PREF";
    public static final String BUILD_SETTING_NAME_KEY = "BUILD_SETTING";
    public static final String TERMS_ACCEPTED = "TERMS_ACCEPTED";
    public static final String CONTACT_PREFS_SET = "CONTACT_PREFS_SET";
    public static final String BUILD_NUMBER_KEY = "BUILD_NUMBER";
    public static final String WELCOME_SHOWN_KEY = "WELCOME_SHOWN";
    public static final String LIST_VIEW_SELECTED_KEY = "LIST_VIEW_SELECTED_KEY";
    public static final String SESSION_ID_KEY = "SESSION_ID_KEY";
    public static final String CLICKOUT_COUNT = "CLICKOUT_COUNT";
    public static final String HAS_MERCHANT_DATA_KEY = "HAS_MERCHANT_DATA";
    /**
     * The persisted key is "ACHIEVEMENTS_COUNT", not the constant's name, so changing the string
     * would lose counts stored by earlier launches.
     */
    public static final String ACHIEVMENT_FANFARE_COUNT = "ACHIEVEMENTS_COUNT";
    public static final String ANON_WARNING_REFRESH = "ANON_WARNING_REFRESH_KEY";

    public static final String RATE_APP_DECLINED = "RATE_APP_DECLINED";
    public static final String HAS_RATED_APP = "HAS_RATED_APP";
    public static final String RATE_APP_LATER_TIME = "RATE_APP_LATER_TIME";

    /**
     * Token text and its absolute expiry in epoch milliseconds, both written by setBearerToken.
     */
    public static final String BEARER_TOKEN = "BEARER_TOKEN";
    public static final String BEARER_TOKEN_EXPIRY = "BEARER_TOKEN_EXPIRY";

    // In merchant list
    public static final String FAVOURITES_KEY = "FAVOURITES_KEY";
    public static final String RECOMMENDED_KEY = "RECOMMENDED_KEY";
    public static final String POPULAR_KEY = "POPULAR_KEY";
    public static final String RECENTS_KEY = "RECENTS_KEY";

    /**
     * Prefix joined with a ServiceMethod cache name to build the internal file name for that
     * method's cached response.
     */
    public static final String SERVICE_CACHED_RESPONSE = "SERVICE_CACHED_RESPONSE_";

    public static final String INSTALLATION_CALL_COMPLETE = "INSTALLATION_CALL_COMPLETE";
    public static final String CONTACT_EMAIL = "CONTACT_EMAIL";
    public static final String CONTACT_CAUSES_EMAIL = "CONTACT_CAUSES_EMAIL";

    /**
     * Null until getMerchantList parses the cached file or setMerchantList assigns one.
     */
    private static MerchantList merchantList;

    /**
     * Reset to null when a "Profile" response is cached or user data is wiped, so the next
     * getProfile parses again.
     */
    private static Profile profile;

    /**
     * Null means not loaded yet; each getter fills it from preferences, or with an empty list when
     * the key is absent.
     */
    private static List<Integer> favourites;
    private static List<Integer> recommended;
    private static List<Integer> recents;
    private static List<Integer> popular;
    /**
     * Filled from the cached ACHIEVEMENTS response or by setAchievements.
     */
    private static List<Achievement> achievements;

    /**
     * Returns the in-memory list when present, otherwise parses the cached MERCHANTS_LIST file.
     * Unlike setMerchantList, this path copies no query state and calls no refresh methods.
     */
    public static MerchantList getMerchantList(Context context) {
        if (merchantList == null) {
            InputStream in = null;
            try {
                final String filename = SERVICE_CACHED_RESPONSE + ServiceMethod.MERCHANTS_LIST.getCacheName();
                // The existence check returns null for a never-cached list instead of letting
                // openFileInput throw; the finally block still runs, with in still null.
                if (context.getFileStreamPath(filename).exists()) {
                    in = context.openFileInput(filename);
                    merchantList = new MerchantList(context, in);
                } else {
                    return null;
                }
            } catch (IOException e) {
                Logger.e(logTag, "Failed to load merchant list", e);
                // Clearing the flag makes hasMerchantData false from then on; the method still
                // returns the null field.
                setHasMerchantData(context, false);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // Do nothing
                    }
                }
            }
        }
        return merchantList;
    }

    /**
     * Replaces the in-memory merchant list. When one already exists, its query term, filter and
     * comparator carry over so the user's current view survives a refresh; a null comparator is
     * not copied, leaving the new list's own. The favourite, recent, featured and popular marks
     * are then taken from the cached lists.
     */
    public static void setMerchantList(Context context, MerchantList merchantList) {
        // The argument is used before any null check, so passing null throws NullPointerException.
        if (CacheStore.merchantList != null) {
            merchantList.setQueryTerm(CacheStore.merchantList.getQueryTerm());
            if (CacheStore.merchantList.getComparator() != null) {
                merchantList.setComparator(CacheStore.merchantList.getComparator());
            }
            merchantList.setFilter(CacheStore.merchantList.getFilter());
        }
        // Derived sections are rebuilt after the query, filter and comparator are copied,
        // since they depend on that state and on the favourites, recents, recommended and
        // popular lists, which may have been stored after the list was parsed off the main
        // thread.
        merchantList.refreshMyShops(context);
        merchantList.refreshFeatured(context);
        merchantList.refreshPopular(context);
        // The field is swapped only after the three refreshes, so getMerchantList hands out the
        // list with its sections already rebuilt.
        CacheStore.merchantList = merchantList;
    }

    public static void setHasMerchantData(Context context, boolean value) {
        // Only records the flag; hasMerchantData also needs the response file to exist.
        storeSharedPref(context, HAS_MERCHANT_DATA_KEY, value);
    }

    /**
     * Called on loading screen to check if data already exists and can be shown straight away
     * @param context will be used to load cached data
     * @return whether merchant data was stored by a previous launch
     */
    public static boolean hasMerchantData(Context context) {
        boolean value = getSharedPrefBoolean(context, HAS_MERCHANT_DATA_KEY);
        File f = context.getFileStreamPath(SERVICE_CACHED_RESPONSE + ServiceMethod.MERCHANTS_LIST.getCacheName());
        // Both must hold. For example, a true flag whose file was deleted still gives false.
        return value && f.exists();
    }

    public static String getBearerToken(Context context) {
        long time = getSharedPrefLong(context, BEARER_TOKEN_EXPIRY);
        // The token counts as expired from 30 seconds before its stored expiry. With expiry
        // 1,000,000, a time of 970,001 is greater than 970,000, so null is returned. With no
        // expiry stored, the -1 default makes the threshold -30,001, so it always returns null.
        if (System.currentTimeMillis() > time - 30000) {
            // Expired. Log in!
            return null;
        }
        return getSharedPref(context, BEARER_TOKEN);
    }

    public static void setBearerToken(Context context, String bearerToken, long expiresIn) {
        storeSharedPref(context, BEARER_TOKEN, bearerToken);
        // expiresIn is in seconds; 3600 gives now plus 3,600,000 ms. Token and expiry go through
        // two separate commits.
        long expiryTime = System.currentTimeMillis() + (expiresIn * 1000);
        Logger.d(logTag, "Token Expires at " + new Date(expiryTime));
        storeSharedPref(context, BEARER_TOKEN_EXPIRY, expiryTime);
    }

    public static Profile getProfile(Context context) {
        if (profile != null) {
            return profile;
        }

        // The PROFILE cache file only gates the load; the JSON parsed below comes from the LOGIN
        // cache file.
        if (getCachedServiceResultTime(context, ServiceMethod.PROFILE) == -1) {
            return null;
        }

        try {
            // A missing LOGIN file reads as "", which JSONObject rejects with a JSONException.
            // That failure is logged, while any other exception is dropped. Either way null is
            // returned and nothing is cached.
            JSONObject json = CacheStore.getCachedServiceResult(context, ServiceMethod.LOGIN);
            if(json != null) {
                profile = new Profile(json);
                return profile;
            }
        } catch (JSONException e) {
            Logger.e(logTag, "Failed to parse profile json", e);
        } catch (Exception e) {
            // Ignored
        }

        return null;
    }

    public static List<Achievement> getAchievements(Context context) {
        if (achievements != null) {
            return achievements;
        }

        if (getCachedServiceResultTime(context, ServiceMethod.ACHIEVEMENTS) == -1) {
            return null;
        }

        try {
            String json = CacheStore.getServiceCachedResponseRaw(context, ServiceMethod.ACHIEVEMENTS);
            // Each array element must be a JSON object; one non-object throws, and nothing is
            // cached.
            JSONArray array = new JSONArray(json);
            List<Achievement> as = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                as.add(new Achievement(array.getJSONObject(i)));
            }
            achievements = as;
            return achievements;
        } catch (JSONException e) {
            Logger.e(logTag, "Failed to parse profile json", e);
        } catch (Exception e) {
            // Ignored
        }

        return null;
    }

    public static void setAchievements(List<Achievement> achievements) {
        // Replaces only the in-memory list; no file is written, so a new process reads the cached
        // response again.
        CacheStore.achievements = achievements;
    }

    public static int getAttainedAchievementsCount(Context context) {
        List<Achievement> achievementList = getAchievements(context);
        int count = 0;
        // With no achievements available the count is 0. Otherwise the second getAchievements call
        // returns the list the first one cached.
        if (achievementList == null) {
            return 0;
        }
        for (Achievement achievement : getAchievements(context)) {
            if (achievement.isAttained()) {
                count++;
            }
        }
        return count;
    }

    public static void setTermsAccepted(Context context, boolean termsAccepted) {
        storeSharedPref(context, TERMS_ACCEPTED, termsAccepted);
    }

    public static boolean isTermsAccepted(Context context) {
        return getSharedPrefBoolean(context, TERMS_ACCEPTED);
    }

    public static boolean isContactPreferencesSet(Context context) {
        return getSharedPrefBoolean(context, CONTACT_PREFS_SET);
    }

    public static void setContactPreferencesSet(Context context, boolean contactPreferencesSet) {
        storeSharedPref(context, CONTACT_PREFS_SET, contactPreferencesSet);
    }

    public static String getBuildSettingName(Context context) {
        return getSharedPref(context, BUILD_SETTING_NAME_KEY);
    }

    public static void setBuildSettingName(Context context, String name) {
        storeSharedPref(context, BUILD_SETTING_NAME_KEY, name);
    }

    public static void setStoredBuildNumber(Context context, int buildNumber) {
        storeSharedPref(context, BUILD_NUMBER_KEY, buildNumber);
    }

    public static int getStoredBuildNumber(Context context) {
        // -1 when no build number was ever stored.
        return getSharedPrefInt(context, BUILD_NUMBER_KEY);
    }

    public static boolean isWelcomeShown(Context context) {
        return getSharedPrefBoolean(context, WELCOME_SHOWN_KEY);
    }

    public static void setWelcomeShown(Context context, boolean value) {
        storeSharedPref(context, WELCOME_SHOWN_KEY, value);
    }

    public static void setListViewSelected(Context context, boolean selected) {
        storeSharedPref(context, LIST_VIEW_SELECTED_KEY, selected);
    }

    public static boolean isListViewSelected(Context context) {
        // Defaults to true, so a fresh install starts in list view.
        return getSharedPrefBoolean(context, LIST_VIEW_SELECTED_KEY, true);
    }

    public static void incrementSessionId(Context context) {
        // The count starts from 0 when absent, so the first call stores 1.
        storeSharedPref(context, SESSION_ID_KEY, getSessionId(context) + 1);
    }

    public static int getSessionId(Context context) {
        return getSharedPrefInt(context, SESSION_ID_KEY, 0);
    }

    public static void incrementClickoutCount(Context context) {
        storeSharedPref(context, CLICKOUT_COUNT, getClickoutCount(context) + 1);
    }

    public static int getClickoutCount(Context context) {
         return getSharedPrefInt(context, CLICKOUT_COUNT, 0);
    }

    public static void incrementAchievementFanfareCount(Context context) {
        storeSharedPref(context, ACHIEVMENT_FANFARE_COUNT, getAchievementFanfareCount(context) + 1);
    }

    public static int getAchievementFanfareCount(Context context) {
        return getSharedPrefInt(context, ACHIEVMENT_FANFARE_COUNT, 0);
    }

    public static void setAnonWarningRefresh(Context context, long time) {
        storeSharedPref(context, ANON_WARNING_REFRESH, time);
    }

    public static long getAnonWarningRefresh(Context context) {
        // -1 when never set.
        return getSharedPrefLong(context, ANON_WARNING_REFRESH);
    }

    public static boolean isRateAppDeclined(Context context) {
        return getSharedPrefBoolean(context, RATE_APP_DECLINED, false);
    }

    public static void setRateAppDeclined(Context context, boolean value) {
        storeSharedPref(context, RATE_APP_DECLINED, value);
    }

    public static boolean hasRatedApp(Context context) {
        return getSharedPrefBoolean(context, HAS_RATED_APP);
    }

    public static void setHasRatedApp(Context context, boolean hasRated) {
        storeSharedPref(context, HAS_RATED_APP, hasRated);
    }

    public static void setRateAppLaterTime(Context context, long rateAppLaterTime) {
        storeSharedPref(context, RATE_APP_LATER_TIME, rateAppLaterTime);
    }

    public static long getRateAppLaterTime(Context context) {
        // -1 when the user never picked "later".
        return getSharedPrefLong(context, RATE_APP_LATER_TIME, -1);
    }

    /**
     * Each store overload opens the same file and uses commit, which writes to disk before
     * returning; its boolean result is ignored.
     */
    public static void storeSharedPref(Context context, String key, String data) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, data);
        editor.commit();
    }

    public static void storeSharedPref(Context context, String key, boolean data) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, data);
        editor.commit();
    }

    public static void storeSharedPref(Context context, String key, long data) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, data);
        editor.commit();
    }

    public static void storeSharedPref(Context context, String key, int data) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, data);
        editor.commit();
    }

    public static void storeSharedPref(Context context, String key, float data) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat(key, data);
        editor.commit();
    }

    public static void storeSharedPrefIfNotNull(Context context, String key,
                                                String data) {
        // Null and empty strings are skipped, so an existing value is kept rather than overwritten
        // with "".
        if (data != null && data.length() > 0) {
            storeSharedPref(context, key, data);
        }
    }

    /**
     * Returns null when the key is absent or the context is null, so callers can tell "unset" from
     * an empty string.
     */
    public static String getSharedPref(Context context, String key) {

        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

            if (settings.contains(key)) {
                return settings.getString(key, "");
            }
        }
        return null;
    }

    public static boolean getSharedPrefBoolean(Context context, String key) {
        return getSharedPrefBoolean(context, key, false);
    }

    public static boolean getSharedPrefBoolean(Context context, String key, boolean defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(key, defaultValue);
    }

    public static long getSharedPrefLong(Context context, String key) {
        // The -1 default is what getBearerToken treats as already expired.
        return getSharedPrefLong(context, key, -1);
    }
    public static long getSharedPrefLong(Context context, String key, long defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return settings.getLong(key, defaultValue);
    }

    /**
     * -1 for a null context or a missing key.
     */
    public static int getSharedPrefInt(Context context, String key) {
        if (context == null) {
            return -1;
        }
        return getSharedPrefInt(context, key, -1);
    }

    public static int getSharedPrefInt(Context context, String key, int defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return settings.getInt(key, defaultValue);
    }

    public static float getSharedPrefFloat(Context context, String key) {
        if (context == null) {
            // -1 for a null context or a missing key.
            return -1;
        }
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return settings.getFloat(key, -1);
    }

    /**
     * Unlike the getters, this does not handle a null context.
     */
    public static void clearSharedPref(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Removes every key in PREF_NAME, including the token, flags and id lists. Cached response
     * files and static fields are left as they are.
     */
    public static void resetPreferences(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Logs out of Facebook when a Facebook profile is current. Then deletes the PROFILE and
     * ACHIEVEMENTS files and clears favourites, recents, terms and contact flags in both
     * preferences and memory. With the PROFILE file gone, getProfile returns null even though the
     * LOGIN file remains.
     */
    public static void wipeUserData(Context context) {
        if (com.facebook.Profile.getCurrentProfile() != null) {
            LoginManager.getInstance().logOut();
        }

        CacheStore.clearCachedServiceResult(context, ServiceMethod.PROFILE.getCacheName());
        CacheStore.clearCachedServiceResult(context, ServiceMethod.ACHIEVEMENTS.getCacheName());
        CacheStore.clearSharedPref(context, RECENTS_KEY);
        CacheStore.clearSharedPref(context, FAVOURITES_KEY);
        CacheStore.achievements = null;
        CacheStore.profile = null;
        CacheStore.recents = null;
        CacheStore.favourites = null;
        clearSharedPref(context, TERMS_ACCEPTED);
        clearSharedPref(context, CONTACT_PREFS_SET);
        clearSharedPref(context, CONTACT_EMAIL);
        clearSharedPref(context, CONTACT_CAUSES_EMAIL);
        // Runs after favourites and recents are nulled, so My Shops is rebuilt after the clearing.
        // getMerchantList may load the list from its file here.
        MerchantList list = CacheStore.getMerchantList(context);
        if (list != null) {
            list.refreshMyShops(context);
        }
    }

    public static List<Integer> getFavourites(Context context) {
        // The same mutable list is returned each time, so callers' edits change the cache but are
        // not persisted until saveFavourites runs.
        if (favourites == null) {
            favourites = loadIntegerList(context, FAVOURITES_KEY);
        }
        return favourites;
    }

    public static void setFavourites(Context context, List<Integer> favourites, boolean refreshShops) {
        CacheStore.favourites = favourites;
        saveFavourites(context, refreshShops);
    }

    public static void setFavourite(Context context, int merchantId, boolean isFavourite) {
        if (favourites == null) {
            favourites = getFavourites(context);
        }
        if (isFavourite) {
            // No duplicate check, so marking an id twice stores it twice.
            favourites.add(merchantId);
        } else {
            if (favourites.contains(merchantId)) {
                // The Integer cast removes by value; a plain int would remove by index. Only the
                // first matching occurrence goes.
                favourites.remove((Integer)merchantId);
            }
        }

        saveFavourites(context, true);
    }

    public static void saveFavourites(Context context, boolean refreshShops) {
        saveIntegerList(context, favourites, FAVOURITES_KEY);
        // Passing refreshShops as false skips the My Shops rebuild, letting a caller batch several
        // updates.
        if (merchantList != null && refreshShops) {
            merchantList.refreshMyShops(context);
        }
    }

    public static boolean isFavourite(Context context, int merchantId) {
        return getFavourites(context).contains(merchantId);
    }

    public static List<Integer> getRecents(Context context) {
        if (recents == null) {
            recents = loadIntegerList(context, RECENTS_KEY);
        }
        return recents;
    }

    public static void setRecents(Context context, List<Integer> recents, boolean refreshShops) {
        CacheStore.recents = recents;
        saveRecents(context, refreshShops);
    }

    public static void addRecent(Context context, int merchantId) {
        if (recents == null) {
            recents = getRecents(context);
        }

        // Appends at the end with no duplicate check or trimming, so the list holds every visit in
        // order.
        recents.add(merchantId);

        saveRecents(context, true);
    }

    public static void saveRecents(Context context, boolean refreshShops) {
        saveIntegerList(context, recents, RECENTS_KEY);
        if (merchantList != null && refreshShops) {
            merchantList.refreshMyShops(context);
        }
    }

    public static boolean isRecent(Context context, int merchantId) {
        return getRecents(context).contains(merchantId);
    }

    public static void setRecommended(Context context, List<Integer> recommended) {
        CacheStore.recommended = recommended;
        saveIntegerList(context, recommended, RECOMMENDED_KEY);
        // Refreshes featured whenever a merchant list is in memory; there is no flag to skip it.
        if (merchantList != null) {
            merchantList.refreshFeatured(context);
        }
    }

    public static List<Integer> getRecommended(Context context) {
        if (recommended == null) {
            recommended = loadIntegerList(context, RECOMMENDED_KEY);
        }
        return recommended;
    }

    public static List<Integer> getPopular(Context context) {
        if (popular == null) {
            popular = loadIntegerList(context, POPULAR_KEY);
        }
        return popular;
    }

    public static void setPopular(Context context, List<Integer> popular) {
        CacheStore.popular = popular;
        saveIntegerList(context, popular, POPULAR_KEY);
        // Refreshes popular whenever a merchant list is in memory.
        if (merchantList != null) {
            merchantList.refreshPopular(context);
        }
    }

    private static List<Integer> loadIntegerList(Context context, String key) {
        String data = getSharedPref(context, key);
        if (data != null) {
            // The stored text must be in the format Util.stringToIntegerList reads, which is what
            // Util.integerListToString writes in saveIntegerList.
            return Util.stringToIntegerList(data);
        }

        return new ArrayList<>();
    }

    private static void saveIntegerList(Context context, List<Integer> ids, String key) {
        CacheStore.storeSharedPref(context, key, Util.integerListToString(ids));
    }

    public static boolean cacheServiceResult(Context context, ServiceMethod method, String response) {
        // A null context falls back to the application context.
        if (context == null) {
            context = TGMApplication.getAppContext();
        }
        try {
            // openFileOutput in MODE_PRIVATE replaces any earlier response for this method.
            CacheStore.saveFile(context, SERVICE_CACHED_RESPONSE + method.getCacheName(), response);
            if (method.getCacheName().equalsIgnoreCase("Profile")) {
                // The case-insensitive "Profile" match drops the in-memory profile, so the next
                // getProfile parses the new data.
                profile = null;
            }
        } catch (Exception e) {
            // A write failure is reported through ErrorManager with the cache name, and false is
            // returned.
            ErrorManager.error(context, TGMError.ERR_CACHE_SERVICE_RESULT_FAILED,
                    "Method = " + method.getCacheName());
            return false;
        }
        return true;
    }

    public static JSONObject getCachedServiceResult(Context context, ServiceMethod method)
            throws Exception {
        final String filename = SERVICE_CACHED_RESPONSE + method.getCacheName();
            // A missing file reads as "", so this throws JSONException rather than returning null.
            return new JSONObject(CacheStore.readFile(context, filename));
    }

    public static String getServiceCachedResponseRaw(Context context, ServiceMethod method)
            throws Exception {
        final String filename = SERVICE_CACHED_RESPONSE + method.getCacheName();
        return CacheStore.readFile(context, filename);
    }

    public static long getCachedServiceResultTime(Context context, ServiceMethod method) {
        return getCachedServiceResultTime(context, method.getCacheName());
    }

    /**
     * Returns the file's last-modified epoch milliseconds, or -1 when no file exists. getProfile
     * and getAchievements treat -1 as never cached.
     */
    public static long getCachedServiceResultTime(Context context, String serviceName) {
        if (context == null) {
            context = TGMApplication.getAppContext();
        }
        File f = context.getFileStreamPath(SERVICE_CACHED_RESPONSE + serviceName);
        if (!f.exists()) {
            return -1;
        }
        return f.lastModified();
    }

    public static void clearCachedServiceResult(Context context, String serviceName) {
        File f = context.getFileStreamPath(SERVICE_CACHED_RESPONSE + serviceName);
        if (f.exists()) {
            // The boolean result of delete is ignored.
            f.delete();
        }
    }

    public static void setInstallationCallComplete(Context context, boolean installationCallComplete) {
        storeSharedPref(context, INSTALLATION_CALL_COMPLETE, installationCallComplete);
    }

    public static boolean isInstallationCallComplete(Context context) {
        return getSharedPrefBoolean(context, INSTALLATION_CALL_COMPLETE);
    }

    public static void setContactEmail(Context context, boolean contactEmail) {
        storeSharedPref(context, CONTACT_EMAIL, contactEmail);
    }

    public static boolean isContactEmail(Context context) {
        return getSharedPrefBoolean(context, CONTACT_EMAIL);
    }

    public static void setContactCausesEmail(Context context, boolean contactCausesEmail) {
        storeSharedPref(context, CONTACT_CAUSES_EMAIL, contactCausesEmail);
    }

    public static boolean isContactCausesEmail(Context context) {
        return getSharedPrefBoolean(context, CONTACT_CAUSES_EMAIL);
    }

    public static void saveFile(Context context, String filename, String content) throws Exception {
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            // getBytes and readFile's InputStreamReader both use the platform default charset, so
            // written text reads back the same way.
            fos.write(content.getBytes());
        } finally {
            if(fos != null) {
                try {
                    // Exceptions from opening or writing propagate to the caller; only close
                    // failures are swallowed.
                    fos.close();
                } catch (Exception e) {
                   // Do nothing
                }
            }
        }
    }

    public static String readFile(Context context, final String filename)
            throws Exception {
        if (!context.getFileStreamPath(filename).exists()) {
            // A missing file gives "" rather than an exception.
            return "";
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename)));
            StringBuilder builder = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators and lines are joined with nothing, so "a\nb"
                // reads back as "ab".
                builder.append(line);
            }
            return builder.toString();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    // Do nothing
                }
            }
        }
    }
}
