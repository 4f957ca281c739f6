/*
 * Decides whether an action must be guarded by a dot-pattern lock and, if so, starts
 * DrawDotLockActivity for a result. checkAndLaunch reads the current user's decrypted fields and
 * stops when field 4 is empty. It launches at once for LOCK_ACTION_ALL; for any other action it
 * parses field 1 as a bit mask, expands it into a DotLockState with decodeFlags and asks
 * matchesRequired whether that action is locked. encodeFlags turns a DotLockState back into the
 * mask, using the same bit values as the LOCK_ACTION constants. randomDigits builds a six-digit
 * string with no repeated digit.
 */
package app.lock.dot;

import android.app.Activity;
import android.content.Intent;

import app.telvivex.db.KexinUserTable;
import app.session.UserSession;
import app.util.Logger;
import app.util.TextUtil;

import java.util.Random;

import ws.cysano.im.ui.graphical_psw.DrawDotLockActivity;

/**
 * Helper class to handle Dot Lock
 */
public class DotLockHelper {

    //
    // enums to identify what functionality we want to check.
    //
    public static final int LOCK_ACTION_AUDIO_CALL = 0x1;
    public static final int LOCK_ACTION_VIDEO_CALL = 0x2;
    public static final int LOCK_ACTION_PHONE_CALL = 0x4;
    public static final int LOCK_ACTION_LOCATION_SHARING = 0x8;
    public static final int LOCK_ACTION_SET_BLOCK_CONTACT_PASSWD = 0x10;
    public static final int LOCK_ACTION_SMS_SHARING = 0x20;
    public static final int LOCK_ACTION_EMAIL_SHARING = 0x40;

    /**
     * Covers only the lowest four bits, audio through location sharing; matchesRequired treats it
     * as matching whatever flags are stored.
     */
    public static final int LOCK_ACTION_ALL = 0xf;

    // bit flags of the stored dot lock setting
    private static final int FLG_AUDIO = 0x1;
    private static final int FLG_VIDEO = 0x2;
    private static final int FLG_PHONE_CALL = 0x4;
    private static final int FLG_LOCATION_SHARING = 0x8;
    private static final int FLG_CHANGE_BLOCK_CONTACT_PASSWD = 0x10;
    private static final int FLG_SMS_SHARING = 0x20;
    private static final int FLG_EMAIL_SHARING = 0x40;

    /**
     * Holds one boolean per flag bit; decodeFlags fills it and encodeFlags reads it.
     */
    public static class DotLockState {
        public boolean audio;
        public boolean video;
        public boolean phoneCall;
        public boolean locationSharing;
        public boolean blockContactPasswd;
        public boolean smsSharing;
        public boolean emailSharing;
        public void reset() {
            // Clears every flag.
            audio = video = phoneCall = locationSharing = blockContactPasswd = smsSharing = emailSharing = false;
        }
    }

