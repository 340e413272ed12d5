/*
 * Runs one ServiceRequest off the main thread and turns its outcome into a ServiceResponse. If the
 * cache holds no bearer token, it first fetches one with a client-credentials POST to the TOKEN
 * endpoint and stores it. It then adds the token to the request's headers and makes the real call.
 * executeCall builds the URL, sends headers and any POST body, and either passes a 200 body to the
 * request's result handler or wraps it with its optional JSON; other statuses go to
 * processServiceError. Exceptions become error responses rather than propagating, and
 * onPostExecute hands the response to the request's listener.
 */
package com.veltarex.shopandgive.service;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import com.veltarex.shopandgive.util.BuildSettings;
import com.veltarex.shopandgive.util.CacheStore;
import com.veltarex.shopandgive.util.Logger;
import com.veltarex.shopandgive.util.Util;
import com.veltarex.shopandgive.util.error.ErrorManager;
import com.veltarex.shopandgive.util.error.TGMError;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes no parameters and reports no progress; the ServiceResponse built in the background is what
 * onPostExecute receives.
 */
public class ServiceExecutor extends AsyncTask<Void, Void, ServiceResponse> {

    public ServiceExecutor(ServiceRequest request, Context context) {
        this.request = request;
        this.context = context;
    }

    /**
     * Simple name of the runtime class, used as the tag for every log line written here.
     */
    private String logTag = getClass().getSimpleName();
    private ServiceRequest request;
    private Context context;

    @Override
    protected ServiceResponse doInBackground(Void... params) {

        ServiceResponse response;
        // A null token from the cache triggers a token request first; any non-null value is used
        // as is.
        String bearerToken = CacheStore.getBearerToken(context);

        // Refresh OAuth 2.0 Bearer Token if needed
        if (bearerToken == null) {
            HashMap<String, String> requestProperties = new HashMap<>();
            // Basic credentials come from the key and secret registered for the current build
            // setting name.
            requestProperties.put("Authorization", "Basic " + createAuthHeader(context));
            requestProperties.put("Cache-Control", "no-cache");
            requestProperties.put("Content-Type", "application/x-www-form-urlencoded");

            HashMap<String, String> body = new HashMap<>();
            body.put("grant_type", "client_credentials");
            // The form body is the single encoded pair grant_type=client_credentials.
            String postData = buildQueryData(body);

            // No result handler and no caching, but JSON parsing and a non-empty body are
            // required, so an empty token reply fails as ERR_SERVICE_NO_DATA_RETURNED.
            response = executeCall(ServiceMethod.TOKEN, "POST", requestProperties, postData, null, false, true, true, false);

            // A failed token call is returned as the result, so the real request is never sent and
            // the listener receives the token error.
            if (response.isError()) {
                return response;
            }
            try {
                JSONObject responseObject = response.getJson();
                // getString and getLong throw JSONException when access_token or expires_in is
                // absent, which lands in the catch below.
                bearerToken = responseObject.getString("access_token");
                long expiresInSeconds = responseObject.getLong("expires_in");
                CacheStore.setBearerToken(context, bearerToken, expiresInSeconds);
            }
            catch (JSONException e) {
                Logger.e(logTag, "Error Refreshing Bearer Token", e);
                ErrorManager.error(context, TGMError.ERR_SERVICE_BEARER_TOKEN_RESPONSE_INVALID);
                return new ServiceResponse(request, TGMError.ERR_SERVICE_BEARER_TOKEN_RESPONSE_INVALID);
            }
        }

        // The request's property map must be non-null, because the header is put into it directly;
        // the entry stays in that map after the call.
        request.getRequestProperties().put("Authorization", "Bearer " + bearerToken);

        response = executeCall(request.getMethod(), request.getRequestMethod(), request.getRequestProperties(), request.getPostData(), request.getResultHandler()
                        , request.isCacheResponse(), request.isParseAsJson(), request.isResultRequired(), request.isReturnStream());

        return response;
    }

