/*
 * Adds the same half-distance pull to a ListView through onTouchEvent, plus a public locked flag
 * that turns stretching and messaging off. Callers register two Handlers: contactHandler receives
 * 511 and 767, and chatHandler receives 4 and 5. For 4 and 5, a hasMessages check keeps at most
 * one of each queued. Each message depends on the drag direction and on whether the first child
 * carries the contact or chat header id and sits at or above the top edge. The chat messages also
 * need a pixel threshold, which is set when the chat handler is registered. The spring-back
 * animation plays only on the release that ends a stretch.
 */
package ws.cysano.im.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import ws.cysano.burnerline.R;

public class StretchListView extends ListView {
    private View ownerView;
    private Context ownerContext;

    // 记录拖动的状态
    private boolean stretching = false;
    // 记录拖动时的y坐标
    private int rawTouchY;
    private int overscrollDelta;
    private float lastTouchY;
    /**
     * True when the latest move event's Y is smaller than the press Y.
     */
    private boolean scrollingDown = false;// 用来判断手指的移动方向
    private Handler contactHandler;
    private Handler chatHandler;

    private int touchSlop;
    /**
     * Stays 0 until setChatHandler runs. Until then, the chat threshold checks pass on any upward
     * movement at all.
     */
    private int threshold = 0;

    /**
     * When true, onTouchEvent skips all messages and stretch handling, onScroll sends nothing and
     * applies no overscroll, and performClick reports the click as handled without running it.
     */
    public boolean locked = false;

    private float downX;
    private float downY;

    public StretchListView(Context context) {
        super(context);
        this.ownerContext = context;
        this.ownerView = this;
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
    }

