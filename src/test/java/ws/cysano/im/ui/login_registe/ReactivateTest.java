package ws.cysano.im.ui.login_registe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.session.UserSession;
import app.ui.dialog.MessageDialog;
import user.profile.UserProfile;
import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.AdaptorToJni.Api.JucoreAdpApi;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.others.SetPasswordsActivity;
import ws.cysano.standin.server.StandInServer;

/**
 * A device the server has deactivated is re-activated from the passwords screen with the local passcode:
 * the device registers and activates again, back on the same account, and the main screen opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class ReactivateTest {

    @Test
    public void thePasscodeReactivatesTheDeviceOnItsAccount() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.0";
        StandInServer server = OnlineUser.server();
        StartPath.register();
        UserProfile profile = UserSession.getInstance().getSettingsStore();
        long account = profile.userId;
        // the server deactivates this device, then restarts; back online, the app logs in again and is told (60011)
        Jucore.getInstance().getClientInstance().DeActive(0, 0, 0);
        for (int i = 0; i < 100 && device(server).getBoolean("activated"); i++) {
            Thread.sleep(50);
        }
        server.stop();
        for (int i = 0; ; i++) { // on its port again: a short-lived local socket may hold the port a moment
            try {
                server = StandInServer.start(server.getPort(), server.getDataDir());
                break;
            } catch (java.net.BindException taken) {
                if (i == 50) {
                    throw taken;
                }
                Thread.sleep(100);
            }
        }
        OnlineUser.until(() -> UserSession.getInstance().isSecondaryNumber == 0); // the app saw its connection drop
        Thread.sleep(1000); // and closed its side of the link, the last step on a drop, before the network comes back
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        OnlineUser.until(() -> profile.hasDeactivated(app));

        SetPasswordsActivity passwords = Robolectric.buildActivity(SetPasswordsActivity.class).setup().get();
        ReActivateActivity reactivate = StartPath.open(passwords, R.id.setting_deactivate_button, ReActivateActivity.class);
        ((EditText) reactivate.findViewById(R.id.reactive_password_editview)).setText("1111");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // typing: the button takes no tap within 3 s of the last
        reactivate.findViewById(R.id.reactive_btn).performClick();
        Intent next = StartPath.idleUntilStarted(reactivate);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(device(server).getBoolean("activated"));
        assertEquals(account, device(server).getLong("userId"));
        assertEquals(account, UserSession.getInstance().getSettingsStore().userId);
        assertFalse(UserSession.getInstance().getSettingsStore().hasDeactivated(app));
        // the link lost; the ping is answered, then the connection refused: the press ends, its loading dialog goes
        ReActivateActivity refused = Robolectric.buildActivity(ReActivateActivity.class).setup().get();
        ((EditText) refused.findViewById(R.id.reactive_password_editview)).setText("1111");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        OnlineUser.until(() -> UserSession.getInstance().isSecondaryNumber % 2 == 0); // no connect under way as the server stops
        server.stop();
        OnlineUser.until(() -> UserSession.getInstance().isSecondaryNumber == 0);
        java.net.ServerSocket once = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        System.setProperty(JucoreAdpApi.PORT_PROPERTY, String.valueOf(once.getLocalPort()));
        new Thread(() -> {
            try (java.net.Socket ping = once.accept()) {
                once.close(); // nothing listens after the ping
                new java.io.BufferedReader(new java.io.InputStreamReader(ping.getInputStream())).readLine();
                ping.getOutputStream().write("{}\n".getBytes());
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }).start();
        refused.findViewById(R.id.reactive_btn).performClick();
        assertTrue(refused.waitDialog.isShowing());
        OnlineUser.until(() -> !refused.waitDialog.isShowing());
        server = StandInServer.start(0, server.getDataDir()); // the network back
        System.setProperty(JucoreAdpApi.PORT_PROPERTY, String.valueOf(server.getPort()));
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        OnlineUser.until(() -> UserSession.getInstance().isSecondaryNumber == 2);
        // the server refuses the activation: the press ends, its loading dialog goes and the error shows
        ReActivateActivity denied = Robolectric.buildActivity(ReActivateActivity.class).setup().get();
        ((EditText) denied.findViewById(R.id.reactive_password_editview)).setText("1111");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        OnlineUser.until(() -> UserSession.getInstance().isSecondaryNumber % 2 == 0); // no connect under way as the server stops
        server.stop();
        OnlineUser.until(() -> UserSession.getInstance().isSecondaryNumber == 0);
        System.setProperty(JucoreAdpApi.PORT_PROPERTY, String.valueOf(refusingActivation()));
        denied.findViewById(R.id.reactive_btn).performClick();
        OnlineUser.until(() -> !denied.waitDialog.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof MessageDialog);
        OnlineUser.until(() -> UserSession.getInstance().isSecondaryNumber == 0); // that server closed the link
        Thread.sleep(1000);
        server = StandInServer.start(0, server.getDataDir());
        System.setProperty(JucoreAdpApi.PORT_PROPERTY, String.valueOf(server.getPort()));
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        OnlineUser.until(() -> UserSession.getInstance().isSecondaryNumber == 2);
        // the link lost, on a slow network: the tap pings without holding the screen
        reactivate = Robolectric.buildActivity(ReActivateActivity.class).setup().get();
        ((EditText) reactivate.findViewById(R.id.reactive_password_editview)).setText("1111");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        OnlineUser.until(() -> UserSession.getInstance().isSecondaryNumber % 2 == 0); // no connect under way as the server stops
        server.stop();
        OnlineUser.until(() -> UserSession.getInstance().isSecondaryNumber == 0);
        assertTrue(StartPath.tapOnSlowNetwork(reactivate.findViewById(R.id.reactive_btn)) < 1000);
    }

    /** A server that takes a ping, a connection and a registration, refuses the activation (406), then closes: its port */
    private static int refusingActivation() throws Exception {
        java.net.ServerSocket refusing = new java.net.ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
        Thread serve = new Thread(() -> {
            try (java.net.ServerSocket closing = refusing) {
                boolean refused = false;
                while (!refused) {
                    try (java.net.Socket s = refusing.accept()) {
                        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
                        java.io.Writer out = new java.io.OutputStreamWriter(s.getOutputStream());
                        for (String line; !refused && (line = in.readLine()) != null; out.flush()) {
                            JSONObject request = new JSONObject(line);
                            JSONArray a = request.optJSONArray("a");
                            switch (request.getString("op")) {
                                case "Ping": out.write("{}\n"); break;
                                case "Connect": out.write(answer("OnClientConnected", 0, 1, 0, 0, 0, "", 0)); break;
                                case "RegisterDevice": out.write(answer("OnRegisterResponse", a.get(0), a.get(1), 0, 1234, 0, "")); break;
                                case "ActivationDevice":
                                    out.write(answer("OnActivationResponse", a.get(0), a.get(1), 0, 0, 0, new JSONArray(), 406, "wrong activation code"));
                                    refused = true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        serve.setDaemon(true);
        serve.start();
        return refusing.getLocalPort();
    }

    private static String answer(String method, Object... args) throws Exception {
        JSONArray a = new JSONArray();
        for (Object arg : args) {
            a.put(arg);
        }
        return new JSONObject().put("cb", "client").put("m", method).put("a", a) + "\n";
    }

    private static JSONObject device(StandInServer server) throws Exception {
        JSONObject devices = OnlineUser.state(server).getJSONObject("devices");
        return devices.getJSONObject(devices.keys().next());
    }
}
