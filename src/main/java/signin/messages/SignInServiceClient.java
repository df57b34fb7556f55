/*
 * Proxy for the remote ISignInService binder that marshals a sign-in call into a transaction.
 */
package signin.messages;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import binders.ParcelCodec;
import binders.RemoteProxy;

public final class SignInServiceClient extends RemoteProxy
{
  SignInServiceClient(IBinder b) {
    super(b, "com.google.android.gms.signin.internal.ISignInService");
  }

  /**
   * Sends the request together with the callbacks binder as transaction 12.
   */
  public final void signIn(AccountRequest ref, ISignInCallbacks cb) throws RemoteException {
    Parcel parcel = this.obtainData();
    // The request is written before the callbacks binder, and the receiving side must read them in
    // that order.
    ParcelCodec.writeParcelable(parcel, ref);
    ParcelCodec.writeBinder(parcel, cb);
    this.transact(12, parcel);
  }
}
