/*
 * Turns raw touch events into gesture messages sent to a Handler: long press, repeated taps,
 * pinch, and presses on two or more screen corners. onTouch stores the down and up positions and
 * the down time in fields that the posted LongPressTask and MultiClickTask read later. A down
 * outside the corners counts a tap and posts a LongPressTask. An unmoved short release swaps it
 * for a MultiClickTask 30 ms later, which reports three or more taps inside 2000 ms. A down in a
 * corner marks that corner and may report a multi-press. Every event passes through a
 * ScaleGestureDetector first. LongPressTime starts at 0 until setLongPressThreshold sets it.
 */
package app.config;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.util.AppInstallUtil;
import app.util.Logger;

public class EasyTouchListener implements View.OnTouchListener{
    public Handler mHandler;
    public Context context;
    public long mWidth;		//  页面宽度
    public long mHeight;		//  页面高度
    /**
     * Corner marks are set on down and cleared only by resetPressed, so marks from earlier presses
     * still count in checkMultiPress until a caller resets them.
     */
    public Map<Integer, Boolean> mPressedPointers = new HashMap<Integer, Boolean>();	//  四个角是否按下	1 左上角 2 左下角
    // 3右上角 4 右下角

    public int mDownX;	//  滑动开始的x值
    public int mDownY;	//  滑动开始的y值
    public int mUpX;	//  滑动最终的x值
    public int mUpY;	//  滑动最终的y值
    public LongPressTask longpressedthread;
    public MultiClickTask clickthread;
    public long mDownTime;	// 按下的时间

    /**
     * Start of the current tap or corner-press window; it is set to 0 after a gesture fires, which
     * makes the next difference larger than 2000 ms so a fresh window begins.
     */
    public long lastMultiClickTime = 0;
    /**
     * Milliseconds both the posted long-press delay and the tap-versus-hold test in onTouch use.
     */
    public long LongPressTime = 0;


    /**
     * Taps counted in the current window; corner presses, moved releases, long presses and long
     * holds set it back to 0.
     */
    public int multiClickCount = 0;

    public ScaleGestureDetector mScaleGestureDetector;

    /**
     * Only read and updated when AppInstallUtil.isExcmnPackage is true, to allow at most one scale
     * message per 3000 ms.
     */
    public long lastScaleTime = 0;


    /**
     * The width and height define the corner zones. context is assigned before initScaleDetector,
     * because the detector is built with it.
     */
    public EasyTouchListener(Handler handler, long height, long width, Context applicationContext){
        mHeight = height;
        mWidth = width;
        mHandler = handler;
        context = applicationContext;

        initScaleDetector();
        // 添加四个点
        mPressedPointers.put(1, false);
        mPressedPointers.put(2, false);
        mPressedPointers.put(3, false);
        mPressedPointers.put(4, false);
    }

    /**
     * The elapsed time is measured from the latest mDownTime. A task posted for an earlier press
     * fires only if the current press has also lasted at least LongPressTime.
     */
    public class LongPressTask implements Runnable{								//long press threshold
        @Override
        public void run() {
            Logger.logInfo("EasyTouchListener", "LongPressedThread with " + Calendar.getInstance().getTimeInMillis() + "-" + mDownTime);
            if(Calendar.getInstance().getTimeInMillis() - mDownTime >= LongPressTime) {
                mHandler.sendEmptyMessage(HandlerMessageBox.EASY_TOUCH_LONG_PRESS);
                multiClickCount = 0;
            }
        }
    };

