/*
 * A row view for the call history list. init inflates the layout and wires three click targets
 * (delete, content, info) to the NetworkPacketListener stored by bindItem, each passing the row's
 * position and CallSortKey. bindItem stores these values, then updateCallType fills the row when
 * the key holds a Friend and toggles edit-mode controls. bindFriendHistory sets unread colouring,
 * a relative time label, the hidden-contact flags on the Friend, a display name cached in the
 * caller's map, and a direction icon.
 */
package ws.cysano.im.ui.call.wdiget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.telvivex.db.HiddenContactDao2;
import app.telvivex.db.TelviVexTableOperation;
import app.callhistory.CallSortKey;
import app.contacts.Contact;
import app.call.listener.NetworkPacketListener;
import app.chat.util.DateTimeUtils;
import app.util.TextUtil;
import app.util.display.DisplayUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;

public class CallsCommItemView extends FrameLayout {
    public TextView numContentView;
    public TextView timeView;
    public TextView numDescView;
    public TextView infoView;
    public View delView;
    public LinearLayout contentView;

    public Context context;
    public int position;//当前位置
    public NetworkPacketListener callback;
    public boolean editMode; //是否编辑模式
    public CallSortKey callItem;
    public Map<String, String> displayNames = null;

    public CallsCommItemView(Context context) {
        super(context);
        init(context);
    }

