package app.session;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.chatgroup.DtMessageWrapper;
import app.circle.msg.GroupMemberInfo;
import app.circle.msg.PendingMessage;
import app.config.SecuritySettings;
import app.config.SlideSettings;
import app.config.StateHolder;
import app.contacts.Contact;
import app.contacts.ContactList;
import app.download.DownloadWorker;
import app.download.UploadController;
import app.friends.FriendList;
import app.friends.FriendList2;
import app.friends.FriendList3;
import app.friends.GroupList;
import app.message.restore.MessageBlockList;
import app.telvivex.db.KexinUserTable;
import app.telvivex.db.MatchedFriendTable;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.ProfileDb;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.protocol.SessionSnapshot;
import app.update.UsageStats;
import app.util.TextUtil;
import j.a.a.g.model.CallState;
import j.a.a.g.model.PendingCallInfo;
import j.a.a.g.r0.filter.FilterCache;
import user.profile.FileRecord;
import user.profile.RecordList;
import user.profile.UserProfile;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.KexinApp;

/**
 * The signed-in user's session: one instance per process, shared by every screen, callback and
 * service. It keeps the application context, answers the current user id (the "currentUserId"
 * preference the login and logout paths write), holds the user's profile, settings, contacts,
 * friends, circles and accounts in memory after {@link #initAll()}, and the flags and values the
 * screens pass to each other. {@link #clearAllData(boolean)} drops all of it.
 * <p>
 * Two members share a name and mean different things: the field {@link #hasVerifiedNumber} is the
 * server login flag (set when the login answer arrives, cleared on disconnect), while the method
 * {@link #hasVerifiedNumber()} tells whether the user owns an active private number. Likewise the
 * field {@link #isSecondaryNumber} is the connection state (0 none, 3 pinging, 1 connecting,
 * 2 connected) and the method {@link #isSecondaryNumber()} tells whether the user has any private
 * number.
 */
public class UserSession {

    private static UserSession instance;

    /** Package of the running app; set with the context. */
    public static String appPackage = "";
    /** Build suffix shown after the version name. */
    public static String defaultCode = "0";
    /** Brand build: device ids (SystemContext.getMacAddress) get the "CysaNo_" prefix; off in this build. */
    public static boolean brandPrefixEnabled;

    // Statics the screens share.
    public static String pendingToken;
    public static boolean isFirstLaunch;
    public static int unreadTotal;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean isLocked;
    public static UploadController contactSyncer;
    public static DownloadWorker chatCache;
    public static String lastRegion;
    public static String lastCountry;
    public static boolean isUpgrading;
    public static boolean isTablet;
    public static boolean isSynced;
    public static boolean isFreshInstall;
    public static boolean isAuthorized;
    public static boolean authorized;
    public static int retryCount;
    public static int maxRetries = 3;
    public static boolean isPrimary;
    public static int batchSize;
    public static boolean videoPlaying;
    public static boolean pushTokenRegistered;
    public static String pendingPhone;
    public static boolean mainStarted;
    public static boolean isEnabled;
    public static boolean delayedNetworkSwitch;

    /** Size of one batch of a sync pass, before it is raised again. */
    public static final int DEFAULT_BATCH_SIZE = 20;

    // Key derivation parameters of the super password, the email recovery key and the cloud
    // backup key. Every screen that derives or checks one of these keys reads them here, so one
    // value serves them all.
    private static final int KEY_ITERATIONS = 1000;
    private static final String PASSWORD_KEY_SUFFIX = "password";
    private static final String EMAIL_KEY_SUFFIX = "email";
    private static final String BACKUP_KEY_SUFFIX = "backup";

    public final String apiKey = PASSWORD_KEY_SUFFIX;
    public final String apiSecret = EMAIL_KEY_SUFFIX;
    public final String keySaltSuffix = EMAIL_KEY_SUFFIX;
    public final String backupKey = BACKUP_KEY_SUFFIX;
    public final int initAll = KEY_ITERATIONS;
    public final int initBilling = KEY_ITERATIONS;
    public final int iterationCount = KEY_ITERATIONS;
    public final int iterations = KEY_ITERATIONS;
    public final int keyIterations = KEY_ITERATIONS;
    public final int secondaryIterations = KEY_ITERATIONS;
    public final int keySalt = KEY_ITERATIONS;
    public final int sessionSalt = KEY_ITERATIONS;

