/*
 * Renders one row of the conversation list and opens the matching screen when tapped. The owner
 * sets select mode with setSelectMode before calling bind, since bind branches on that flag. In
 * normal mode bind shows a summary of the last message chosen by message type, the contact name
 * and avatar for group type 10, and an unread dot looked up in unreadCounts. In select mode it
 * shows the message with the search text highlighted. Except for type 50 in normal mode, a tap
 * hands the stored item and flags to startChat, which builds the extras for the chat screen.
 */
package ws.cysano.im.ui.messages.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.analytics.DtAnalytics;
import app.billing.android.AndroidPaySubsManager;
import app.billing.android.CallPlanState;
import app.chatgroup.ChatGroupMessageItem;
import app.plan.number.ActivateCodeChecker;
import app.chat.util.ChatNotifyInfo;
import app.chat.util.DateTimeUtils;
import app.chat.util.EmoticonSpans;
import app.message.list.ItemViewHolder;
import app.search.popup.SearchPopupWindow;
import app.util.ContactNameLoader;
import app.util.Logger;

import java.util.HashMap;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.chat.secretary.SecretaryListViewActivity;

public class MessagesCommItemView extends FrameLayout {
	public TextView nameView, messageDescView, timeView;
	public ImageView headImage;
	public View unreadView;
	
	/**
	 * Unread counts keyed by chatGroupId, with key -1 used for the team conversation; a non-zero
	 * value shows the dot.
	 */
	public HashMap<Integer, Integer> unreadCounts;
    public ChatGroupMessageItem chatItem;
    /**
     * Id of the bound message, set by bind and used as the target message when a row opens in
     * normal mode.
     */
    public long lastMessageId;
    public Context context;
    public ContactNameLoader avatarHelper;
    
    public boolean selectMode;
    public SearchPopupWindow popupDialog;
    /**
     * Text being searched for. matchSearch and setHighlightedText call methods on it, so it must
     * be non-null in select mode; startChat only forwards it when non-empty.
     */
    public String searchText;
    
