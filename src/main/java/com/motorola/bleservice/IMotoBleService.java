/*
 * Defines the main Binder API of the BLE service: advertising, device scanning, capability
 * settings, device id changes, GATT notification registration, GATT requests and connection
 * queries, each mapped to a fixed transaction code from 1 to 13. A client calls a Proxy method,
 * which writes the interface token and the arguments into a Parcel, sends it with a blocking
 * transact, and reads back any exception and return value. On the service side, Stub.onTransact
 * matches the code, reads the arguments in the same order and calls the abstract method. Callback
 * arguments travel as binders and are turned back into IBleScanCallback, IGattNotificationCallback
 * or IGattRequestCallback on arrival, so the service can later call into the client.
 */
package com.motorola.bleservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMotoBleService extends IInterface {

    public static abstract class Stub extends Binder implements IMotoBleService {
        public static final int noFlags;

        /**
         * Registers this object under the service descriptor, so that queryLocalInterface on it
         * from the same process finds the implementation without needing a Proxy.
         */
        public Stub() {
            attachInterface(this, "com.motorola.bleservice.IMotoBleService");
        }

        /**
         * On the service side the Stub is itself the binder handed to clients, so asBinder returns
         * this; Proxy.asBinder instead returns the remote handle.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches an incoming call by its code. Each case first verifies the interface token,
         * then reads the arguments in exactly the order the matching Proxy method wrote them,
         * calls the implementation, and writes the no-exception marker followed by any result.
         * Returning true tells the Binder framework the code was handled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with the interface name and no token
                // check, so a caller can learn which interface this binder serves.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.motorola.bleservice.IMotoBleService");
                    return true;
                case 1: {
                    data.enforceInterface("com.motorola.bleservice.IMotoBleService");
                    boolean _result = startAdvertise();
                    reply.writeNoException();
                    // Booleans cross the parcel as ints, 1 for true and 0 for false, and the Proxy
                    // reads any non-zero value back as true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.motorola.bleservice.IMotoBleService");
                    boolean _result = stopAdvertise();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 3: {
                    data.enforceInterface("com.motorola.bleservice.IMotoBleService");
                    int _arg0 = data.readInt();
                    // The scan callback arrives as a strong binder; asInterface yields null for a
                    // null binder, the client's own object when both ends share a process, and a
                    // Proxy otherwise, so the implementation can call onScanningResult on it
                    // later.
                    IBleScanCallback _arg1 = IBleScanCallback.Stub.asInterface(data.readStrongBinder());
                    startScanDevice(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case 4: {
                    data.enforceInterface("com.motorola.bleservice.IMotoBleService");
                    // asInterface builds a new Proxy on every call, so for a remote client this
                    // object is not the same reference as the one passed to startScanDevice, even
                    // when it comes from the same client.
                    IBleScanCallback _arg0 = IBleScanCallback.Stub.asInterface(data.readStrongBinder());
                    stopScanDevice(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case 5: {
                    data.enforceInterface("com.motorola.bleservice.IMotoBleService");
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    // The flag was written as 1 or 0, and any non-zero int reads as true.
                    boolean _arg2 = data.readInt() != 0;
                    changeCapability(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case 6: {
                    data.enforceInterface("com.motorola.bleservice.IMotoBleService");
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    // setCapability takes the same category and id as changeCapability but no
                    // enable flag, and like it sends no result back.
                    setCapability(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case 7: {
                    data.enforceInterface("com.motorola.bleservice.IMotoBleService");
                    String _arg0 = data.readString();
                    // The int returned by queryCapability is written after the no-exception
                    // marker, which is the layout Proxy.queryCapability reads back.
                    int _result = queryCapability(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case 8: {
                    data.enforceInterface("com.motorola.bleservice.IMotoBleService");
                    // createByteArray reads a length followed by that many bytes; the length -1,
                    // written for a null array, gives null here, so changeDeviceId can receive
                    // null.
                    byte[] _arg0 = data.createByteArray();
                    changeDeviceId(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case 9: {
                    data.enforceInterface("com.motorola.bleservice.IMotoBleService");
                    int _arg0 = data.readInt();
                    // Notification callbacks are resolved like scan callbacks: null stays null, a
                    // same-process listener is used directly, and a remote one is wrapped in a
                    // Proxy.
                    IGattNotificationCallback _arg1 = IGattNotificationCallback.Stub.asInterface(data.readStrongBinder());
                    registerGattNotification(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case 10: {
                    data.enforceInterface("com.motorola.bleservice.IMotoBleService");
                    int _arg0 = data.readInt();
                    IGattNotificationCallback _arg1 = IGattNotificationCallback.Stub.asInterface(data.readStrongBinder());
                    // For a remote listener, unregistration gets a freshly built Proxy, not the
                    // object that was passed at registration.
                    unregisterGattNotification(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case 11: {
                    data.enforceInterface("com.motorola.bleservice.IMotoBleService");
                    String _arg0 = data.readString();
                    // disconnectGattService reports its outcome as a boolean, encoded as 1 or 0
                    // after the no-exception marker.
                    boolean _result = disconnectGattService(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 12: {
                    data.enforceInterface("com.motorola.bleservice.IMotoBleService");
                    // Arguments are read in the Proxy's order: type, address, notification flag,
                    // payload, callback. For example, sendGattRequest(2, addr, true, {0x01, 0x02},
                    // cb) is read as int 2, the address string, int 1 giving true, a byte array of
                    // length 2, and cb's binder.
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    boolean _arg2 = data.readInt() != 0;
                    byte[] _arg3 = data.createByteArray();
                    // IGattRequestCallback.Stub has no asInterface method, so the same
                    // local-or-Proxy lookup is written out inline here.
                    IBinder binder = data.readStrongBinder();
                    IGattRequestCallback _arg4;
                    // A client may send no callback binder, in which case the implementation
                    // receives null for cb.
                    if (binder == null) {
                        _arg4 = null;
                    } else {
                        // Resolve the callback locally if possible, otherwise wrap the remote binder
                        IInterface queryLocalInterface = binder.queryLocalInterface("com.motorola.bleservice.IGattRequestCallback");
                        _arg4 = queryLocalInterface != null && queryLocalInterface instanceof IGattRequestCallback
                                ? (IGattRequestCallback) queryLocalInterface
                                : new IGattRequestCallback.Stub.Proxy(binder);
                    }
                    sendGattRequest(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    return true;
                }
                case 13: {
                    data.enforceInterface("com.motorola.bleservice.IMotoBleService");
                    String _arg0 = data.readString();
                    boolean _result = isGattConnected(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                default:
                    // Unknown codes go to Binder.onTransact, which handles the framework's
                    // built-in transactions and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static {
            noFlags = 0;
        }

        /**
         * Client-side implementation that forwards each call through the held binder. Every method
         * follows one pattern: obtain two pooled Parcels, write the token and arguments, transact
         * with the method's code and flags 0, read the exception marker and any result, and
         * recycle both Parcels in finally, even when an exception is thrown.
         */
        public static class Proxy implements IMotoBleService {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public boolean startAdvertise() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.motorola.bleservice.IMotoBleService");
                    boolean _result = false;
                    // Flags 0 makes this a two-way call: the thread blocks until the service has
                    // run the method and filled _reply.
                    if (!this.remote.transact(1, _data, _reply, 0)) {
                        int unused = Stub.noFlags;
                    }
                    // readException must come first because the reply starts with the exception
                    // header; if the service reported an exception, it is rethrown here and the
                    // result int is never read.
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean stopAdvertise() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.motorola.bleservice.IMotoBleService");
                    boolean _result = false;
                    if (!this.remote.transact(2, _data, _reply, 0)) {
                        int unused = Stub.noFlags;
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends the device type and the callback's binder under code 3; passing cb across lets
             * the service later call onScanningResult back into this client.
             */
            public void startScanDevice(int deviceType, IBleScanCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.motorola.bleservice.IMotoBleService");
                    _data.writeInt(deviceType);
                    // A null callback is written as a null binder, which the Stub turns back into
                    // null.
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    if (!this.remote.transact(3, _data, _reply, 0)) {
                        int unused = Stub.noFlags;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void stopScanDevice(IBleScanCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.motorola.bleservice.IMotoBleService");
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    if (!this.remote.transact(4, _data, _reply, 0)) {
                        int unused = Stub.noFlags;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes category, id and enable in this order, which is the order case 5 of
             * onTransact reads them; changing one side alone would misread every following field.
             */
            public void changeCapability(String category, int id, boolean enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.motorola.bleservice.IMotoBleService");
                    _data.writeString(category);
                    _data.writeInt(id);
                    _data.writeInt(enable ? 1 : 0);
                    if (!this.remote.transact(5, _data, _reply, 0)) {
                        int unused = Stub.noFlags;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setCapability(String category, int id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.motorola.bleservice.IMotoBleService");
                    _data.writeString(category);
                    _data.writeInt(id);
                    if (!this.remote.transact(6, _data, _reply, 0)) {
                        int unused = Stub.noFlags;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Code 7; the reply carries the exception header followed by one int, which is
             * returned unchanged.
             */
            public int queryCapability(String category) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.motorola.bleservice.IMotoBleService");
                    _data.writeString(category);
                    if (!this.remote.transact(7, _data, _reply, 0)) {
                        int unused = Stub.noFlags;
                    }
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void changeDeviceId(byte[] newId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.motorola.bleservice.IMotoBleService");
                    // writeByteArray writes the length and the bytes, or -1 for null, matching
                    // createByteArray on the Stub side.
                    _data.writeByteArray(newId);
                    if (!this.remote.transact(8, _data, _reply, 0)) {
                        int unused = Stub.noFlags;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Codes 9 and 10 share one layout, type then callback binder, and differ only in the
             * code sent.
             */
            public void registerGattNotification(int type, IGattNotificationCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.motorola.bleservice.IMotoBleService");
                    _data.writeInt(type);
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    if (!this.remote.transact(9, _data, _reply, 0)) {
                        int unused = Stub.noFlags;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void unregisterGattNotification(int type, IGattNotificationCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.motorola.bleservice.IMotoBleService");
                    _data.writeInt(type);
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    if (!this.remote.transact(10, _data, _reply, 0)) {
                        int unused = Stub.noFlags;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean disconnectGattService(String address) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.motorola.bleservice.IMotoBleService");
                    _data.writeString(address);
                    boolean _result = false;
                    if (!this.remote.transact(11, _data, _reply, 0)) {
                        int unused = Stub.noFlags;
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * This call returns nothing, so any status for the request can reach the client only
             * through cb, which travels as a binder in the last slot.
             */
            public void sendGattRequest(int type, String address, boolean requestNotification, byte[] data, IGattRequestCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.motorola.bleservice.IMotoBleService");
                    _data.writeInt(type);
                    _data.writeString(address);
                    _data.writeInt(requestNotification ? 1 : 0);
                    _data.writeByteArray(data);
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    if (!this.remote.transact(12, _data, _reply, 0)) {
                        int unused = Stub.noFlags;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Code 13; like disconnectGattService, it sends an address string and decodes a
             * boolean reply.
             */
            public boolean isGattConnected(String address) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.motorola.bleservice.IMotoBleService");
                    _data.writeString(address);
                    boolean _result = false;
                    if (!this.remote.transact(13, _data, _reply, 0)) {
                        int unused = Stub.noFlags;
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * These are the methods the service implements; each is reached through the transaction code
     * its Proxy method sends, not through its position in this list.
     */
    void changeCapability(String category, int id, boolean enable) throws RemoteException;

    void changeDeviceId(byte[] newId) throws RemoteException;

    boolean disconnectGattService(String address) throws RemoteException;

    boolean isGattConnected(String address) throws RemoteException;

    int queryCapability(String category) throws RemoteException;

    void registerGattNotification(int type, IGattNotificationCallback iGattNotificationCallback) throws RemoteException;

    void sendGattRequest(int type, String address, boolean requestNotification, byte[] data, IGattRequestCallback iGattRequestCallback) throws RemoteException;

    void setCapability(String category, int id) throws RemoteException;

    boolean startAdvertise() throws RemoteException;

    void startScanDevice(int deviceType, IBleScanCallback iBleScanCallback) throws RemoteException;

    boolean stopAdvertise() throws RemoteException;

    void stopScanDevice(IBleScanCallback iBleScanCallback) throws RemoteException;

    void unregisterGattNotification(int type, IGattNotificationCallback iGattNotificationCallback) throws RemoteException;
}
