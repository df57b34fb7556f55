/*
 * Parcelable result carrying a version, a result code and an optional Intent, written as fields 1
 * to 3 for SignInResponseCreator. A result code of 0 reads as success and any other as canceled.
 * The no-argument constructor builds version 2, code 0 and no Intent.
 */
package signin.messages;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import parcels.ParcelWriter;
import parcels.ParcelableBase;
import results.ApiResult;

public final class SignInResponse extends ParcelableBase implements ApiResult {
  public static final Parcelable.Creator<SignInResponse> CREATOR =
      new SignInResponseCreator();

  final int version;
  private int resultCode;
  private Intent data;

  public SignInResponse() {
    this(2, 0, null);
  }

  SignInResponse(int version, int resultCode, Intent data) {
    this.version = version;
    this.resultCode = resultCode;
    this.data = data;
  }

  @Override
  public final Status getStatus() {
    if (this.resultCode == 0) {
      return Status.RESULT_SUCCESS;
    }
    return Status.RESULT_CANCELED;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    int header = ParcelWriter.beginObject(parcel);
    ParcelWriter.writeInt(parcel, 1, this.version);
    ParcelWriter.writeInt(parcel, 2, this.resultCode);
    ParcelWriter.writeParcelable(parcel, 3, this.data, flags, false);
    ParcelWriter.finishObject(parcel, header);
  }
}
