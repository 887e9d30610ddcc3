/*
 * Sends command payloads to paired devices over a network (mDNS) channel or a BLE GATT channel,
 * and passes bytes arriving on either channel to one single-thread executor. sendGattMsg builds
 * each frame from the phone's nonce device id, a marker byte, then either an IV with AES-GCM
 * ciphertext or plaintext JSON. It uses the network path when the device has a host IP and falls
 * back to BLE on failure if a Bluetooth address exists. Every BLE send records the device in
 * devices and restarts a delayed disconnect, and a failed GATT request result disconnects every
 * recorded device. Listeners keyed by service id receive send failures.
 */
package app.connectivity;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.motorola.bleservice.IGattNotificationCallback;
import com.motorola.bleservice.IGattRequestCallback;
import com.motorola.bleservice.device.discovery.ReadyForDevice;
import com.motorola.zenvetra.beans.DeviceBean;
import com.motorola.zenvetra.connectivity.MotoWebSocketManager;
import com.motorola.zenvetra.connectivity.MotoWifiDirectMgr;
import com.motorola.zenvetra.connectivity.bean.GattResponse;
import com.motorola.zenvetra.connectivity.bean.WsData;
import com.motorola.zenvetra.db.AppDatabase;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.ble.broadcast.BleBroadcastHelper;
import app.device.BleServiceManager;
import app.device.DeviceRegistry;
import app.mdns.gatt.MdnsManager;
import app.mdns.gatt.WsMessageListener;
import app.util.AppLog;
import app.util.CommonUtils;
import org.java_websocket.WebSocket;

public class MotoConnectivityManager implements MotoWebSocketManager.ConnectivityCallback, WsMessageListener {
    /**
     * Set only by createInstance, so getInstance returns null until createInstance has run once.
     */
    public static MotoConnectivityManager instance;
    public Context context;
    public BleServiceManager bleManager;
    public MotoWebSocketManager webSocketManager;
    public ExecutorService executor;
    /**
     * At most one listener per service id; addListener and removeListener change it under the
     * instance lock.
     */
    public final HashMap<Integer, ConnectivityListener> listeners = new HashMap<>();

    /**
     * Devices with a live BLE send, keyed by device id: sendBleMessage adds them and
     * disconnectDevice removes them.
     */
    public ConcurrentHashMap<String, DeviceBean> devices;
    public ConcurrentHashMap<String, WebSocket> webSockets;
    /**
     * The key is a webSockets key and the value is an id that CommonUtils.isSameDevice compares,
     * which lets getValidWebSocket find a socket stored under a different id.
     */
    public ConcurrentHashMap<String, String> nonceIds;
    public DeviceRegistry deviceStore;

    public MdnsManager mdnsManager;


