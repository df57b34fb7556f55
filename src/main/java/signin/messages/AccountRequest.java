/*
 * Parcelable message carrying a version number and an account resolve request, written as fields 1
 * and 2 of a headed object that AccountRequestCreator reads back.
 */
package signin.messages;

import android.os.Parcel;
import android.os.Parcelable;

import accounts.ResolveRequest;
import parcels.ParcelWriter;
import parcels.ParcelableBase;

public final class AccountRequest extends ParcelableBase {
  public static final Parcelable.Creator<AccountRequest> CREATOR =
      new AccountRequestCreator();

  final int version;
  final ResolveRequest account;

  AccountRequest(int version, ResolveRequest account) {
    this.version = version;
    this.account = account;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    // The value from beginObject is handed to finishObject, so the two calls must bracket every
    // field write.
    int header = ParcelWriter.beginObject(parcel);
    ParcelWriter.writeInt(parcel, 1, this.version);
    ParcelWriter.writeParcelable(parcel, 2, this.account, flags, false);
    ParcelWriter.finishObject(parcel, header);
  }
}
