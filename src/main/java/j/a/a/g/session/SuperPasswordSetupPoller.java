/*
 * Polls the client instance to check whether the super password is set for the logged-in user.
 * Polling starts three seconds after startTimer and repeats every five seconds. Each tick first
 * checks hasVerifiedNumber in the session; if it is false, the tick cancels the timer instead of
 * querying.
 */
package j.a.a.g.session;

import android.content.Context;

import app.session.UserSession;
import app.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;

public class SuperPasswordSetupPoller {
    public static SuperPasswordSetupPoller instance = null;
    public Timer timer = null;
    public TimerTask task;

    public Context context;
    public IClientInstance clientInstance;
    public Jucore jucore;

    public static synchronized SuperPasswordSetupPoller getInstance() {
        if(instance == null) {
            instance = new SuperPasswordSetupPoller();
        }

        return instance;
    }

    public void startTimer() {

        // Stopping first keeps one timer per instance; otherwise a repeated start would leave the
        // old timer running with no reference to it.
        stopTimer();

        Logger.logInfo("QueryTimer", "startTimer");

        timer = new Timer("queryTimer");

        UserSession us = UserSession.getInstance();
        this.context = us.getAppContext();
        this.jucore = Jucore.getInstance();
        this.clientInstance = jucore.getClientInstance();

        task = new TimerTask() {
            @Override
            public void run() {
                UserSession us = UserSession.getInstance();
                if (us.hasVerifiedNumber) {
                    String deviceId = clientInstance.CopyDeviceID();

                    // The token and user id are read fresh on each tick, so a re-login between
                    // ticks is reflected in the next query.
                    long userId = clientInstance.GetUserID();
                    String token = clientInstance.GetLoginToken();
                    clientInstance.CheckSuperPasswordSetup(0, 6, token, deviceId, userId);
                } else {
                    // After this self-stop, polling resumes only when startTimer is called again.
                    stopTimer();
                }
            }
        };

        timer.schedule(task, 3000, 5000);
    }

    public void stopTimer() {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
