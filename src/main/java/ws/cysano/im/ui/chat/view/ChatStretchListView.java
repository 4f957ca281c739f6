/*
 * A ListView that lets the user drag past the first or last item, shifts its content by half the
 * finger travel, then plays a short slide back to rest. dispatchTouchEvent records the press and
 * release Y and passes their difference to the shared ChatItemPositionTracker on release. It also
 * picks, from the move direction and which edge is visible, whether to call animateRebound for the
 * top or the bottom. animateRebound feeds the event to the gesture detector, whose onScroll does
 * the stretch scrolling. The fields stretching, lastRawY and scrollDelta are shared between
 * onScroll and animateRebound.
 */
package ws.cysano.im.ui.chat.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;

import app.chat.progress.ChatItemPositionTracker;

public class ChatStretchListView extends ListView {
    public Context context;

    /**
     * Only onScroll does any work; every other callback returns false, so a tap, fling or long
     * press never counts as a stretch.
     */
    public GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
        //            当用户轻触触摸屏，由1个MotionEvent ACTION_DOWN触发
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        //            当用户长按触摸屏，由多个MotionEvent ACTION_DOWN触发
        @Override
        public void onLongPress(MotionEvent e) {
        }

        //            用户按下触摸屏、快速移动后松开即触发这个事件, e1：第1个ACTION_DOWN MotionEvent
        //            e2：最后一个ACTION_MOVE MotionEvent，velocityX：X轴上的移动速度，像素/秒 velocityY：Y轴上的移动速度，像素/秒
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        //            手指按在触摸屏上，它的时间范围在按下起效，在长按之前
        @Override
        public void onShowPress(MotionEvent e) {
        }

        //            用户（轻触触摸屏后）松开，由一个1个MotionEvent（ACTION_UP）触发
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        //            e1：第1个ACTION_DOWN MotionEvent；
        //            e2：最后一个ACTION_MOVE MotionEvent；
        //            distanceX&distanceY：你当前的事件和上一次事件之间的距离，不是第一次事件和当前事件之间的距离；
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (e1 == null || e2 == null) {
                return false;
            }

            // True when the finger is now above where the press began, e.g. e1 y 500 and e2 y 420
            // gives -80.
            boolean onScrollDown = (e2.getY() - e1.getY()) < 0;

            int firstPosition = ChatStretchListView.this.getFirstVisiblePosition();
            int lastPosition = ChatStretchListView.this.getLastVisiblePosition();
            int count = ChatStretchListView.this.getCount();
            // A stretch in progress with neither end of the list on screen is dropped: the scroll
            // offset is reset and the event is left unconsumed.
            if (stretching && (firstPosition != 0 && lastPosition != count - 1)) {
                ChatStretchListView.this.scrollTo(0, 0);
                return false;
            }
            View topView = ChatStretchListView.this.getChildAt(firstPosition);
            ChatStretchListView.this.getChildAt(lastPosition);
            // Once stretching, lastRawY stays at the raw Y where the press began, so scrollDelta
            // measures the whole drag rather than the last step.
            if (!stretching) {
                lastRawY = (int) e1.getRawY();
            }

            // Top case: the finger moves down while item 0 sits flush at the top, or a stretch is
            // already running; e.g. a press at raw Y 300 now at 380 gives scrollDelta -80 and
            // scrollBy(0, -40).
            if (!onScrollDown && topView != null && (stretching || (firstPosition == 0 && topView.getTop() == 0 && distanceY < 0))) {
                //top
                scrollDelta = (int) (lastRawY - e2.getRawY());
                ChatStretchListView.this.scrollBy(0, scrollDelta / 2);
                return true;
            } else if (onScrollDown && (stretching || (lastPosition == count - 1 && distanceY > 0))) {
                //bottom
                scrollDelta = (int) (lastRawY - e2.getRawY());
                ChatStretchListView.this.scrollBy(0, -scrollDelta / 2);
                // Returning true is what makes animateRebound set stretching to true.
                return true;
            }

            return false;
        }
    });
    /**
     * Set in animateRebound from onScroll's return value; cleared on ACTION_UP or ACTION_CANCEL.
     */
    public boolean stretching = false;
    public int lastRawY;
    public int scrollDelta;

    /**
     * A value of exactly 0 is treated below as no press recorded yet.
     */
    public float downY;
    public float upY;

    /**
     * True while the finger is above the point where the press began.
     */
    public boolean scrollingDown = false;

    public ChatItemPositionTracker releaseHelper = ChatItemPositionTracker.getInstance();

    public ChatStretchListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public ChatStretchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public ChatStretchListView(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                Log.i("ChatStretchListView", "down Y = " + downY);

                break;
            case MotionEvent.ACTION_UP:
                upY = ev.getY();
                Log.i("ChatStretchListView", "up Y = " + upY);
                // Positive when the finger ended higher than it started, e.g. down 600 and up 450
                // passes 150.
                releaseHelper.moveItems(downY - upY);
                break;
            case MotionEvent.ACTION_MOVE:
                scrollingDown = ev.getY() - downY < 0;
                break;
        }

        //初次进入，滚轮还没滚动的时候
        if (0f == downY) {
            gestureDetector.onTouchEvent(ev);
            downY = ev.getY();
        } else {
            // At most one of these two calls runs per event, because scrollingDown picks the
            // direction: -1 for the top edge, +1 for the bottom.
            if (!scrollingDown && getFirstVisiblePosition() == 0) {
                animateRebound(ev, -1);
            }
            if (scrollingDown && getLastVisiblePosition() == getCount() - 1) {
                animateRebound(ev, 1);
            }
        }

        // Every event still reaches ListView's own handling, whatever the stretch logic did.
        return super.dispatchTouchEvent(ev);
    }

    //在dispatchTouchEvent()中调用，就可以在事件分配前对其拦截、处理
    public final void animateRebound(MotionEvent event, int rebound) {
        int action = event.getAction();
        // Lift or cancel clears the flag before the detector runs.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            //当手指松开，标志改为false
            if (stretching) {
                stretching = false;
            }
        }
        //如果scroll事件没处理，
        if (!gestureDetector.onTouchEvent(event)) {
            //表示手指已松开，就不用再拉伸
            stretching = false;
            //如果scroll事件处理了，就是拉伸
        } else {
            //设标志为true，表示正在拉伸
            stretching = true;
        }

        //如果在拉伸，就可以通过动画回弹
        if (stretching) {
            //创建对象存储这个layout的四周坐标值
            Rect rect = new Rect();
            // The animation starts at rect.top times rebound, e.g. top 40 with rebound -1 starts
            // 40 pixels up, and glides to 0 over 300 ms.
            this.getLocalVisibleRect(rect);
            //开始移动，top表示顶部显示宽度
            TranslateAnimation ta = new TranslateAnimation(0, 0, rebound * rect.top, 0);
            ta.setDuration(300);
            this.startAnimation(ta);
            // Clears the offset that onScroll built up, so the animation alone shows the return.
            this.scrollTo(0, 0);
        }
    }
}
