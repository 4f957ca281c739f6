/*
 * Decides which onboarding guides may show and records that they were shown, using the keys in
 * GuideKeys and flags persisted in SettingTable or PreferenceStore. shouldShowGuides is the master
 * switch: a master password or three "do not care" clicks turn guides off. checkAutoNumberGuide
 * builds on that switch together with the friend, private number and vault checks. The enable and
 * set methods write flags that the check methods read later, and setHaveCallGuideShown and
 * setHaveMsgGuideShown also keep an in-memory copy in GuideKeys. A few methods only forward to
 * others under the names other screens use.
 */
package app.guide;

import android.content.Context;
import android.content.Intent;

import app.backup.db.CloudPackageStore;
import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.FriendControlDao;
import app.telvivex.db.NoteDao;
import app.telvivex.db.PasswordTableOperation;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.SettingTable;
import app.util.FileScanner;
import app.util.FileUtils;
import app.util.Logger;
import app.util.TextUtil;
import app.client.core.model.record.RecordListLoader;
import app.record.RecordStore;
import app.friends.MessageRecord;
import app.session.UserSession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;

import ws.cysano.im.model.record.RecordData;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.others.advancedversion.PremiumFeaturesChlidActivity;
import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;

public class GuideManager {

    /*
    * Decides whether the master password guide pops up automatically, and marks it shown when it does
    * */
    public static boolean checkAutoNumberGuide(Context context) {
        // With guides off there is no auto guide, and no further flag is read.
        if (!shouldShowGuides(context)) {
            return false;
        }
        // Once the auto guide has fired, this saved flag makes every later call return false.
        if (PreferenceStore.getFlag(PreferenceStore.masterPasswordAutoGuideShowed, context)) {
            return false;
        }
        // Because of short-circuiting, hasVaultContent, which can save vaultGuideShown, runs only
        // when the user has neither friends nor private numbers.
        boolean auto = hasFriends() || hasPrivateNumbers() || hasVaultContent();
        if (auto) {
            Logger.logDebug("jdoe",
                    "auto num:" + PreferenceStore
                            .getInt2(PreferenceStore.masterPasswordGuideCountLauncherTimes, context));
            // Fires only when the launcher-times count is exactly 2. A count of 1 or 3 returns
            // false and leaves the flag unset.
            if (PreferenceStore
                    .getInt2(PreferenceStore.masterPasswordGuideCountLauncherTimes, context)
                    == 2) {
                // Saved before returning true, so the auto guide fires at most once.
                PreferenceStore
                        .putBoolean2(PreferenceStore.masterPasswordAutoGuideShowed, true, context);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the sent friend requests with data, followed by one record per distinct saved
     * contact label; without a session the list is empty.
     */
    public static ArrayList<MessageRecord> getGuideContacts() {
        ArrayList<MessageRecord> guideList = new ArrayList<MessageRecord>();
        UserSession session = UserSession.getInstance();
        if (session != null) {
            Context context = session.getAppContext();

            // Replaces the empty list created above with the DAO's result, and the saved labels
            // are then appended to it.
            guideList = FriendControlDao.getSentWithData(session.getCurrentUserId(), context);

            //get the guide contact labels saved as a JSON array
            String guideJsonArrayStr = SettingTable.getStringSetting(
                    GuideKeys.recordContactsGuideJson,
                    context);
            JSONArray guideJsonArray = null;
            try {
                // A missing or empty setting counts as an empty array, so no labels are added.
                if (TextUtil.isEmpty(guideJsonArrayStr)) {
                    guideJsonArray = new JSONArray();
                } else {
                    // If the string is not a JSON array, this throws, the catch keeps the DAO's
                    // contacts, and no labels are added.
                    guideJsonArray = new JSONArray(guideJsonArrayStr);
                }
                // The set drops duplicates and empty strings before any record is built. For
                // example, ["a", "", "a", "b"] adds records for a and b only, in the set's
                // unspecified order.
                HashSet<String> label = new HashSet<String>();

                //collect unique non-empty labels
                for (int i = 0; i < guideJsonArray.length(); i++) {
                    String jsonStr = guideJsonArray.getString(i);
                    if (!TextUtil.isEmpty(jsonStr)) {
                        label.add(jsonStr);
                    }
                }
                //convert to recordlist
                if (!label.isEmpty()) {
                    for (String str : label) {
                        MessageRecord info = new MessageRecord();
                        info.label = str;
                        guideList.add(info);
                    }
                }
            } catch (Exception e) {
                // keep the contacts collected so far
            }
        }
        return guideList;
    }

    public static void doNothing() {
        //do nothing
    }

    /** The package screens' hooks: nothing to do for the guides there. */
    public static void refresh() {
        doNothing();
    }

    public static void update() {
        doNothing();
    }

    /** The sent friend requests and saved guide contacts, as getGuideContacts lists them. */
    public static ArrayList<MessageRecord> getFriendRequests() {
        return getGuideContacts();
    }

    /** The premium upgrade guide of the given child type. */
    public static void showUpgradeGuide(String childType, Context context) {
        openPremiumGuide(childType, context);
    }

    /** The master password guide shows while guides are shown at all. */
    public static boolean needMasterPasswordGuide(Context context) {
        return shouldShowGuides(context);
    }

    /** Guides are skipped once a master password is set or "do not care" was clicked 3 times. */
    public static boolean isGuideSkipped() {
        UserSession session = UserSession.getInstance();
        // Without a session this reports that guides are not skipped.
        return session != null && !shouldShowGuides(session.getAppContext());
    }

    /** Writing is offered once the user has friends or the add friend guide was passed. */
    public static boolean isWriteEnabled() {
        return isAddFriendGuideDone();
    }

    /**
     * Opens the premium features child screen, passing a guide type fixed to "B" and the caller's
     * child type as extras.
     */
    public static void openPremiumGuide(String child_type, Context context) {
        // guide page type
        String guide_type = "B";
        Intent intent = new Intent(context, PremiumFeaturesChlidActivity.class);
        intent.putExtra("Premium_feature_guide_type", guide_type);
        intent.putExtra("Premium_feature_guide_child_type", child_type);
        context.startActivity(intent);
    }

    /*
    * True when the user has friends or the add friend guide flag is set
    * */
    public static boolean isAddFriendGuideDone() {
        UserSession session = UserSession.getInstance();
        if (session != null) {
            Context context = session.getAppContext();
            // Any friend at all is enough; the saved add friend flag matters only when the friend
            // list is empty.
            if (session.getOwnFriends().size() != 0) {
                return true;
            } else {
                return SettingTable.getBooleanSetting(GuideKeys.addFriendGuideOnce, context);
            }
        }
        return false;
    }

    /*
    * Cloud Storage guide logic:
    * True when there is a cloud package or the cloud storage guide flag is set
    * */
    public static boolean shouldShowCloudStorageGuide() {
        UserSession session = UserSession.getInstance();
        if (session != null) {
            Context context = session.getAppContext();
            String productId = CloudPackageStore.getProductId(context);
            // Returns false only when there is no cloud product id and the once flag is unset;
            // either one alone gives true.
            if (TextUtil.isEmpty(productId)
                    && (!SettingTable
                    .getBooleanSetting(GuideKeys.cloudStorageGuideOnce,
                            session.getAppContext()))) {
                return false;
            }
            return true;
        }
        return false;
    }

    /*
   * Call guide logic
   * True when the call guide was already marked as shown
   * */
    public static boolean isHaveCallGuideShown() {
        UserSession session = UserSession.getInstance();
        if (session != null) {
            // The in-memory flag is checked first and skips the settings read once
            // setHaveCallGuideShown has run in this process.
            return GuideKeys.haveCallGuideShown || SettingTable
                    .getBooleanSetting(GuideKeys.haveCallGuideOnce,
                            session.getAppContext());
        }
        return false;
    }

    /*
    * If enable private number guide every time you login
    * */
    public static boolean shouldShowTelviVexEveryLogin() {
        UserSession session = UserSession.getInstance();
        if (session != null) {
            // enableGuideFlags sets this flag, and resetGuides does not clear it.
            return SettingTable.getBooleanSetting(GuideKeys.telviVexGuideEveryLogin,
                    session.getAppContext());
        }
        return false;
    }

    /*
    * Judge if user is private number user, check if there is private number in the system, then be
    * private number user
    * */
    public static boolean isTelviVexUser() {
        UserSession session = UserSession.getInstance();
        // The session test only guards the no-session case; hasPrivateNumbers checks the session
        // again.
        return session != null && hasPrivateNumbers();
    }

    /*
    * Judge if there is friend
    */
    public static boolean hasFriends() {
        UserSession session = UserSession.getInstance();
        if (session != null) {
            return session.getOwnFriends().size() != 0;
        }
        return false;
    }

    /*
    * Judge if there is private number user has
    * */
    public static boolean hasPrivateNumbers() {
        UserSession session = UserSession.getInstance();
        // Counts the private numbers stored for the current user id, passed as a string.
        return session != null && TelviVexTableOperation
                .countPrivateNumbers(String.valueOf(session.getCurrentUserId())) > 0;
    }

    /*
    * True when there is a private number or a gift call plan with gift flag 1
    * */
    public static boolean hasCallOrPhoneNumbers() {
        // Expects a session, because getCurrentUserId is called on it directly. Both queries run
        // before the results are combined, and the gift plans are those with gift flag 1 for the
        // current user.
        boolean callNumber = TelviVexTableOperation.hasAnyTelviVex();
        List<PhoneBean> giftPhone = TelviVexTableOperation
                .queryGiftCallPlanByGiftFlag(String.valueOf(UserSession.getInstance().getCurrentUserId()),
                        1);
        return callNumber || giftPhone.size() > 0;
    }

    /*
    * Guides are shown only without a master password and with fewer than 3 "do not care" clicks
    * */
    public static boolean shouldShowGuides(Context context) {
        //if set master password, guide not show
        boolean hasMasterPassword = SettingTable
                .getBooleanSetting(PreferenceStore.hasSuperPassword, context);
        // A master password turns guides off whatever the click count is.
        if (hasMasterPassword) {
            return false;
        }
        int clickTime = PreferenceStore
                .getInt2(PreferenceStore.masterPasswordClickDoNotCareTimes, context);

        // Guides stay on below three clicks: 2 clicks give true and 3 give false.
        return clickTime < 3;
    }

    /*
    * judge if user is in private number region
    * */
    public static boolean isTelviVexRegion(Context context) {
        String countryCode = FileUtils.getCountryCode(context);
        // Comparison ignores case, and a null code matches none of the four and gives false; "UK"
        // and "GB" are both accepted.
        if ("US".equalsIgnoreCase(countryCode)
                || "CA".equalsIgnoreCase(countryCode)
                || "UK".equalsIgnoreCase(countryCode)
                || "GB".equalsIgnoreCase(countryCode)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean hasRecordData() {
        RecordListLoader listLoader = new RecordListLoader();
        RecordStore    recordStore = new RecordStore();
        ArrayList<RecordData> list = listLoader.listRecords();
        boolean hasManifest = recordStore.hasManifests();
        // Either a non-empty record list or any manifest counts; a null list falls through to the
        // manifest check.
        if ((list != null && list.size() > 0) || hasManifest) {
            return true;
        }
        return false;
    }

    /**
     * Needs a non-null session; hasVaultContent checks the session before calling this.
     */
    public static boolean hasPasswordItems(UserSession session, Context context) {
        ArrayList<PasswordItem> list = PasswordTableOperation
                .queryPasswordItems(String.valueOf(session.getCurrentUserId()), context);
        return list != null && list.size() > 0;
    }

    /**
     * Checks albums, notes, documents, recordings and passwords in that order and stops at the
     * first one with content.
     */
    public static boolean hasVaultContent() {
        UserSession session = UserSession.getInstance();
        if (session != null) {
            Context context = session.getAppContext();
            //Album
            long album_count = AlbumDataTableOperation.countAlbumData(context);
            if (album_count > 0) {
                // Finding content saves vaultGuideShown, so the method keeps returning true even
                // after that content is removed.
                SettingTable.saveBooleanSetting(GuideKeys.vaultGuideShown, true,
                        session.getAppContext());
                return true;
            }
            //Note
            long note_count = NoteDao.getNoteCount(context);
            if (note_count > 0) {
                SettingTable.saveBooleanSetting(GuideKeys.vaultGuideShown, true,
                        session.getAppContext());
                return true;
            }
            //Document
            int docCount = FileScanner.collectDocuments().size();
            if (docCount > 0) {
                SettingTable.saveBooleanSetting(GuideKeys.vaultGuideShown, true,
                        session.getAppContext());
                return true;
            }
            //Recorder
            if (hasRecordData()) {
                SettingTable.saveBooleanSetting(GuideKeys.vaultGuideShown, true,
                        session.getAppContext());
                return true;
            }

            //Password
            if (hasPasswordItems(session, context)) {
                SettingTable.saveBooleanSetting(GuideKeys.vaultGuideShown, true,
                        session.getAppContext());
                return true;
            }

            //the vault had content before
            if (SettingTable
                    .getBooleanSetting(GuideKeys.vaultGuideShown, session.getAppContext())) {
                return true;
            }
        }
        return false;
    }

    /*
    * Clears the add friend, private number and cloud storage guide flags
    * */
    public static void resetGuides() {
        // Only the three once flags are cleared; the every-login flags and the call and message
        // guide flags keep their values.
        UserSession session = UserSession.getInstance();
        if (session != null) {
            SettingTable.saveBooleanSetting(GuideKeys.addFriendGuideOnce, false,
                    session.getAppContext());
            SettingTable.saveBooleanSetting(GuideKeys.telviVexGuideOnce, false,
                    session.getAppContext());
            SettingTable.saveBooleanSetting(GuideKeys.cloudStorageGuideOnce, false,
                    session.getAppContext());
        }
    }

    public static void enableGuideFlags() {
        UserSession session = UserSession.getInstance();
        if (session != null) {

            // Turns on the every-login private number and cloud storage guides on every call.
            SettingTable.saveBooleanSetting(GuideKeys.telviVexGuideEveryLogin, true,
                    session.getAppContext());

            // The after-add-friend guide is enabled only for a user who is past the add friend
            // guide and has no private number yet; nothing in this class turns it off.
            if (isAddFriendGuideDone() && !hasPrivateNumbers()) {
                SettingTable.saveBooleanSetting(GuideKeys.telviVexAfterAddFriendGuide, true,
                        session.getAppContext());
            }

            SettingTable
                    .saveBooleanSetting(GuideKeys.cloudStorageGuideEveryLogin, true,
                            session.getAppContext());
        }
    }

    public static void enableAddFriendGuide() {
        UserSession session = UserSession.getInstance();
        if (session != null) {
            SettingTable.saveBooleanSetting(GuideKeys.addFriendGuideOnce, true,
                    session.getAppContext());
        }
    }

    public static void enableCloudStorageGuide() {
        UserSession session = UserSession.getInstance();
        if (session != null) {
            SettingTable.saveBooleanSetting(GuideKeys.cloudStorageGuideOnce, true,
                    session.getAppContext());
        }
    }

    public static void setHaveCallGuideShown() {
        UserSession session = UserSession.getInstance();
        if (session != null) {
            // The setting is written once per process. After a restart the in-memory flag starts
            // false again, so one more write of the same value happens.
            if (!GuideKeys.haveCallGuideShown) {
                GuideKeys.haveCallGuideShown = true;
                SettingTable.saveBooleanSetting(GuideKeys.haveCallGuideOnce, true,
                        session.getAppContext());
            }
        }
    }

    public static void setHaveMsgGuideShown() {
        UserSession session = UserSession.getInstance();
        if (session != null) {
            // Same once-per-process pattern as setHaveCallGuideShown; no method in this class
            // reads haveMsgGuideOnce back.
            if (!GuideKeys.haveMsgGuideShown) {
                GuideKeys.haveMsgGuideShown = true;
                SettingTable.saveBooleanSetting(GuideKeys.haveMsgGuideOnce, true,
                        session.getAppContext());
            }
        }
    }
}
