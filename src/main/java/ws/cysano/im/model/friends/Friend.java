/*
 * Models one contact: its identity keys, profile fields stored encrypted and decrypted on load,
 * and per-contact notification and ringtone settings. readFromCursor fills an instance from one
 * database row and derives missing notification flags from the stored sound strings;
 * getNotification later turns those fields into a PushRule. The persistence methods pass this
 * object to FriendTable, PhotoDao and related stores, and deleteDb also removes call logs,
 * details, albums and keys before the friend row. Equality uses kID, while ordering uses sortKey,
 * which compareTo fills in lazily from the nickname.
 */
package ws.cysano.im.model.friends;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;

import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.CallLogDao;
import app.telvivex.db.FriendDetailDao;
import app.telvivex.db.FriendTable;
import app.telvivex.db.PhotoDao;
import app.telvivex.db.PreferenceStore;
import app.session.UserSession;
import app.crypto2.LocalCrypto;
import app.crypto.CryptoManager;
import j.a.a.g.model.DataPacket;
import app.guide.GuideManager;
import app.config.PushRule;
import app.chat.listview.adapter.FriendHandler;
import app.util.AppStateUtil;
import app.util.Logger;
import app.util.TextCodec;
import app.util.TextUtil;

import java.io.Serializable;
import java.util.ArrayList;

import ws.cysano.im.telvivex.bean.HistoryBean;
import ws.cysano.im.service.GenericService;

public class Friend implements Serializable, Comparable<Friend> {
    private static final long serialVersionUID = 1L;
    /**
     * Identity used by equals, writeDb's existence check, photo packets and the notification id
     * cancelled in deleteDb.
     */
    public long kID;
    public long userId;
    public String number;
    /**
     * Passed to every decryptText call and to each photo DataPacket, so it must be loaded before
     * the encrypted fields are decoded.
     */
    public int authorityId;
    /**
     * Zero after deletePhoto. setPhoto replaces it only when the store returns a positive id.
     */
    public long phoId;
    public int id;

    public int profileVersionCode;
    public int unConCall;

    public int unReadMsg;
    public String md5Number;
    public String adressCountry;
    public long contactsId;
    public int isNew;
    public int osType;
    public int status;

    public String nickName;
    public String reserveName;
    public String sortKey;

    public static final String DEFAULT = "default";
    public static final String OFF = "off";
    public static final String CUSTOM = "custom";

    public static final String INCOME_BEACH = "beach";
    public static final String INCOME_BRISK = "brisk";
    public static final String INCOME_CHORDS = "chords";
    public static final String INCOME_HUMOR = "humor";
    public static final String INCOME_LES_PREMIERS_SOURIRES = "les premiers";
    public static final String INCOME_RELAX = "relax";
    public static final String INCOME_RHYTHM = "rhythm";
    public static final String INCOME_RING = "ring";
    public static final String INCOME_TAIKO = "taiko";
    public static final String INCOME_Lady_DY = "lady dy";

    public static final int MSG_SOUND_OFF = 0;
    public static final int MSG_SOUND_DEFAULT = 1;
    public static final int MSG_SOUND_ICE = 2;
    public static final int MSG_SOUND_GLASS = 3;
    public static final int MSG_SOUND_INSTANT = 4;
    public static final int MSG_SOUND_INSECT = 5;
    public static final int MSG_SOUND_MACHINE = 6;
    public static final int MSG_SOUND_AURORA = 7;
    public static final int MSG_SOUND_RAPID = 8;
    public static final int MSG_SOUND_GOLDEN = 9;
    public static final int MSG_SOUND_TENCE = 10;
    public static final int MSG_SOUND_DRUM = 11;
    public static final int MSG_SOUND_START = 12;
    public static final int MSG_SOUND_BRAINSTORM = 13;
    public static final int MSG_SOUND_PULSE = 14;
    public static final int MSG_SOUND_MAGIC = 15;
    public static final int MSG_SOUND_BIRD = 16;
    public static final int MSG_SOUND_BUBBLE = 17;
    public static final int MSG_SOUND_CAUTION = 18;
    public static final int MSG_SOUND_PLUCK = 19;
    public static final int MSG_SOUND_WHISTLE = 20;
    public static final int MSG_SOUND_KNOCK = 21;
    public static final int MSG_SOUND_HARP = 22;
    public static final int MSG_SOUND_DROP = 23;
    public static final int MSG_SOUND_DROP2 = 24;
    public static final int MSG_SOUND_WITCHCRAFT = 25;
    public static final int MSG_SOUND_WITCHCRAFT2 = 26;
    public static final int MSG_SOUND_HAPPY = 27;
    public static final int MSG_SOUND_RIGHT = 28;
    public static final int MSG_SOUND_SNOOKER = 29;

