package ws.cysano.standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ws.cysano.im.JucoreAdp.AdaptorToJni.Api.JucoreAdpApi;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Message.IMessageCallback;
import ws.cysano.im.JucoreAdp.S3Storage.S3StorageInstance;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AppVersion;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.S3CloudUploadResult;
import ws.cysano.standin.server.StandInServer;

/**
 * The app's client core (Jucore's wrappers over the JucoreAdpApi stand-in) and a second client
 * speaking the server's line protocol, both against the stand-in server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JucoreStandInTest {
    private StandInServer server;
    private File folder;
    private final BlockingQueue<Object[]> appEvents = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        folder = Files.createTempDirectory("standin").toFile();
        server = StandInServer.start(0, new File(folder, "server"));
        System.setProperty(JucoreAdpApi.PORT_PROPERTY, String.valueOf(server.getPort()));
        Jucore jucore = Jucore.getInstance();
        jucore.setBaseInstCallback(recorder(IClientInstCallback.class));
        jucore.setBaseMessageCallback(recorder(IMessageCallback.class));
    }

    @After
    public void tearDown() {
        Jucore.getInstance().getClientInstance().DestroyClientInstance();
        server.stop();
        System.clearProperty(JucoreAdpApi.PORT_PROPERTY);
    }

    @Test
    public void anAccountMadeByTheAppsRequestsExchangesMessagesWithAnotherAccount() throws Exception {
        IClientInstance app = Jucore.getInstance().getClientInstance();
        AppVersion version = new AppVersion();
        version.majorVer = 1;
        app.CreateClientInstance(new File(folder, "app").getPath(), true, new File(folder, "app.log").getPath(), version);

        assertTrue(app.Connect("unused.example", 1));
        ClientConnectedIndication connected = (ClientConnectedIndication) await("OnClientConnected")[0];
        assertEquals(0, connected.result);
        assertEquals(0, connected.selfUserID);

        RegisterCmd register = new RegisterCmd();
        register.deviceModel = "robolectric";
        register.deviceName = "app";
        register.wholephoneNum = "";
        assertTrue(app.Register(7001L, 11, register));
        Object[] registered = await("OnRegisterResponse");
        assertEquals(7001L, registered[0]);
        assertEquals(11, registered[1]);
        RegisterResponse code = (RegisterResponse) registered[2];
        assertEquals(0, code.errCode);

        ActivationCmd wrong = new ActivationCmd();
        wrong.confirmCode = code.returnedActiveCode == 1000 ? 1001 : code.returnedActiveCode - 1;
        assertTrue(app.Activation(7002L, 12, wrong));
        assertNotEquals(0, ((ActivationResponse) await("OnActivationResponse")[2]).errCode);

        ActivationCmd activation = new ActivationCmd();
        activation.confirmCode = code.returnedActiveCode;
        assertTrue(app.Activation(7003L, 13, activation));
        Object[] activated = await("OnActivationResponse");
        assertEquals(7003L, activated[0]);
        ActivationResponse account = (ActivationResponse) activated[2];
        assertEquals(0, account.errCode);
        assertNotEquals(0, account.userID);
        assertEquals(account.userID, app.GetUserID());

        LoginCmd login = new LoginCmd();
        login.presenceMessage = "";
        login.timeZone = "UTC";
        app.Login(0, 0, login);
        assertEquals(0, ((LoginResponse) await("OnLoginResponse")[2]).errCode);

        Peer peer = new Peer(server.getPort());
        long peerId = peer.createAccount();
        assertNotEquals(account.userID, peerId);

        // peer -> app: pushed to the app's message callback
        peer.send("SendMsgToUser", account.userID, 0, 5001L, 1, 0, 5L, b64("hello"), 0L, null);
        IncomingMessage in = (IncomingMessage) await("OnMessageIn")[0];
        assertEquals(peerId, in.fromUser.userID);
        assertEquals(5001L, in.msg.msgId);
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), in.msg.pUTF8_Content);
        assertEquals(5001L, peer.expect("OnMessageDeliverAckConfirm").getLong(0));

        // app -> peer: through MessageInstance, acked back to the app
        DtMessage msg = new DtMessage();
        msg.enumMsgType = 1;
        msg.pUTF8_Content = "hi there".getBytes(StandardCharsets.UTF_8);
        msg.msgContentLen = msg.pUTF8_Content.length;
        assertTrue(Jucore.getInstance().getMessageInstance().SendMsgToUser(peerId, msg, 0));
        JSONArray got = peer.expect("OnMessageIn");
        assertEquals(account.userID, got.getJSONArray(5).getLong(3));
        assertEquals("hi there", new String(Base64.getDecoder().decode(got.getString(6)), StandardCharsets.UTF_8));
        assertEquals(msg.msgId, (long) (Long) await("OnMessageDeliverAckConfirm")[0]);
        peer.close();

        // the account survives a new client instance: identity kept under the data folder
        app.DestroyClientInstance();
        app.CreateClientInstance(new File(folder, "app").getPath(), true, new File(folder, "app.log").getPath(), version);
        assertTrue(app.Connect("unused.example", 1));
        assertEquals(account.userID, ((ClientConnectedIndication) await("OnClientConnected")[0]).selfUserID);
    }

    @Test
    public void aFileUploadedInPartsThroughTheS3WrapperComesBackByteForByte() throws Exception {
        Jucore.getInstance().getClientInstance().CreateClientInstance(new File(folder, "app").getPath(), true,
                new File(folder, "app.log").getPath(), new AppVersion());
        S3StorageInstance s3 = Jucore.getInstance().getS3StorageInstance();
        String space = s3.CreateStorageSpaceRootUrl("owner@example.com");
        assertNotNull(space);

        byte[] content = new byte[5 * 1024 * 1024 + 1000]; // two of the app's 5 MB parts
        new Random(7).nextBytes(content);
        File local = new File(folder, "backup.zip");
        Files.write(local.toPath(), content);
        S3CloudUploadResult up = s3.UploadLargeFileToCloud(local.getPath(), "msg/backup.zip", "", 1, "", "", "",
                "application/octet-stream", "owner@example.com", space, new Vector<String>());
        assertTrue(up.completed);
        assertFalse(up.version.isEmpty());
        Object[] first = await("OnAwsCloudStoragePartCompleted");
        assertEquals("msg/backup.zip", first[0]);
        assertEquals(up.uploadId, first[1]);
        assertEquals(1, first[2]);
        assertEquals(2, await("OnAwsCloudStoragePartCompleted")[2]);

        File back = new File(folder, "restored.zip");
        assertTrue(s3.DownloadFileFromCloud(back.getPath(), "msg/backup.zip", "", "", "", "owner@example.com", space));
        assertArrayEquals(content, Files.readAllBytes(back.toPath()));
        // another space does not hold it
        assertFalse(s3.DownloadFileFromCloud(new File(folder, "other.zip").getPath(), "msg/backup.zip", "", "", "",
                "other@example.com", s3.CreateStorageSpaceRootUrl("other@example.com")));
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** records every callback of the interface as {args..., method name} and answers true */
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
            appEvents.add(rec);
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
            Object[] e = appEvents.poll(100, TimeUnit.MILLISECONDS);
            if (e != null && method.equals(e[e.length - 1])) {
                return e;
            }
        }
        throw new AssertionError("no " + method);
    }

    /** a second client of the server, speaking its line protocol directly */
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
            assertEquals(0, r.getInt(6));
            send("Login", 3L, 3, 1, "", "UTC");
            assertEquals(0, expect("OnLoginResponse").getInt(7));
            assertNotNull(r.get(2));
            return r.getLong(2);
        }

        void close() throws Exception {
            socket.close();
        }
    }
}
