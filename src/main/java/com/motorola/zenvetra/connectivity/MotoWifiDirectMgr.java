/*
 * Keeps one Wi-Fi P2P manager that learns this device's P2P name, keeps a generated group name and
 * passphrase, and creates or re-creates a P2P group. The constructor registers it as a broadcast
 * receiver and asks for device info. Names from either the broadcast or the device-info callback
 * go through saveWfdName, which stores the name, tells listeners and persists it.
 * checkIfNeedCreateGroup throttles calls, resets the shared retry count and hands a
 * group-existence check to GroupExistenceChecker. createGroup retries failures through
 * WifiDirectHandler messages and, after the last failure, clears the group and flags that a new
 * name may be made; groupLatch is counted down on the second success or on a clear.
 */
package com.motorola.zenvetra.connectivity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.connectivity.GroupExistenceChecker;
import app.connectivity.GroupRetryListener;
import app.connectivity.PeerDiscoveryStarter;
import app.util.AppLog;
import app.util.CommonUtils;
import app.util.ScanRecoveryHelper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

public class MotoWifiDirectMgr extends BroadcastReceiver implements ScanRecoveryHelper.PermissionGrantedListener {
    private static final String TAG = "MotoWifiDirectMgr";
    private static final String WFD_NAME = "wfd_name";
    /**
     * Returned by getWfdName in place of an empty name once a group name exists.
     */
    private static final String INVALID_WFD_NAME= "invalid-wfd-name";
    /**
     * Set once by getInstance; the context given on that first call is the one kept, and later
     * contexts are ignored.
     */
    public static MotoWifiDirectMgr sInstance;
    public static int groupInfoRetryCount;
    public WifiP2pManager p2pManager;
    public final IntentFilter intentFilter;
    public WifiP2pManager.Channel p2pChannel;
    public Context context;
    public LocationManager locationManager;
    public String wfdName = "";

    public interface WfdNameListener {
        void onWfdNameChanged(String name);
    }
    /**
     * Told of every stored name change and of every group clear; being a HashSet, the same
     * listener object is held only once.
     */
    public HashSet<WfdNameListener> listeners;

    public String groupName;
    /**
     * Made lazily by generatePassphrase and then reused, so every createGroup retry sends the same
     * passphrase.
     */
    public String passphrase;
    /** Generate the group name on the first call of checkIfNeedCreateGroup only. */
    public boolean firstGroupNameCheck = true;
    /**
     * Set only after the final createGroup failure; only then may checkIfNeedCreateGroup generate
     * a new name to replace the one clearGroup emptied.
     */
    public boolean groupNameNeeded = false;
    /**
     * Counted down by clearGroup and by a createGroup success after the first, so a thread waiting
     * on it is released whether the group comes up or is given up.
     */
    public CountDownLatch groupLatch;

    /**
     * Static, so one count is shared by every instance; checkIfNeedCreateGroup resets it to 0 and
     * each createGroup failure below the limit adds 1.
     */
    public static int retryCount = 0;
    /** Group retry duration is 200ms, the group info is requested 400ms after the first success. */
    private static final int DEFAULT_RETRY_COUNT = 4;
    private static final int RETRY_GROUP_DURATION = 200;
    /**
     * Built with no Looper argument, so it runs on the looper of the thread that creates this
     * object.
     */
    public WifiDirectHandler mHandler = new WifiDirectHandler();

    public class WifiDirectHandler extends Handler {
        public final MotoWifiDirectMgr wifiDirectMgr = MotoWifiDirectMgr.this;

