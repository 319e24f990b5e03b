/*
 * Stand-in for Spotify sign-in (com.spotify.sdk.android.authentication, not served under this
 * name): it signs nobody in. openLoginActivity opens no login page; getResponse reads the result
 * intent it is given.
 */
package com.spotify.sdk.android.authentication;

public class AuthenticationResponse {
    public enum Type {
        CODE,
        TOKEN,
        ERROR,
        EMPTY,
        UNKNOWN
    }

    private final Type type;
    private final String code;
    private final String error;

    AuthenticationResponse(Type type, String code, String error) {
        this.type = type;
        this.code = code;
        this.error = error;
    }

    public Type getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public String getError() {
        return error;
    }

    @Override
    public String toString() {
        return "AuthenticationResponse{" + type + ", error=" + error + "}";
    }
}