    /***
     * The scale detector is used to handle pinch screen.
     */
    public void initScaleDetector() {
        // getScaleFactor is the change since the last handled scale event. The inherited onScale
        // returns false, so the detector keeps accumulating, and a slow pinch eventually crosses a
        // threshold.
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                Logger.logInfo("EasyTouchListener", "scaleFactor:"+detector.getScaleFactor());
                float scaleFactor = detector.getScaleFactor();
                // Example: a factor of 1.4 or 0.5 sends a message, while 1.1 does not.
                if((scaleFactor<0.58|| scaleFactor>1.3) && mHandler != null) {

                    Logger.logInfo("EasyTouchListener", "onScale with " + scaleFactor);
                    long curTime = System.currentTimeMillis();
                    if(AppInstallUtil.isExcmnPackage(context)) {
                        long timeDuration = curTime - lastScaleTime;
                        // A pinch rejected here does not move lastScaleTime, so the 3000 ms wait
                        // is always counted from the last pinch that was reported.
                        if(timeDuration < 1000*3) {//too frequent
                            Logger.logInfo("EasyTouchListener", "CMN onScale too Frequent, time duration only:"+timeDuration+",so do not scale!");
                            return super.onScale(detector);
                        }
                        lastScaleTime = curTime;
                    }
                    mHandler.sendEmptyMessage(HandlerMessageBox.EASY_TOUCH_SCALE);
                    //  remove callback task
                    mHandler.removeCallbacks(longpressedthread);
                    mHandler.removeCallbacks(clickthread);
                }
                return super.onScale(detector);
            }
        });
    }

    /**
     * The threshold is more than 15 pixels on either axis. Example: a down at (100,200) and an up
     * at (110,216) count as moved because 216 - 200 = 16.
     */
    public final boolean isMoved() {
        if(Math.abs(mDownX - mUpX) > 15 || Math.abs(mDownY - mUpY) > 15) {
            return true;
        }
        return false;
    }
    /**
     * Counts the marked corners and reports a multi-press when two or more are marked and this
     * down is within 2000 ms of lastMultiClickTime. Example: the first corner at t=1000 sets the
     * window to 1000. A second corner at t=2500 gives 1500 ms, so the result is true and the
     * window is set to 0. A third corner press at t=2600 then gives a huge difference and restarts
     * the window at 2600.
     */
    public boolean checkMultiPress(){
        boolean multiPress = false;
        int downedPointers = 0;
        Set<Map.Entry<Integer, Boolean>> entrys = mPressedPointers.entrySet();
        for (Map.Entry<Integer, Boolean> entry : entrys) {
            if(entry.getValue()){
                downedPointers++;
            }
        }
        if (downedPointers >= 2) {
            // if two or more corner is pressed
            long detaTime = mDownTime - lastMultiClickTime;
            if (detaTime <= 2000) {
                lastMultiClickTime = 0;
                multiPress = true;
            } else {
                lastMultiClickTime = mDownTime;
                multiPress = false;
            }
        } else {
            lastMultiClickTime = mDownTime;
        }
        return multiPress;
    }



    /**
     * Runs 30 ms after an unmoved short release. Example: downs at T, T+300 and T+600. The first
     * task sets the window start, the second down moves it to T+300 because the count was 1, and
     * the third task sees count 3 and a gap of 300 ms, so it sends EASY_TOUCH_MULTI_CLICK with
     * arg1 = 3.
     */
    public class MultiClickTask implements Runnable{								//multi click threshold
        @Override
        public void run() {
            long detaTime = mDownTime - lastMultiClickTime;

            if (multiClickCount >= 3 && detaTime < 2000) {
                Message msg = mHandler.obtainMessage();
                msg.arg1 = multiClickCount;
                msg.what = EasyTouchListener.HandlerMessageBox.EASY_TOUCH_MULTI_CLICK;
                mHandler.sendMessage(msg);
                lastMultiClickTime = 0;
                mHandler.removeCallbacks(clickthread);
            } else if (detaTime >= 2000) {
                lastMultiClickTime = mDownTime;
                multiClickCount = 1;
            }
        }
    }

    public void setClickCount(int click) {
        multiClickCount = click;
    }

    /**
     * This is the only way corner marks are cleared.
     */
    public void resetPressed() {
        mPressedPointers.put(1, false);
        mPressedPointers.put(2, false);
        mPressedPointers.put(3, false);
        mPressedPointers.put(4, false);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The scale detector gets every event before the switch, including corner presses that
        // return early.
        mScaleGestureDetector.onTouchEvent(event);
        // getAction is not masked, so ACTION_POINTER_DOWN and ACTION_POINTER_UP for additional
        // fingers match neither case. Only the first finger's down and the last finger's up are
        // handled here.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = (int)event.getRawX();
                mDownY = (int)event.getRawY();
                mDownTime = Calendar.getInstance().getTimeInMillis();
                // Corner zones use a quarter of the width and a sixth of the height. Example: for
                // 1080x1920, the top-left zone is x 1..270 and y 1..320. Each corner branch zeroes
                // the tap count and cancels pending tasks, so a corner press is never a tap or a
                // long press.
                if ((mDownX > 0) && (mDownX <= ( mWidth / 4 )) && (mDownY > 0) && (mDownY <= (mHeight * 1/ 6 ))){
                    // 1 左上角
                    mPressedPointers.put(1, true);
                    setClickCount(0);
                    boolean isMultiPressed = checkMultiPress();
                    if(isMultiPressed){
                        mHandler.sendEmptyMessage(HandlerMessageBox.EASY_TOUCH_MULTI_PRESS);
                    }
                    mHandler.removeCallbacks(longpressedthread);
                    mHandler.removeCallbacks(clickthread);
                    return false;
                }
                // The bottom zones start below height*5/6, which is y 1601..1920 for a height of
                // 1920.
                if ((mDownX > 0) && (mDownX <= ( mWidth / 4 )) && (mDownY > mHeight * 5 / 6 ) && (mDownY <= mHeight)){
                    // 2 左下角
                    mPressedPointers.put(2, true);
                    setClickCount(0);
                    boolean isMultiPressed = checkMultiPress();
                    if(isMultiPressed){
                        mHandler.sendEmptyMessage(HandlerMessageBox.EASY_TOUCH_MULTI_PRESS);
                    }
                    mHandler.removeCallbacks(longpressedthread);
                    mHandler.removeCallbacks(clickthread);
                    return false;
                }
                // The right zones start past width*3/4, which is x 811..1080 for a width of 1080.
                if ((mDownX > ( mWidth * 3 / 4 )) && (mDownX <= mWidth) && (mDownY > 0) && (mDownY <= (mHeight * 1/ 6 ))){
                    // 3 右上角
                    mPressedPointers.put(3, true);
                    setClickCount(0);
                    boolean isMultiPressed = checkMultiPress();
                    if(isMultiPressed){
                        mHandler.sendEmptyMessage(HandlerMessageBox.EASY_TOUCH_MULTI_PRESS);
                    }
                    mHandler.removeCallbacks(longpressedthread);
                    mHandler.removeCallbacks(clickthread);
                    return false;
                }
                if ((mDownX > ( mWidth * 3 / 4 )) && (mDownX <= mWidth) && (mDownY > mHeight * 5 / 6 ) && (mDownY <= mHeight)){
                    // 4 右下角
                    mPressedPointers.put(4, true);
                    setClickCount(0);
                    boolean isMultiPressed = checkMultiPress();
                    if(isMultiPressed){
                        mHandler.sendEmptyMessage(HandlerMessageBox.EASY_TOUCH_MULTI_PRESS);
                    }
                    mHandler.removeCallbacks(longpressedthread);
                    mHandler.removeCallbacks(clickthread);
                    return false;
                }
                // When the previous down was the first tap, this second down becomes the start of
                // the timing window.
                if (multiClickCount == 1) {
                    lastMultiClickTime = mDownTime;
                }
                multiClickCount ++;
                // Cancels the earlier tap's pending check so that only the latest tap's task
                // evaluates the count.
                if (clickthread != null) {
                    mHandler.removeCallbacks(clickthread);
                }

                // A new task is posted for each non-corner down.
                longpressedthread = new LongPressTask();
                mHandler.postDelayed(longpressedthread, LongPressTime);
                break;
            case MotionEvent.ACTION_UP:
                mUpX = (int)event.getRawX();
                mUpY = (int)event.getRawY();
                // An up inside a corner only zeroes the count; it posts no click check.
                if ((mUpX > 0) && (mUpX <= ( mWidth / 4 )) && (mUpY > 0) && (mUpY <= (mHeight * 1/ 6 ))){
                    // 1 左上角
                    setClickCount(0);
                    return false;
                }
                if ((mUpX > 0) && (mUpX <= ( mWidth / 4 )) && (mUpY > mHeight * 5 / 6 ) && (mUpY <= mHeight)){
                    // 2 左下角
                    setClickCount(0);
                    return false;
                }
                if ((mUpX > ( mWidth * 3 / 4 )) && (mUpX <= mWidth) && (mUpY > 0) && (mUpY <= (mHeight * 1/ 6 ))){
                    // 3 右上角
                    setClickCount(0);
                    return false;
                }
                if ((mUpX > ( mWidth * 3 / 4 )) && (mUpX <= mWidth) && (mUpY > mHeight * 5 / 6 ) && (mUpY <= mHeight)){
                    // 4 右下角
                    setClickCount(0);
                    return false;
                }
                // A drag is neither a tap nor a long press, so both checks are cancelled and
                // counting starts over.
                if(isMoved()){
                    mHandler.removeCallbacks(longpressedthread);

                    mHandler.removeCallbacks(clickthread);
                    multiClickCount = 0;
                } else {

                    // A release within LongPressTime is a tap. A longer hold is left to
                    // LongPressTask and does not count toward taps.
                    if(Calendar.getInstance().getTimeInMillis() - mDownTime <= LongPressTime){
                        mHandler.removeCallbacks(longpressedthread);

                        clickthread = new MultiClickTask();
                        mHandler.postDelayed(clickthread, 30);
                    }else{
                        multiClickCount = 0;
                    }
                }
                break;
        }
        // Returning false leaves every event to the view's own handling. Whether later events of a
        // gesture still arrive depends on the view consuming ACTION_DOWN.
        return false;
    }

    /**
     * Call this before touches arrive; until then the long-press delay is 0.
     */
    public void setLongPressThreshold(long LongPressTimeDefault){
        this.LongPressTime = LongPressTimeDefault;
    }
    /**
     * Message codes the Handler receives. EASY_TOUCH_MULTI_CLICK carries the tap count in arg1;
     * the others carry no data.
     */
    public static class HandlerMessageBox{
        public static final int EASY_TOUCH_LONG_PRESS = 16;
        public static final int EASY_TOUCH_MULTI_CLICK = 15;
        public static final int EASY_TOUCH_SCALE = 17;
        public static final int EASY_TOUCH_MULTI_PRESS = 20;
    }
}
