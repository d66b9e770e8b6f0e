/*
 * Gives each test a running MaterialServer and an initialized shared SenseArMaterialService, and
 * tears both down afterwards. Before each test it writes the server's address into the manifest
 * meta-data under the DomesticServer key, then calls initialize. After each test it stops the
 * server, releases the service and puts the static server type back to DomesticServer. The helpers
 * groups, materials and material each pass a new Outcome to one service call and block until it
 * reports. Outcome implements every listener interface the tests use, so one class can record any
 * callback, from whichever thread calls it.
 */
package com.sensetime.sensearsourcemanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.MaterialServer;

/** Starts the stand-in server, points the app's meta-data at it and initializes the service, as an app does. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {

    /**
     * Set in startService before each test. The service is the process-wide shared instance, so it
     * is the same object across tests.
     */
    protected Context context;
    protected MaterialServer server;
    protected SenseArMaterialService service;

    @Before
    public void startService() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new MaterialServer();
        pointAt(context, SenseArServerType.DomesticServer, server.getAddress());
        service = SenseArMaterialService.shareInstance();
        service.initialize(context);
    }

    @After
    public void stopService() {
        server.stop();
        service.release();
        // The server type is static. Without this reset, the foreign-server test would leave later
        // tests pointed at a stopped server.
        SenseArMaterialService.setServerType(SenseArServerType.DomesticServer);
    }

    /**
     * Returns a List of groups on success or a "code message" String on failure. Waiting is capped
     * at 10 seconds by Outcome.get.
     */
    Object groups() throws InterruptedException {
        Outcome outcome = new Outcome();
        service.fetchAllGroups(outcome);
        return outcome.get();
    }

    Object materials(String groupId) throws InterruptedException {
        Outcome outcome = new Outcome();
        // The first argument is passed as "key", and the type is always
        // SenseArMaterialType.Effect.
        service.fetchMaterialsFromGroupId("key", groupId, SenseArMaterialType.Effect, outcome);
        return outcome.get();
    }

    Object material(String id) throws InterruptedException {
        Outcome outcome = new Outcome();
        service.fetchMaterialById("key", id, outcome);
        return outcome.get();
    }

    /** Sets the app manifest's meta-data that names a server type's address. */
    static void pointAt(Context context, SenseArServerType type, String address) {
        // Robolectric's shadow package manager exposes the app's own ApplicationInfo in mutable
        // form, so meta-data can be set without a real manifest.
        ApplicationInfo info = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        // The app may start with no meta-data Bundle at all, so one is created before the first
        // put.
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString(type.name(), address);
    }

    /** What a listener called back with, on whatever thread: a success's value, or "code message" on failure. */
    static class Outcome implements SenseArMaterialService.FetchGroupsListener, SenseArMaterialService.FetchMaterialListener,
            SenseArMaterialService.OnAuthorizedListener, SenseArMaterialService.DownloadMaterialListener,
            SenseArMaterialService.CancelDownloadMaterialListener {
        /**
         * Released by the first callback that ends a call. onProgress never releases it.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        private volatile Object value;
        /**
         * Counts every ending callback, including any after the first, so a test can detect
         * duplicate reports.
         */
        volatile int calls;
        /**
         * Whether the service called the material downloading at the moment progress was reported.
         */
        volatile boolean downloadingDuringProgress;
        volatile float total;
        volatile int downloaded;

        Object get() throws InterruptedException {
            // Fails the test with "no callback" if nothing arrives within 10 seconds, rather than
            // hanging.
            assertTrue("no callback", done.await(10, TimeUnit.SECONDS));
            return value;
        }

        /**
         * Checks without blocking, for tests that must see that a callback has not arrived yet.
         */
        boolean called() {
            return done.getCount() == 0;
        }

        private void set(Object result) {
            calls++;
            // Only the first result is kept. A later callback raises calls but leaves value
            // unchanged.
            if (value == null) {
                value = result;
            }
            done.countDown();
        }

        /**
         * The raw List type lets this single method serve both the group-list and the
         * material-list listeners.
         */
        @Override public void onSuccess(List list) { set(list); }
        @Override public void onFailure(int errorCode, String errorMessage) { set(errorCode + " " + errorMessage); }
        @Override public void onSuccess() { set("success"); }
        @Override public void onFailure(SenseArMaterialService.AuthorizeErrorCode code, String message) { set(code + " " + message); }
        /**
         * A successful download is recorded as the material's cachedPath, not the material itself.
         */
        @Override public void onSuccess(SenseArMaterial material) { set(material.cachedPath); }
        @Override public void onFailure(SenseArMaterial material, int code, String message) { set(code + " " + message); }
        @Override public void onResult(SenseArMaterial material, int code, String message) { set(code + " " + message); }

        @Override
        public void onProgress(SenseArMaterial material, float totalSize, int downloadSize) {
            // The check runs inside the progress callback itself, so it reflects the state while
            // the download is in flight.
            downloadingDuringProgress = SenseArMaterialService.shareInstance().isMaterialDownloading(RuntimeEnvironment.getApplication(), material);
            total = totalSize;
            downloaded = downloadSize;
        }
    }
}
