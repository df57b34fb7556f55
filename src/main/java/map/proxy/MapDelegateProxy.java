/*
 * Forwards map-delegate calls over a binder: each method writes its argument into the parcel from
 * e(), then hands it with a method-specific integer to m, or to d when a reply binder must be read
 * back.
 */
package map.proxy;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Forwards calls to a remote IGoogleMapDelegate binder.
 */
public final class MapDelegateProxy extends e1.a_2 implements MapDelegate {
  MapDelegateProxy(IBinder binder) {
    super(binder, "com.google.android.gms.maps.internal.IGoogleMapDelegate");
  }

  @Override
  public final void setCallback(z0.b_2 callback) throws RemoteException {
    Parcel parcel = e();
    e1.c_2.b(parcel, callback);
    m(4, parcel);
  }

  @Override
  public final e1.i_2 getView(j1.d_2 options) throws RemoteException {
    Parcel parcel = e();
    e1.c_2.a(parcel, options);
    Parcel reply = d(11, parcel);
    e1.i_2 result = e1.h_2.e(reply.readStrongBinder());
    // The reply is recycled only after the binder has been read out of it.
    reply.recycle();
    return result;
  }
}