    /**
     * The result carries no address, so any nonzero value counts as a failure for every device in
     * devices: each gets CMD_GATT_SEND_FAILURE with that code and is disconnected. A result of 0
     * does nothing.
     */
    public IGattRequestCallback requestCallback = new IGattRequestCallback() {
        @Override
        public void onGattRequestResult(int i) {
            AppLog.debug("MotoConnectivityManager", "onGattRequestResult, result = " + i);
            if (i == 0) return;
            for (DeviceBean deviceBean : devices.values()) {
                MotoConnectivityManager.this.notifyGattResponse(deviceBean, GattResponse.CMD_GATT_SEND_FAILURE, i, "");
                // disconnectDevice removes entries while this loop runs over values();
                // ConcurrentHashMap iterators allow that, so the loop goes on.
                MotoConnectivityManager.disconnectDevice(MotoConnectivityManager.this, deviceBean.getDeviceId());
            }
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };

    public IGattNotificationCallback notificationCallback = new IGattNotificationCallback() {
        @Override
        public void onGattNotificationResult(String address, byte[] value) {
            AppLog.debug("MotoConnectivityManager", "Receive ble msg");
            // The BLE address goes in the first address slot and null in the second, the reverse
            // of onBinaryMessage. Queuing on the single-thread executor means frames from both
            // channels are handled one at a time, in the order they arrive.
            executor.execute(new GattDataHandler(MotoConnectivityManager.this, address, null, value));
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };

    /**
     * A Handler built without a Looper uses the looper of the thread that constructs this object.
     * Messages with what 1 carry a device id and come from the delay that sendBleMessage arms.
     */
    public final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                MotoConnectivityManager.disconnectDevice(MotoConnectivityManager.this, (String) message.obj);
            }
        }
    };


    /**
     * Registers for GATT notifications under id 1 and adds itself to the mDNS listeners, locking
     * that shared list. Both incoming paths lead to the executor, which is created a few lines
     * later.
     */
    public MotoConnectivityManager(Context context) {
        this.context = context;
        devices = new ConcurrentHashMap<>();
        webSockets = new ConcurrentHashMap<>();
        nonceIds = new ConcurrentHashMap<>();
        MotoWifiDirectMgr.getInstance(context);
        webSocketManager = MotoWebSocketManager.getInstance(context);
        webSocketManager.connectivityCallback = this;
        bleManager = BleServiceManager.getInstance(context);
        bleManager.registerGattNotification(1, notificationCallback);
        executor = Executors.newSingleThreadExecutor();

        mdnsManager = MdnsManager.getInstance(context);
        synchronized (mdnsManager.messageListeners) {
            mdnsManager.messageListeners.add(this);
        }
    }

    /**
     * Locking devices makes the check, read and remove one step against other disconnects. An
     * unknown id does nothing. A RemoteException from disconnectGattService is only logged, and
     * the entry is still removed.
     */
    public static void disconnectDevice(MotoConnectivityManager manager, String deviceId) {
        synchronized (manager.devices) {
            if (manager.devices.containsKey(deviceId)) {
                ReadyForDevice device = manager.devices.get(deviceId);
                String bluetoothAddress = device.getBluetoothAddress();
                try {
                    manager.bleManager.bleService.disconnectGattService(bluetoothAddress);
                } catch (RemoteException e) {
                    AppLog.error("BleServiceManager",
                            "disconnectGattService, address=" + bluetoothAddress + ", error=" + e);
                }
                manager.devices.remove(deviceId);
                AppLog.debug("MotoConnectivityManager", "disonnct ble device: " + device.getBluetoothAddress());
            }
        }
    }

    public static final MotoConnectivityManager getInstance() {
        AppLog.debug("MotoConnectivityManager", "MotoConnectivityManager, sSingleInstance = " + instance);
        return instance;
    }

    /**
     * Double-checked creation under the MotoWebSocketManager class lock. Only the first call's
     * context is used; later calls ignore theirs.
     */
    public static final MotoConnectivityManager createInstance(Context context) {
        if (instance == null) {
            synchronized(MotoWebSocketManager.class) {
                if (instance == null) instance = new MotoConnectivityManager(context);
            }
        }
        return instance;
    }

    /**
     * A null listener is ignored, and an id that already has a listener keeps it. To replace a
     * listener, call removeListener first.
     */
    public void addListener(int serviceId, ConnectivityListener listener) {
        synchronized (this) {
            if (listener == null || listeners.get(serviceId) != null) return;
            AppLog.debug("MotoConnectivityManager", "addConnectivityListener, serviceId = " + serviceId);
            listeners.put(serviceId, listener);
        }
    }

    @Override
    public void onBinaryMessage(String address, byte[] data) {
        AppLog.debug("MotoConnectivityManager","Receive mdns msg");
        executor.execute(new GattDataHandler(MotoConnectivityManager.this, null, address, data));
    }

    /**
     * Text frames are only logged and go nowhere else.
     */
    @Override
    public void onTextMessage(String address, String data) {
        AppLog.debug("MotoConnectivityManager", "Warning, should not receive msg here: remoteIp="
                + address + "message=" + data);
    }

    public interface ConnectivityListener {
        void onGattResponse(DeviceBean deviceBean, int toClient, int resultCode, String errorMsg);
        void onDeviceUnpaired(String deviceId, String realDeviceId);
        void onWsConnected(DeviceBean deviceBean, WebSocket ws, boolean isSecure);
        void onWsMessage(DeviceBean deviceBean, WebSocket ws, String message);
        void onWsDisconnected(DeviceBean device, WebSocket ws);
        void onDeviceChanged(DeviceBean deviceBean);
    }

    /**
     * Reads DeviceRegistry's map, not this class's devices, and creates the registry reference on
     * first use. A null id returns null.
     */
    public final DeviceBean getDevice(String deviceId) {
        if (deviceId == null) return null;
        if (deviceStore == null)
            deviceStore = DeviceRegistry.getInstance(context);
        return deviceStore.devices.get(deviceId);
    }

    /**
     * Tries a direct key first. Otherwise it takes the first nonceIds entry whose value matches
     * deviceId and looks up that entry's key. A socket that is found but not open gives null.
     */
    public WebSocket getValidWebSocket(String deviceId) {
        AppLog.debug("MotoConnectivityManager", "getValidWebSocket, deviceId = " + deviceId);
        WebSocket ws = webSockets.get(deviceId);
        if (ws == null) {
            Iterator<Map.Entry<String, String>> iterator = nonceIds.entrySet().iterator();
            Map.Entry<String, String> match = null;
            while (true) {
                if (!iterator.hasNext()) break;
                Map.Entry<String, String> entry = iterator.next();
                if (!CommonUtils.isSameDevice(deviceId, entry.getValue()))
                    continue;
                AppLog.debug("MotoConnectivityManager", "getValidWebSocket, nonceId changes, get by real id");
                match = entry;
                break;
            }
            if (match != null) ws = webSockets.get(match.getKey());
        }
        if (ws != null && ws.isOpen()) {
            AppLog.debug("MotoConnectivityManager", "found valid ws");
            return ws;
        }
        return null;
    }

    /**
     * Does nothing when no listener is registered for the device's service id.
     */
    public void notifyGattResponse(DeviceBean device, int type, int resultCode, String errorMsg) {
        ConnectivityListener listener = listeners.get(device.getServiceId());
        AppLog.debug("MotoConnectivityManager",
                "notifyOnGattResponse, listener = " + listener + ", id = " + device.getServiceId());
        if (listener != null)
            listener.onGattResponse(device, type, resultCode, errorMsg);
    }

    /**
     * Removes whatever is registered for serviceId, even if it is not the listener passed in; only
     * a null listener is ignored.
     */
    public void removeListener(int serviceId, ConnectivityListener listener) {
        synchronized(this) {
            if (listener == null) return;
            listeners.remove(serviceId);
        }
    }

    public final void sendGattMsg(final DeviceBean deviceBean, String cmdJson, boolean shouldEncrypt) {
        AppLog.debug("MotoConnectivityManager", "sendGattMsg, jsonStr = " + cmdJson + ", deviceId = " + deviceBean.getDeviceId());
        // A null payload or the device id "-1" fails at once with result code 37.
        if (cmdJson == null || deviceBean.getDeviceId().equals("-1")) {
            notifyGattResponse(deviceBean, GattResponse.CMD_GATT_SEND_FAILURE, 37, "");
            return;
        }
        String deviceId = deviceBean.getRealDeviceId();
        // When the bean has no real device id, the paired id from CommonUtils is used to look up
        // the key.
        if (TextUtils.isEmpty(deviceId))
            deviceId = CommonUtils.getPairedDeviceId(this.context, deviceBean.getDeviceId());

        ByteBuffer byteBuffer = null;
        byte[] phoneNonceDeviceId = BleBroadcastHelper.getCurrentNonceDeviceIdBytes(this.context);
        AppLog.debug("R4CipherUtils", "encryptByGCM data:" + cmdJson +
                ", phone myNonceDeviceIdBytes:" + phoneNonceDeviceId.length +
                ", client deviceId:" + deviceId);

        AppDatabase appDb = AppDatabase.getInstance(this.context);
        // A stored key always means encryption, whatever shouldEncrypt says. shouldEncrypt matters
        // only without a key: false sends plaintext, and true leaves byteBuffer null, so the call
        // fails below.
        String key = appDb.getDao().getSecretKey(deviceId);
        AppLog.debug("R4CipherUtils", "encryptByGCM shouldEncrypt:" + shouldEncrypt + ",  data:" + cmdJson);

        //有秘钥加密
        if (!TextUtils.isEmpty(key)) {
            // The header is used as GCM additional data. It equals the frame's unencrypted prefix,
            // so the tag covers the nonce id and the marker byte as well.
            ByteBuffer header = ByteBuffer.allocate(phoneNonceDeviceId.length + 1);
            header.put(phoneNonceDeviceId);
            //mark this msg as encrypted.
            header.put((byte) 1);

            byte[] iv = null;
            try {
                SecureRandom secureRandom = java.security.SecureRandom.getInstance("SHA1PRNG");
                //length of iv is 12
                iv = new byte[12];
                secureRandom.nextBytes(iv);
            } catch (Exception e) {
                e.printStackTrace();
            }
            byte[] encryptData = null;
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                SecretKeySpec keyspec = new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES/CFB/NoPadding");
                // A 128-bit tag makes doFinal return the plaintext length plus 16 bytes.
                GCMParameterSpec ivspec = new GCMParameterSpec(128, iv);  //Length of tag
                cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
                cipher.updateAAD(header.array());
                encryptData = cipher.doFinal(cmdJson.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // on encryption failure the buffer stays null and the error is reported below
            if (iv != null && encryptData != null) {
                AppLog.debug("R4CipherUtils", "encryptByGCM encryptData len:" + encryptData.length + ", iv len:" + iv.length +
                        ", iv:" + BleBroadcastHelper.encodeBase64(iv) + ", aad:" + BleBroadcastHelper.encodeBase64(header.array()));
                // Frame layout is nonce id, marker 1, 12-byte IV, then ciphertext with tag. For
                // example, a 16-byte nonce id and 100 bytes of JSON give 16 + 1 + 12 + 116 = 145
                // bytes.
                byteBuffer = ByteBuffer.allocate(phoneNonceDeviceId.length + 1 + iv.length + encryptData.length);
                byteBuffer.put(phoneNonceDeviceId);
                //mark this msg as encrypted.
                byteBuffer.put((byte) 1);
                byteBuffer.put(iv);
                byteBuffer.put(encryptData);
            }

        } else if (!shouldEncrypt){
            //plaintext: replace the global deviceId with the nonce deviceId.
            String msg = cmdJson;
            // Both ids go through Gson the same way. If they are strings, each carries its JSON
            // quotes, so only whole quoted values in the payload are swapped.
            String globalDeviceId = new Gson().toJson(BleBroadcastHelper.getDeviceId(this.context));
            String nonceId = new Gson().toJson(BleBroadcastHelper.getNonceDeviceId(this.context));
            msg = msg.replace(globalDeviceId, nonceId);
            AppLog.debug("R4CipherUtils", "encryptByGCM final send plaintext data:" + msg);
            byte[] mByte = msg.getBytes();
            // Plaintext layout is nonce id, marker 2, then the UTF-less platform-default bytes of
            // the JSON, with no IV.
            byteBuffer = ByteBuffer.allocate(phoneNonceDeviceId.length + 1 + mByte.length);
            byteBuffer.put(phoneNonceDeviceId);
            //mark this msg as not encrypted.
            byteBuffer.put((byte) 2);
            byteBuffer.put(mByte);
        }

        // Reached when encryption threw, or when there is no key and shouldEncrypt is true.
        if (byteBuffer == null) {
            AppLog.debug("MotoConnectivityManager", "sendMessage, error, null byteBuffer");
            MotoConnectivityManager.this.notifyGattResponse(deviceBean, GattResponse.CMD_GATT_SEND_FAILURE, 37, "");
            return;
        }

        // The BLE fallback reuses the exact frame, so the receiver sees the same bytes on either
        // channel. If the device has no Bluetooth address, the failure goes to the listener with
        // code 37.
        if (!TextUtils.isEmpty(deviceBean.getHostIp())) {
            final ByteBuffer finalBuffer = byteBuffer;
            mdnsManager.sendToDevice(deviceBean, byteBuffer.array(), new MdnsManager.SendCallback() {
                @Override
                public void onFailure(String address, int errorCode, String errorMsg) {
                    AppLog.debug("MotoConnectivityManager", "mdns send data failure");
                    if (TextUtils.isEmpty(deviceBean.getBluetoothAddress()))
                        MotoConnectivityManager.this.notifyGattResponse(deviceBean, GattResponse.CMD_GATT_SEND_FAILURE, 37, "");
                    else {
                        AppLog.debug("MotoConnectivityManager", "retry with ble channel");
                        MotoConnectivityManager.this.sendBleMessage(deviceBean, finalBuffer);
                    }
                }

                @Override
                public void onSuccess(String address) {
                    AppLog.debug("MotoConnectivityManager", "mdns send data success");
                }
            });
        }
        else sendBleMessage(deviceBean, byteBuffer);
    }

    /**
     * The request result comes later through requestCallback, not from this call.
     */
    public final void sendBleMessage(DeviceBean deviceBean, ByteBuffer byteBuffer) {
        try {
            bleManager.bleService.sendGattRequest(1, deviceBean.getBluetoothAddress(), true,
                    byteBuffer.array(), requestCallback);
            // Interned, so that only this device's pending disconnect is replaced.
            String deviceId = deviceBean.getDeviceId().intern();
            // Only a send that does not throw records the device and rearms the timer. Each send
            // pushes the disconnect to 50,000 ms after the latest send, so a device sending every
            // 30 s stays connected.
            devices.put(deviceId, deviceBean);
            messageHandler.removeMessages(1, deviceId);
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = deviceId;
            messageHandler.sendMessageDelayed(msg, 50000);
        } catch (RemoteException e) {
            e.printStackTrace();
            notifyGattResponse(deviceBean, GattResponse.CMD_GATT_SEND_FAILURE, 37, "");
        }
    }

    /**
     * Sends the Gson-serialized data only over an open socket found by getValidWebSocket. With
     * none, it logs and returns without telling any listener.
     */
    public void sendMessageToDevice(String deviceId, WsData data) {
        AppLog.debug("MotoConnectivityManager", "sendMessage");
        if (deviceId != null) {
            WebSocket ws = getValidWebSocket(deviceId);
            if (ws == null) {
                AppLog.debug("MotoConnectivityManager", "No websocket for the deviceId");
                return;
            }
            try {
                ws.send(new Gson().toJson(data));
            } catch (Exception e) {
                AppLog.debug("MotoConnectivityManager", "sendMessage error: " + e);
            }
        } else AppLog.debug("MotoConnectivityManager", "null deviceId or data");
    }

    /**
     * Same send, but on a socket the caller supplies; it does not check whether that socket is
     * open.
     */
    public void sendMessageToSocket(WebSocket ws, WsData data) {
        AppLog.debug("MotoConnectivityManager", "sendMessage");
        if (ws != null) {
            try {
                ws.send(new Gson().toJson(data));
            } catch (Exception e) {
                AppLog.debug("MotoConnectivityManager", "sendMessage error: " + e);
            }
        } else AppLog.debug("MotoConnectivityManager", "null conn or data");
    }

    /**
     * For service id 13, the bean itself is changed to 997 before the request and Wi-Fi Direct is
     * turned off. The change stays on the bean after this call returns.
     */
    public final void sendWsServerInfo(DeviceBean deviceBean, boolean shouldEncrypt) {
        AppLog.debug("MotoConnectivityManager", "sendWsServerInfo");
        boolean withWfd = true;
        if (deviceBean.getServiceId() == 13) {
            withWfd = false;
            deviceBean.setServiceId(997);
        }

        webSocketManager.requestServerInfo(deviceBean.getServiceId(),
                new GattRequestSender(this, deviceBean, withWfd, shouldEncrypt));
    }

    /**
     * Overwrites the bean's service id with 2 before the request. Passing false means the payload
     * goes as plaintext when no key is stored.
     */
    public void startFileExConnectViaBle(DeviceBean deviceBean, int port) {
        AppLog.debug("MotoConnectivityManager", "startFileExConnectViaBle, deviceId = "+deviceBean.getDeviceId()
                + ",port=" + port);
        deviceBean.setServiceId(2);
        sendWsServerInfo(deviceBean, false);
    }
}
