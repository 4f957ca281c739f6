/*
 * A two-tab switch bar for the calls screen. Tapping a tab moves a background indicator, sets the
 * text colour and weight, stores the tab index in the session's pageCount and tells the main
 * fragment to show that tab. setCallMainFragment has to be called before any tab is tapped,
 * because both click handlers call the fragment directly.
 */
package ws.cysano.im.ui.call.wdiget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.session.UserSession;
import calls.main.CallMainFragment;
import app.util.display.DisplayUtil;

import ws.cysano.burnerline.R;

public class CallsSwitchTopItemView  extends FrameLayout {
    public Context context;
    public View bgView;
    public TextView oneView;
    public TextView twoView;
    public CallMainFragment mainFragment;
    public int indicatorOffset;

    public CallsSwitchTopItemView(Context context) {
        super(context);
        init(context);
    }

    public CallsSwitchTopItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CallsSwitchTopItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    public final void init(Context context){
        this.context = context;
        View.inflate(getContext(), R.layout.fragment_call_switch_top_view,this);
        bgView = findViewById(R.id.item_bg_view);
        oneView = (TextView) findViewById(R.id.one_view);
        twoView = (TextView) findViewById(R.id.two_view);
        // Half of 156 dp in pixels: at a density of 2.0, 156 dp is 312 px, so the indicator slides
        // 156 px to sit under the second tab.
        indicatorOffset = DisplayUtil.dpToPx(156.0F)/2;
        initListeners();
    }

    public void initListeners(){
        oneView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title is updated first, then the session's page index, then the fragment, so
                // the bar and the stored index both match the tab that is shown.
                setTitleContent(0);
                UserSession.getInstance().pageCount = 0;
                mainFragment.setTab(0);
            }
        });
        twoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setTitleContent(1);
                UserSession.getInstance().pageCount = 1;
                mainFragment.setTab(1);
            }
        });
    }

    public void setCallMainFragment(CallMainFragment mainFragment){
        this.mainFragment=mainFragment;
    }

    /**
     * Only 0 and 1 are handled; any other value leaves the bar unchanged. Each case animates the
     * indicator over 150 ms, makes the chosen tab black and bold, and makes the other tab grey and
     * normal weight.
     */
    public void setTitleContent(int count){
        if (count==0){
            bgView.animate().setDuration(150).translationX(0);
            oneView.setTextColor(Color.parseColor("#000000"));
            oneView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            twoView.setTextColor(Color.parseColor("#999999"));
            twoView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }else if(count == 1){
            bgView.animate().setDuration(150).translationX(indicatorOffset);
            oneView.setTextColor(Color.parseColor("#999999"));
            oneView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            twoView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            twoView.setTextColor(Color.parseColor("#000000"));

        }
    }
}
