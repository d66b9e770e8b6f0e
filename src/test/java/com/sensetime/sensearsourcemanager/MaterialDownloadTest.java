/*
 * Drives downloads through the service and compares the cached files byte for byte with the
 * packages in stubs/packages. Each test starts from the first two materials of group g1, cat and
 * then sunglasses. Download and cancel results are read from an Outcome.
 */
package com.sensetime.sensearsourcemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class MaterialDownloadTest extends ServiceTestBase {

    private SenseArMaterial cat;
    private SenseArMaterial sunglasses;

    @Before
    public void fetchMaterials() throws Exception {
        List<SenseArMaterial> materials = (List<SenseArMaterial>) materials("g1");
        cat = materials.get(0);
        sunglasses = materials.get(1);
    }

    /**
     * Calls get() before returning; the assertions that follow rely on the download being over by
     * then.
     */
    private Outcome download(SenseArMaterial material) throws InterruptedException {
        Outcome outcome = new Outcome();
        service.downloadMaterial(context, material, outcome);
        outcome.get();
        return outcome;
    }

    private Object cancel(SenseArMaterial material) throws InterruptedException {
        Outcome outcome = new Outcome();
        service.cancelDownloadingMaterial(context, material, outcome);
        return outcome.get();
    }

    private static byte[] stubPackage(String name) throws Exception {
        return Files.readAllBytes(new File("stubs/packages", name).toPath());
    }

    @Test
    public void downloadedMaterialsAreCached() throws Exception {
        assertFalse(service.isMaterialDownloaded(context, cat));
        Outcome outcome = download(cat);
        assertTrue(outcome.downloadingDuringProgress);
        // A delta of 0 makes the reported content length match the package size exactly.
        assertEquals(stubPackage("cat_ears.zip").length, outcome.total, 0);
        assertEquals(stubPackage("cat_ears.zip").length, outcome.downloaded);
        assertFalse(service.isMaterialDownloading(context, cat));
        assertTrue(service.isMaterialDownloaded(context, cat));
        String path = service.getMaterialCachedPath(context, cat);
        // A successful outcome carries the cached path.
        assertEquals(path, outcome.get());
        assertArrayEquals(stubPackage("cat_ears.zip"), Files.readAllBytes(new File(path).toPath()));

        download(sunglasses);
        assertArrayEquals(stubPackage("sunglasses.zip"), Files.readAllBytes(new File(service.getMaterialCachedPath(context, sunglasses)).toPath()));
        // The cache size is the sum of both packages, so no temporary file is left in the cache
        // folder.
        assertEquals(stubPackage("cat_ears.zip").length + stubPackage("sunglasses.zip").length, service.getMaterialCacheSize(context));

        server.stop();
        // The cached package is returned without the server, through download's cache check.
        assertEquals(path, download(cat).get());
    }

    @Test
    public void failedDownloadsLeaveNothingCached() throws Exception {
        SenseArMaterial beach = (SenseArMaterial) ((List<?>) material("m4")).get(0);
        // A 404 ends as UnknownError, -5, with the status in the message.
        assertEquals("-5 HTTP 404", download(beach).get());
        assertFalse(service.isMaterialDownloaded(context, beach));

        cat.materials = null;
        // An empty package URL fails before any network call.
        assertEquals("-5 No package URL", download(cat).get());

        server.stop();
        // Only the -1 network-code prefix is checked, since the rest of the message is the
        // exception's text.
        assertTrue(((String) download(sunglasses).get()).startsWith("-1 "));
        assertNull(service.getMaterialCachedPath(context, sunglasses));
        // Failed downloads delete their temporary files, which are written outside the cache
        // folder.
        assertEquals(0, service.getMaterialCacheSize(context));
    }

    @Test
    public void cancelledDownloadReportsNoSuccess() throws Exception {
        // Cancelling a material that is not downloading answers -5.
        assertEquals("-5 Material is not downloading", cancel(cat));
        Outcome outcome = new Outcome();
        service.downloadMaterial(context, cat, outcome);
        // The task is registered before its thread starts, so cancelling at once succeeds.
        assertEquals("0 Download cancelled", cancel(cat));
        assertFalse(service.isMaterialDownloading(context, cat));
        // The pause gives the fetch thread time to end; a cancelled fetch calls no listener, so
        // called() stays false.
        Thread.sleep(1000);
        assertFalse(outcome.called());
        assertFalse(service.isMaterialDownloaded(context, cat));
    }

    @Test
    public void cacheSizeLimitRemovesOldestFirst() throws Exception {
        download(cat);
        download(sunglasses);
        // setCacheLimit is package-private. A limit one byte under the total removes cat, the
        // older file, and then sunglasses alone fits.
        MaterialCacheManager.getInstance(context).setCacheLimit(service.getMaterialCacheSize(context) - 1);
        assertFalse(service.isMaterialDownloaded(context, cat));
        assertTrue(service.isMaterialDownloaded(context, sunglasses));

        // 0 MB sets a limit of 0, which removes every package that has any bytes.
        service.setMaterialCacheSize(context, 0);
        assertFalse(service.isMaterialDownloaded(context, sunglasses));
        assertEquals(0, service.getMaterialCacheSize(context));
    }

    @Test
    public void clearingTheCache() throws Exception {
        download(cat);
        download(sunglasses);
        assertTrue(service.clearMaterialCache(context, cat));
        // The second delete finds no file and returns false.
        assertFalse(service.clearMaterialCache(context, cat));
        assertFalse(service.isMaterialDownloaded(context, cat));
        assertTrue(service.isMaterialDownloaded(context, sunglasses));

        // clearCache empties the folder of every package.
        service.clearCache(context);
        assertFalse(service.isMaterialDownloaded(context, sunglasses));
        assertEquals(0, service.getMaterialCacheSize(context));
    }
}
