/*
 * Drives one LE GATT session with a remote device as a chain of numbered messages on a main-looper
 * handler. connect opens the link, and callbacks from BluetoothGattCallback post the next step: 8
 * discovers services, 10 subscribes to indications, 12 requests the MTU, and 14 finishes setup. At
 * 14 the requests queued in the ServerRecord are released, sometimes only after the local and
 * remote bond states have been exchanged. Each failure message leads to the same teardown: refresh
 * the cache, close the gatt, unregister the pairing receiver, drop queued messages, leave the
 * registry and complete the waiting request with a status. The serverRecord field carries the
 * shared session state for every path, and cleanUp sets it to null.
 */
package ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.motorola.bleservice.IGattRequestCallback;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import app.ble.common.BleConstants;
import app.ble.common.BleConstants.ConnectState;
import app.ble.common.BleUtils;
import app.ble.common.LogHelper;

/** Wrapper for gatt interface functions */
public class GattClient extends BaseGattDevice {

    /**
     * Remote device used for connectGatt, for the bond-state check in connect and for getAddress.
     */
    public final BluetoothDevice device;
    /**
     * Session holding the gatt, the discovered characteristics, the request queue and the pairing
     * flags. It is null until assigned and again after cleanUp; every handler branch except 14
     * checks it for null before use.
     */
    public ServerRecord serverRecord = null;
    /**
     * Guards registerPairingReceiver and unregisterPairingReceiver, so the receiver is registered
     * at most once and unregisterReceiver runs only while this is true.
     */
    public boolean receiverRegistered = false;
    /**
     * Set to CONNECTING by connect, CONNECTED on link up and FINISH by message 14, and to FAILURE,
     * DISCONNECT or IDLE on teardown. onConnectionStateChange uses it to choose between message 1
     * and message 2 on a drop, and sendGattRequest checks it for FINISH.
     */
    public ConnectState state;
    /**
     * Number of automatic reconnects used. Messages 1 and 2 retry only while it is below 1.
     * connect with attempt 0 and cleanUp reset it.
     */
    public int reconnectCount = 0;

    /**
     * Runs every step of the session on the looper passed in, which the constructor sets to the
     * main looper. Messages posted from gatt callbacks, the receiver and connect are therefore
     * handled one at a time.
     */
    public final class GattHandler extends Handler {
        public GattHandler(Looper looper) {
            super(looper);
        }

