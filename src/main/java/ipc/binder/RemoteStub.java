/*
 * Server-side Binder base that registers itself under a descriptor and routes incoming
 * transactions to dispatchTransact, which subclasses override; the base version handles no code.
 */
package ipc.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteStub extends Binder implements IInterface {
    protected RemoteStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    /**
     * Returns false for every code, meaning unhandled; an override returns true once it has
     * processed a call.
     */
    protected boolean dispatchTransact(int code, Parcel data, Parcel reply, int flags) {
        return false;
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override // android.os.Binder
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above the last user call code are offered to Binder first.
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            // User call codes must carry this stub's interface token; a mismatch makes
            // enforceInterface throw before any dispatch.
            data.enforceInterface(getInterfaceDescriptor());
        }
        return dispatchTransact(code, data, reply, flags);
    }
}
