/*
 * Gives an ExpandableListView a rubber-band pull at its top and bottom. dispatchTouchEvent stores
 * the press Y and works out the drag direction from it. When the list shows its first or last row,
 * it hands the event to animateBack. animateBack feeds the event to a GestureDetector, whose
 * onScroll shifts the content by half the drag through scrollBy. The detector's result sets the
 * shared stretching flag; while that flag is set, a 300 ms TranslateAnimation plays and the scroll
 * resets to (0, 0).
 */
package ws.cysano.im.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;

public class StretchExpandableListView extends ExpandableListView {
    /**
     * Always this view; onScroll uses its window token to hide the soft keyboard.
     */
    private View ownerView;
    private Context ownerContext;

    private boolean stretching = false;
    private int rawTouchY;// 记录手指相对于原先的Y坐标
    private float lastTouchY;
    /**
     * Raw-Y distance from the gesture's press to the current event, positive when the finger is
     * above the press point; only half of it is applied as scroll.
     */
    private int overscrollDelta;
    /**
     * True when the latest move event's Y is smaller than the press Y.
     */
    private boolean scrollingDown = false;// 用来判断手指的移动方向

    public StretchExpandableListView(Context context) {
        super(context);
        this.ownerContext = context;
        this.ownerView = this;
    }

    public StretchExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.ownerContext = context;
        this.ownerView = this;
    }

    public StretchExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.ownerContext = context;
        this.ownerView = this;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 手指按下的Y坐标
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // 手势移动时，判断移动方向
                scrollingDown = event.getY() - lastTouchY < 0;
                break;
        }
        // lastTouchY is 0 before any press is stored, or when the press lands exactly at y 0. The
        // event then goes only to the detector, and the Y is stored so that later events take the
        // other branch.
        if (0 == lastTouchY) {
            gestureDetector.onTouchEvent(event);
            lastTouchY = event.getY();
        } else {
            // scrollingDown picks exactly one of these two cases, so at most one pull direction is
            // handled per event.
            if (!scrollingDown && getFirstVisiblePosition() == 0) {
                animateBack(event, -1);
            }
            if (scrollingDown && getLastVisiblePosition() == getCount() - 1) {
                animateBack(event, 1);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    private void animateBack(MotionEvent event, int factor) {
        // 回滚动画

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (stretching) {
                    stretching = false;
                }
                break;
        }
        // gestureDetector是下面的自定义变量
        if (!gestureDetector.onTouchEvent(event)) {
            stretching = false;
        } else {
            stretching = true;
        }
        if (stretching) {
            Rect r = new Rect();
            getLocalVisibleRect(r);

            // factor若是-1，则让localListView中的listView从顶部-offset到0位置；
            // 若是1则让localListView中的listView从底部offset到0位置；
            TranslateAnimation trans = new TranslateAnimation(0, 0, factor * r.top, 0);

            trans.setDuration(300); // 300ms
            startAnimation(trans);

            // 让localListView中的listView回到(0, 0)位置
            scrollTo(0, 0);
        }
    }

    /**
     * Built as a field initialiser, so it exists before the first touch. Only onScroll does any
     * work; the other callbacks return false or do nothing.
     */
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
                scrollTo(0, 0);
                return false;
            }
            View firstView = getChildAt(firstVisiblePos);
            getChildAt(lastVisiblePos);

            // Taken from e1, which is fixed for the whole gesture, so the overscroll is always
            // measured from the original press.
            if (!stretching) {
                // 记录手指刚触摸时Y的坐标
                rawTouchY = (int) e1.getRawY();
            }

            // 第一个元素是否完全显示
            boolean isAtTop = firstVisiblePos == 0 && firstView != null && firstView.getTop() == 0;
            // 最后一个元素是否可见
            boolean isAtBottom = lastVisiblePos == lastPos;

            // 启动弹性动画的条件需要满足，正在动画状态；手指刚触摸，且顶端平齐，并且后面有滑动事件；手指刚触摸，且底端平齐，并且已有滑动事件
            if (!down && (stretching || (isAtTop && distanceY < 0))) {

                // 记录手势的整个偏移量，Y坐标的整个偏移量
                overscrollDelta = (int) (rawTouchY - e2.getRawY());
                // scrollBy adds to the current offset, and overscrollDelta is the total since the
                // press. A finger 80 px below the press gives a delta of -80, so each event adds
                // -40.
                scrollBy(0, overscrollDelta / 2);
                return true;

            } else if (down && (stretching || (isAtBottom && distanceY > 0))) {

                overscrollDelta = (int) (rawTouchY - e2.getRawY());
                // A finger 80 px above the press gives a delta of 80 and scrollBy(0, -40).
                scrollBy(0, -(overscrollDelta / 2));
                return true;
            }
            // Returning false makes animateBack clear stretching for this event.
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
            // Returning false here does not stop GestureDetector from tracking the gesture and
            // calling onScroll later.
            return false;
        }
    });

}
