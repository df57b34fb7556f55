/*
 * Wraps the fields of a parsed TokenResponse as an immutable token and reports expiry by comparing
 * the current wall-clock time in milliseconds with the stored absolute expiry.
 */
package oauth;

import response.TokenResponse;

public class AccessToken {
    private final Long expiresIn;
    private final String tokenType;
    private final String refreshToken;
    private final String accessToken;
    private final Long expiresAt;

    public AccessToken(TokenResponse response) {
        expiresIn = response.getExpiresIn();
        tokenType = response.getTokenType();
        refreshToken = response.getRefreshToken();
        accessToken = response.getAccessToken();
        expiresAt = response.getExpiresAt();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Long getExpiresAt() {
        return expiresAt;
    }

    public boolean isExpired() {
        // The comparison is inclusive, so a token whose expiry equals the current millisecond
        // already counts as expired.
        return System.currentTimeMillis() >= getExpiresAt();
    }
}
