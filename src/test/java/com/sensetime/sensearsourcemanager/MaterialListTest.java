/*
 * Checks how the service turns the server's group and material answers into SenseArMaterialGroupId
 * and SenseArMaterial objects. It also checks how missing records come back as failure codes, what
 * SenseArMaterial.toString prints, and that a switch to the foreign server type sends requests to
 * that server's address. Each test runs against the fresh server and initialized service set up by
 * ServiceTestBase. Its helpers block until a callback arrives and return either the success list
 * or a "code message" string.
 */
package com.sensetime.sensearsourcemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.MaterialServer;

public class MaterialListTest extends ServiceTestBase {

    @Test
    public void fetchAllGroupsParsesEachGroup() throws Exception {
        // The cast holds only when the callback was a success. A failure string here would throw
        // ClassCastException instead of failing an assertion.
        List<SenseArMaterialGroupId> groups = (List<SenseArMaterialGroupId>) groups();
        assertEquals(2, groups.size());
        SenseArMaterialGroupId faces = groups.get(0);
        assertEquals("g1", faces.mId);
        assertEquals("Faces", faces.mName);
        // MaterialServer prefixes each icon_url with its own address and a slash, so the stored
        // value must be the relative "icons/faces.png".
        assertEquals(server.getAddress() + "/icons/faces.png", faces.mIconURL);
        Map<String, String> extendInfo = new HashMap<>();
        extendInfo.put("order", "1");
        extendInfo.put("tag", "new");
        assertEquals(extendInfo, faces.mExtendInfo);
        assertEquals("Backgrounds", groups.get(1).mName);
        // A group with no extend info gives null, not an empty map.
        assertNull(groups.get(1).mExtendInfo);
    }

    @Test
    public void fetchMaterialsFromGroupIdGivesItsEffects() throws Exception {
        List<SenseArMaterial> materials = (List<SenseArMaterial>) materials("g1");
        assertEquals(2, materials.size());
        SenseArMaterial cat = materials.get(0);
        assertEquals("m1", cat.id);
        assertEquals("f1", cat.materialFileId);
        // Materials fetched through a group carry that group's id. Compare the toString test,
        // where a fetch by id leaves groupId null.
        assertEquals("g1", cat.groupId);
        assertEquals(1, cat.type);
        assertEquals("Cat ears", cat.name);
        assertEquals(server.getAddress() + "/thumbs/m1.png", cat.thumbnail);
        assertEquals(server.getAddress() + "/packages/cat_ears.zip", cat.materials);
        assertEquals("Face the camera", cat.materialInstructions);
        assertEquals(2, cat.triggerActions.length);
        assertEquals(2, cat.triggerActions[1].actionId);
        assertEquals("Blink", cat.triggerActions[1].actionTip);
        assertEquals("Purr", cat.adSlogan);
        assertEquals("https://example.com/cat", cat.adLink);
        assertEquals("i1", cat.ideaId);
        assertEquals("{\"sound\":true}", cat.extend_info);
        assertEquals("{\"color\":\"red\"}", cat.extend_info2);
        // The server makes a random request id for each material, so only its presence can be
        // checked.
        assertNotNull(cat.requestId);

        SenseArMaterial sunglasses = materials.get(1);
        assertEquals("m2", sunglasses.id);
        // Fields the record lacks come back as null, not as empty values.
        assertNull(sunglasses.triggerActions);
        assertNull(sunglasses.extend_info2);

        // The server answers an unknown group with 404 GROUP_NOT_FOUND, which the service passes
        // on as "No Material List".
        assertEquals("404 No Material List", materials("nope"));
    }

    @Test
    public void fetchMaterialByIdGivesOneMaterial() throws Exception {
        List<SenseArMaterial> found = (List<SenseArMaterial>) material("m2");
        assertEquals(1, found.size());
        assertEquals("Sunglasses", found.get(0).name);

        assertEquals("404 No Material", material("nope"));
        assertEquals("-5 Empty Id", material(""));

        // Material m5 makes the service fail with -5 JSON EXCEPTION. The 500 ms wait then shows
        // that no second callback follows that failure, because Outcome counts every call.
        Outcome noFileId = new Outcome();
        service.fetchMaterialById("key", "m5", noFileId);
        assertEquals("-5 JSON EXCEPTION", noFileId.get());
        Thread.sleep(500);
        assertEquals(1, noFileId.calls);
    }

    @Test
    public void toStringListsTheFields() throws Exception {
        SenseArMaterial cat = ((List<SenseArMaterial>) material("m1")).get(0);
        String text = cat.toString();
        // groupId is null here because the material came from fetchMaterialById, not from a group
        // listing.
        assertTrue(text, text.startsWith("id=m1;materialFileId=f1;groupId=null;type=1;materialInstructions=Face the camera;"));
        assertTrue(text, text.contains(";name=Cat ears;adSlogan=Purr;ideaId=i1;extend_info={\"sound\":true};"));
        assertTrue(text, text.endsWith("triggerAction[1].actionId=2;triggerAction[1].actionTip=Blink;"));
    }

    /**
     * The domestic server is stopped before the request is made. A successful listing can then
     * only have come from the foreign server, whose address its icon URLs carry.
     */
    @Test
    public void foreignServerTypeSendsRequestsToItsAddress() throws Exception {
        MaterialServer foreign = new MaterialServer();
        try {
            // The ForeignServer meta-data key is added and the service is initialized again so
            // that it sees the key. The type is then switched.
            pointAt(context, SenseArServerType.ForeignServer, foreign.getAddress());
            service.initialize(context);
            SenseArMaterialService.setServerType(SenseArServerType.ForeignServer);
            assertEquals(SenseArServerType.ForeignServer, SenseArMaterialService.getServerType());
            server.stop();
            List<SenseArMaterialGroupId> groups = (List<SenseArMaterialGroupId>) groups();
            assertTrue(groups.get(0).mIconURL.startsWith(foreign.getAddress()));
        } finally {
            // The foreign server is stopped here. The @After method then stops the domestic server
            // a second time and resets the server type to DomesticServer.
            foreign.stop();
        }
    }
}
