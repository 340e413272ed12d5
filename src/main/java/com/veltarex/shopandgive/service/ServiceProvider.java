/*
 * Sends the app's account, installation, merchant, favourite, achievement and donation calls to a
 * remote service and turns each reply into a model object for the caller. Every public call first
 * checks connectivity through isNetworkAvailable, then builds request headers and, where needed, a
 * JSON body, and passes them with a ServiceListener and usually a ServiceResultHandler to a
 * chained ServiceRequest that runs through execute(context). Each handler receives the raw reply
 * text and, for some calls, a parsed JSONObject, and returns a ServiceResponse holding either the
 * parsed result or a TGMError. Profile replies and an installation-complete flag are written to
 * CacheStore, which signup and createClickout also read. Calls that take a baseUrl set the
 * endpoint on their ServiceMethod before the request is built from it.
 */
package com.veltarex.shopandgive.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.JsonReader;

import com.veltarex.shopandgive.model.Achievement;
import com.veltarex.shopandgive.model.MerchantList;
import com.veltarex.shopandgive.model.Profile;
import com.veltarex.shopandgive.util.CacheStore;
import com.veltarex.shopandgive.util.Constants;
import com.veltarex.shopandgive.util.Logger;
import com.veltarex.shopandgive.util.Util;
import com.veltarex.shopandgive.util.error.TGMError;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static calls and one log tag, so callers never need an instance. Each call reports
 * its outcome to the listener passed in, either through the request or, when offline, directly
 * from isNetworkAvailable.
 */
public class ServiceProvider {

    /**
     * Tag for every log line written by the result handlers, taken from the simple class name.
     */
    private final static String logTag = ServiceProvider.class.getSimpleName();

    /**
     * Private so the class cannot be instantiated from outside.
     */
    private ServiceProvider() {

    }

    /**
     * Registers an account with an email and a password. The reply is expected to describe a
     * profile, which is parsed and cached below.
     */
    public static void signup(final Context context, final ServiceListener listener, String email, String password) {

        // Null request data means an offline error response carries no extra value for this call.
        if (!isNetworkAvailable(context, listener, ServiceMethod.REGISTER, null)) {
            return;
        }

        HashMap<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Cache-Control", "no-cache");
        requestProperties.put("Content-Type", "application/json");

        // Any exception from these puts is ignored, so the body is sent with whatever fields were
        // set before it.
        JSONObject request = new JSONObject();
        try {
            request.put("email", email);
            // Both consent flags are read from CacheStore at call time. termsAndConditionsAccepted
            // is sent as true on every call.
            request.put("emailFromBens", CacheStore.isContactCausesEmail(context));
            request.put("mailingListOptIn", CacheStore.isContactEmail(context));
            request.put("password", password);
            request.put("termsAndConditionsAccepted", true);
        } catch (JSONException e) {
            // swallow exception and hope it was not needed
        }

        ServiceResultHandler handler = new ServiceResultHandler() {

            // Builds the Profile from the parsed object first, and caches the raw reply under
            // REGISTER only if that succeeds. A reply that Profile cannot parse is therefore never
            // cached, and the listener gets ERR_SERVICE_REGISTER_PROFILE_RESPONSE_INVALID instead.
            @Override
            public ServiceResponse processResult(ServiceRequest request, String jsonResponse, JSONObject jsonObject) {
                Profile profile = null;
                try {
                    profile = new Profile(jsonObject);

                    CacheStore.cacheServiceResult(context, ServiceMethod.REGISTER, jsonResponse);

                    return new ServiceResponse(request, jsonResponse, jsonObject, profile);
                } catch (JSONException e) {
                    Logger.e(logTag, "Failed to parse Profile Response", e);
                    return new ServiceResponse(request, TGMError.ERR_SERVICE_REGISTER_PROFILE_RESPONSE_INVALID);
                }
            }
        };

        // setParseAsJson(true) is set because the handler builds the Profile from the jsonObject
        // argument rather than from the raw text.
        new ServiceRequest(ServiceMethod.REGISTER, "POST")
                .setRequestProperties(requestProperties)
                .setPostData(request.toString())
                .setParseAsJson(true)
                .setListener(listener)
                .setResultHandler(handler)
                .execute(context);
    }