    /**
     * Zero means the matching sound string is ignored, and getNotification sends null for it. One
     * means the stored custom string is used. readFromCursor derives these values when the dataN
     * column is null.
     */
    public int incomeChoice = 0;
    public int missedChoice = 0;
    public int msgChoice = 0;


    public String incomeCall = "";
    public String missedCall = "";
    public String msgAlert = "";
    public String incomeRing = DEFAULT;

    /**
     * When data3 is null, readFromCursor sets this to 2 if msgAlert is "off" in any case, and to 0
     * otherwise.
     */
    public int msgOn = 0;
    public int sendReadAlert = 1;
    public int msgRingOn = 1;
    public int incomeCallOn = 0;
    public boolean isHidden = false;

    public boolean isInviteFriend;//default friend is not invited.

    public String additionalMsg;

    public HistoryBean historyBean;

	public static final int SETDEFAULT = 0;
	public static final int SETCUSTOM = 1;

    public String readpush5minssendtime;

    public Friend() {
    }

    public Friend(long kID, String num) {
        this.kID = kID;
        number = num;
    }

    public Friend(long kID, long userId, String num, int OS) {
        this.kID = kID;
        this.userId = userId;
        number = num;
        osType = OS;
    }

    public Friend(long kID, long userId, String num, String nickName, int OS) {
        this.kID = kID;
        this.userId = userId;
        number = num;
        osType = OS;
        this.nickName = nickName;
    }

    /**
     * The boolean from readFromCursor is dropped. A null cursor leaves every field at its declared
     * default.
     */
    public Friend(Cursor cursor) {
        readFromCursor(cursor);
    }

    /**
     * Reads the cursor's current row, so the caller must position the cursor first. Columns that
     * are empty for the encrypted fields leave those fields untouched, so reusing an instance
     * keeps its earlier values. userId is stored as text, and Long.parseLong throws if it is null
     * or not numeric.
     */
    public boolean readFromCursor(Cursor cursor) {
        if (cursor == null) {
            return false;
        }
        kID = cursor.getLong(cursor.getColumnIndex("kId"));
        userId = Long.parseLong(cursor.getString(cursor.getColumnIndex("userId")));
        authorityId = cursor.getInt(cursor.getColumnIndex("authorityId"));
        phoId = cursor.getLong(cursor.getColumnIndex("photo_id"));
        profileVersionCode = cursor.getInt(cursor.getColumnIndex("profileVersionCode"));
        contactsId = cursor.getLong(cursor.getColumnIndex("contactId"));
        osType = cursor.getInt(cursor.getColumnIndex("ostype"));

        // The fallbacks below call methods on these strings, so whenever the related dataN column
        // is null, these columns need non-null values.
        missedCall = cursor.getString(cursor.getColumnIndex("missedcall"));
        msgAlert = cursor.getString(cursor.getColumnIndex("msgalerts"));
        incomeCall = cursor.getString(cursor.getColumnIndex("incomecall"));
        incomeRing = cursor.getString(cursor.getColumnIndex("incomering"));

        // A stored data3 value wins. If it is null and msgalerts is "OFF", msgOn becomes 2,
        // because the comparison ignores case.
        String mgsAlertNoti = cursor.getString(cursor.getColumnIndex("data3"));
        if (mgsAlertNoti != null) {
            msgOn = Integer.parseInt(mgsAlertNoti);
        } else {
            if (msgAlert.equalsIgnoreCase(OFF)) {
                msgOn = 2; // off
            } else {
                msgOn = 0; // default
            }
        }
        String mgsRing = cursor.getString(cursor.getColumnIndex("data4"));
        if (mgsRing != null) {
            msgRingOn = Integer.parseInt(mgsRing);
        } else {
        	msgRingOn = 1;
        }
        
        // sendReadAlert is read directly with no fallback, unlike the neighbouring flags.
        sendReadAlert = cursor.getInt(cursor.getColumnIndex("data9"));

        readpush5minssendtime = cursor.getString(cursor.getColumnIndex("data10"));

        // This fallback must run before the data7 block, which may clear incomeCall to "".
        // Reversed, an "off" value would already be empty and incomeCallOn would come out 0
        // instead of 2.
        String incomeCallNoti = cursor.getString(cursor.getColumnIndex("data5"));
        if (incomeCallNoti != null) {
            incomeCallOn = Integer.parseInt(incomeCallNoti);
        } else {
            if (incomeCall.equalsIgnoreCase(OFF)) {
                incomeCallOn = 2;
            } else {
                incomeCallOn = 0;
            }
        }

        // If data8 is null and missedcall is "Default", missedChoice becomes 0 and missedCall
        // becomes "". Any other value, such as "chords", gives 1 and keeps the string.
        String choice = cursor.getString(cursor.getColumnIndex("data8"));
        if (choice != null) {
            missedChoice = Integer.parseInt(choice);
        } else {
            if (missedCall.equalsIgnoreCase(DEFAULT) || missedCall.equalsIgnoreCase(OFF)) {
                missedChoice = 0;
                missedCall = "";
            } else {
                missedChoice = 1;
            }
        }

        choice = cursor.getString(cursor.getColumnIndex("data7"));
        if (choice != null) {
            incomeChoice = Integer.parseInt(choice);
        } else {
            // This check is case-sensitive, unlike the missed-call one, so "Off" keeps
            // incomeChoice at 1 and keeps the string.
            if (incomeCall.equals(DEFAULT) || incomeCall.equals(OFF)) {
                incomeChoice = 0;
                incomeCall = "";
            } else {
                incomeChoice = 1;
            }
        }

        choice = cursor.getString(cursor.getColumnIndex("data6"));
        if (choice != null) {
            msgChoice = Integer.parseInt(choice);
        } else {
            // msgAlert is cleared only here, after the msgOn fallback above has already read it.
            if (msgAlert.equals(DEFAULT) || msgAlert.equals(OFF)) {
                msgChoice = 0;
                msgAlert = "";
            } else {
                msgChoice = 1;
            }
        }

        final String encryptedNumber = cursor.getString(cursor
                .getColumnIndex("mobile"));
        final String encryptedNickname = cursor.getString(cursor
                .getColumnIndex("nickname"));
        final String encryptedReserveName = cursor.getString(cursor.
                getColumnIndex("reserveName"));
        final String encryptedSortKey = cursor.getString(cursor.
        		getColumnIndex("sort_key"));
        isNew = cursor.getInt(cursor.getColumnIndex("data1"));

        // Each value is decrypted with the authorityId read earlier from the same row.
        LocalCrypto decryption = new LocalCrypto();
        if (!TextUtil.isEmpty(encryptedNumber)) {
            number = decryption.decryptText(encryptedNumber, authorityId);
        }
        if (!TextUtil.isEmpty(encryptedNickname)) {
            nickName = decryption.decryptText(encryptedNickname, authorityId);
        }
        if (!TextUtil.isEmpty(encryptedReserveName)) {
            reserveName = decryption.decryptText(encryptedReserveName, authorityId);
        }
        if (!TextUtil.isEmpty(encryptedSortKey)) {
        	sortKey = decryption.decryptText(encryptedSortKey, authorityId);
        }
        return true;
    }

