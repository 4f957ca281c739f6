/*
 * Polls whether an email address has been confirmed by calling checkEmailConfirmed on the client
 * instance. Polling starts one second after startTimer and repeats every five seconds. startTimer
 * stops any earlier timer before creating a new one, so each poller runs at most one timer. The
 * task never stops itself; polling continues until stopTimer is called.
 */
package j.a.a.g.session;

import android.content.Context;

import app.session.UserSession;
import app.im.core.model.record.ResetSuperPasswordRecord;
import app.util.AccountHelper;
import app.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;

public class EmailConfirmPoller {
    public static EmailConfirmPoller instance = null;
    public Timer timer = null;
    public TimerTask task;

    public Context context;
    public IClientInstance clientInstance;
    public Jucore jucore;

    public static synchronized EmailConfirmPoller getInstance() {
        if(instance == null) {
            instance = new EmailConfirmPoller();
        }

        return instance;
    }

    public void startTimer() {

        stopTimer();

        Logger.logInfo("QueryTimer", "startTimer");

        timer = new Timer("queryTimer");

        UserSession us = UserSession.getInstance();
        // The context and client instance are captured once here and reused by every tick. A later
        // change in UserSession or Jucore is picked up only on the next startTimer.
        this.context = us.getAppContext();
        this.jucore = Jucore.getInstance();
        this.clientInstance = jucore.getClientInstance();

        UserSession.getInstance();
        task = new TimerTask() {
            @Override
            public void run() {

                String deviceId = clientInstance.CopyDeviceID();
                // A saved reset record, when present, supplies the user id in place of the
                // session's. It is reread on every tick, so saving or removing it changes the next
                // query.
                ResetSuperPasswordRecord superPasswordCmd = (ResetSuperPasswordRecord) AccountHelper
                        .readObject2(context, "reSetSuperPasswordCmd");
                long chatSettings = null != superPasswordCmd
                        ? superPasswordCmd.userId
                        : UserSession.getInstance().userId;

                clientInstance.checkEmailConfirmed(0, 12, deviceId, chatSettings);
            }
        };

        timer.schedule(task, 1000, 5000);
    }

    public void stopTimer() {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
