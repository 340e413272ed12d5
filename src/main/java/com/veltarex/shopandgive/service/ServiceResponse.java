/*
 * Result of one service call in one of three shapes, chosen by constructor: an error; a raw body
 * with optional parsed JSON and result object; or an input stream. The executor's error path also
 * attaches the raw error body and, when it parses, its JSON.
 */
package com.veltarex.shopandgive.service;

import com.veltarex.shopandgive.util.error.TGMError;

import java.io.InputStream;

import org.json.JSONObject;

public class ServiceResponse {
    public ServiceResponse(ServiceRequest request, TGMError error) {
        this.request = request;
        this.error = error;
    }

    public ServiceResponse(ServiceRequest request, String rawResult, JSONObject json, Object result) {
        this.request = request;
        this.rawResult = rawResult;
        this.json = json;
        this.result = result;
    }

    public ServiceResponse(ServiceRequest request, InputStream inputStream) {
        this.request = request;
        this.inputStream = inputStream;
    }

    private ServiceRequest request;
    private TGMError error;
    private String rawResult;
    private JSONObject json;
    /**
     * The executor passes null here, so only a result handler fills it.
     */
    private Object result;
    private InputStream inputStream;

    /**
     * Listeners are routed by this alone, so a response holding an error plus a body still counts
     * as an error.
     */
    public boolean isError() {
        return error != null;
    }

    public TGMError getError() {
        return error;
    }

    public ServiceRequest getRequest() {
        return request;
    }

    public String getRawResult() {
        return rawResult;
    }

    public Object getResult() {
        return result;
    }

    public JSONObject getJson() {
        return json;
    }

    public void setRawResult(String rawResult) {
        this.rawResult = rawResult;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