    // Compare data (by ID)
    @Override
    public boolean equals(Object obj) {
        // Object.equals returns false for null. Any non-null argument that is not a Friend throws
        // ClassCastException from the cast.
        if (obj == null) {
            return super.equals(obj);
        } else {
            return (kID == ((Friend) obj).kID);
        }
    }

    /**
     * Returns nothing. FriendTable.fillFriendNumber receives this object and the session's
     * application context.
     */
    public void getPhoneNumberAndAuthorityId() {

        FriendTable.fillFriendNumber(this, UserSession.getInstance().getAppContext());

    }

    // Get photo
    public byte[] getPhoto(Context context) {
        return PhotoDao.getPhotoData(phoId, context);
    }

    // Set photo
    public boolean setPhoto(byte[] data, Context context) {
        // insert photo
        DataPacket dp = new DataPacket(2, kID,
                data, authorityId);
        int photoId = PhotoDao.savePhoto(dp, context);
        if (photoId > 0) {
            phoId = photoId;
            // update friend table
            FriendTable.updatePhotoId(this, context);
        }
        return true;
    }

    // modify photo
    public boolean updatePhoto(byte[] data, Context context) {
        DataPacket dp = new DataPacket(2, kID,
                data, authorityId);
        // Replaces the stored photo data but leaves phoId and the friend row unchanged.
        PhotoDao.updatePhotoData(dp, context);
        return true;
    }

    // delete photo
    public boolean deletePhoto(Context context) {
        // Resets phoId to 0 and saves that to the friend row, so later getPhoto calls look up id
        // 0.
        PhotoDao.deletePhoto(phoId, context);
        phoId = 0;
        FriendTable.updatePhotoId(this, context);
        return true;
    }

    // writedb
    public boolean writeDb(Context context) {
    	
    	// insert only if this friend is not stored yet
       Friend friend = FriendTable.getFriendByKid(kID, context);
       if(friend==null){
    	   FriendTable.insertFriend(this, context);
           GuideManager.enableAddFriendGuide();
       }
        return true;
    }

    // updateDb
    public boolean updateDb(Context context) {
        return FriendTable.updateFriend(this, context);
    }

