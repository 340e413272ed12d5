/*
 * Turns a 200 body and its JSON, null when not parsed, into the returned response.
 */
package com.veltarex.shopandgive.service;

import org.json.JSONObject;

public interface ServiceResultHandler {

    ServiceResponse processResult(ServiceRequest request, String result, JSONObject json);

}
