/*
 * Parcelable API result pairing a list of scope strings with a token, written as fields 1 and 2
 * for ScopeTokenCreator. Its status is success when the token is present and canceled when it is
 * null.
 */
package signin.messages;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import java.util.List;

import parcels.ParcelWriter;
import parcels.ParcelableBase;
import results.ApiResult;

public final class ScopeToken extends ParcelableBase implements ApiResult {
  public static final Parcelable.Creator<ScopeToken> CREATOR =
      new ScopeTokenCreator();

  private final List<String> scopes;
  private final String token;

  public ScopeToken(List<String> arrayList, String token) {
    this.scopes = arrayList;
    this.token = token;
  }

  @Override
  public final Status getStatus() {
    // Only the token decides the status; the scope list, even null or empty, plays no part.
    if (this.token != null) {
      return Status.RESULT_SUCCESS;
    }
    return Status.RESULT_CANCELED;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    int header = ParcelWriter.beginObject(parcel);
    ParcelWriter.writeStringList(parcel, 1, this.scopes, false);
    ParcelWriter.writeString(parcel, 2, this.token, false);
    ParcelWriter.finishObject(parcel, header);
  }
}
