/*
 * Two-tab switch at the top of the message list. Tapping a tab restyles both labels and slides the
 * highlight background under the chosen one. It also stores the index in the shared
 * UserSession.pageIndex and asks the attached MessagesFragment to refresh its list for that index.
 * setChatFragment must be called before the first tap, because the click listeners dereference
 * chatFragment.
 */
package ws.cysano.im.ui.messages.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.session.UserSession;
import app.chat.message.click.MessagesFragment;
import app.util.display.DisplayUtil;

import ws.cysano.burnerline.R;

public class MessageSwitchTopItemView extends FrameLayout {
	public TextView oneView, twoView;
	public View itemBgView;
    public MessagesFragment chatFragment;
    public Context context;
    public int offset;
	public MessageSwitchTopItemView(Context context) { 
        super(context); 
        init(context);
    }  
    public MessageSwitchTopItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public MessageSwitchTopItemView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    public final void init(Context context) {
    	this.context = context;
        View.inflate(getContext(), R.layout.fragment_messages_switch_top_view, this);      
        itemBgView = findViewById(R.id.item_bg_view);
        oneView = (TextView)findViewById(R.id.one_view);
        twoView = (TextView)findViewById(R.id.two_view);
        // Slide distance for the background: half of 156 dp in pixels. For example, if dpToPx
        // returns 312, the background moves 156 px for the second tab.
        offset = DisplayUtil.dpToPx(156.0F)/2;
        bindClickListeners();
    }
    
    public void bindClickListeners() {
        // Each listener applies the same three steps with its own index: 0 for the first label, 1
        // for the second.
        oneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	setTitleContent(0);
            	UserSession.getInstance().pageIndex = 0;
        		chatFragment.refreshChatList(0);
            }
        });

        twoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	setTitleContent(1);
            	UserSession.getInstance().pageIndex = 1;
        		chatFragment.refreshChatList(1);
            }
        });   
    }
    
    public void setChatFragment(MessagesFragment chatFragment) {
    	this.chatFragment = chatFragment;
    }
    
    /**
     * Index 0 returns the background to its start and bolds the first label in black while greying
     * the second. Index 1 moves the background by offset and swaps the styles. Other values change
     * nothing. The slide animates over 150 ms.
     */
    public void setTitleContent(int type) {
    	switch(type) {
    	case 0:
    		itemBgView.animate().setDuration(150).translationX(0);
    		oneView.setTextColor(Color.parseColor("#000000"));
    		oneView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    		twoView.setTextColor(Color.parseColor("#999999"));
    		twoView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
    		break;
    	case 1:	
    		itemBgView.animate().setDuration(150).translationX(offset);
    		oneView.setTextColor(Color.parseColor("#999999"));
    		oneView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
    		twoView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    		twoView.setTextColor(Color.parseColor("#000000"));
    		break;
    	}
    }

}
