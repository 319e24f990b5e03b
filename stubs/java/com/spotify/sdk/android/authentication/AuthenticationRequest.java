/*
 * Stand-in for Spotify sign-in (com.spotify.sdk.android.authentication, not served under this
 * name): it signs nobody in. openLoginActivity opens no login page; getResponse reads the result
 * intent it is given.
 */
package com.spotify.sdk.android.authentication;

public class AuthenticationRequest {
    final String clientId;
    final AuthenticationResponse.Type responseType;
    final String redirectUri;
    final boolean showDialog;
    final String[] scopes;

    AuthenticationRequest(Builder builder) {
        clientId = builder.clientId;
        responseType = builder.responseType;
        redirectUri = builder.redirectUri;
        showDialog = builder.showDialog;
        scopes = builder.scopes;
    }

    public static class Builder {
        final String clientId;
        final AuthenticationResponse.Type responseType;
        final String redirectUri;
        boolean showDialog;
        String[] scopes = new String[0];

        /**
         * Arguments are stored without any check here, whereas the Spotify SDK's builder throws
         * IllegalArgumentException for a null client ID or response type or an empty redirect URI.
         */
        public Builder(String clientId, AuthenticationResponse.Type responseType, String redirectUri) {
            this.clientId = clientId;
            this.responseType = responseType;
            this.redirectUri = redirectUri;
        }

        public Builder setShowDialog(boolean showDialog) {
            this.showDialog = showDialog;
            return this;
        }

        public Builder setScopes(String[] scopes) {
            this.scopes = scopes;
            return this;
        }

        public AuthenticationRequest build() {
            return new AuthenticationRequest(this);
        }
    }
}
