/*
 * A row view for a phone-number switch list: it inflates its layout once and keeps its child views
 * in fields. bindPhone then fills the row from a PhoneBean, marking it selected when it matches
 * the selected number, adding an unread-count badge, and choosing a divider line or a bottom view
 * depending on whether it is the last row.
 */
package ws.cysano.im.ui.call.wdiget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.TextUtil;

import java.util.HashMap;

import ws.cysano.burnerline.R;
import ws.cysano.im.telvivex.bean.PhoneBean;

public class CallSwitchItemView  extends FrameLayout {
    public Context context;
    public TextView numView;
    public ImageView selectPic;
    public View bottomView;
    public TextView dotView;
    public View lineView;

    public CallSwitchItemView(Context context) {
        super(context);
        init(context);
    }

    public CallSwitchItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CallSwitchItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    public final void init(Context context){
        this.context = context;
        View.inflate(getContext(), R.layout.fragment_call_switch_item_guide_main_view,this);
        numView = (TextView) findViewById(R.id.num_view);
        selectPic = (ImageView) findViewById(R.id.select_pic);
        bottomView = findViewById(R.id.bottom_view);
        dotView = (TextView) findViewById(R.id.dot_view);
        lineView = findViewById(R.id.line_view);
        // Hidden until bindPhone marks this row as the last one.
        bottomView.setVisibility(View.GONE);
    }

    /**
     * An empty phoneNumber stands for the "All Phones" entry, which is selected by the literal
     * selectNumber "All Phones" rather than by a number. unreadCountMap may be null; the badge
     * shows only for a number that is a key in the map.
     */
    public void bindPhone(PhoneBean itemData, boolean lastOne, String selectNumber, HashMap<String, Integer> unreadCountMap){
        String number = itemData.phoneNumber;

        // The badge is hidden first, so the "All Phones" entry and numbers with no count never
        // show one.
        dotView.setVisibility(GONE);

        if (TextUtil.isEmpty(number)){
            numView.setText(context.getString(R.string.key_bl_all_phones));
            if ("All Phones".equals(selectNumber)){
                selectPic.setSelected(true);
            }
        }else{
            numView.setText(itemData.getFormattedPhoneNumber());

            if (number.equals(selectNumber)){
                selectPic.setSelected(true);
            }

            if (unreadCountMap!=null&&unreadCountMap.containsKey(number)){
                dotView.setVisibility(VISIBLE);
                // The map holds Integer values, so a count of 3 is shown as "3".
                dotView.setText(unreadCountMap.get(number).toString());
            }
        }

        // The last row swaps the divider line for the bottom view; every other row shows the line
        // and hides the bottom view.
        if (lastOne){
            lineView.setVisibility(GONE);
            bottomView.setVisibility(VISIBLE);
        }else{
            lineView.setVisibility(VISIBLE);
            bottomView.setVisibility(GONE);
        }
    }
}
