package ws.cysano.im.ui.chat.nativechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.chatgroup.ChatGroupMessageList;
import app.crypto.CryptoManager;
import app.crypto.KeyManager;
import app.session.UserSession;
import app.telvivex.db.FriendTable;
import app.util.ActivationHelper;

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

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import ws.cysano.im.JucoreAdp.AdaptorToJni.Api.JucoreAdpApi;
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
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.MainActivityTest;
import ws.cysano.standin.server.StandInServer;

/**
 * J12: a first text from someone not yet a friend comes in through the message callback, the
 * dispatcher and the text receiver, is stored in the chat, shown on the open chat screen, and makes
 * her a friend; the reply typed in the chat screen reaches her client through the stand-in server
 * and is acknowledged (flag 3).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class TextChatTest {
    private StandInServer server;
    private File folder;
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        folder = Files.createTempDirectory("chat").toFile();
        server = StandInServer.start(0, new File(folder, "server"));
        System.setProperty(JucoreAdpApi.HOST_PROPERTY, "127.0.0.1");
        System.setProperty(JucoreAdpApi.PORT_PROPERTY, String.valueOf(server.getPort()));
    }

    @After
    public void tearDown() {
        Jucore.getInstance().getClientInstance().DestroyClientInstance();
        server.stop();
        System.clearProperty(JucoreAdpApi.PORT_PROPERTY);
        System.clearProperty(JucoreAdpApi.HOST_PROPERTY);
    }

    @Test
    public void aFirstTextFromANewContactComesInAndTheReplyGoesOut() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MainActivityTest.signIn(context);
        int user = UserSession.getInstance().getCurrentUserId();

        // the account on the server, its key pair and the core's callbacks, as the start leaves them
        Jucore jucore = Jucore.getInstance();
        jucore.setBaseInstCallback(recorder(IClientInstCallback.class));
        jucore.setBaseMessageCallback(new MessageCallback());
        IClientInstance client = jucore.getClientInstance();
        client.CreateClientInstance(new File(folder, "app").getPath(), true, new File(folder, "app.log").getPath(),
                new AppVersion());
        client.Connect("unused.example", 1);
        await("OnClientConnected");
        RegisterCmd register = new RegisterCmd();
        register.deviceModel = "robolectric";
        register.deviceName = "app";
        register.wholephoneNum = "";
        client.RegisterDevice(1L, 1, register);
        ActivationCmd activation = new ActivationCmd();
        activation.confirmCode = ((RegisterResponse) await("OnRegisterResponse")[2]).returnedActiveCode;
        client.ActivationDevice(2L, 2, activation);
        long me = ((ActivationResponse) await("OnActivationResponse")[2]).userID;
        LoginCmd login = new LoginCmd();
        login.presenceMessage = "";
        client.Login(0L, 0, login);
        await("OnLoginResponse");
        ActivationHelper.markActivated(context); // ClientInstCallback.OnLoginResponse
        UserSession.getInstance().getSettingsStore().userId = me;
        Jucore.myUserId = me;
        CryptoManager.rsaKeyStore.generateKeyPair(1024, context);
        new CryptoManager().initKeys(context);

        // the core service: its connect thread puts the dispatcher behind the message callback
        CMCoreService core = Robolectric.buildService(CMCoreService.class).create().get();
        core.connectJucore();

        // someone on another client, not yet a friend, with its own key pair (handed over as the
        // key exchange does)
        Peer peer = new Peer(server.getPort());
        long peerId = peer.createAccount();
        KeyManager peerKeys = new KeyManager();
        peerKeys.generateKeyPair(1024, context);
        new CryptoManager().addFriendPubKey(peerId, peerKeys.getMyPublicKeyString(), context);

        // the chat screen, bound to the core service
        Intent bind = new Intent(context, CMCoreService.class).setData(Uri.parse(String.valueOf(peerId)));
        Shadows.shadowOf((Application) context).setComponentNameAndServiceForBindService(
                new ComponentName(context, CMCoreService.class), core.onBind(bind));
        Intent open = new Intent(context, ChatListViewActivity.class).putExtra("groupId", String.valueOf(peerId))
                .putExtra("groupType", 0).putExtra("groupName", "Dana");
        ChatListViewActivity chat = Robolectric.buildActivity(ChatListViewActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper(); // the screen is bound to the core service

        // receive: her first text, as her client sends it: stored, shown on the open screen, she is a friend now
        JSONArray meta = new JSONArray().put("3_0_2").put(5001L).put(0).put(0).put(1).put(1).put(9001L)
                .put("tag").put("").put(0).put(0);
        byte[] metaBytes = (meta.toString() + "\0").getBytes(StandardCharsets.UTF_8);
        Cipher toMe = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        toMe.init(Cipher.ENCRYPT_MODE, CryptoManager.rsaKeyStore.myPublicKey);
        byte[] content = toMe.doFinal("see you at five".getBytes(StandardCharsets.UTF_8));
        peer.send("SendMsgToUser", me, 0, 9001L, 1, 30, content.length, Base64.getEncoder().encodeToString(content),
                metaBytes.length, Base64.getEncoder().encodeToString(metaBytes));
        waitFor(() -> 9001L == stored(context, chat.chatGroupId, user, 0).jucoreMsgId);
        ChatGroupMessage first = stored(context, chat.chatGroupId, user, 0);
        assertEquals("see you at five", first.message);
        assertEquals(0, first.isSelf);
        Friend friend = FriendTable.getFriendByUserId(peerId, context);
        assertEquals(5001L, friend.kID);
        assertEquals(user, friend.authorityId);
        waitFor(() -> {
            ShadowLooper.idleMainLooper();
            return 1 == chat.adapter.getCount();
        });

        // send: typed in the chat screen, received by her, acknowledged
        chat.inputEditText.setText("hi Dana");
        chat.sendButton.performClick();
        JSONArray in;
        do {
            in = peer.expect("OnMessageIn");
        } while (30 != in.getInt(2)); // past the friend notice (66)
        assertEquals(me, in.getJSONArray(5).getLong(3));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, peerKeys.myPrivateKey);
        assertEquals("hi Dana", new String(rsa.doFinal(Base64.getDecoder().decode(in.getString(6))), StandardCharsets.UTF_8));
        waitFor(() -> 3 == stored(context, chat.chatGroupId, user, 1).isReadedFlag);
        assertEquals(2, chat.adapter.getCount());
        peer.close();
    }

    private static ChatGroupMessage stored(Context context, int chatGroupId, int user, int index) {
        ChatGroupMessageList list = new ChatGroupMessageList();
        list.loadMessages(context, chatGroupId, 10, user, false);
        return list.size() > index ? list.get(index) : new ChatGroupMessage();
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? p == args[0] : m.getName().equals("hashCode") ? 0 : "recorder";
            }
            Object[] rec = new Object[(args == null ? 0 : args.length) + 1];
            if (args != null) {
                System.arraycopy(args, 0, rec, 0, args.length);
            }
            rec[rec.length - 1] = m.getName();
            events.add(rec);
            Class<?> r = m.getReturnType();
            if (r == boolean.class) {
                return Boolean.TRUE;
            }
            return r.isPrimitive() && r != void.class ? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(r, 1), 0) : null;
        }));
    }

    private Object[] await(String method) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Object[] e = events.poll(100, TimeUnit.MILLISECONDS);
            if (e != null && method.equals(e[e.length - 1])) {
                return e;
            }
        }
        throw new AssertionError("no " + method);
    }

    /** the friend's client, speaking the server's line protocol */
    private static final class Peer {
        private final Socket socket;
        private final Writer out;
        private final BufferedReader in;

        Peer(int port) throws Exception {
            socket = new Socket("127.0.0.1", port);
            socket.setSoTimeout(10000);
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        }

        void send(String op, Object... args) throws Exception {
            JSONArray a = new JSONArray();
            for (Object o : args) {
                a.put(o == null ? JSONObject.NULL : o);
            }
            out.write(new JSONObject().put("op", op).put("a", a).toString() + "\n");
            out.flush();
        }

        JSONArray expect(String method) throws Exception {
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject o = new JSONObject(line);
                if (method.equals(o.optString("m"))) {
                    return o.getJSONArray("a");
                }
            }
            throw new AssertionError("no " + method);
        }

        long createAccount() throws Exception {
            send("Connect", "peer-device", 0L, "");
            expect("OnClientConnected");
            send("RegisterDevice", 1L, 1, "", "peer", "1", "peer", "", new JSONArray(), "{}");
            int code = expect("OnRegisterResponse").getInt(3);
            send("ActivationDevice", 2L, 2, code, "", 0, "{}");
            JSONArray r = expect("OnActivationResponse");
            send("Login", 3L, 3, 1, "", "UTC");
            expect("OnLoginResponse");
            assertNotNull(r.get(2));
            return r.getLong(2);
        }

        void close() throws Exception {
            socket.close();
        }
    }
}
