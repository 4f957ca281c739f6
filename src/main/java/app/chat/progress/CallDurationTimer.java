/*
 * Shows a running call duration in a TextView, refreshed once per second. A java.util.Timer thread
 * works out whole seconds since a start time and posts the formatted text to a Handler. The
 * Handler sets that text on the view through a string resource, on the thread that constructed
 * this object. Call start before stop, since the timer exists only once startTimer has run.
 */
package app.chat.progress;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import app.call.media.CallPlusManager;
import ws.cysano.burnerline.R;

public class CallDurationTimer {
    public long elapsedSeconds = 0;
    public TextView timeView;
    public Date now;
    public Date startTime;

    public String timeText;
    public Context context;
    public Timer timer;

    public CallPlusManager callPlusManager = CallPlusManager.getInstance();
    public final int updateWhat = 10;

    public CallDurationTimer(TextView timeView2,long elapsedSeconds2, Context mContext){
        this.timeView = timeView2;
        this.elapsedSeconds = elapsedSeconds2;
        this.now = new Date();
        // Backdates the start so the count continues an existing one: with elapsedSeconds2 = 90,
        // startTime is now minus 90000 ms and the first tick shows 90 seconds.
        this.startTime = new Date(this.now.getTime() - elapsedSeconds2 * 1000);
        this.context = mContext;
    }

    public void start() {
        startTimer();
    }

    public final void startTimer(){
        timer = new Timer("voipHeartbeatTimer");
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                updateElapsed();
            }
        };

        // Delay 0 fires the first update at once, and later updates follow every 1000 ms.
        timer.schedule(timerTask, 0, 1000);
    }

    public void stop() {
        timer.cancel();
        // Removing queued updates keeps a tick that was already posted from writing to the view
        // after the timer is cancelled.
        if(handler.hasMessages(updateWhat)) {
            handler.removeMessages(updateWhat);
        }
    }

    // runs on the timer thread; hands the formatted time to the handler
    public final void updateElapsed() {
        now = new Date();
        Message msg = handler.obtainMessage();
        msg.what = updateWhat;
        // Integer division truncates, so 1999 ms since the start gives 1 second.
        elapsedSeconds = (now.getTime() - startTime.getTime()) / 1000;
        String text = CallPlusManager.formatDuration(elapsedSeconds);

        Bundle bd = new Bundle();
        bd.putString("time", text);
        msg.setData(bd);
        handler.sendMessage(msg);
    }

    /**
     * A no-argument Handler binds to the Looper of the thread running this field initialiser,
     * which is the constructing thread, so that thread must have one.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == updateWhat){
                Bundle bd = msg.getData();
                timeText = bd.getString("time");
                timeView.setText(context.getString(R.string.chat_phone_top_title_time, timeText));
            }
        }
    };

    public void setTimeView(TextView timeView) {
        this.timeView = timeView;
    }
}
