/*
 * Horizontal scroller that, once scrolling has reached either edge, drags its first child directly
 * under the finger and springs it back on release, while toggling two arrow views to show which
 * directions can still scroll. onTouchEvent feeds every event to handleTouchMove before the normal
 * scroll handling. handleTouchMove shares lastTouchX with onInterceptTouchEvent and keeps the
 * child's resting bounds in normalRect. setImageView has to be called before the first move event,
 * since canMoveContent writes to both arrows.
 */
package ws.cysano.im.ui.chat.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import app.util.Logger;

public class ChatClipHorizontalView extends HorizontalScrollView {
    public static String TAG = "ChatClipHorizontalView";
    /**
     * First child, picked up in onFinishInflate; stays null when the layout declares no child.
     */
    public View contentView;
    /**
     * Resting bounds of contentView while it is shifted; empty means the content is in its normal
     * place.
     */
    public Rect normalRect = new Rect();

    public float lastTouchX;
    public ImageView leftArrow;
    public ImageView rightArrow;

    public ChatClipHorizontalView(Context context) {
        super(context);
    }

    public ChatClipHorizontalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void resetContentPosition() {
        // The animation starts at the dragged offset and ends at zero: for a resting left of 0 and
        // a dragged left of -30 it runs from -30 to 0 over 50 ms, so the content visibly slides
        // back although the layout call below restores the bounds at once.
        TranslateAnimation animation = new TranslateAnimation(contentView.getLeft() - normalRect.left, 0, 0, 0);
        Log.i(TAG, "animation left=" + contentView.getLeft() + " normal left=" + normalRect.left);
        animation.setDuration(50);
        contentView.setAnimation(animation);
        contentView.layout(normalRect.left, normalRect.top, normalRect.right, normalRect.bottom);
        // Emptying the rectangle lets the next edge drag capture fresh resting bounds and makes
        // isNeedAnimation false.
        normalRect.setEmpty();
    }

    public final void handleTouchMove(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                Log.i(TAG, "ACTION_DOWN x=" + lastTouchX);
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                // Positive when the finger moves left. With lastTouchX 120 and x 100, distanceX is
                // 20: the scroll view's own handling (super.onTouchEvent) scrolls 20 px right, and
                // at an edge the content shifts 20 px left.
                int distanceX = (int) (lastTouchX - x);

                Log.i(TAG, "ACTION_MOVE distanceX = " + distanceX + " preX=" + lastTouchX + " nowX=" + x);

                lastTouchX = x;
                if (canMoveContent()) {
                    // Only the first shifted move records the bounds, so later moves keep the true
                    // resting position rather than an already shifted one.
                    if (normalRect.isEmpty()) {
                        Log.i(TAG, "ACTION_MOVE normal is empty ,set left=" + contentView.getLeft() + " top=" + contentView.getTop() + " right="
                                + contentView.getRight() + " bottom=" + contentView.getBottom() + " distanceX=" + distanceX);
                        normalRect.set(contentView.getLeft(), contentView.getTop(), contentView.getRight(), contentView.getBottom());
                    }
                    Log.i(TAG, "ACTION_MOVE linearLayout assign layout left = " + contentView.getLeft() + " top=" + contentView.getTop() + " right="
                            + contentView.getRight() + " bottom=" + contentView.getBottom() + " distanceX=" + distanceX);
                    contentView.layout(contentView.getLeft() - distanceX, contentView.getTop(), contentView.getRight() - distanceX, contentView.getBottom());
                }
                break;
            case MotionEvent.ACTION_UP:
                Log.i(TAG, "ACTION_UP");
                if (isNeedAnimation()) {
                    resetContentPosition();
                }
                break;
        }
    }

    public final boolean isNeedAnimation() {
        boolean needAnimation = !normalRect.isEmpty();
        Log.i(TAG, "isNeedAnimation = " + needAnimation);
        return needAnimation;
    }

    /**
     * Updates the arrow visibility for the current scroll position.
     *
     * @return true when the scroll view is at its left or right edge, so the content itself is dragged
     */
    public final boolean canMoveContent() {
        // needMove is the largest scroll offset: content measured 800 px wide in a 480 px view
        // gives 320, so scrollX 320 is the right edge and 0 the left edge. Content narrower than
        // the view makes needMove negative, and scrollX 0 still counts as an edge.
        int needMove = contentView.getMeasuredWidth() - getWidth();
        int scrollX = getScrollX();

        if (scrollX == 0 || needMove == scrollX) {
            Log.i(TAG, "isNeedMove return true offset=" + needMove + " scrollx = " + scrollX);
            if (scrollX == 0) {
                leftArrow.setVisibility(View.GONE);
                rightArrow.setVisibility(View.VISIBLE);
            } else if (needMove == scrollX) {
                leftArrow.setVisibility(View.VISIBLE);
                rightArrow.setVisibility(View.GONE);
            }
            return true;
        }
        leftArrow.setVisibility(View.VISIBLE);
        rightArrow.setVisibility(View.VISIBLE);
        Log.i(TAG, "isNeedMove return false offset=" + needMove + " scrollx = " + scrollX);
        return false;
    }

    @Override
    public void onFinishInflate() {
        if (getChildCount() > 0) {
            contentView = getChildAt(0);
        }
        super.onFinishInflate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // The down position is recorded here as well, because when a child consumes
            // ACTION_DOWN this view's onTouchEvent never sees it, and the moves it later
            // intercepts would otherwise be measured from a stale lastTouchX.
            lastTouchX = ev.getX();
            Log.i(TAG, "onInterceptTouchEvent ACTION_DOWN x=" + lastTouchX);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev == null) {
            Logger.logInfo(TAG, "onTouchEvent ev null");
            return super.onTouchEvent(ev);
        }
        Logger.logInfo(TAG, "onTouchEvent ev =" + ev.getAction());

        handleTouchMove(ev);

        return super.onTouchEvent(ev);
    }

    public void setImageView(ImageView left, ImageView right) {
        this.leftArrow = left;
        this.rightArrow = right;
        // Only the left arrow is hidden, matching the initial scroll offset of 0.
        leftArrow.setVisibility(View.GONE);
    }
}
