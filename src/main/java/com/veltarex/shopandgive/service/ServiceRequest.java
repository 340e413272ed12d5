/*
 * Holds everything one backend call needs: method, HTTP verb, headers, body, query parameters,
 * flags, listener and optional result handler. It starts that call through ServiceExecutor.
 * Constructors fill most fields, and the fluent setters return this so calls can be chained;
 * resultRequired and queryParams are set only through setters. execute runs the call on the
 * AsyncTask thread pool and reports to the listener. executeInThread runs the same work on the
 * calling thread and returns the response without notifying the listener.
 */
package com.veltarex.shopandgive.service;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

public class ServiceRequest {

    /**
     * Leaves headers, body and listener null and all flags false. The executor writes the bearer
     * header into the property map, so set a map with setRequestProperties before executing.
     */
    public ServiceRequest(ServiceMethod method, String requestMethod) {
        this(method, requestMethod, null, null, null, false, false, false);
    }

    /**
     * Delegates with no result handler and no request data.
     */
    public ServiceRequest(ServiceMethod method, String requestMethod, HashMap<String, String> requestProperties, String postData, ServiceListener listener
            , boolean cacheResponse, boolean parseAsJson, boolean returnStream) {
        this(method, requestMethod, requestProperties, postData, listener, null, null, cacheResponse, parseAsJson,  returnStream);
    }

    public ServiceRequest(ServiceMethod method, String requestMethod, HashMap<String, String> requestProperties, String postData, ServiceListener listener
            , ServiceResultHandler resultHandler, boolean cacheResponse, boolean parseAsJson, boolean returnStream) {
        this(method, requestMethod, requestProperties, postData, listener,  resultHandler, null, cacheResponse, parseAsJson, returnStream);
    }

    /**
     * The flags arrive as cacheResponse, parseAsJson, returnStream; resultRequired stays false
     * here.
     */
    public ServiceRequest(ServiceMethod method, String requestMethod, HashMap<String, String> requestProperties, String postData, ServiceListener listener
            , ServiceResultHandler resultHandler, Object requestData, boolean cacheResponse, boolean parseAsJson, boolean returnStream) {
        this.method = method;
        this.listener = listener;
        this.resultHandler = resultHandler;
        this.requestData = requestData;
        this.cacheResponse = cacheResponse;
        this.requestMethod = requestMethod;
        // Kept by reference; the executor adds Authorization to this same map, so a reused map
        // carries that header along.
        this.requestProperties = requestProperties;
        this.postData = postData;
        this.parseAsJson = parseAsJson;
        this.returnStream = returnStream;
    }

    private ServiceMethod method;
    private boolean debug = false;
    private boolean returnStream;
    private boolean cacheResponse;
    private boolean parseAsJson;
    private boolean resultRequired;
    /**
     * Not read by the executor; listeners and handlers reach it through the request.
     */
    private Object requestData;
    private String requestMethod;
    private String postData;
    private HashMap<String, String> requestProperties;
    private ServiceListener listener;
    private ServiceResultHandler resultHandler;
    /**
     * Appended as a query string for every method except TOKEN; null means none.
     */
    private HashMap<String, String> queryParams;

    public void execute(Context context) {
        execute(context, null);
    }

    public void execute(Context context, String loadingMessage) {
        ServiceExecutor executor = new ServiceExecutor(this, context);
        // A new executor per call, since an AsyncTask runs once; the thread pool lets requests run
        // in parallel instead of one after another.
        executor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public ServiceResponse executeInThread(Context context, String loadingMessage) {
        ServiceExecutor executor = new ServiceExecutor(this, context);
        // Blocks the caller for the token and network calls, so it must not run on the main
        // thread; onPostExecute is bypassed.
        return executor.doInBackground();
    }

    public ServiceMethod getMethod() {
        return method;
    }

    public boolean isCacheResponse() {
        return cacheResponse;
    }

    public String getPostData() {
        return postData;
    }

    public HashMap<String, String> getRequestProperties() {
        return requestProperties;
    }

    public ServiceListener getListener() {
        return listener;
    }

    public Object getRequestData() {
        return requestData;
    }

    public ServiceResultHandler getResultHandler() {
        return resultHandler;
    }

    public String getRequestMethod() {
        // Upper-cased for the connection, so "post" is sent as POST.
        return requestMethod.toUpperCase();
    }

    public boolean isResultRequired() {
        return resultRequired;
    }

    public boolean isParseAsJson() {
        return parseAsJson;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isReturnStream() { return returnStream; }

    public ServiceRequest setCacheResponse(boolean cacheResponse) {
        this.cacheResponse = cacheResponse;
        return this;
    }

    /**
     * When true, a 200 with an empty body becomes ERR_SERVICE_NO_DATA_RETURNED.
     */
    public ServiceRequest setResultRequired(boolean resultRequired) {
        this.resultRequired = resultRequired;
        return this;
    }

    /**
     * When true, a 200 body that is not JSON ends as ERR_SERVICE_GENERIC_ERROR.
     */
    public ServiceRequest setParseAsJson(boolean parseAsJson) {
        this.parseAsJson = parseAsJson;
        return this;
    }

    public ServiceRequest setReturnStream(boolean returnStream) {
        this.returnStream = returnStream;
        return this;
    }

    public ServiceRequest setMethod(ServiceMethod method) {
        this.method = method;
        return this;
    }

    public ServiceRequest setRequestProperties(HashMap<String, String> requestProperties) {
        this.requestProperties = requestProperties;
        return this;
    }

    public ServiceRequest setListener(ServiceListener listener) {
        this.listener = listener;
        return this;
    }

    public ServiceRequest setRequestData(Object requestData) {
        this.requestData = requestData;
        return this;
    }

    public ServiceRequest setResultHandler(ServiceResultHandler resultHandler) {
        this.resultHandler = resultHandler;
        return this;
    }

    public ServiceRequest setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
        return this;
    }

    public ServiceRequest setPostData(String postData) {
        this.postData = postData;
        return this;
    }

    public ServiceRequest setQueryParams(HashMap<String, String>queryParams) {
        this.queryParams = queryParams;
        return this;
    }

    public HashMap<String, String> getQueryParams() {
        return queryParams;
    }

}
