/*
 * Carries user and client credentials plus the grant type through plain getters, with no
 * validation or null checks on any argument.
 */
package oauth;

/**
 * Immutable holder for the OAuth password-grant settings; the token endpoint is derived once in
 * the constructor.
 */
public class OAuthConfig {
    private final String username;
    private final String password;
    private final String clientId;
    private final String clientSecret;
    private final String tokenUrl;
    private final String grantType;


    public OAuthConfig(String username, String password, String clientId, String clientSecret, String baseUrl, String grantType) {
        this.username = username;
        this.password = password;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        // Plain concatenation adds no separator, so baseUrl must end in a slash: "api/v1/" gives
        // "api/v1/oauth/token", while "api/v1" gives "api/v1oauth/token".
        tokenUrl = baseUrl + "oauth/token";
        this.grantType = grantType;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getGrantType() {
        return grantType;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public String getClientId() {
        return clientId;
    }
}
