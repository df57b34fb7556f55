/*
 * Forwards a map fragment's lifecycle calls over a binder. Each method packs its arguments into
 * the parcel from e() and passes it with a method-specific integer to m. onCreateView and
 * onSaveInstanceState go through d instead, because they read a reply.
 */
package map.proxy;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.GoogleMapOptions;

/**
 * Forwards calls to a remote IMapFragmentDelegate binder.
 */
public final class MapFragmentDelegateProxy extends e1.a_2 implements MapFragmentDelegate {
  MapFragmentDelegateProxy(IBinder binder) {
    super(binder, "com.google.android.gms.maps.internal.IMapFragmentDelegate");
  }

  @Override
  public final void setCallback(IOnMapReadyCallback callback) throws RemoteException {
    Parcel parcel = e();
    e1.c_2.b(parcel, callback);
    m(12, parcel);
  }

  @Override
  public final void onInflate(z0.b_2 wrapper, GoogleMapOptions options, Bundle bundle) throws RemoteException {
    Parcel parcel = e();
    e1.c_2.b(parcel, wrapper);
    e1.c_2.a(parcel, options);
    e1.c_2.a(parcel, bundle);
    m(2, parcel);
  }

  @Override
  public final z0.b_2 onCreateView(z0.b_2 wrapper1, z0.b_2 wrapper2, Bundle bundle) throws RemoteException {
    Parcel parcel = e();
    e1.c_2.b(parcel, wrapper1);
    e1.c_2.b(parcel, wrapper2);
    e1.c_2.a(parcel, bundle);
    // parcel is reassigned to the reply, so the request parcel is no longer referenced here.
    parcel = d(4, parcel);
    // The returned binder is wrapped by z0.b_2.a_2.e before the reply is recycled.
    z0.b_2 result = z0.b_2.a_2.e(parcel.readStrongBinder());
    parcel.recycle();
    return result;
  }

  @Override
  public final void onResume() throws RemoteException {
    // Calls without arguments pass a fresh parcel from e() straight to m.
    m(5, e());
  }

  @Override
  public final void onStop() throws RemoteException {
    m(15, e());
  }

  @Override
  public final void onDestroy() throws RemoteException {
    m(16, e());
  }

  @Override
  public final void onPause() throws RemoteException {
    m(6, e());
  }

  @Override
  public final void onStart() throws RemoteException {
    m(7, e());
  }

  @Override
  public final void onSaveInstanceState(Bundle bundle) throws RemoteException {
    Parcel parcel = e();
    e1.c_2.a(parcel, bundle);
    parcel = d(10, parcel);
    // A nonzero int in the reply means bundle data follows, and it is read into the caller's
    // bundle in place; zero leaves that bundle unchanged.
    if (parcel.readInt() != 0)
      bundle.readFromParcel(parcel);
    parcel.recycle();
  }

  @Override
  public final void onDetach() throws RemoteException {
    m(8, e());
  }

  @Override
  public final void onCreate(Bundle bundle) throws RemoteException {
    Parcel parcel = e();
    e1.c_2.a(parcel, bundle);
    m(3, parcel);
  }

  @Override
  public final void onLowMemory() throws RemoteException {
    m(9, e());
  }
}
