/*
 * Drives a block/unblock control for one chat number. It looks up a blacklist entry (list type 2)
 * for number under ownNumber and sets the slide-menu text on a TextView. When toggled, it deletes
 * or inserts entries for each of the current user's active numbers and resyncs contacts after
 * every change through updateBlacklistRecord. number and ownNumber must be set before any lookup,
 * and label must be set before any method that writes to it. The activity field is used only for
 * the toast in toggleBlacklistByCode and is cleared by release.
 */
package app.chat.blocking;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.WhiteBlackListTable;
import app.phone.number.TelviVexSetterImpl;
import app.session.UserSession;

import j.a.a.g.r0.filter.EntryFactory;
import j.a.a.g.r0.filter.entry.FilterEntry;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

public class ChatBlockHelper {
	public String number;
	public String ownNumber;
	public ChatListViewActivity activity;
	public TextView label;
	/**
	 * When true, refreshLabel also writes to label, not only to the passed view.
	 */
	public boolean autoUpdate;
	
	public ChatBlockHelper() {
	}
	
	public ChatBlockHelper(ChatListViewActivity activity) {
		this.activity = activity;
	}
	
	public void setLabel(TextView label){
		this.label = label;
	}
	
	/**
	 * true writes "Block" and false writes "Unblock"; label must already be set, or this throws
	 * NullPointerException.
	 */
	public void updateLabelText(boolean isBlocked){
		if (isBlocked) {
			label.setText("Block");
		} else {
			label.setText("Unblock");
		}
	}
	
	public void setAutoUpdate(boolean autoUpdate){
		this.autoUpdate = autoUpdate;
	}
	
	public void setNumber(String number) {
		this.number = number;
	}
	
	public void release(){
		activity = null;
	}
	
	public void setOwnNumber(String ownNumber) {
		this.ownNumber = ownNumber;
	}
	
	/**
	 * With autoUpdate on, label gets "Block" when no blacklist entry exists (black == null) and
	 * "Unblock" when one does.
	 */
	public void refreshLabel(TextView view) {
		// list type 2: blacklist
		FilterEntry black = WhiteBlackListTable.getWhiteBlackEntry(2, number, ownNumber);
		
		if (black == null) {
			view.setText(R.string.pn_chat_slide_menu_block_this_number);
		} else {
			view.setText(R.string.pn_chat_slide_menu_unblock_this_number);
		}
		
		if(autoUpdate){
			boolean newState = black == null;
			updateLabelText(newState);
		}
	}
	
	public void refreshState(){
		FilterEntry black = WhiteBlackListTable.getWhiteBlackEntry(2, number, ownNumber);
		setLabelState(black == null);
	}
	
	/**
	 * The resource text is written first and then replaced by updateLabelText on the same label,
	 * so the literal "Block" or "Unblock" is what remains.
	 */
	public final void setLabelState(boolean isBlack){
		if(isBlack){
			label.setText(R.string.pn_chat_slide_menu_block_this_number);
		}else {
			label.setText(R.string.pn_chat_slide_menu_unblock_this_number);
		}
		updateLabelText(isBlack);
	}

