/*
 * Base for a binder object, created under the ISignInCallbacks interface name, that the sign-in
 * service calls back. Subclasses supply onSignInComplete to receive the completion result.
 */
package signin.messages;

import android.os.Parcel;

import binders.BinderStub;
import binders.ParcelCodec;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import connection.ConnectionOutcome;

public abstract class SignInCallbacks extends BinderStub
  implements ISignInCallbacks
{

  public SignInCallbacks() {
    super("com.google.android.gms.signin.internal.ISignInCallbacks");
  }

  // Unmarshals every known callback; only transaction 8 is passed on.
  @Override
  protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
    switch (code) {
      case 7:
        Status accountStatus = ParcelCodec.readParcelable(data, Status.CREATOR);
        GoogleSignInAccount googleSignInAccount = ParcelCodec.readParcelable(data, GoogleSignInAccount.CREATOR);
        break;
      // Transaction 8 carries the completion data as a ConnectionResultData.
      case 8:
        ConnectionResultData resultData = ParcelCodec.readParcelable(data, ConnectionResultData.CREATOR);
        onSignInComplete(resultData);
        break;
      case 6:
        Status resultStatus = ParcelCodec.readParcelable(data, Status.CREATOR);
        break;
      case 4:
        Status status = ParcelCodec.readParcelable(data, Status.CREATOR);
        break;
      case 9:
        ScopeToken stoken = ParcelCodec.readParcelable(data, ScopeToken.CREATOR);
        break;
      case 3:
        ConnectionOutcome connectionResult = ParcelCodec.readParcelable(data, ConnectionOutcome.CREATOR);
        SignInResponse signInResponse = ParcelCodec.readParcelable(data, SignInResponse.CREATOR);
        break;
      // Unknown codes return false and write no reply.
      default:
        return false;
    }

    // Every handled code, including those whose values are dropped, answers with a no-exception
    // reply.
    reply.writeNoException();
    return true;
  }
}