    /**
     * Performs one HTTP exchange; failures are logged, reported to ErrorManager and returned as
     * error responses rather than thrown.
     */
    private ServiceResponse executeCall(ServiceMethod method, String connMethod, HashMap<String, String> requestProperties, String postData, ServiceResultHandler resultHandler
            , boolean cacheResponse, boolean parseAsJson, boolean resultRequired, boolean returnStream) {
        Logger.e(logTag, "Starting call " + method.name());
        HttpURLConnection conn = null;
        try {

            // The method's relative path is appended to the configured endpoint root with no
            // separator added, e.g. root + "api/merchants/list" for MERCHANTS_LIST.
            String serviceUrl = BuildSettings.getBuildSettings(context).getServiceEndpoint() + method.getEndpoint();
            // Query parameters belong to the outer request, so the token call goes without them.
            if (method != ServiceMethod.TOKEN && request.getQueryParams()!=null) {
                serviceUrl += "?" + buildQueryData(request.getQueryParams());
            }

            URL url = new URL(serviceUrl);

            conn = (HttpURLConnection) url.openConnection();
            // Both limits are 30 seconds; expiry raises SocketTimeoutException, mapped below to
            // ERR_SERVICE_CONN_TIMED_OUT.
            conn.setReadTimeout(30000);
            conn.setConnectTimeout(30000);
            conn.setDoInput(true);
            conn.setRequestMethod(connMethod);

            if (requestProperties != null) {
                for (String key : requestProperties.keySet()) {
                    conn.setRequestProperty(key, requestProperties.get(key));
                }
            }

            // The verb is compared case-insensitively, and only POST writes a body; postData is
            // ignored for every other verb.
            if (connMethod.equalsIgnoreCase("POST")) {
                conn.setDoOutput(true);
                OutputStream outputStream = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(outputStream, "UTF-8"));
                // A null postData on a POST fails here and ends as ERR_SERVICE_GENERIC_ERROR
                // through the Throwable catch.
                writer.write(postData);
                writer.flush();
            }

            // Reading the status sends the request if it has not gone yet and waits for the reply
            // headers.
            int status = conn.getResponseCode();
            // Only 200 counts as success; 201 or 204, for example, take the error path with
            // HTTP_CODE_ERROR.
            switch (status) {
                case HttpURLConnection.HTTP_OK:
                    String result = Util.readInputStream(conn.getInputStream());

                    // An empty body is accepted unless the caller asked for a result.
                    if (resultRequired && Util.isNullOrEmpty(result)) {
                        ErrorManager.error(context, TGMError.ERR_SERVICE_NO_DATA_RETURNED, "Service = " + method);
                        return new ServiceResponse(request, TGMError.ERR_SERVICE_NO_DATA_RETURNED);
                    }

                    Logger.d(logTag, result);

                    JSONObject json = null;
                    if (parseAsJson) {
                        // A body that is not valid JSON throws here, so it is neither cached nor
                        // handed to the result handler.
                        json = new JSONObject(result);
                    }

                    // Cache Successful Responses
                    if (cacheResponse) {
                        // Caching happens only after parsing succeeded and before any handler
                        // runs.
                        CacheStore.cacheServiceResult(context, method, result);
                    }

                    if (resultHandler != null) {
                        // The handler's response replaces the default one entirely.
                        return resultHandler.processResult(request, result, json);
                    }

                    return new ServiceResponse(request, result, json, null);

                default:
                    // Non-200 replies carry their body on the error stream, not the input stream.
                    String errorStreamResult = Util.readInputStream(conn.getErrorStream());
                    return processServiceError(status, errorStreamResult);
            }
        } catch (SocketTimeoutException ste) {
            Logger.e(logTag, "Error Calling Service " + method, ste);
            ErrorManager.error(context, TGMError.ERR_SERVICE_CONN_TIMED_OUT, ste);
            return new ServiceResponse(request, TGMError.ERR_SERVICE_CONN_TIMED_OUT);
        } catch (IOException ioe) {
            Logger.e(logTag, "Error Calling Service " + method, ioe);
            ErrorManager.error(context, TGMError.ERR_SERVICE_CONN_FAILED, ioe);
            return new ServiceResponse(request, TGMError.ERR_SERVICE_CONN_FAILED);
        } catch (Throwable t) {
            Logger.e(logTag, "Error Calling Service " + method, t);
            ErrorManager.error(context, TGMError.ERR_SERVICE_GENERIC_ERROR, t);
            return new ServiceResponse(request, TGMError.ERR_SERVICE_GENERIC_ERROR);
        }
        finally {
            // Once a connection was opened, it is released on every path, including early returns.
            if (conn != null) {
                conn.disconnect();
                Logger.e(logTag, "Completed call " + method.name());
            }
        }
    }

    @Override
    protected void onPostExecute(ServiceResponse result) {
        super.onPostExecute(result);

        // Pass back the error or success response to the listener
        if (request.getListener() != null && result.isError()) {
            request.getListener().serviceResponseError(result);
        }
        else if (request.getListener() != null && !result.isError()) {
            request.getListener().serviceResponseSuccess(result);
        }
    }

    /**
     * A 500 maps to ERR_SERVICE_500; any other status, e.g. 404, maps to
     * ERR_SERVICE_HTTP_CODE_ERROR carrying that code. The error body is kept as log message and
     * raw result.
     */
    private ServiceResponse processServiceError(int responseCode, String errorStreamResult) {
        TGMError error;
        if (responseCode == 500) {
            error = TGMError.ERR_SERVICE_500;
        }
        else {
            error = TGMError.ERR_SERVICE_HTTP_CODE_ERROR;
            error.setHttpStatusCode(responseCode);
        }
        error.setLogMessage(errorStreamResult);

        ErrorManager.error(context, error);

        ServiceResponse response = new ServiceResponse(request, error);
        response.setRawResult(errorStreamResult);
        // An error body that is not JSON leaves json null; the raw text is still set.
        try {
            JSONObject resultJson = new JSONObject(errorStreamResult);
            response.setJson(resultJson);
        } catch (JSONException eignored) { }

        return response;
    }

    /**
     * Encodes each pair through Uri.Builder into an a=1&b=2 style string; the pair order follows
     * HashMap iteration, which is unspecified.
     */
    private String buildQueryData(HashMap<String, String> queryParams) {
        android.net.Uri.Builder builder = new android.net.Uri.Builder();
        if (queryParams != null) {
            for (String key : queryParams.keySet()) {
                builder.appendQueryParameter(key, queryParams.get(key));;
            }
        }
        return builder.build().getEncodedQuery();
    }

    /**
     * Keyed by build setting name; only "Dev" and "Live" have entries.
     */
    static HashMap<String, String> secrets = new HashMap<String, String>() {{
        put("Dev", "CLIENT_SECRET_PLACEHOLDER");
        put("Live", "CLIENT_SECRET_PLACEHOLDER");
    }};

    static HashMap<String, String> keys = new HashMap<String, String>() {{
        put("Dev", "CLIENT_KEY_PLACEHOLDER");
        put("Live", "CLIENT_KEY_PLACEHOLDER");
    }};

    /**
     * Joins the trimmed key and secret as "key:secret" and Base64-encodes it with NO_WRAP, so no
     * line break enters the header. A setting name other than Dev or Live finds no entry and fails
     * at trim.
     */
    private static String createAuthHeader(Context context) {
        String buildSettingName = BuildSettings.getBuildSettings(context).getSettingName();

        String secret = secrets.get(buildSettingName);
        String key = keys.get(buildSettingName);

        String toEncode = key.trim() + ":" + secret.trim();
        return Base64.encodeToString(toEncode.getBytes(), Base64.NO_WRAP);
    }


}