    private Context appContext;

    // The user's data, loaded by initAll and dropped by clearAllData.
    public UserProfile settingsStore;
    private SecuritySettings securitySettings;
    private SlideSettings slideSettings;
    private StateHolder generalSettings;
    private UsageStats usageStats;
    private CallState callState;
    private RecordList accounts;
    private FileRecord currentRecord;
    private final ContactList contacts = new ContactList();
    private final FriendList2 ownFriends = new FriendList2();
    private final FriendList2 pendingFriends = new FriendList2();
    private final FriendList2 invitedFriends = new FriendList2();
    private FriendList recentCallFriends;
    private GroupList groupList;
    private final ArrayList<GroupMemberInfo> pendingMembers = new ArrayList<GroupMemberInfo>();
    private final Map<Long, GroupContact> groupContacts = new HashMap<Long, GroupContact>();
    private final Map<Long, Friend> contactFriends = new HashMap<Long, Friend>();
    private final ArrayList<Long> selfDestructMessages = new ArrayList<Long>();

    // Requests sent to the server, by cookie: the command tag whose answer needs no notice, the
    // circle recommendation requests, and what each request was about.
    private Map<Long, Integer> requestCookies = new HashMap<Long, Integer>();
    private final Map<Long, Integer> recommendCookies = new HashMap<Long, Integer>();
    private Map<String, Integer> requestUsers = new HashMap<String, Integer>();
    private Map<String, String> requestInfo = new HashMap<String, String>();
    private Map<Long, Long> inviteCookies = new HashMap<Long, Long>();
    private final HashMap<String, String> extraParams = new HashMap<String, String>();
    public final Map<Long, PendingMessage> albumsById = new HashMap<Long, PendingMessage>();
    public final Map<Long, Friend> blockedById = new HashMap<Long, Friend>();
    /** Friends kept in the invite friend table (blocked friends re-added after a two-way delete). */
    private FriendList3 inviteFriends;
    public final Map<Long, Friend> friendById = new HashMap<Long, Friend>();
    public final Map<Long, Long> friendGroupIds = new HashMap<Long, Long>();

    // Private number state.
    private String couponId;
    private String countryCode;
    private String pendingDeletePhone;
    private String primaryPhoneNumber;
    private int primaryProvision;

    // Server connection and login.
    /** Login flag: true once the server accepted the login, false after a disconnect. */
    public boolean hasVerifiedNumber;
    /** Connection state: 0 none, 3 pinging, 1 connecting, 2 connected. */
    public int isSecondaryNumber;
    public boolean loggedIn;
    public boolean connecting, loggingIn, loggingOut;
    /** The missed call the incoming call notification was shown for. */
    public Friend missedCallFriend;
    public app.callhistory.CallRecord missedCallLog;
    public boolean needLoginServer;
    public boolean loginSuspended;
    /** While an account is being registered or restored: no automatic login, no lock. */
    public boolean isPremium;
    public boolean cloudLoggedIn;
    public boolean sessionActive;
    public boolean disconnectNotified;
    public boolean isAutoLogin;
    public boolean clientStarted;
    public int sessionState;
    public long serverTime;
    public long lastMessageTime;
    public long referenceTime;
    public long lastLoginTime;
    public long lastLogoutTime;

    // App and lock state.
    public boolean isFirstRun;
    public boolean firstRun;
    public boolean isInitialized;
    public boolean isLandscape;
    public boolean landscape;
    public boolean isRefreshing;
    public boolean refreshing;
    public boolean cancelled;
    public boolean isUsingProxy;
    /** The current screen is exempt from the background lock. */
    public boolean isWifiOnly;
    public boolean wifiOnly;
    /** The app is locked behind the password screen. */
    public boolean isLoaded;
    public boolean loaded;
    public boolean isInBackground;
    public boolean appVisible;
    public boolean isCallActive;
    public boolean isRegistered;
    public boolean registered;
    public boolean activated;
    public boolean lockedOut;
    public boolean isMuted;
    public boolean isPending;
    public boolean isPaused;
    public boolean isSilent;
    public boolean isSoundOn;
    public boolean isHidden;
    public boolean isSearching;
    public boolean isRecording;
    public boolean isDeleting;
    public boolean isExpanded;
    public boolean isGroupMode;
    public boolean isSyncing;
    public boolean syncing;
    public boolean restoring;
    public boolean keyLoaded;
    public boolean initSettingsStore;
    public boolean ensureDefaultPreferences;
    public boolean applyUnreadCounts;
    public boolean newSecureProcess;
    public boolean emailConfirmPending;
    public boolean canSendEmail;
    public boolean fromLoginWarning;
    public boolean fromSuperAccountAlert;
    public boolean premium;
    public boolean payInProgress;
    public boolean purchaseInProgress;
    public boolean couponsLoaded;
    public boolean giftOrderCached;
    public boolean friendPremiumCached;
    public boolean hasBoundTrialPhone;
    public boolean trialPhoneBindChanged;
    public boolean hasBriveTo;
    public boolean virtualProductEnabled;
    public String backupPath;
    public int viewMode;
    public int selectedIndex;
    public int pageIndex;
    public int pageCount;
    public final TabGuide tabGuide = new TabGuide();

