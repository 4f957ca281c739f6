package app.promo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.HiddenContactDao2;
import app.telvivex.db.NoteDao;
import app.telvivex.db.PasswordTableOperation;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.SettingTable;
import app.config2.StoragePaths;
import app.session.UserSession;
import j.a.a.g.model.RecordInfo;
import app.ui.dialog.ConfirmDialog;
import app.util.AppInstallUtil;
import app.util.DateUtil;
import app.util.FileScanner;
import app.util.FileUtils;
import app.util.Logger;
import app.util.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.ui.others.ChangeLogoSetActivity;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;

/**
 * Decides when to show the rating request, the hide tip and the secretary tip, and keeps the login
 * counter they depend on.
 */
public class ReminderManager {

    public static boolean shouldShowCommentDialog() {
        Context context = UserSession.getInstance().getAppContext();

        if (context == null) {
            return false;
        }

        // Only builds of type "googleplay" ever show the comment dialog.
        final String compileType = FileUtils.getCompileType(context).toLowerCase();
        if (!"googleplay".equals(compileType) ) {
            return false;
        }

        // The tip takes precedence: while it is due, the comment dialog is not shown.
        if (shouldShowTip()) {
            return false;
        }

        long Showcommentdialogtime = PreferenceStore.getLong2(
                "Show_Commentdialog_Time", context);
        // A postponed dialog comes back once 604,800,000 ms (7 days) have passed, and 0 means not
        // postponed. This check runs before the already-shown flag, so it still returns true after
        // the dialog was shown.
        if (Showcommentdialogtime != 0) {

            long timeNow = System.currentTimeMillis();
            // one week after the dialog was postponed
            if (timeNow >= Showcommentdialogtime + 604800000L) {
                return true;
            }
        }

        boolean flag = PreferenceStore.getFlag(
                "Have_Show_Commentdialog", context);
        if (flag) {
            return false;
        }

        int count = PreferenceStore.getInt2(
                "LoginSuccessFrequency", context);

        // The counter stops at 5 in updateLoginRecord, so this requires five successful logins
        // recorded for the current app version.
        if (count < 5) {
            return false;
        }

        // Finally, the user must have something stored in the app.
        return hasQueuedItems() || hasLinkedItems() || hasAlbumItems()
                || hasOtherAlbumItems() || hasSecretaryItems()
                || hasStoredEntries() || hasManifestFiles();
    }

    public static boolean shouldShowTip() {
        Context context = UserSession.getInstance().getAppContext();

        String currentTime = DateUtil.formatDate(new Date(System
                .currentTimeMillis()));
        boolean hasShowTip = PreferenceStore.getBoolean2("showTip", context);
        String registTime = PreferenceStore.getString2("RegistTime", context);
        // registTime and currentTime are compared as strings, which relies on both having the same
        // fixed-width date format. The tip is due once the registration date is earlier than today
        // and the tip has not been shown yet.
        return registTime.compareTo(currentTime) < 0 && !hasShowTip
                && (hasQueuedItems() || hasAlbumItems()
                || hasOtherAlbumItems()
                || hasSecretaryItems() || hasStoredEntries() || hasManifestFiles());
    }

    /**
     * "Learn more" opens ChangeLogoSetActivity, and cancel only closes the dialog.
     */
    public static void showPushTip(final Context context) {
        if (context == null) {
            return;
        }
        ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setTitle(R.string.hide_tip);
        dialog.setMessage(R.string.cmn_online_push);

        final View.OnClickListener okListener = new View.OnClickListener() {

            public void onClick(View v) {
                final Intent intent = new Intent(context,
                        ChangeLogoSetActivity.class);
                context.startActivity(intent);

            }

        };

        dialog.setPositiveButton(R.string.secretary_learn_more, okListener);
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();

    }

    public static boolean hasQueuedItems() {
        ArrayList temp = UserSession.getInstance().getOwnFriends();

        if (temp != null && !temp.isEmpty()) {
            return true;
        }

        return false;
    }