    public StretchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.ownerContext = context;
        this.ownerView = this;
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
    }

    public StretchListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.ownerContext = context;
        this.ownerView = this;
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
    }

    public void setContactHandler(Handler contactHandler) {
        this.contactHandler = contactHandler;
    }

    public void setChatHandler(Handler chatHandler) {
        this.chatHandler = chatHandler;
        // The threshold is computed here, so it is only ready once a chat handler exists.
        initThreshold();
    }

    private void initThreshold() {
        // Twice space_35 plus space_25, in pixels. If those resolved to 70 and 50 px, the
        // threshold would be 190.
        threshold = getResources().getDimensionPixelSize(R.dimen.space_35) * 2
                + getResources().getDimensionPixelSize(R.dimen.space_25);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 手指按下的Y坐标
                lastTouchY = event.getY();
                downY = event.getY();
                downX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // 手势移动时，判断移动方向
                scrollingDown = event.getY() - lastTouchY < 0;
                break;
        }
        // lastTouchY is 0 only before a press is stored or when the press lands at y 0. That event
        // goes only to the detector.
        if (0 == lastTouchY) {
            gestureDetector.onTouchEvent(event);
            lastTouchY = event.getY();
        } else {
            // getChildAt takes a child index, so index 0 is the first visible row.
            int mFirstVisibleItem = getFirstVisiblePosition();
            final int lastVisibleItemPosition = getLastVisiblePosition();
            View firstView = getChildAt(0);
            // 向以上滑动
            if (!locked && scrollingDown && firstView != null && firstView.getId() == R.id.contact_head_search_ll
                    && mFirstVisibleItem == 0 && (firstView.getTop() == 0 || firstView.getTop() < -20)) {
                if (contactHandler != null) {
                    contactHandler.sendEmptyMessage(511);
                }
            }

            // Same header test for the chat header, but only once the finger is more than
            // threshold above the press. With threshold 190, press at 600 and a move to 400: 400 -
            // 600 = -200 < -190, so 5 is sent. That event then skips the stretch handling below.
            if (!locked && scrollingDown && firstView != null && firstView.getId() == R.id.chat_activity_head_layout
                    && mFirstVisibleItem == 0 && (firstView.getTop() == 0 || firstView.getTop() < -20)
                    && event.getY() - lastTouchY < -threshold) {
                if (chatHandler != null && !chatHandler.hasMessages(5)) {
                    chatHandler.sendEmptyMessage(5);
                    return super.onTouchEvent(event);
                }
            }

            // When the first child is anything other than the chat header, any upward drag sends 5
            // at once, whatever the threshold.
            if (!locked && scrollingDown && firstView != null && firstView.getId() != R.id.chat_activity_head_layout) {
                if (chatHandler != null && !chatHandler.hasMessages(5)) {
                    chatHandler.sendEmptyMessage(5);
                }
            }

            // Finger below the press with the first row visible: pull at the top. The next check
            // is the bottom case.
            if (!locked && !scrollingDown && getFirstVisiblePosition() == 0) {
                animateBack(event, -1);
            }
            if (!locked && scrollingDown && getLastVisiblePosition() == getCount() - 1) {
                animateBack(event, 1);
            }
        }
        return super.onTouchEvent(event);
    }

    private void animateBack(MotionEvent event, int factor) {
        // 回滚动画
        boolean release = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (stretching) {
                    stretching = false;
                    release = true;
                }
                break;
        }

        // gestureDetector是下面的自定义变量
        if (!gestureDetector.onTouchEvent(event)) {
            stretching = false;
        } else {
            stretching = true;
        }
        // The spring back plays once, on release, not on every move as in a continuous stretch.
        if (release && !locked) {
            Rect r = new Rect();
            getLocalVisibleRect(r);

            // factor若是-1，则让localListView中的listView从顶部-offset到0位置；
            // 若是1则让localListView中的listView从底部offset到0位置；
            TranslateAnimation trans = new TranslateAnimation(0, 0, factor * (r.top), 0);

            trans.setDuration(300); // 300ms
            startAnimation(trans);

            // 让localListView中的listView回到(0, 0)位置
            scrollTo(0, 0);
        }
    }

    private GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // 在拖动的时候，我们需要进行判断，是否拉到头，我们需要判断滑动的距离
            // 如果是已经滚到最上面了，而且还要向上滚，这时候再处理滑动，显示弹性动画
            // 否则，就只是让手指可以简单的拖动即可，不做节操的东西
            if (e1 == null || e2 == null) {
                return false;
            }
            boolean down = e2.getY() - e1.getY() < 0 ? true : false;
            // 首先判断拖动是否在最上面

            InputMethodManager imm = (InputMethodManager) ownerContext
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // 软键盘显示状态
            if (imm.isActive()) {
                // 隐藏软键盘
                imm.hideSoftInputFromWindow(ownerView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            int firstVisiblePos = getFirstVisiblePosition();
            int lastVisiblePos = getLastVisiblePosition();
            int lastPos = getCount() - 1;

            // listview正在动画中，不作处理
            if (stretching && !(firstVisiblePos == 0 || lastVisiblePos == lastPos)) {
                // Stretching while neither end is visible: drop the offset and give up the
                // gesture.
                scrollTo(0, 0);
                return false;
            }
            View firstView = getChildAt(firstVisiblePos);
            @SuppressWarnings("unused")
            View lastView = getChildAt(lastVisiblePos);

            // Reads e1, which stays the same for the gesture, so the stored start point always
            // matches the press.
            if (!stretching) {
                // 记录手指刚触摸时Y的坐标
                rawTouchY = (int) e1.getRawY();
            }

            // Finger below the press with the contact header flush at the top sends 767 on every
            // such event, with no duplicate check.
            if (!locked && !down && firstView != null && firstView.getId() == R.id.contact_head_search_ll
                    && firstVisiblePos == 0 && firstView.getTop() == 0) {
                if (contactHandler != null) {
                    contactHandler.sendEmptyMessage(767);
                }
            }

            // 启动弹性动画的条件需要满足，正在动画状态；手指刚触摸，且顶端平齐，并且后面有滑动事件；手指刚触摸，且底端平齐，并且已有滑动事件
            // 以上滑动
            if (!locked && !down && firstView != null && (stretching || (firstVisiblePos == 0
                    && firstView.getTop() == 0 && distanceY < 0))) {

                // 记录手势的整个偏移量，Y坐标的整个偏移量
                overscrollDelta = (int) (rawTouchY - e2.getRawY());
                // overscrollDelta is the total from the press and scrollBy adds to the offset: 80
                // px below the press adds -40 on each event.
                scrollBy(0, overscrollDelta / 2);

                // A pull more than threshold below the press also sends 4 once. Press at raw Y
                // 300, now 520, threshold 190: 300 - 520 = -220 < -190.
                if (chatHandler != null && (int) (e1.getRawY() - e2.getRawY()) < -threshold
                        && !chatHandler.hasMessages(4)) {
                    chatHandler.sendEmptyMessage(4);
                }

                return true;

            } else if (!locked && down && firstView != null && firstView.getId() == R.id.chat_activity_head_layout
                    && firstVisiblePos == 0 && (firstView.getTop() == 0 || firstView.getTop() < -20)
                    && distanceY > threshold && chatHandler != null
                    && !chatHandler.hasMessages(5)) {
                chatHandler.sendEmptyMessage(5);
            }

            // Same per-step test for the contact header, with a fixed 10 px step.
            if (!locked && down && firstView != null && firstView.getId() == R.id.contact_head_search_ll
                    && firstVisiblePos == 0 && (firstView.getTop() == 0 || firstView.getTop() < -20)
                    && distanceY > 10 && contactHandler != null) {
                contactHandler.sendEmptyMessage(511);
            }

            // 以下滑动
            if (!locked && down && (stretching || (lastVisiblePos == lastPos && distanceY > 0))) {
                overscrollDelta = (int) (rawTouchY - e2.getRawY());
                // Finger 80 px above the press gives a delta of 80 and scrollBy(0, -40).
                scrollBy(0, -(overscrollDelta / 2));
                return true;
            }

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }
    });

    @Override
    public boolean performClick() {
        if (locked) {
            return true;
        } else {
            return super.performClick();
        }
    }

}
