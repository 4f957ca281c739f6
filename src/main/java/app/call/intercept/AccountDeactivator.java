/*
 * Deletes a signed-in user's account data, either only the current user's rows and files or the
 * whole local install. The constructor stores the mode and context. initialize() then snapshots
 * the current user id, the contact and friend lists and the file-record count from UserSession,
 * and registers a Jucore client callback handed messageHandler. deactivate() notifies friends,
 * then either starts the per-user cleanup thread at once or asks the server to deactivate, whose
 * reply as message 3 starts one of the two cleanup threads. Both threads run onTransferState(mode)
 * first and report progress to the static progressHandler through codes such as 5 and 8.
 */
package app.call.intercept;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.call.media.CallRecordCleaner;
import app.chat.maintenance.MessagePurger;
import app.chatgroup.DtMessageWrapper;
import app.config2.StoragePaths;
import app.contacts.Contact;
import app.contacts.ContactDetails;
import app.contacts.ContactList;
import app.contacts.SystemContacts;
import app.crypto.CryptoManager;
import app.crypto.KeyManager;
import app.friends.FriendList2;
import app.friends.FriendList3;
import app.friends.GroupList;
import app.session.UserSession;
import app.util.AppInstallUtil;
import app.util.FileUtils;
import app.util.Logger;
import app.util.TextUtil;
import app.util.doc.PrivateDocScanner;
import app.util.doc.PrivateDocUtils;
import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.ChatGroupTable;
import app.telvivex.db.DatabaseHelper;
import app.telvivex.db.FriendControlDao;
import app.telvivex.db.MatchedFriendTable;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.PrivateHistoryTableOperation;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.PurchaseTable;
import app.telvivex.db.SettingTable;
import app.telvivex.db.SuccessLoginStore;
import user.profile.FileRecord;
import user.profile.UserProfile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.ui.KexinApp;

public class AccountDeactivator {

    /**
     * Album list handed to AlbumDataTableOperation.deleteAlbumList during per-user cleanup; it is
     * static and never assigned in this class, so its contents come from callers.
     */
    public static ArrayList<AlbumData> albums;
    /**
     * Receives progress codes from the cleanup threads and code 16 forwarded by messageHandler; it
     * is static and used with no null check, so it must be set before deactivate() or any cleanup
     * method runs.
     */
    public static Handler progressHandler;
    public Context context;
    public int userId = 0;
    public UserSession session;
    public ContactList chatSessions;
    public GroupList friendRequests;
    public FriendList2 friends;
    public FriendList3 groups;
    /**
     * Number of file records at initialize() time; a value above 1 keeps deactivate() local, and
     * only a value of exactly 1 lets clearCurrentUser() drop the settings store and own keys.
     */
    public int circleCount;
    public Jucore jucore;
    /**
     * Selects the work done before cleanup: 2 or 3 runs contact migration in onTransferState, and
     * 1 or 3 sets the album deletion flag in prepareCircleUpdate.
     */
    public int mode = 0;
    /**
     * Saved by deactivate() from resolveUserRole; messageHandler later treats 0 as the signal for
     * the full wipe and any other value as per-user cleanup.
     */
    public int pendingCount;

    public AccountDeactivator(int mode, Context context) {
        this.mode = mode;
        this.context = context;
        // messageHandler is a field initializer, so it already exists when initialize() registers
        // it here, even though it is declared below the constructor.
        initialize();
    }

    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * constructs this object and handleMessage runs there; that thread must have a Looper.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 16:
                    progressHandler.sendEmptyMessage(16);
                    break;
                case 3:
                    Bundle bundle = msg.getData();
                    // Bundle.getInt yields 0 for a missing key, so only a positive restDeviceCount
                    // starts any cleanup; 0 or absent leaves all data in place.
                    int restDeviceCount = bundle.getInt("restDeviceCount");
                    if (restDeviceCount > 0) {
                        PreferenceStore.clearAll(context);
                        session.isLandscape = false;
                        session.isPremium = false;
                        UserSession.getInstance().isSecondaryNumber = 0;
                        // Example: pendingCount 0 wipes the whole install through
                        // deactivateInBackground, while pendingCount 2 removes only the current
                        // user's data through clearLocalDataInBackground.
                        if (pendingCount == 0) {
                            deactivateInBackground();
                        } else {
                            clearLocalDataInBackground();
                        }
                    }

