/*
 * Holds process-wide state as public static fields that any class reads or replaces directly: the
 * application Context and two Activity references, a fixed list of calling-pack names, small int
 * and string codes, and prefixes for cloud upload keys. Nothing here assigns appContext, activity
 * or mainActivity, so they stay null until other code sets them.
 */
package app.config2;

import android.app.Activity;
import android.content.Context;

public class AppContextHolder {

    public static Context appContext;

    /**
     * Nineteen names; each numbered group has a "_01" entry, and all but 10, 11 and 15 also have a
     * matching "_trial_..._00" entry.
     */
    public static final String[] callingPackNames = new String[]{
            "ar_group_bl_and_callingpack_01_01", "ar_group_bl_and_callingpack_trial_01_00",
            "ar_group_bl_and_callingpack_02_01", "ar_group_bl_and_callingpack_trial_02_00",
            "ar_group_bl_and_callingpack_03_01", "ar_group_bl_and_callingpack_trial_03_00",
            "ar_group_bl_and_callingpack_06_01", "ar_group_bl_and_callingpack_trial_06_00",
            "ar_group_bl_and_callingpack_09_01", "ar_group_bl_and_callingpack_trial_09_00",
            "ar_group_bl_and_callingpack_10_01", "ar_group_bl_and_callingpack_11_01",
            "ar_group_bl_and_callingpack_12_01", "ar_group_bl_and_callingpack_trial_12_00",
            "ar_group_bl_and_callingpack_13_01", "ar_group_bl_and_callingpack_trial_13_00",
            "ar_group_bl_and_callingpack_14_01", "ar_group_bl_and_callingpack_trial_14_00",
            "ar_group_bl_and_callingpack_15_01"
    };

    public static int codeOne = 1;
    public static int codeTwo = 2;
    public static int codeFour = 4;
    public static int codeFive = 5;
    public static int codeSix = 6;
    public static int zeroCode = 0;
    /**
     * Unlike the int codes above it, this one is a String, so it is compared as text.
     */
    public static String ignoreCode = "-5";
    /**
     * Two separate zero-length arrays; being final and empty, they can be handed out without risk
     * of callers changing their contents.
     */
    public static final String[] emptyArrayOne=new String[0];
    public static final String[] emptyArrayTwo=new String[0];
    public static String pendingTextOne = "";
    public static String pendingTextTwo = "";

    public static Activity activity;
    public static Activity mainActivity;

    /** Prefixes of the cloud upload keys: chat picture, chat file and message, then the path or id. */
    public static String chatImageKeyPrefix = "";
    /**
     * All three prefixes start empty, so until they are assigned a key is just the path or id.
     */
    public static String chatFileKeyPrefix = "";
    public static String messageKeyPrefix = "";

    /** The Base64 public key the purchase signatures are checked against; none ships here. */
    public static String publicKeyBytes = "PUBLIC_KEY_PLACEHOLDER";
}
