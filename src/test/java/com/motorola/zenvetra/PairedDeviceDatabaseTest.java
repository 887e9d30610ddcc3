/*
 * Exercises the paired-PC table through the DAO the app gets from AppDatabase.getInstance. Rows
 * are written by store, which inserts or updates by serial. They are read back directly, through
 * CommonUtils lookups that take a PC's nonce id, and through the LiveData that CacheViewModel
 * exposes and DiscoveryManager follows. pc, nonceId and random build the inputs and are shared
 * with NonceIdTest by static import. Results that arrive on other threads are checked with await,
 * which idles the main looper between polls.
 */
package com.motorola.zenvetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

import app.connectivity.MotoConnectivityManager;
import app.connectivity.RenamePairedDeviceTask;
import app.db.PairedDevice;
import app.db.PairedDeviceDao;
import app.device.DiscoveryManager;
import app.util.CommonUtils;
import app.viewmodel.CacheViewModel;
import app.viewmodel.EntryDeleteTask;

import com.motorola.zenvetra.beans.DeviceBean;
import com.motorola.zenvetra.db.AppDatabase;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The paired-PC database, through AppDatabase.getInstance(context).getDao() as the app calls it. */
@RunWith(RobolectricTestRunner.class)
public class PairedDeviceDatabaseTest {
    /**
     * Rebuilt in setUp before every test from the Application that Host.setUp returns.
     */
    private Application app;
    private PairedDeviceDao dao;

    /**
     * Runs once before any test here, and tearDown repeats it after each test, so every setUp
     * follows a forgetSingletons call.
     */
    @BeforeClass
    public static void forgetSingletons() {
        Host.forgetSingletons();
    }

    @Before
    public void setUp() {
        app = Host.setUp();
        dao = AppDatabase.getInstance(app).getDao();
    }

    @After
    public void tearDown() {
        Host.forgetSingletons();
    }

    /** A PC's row as a pair request gives it: a random 16-byte device id and AES key. */
    static PairedDevice pc(String name, long time, String sn) {
        // The fifth constructor argument is left null; tests give each PC its own serial because
        // store matches rows by it.
        return new PairedDevice(random(16), random(32), name, time, null, sn);
    }

    /** The id a PC advertises: its nonce, then the first 8 bytes of SHA-256(device id, nonce). */
    static String nonceId(String deviceId, byte[] nonce) throws Exception {
        // Feeding the device-id bytes and then the nonce gives the same digest as SHA-256 over
        // their concatenation, which is how PcPeer builds its id.
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(Base64.getDecoder().decode(deviceId));
        // copyOf pads an 8-byte nonce with zeros to 16 bytes, and the first 8 digest bytes then
        // overwrite bytes 8..15. For example, 16 bytes encode to 24 base64 characters; a longer
        // nonce would be cut to 8 bytes in the id while all of it is hashed.
        byte[] id = Arrays.copyOf(nonce, 16);
        System.arraycopy(sha.digest(nonce), 0, id, 8, 8);
        return Base64.getEncoder().encodeToString(id);
    }

