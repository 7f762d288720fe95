/*
 * Callers use the interface, and Stub.asInterface gives them either the local object or a Proxy.
 * The Proxy writes each call into a Parcel and sends it under a fixed code; Stub.onTransact in the
 * service reads the Parcel back and calls the real method. Codes 1 to 8 follow the order of the
 * interface methods, and both sides write and read the same values in the same order.
 */
package cn.sybedor.android.kss;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder contract for the backup service. Every call waits for the service; a null BackupInfo or
 * Bundle travels as a 0 marker, a present one as 1 and its contents.
 */
public interface IBackupService extends IInterface {
    public String getRemoteBackupPath() throws RemoteException;

    public Bundle getAllBackupInfos() throws RemoteException;

    public void setEnable(boolean enable) throws RemoteException;

    public boolean isEnable() throws RemoteException;

    public void setOnlyWifi(boolean wifi) throws RemoteException;

    public boolean isOnlyWifi() throws RemoteException;

    public void insertOrUpdate(BackupInfo folder) throws RemoteException;

    public void remove(BackupInfo folder) throws RemoteException;

    public static abstract class Stub extends Binder implements IBackupService {
        /**
         * The token checked on every incoming call and returned for INTERFACE_TRANSACTION; both
         * sides must use the same string.
         */
        private static final String DESCRIPTOR = "cn.sybedor.android.kss.IBackupService";

        public Stub() {
            // attachInterface lets queryLocalInterface on this binder return the object itself,
            // which asInterface relies on.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IBackupService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // In the service's own process the binder is the Stub itself, so calls go straight to
            // it without parcelling, and BackupInfo objects are passed by reference rather than
            // copied.
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IBackupService) {
                return (IBackupService) iin;
            }
            // A binder from another process gets a new Proxy on every call; the Proxy is not
            // cached.
            return new IBackupService.Stub.Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs on a binder thread of the service process. Returning true marks the code as
         * handled, and unknown codes go to Binder's own handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1: {
                    // enforceInterface throws SecurityException when the caller's token differs
                    // from DESCRIPTOR, so a call meant for another interface fails here.
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getRemoteBackupPath();
                    // writeNoException comes before any result, matching the readException that
                    // the Proxy calls before reading its value.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle _result = this.getAllBackupInfos();
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 3: {
                    data.enforceInterface(DESCRIPTOR);
                    // Booleans travel as int, and any non-zero value reads as true.
                    this.setEnable(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case 4: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isEnable();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 5: {
                    data.enforceInterface(DESCRIPTOR);
                    this.setOnlyWifi(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case 6: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isOnlyWifi();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 7: {
                    data.enforceInterface(DESCRIPTOR);
                    // createFromParcel reads the five fields in BackupInfo's own order, right
                    // after the marker.
                    this.insertOrUpdate(data.readInt() != 0 ? BackupInfo.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                }
                case 8: {
                    data.enforceInterface(DESCRIPTOR);
                    this.remove(data.readInt() != 0 ? BackupInfo.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                }
                // Answers the platform's descriptor query with DESCRIPTOR.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * The client side. Each method obtains two pooled Parcels, writes the token and the
         * arguments, blocks in transact until the service replies, and recycles both Parcels in
         * finally, even when readException throws.
         */
        static class Proxy implements IBackupService {
            private IBinder mRemote;

            Proxy(IBinder binder) {
                this.mRemote = binder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public String getRemoteBackupPath() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes the call synchronous: transact returns only after the service's
                    // reply is in _reply.
                    this.mRemote.transact(1, _data, _reply, 0);
                    // readException rethrows an exception that the service wrote in place of
                    // writeNoException, before any result is read.
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public Bundle getAllBackupInfos() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    // The marker is read first; 0 yields null without reading anything more from
                    // the reply.
                    return _reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setEnable(boolean enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // For example, setEnable(false) sends 0, and onTransact reads it back as
                    // false.
                    _data.writeInt(enable ? 1 : 0);
                    this.mRemote.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean isEnable() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(4, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setOnlyWifi(boolean wifi) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(wifi ? 1 : 0);
                    this.mRemote.transact(5, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean isOnlyWifi() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(6, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void insertOrUpdate(BackupInfo folder) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The marker tells onTransact whether BackupInfo fields follow; the write flag
                    // here is 0, unlike the return-value flag used on the service side.
                    if (folder != null) {
                        _data.writeInt(1);
                        folder.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.mRemote.transact(7, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void remove(BackupInfo folder) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (folder != null) {
                        _data.writeInt(1);
                        folder.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Code 8 reaches remove in the service, which reads the same marker and fields
                    // as insertOrUpdate.
                    this.mRemote.transact(8, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