    // Values handed from one screen to the next.
    public Friend currentFriend;
    public PendingCallInfo themeConfig;
    public SessionSnapshot statusStore;
    public String pendingMessage;
    public String lastMessage;
    public final ArrayList<DtMessageWrapper> pendingMessages = new ArrayList<DtMessageWrapper>();
    public final ArrayList<Long> pendingFriendIds = new ArrayList<Long>();
    public ArrayList<DtMessageWrapper> pendingUploads = new ArrayList<DtMessageWrapper>();
    /** The cloud backup list being transferred (CMCoreService); selectedIndex is its item in flight. */
    public MessageBlockList callHistory = new MessageBlockList();
    /** Cloud transfers: set to stop starting new ones; largeFileIndex is the last pending file of 10 MB or more. */
    public boolean uploadCancelled, downloadCancelled;
    public int largeFileIndex = -1;
    public List<CodeBean> pendingCodes;
    public List<CodeBean> availableNumbers;
    public ArrayList<CodeBean> verifiedCodes;
    public int[] sortOrder;
    public String lastNumber;
    public String lastQuery;
    public String lastTag;
    public String lastUrl;
    public String lastTitle;
    public String lastSubtitle;
    public String pendingPaymentId;
    public String pendingProductId;
    public String pendingEmail;
    public String pendingAction;
    public String accountName;
    public String currentUserEmail;
    public String currentUserName;
    public String loginPassword;
    public String geneHint;
    public String backgroundUrl;
    public long dataSize;
    public long extraDataSize;

    // Super password, its recovery and the keys derived from them.
    /** Double MD5 of the super password, kept after it was verified. */
    public String authToken;
    public String getSlideshowSettings;
    public String getBlockedFriends;
    public String getAlbums;
    public boolean getPhones;
    public String mainPasswordToken;
    public String passwordToken;
    /** The super password as typed, kept while it is checked with the server. */
    public String superPassword;
    public String initMessageSettings;
    /** Salt of the super password keys (from the secure cookie or new). */
    public String initContacts;
    public String loadContacts;
    public String initConversations;
    public String slideshowSettings;
    /** Version of the secure cookie ("version1", "version2"). */
    public String initCalls;
    /** Parts of the secure cookie. */
    public String[] languageCodes;
    /** Server user id of the account whose super password is set or reset. */
    public long userId;
    /** The AES key protected by the super password. */
    public byte[] avatarBytes;
    public byte[] thumbnailBytes;
    public byte[] cloudKey;
    /** Main key decrypted with the super password. */
    public byte[] mainKey;
    public String fallbackSecret;
    /** Location answer (latitude, longitude) of the super password recovery. */
    public int secureCookieLat;
    public int secureCookieLng;
    /** Security question (index as text) and answer of the super password recovery. */
    public String question;
    public String answer;
    /** Index of the security question the server holds. */
    public int secureQuestionIndex;

    /**
     * Whether the main screen should open on the contacts tab; asked once when it starts.
     */
    public static class TabGuide {
        public boolean openContacts;

        public boolean shouldOpenContacts(Context context) {
            boolean open = openContacts;
            openContacts = false;
            return open;
        }
    }

    private UserSession() {
    }

    public static synchronized UserSession getInstance() {
        if (instance == null) {
            instance = new UserSession();
        }
        return instance;
    }

    public static UserSession getInstance(Context context) {
        return getOrCreate(context);
    }

