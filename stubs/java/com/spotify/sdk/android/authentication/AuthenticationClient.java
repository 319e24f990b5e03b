/*
 * Stand-in for Spotify sign-in (com.spotify.sdk.android.authentication, not served under this
 * name): it signs nobody in. openLoginActivity opens no login page; getResponse reads the result
 * intent it is given.
 */
package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class AuthenticationClient {
    /** Extras of a result intent: the response type's name, and its code or error. */
    public static final String EXTRA_TYPE = "response_type";
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_ERROR = "error";

    /** No login page can be shown here; the caller's onActivityResult is not called. */
    public static void openLoginActivity(Activity activity, int requestCode, AuthenticationRequest request) {
        Log.d("AuthenticationClient", "openLoginActivity " + requestCode + " " + request.responseType);
    }

    /** A result other than OK, or an intent without a response, is EMPTY. */
    public static AuthenticationResponse getResponse(int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK || intent == null || intent.getStringExtra(EXTRA_TYPE) == null) {
            return new AuthenticationResponse(AuthenticationResponse.Type.EMPTY, null, null);
        }
        AuthenticationResponse.Type type = AuthenticationResponse.Type.valueOf(intent.getStringExtra(EXTRA_TYPE));
        return new AuthenticationResponse(type, intent.getStringExtra(EXTRA_CODE), intent.getStringExtra(EXTRA_ERROR));
    }
}
