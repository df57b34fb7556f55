/*
 * Reads a ConnectionResultData back from a parcel, dispatching each field header by id (1 version,
 * 2 connection outcome, 3 resolve response) until the end position from the object header.
 */
package signin.messages;

import android.os.Parcel;
import android.os.Parcelable;

import accounts.ResolveResponse;
import connection.ConnectionOutcome;
import parcels.ParcelReader;

public final class ConnectionResultDataCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = ParcelReader.validateObjectHeader(parcel);
    ConnectionOutcome connectionResult = null;
    ResolveResponse resolution = null;
    int temp = 0;

    // Field order does not matter; ids this reader does not know are skipped, and fields that
    // never arrive stay 0 or null.
    while (parcel.dataPosition() < end) {
      int value = ParcelReader.readHeader(parcel);
      switch (ParcelReader.getFieldId(value)) {
        case 1:
          temp = ParcelReader.readInt(parcel, value);
          break;
        case 2:
          connectionResult = ParcelReader.createParcelable(parcel, value, ConnectionOutcome.CREATOR);
          break;
        case 3:
          resolution = ParcelReader.createParcelable(parcel, value, ResolveResponse.CREATOR);
          break;
        default:
          ParcelReader.skipUnknownField(parcel, value);
          break;
      }
    }

    // Checks that reading stopped exactly at the object's end.
    ParcelReader.ensureAtEnd(parcel, end);
    return new ConnectionResultData(temp, connectionResult, resolution);
  }

  @Override
  public final Object[] newArray(int size) {
    return new ConnectionResultData[size];
  }
}
