/*
 * Reads a SignInResponse from a parcel by field id, with 1 the version, 2 the result code and 3
 * the Intent, skipping unknown ids.
 */
package signin.messages;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import parcels.ParcelReader;

public final class SignInResponseCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = ParcelReader.validateObjectHeader(parcel);
    int flag = 0;
    Intent intent = null;
    // Missing fields keep these defaults, so a parcel lacking field 2 gives code 0 and therefore a
    // success status.
    int result = 0;

    while (parcel.dataPosition() < end) {
      int temp = ParcelReader.readHeader(parcel);
      switch (ParcelReader.getFieldId(temp)) {
        case 1:
          flag = ParcelReader.readInt(parcel, temp);
          break;
        case 2:
          result = ParcelReader.readInt(parcel, temp);
          break;
        case 3:
          intent = ParcelReader.createParcelable(parcel, temp, Intent.CREATOR);
          break;
        default:
          ParcelReader.skipUnknownField(parcel, temp);
          break;
      }
    }

    ParcelReader.ensureAtEnd(parcel, end);
    return new SignInResponse(flag, result, intent);
  }

  @Override
  public final Object[] newArray(int size) {
    return new SignInResponse[size];
  }
}
