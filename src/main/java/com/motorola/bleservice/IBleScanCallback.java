/*
 * Carries one BLE scan result, an int plus an optional BleDeviceScanResult, across Binder to
 * whoever implements onScanningResult. The Proxy writes the interface token and the arguments
 * under transaction code 1. The Stub's onTransact checks the token and reads the arguments back in
 * the same order before calling the implementation. asInterface decides whether a caller gets the
 * local object or a Proxy.
 */
package com.motorola.bleservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.motorola.bleservice.device.discovery.BleDeviceScanResult;

public interface IBleScanCallback extends IInterface {

    abstract class Stub extends Binder implements IBleScanCallback {
        public static final int noFlags;

        public Stub() {
            attachInterface(this, "com.motorola.bleservice.IBleScanCallback");
        }

        /**
         * Converts a binder received from elsewhere into this interface: null gives null, a
         * same-process Stub is returned as is, and any other binder is wrapped in a new Proxy.
         */
        public static IBleScanCallback asInterface(IBinder iin) {
            if (iin == null) {
                return null;
            }
            IInterface queryLocalInterface = iin.queryLocalInterface("com.motorola.bleservice.IBleScanCallback");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IBleScanCallback)) {
                return new Proxy(iin);
            }
            return (IBleScanCallback) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.motorola.bleservice.IBleScanCallback");
                    return true;
                case 1:
                    data.enforceInterface("com.motorola.bleservice.IBleScanCallback");
                    int _arg0 = data.readInt();
                    BleDeviceScanResult _arg1;
                    // The int before the result is a presence flag: 1 means a BleDeviceScanResult
                    // follows and is rebuilt through its CREATOR, while 0 means null was sent and
                    // nothing follows.
                    if (data.readInt() != 0) {
                        _arg1 = (BleDeviceScanResult) BleDeviceScanResult.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    onScanningResult(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static {
            noFlags = 0;
        }

        public static class Proxy implements IBleScanCallback {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Writes the int, then either 1 followed by the result's fields or 0 alone for null,
             * matching the reads in onTransact; transact with flags 0 blocks until the other side
             * replies, and readException rethrows any exception it reported.
             */
            public void onScanningResult(int i, BleDeviceScanResult bleDeviceScanResult) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.motorola.bleservice.IBleScanCallback");
                    _data.writeInt(i);
                    if (bleDeviceScanResult != null) {
                        _data.writeInt(1);
                        bleDeviceScanResult.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (!this.remote.transact(1, _data, _reply, 0)) {
                        int unused = Stub.noFlags;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    void onScanningResult(int i, BleDeviceScanResult bleDeviceScanResult) throws RemoteException;
}
