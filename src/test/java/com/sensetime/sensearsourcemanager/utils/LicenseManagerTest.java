/*
 * Checks that LicenseManager keeps a saved token, reads it back and judges it by its expiry time.
 * Because the manager is a singleton, each test wipes the app's files directory and reloads
 * afterwards, so the next test starts with no config.
 */
package com.sensetime.sensearsourcemanager.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sensetime.sensearsourcemanager.constants.ProtocolKeys;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final LicenseManager manager = LicenseManager.getInstance();

    private void save(String token, long secondsFromNow) throws Exception {
        // The expiry is written in seconds since the epoch, so the offset is in seconds. For
        // example, 7200 means two hours ahead.
        JSONObject config = new JSONObject().put(ProtocolKeys.EXPIRE_TIME, System.currentTimeMillis() / 1000 + secondsFromNow);
        // A null token leaves the TOKEN key out entirely.
        manager.saveConfig(context, token == null ? config : config.put(ProtocolKeys.TOKEN, token));
    }

    @After
    public void forgetConfig() {
        for (File file : context.getFilesDir().listFiles()) {
            file.delete();
        }
        // Reloading after the files are deleted clears whatever config the singleton had cached.
        manager.loadConfig(context);
    }

    @Test
    public void savedConfigIsLoadedBack() throws Exception {
        assertNull(manager.loadConfig(context));
        assertFalse(manager.isValid());
        // With no config, the manager reports the token as not valid and as needing a refresh.
        assertTrue(manager.needsRefresh());

        save("t1", 7200);
        assertEquals("t1", manager.loadConfig(context).getString(ProtocolKeys.TOKEN));
        assertTrue(manager.isValid());
        assertFalse(manager.needsRefresh());
    }

    @Test
    public void tokenHoldsUntilItsExpiry() throws Exception {
        save("t1", 60);
        assertTrue(manager.isValid());
        // A token 60 seconds from expiry still counts as valid but already needs a refresh.
        // Together with the 7200 s case, this puts the refresh threshold between those two
        // offsets.
        assertTrue(manager.needsRefresh());

        save("t1", -1);
        assertFalse(manager.isValid());
        assertTrue(manager.needsRefresh());

        // A config with a future expiry but no token is not valid.
        save(null, 7200);
        assertFalse(manager.isValid());
    }
}
