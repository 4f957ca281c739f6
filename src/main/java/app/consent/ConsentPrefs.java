/*
 * Persists one consent boolean in a private SharedPreferences file that is opened on first use of
 * the class, so KexinApp must already be initialised; a missing entry reads false and apply()
 * saves asynchronously.
 */
package app.consent;

import android.content.Context;
import android.content.SharedPreferences;

import ws.cysano.im.ui.KexinApp;

public class ConsentPrefs {

    public static final SharedPreferences prefs = KexinApp.getInstance().getApplicationContext().getSharedPreferences
            ("local_info_for_request_consent", Context.MODE_PRIVATE);


    private static final String KEY_IS_REQUEST_CONSENT ="isRequestConsent";


    public static boolean isConsentRequested(){
        return prefs.getBoolean(KEY_IS_REQUEST_CONSENT, false);
    }

    public static void setConsentRequested(boolean agreed){
        prefs.edit().putBoolean(KEY_IS_REQUEST_CONSENT, agreed).apply();
    }

}
