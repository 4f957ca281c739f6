package ws.cysano.im.ui.call.network.qulity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import app.call.intercept.BroadcastSender;
import app.session.UserSession;
import app.call.quality.NetworkPacketRecord;
import app.call.quality.NetworkQuality;
import app.util.ActivationHelper;
import app.util.Logger;
import app.util.TelviVexUtil;

import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.JucoreAdp.Jucore;

/**
 * Pings the network from a repeating alarm and broadcasts one quality level after 200 pings. All
 * state is static, so only one run can be active per process.
 */
public class CMNetworkQulityMonitor extends BroadcastReceiver
{
    public static PendingIntent alarmIntent;
    public static boolean alarmStarted;
    public static int pingCount;
    public static NetworkPacketRecord[] pingResults = new NetworkPacketRecord[200];

    /**
     * Does nothing unless started. Resetting the count and the results here lets the next
     * startAlarm begin again from ping 0.
     */
    public static void cancelAlarm()
    {
        if (alarmStarted)
        {
            Logger.logInfo("CMNetworkQulityMonitor", "cancelCMNetworkQulityMonitorAlarm");

            AlarmManager am = (AlarmManager) UserSession.getInstance().getAppContext().getSystemService(Context.ALARM_SERVICE);
            am.cancel(alarmIntent);

            pingCount = 0;
            pingResults = new NetworkPacketRecord[200];
            alarmStarted = false;
        }
    }

    public static void startAlarm(Context context)
    {
        // The guard keeps a second call from registering another repeating alarm while one is
        // running.
        if (alarmStarted == false)
        {
            alarmStarted = true;
            Logger.logInfo("CMNetworkQulityMonitor", "startNetworkQulityAlarm");

            Intent intent = new Intent(context, CMNetworkQulityMonitor.class);
            intent.setAction("repeating");
            alarmIntent = TelviVexUtil.getBroadcastPendingIntent(context, 0, intent, 0);
            long firstime = SystemClock.elapsedRealtime();
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The requested interval is 40 ms. At that rate, 200 pings would take about 8 seconds.
            am.setRepeating(AlarmManager.ELAPSED_REALTIME, // type
                    firstime, // start now
                    40L, // 40 ms
                    alarmIntent); // intent
        }

    }

    @Override public void onReceive(final Context context, Intent intent)
    {
        // Without activation no ping is sent and the count does not move.
        if (!ActivationHelper.checkActivated(context)) return;

        // The ping index is the count before the increment, so the first ping is 0.
        Jucore.getInstance().getBriveToInst().SendUDPPingRequest("", pingCount, 80);
        pingCount++;

        // evaluate the quality once, after the 200th ping
        if ((pingCount >= 200) && (pingCount < 201))
        {
            // The task runs 3000 ms later. The alarm keeps firing until then, but pings past 200
            // never schedule another evaluation.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask()
            {

                @Override public void run()
                {
                    NetworkQuality curQuality = new NetworkQuality();
                    curQuality.computeStats();
                    int currentNetworkQuailtyStatus = curQuality.getQualityLevel();
                    Logger.logInfo("CMNetworkQulityMonitor", "currentNetworkQuailtyStatus = " + currentNetworkQuailtyStatus);
                    Bundle bundle = new Bundle();
                    bundle.putInt("NetworkQulity", currentNetworkQuailtyStatus);
                    BroadcastSender.sendBroadcastWithBundle(BroadcastSender.ACTION_PRIVATE_CALL_SIGNAL, context, bundle);
                    cancelAlarm();
                    timer.cancel();

                }

            }, 3000L);

        }

    }
}
