/*
 * Checks the result of authorize as text made of an error name and a message, read through an
 * Outcome from the shared test base.
 */
package com.sensetime.sensearsourcemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class AuthorizeTest extends ServiceTestBase {

    private Object authorize(String appId, String appKey) throws InterruptedException {
        Outcome outcome = new Outcome();
        service.authorizeWithAppId(context, appId, appKey, outcome);
        return outcome.get();
    }

    @Test
    public void serviceIsSharedUntilReleased() {
        // The same service comes back until release, after which shareInstance builds another.
        assertSame(service, SenseArMaterialService.shareInstance());
        service.release();
        assertNotSame(service, SenseArMaterialService.shareInstance());
    }

    @Test
    public void refusedKeyIsNotMatchedAndLeavesNoLicence() throws Exception {
        assertEquals("AUTHORIZE_ERROR_KEY_NOT_MATCHED Key and Id not matched", authorize("app", "key"));
        // A refused key leaves no licence data behind.
        assertNull(service.getLicenseData());
    }

    @Test
    public void authorizeErrors() throws Exception {
        // An empty key fails as an invalid argument, and a null context fails as unknown.
        assertEquals("AUTHORIZE_ERROR_INVALID_ARGUMENT Invalid request argument", authorize("app", ""));

        Outcome outcome = new Outcome();
        service.authorizeWithAppId(null, "app", "key", outcome);
        assertEquals("AUTHORIZE_ERROR_UNKNOWN context is NULL", outcome.get());

        // With the server stopped, authorize reports the network as unavailable.
        server.stop();
        assertEquals("AUTHORIZE_ERROR_NETWORK_NOT_AVAILABLE Network not available", authorize("app", "key"));
    }
}
