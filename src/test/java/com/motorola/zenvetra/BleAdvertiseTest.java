/*
 * Drives the app's BLE advertising end to end under Robolectric: each test starts advertising the
 * way the app does, then reads what is on the air from the Air shadow's static fields. Air
 * replaces the platform advertiser and records the advertise and scan-response data at each start.
 * It follows later data updates through a proxy for the GATT interface and posts start and stop
 * callbacks to the main looper, so tests idle it through Host before asserting. setUp clears the
 * app's singletons and Air's counters before Host builds a fresh Application, and frame, id and
 * name read the advertised service data.
 */
package com.motorola.zenvetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.IBluetoothGatt;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.PeriodicAdvertisingParameters;
import android.content.AttributionSource;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Display;

import app.ble.broadcast.BleBroadcastHelper;
import app.ble.broadcast.BleManagerHolder;
import app.ble.broadcast.DeviceNameUtils;
import app.ble.common.BleConstants;
import app.db.PairedDevice;
import app.device.BleServiceManager;
import app.util.CommonUtils;

import ble.gatt.BleGattManager;

import com.motorola.bleservice.MotoBleService;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Advertising this phone to PCs (MotoBleService started as the app starts it) and the id rotation. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BleAdvertiseTest.Air.class)
public class BleAdvertiseTest {
    private Application app;
    private KeyguardManager keyguard;
    private PowerManager power;

    /**
     * The Bluetooth stack's side of an advertising set, which Robolectric's shadow only records:
     * the set starts and stops with its callbacks, and its data changes go on the air.
     */
    @Implements(BluetoothLeAdvertiser.class)
    public static class Air extends ShadowBluetoothLeAdvertiser {
        static AdvertiseData adv;
        static AdvertiseData scanResponse;
        static int starts;
        static int refusals;
        private AdvertisingSet set;

        @Implementation
        protected void startAdvertisingSet(AdvertisingSetParameters parameters, AdvertiseData data,
                AdvertiseData response, PeriodicAdvertisingParameters periodic, AdvertiseData periodicData,
                AdvertisingSetCallback callback) {
            // A refusal throws before anything is recorded, so adv stays null and starts is not
            // counted; startsAgainAfterTheStackRefusedAStart relies on both.
            if (refusals > 0) {
                refusals--;
                throw new IllegalStateException("advertiser busy");
            }
            adv = data;
            scanResponse = response;
            starts++;
            // AdvertisingSet forwards its data updates to this proxy, which takes the data from
            // the second argument. A running set's new data therefore replaces what is on the air
            // without a new start, and every other call does nothing.
            IBluetoothGatt gatt = (IBluetoothGatt) Proxy.newProxyInstance(IBluetoothGatt.class.getClassLoader(),
                    new Class<?>[] {IBluetoothGatt.class}, (proxy, method, args) -> {
                        if (method.getName().equals("setAdvertisingData")) {
                            adv = (AdvertiseData) args[1];
                        } else if (method.getName().equals("setScanResponseData")) {
                            scanResponse = (AdvertiseData) args[1];
                        }
                        return null;
                    });
            // starts is passed as the set's id, so each started set gets a new one.
            set = ReflectionHelpers.callConstructor(AdvertisingSet.class, ClassParameter.from(IBluetoothGatt.class, gatt),
                    ClassParameter.from(int.class, starts), ClassParameter.from(BluetoothAdapter.class, null),
                    ClassParameter.from(AttributionSource.class, null));
            AdvertisingSet started = set;
            // The started callback is posted to the main looper, so the app learns of the start
            // only when the test idles the looper. Status 0 is success.
            new Handler(Looper.getMainLooper()).post(() -> callback.onAdvertisingSetStarted(started, -7, 0));
        }

        @Implementation
        protected void stopAdvertisingSet(AdvertisingSetCallback callback) {
            // Stopping clears the recorded data at once, so a null adv means nothing is being
            // advertised.
            adv = null;
            scanResponse = null;
            AdvertisingSet stopped = set;
            new Handler(Looper.getMainLooper()).post(() -> callback.onAdvertisingSetStopped(stopped));
        }
    }

