/*
 * Holds the OAuth parameters and service endpoints used by the login code; the format strings
 * among them are filled with String.format.
 */
package it.garnotix.myapplication.login;

public class LoginConstants {
    static final String OAUTH_SCOPE = "UAPP";
    static final String CLIENT_ID = "YOUR_OAUTH_CLIENT_ID";
    static final String SENDER = "mobile";
    static final String OAUTH_CLIENT_ID = "YOUR_OAUTH_CLIENT_ID";
    /**
     * Positional slots: 1 is the client id, 2 the redirect URI and 3 the scope, in the order
     * LoginUtil.buildOauthUrl supplies them.
     */
    static final String OAUTH_URL =
            "https://service.example/uaa/oauth/authorize?client_id=%1$s&redirect_uri=%2$s&response_type=token&scope=%3$s";
    static final String SELFBLUE_USER_INFO = "https://service.example/wallet/v8/userInfoWithWallets";
    /**
     * Public, unlike the others; its %s takes one value placed in the accounts path segment.
     */
    final static public String SELFBLUE_LOGOUT =
            "https://service.example/wallet/v3/accounts/%s/walletsLogout";

    static final String GET_MERCHANT_EMAIL_URL = "https://service.example/wallet/v3/merchant/email";
}
