/*
 * Manages login password and super password state through the setting and user tables.
 * savePassword stores the main key encrypted under the login password, together with a salted hash
 * of the password. saveDoubleMd5Password stores an encrypted double MD5 of the password as a hint
 * for role 0 users who have a super password. checkEmailAlerts decides when to prompt for email
 * binding: after 3 and then 7 distinct login days, then every 30 days, with the stage kept in
 * boolean and date settings. The remaining methods read or write single setting flags through the
 * UserSession application context.
 */
package app.superpassword;

import android.app.Activity;
import android.content.Context;

import j.a.a.g.crypto.AesStringCodec;
import app.telvivex.db.KexinUserTable;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.telvivex.db.SuccessLoginStore;
import app.session.UserSession;
import app.crypto2.KeyLookup;
import app.crypto2.KeyManager;
import app.update.UsageStats;
import app.util.TelviVexUtil;
import app.util.SoftInputUtil;
import app.util.TextUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;

/**
 * 超级密码业务工具类
 */
public class SuperPasswordHelper {

    /**
     * 保存登录密码：用登录密码加密主密钥，并记录密码类型
     *
     * @param activity    Context
     * @param pwd         登录密码文本
     * @param sessionMainKey 主密钥原文
     */
    public static void savePassword(Activity activity, String pwd, byte[] sessionMainKey) {
        // 使用登录密码加密主密钥
        KeyManager hashHelper = new KeyManager();
        // The main key is encrypted with the plain password, while only a salted hash of the
        // password is written next to it.
        byte[] protectedMainKey = hashHelper.encryptKey(sessionMainKey, pwd);

        KeyLookup keyHelper = new KeyLookup();
        String hashedLoginPwd = keyHelper.hashWithSalt(pwd);
        KexinUserTable.updateMainKey(activity, hashedLoginPwd, protectedMainKey);
        // 登录密码类型：digit 或 mix
        String pwdType = TelviVexUtil.isNumeric(pwd)
                ? "digit"
                : "mix";
        PreferenceStore.putString2(PreferenceStore.loginPasswordType, pwdType, activity);
        SoftInputUtil.applyPasswordStrengthRule(pwdType, activity);
    }



    /**
     * 获取当前日期字符串，格式：yyyy-MM-dd
     */
    public static String getCurrentDate() {
        Date date = new Date();
        // Uses the default time zone, and the fixed locale keeps the text in the same form that
        // daysBetween parses.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        return sdf.format(date);
    }