    @Before
    public void setUp() {
        // The app's BLE singletons outlive a test's Application: they are built again for this one.
        BleManagerHolder.sInstance = null;
        BleGattManager.instance = null;
        BleServiceManager.instance = null;
        // Air's fields are static and outlive each test, so its data and counters are cleared as
        // well.
        Air.adv = null;
        Air.scanResponse = null;
        Air.starts = 0;
        Air.refusals = 0;
        app = Host.setUp();
        keyguard = app.getSystemService(KeyguardManager.class);
        power = app.getSystemService(PowerManager.class);
    }

    private void startAsTheAppDoes() {
        CommonUtils.startBleAdvertiseIfVisible(app);
        Host.runStartedServices();
    }

    private static MotoBleService.ServiceBinder service() {
        return (MotoBleService.ServiceBinder) ((MotoBleService) Host.service(MotoBleService.class)).binder;
    }

    private static byte[] frame() {
        return Air.adv.getServiceData().get(BleConstants.READY_FOR_DATA_UUID);
    }

    private static byte[] id() {
        // Bytes 4 to 19 of the service data: the 16-byte nonce id that follows the four header
        // bytes.
        return Arrays.copyOfRange(frame(), 4, 20);
    }

    private static String name() {
        byte[] padded = Air.scanResponse.getServiceData().get(BleConstants.DEVICE_NAME_DATA_UUID);
        // The name is padded with NUL bytes in the scan response, and those are stripped before
        // comparing.
        return new String(padded, StandardCharsets.UTF_8).replace("\0", "");
    }

    private void screen(String action, boolean interactive, boolean locked) {
        // The shadows' screen and keyguard state is set before the broadcast, so it already
        // matches the action when the app's receivers run.
        shadowOf(power).setIsInteractive(interactive);
        shadowOf(keyguard).setKeyguardLocked(locked);
        app.sendBroadcast(new Intent(action));
        Host.idle();
    }

    @Test
    public void advertisesIdNameAndCapabilitiesAndFollowsChanges() {
        ContentResolver resolver = app.getContentResolver();
        Settings.Global.putString(resolver, "device_name", "Desk Phone");
        startAsTheAppDoes();

        assertEquals(Collections.singletonList(BleConstants.SERVICE_UUID_PRIMARY), Air.adv.getServiceUuids());
        // Version 1 on a phone screen, an Android phone, the default capabilities, then the nonce id.
        assertArrayEquals(new byte[] {0x10, 0x21, (byte) 0xA2, 0}, Arrays.copyOf(frame(), 4));
        assertArrayEquals(BleBroadcastHelper.getCurrentNonceDeviceIdBytes(app), id());
        assertEquals("Desk Phone", name());

        // The test sends the change notification for the setting's URI itself, and that
        // notification is what makes the app pick up the new name.
        Settings.Global.putString(resolver, "device_name", "Living Room");
        resolver.notifyChange(Settings.Global.getUriFor("device_name"), null);
        Host.idle();
        assertEquals("Living Room", name());

        // Another app on the phone sets its capability bits through the service.
        service().setCapability("com.example.desk", 0x0130);
        Host.idle();
        // 0x0130 lands in bytes 2 and 3 low byte first, 0x30 then 0x01. starts staying at 1 shows
        // that the name and capability changes updated the running set instead of starting a new
        // one.
        assertArrayEquals(new byte[] {0x30, 0x01}, Arrays.copyOfRange(frame(), 2, 4));
        assertEquals(1, Air.starts);
    }

    /** A start that the stack throws on leaves nothing on the air, so the next request starts again. */
    @Test
    public void startsAgainAfterTheStackRefusedAStart() {
        Air.refusals = 1;
        startAsTheAppDoes();
        assertNull(Air.adv);

        service().startAdvertise();
        Host.idle();
        assertNotNull(Air.adv);
        // starts counts only accepted starts, so 1 means the retry was the first one that
        // succeeded.
        assertEquals(1, Air.starts);
    }

