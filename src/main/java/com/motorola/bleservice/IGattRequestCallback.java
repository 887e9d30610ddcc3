/*
 * Defines the Binder contract for reporting the int status of one GATT request back to its caller
 * under transaction code 1. The Proxy writes the token and the status; the Stub checks the token,
 * reads the int and calls onGattRequestResult. Callers turn a received binder into this interface
 * themselves, as IMotoBleService.Stub does for sendGattRequest.
 */
package com.motorola.bleservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IGattRequestCallback extends IInterface {

    public static abstract class Stub extends Binder implements IGattRequestCallback {
        public static final int noFlags;

        public Stub() {
            attachInterface(this, "com.motorola.bleservice.IGattRequestCallback");
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.motorola.bleservice.IGattRequestCallback");
                    return true;
                case 1:
                    data.enforceInterface("com.motorola.bleservice.IGattRequestCallback");
                    // The status int is the only argument; it is read right after the token check
                    // and passed to onGattRequestResult unchanged.
                    onGattRequestResult(data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static class Proxy implements IGattRequestCallback {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onGattRequestResult(int status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.motorola.bleservice.IGattRequestCallback");
                    _data.writeInt(status);
                    // Flags 0 waits for the callee to return; readException then rethrows any
                    // exception it reported, and both Parcels go back to the pool in finally.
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

        static {
            noFlags = 0;
        }
    }

    void onGattRequestResult(int status) throws RemoteException;
}
