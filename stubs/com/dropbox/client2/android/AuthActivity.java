// Stand-in for the old Dropbox Android SDK's sign-in screen (no registry serves it; a sign-in
// service gets a plain stand-in): it signs in to the local-folder account (see DropboxAPI) at once
// and closes, as the real screen does once the user allows the app. AndroidAuthSession starts it
// and takes its result.
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

public class AuthActivity extends Activity {
    /** the access token of the last sign-in, until a session takes it */
    static String result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        result = "local-" + UUID.randomUUID();
        finish();
    }
}