	/**
	 * Both branches walk the user's active numbers. The entry for number is deleted only when an
	 * active number equals number; other active numbers lose or gain their own entry under
	 * ownNumber. Each change is followed by updateBlacklistRecord for that number, and the toast
	 * appears only after blocking. A null session returns before any lookup.
	 */
	public void toggleBlacklist(TextView view, Context context) {
		UserSession session = UserSession.getInstance();
		if(session == null){
			return ;
		}
		// The current user id, as a string, selects which active numbers are walked.
		int virtual = session.getCurrentUserId();
		
		FilterEntry blockEntry = WhiteBlackListTable.getWhiteBlackEntry(2, number, ownNumber);
		List<PhoneBean> myNumbers1 = TelviVexTableOperation.getActivePhoneNumbers(""+virtual);

		if (blockEntry != null) { // Original is blacklisted, delete it
			for(PhoneBean myNumber1 : myNumbers1){
				String ownNumber1 = myNumber1.phoneNumber;
				if(ownNumber1.equals(number)){
					WhiteBlackListTable.deleteWhiteBlockById(blockEntry.getId());
					updateBlacklistRecord(ownNumber1, myNumber1);
				}else{
					FilterEntry blockEntry1 = WhiteBlackListTable.getWhiteBlackEntry(2, ownNumber1, ownNumber);
					if(blockEntry1 != null){
						WhiteBlackListTable.deleteWhiteBlockById(blockEntry1.getId());
						updateBlacklistRecord(ownNumber1, myNumber1);
					}
				}
			}
			
			view.setText(R.string.pn_chat_slide_menu_block_this_number);
			updateLabelText(true);
		}else{//Not in original  black list , insert
			for(PhoneBean myNumber1 : myNumbers1){
				String ownNumber1 = myNumber1.phoneNumber;
				if(ownNumber1.equals(number)){
					// An entry is inserted only when EntryFactory builds one; a false result also
					// skips the contact resync for that number.
					if (addToBlacklist(ownNumber1)) {
						updateBlacklistRecord(ownNumber1, myNumber1);
					}
				}else{
					FilterEntry blockEntry1 = WhiteBlackListTable.getWhiteBlackEntry(2, ownNumber1, ownNumber);
					if(blockEntry1 == null){
						if (addToBlacklist(ownNumber1)) {
							updateBlacklistRecord(ownNumber1, myNumber1);
						}
					}
				}
			}
			
			view.setText(R.string.pn_chat_slide_menu_unblock_this_number);
			updateLabelText(false);
		    
			Toast.makeText(context, R.string.pn_add_blacklist_success, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Same flow as toggleBlacklist, except that blockCode takes the place of the session user id
	 * and the label is updated through setLabelState. The toast uses the activity field, so this
	 * must run before release.
	 */
	public void toggleBlacklistByCode(int blockCode) {
		FilterEntry blockEntry = WhiteBlackListTable.getWhiteBlackEntry(2, number, ownNumber);
		List<PhoneBean> myNumbers1 = TelviVexTableOperation.getActivePhoneNumbers(""+blockCode);
			
		if (blockEntry != null) { // Original is blacklisted, delete it
			for(PhoneBean myNumber1 : myNumbers1){
				String ownNumber1 = myNumber1.phoneNumber;
				if(ownNumber1.equals(number)){
					WhiteBlackListTable.deleteWhiteBlockById(blockEntry.getId());
					updateBlacklistRecord(ownNumber1, myNumber1);
				}else {
					FilterEntry blockEntry1 = WhiteBlackListTable.getWhiteBlackEntry(2, ownNumber1, ownNumber);
					if(blockEntry1 != null){
						WhiteBlackListTable.deleteWhiteBlockById(blockEntry1.getId());
						updateBlacklistRecord(ownNumber1, myNumber1);
					}
				}
			}
			setLabelState(true);
		}else{//Not in original  black list , insert
			for(PhoneBean myNumber1 : myNumbers1){
				String ownNumber1 = myNumber1.phoneNumber;
				if(ownNumber1.equals(number)){
					if (addToBlacklist(ownNumber1)) {
						updateBlacklistRecord(ownNumber1, myNumber1);
					}
				}else{
					FilterEntry blockEntry1 = WhiteBlackListTable.getWhiteBlackEntry(2, ownNumber1, ownNumber);
					if(blockEntry1 == null){
						if (addToBlacklist(ownNumber1)) {
							updateBlacklistRecord(ownNumber1, myNumber1);
						}
					}
				}
			}
			
			setLabelState(false);
			Toast.makeText(activity, R.string.pn_add_blacklist_success, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Pairs ownNumber with mine through EntryFactory and inserts the entry; it returns false and
	 * inserts nothing when the factory returns null.
	 */
	public final boolean addToBlacklist(String mine) {
		EntryFactory factory = new EntryFactory();
		FilterEntry entry = factory.createEntry(ownNumber, mine);

		if (entry != null) {
			WhiteBlackListTable.insertWhiteBlack(entry);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The parameter shadows the ownNumber field. Both list types are read fresh for that number
	 * after the change, so syncPhoneContacts receives the updated lists.
	 */
	public final void updateBlacklistRecord(String ownNumber,PhoneBean myNumber) {
		// list type 2: blacklist, 1: whitelist
		ArrayList<FilterEntry> blackList = WhiteBlackListTable.getWhiteBlackList(2, ownNumber);
		ArrayList<FilterEntry> whiteList = WhiteBlackListTable.getWhiteBlackList(1, ownNumber);
		TelviVexSetterImpl setter = new TelviVexSetterImpl();
		
		setter.syncPhoneContacts(myNumber, whiteList, blackList, 2, false);
	}
}