    /**
     * Counts ".manifest" files in receivePath followed by the current user id.
     */
    public static boolean hasManifestFiles() {
        final String userPath = StoragePaths.receivePath
                + String.valueOf(UserSession.getInstance().getCurrentUserId());
        File recvDir = new File(userPath);
        int manifestCount = FileUtils.countFilesWithSuffix(recvDir, ".manifest");
        return manifestCount > 0;
    }

    public static boolean hasStoredEntries() {
        final Context context = UserSession.getInstance().getAppContext();
        int passwordCount = PasswordTableOperation.queryPasswordCount(
                String.valueOf(UserSession.getInstance().getCurrentUserId()),
                context);

        return passwordCount > 0;
    }

    public static boolean hasSecretaryItems() {
        Context context = UserSession.getInstance().getAppContext();
        final List<RecordInfo> noteInfoList = NoteDao.getNoteList2(context);
        // drop notes without content before checking
        for (int i = 0; i < noteInfoList.size(); i++) {
            RecordInfo noteInfo = noteInfoList.get(i);
            if (TextUtil.isEmpty(noteInfo.detail)) {

                NoteDao.deleteNote(noteInfo.recordId, context);

            }
        }
        final List<RecordInfo> recordInfos = NoteDao.getNoteList2(context);
        if (recordInfos != null && !recordInfos.isEmpty()) {
            return true;
        }

        return false;
    }

    public static boolean hasAlbumItems() {
        final ArrayList<AlbumData> mAlbumDatas;
        mAlbumDatas = AlbumDataTableOperation.listAlbumsByAuthority(String
                        .valueOf(UserSession.getInstance().getCurrentUserId()), "1",
                UserSession.getInstance().getAppContext());

        if (mAlbumDatas != null && mAlbumDatas.size() > 0) {
            return true;
        }

        return false;
    }

    public static boolean hasOtherAlbumItems() {
        final ArrayList<AlbumData> others = AlbumDataTableOperation
                .listAlbumsByAuthority(String.valueOf(UserSession
                        .getInstance().getCurrentUserId()), "4",
                        UserSession.getInstance().getAppContext());

        if (null != others && others.size() > 0) {

            return true;
        }

        return false;
    }

    public static boolean hasLinkedItems() {
        LinkedList privateFriends = UserSession.getInstance()
                .getContacts();

        if (privateFriends != null && !privateFriends.isEmpty()) {
            return true;
        }

        return false;
    }

    /**
     * True only when the secretary setting is off, some data exists, and more than 2 days
     * (172,800,000 ms) have passed since SecretaryFirstLoginTime. An unset time (0) gives false.
     */
    public static boolean shouldShowSecretaryTip(Context context) {
        if (!SettingTable.getBooleanSetting(
                PreferenceStore.cmnOnlineSecretary, context)
                && (TelviVexTableOperation.countAvailableNumbers() > 0
                || AlbumDataTableOperation.countAlbumData(context) > 0
                || HiddenContactDao2.getContactCount(context) > 0
                || NoteDao.getNoteCount(context) > 0
                || FileScanner.collectDocuments().size() > 0)) {
            long lastLoginTime = SettingTable.getLongSetting(
                    "SecretaryFirstLoginTime", context);
            if (lastLoginTime != 0L) {
                long passTime = System.currentTimeMillis() - lastLoginTime;
                if (passTime > 2 * 24 * 60 * 60 * 1000) {
                    return true;
                }
            }
        }

        return false;

    }

    public static void showAdvancedVersionTip(final Context context) {

        if (context == null) {
            return;
        }
        ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setTitle(R.string.hide_tip);
        dialog.setMessage(R.string.hide_content);

        final View.OnClickListener okListener = new View.OnClickListener() {

            public void onClick(View v) {
                final Intent intent = new Intent(context,
                        AdvancedVersionActivity.class);

                AppInstallUtil.isVaultPackage(context);
                context.startActivity(intent);

            }

        };

        dialog.setPositiveButton(R.string.secretary_learn_more, okListener);
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();

        // The tip is marked shown as soon as it is displayed, whichever button is pressed, so
        // shouldShowTip returns false afterwards.
        PreferenceStore.putBoolean2("showTip", true, context);

    }

