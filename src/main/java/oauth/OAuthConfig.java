package oauth;

/**
 * Immutable holder for the OAuth client settings; the token endpoint is derived once in the
 * constructor.
 */
public class OAuthConfig {
    private final String clientId;
    private final String redirectUri;
    private final String scope;
    private final String audience;
    private final String tokenUrl;
    private final String apiKey;


    public OAuthConfig(String clientId, String redirectUri, String scope, String audience, String baseUrl, String apiKey) {
        this.clientId = clientId;
        this.redirectUri = redirectUri;
        this.scope = scope;
        this.audience = audience;
        // The base URL is joined without adding a separator, so it must end in a slash, e.g. base
        // ".../" gives ".../oauth/token".
        tokenUrl = baseUrl + "oauth/token";
        this.apiKey = apiKey;
    }

    public String getScope() {
        return scope;
    }

    public String getAudience() {
        return audience;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public String getClientId() {
        return clientId;
    }
}