    /**
     * 计算两个日期之间的天数（date1 - date2），用天表示
     *
     * @param date1 yyyy-MM-dd
     * @param date2 yyyy-MM-dd
     * @return 两个日期的差值，单位：天；解析失败返回 0
     */
    public static long daysBetween(String date1, String date2) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        try {
            Date d1 = sdf.parse(date1);
            Date d2 = sdf.parse(date2);
            // Rounding the day count absorbs an hour gained or lost across a clock change. A span
            // of 30 days less one hour is 2,588,400,000 ms, or 29.96 days, which rounds to 30. Any
            // parse error or null argument gives 0.
            return Math.round((d1.getTime() - d2.getTime()) / (1000 * 60 * 60 * 24.0d));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 从时间字串（yyyy-MM-dd HH:mm:ss）中提取日期部分
     *
     * @param dateTime 格式：yyyy-MM-dd HH:mm:ss
     * @return 提取后的日期：yyyy-MM-dd；解析失败返回空串
     */
    public static String toDateOnly(String dateTime) {
        SimpleDateFormat sdfFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        SimpleDateFormat sdfTo = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        try {
            Date date = sdfFrom.parse(dateTime);
            // Only the date part is kept. Text that does not match the pattern returns an empty
            // string after the stack trace is printed.
            return sdfTo.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 是否存在超级密码设置流程的记录
     *
     * @return true or false
     */
    public static boolean hasSuperPasswordProcess() {
        UserSession soc = UserSession.getInstance();
        if (soc == null) {
            return false;
        }
        Context context = soc.getAppContext();
        String process = SettingTable.getStringSetting(
                "new_set_super_password_process_settingtable",
                context);
        // Any non-empty stored value counts as an open process, because the key is read as a
        // string.
        if (!TextUtil.isEmpty(process)) {
            return true;
        }
        return false;
    }


    /**
     * 是否需要提示用户绑定邮箱
     *
     * @return true or false
     */
    public static boolean checkEmailAlerts() {
        UserSession soc = UserSession.getInstance();
        if (soc == null) {
            return false;
        }
        Context c = soc.getAppContext();
        boolean flag3Day = SettingTable.getBooleanSetting(
                "new_link_email_alert_3_days", c);
        boolean flag7Day = SettingTable.getBooleanSetting(
                "new_link_email_alert_7_days", c);

        // 3天和7天提示都已完成：每30天提示一次
        if (flag3Day && flag7Day) {
            String oldDate = SettingTable.getStringSetting(
                    "new_link_email_alert_30_days", c);
            String nowDate = getCurrentDate();
            // If the stored date is missing or cannot be parsed, daysBetween yields 0 and no
            // prompt is shown. When a prompt is shown, the stored date moves to today, which
            // restarts the 30-day wait.
            long days = daysBetween(nowDate, oldDate);
            if (days >= 30) {
                SettingTable.saveSetting(
                        "new_link_email_alert_30_days", nowDate, c);
                return true;
            } else {
                return false;
            }
        }

        // 初始化
        int remindLoginCount, count = 0, trueCount, trueCountSave = 3;
        String daySave = "";
        // The 3-day stage runs until its flag is set, then the 7-day stage follows. trueCountSave
        // always equals remindLoginCount and selects which flag to set.
        if (!flag3Day) {
            // 3天提示
            remindLoginCount = 3;
            trueCountSave = remindLoginCount;
        } else {
            // 7天提示
            remindLoginCount = 7;
            trueCountSave = remindLoginCount;
        }

        // 登录记录（按不同日期计数）
        List<UsageStats> logList = SuccessLoginStore.listSuccessLogins(
                c,
                soc.getCurrentUserId(),
                null
        );
        // A day is counted whenever a record's date differs from the previous record's date, so
        // the count relies on records from the same day being adjacent. For dates A, A, B, C the
        // count goes 1, 1, 2, 3, and at C the 3-day flag is set and true is returned.
        for (UsageStats usageStats : logList) {
            // The userAccount field is parsed as a date-time here, and records whose text does not
            // parse are skipped.
            String date = toDateOnly(usageStats.userAccount);
            if (TextUtil.isEmpty(date)) {
                continue;
            }
            if (daySave.equals(date)) {
                // 同一天
            } else {
                // 不同天
                count++;
                daySave = date;
                trueCount = count;

                if (trueCount == remindLoginCount) {
                    // 登录天数达到提示要求
                    if (trueCountSave == 3) {
                        SettingTable.saveBooleanSetting(
                                "new_link_email_alert_3_days", true, c);
                    } else if (trueCountSave == 7) {
                        SettingTable.saveBooleanSetting(
                                "new_link_email_alert_7_days", true, c);

                        // 第一次敲定30天计时器
                        String nowDate = getCurrentDate();
                        SettingTable.saveSetting(
                                "new_link_email_alert_30_days", nowDate, c);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 是否设置了超级 ID
     *
     * @return true or false
     */
    public static boolean isSuperPasswordSet() {
        UserSession soc = UserSession.getInstance();
        if (soc == null) {
            return false;
        }
        Context c = soc.getAppContext();
        boolean is = SettingTable.getBooleanSetting( PreferenceStore.hasSuperPassword,
                        c);
        return is;
    }

    /**
     * 是否设置了超级 ID
     *
     * @return true or false
     */
    public static boolean hasSuperPassword() {
        // Gives the same result as isSuperPasswordSet, which it calls.
        return isSuperPasswordSet();
    }

    /**
     * 是否决定使用超级 ID 作为登录密码
     *
     * @return true or false
     */
    public static boolean isLoginPasswordSuperPassword() {
        UserSession soc = UserSession.getInstance();
        if (soc == null) {
            return false;
        }
        Context c = soc.getAppContext();
        boolean is = SettingTable.getBooleanSetting(
                "is_set_login_password_2_super_password",
                c);
        return is;
    }


    /**
     * 使用 MD5 双重算法对登录密码文本进行处理，加密后保存
     *
     * @param loginPwdPlain 登录密码文本
     */
    public static void saveDoubleMd5Password(String loginPwdPlain, IClientInstance jucoreClient) {
        UserSession soc = UserSession.getInstance();
        if (soc == null) {
            return;
        }
        Context context = soc.getAppContext();
        int currentUserType = soc.resolveUserRole(soc.getCurrentUser(), context);
        boolean hasSuperPwd = SettingTable.getBooleanSetting(PreferenceStore.hasSuperPassword, context);
        // Only role 0 users with a super password get a hint; all others return without writing.
        if (currentUserType == 0 && hasSuperPwd) {
            AesStringCodec codec = new AesStringCodec();
            KeyManager krh = new KeyManager();
            byte[] mainkeyAuth = krh.getKeyByAuthority(UserSession.getInstance().getCurrentUserId());
            // MD5Digest is applied to the plain password and then to that digest string. The
            // result is encrypted with the key from getKeyByAuthority for the current user id and
            // stored in Base64 as the user record's hint.
            String doubleMd5Password = jucoreClient.MD5Digest(jucoreClient.MD5Digest(loginPwdPlain));
            String approxEncryMainPwd = codec.encryptToBase64(doubleMd5Password, mainkeyAuth);
            KexinUserTable.setHintById(UserSession.getInstance().getCurrentUser().recordId, context, approxEncryMainPwd);
        }
    }


    /**
     * （软键盘页面）设置普通帐号登录的时候，使用超级ID作为密码
     * <p/>
     * 注：未设置超级ID之前，不允许设置本参数
     *
     * @param isLoginWithSuperPassword true or false
     */
    public static void setLoginPasswordSuperPassword(boolean isLoginWithSuperPassword) {
        UserSession soc = UserSession.getInstance();
        if (soc == null) {
            return;
        }
        Context c = soc.getAppContext();
        // Does nothing until a super password is set, so the flag cannot be turned on before then.
        if (isSuperPasswordSet()) {
            SettingTable.saveBooleanSetting(
                    "is_set_login_password_2_super_password",
                    isLoginWithSuperPassword,
                    c);
        }
    }

    /**
     * 设置当前超级密码设定流程标志
     *
     * @param isProcess true or false
     */
    public static void setSuperPasswordProcess(boolean isProcess) {
        UserSession soc = UserSession.getInstance();
        if (soc == null) {
            return;
        }
        Context c = soc.getAppContext();
        SettingTable.saveBooleanSetting(
                "new_set_super_password_process_settingtable",
                isProcess,
                c);
    }
}
