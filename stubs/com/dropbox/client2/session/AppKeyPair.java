// Stand-in for the old Dropbox Android SDK (no registry serves it): the app's key, only
// held (the secret is not kept); the local-folder sign-in (AuthActivity) needs none.
package com.dropbox.client2.session;

public final class AppKeyPair {
    public final String key;

    public AppKeyPair(String key, String secret) {
        this.key = key;
    }
}