    /**
     * Same flow as signup, but for an account linked to an outside sign-in provider. providerType
     * and providerKey take the place of the password, and the same consent flags and terms value
     * are sent.
     */
    public static void signupFederated(final Context context, final ServiceListener listener, String providerType, String providerKey, String email) {
        if (!isNetworkAvailable(context, listener, ServiceMethod.REGISTER_FEDERATED, null)) {
            return;
        }

        HashMap<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Cache-Control", "no-cache");
        requestProperties.put("Content-Type", "application/json");

        JSONObject request = new JSONObject();
        try {
            request.put("providerType", providerType);
            request.put("providerKey", providerKey);
            request.put("email", email);
            request.put("emailFromBens", CacheStore.isContactCausesEmail(context));
            request.put("mailingListOptIn", CacheStore.isContactEmail(context));
            request.put("termsAndConditionsAccepted", true);
        } catch (JSONException e) {
            // swallow exception and hope it was not needed
        }

        ServiceResultHandler handler = new ServiceResultHandler() {

            // Caches under REGISTER_FEDERATED only after the Profile parses. A parse failure maps
            // to ERR_SERVICE_REGISTER_FED_PROFILE_RESPONSE_INVALID.
            @Override
            public ServiceResponse processResult(ServiceRequest request, String jsonResponse, JSONObject jsonObject) {
                Profile profile = null;
                try {
                    profile = new Profile(jsonObject);
                    CacheStore.cacheServiceResult(context, ServiceMethod.REGISTER_FEDERATED, jsonResponse);

                    return new ServiceResponse(request, jsonResponse, jsonObject, profile);
                } catch (JSONException e) {
                    Logger.e(logTag, "Failed to parse Profile Response", e);
                    return new ServiceResponse(request, TGMError.ERR_SERVICE_REGISTER_FED_PROFILE_RESPONSE_INVALID);
                }
            }
        };

        new ServiceRequest(ServiceMethod.REGISTER_FEDERATED, "POST")
                .setRequestProperties(requestProperties)
                .setPostData(request.toString())
                .setListener(listener)
                .setParseAsJson(true)
                .setResultHandler(handler)
                .execute(context);
    }

    /**
     * Logs in with a username and a password. The body carries only those two fields, with no
     * consent flags.
     */
    public static void signin(final Context context, final ServiceListener listener, String username, String password) {

        if (!isNetworkAvailable(context, listener, ServiceMethod.LOGIN, null)) {
            return;
        }

        HashMap<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Cache-Control", "no-cache");
        requestProperties.put("Content-Type", "application/json");

        JSONObject request = new JSONObject();
        try {
            request.put("username", username);
            request.put("password", password);
        } catch (JSONException e) {
            // swallow exception and hope it was not needed
        }

        ServiceResultHandler handler = new ServiceResultHandler() {

            // Same order as signup: parse the Profile, then cache the raw reply under LOGIN. On
            // failure the result is ERR_SERVICE_LOGIN_PROFILE_RESPONSE_INVALID.
            @Override
            public ServiceResponse processResult(ServiceRequest request, String jsonResponse, JSONObject jsonObject) {
                Profile profile = null;
                try {
                    profile = new Profile(jsonObject);

                    CacheStore.cacheServiceResult(context, ServiceMethod.LOGIN, jsonResponse);

                    return new ServiceResponse(request, jsonResponse, jsonObject, profile);
                } catch (JSONException e) {
                    Logger.e(logTag, "Failed to parse Profile Response", e);
                    return new ServiceResponse(request, TGMError.ERR_SERVICE_LOGIN_PROFILE_RESPONSE_INVALID);
                }
            }
        };

        new ServiceRequest(ServiceMethod.LOGIN, "POST")
                .setRequestProperties(requestProperties)
                .setPostData(request.toString())
                .setListener(listener)
                .setParseAsJson(true)
                .setResultHandler(handler)
                .execute(context);
    }

