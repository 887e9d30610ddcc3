/*
 * Runs a bound Android service that exposes BLE advertising, device scanning and GATT request
 * routing to client apps through a binder, and follows the Bluetooth adapter's on/off state.
 * onCreate reuses or builds the process-wide BleManagerHolder and registers its capability and
 * location receivers. It also gives the BleGattManager singleton a fresh adapter, callback
 * registry, GATT server and connection registry, then registers an adapter-state receiver;
 * onDestroy undoes these steps. onStartCommand saves and applies an advertise strategy and may
 * start the GATT server. ServiceBinder calls and BluetoothMonitorReceiver use bleCore and
 * gattManager, so they rely on onCreate having run first.
 */
package com.motorola.bleservice;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.remote.decoder.DeviceUtils;
import app.ble.common.BleUtils;
import app.ble.common.LogHelper;
import app.ble.broadcast.BleManagerHolder;
import app.ble.broadcast.DeviceNameUtils;
import app.ble.advertise.AdvertiseController;
import app.ble.advertise.CapabilityManager;
import app.ble.advertise.ChangeCapabilityTask;
import app.ble.advertise.DeviceIdChangeTask;
import app.ble.advertise.SetCapabilityTask;
import ble.gatt.BleGattManager;
import ble.gatt.CallbackRegistry;
import ble.gatt.ClientRecord;
import ble.gatt.ConnectionRegistry;
import ble.gatt.GattClient;
import ble.gatt.BleGattRequest;
import ble.gatt.GattServer;
import ble.gatt.GattServerSetupTask;
import ble.gatt.ServerRecord;
import app.util.CommonUtils;

import com.motorola.bleservice.device.discovery.BleDeviceDiscovery;
import com.motorola.zenvetra.R;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;

/**
 * Its fields are all filled in onCreate and stay null until then, so every binder method and the
 * receiver depend on onCreate having completed.
 */
public class MotoBleService extends Service {
    /**
     * Obtained once in onCreate and handed both to the holder singleton and to the GATT server and
     * connection registry.
     */
    public BluetoothManager bluetoothManager;
    /**
     * Points at the shared BleManagerHolder.sInstance, so a recreated service gets the same
     * advertise controller and device discovery objects, with whatever state they kept, rather
     * than new ones.
     */
    public BleManagerHolder bleCore;
    /**
     * The BleGattManager singleton; each onCreate overwrites its adapter, notifications, server
     * and registry with new objects.
     */
    public BleGattManager gattManager;
    public BluetoothMonitorReceiver bluetoothMonitorReceiver;
    /**
     * One stub per service instance, returned unchanged from every onBind.
     */
    public final IMotoBleService.Stub binder = new ServiceBinder();

