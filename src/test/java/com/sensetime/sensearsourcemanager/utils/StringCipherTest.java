/*
 * Checks that StringCipher's output hides the plain text and reverses only under the key it was
 * made with. A different key must raise GeneralSecurityException, not return wrong text.
 */
package com.sensetime.sensearsourcemanager.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.GeneralSecurityException;

@RunWith(RobolectricTestRunner.class)
public class StringCipherTest {

    @Test
    public void decryptsOnlyUnderTheSameKey() throws Exception {
        String url = "https://licence.invalid/app.lic";
        String sealed = StringCipher.encrypt(url, "key-1");
        // Only shows that one plain word does not appear in the output.
        assertFalse(sealed.contains("licence"));
        assertEquals(url, StringCipher.decrypt(sealed, "key-1"));
        try {
            StringCipher.decrypt(sealed, "key-2");
            fail("decrypted under another key");
        } catch (GeneralSecurityException expected) {
        }
    }
}
