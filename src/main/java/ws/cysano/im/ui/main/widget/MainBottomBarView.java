/*
 * Runs a bottom tab bar whose tabs switch the page of a ViewPager2 supplied later through
 * setView_pager. initViews inflates the bar and hides the security tab, and bindClickListeners
 * wires the four visible tabs and starts with the message tab selected and bold. On a tap,
 * setNoSelector clears every tab's selected state and bolds only the tapped one. onClick then, if
 * a pager is set and the tab has a tag, selects the tab and moves the pager to the page whose
 * index is that tag. Tapping the tab tagged "0" also records an analytics event.
 */
package ws.cysano.im.ui.main.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import app.analytics.DtAnalytics;
import app.plan.number.PackageGroupManager;

import ws.cysano.burnerline.R;

public class MainBottomBarView extends FrameLayout implements View.OnClickListener {
    public final String TAG = "BottomBar";
    public TextView messageView;
    public TextView callsView;
    public TextView numbersView;
    public TextView contactsView;
    public TextView securityView;
    public ViewPager2 viewPager;

    public MainBottomBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public MainBottomBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MainBottomBarView(Context context) {
        super(context);
        initViews();
    }

    /**
     * The security tab gets no listener here; initViews has already set it to GONE.
     */
    public void bindClickListeners() {
        messageView.setOnClickListener(this);
        callsView.setOnClickListener(this);
        numbersView.setOnClickListener(this);
        contactsView.setOnClickListener(this);

        // Marks the message tab as the starting tab, both selected and bold, before any tap
        // happens.
        messageView.setSelected(true);
        messageView.getPaint().setFakeBoldText(true);
        messageView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    }

    public final void initViews() {
        inflate(getContext(), R.layout.activity_main_page_bottom_bar_view, this);

        messageView = (TextView) findViewById(R.id.message_view);
        callsView = (TextView) findViewById(R.id.calls_view);
        numbersView = (TextView) findViewById(R.id.numbers_view);
        contactsView = (TextView) findViewById(R.id.contacts_view);
        securityView = (TextView) findViewById(R.id.security_view);
        securityView.setVisibility(GONE);

        bindClickListeners();
    }

    @Override
    public void onClick(View v) {
        // Runs before the pager check, so with no pager set a tap still changes which tab is bold
        // but leaves no tab selected.
        setNoSelector(v);
        if (viewPager != null) {
            if (v != null && v instanceof TextView) {
                // A tab without a tag stays unselected and moves no page.
                if (v.getTag() == null) {
                    return;
                }
                // The tag holds the target page index as text: a tag of "2" leads to
                // setCurrentItem(2, false), which jumps without the scroll animation. A tag that
                // is not a decimal integer makes parseInt throw NumberFormatException.
                String tag = (String) v.getTag();
                if ("0".equals(tag)) {
                    // The event label is "message_main" passed through
                    // PackageGroupManager.appendGroupIndex.
                    DtAnalytics.trackEventNoLabel("category_buy", PackageGroupManager.getInstance().appendGroupIndex("message_main"));
                }

                v.setSelected(true);
                viewPager.setCurrentItem(Integer.parseInt(tag), false);
            }
        }
    }

    /**
     * Besides clearing selection it sets text weight: the tab whose id matches v gets fake-bold
     * paint plus a bold typeface, and every other tab gets normal weight. v must be non-null,
     * because its id is read without a check.
     */
    public void setNoSelector(View v) {
        messageView.setSelected(false);
        callsView.setSelected(false);
        numbersView.setSelected(false);
        contactsView.setSelected(false);
        securityView.setSelected(false);

        if (v.getId() == R.id.message_view) {
            messageView.getPaint().setFakeBoldText(true);
            messageView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        } else {
            messageView.getPaint().setFakeBoldText(false);
            messageView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }
        messageView.postInvalidate();

        if (v.getId() == R.id.calls_view) {
            callsView.getPaint().setFakeBoldText(true);
            callsView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        } else {
            callsView.getPaint().setFakeBoldText(false);
            callsView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }

        if (v.getId() == R.id.numbers_view) {
            numbersView.getPaint().setFakeBoldText(true);
            numbersView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        } else {
            numbersView.getPaint().setFakeBoldText(false);
            numbersView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }

        if (v.getId() == R.id.contacts_view) {
            contactsView.getPaint().setFakeBoldText(true);
            contactsView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        } else {
            contactsView.getPaint().setFakeBoldText(false);
            contactsView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }

        if (v.getId() == R.id.security_view) {
            securityView.getPaint().setFakeBoldText(true);
            securityView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        } else {
            securityView.getPaint().setFakeBoldText(false);
            securityView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }
    }

    /**
     * Must be called before taps can switch pages; until then onClick only updates the tab
     * styling.
     */
    public void setView_pager(ViewPager2 viewPager) {
        this.viewPager = viewPager;
    }

    public void setShowSecurityView(boolean show) {
    }
}
