/*
 * Shows one contact's details (photo, name, nickname, phone, email, address, IM, date and note
 * rows, and the most recent call) and lets the user call or message a number, invite the contact,
 * edit it, delete it, or move it between the hidden store and the phone's system contacts.
 * onCreate runs initViews, initData and refreshViews, then searchUsersOfPhones sends a
 * hashed-number user search per phone. Move and delete work runs on ContactSaveThread and
 * ContactReloadThread, which post messages to handler. handler dismisses the shared progressDialog
 * and usually sets a RESULT_OK intent aimed at FriendActivity before finishing. The fields
 * contactDetail, linkedFriend, friend and the per-section row lists are state shared by the
 * listeners, the threads and onActivityResult.
 */
package ws.cysano.im.ui.contacts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.call.intercept.BroadcastSender;
import app.telvivex.db.MatchedFriendTable;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.TelviVexTableOperation;
import app.session.UserSession;
import app.callhistory.CallRecord;
import app.callhistory.CallRecordList;
import app.contacts.ContactDetails;
import app.contacts.ContactList;
import app.contacts.PhoneNumber2;
import app.contacts.SystemContacts;
import app.friends.FriendList2;
import app.friends.InviteSender;
import j.a.a.g.model.IdNameRegistry;
import app.permission.PermissionManager;
import app.call.media.CallRecordCleaner;
import app.ui.dialog.MessageDialog;
import app.chat.maintenance.MessagePurger;
import app.util.BitmapUtils;
import app.util.ClickDebounce;
import app.util.ContactLabels;
import app.util.ContactsUpdateUtil;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PhoneCallUtil;
import app.util.PhoneNumberHelper;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.call.CallLogActivity;
import ws.cysano.im.ui.newfriends.FriendActivity;
import ws.cysano.im.ui.others.InviteKexinActivity;
import ws.cysano.im.ui.telvivex.PrivateCallActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;
import app.phone.PhoneNumberUtils;
import static app.briveto.codec.PhoneNumberUtils.isUsOrChinaNumber;
import static app.briveto.codec.PhoneNumberUtils.isSupportedNumber;

public class ContactsDetailsShowActivity1 extends BaseActivity implements OnClickListener {
	/**
	 * Passed as the caller tag to TelviVexUtil.pickPhoneNumberByType when a number row is tapped.
	 */
	public static String TAG8 = "ContactsDetailsShowActivity";

	// Intent extras read here:
	// "contacts_from": whether the contact is a hidden contact (true) or a phone system contact (false)
	// "contacts_id": id of the contact whose properties are shown
	// "group_id": current group's id, passed back when returning to the contacts list
	// "from_friend_activity": this activity is shown from the friend activity

	public Jucore jucore;
	/**
	 * The Jucore client and callback fields are set in initData; onResume registers the callback
	 * with Jucore and onPause unregisters it, so it is only registered while the screen is in
	 * front.
	 */
	public IClientInstanceBase clientInstance;
	public MyClientInstCallback clientCallback;
	public UserSession userInfo;
	public int currentUserId;
	/**
	 * Store of hidden contacts; onResume looks the contact up here, and onBackPressed treats an
	 * empty store as the first move into it.
	 */
	public ContactList contactList;
	public FriendList2 friendManager;
	
	public Button moveButton; // Contact from phone name button
	public Button deleteButton; // Contact from hidden delete button
	public TextView editButton; // Edit button is used by all contacts.
	public Button inviteButton; // Contact from phone invite button
	public RelativeLayout encryptedLayout; // Contact from phone move to hidden relative layout name button
	public CMCheckBox encryptedCheckBox; // Contact from phone move to hidden check box button
	
	public LinearLayout middleLayout;
	public RelativeLayout voipLayout;
	public RelativeLayout kexinSmsLayout;

	public RelativeLayout recentCallLayout;
	public TextView recentCallPhoneText;
	public TextView recentCallTimeText;
	public TextView recentCallLengthText;
	
	public TextView callSmsTip;
	public TextView callSmsTip1;
	
	public TextView nicknameText;
	public RelativeLayout nicknameLayout;
	public TextView nicknameValue;
	
	public LinearLayout phoneLayout;
	public LinearLayout emailLayout;
	public LinearLayout addressLayout;
	public LinearLayout imLayout;
	public LinearLayout dayLayout;
	public LinearLayout otherLayout;
	
	public ImageView photoImage;
	public ImageView lockImage;

	/**
	 * Entries taken from contactDetail.items by loadContactDetail; refreshViews turns each one
	 * with a non-blank number into a DetailItemView row.
	 */
	public List<PhoneNumber2> contactDetailItems;
	public CallRecord recentCallInfo;

	/**
	 * typeMove and typeEdit travel through ContactSaveThread as fromType and come back in the
	 * MSG_START_MOVE bundle: typeEdit opens the editor, typeMove finishes. typeSaved has the same
	 * value 3 as typeEdit, so any comparison against one also matches the other.
	 */
	public final int typeMove = 2;
	public final int typeEdit = 3;
	public final int typeSaved = 3;

	/**
	 * Rows per section, created in initData and cleared before a reload in onActivityResult;
	 * addDetailItem appends to them and updateItemBackgrounds reads their sizes.
	 */
	public List<DetailItemView> phoneItems = null;
	public List<DetailItemView> emailItems = null;
	public List<DetailItemView> addressItems = null;
	public List<DetailItemView> imItems = null;
	public List<DetailItemView> dayItems = null;
	public List<DetailItemView> otherItems = null;
	
	/**
	 * Label registries keyed by item category, from ContactLabels.getTipLabels; bindView looks up
	 * a row's label with getNameById(itemIndex).
	 */
	public Map<Integer, IdNameRegistry> phoneItemMap = null;
	
	public final int maxVisibleRows = 5;
	
	/**
	 * Read from the "contacts_id" extra (-1 when missing) and replaced with the editor's returned
	 * id after an edit.
	 */
	public long contactsId = 0;
	public boolean contactsFromHidden = false; // true if the contact is a hidden contact
	/**
	 * Forwarded as "contacts_update" in every result intent sent back to FriendActivity; only the
	 * editor's result sets it.
	 */
	public boolean contactsUpdate = false;
	public int groupId;
	/**
	 * One loading dialog shared by the save, delete and edit flows. initViews creates it, handler
	 * nulls it after dismissing it, and most callers recreate it lazily before showing it.
	 */
	public LoadingDialog progressDialog;
	
	public Friend linkedFriend; // It is a match friend if not null
	public String currentPhone;
	/**
	 * Set from the first non-null "friend" in a MSG_DETAIL_UPDATE bundle and reset to null after
	 * an edit; inviteOrMessage uses it to choose between the invite dialog and
	 * InviteKexinActivity.
	 */
	public Friend friend;
	public ContactDetails contactDetail;

	/**
	 * What values handler dispatches on: ContactReloadThread posts MSG_CONTACTS_RELOAD,
	 * ContactSaveThread posts MSG_START_MOVE, and both post MSG_UPDATE_MATCHFRIEND_DATA when a
	 * matched-friend row changed.
	 */
	public final int MSG_CONTACTS_RELOAD = 1365;
	private final static int MSG_DETAIL_UPDATE = 6;
	private final static int MSG_START_EDIT = -1;
	private final static int MSG_START_MOVE = -2;
	private final static int MSG_UPDATE_MATCHFRIEND_DATA = 819;
	public BroadcastReceiver contactReceiver = null;

	/**
	 * Modes for showConvertDialog: the first asks whether to convert, and answering no leads to
	 * the second, which offers save or delete.
	 */
	public final int TYPE_CONVERT_TO_ENCRYPTED = 0x20000001;
	public final int TYPE_CONVERT_TO_PLAIN = 0x20000002;

	// Selects purgeMessages (true) or purgeGroupMessages (false) when a contact is moved out of hidden
	public boolean callEnabled = true;