    /** The session, with the application context of the given context kept for later use. */
    public static synchronized UserSession getOrCreate(Context context) {
        UserSession session = getInstance();
        if (context != null) {
            Context app = context.getApplicationContext();
            if (app == null) {
                app = context;
            }
            if (app != session.appContext) {
                session.setAppContext(app);
            }
        }
        return session;
    }

    public static UserSession from(Context context) {
        return getOrCreate(context);
    }

    public static UserSession fromContext(Context context) {
        return getOrCreate(context);
    }

    public static UserSession obtain(Context context) {
        return getOrCreate(context);
    }

    /** Starts sync passes again with the default batch size and no retries spent. */
    public static void resetBatchSize() {
        batchSize = DEFAULT_BATCH_SIZE;
        retryCount = 0;
    }

    private void setAppContext(Context context) {
        appContext = context;
        appPackage = context.getPackageName();
    }

    public Context getAppContext() {
        if (appContext == null) {
            KexinApp app = KexinApp.getInstance();
            if (app != null) {
                setAppContext(app.getApplicationContext() != null ? app.getApplicationContext() : app);
            }
        }
        return appContext;
    }

    public Context getContext() {
        return getAppContext();
    }

    /** The local account signed in, as stored under "currentUserId"; 0 when nobody is. */
    public int getCurrentUserId() {
        Context context = getAppContext();
        if (context == null) {
            return 0;
        }
        return PreferenceStore.getInt2("currentUserId", context);
    }

    public int getAuthorityId() {
        return getCurrentUserId();
    }

    public int getUserId() {
        return getCurrentUserId();
    }

    public int getUid() {
        return getCurrentUserId();
    }

    // ---- loading and clearing ----

    /**
     * Loads the signed-in account's data: profile, settings, accounts, contacts, friends and
     * circles. Called after a local login has stored the current user id.
     */
    public void initAll() {
        Context context = getAppContext();
        int userId = getCurrentUserId();
        settingsStore = null;
        getSettingsStore();
        securitySettings = null;
        getChatSettings();
        slideSettings = null;
        generalSettings = null;
        accounts = null;
        currentRecord = null;

        contacts.clear();
        contacts.reloadAccount(userId, context);

        ownFriends.clear();
        ownFriends.reload(context, userId);
        pendingFriends.clear();
        invitedFriends.clear();
        inviteFriends = null;
        recentCallFriends = null;

        groupList = new GroupList(context);
        groupList.reload(ownFriends);

        resetBatchSize();
        // An account that was registered with the server logs in again once connected.
        needLoginServer = settingsStore.publicUserId != 0L;
        isInitialized = true;
    }

    public void loadData() {
        initAll();
    }

    public void reloadData() {
        initAll();
    }

    public void reloadUserData() {
        initAll();
    }

    /**
     * Drops the signed-in user's data from memory. With true (the last account is gone) the
     * account list goes too and the stored current user is cleared.
     */
    public void clearAllData(boolean clearAccounts) {
        contacts.clear();
        contactFriends.clear();
        ownFriends.clear();
        pendingFriends.clear();
        invitedFriends.clear();
        inviteFriends = null;
        recentCallFriends = null;
        if (groupList != null) {
            groupList.clear();
        }
        groupList = null;
        pendingMembers.clear();
        groupContacts.clear();
        friendGroupIds.clear();
        blockedById.clear();
        friendById.clear();
        albumsById.clear();
        requestCookies = new HashMap<Long, Integer>();
        recommendCookies.clear();
        requestUsers = new HashMap<String, Integer>();
        requestInfo = new HashMap<String, String>();
        inviteCookies = new HashMap<Long, Long>();
        extraParams.clear();
        selfDestructMessages.clear();
        pendingFriendIds.clear();
        pendingMessages.clear();
        if (pendingUploads != null) {
            pendingUploads.clear();
        }
        callHistory.clear();

        settingsStore = null;
        securitySettings = null;
        slideSettings = null;
        generalSettings = null;
        usageStats = null;
        callState = null;
        currentRecord = null;
        currentFriend = null;
        statusStore = null;
        themeConfig = null;
        couponId = null;
        countryCode = null;
        pendingDeletePhone = null;
        primaryPhoneNumber = null;
        primaryProvision = 0;
        pendingCodes = null;
        availableNumbers = null;
        verifiedCodes = null;

        authToken = null;
        mainKey = null;
        avatarBytes = null;
        thumbnailBytes = null;
        cloudKey = null;
        getSlideshowSettings = null;
        initMessageSettings = null;
        initContacts = null;
        loadContacts = null;
        fallbackSecret = null;
        currentUserEmail = null;
        currentUserName = null;

        hasVerifiedNumber = false;
        isSecondaryNumber = 0;
        needLoginServer = false;
        isInitialized = false;

        if (clearAccounts) {
            if (accounts != null) {
                accounts.clear();
            }
            accounts = null;
            Context context = getAppContext();
            if (context != null) {
                PreferenceStore.putInt2("currentUserId", 0, context);
            }
        }
    }

