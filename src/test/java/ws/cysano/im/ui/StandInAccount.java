package ws.cysano.im.ui;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import app.session.UserSession;
import app.util.ActivationHelper;
import app.telvivex.db.ProfileDb;
import user.profile.UserProfile;
import ws.cysano.im.JucoreAdp.AdaptorToJni.Api.JucoreAdpApi;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AppVersion;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterResponse;
import ws.cysano.standin.server.StandInServer;

/**
 * An account on the stand-in server whose device the core has registered, activated and logged in,
 * as the start path leaves it (WelcomeActivity: CreateClientInstance, Connect, RegisterDevice,
 * ActivationDevice, Login), with its ids in the signed-in user's profile.
 */
public final class StandInAccount {

    public final StandInServer server;
    public final long userId;
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

    public StandInAccount() throws Exception {
        File folder = Files.createTempDirectory("standin").toFile();
        server = StandInServer.start(0, new File(folder, "server"));
        System.setProperty(JucoreAdpApi.HOST_PROPERTY, "127.0.0.1");
        System.setProperty(JucoreAdpApi.PORT_PROPERTY, String.valueOf(server.getPort()));
        Jucore.getInstance().setBaseInstCallback(recorder());
        IClientInstance core = Jucore.getInstance().getClientInstance();
        core.CreateClientInstance(new File(folder, "app").getPath(), true, new File(folder, "app.log").getPath(), new AppVersion());
        core.Connect("unused.example", 1);
        await("OnClientConnected");

        RegisterCmd register = new RegisterCmd();
        register.deviceModel = "robolectric";
        register.deviceName = "app";
        register.wholephoneNum = "";
        core.Register(1L, 1, register);
        RegisterResponse code = (RegisterResponse) await("OnRegisterResponse")[2];
        ActivationCmd activation = new ActivationCmd();
        activation.confirmCode = code.returnedActiveCode;
        core.Activation(2L, 2, activation);
        ActivationResponse account = (ActivationResponse) await("OnActivationResponse")[2];
        LoginCmd login = new LoginCmd();
        login.presenceMessage = "";
        login.timeZone = "UTC";
        core.Login(0, 0, login);
        if (((LoginResponse) await("OnLoginResponse")[2]).errCode != 0) {
            throw new AssertionError("login refused");
        }
        userId = account.userID;
        ActivationHelper.markActivated(RuntimeEnvironment.getApplication()); // as ClientInstCallback.OnLoginResponse does

        UserProfile profile = UserSession.getOrCreate(RuntimeEnvironment.getApplication()).getSettingsStore();
        profile.userId = account.userID;
        profile.publicUserId = account.publicUserID;
        profile.gender = "0";
        profile.nickName = "None";
        ProfileDb.saveProfile(profile, RuntimeEnvironment.getApplication());
    }

    public void stop() {
        Jucore.getInstance().getClientInstance().DestroyClientInstance();
        server.stop();
    }

    private IClientInstCallback recorder() {
        return (IClientInstCallback) Proxy.newProxyInstance(IClientInstCallback.class.getClassLoader(),
                new Class<?>[] {IClientInstCallback.class}, (p, m, args) -> {
                    if (m.getDeclaringClass() == Object.class) {
                        return m.getName().equals("equals") ? p == args[0] : m.getName().equals("hashCode") ? 0 : "standin";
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
                    return r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
                });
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
}
