/*
 * Callbacks for a finished request, chosen by the response's isError.
 */
package com.veltarex.shopandgive.service;

public interface ServiceListener {

    void serviceResponseSuccess(ServiceResponse result);
    void serviceResponseError(ServiceResponse result);

}