    /**
     * Resolves the permission to check from the running SDK level, then enforces it for the binder
     * caller or this process. For example, on API 30 a BLUETOOTH_SCAN check becomes
     * ACCESS_FINE_LOCATION and BLUETOOTH_CONNECT becomes BLUETOOTH, while on API 31 and later
     * every name passes through unchanged.
     */
    public static void enforcePermission(MotoBleService service, String permission, String message) {
        Objects.requireNonNull(service);
        // The Android 12 Bluetooth runtime permissions don't exist on older releases; map them to the legacy ones.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            // Only the three new names are remapped; any other permission string reaches the check
            // as given, even on old releases.
            if (!permission.equals("android.permission.BLUETOOTH_CONNECT") && !permission.equals("android.permission.BLUETOOTH_ADVERTISE")) {
                if (permission.equals("android.permission.BLUETOOTH_SCAN")) {
                    permission = "android.permission.ACCESS_FINE_LOCATION";
                }
            } else {
                permission = "android.permission.BLUETOOTH";
            }
        }
        // enforceCallingOrSelfPermission throws SecurityException when the permission is missing,
        // which aborts the calling binder method before it does any work.
        service.enforceCallingOrSelfPermission(permission, message);
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogHelper.logInfo("MotoBleService", "onBind");
        return this.binder;
    }

    @Override
    public void onCreate() {
        LogHelper.logInfo("MotoBleService", "onCreate");
        // Only a non-system install promotes itself to a foreground service with a notification; a
        // system package skips the notification entirely.
        if (!CommonUtils.isSystemPackage(getApplicationContext(), getPackageName())) {
            // The builder below names channel ZenveTra_ID, so the channel helper runs before the
            // notification is built.
            DeviceUtils.ensureNotificationChannel(getApplicationContext());
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ZenveTra_ID");
            builder.setContentTitle(getResources().getString(R.string.on_running_msg));
            builder.setContentText(getResources().getString(R.string.running_des));
            builder.setSmallIcon(R.drawable.ic_assist_device);
            Notification notification = builder.build();
            // A startForeground failure is logged and swallowed, so onCreate goes on to set up
            // Bluetooth even without foreground status.
            try {
                startForeground(1, notification);
            } catch (Exception e) {
                LogHelper.logWarn("MotoBleService", "startForeground exception: " + e);
            }
        }
        // "bluetooth" is the value of Context.BLUETOOTH_SERVICE.
        this.bluetoothManager = (BluetoothManager) getSystemService("bluetooth");
        Context applicationContext = getApplicationContext();
        BluetoothManager manager = this.bluetoothManager;
        // Double-checked locking creates the holder at most once per process. A later onCreate
        // reuses it, still holding the application context and manager from the first creation.
        if (BleManagerHolder.sInstance == null) {
            synchronized (BleManagerHolder.class) {
                if (BleManagerHolder.sInstance == null) {
                    BleManagerHolder.sInstance = new BleManagerHolder(applicationContext, manager);
                }
            }
        }
        BleManagerHolder bleManagerHolder = BleManagerHolder.sInstance;
        this.bleCore = bleManagerHolder;
        // The helper may be null, in which case no capability receivers are registered at all.
        CapabilityManager capabilityManager = bleManagerHolder.advertiseController.helper;
        if (capabilityManager != null) {
            // The registered flag survives service restarts because the holder does, so it
            // prevents the observers and receivers from being registered a second time.
            if (capabilityManager.registered.get()) {
                LogHelper.logInfo("ReadyForAdvertiseHelper", "already register");
            } else {
                // The flag is set before the registrations run, so a second pass sees it even if
                // one of the registrations below throws.
                capabilityManager.registered.set(true);
                capabilityManager.nameObserver.register(capabilityManager.context);
                capabilityManager.screenReceiver.register(capabilityManager.context);
                CapabilityManager.PackageChangeReceiver packageReceiver = capabilityManager.packageReceiver;
                Context managerContext = capabilityManager.context;
                Objects.requireNonNull(packageReceiver);
                // Package broadcasts carry a package: data URI, so the filter needs the "package"
                // data scheme or none of these three actions would match.
                IntentFilter packageFilter = new IntentFilter();
                packageFilter.addAction("android.intent.action.PACKAGE_ADDED");
                packageFilter.addAction("android.intent.action.PACKAGE_CHANGED");
                packageFilter.addAction("android.intent.action.PACKAGE_REMOVED");
                packageFilter.addDataScheme("package");
                managerContext.registerReceiver(packageReceiver, packageFilter);
            }
        }
        // The location-mode receiver uses the same flag guard; onDestroy clears the flag so the
        // next onCreate registers it again.
        BleDeviceDiscovery bleDeviceDiscovery = bleManagerHolder.deviceDiscovery;
        BleDeviceDiscovery.LocationReceiver locationReceiver = bleDeviceDiscovery.locationReceiver;
        if (locationReceiver != null) {
            Context discoveryContext = bleDeviceDiscovery.context;
            if (discoveryContext != null) {
                if (locationReceiver.registered.get()) {
                    LogHelper.logInfo("BleDeviceDiscovery", "already register ");
                } else {
                    locationReceiver.registered.set(true);
                    discoveryContext.registerReceiver(locationReceiver, new IntentFilter("android.location.MODE_CHANGED"));
                }
            }
        }
        // Fresh server, registry and callback registry objects replace any left from an earlier
        // service instance, whose ones onDestroy has already closed.
        BleGattManager bleGattManager = BleGattManager.getInstance();
        this.gattManager = bleGattManager;
        Context gattContext = getApplicationContext();
        BluetoothManager gattBluetoothManager = this.bluetoothManager;
        Objects.requireNonNull(bleGattManager);
        bleGattManager.adapter = gattBluetoothManager.getAdapter();
        // A single CallbackRegistry is shared by the server and the connection registry, so
        // callbacks registered through registerGattNotification are reachable from both the server
        // and the client path.
        CallbackRegistry callbackRegistry = bleGattManager.notifications = new CallbackRegistry(gattContext);
        bleGattManager.server = new GattServer(gattContext, gattBluetoothManager, callbackRegistry);
        bleGattManager.registry = new ConnectionRegistry(gattContext, gattBluetoothManager, bleGattManager.notifications);
        // Registered on the application context; onDestroy unregisters it from that same context.
        BluetoothMonitorReceiver receiver = new BluetoothMonitorReceiver();
        this.bluetoothMonitorReceiver = receiver;
        Context receiverContext = getApplicationContext();
        Objects.requireNonNull(receiver);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        // Only STATE_CHANGED is delivered to the receiver, and it reacts to just two of the
        // adapter states.
        receiverContext.registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        // onDestroy tears down in roughly the reverse order of onCreate: the adapter receiver
        // first, then advertising, then scanning, then GATT.
        super.onDestroy();
        LogHelper.logInfo("MotoBleService", "onDestroy");
        BluetoothMonitorReceiver receiver = this.bluetoothMonitorReceiver;
        Context applicationContext = getApplicationContext();
        Objects.requireNonNull(receiver);
        applicationContext.unregisterReceiver(receiver);
        BleManagerHolder bleManagerHolder = this.bleCore;
        // release() runs on the shared controller, which outlives this service instance because
        // the holder is a process singleton.
        bleManagerHolder.advertiseController.release();
        BleDeviceDiscovery bleDeviceDiscovery = bleManagerHolder.deviceDiscovery;
        BleDeviceDiscovery.LocationReceiver locationReceiver = bleDeviceDiscovery.locationReceiver;
        Context discoveryContext = bleDeviceDiscovery.context;
        // Mirrors the guard in onCreate; resetting the flag to false lets a later onCreate
        // register the receiver again.
        if (!locationReceiver.registered.get()) {
            LogHelper.logInfo("BleDeviceDiscovery", "alread unregister");
        } else {
            locationReceiver.registered.set(false);
            discoveryContext.unregisterReceiver(locationReceiver);
        }
        // Marks every scan client's binder as dead and lets removeDeadRecords drop them all under
        // the clientRecords lock, so no scan client survives the service.
        synchronized (bleDeviceDiscovery.clientRecords) {
            for (BleDeviceDiscovery.ClientRecord clientRecord : bleDeviceDiscovery.clientRecords) {
                bleDeviceDiscovery.deadBinders.add(clientRecord.binder);
            }
            bleDeviceDiscovery.removeDeadRecords();
        }
        BleGattManager bleGattManager = this.gattManager;
        Objects.requireNonNull(bleGattManager);
        LogHelper.logInfo("MotoBleGattManager", "Release all gatt resources.");
        // Same teardown as the Bluetooth-off path: close the server, then clean up every client in
        // both maps and clear them while holding the registry lock.
        bleGattManager.server.closeServer();
        ConnectionRegistry connectionRegistry = bleGattManager.registry;
        synchronized (connectionRegistry) {
            for (Map.Entry<String, GattClient> entry : connectionRegistry.lruRecords.entrySet()) {
                entry.getValue().cleanUp();
            }
            connectionRegistry.lruRecords.clear();
            for (Map.Entry<String, GattClient> entry : connectionRegistry.recordsByAddress.entrySet()) {
                entry.getValue().cleanUp();
            }
            connectionRegistry.recordsByAddress.clear();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogHelper.logInfo("MotoBleService", "onStartCommand");
        // Checked before any strategy is read or stored; without BLE permissions the service stops
        // and START_NOT_STICKY keeps the system from restarting it.
        if (!BleUtils.hasBlePermissions(getApplicationContext())) {
            LogHelper.logDebug("MotoBleService", "onStartCommand permissions are denied, stop service");
            stopSelf();
            return START_NOT_STICKY;
        }
        int strategy;
        byte[] deviceId;
        // A null intent is what the system delivers when it restarts a START_STICKY service, so
        // the last saved strategy is used then. For example, after such a restart with nothing
        // saved, strategy is 2.
        if (intent != null && intent.getExtras() != null) {
            strategy = intent.getIntExtra("readyfor_advertise_strategy", 2);
            // With extras present but no device id extra, deviceId is null and passed on as null.
            deviceId = intent.getByteArrayExtra("readyfor_device_id");
        } else {
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("moto_ble_preference", Context.MODE_PRIVATE);
            strategy = sharedPreferences.getInt("r4_advertise_strategy", 2);
            // The device id comes from the string's getBytes() with the platform default charset,
            // unlike the raw bytes given in the intent.
            deviceId = DeviceNameUtils.getOrCreateDeviceId64(this).getBytes();
            LogHelper.logWarn("MotoBleService", "intent is null restart service flags:" + flags + " startId:" + startId + " strategy:" + strategy);
        }
        // commit() writes synchronously, so a restart right after this call reads the strategy
        // just chosen.
        SharedPreferences.Editor edit = getApplicationContext().getSharedPreferences("moto_ble_preference", Context.MODE_PRIVATE).edit();
        edit.putInt("r4_advertise_strategy", strategy);
        edit.commit();
        // The strategy is applied before the branches below, so even strategy 4 reaches the
        // controller before the service stops.
        this.bleCore.advertiseController.changeStrategy(strategy, deviceId);
        // Return table: 0 starts the server and returns START_NOT_STICKY; 2 and 3 start the server
        // and return START_STICKY; 4 stops the service without starting the server; any other
        // value only logs and returns START_STICKY.
        if (strategy == 0) {
            this.gattManager.startServerTask();
            return START_NOT_STICKY;
        }
        if (strategy != 3 && strategy != 2) {
            if (strategy == 4) {
                stopSelf();
                return START_NOT_STICKY;
            }
            LogHelper.logDebug("MotoBleService", "onStartCommand received an unkown R4 strategy: ");
            return START_STICKY;
        }
        this.gattManager.startServerTask();
        return START_STICKY;
    }

    /**
     * Remote calls arrive on binder threads, which is why the shared maps below are read and
     * changed under the registry, server client or scan-record locks.
     */
    public class ServiceBinder extends IMotoBleService.Stub {
        public ServiceBinder() {
        }

        @Override
        public void sendGattRequest(int type, String address, boolean pair, byte[] data, IGattRequestCallback callback) {
            MotoBleService.enforcePermission(MotoBleService.this, "android.permission.BLUETOOTH_CONNECT", "need BLUETOOTH_CONNECT permission");
            LogHelper.logInfo("MotoBleService", "sendGattRequest for device type = " + type);
            LogHelper.logWarn("MotoBleService", "Ble pair feature is disabled or unsupported, force set pair to FALSE.");
            BleGattManager bleGattManager = MotoBleService.this.gattManager;
            Objects.requireNonNull(bleGattManager);
            LogHelper.logInfo("MotoBleGattManager", "Send gatt request type = " + type + "; address = " + address + "; pair = false; data = " + BleUtils.toHex(data, " "));
            // A null callback throws IllegalArgumentException back to the caller, because no
            // result can be reported through it.
            if (callback == null) {
                LogHelper.logDebug("MotoBleGattManager", "GattRequestCallback is NULL.");
                throw new IllegalArgumentException("GattRequestCallback can not be NULL!");
            }
            BluetoothAdapter bluetoothAdapter = bleGattManager.adapter;
            // The adapter is null when getAdapter returned null in onCreate; both cases report 35.
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                LogHelper.logDebug("MotoBleGattManager", "Bluetooth is turned off.");
                bleGattManager.notifyGattResult(callback, 35);
            } else if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                LogHelper.logDebug("MotoBleGattManager", "The device mac address is invalid.");
                bleGattManager.notifyGattResult(callback, 37);
            } else if (data != null && data.length <= 513) {
                // The client route is tried first, so if an address is known both as a client
                // connection and as a server-side client, the request takes the client route.
                if (bleGattManager.registry.containsAddress(address)) {
                    LogHelper.logInfo("MotoBleGattManager", "Send request client >>> server");
                    GattClient record = bleGattManager.registry.getRecord(address);
                    // getRecord is a separate lookup after containsAddress, so a null result there
                    // still ends with 37 rather than an exception.
                    if (record != null) {
                        record.sendGattRequest(type, address, data, callback);
                    } else {
                        bleGattManager.notifyGattResult(callback, 37);
                    }
                } else if (bleGattManager.server.hasClient(address)) {
                    LogHelper.logInfo("MotoBleGattManager", "Send request server >>> client");
                    GattServer gattServer = bleGattManager.server;
                    Objects.requireNonNull(gattServer);
                    LogHelper.logInfo("MotoBleGattServer", "sendGattRequest type = " + type + "; address = " + address + "; data = " + BleUtils.toHex(data, " "));
                    ClientRecord findClient = gattServer.findClient(address);
                    if (findClient == null) {
                        try {
                            LogHelper.logDebug("MotoBleGattServer", "Client device doesn't exist.");
                            callback.onGattRequestResult(37);
                        } catch (RemoteException e) {
                            LogHelper.logDebug("MotoBleGattServer", e.toString());
                        }
                    } else {
                        findClient.enqueueRequest("MotoBleGattServer", new BleGattRequest(data, callback), true);
                    }
                } else {
                    BluetoothDevice remoteDevice = bleGattManager.adapter.getRemoteDevice(address);
                    ConnectionRegistry connectionRegistry = bleGattManager.registry;
                    GattClient newClient = null;
                    // Checking and inserting under the registry lock means two concurrent requests
                    // for the same address create only one GattClient; the other call finds the
                    // entry and takes the queueing branch below.
                    synchronized (connectionRegistry) {
                        if (remoteDevice == null) {
                            LogHelper.logDebug("MultipleGattClientsController", "BluetoothDevice is NULL.");
                        } else if (!connectionRegistry.recordsByAddress.containsKey(remoteDevice.getAddress())) {
                            newClient = new GattClient(connectionRegistry.context, connectionRegistry.bluetoothManager, connectionRegistry.listener, remoteDevice);
                            connectionRegistry.recordsByAddress.put(newClient.getAddress(), newClient);
                        }
                    }
                    if (newClient != null) {
                        LogHelper.logInfo("MotoBleGattManager", "Device is not connected, try to connect to: " + address);
                        // The server record is attached and the first request queued before
                        // connect is called, all under the client's lock.
                        synchronized (newClient) {
                            LogHelper.logInfo("MotoBleGattClient", "addServerRecord: " + address);
                            ServerRecord serverRecord = new ServerRecord();
                            serverRecord.type = type;
                            serverRecord.address = address;
                            serverRecord.needPair = false;
                            newClient.serverRecord = serverRecord;
                            serverRecord.enqueueRequest("MotoBleGattClient", new BleGattRequest(data, callback), false);
                            newClient.connect(newClient.serverRecord, 0);
                        }
                    } else {
                        // Reached when remoteDevice was null or recordsByAddress already held a
                        // client for this address.
                        GattClient connectingClient = null;
                        ConnectionRegistry registry = bleGattManager.registry;
                        synchronized (registry) {
                            if (address != null) {
                                connectingClient = registry.recordsByAddress.get(address);
                            }
                        }
                        // A request is queued only when a client already exists for the address; a
                        // null remote device ends with 37.
                        if (remoteDevice != null && connectingClient != null) {
                            LogHelper.logInfo("MotoBleGattManager", "Device is connecting, add gatt request in queue.");
                            connectingClient.sendGattRequest(type, address, data, callback);
                        } else {
                            LogHelper.logDebug("MotoBleGattManager", "Failed to add gatt request to connecting device.");
                            bleGattManager.notifyGattResult(callback, 37);
                        }
                    }
                }
            } else {
                LogHelper.logDebug("MotoBleGattManager", "The data size exceed maximum gatt mtu size:516");
                bleGattManager.notifyGattResult(callback, 37);
            }
        }

        @Override
        public void registerGattNotification(int type, IGattNotificationCallback callback) {
            MotoBleService.enforcePermission(MotoBleService.this, "android.permission.BLUETOOTH_CONNECT", "need BLUETOOTH_CONNECT permission");
            LogHelper.logInfo("MotoBleService", "pid " + Binder.getCallingPid() + " registerGattNotification: type = " + type);
            CallbackRegistry callbackRegistry = MotoBleService.this.gattManager.notifications;
            Objects.requireNonNull(callbackRegistry);
            LogHelper.logInfo("MotoBleGattNotification", "registerGattNotification type = " + type);
            callbackRegistry.callbacks.put(Integer.valueOf(type), callback);
        }

        @Override
        public void unregisterGattNotification(int type, IGattNotificationCallback callback) {
            LogHelper.logInfo("MotoBleService", "pid " + Binder.getCallingPid() + " unregisterGattNotification: type = " + type);
            CallbackRegistry callbackRegistry = MotoBleService.this.gattManager.notifications;
            Objects.requireNonNull(callbackRegistry);
            LogHelper.logInfo("MotoBleGattNotification", "unregisterGattNotification type = " + type);
            // Removal needs both the type and the identical callback object, so an unregister
            // carrying an older callback leaves a newer registration for that type in place.
            if (callbackRegistry.callbacks.containsKey(Integer.valueOf(type)) && callbackRegistry.callbacks.get(Integer.valueOf(type)) == callback) {
                LogHelper.logInfo("MotoBleGattNotification", "remove callback.");
                callbackRegistry.callbacks.remove(Integer.valueOf(type));
            }
        }

        @Override
        public boolean disconnectGattService(String address) {
            MotoBleService.enforcePermission(MotoBleService.this, "android.permission.BLUETOOTH_CONNECT", "need BLUETOOTH_CONNECT permission");
            LogHelper.logInfo("MotoBleService", "disconnectGattService: " + address);
            BleGattManager bleGattManager = MotoBleService.this.gattManager;
            if (bleGattManager.server.hasClient(address)) {
                if (bleGattManager.registry.containsAddress(address) || bleGattManager.registry.hasRecord(address)) {
                    GattServer gattServer = bleGattManager.server;
                    synchronized (gattServer.clients) {
                        gattServer.clients.remove(address);
                    }
                } else {
                    LogHelper.logInfo("MotoBleGattManager", "Ignore disconnect gatt client " + address);
                    return false;
                }
            }
            // The registry lock is taken before the record's lock, the same order used when a new
            // client is created in sendGattRequest.
            if (bleGattManager.registry.containsAddress(address)) {
                ConnectionRegistry connectionRegistry = bleGattManager.registry;
                synchronized (connectionRegistry) {
                    GattClient record = connectionRegistry.getRecord(address);
                    if (record == null) {
                        LogHelper.logWarn("MultipleGattClientsController", "Device doesn't exist: " + address);
                        return false;
                    }
                    synchronized (record) {
                        record.disconnectGatt(true);
                    }
                }
            } else if (bleGattManager.registry.hasRecord(address)) {
                ConnectionRegistry connectionRegistry2 = bleGattManager.registry;
                synchronized (connectionRegistry2) {
                    // An empty address returns false before any map lookup.
                    if (TextUtils.isEmpty(address)) {
                        return false;
                    }
                    GattClient gattClient = connectionRegistry2.recordsByAddress.get(address);
                    if (gattClient == null) {
                        return false;
                    }
                    gattClient.cleanUp();
                    connectionRegistry2.recordsByAddress.remove(address);
                }
            } else {
                LogHelper.logWarn("MotoBleGattManager", "Invalid device address: " + address);
                return false;
            }
            return true;
        }

        @Override
        public boolean startAdvertise() {
            MotoBleService.enforcePermission(MotoBleService.this, "android.permission.BLUETOOTH_ADVERTISE", "need BLUETOOTH_ADVERTISE permission");
            LogHelper.logInfo("MotoBleService", "startAdvertise");
            // The result is the controller's own return value; nothing is changed here.
            return MotoBleService.this.bleCore.advertiseController.startAdvertise();
        }

        @Override
        public void startScanDevice(int scanType, IBleScanCallback iBleScanCallback) {
            MotoBleService.enforcePermission(MotoBleService.this, "android.permission.BLUETOOTH_SCAN", "need BLUETOOTH_SCAN permission");
            LogHelper.logInfo("MotoBleService", "startScanDevice");
            BleDeviceDiscovery bleDeviceDiscovery = MotoBleService.this.bleCore.deviceDiscovery;
            Objects.requireNonNull(bleDeviceDiscovery);
            boolean allowed = false;
            try {
                if (!bleDeviceDiscovery.bluetoothAdapter.isEnabled()) {
                    LogHelper.logInfo("BleDeviceDiscovery", "bluetooth is off");
                }
                if (!bleDeviceDiscovery.locationManager.isLocationEnabled()) {
                    LogHelper.logInfo("BleDeviceDiscovery", "use location is off");
                }
                if (!BleUtils.hasBlePermissions(bleDeviceDiscovery.context)) {
                    LogHelper.logInfo("BleDeviceDiscovery", "ble permission was denied");
                    iBleScanCallback.onScanningResult(3, null);
                } else {
                    if (bleDeviceDiscovery.context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_DENIED) {
                        LogHelper.logInfo("BleDeviceDiscovery", "location permission was denied");
                    }
                    allowed = true;
                }
            } catch (RemoteException ignored) {
            }
            if (allowed) {
                // The record is added and the scan started under the clientRecords lock, the same
                // lock onDestroy uses to purge clients.
                synchronized (bleDeviceDiscovery.clientRecords) {
                    // Records are keyed by the callback's binder, which stopScanDevice uses again
                    // to find and remove the record. A null return starts nothing.
                    BleDeviceDiscovery.ClientRecord addClientRecord = bleDeviceDiscovery.addClientRecord(iBleScanCallback.asBinder());
                    if (addClientRecord != null) {
                        addClientRecord.scanType = scanType;
                        addClientRecord.callback = iBleScanCallback;
                        bleDeviceDiscovery.startScan(addClientRecord);
                    }
                }
            }
        }

        @Override
        public boolean stopAdvertise() {
            MotoBleService.enforcePermission(MotoBleService.this, "android.permission.BLUETOOTH_ADVERTISE", "need BLUETOOTH_ADVERTISE permission");
            LogHelper.logInfo("MotoBleService", "stopAdvertise");
            return MotoBleService.this.bleCore.advertiseController.stopAdvertise();
        }

        @Override
        public void stopScanDevice(IBleScanCallback iBleScanCallback) {
            MotoBleService.enforcePermission(MotoBleService.this, "android.permission.BLUETOOTH_SCAN", "need BLUETOOTH_SCAN permission");
            LogHelper.logInfo("MotoBleService", "stopScanDevice");
            BleDeviceDiscovery bleDeviceDiscovery = MotoBleService.this.bleCore.deviceDiscovery;
            // The client record is removed in both branches; the scanning flag only changes what
            // gets logged.
            if (!bleDeviceDiscovery.scanning.get()) {
                bleDeviceDiscovery.removeClientRecord(iBleScanCallback.asBinder());
                LogHelper.logInfo("BleDeviceDiscovery", "already stop scanning...");
            } else {
                LogHelper.logInfo("BleDeviceDiscovery", "stopScanDevice remove client");
                bleDeviceDiscovery.removeClientRecord(iBleScanCallback.asBinder());
                if (bleDeviceDiscovery.scanning.get() && bleDeviceDiscovery.clientRecords.size() > 0) {
                    LogHelper.logInfo("BleDeviceDiscovery", "stopScanDevice:still have client ...");
                }
            }
            bleDeviceDiscovery.scanning.get();
        }

        @Override
        public void changeDeviceId(byte[] deviceId) {
            MotoBleService.enforcePermission(MotoBleService.this, "android.permission.BLUETOOTH_ADVERTISE", "need BLUETOOTH_ADVERTISE permission");
            if (deviceId == null || deviceId.length == 16) {
                AdvertiseController advertiseController = MotoBleService.this.bleCore.advertiseController;
                advertiseController.handler.post(new DeviceIdChangeTask(advertiseController, deviceId));
                return;
            }
            StringBuilder message = new StringBuilder("changeDeviceId failed R4 deviceId in advertisement must be 16 bytes length:");
            message.append(Integer.valueOf(deviceId.length));
            LogHelper.logDebug("MotoBleService", message.toString());
        }

        @Override
        public void changeCapability(String packageName, int bitfield, boolean enabled) {
            MotoBleService.enforcePermission(MotoBleService.this, "android.permission.BLUETOOTH_ADVERTISE", "need BLUETOOTH_ADVERTISE permission");
            LogHelper.logInfo("MotoBleService", "changeR4Capability bitfield:" + bitfield + " enabled:" + enabled + " pkg:" + packageName);
            AdvertiseController advertiseController = MotoBleService.this.bleCore.advertiseController;
            advertiseController.handler.post(new ChangeCapabilityTask(advertiseController, packageName, bitfield, enabled));
        }

        @Override
        public void setCapability(String packageName, int capability) {
            MotoBleService.enforcePermission(MotoBleService.this, "android.permission.BLUETOOTH_ADVERTISE", "need BLUETOOTH_ADVERTISE permission");
            LogHelper.logInfo("MotoBleService", "setCapability capability:" + Integer.toBinaryString(capability) + " pkg:" + packageName);
            AdvertiseController advertiseController = MotoBleService.this.bleCore.advertiseController;
            advertiseController.handler.post(new SetCapabilityTask(advertiseController, packageName, capability));
        }

        @Override
        public int queryCapability(String packageName) {
            LogHelper.logInfo("MotoBleService", "queryCapability packageName:" + packageName);
            CapabilityManager capabilityManager = MotoBleService.this.bleCore.advertiseController.helper;
            int capability = 0;
            if (capabilityManager.capabilities.containsKey(packageName)) {
                CapabilityManager.CapabilityInfo capabilityInfo = capabilityManager.capabilities.get(packageName);
                capability = capabilityInfo.capabilityFromApp;
                if (capability == -1) {
                    return capabilityInfo.capabilityFromXml;
                }
            }
            return capability;
        }

        @Override
        public boolean isGattConnected(String address) {
            BleGattManager bleGattManager = MotoBleService.this.gattManager;
            // Either role is enough: true if the device is a client of this device's GATT server,
            // or if the registry holds a client connection to it.
            boolean connected = bleGattManager.server.hasClient(address) || bleGattManager.registry.containsAddress(address);
            LogHelper.logInfo("MotoBleGattManager", "isGattConnected: " + address + " ret = " + connected);
            return connected;
        }
    }

    /**
     * Reacts only to adapter state changes, tearing down on STATE_TURNING_OFF, which arrives
     * before the adapter reaches STATE_OFF, and rebuilding on STATE_ON.
     */
    public class BluetoothMonitorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                // Integer.MIN_VALUE matches neither state, so an intent without the extra does
                // nothing.
                int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
                if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                    LogHelper.logInfo("MotoBleService", "onReceive bt is turned off");
                    BleManagerHolder bleManagerHolder = MotoBleService.this.bleCore;
                    bleManagerHolder.advertiseController.onBluetoothOff();
                    BleDeviceDiscovery bleDeviceDiscovery = bleManagerHolder.deviceDiscovery;
                    // Clients are told 0 and the cache is emptied. This branch does not touch
                    // scanning; the STATE_ON branch below restarts the scan when the flag is still
                    // set and clients remain.
                    if (bleDeviceDiscovery.scanning.get()) {
                        LogHelper.logWarn("BleDeviceDiscovery", "bt is off and need to rescan later");
                        LogHelper.logInfo("BleDeviceDiscovery", "handleScanNoDevice");
                        bleDeviceDiscovery.deviceCache.clearAll();
                        bleDeviceDiscovery.notifyAllClients(0);
                    }
                    BleGattManager bleGattManager = MotoBleService.this.gattManager;
                    Objects.requireNonNull(bleGattManager);
                    LogHelper.logInfo("MotoBleGattManager", "onBluetoothOff");
                    // Same GATT teardown as onDestroy; every client connection and pending record
                    // is dropped and must be created again by a later request.
                    bleGattManager.server.closeServer();
                    ConnectionRegistry connectionRegistry = bleGattManager.registry;
                    synchronized (connectionRegistry) {
                        for (Map.Entry<String, GattClient> entry : connectionRegistry.lruRecords.entrySet()) {
                            entry.getValue().cleanUp();
                        }
                        connectionRegistry.lruRecords.clear();
                        for (Map.Entry<String, GattClient> entry2 : connectionRegistry.recordsByAddress.entrySet()) {
                            entry2.getValue().cleanUp();
                        }
                        connectionRegistry.recordsByAddress.clear();
                    }
                } else if (state == BluetoothAdapter.STATE_ON) {
                    LogHelper.logInfo("MotoBleService", "onReceive bt is on ");
                    BleManagerHolder bleManagerHolder2 = MotoBleService.this.bleCore;
                    bleManagerHolder2.advertiseController.onBluetoothOn();
                    BleDeviceDiscovery bleDeviceDiscovery2 = bleManagerHolder2.deviceDiscovery;
                    Objects.requireNonNull(bleDeviceDiscovery2);
                    LogHelper.logInfo("BleDeviceDiscovery", "BT is on status:" + bleDeviceDiscovery2.scanning.get() + " client:" + bleDeviceDiscovery2.clientRecords.size());
                    // A scan restarts only when scanning is still marked and at least one client
                    // record remains.
                    if (bleDeviceDiscovery2.scanning.get() && bleDeviceDiscovery2.clientRecords.size() > 0) {
                        if (!bleDeviceDiscovery2.bluetoothAdapter.isEnabled()) {
                            LogHelper.logDebug("BleDeviceDiscovery", "onBluetoothOn BT is still off error!!!");
                        } else {
                            // getBluetoothLeScanner returns null while the adapter is off, so the
                            // scanner is fetched lazily and checked for null again before use.
                            if (bleDeviceDiscovery2.bleScanner == null) {
                                bleDeviceDiscovery2.bleScanner = bleDeviceDiscovery2.bluetoothAdapter.getBluetoothLeScanner();
                            }
                            if (bleDeviceDiscovery2.bleScanner != null) {
                                bleDeviceDiscovery2.deviceCache.clearAll();
                                bleDeviceDiscovery2.bleScanner.startScan(bleDeviceDiscovery2.scanFilters, bleDeviceDiscovery2.scanSettings, bleDeviceDiscovery2.scanCallback);
                                // Removing pending message 2 before posting it keeps a single
                                // pending copy, due 120000 ms (two minutes) after this rescan.
                                bleDeviceDiscovery2.handler.removeMessages(2);
                                bleDeviceDiscovery2.handler.sendEmptyMessageDelayed(2, 120000L);
                                LogHelper.logWarn("BleDeviceDiscovery", "rescan device");
                            }
                        }
                    }
                    BleGattManager bleGattManager2 = MotoBleService.this.gattManager;
                    Objects.requireNonNull(bleGattManager2);
                    LogHelper.logInfo("MotoBleGattManager", "onBluetoothOn");
                    GattServer gattServer2 = bleGattManager2.server;
                    // The executor is created lazily on first need, and setup tasks run one at a
                    // time on its single thread, in the order submitted.
                    if (gattServer2.executor == null) {
                        gattServer2.executor = Executors.newSingleThreadExecutor();
                    }
                    gattServer2.executor.submit(new GattServerSetupTask(gattServer2));
                }
            }
        }
    }
}
