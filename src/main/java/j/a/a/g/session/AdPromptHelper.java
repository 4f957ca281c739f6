/*
 * Decides whether to show a prompt to the current user. It combines stored settings (bound email,
 * password flag, prompt counter, last prompt time) with database checks for synced friends, listed
 * albums and active TelviVex entries. shouldShowAd calls both helper checks. Whenever it returns
 * true it has already saved the current time as the last prompt time, so another call within 24
 * hours returns false.
 */
package j.a.a.g.session;

import android.content.Context;

import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.ChatGroupTable;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import app.util.TextUtil;

import java.util.ArrayList;

import ws.cysano.im.model.friends.Friend;

public class AdPromptHelper {

    public static boolean shouldShowAd(Context context) {

        long lastAlertTime;
        long currentTime;
        double tmpTime;
        double lastHours;

        UserSession session = UserSession.getInstance();
        String prev = SettingTable.getStringSetting(PreferenceStore.bindedEmail, context);
        boolean hasPass = SettingTable.getBooleanSetting(PreferenceStore.hasSuperPassword, context);
        int setSuperAlertCount = SettingTable.getIntSetting(PreferenceStore.setSuperAccountAlertCount, context);
        lastAlertTime = SettingTable.getLongSetting(PreferenceStore.lastSetSuperPasswordAlertTime, context);
        currentTime = System.currentTimeMillis();
        tmpTime = currentTime - lastAlertTime;
        // Milliseconds to hours: a gap of 90,000,000 ms gives 25.0 hours, which passes the 24-hour
        // tests below.
        lastHours = tmpTime * 1.0 / 3600000;

        // Evaluated up front, even when the email/password test below skips both branches.
        boolean hasFriend = hasFriendInDatabase(context);

        if (TextUtil.isEmpty(prev) || !hasPass) {
            // A resolved role of 1 skips the prompt entirely.
            if(session.resolveUserRole(session.getCurrentUser(), context) != 1) {

                if(hasFriend && lastHours > 24) {
                    // The stored cap here is 5, and 30 in the album branch. The prompt counter
                    // read above is compared against the same cap.
                    SettingTable.saveIntSetting(PreferenceStore.totalSetSuperPasswordAlertCount, 5, context);
                    if (setSuperAlertCount < 5) {
                        SettingTable.saveLongSetting(PreferenceStore.lastSetSuperPasswordAlertTime, currentTime, context);
                        return true;
                    }
                }else if (hasPendingNotices(context) && lastHours > 24) {
                    SettingTable.saveIntSetting(PreferenceStore.totalSetSuperPasswordAlertCount, 30, context);
                    if (setSuperAlertCount < 30) {
                        SettingTable.saveLongSetting(PreferenceStore.lastSetSuperPasswordAlertTime, currentTime, context);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean hasFriendInDatabase(Context context) {
        ArrayList<Friend> friends = UserSession.getInstance().getOwnFriends();
        boolean isSync = false;
        if (friends != null && friends.size() >= 1) {
            for (Friend friend : friends) {
                // A friend counts as synced only if a type-0 chat group exists under the friend's
                // userId; the first match ends the loop.
                if (ChatGroupTable.getByGroupIdAndType(context, friend.userId, 0) != null) {
                    isSync = true;
                    break;
                }
            }
        }
        return isSync;
    }

    public static boolean hasPendingNotices(Context context) {

        int albumNumber = 0;
        ArrayList tmpAlbumDataList = new ArrayList();

        int userId = UserSession.getInstance().getCurrentUserId();
        // Album lists for authority values "1" and "4" are merged only so they can be counted.
        tmpAlbumDataList = AlbumDataTableOperation.listAlbumsByAuthority("" + userId, "1",
                context);
        tmpAlbumDataList.addAll(AlbumDataTableOperation.listAlbumsByAuthority("" + userId, "4",
                context));
        albumNumber = tmpAlbumDataList.size();

        boolean hasTelviVex = TelviVexTableOperation.hasActiveTelviVex(String.valueOf(userId));

        // True if either source has anything pending.
        if (albumNumber > 0 || hasTelviVex) {
            return true;
        }
        return false;
    }
}
