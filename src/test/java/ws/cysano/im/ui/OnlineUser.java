package ws.cysano.im.ui;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import app.crypto.CryptoManager;
import app.crypto2.KeyManager;
import app.call.intercept.NetworkManager;
import app.download.MessageSender;
import app.util.FileUtils;
import app.session.UserSession;
import app.telvivex.db.DatabaseHelper;
import app.telvivex.db.KexinUserTable;
import app.telvivex.db.PreferenceStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import user.profile.FileRecord;

import ws.cysano.im.JucoreAdp.AdaptorToJni.Api.JucoreAdpApi;
import ws.cysano.im.JucoreAdp.CbImplement.BriveToCallback;
import ws.cysano.im.JucoreAdp.CbImplement.ClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.ContentObjectDownloadCallback;
import ws.cysano.im.JucoreAdp.CbImplement.ContentObjectUploadCallback;
import ws.cysano.im.JucoreAdp.CbImplement.MessageCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AppVersion;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterResponse;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.friends.MsgChooseFriendActivity;
import ws.cysano.standin.server.StandInServer;

/**
 * The signed-in user of the tests. Offline (signIn): what a local login leaves behind, with the account row of
 * saveFirstUser where a test needs it. Online (start): also an account on the stand-in server (server, state),
 * its client core connected and logged in (every callback answered by the app's own ClientInstCallback), with the
 * app's own callbacks installed afterwards as WelcomeActivity.initJucore does. Second accounts (Peer) speak the server's line protocol.
 */
public final class OnlineUser {
    public static final int USER = 1;

    public final StandInServer server;
    public final File folder;
    public final long userId;
    public final long publicId;
    public final UserSession session;

    private OnlineUser(StandInServer server, File folder, long userId, long publicId, UserSession session) {
        this.server = server;
        this.folder = folder;
        this.userId = userId;
        this.publicId = publicId;
        this.session = session;
    }

