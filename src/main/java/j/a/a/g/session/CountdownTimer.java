/*
 * Runs a single 60-second countdown on a java.util.Timer. It reports each remaining second, and
 * then a timeout, to a Handler kept in a static field. startCountdown cancels any running timer
 * first. stopCountdown runs both when called directly and when the count reaches zero.
 */
package j.a.a.g.session;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class CountdownTimer {
    public TimerTask task;
    public Timer timer = null;
    public int seconds;
    public static CountdownTimer instance = null;
    public static boolean running = false;
    /**
     * Static, so setHandler on any instance replaces the handler for every instance.
     */
    public static Handler myHandler;
    public static final int COUNTDOWN_EVENT = 60;
    public static final int COUNTDOWM_TIMEOUT = 50;

    public CountdownTimer(){

    }

    public synchronized static CountdownTimer getInstance() {
        if (instance == null) {
            instance = new CountdownTimer();
        }
        return instance;
    }

    /**
     * Returns 0 once stopCountdown has cleared the timer.
     */
    public int getSecondsLeft() {
        return timer != null ? seconds : 0;
    }

    public void setHandler(Handler mainHandler){
        myHandler = mainHandler;
    }

    public void startCountdown(){
        if(timer != null){
            timer.cancel();
        }
        seconds = 60;
        timer = new Timer("accountTimer");
        running = true;
        task = new TimerTask() {
            @Override
            public void run() {
                seconds --;
                if(seconds > 0) {
                    if(myHandler != null) {
                        Message msg = myHandler.obtainMessage();
                        msg.what = COUNTDOWN_EVENT;
                        msg.arg1 = seconds;
                        myHandler.sendMessage(msg);
                    }
                }else{
                    // Runs on the timer thread; a Timer may be cancelled from its own task, which
                    // ends further ticks.
                    stopCountdown();
                }
            }
        };
        // The first tick fires at once, so the handler sees 59, 58 and so on down to 1, one second
        // apart. About 59 seconds in, the count drops to 0 and triggers the stop.
        timer.schedule(task, 0, 1000);
    }

    public void start() {
        startCountdown();
    }

    public void stop() {
        stopCountdown();
    }

    public void stopCountdown() {
        if(timer != null){
            timer.cancel();
            timer = null;
        }
        running = false;
        seconds = 0;
        if(myHandler != null) {
            Message msg = myHandler.obtainMessage();
            msg.what = COUNTDOWM_TIMEOUT;
            myHandler.sendMessage(msg);
        }
    }
}
