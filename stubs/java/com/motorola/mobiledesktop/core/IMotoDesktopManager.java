package com.motorola.mobiledesktop.core;

import android.content.ClipData;
import android.content.ClipDescription;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the binder interface of the phone maker's desktop-core system service
 * (com.motorola.mobiledesktop.core/.MotoDesktopService). Interface only: no such service exists
 * here, so DesktopCoreManager never binds it and the clipboard takes the app's own fallback path.
 * It holds the members the app calls: the four clipboard calls and the client Proxy that sends
 * them over a binder.
 */
public interface IMotoDesktopManager extends IInterface {
    String DESCRIPTOR = "com.motorola.mobiledesktop.core.IMotoDesktopManager";

    void addPrimaryClipChangedListener(IRdpPimaryClipChangedListener listener) throws RemoteException;

    void removePrimaryClipChangedListener(IRdpPimaryClipChangedListener listener) throws RemoteException;

    ClipData getPrimaryClip() throws RemoteException;

    ClipDescription getPrimaryClipDescription() throws RemoteException;

    abstract class Stub extends Binder implements IMotoDesktopManager {
        static final int TRANSACTION_addPrimaryClipChangedListener = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_removePrimaryClipChangedListener = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getPrimaryClip = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getPrimaryClipDescription = IBinder.FIRST_CALL_TRANSACTION + 3;

        /**
         * Client side: writes each call into a parcel, in declaration order of the codes above, and
         * reads the service's reply.
         */
        public static class Proxy implements IMotoDesktopManager {
            private final IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void addPrimaryClipChangedListener(IRdpPimaryClipChangedListener listener) throws RemoteException {
                sendListener(TRANSACTION_addPrimaryClipChangedListener, listener);
            }

            @Override
            public void removePrimaryClipChangedListener(IRdpPimaryClipChangedListener listener) throws RemoteException {
                sendListener(TRANSACTION_removePrimaryClipChangedListener, listener);
            }

            @Override
            public ClipData getPrimaryClip() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getPrimaryClip, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? ClipData.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public ClipDescription getPrimaryClipDescription() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getPrimaryClipDescription, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? ClipDescription.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private void sendListener(int code, IRdpPimaryClipChangedListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
