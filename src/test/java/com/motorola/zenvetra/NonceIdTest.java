/*
 * Checks that a stored PC is found from the 16-byte nonce id it advertises. Two PCs are inserted
 * through the app's DAO. Ids built by PairedDeviceDatabaseTest.nonceId from a random nonce and
 * from a zero nonce must resolve to the desktop's device id, and isSameDevice must match only that
 * device. An id with altered hash bytes, or one built from an unstored device id, must resolve to
 * null.
 */
package com.motorola.zenvetra;

import static com.motorola.zenvetra.PairedDeviceDatabaseTest.nonceId;
import static com.motorola.zenvetra.PairedDeviceDatabaseTest.pc;
import static com.motorola.zenvetra.PairedDeviceDatabaseTest.random;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.db.PairedDevice;
import app.db.PairedDeviceDao;
import app.util.CommonUtils;

import com.motorola.zenvetra.db.AppDatabase;

import java.util.Base64;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A paired PC is recognised by the nonce id it sends, whatever nonce it picked (BleBroadcastHelper). */
@RunWith(RobolectricTestRunner.class)
public class NonceIdTest {
    @BeforeClass
    public static void forgetSingletons() {
        Host.forgetSingletons();
    }

    @After
    public void tearDown() {
        Host.forgetSingletons();
    }

    @Test
    public void recognisesAPairedPcByItsNonceId() throws Exception {
        Application app = Host.setUp();
        PairedDeviceDao dao = AppDatabase.getInstance(app).getDao();
        PairedDevice laptop = pc("Laptop", 100, "SN-LAPTOP");
        PairedDevice desktop = pc("Desktop", 200, "SN-DESKTOP");
        dao.insert(laptop);
        dao.insert(desktop);
        byte[] nonce = Base64.getDecoder().decode(random(8));
        String sent = nonceId(desktop.deviceId, nonce);

        assertEquals(desktop.deviceId, CommonUtils.getPairedDeviceId(app, sent));
        // A nonce of eight zero bytes resolves too, so the lookup rests on the hash part matching
        // and not on which nonce was chosen.
        assertEquals(desktop.deviceId, CommonUtils.getPairedDeviceId(app, nonceId(desktop.deviceId, new byte[8])));
        assertTrue(CommonUtils.isSameDevice(sent, desktop.deviceId));
        assertFalse(CommonUtils.isSameDevice(sent, laptop.deviceId));

        byte[] forged = Base64.getDecoder().decode(sent);
        // Byte 15 is the last of the hash bytes (8..15); flipping its low bit keeps the nonce but
        // leaves a hash that matches no stored device id.
        forged[15] ^= 1;
        assertNull(CommonUtils.getPairedDeviceId(app, Base64.getEncoder().encodeToString(forged)));
        // A valid nonce with a random 16-byte device id that was never inserted must match neither
        // row.
        assertNull(CommonUtils.getPairedDeviceId(app, nonceId(random(16), nonce)));
    }
}
