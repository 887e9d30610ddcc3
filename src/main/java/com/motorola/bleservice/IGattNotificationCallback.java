/*
 * Defines the Binder contract that pushes a GATT notification, an address string plus a raw byte
 * array, to a registered listener. The Proxy writes the interface token, the string and the array
 * in that order under transaction code 1. The Stub's onTransact reads them back in the same order
 * before calling onGattNotificationResult. asInterface returns the local implementation when the
 * binder lives in this process and a Proxy otherwise.
 */
package com.motorola.bleservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IGattNotificationCallback extends IInterface {

    public static abstract class Stub extends Binder implements IGattNotificationCallback {
        public static final int noFlags;

        public Stub() {
            attachInterface(this, "com.motorola.bleservice.IGattNotificationCallback");
        }

        /**
         * As in the scan callback, null stays null, a same-process object is returned directly and
         * any other binder is wrapped in a new Proxy.
         */
        public static IGattNotificationCallback asInterface(IBinder iin) {
            if (iin == null) {
                return null;
            }
            IInterface queryLocalInterface = iin.queryLocalInterface("com.motorola.bleservice.IGattNotificationCallback");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IGattNotificationCallback)) {
                return new Proxy(iin);
            }
            return (IGattNotificationCallback) queryLocalInterface;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.motorola.bleservice.IGattNotificationCallback");
                    return true;
                case 1:
                    data.enforceInterface("com.motorola.bleservice.IGattNotificationCallback");
                    String _arg0 = data.readString();
                    // createByteArray gives null when the Proxy wrote a null array, so the
                    // implementation can receive a null result.
                    byte[] _arg1 = data.createByteArray();
                    onGattNotificationResult(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static {
            noFlags = 0;
        }

        public static class Proxy implements IGattNotificationCallback {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * The field order here, address then bytes, must match the reads in onTransact; with
             * flags 0 the call waits for the reply, and readException rethrows any exception the
             * other side reported.
             */
            public void onGattNotificationResult(String address, byte[] result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.motorola.bleservice.IGattNotificationCallback");
                    _data.writeString(address);
                    _data.writeByteArray(result);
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

    void onGattNotificationResult(String address, byte[] result) throws RemoteException;
}