    /** Forgets the friends of the call history so they are read again. */
    public void clearSessionCaches() {
        recentCallFriends = null;
    }

    public void resetFriendCache() {
        recentCallFriends = null;
    }

    /** The friends of the call history, read again from the history tables. */
    public FriendList resetGroupList(boolean withMissed) {
        recentCallFriends = new FriendList(withMissed);
        return recentCallFriends;
    }

    // ---- profile and settings ----

    /** The signed-in user's profile, read from the profile table when first asked for. */
    public UserProfile getSettingsStore() {
        if (settingsStore == null) {
            UserProfile profile = new UserProfile();
            Context context = getAppContext();
            if (context != null) {
                ProfileDb.loadProfile(profile, context);
            }
            settingsStore = profile;
        }
        return settingsStore;
    }

    /** The profile; when none is held yet, a new one, read from the profile table if load is set. */
    public UserProfile getSettingsStoreOrInit(boolean load) {
        if (settingsStore == null) {
            if (load) {
                return getSettingsStore();
            }
            settingsStore = new UserProfile();
        }
        return settingsStore;
    }

    public void setSettingsStore(UserProfile profile) {
        settingsStore = profile;
    }

    public UserProfile getUserProfile() {
        return getSettingsStore();
    }

    public UserProfile getCurrentUserProfile() {
        return getSettingsStore();
    }

    /** Stores the edited profile and keeps it as the session's profile. */
    public void updateProfile(UserProfile profile) {
        Context context = getAppContext();
        if (profile != null && context != null) {
            ProfileDb.updateProfile(profile, context);
        }
        settingsStore = profile;
    }

    /** Lock, intruder and hide settings, read from the preferences when first asked for. */
    public SecuritySettings getChatSettings() {
        if (securitySettings == null) {
            SecuritySettings settings = new SecuritySettings();
            Context context = getAppContext();
            if (context != null) {
                settings.load(context);
            }
            securitySettings = settings;
        }
        return securitySettings;
    }

    public void setChatSettings(SecuritySettings settings) {
        securitySettings = settings;
    }

    public SecuritySettings getSecuritySettings() {
        return getChatSettings();
    }

    public SecuritySettings getLoginInfo() {
        return getChatSettings();
    }

    /** Slideshow settings as the slideshow settings screen stores them. */
    public SlideSettings getSlideshowSettings() {
        if (slideSettings == null) {
            SlideSettings settings = new SlideSettings();
            settings.slideDuration = 3;
            settings.slideTransition = "";
            Context context = getAppContext();
            if (context != null) {
                String duration = PreferenceStore.getString2("slideshowsettings_duration", context);
                if (!TextUtil.isEmpty(duration)) {
                    try {
                        settings.slideDuration = Integer.parseInt(duration);
                    } catch (NumberFormatException e) {
                        settings.slideDuration = 3;
                    }
                }
                String transition = PreferenceStore.getString2("slideshowsettings_transition", context);
                if (!TextUtil.isEmpty(transition)) {
                    settings.slideTransition = transition;
                }
                settings.transitionEnabled = Boolean.parseBoolean(
                        PreferenceStore.getString2("slideshowsettings_repeat", context));
                settings.durationEnabled = Boolean.parseBoolean(
                        PreferenceStore.getString2("slideshowsettings_shuffle", context));
            }
            slideSettings = settings;
        }
        return slideSettings;
    }

    public void setSlideshowSettings(SlideSettings settings) {
        slideSettings = settings;
    }

    /** enabled while the first logout still has to ask (until "logout_first" is "false"). */
    public StateHolder getGeneralSettings() {
        if (generalSettings == null) {
            StateHolder holder = new StateHolder();
            Context context = getAppContext();
            holder.enabled = context == null
                    || !"false".equals(PreferenceStore.getString2("logout_first", context));
            generalSettings = holder;
        }
        return generalSettings;
    }