    /**
     * Either a pending tip or a pending ad suppresses the comment dialog.
     */
    public static void showCommentDialogIfNeeded(boolean tip, boolean ad, Context context) {
        if (tip) {
            return;
        }

        if (ad) {
            return;
        }

        showCommentDialog(context);
    }

    public static void updateLoginRecord() {
        Context context = UserSession.getInstance().getAppContext();
        if (context == null) {
            return;
        }

        String versionName = getAppVersionName(context);
        String previousVersion = PreferenceStore.getString2("VersionName", context);
        // A changed version name resets the login counter and the shown flag, so each version can
        // ask once.
        if (!versionName.equals(previousVersion)) {
            PreferenceStore.putString2("VersionName", versionName, context);
            PreferenceStore.putInt2("LoginSuccessFrequency", 0, context);
            PreferenceStore.putBoolean2("Have_Show_Commentdialog", false, context);
        }

        int frequency = PreferenceStore.getInt2(
                "LoginSuccessFrequency", context);
        // Counting stops at 5, the threshold that shouldShowCommentDialog checks.
        if (frequency >= 5) {
            return;
        }

        frequency++;
        PreferenceStore.putInt2("LoginSuccessFrequency", frequency, context);
    }

    /**
     * Returns "" when the context is null, the package lookup fails or the version name is empty.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        if (context == null) {
            return versionName;
        }
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (RuntimeException e) {
        }
        return versionName;
    }

    /**
     * context must be an Activity, because the finishing check below casts it.
     */
    public static void showCommentDialog(Context context) {
        if (context == null) {
            return;
        }
        final Context context2 = context;
        final MessageDialog dialog = new MessageDialog(context2);
        dialog.setTitle(R.string.remindcomment_title);
        dialog.setMessage(R.string.remindcomment_message);

        final android.view.View.OnClickListener oneOnclickListener = new android.view.View.OnClickListener() {

            public void onClick(View v) {
                // Rate button: clears any postponement, then opens the store page.
                PreferenceStore.putLong2(
                        "Show_Commentdialog_Time", 0L,
                        context2);
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");

                String url = context2.getText(R.string.remindcomment_url).toString();

                if (url != null) {
                    // The URL's "ws.cysano.exim" is replaced with this app's package name, so the
                    // link points at the running package.
                    Uri uri = Uri.parse(url.replace(
                            "ws.cysano.exim",
                            context2.getPackageName()));

                    intent.setData(uri);
                    context2.startActivity(intent);
                }

            }
        };

        dialog.setOneButton(R.string.remindcomment_btnone,
                oneOnclickListener);

        final android.view.View.OnClickListener twoOnclickListener = new android.view.View.OnClickListener() {

            public void onClick(View v) {
                // Later button: stores the current time, so the dialog returns after 7 days.
                PreferenceStore.putLong2(
                        "Show_Commentdialog_Time",
                        System.currentTimeMillis(), context2);

            }
        };

        dialog.setTwoButton(R.string.remindcomment_btntwo,
                twoOnclickListener);

        final android.view.View.OnClickListener threeOnclickListener = new android.view.View.OnClickListener() {

            public void onClick(View v) {
                // Clearing the time, together with the shown flag set below, keeps the dialog
                // hidden until the version changes.
                PreferenceStore.putLong2(
                        "Show_Commentdialog_Time", 0L,
                        context2);

            }
        };

        dialog.setThreeButton(R.string.remindcomment_btnthree,
                threeOnclickListener);

        if (!((Activity) context2).isFinishing()) {
            Logger.logInfo("RemindCommentUtil",
                    "!((Activity)context).isFinishing(): true");
            dialog.show();
        } else {
            Logger.logInfo("RemindCommentUtil",
                    "!((Activity)context).isFinishing(): false");
        }

        // The flag is set even when the activity was finishing and nothing was shown.
        PreferenceStore.putBoolean2("Have_Show_Commentdialog",
                true, context2);
    }

}
