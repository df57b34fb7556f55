/*
 * Parcelable result holding a version, a connection outcome and a resolve response, written as
 * fields 1, 2 and 3 for ConnectionResultDataCreator to read back. The two objects are exposed
 * through getters, while the version stays package-visible.
 */
package signin.messages;

import android.os.Parcel;
import android.os.Parcelable;

import accounts.ResolveResponse;
import connection.ConnectionOutcome;
import parcels.ParcelWriter;
import parcels.ParcelableBase;

public final class ConnectionResultData extends ParcelableBase {
  public static final Parcelable.Creator<ConnectionResultData> CREATOR =
      new ConnectionResultDataCreator();

  final int version;
  private final ConnectionOutcome connectionResult;
  private final ResolveResponse resolution;

  ConnectionResultData(int version, ConnectionOutcome connectionResult, ResolveResponse resolution) {
    this.version = version;
    this.connectionResult = connectionResult;
    this.resolution = resolution;
  }

  public final ConnectionOutcome getConnectionResult() {
    return this.connectionResult;
  }

  public final ResolveResponse getResolution() {
    return this.resolution;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    // beginObject and finishObject bracket the field writes; the ids must stay in step with the
    // cases in ConnectionResultDataCreator.
    int header = ParcelWriter.beginObject(parcel);
    ParcelWriter.writeInt(parcel, 1, this.version);
    ParcelWriter.writeParcelable(parcel, 2, this.connectionResult, flags, false);
    ParcelWriter.writeParcelable(parcel, 3, this.resolution, flags, false);
    ParcelWriter.finishObject(parcel, header);
  }
}
