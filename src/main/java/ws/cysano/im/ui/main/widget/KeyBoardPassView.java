/*
 * Builds a numeric keypad of ten digit keys and one delete key from an inflated layout, and
 * forwards taps to a single ActionListener. Each constructor runs initViews, which looks up the
 * keys and then calls layoutButtons to size them as squares and register this view as their click
 * listener. onClick routes by view id: the delete key calls onClearClick, and a digit key passes
 * its String tag to onSelectText. The listener is supplied afterwards through setKeyBoardMonitor;
 * until then every tap is dropped.
 */
package ws.cysano.im.ui.main.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import app.drawer.callback.ActionListener;
import app.util.display.DisplayUtil;

import ws.cysano.burnerline.R;

/**
 * 安全码键盘
 *
 */
public class KeyBoardPassView extends FrameLayout implements View.OnClickListener {
    /**
     * Receiver of key events; while it is null, onDeleteClick and inputEvent ignore the tap.
     */
    public ActionListener keyBoardMonitor;

    public View deleteView;

    public View num1View;

    public View num2View;

    public View num3View;

    public View num4View;

    public View num5View;

    public View num6View;

    public View num7View;

    public View num8View;

    public View num9View;

    public View num0View;

    public KeyBoardPassView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public KeyBoardPassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public KeyBoardPassView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Reached from onClick only for the delete key; the view argument is not used.
     */
    public void onDeleteClick(View v) {
        if (keyBoardMonitor != null) {
            keyBoardMonitor.onClearClick();
        }
    }

    /**
     * Runs from initViews during construction, so the new sizes are in place before the first
     * measure. Every key gets the same side length: 53% of the screen height split over four rows,
     * truncated to an int. A 1920-pixel-high screen gives 1920 * 0.53 / 4 = 254.4, so 254 px. It
     * relies on initViews having already filled all eleven key fields.
     */
    public final void layoutButtons() {
        double columnWidth = DisplayUtil.getScreenHeight(getContext()) * 0.53 / 4;
        int width = (int) columnWidth;
        num1View.getLayoutParams().height = width;
        num1View.getLayoutParams().width = width;
        num2View.getLayoutParams().height = width;
        num2View.getLayoutParams().width = width;
        num3View.getLayoutParams().height = width;
        num3View.getLayoutParams().width = width;
        num4View.getLayoutParams().height = width;
        num4View.getLayoutParams().width = width;
        num5View.getLayoutParams().height = width;
        num5View.getLayoutParams().width = width;
        num6View.getLayoutParams().height = width;
        num6View.getLayoutParams().width = width;
        num7View.getLayoutParams().height = width;
        num7View.getLayoutParams().width = width;
        num8View.getLayoutParams().height = width;
        num8View.getLayoutParams().width = width;
        num9View.getLayoutParams().height = width;
        num9View.getLayoutParams().width = width;
        num0View.getLayoutParams().height = width;
        num0View.getLayoutParams().width = width;
        deleteView.getLayoutParams().height = width;
        deleteView.getLayoutParams().width = width;

        // All keys share this one listener, so onClick has to tell them apart by view id.
        num1View.setOnClickListener(this);
        num2View.setOnClickListener(this);
        num3View.setOnClickListener(this);
        num4View.setOnClickListener(this);
        num5View.setOnClickListener(this);
        num6View.setOnClickListener(this);
        num7View.setOnClickListener(this);
        num8View.setOnClickListener(this);
        num9View.setOnClickListener(this);
        num0View.setOnClickListener(this);
        deleteView.setOnClickListener(this);
    }

    public final void initViews() {
        // Inflation must come before the findViewById calls, which search the children it attaches
        // to this view.
        inflate(getContext(), R.layout.activity_keyboard_bar_view, this);
        num1View = findViewById(R.id.screen_num1_view);
        num2View = findViewById(R.id.screen_num2_view);
        num3View = findViewById(R.id.screen_num3_view);
        num4View = findViewById(R.id.screen_num4_view);
        num5View = findViewById(R.id.screen_num5_view);
        num6View = findViewById(R.id.screen_num6_view);
        num7View = findViewById(R.id.screen_num7_view);
        num8View = findViewById(R.id.screen_num8_view);
        num9View = findViewById(R.id.screen_num9_view);
        num0View = findViewById(R.id.screen_num0_view);
        deleteView = findViewById(R.id.dele_view);

        layoutButtons();
    }

    /**
     * The key's tag is sent unchanged as the typed text; it must be a String or null, since any
     * other tag type makes this cast throw ClassCastException.
     */
    public void inputEvent(View v) {
        String num = (String) v.getTag();
        if (keyBoardMonitor != null) {
            keyBoardMonitor.onSelectText(num);
        }
    }

    @Override
    public void onClick(View v) {
        // Ids not listed fall through to default and do nothing.
        switch (v.getId()) {
            case R.id.dele_view:
                onDeleteClick(v);
                break;
            case R.id.screen_num1_view:
            case R.id.screen_num2_view:
            case R.id.screen_num3_view:
            case R.id.screen_num4_view:
            case R.id.screen_num5_view:
            case R.id.screen_num6_view:
            case R.id.screen_num7_view:
            case R.id.screen_num8_view:
            case R.id.screen_num9_view:
            case R.id.screen_num0_view:
                inputEvent(v);
                break;
            default:
                break;
        }
    }

    public void setKeyBoardMonitor(ActionListener keyBoardMonitor) {
        this.keyBoardMonitor = keyBoardMonitor;
    }

}
