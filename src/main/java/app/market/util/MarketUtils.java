/*
 * Keeps a market counter and key in preferences and reports whether a fixed time window is open.
 */
package app.market.util;

import android.content.Context;

import app.session.UserSession;
import app.telvivex.db.PreferenceStore;

import java.util.Date;

public class MarketUtils {

    /**
     * Stores a count of 0, so hasMarketTimes reports false afterwards, and clears the key to an
     * empty string.
     */
    public static void resetMarket(Context context) {
        PreferenceStore.putInt2("marketTimes", 0, context);
        PreferenceStore.putString2("marketKID", "", context);
    }

    public static boolean isMarketOpen(){
        if(UserSession.getInstance().getAppContext() == null)
            return false;
        // Uses the deprecated Date(year, month, day, ...) constructor in local time; the hour of
        // 24 at the end rolls over to midnight of the next day, so the last day counts in full.
        long time1 = new Date(114,2,12,0,0,0).getTime();
        long time2 = new Date(114,2,20,24,0,0).getTime();
        return  (time1 < System.currentTimeMillis() && time2 > System.currentTimeMillis() );
    }

    /**
     * Only a stored count above zero counts as having times left.
     */
    public static boolean hasMarketTimes(Context context){
        int times = PreferenceStore.getInt2("marketTimes", context);
        return times>0;
    }
}
