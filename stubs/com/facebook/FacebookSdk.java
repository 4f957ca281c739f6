// Stand-in for the Facebook Android SDK's entry point (an outside service that needs the maker's
// app id): initialising only logs; nothing is fetched or sent.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
        Log.i("FacebookSdk", "sdkInitialize " + applicationContext.getPackageName());
    }
}