        /**
         * Dispatches on msg.what. 1 and 2 are link drops, 3 reconnects, 5 ends the consent wait, 8
         * discovers services, 10 subscribes, 12 requests the MTU and 14 finishes setup. 4, 6, 7,
         * 9, 11 and 13 share the failure teardown, and any other code goes to the base Handler.
         */
        @Override
        public void handleMessage(Message msg) {
            String tag;
            // Local copy used only to build the log tag. The branches below read the field again.
            ServerRecord serverRecord = GattClient.this.serverRecord;
            boolean result = false;
            if (serverRecord == null) {
                tag = "Unknown";
            } else {
                tag = serverRecord.address;
            }
            LogHelper.logInfo("MotoBleGattClient", "[" + tag + "] handle message: " + msg.what);
            int what = msg.what;
            // Message 1 comes from onConnectionStateChange when the link drops while state is
            // CONNECTING or CONNECTED, so setup never finished.
            if (what == 1) {
                // The gatt is released before any retry because message 3 calls connect, which
                // opens a new gatt through connectGatt.
                GattClient.this.refreshDeviceCache();
                GattClient.this.closeGatt();
                GattClient.this.unregisterPairingReceiver();
                GattClient client = GattClient.this;
                // Example: the first drop sees reconnectCount 0, raises it to 1 and schedules
                // message 3 in 5000 ms. A second drop during that retry sees 1 and falls through
                // to the failure path.
                if (client.reconnectCount < 1) {
                    LogHelper.logDebug("MotoBleGattClient", "Gatt connect fail, try reconnect 5000 millisecond later");
                    GattClient.this.reconnectCount++;
                    // Clears steps still queued for the dropped link, such as a pending discovery
                    // 8, so only the delayed reconnect remains.
                    GattClient.this.handler.removeCallbacksAndMessages(null);
                    Message message = GattClient.this.handler.obtainMessage();
                    message.what = 3;
                    GattClient.this.handler.sendMessageDelayed(message, 5000);
                    return;
                }
                // Second drop: queued steps are dropped, the client leaves the registry and the
                // waiting request completes with 33.
                GattClient.this.handler.removeCallbacksAndMessages(null);
                client.state = ConnectState.CONNECT_FAILURE;
                BleGattManager.getInstance().registry.removeRecord(GattClient.this);
                ServerRecord record = GattClient.this.serverRecord;
                if (record != null) {
                    record.completeRequest("MotoBleGattClient", 33);
                }
            } else if (what == 2) {
                GattClient.this.refreshDeviceCache();
                GattClient.this.closeGatt();
                GattClient.this.unregisterPairingReceiver();
                GattClient.this.handler.removeCallbacksAndMessages(null);
                GattClient client = GattClient.this;
                ServerRecord record = client.serverRecord;
                // Reconnects only when handleRemoteBondState has set reconnectPending and no retry
                // has been used yet. Example: reconnectPending true with count 0 reconnects; the
                // same with count 1 ends as DISCONNECT with 37.
                if (record == null || !record.reconnectPending || client.reconnectCount >= 1) {
                    client.state = ConnectState.CONNECT_DISCONNECT;
                    BleGattManager.getInstance().registry.removeLruRecord(GattClient.this);
                    ServerRecord current = GattClient.this.serverRecord;
                    if (current != null) {
                        current.completeRequest("MotoBleGattClient", 37);
                        return;
                    }
                    return;
                }
                LogHelper.logInfo("MotoBleGattClient", "Local device remove bond done, try to reconnect 5000 millisecond later");
                // IDLE makes onConnectionStateChange post nothing for further state changes until
                // connect sets CONNECTING again.
                GattClient.this.state = ConnectState.CONNECT_IDLE;
                ConnectionRegistry connectionRegistry = BleGattManager.getInstance().registry;
                GattClient movedClient = GattClient.this;
                // Holds the registry lock, the same lock message 14 takes, while moving this
                // client from lruRecords back into recordsByAddress. The put is skipped if the
                // address is already there.
                synchronized (connectionRegistry) {
                    if (movedClient != null) {
                        if (connectionRegistry.lruRecords.containsKey(movedClient.getAddress())) {
                            LogHelper.logInfo("MultipleGattClientsController", "Remove record from LRU map: " + movedClient.getAddress());
                            connectionRegistry.lruRecords.remove(movedClient.getAddress());
                        }
                        if (!connectionRegistry.recordsByAddress.containsKey(movedClient.getAddress())) {
                            LogHelper.logInfo("MultipleGattClientsController", "Move record to Temp map: " + movedClient.getAddress());
                            connectionRegistry.recordsByAddress.put(movedClient.getAddress(), movedClient);
                        }
                    }
                }
                // record is not null here because the null case returned above. Clearing
                // reconnectPending stops a later drop from reconnecting again through this branch.
                client.reconnectCount++;
                client.serverRecord.reconnectPending = false;
                Message message = client.handler.obtainMessage();
                message.what = 3;
                // Message 3 passes reconnectCount, now 1, as the attempt, so connect keeps the
                // count instead of resetting it.
                GattClient.this.handler.sendMessageDelayed(message, 5000);
            } else if (what == 14) {
                GattClient client = GattClient.this;
                client.state = ConnectState.CONNECT_FINISH;
                BleGattManager.getInstance().registry.removeRecord(GattClient.this);
                ConnectionRegistry connectionRegistry = BleGattManager.getInstance().registry;
                GattClient lruClient = GattClient.this;
                // Inverse of the move in message 2. The client is added to lruRecords only if its
                // address is absent.
                synchronized (connectionRegistry) {
                    if (lruClient != null) {
                        if (!connectionRegistry.lruRecords.containsKey(lruClient.getAddress())) {
                            connectionRegistry.lruRecords.put(lruClient.getAddress(), lruClient);
                        }
                    }
                }
                // Each sender of 14 stores gatt.getDevice() in obj, and this branch reads its
                // address and bond state from it.
                BluetoothDevice device = (BluetoothDevice) msg.obj;
                ServerRecord record = client.serverRecord;
                // Pending requests are sent right away unless pairing state still has to be exchanged
                boolean sendNow = true;
                if (record != null && record.needPair) {
                    String address = device.getAddress();
                    int bondState = device.getBondState();
                    LogHelper.logInfo("MotoBleGattClient", "Need to pair, exchanging pairing state with " + address + ", local pair state = " + bondState);
                    // exchangingPairState marks the next onCharacteristicWrite as the reply to this
                    // exchange rather than a request result. It is cleared there, or below if the
                    // write is not sent.
                    record.exchangingPairState = true;
                    LogHelper.logInfo("MotoBleServerRecord", "Exchange pairing state: " + bondState);
                    // Searches the characteristics collected by onServicesDiscovered for the pair
                    // characteristic; the first one whose UUID matches is used.
                    Iterator<BluetoothGattCharacteristic> it = record.characteristics.iterator();
                    BluetoothGattCharacteristic pairCharacteristic = null;
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        BluetoothGattCharacteristic next = it.next();
                        if (BleConstants.CHARACTERISTIC_UUID_724.equals(next.getUuid())) {
                            LogHelper.logInfo("MotoBleServerRecord", "ReadyFor pair write characteristic found.");
                            pairCharacteristic = next;
                            break;
                        }
                    }
                    boolean written;
                    if (pairCharacteristic != null) {
                        if (record.gatt != null) {
                            byte[] value = null;
                            // Maps the local bond state to the byte sent. BOND_NONE sends 17 and
                            // BOND_BONDED sends 0; these are the two values onCharacteristicWrite
                            // accepts back as the remote state. BOND_BONDING or any other state
                            // leaves value null, so nothing is written.
                            if (bondState != BluetoothDevice.BOND_NONE) {
                                if (bondState != BluetoothDevice.BOND_BONDED) {
                                    LogHelper.logWarn("MotoBleServerRecord", "Invalid pairing state: " + bondState);
                                } else {
                                    value = new byte[]{0};
                                }
                            } else {
                                value = new byte[]{17};
                            }
                            // If setValue fails or there is no value, written stays false and the
                            // fallback below runs.
                            if (value != null && pairCharacteristic.setValue(value)) {
                                // localBondState holds the local bond state here;
                                // handleRemoteBondState tests it against 12.
                                record.localBondState = bondState;
                                // writeCharacteristic only reports whether the write was queued.
                                // The remote's answer arrives as the status of
                                // onCharacteristicWrite.
                                written = record.gatt.writeCharacteristic(pairCharacteristic);
                                LogHelper.logInfo("MotoBleServerRecord", "send pair write characteristic: " + written);
                            } else {
                                LogHelper.logDebug("MotoBleServerRecord", "The pairing state could not be stored locally.");
                                written = false;
                            }
                        } else {
                            LogHelper.logDebug("MotoBleServerRecord", "Exception: No available server device.");
                            written = false;
                        }
                    } else {
                        LogHelper.logDebug("MotoBleServerRecord", "Can not find pair_write_characteristic.");
                        written = false;
                    }
                    // If the exchange could not be sent and the device is unbonded, bonding starts
                    // directly. If createBond returns false, message 6 tears down. A bonded device
                    // sends the requests; a bonding one waits for the bond like createBond.
                    if (!written) {
                        LogHelper.logInfo("MotoBleGattClient", "Exchange pair state failed, check if need to create bond.");
                        record.exchangingPairState = false;
                        if (bondState == BluetoothDevice.BOND_NONE) {
                            LogHelper.logInfo("MotoBleGattClient", "Local unpair, start bonding to: " + device.getAddress());
                            client.registerPairingReceiver();
                            boolean createBond = device.createBond();
                            LogHelper.logInfo("MotoBleGattClient", "createBond result = " + createBond);
                            if (createBond) {
                                // bonding marks a bonding in progress. The receiver clears it on
                                // any bond state except BOND_BONDING, and disconnectGatt clears it
                                // too.
                                record.bonding = true;
                            } else {
                                Message message = client.handler.obtainMessage();
                                message.what = 6;
                                client.handler.sendMessage(message);
                            }
                        } else if (bondState == BluetoothDevice.BOND_BONDED) {
                            // Already bonded, so the queued requests are released without an
                            // exchange.
                            record.close();
                        } else {
                            // Bond already in progress: the receiver waits for its outcome, BONDED
                            // releasing the requests and NONE failing with 7.
                            client.registerPairingReceiver();
                            record.bonding = true;
                        }
                    }
                    // Otherwise requests stay queued. A later record.close(), after bonding or a
                    // good exchange, releases them.
                    sendNow = false;
                } else {
                    LogHelper.logInfo("MotoBleGattClient", "Gatt request no need to pair.");
                }
                // No pairing is needed, so close releases the queued requests at once.
                if (sendNow) {
                    ServerRecord current = GattClient.this.serverRecord;
                    if (current != null) {
                        current.close();
                    }
                }
            } else if (what == 3) {
                GattClient client = GattClient.this;
                ServerRecord record = client.serverRecord;
                if (record != null) {
                    client.connect(record, client.reconnectCount);
                } else {
                    LogHelper.logInfo("MotoBleGattClient", "Unable to reconnect due to record is empty.");
                }
            } else if (what == 12) {
                GattClient client = GattClient.this;
                ServerRecord record = client.serverRecord;
                if (record != null && record.gatt != null) {
                    LogHelper.logInfo("MotoBleServerRecord", "address " + record.address + " requestMtu: " + 516);
                    result = record.gatt.requestMtu(516);
                }
                if (!result) {
                    Message message = client.handler.obtainMessage();
                    message.what = 13;
                    GattClient.this.handler.sendMessage(message);
                }
            } else if (what == 4 || what == 6 || what == 7 || what == 9 || what == 11 || what == 13) {
                GattClient client = GattClient.this;
                client.state = ConnectState.CONNECT_FAILURE;
                // Disconnects before close. Passing false skips the pending-request check that a
                // forced disconnect makes.
                client.disconnectGatt(false);
                GattClient.this.refreshDeviceCache();
                GattClient.this.closeGatt();
                GattClient.this.unregisterPairingReceiver();
                GattClient.this.handler.removeCallbacksAndMessages(null);
                BleGattManager.getInstance().registry.removeRecord(GattClient.this);
                ServerRecord record = GattClient.this.serverRecord;
                if (record != null) {
                    record.completeRequest("MotoBleGattClient", msg.what == 4 ? 34 : 33);
                }
            } else if (what == 5) {
                LogHelper.logInfo("MotoBleGattClient", "No consent pairing request, start next step.");
                GattClient.this.unregisterPairingReceiver();
                GattClient client = GattClient.this;
                ServerRecord record = client.serverRecord;
                if (record != null) {
                    record.waitingConsentPair = false;
                }
                // If the link is already up, this starts the discovery that
                // onConnectionStateChange held back during the wait. If it is not, the later
                // STATE_CONNECTED callback starts discovery, since waitingConsentPair is now
                // false.
                if (client.state == ConnectState.CONNECT_CONNECTED) {
                    Message message = client.handler.obtainMessage();
                    message.what = 8;
                    GattClient.this.handler.sendMessageDelayed(message, 500);
                    return;
                }
                LogHelper.logInfo("MotoBleGattClient", "GATT current lastState = " + GattClient.this.state);
            } else if (what == 8) {
                GattClient client = GattClient.this;
                ServerRecord record = client.serverRecord;
                if (!(record == null || record.gatt == null)) {
                    result = record.gatt.discoverServices();
                    LogHelper.logInfo("MotoBleServerRecord", "discoverServices: " + record.address + " = " + result);
                }
                if (!result) {
                    Message message = GattClient.this.handler.obtainMessage();
                    message.what = 9;
                    GattClient.this.handler.sendMessage(message);
                }
            } else if (what != 10) {
                super.handleMessage(msg);
            } else {
                GattClient client = GattClient.this;
                ServerRecord record = client.serverRecord;
                if (record != null) {
                    if (record.gatt != null && record.descriptor != null) {
                        LogHelper.logInfo("MotoBleServerRecord", "cccd subscribe: " + true);
                        record.descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        result = record.gatt.writeDescriptor(record.descriptor);
                        LogHelper.logInfo("MotoBleServerRecord", "cccd writeDescriptor: " + result);
                    } else {
                        LogHelper.logDebug("MotoBleServerRecord", "Client characteristic configuration descriptor is null");
                    }
                }
                if (!result) {
                    Message message = GattClient.this.handler.obtainMessage();
                    message.what = 11;
                    GattClient.this.handler.sendMessage(message);
                }
            }
        }
    }

    /**
     * Follows bond-state changes and pairing requests for this session's address only. Broadcasts
     * for other devices are logged and ignored.
     */
    public final BroadcastReceiver pairingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String address = null;
            String action = intent.getAction();
            LogHelper.logInfo("MotoBleGattClient", "GattClient pairing state onReceive: " + action);
            if ("android.bluetooth.device.action.BOND_STATE_CHANGED".equalsIgnoreCase(action)) {
                BluetoothDevice extraDevice = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                if (extraDevice != null) {
                    address = extraDevice.getAddress();
                }
                // A missing extra gives Integer.MIN_VALUE. That only clears bonding below, since
                // it is neither BONDED nor NONE.
                int bondState = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", Integer.MIN_VALUE);
                LogHelper.logInfo("MotoBleGattClient", "Device " + address + " bond state: " + bondState);
                // isRecordAddress is false when serverRecord is null, so the record is not null
                // inside this block.
                if (GattClient.isRecordAddress(GattClient.this, address)) {
                    if (bondState != BluetoothDevice.BOND_BONDING) {
                        GattClient.this.serverRecord.bonding = false;
                    }
                    if (bondState == BluetoothDevice.BOND_BONDED) {
                        ServerRecord record = GattClient.this.serverRecord;
                        // Bonding finished during the consent wait: discovery starts after the
                        // same 500 ms delay as on link up, and the requests stay queued. Otherwise
                        // close releases the requests that were waiting for the bond.
                        if (record.waitingConsentPair) {
                            LogHelper.logInfo("MotoBleGattClient", "Handle consent pair request success.");
                            GattClient.this.serverRecord.waitingConsentPair = false;
                            Message message = GattClient.this.handler.obtainMessage();
                            message.what = 8;
                            GattClient.this.handler.sendMessageDelayed(message, 500);
                            return;
                        }
                        record.close();
                    } else if (bondState == BluetoothDevice.BOND_NONE) {
                        GattClient client = GattClient.this;
                        ServerRecord record = client.serverRecord;
                        if (record.waitingConsentPair) {
                            record.waitingConsentPair = false;
                        }
                        Message message = client.handler.obtainMessage();
                        message.what = 7;
                        GattClient.this.handler.sendMessage(message);
                    }
                } else {
                    LogHelper.logDebug("MotoBleGattClient", "Ignore unknown device bond state: " + address);
                }
            } else if ("android.bluetooth.device.action.PAIRING_REQUEST".equalsIgnoreCase(action)) {
                BluetoothDevice extraDevice = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                if (extraDevice != null) {
                    address = extraDevice.getAddress();
                }
                int variant = intent.getIntExtra("android.bluetooth.device.extra.PAIRING_VARIANT", Integer.MIN_VALUE);
                LogHelper.logInfo("MotoBleGattClient", "Device " + address + ", type = " + variant);
                if (GattClient.isRecordAddress(GattClient.this, address)) {
                    GattClient client = GattClient.this;
                    ServerRecord record = client.serverRecord;
                    // Only variant 3 during the consent wait is acted on: the timeout 5 is
                    // cancelled, the wait ends and the session fails through 7. Any other variant,
                    // or a request outside the wait, is ignored.
                    if (record.waitingConsentPair && variant == 3) {
                        client.handler.removeMessages(5);
                        LogHelper.logInfo("MotoBleGattClient", "Handle consent pair request setConfirmation, result = " + false);
                        GattClient.this.serverRecord.waitingConsentPair = false;
                        Message message = GattClient.this.handler.obtainMessage();
                        message.what = 7;
                        GattClient.this.handler.sendMessage(message);
                        return;
                    }
                    return;
                }
                LogHelper.logDebug("MotoBleGattClient", "Ignore unknown device pair request: " + address);
            }
        }
    };
    public BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override // android.bluetooth.BluetoothGattCallback
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Holds CONNECTED both as the value stored on link up and as the value compared
            // against state on a drop.
            ConnectState connectState = ConnectState.CONNECT_CONNECTED;
            String address = gatt.getDevice().getAddress();
            LogHelper.logInfo("MotoBleGattClient", "onConnectionStateChange: device name = " + gatt.getDevice().getName() + "; address = " + address + "; status = " + status + "; newState = " + newState);
            if (GattClient.isRecordAddress(GattClient.this, address)) {
                // Any state change for this address cancels the 10 s connect timeout.
                GattClient.this.handler.removeMessages(4);
                GattClient.this.serverRecord.gatt = gatt;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    LogHelper.logInfo("MotoBleGattClient", "Add new server: " + address);
                    GattClient client = GattClient.this;
                    client.state = connectState;
                    // During the consent wait, discovery is left to message 5 or to the receiver's
                    // BONDED branch.
                    if (client.serverRecord.waitingConsentPair) {
                        LogHelper.logInfo("MotoBleGattClient", "Connection changed, still waiting for consent request.");
                        return;
                    }
                    Message message = client.handler.obtainMessage();
                    message.what = 8;
                    GattClient.this.handler.sendMessageDelayed(message, 500);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    LogHelper.logInfo("MotoBleGattClient", "Delete server: " + address);
                    GattClient client = GattClient.this;
                    ConnectState lastState = client.state;
                    // A drop during setup posts 1, and a drop after FINISH posts 2. In IDLE,
                    // FAILURE or DISCONNECT, no message is posted.
                    if (lastState == ConnectState.CONNECT_CONNECTING || lastState == connectState) {
                        Message message = client.handler.obtainMessage();
                        message.what = 1;
                        message.obj = new IntHolder(status);
                        GattClient.this.handler.sendMessage(message);
                    } else if (lastState == ConnectState.CONNECT_FINISH) {
                        Message message = client.handler.obtainMessage();
                        message.what = 2;
                        message.obj = new IntHolder(status);
                        GattClient.this.handler.sendMessage(message);
                    }
                }
            } else {
                LogHelper.logWarn("MotoBleGattClient", "Ignore unknown address = " + address);
            }
        }

        @Override // android.bluetooth.BluetoothGattCallback
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LogHelper.logInfo("MotoBleGattClient", "onServicesDiscovered: " + gatt.getDevice().getAddress() + " status = " + status);
            ServerRecord serverRecord = GattClient.this.serverRecord;
            // ready is set by a successful discovery, so a repeated callback returns early.
            // connect clears it for every new link.
            if (serverRecord.ready) {
                return;
            }
            serverRecord.gatt = gatt;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // serverRecord.type selects the device type. Only type 1 is handled; any other type
                // ends with message 9.
                int deviceType = serverRecord.type;
                LogHelper.logInfo("MotoBleServerRecord", "discoverCharacteristics on device type = " + deviceType);
                boolean discovered = false;
                if (serverRecord.gatt != null) {
                    if (deviceType == 1) {
                        // Looks up the primary service. The 722 characteristic is required and
                        // subscribed; the 724 pair characteristic is optional.
                        UUID serviceUuid = BleConstants.PRIMARY_UUID;
                        if (serviceUuid != null) {
                            LogHelper.logInfo("MotoBleServerRecord", "discover service UUID: " + serviceUuid.toString());
                            BluetoothGattService service = serverRecord.gatt.getService(serviceUuid);
                            if (service != null) {
                                if (deviceType == 1) {
                                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleConstants.CHARACTERISTIC_UUID_722);
                                    if (characteristic == null) {
                                        LogHelper.logDebug("MotoBleServerRecord", "ReadyFor characteristic NOT found.");
                                    } else {
                                        LogHelper.logInfo("MotoBleServerRecord", "ReadyFor characteristic found.");
                                        serverRecord.characteristics.add(characteristic);
                                        BluetoothGatt recordGatt = serverRecord.gatt;
                                        if (recordGatt == null) {
                                            LogHelper.logDebug("MotoBleServerRecord", "BluetoothGatt not initialized");
                                        } else {
                                            // setCharacteristicNotification only enables local
                                            // delivery. The remote side is switched on by the
                                            // descriptor write in message 10.
                                            boolean notificationSet = recordGatt.setCharacteristicNotification(characteristic, true);
                                            // Stored for message 10. If the characteristic has no
                                            // such descriptor, this is null and message 10 fails
                                            // with 11.
                                            serverRecord.descriptor = characteristic.getDescriptor(BleConstants.CLIENT_CONFIG_DESCRIPTOR_UUID);
                                            LogHelper.logInfo("MotoBleServerRecord", "setCharacteristicNotification: " + notificationSet + ", uuid: " + characteristic.getUuid());
                                        }
                                        BluetoothGattCharacteristic pairCharacteristic = service.getCharacteristic(BleConstants.CHARACTERISTIC_UUID_724);
                                        if (pairCharacteristic != null) {
                                            LogHelper.logInfo("MotoBleServerRecord", "ReadyFor pair characteristic found.");
                                            serverRecord.characteristics.add(pairCharacteristic);
                                        } else {
                                            LogHelper.logWarn("MotoBleServerRecord", "ReadyFor pair characteristic NOT found.");
                                        }
                                        // ready is set even without the pair characteristic. In
                                        // that case message 14 finds none and falls back to the
                                        // local bond state.
                                        serverRecord.ready = true;
                                        discovered = true;
                                    }
                                } else {
                                    serverRecord.ready = true;
                                    discovered = true;
                                }
                            } else {
                                // The service is missing: the remote services are logged and
                                // discovered stays false, which leads to 9.
                                List<BluetoothGattService> services = serverRecord.gatt.getServices();
                                LogHelper.logDebug("MotoBleServerRecord", "Can't find gatt service, remote device's services:");
                                for (BluetoothGattService remoteService : services) {
                                    LogHelper.logDebug("MotoBleServerRecord", remoteService.getUuid().toString());
                                }
                            }
                        } else {
                            LogHelper.logDebug("MotoBleServerRecord", "Remote gattServiceUuid is null.");
                        }
                    } else {
                        LogHelper.logDebug("MotoBleServerRecord", "Invalid device type: " + deviceType);
                    }
                }
                // Type 1 enables indications first (10). Otherwise the session is marked connected
                // and the MTU is requested. If mtu already holds 516 or more, setup finishes
                // after 150 ms instead.
                if (discovered) {
                    GattClient client = GattClient.this;
                    ServerRecord record = client.serverRecord;
                    if (record.type == 1) {
                        Message message = client.handler.obtainMessage();
                        message.what = 10;
                        GattClient.this.handler.sendMessage(message);
                    } else {
                        record.connected = true;
                        if (record.mtu >= 516) {
                            Message message = client.handler.obtainMessage();
                            message.what = 14;
                            message.obj = gatt.getDevice();
                            GattClient.this.handler.sendMessageDelayed(message, 150);
                        } else {
                            Message message = client.handler.obtainMessage();
                            message.what = 12;
                            GattClient.this.handler.sendMessage(message);
                        }
                    }
                    return;
                }
            }
            // Reached on a failed status, a null gatt, an unsupported type, or a missing service
            // or 722 characteristic.
            Message message = GattClient.this.handler.obtainMessage();
            message.what = 9;
            GattClient.this.handler.sendMessage(message);
        }

        @Override // android.bluetooth.BluetoothGattCallback
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            LogHelper.logInfo("MotoBleGattClient", "onCharacteristicRead: " + gatt.getDevice().getAddress() + " status = " + status);
            // Reads only store the gatt and log the value; no request is completed here.
            GattClient.this.serverRecord.gatt = gatt;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] value = characteristic.getValue();
                LogHelper.logInfo("MotoBleGattClient", "server->client send data = " + BleUtils.toHex(value, " "));
            }
        }

        @Override // android.bluetooth.BluetoothGattCallback
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            LogHelper.logError("MotoBleGattClient", "onCharacteristicWrite: " + gatt.getDevice().getAddress() + " status = " + status);
            ServerRecord serverRecord = GattClient.this.serverRecord;
            serverRecord.gatt = gatt;
            // Both flags must be set for this write to count as the reply to the pairing exchange
            // sent by message 14. The status is read as the remote bond state: 0 or 17 are
            // handled, and anything else fails through 6.
            if (serverRecord.needPair & serverRecord.exchangingPairState) {
                serverRecord.exchangingPairState = false;
                if (status == 0 || status == 17) {
                    LogHelper.logInfo("MotoBleGattClient", "Remote device pairing state = " + status);
                    GattClient.this.handleRemoteBondState(gatt, status);
                    return;
                }
                LogHelper.logWarn("MotoBleGattClient", "Remote device pairing state is invalid, disconnect gatt.");
                Message message = GattClient.this.handler.obtainMessage();
                message.what = 6;
                GattClient.this.handler.sendMessage(message);
                return;
            }
            // Any other write completes the current request with the GATT status.
            serverRecord.completeRequest("MotoBleGattClient", status);
        }

        @Override // android.bluetooth.BluetoothGattCallback
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            LogHelper.logInfo("MotoBleGattClient", "onDescriptorWrite: " + gatt.getDevice().getAddress() + " status = " + status);
            GattClient client = GattClient.this;
            ServerRecord record = client.serverRecord;
            record.gatt = gatt;
            // connected tells onMtuChanged that discovery and subscription are done. A failed
            // write fails through 11.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                record.connected = true;
                // mtu holds the MTU recorded by onMtuChanged. At 516 or more, setup finishes
                // after 150 ms without another MTU request.
                if (record.mtu >= 516) {
                    Message message = client.handler.obtainMessage();
                    message.what = 14;
                    message.obj = gatt.getDevice();
                    GattClient.this.handler.sendMessageDelayed(message, 150);
                } else {
                    Message message = client.handler.obtainMessage();
                    message.what = 12;
                    GattClient.this.handler.sendMessage(message);
                }
                return;
            }
            Message message = client.handler.obtainMessage();
            message.what = 11;
            GattClient.this.handler.sendMessage(message);
        }

        @Override // android.bluetooth.BluetoothGattCallback
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String address = gatt.getDevice().getAddress();
            LogHelper.logError("MotoBleGattClient", "onCharacteristicChanged: " + address);
            GattClient.this.serverRecord.gatt = gatt;
            byte[] value = characteristic.getValue();
            LogHelper.logInfo("MotoBleGattClient", "server->client notify data = " + BleUtils.toHex(value, " "));
            GattClient client = GattClient.this;
            // Each notification is handed to post, with no delay, as a NotificationTask carrying
            // type 1, the address and the value.
            client.post(new NotificationTask(client, 1, address, value), 0);
        }

        @Override // android.bluetooth.BluetoothGattCallback
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            String address = gatt.getDevice().getAddress();
            LogHelper.logInfo("MotoBleGattClient", "onMtuChanged: " + address + " mtu = " + mtu + ", status = " + status);
            GattClient client = GattClient.this;
            ServerRecord serverRecord = client.serverRecord;
            serverRecord.gatt = gatt;
            // A failed MTU exchange fails through 13.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only the first successful change to 516 or more is recorded in mtu; smaller
                // or repeated values are ignored. A smaller one in answer to message 12 is all the
                // remote takes, so setup finishes with it.
                if (serverRecord.mtu != 0 || mtu < 516) {
                    LogHelper.logWarn("MotoBleGattClient", "Ignore this gatt mtu, current mMtu:" + GattClient.this.serverRecord.mtu);
                    // Example: the remote answers message 12 with 247. mtu stays 0, and because
                    // the session is connected, not waiting for consent and in CONNECTED, setup
                    // finishes after 150 ms. An answer that arrives before discovery completes is
                    // dropped with no message.
                    if (serverRecord.mtu == 0 && serverRecord.connected && !serverRecord.waitingConsentPair && client.state == ConnectState.CONNECT_CONNECTED) {
                        Message message = client.handler.obtainMessage();
                        message.what = 14;
                        message.obj = gatt.getDevice();
                        GattClient.this.handler.sendMessageDelayed(message, 150);
                    }
                    return;
                }
                LogHelper.logInfo("MotoBleGattClient", "Device " + address + " mtu is changed to: " + mtu);
                // Recorded once: because mtu is now non-zero, later changes take the ignore branch
                // above.
                serverRecord.mtu = mtu;
                // While awaiting consent pairing or before discovery finished, setup is not
                // completed here. The discovery and descriptor paths send 14 once they see
                // mtu >= 516.
                if (serverRecord.waitingConsentPair || !serverRecord.connected) {
                    LogHelper.logInfo("MotoBleGattClient", "MTU is changed, still waiting for consent pair request or discover service");
                    return;
                }
                Message message = client.handler.obtainMessage();
                message.what = 14;
                message.obj = gatt.getDevice();
                GattClient.this.handler.sendMessageDelayed(message, 150);
                return;
            }
            Message message = client.handler.obtainMessage();
            message.what = 13;
            GattClient.this.handler.sendMessage(message);
        }
    };

    /**
     * The handler runs on the main looper whichever thread creates the client, so the steps never
     * run in parallel with each other.
     */
    public GattClient(Context context, BluetoothManager bluetoothManager, BaseGattDevice.Listener callbackRegistry, BluetoothDevice bluetoothDevice) {
        super(context, bluetoothManager, callbackRegistry);
        this.device = bluetoothDevice;
        this.handler = new GattHandler(Looper.getMainLooper());
    }

    /**
     * Local bonded with remote 0: both bonded, so requests are released. Local bonded with remote
     * 17: reconnectPending is set, so a drop after finish retries via message 2. Local unbonded with
     * remote 0: reconnectPending is set and the link is disconnected, so 2 reconnects once. Both unbonded:
     * bonding starts, and failure ends with 7.
     */
    private void handleRemoteBondState(BluetoothGatt gatt, int remoteState) {
        BluetoothDevice remoteDevice = gatt.getDevice();
        // localBondState was saved by message 14 just before the exchange write, so this compares
        // the local bond state as it was then.
        boolean localBonded = this.serverRecord.localBondState == BluetoothDevice.BOND_BONDED;
        LogHelper.logInfo("MotoBleGattClient", "handleRemoteBondState: local = " + localBonded + ", remote = " + remoteState);
        if (localBonded) {
            if (remoteState == 0) {
                LogHelper.logInfo("MotoBleGattClient", "Both paired, send gatt request immediately.");
                this.serverRecord.close();
            } else if (remoteState == 17) {
                LogHelper.logInfo("MotoBleGattClient", "Local paired, remote unpaired, try to unpair local then connect again.");
                this.serverRecord.reconnectPending = true;
                LogHelper.logInfo("MotoBleGattClient", "remove bond: " + remoteDevice.getAddress() + " ret = " + false);
            }
        } else if (remoteState == 0) {
            LogHelper.logWarn("MotoBleGattClient", "Local unpaired, remote paired, disconnect and retry connect again.");
            this.serverRecord.reconnectPending = true;
            // state is FINISH at this point, so the drop posts message 2. There reconnectPending
            // with count 0 leads to one reconnect after 5000 ms.
            disconnectGatt(false);
        } else if (remoteState == 17) {
            LogHelper.logInfo("MotoBleGattClient", "Both unpaired, start pairing to: " + remoteDevice.getAddress());
            registerPairingReceiver();
            boolean createBond = remoteDevice.createBond();
            LogHelper.logInfo("MotoBleGattClient", "Both unpaired, createBond result = " + createBond);
            if (createBond) {
                this.serverRecord.bonding = true;
                return;
            }
            Message obtainMessage = this.handler.obtainMessage();
            obtainMessage.what = 7;
            this.handler.sendMessage(obtainMessage);
        }
    }

    /**
     * Registers for PAIRING_REQUEST and BOND_STATE_CHANGED at system high priority. The flag is
     * set first, so a second call only logs.
     */
    public final void registerPairingReceiver() {
        if (!this.receiverRegistered) {
            LogHelper.logInfo("MotoBleGattClient", "registerPairingStateReceiver");
            this.receiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            intentFilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
            intentFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
            this.context.registerReceiver(this.pairingReceiver, intentFilter);
            return;
        }
        LogHelper.logInfo("MotoBleGattClient", "Has registered pairing receiver.");
    }

    /**
     * Called in every teardown path; it does nothing when the receiver is not registered.
     */
    public final void unregisterPairingReceiver() {
        if (this.receiverRegistered) {
            LogHelper.logInfo("MotoBleGattClient", "unregisterPairingStateReceiver");
            this.receiverRegistered = false;
            this.context.unregisterReceiver(this.pairingReceiver);
        }
    }

    /**
     * Opens a new LE link for session. Only attempt 0 resets reconnectCount; reconnects from
     * message 3 pass the current count. It reads this.serverRecord as well as session, so the
     * field must be set before the call when pairing is needed.
     */
    public synchronized void connect(ServerRecord session, int attempt) {
        LogHelper.logInfo("MotoBleGattClient", "Connect to: " + session.address + ", attempt = " + (attempt + 1));
        if (attempt == 0) {
            this.reconnectCount = 0;
        }
        // Every connection discovers the services anew; the characteristics of a closed gatt are
        // dropped.
        session.ready = false;
        session.characteristics.clear();
        // The remote is expected to start pairing when needPair is set and the device is unbonded.
        // The receiver is registered and message 5 ends the wait after 2000 ms.
        if (session.needPair && this.device.getBondState() == BluetoothDevice.BOND_NONE) {
            LogHelper.logInfo("MotoBleGattClient", "Local unpair, start waiting for consent pair request in " + 2000 + "ms.");
            Message obtainMessage = this.handler.obtainMessage();
            obtainMessage.what = 5;
            this.handler.sendMessageDelayed(obtainMessage, 2000);
            this.serverRecord.waitingConsentPair = true;
            registerPairingReceiver();
        }
        this.state = ConnectState.CONNECT_CONNECTING;
        // Opened with autoConnect false and TRANSPORT_LE; the callback events drive the rest of
        // the setup.
        BluetoothGatt connectGatt = this.device.connectGatt(this.context, false, this.gattCallback, BluetoothDevice.TRANSPORT_LE);
        if (connectGatt != null) {
            ServerRecord serverRecord = this.serverRecord;
            if (serverRecord != null) {
                serverRecord.gatt = connectGatt;
            }
            Message obtainMessage2 = this.handler.obtainMessage();
            obtainMessage2.what = 4;
            // Connect timeout: message 4 fails the session with 34 unless onConnectionStateChange
            // cancels it first.
            this.handler.sendMessageDelayed(obtainMessage2, 10000);
            return;
        }
        // connectGatt returned null, so the session is torn down at once, completed with 36 and
        // removed from the registry.
        LogHelper.logDebug("MotoBleGattClient", "Unable to connect to the remote device.");
        this.state = ConnectState.CONNECT_FAILURE;
        disconnectGatt(false);
        refreshDeviceCache();
        closeGatt();
        unregisterPairingReceiver();
        this.handler.removeCallbacksAndMessages(null);
        ServerRecord serverRecord = this.serverRecord;
        if (serverRecord != null) {
            serverRecord.completeRequest("MotoBleGattClient", 36);
        }
        BleGattManager.getInstance().registry.removeRecord(this);
    }

    /**
     * With force true, the disconnect is skipped while requests are queued or running. With false,
     * the link is always dropped if a gatt exists. Both clear the bonding flag.
     */
    public final void disconnectGatt(boolean force) {
        LogHelper.logInfo("MotoBleGattClient", "disconnectGatt, isActive = " + force);
        ServerRecord serverRecord = this.serverRecord;
        if (serverRecord != null) {
            if (serverRecord.bonding) {
                serverRecord.bonding = false;
                serverRecord.gatt.getDevice();
                LogHelper.logInfo("MotoBleServerRecord", serverRecord.address + " cancelPair: " + false);
            }
            if (force) {
                // pendingQueue and runningCount are read under serverRecord.lock.
                synchronized (serverRecord.lock) {
                    if (serverRecord.pendingQueue.size() > 0 || serverRecord.runningCount > 0) {
                        LogHelper.logInfo("MotoBleServerRecord", "Ignore disconnect due to there is pending request.");
                        return;
                    }
                }
            }
            BluetoothGatt bluetoothGatt = serverRecord.gatt;
            if (bluetoothGatt != null) {
                bluetoothGatt.disconnect();
            }
            return;
        }
        LogHelper.logWarn("MotoBleGattClient", "Server doesn't exist.");
    }

    /**
     * Asks the stack to refresh the cached services of the current gatt. Any exception, including
     * a missing method, is logged and swallowed, so teardown continues.
     */
    public final void refreshDeviceCache() {
        LogHelper.logInfo("MotoBleGattClient", "refreshDeviceCache");
        ServerRecord serverRecord = this.serverRecord;
        if (serverRecord != null) {
            // BluetoothGatt.refresh() is hidden, so it is called through reflection
            try {
                Method method = BluetoothGatt.class.getMethod("refresh");
                if (method != null) {
                    BluetoothGatt bluetoothGatt = serverRecord.gatt;
                    if (bluetoothGatt != null) {
                        LogHelper.logInfo("MotoBleServerRecord", "refreshDeviceCache, is success:  " + ((Boolean) method.invoke(bluetoothGatt)).booleanValue());
                    }
                }
            } catch (Exception e) {
                LogHelper.logInfo("MotoBleServerRecord", "exception occur while refreshing device: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            LogHelper.logWarn("MotoBleGattClient", "Server doesn't exist.");
        }
    }

    /**
     * Closes the gatt but leaves it in serverRecord.gatt; the next connect replaces it.
     */
    public final void closeGatt() {
        LogHelper.logInfo("MotoBleGattClient", "closeGatt");
        ServerRecord serverRecord = this.serverRecord;
        if (serverRecord != null) {
            BluetoothGatt bluetoothGatt = serverRecord.gatt;
            if (bluetoothGatt != null) {
                bluetoothGatt.close();
                return;
            }
            return;
        }
        LogHelper.logWarn("MotoBleGattClient", "Server doesn't exist.");
    }

    /**
     * Full reset to IDLE. After serverRecord becomes null, handler branches do nothing for this
     * session and sendGattRequest answers with 37.
     */
    @Override // ble.gatt.BaseGattDevice
    public void cleanUp() {
        LogHelper.logInfo("MotoBleGattClient", "Clean up the gatt connection.");
        this.state = ConnectState.CONNECT_IDLE;
        disconnectGatt(false);
        refreshDeviceCache();
        closeGatt();
        this.reconnectCount = 0;
        unregisterPairingReceiver();
        this.handler.removeCallbacksAndMessages(null);
        this.serverRecord = null;
    }

    /**
     * type and address are only logged. The request joins the session queue along with whether
     * setup has reached FINISH, and without a session the callback gets 37 at once.
     */
    @Override // ble.gatt.BaseGattDevice
    public void sendGattRequest(int type, String address, byte[] data, IGattRequestCallback callback) {
        LogHelper.logInfo("MotoBleGattClient", "sendGattRequest type = " + type + "; address = " + address + "; data = " + BleUtils.toHex(data, " "));
        ServerRecord serverRecord = this.serverRecord;
        if (serverRecord != null) {
            serverRecord.enqueueRequest("MotoBleGattClient", new BleGattRequest(data, callback), this.state == ConnectState.CONNECT_FINISH);
            return;
        }
        try {
            callback.onGattRequestResult(37);
        } catch (RemoteException e) {
            LogHelper.logDebug("MotoBleGattClient", e.toString());
        }
    }

    /**
     * Taken from the device, so it is available even when there is no session.
     */
    @Override // ble.gatt.BaseGattDevice
    public String getAddress() {
        return this.device.getAddress();
    }

    /**
     * Case-insensitive match of the session address against an address. It is false when there is no
     * session or no tag.
     */
    public static boolean isRecordAddress(GattClient client, String address) {
        ServerRecord serverRecord = client.serverRecord;
        // A null address gives false, since equalsIgnoreCase returns false for null.
        if (serverRecord != null && serverRecord.address != null && serverRecord.address.equalsIgnoreCase(address)) {
            return true;
        }
        return false;
    }
}
