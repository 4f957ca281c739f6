/*
 * Holds the provider-4 push token and persists its server-registration flag as a "true"/"false"
 * preference string.
 */
package app.notification.push;

import android.content.Context;

import app.telvivex.db.PreferenceStore;

public class ParseTokenStore
{
    /**
     * Has no initializer, so it is null until assigned; getPushToken returns it as is for provider
     * 4.
     */
    static public String  ParseToken ;

    static public boolean isParseTokenRegistered(Context context)
    {
        if (PreferenceStore.getString2("parseTokenRegOnServer", context).equals("true")) {
            return true;
        }
        return false;
    }

    static public void setParseTokenRegistered(Context context, boolean registered)
    {
        PreferenceStore.putString2("parseTokenRegOnServer", registered ? "true" : "false", context);
    }


}