    /**
     * Logs in through an outside provider, sending only providerType and providerKey.
     */
    public static void signinFederated(final Context context, final ServiceListener listener, String providerType, String providerKey) {

        if (!isNetworkAvailable(context, listener, ServiceMethod.LOGIN_FEDERATED, null)) {
            return;
        }

        HashMap<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Cache-Control", "no-cache");
        requestProperties.put("Content-Type", "application/json");

        JSONObject request = new JSONObject();
        try {
            request.put("providerType", providerType);
            request.put("providerKey", providerKey);
        } catch (JSONException e) {
            // swallow exception and hope it was not needed
        }

        ServiceResultHandler handler = new ServiceResultHandler() {

            // Parses the Profile, then caches under LOGIN_FEDERATED. On failure the result is
            // ERR_SERVICE_LOGIN_FED_PROFILE_RESPONSE_INVALID.
            @Override
            public ServiceResponse processResult(ServiceRequest request, String jsonResponse, JSONObject jsonObject) {
                Profile profile = null;
                try {
                    profile = new Profile(jsonObject);

                    CacheStore.cacheServiceResult(context, ServiceMethod.LOGIN_FEDERATED, jsonResponse);

                    return new ServiceResponse(request, jsonResponse, jsonObject, profile);
                } catch (JSONException e) {
                    Logger.e(logTag, "Failed to parse Profile Response", e);
                    return new ServiceResponse(request, TGMError.ERR_SERVICE_LOGIN_FED_PROFILE_RESPONSE_INVALID);
                }
            }
        };

        new ServiceRequest(ServiceMethod.LOGIN_FEDERATED, "POST")
                .setRequestProperties(requestProperties)
                .setPostData(request.toString())
                .setListener(listener)
                .setParseAsJson(true)
                .setResultHandler(handler)
                .execute(context);
    }

    /**
     * Reports this installation (device name and app version) to the service under the given
     * baseUrl. It also records in CacheStore whether the call has finished.
     */
    public static void installation(final Context context, final ServiceListener listener, String baseUrl) {
        if (!isNetworkAvailable(context, listener, ServiceMethod.INSTALLATION, null)) {
            return;
        }

        HashMap<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Accept", "application/json");
        requestProperties.put("Cache-Control", "no-cache");
        requestProperties.put("Content-Type", "application/json");

        // The device name is the manufacturer and the model joined by an underscore.
        final String platform = Build.MANUFACTURER + "_" + Build.MODEL;
        // Stays empty when the package manager cannot find the app's own package, so the body
        // still includes a version field.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        JSONObject request = new JSONObject();
        try {
            // A name of up to 255 characters is sent unchanged. A longer one, say 300 characters,
            // is cut to its first 254.
            request.put("platform", platform.length() > 255 ? platform.substring(0, 254) : platform);
            request.put("version", version);
            request.put("installationTypeId", 9);
        } catch (JSONException e) {
            // swallow exception and hope it was not needed
        }

        ServiceMethod method = ServiceMethod.INSTALLATION;

        // The endpoint is written onto ServiceMethod.INSTALLATION, so it must be set before the
        // ServiceRequest is built from that method. It is rebuilt from getBaseEndpoint() each time
        // rather than from the current endpoint.
        method.setEndpoint(method.getBaseEndpoint() + baseUrl + "/installation/add");

        // Cleared before sending, so the flag reads true only after the result handler below has
        // run. An offline return above leaves the flag untouched.
        CacheStore.setInstallationCallComplete(context, false);
        new ServiceRequest(method, "POST")
                .setRequestProperties(requestProperties)
                .setPostData(request.toString())
                .setListener(listener)
                .setResultHandler(new ServiceResultHandler() {
                    // The reply body is not inspected, and no JSON parse is requested. Reaching
                    // this handler is what marks the call complete, and the payload is simply
                    // true.
                    @Override
                    public ServiceResponse processResult(ServiceRequest request, String jsonResponse, JSONObject jsonObject) {
                        CacheStore.setInstallationCallComplete(context, true);
                        return new ServiceResponse(request, jsonResponse, jsonObject, true);
                    }
                })
                .execute(context);
    }