    public CallsCommItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CallsCommItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    public final void init(Context context){
        this.context = context;
        View.inflate(getContext(), R.layout.fragment_calls_item_view,this);
        contentView = (LinearLayout) findViewById(R.id.ll_content_view);
        numContentView = (TextView) findViewById(R.id.num_content_view);
        numDescView = (TextView) findViewById(R.id.num_desc_view);
        timeView = (TextView) findViewById(R.id.time_view);
        infoView = (TextView) findViewById(R.id.info_view);
        delView = findViewById(R.id.del_view);
        // Clicks before bindItem, or with a null listener, do nothing; the delete control reports
        // onPacketLost.
        delView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onPacketLost(position, callItem);
                }
            }
        });
        // A tap on the row body reports onPacketStarted; the info control below reports
        // onPacketAcked.
        contentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    callback.onPacketStarted(position, callItem);
                }
            }
        });
        infoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    callback.onPacketAcked(position, callItem);
                }
            }
        });

    }


    /**
     * displayNames is shared with bindFriendHistory and must not be null when the key holds a
     * Friend, since names are cached in it. The left padding is 0 dp in edit mode and 16 dp
     * otherwise.
     */
    public void bindItem(int position , NetworkPacketListener networkPacketListener , boolean editMode, int decoyPinSet, CallSortKey callItem, Map<String, String> displayNames){
        this.position = position;
        this.callback = networkPacketListener;
        this.editMode  = editMode;
        this.displayNames = displayNames;
        this.callItem = callItem;
        updateCallType(callItem,editMode?1:0,decoyPinSet,position);
        delView.setVisibility(editMode?View.VISIBLE:View.GONE);
        contentView.setPadding(DisplayUtil.dpToPx(editMode?0.0F:16.0F),0,0,0);
    }


    public final void updateCallType(CallSortKey communication,
                                int editMode, int decoyPinSet, int position) {
        // Only sequence 2 binds content, casting the payload to Friend; sequence 1 and any other
        // value leave the text views as they were.
        switch (communication.sequence) {
            case 1:

                break;
            case 2:
                bindFriendHistory((Friend) communication.payload, editMode, decoyPinSet, position);
                break;
            default:
                break;
        }
        // Edit mode swaps the time label for the delete control; values other than 0 and 1 change
        // neither.
        if (editMode == 0) { //普通模式
            delView.setVisibility(GONE);
            timeView.setVisibility(VISIBLE);

        } else if (editMode == 1) { // 编辑模式
            delView.setVisibility(VISIBLE);
            timeView.setVisibility(GONE);
        }

    }

    public final void bindFriendHistory(Friend friend, int editMode, int decoyPinSet, int position) {
        int unreadCount = friend.historyBean.unreadCount;
        // A positive unread count turns the number red and zero turns it black; a negative count
        // leaves the colour unchanged.
        if (unreadCount > 0) {
            numContentView.setTextColor(context.getResources().getColor(R.color.burn_color_FF2444));
        } else if (unreadCount == 0) {
            numContentView.setTextColor(context.getResources().getColor(R.color.black));
        }

        String normalizedNumber = friend.historyBean.normalizedNumber;
        String showNumber = friend.historyBean.getShownNumber();

        try {
            // The timestamp is formatted to a string first, because the relative-label helper
            // takes that string; if it throws, the time text keeps its previous value.
            String label = DateTimeUtils.getRelativeDateLabel(formatTime(friend.historyBean.lastSeenTime), context);
            timeView.setText(label);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Contact contact = HiddenContactDao2.findContactByPhoneNumber(normalizedNumber, context);
        long contactId = 0;
        if (contact != null) {
            contactId = contact.contactId;
        }

        // A contact found for the normalized number with a positive id marks the Friend as hidden
        // and records that id; otherwise contactsId is reset to 0 and the flag cleared. This
        // writes to the Friend object itself, not only to the view.
        if (contactId > 0) {
            // this is  hidden query
            friend.isHidden = true;
            friend.contactsId = contactId;
        } else {
            friend.contactsId = contactId;
            friend.isHidden = false;
        }

        numContentView.setText(showNumber);
        String rawNumber = friend.historyBean.rawNumber;
        // The lookup result is stored even when it is null or empty, so each raw number is looked
        // up once per map; later rows with the same number read the cached value.
        if (!displayNames.containsKey(rawNumber)) {
            String nameInDecoy = TelviVexTableOperation.getDisplayNameByPhone(rawNumber);
            displayNames.put(rawNumber, nameInDecoy);
        }
        String name = displayNames.get(rawNumber);
        // With a name the line reads "name: number"; without one it shows only the formatted raw
        // number.
        if (TextUtil.isEmpty(name)) {
            numDescView.setText(friend.historyBean.getFormattedRawNumber());
        } else {
            numDescView.setText(name + ": " + friend.historyBean.getFormattedRawNumber());
        }

        // 根据通话类型设置图标
        Drawable outDrawable = getResources().getDrawable(R.drawable.call_item_calls_out);
        Drawable picDrawable = getResources().getDrawable(R.drawable.call_item_calls_pic);

        // setCompoundDrawables draws nothing without bounds, so both icons get a square of
        // space_12 pixels.
        int left = getResources().getDimensionPixelSize(R.dimen.space_12);
        int top = getResources().getDimensionPixelSize(R.dimen.space_12);
        outDrawable.setBounds(0, 0, left, top);
        picDrawable.setBounds(0, 0, left, top);

        // Sub-types 2 and 3 get the outgoing icon, while -2, 4, -1, 0 and 1 get the other icon;
        // any other value keeps whatever icon the view already had.
        switch (friend.historyBean.subType) {
            case -2:
            case 4:
                numDescView.setCompoundDrawables(picDrawable, null, null, null);
                break;
            case -1:
            case 0:
                numDescView.setCompoundDrawables(picDrawable, null, null, null);
                break;
            case 1:
                numDescView.setCompoundDrawables(picDrawable, null, null, null);
                break;
            case 2:
                numDescView.setCompoundDrawables(outDrawable, null, null, null);
                break;
            case 3:
                numDescView.setCompoundDrawables(outDrawable, null, null, null);
                break;
            default:
                break;
        }
    }


    /**
     * Uses the device's default locale and time zone; a time of 0 becomes the epoch in that zone.
     */
    public final String formatTime(long time) {
        Date date = new Date(time);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
