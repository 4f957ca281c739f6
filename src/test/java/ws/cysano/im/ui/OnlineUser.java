package ws.cysano.im.ui;

import android.content.Context;
import android.os.Looper;

import app.crypto.CryptoManager;
import app.crypto2.KeyManager;
import app.util.ActivationHelper;
import app.util.FileUtils;
import app.session.UserSession;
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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Assert;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import user.profile.FileRecord;

import ws.cysano.im.JucoreAdp.AdaptorToJni.Api.JucoreAdpApi;
import ws.cysano.im.JucoreAdp.CbImplement.ClientInstCallback;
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
import ws.cysano.standin.server.StandInServer;

/**
 * The signed-in user of the tests. Offline (signIn): what a local login leaves behind, with the account row of
 * saveFirstUser where a test needs it. Online (start): also an account on the stand-in server (server, state),
 * its client core connected and logged in, with the app's own callbacks installed afterwards as
 * WelcomeActivity.initJucore does. Second accounts (Peer) speak the server's line protocol.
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

    public static OnlineUser start() throws Exception {
        File folder = Files.createTempDirectory("online").toFile();
        StandInServer server = server();
        UserSession session = signIn();

        BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
        Jucore jucore = Jucore.getInstance();
        jucore.setBaseInstCallback((IClientInstCallback) Proxy.newProxyInstance(OnlineUser.class.getClassLoader(),
                new Class<?>[] {IClientInstCallback.class}, (p, m, args) -> {
                    if (m.getDeclaringClass() == Object.class) {
                        return m.getName().equals("equals") ? p == args[0] : m.getName().equals("hashCode") ? 0 : "setup";
                    }
                    Object[] rec = new Object[(args == null ? 0 : args.length) + 1];
                    if (args != null) {
                        System.arraycopy(args, 0, rec, 0, args.length);
                    }
                    rec[rec.length - 1] = m.getName();
                    events.add(rec);
                    Class<?> r = m.getReturnType();
                    return r == boolean.class ? Boolean.TRUE : r.isPrimitive() && r != void.class
                            ? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(r, 1), 0) : null;
                }));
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

        // what the login leaves in the profile, then the app's own callbacks (initJucore)
        session.getSettingsStore().userId = account.userID;
        session.getSettingsStore().publicUserId = account.publicUserID;
        session.getSettingsStore().nickName = "Me";
        CryptoManager keys = new CryptoManager(); // the account's key pair (WelcomeActivity, RegisterUtil)
        keys.isRSAKeyValid(1024, session.getAppContext());
        keys.initKeys(session.getAppContext());
        ActivationHelper.markActivated(session.getAppContext());
        jucore.setBaseInstCallback(new ClientInstCallback());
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

    /** The local account row the first login saves (WelcomeActivity.saveFirstUser). */
    public static FileRecord saveFirstUser(Context context) {
        FileRecord account = new FileRecord();
        account.size = 1;
        account.tag = "main";
        account.localPath = "digest";
        Assert.assertTrue(KexinUserTable.saveNew(account, context));
        return account;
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
        public long userId;
        public long publicId;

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
}