    public UsageStats getCallManager() {
        if (usageStats == null) {
            usageStats = new UsageStats();
        }
        return usageStats;
    }

    public void setCallManager(UsageStats stats) {
        usageStats = stats;
    }

    /** State of the call in progress. */
    public CallState getBillingHelper() {
        if (callState == null) {
            callState = new CallState();
        }
        return callState;
    }

    /** White and black lists of the private numbers. */
    public FilterCache getMediaLoader() {
        return FilterCache.getInstance();
    }

    // ---- accounts ----

    /** The local accounts (main and decoy passwords) of this device. */
    public RecordList contactCount() {
        if (accounts == null) {
            accounts = new RecordList(getAppContext());
        }
        return accounts;
    }

    public RecordList getAllContacts() {
        return contactCount();
    }

    public RecordList getFileRecords() {
        return contactCount();
    }

    public RecordList getEntries() {
        return contactCount();
    }

    /** The record of the signed-in account, or null when nobody is signed in. */
    public FileRecord getCurrentUser() {
        int id = getCurrentUserId();
        if (id == 0) {
            currentRecord = null;
            return null;
        }
        if (currentRecord == null || currentRecord.recordId != id) {
            currentRecord = KexinUserTable.getById(id, getAppContext());
        }
        return currentRecord;
    }

    public FileRecord getCurrentAccount() {
        return getCurrentUser();
    }

    public FileRecord getUserRecord() {
        return getCurrentUser();
    }

    /**
     * 0 for the main password's account, 1 for a decoy account. An unknown account counts as a
     * decoy.
     */
    public int resolveUserRole(FileRecord record, Context context) {
        if (record == null) {
            return 1;
        }
        // size holds the record's isMainPassword column.
        return record.size == 1 ? 0 : 1;
    }

    /** Whether the signed-in account is the main password's account. */
    public boolean isDefaultUser() {
        FileRecord record = getCurrentUser();
        return record != null && resolveUserRole(record, getAppContext()) == 0;
    }

    // ---- contacts ----

    public ContactList getContacts() {
        return contacts;
    }

    public ContactList getContactList() {
        return contacts;
    }

    public ContactList getActiveContacts() {
        return contacts;
    }

    /** The invite friend list of the signed-in account, read from its table when first asked for. */
    public FriendList3 getInviteFriends() {
        if (inviteFriends == null) {
            inviteFriends = new FriendList3();
            Context context = getAppContext();
            if (context != null) {
                inviteFriends.reloadFriends(context, getCurrentUserId());
            }
        }
        return inviteFriends;
    }

    /** Links each contact to the friend found for it by the contact match. */
    public void matchFriendIds(ContactList list) {
        contactFriends.clear();
        Context context = getAppContext();
        if (list == null || context == null) {
            return;
        }
        ArrayList<Friend> matched = MatchedFriendTable.getFriendsByAuthorityId(getCurrentUserId(), context);
        for (Friend friend : matched) {
            for (Contact contact : list) {
                if (contact.contactId == friend.contactsId) {
                    contactFriends.put(contact.contactId, friend);
                }
            }
        }
    }

    // ---- friends and circles ----

    public FriendList2 getOwnFriends() {
        return ownFriends;
    }

    public FriendList2 getAllFriends() {
        return ownFriends;
    }

    public FriendList2 getFriendIndex() {
        return ownFriends;
    }

    public FriendList2 getFriendStore() {
        return ownFriends;
    }

    public FriendList2 getFriendManager() {
        return ownFriends;
    }

    /** Friends that asked to be added and are not confirmed yet. */
    public FriendList2 getPendingFriends() {
        return pendingFriends;
    }

    public FriendList2 authToken() {
        return pendingFriends;
    }

    public FriendList2 getWaitingFriends() {
        return pendingFriends;
    }

    public FriendList2 getFriendList() {
        return pendingFriends;
    }

    /** Friends added from an invitation while the server's confirmation is awaited. */
    public FriendList2 getBlockedFriends() {
        return invitedFriends;
    }

    public GroupList getGroupList() {
        if (groupList == null) {
            groupList = new GroupList(getAppContext());
        }
        return groupList;
    }

