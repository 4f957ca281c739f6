/*
 * Lets the user select up to five hidden contacts and then delete them or move them out of the
 * hidden list. The move and delete buttons open EditHiddenContactsPopActivity with type 1 or 2; on
 * RESULT_OK, delete asks for a final confirmation and move goes through the convert dialogs. The
 * work itself runs on a worker thread, DeleteContactsThread or SaveContactsThread, which reads
 * adapter.checkedIds and contactList and posts messages to handler. The handler, on the main
 * thread, changes contactList, sends broadcasts, clears the selection, refreshes the list and
 * dismisses the progress dialog, in the order the thread posted them.
 */
package ws.cysano.im.ui.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import app.call.intercept.BroadcastSender;
import app.session.UserSession;
import app.contacts.Contact;
import app.contacts.ContactList;
import app.contacts.ContactDetails;
import app.telvivex.db.MatchedFriendTable;
import app.contacts.adapter.ContactEditAdapter;
import app.ui.dialog.MessageDialog;
import app.chat.maintenance.MessagePurger;
import app.util.ClickDebounce;
import app.util.ContactsUpdateUtil;
import app.util.LoadingDialog;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;

public class EditHiddenContactsActivity extends BaseActivity implements View.OnClickListener {
	private StretchListView contactListView;
	private ContactList contactList;
	private ContactEditAdapter adapter;
	private Button moveButton, deleteButton;
	/**
	 * Request codes that tell onActivityResult which pop screen returned.
	 */
	private final int requestDelete = 1;
	private final int requestMove = 2;
	private LoadingDialog progressDialog = null;

	// -----------progress msg---------------
	private static final int msgRefreshList = 0x0333;
	private static final int msgSaveDone = 0x0444;
	private static final int msgDeleteDone = 0x0555;
	private static final int msgContactDeleted = 0x0666;
	private static final int msgContactMoved = 0x0777;
	/**
	 * showDeleteConfirm shows its dialog only for this mode, and it is the only mode passed to it.
	 */
	private final int modeNone = 0;

	private final static int convertAskAction = 0x20000001;
	private final static int convertChooseAction = 0x20000002;

	/**
	 * Read by SaveContactsThread: true purges a moved contact's messages with purgeMessages, false
	 * with purgeGroupMessages.
	 */
	private boolean saveOnConvert = true;

