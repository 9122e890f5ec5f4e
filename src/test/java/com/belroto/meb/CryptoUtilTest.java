/*
 * Checks CryptoUtil's encryption round trip with a device id as the key. It also checks how
 * decryption treats the string "null", both with an explicit key and with the one-argument
 * overloads.
 */
package com.belroto.meb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.CryptoUtil;

@RunWith(AppTestRunner.class)
public class CryptoUtilTest {

    @Test
    public void bookKeyRoundTripsUnderTheDeviceIdOnly() throws Exception {
        String deviceId = UUID.randomUUID().toString();
        String sum = "reader1" + "1001" + "optkey-abc";
        String enc = CryptoUtil.encrypt(deviceId, sum);
        assertNotEquals(sum, enc);
        assertEquals(sum, CryptoUtil.decrypt(deviceId, enc));
        try {
            // With a different random key, the result must differ from the plain text, or
            // decryption throws, which the catch accepts.
            assertNotEquals(sum, CryptoUtil.decrypt(UUID.randomUUID().toString(), enc));
        } catch (Exception expected) {
            // a wrong key may also fail outright
        }
    }

    @Test
    public void storedNullFailsCleanly() {
        // ASKMuPDFActivity stores String.valueOf(null) when encryption threw.
        try {
            CryptoUtil.decrypt(UUID.randomUUID().toString(), "null");
            fail("decrypting \"null\" must throw");
        } catch (Exception expected) {
        }
        // The one-argument overloads are called only after a device id is set.
        GlobalVariables.deviceId = UUID.randomUUID();
        assertNull(CryptoUtil.decrypt("null"));
        assertEquals("token-1", CryptoUtil.decrypt(CryptoUtil.encrypt("token-1")));
    }
}
