/*
 * Copies call history stored under one user id to another through CallHistoryDb. moveFriendsData
 * loads the call logs and the friends from history, then saves each as a whole list for the
 * target. moveHistoryData loads call history and history beans and saves them one entry at a time.
 * Both methods load everything before writing anything.
 */
package app.backup.sync;

import java.util.ArrayList;
import java.util.List;

import album.db.CallHistoryDb;
import app.callhistory.CallRecord;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.telvivex.bean.HistoryBean;

public class FriendHistoryMigrator {


    public static void moveFriendsData(String sourceUserId, String targetUserId) {

        List<CallRecord> callRecords = CallHistoryDb.loadCallLogs(sourceUserId);
        ArrayList<Friend> recordHistory = CallHistoryDb.loadFriendsFromHistory(sourceUserId);

        CallHistoryDb.saveCallHistory(callRecords, targetUserId);
        CallHistoryDb.saveBriveToHistory(recordHistory, targetUserId);

    }

    public static void moveHistoryData(String sourceUserId, String targetUserId) {

        // Unlike the other loads, this one receives both the source and the target id.
        List<CallRecord> historyItems = CallHistoryDb.loadCallHistory(sourceUserId, targetUserId);
        List<HistoryBean> records = CallHistoryDb.loadBriveToHistory(sourceUserId);

        for (CallRecord clr : historyItems) {
            CallHistoryDb.saveCallLog(clr, targetUserId);
        }
        for (HistoryBean entry2 : records) {
            CallHistoryDb.savePrivateHistory(entry2, targetUserId);
        }
    }

}
