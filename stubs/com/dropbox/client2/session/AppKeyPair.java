// Stand-in for the old Dropbox Android SDK (no registry serves it): the app's key and secret,
// only held; the local-folder sign-in (AuthActivity) needs neither.
package com.dropbox.client2.session;

public final class AppKeyPair {
    public final String key;
    public final String secret;

    public AppKeyPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
