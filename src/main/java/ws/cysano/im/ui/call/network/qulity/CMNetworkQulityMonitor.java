package ws.cysano.im.ui.call.network.qulity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.call.intercept.BroadcastSender;
import app.call.quality.NetworkPacketRecord;
import app.call.quality.NetworkQuality;
import app.util.ActivationHelper;
import app.util.Logger;
import app.util.TelviVexUtil;

import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.JucoreAdp.Jucore;

/**
 * Pings the network from a repeating timer and broadcasts one quality level after 200 pings. All
 * state is static, so only one run can be active per process.
 */
public class CMNetworkQulityMonitor extends BroadcastReceiver
{
    public static PendingIntent alarmIntent;
    public static Timer alarmTimer;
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

            alarmTimer.cancel();

            pingCount = 0;
            pingResults = new NetworkPacketRecord[200];
            alarmStarted = false;
        }
    }

    public static void startAlarm(Context context)
    {
        // The guard keeps a second call from starting another repeating timer while one is
        // running.
        if (alarmStarted == false)
        {
            alarmStarted = true;
            Logger.logInfo("CMNetworkQulityMonitor", "startNetworkQulityAlarm");

            Intent intent = new Intent(context, CMNetworkQulityMonitor.class);
            intent.setAction("repeating");
            alarmIntent = TelviVexUtil.getBroadcastPendingIntent(context, 0, intent, 0);
            // A timer sends the intent every 40 ms, so 200 pings take about 8 seconds. A repeating
            // alarm would be held to one a minute from Android 5.1 on.
            alarmTimer = new Timer();
            alarmTimer.schedule(new TimerTask()
            {
                @Override public void run()
                {
                    try
                    {
                        alarmIntent.send();
                    } catch (PendingIntent.CanceledException e)
                    {
                        e.printStackTrace();
                    }
                }
            }, 0L, 40L); // start now, 40 ms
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
            // The task runs 3000 ms later. The timer keeps firing until then, but pings past 200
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
