/*
 * Parses a JSON token reply into access, refresh and type strings plus a lifetime in seconds,
 * converting that lifetime into an absolute expiry time when the reply is parsed.
 */
package response;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenResponse {
    private String accessToken;
    private String refreshToken;
    private String tokenType;
    private Long expiresIn;
    private Long expiresAt;

    public TokenResponse(String response) {
        if (response != null) {
            // A null reply or one without access_token leaves every field null; a later missing
            // key is swallowed, and fields read before it keep their values.
            try {
                JSONObject data = new JSONObject(response);
                if (data.has("access_token")) {
                    accessToken = data.getString("access_token");
                    refreshToken = data.getString("refresh_token");
                    tokenType = data.getString("token_type");
                    expiresIn = (long) data.getInt("expires_in");
                    // Example: expires_in 3600 parsed at millisecond 1,000,000 gives 3,600,000 +
                    // 1,000,000 = 4,600,000.
                    expiresAt = (expiresIn * 1000L) + System.currentTimeMillis();
                }
            } catch (JSONException ignored) {
            }
        }
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Long getExpiresAt() {
        return expiresAt;
    }

    public Long getExpiresIn() {
        return expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getTokenType() {
        return tokenType;
    }
}
