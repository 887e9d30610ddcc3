/*
 * Parses one raw frame received from a peer and acts on its command byte. Bytes 0–15 identify the
 * sender, matched against stored paired devices to get its client id and shared secret key, and
 * byte 16 is the command. A readable message is parsed as a GattResponse and routed back into the
 * manager, and a frame that yields no message gets an unpair request sent back. Command 3 instead
 * deletes the sender from the paired-device database and sends a delete notice for every known
 * device.
 */
package app.connectivity;

import static app.util.AppLog.debug;

import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.motorola.bleservice.device.discovery.ReadyForDevice;
import com.motorola.zenvetra.beans.DeviceBean;
import com.motorola.zenvetra.connectivity.bean.GattResponse;
import com.motorola.zenvetra.db.AppDatabase;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.ble.broadcast.BleBroadcastHelper;
import app.common.text.util.StringUtils;
import app.db.PairedDevice;
import app.db.PairedDeviceDao;

public final class GattDataHandler implements Runnable {
    public final MotoConnectivityManager manager;
    public final String address;
    public final String remoteIp;
    public final byte[] data;

    @Override
    public final void run() {
        debug("MotoConnectivityManager", "receive gatt data - address:" + address + ", remoteIp:" + remoteIp + ", data:" + data);
        // data must hold at least 17 bytes, since byte 16 is read with no length check.
        byte cmdByte = data[16];
        StringUtils.logAppendInt("receive cmdByte:", cmdByte, "MotoConnectivityManager");
        PairedDeviceDao dao = AppDatabase.getInstance(manager.context).getDao();
        String message = null;
        // Only commands 1 and 2 can produce a message; any other value except 3 leaves message
        // null and so falls into the unpair-request path below.
        if (cmdByte != 3) {
            List<PairedDevice> pairedDevices = dao.getAll();
            String clientDeviceId = BleBroadcastHelper.findClientDeviceId(Arrays.copyOf(data, 16), pairedDevices);
            debug("R4CipherUtils", "decryptByGCM clientDeviceId:" + clientDeviceId + ", cmdByte:" + cmdByte);
            String secretKey = dao.getSecretKey(clientDeviceId);
            // the key itself is never logged
            StringUtils.logAppend("decryptByGCM secretKey:", TextUtils.isEmpty(secretKey) ? "" : "***", "R4CipherUtils");
            // Command 2 is plaintext. If this sender still has a stored key, its paired-device row
            // and cached client id are deleted, and the message is then read from byte 17 onward.
            if (cmdByte == 2) {
                debug("R4CipherUtils", "decryptByGCM plaintext");
                if (!TextUtils.isEmpty(secretKey)) {
                    debug("R4CipherUtils", "PC have deleted us from its paired devices, delete pc from our paired devices");
                    if (!TextUtils.isEmpty(clientDeviceId)) {
                        dao.deleteByDeviceId(clientDeviceId);
                        BleBroadcastHelper.removeCacheClientDeviceId(clientDeviceId);
                    }
                }
                message = new String(Arrays.copyOfRange(data, 17, data.length));
            } else if (cmdByte == 1) {
                debug("R4CipherUtils", "decryptByGCM ciphertext");
                // For command 1 the first 17 bytes (sender id plus command) are authenticated as
                // AAD, and bytes 17–28 are the 12-byte IV. Bytes 29 to the end are ciphertext with
                // the 16-byte GCM tag appended, so a 61-byte frame carries 32 bytes, of which 16
                // decrypt to plaintext.
                byte[] aad = Arrays.copyOf(data, 17);
                byte[] iv = Arrays.copyOfRange(data, 17, 29);
                debug("R4CipherUtils", "decryptByGCM ivBytes len:" + iv.length + ", iv:" + BleBroadcastHelper.encodeBase64(iv) + ", aad:" + BleBroadcastHelper.encodeBase64(aad));
                if (!TextUtils.isEmpty(secretKey)) {
                    byte[] cipherBytes = Arrays.copyOfRange(data, 29, data.length);
                    try {
                        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(secretKey, Base64.NO_WRAP), "AES/CFB/NoPadding"), new GCMParameterSpec(128, iv));
                        cipher.updateAAD(aad);
                        message = new String(cipher.doFinal(cipherBytes));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            debug("MotoConnectivityManager", "onGattNotificationResult: " + message);
            // An empty message means the sender is unknown or has no key, sent another command, or
            // could not be decrypted; it is answered with a frame ending in command byte 3.
            if (TextUtils.isEmpty(message)) {
                debug("MotoConnectivityManager", "Abort. It is not a paired device.");
                debug("MotoConnectivityManager", "sendUnpairRequest");
                byte[] currentNonceDeviceIdBytes = BleBroadcastHelper.getCurrentNonceDeviceIdBytes(manager.context);
                ByteBuffer buffer = ByteBuffer.allocate(currentNonceDeviceIdBytes.length + 1);
                buffer.put(currentNonceDeviceIdBytes);
                buffer.put((byte) 3);
                ReadyForDevice readyForDevice = new ReadyForDevice("-1", "-1".getBytes(), "", false, 0, (short) 1, (short) 0, address, 0, false, 14);
                DeviceBean deviceBean = new DeviceBean(readyForDevice);
                deviceBean.setHostIp(remoteIp);
                // The reply goes back over mDNS when the frame came with a remote IP, otherwise
                // over BLE to the address.
                if (!TextUtils.isEmpty(remoteIp)) {
                    manager.mdnsManager.sendToDevice(deviceBean, buffer.array(), new MdnsSendCallback(manager));
                } else {
                    manager.sendBleMessage(deviceBean, buffer);
                }
            } else {
                GattResponse gattResponse = new Gson().fromJson(message, GattResponse.class);
                int cmd = gattResponse.getCmd();
                int error = gattResponse.getError();
                int serviceId = gattResponse.getServiceId();
                DeviceBean responseDevice = manager.getDevice(gattResponse.getDeviceId());
                // An unknown device gets a placeholder bean built from the response's id and name.
                // A known one has its Bluetooth address replaced only by a non-empty address,
                // while host IP and service id are always overwritten.
                if (responseDevice == null) {
                    responseDevice = new DeviceBean(new ReadyForDevice(gattResponse.getDeviceId(), gattResponse.getDeviceId().getBytes(), gattResponse.getDeviceName(), false, 0, (short) 1, (short) 0, address, 0, false, 14));
                } else if (!TextUtils.isEmpty(address)) {
                    responseDevice.setBluetoothAddress(address);
                }
                responseDevice.setHostIp(remoteIp);
                responseDevice.setServiceId(serviceId);
                debug("MotoConnectivityManager", "onGattNotificationResult deviceBean: " + responseDevice);
                if (cmd == GattResponse.CMD_TRIGGER) {
                    // A trigger makes the manager send WebSocket server info; the flag is true for
                    // every service id except 2.
                    manager.sendWsServerInfo(responseDevice, serviceId != 2);
                } else {
                    manager.notifyGattResponse(responseDevice, cmd, error, message);
                }
            }
        } else {
            debug("MotoConnectivityManager", "receive - Client cannot decrypt our sent data, delete it from paired devices");
            List<PairedDevice> pairedDevices = dao.getAll();
            String clientDeviceId = BleBroadcastHelper.findClientDeviceId(Arrays.copyOf(data, 16), pairedDevices);
            debug("MotoConnectivityManager", "receive - Delete from PairedDevice database, clientRealDeviceId:" + clientDeviceId);
            if (!TextUtils.isEmpty(clientDeviceId)) {
                dao.deleteByDeviceId(clientDeviceId);
                BleBroadcastHelper.removeCacheClientDeviceId(clientDeviceId);
            }
            // The delete notice goes to every device the manager holds, not only the sender, whose
            // bean is not looked up here.
            for (DeviceBean bean : manager.devices.values()) {
                manager.notifyGattResponse(bean, GattResponse.CMD_DELETE_PAIRED_DEVICE, 0, "");
            }
        }
    }

    public GattDataHandler(MotoConnectivityManager manager, String address, String remoteIp, byte[] data) {
        this.manager = manager;
        this.address = address;
        this.remoteIp = remoteIp;
        this.data = data;
    }
}
