/*
 * Calls ServiceProvider against the in-process backend, checking the caching of bearer tokens and
 * how HTTP failures reach a listener. call makes each asynchronous request blocking by running the
 * main looper until the listener holds an answer.
 */
package com.veltarex.shopandgive.service;

import com.veltarex.shopandgive.AppTest;
import com.veltarex.shopandgive.util.CacheStore;
import com.veltarex.shopandgive.util.error.TGMError;

import org.junit.Test;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class ServiceTest extends AppTest {

    @Test
    public void bearerTokenIsReusedUntilNearItsExpiry() throws Exception {
        ServiceResponse first = call(listener -> ServiceProvider.getPopular(app(), listener, false));
        assertFalse(first.isError());
        String token = CacheStore.getBearerToken(app());
        // A call to a second endpoint, made while the token is still fresh, leaves the cached
        // token unchanged.
        call(listener -> ServiceProvider.getFeatured(app(), listener, false));
        assertEquals(token, CacheStore.getBearerToken(app()));

        // Storing the same token with a life of 20 puts it near expiry, so the next request must
        // fetch a new one.
        CacheStore.setBearerToken(app(), token, 20);
        ServiceResponse renewed = call(listener -> ServiceProvider.getPopular(app(), listener, false));
        assertFalse(renewed.isError());
        assertNotEquals(token, CacheStore.getBearerToken(app()));
    }

    @Test
    public void backendErrorsReachTheListener() throws Exception {
        // A token the backend never issued, stored with a long life so that it is sent as it is,
        // is refused with 401.
        CacheStore.setBearerToken(app(), "not-issued", 3600);
        ServiceResponse refused = call(listener -> ServiceProvider.getPopular(app(), listener, false));
        assertEquals(TGMError.ERR_SERVICE_HTTP_CODE_ERROR, refused.getError());
        assertEquals(401, refused.getError().getHttpStatusCode());

        // With its expiry cleared the bad token is not reused: the next call fails with 404 for
        // the unknown giver, not 401.
        CacheStore.clearSharedPref(app(), CacheStore.BEARER_TOKEN_EXPIRY);
        ServiceResponse unknown = call(listener -> ServiceProvider.getProfile(app(), listener, "no-such-giver"));
        assertEquals(404, unknown.getError().getHttpStatusCode());
        assertEquals("Giver not found", unknown.getJson().getString("Message"));

        ServiceResponse noShop = call(listener -> ServiceProvider.createClickout(app(), listener, 9999, null));
        assertEquals(400, noShop.getError().getHttpStatusCode());

        // A raw request whose body is not JSON gets a 500 from the backend, and the error page
        // text is kept as the raw result.
        ServiceResponse broken = call(listener -> new ServiceRequest(ServiceMethod.CREATE_CLICKOUT, "POST")
                .setRequestProperties(new HashMap<>()).setPostData("{not json").setListener(listener).execute(app()));
        assertEquals(TGMError.ERR_SERVICE_500, broken.getError());
        assertTrue(broken.getRawResult().contains("An error has occurred"));
    }

    private interface Call {
        void start(ServiceListener listener);
    }

    private static ServiceResponse call(Call call) throws InterruptedException {
        // A one-slot array lets the listener, built inside a lambda, hand its answer back.
        ServiceResponse[] answer = new ServiceResponse[1];
        call.start(listener(answer));
        waitFor(() -> answer[0] != null);
        return answer[0];
    }
}