        @SuppressLint("MissingPermission")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Message 1, posted after the first createGroup success: asks for group info
                    // and hands this handler to GroupRetryListener.
                    p2pManager.requestGroupInfo(p2pChannel, new GroupRetryListener(this));
                    break;
                case 2:
                    AppLog.debug(TAG, "retry to create group");
                    // Message 2, posted after a createGroup failure; createGroup itself refuses
                    // once retryCount passes the limit.
                    createGroup();
                    break;
            }
        }
    }

    /**
     * Set by the first createGroup success; any later success is then taken as the group being
     * ready and releases groupLatch.
     */
    public boolean groupCreated;
    public long lastCheckTime;
    /**
     * Minimum gap in milliseconds between two group checks that reach the system.
     */
    public long minCheckInterval;

    /**
     * Get the single instance.
     * @return MotoWifiDirectMgr.
     */
    public static final MotoWifiDirectMgr getInstance(Context context) {
        // Double-checked locking: the second null test inside the lock keeps two racing first
        // callers from building two instances.
        if (sInstance == null) {
            synchronized (MotoWifiDirectMgr.class) {
                if (sInstance == null) {
                    sInstance = new MotoWifiDirectMgr(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Called once the permission missing at init time has been granted.
     */
    @Override
    public void onPermissionGranted() {
        // Repeats the device-name request that requestDeviceInfo put off for lack of permission.
        requestDeviceInfo();
    }

    /**
     * Constructor.
     * @param context Context.
     */
    public MotoWifiDirectMgr(Context context) {
        listeners = new HashSet<>();
        groupCreated = false;
        lastCheckTime = 0;
        minCheckInterval = 3000;
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        intentFilter = new IntentFilter();
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        // requestDeviceInfo needs location on below API 33, so mode changes are watched to retry
        // it; from API 33 the this-device-changed broadcast delivers the name instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            intentFilter.addAction(LocationManager.MODE_CHANGED_ACTION);
        } else {
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        }
        // Registered before the P2P check, so the receiver is active even when the early return
        // below leaves p2pManager null.
        this.context.registerReceiver(this, intentFilter);

        p2pManager = (WifiP2pManager) this.context.getSystemService(Context.WIFI_P2P_SERVICE);
        if (p2pManager == null) {
            AppLog.debug(TAG, "null p2p mgr!!");
            AppLog.debug(TAG, "has p2p: " + this.context.getPackageManager().
                    hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT));
            // Returns with p2pChannel null and wfdName empty.
            return;
        }
        p2pChannel = p2pManager.initialize(this.context, Looper.getMainLooper(), null);
        // The last stored name is loaded before the fresh request, so getWfdName has a value while
        // the asynchronous answer is pending.
        wfdName = PreferenceManager.getDefaultSharedPreferences(this.context)
                .getString(WFD_NAME, "");
        requestDeviceInfo();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AppLog.debug(TAG, "action=" + action);

        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // Check to see if Wi-Fi Direct is enabled
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                // Wifi Direct is enabled
                AppLog.debug(TAG, "wifi p2p is enabled");
            } else {
                // Wi-Fi Direct is not enabled
                AppLog.debug(TAG, "wifi p2p is disabled");
            }
        } else if ((WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action))) {
            WifiP2pDevice wifiP2pDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            AppLog.debug(TAG, "p2p device change");
            // A blank name is dropped so a stored name is never replaced by an empty one.
            if (wifiP2pDevice != null && !TextUtils.isEmpty(wifiP2pDevice.deviceName)) {
                saveWfdName(wifiP2pDevice.deviceName);
            }

        } else if ((LocationManager.MODE_CHANGED_ACTION.equals(action))) {
            // Retries only while no name is known; once a name is stored, switching location on
            // does nothing here.
            if (locationManager.isLocationEnabled() && TextUtils.isEmpty(wfdName)) {
                AppLog.debug(TAG, "location is on");
                requestDeviceInfo();
            }
        }
    }

    @SuppressLint("MissingPermission")
    public final void requestDeviceInfo() {
        if (p2pManager == null) {
            return;
        }
        AppLog.debug(TAG, "getDeviceInfo");

        if (!hasLocationPermission()) {
            AppLog.debug(TAG, "getDeviceInfo, no permission");
            // retried from onPermissionGranted once the permission is granted
            ScanRecoveryHelper.getInstance().permissionGrantedListeners.add(this);
            return;
        }

        // Below API 33 the request is skipped while location is off; onReceive repeats it on the
        // next location mode change while no name is known.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (!locationManager.isLocationEnabled()) {
                AppLog.debug(TAG, "location is off");
                return;
            }
        }

        // Answered asynchronously on the main looper the channel was built with; a null device or
        // blank name is dropped.
        p2pManager.requestDeviceInfo(p2pChannel, new WifiP2pManager.DeviceInfoListener() {
            @Override
            public void onDeviceInfoAvailable(WifiP2pDevice device) {
                AppLog.debug(TAG, "onDeviceInfoAvailable");
                if (device != null && !TextUtils.isEmpty(device.deviceName)) {
                    AppLog.debug(TAG, "device name: " + device.deviceName);
                    saveWfdName(device.deviceName);
                }
            }
        });
    }

    @SuppressLint("MissingPermission")
    public String checkIfNeedCreateGroup() {
        if (p2pManager == null) {
            return "";
        }

        // The first call makes a name before the permission and throttle checks, so even a call
        // that returns early after this hands back a non-empty name.
        if (firstGroupNameCheck) {
            ensureGroupName();
            firstGroupNameCheck = false;
        }

        if (p2pManager != null) {
            AppLog.debug(TAG, "checkIfNeedCreateGroup [start], group: " + groupName);

            if (!hasLocationPermission()) {
                AppLog.debug(TAG, "checkIfNeedCreateGroup, no permission");
                return groupName;
            }

            long current = SystemClock.elapsedRealtime();
            // Example: a check passed at 10000 ms and a call at 12000 ms gives 2000 < 3000, so the
            // call returns the current name without querying; lastCheckTime moves only when a
            // check goes through.
            if (current - lastCheckTime < minCheckInterval) {
                AppLog.debug(TAG, "checkIfNeedCreateGroup, do not call this frequently, return.");
                return groupName;
            }
            lastCheckTime = current;

            // The name is empty only after clearGroup; it is regenerated only when the final
            // createGroup failure set groupNameNeeded, otherwise the empty name is returned.
            if (TextUtils.isEmpty(groupName)) {//no group name
                if (!groupNameNeeded) {
                    AppLog.debug(TAG, "checkIfNeedCreateGroup, no group name.");
                    return groupName;
                }

                ensureGroupName();
                groupNameNeeded = false; //after name ensured, reset flag

                AppLog.debug(TAG, "checkIfNeedCreateGroup,  generateGroupName: " + groupName);
            }
            // reset the retry count and check whether the group exists
            retryCount = 0;
            // The existence check is asynchronous, so the name returned below may belong to a
            // group not yet created.
            p2pManager.requestGroupInfo(p2pChannel, new GroupExistenceChecker(this));
        }
        return groupName;
    }

    /**
     * Creates a 10-character random passphrase under the object lock on first use and returns that
     * same value afterwards.
     */
    public String generatePassphrase() {
        if (p2pManager == null) {
            return "";
        }
        synchronized (this) {
            if (TextUtils.isEmpty(passphrase)) {
                passphrase = CommonUtils.randomAlphanumeric(10);
            }
            return passphrase;
        }
    }

    public String getWfdName() {
        if (p2pManager == null) {
            return "";
        }

        AppLog.debug(TAG, "mWfdName=" + wfdName);
        if (p2pManager != null) {
            // Asks for the discovery state and passes this manager to PeerDiscoveryStarter; the
            // answer arrives later and does not change the value returned here.
            p2pManager.requestDiscoveryState(p2pChannel, new PeerDiscoveryStarter(this));
        }
        // Refreshes the name in the background; this call still returns the cached value.
        requestDeviceInfo();

        /* Return a placeholder name if a group name exists but the wfd name is still empty. */
        if (TextUtils.isEmpty(wfdName) && !TextUtils.isEmpty(groupName)) {
            return INVALID_WFD_NAME;
        }
        return wfdName;
    }

    /**
     * Below API 33 checks fine location, from API 33 NEARBY_WIFI_DEVICES; requestDeviceInfo and
     * checkIfNeedCreateGroup both stop early when this is false.
     */
    public final boolean hasLocationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            int hasLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
                AppLog.debug(TAG, "no location permission");
                return false;
            }
        } else {
            int hasNearByPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.NEARBY_WIFI_DEVICES);
            if (hasNearByPermission != PackageManager.PERMISSION_GRANTED) {
                AppLog.debug(TAG, "no nearby permission");
                return false;
            }
        }
        return true;
    }

    /**
     * Synchronized on this object, the same lock that generatePassphrase and ensureGroupName take.
     */
    public final synchronized void saveWfdName(String wfdName) {
        if (p2pManager == null) {
            return;
        }

        // A name equal to the stored one returns at once, so listeners are not re-notified and
        // preferences are not rewritten for duplicates.
        if (this.wfdName.equals(wfdName)) {
            return;
        }

        AppLog.debug(TAG, "saveWfdName=" + wfdName);
        this.wfdName = wfdName;

        for (WfdNameListener listener : listeners) {
            listener.onWfdNameChanged(wfdName);
        }

        // commit writes synchronously on the calling thread, after the listeners have already seen
        // the new name.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(WFD_NAME, wfdName);
        editor.commit();
    }

    /**
     * Clear the group name, release the waiting latch and notify the listeners.
     */
    public static void clearGroup(MotoWifiDirectMgr manager) {
        Objects.requireNonNull(manager);
        AppLog.debug(TAG, "Set null group!");
        // An empty name makes checkIfNeedCreateGroup treat the group as gone.
        manager.groupName = "";
        if (manager.groupLatch != null) {
            // Releases a waiting thread even though no group was made.
            manager.groupLatch.countDown();
        }
        //Force refresh the wfd name after remove group.
        Iterator<WfdNameListener> iterator = manager.listeners.iterator();
        while (iterator.hasNext()) {
            WfdNameListener listener = iterator.next();
            listener.onWfdNameChanged(manager.wfdName);
        }
    }

    @SuppressLint("MissingPermission")
    public final void createGroup() {
        if (p2pManager == null) {
            return;
        }

        // Returns once retryCount is above 3; after a reset, attempts run at counts 0 to 3, so at
        // most four per check.
        if (retryCount > DEFAULT_RETRY_COUNT - 1) {
            AppLog.debug(TAG, "createGroup, reach the max retry count, return!");
            return;
        }

        // Builds the config from the kept group name and the lazily made passphrase.
        WifiP2pConfig config = new WifiP2pConfig.Builder()
                .setNetworkName(groupName)
                .setPassphrase(generatePassphrase())
                .build();

        AppLog.debug(TAG, "createGroup, mGroupName = " + groupName);
        p2pManager.createGroup(p2pChannel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {//group is created or exists
                AppLog.debug(TAG, "createGroup, onSuccess");
                /* The group may not be ready yet, so its info is requested after a delay. */
                if (!groupCreated) { // first success callback
                    // groupCreated is set right after posting, so each later onSuccess counts down
                    // groupLatch instead of posting message 1 again.
                    mHandler.sendEmptyMessageDelayed(1, 2 * RETRY_GROUP_DURATION);
                    groupCreated = true;
                } else { // real success after group created
                    if (groupLatch != null) {
                        groupLatch.countDown();
                    }
                }
            }

            @Override
            public void onFailure(int reason) {
                AppLog.debug(TAG, "createGroup, onFailure: " + reason);
                // Trace: failures at retryCount 0, 1 and 2 each post message 2 after 200 ms and
                // add 1; the failure at 3 (limit 4 minus 1) clears the group and sets
                // groupNameNeeded so the next check can make a new name.
                if (retryCount >= DEFAULT_RETRY_COUNT - 1) {
                    AppLog.debug(TAG, "createGroup, final onFailure: " + reason);
                    clearGroup(MotoWifiDirectMgr.this);
                    groupNameNeeded = true;
                } else {
                    mHandler.sendEmptyMessageDelayed(2, RETRY_GROUP_DURATION);
                    retryCount++;
                }
            }
        });
    }

    // Generates a random group name once and keeps it.
    public final String ensureGroupName() {
        if (p2pManager == null) {
            return "";
        }
        synchronized (this) {
            if (TextUtils.isEmpty(groupName)) {
                // The name is "DIRECT-", eight random alphanumerics and "-RFA", 19 characters in
                // all; made under the object lock so concurrent first callers share one name.
                groupName = "DIRECT-" + CommonUtils.randomAlphanumeric(8) + "-" + "RFA";
            }
            return groupName;
        }
    }
}