    @Test
    public void unlockOnlyStrategyFollowsScreenKeyguardAndDisplay() {
        // The policy is stored before the start, so advertising begins under policy 3 and, with
        // the keyguard locked, stays off.
        CommonUtils.setDeviceVisiblePolicy(app, 3);
        shadowOf(keyguard).setKeyguardLocked(true);
        startAsTheAppDoes();
        assertNull(Air.adv);

        // Screen on while still locked doesn't start advertising. Only USER_PRESENT with the
        // keyguard unlocked does, and screen off stops it again.
        screen(Intent.ACTION_SCREEN_ON, true, true);
        assertNull(Air.adv);
        screen(Intent.ACTION_USER_PRESENT, true, false);
        assertNotNull(Air.adv);
        screen(Intent.ACTION_SCREEN_OFF, false, true);
        assertNull(Air.adv);
        screen(Intent.ACTION_USER_PRESENT, true, false);
        assertNotNull(Air.adv);

        // With a second display attached, the phone's own display going off stops it too.
        ShadowDisplayManager.addDisplay("");
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_OFF);
        Host.idle();
        assertNull(Air.adv);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_ON);
        Host.idle();
        assertNotNull(Air.adv);
    }

    @Test
    public void restartsAdvertisingWhenBluetoothComesBack() {
        startAsTheAppDoes();
        byte[] frame = frame();

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        Host.idle();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Host.idle();

        // Two starts with an unchanged frame show that the restart after Bluetooth comes back
        // reuses the same nonce id rather than rotating it.
        assertEquals(2, Air.starts);
        assertArrayEquals(frame, frame());
    }

    /** What the settings screen does when the user picks a strategy (4: visibility off). */
    private void choose(int strategy) {
        // Strategy 4 is not stored as the policy, so after choose(4) the stored policy stays
        // whatever it was before.
        if (strategy != 4) {
            CommonUtils.setDeviceVisiblePolicy(app, strategy);
        }
        DeviceNameUtils.startReadyForAdvertise(app, strategy);
        Host.runStartedServices();
    }

    /** Always ignores the screen; unlock-only follows it; off stops until the user turns it on again. */
    @Test
    public void strategyChanges() {
        startAsTheAppDoes();
        // Under the default policy, turning the screen off and locking the phone leave advertising
        // on.
        screen(Intent.ACTION_SCREEN_OFF, false, true);
        assertNotNull(Air.adv);
        screen(Intent.ACTION_USER_PRESENT, true, false);

        choose(3);
        assertNotNull(Air.adv);
        screen(Intent.ACTION_SCREEN_OFF, false, true);
        assertNull(Air.adv);

        choose(4);
        screen(Intent.ACTION_USER_PRESENT, true, false);
        assertNull(Air.adv);

        screen(Intent.ACTION_SCREEN_OFF, false, true);
        // Choosing 2 while the screen is off and locked starts advertising again without waiting
        // for an unlock.
        choose(2);
        assertNotNull(Air.adv);
    }

    @Test
    public void rotatesAdvertisedIdEvery30MinutesWhileVisible() {
        BleServiceManager.getInstance(app); // bound as at the app's start, the permissions now granted
        startAsTheAppDoes();
        byte[] before = id();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The trigger time is about 30 minutes ahead: 30 * 60 * 1000 = 1,800,000 ms, with 60,000
        // ms of slack for the time the start took.
        assertEquals(30 * 60 * 1000, alarm.getTriggerAtMs() - System.currentTimeMillis(), 60_000);

        alarms.fireAlarm(alarm);
        Host.idle();
        byte[] after = id();
        assertFalse(Arrays.equals(before, after));
        assertArrayEquals(BleBroadcastHelper.getCurrentNonceDeviceIdBytes(app), after);
        // A PC paired with this phone still recognises it under the new id.
        String phoneId = BleBroadcastHelper.getDeviceId(app);
        PairedDevice phoneAtPc = new PairedDevice(phoneId, "", "phone", 0, null, "sn");
        // findClientDeviceId maps the new nonce bytes back to the phone's stable id through the
        // paired list.
        assertEquals(phoneId, BleBroadcastHelper.findClientDeviceId(after, Collections.singletonList(phoneAtPc)));
        assertNotNull(alarms.peekNextScheduledAlarm());

        // With the visible switch off, the next alarm neither reschedules itself nor rotates the
        // id.
        app.getSharedPreferences("readyfor_assist", 0).edit().putBoolean("device_visible_switch", false).commit();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Host.idle();
        assertNull(alarms.peekNextScheduledAlarm());
        assertArrayEquals(after, id());
    }
}