	public MessagesCommItemView(Context context) { 
        super(context); 
        initView(context); 
    }  
    public MessagesCommItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);     
    }
    public MessagesCommItemView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }
    
    public final void initView(Context context) {
    	this.context = context;
        View.inflate(getContext(), R.layout.fragment_messages_item_view, this);      
        nameView = (TextView)findViewById(R.id.name_view);
        messageDescView = (TextView)findViewById(R.id.message_desc_view);        
        timeView = (TextView)findViewById(R.id.time_view);
        headImage = (ImageView)findViewById(R.id.head_image);
        unreadView = findViewById(R.id.unread_view);
        
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Ignores taps before the first bind. In select mode the chat opens at the tapped
            	// search hit and the search popup is closed. Otherwise, message type 50 opens the
            	// secretary list and every other type opens the chat at lastMessageId.
            	if(chatItem == null)
            		return;
            	if(selectMode) {
            		MessagesCommItemView.openChat(MessagesCommItemView.this, chatItem.group, true, chatItem.message.id, context);
	            	if(popupDialog != null)
	            		popupDialog.dismiss();
            	} else {
	            	//special handle for secretary
            		if(50 == chatItem.message.messageType) {
            			Intent intent = new Intent(context, SecretaryListViewActivity.class);
            			context.startActivity(intent);
            		} else {
            			MessagesCommItemView.openChat(MessagesCommItemView.this, chatItem.group, false, lastMessageId, context);
            		}
            	}
            }
        });    
    }  
    
    /**
     * Static entry that forwards to the given row's startChat, so that row's searchText and
     * avatarHelper are used.
     */
    public static void openChat(MessagesCommItemView itemView, ChatGroup group, boolean fromSearch, long cgmId, Context context) {
    	itemView.startChat(group, fromSearch, cgmId, context);
    }
    
    public void bind(ChatGroupMessageItem chat, ItemViewHolder holder, ContactNameLoader avatarHelper, HashMap<Integer, Integer> unreadCounts, String searchText) {
    	this.chatItem = chat;
    	this.lastMessageId = chat.message.id;
    	this.unreadCounts = unreadCounts;
    	this.avatarHelper = avatarHelper;
    	this.searchText = searchText;
    	    	
    	String msg = chat.message.message;
    	int groupType = chat.group.groupType;
    	String faceIndex = chat.message.faceIndex;
    	int lockLevel = chat.message.lockLevel;
    	int styleType = chat.message.isSelf;  
    	int messageType = chat.message.messageType;
    	// Reset on every bind so a dot from an earlier bind of this view does not linger; it is
    	// shown again only for a non-zero count.
    	unreadView.setVisibility(GONE);
    	
    	// Type 50 rows use the fixed team name and icon in normal mode. In select mode they get no
    	// text, name or avatar here, only the time below.
    	if(50 == messageType) {//team message
    		if(!selectMode) {
	    		setMessageText(messageDescView, msg, messageType, context, faceIndex, styleType, lockLevel, chat.message, chat.group);
	    		nameView.setText(context.getString(R.string.cysano_team));
	    		headImage.setImageResource(R.drawable.welcome_icon72);
	    		if(unreadCounts.containsKey(-1) && unreadCounts.get(-1) != 0) {
	    			unreadView.setVisibility(VISIBLE);
	    		}
    		}
    	} else {
	    	if(!selectMode) {
	    		int msgType = chat.message.messageType;
	    		String groupId = loadAvatar(holder, chat.group, chat.message.chatterName, context);
	    		setMessageText(messageDescView, msg, msgType, context, faceIndex, styleType, lockLevel, chat.message, chat.group);
	    		groupId = chat.group.groupId;

	    		int chatGroupId = chat.message.chatGroupId;
				if(unreadCounts.containsKey(chatGroupId) && unreadCounts.get(chatGroupId) != 0) {
					unreadView.setVisibility(VISIBLE);
				}
	    	} else {
	    		String faceIndex2 = chat.message.faceIndex;
	    		// In select mode the match is searched in subPath, passed as matchSearch's
	    		// content, while the displayed text comes from msg.
	    		setHighlightedText(messageDescView, msg, context, faceIndex2, chat.message.subPath);
	    		String kexinId = chat.message.kexinId;
	    		// Own messages in groups other than type 10 show "Me" in the holder's name view.
	    		// All other cases call loadAvatar, which only fills anything for group type 10.
	    		if(1 == chat.message.isSelf) {
	    			if(10 == groupType) {
	    				loadAvatar(holder, chat.group, chat.message.chatterName, context);
	    			} else {
	    				holder.commInfo.nameView.setText("Me");
	    			}	    		
	    		} else {
	    			loadAvatar(holder, chat.group, chat.message.chatterName, context);
	    		}
	    		int chatGroupId = chat.message.chatGroupId;
	    	}
    	}
    	String time = chat.message.time;
    	timeView.setText(DateTimeUtils.getRelativeDateLabel(time, context));
    }
    
    /**
     * Only group type 10 gets a name and avatar. The holder's views are pointed at this row's
     * views, and avatarHelper fills them for the groupId parsed as a long, so that id must be
     * numeric. Returns the groupId, or an empty string for other types.
     */
    public final String loadAvatar(ItemViewHolder holder, ChatGroup group, String chatterNumber, Context context) {
		if(10 == group.groupType) {
			holder.commInfo.nameView = nameView;
			holder.commInfo.avatarView = headImage;
			avatarHelper.bindHolder(holder.commInfo, Long.parseLong(group.groupId));
			return group.groupId;
		}
		return "";
    }
    
    /**
     * Returns this so it can be chained before bind, which reads both values.
     */
    public MessagesCommItemView setSelectMode(boolean selectMode, SearchPopupWindow popupDialog) {
    	this.selectMode = selectMode;
    	this.popupDialog = popupDialog;
    	return this;
    }
    
    /**
     * Changes the text only when matchSearch finds the search text; otherwise the view keeps what
     * it had. The enabled flag from matchSearch picks whether the emoticon range is searched in
     * lower-case or upper-case copies of both strings. That flag is then carried on the result
     * passed to highlightRange.
     */
    public final void setHighlightedText(TextView v, String content, Context context, String faceIndex, String subPath) {
		ChatNotifyInfo ret = null;
		ret = matchSearch(context, faceIndex, subPath);
		if(ret != null) {
			if(ret.enabled) {
				ret = EmoticonSpans.findEmoticonRange(context, content.toLowerCase(), faceIndex, searchText.toLowerCase());
				if(ret != null) {
					ret.setEnabled(true);
				}
			} else {
				ret = EmoticonSpans.findEmoticonRange(context, content.toUpperCase(), faceIndex, searchText.toUpperCase());
				if(ret != null) {
					ret.setEnabled(false);
				}
			}
			
		}
		
		if(ret != null) {
			v.setText(EmoticonSpans.highlightRange(ret, content, context, searchText));
		}
	}
    
    /**
     * Tries a lower-case comparison first and an upper-case one second, because the two can
     * disagree. Content "Straße" against search "STRASSE" fails lower-case ("straße" vs "strasse")
     * but matches upper-case, since "ß" upper-cases to "SS", giving a result with enabled false.
     * Returns null when neither matches.
     */
    public final ChatNotifyInfo matchSearch(Context context, String faceIndex, String content) {
    	ChatNotifyInfo text = null;
    	if(content.toLowerCase().contains(searchText.toLowerCase())) {
    		text = new ChatNotifyInfo(content.toLowerCase(), searchText.toLowerCase(), true);
    	} else if(content.toUpperCase().contains(searchText.toUpperCase())) {
    		text = new ChatNotifyInfo(content.toLowerCase(), searchText.toLowerCase(), false);
    	}	
    	
    	return text;
    }

	public final void startChat(ChatGroup group, boolean fromSearch, long cgmId, Context context) {
		Intent intent = new Intent(context, ChatListViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("chatGroupId", group.id);
		bundle.putString("groupId", group.groupId);
		bundle.putBoolean("from", true);
		bundle.putString("groupName", group.groupName);
		bundle.putInt("groupType", group.groupType);
		// A groupOwnerId that does not parse as a long is logged and the chat is not opened at
		// all.
		try {
			bundle.putLong("groupOwnerId", Long.parseLong(group.groupOwnerId));
		} catch (NumberFormatException e) {
			Logger.logInfo("MessagesCommItemView", "NumberFormatException groupOwnerId = "+group.groupOwnerId);
			return;
		}
		bundle.putInt("lastLockLevel", group.lastLockLevel);
		bundle.putInt("lastLockTime", group.lastLockTime);
		
		// Search extras are added only for a search-opened row with non-empty search text.
		if(fromSearch) {
			if(searchText != null && !"".equals(searchText)) {
				bundle.putString("searchContent", searchText);
				bundle.putLong("searchCgmId", cgmId);
			}
		}
		
		// Group type 10 also passes the owner id again as myBriveTo, plus the contact's display
		// name from avatarHelper, whose groupId must be numeric. The analytics event name differs
		// between the two kinds.
		if(10 == group.groupType) {
			
			bundle.putLong("myBriveTo", Long.parseLong(group.groupOwnerId));
			bundle.putString("contactBriveToName", getBriveToName(group.groupId));
    		
			DtAnalytics.trackEventNoLabel("message", "msg_click_phone_chat");
		} else {
			
			DtAnalytics.trackEventNoLabel("message", "msg_click_friend_chat");		
		}
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	public String getBriveToName(String groupId) {			
		return avatarHelper.getDisplayName(Long.parseLong(groupId));
	}
    
    /**
     * Remote-delete flags 10 and 11 override the message type. Otherwise the type selects a
     * summary, and styleType is the isSelf value: 1 picks the sent wording and anything else the
     * received wording. Types not listed, and type 50 from oneself, leave the view's current text
     * in place.
     */
    public final void setMessageText(TextView tv, String msg, int msgType, Context context, String faceIndex, int styleType, int lockLevel, ChatGroupMessage chatGroupMessage, ChatGroup chatGroup) {
        if(10 == chatGroupMessage.isDeleteFromRemote){
            tv.setText(R.string.chat_text_soft_delete_receive);
        }else if(11 == chatGroupMessage.isDeleteFromRemote){
            tv.setText(R.string.Key_6316_message_recalled);
        }else{

        	switch(msgType) {
        	case 11:
        		tv.setText(R.string.chat_top_notification_circle_system_msg);
        		break;
        	case 101:
        	case 105:
        		tv.setText(R.string.chat_top_notification_circle_system_msg);
        		break;
        	case 0:
        	case 17:
        		// lock level 2 hides the text of received messages
        		if(2 == lockLevel) {
        			// Example: type 0 with lockLevel 2 and styleType 0 shows the lock placeholder,
        			// while the same message with styleType 1 shows its text with emoticons.
        			if(1 == styleType) {
            			tv.setText(EmoticonSpans.buildEmoticonSpans(context, msg, faceIndex));
            		} else {
            			tv.setText(context.getString(R.string.chat_listview_lock_3_message));
            		}
        		} else {
        			tv.setText(EmoticonSpans.buildEmoticonSpans(context, msg, faceIndex));
        		}
        		
        		break;
        	case 3:
        	case 103:
        		if(1 == styleType)
        			tv.setText(R.string.text_position);
        		else
        			tv.setText(R.string.text_position_receive);
        		break;
        	case 2:
        	case 102:
        		if(1 == styleType)
        			tv.setText(R.string.text_picture);
        		else
        			tv.setText(R.string.text_picture_receive);
        		break;
        	case 5:
        		if(1 == styleType)
        			tv.setText(R.string.text_video);
        		else
        			tv.setText(R.string.text_video_receive);
        		break;
        	case 18:
        	case 104:
        		if(1 == styleType)
        			tv.setText(R.string.text_talk);
        		else
        			tv.setText(R.string.text_talk_receive);
        		break;	
        	case 6:
        		if(1 == styleType)
        			tv.setText(R.string.text_gift);
        		else
        			tv.setText(R.string.text_gift_receive);
        		break;
        	case 4:
        		if(1 == styleType)
        			tv.setText(R.string.text_contact);
        		else
        			tv.setText(R.string.text_contact_receive);
        		break;
			case 1101:
        	case 1102:
        	case 1103:
        	case 1104:
        		tv.setText(R.string.chat_top_notification_circle_system_msg);
        		break;
        	case 50:
        		if(0 == styleType) {
        			tv.setText(msg);
        		}
        		break;
        	case 106:
        		tv.setText(R.string.private_type_missed);
        		break;
        	case 107:
				// the activate-code text depends on the read flag and the plan state
				if (-2 == chatGroupMessage.isReadedFlag) {
					// With read flag -2 and no group, the activate-code text is shown. With a
					// group it is shown unless a plan is pending. A pending plan shows it only
					// when the last error marks a trial package and activate codes are enabled,
					// and otherwise shows the plain message. Any other read flag shows the plain
					// message.
					if (null == chatGroup) {
						tv.setText(chatGroupMessage.receiveActivateCodeMsg);
					}
					else {
						if (CallPlanState.getInstance().pending) {
							if(AndroidPaySubsManager.isTrialPackage(CallPlanState.getInstance().lastError) &&
									ActivateCodeChecker.getInstance().activateCodeEnabled) {
								tv.setText(chatGroupMessage.receiveActivateCodeMsg);
							} else {
								tv.setText(msg);
							}
						}
						else {
							tv.setText(chatGroupMessage.receiveActivateCodeMsg);
						}

					}
				} else {
					tv.setText(msg);
				}
				break;
            case 60:
                if(1 == styleType)
                    tv.setText(R.string.text_note);
                else
                    tv.setText(R.string.text_note_receive);
                break;
            case 61:
                if(1 == styleType)
                    tv.setText(R.string.text_document);
                else
                    tv.setText(R.string.text_document_receive);
                break;
            case 9:
            case 100:
            case 190:
            case 191:
                tv.setText(msg);
        	}
        }
    	
    }

	/**
	 * Returns this for chaining. bind replaces this map with its own argument, so a value set here
	 * is overwritten by the next bind.
	 */
	public MessagesCommItemView setUnreadCounts(HashMap<Integer, Integer> unreadCountsByGroupId) {
		this.unreadCounts = unreadCountsByGroupId;
		return this;
	}
}