	/**
	 * Built with the activity, so it runs on the main thread's looper; every list change and
	 * dialog update from the worker threads goes through it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msgRefreshList:
				// Posted only when a matched friend row was deleted or relinked, and at most once
				// per batch.
				BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_MATCHFRIEND_DATA, EditHiddenContactsActivity.this);
				break;
			case msgContactDeleted:
				// Runs once per deleted contact, posted by the thread before that contact's
				// messages are purged.
				contactList.removeContact((Contact) msg.obj, EditHiddenContactsActivity.this);
				break;
			case msgContactMoved:
				// A moved contact already carries its new id here; it is removed by the object the
				// thread posted.
				contactList.remove(msg.obj);
				break;
			case msgSaveDone:
				adapter.checkedIds.clear();
				// msg.obj is the pre-move id of the last contact processed, boxed as Long by the
				// thread, or 0 if no contact was processed.
				openContactDetail((Long) msg.obj);

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				adapter.notifyDataSetChanged();
				break;
			case msgDeleteDone:
				adapter.checkedIds.clear();

				refreshList();

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_hidden_contacts);
		setCommonTitle(getString(R.string.ncontact_edit_contact));
		initViews();
		initAdapter();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void initViews() {
		deleteButton = (Button) findViewById(R.id.delete_btn);
		moveButton = (Button) findViewById(R.id.move_btn);
		contactListView = (StretchListView) findViewById(R.id.contcats_listview);
		contactListView.setDivider(null);
		deleteButton.setOnClickListener(this);
		moveButton.setOnClickListener(this);

		// Both actions stay disabled until at least one row is selected.
		moveButton.setEnabled(false);
		deleteButton.setEnabled(false);
	}

	private void initAdapter() {
		// The screen's own list, changed only on the main thread: the session list also changes
		// on the worker threads (ContactsUpdateUtil.updatePhoto takes a moved contact out of it).
		contactList = new ContactList();
		for (Contact contact : UserSession.getInstance().getContacts()) {
			contactList.addIfAbsent(contact);
		}
		adapter = new ContactEditAdapter(this, contactList);
		contactListView.setAdapter(adapter);
		contactListView.setOnItemClickListener(itemClickListener);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.move_btn:
			Intent intent = new Intent(EditHiddenContactsActivity.this, EditHiddenContactsPopActivity.class);
			intent.putExtra("type", 1);
			startActivityForResult(intent, requestMove);
			break;
		case R.id.delete_btn:
			intent = new Intent(EditHiddenContactsActivity.this, EditHiddenContactsPopActivity.class);
			intent.putExtra("type", 2);
			startActivityForResult(intent, requestDelete);
			break;
		case R.id.common_title_back_rl:
			setResult(RESULT_OK);
			finish();
			break;
		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// The row's tag is the adapter's ViewHolder, which carries the check image and the
			// contact id shown in that row.
			ContactEditAdapter.ViewHolder holder = (ContactEditAdapter.ViewHolder) arg1.getTag();
			ImageView imageView = holder.checkImage;
			long contactId = holder.contactId;

			// checkedIds maps list position to contact id, so its positions are valid only until
			// the list changes; the done handlers clear it.
			boolean isChecked = adapter.checkedIds.containsKey(arg2);
			int size = adapter.checkedIds.size();
			// at most 5 contacts can be selected at once
			if (isChecked) {
				imageView.setBackgroundResource(R.drawable.circle_check);
				adapter.checkedIds.remove(arg2);
				// Example: with five selected, unchecking one drops the count to four and the
				// whole list is redrawn; with four, checking one reaches five and it is redrawn
				// too. Other taps only change the tapped row's image, and a tap on an unchecked
				// row while five are selected does nothing.
				if (size == 5) {
					adapter.notifyDataSetChanged();
				}
			} else {
				if (size != 5) {
					imageView.setBackgroundResource(R.drawable.circle_check_on);
					adapter.checkedIds.put(arg2, contactId);
					if (size == 4) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			// The buttons are enabled exactly when at least one contact is selected.
			if (adapter.checkedIds.size() == 0) {
				moveButton.setEnabled(false);
				deleteButton.setEnabled(false);
			} else {
				moveButton.setEnabled(true);
				deleteButton.setEnabled(true);
			}
		}
	};

	protected void showDeleteConfirm(int mode) {
		if (mode == modeNone) {
			final MessageDialog dialog = new MessageDialog(EditHiddenContactsActivity.this);
			dialog.setTitle(R.string.contacts_context_menu_delete);
			dialog.setMessage(R.string.contacts_delete_context);
			dialog.setPositiveButton(R.string.ok, new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A fast second tap is ignored, and the disabled button blocks any later tap,
					// so the delete thread starts once per dialog.
					if (ClickDebounce.isFastDoubleClick()) {
						return;
					}
					v.setEnabled(false);
					deleteSelectedContacts();
					dialog.dismiss();
				}
			});
			dialog.setNegativeButton(R.string.cancel, null);
			dialog.show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case requestDelete:
			// Only a RESULT_OK from the pop screen continues; anything else leaves the selection
			// as it was.
			if (resultCode == RESULT_OK) {
				showDeleteConfirm(modeNone);
			}
			break;
		case requestMove:
			if (resultCode == RESULT_OK) {
				showConvertDialog(convertAskAction, this);
			}
			break;
		}
	}

	private void deleteSelectedContacts() {
		if (progressDialog == null) {
			progressDialog = new LoadingDialog(this);
			// The dialog is created once and reused for later runs; it cannot be dismissed by back
			// or outside taps, only by the done handlers.
			progressDialog.setCancelable(false);
		}
		progressDialog.show();
		DeleteContactsThread thread = new DeleteContactsThread();
		thread.start();
	}

	private class DeleteContactsThread extends Thread {
		@Override
		public void run() {
			int currentUserId = UserSession.getInstance().getCurrentUserId();
			MessagePurger purger = new MessagePurger();

			MessagePurger conversationManager = new MessagePurger();

			ArrayList<Friend> friendList = MatchedFriendTable.getFriendsByAuthorityId(currentUserId, EditHiddenContactsActivity.this);

			Set<Integer> positions = adapter.checkedIds.keySet();
			Iterator<Integer> iterator = positions.iterator();

			// All selected contacts are collected before any removal is posted, so the positions
			// still index the list they were taken from.
			ArrayList<Contact> contacts = new ArrayList<Contact>();
			while (iterator.hasNext()) {
				int pos = iterator.next();
				contacts.add(contactList.get(pos));
			}

			boolean needUpdateFriends = false;

			// size equals contacts.size(), as both come from the same key set.
			int size = adapter.checkedIds.size();
			for (int i = 0; i < size; i++) {
				Contact contact = contacts.get(i);
				// The contact leaves the adapter's list on the main thread, in handler case
				// msgContactDeleted.
				handler.obtainMessage(msgContactDeleted, contact).sendToTarget();

				// Messages are purged for every non-empty number of the contact; a null number
				// list skips this step.
				if (contact.numbers != null) {
					for (int j = 0; j < contact.numbers.size(); j++) {
						String number = contact.numbers.get(j).number;
						if (!TextUtil.isEmpty(number)) {
							purger.purgeGroupMessages(EditHiddenContactsActivity.this, number, currentUserId, contact.contactId);
						}
					}
				}

				Friend friend = findFriendForContact(friendList, contact.contactId);
				if (friend != null) {
					// The matched friend row is removed by the contact's local id.
					MatchedFriendTable.deleteByLocalId(contact.contactId, EditHiddenContactsActivity.this);
					needUpdateFriends = true;
				}
			}

			if (needUpdateFriends) {
				Message message = handler.obtainMessage();
				message.what = msgRefreshList;
				handler.sendMessage(message);
			}

			// Sent even when nothing was deleted, so the progress dialog is always dismissed.
			Message message = handler.obtainMessage();
			message.what = msgDeleteDone;
			handler.sendMessage(message);
		}
	}

	private void saveSelectedContacts() {
		if (progressDialog == null) {
			progressDialog = new LoadingDialog(this);
			progressDialog.setCancelable(false);
		}
		progressDialog.show();
		SaveContactsThread thread = new SaveContactsThread();
		thread.start();
	}

	private class SaveContactsThread extends Thread {
		@Override
		public void run() {
			int currentUserId = UserSession.getInstance().getCurrentUserId();
			ArrayList<Friend> friendList = MatchedFriendTable.getFriendsByAuthorityId(currentUserId, EditHiddenContactsActivity.this);
			long contId = 0;
			MessagePurger purger = new MessagePurger();

			MessagePurger conversationManager = new MessagePurger();

			Set<Integer> positions = adapter.checkedIds.keySet();
			Iterator<Integer> iterator = positions.iterator();

			ArrayList<Contact> contacts = new ArrayList<Contact>();
			while (iterator.hasNext()) {
				int pos = iterator.next();
				contacts.add(contactList.get(pos));
			}

			boolean needUpdateFriends = false;

			int size = adapter.checkedIds.size();
			for (int i = 0; i < size; i++) {
				Contact contact = contacts.get(i);
				ContactDetails hidcontact = new ContactDetails(contact, EditHiddenContactsActivity.this, true);

				// The friend is matched on the contact's id before the move, since the move gives
				// the contact a new id.
				Friend friend = findFriendForContact(friendList, hidcontact.contactId);

				// Overwritten on each pass, so only the last contact's old id reaches msgSaveDone.
				contId = hidcontact.contactId;

				long newId = ContactsUpdateUtil.updatePhoto(hidcontact, false, EditHiddenContactsActivity.this);
				// A positive newId counts as written. Only then is the contact marked new, its
				// friend relinked, its messages purged and the contact taken off the hidden list.
				if (newId > 0 && UserSession.getInstance().getActiveContacts() != null) {
					UserSession.getInstance().getActiveContacts().removeById(contId);
				}

				if (friend != null && newId > 0) {
					// The friend row is pointed at the contact's new id.
					MatchedFriendTable.updateLocalIdAndHidden(friend.id, newId, true, EditHiddenContactsActivity.this);
					needUpdateFriends = true;
				}
				if (newId > 0 && hidcontact.numbers != null) {
					for (int j = 0; j < hidcontact.numbers.size(); j++) {
						String number = hidcontact.numbers.get(j).number;
						if (!TextUtil.isEmpty(number)) {
							if(getSaveOnConvert()) {
								purger.purgeMessages(EditHiddenContactsActivity.this, number, currentUserId, contId);
							} else {
								purger.purgeGroupMessages(EditHiddenContactsActivity.this, number, currentUserId, contId);
							}
						}
					}
				}
				// The contact takes the new id before it leaves the hidden list, on the main
				// thread, in handler case msgContactMoved.
				if (newId > 0) {
					contact.contactId = newId;
					handler.obtainMessage(msgContactMoved, contact).sendToTarget();
				}
			}
			if (needUpdateFriends) {
				Message message = handler.obtainMessage();
				message.what = msgRefreshList;
				handler.sendMessage(message);
			}
			Message message = handler.obtainMessage();
			message.what = msgSaveDone;
			message.obj = contId;
			message.arg1 = 1;
			handler.sendMessage(message);
		}
	}

	/**
	 * Linear search returning the first friend whose contactsId matches, or null when none does.
	 */
	private Friend findFriendForContact(ArrayList<Friend> friendList, long contactId) {
		for (Friend f : friendList) {
			if (f.contactsId == contactId) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Used after a delete: redraws the list and disables both buttons, since the selection was
	 * just cleared.
	 */
	private void refreshList() {
		adapter.notifyDataSetChanged();
		moveButton.setEnabled(false);
		deleteButton.setEnabled(false);
	}

	/**
	 * Broadcasts the id under contact_id with ACTION_UPDATE_FRIENDS_CONTACTS_CALLINFO, then
	 * redraws the list and disables both buttons; it starts no screen itself.
	 */
	private void openContactDetail(long id) {
		Bundle bundle = new Bundle();
		bundle.putLong("contact_id", id);
		BroadcastSender.sendBroadcastWithBundle(BroadcastSender.ACTION_UPDATE_FRIENDS_CONTACTS_CALLINFO, EditHiddenContactsActivity.this,
				bundle);
		adapter.notifyDataSetChanged();
		moveButton.setEnabled(false);
		deleteButton.setEnabled(false);
	}

	/**
	 * Ask dialog: yes saves directly and no opens the choose dialog. In the choose dialog, delete
	 * clears saveOnConvert before saving; the ask dialog sets it again, so each move starts from
	 * save.
	 */
	private void showConvertDialog(int dialogType, final EditHiddenContactsActivity activity) {
		MessageDialog dialog = null;
		switch (dialogType) {
		case convertAskAction:
			setSaveOnConvert(true);
			dialog = new MessageDialog(this);
			dialog.setTitle(R.string.info);
			dialog.setMessage(R.string.pull_in_convert_tip1);
			dialog.setPositiveButton(R.string.pull_in_convert_yes, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					saveSelectedContacts();
				}
			});
			dialog.setNegativeButton(R.string.pull_in_convert_no, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The no button opens the choose dialog, keeping saveOnConvert true unless
					// delete is tapped there.
					showConvertDialog(convertChooseAction, activity);
				}
			});
			dialog.show();
			break;
		case convertChooseAction:
			dialog = new MessageDialog(this);
			dialog.setTitle(R.string.info);
			dialog.setMessage(R.string.pull_in_convert_tip2);
			dialog.setPositiveButton(R.string.pull_in_convert_save, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					saveSelectedContacts();
				}
			});
			dialog.setNegativeButton(R.string.pull_in_convert_delete, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setSaveOnConvert(false);
					saveSelectedContacts();
				}
			});
			dialog.show();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Read from SaveContactsThread, while the main thread sets it; each setting happens before the
	 * thread starts.
	 */
	private boolean getSaveOnConvert() {
		return saveOnConvert;
	}
	
	/**
	 * Set to true by the ask dialog at the start of each move, and to false by delete in the
	 * choose dialog.
	 */
	private boolean setSaveOnConvert(boolean save) {
		return saveOnConvert = save;
	}
}
