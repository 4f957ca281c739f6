/*
 * Holds the provider-5 push token in a static field and persists whether it is registered on the
 * server as a "true"/"false" preference string.
 */
package app.notification.push;

import android.content.Context;

import app.telvivex.db.PreferenceStore;

public class BaiduTokenStore
{
      static public String  BaiduToken = "";

      static public boolean isBaiduTokenRegistered(Context context)
     {
          // Any stored value other than "true" reads as not registered.
          if (PreferenceStore.getString2("baiduTokenRegOnServer", context).equals("true")) {
              return true;
          }
          return false;
      }

    static public void setBaiduTokenRegistered(Context context, boolean registered)
    {
        PreferenceStore.putString2("baiduTokenRegOnServer", registered ? "true" : "false", context);
    }


}