    /**
     * Related data goes first and the friend row last. The return value reflects only that final
     * deleteFriend call; the earlier steps report nothing.
     */
    public boolean deleteDb(Context context) {
        FriendHandler fh = new FriendHandler(context);
        fh.handleKidChanged(userId);

        // delete friend Call History
        CallLogDao.deleteByKIdAndAuthority(kID, authorityId, context);

        // delete notifications
        NotificationManager notificationManager = GenericService.notificationManager;
        if (notificationManager != null) {
            // kID is narrowed to int here, keeping only its low 32 bits as the notification id.
            notificationManager.cancel((int) kID);
        }

        FriendDetailDao.deleteDetail(kID, context);
        // delete photo
        PhotoDao.deletePhoto(phoId, context);

        // delete album data
        AlbumDataTableOperation.deleteAlbumOfType2(userId, context);
        AlbumDataTableOperation.deleteAlbumOfType5(userId, context);

        // delete keys
        CryptoManager cmi = new CryptoManager();
        long ownerId = UserSession.getInstance().getSettingsStore().userId;
        // Removes the AES keys this account (ownerId) holds for the friend's userId, then the
        // friend's own key.
        cmi.removeAllAESKeys(userId, ownerId, 0, context);
        cmi.removeFriendKey(userId, context);
        return FriendTable.deleteFriend(this, context);

    }

    // Print data for debug
    public void printInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("kexinID=" + kID);
        if (nickName != null) {
            sb.append("nickname=" + nickName);
        }
        Logger.logInfo("Friend", sb.toString());
    }

    // Get reserve name if set, otherwise nickname, otherwise kID
    public String getName() {
        // Returns the first non-empty of reserveName and nickName. If both are empty and kID is
        // 42, it returns "42".
        if (!TextUtil.isEmpty(reserveName)) {
            return reserveName;
        } else if (!TextUtil.isEmpty(nickName)) {
            return nickName;
        }
        else {
            return "" + kID;
        }
    }

    public static Friend getMatchedFriendByUserId(ArrayList<Friend> allFriends, long uid) {
        // Linear scan that returns the first friend with a matching userId, or null when none
        // matches.
        for (Friend friend : allFriends) {
            if (friend.userId == uid) {
                return friend;
            }
        }
        return null;
    }

    public PushRule getNotification() {
        PushRule pushRule = new PushRule();

        Context context = UserSession.getInstance().getAppContext();

        // Each sound string reaches the PushRule only when its choice is non-zero and the string
        // is non-empty; otherwise the rule gets null.
        if (msgChoice == 0) {
            pushRule.msgAlert = null;
        } else {
            if (TextUtil.isEmpty(msgAlert)) {
                pushRule.msgAlert = null;
            } else {
                pushRule.msgAlert = msgAlert;
            }
        }
        
        pushRule.alertNotification = msgOn;

        if (incomeChoice == 0) {
            pushRule.incomeCall = null;
        } else {
            if (TextUtil.isEmpty(incomeCall)) {
                pushRule.incomeCall = null;
            } else {
                pushRule.incomeCall = incomeCall;
            }
        }

        pushRule.incomeRing = incomeRing;

        if (missedChoice == 0) {
            pushRule.missedCall = null;
        } else {
            if (TextUtil.isEmpty(missedCall)) {
                pushRule.missedCall = null;
            } else {
                pushRule.missedCall = missedCall;
            }
        }

        pushRule.incomeCallOn = incomeCallOn;

        // In the foreground, the in-app one-to-one sound preference decides: when it is false,
        // msgRingOn is 0, and when it is true, the stored value passes through. The inner branch
        // yields that same stored value either way. In the background the stored value is always
        // used.
        if (AppStateUtil.isAppInForeground(context)) {
            if (PreferenceStore.getBoolean("notification_settings_in_app_onetoone_sound", context)) {
                if (msgRingOn != 0) {
                    pushRule.msgRingOn = msgRingOn;
                }else {
                    pushRule.msgRingOn = 0;
                }
            }else {
                pushRule.msgRingOn = 0;
            }
        }else {
            pushRule.msgRingOn = msgRingOn;
        }
        
        pushRule.sendReadAlert = sendReadAlert;
        
        Logger.logInfo("friend NotificationData", "userId=" + userId + "kId=" + kID
                + " alertMsg=" + msgAlert + " alertMsgNotification=" + msgOn + " incomingMsg="
                + incomeCall + " incomingRingtone=" + incomeRing + " missCallMsg=" + missedCall
                + " msgRingOn=" + msgRingOn);
        return pushRule;
    }

    @Override
    public int compareTo(Friend another) {
        if (TextUtil.isEmpty(sortKey)) {
            sortKey = TextCodec.encodeOrPlaceholder(nickName);
        }
        if (TextUtil.isEmpty(another.sortKey)) {
            another.sortKey = TextCodec.encodeOrPlaceholder(another.nickName);
        }

        return sortKey.compareTo(another.sortKey);
    }

}
