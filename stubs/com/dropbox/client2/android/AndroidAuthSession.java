// Stand-in for the old Dropbox Android SDK's session (no registry serves it; a sign-in service
// gets a plain stand-in): startOAuth2Authentication opens the sign-in screen (AuthActivity), which
// signs in to the local-folder account; finishAuthentication then takes its token. The session
// counts as linked once it holds a token (that sign-in, or the app restoring a stored token).
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession implements Session {
    private final AppKeyPair appKeyPair;
    private String accessToken;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
        this.appKeyPair = appKeyPair;
    }

    public void startOAuth2Authentication(Context context) {
        AuthActivity.result = null;
        Intent intent = new Intent(context, AuthActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public boolean authenticationSuccessful() {
        return AuthActivity.result != null;
    }

    public String finishAuthentication() {
        if (AuthActivity.result == null) {
            throw new IllegalStateException("Dropbox sign-in not finished");
        }
        accessToken = AuthActivity.result;
        AuthActivity.result = null;
        return accessToken;
    }

    public String getOAuth2AccessToken() {
        return accessToken;
    }

    public void setOAuth2AccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