    /**
     * Returns base64, so callers decode it when they need raw bytes, as with random(8) for a
     * nonce.
     */
    static String random(int size) {
        byte[] bytes = new byte[size];
        new SecureRandom().nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** Stores a pairing as MotoWebSocketManager does for a pair request: by the PC's sn. */
    private void store(PairedDevice device) {
        // Only a row with the same sn takes the update path; the same PC stored under a new sn
        // gets a second row, which the listing and watched-list tests rely on.
        if (dao.findBySn(device.sn) == null) {
            dao.insert(device);
        } else {
            dao.update(device);
        }
    }

    @Test
    public void storeInsertsOrUpdatesTheRowOfTheSameSn() {
        PairedDevice laptop = pc("Laptop", 100, "SN-LAPTOP");
        store(laptop);
        store(pc("Desktop", 200, "SN-DESKTOP"));
        // Same device id and sn with a new key, name and time: the third store updates rather than
        // inserts, so the row count stays 2.
        PairedDevice again = new PairedDevice(laptop.deviceId, random(32), "Laptop 2", 300, null, "SN-LAPTOP");
        store(again);

        assertEquals(2, dao.getAll().size());
        PairedDevice row = dao.findBySn("SN-LAPTOP");
        assertEquals("Laptop 2", row.deviceName);
        assertEquals(again.secretKey, row.secretKey);
        assertEquals(300, row.time);
        assertTrue(app.getDatabasePath("EncryptR4A.db").exists());
        assertEquals(3, AppDatabase.getInstance(app).getOpenHelper().getReadableDatabase().getVersion());
    }

    @Test
    public void aKeystoreFailureOpensNoDatabaseUnderAnEmptyKey() {
        // A row is written first so the database exists before the AndroidKeyStore provider is
        // removed; buildDatabase must then throw IllegalStateException instead of returning a
        // database.
        store(pc("Laptop", 100, "SN-LAPTOP"));
        java.security.Security.removeProvider("AndroidKeyStore");
        assertThrows(IllegalStateException.class, () -> AppDatabase.buildDatabase(app));
    }

    @Test
    public void looksUpTheKeyAndPairedStateOfAPc() throws Exception {
        PairedDevice laptop = pc("Laptop", 100, "SN-LAPTOP");
        PairedDevice desktop = pc("Desktop", 200, "SN-DESKTOP");
        store(laptop);
        store(desktop);
        byte[] nonce = Base64.getDecoder().decode(random(8));

        // getSecretKey is keyed by the stored device id, while isDevicePaired takes the advertised
        // nonce id and must resolve it first.
        assertEquals(desktop.secretKey, dao.getSecretKey(desktop.deviceId));
        assertTrue(CommonUtils.isDevicePaired(app, nonceId(desktop.deviceId, nonce)));
        String stranger = random(16);
        assertNull(dao.getSecretKey(stranger));
        assertFalse(CommonUtils.isDevicePaired(app, nonceId(stranger, nonce)));
    }

    @Test
    public void listsEachPcOnceNewestFirst() {
        PairedDevice old = pc("Old", 100, "SN-OLD");
        store(old);
        // A second row for the same device id under another serial, time 150; the list must still
        // show that PC once, after middle (200) and newest (300).
        store(new PairedDevice(old.deviceId, old.secretKey, "Old", 150, null, "SN-OLD-2"));
        PairedDevice middle = pc("Middle", 200, "SN-MIDDLE");
        store(middle);
        PairedDevice newest = pc("Newest", 300, "SN-NEWEST");
        store(newest);

        assertEquals(Arrays.asList(newest.deviceId, middle.deviceId, old.deviceId),
                ids(CommonUtils.getPairedDevices(app)));
    }

    @Test
    public void watchedListFollowsInsertRenameAndForget() throws Exception {
        // A fresh ViewModelStore with the Android factory builds the CacheViewModel against app.
        // observeForever records every emission in shown, whose last entry is the current list.
        CacheViewModel viewModel = new ViewModelProvider(ViewModelStore::new,
                ViewModelProvider.AndroidViewModelFactory.getInstance(app)).get(CacheViewModel.class);
        List<List<PairedDevice>> shown = new ArrayList<>();
        LiveData<List<PairedDevice>> live = viewModel.dao.observeAll();
        live.observeForever(shown::add);
        DiscoveryManager discovery = DiscoveryManager.getInstance(app);

        PairedDevice laptop = pc("Laptop", 100, "SN-LAPTOP");
        PairedDevice desktop = pc("Desktop", 200, "SN-DESKTOP");
        store(laptop);
        // A second laptop row at time 50 under another serial, so forgetting the laptop has to
        // remove two rows.
        store(new PairedDevice(laptop.deviceId, laptop.secretKey, "Laptop", 50, null, "SN-LAPTOP-OLD"));
        store(desktop);
        await(() -> names(last(shown)), Arrays.asList("Desktop", "Laptop"));
        // DiscoveryManager's known devices must settle on the same ids, in the same order, as the
        // observed list.
        await(() -> ids(new ArrayList<>(discovery.knownDevices)), ids(last(shown)));

        // the PC reports a new name for itself (MotoWebSocketManager hands it to the task)
        DeviceBean bean = new DeviceBean(nonceId(desktop.deviceId, new byte[8]));
        bean.setRealDeviceId(desktop.deviceId);
        MotoConnectivityManager connectivity = MotoConnectivityManager.createInstance(app);
        connectivity.executor.execute(new RenamePairedDeviceTask(connectivity, bean, "Desktop (office)"));
        await(() -> names(last(shown)), Arrays.asList("Desktop (office)", "Laptop"));

        // the user forgets the laptop on the main screen: all its rows go
        viewModel.executor.execute(new EntryDeleteTask(viewModel, laptop));
        await(() -> names(last(shown)), Arrays.asList("Desktop (office)"));
        await(() -> names(new ArrayList<>(discovery.knownDevices)), Arrays.asList("Desktop (office)"));
        // Both laptop rows, found by device id and by the old serial, must be gone, not only the
        // one passed to the task.
        assertNull(dao.findByDeviceId(laptop.deviceId));
        assertNull(dao.findBySn("SN-LAPTOP-OLD"));
    }

    /**
     * Null before the first emission; ids and names turn a null list into an empty one, so await
     * compares instead of throwing.
     */
    private static <T> T last(List<T> values) {
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }

    private static List<String> ids(List<PairedDevice> devices) {
        List<String> ids = new ArrayList<>();
        for (PairedDevice device : devices == null ? new ArrayList<PairedDevice>() : devices) {
            ids.add(device.deviceId);
        }
        return ids;
    }

    private static List<String> names(List<PairedDevice> devices) {
        List<String> names = new ArrayList<>();
        for (PairedDevice device : devices == null ? new ArrayList<PairedDevice>() : devices) {
            names.add(device.deviceName);
        }
        return names;
    }

    /** Runs the main looper until the value shows, while the database's threads do their part. */
    private static <T> void await(Supplier<T> value, T expected) throws InterruptedException {
        // At most 500 rounds of idling the main looper and sleeping 10 ms, about five seconds plus
        // idle time; expected must not be null. On timeout the final assertEquals reports the last
        // value seen.
        for (int i = 0; i < 500 && !expected.equals(value.get()); i++) {
            Host.idle();
            Thread.sleep(10);
        }
        assertEquals(expected, value.get());
    }
}