    /**
     * Fetches the profile at baseUrl + "/profile" with a GET request and no body.
     */
    public static void getProfile(final Context context, final ServiceListener listener, String baseUrl) {

        if (!isNetworkAvailable(context, listener, ServiceMethod.PROFILE, null)) {
            return;
        }

        HashMap<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Cache-Control", "no-cache");
        requestProperties.put("Content-Type", "application/json");

        ServiceMethod method = ServiceMethod.PROFILE;
        method.setEndpoint(method.getBaseEndpoint() + baseUrl + "/profile");

        ServiceResultHandler handler = new ServiceResultHandler() {

            // Parses the Profile, then caches the raw reply under PROFILE, the same pattern the
            // sign-in calls use.
            @Override
            public ServiceResponse processResult(ServiceRequest request, String jsonResponse, JSONObject jsonObject) {
                Profile profile = null;
                try {
                    profile = new Profile(jsonObject);

                    CacheStore.cacheServiceResult(context, ServiceMethod.PROFILE, jsonResponse);

                    return new ServiceResponse(request, jsonResponse, jsonObject, profile);
                } catch (JSONException e) {
                    Logger.e(logTag, "Failed to parse Profile Response", e);
                    return new ServiceResponse(request, TGMError.ERR_SERVICE_LOGIN_FED_PROFILE_RESPONSE_INVALID);
                }
            }
        };

        // JSON parsing is requested here because the handler builds the Profile from jsonObject.
        new ServiceRequest(method, "GET")
                .setRequestProperties(requestProperties)
                .setListener(listener)
                .setParseAsJson(true)
                .setResultHandler(handler)
                .execute(context);
    }

    /**
     * Loads the full merchant list. forceRefresh is passed both to the offline check and to
     * setRequestData, so both paths carry the same value.
     */
    public static void getMerchantsList(final Context context, final ServiceListener listener, boolean forceRefresh) {

        if (!isNetworkAvailable(context, listener, ServiceMethod.MERCHANTS_LIST, forceRefresh)) {
            return;
        }

        HashMap<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Cache-Control", "no-cache");
        requestProperties.put("Content-Type", "application/json");

        ServiceResultHandler handler = new ServiceResultHandler() {

            // setParseAsJson is not set for this request, and the handler reads only the raw text.
            // That text is turned back into a UTF-8 byte stream for MerchantList to read, and the
            // parse time is logged.
            @Override
            public ServiceResponse processResult(ServiceRequest request, String jsonResponse, JSONObject jsonObject) {
                // Logs the whole raw reply at debug level before parsing.
                Logger.d(logTag, jsonResponse);

                long startTime = System.currentTimeMillis();
                ServiceResponse response;
                InputStream stream = null;

                try
                {
                    // getBytes with a charset name can throw UnsupportedEncodingException, which
                    // is an IOException, so it falls into the same catch as any other IOException
                    // raised while reading.
                    stream = new ByteArrayInputStream(jsonResponse.getBytes("UTF-8"));
                    MerchantList merchantList = new MerchantList(context, stream);

                    long endTime = System.currentTimeMillis();
                    // For example, 1200 merchants read between times 1000 and 1350 log "1200
                    // Merchants loaded in 350ms".
                    Logger.d(logTag, merchantList.getMerchants().size() + " Merchants loaded in " + (endTime - startTime) + "ms");

                    // jsonObject is passed as null because the result is the MerchantList itself,
                    // not a parsed object.
                    response = new ServiceResponse(request, jsonResponse, null, merchantList);
                }
                catch (IOException ex)
                {
                    Logger.e(logTag, "Error Parsing Merchants", ex);
                    response = new ServiceResponse(request, TGMError.ERR_SERVICE_MERCHANT_LIST_RESPONSE_INVALID);
                }
                finally
                {
                    // The stream is closed whether or not parsing succeeded. A failure to close is
                    // ignored and does not change the response.
                    if (stream != null)
                    {
                        try
                        {
                            stream.close();
                        }
                        catch (IOException ex)
                        {
                            // Ignore this error
                        }
                    }
                }

                //returns merchantList
                return response;
            }
        };

        // No JSON parse is requested, which matches a handler that works only from the raw reply.
        new ServiceRequest(ServiceMethod.MERCHANTS_LIST, "GET")
                .setRequestProperties(requestProperties)
                .setListener(listener)
                .setRequestData(forceRefresh)
                .setResultHandler(handler)
                .execute(context);
    }