    /** Members waiting to be added to a circle. */
    public ArrayList<GroupMemberInfo> getAlbums() {
        return pendingMembers;
    }

    public Map<Long, GroupContact> getGroupContacts() {
        return groupContacts;
    }

    public GroupContact getGroupContact(long userId) {
        return groupContacts.get(userId);
    }

    public void putGroupContact(long userId, GroupContact contact) {
        groupContacts.put(userId, contact);
    }

    public void removeGroupContact(long userId) {
        groupContacts.remove(userId);
    }

    // ---- requests in flight ----

    /** Command tag by cookie of the requests whose answer needs no notice. */
    public Map<Long, Integer> getUnreadCounts() {
        return requestCookies;
    }

    public Map<Long, Integer> getPendingNotifyMap() {
        return requestCookies;
    }

    public Map<Long, Integer> getNotifyMap() {
        return requestCookies;
    }

    public Map<Long, Integer> getCookieMap() {
        return requestCookies;
    }

    public Map<Long, Integer> currentUserEmail() {
        return requestCookies;
    }

    /** Command tag by cookie of the circle recommendation requests. */
    public Map<Long, Integer> getBadgeCounts() {
        return recommendCookies;
    }

    /** Stores a request map back; the recommendation map is kept as it is, edited in place. */
    public void setUnreadCounts(Map<Long, Integer> map) {
        if (map == recommendCookies) {
            return;
        }
        requestCookies = map != null ? map : new HashMap<Long, Integer>();
    }

    /** Local user by cookie and tag of the circle downloads. */
    public Map<String, Integer> getContactNames() {
        return requestUsers;
    }

    public void setContactNames(Map<String, Integer> map) {
        requestUsers = map != null ? map : new HashMap<String, Integer>();
    }

    /** What each request (by cookie and tag) was about. */
    public Map<String, String> getSettingsMap() {
        return requestInfo;
    }

    public void setSettingsMap(Map<String, String> map) {
        requestInfo = map != null ? map : new HashMap<String, String>();
    }

    /** Invitation id by cookie of the add-friend requests. */
    public Map<Long, Long> getFriendLastSeen() {
        return inviteCookies;
    }

    public void setFriendLastSeen(Map<Long, Long> map) {
        inviteCookies = map != null ? map : new HashMap<Long, Long>();
    }

    public HashMap<String, String> getExtraParams() {
        return extraParams;
    }

    public ArrayList<Long> getSelfDestructMessages() {
        return selfDestructMessages;
    }

    // ---- private numbers ----

    /** The user's active private numbers. */
    public ArrayList<PhoneBean> getPhones() {
        return TelviVexTableOperation.getActivePhoneNumbers(String.valueOf(getCurrentUserId()));
    }

    public int countPhones() {
        return getPhones().size();
    }

    /** Whether the user owns an active (not expired) private number. */
    public boolean hasVerifiedNumber() {
        return TelviVexTableOperation.hasActiveTelviVex(String.valueOf(getCurrentUserId()));
    }

    /** Whether the user has any private number, expired ones included. */
    public boolean isSecondaryNumber() {
        return !TelviVexTableOperation.getPhoneBeans(String.valueOf(getCurrentUserId())).isEmpty();
    }

    /** Whether the connection to the server is up. */
    public boolean isConnected() {
        return isSecondaryNumber == 2;
    }

    /** Keeps the primary number and its provisioning state once it is known. */
    public void handleEvent(String phoneNumber, int provision) {
        primaryPhoneNumber = phoneNumber;
        primaryProvision = provision;
    }

    /** The number to delete once the new one is stored. */
    public String getPhoneNumber() {
        return pendingDeletePhone;
    }

    public void setPhoneNumber(String phoneNumber) {
        pendingDeletePhone = phoneNumber;
    }

    public void setCountryCode(String code) {
        countryCode = code;
    }

    public String getCouponId() {
        return couponId;
    }

    // ---- vault ----

    /** Album contents changed: the slideshow settings are read again when next asked for. */
    public void initMediaSettings() {
        slideSettings = null;
    }

    /** The chat and lock settings are read again when next asked for. */
    public void initMessageSettings() {
        securitySettings = null;
    }

    public void refresh() {
        initMediaSettings();
        initMessageSettings();
    }

    public void refreshPhotoList() {
        refresh();
    }

    public void refreshVideoList() {
        refresh();
    }
}