	/**
	 * Created while the activity is constructed, so it runs on the main thread; the worker threads
	 * post here, so all UI, result and finish calls happen on the main thread.
	 */
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch (msg.what) {
			
			// Dismisses the dialog before opening the editor; request code 1 routes the editor's
			// return to onActivityResult case 1.
			case MSG_START_EDIT:
				if(null != progressDialog && progressDialog.isShowing()){
					progressDialog.dismiss();
					progressDialog = null;
				}
				Intent intent = new Intent(ContactsDetailsShowActivity1.this, ContactsDetailsEditActivity1.class);
				intent.putExtra("contacts_id", contactDetail.contactId);
				intent.putExtra("contacts_from", contactDetail.local);
				startActivityForResult(intent, 1);
				break;
				
			// Delete finished: returns RESULT_OK with isFromHidden, group_id and contacts_update
			// so the list screen can refresh, then closes.
			case MSG_CONTACTS_RELOAD:
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
					progressDialog = null;
				}
				Intent hiddenIntent = new Intent(ContactsDetailsShowActivity1.this, FriendActivity.class);
				hiddenIntent.putExtra("isFromHidden", contactsFromHidden);
				hiddenIntent.putExtra("group_id", groupId);
				hiddenIntent.putExtra("contacts_update", contactsUpdate);
				setResult(Activity.RESULT_OK, hiddenIntent);
				finish();
				break;
				