    /**
     * Asks the service for an outbound link to the given merchant and delivers the affiliateUrl
     * string. merchantId is carried as request data on both the offline path and the normal path.
     */
    public static void createClickout(final Context context, final ServiceListener listener, int merchantId, String searchPhrase) {

        if (!isNetworkAvailable(context, listener, ServiceMethod.CREATE_CLICKOUT, merchantId)) {
            return;
        }

        HashMap<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Accept", "application/json");
        requestProperties.put("Content-Type", "application/json");

        Profile profile = CacheStore.getProfile(context);
        // With no cached profile, the giver is sent as "0" instead of a profile id.
        String giverId = (profile == null) ? "0" : profile.getId();

        JSONObject request = new JSONObject();
        try {
            request.put("merchantId", merchantId);
            request.put("originalSourceId", 3);
            request.put("giverMd5Id", giverId);
            // The session field is the same manufacturer_model text used as the installation
            // platform, so it is the same for every call from one device.
            request.put("sessionId", Build.MANUFACTURER + "_" + Build.MODEL);
            // searchPhrase is optional. When it is null, the key is left out of the body entirely
            // rather than sent as null.
            if (searchPhrase != null) {
                request.put("searchPhrase", searchPhrase);
            }
        } catch (JSONException e) {
            // swallow exception and hope it was not needed
        }

        ServiceResultHandler handler = new ServiceResultHandler() {

            // Only affiliateUrl is read from the reply. If that key is missing, the JSONException
            // maps to ERR_SERVICE_CREATE_CLICKOUT_INVALID.
            @Override
            public ServiceResponse processResult(ServiceRequest request, String jsonResponse, JSONObject jsonObject) {
                ServiceResponse response;
                try
                {
                    final String url = jsonObject.getString("affiliateUrl");
                    response = new ServiceResponse(request, jsonResponse, jsonObject, url);
                }
                catch (JSONException ex)
                {
                    Logger.e(logTag, "Failed to parse Create Clickout Response", ex);
                    response = new ServiceResponse(request, TGMError.ERR_SERVICE_CREATE_CLICKOUT_INVALID);
                }
                return response;
            }
        };

        new ServiceRequest(ServiceMethod.CREATE_CLICKOUT, "POST")
                .setRequestProperties(requestProperties)
                .setPostData(request.toString())
                .setListener(listener)
                .setParseAsJson(true)
                .setRequestData(merchantId)
                .setResultHandler(handler)
                .execute(context);
    }

    /**
     * Adds one merchant to the favourites at baseUrl + "/favourites/add". Unlike the calls above,
     * no result handler is set.
     */
    public static void addFavourite(final Context context, final ServiceListener listener, String baseUrl, int merchantId) {

        if (!isNetworkAvailable(context, listener, ServiceMethod.ADD_FAVOURITE, merchantId)) {
            return;
        }

        HashMap<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Accept", "application/json");
        requestProperties.put("Cache-Control", "no-cache");
        requestProperties.put("Content-Type", "application/json");

        JSONObject request = new JSONObject();
        try {
            // The single id is wrapped in an array, so merchantId 42 gives the body
            // {"merchantIds":[42]}.
            JSONArray merchantIds = new JSONArray();
            merchantIds.put(merchantId);
            request.put("merchantIds", merchantIds);
        } catch (JSONException e) {
            // swallow exception and hope it was not needed
        }

        ServiceMethod method = ServiceMethod.ADD_FAVOURITE;

        method.setEndpoint(method.getBaseEndpoint() + baseUrl + "/favourites/add");

        new ServiceRequest(method, "POST")
                .setRequestProperties(requestProperties)
                .setPostData(request.toString())
                .setListener(listener)
                .setRequestData(merchantId)
                .execute(context);
    }

