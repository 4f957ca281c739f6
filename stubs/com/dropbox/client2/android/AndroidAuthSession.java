// Stand-in for the old Dropbox Android SDK's session (no registry serves it; sign-in services
// aren't rebuilt): startOAuth2Authentication never signs in, so authentication never succeeds.
// The session counts as linked only once a token is given to it (the app restoring a stored
// token, or a test).
package com.dropbox.client2.android;

import android.content.Context;
import android.util.Log;

import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession implements Session {
    private final AppKeyPair appKeyPair;
    private String accessToken;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
        this.appKeyPair = appKeyPair;
    }

    public void startOAuth2Authentication(Context context) {
        Log.i("AndroidAuthSession", "Dropbox sign-in is not available");
    }

    public boolean authenticationSuccessful() {
        return false;
    }

    public String finishAuthentication() {
        throw new IllegalStateException("Dropbox sign-in is not available");
    }

    public String getOAuth2AccessToken() {
        return accessToken;
    }

    public void setOAuth2AccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public boolean isLinked() {
        return accessToken != null;
    }

    @Override
    public void unlink() {
        accessToken = null;
    }
}