                    break;
                default:
                    break;
            }
        };
    };

    /**
     * Reset the profile flags and queue two pending messages for the given user
     */
    public static void queuePendingMessages(long targetUserId, Context context) {
        UserSession session = UserSession.getInstance();
        UserProfile profile = session.getSettingsStore();
        Jucore instance = Jucore.getInstance();
        long profileUserId = profile.userId;
        // The profile is disabled and its timestamp zeroed before the messages are queued.
        profile.setEnabled(false, context);
        profile.setTimestamp(0L, context);
        DtMessage message = new DtMessage();
        message.enumMsgType = 14;
        message.msgId = instance.getMessageInstance().AllocMessageID();
        // The first wrapper carries the type-14 message with arguments 1 and 512, the second
        // carries no message with 2 and 2; this method only queues them in that order and sends
        // nothing itself.
        DtMessageWrapper first = new DtMessageWrapper(targetUserId, message, 1, 512);
        DtMessageWrapper second = new DtMessageWrapper(targetUserId, null, 2, 2);
        session.pendingMessages.add(first);
        session.pendingMessages.add(second);
    }

    public final void clearInvitations() {
        MatchedFriendTable.deleteByAuthorityId(userId, context);
    }

    public final void clearCircleData() {
        ChatGroupTable.deleteByAuthority(context, userId);
    }

    public final void deleteUserFiles() {
        PrivateDocUtils.resetDocuments(userId);

        // The id is appended straight to userDataRoot with no separator, e.g. id 42 gives
        // userDataRoot + "42", the same path clearOtherUsersData builds for each record.
        String userRecordRoot = StoragePaths.userDataRoot + String.valueOf(userId);
        PrivateDocScanner privateDocScanner = new PrivateDocScanner(UserSession.getInstance()
                .getAppContext(), userRecordRoot);
        privateDocScanner.clearRoot();
    }

    public final void deleteCacheEntries() {
        PrivateHistoryTableOperation.deleteHistoryByUser(String.valueOf(userId));
        TelviVexTableOperation.deleteNumbersByUser(String.valueOf(userId));
        TelviVexTableOperation.deleteTrialCallByUser(String.valueOf(userId));
        TelviVexTableOperation.deleteTradeNosByUser(String.valueOf(userId));
    }

    public final void clearPreferences() {
        PurchaseTable.clearAll(context);
    }

    public final void clearSharedPrefs() {
        SettingTable.clearSettingsExceptStorageFlags(context);
    }

    public final void clearSyncState() {
        new app.crypto2.KeyManager().clearSeeds();
        new app.crypto2.KeyManager().clearKeyChain();
    }

    public void deactivate() {

        // Friends are notified first, while the friend list and jucore are still intact.
        notifyUsersDeactivated();

        int userCount = UserSession.getInstance().resolveUserRole(session.getCurrentUser(), context);
        pendingCount = userCount;
        // Example: two file records and a nonzero role count clear only this user's data locally
        // with no server call; a single record, or a zero count, sends DeActive and leaves the
        // rest to the reply arriving on messageHandler.
        if (circleCount > 1 && userCount != 0) {
            clearLocalDataInBackground();
            Logger.logInfo("Deactivate", "注销----不调用注销接口-----只删除当前秘密的所有数据----有多个密码----signinActivity");
        } else {
            // Deactivate the client instance
            jucore.getClientInstance().DeActive(CmdCookieAndTag.getIncCmdCookie(),
                    CmdCookieAndTag.getIncCmdTag(), 1);
            Logger.logInfo("Deactivate", "注销----调用注销接口-----删除当前秘密的所有数据----最后一个密码------ActivationActivity");
        }
    }

    /**
     * Initialize from session
     */
    public void initialize() {
        session = UserSession.getOrCreate(context);
        userId = session.getCurrentUserId();
        chatSessions = session.getContacts();
        friendRequests = session.getGroupList();
        friends = session.getOwnFriends();
        groups = session.getInviteFriends();
        // A plain int snapshot; records deleted later by clearCurrentUser() do not change it.
        circleCount = session.getFileRecords().size();

        jucore = Jucore.getInstance();
        // The vault package registers its own callback type; either way messageHandler is the
        // handler given to it.
        if (AppInstallUtil.isVaultPackage(context)) {
            MyVaultClientInstCallback callback = new MyVaultClientInstCallback(context);
            callback.registHandler(messageHandler);
            jucore.registInstCallback(callback);
        } else {
            MyClientInstCallback callback = new MyClientInstCallback(context);
            callback.registHandler(messageHandler);
            jucore.registInstCallback(callback);
        }
    }

    public final boolean isNewAndroidStorage() {
        boolean isNewAndroidStorage;
        // Ex packages and all others keep this flag under different setting keys; resetStorageType
        // writes the same pair of keys.
        if (AppInstallUtil.isExPackage(context)) {
            isNewAndroidStorage = SettingTable.getBooleanSetting("cysanoIsNewAndroidStorage",
                    context);
        } else {
            isNewAndroidStorage = SettingTable.getBooleanSetting("cmnIsNewAndroidStorage", context);
        }
        return isNewAndroidStorage;
    }

    /**
     * Migrate contacts
     */
    public final void migrateChatFiles() {
        // Get iterator
        Iterator<Contact> iterator = chatSessions.iterator();
        while (iterator.hasNext()) {
            Contact contact = iterator.next();
            ContactDetails permanent = new ContactDetails(contact, context, true);
            // Photo bytes are read before the contact id is reassigned and written back with
            // setPhoto at the end of the loop body.
            byte[] bs = permanent.loadPhotoBytes(context);
            MessagePurger purger = new MessagePurger();
            // Messages are purged for each non-empty number; a contact with a null number list
            // skips purging but is still migrated.
            if (permanent.numbers != null) {
                for (int i = 0; i < permanent.numbers.size(); i++) {

                    String number = permanent.numbers.get(i).number;
                    if (!TextUtil.isEmpty(number)) {
                        purger.purgeMessages(context, number, session.getCurrentUserId(), contact.contactId);
                    }
                }
            }
            // The old id is kept because deleteCallRecords below is given it, while both objects
            // then carry the new id from SystemContacts.getDetailId.
            long detailId = permanent.contactId;
            permanent.contactId = contact.contactId = SystemContacts.getDetailId(context, permanent);
            // Delete call records
            CallRecordCleaner callRecordCleaner = new CallRecordCleaner();
            callRecordCleaner.deleteCallRecords(context, contact, detailId, true);
            permanent.setPhoto(bs, context);
        }
    }

    public final void onTransferState(int state) {
        // Only states 2 and 3 do work, posting progress code 3 before migrating contacts; any
        // other mode skips both.
        switch (state) {
            case 2:
            case 3:
                progressHandler.sendEmptyMessage(3);
                migrateChatFiles();
                break;
        }
    }

    public final void updateCircleMembership(boolean flag) {
        // userId is passed as a decimal string, e.g. 42 becomes "42".
        AlbumDataTableOperation.deleteAlbumList(albums, flag, userId + "", context);
    }

    /**
     * Update storage attributes if new storage system used
     */
    public final void resetStorageType(boolean isNewAndroidStorage) {
        // The flag is only ever set to true here; when neither the saved value nor
        // useExternalStorage is true, nothing is written and only a log line is made.
        if (isNewAndroidStorage || KexinApp.getInstance().useExternalStorage) {
            if (AppInstallUtil.isExPackage(context)) {
                SettingTable.saveBooleanSetting("cysanoIsNewAndroidStorage", true, context);
            } else {
                SettingTable.saveBooleanSetting("cmnIsNewAndroidStorage", true, context);
            }
        } else {
            Logger.logInfo("resetStorageTypeInDeactivate", "false");
        }
    }

    public final void notifyUsersDeactivated() {
        ArrayList<Long> relatedUsers = FriendControlDao.getUserIds(session.getCurrentUserId(),
                context);
        // Friends fill the front of the array and related ids follow, e.g. 3 friends and 2 related
        // ids give length 5 with friends at 0–2 and related ids at 3–4; duplicates are kept and
        // all receive one type-13 message with argument 768.
        long[] userItems = new long[friends.size() + relatedUsers.size()];
        for (int i = 0; i < friends.size(); i++) {
            userItems[i] = friends.get(i).userId;
        }

        for (int i = friends.size(); i < friends.size() + relatedUsers.size(); i++) {
            userItems[i] = relatedUsers.get(i - friends.size());
        }
        DtMessage dtMessage = new DtMessage();
        dtMessage.msgId = jucore.getMessageInstance().AllocMessageID();
        dtMessage.enumMsgType = 13;
        jucore.getMessageInstance().SendMsgToUser(userItems, userItems.length, dtMessage,
                768);

    }

    public final void clearPeerRecords() {
        CryptoManager shareHelper = new CryptoManager();
        shareHelper.clearAESKey(userId, context);
    }

    /**
     * Perform the central work of the cleanup operation
     */
    public final void cleanupAccount() {
        // Delete secretary list
        app.telvivex.db.SecretaryDao.deleteAll(context);

        // delete album data
        prepareCircleUpdate();
        // Code 5 follows album deletion and precedes the file and table steps.
        progressHandler.sendEmptyMessage(5);
        deleteUserFiles();
        deleteCacheEntries();
        // The check runs before clearCurrentUser() deletes this user's record, which would shrink
        // the list; settings go only when this record is the last one.
        if (session.getFileRecords().size() == 1) {
            clearSharedPrefs();
        }
        clearPeerSessions();
        clearMediaRecords();
        deleteFriendRows();
        clearGroups();
        clearCurrentUser();
        clearScheduledTasks();
        clearMessages();
        clearCircleData();
        clearPeerRecords();
        deleteCallRecords();
        clearInvitations();
        clearPreferences();

        SettingTable.saveBooleanSetting("isShowStartAppAnimation", true, context);
        // Code 8 is posted last, after every table and setting step has returned.
        progressHandler.sendEmptyMessage(8);
    }

    public final void clearOtherUsersData() {
        // Unlike deleteUserFiles, this clears the document root of every file record, using each
        // record's recordId in place of the current user id.
        List<FileRecord> fileRecords = UserSession.getInstance().getFileRecords();
        for (FileRecord userProfile : fileRecords) {
            int userId = userProfile.recordId;
            PrivateDocUtils.resetDocuments(userId);

            String userRecordRoot = StoragePaths.userDataRoot + String.valueOf(userId);
            PrivateDocScanner privateDocScanner = new PrivateDocScanner(UserSession.getInstance()
                    .getAppContext(), userRecordRoot);
            privateDocScanner.clearRoot();
        }
    }

    public final void resetSession() {
        session.getSettingsStore().clearLocalData(context);
        session.setSettingsStore(null);
        new KeyManager().clear();

        //Reset current user ID
        PreferenceStore.putInt2("currentUserId", 0, context);
        PreferenceStore.clearAll(context);
    }

    public final void clearMediaRecords() {
        // This helper and the two that clear chat sessions and groups each skip their list when it
        // is empty.
        if (friendRequests.size() > 0) {
            friendRequests.clearGroups(userId);
        }

    }

    public final void clearPeerSessions() {
        if (chatSessions.size() > 0) {
            chatSessions.deleteAll(userId, context);
        }
    }

    public final void clearCurrentUser() {
        // Clear user level attributes
        if (circleCount == 1) {

            // The file record, current user id and chat personal settings are removed for any
            // count, but the settings store and own keys only when circleCount was 1.
            session.getSettingsStore().clearLocalData(context);
            session.setSettingsStore(null);

            new KeyManager().deleteMyKeys(context);
        }
        session.getFileRecords().deleteByUserId(userId, context);

        // Reset current user ID
        PreferenceStore.putInt2("currentUserId", 0, context);
        app.telvivex.db.ChatPersonalSettings.deleteByAuthorityId(context, userId);
    }

    public final void clearScheduledTasks() {
        new app.crypto2.KeyManager().deleteKeyChain(userId);
    }

    /**
     * Clear local account data in background
     */
    public final void clearLocalDataInBackground() {
        // Runs off the calling thread; progress goes through progressHandler, which delivers on
        // its own looper.
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Contacts are migrated before cleanupAccount deletes the user's rows and files.
                onTransferState(mode);
                cleanupAccount();
            }
        };
        thread.start();
    }

    public final void clearGroups() {
        if (groups.size() > 0) {
            groups.clearFriends(context, userId);
        }
    }

    public final void deleteFriendRows() {
        long[] friendUserIds = new long[friends.size()];
        for (int i = 0; i < friends.size(); i++) {
            friendUserIds[i] = friends.get(i).userId;
            // Delete records from database
            friends.get(i).deleteDb(context);
        }
    }

    public final void deleteCallRecords() {
        FriendControlDao.deleteByAuthority(userId, context);
    }

    public final void prepareCircleUpdate() {
        boolean isPar = false;
        // Modes 1 and 3 set the flag and post code 4; other modes pass false with no progress
        // message.
        if (mode == 1
                || mode == 3) {
            isPar = true;
            progressHandler.sendEmptyMessage(4);
        }
        updateCircleMembership(isPar);
    }

    /**
     * Deactivate in background
     */
    public final void deactivateInBackground() {
        Thread t = new Thread() {
            @Override
            public void run() {
                onTransferState(mode);
                clearAccountData();
            }
        };
        t.start();
    }

    public final void clearAccountData() {
        // The storage flag is read first because the database and settings are cleared below, and
        // resetStorageType is given this saved value.
        boolean isNewAndroidStorage = isNewAndroidStorage();

        FileUtils.deleteRecursive(StoragePaths.appDataDir);
        // The database is closed before its file is deleted.
        DatabaseHelper.closeDatabase(context);
        DatabaseHelper.deleteKexinDatabase(context);
        progressHandler.sendEmptyMessage(5);

        // After the shared files and database, every record's document root is cleared, then
        // in-memory contacts, keys and the session are reset.
        clearOtherUsersData();
        clearSharedPrefs();
        session.getContacts().clear();
        new CryptoManager().resetKeys();

        resetSession();
        clearSyncState();
        resetStorageType(isNewAndroidStorage);
        SettingTable.saveBooleanSetting("isShowStartAppAnimation", true, context);
        progressHandler.sendEmptyMessage(8);
    }

    public final void clearMessages() {
        SuccessLoginStore.deleteSuccessLogins(userId, context);
    }
}