    /**
     * Mirrors addFavourite, using the "/favourites/remove" path and the same one-element
     * merchantIds body.
     */
    public static void removeFavourite(final Context context, final ServiceListener listener, String baseUrl, int merchantId) {

        if (!isNetworkAvailable(context, listener, ServiceMethod.REMOVE_FAVOURITE, merchantId)) {
            return;
        }

        HashMap<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Accept", "application/json");
        requestProperties.put("Cache-Control", "no-cache");
        requestProperties.put("Content-Type", "application/json");

        JSONObject request = new JSONObject();
        try {
            JSONArray merchantIds = new JSONArray();
            merchantIds.put(merchantId);
            request.put("merchantIds", merchantIds);
        } catch (JSONException e) {
            // swallow exception and hope it was not needed
        }

        ServiceMethod method = ServiceMethod.REMOVE_FAVOURITE;

        method.setEndpoint(method.getBaseEndpoint() + baseUrl + "/favourites/remove");

        new ServiceRequest(method, "POST")
                .setRequestProperties(requestProperties)
                .setPostData(request.toString())
                .setListener(listener)
                .setRequestData(merchantId)
                .execute(context);
    }

    /**
     * Fetches favourite and recent merchant ids from baseUrl + "/merchants" and delivers them as a
     * map of two lists.
     */
    public static void getGiversMerchants(final Context context, final ServiceListener listener, String baseUrl) {

        if (!isNetworkAvailable(context, listener, ServiceMethod.GIVER_MERCHANTS, null)) {
            return;
        }

        HashMap<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Accept", "application/json");
        requestProperties.put("Cache-Control", "no-cache");
        requestProperties.put("Content-Type", "application/json");

        ServiceMethod method = ServiceMethod.GIVER_MERCHANTS;

        method.setEndpoint(method.getBaseEndpoint() + baseUrl + "/merchants");

        ServiceResultHandler handler = new ServiceResultHandler() {

            // Reads the reply with JsonReader instead of building a JSONObject. The top level must
            // be an object; its "favourites" and "recent" keys, matched ignoring case, are each
            // read as an array of merchant objects, and all other keys are skipped. For example,
            // {"favourites":[{"id":3}],"recent":[{"id":8},{"id":3}],"total":2} gives favourites
            // [3] and recents [8, 3].
            @Override
            public ServiceResponse processResult(ServiceRequest request, String jsonResponse, JSONObject jsonObject) {
                ServiceResponse response;
                JsonReader reader = null;
                InputStream stream = null;

                try
                {
                    List<Integer> favourites = new ArrayList<>();
                    List<Integer> recents = new ArrayList<>();

                    stream = new ByteArrayInputStream(jsonResponse.getBytes("UTF-8"));
                    reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));

                    reader.beginObject();

                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        if (name.equalsIgnoreCase("favourites")) {
                            processMerchantIds(reader, favourites);
                        } else if (name.equalsIgnoreCase("recent")) {
                            processMerchantIds(reader, recents);
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();

                    // The output keys differ from the reply keys: "recent" is stored as "recents".
                    // A key missing from the reply leaves its list empty, not null.
                    HashMap<String, List<Integer>> mids = new HashMap<>();
                    mids.put("recents", recents);
                    mids.put("favourites", favourites);

                    response = new ServiceResponse(request, jsonResponse, null, mids);
                }
                catch (Exception ex)
                {
                    // Any failure ends as ERR_SERVICE_GIVERS_MERCHANTS_RESPONSE_INVALID, including
                    // a reply that is not an object or an id that is not a number.
                    Logger.e(logTag, "Error Parsing Givers Merchants", ex);
                    response = new ServiceResponse(request, TGMError.ERR_SERVICE_GIVERS_MERCHANTS_RESPONSE_INVALID);
                }
                finally
                {
                    if (stream != null)
                    {
                        try
                        {
                            stream.close();
                        }
                        catch (IOException ex)
                        {
                            // Do nothing
                        }
                    }
                }

                return response;
            }
        };