			// Both worker threads post this after changing a matched-friend row, so the broadcast
			// that tells other screens to reload that data goes out from the main thread.
			case MSG_UPDATE_MATCHFRIEND_DATA:
				BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_MATCHFRIEND_DATA, ContactsDetailsShowActivity1.this);
				break;
				
			// save finished
			case MSG_START_MOVE:
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
					progressDialog = null;
				}
				// The bundle comes from ContactSaveThread: "fromType" is the caller's typeMove or
				// typeEdit, and "hasMove" is true when updatePhoto returned a new id above zero.
				Bundle data = msg.getData();
				if(data != null){
					int callFrom = data.getInt("fromType", 0);
					boolean hasMove = data.getBoolean("hasMove", false);	//if has move
					if(callFrom == typeEdit){
						Intent moveIntent = new Intent(ContactsDetailsShowActivity1.this, ContactsDetailsEditActivity1.class);
						moveIntent.putExtra("contacts_id", contactDetail.contactId);
						moveIntent.putExtra("contacts_from", contactDetail.local);
						startActivityForResult(moveIntent, 1);
					} else if(callFrom == typeMove){
						// When the move did not happen, the activity finishes without calling
						// setResult, so the caller gets Android's default result instead of
						// RESULT_OK.
						if(hasMove){
							// contactDetail is not reloaded after the move, so this stores the id
							// that was loaded before it.
							contactsId = contactDetail.contactId;
							Intent hiddenIntent1 = new Intent(ContactsDetailsShowActivity1.this, FriendActivity.class);
							hiddenIntent1.putExtra("group_id", groupId);
							hiddenIntent1.putExtra("contacts_update", contactsUpdate);
							setResult(Activity.RESULT_OK, hiddenIntent1);
						} 
						finish();
					} 
				}
				break;

			// Only the first friend is kept; later bundles are ignored until onActivityResult sets
			// friend back to null.
			case MSG_DETAIL_UPDATE:
				Bundle detailData = msg.getData();
				if(detailData.getSerializable("friend") != null && friend == null) {
					friend = (Friend) detailData.getSerializable("friend");
				}
				break;
			}
		}
	};

	/**
	 * Only toggles the lock icon. The move itself starts in onBackPressed, which compares the box
	 * with contactsFromHidden.
	 */
	public CMCheckBox.OnCheckedChangeListener encryptedCheckListener = new CMCheckBox.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CMCheckBox checkBox, boolean isChecked) {
			if(isChecked) {
				lockImage.setVisibility(View.VISIBLE);
			} else {
				lockImage.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * One inflated row for a detail entry. itemType picks the label source and click behaviour (0
	 * phone, 1 email, 2 IM, 3 address, 4 note, 5 date, as addDetailItem sorts them), itemIndex
	 * picks the label within that type, and itemValue is the text shown.
	 */
	public class DetailItemView {
		/**
		 * Shared by a phone row's number text and its action icon; bindView stores the number as
		 * each view's tag, so the handler reads it back from v.getTag().
		 */
		public OnClickListener itemClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
                if (ClickDebounce.isFastDoubleClick()) {
                    return;
                }
                String phone = (String)v.getTag();
                
                switch(v.getId()) {
                // Tapping the number: numbers that pass isUsOrChinaNumber are called through one
                // of the user's own numbers picked with type 2 and "query_min"; other numbers dial
                // through the SIM, or a toast appears when the SIM cannot be used.
                case R.id.contacts_details_show_item_number_textview:
                	currentPhone = phone;
					if (isUsOrChinaNumber(currentPhone)) {
						currentPhone = phone;
						// First level, call from Burnerline
						if (isUsOrChinaNumber(currentPhone)) {

							// When no number is picked and this returns null, the tap does
							// nothing.
							PhoneBean calledPhoneItem = TelviVexUtil.pickPhoneNumberByType(
									ContactsDetailsShowActivity1.this, "query_min",
									2, currentPhone, TAG8);
							if (null != calledPhoneItem) {
								PhoneCallUtil.placeCall(calledPhoneItem,
										ContactsDetailsShowActivity1.this,
										currentPhone);
							}
						}
					} else {
						if (PhoneCallUtil.simEnabled) {
							PhoneCallUtil.callNumber(ContactsDetailsShowActivity1.this, currentPhone);
						} else {
							Toast.makeText(ContactsDetailsShowActivity1.this,
									R.string.contactsdetailshow_activity_unuse_SIM,
									Toast.LENGTH_SHORT).show();
						}
					}
                    break;
                // Tapping the icon opens a text chat for numbers that pass isSupportedNumber,
                // using a sending number picked with type 3 and "query_text"; if none is picked,
                // nothing happens.
                case R.id.contacts_details_show_item_imageview:
                	currentPhone = phone;
                	if (isSupportedNumber(currentPhone)) {
						PrivatePhoneItemOfMine sendnum;
						sendnum = TelviVexUtil.pickPhoneNumberByType(
								ContactsDetailsShowActivity1.this, "query_text",
								3, currentPhone, TAG8);

						if (null != sendnum) {
							String num = sendnum.phoneNumber;
							// With no sending number the chat opens as a plain SMS chat. Otherwise
							// a virtual-number chat opens, using the Mc variant when the sending
							// number's country code counts as a special country.
							if (TextUtil.isEmpty(num)) {
								PhoneCallUtil.openSmsChat(
										ContactsDetailsShowActivity1.this,
										currentPhone);
							} else {
								if (PhoneNumberUtils.isSpecialCountry(sendnum.countryCode)) {
									PhoneCallUtil.openVirtualChatMc(ContactsDetailsShowActivity1.this,
											currentPhone,
											num,
											currentPhone);
								} else {
									PhoneCallUtil.openVirtualChat(ContactsDetailsShowActivity1.this, currentPhone, num, currentPhone);
								}
							}
						}
					}
					break;
                }
			}
		};
		public int itemType;
		public int itemIndex;
		public String itemValue;
		public View itemView;
		public TextView tipText;
		public TextView numberText;
		public ImageView lockView;
		public ImageView actionView;
		public RelativeLayout rowLayout;
		
		/**
		 * The row is bound as soon as it is built, so phoneItemMap and linkedFriend must already
		 * be set; onCreate runs initData, which calls loadContactDetail, before refreshViews
		 * creates rows.
		 */
		public DetailItemView(int type, int index, String value) {
			itemType = type;
			itemIndex = index;
			itemValue = value;
			
			itemView = getLayoutInflater().inflate(R.layout.contacts_details_show_item, null);
			tipText = (TextView) itemView
					.findViewById(R.id.contacts_details_show_item_tip_textview);
			numberText = (TextView) itemView
					.findViewById(R.id.contacts_details_show_item_number_textview);
			lockView = (ImageView) itemView
			        .findViewById(R.id.contacts_details_show_item_lock_imageview);
			actionView = (ImageView) itemView
					.findViewById(R.id.contacts_details_show_item_imageview);
			rowLayout = (RelativeLayout) itemView
					.findViewById(R.id.contacts_details_show_item_relativelayout);
			
			bindView();
		}
		
		/**
		 * The label comes from the category's registry, or the note label for type 4, and falls
		 * back to the "other" label when the lookup gives null. Phone and email rows then get
		 * their click handling.
		 */
		public final void bindView() {
			String tipPattern = null;
			
			// type 4 is a note, the others have a label looked up by type and index
			if(itemType != 4)
				tipPattern = phoneItemMap.get(itemType).getNameById(itemIndex);
			else
				tipPattern = getResources().getString(R.string.note_tip_signin);
			
			if(tipPattern == null) {
				tipPattern = getResources().getString(R.string.im_tip_other);
			}
			
			tipText.setText(tipPattern);
			numberText.setText(itemValue);
			
			// Only phone rows get click handlers and the action icon. The lock icon marks the
			// number that isSameNumber matches with the linked friend's number.
			if(itemType == 0) {
				numberText.setOnClickListener(itemClickListener);
				numberText.setTag(itemValue);
				
				actionView.setVisibility(View.VISIBLE);
				actionView.setTag(itemValue);
				actionView.setOnClickListener(itemClickListener);
				
				if(linkedFriend != null && PhoneNumberHelper.isSameNumber(linkedFriend.number, itemValue, ContactsDetailsShowActivity1.this)) {
					lockView.setVisibility(View.VISIBLE);
				} 
			} 
			
			// Email rows make the whole row clickable; the address is sent in EXTRA_EMAIL to an
			// ACTION_SEND chooser.
			if(itemType == 1) {
				rowLayout.setTag(itemValue);
				rowLayout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (ClickDebounce.isFastDoubleClick()) {
							return;  
						}
						String emailStr = (String)v.getTag();
						Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
						sendIntent.setType("plain/text");
				        sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {emailStr });
				        startActivity(Intent.createChooser(sendIntent, null));

					}
				});
			}		
		}
	}

	@Override
	public void onStart() {

		super.onStart();

	}

	@Override
	public void onBackPressed () {
		if(encryptedCheckBox.isChecked() != contactsFromHidden) {
			boolean isChecked = encryptedCheckBox.isChecked();
			if(contactsFromHidden) {
				showConvertDialog(TYPE_CONVERT_TO_ENCRYPTED, isChecked, typeMove);
			}else{
				// If contacts move from phone to hidden for the first time, show a dialog first.
				boolean isFirstTime = contactList.isEmpty();
                if (isFirstTime) {
                    MessageDialog dialog = new MessageDialog(this);
                    dialog.setTitle(R.string.warning);
                    dialog.setMessage(R.string.pull_in_add_contact_firsttime);
                    dialog.setMessageLeftAligned();
                    dialog.setSingleButton(R.string.ok, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ClickDebounce.isFastDoubleClick()) {
                                return;
                            }
                            if (progressDialog == null) {
                                progressDialog = new LoadingDialog(ContactsDetailsShowActivity1.this);
                                progressDialog.setCancelable(false);
                            }
                            progressDialog.show();
                            // The first-time path always passes true as the target state; the box
                            // can only be checked here, since its state differs from a false
                            // contactsFromHidden.
                            new ContactSaveThread(true, typeMove, true).start();
                        }
                    }); dialog.show();
                } else {
                    if (progressDialog == null) {
                        progressDialog = new LoadingDialog(ContactsDetailsShowActivity1.this);
                        progressDialog.setCancelable(false);
                    }
                    progressDialog.show();
                    new ContactSaveThread(isChecked, typeMove, true).start();
                }
			}
		} else {
			// Nothing to move, so the activity returns the current state to the list screen and
			// closes.
			Intent intent = new Intent(ContactsDetailsShowActivity1.this, FriendActivity.class);
			intent.putExtra("isFromHidden", contactsFromHidden);
			intent.putExtra("group_id", groupId);
			intent.putExtra("contacts_update", contactsUpdate);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
	
	/**
	 * Starts the convert-out-of-hidden flow with a target state of false, as the move button does.
	 */
	public final void showMoveDialog() {
		showConvertDialog(TYPE_CONVERT_TO_ENCRYPTED, false, typeMove);
	}
	
	/**
	 * Runs after every row is added. addDetailItem gave the first row tab03 and the others tab02;
	 * here each section's last row becomes tab04, or tab01 for a section with one row. Example:
	 * three phones end as tab03, tab02, tab04, and a lone email goes from tab03 to tab01.
	 */
	public final void updateItemBackgrounds() {
        if(phoneItems.size() == 1)
        	phoneItems.get(0).rowLayout.setBackgroundResource(R.drawable.tab01);
        else if(phoneItems.size() > 1) {
        	int index = phoneItems.size()-1;
        	phoneItems.get(index).rowLayout.setBackgroundResource(R.drawable.tab04);
        } 
        if(emailItems.size() == 1)
        	emailItems.get(0).rowLayout.setBackgroundResource(R.drawable.tab01);
        else if(emailItems.size() > 1) {
        	int index = emailItems.size()-1;
        	emailItems.get(index).rowLayout.setBackgroundResource(R.drawable.tab04);
        }
        if(imItems.size() == 1)
        	imItems.get(0).rowLayout.setBackgroundResource(R.drawable.tab01);
        else if(imItems.size() > 1) {
        	int index = imItems.size()-1;
        	imItems.get(index).rowLayout.setBackgroundResource(R.drawable.tab04);
        }
        if(addressItems.size() == 1)
        	addressItems.get(0).rowLayout.setBackgroundResource(R.drawable.tab01);
        else if(addressItems.size() > 1) {
        	int index = addressItems.size()-1;
        	addressItems.get(index).rowLayout.setBackgroundResource(R.drawable.tab04);
        }
        if(dayItems.size() == 1)
        	dayItems.get(0).rowLayout.setBackgroundResource(R.drawable.tab01);
        else if(dayItems.size() > 1) {
        	int index = dayItems.size()-1;
        	dayItems.get(index).rowLayout.setBackgroundResource(R.drawable.tab04);
        }
        if(otherItems.size() == 1)
        	otherItems.get(0).rowLayout.setBackgroundResource(R.drawable.tab01);
        else if(otherItems.size() > 1) {
        	int index = otherItems.size()-1;
        	otherItems.get(index).rowLayout.setBackgroundResource(R.drawable.tab04);
        }
	}

	@Override
	public void onClick(View v) {
	    // Debounced so a quick double tap does not open two activities or dialogs.
	    if (ClickDebounce.isFastDoubleClick()) {
	        return;  
	    }
		
		Intent intent;
		switch(v.getId()) {
		case R.id.contacts_details_show_top_back_button:
			onBackPressed();
			break;
			
		// Passes the checkbox's current state so the editor sees a move that is still pending;
		// request code 1 handles the editor's return.
		case R.id.contacts_details_show_top_edit_button:
			intent = new Intent(ContactsDetailsShowActivity1.this, ContactsDetailsEditActivity1.class);
			intent.putExtra("isChecked", encryptedCheckBox.isChecked());
			intent.putExtra("contacts_id", contactDetail.contactId);
			intent.putExtra("contacts_from", contactDetail.local);
			startActivityForResult(intent, 1);
			break;
		case R.id.delete_button:
			showActionDialog(2);
			break;
		case R.id.move_button:
			showMoveDialog();
			break;
		// The clickable tip and the invite button share one path: with phone numbers it goes to
		// inviteOrMessage, without them it shows the "no phone" dialog.
		case R.id.contacts_details_show_call_sms_tip1:
		case R.id.contacts_details_show_middle_invite_button:
			List<PhoneNumber2> phoneList = contactDetail.numbers;
			if(phoneList != null && phoneList.size()>0) {
				inviteOrMessage();
			}
			else {
				showActionDialog(1);
			}
			break;
		case R.id.contacts_details_show_voip_imageview:
            // A VoIP call needs a verified number on the account, otherwise an error dialog
            // appears; with a verified number but no linked friend the tap does nothing.
            if (userInfo.hasVerifiedNumber) {
                if(linkedFriend != null) {
                    PhoneCallUtil.callFriend(ContactsDetailsShowActivity1.this, linkedFriend, contactDetail.displayName);
                }
            }else {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.net_error_title);
                dialog.setMessage(R.string.net_error2);
                dialog.setSingleButton(R.string.ok, null);
                dialog.show();
            }
			break;
		case R.id.contacts_details_show_kexin_sms_imageview:
			if(linkedFriend != null) {
				PhoneCallUtil.openGroupChat(ContactsDetailsShowActivity1.this, linkedFriend.userId);
			}
			break;
		case R.id.contacts_details_show_recent_calls_relativelayout:
			intent = new Intent();
			intent.setClass(ContactsDetailsShowActivity1.this, CallLogActivity.class);
			intent.putExtra("contactId", contactDetail.contactId);
			intent.putExtra("contactName", contactDetail.name);
			intent.putExtra("isHidden", contactDetail.local);
			intent.putExtra("photoId", contactDetail.photoId);
			startActivity(intent);	
			// Disabled so a second tap cannot open another call log; onResume makes it clickable
			// again.
			recentCallLayout.setClickable(false);
			break;
		}
	}

	@Override
	public void onDestroy() {
		// The dialog is dismissed before the window goes away. The receiver is unregistered
		// whenever one was created in onCreate.
		if(null != progressDialog && progressDialog.isShowing()){
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
		// Safe for non-hidden contacts, since unregisterContactReceiver skips the call when no
		// receiver was created.
		unregisterContactReceiver();
	}

    /**
     * Only onCreate calls this, and only for hidden contacts, which are the only ones
     * refreshCallInfo finds a recent call for; a call-log-change broadcast re-reads that call.
     */
    public final void registerContactReceiver() {
        contactReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent it) {
                String action = it.getAction();
                if (BroadcastSender.ACTION_CALL_LOG_CHANGED.equals(action)) {
                    ContactsDetailsShowActivity1.this.refreshCallInfo();
                }
            }
        };
        IntentFilter filter = new IntentFilter(BroadcastSender.ACTION_CALL_LOG_CHANGED);
        registerReceiver(contactReceiver, filter);
    }

    /**
     * contactReceiver stays null when registration never happened, and the check avoids
     * unregistering a receiver that was never registered.
     */
    public final void unregisterContactReceiver() {
        if (contactReceiver != null) {
            unregisterReceiver(contactReceiver);
        }
    }

	@Override
	public void onResume() {
		super.onResume();
		recentCallLayout.setClickable(true);
		// Closes the screen when the contact was removed elsewhere while this screen was away:
		// hidden contacts are checked in contactList, phone contacts in the system contacts.
		if(contactsFromHidden) {
			if(contactList.getById(contactDetail.contactId) == null)
				finish();
		} else {
			// check if the contact still exists
			if (!SystemContacts.contactExists(this, contactDetail.contactId)) {
				finish();
			}
		}
		refreshCallInfo();
        // Re-registers the callback that onPause removed.
        jucore.registInstCallback(clientCallback);
	}

	@Override
	public void onPause() {
		super.onPause();
        jucore.unRegistInstCallback();
	}

	/**
	 * Two-step flow: the first dialog's yes saves right away, and its no opens the second dialog,
	 * whose save keeps callEnabled and whose delete clears it. Every save path starts
	 * ContactSaveThread with the same isChecked and fromType, and the result returns through
	 * MSG_START_MOVE.
	 */
	public final void showConvertDialog(int showType, final boolean isChecked, final int fromType) {
		switch(showType) {
		case TYPE_CONVERT_TO_ENCRYPTED:
			MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.info);
            dialog.setMessage(R.string.pull_in_convert_tip1);
            dialog.setPositiveButton(R.string.pull_in_convert_yes,
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ClickDebounce.isFastDoubleClick()) {
                                return;  
                            }
                            if(progressDialog == null && progressDialog == null){
                                progressDialog = new LoadingDialog(ContactsDetailsShowActivity1.this);
                                progressDialog.setCancelable(false);
                            }
                            progressDialog.show();
							new ContactSaveThread(isChecked, fromType, false).start();
                        }
                    });
            dialog.setNegativeButton(R.string.pull_in_convert_no,
                                new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (ClickDebounce.isFastDoubleClick()) {
                                            return;  
                                        }
                                        showConvertDialog(
                                                TYPE_CONVERT_TO_PLAIN,
                                                isChecked, fromType);
                                    }
                                });
			dialog.show();
			break;
		case TYPE_CONVERT_TO_PLAIN:
			MessageDialog dialog1 = new MessageDialog(this);
            dialog1.setTitle(R.string.info);
            dialog1.setMessage(R.string.pull_in_convert_tip2);
            dialog1.setPositiveButton(R.string.pull_in_convert_save, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ClickDebounce.isFastDoubleClick()) {
                        return;
                    }
                    progressDialog.show();
                    new ContactSaveThread(isChecked, fromType,false).start();
                }
            });
            dialog1.setNegativeButton(R.string.pull_in_convert_delete, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ClickDebounce.isFastDoubleClick()) {
                        return;
                    }
                    // Makes ContactSaveThread call purgeGroupMessages instead of purgeMessages;
                    // the flag stays false for the rest of the activity's life.
                    callEnabled = false;
                    if (progressDialog == null) {
                        progressDialog = new LoadingDialog(ContactsDetailsShowActivity1.this);
                        progressDialog.setCancelable(false);
                    }
                    progressDialog.show();
                    new ContactSaveThread(isChecked, fromType, false).start();
                }
            });
			dialog1.show(); 
			break;
		}
	}

	/**
	 * The result comes back as MSG_CONTACTS_RELOAD, which dismisses this dialog and closes the
	 * screen.
	 */
	public final void showDeleteProgress() {
		if (progressDialog == null) {
			progressDialog = new LoadingDialog(ContactsDetailsShowActivity1.this);
			progressDialog.setCancelable(false);
		}
		progressDialog.show();
		new ContactReloadThread().start();
	}

	/**
	 * 0 asks to send a friend invite to friend.userId, and inviteOrMessage only chooses it when
	 * friend is set; 1 warns that the contact has no phone; 2 confirms deletion.
	 */
	public void showActionDialog(int type) {
		switch (type) {
		case 0:
			MessageDialog dialog = new MessageDialog(this);
			dialog.setTitle(R.string.warning);
			dialog.setMessage(R.string.findfriends_find_friend);
			dialog.setSingleButton(R.string.ok, new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (ClickDebounce.isFastDoubleClick()) {
                        return;  
                    }
                    InviteSender.sendInviteAndRefresh(friend.userId,
                            ContactsDetailsShowActivity1.this);
                }
            }); 
			dialog.show();
			break;
		case 1:
			MessageDialog dialog1 = new MessageDialog(this);
			dialog1.setTitle(R.string.warning);
			dialog1.setMessage(R.string.contact_no_phone);
			dialog1.setSingleButton(R.string.ok, null); 
			dialog1.show();
			break;
		case 2:
			final MessageDialog dialog3 = new MessageDialog(this);
			dialog3.setTitle(R.string.contacts_context_menu_delete);
			dialog3.setMessage(R.string.contacts_delete_context);
			dialog3.setPositiveButton(R.string.ok, new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Disables the confirm button so a second tap cannot start another delete
					// thread.
					v.setEnabled(false);
					showDeleteProgress();
					dialog3.dismiss();
				}
			});
			dialog3.setNegativeButton(R.string.cancel, null); 
			dialog3.show();
			break;
		}
	}

	/**
	 * Must run before initData, because loadContactDetail and the friend-panel check change
	 * middleLayout, inviteButton and the other buttons found here. It also creates the first
	 * progressDialog.
	 */
	public final void initViews() {
		// Buttons
		moveButton = (Button)findViewById(R.id.move_button);
		moveButton.setOnClickListener(this);
		deleteButton = (Button)findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(this);
		Button backButton = (Button)findViewById(R.id.contacts_details_show_top_back_button);
		backButton.setOnClickListener(this);
		editButton = (TextView)findViewById(R.id.contacts_details_show_top_edit_button);
		editButton.setOnClickListener(this);
		inviteButton = (Button)findViewById(R.id.contacts_details_show_middle_invite_button);
		inviteButton.setOnClickListener(this);
		voipLayout = (RelativeLayout)findViewById(R.id.contacts_details_show_voip_imageview);
		voipLayout.setOnClickListener(this);
		kexinSmsLayout = (RelativeLayout)findViewById(R.id.contacts_details_show_kexin_sms_imageview);
		kexinSmsLayout.setOnClickListener(this);
		// Middle buttons
		middleLayout = (LinearLayout)findViewById(R.id.contacts_details_show_middle_fm_linearlayout);
		// Contact properties views
		nicknameText = (TextView)findViewById(R.id.contacts_details_show_nickname_textview);
		//Encrypted option
		encryptedCheckBox = (CMCheckBox)findViewById(R.id.contacts_details_show_moveto_encrypted_checkbox);
		encryptedCheckBox.setOnCheckedChangeListener(encryptedCheckListener);

		nicknameLayout = (RelativeLayout)findViewById(R.id.contacts_details_show_nickname_linearlayout);
		nicknameValue = (TextView)findViewById(R.id.contacts_details_show_nickname_textvalue);
		phoneLayout = (LinearLayout)findViewById(R.id.contacts_details_show_phone_linearlayout);

		emailLayout = (LinearLayout)findViewById(R.id.contacts_details_show_email_linearlayout);
		addressLayout = (LinearLayout)findViewById(R.id.contacts_details_show_address_linearlayout);
		imLayout = (LinearLayout)findViewById(R.id.contacts_details_show_im_linearlayout);
		dayLayout = (LinearLayout)findViewById(R.id.contacts_details_show_day_linearlayout);
		otherLayout = (LinearLayout)findViewById(R.id.contacts_details_show_other_linearlayout);

		recentCallLayout = (RelativeLayout)findViewById(R.id.contacts_details_show_recent_calls_relativelayout);
		recentCallLayout.setOnClickListener(this);
		photoImage = (ImageView)findViewById(R.id.friend_info_add_photo_img);
		lockImage = (ImageView)findViewById(R.id.contacts_lock_imageView);

		recentCallPhoneText = (TextView)findViewById(R.id.contacts_details_show_recent_calls_phone_textview);
		recentCallTimeText = (TextView)findViewById(R.id.contacts_details_show_recent_calls_time_textview);
	    recentCallLengthText = (TextView)findViewById(R.id.contacts_details_show_recent_calls_time_length_textview);
	    
	    encryptedLayout = (RelativeLayout)findViewById(R.id.contacts_details_show_moveto_encrypted_relativelayout);
		callSmsTip = (TextView)findViewById(R.id.contacts_details_show_call_sms_tip);
		callSmsTip1 = (TextView)findViewById(R.id.contacts_details_show_call_sms_tip1);
		progressDialog = new LoadingDialog(ContactsDetailsShowActivity1.this);
		progressDialog.setCancelable(false);
	}

	/**
	 * Order matters: the session objects and intent extras come first, then loadContactDetail,
	 * which needs friendManager, then the row lists and labels that refreshViews needs.
	 */
	public final void initData() {
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        clientCallback = new MyClientInstCallback(this);   //new callback
        clientCallback.registHandler(handler);
        jucore.registInstCallback(clientCallback);
		userInfo = UserSession.getOrCreate(this);
		currentUserId = userInfo.getCurrentUserId();
		contactList = userInfo.getContacts();
		friendManager = userInfo.getOwnFriends();
		contactsId = getIntent().getLongExtra("contacts_id", -1);
		// A missing "contacts_from" extra defaults to true, so the contact is then loaded from the
		// hidden store.
		contactsFromHidden = getIntent().getBooleanExtra("contacts_from", true);
		groupId = getIntent().getIntExtra("group_id", 0);
		
		loadContactDetail();
		
		phoneItems = new ArrayList<DetailItemView>();
		emailItems = new ArrayList<DetailItemView>();
		addressItems = new ArrayList<DetailItemView>();
		imItems = new ArrayList<DetailItemView>();
		dayItems = new ArrayList<DetailItemView>();
		otherItems = new ArrayList<DetailItemView>();

		// Get tip string for contact detail item
		phoneItemMap = ContactLabels.getTipLabels(this);

		// Do not show such menu or buttons in friend panels.
		boolean isFromFriendPanels = getIntent().getBooleanExtra("from_friend_activity", false);
		// When opened from a friend panel, all editing, invite and move controls are hidden.
		if(isFromFriendPanels) {
			editButton.setVisibility(View.GONE);
			inviteButton.setVisibility(View.GONE);
			encryptedLayout.setVisibility(View.GONE);
			moveButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
		}
		if(TextUtil.isEmpty(contactDetail.nickName))  {
			nicknameLayout.setVisibility(View.GONE);
	        nicknameValue.setText("");
		} else {
			nicknameLayout.setVisibility(View.VISIBLE);
			nicknameValue.setText(contactDetail.nickName);
		}
	}
	
	/**
	 * update the recent call information
	 */
	public final void refreshCallInfo() {
		// Only hidden (local) contacts look up a recent call; for system contacts the record is
		// null, so the section is hidden.
		if (contactDetail.local) { // from locker
			recentCallInfo = new CallRecordList().findRecord(contactDetail.contactId, this);
		} else {
			recentCallInfo = null;
		}
		

		if (recentCallInfo != null) {
			String fromStr = getResources().getString(R.string.from);
			String toStr = getResources().getString(R.string.to);
			
			recentCallLayout.setVisibility(View.VISIBLE);
			int callType = recentCallInfo.direction;
			// direction 1 shows "from" with "missed" when callType is 1, otherwise its status; 2
			// shows "to"; 4 shows "from" with "decline"; any other value shows the number after a
			// space with its status.
			if (callType == 1) {
				recentCallPhoneText.setText(fromStr + recentCallInfo.phoneNumber);
				if (recentCallInfo.callType == 1){
					recentCallLengthText.setText(R.string.missed);
				}else {
					recentCallLengthText.setText(recentCallInfo.status);
				}
			} else if (callType == 2) {
				recentCallPhoneText.setText(toStr + recentCallInfo.phoneNumber);
				recentCallLengthText.setText(recentCallInfo.status);
			} else if (callType == 4) {
				recentCallPhoneText.setText(fromStr + recentCallInfo.phoneNumber);
				recentCallLengthText.setText(R.string.decline);
			} else {
				recentCallPhoneText.setText(" " + recentCallInfo.phoneNumber);
				recentCallLengthText.setText(recentCallInfo.status);
			}
			
			// The time comes from the record's sortKey, formatted by formatTimeForDisplay.
			recentCallTimeText.setText(TextUtil.formatTimeForDisplay(recentCallInfo.sortKey, this, true));

			// Missed calls (callType 1) and declined calls (direction 4) are drawn in red, all
			// others in the normal text colour.
			if (recentCallInfo.callType == 1 || recentCallInfo.direction == 4) {
				recentCallPhoneText.setTextColor(getResources().getColor(R.color.red));
				recentCallTimeText.setTextColor(getResources().getColor(R.color.red));
				recentCallLengthText.setTextColor(getResources().getColor(R.color.red));
			} else {
				recentCallPhoneText.setTextColor(getResources().getColor(R.color.friends_black));
				recentCallTimeText.setTextColor(getResources().getColor(R.color.friends_black));
				recentCallLengthText.setTextColor(getResources().getColor(R.color.friends_black));
			}
		} else {
			recentCallLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Loads the hidden copy through ContactDetails or the system copy through SystemContacts, then
	 * finds the app friend whose id matches friendId. friendId 0 means there is no linked app
	 * user, so the call and chat area is hidden and the invite button shows.
	 */
	public final void loadContactDetail() {
		if(contactsFromHidden) {
			contactDetail = new ContactDetails(contactsId, contactsFromHidden, this);
		} else {
			contactDetail = SystemContacts.loadContactDetail(this, contactsId);
		}
		
		linkedFriend = friendManager.findByKid(contactDetail.friendId);
		
		contactDetailItems = contactDetail.items;
		
		if(contactDetail.friendId == 0) {
			middleLayout.setVisibility(View.GONE);
			inviteButton.setVisibility(View.VISIBLE);
			String nickName = contactDetail.displayName;
			if(nickName == null) {
				nickName = "";
			} else {
				// Names longer than 7 characters are cut to fit the invite text; for example
				// "Alexander Smith" becomes "Alexand...".
				if(nickName.length() > 7)
					nickName = nickName.substring(0, 7) + "...";
			}
			String inviteText = String.format(getResources().getString(R.string.contacts_details_invite), nickName);
			inviteButton.setText(inviteText);
		} else {
			middleLayout.setVisibility(View.VISIBLE);
			inviteButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sends one user search per number, so app accounts behind the contact's phones can be found.
	 * Each number is expanded by buildWholeNumber and MD5-hashed before it is sent; a missing
	 * settings store or an empty expanded number skips the search.
	 */
	public final void searchUsersOfPhones() {
		if(contactDetail.numbers != null && contactDetail.numbers.size() > 0) {
			if(userInfo.getSettingsStore() == null){
				return;
			}
			
			for(PhoneNumber2 phone : contactDetail.numbers) {
				if(phone != null) {
					String phoneNumber = PhoneNumberHelper.buildWholeNumber(phone.number, jucore, this);

					if (!TextUtil.isEmpty(phoneNumber)) {
                        String md5Hashed = jucore.getCrypto().MD5String(phoneNumber);

                        clientInstance.SearchUser(114L, 0, 2, md5Hashed);
					}
				}
			}
		}
	}
	
	/**
	 * Puts the row in its section by category and makes the section visible. The first row of a
	 * section gets tab03 and later rows get tab02, and updateItemBackgrounds later fixes up each
	 * section's last row. A category outside 0 to 5 is added to no section, keeps itemSize at 0
	 * and gets tab02.
	 */
	public final void addDetailItem(DetailItemView item) {
		int itemSize = 0;
		switch(item.itemType) {
		case 0: // phone
			if(phoneLayout.getVisibility() != View.VISIBLE) {
				phoneLayout.setVisibility(View.VISIBLE);
			}
			phoneItems.add(item);
			phoneLayout.addView(item.itemView);
			itemSize = phoneItems.size();
			break;
		case 1: // email
			if(emailLayout.getVisibility() != View.VISIBLE) {
				emailLayout.setVisibility(View.VISIBLE);
			}
			emailItems.add(item);
			emailLayout.addView(item.itemView);
			itemSize = emailItems.size();
			break;
		case 3: // address
			if(addressLayout.getVisibility() != View.VISIBLE) {
				addressLayout.setVisibility(View.VISIBLE);
			}
			addressItems.add(item);
			addressLayout.addView(item.itemView);
			itemSize = addressItems.size();
			break;
		case 2: // im
			if(imLayout.getVisibility() != View.VISIBLE) {
				imLayout.setVisibility(View.VISIBLE);
			}
			imItems.add(item);
			imLayout.addView(item.itemView);
			itemSize = imItems.size();
			break;
		case 5: // day
			if(dayLayout.getVisibility() != View.VISIBLE) {
				dayLayout.setVisibility(View.VISIBLE);
			}
			dayItems.add(item);
			dayLayout.addView(item.itemView);
			itemSize = dayItems.size();
			break;
		case 4: // note
			if(otherLayout.getVisibility() != View.VISIBLE) {
				otherLayout.setVisibility(View.VISIBLE);
			}
			otherItems.add(item);
			otherLayout.addView(item.itemView);
			itemSize = otherItems.size();
			break;
		}

        if (1 == itemSize){
        	item.rowLayout.setBackgroundResource(R.drawable.tab03);
        } else {
        	item.rowLayout.setBackgroundResource(R.drawable.tab02);
        }
	}
	
	/**
	 * Linear scan that returns the first friend whose contactsId equals id, or null when none
	 * does.
	 */
	public final Friend findFriendByContactsId(ArrayList<Friend> friendList, long id) {
		for (Friend f : friendList) {
			if (f.contactsId == id) {
				return f;
			}
		}
		return null;
	}
	
	/**
	 * When the microphone permission is not yet granted, the permission check returns false and
	 * this returns; the onAllowed callback calls start again with the same bean, and a denial does
	 * nothing. It also returns early when checkNetworkAvailable returns true.
	 */
	public final void start(final PhoneBean bean) {
	    if (!checkAndRequestPermissions("ContactsDetailsShowActivityClickCall", "microphone", true,
                new String[] {android.Manifest.permission.RECORD_AUDIO},
                new PermissionManager.ResultCallback() {
                    @Override
                    public void onAllowed(PermissionManager.RequestResult result) {
                        start(bean);
                    }

                    @Override
                    public void onDenied(PermissionManager.RequestResult result, boolean shouldNotAskAgain) {

                    }
                })) {
	        return;
	    }
        if(TelviVexUtil.checkNetworkAvailable(this)) {
            return;
        }
        Intent intent = new Intent(this, PrivateCallActivity.class);
        // Special-country own numbers split the dialled number with PhoneNumberUtils. Otherwise
        // the number is normalised: "8613800000000" becomes country "86" and number "13800000000";
        // "+15551234567" becomes "1" and "5551234567", sent as "15551234567".
        if(PhoneNumberUtils.isSpecialCountry(bean.countryCode)) {
            intent.putExtra("phoneNumber", PhoneNumberUtils.getCountryCodeAndNumber(currentPhone));
            intent.putExtra("targetCountryCode", String.valueOf(PhoneNumberUtils.getCountryCode(currentPhone)));
            intent.putExtra("localCountryCode", String.valueOf(bean.countryCode));
            intent.putExtra("localNumber", bean.phoneNumber);
        } else {
            String countryCode = "86";
            String calledNumber = currentPhone;
            if (currentPhone.startsWith("86")) {
                calledNumber = currentPhone.substring(2, currentPhone.length());
                calledNumber = calledNumber.trim();
            } else if (currentPhone.startsWith("+86")) {
                calledNumber = currentPhone.substring(3, currentPhone.length());
                calledNumber = calledNumber.trim();
            } else if (currentPhone.startsWith("+1")) {
                calledNumber = currentPhone.substring(2, currentPhone.length());
                calledNumber = calledNumber.trim();
                countryCode = "1";
            } else {
                // When the domain is not "CN", the first character is dropped and the country
                // becomes "1", so "15551234567" is also sent as "15551234567"; under "CN" the
                // number keeps country "86" unchanged.
                if (!"CN".equals(PhoneCallUtil.getDomainName(this))) {
                    calledNumber = currentPhone.substring(1, currentPhone.length()); // drop the first character
                    calledNumber = calledNumber.trim();
                    countryCode = "1";
                }
            }
            intent.putExtra("phoneNumber", countryCode + calledNumber);
            intent.putExtra("targetCountryCode", countryCode);
            intent.putExtra("localCountryCode", String.valueOf(bean.countryCode));
            intent.putExtra("localNumber", bean.phoneNumber);
        }

        startActivity(intent);
    }

    // Moves the contact between hidden and phone contacts and updates the matched friend data
    public class ContactSaveThread extends Thread {
        /**
         * The constructor stores the target hidden state in b, the caller's fromType in c, and
         * whether the call came from the first-time save path in d.
         */
        public boolean d = false;
        public boolean b;
        public int c;

        public ContactSaveThread(boolean b, int fromType, boolean isCallFromSaved) {
            this.b = b;
            this.c = fromType;
            this.d = isCallFromSaved;
        }

        @Override
        public void run() {
            ArrayList<Friend> authorityList = MatchedFriendTable.getFriendsByAuthorityId(UserSession.getInstance().getCurrentUserId(),
                    ContactsDetailsShowActivity1.this);
            MessagePurger messagePurger = new MessagePurger();

            // The lookup uses the contact id from before the move, since updatePhoto returns a new
            // id.
            Friend authorityFriend = findFriendByContactsId(authorityList, contactDetail.contactId);
            long oldContactsId = contactDetail.contactId;
            long newContactsId = ContactsUpdateUtil.updatePhoto(contactDetail, b, ContactsDetailsShowActivity1.this);

            // update contact from phone system && contact from hidden
            if(!b && newContactsId > 0 && null != UserSession.getInstance().getActiveContacts()) {
                UserSession.getInstance().getActiveContacts().removeById(oldContactsId);
            }

            // update friend's priority source
            if(authorityFriend != null && newContactsId > 0) {
                // Points the matched friend at the new contact id and hidden state, then asks the
                // main thread to broadcast the change.
                MatchedFriendTable.updateLocalIdAndHidden(authorityFriend.id, newContactsId, b, ContactsDetailsShowActivity1.this);
                Message msg = handler.obtainMessage();
                msg.what = MSG_UPDATE_MATCHFRIEND_DATA;
                handler.sendMessage(msg);
            }

            if(newContactsId > 0 && !b) {
                // purge messages for each phone number
                if(null != contactDetail.numbers) {
                    for (int i = 0; i < contactDetail.numbers.size(); i++) {
                        String phone = contactDetail.numbers.get(i).number;
                        if(!TextUtil.isEmpty(phone)) {
                            // callEnabled is false only after the user chose delete in the second
                            // convert dialog.
                            if (callEnabled) {
                                messagePurger.purgeMessages(ContactsDetailsShowActivity1.this, phone,
                                        userInfo.getCurrentUserId(),
                                        oldContactsId);
                            } else {
                                messagePurger.purgeGroupMessages(ContactsDetailsShowActivity1.this, phone,
                                        userInfo.getCurrentUserId(),
                                        oldContactsId);
                            }
                        }
                    }
                }
            }

            // Posted whether or not the move succeeded, so the handler can dismiss the progress
            // dialog; "hasMove" tells it which case happened.
            Message msg = handler.obtainMessage();
            msg.what = MSG_START_MOVE;
            msg.arg1 = this.d?1:0;
            Bundle bundle = new Bundle();
            bundle.putInt("fromType", c);
            bundle.putBoolean("hasMove", newContactsId > 0 ? true : false);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    // Deletes the contact and its messages, then reloads the contacts list
    public class ContactReloadThread extends Thread {
        public ContactReloadThread() {
        }

        @Override
        public void run() {
            // Keeps a local reference to the contact being deleted, so every step works on the
            // same object.
            ContactDetails delContactDetail = contactDetail;
            int delUserId = UserSession.getInstance().getCurrentUserId();
            MessagePurger messagePurger = new MessagePurger();
            new CallRecordCleaner();
            boolean hasMove = false;
            ArrayList<Friend> authorityList = MatchedFriendTable.getFriendsByAuthorityId(delUserId,ContactsDetailsShowActivity1.this);
            UserSession.getInstance().getContacts().removeContact(delContactDetail,ContactsDetailsShowActivity1.this);

            // purge messages for each phone number
            if(null != delContactDetail.numbers) {
                for(int i=0; i<delContactDetail.numbers.size(); i++) {
                    String phone = delContactDetail.numbers.get(i).number;
                    if(!TextUtil.isEmpty(phone)) {
                        messagePurger.purgeGroupMessages(ContactsDetailsShowActivity1.this, phone, delUserId,
                                delContactDetail.contactId);
                    }
                }
            }

            Friend friend = findFriendByContactsId(authorityList, delContactDetail.contactId);
            if(friend != null) {
                MatchedFriendTable.deleteByLocalId(delContactDetail.contactId, ContactsDetailsShowActivity1.this);
                hasMove = true;
            }

            // The matched-friend broadcast is requested only when a row was actually deleted.
            if(hasMove) {
                Message msg = handler.obtainMessage();
                msg.what = MSG_UPDATE_MATCHFRIEND_DATA;
                handler.sendMessage(msg);
            }

            Message msg = handler.obtainMessage();
            msg.what = MSG_CONTACTS_RELOAD;
            handler.sendMessage(msg);
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
	  	case 0:
    		if(resultCode == Activity.RESULT_OK) {
    			// The invite text is invite_message_content filled with the account's public user
    			// id. With a usable SIM, hidden contacts go through sendInvite and others through
    			// the SMS composer; without one the composer is used.
    			String number = data.getStringExtra("phoneNumber");
           	 	if(PhoneCallUtil.simEnabled) {
           	 		String msgContent = String.format(getResources().getString(R.string.invite_message_content), Long.valueOf(userInfo.getSettingsStore().publicUserId));
                    if(contactDetail.local){
                    	PhoneCallUtil.sendInvite(ContactsDetailsShowActivity1.this, number, msgContent);
                    
                    } else {
                    	PhoneCallUtil.openSmsComposer(number, msgContent, ContactsDetailsShowActivity1.this);
                    }
           	 } else {
                 String msgContent = String.format(getResources().getString(R.string.invite_message_content), Long.valueOf(userInfo.getSettingsStore().publicUserId));
                 PhoneCallUtil.openSmsComposer(number, msgContent, ContactsDetailsShowActivity1.this);
           	 }
    		}
	   		 break;
		case 10:
			if (RESULT_OK == resultCode) {
				String phoneNumber = data.getStringExtra("phone_number");
				// An empty returned number opens a plain SMS chat with currentPhone; otherwise a
				// virtual-number chat sends from the returned number.
				if(TextUtil.isEmpty(phoneNumber)) {
					PhoneCallUtil.openSmsChat(ContactsDetailsShowActivity1.this, currentPhone);
				} else {
					PhoneCallUtil.openVirtualChat(ContactsDetailsShowActivity1.this, currentPhone, phoneNumber, currentPhone);
				}
			}
			break;
		case 11:
			if (RESULT_OK == resultCode) {
				PhoneBean bean = (PhoneBean) data.getParcelableExtra("phone_item");

				// The "is_show_sim" filter string means the user chose the SIM, so it dials
				// directly or shows a toast; any other choice goes through start.
				if (!TextUtil.isEmpty(bean.filterString) && bean.filterString.equals("is_show_sim")) {
					if (PhoneCallUtil.simEnabled) {
						PhoneCallUtil.callNumber(ContactsDetailsShowActivity1.this, currentPhone);
					} else {
						Toast.makeText(ContactsDetailsShowActivity1.this, R.string.contactsdetailshow_activity_unuse_SIM, Toast.LENGTH_SHORT).show();
					}
				} else {
					start(bean);
				}
			}
			break;
		case 2:
			if(resultCode == 3) {
				data.getExtras().getString("selectGroup");
			}
			break;
			
		case 1:	// returned from the edit activity
			// Result 99 means the editor saved. All rows and lists are cleared so refreshViews
			// does not duplicate them, and the contact is reloaded from the id and store the
			// editor returned. loadContactDetail runs before refreshViews because refreshViews
			// reads contactDetailItems. The screen then returns RESULT_OK and closes.
			if(resultCode == 99) {
				phoneLayout.removeAllViews();
				phoneItems.clear();
				emailLayout.removeAllViews();
				emailItems.clear();
				addressLayout.removeAllViews();
				addressItems.clear();
				imLayout.removeAllViews();
				imItems.clear();
				dayLayout.removeAllViews();
				dayItems.clear();
				otherLayout.removeAllViews();
				otherItems.clear();
				contactsId = data.getLongExtra("contacts_id", -1);
				contactsFromHidden = data.getBooleanExtra("contacts_from", false);
				contactsUpdate = data.getBooleanExtra("contacts_update", false);
				loadContactDetail();
				friend = null;
				searchUsersOfPhones();
				refreshViews();
				Intent intent = new Intent(ContactsDetailsShowActivity1.this, FriendActivity.class);
				intent.putExtra("isFromHidden", contactsFromHidden);
				intent.putExtra("group_id", groupId);
				intent.putExtra("contacts_update", contactsUpdate);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
			break;
		}
	}

	/**
	 * Sets the checkbox to the contact's current store (checked and locked for hidden contacts).
	 * This is the state onBackPressed compares against to detect a pending move. It then adds a
	 * row for each entry with a non-blank number and shows the call/SMS tip when there is at least
	 * one phone row.
	 */
	public final void refreshViews() {
		loadContactPhoto();
		nicknameText.setText(contactDetail.displayName);
		if(contactsFromHidden) {
			encryptedCheckBox.setChecked(true);
			lockImage.setVisibility(View.VISIBLE);
			nicknameValue.setText(contactDetail.nickName.trim());
			if(TextUtil.isEmpty(contactDetail.nickName.trim())) {
				nicknameLayout.setVisibility(View.GONE);
			} else {
				nicknameLayout.setVisibility(View.VISIBLE);	
			}
		} else {
			encryptedCheckBox.setChecked(false);
			lockImage.setVisibility(View.GONE);
		}
		if(contactDetailItems != null && contactDetailItems.size() != 0) {
			for(PhoneNumber2 nvp : contactDetailItems) {
				if(nvp.number != null && !TextUtil.isEmpty(nvp.number.trim())) {
					int itemType = nvp.category;
					int itemIndex = nvp.typeCode;
					String itemValue = nvp.number;
					
					DetailItemView item = new DetailItemView(itemType, itemIndex, itemValue);
					addDetailItem(item);
				}
			}
			updateItemBackgrounds();
		}

        if (phoneItems != null && !phoneItems.isEmpty()) {
            callSmsTip.setVisibility(View.VISIBLE);
        } else {
            callSmsTip.setVisibility(View.GONE);
        }

		// Run last, after the phone rows exist.
		updatePhoneCodeTip();
	}

	/**
	 * The tip is hidden by default. It shows only when a stored phoneCode is non-empty, is not
	 * "1", and the user has no active TelviVex number. For contacts with no linked app user it
	 * becomes a clickable invite routed through onClick; otherwise it is only text.
	 */
	public final void updatePhoneCodeTip() {
		callSmsTip1.setVisibility(View.GONE);
		String phoneCode = PreferenceStore.getString2("phoneCode", this);
		if (TextUtil.isEmpty(phoneCode)) {
			return;
		}

		boolean phoneActivated = TelviVexTableOperation.hasActiveTelviVex(""+userInfo.getCurrentUserId());
		if (!"1".equals(phoneCode)
				&& !phoneActivated) {
			callSmsTip1.setVisibility(View.VISIBLE);
			if (contactDetail.friendId == 0) {
				callSmsTip1.setTextColor(getResources().getColor(R.color.message_pop_lock_titlecolor));
				callSmsTip1.setOnClickListener(this);
				callSmsTip1.setText(R.string.contactsdetailshow_sms_call_tip2);
			} else {
            	callSmsTip1.setText(R.string.contactsdetailshow_sms_call_tip1);
            }
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KexinApp application = (KexinApp) getApplication();
		// When the app session never started, the activity closes before any view or data setup
		// runs.
		if (!KexinApp.sessionStarted) { // if init failed, just skip this activity
			Logger.logInfo("MainActivity", "app not initialized, skip");
			finish();
			return;
		}

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contacts_detail_show);
		initViews();
		initData();
		refreshViews();
		searchUsersOfPhones();
		// Only hidden contacts get the call-log receiver, matching refreshCallInfo, which only
		// finds recent calls for them.
		if (contactsFromHidden)	registerContactReceiver();
	}

	
	/**
	 * Decodes the stored bytes and rounds the corners with radius 20 in a task posted to the image
	 * view. Errors in decoding or rounding are logged and the current image is kept. The default
	 * head image is used only when there are no bytes.
	 */
	public final void loadContactPhoto() {
		byte[] photoData = contactDetail.loadPhotoBytes(this);
		if(photoData != null && photoData.length > 0) {
			try {
			    final Bitmap finalBitmap = BitmapFactory.decodeByteArray(photoData, 0, photoData.length, null);
			    photoImage.post(new Runnable() {
			        @Override
			        public void run() {
			            Bitmap bitmap = null;
			            try {
			                if (finalBitmap != null) {
			                    bitmap = BitmapUtils.toRoundedBitmap(finalBitmap, 20);
			                }
			            } catch (Throwable e) {
			                Logger.logError(ContactsDetailsShowActivity1.class.getSimpleName(), "BitmapUtil.toRoundCorner OOM");
			            }
			            if (bitmap != null) {
			                photoImage.setImageBitmap(bitmap);
			            }
			        }
			    });
			} catch (Throwable t) {
			    Logger.logException(t);
			}
		} else {
			photoImage.setImageResource(R.drawable.new_head_bg);
		}
	}
	
	/**
	 * No numbers gives a toast. A known friend not yet in the friend store gets the invite dialog;
	 * a friend already present and found by findByKid gets an "already a friend" notice. With no
	 * friend, InviteKexinActivity opens with request code 0, and its picked number comes back to
	 * onActivityResult.
	 */
	public final void inviteOrMessage() {
		List<PhoneNumber2> phoneList = contactDetail.numbers;
		if(phoneList == null || phoneList.isEmpty()) {
			Toast.makeText(ContactsDetailsShowActivity1.this, R.string.contactsdetailshow_activity_set_mobile, Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(friend != null) {
			if(userInfo.getFriendStore().getFriend(friend.userId) == null) {
				showActionDialog(0);
			} else {
				Friend virtualFriend = friendManager.findByKid(friend.userId);
				if(virtualFriend != null) {
					MessageDialog dialog = new MessageDialog(this);
					dialog.setTitle(R.string.warning);
					dialog.setMessage(R.string.findfriends_friend_in_friendlist);
					dialog.setSingleButton(R.string.ok, null);
					dialog.show();
				}
			}
		} else {
			Intent intent = new Intent(ContactsDetailsShowActivity1.this, InviteKexinActivity.class);
			intent.putExtra("contactId", contactDetail.contactId);
			intent.putExtra("isHidden", contactDetail.local);
			startActivityForResult(intent, 0);
			// The zoom transition is applied only above API level DONUT.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
				overrideTransition(this, R.anim.zoomin, R.anim.zoomout);
			}
		}
	}

	/**
	 * Applies the transition to the given activity, or to this one when it is null.
	 */
	private void overrideTransition(Activity activity, int enterAnim, int exitAnim) {
		if (activity != null) {
			activity.overridePendingTransition(enterAnim, exitAnim);
		} else {
			overridePendingTransition(enterAnim, exitAnim);
		}
	}

}