    public static void checkAndLaunch(Activity activity, int requestCode, int lockAction) {

        if (null == activity) {
            return;
        }

        String [] ret = KexinUserTable.getDecryptedFields(UserSession.getInstance().getCurrentUserId(), activity);
        Logger.logError("checkDotLock", "UserTableOperation.getDotLockInfo");

        // An empty field 4 ends the check without launching the lock screen, whatever the action.
        if (TextUtil.isEmpty(ret[4])) {
            return;
        }

        Logger.logError("checkDotLock", "info[4]"+ (null == ret[4] ? " null " : ret[4].length()));

        // LOCK_ACTION_ALL skips the stored flags and always launches once field 4 is set.
        if (lockAction == DotLockHelper.LOCK_ACTION_ALL) {
            Intent intent = new Intent(activity, DrawDotLockActivity.class);
            activity.startActivityForResult(intent, requestCode);
            return;
        }

        if (TextUtil.isEmpty(ret[1])) {
            return;
        }
        int dotlockFlag = 0;
        try {
            // A value that does not parse leaves the mask at 0, so no action matches and the lock
            // screen is not shown.
            dotlockFlag = Integer.valueOf(ret[1]);
        } catch (Throwable e) {
            Logger.logError("checkDotLock", "error dotlock parse");
        }

        DotLockState dotLockState = new DotLockState();
        decodeFlags(dotlockFlag, dotLockState);
        if (matchesRequired(dotLockState, lockAction)) {
            Intent intent = new Intent(activity, DrawDotLockActivity.class);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * ORs in one bit per enabled flag, so audio plus location sharing gives 0x1 | 0x8 = 0x9. A
     * null state gives 0.
     */
    public static int encodeFlags(DotLockState dotLockState) {
        int ret = 0;

        if (null == dotLockState) {
            return ret;
        }

        ret |= dotLockState.audio ? FLG_AUDIO : 0;
        ret |= dotLockState.video ? FLG_VIDEO : 0;
        ret |= dotLockState.phoneCall ? FLG_PHONE_CALL : 0;
        ret |= dotLockState.locationSharing ? FLG_LOCATION_SHARING : 0;
        ret |= dotLockState.blockContactPasswd ? FLG_CHANGE_BLOCK_CONTACT_PASSWD : 0;
        ret |= dotLockState.smsSharing ? FLG_SMS_SHARING : 0;
        ret |= dotLockState.emailSharing ? FLG_EMAIL_SHARING : 0;

        return ret;
    }

    /**
     * Does a partial shuffle of the ten digits: each pass draws only from digits not yet used, so
     * the six characters are distinct and the string may start with 0.
     */
    public static String randomDigits() {
        int digits[] = {0,1,2,3,4,5,6,7,8,9};
        Random rand = new Random();
        StringBuilder sb = new StringBuilder();
        int index = 0;

        for (int i = 0; i < 6; i++) {
            // On the first pass nextInt(10) can pick any index from 0 to 9. If it picks 3, digit 3
            // is appended and swapped into digits[9], and the next pass draws from indexes 0 to 8,
            // which no longer hold it.
            index = rand.nextInt(10 - i);
            sb.append(digits[index]);
            // move the picked digit out of the range still to draw from
            int last = 9 - i;
            int tmp = digits[index];
            digits[index] = digits[last];
            digits[last] = tmp;
        }

        return sb.toString();
    }

    // example:
    // for e.g audio call, flag is LOCK_ACTION_AUDIO_CALL.
    public static boolean matchesRequired(DotLockState dotLockState, int lockActionFlag) {

        // Takes a single action flag, so a combined value such as 0x3 matches no case and returns
        // false. A null state also returns false.
        if (null == dotLockState) {
            return false;
        }
        switch (lockActionFlag) {
            case DotLockHelper.LOCK_ACTION_AUDIO_CALL: {
                if (dotLockState.audio) {
                    return true;
                }
                break;
            }

            case DotLockHelper.LOCK_ACTION_VIDEO_CALL: {
                if (dotLockState.video) {
                    return true;
                }
                break;
            }

            case DotLockHelper.LOCK_ACTION_PHONE_CALL: {
                if (dotLockState.phoneCall) {
                    return true;
                }
                break;
            }

            case DotLockHelper.LOCK_ACTION_LOCATION_SHARING: {
                if (dotLockState.locationSharing) {
                    return true;
                }
                break;
            }

            // Matches even when no flag is set in the state.
            case DotLockHelper.LOCK_ACTION_ALL: {
                return true;
            }

            case LOCK_ACTION_SET_BLOCK_CONTACT_PASSWD: {
                if (dotLockState.blockContactPasswd) {
                    return true;
                }
                break;
            }
            case LOCK_ACTION_EMAIL_SHARING: {
                if (dotLockState.emailSharing) {
                    return true;
                }
                break;
            }
            case LOCK_ACTION_SMS_SHARING: {
                if (dotLockState.smsSharing) {
                    return true;
                }
                break;
            }
        }
        // Reached when the action's flag is not set or the action value is not one of the listed
        // constants.
        return false;
    }

    /**
     * Each field is true only when its bit is set, and bits above 0x40 are ignored; for example,
     * 0x21 sets audio and smsSharing. The state passed in must not be null.
     */
    public static void decodeFlags(int dotlockFlag, DotLockState dotLockState) {
        dotLockState.audio = (dotlockFlag & FLG_AUDIO) == FLG_AUDIO;
        dotLockState.video = (dotlockFlag & FLG_VIDEO) == FLG_VIDEO;
        dotLockState.phoneCall = (dotlockFlag & FLG_PHONE_CALL) == FLG_PHONE_CALL;
        dotLockState.locationSharing = (dotlockFlag & FLG_LOCATION_SHARING) == FLG_LOCATION_SHARING;
        dotLockState.blockContactPasswd = (dotlockFlag & FLG_CHANGE_BLOCK_CONTACT_PASSWD) ==
                                FLG_CHANGE_BLOCK_CONTACT_PASSWD;
        dotLockState.smsSharing = (dotlockFlag & FLG_SMS_SHARING) == FLG_SMS_SHARING;
        dotLockState.emailSharing = (dotlockFlag & FLG_EMAIL_SHARING) == FLG_EMAIL_SHARING;
    }
}
