package ipc.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteProxy implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected RemoteProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    protected final Parcel newRequestParcel() {
        Parcel parcel = Parcel.obtain();
        // The receiving stub checks this token before it reads any arguments, so it must be
        // written first.
        parcel.writeInterfaceToken(this.descriptor);
        return parcel;
    }

    /**
     * Always recycles the request. The caller owns the returned reply and must recycle it. On a
     * RuntimeException or RemoteException the reply is recycled here before rethrowing.
     */
    protected final Parcel transactAndRead(int code, Parcel request) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.binder.transact(code, request, reply, 0);
            reply.readException();
            return reply;
        } catch (RuntimeException | RemoteException e) {
            reply.recycle();
            throw e;
        } finally {
            request.recycle();
        }
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }
}
