package com.motorola.mobiledesktop.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the callback interface of the phone maker's desktop-core system service: the
 * service calls it when the primary clip changes. Interface only; no such service exists here.
 * The app extends Stub, which answers the service's call on the binder.
 */
public interface IRdpPimaryClipChangedListener extends IInterface {
    String DESCRIPTOR = "com.motorola.mobiledesktop.core.IRdpPimaryClipChangedListener";

    void onRdpPrimaryClipChanged() throws RemoteException;

    abstract class Stub extends Binder implements IRdpPimaryClipChangedListener {
        static final int TRANSACTION_onRdpPrimaryClipChanged = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_onRdpPrimaryClipChanged) {
                data.enforceInterface(DESCRIPTOR);
                onRdpPrimaryClipChanged();
                if (reply != null) {
                    reply.writeNoException();
                }
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
