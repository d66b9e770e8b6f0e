/*
 * Walks an app through the material service from start to finish: it points the manifest meta-data
 * at a local MaterialServer, initializes the shared service, asks for authorization, then lists
 * the groups, fetches the Effect materials of the first group and downloads the first of them.
 * Each step prints what it got. The listing, fetching and downloading calls are chained, each one
 * started from inside the previous success callback. Two latches keep the test method alive until
 * the authorization chain and the listing chain have each ended. At the end the service is
 * released and the server stopped.
 */
package com.sensetime.sensearsourcemanager;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import server.MaterialServer;

/**
 * The calling app's part, run under Robolectric against the stand-in server by the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class MaterialExample {

    @Test
    public void run() throws Exception {
        MaterialServer server = new MaterialServer();
        final Context context = RuntimeEnvironment.getApplication();
        // The meta-data is written before initialize, in the same order ServiceTestBase uses.
        ServiceTestBase.pointAt(context, SenseArServerType.DomesticServer, server.getAddress());
        final SenseArMaterialService service = SenseArMaterialService.shareInstance();
        service.initialize(context);

        final CountDownLatch done = new CountDownLatch(1);
        // Both callbacks count down the latch, so the example goes on to the listing whether
        // authorization is granted or refused.
        service.authorizeWithAppId(context, "example-app", "example-key", new SenseArMaterialService.OnAuthorizedListener() {
            @Override
            public void onSuccess() {
                System.out.println("authorized");
                done.countDown();
            }

            @Override
            public void onFailure(SenseArMaterialService.AuthorizeErrorCode errorCode, String errorMessage) {
                System.out.println("authorize refused: " + errorCode + " " + errorMessage);
                done.countDown();
            }
        });
        // This await has no timeout, so the test blocks until one of the two callbacks runs.
        done.await();

        // One latch serves the whole nested chain. Each branch that ends it counts it down once: a
        // download success or failure, a materials failure or a groups failure. onProgress never
        // counts it down.
        final CountDownLatch listed = new CountDownLatch(1);
        service.fetchAllGroups(new SenseArMaterialService.FetchGroupsListener() {
            @Override
            public void onSuccess(List<SenseArMaterialGroupId> groupList) {
                for (SenseArMaterialGroupId group : groupList) {
                    System.out.println("group " + group.mId + ": " + group.mName);
                }
                // The listing is narrowed to SenseArMaterialType.Effect within the first group
                // returned.
                service.fetchMaterialsFromGroupId("example", groupList.get(0).mId, SenseArMaterialType.Effect, new SenseArMaterialService.FetchMaterialListener() {
                    @Override
                    public void onSuccess(List<SenseArMaterial> materialList) {
                        for (SenseArMaterial material : materialList) {
                            System.out.println("material " + material);
                        }
                        service.downloadMaterial(context, materialList.get(0), new SenseArMaterialService.DownloadMaterialListener() {
                            @Override
                            public void onSuccess(SenseArMaterial material) {
                                // The cached path and the total cache size are read only after a
                                // successful download.
                                System.out.println("downloaded to " + service.getMaterialCachedPath(context, material));
                                System.out.println("cache size: " + service.getMaterialCacheSize(context) + " bytes");
                                listed.countDown();
                            }

                            @Override
                            public void onFailure(SenseArMaterial material, int errorCode, String errorMessage) {
                                System.out.println("download failed: " + errorCode + " " + errorMessage);
                                listed.countDown();
                            }

                            @Override
                            public void onProgress(SenseArMaterial material, float totalSize, int downloadSize) {
                                // totalSize arrives as a float and is cast to int only for
                                // printing. downloadSize is already an int.
                                System.out.println("downloading " + downloadSize + "/" + (int) totalSize);
                            }
                        });
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage) {
                        System.out.println("materials failed: " + errorCode + " " + errorMessage);
                        listed.countDown();
                    }
                });
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                System.out.println("groups failed: " + errorCode + " " + errorMessage);
                listed.countDown();
            }
        });
        listed.await();

        // Both latches have been released by this point, so no callback is still expected.
        service.release();
        server.stop();
    }
}
