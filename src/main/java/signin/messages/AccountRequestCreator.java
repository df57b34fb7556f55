/*
 * Rebuilds an AccountRequest from a parcel by reading field headers up to the end position taken
 * from the object header and matching them by id: 1 is the version and 2 the nested resolve
 * request.
 */
package signin.messages;

import android.os.Parcel;
import android.os.Parcelable;

import accounts.ResolveRequest;
import parcels.ParcelReader;

public final class AccountRequestCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = ParcelReader.validateObjectHeader(parcel);
    int flag = 0;
    ResolveRequest request = null;

    // Fields may arrive in any order; unknown ids are skipped, and missing ones leave 0 or null.
    while (parcel.dataPosition() < end) {
      int temp = ParcelReader.readHeader(parcel);
      switch (ParcelReader.getFieldId(temp)) {
        case 1:
          flag = ParcelReader.readInt(parcel, temp);
          break;
        case 2:
          request = ParcelReader.createParcelable(parcel, temp, ResolveRequest.CREATOR);
          break;
        default:
          ParcelReader.skipUnknownField(parcel, temp);
          break;
      }
    }

    // Checks that reading stopped exactly at the end position from validateObjectHeader.
    ParcelReader.ensureAtEnd(parcel, end);
    return new AccountRequest(flag, request);
  }

  @Override
  public final Object[] newArray(int size) {
    return new AccountRequest[size];
  }
}
