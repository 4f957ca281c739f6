/*
 * Maps the integer setting featuredNumTrialEnabled to a trial count from 0 to 10, then offers the
 * trial when the last decimal digit of the user id is below that count, so the count is how many
 * of the ten final digits qualify. Context and user id come from UserSession.
 */
package app.telvivex.featured;

import android.content.Context;

import app.telvivex.db.SettingTable;
import app.session.UserSession;

public class FeaturedNumberTrial {

    /**
     * 获取特色号码体验次数
     */
    public static int getFeaturedNumTrialCount(Context context) {
        int count = 0;

        int trialEnabled = SettingTable.getIntSetting("featuredNumTrialEnabled", context);
        // Below 10 gives 0, 10 to 100 gives the tens digit (35 gives 3), and anything above 100 is
        // capped at 10.
        if (trialEnabled < 10) {
            count = 0;
        } else if (trialEnabled >= 10 && trialEnabled <= 100) {
            count = trialEnabled / 10;
        } else {
            count = 10;
        }

        return count;
    }

    /**
     * 判断是否要显示体验（按用户 ID 末位数字与体验次数比较）
     */
    public static boolean isFeaturedNumTrialAvailable() {
        boolean isAvailable = false;
        UserSession userSession = UserSession.getInstance();
        Context context = userSession.getAppContext();

        if (context == null) {
            isAvailable = false;
            return isAvailable;
        }

        int count = FeaturedNumberTrial.getFeaturedNumTrialCount(context);
        if (count == 0) {
            isAvailable = false;
            return isAvailable;
        }

        if (count == 10) {
            isAvailable = true;
            return isAvailable;
        }

        long userId = userSession.getSettingsStore().userId;

        if (userId <= 0) {
            isAvailable = false;
            return isAvailable;
        }

        String userIdString = String.valueOf(userId);
        int lastNum = Integer.parseInt(userIdString.substring(userIdString.length() - 1));
        // With a count of 3, ids ending in 0, 1 or 2 pass and all others fail.
        if (lastNum < count) {
            isAvailable = true;
        } else {
            isAvailable = false;
        }

        return isAvailable;
    }
}