        // No JSON parse is requested, because the handler reads the raw text itself.
        new ServiceRequest(method, "GET")
                .setRequestProperties(requestProperties)
                .setListener(listener)
                .setResultHandler(handler)
                .execute(context);
    }

    /**
     * Loads the recommended merchant ids. The refresh flag is passed only as request data, as in
     * getMerchantsList.
     */
    public static void getFeatured(final Context context, final ServiceListener listener, boolean refresh) {

        if (!isNetworkAvailable(context, listener, ServiceMethod.RECOMMENDED, refresh)) {
            return;
        }

        HashMap<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Accept", "application/json");
        requestProperties.put("Content-Type", "application/json");

        ServiceResultHandler handler = new ServiceResultHandler() {

            @Override
            public ServiceResponse processResult(ServiceRequest request, String jsonResponse, JSONObject jsonObject) {
                ServiceResponse response;
                JsonReader reader = null;
                InputStream stream = null;

                try
                {
                    List<Integer> mids = new ArrayList<>();

                    stream = new ByteArrayInputStream(jsonResponse.getBytes("UTF-8"));
                    reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));

                    // Here the reply itself must be the array of merchant objects, with no
                    // wrapping object. The ids come back in reply order.
                    processMerchantIds(reader, mids);

                    response = new ServiceResponse(request, jsonResponse, null, mids);
                }
                catch (Exception ex)
                {
                    // Any reading error becomes
                    // ERR_SERVICE_RECOMMENDED_MERCHANTS_RESPONSE_INVALID, for example a top-level
                    // object where an array is expected.
                    Logger.e(logTag, "Error Parsing Recommended Merchants", ex);
                    response = new ServiceResponse(request, TGMError.ERR_SERVICE_RECOMMENDED_MERCHANTS_RESPONSE_INVALID);
                }
                finally
                {
                    if (stream != null)
                    {
                        try
                        {
                            stream.close();
                        }
                        catch (IOException ex)
                        {
                            // Do nothing
                        }
                    }
                }

                return response;
            }
        };

        new ServiceRequest(ServiceMethod.RECOMMENDED, "GET")
                .setRequestProperties(requestProperties)
                .setListener(listener)
                .setRequestData(refresh)
                .setResultHandler(handler)
                .execute(context);
    }

    /**
     * Same shape as getFeatured but against the POPULAR method: a bare array of merchant objects
     * is read into a list of ids.
     */
    public static void getPopular(final Context context, final ServiceListener listener, boolean refresh) {

        if (!isNetworkAvailable(context, listener, ServiceMethod.POPULAR, refresh)) {
            return;
        }

        HashMap<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Accept", "application/json");
        requestProperties.put("Content-Type", "application/json");

        ServiceResultHandler handler = new ServiceResultHandler() {

            @Override
            public ServiceResponse processResult(ServiceRequest request, String jsonResponse, JSONObject jsonObject) {
                ServiceResponse response;
                JsonReader reader = null;
                InputStream stream = null;

                try
                {
                    List<Integer> mids = new ArrayList<>();

                    stream = new ByteArrayInputStream(jsonResponse.getBytes("UTF-8"));
                    reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));

                    processMerchantIds(reader, mids);

                    response = new ServiceResponse(request, jsonResponse, null, mids);
                }
                catch (Exception ex)
                {
                    // Failures map to ERR_SERVICE_POPULAR_MERCHANTS_RESPONSE_INVALID. The stream
                    // is closed in either case below.
                    Logger.e(logTag, "Error Parsing Popular Merchants", ex);
                    response = new ServiceResponse(request, TGMError.ERR_SERVICE_POPULAR_MERCHANTS_RESPONSE_INVALID);
                }
                finally
                {
                    if (stream != null)
                    {
                        try
                        {
                            stream.close();
                        }
                        catch (IOException ex)
                        {
                            // Do nothing
                        }
                    }
                }
                return response;
            }
        };

        new ServiceRequest(ServiceMethod.POPULAR, "GET")
                .setRequestProperties(requestProperties)
                .setListener(listener)
                .setRequestData(refresh)
                .setResultHandler(handler)
                .execute(context);
    }

    /**
     * Loads achievements from baseUrl + "/achievements", with refresh carried as request data.
     */
    public static void getAchievements(final Context context, final ServiceListener listener, String baseUrl, boolean refresh) {

        if (!isNetworkAvailable(context, listener, ServiceMethod.ACHIEVEMENTS, refresh)) {
            return;
        }

        HashMap<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Content-Type", "application/json");

        ServiceMethod method = ServiceMethod.ACHIEVEMENTS;

        method.setEndpoint(method.getBaseEndpoint() + baseUrl + "/achievements");

        ServiceResultHandler handler = new ServiceResultHandler() {

            @Override
            public ServiceResponse processResult(ServiceRequest request, String jsonResponse, JSONObject jsonObject) {
                // The reply is a top-level JSON array, so it is parsed from the raw text rather
                // than from jsonObject. One Achievement is built per element, in order, and an
                // empty array gives an empty list.
                try {
                    List<Achievement> achievements = new ArrayList<>();

                    JSONArray array = new JSONArray(jsonResponse);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        achievements.add(new Achievement(obj));
                    }

                    return new ServiceResponse(request, jsonResponse, jsonObject, achievements);
                } catch (JSONException e) {
                    Logger.e(logTag, "Failed to parse Achievements json \n " + jsonResponse, e);
                    // The JSONException is attached to the error as its root cause before the
                    // error response is returned. The raw reply is also written to the log.
                    TGMError error = TGMError.ERR_SERVICE_ACHIEVEMENTS_RESPONSE_INVALID;
                    error.setRootException(e);
                    return new ServiceResponse(request, error);
                }
            }
        };

        new ServiceRequest(method, "GET")
                .setRequestProperties(requestProperties)
                .setListener(listener)
                .setRequestData(refresh)
                .setResultHandler(handler)
                .execute(context);
    }

    /**
     * Requests one page of donation history without a result handler. The caller chooses the page
     * number, which is sent with the page size as query parameters.
     */
    public static void getDonations(final Context context, final ServiceListener listener, String baseUrl, int pageNum) {

        if (!isNetworkAvailable(context, listener, ServiceMethod.DONATIONS, null)) {
            return;
        }

        HashMap<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Content-Type", "application/json");

        HashMap<String,String> queryParams = new HashMap<>();
        // Both values become strings by concatenation: pageNum 3 becomes "3", and pageSize comes
        // from Constants.DONATION_HISTORY_PAGE_SIZE.
        queryParams.put("pageSize", "" + Constants.DONATION_HISTORY_PAGE_SIZE);
        queryParams.put("pageNum", "" + pageNum);

        ServiceMethod method = ServiceMethod.DONATIONS;

        method.setEndpoint(method.getBaseEndpoint() + baseUrl + "/donations");


        new ServiceRequest(method, "GET")
                .setRequestProperties(requestProperties)
                .setQueryParams(queryParams)
                .setListener(listener)
                .execute(context);
    }

    /**
     * Returns true when Util reports a network. Otherwise it builds a ServiceRequest with no HTTP
     * method, only to carry the ServiceMethod and requestData, reports ERR_GENERIC_NO_NETWORK to
     * the listener at once, and returns false so the caller stops. The listener is called directly
     * on this path, so it must not be null.
     */
    public static boolean isNetworkAvailable(Context context, ServiceListener listener, ServiceMethod method, Object requestData) {
        if (!Util.isNetworkAvailable(context, false)) {
            ServiceRequest request = new ServiceRequest(method, null);
            request.setRequestData(requestData);
            listener.serviceResponseError(new ServiceResponse(request, TGMError.ERR_GENERIC_NO_NETWORK));
            return false;
        }
        return true;
    }

    /**
     * Reads an array of objects and appends each "id" value, matched ignoring case, to mIdList;
     * other fields are skipped. For example, [{"id":5,"name":"A"},{"name":"B"},{"id":5}] appends 5
     * and then 5 again: duplicates are kept, and an object without an id adds nothing. The reader
     * must be positioned at the array's start, and it is left just after the array ends.
     */
    private static void processMerchantIds(JsonReader reader, List<Integer> mIdList) throws Exception {
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            while (reader.hasNext()) {

                String name = reader.nextName();
                if(name.equalsIgnoreCase("id")) {
                    // nextInt throws if the value is not a number, and the callers' catch blocks
                    // turn that into an error response.
                    mIdList.add(reader.nextInt());
                } else {
                    reader.skipValue();
                }

            }
            reader.endObject();
        }
        reader.endArray();
    }

}
