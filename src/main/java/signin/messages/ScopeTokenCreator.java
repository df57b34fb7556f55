/*
 * Reads a ScopeToken from a parcel: field 1 is the string list, field 2 the token, and other ids
 * are skipped.
 */
package signin.messages;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import parcels.ParcelReader;

public final class ScopeTokenCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = ParcelReader.validateObjectHeader(parcel);
    ArrayList<String> list = null;
    // A parcel without field 2 leaves the token null, so the result reports a canceled status.
    String str = null;

    while (parcel.dataPosition() < end) {
      int temp = ParcelReader.readHeader(parcel);
      switch (ParcelReader.getFieldId(temp)) {
        case 1:
          list = ParcelReader.createStringList(parcel, temp);
          break;
        case 2:
          str = ParcelReader.createString(parcel, temp);
          break;
        default:
          ParcelReader.skipUnknownField(parcel, temp);
          break;
      }
    }

    ParcelReader.ensureAtEnd(parcel, end);

    return new ScopeToken(list, str);
  }

  @Override
  public final Object[] newArray(int size) {
    return new ScopeToken[size];
  }
}
