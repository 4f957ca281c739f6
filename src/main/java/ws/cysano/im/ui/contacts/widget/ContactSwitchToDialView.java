/*
 * Draws a two-tab switch labelled Private and Phone with a sliding background indicator, and can
 * move a ViewPager2 to the matching page. A tap on either label calls setTitleContent with 0 or 1.
 * That call bolds and darkens the chosen label, greys the other, and animates the indicator to
 * either 0 or indicatorOffset. The pager is optional and is attached through setView_pager; until
 * then only the switch itself changes.
 */
package ws.cysano.im.ui.contacts.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import app.util.display.DisplayUtil;

import ws.cysano.burnerline.R;

public class ContactSwitchToDialView extends FrameLayout {
    public Context context;
    public TextView oneView, twoView;
    /**
     * Example: at a density of 2, dpToPx gives 312 px and the offset is 156 px; integer division
     * drops any odd remainder.
     */
    public int indicatorOffset;
    public View indicator;
    public ViewPager2 viewPager;

    public ContactSwitchToDialView(Context context) {
        super(context);
        init(context);
    }

    public ContactSwitchToDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ContactSwitchToDialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public final void init(Context context) {
        this.context = context;
        View.inflate(getContext(), R.layout.fragment_call_switch_top_view, this);
        indicator = findViewById(R.id.item_bg_view);
        oneView = findViewById(R.id.one_view);
        twoView = findViewById(R.id.two_view);

        // The indicator moves by half of the 156dp switch width
        indicatorOffset = DisplayUtil.dpToPx(156.0F) / 2;

        oneView.setText("Private");
        twoView.setText("Phone");
        bindClickListeners();
    }

    public void bindClickListeners() {
        oneView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setTitleContent(0);
            }
        });
        twoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setTitleContent(1);
            }
        });
    }

    /**
     * Type 0 is the first page and type 1 the second; any other value restyles nothing but is
     * still passed to the pager.
     */
    public void setTitleContent(int type) {
        if (type == 0) {
            oneView.setTextColor(Color.parseColor("#000000"));
            oneView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            twoView.setTextColor(Color.parseColor("#999999"));
            twoView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            // The 150 ms animation runs from the indicator's current translation, so a second tap
            // during it turns the slide around.
            indicator.animate().setDuration(150).translationX(0);
        } else if (type == 1) {
            indicator.animate().setDuration(150).translationX(indicatorOffset);
            oneView.setTextColor(Color.parseColor("#999999"));
            oneView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            twoView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            twoView.setTextColor(Color.parseColor("#000000"));
        }

        // Passing false jumps to the page without a smooth scroll, so the pager switches at once
        // while the indicator is still animating.
        if (viewPager != null) viewPager.setCurrentItem(type, false);
    }

    /**
     * Can be called at any time after construction, since setTitleContent checks for a null pager
     * on every call.
     */
    public void setView_pager(ViewPager2 viewPager) {
        this.viewPager = viewPager;
    }
}