    /** Ready for calls as the app makes itself: the session callback (initJucore), the microphone, a tone, and the core service's dispatcher behind the callbacks. */
    public OnlineUser readyForCalls() {
        Jucore.getInstance().setBaseSessionCallback(new ws.cysano.im.JucoreAdp.CbImplement.SessionCallback());
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo());
        Robolectric.buildService(CMCoreService.class).create().get().connectJucore();
        return this;
    }

    public static OnlineUser start() throws Exception {
        File folder = Files.createTempDirectory("online").toFile();
        StandInServer server = server();
        UserSession session = signIn();

        BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
        Jucore jucore = Jucore.getInstance();
        NetworkManager.init(session.getAppContext()); // as WelcomeActivity.onCreate, on the main thread
        ClientInstCallback own = new ClientInstCallback(); // initJucore's, installed below; it answers every callback
        own.registHandler(new Handler(Looper.getMainLooper())); // as WelcomeActivity registers its screen's handler
        jucore.setBaseInstCallback((IClientInstCallback) Proxy.newProxyInstance(OnlineUser.class.getClassLoader(),
                new Class<?>[] {IClientInstCallback.class}, (p, m, args) -> {
                    if (m.getDeclaringClass() == Object.class) {
                        return m.getName().equals("equals") ? p == args[0] : m.getName().equals("hashCode") ? 0 : "setup";
                    }
                    Object answer = m.invoke(own, args);
                    Object[] rec = new Object[(args == null ? 0 : args.length) + 1];
                    if (args != null) {
                        System.arraycopy(args, 0, rec, 0, args.length);
                    }
                    rec[rec.length - 1] = m.getName();
                    events.add(rec);
                    return answer;
                }));
        jucore.setBaseBriveToCallback(new BriveToCallback()); // initJucore's, before the login
        IClientInstance app = jucore.getClientInstance();
        app.CreateClientInstance(new File(folder, "app").getPath(), true, new File(folder, "app.log").getPath(), new AppVersion());
        app.Connect("unused.example", 1);
        await(events, "OnClientConnected");
        RegisterCmd register = new RegisterCmd();
        register.deviceModel = "robolectric";
        register.deviceName = "app";
        register.wholephoneNum = "";
        app.Register(1L, 1, register);
        ActivationCmd activation = new ActivationCmd();
        activation.confirmCode = ((RegisterResponse) await(events, "OnRegisterResponse")[2]).returnedActiveCode;
        app.Activation(2L, 2, activation);
        ActivationResponse account = (ActivationResponse) await(events, "OnActivationResponse")[2];
        LoginCmd login = new LoginCmd();
        login.presenceMessage = "";
        login.timeZone = "UTC";
        app.Login(3L, 3, login);
        await(events, "OnLoginResponse");
        await(events, "OnDownloadFriendListResponse"); // the login's first friend sync, done before friends are made below

        // what the login leaves in the profile, then the app's own callbacks (initJucore)
        session.getSettingsStore().userId = account.userID;
        session.getSettingsStore().publicUserId = account.publicUserID;
        session.getSettingsStore().nickName = "Me";
        CryptoManager keys = new CryptoManager(); // the account's key pair (WelcomeActivity, RegisterUtil)
        keys.isRSAKeyValid(1024, session.getAppContext());
        keys.initKeys(session.getAppContext());
        jucore.setBaseInstCallback(own);
        jucore.setBaseMessageCallback(new MessageCallback());
        return new OnlineUser(server, folder, account.userID, account.publicUserID, session);
    }

    /** Starts the stand-in server on a free loopback port and points the core stand-in at it. */
    public static StandInServer server() throws Exception {
        StandInServer server = StandInServer.start(0, Files.createTempDirectory("standin").toFile());
        System.setProperty(JucoreAdpApi.HOST_PROPERTY, "127.0.0.1");
        System.setProperty(JucoreAdpApi.PORT_PROPERTY, String.valueOf(server.getPort()));
        return server;
    }

    /** The server's stored state (state.json). */
    public static JSONObject state(StandInServer server) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(server.getDataDir(), "state.json").toPath()), StandardCharsets.UTF_8));
    }

    /**
     * What a local login leaves behind (WelcomeActivity.localLogin, BlPasswordManager.localLogin,
     * ClientInstCallback.OnLoginResponse), set up directly on the started app instead of running the start.
     */
    public static UserSession signIn() {
        Context context = RuntimeEnvironment.getApplication();
        KexinApp.sessionStarted = true;
        UserSession session = UserSession.getOrCreate(context);
        FileUtils.initStorageDirs(); // the folders WelcomeActivity.initData makes
        KeyManager.keyChain = null;
        new KeyManager().addFirstUserKey(USER);
        PreferenceStore.putInt2("currentUserId", USER, context);
        session.isLandscape = true;
        session.initAll();
        session.hasVerifiedNumber = true;
        return session;
    }

    /** signIn on this test's own database: the helper still open on an earlier test's database (same JVM) is dropped first */
    public static UserSession signInAfresh() {
        if (DatabaseHelper.instance != null) {
            DatabaseHelper.instance.closeAll();
        }
        DatabaseHelper.instance = null;
        DatabaseHelper.openHelper = null;
        return signIn();
    }

    /** The local account row the first login saves (WelcomeActivity.saveFirstUser). */
    public static FileRecord saveFirstUser(Context context) {
        FileRecord account = new FileRecord();
        account.size = 1;
        account.tag = "main";
        account.localPath = "digest";
        Assert.assertTrue(KexinUserTable.saveNew(account, context));
        return account;
    }

    /** the rest of WelcomeActivity.initJucore: the transfer callbacks, the sender's threads and its lock handler */
    public OnlineUser transfers() {
        Jucore.getInstance().setBaseUploaderCallback(new ContentObjectUploadCallback());
        Jucore.getInstance().setBaseDownloaderCallback(new ContentObjectDownloadCallback());
        MessageSender.initHandlers();
        HandlerThread lock = new HandlerThread("lock");
        lock.start();
        MessageSender.bindHandler(new Handler(lock.getLooper()));
        return this;
    }

    /** the core service running (its dispatcher behind the core), bound by the chat with chatId as the screen binds it */
    public static CMCoreService core(long chatId) {
        Context context = RuntimeEnvironment.getApplication();
        CMCoreService core = Robolectric.buildService(CMCoreService.class).create().get();
        core.connectJucore();
        Intent bind = new Intent(context, CMCoreService.class).setData(Uri.parse(String.valueOf(chatId)));
        Shadows.shadowOf((Application) context).setComponentNameAndServiceForBindService(
                new ComponentName(context, CMCoreService.class), core.onBind(bind));
        return core;
    }

    /** base64 text, trimmed; "" when it is not base64 */
    public static String decode(String s) {
        try {
            return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8).trim();
        } catch (IllegalArgumentException notBase64) {
            return "";
        }
    }

    /** the meta of a message on the wire (OnMessageIn): base64 of JSON ended by a NUL */
    public static JSONArray meta(JSONArray in) throws Exception {
        String text = new String(Base64.getDecoder().decode(in.getString(7)), StandardCharsets.UTF_8);
        return new JSONArray(text.substring(0, text.indexOf('\0')));
    }

    public void stop() {
        Jucore.getInstance().getClientInstance().DestroyClientInstance();
        server.stop();
        System.clearProperty(JucoreAdpApi.PORT_PROPERTY);
    }

    /** runs the main looper until the condition holds (answers arrive on the core's dispatcher thread) */
    public static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private static Object[] await(BlockingQueue<Object[]> events, String method) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Object[] e = events.poll(100, TimeUnit.MILLISECONDS);
            if (e != null && method.equals(e[e.length - 1])) {
                return e;
            }
        }
        throw new AssertionError("no " + method);
    }

    /** a second account, speaking the server's line protocol directly */
    public static final class Peer {
        private final Socket socket;
        private final Writer out;
        private final BufferedReader in;
        public static final byte[] CHAT_KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        public long userId;
        public long publicId;
        public app.crypto.KeyManager keys;

        public Peer(StandInServer server, String name) throws Exception {
            socket = new Socket("127.0.0.1", server.getPort());
            socket.setSoTimeout(10000);
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            send("Connect", name + "-device", 0L, "");
            expect("OnClientConnected");
            send("RegisterDevice", 1L, 1, "", name, "1", name, "", new JSONArray(), "{}");
            int code = expect("OnRegisterResponse").getInt(3);
            send("ActivationDevice", 2L, 2, code, "", 0, "{}");
            JSONArray r = expect("OnActivationResponse");
            userId = r.getLong(2);
            publicId = r.getLong(3);
            send("Login", 3L, 3, 1, "", "UTC");
            expect("OnLoginResponse");
        }

        /** this account as a friend of the signed-in user, as an accepted request leaves it: its row and the session's list */
        public Friend becomeFriendOf(OnlineUser me, String nickName) {
            Friend friend = new Friend();
            friend.kID = publicId;
            friend.userId = userId;
            friend.nickName = nickName;
            friend.authorityId = me.session.getCurrentUserId();
            friend.writeDb(me.session.getAppContext());
            me.session.getOwnFriends().addToCache(friend);
            return friend;
        }

        /** becomeFriendOf, with the keys an added friend leaves: its public key (its pair in keys) and the chat's key */
        public Friend chatFriendOf(OnlineUser me, String nickName) {
            Friend friend = becomeFriendOf(me, nickName);
            Context context = me.session.getAppContext();
            keys = new app.crypto.KeyManager();
            keys.generateKeyPair(1024, context);
            new CryptoManager().addFriendPubKey(userId, keys.getMyPublicKeyString(), context);
            new CryptoManager().addAESKey(0, userId, 0, CHAT_KEY, 0, context);
            return friend;
        }

        /** the chat with this account, opened as its friend row opens it */
        public ChatListViewActivity openChat() {
            Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatListViewActivity.class)
                    .putExtra("groupId", String.valueOf(userId)).putExtra("groupType", 0).putExtra("groupName", "Dana");
            return Robolectric.buildActivity(ChatListViewActivity.class, open).setup().get();
        }

        /** a tap on this account's row in a friend chooser (the row's own click) */
        public void pickIn(MsgChooseFriendActivity chooser) {
            int row = 0;
            while (chooser.listItems.get(row).itemType != 1 || chooser.listItems.get(row).friend.userId != userId) {
                row++;
            }
            chooser.adapter.getView(row, null, chooser.friendListView)
                    .findViewById(ws.cysano.burnerline.R.id.choose_friend_item_relativelayout).performClick();
        }

        /** the content object downloaded whole, as a client downloads it */
        public byte[] download(long objectId, int length) throws Exception {
            send("CreateDownload", objectId, 0L, length);
            send("StartDownload", 0);
            Assert.assertEquals(0, expect("OnStartDownload").getInt(0));
            send("DownloadData", 0L, length);
            byte[] object = Base64.getDecoder().decode(expect("OnDataDownload").getString(1));
            Assert.assertEquals(length, object.length);
            return object;
        }

        /** the object a message's meta names (its id and length), downloaded */
        public byte[] download(JSONArray meta) throws Exception {
            return download(Long.parseLong(meta.getString(4)), Integer.parseInt(meta.getString(5)));
        }

        /** bytes uploaded as a content object; its id */
        public long upload(byte[] data) throws Exception {
            send("CreateUpload", -1L, 0L, data.length);
            long objectId = expect("OnCreateObject").getLong(1);
            send("StartUpload");
            expect("OnStartUpload");
            send("UploadData", 0, Base64.getEncoder().encodeToString(data), data.length);
            expect("OnUploadConfirm");
            send("CloseUpload");
            return objectId;
        }

        /** a message to a user as a client sends it, its meta NUL-terminated */
        public void sendMsg(long to, long msgId, int type, int subType, JSONArray meta) throws Exception {
            byte[] bytes = (meta.toString() + "\0").getBytes(StandardCharsets.UTF_8);
            send("SendMsgToUser", to, 0, msgId, type, subType, 0, "", bytes.length, Base64.getEncoder().encodeToString(bytes));
        }

        public void send(String op, Object... args) throws Exception {
            JSONArray a = new JSONArray();
            for (Object o : args) {
                a.put(o == null ? JSONObject.NULL : o);
            }
            out.write(new JSONObject().put("op", op).put("a", a).toString() + "\n");
            out.flush();
        }

        public JSONArray expect(String method) throws Exception {
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject o = new JSONObject(line);
                if (method.equals(o.optString("m"))) {
                    return o.getJSONArray("a");
                }
            }
            throw new AssertionError("no " + method);
        }

        public void close() throws Exception {
            socket.close();
        }
    }

    /** the device's media store holding one photo or video (file) in its folder */
    public static class Gallery extends ContentProvider {
        public static File file;

        public static void holds(File media) {
            file = media;
            Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns._ID, // _data first: VideosActivity reads column 0
                    MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.BUCKET_ID,
                    MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DURATION});
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            media.setDataSource(file.getPath());
            String duration = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            c.addRow(new Object[] {file.getPath(), 1, file.lastModified() / 1000, getType(uri), file.getParent().toLowerCase().hashCode(),
                    file.getParentFile().getName(), file.getName().replaceFirst("\\.[^.]*$", ""), duration == null ? 0 : duration});
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return file.getName().endsWith(".mp4") ? "video/mp4" : "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** the account the app's own start registered (StartPath.register), as its login left it */
    public static OnlineUser registered(StandInServer server) throws Exception {
        UserSession session = UserSession.getInstance();
        return new OnlineUser(server, Files.createTempDirectory("online").toFile(), session.getSettingsStore().userId,
                session.getSettingsStore().publicUserId, session);
    }
}
