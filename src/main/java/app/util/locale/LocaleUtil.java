/*
 * Decides from the distribution channel and the locale's country code whether the install counts
 * as CN or outside the two listed channels, and also exposes both inputs on their own.
 */
package app.util.locale;

import android.content.Context;

import app.util.FileUtils;

public class LocaleUtil {

    public static boolean isChinaOrNonGooglePlay(Context context){
        String channel = FileUtils.getChannel(context);
        String language = context.getResources().getConfiguration().locale
                .getCountry();
        // The result is false only when the channel is one of the two listed names and the country
        // is not "CN". For example, channel "GooglePlay" with country "US" gives false, while with
        // "cn" it gives true.
        boolean result = true;
        // Both names are compared case-sensitively here, while the string overload matches
        // "GooglePlay" ignoring case; a null channel throws here but not there.
        if (!channel.equals("GooglePlay") && !channel.equals("sanxing")) {
            result = true;
        }else if("CN".equalsIgnoreCase(language)) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public static boolean isChinaOrNonGooglePlay(String channel,String language){
        boolean result = true;
        if (!"GooglePlay".equalsIgnoreCase(channel) && !"sanxing".equals(channel)) {
            result = true;
        }else if("CN".equalsIgnoreCase(language)) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public static String getCountry(Context context) {
        String country = context.getResources().getConfiguration().locale.getCountry();
        return country;
    }

    public static String getChannel(Context context) {
        return FileUtils.getChannel(context);
    }
}
