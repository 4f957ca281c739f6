/*
 * Shows the calling record for one phone number, passed in as a HistoryBean in the "history"
 * extra, and offers calling, texting, blocking, adding a contact and deleting from that screen.
 * onCreate only binds views and reads the bean; each onResume runs refreshData, which rebuilds the
 * list adapter, loads the linked contact or stored history, marks missed calls read, and sets the
 * head picture and block helper. The call and text paths run in the same order: network check,
 * trial availability, number validity, then either a number-picker screen or the call or chat
 * screen. historyBean, contactId and historyId are shared state that refreshData fills and the
 * click handlers read.
 */
package ws.cysano.im.ui.telvivex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.DtAnalytics;
import app.call.intercept.BroadcastSender;
import app.telvivex.db.CountryCodeDatabase;
import app.telvivex.db.HiddenContactDao2;
import app.telvivex.db.PrivateHistoryTableOperation;
import app.telvivex.db.TelviVexTableOperation;
import app.permission.PermissionManager;
import app.session.UserSession;
import app.contacts.Contact;
import app.contacts.ContactDetails;
import app.contacts.PhoneNumber2;
import app.guide.GuideManager;
import j.a.a.g.model.Country;
import j.a.a.g.model.IdNameRegistry;
import app.phone.PhoneNumberUtils;
import app.phone.TelviVexDialogs;
import app.ui.adapter.BaseListAdapter;
import app.chat.blocking.ChatBlockHelper;
import app.chat.dial.CallRouter;
import app.chat.util.NetworkErrorHelper;
import app.ui.dialog.MessageDialog;
import app.phone.adapter.CallsHistoryAdapter;
import app.premium.util.PremiumFeatures;
import app.util.CallSmsAccess;
import app.util.ContactLabels;
import app.util.CountryXmlParser;
import app.util.FileUtils;
import app.util.ImageLoader;
import app.util.Logger;
import app.util.PhoneCallUtil;
import app.util.TelviVexUtil;
import app.util.TextUtil;
import app.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.telvivex.bean.HistoryBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.contacts.AddContactsActivity;
import ws.cysano.im.ui.contacts.PrivateContactDetailActivity;
import ws.cysano.im.ui.view.BaseActivity;
import static app.briveto.codec.PhoneNumberUtils.filterByCountryCode;
import static app.briveto.codec.PhoneNumberUtils.isNorthAmericaChinaMexico;
import static app.briveto.codec.PhoneNumberUtils.isSpainOrUk;
import static app.briveto.codec.PhoneNumberUtils.isUsCode;

public class PrivateHistoryActivity extends BaseActivity implements View.OnClickListener {

	public final String TAG = "PrivateHistoryActivity";

	/**
	 * Message code that loadCountryName's worker thread uses to hand its result to messageHandler.
	 */
	public final int MSG_COUNTRY_NAME = 101;

	/**
	 * Only REQUEST_PICK_PHONE has a branch in onActivityResult; results for the other request
	 * codes fall to its default branch.
	 */
	public final int REQUEST_PICK_PHONE = 201;
	public final int REQUEST_ADD_CONTACT = 202;
	public final int REQUEST_CONTACT_DETAIL = 203;
	public final int REQUEST_UNUSED = 204;

	public RecyclerView historyRecycler;
	/**
	 * Rebuilt by loadHistory on every refresh; when no contact matches, its first entry supplies
	 * historyId.
	 */
	public ArrayList<HistoryBean> historyList;
	public CallsHistoryAdapter historyAdapter;

	public TextView blockView;
	public View addView;
	public TextView phoneNumsView;
	public TextView titleRightView;
	public ImageView headPicView;

	/**
	 * Id of the first stored history entry for this number, or 0 when a contact matches or nothing
	 * is stored; refreshData uses it to decide whether loadCachedHeadPic is tried.
	 */
	public long historyId;
	/**
	 * The record this screen was opened for; its normalizedNumber keys every query here, and
	 * loadHistory replaces its displayNumber with the contact's name when a contact matches.
	 */
	public HistoryBean historyBean;
	/**
	 * Hidden-contact id found for the number, 0 when none; openContactDetail and loadHeadPic do
	 * nothing while it is 0.
	 */
	public long contactId;

	/**
	 * Recreated by setupBlockHelper on each refresh, so its label always reflects the current
	 * historyBean.
	 */
	public ChatBlockHelper blockHelper;

	/**
	 * Shared by the call and text paths, each of which assigns a fresh Intent before starting an
	 * activity.
	 */
	public Intent intent;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity, so
	 * messages posted from loadCountryName's thread are handled there.
	 */
	public Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_COUNTRY_NAME:
					TextUtil.isEmpty((String)msg.obj);
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// initViews must run before initData and bindClickListeners, since both use the views it
		// looks up; data loading waits for onResume.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_private_history);
		setCommonTitle("Calling Record");
		initViews();
		initData();
		bindClickListeners();
	}

	@Override
	public void onResume() {
		// Reloading here means the screen reflects changes made in screens opened from it, such as
		// a contact added in AddContactsActivity.
		super.onResume();
		refreshData();
	}

	public final void refreshData() {
		// Every step reads historyBean, so the "history" extra must be present when the activity
		// starts.
		setupAdapter();
		loadHistory(historyBean.normalizedNumber);
		notifyHistoryChanged();
		// loadHistory must run before this check, since it sets the historyId and contactId read
		// here and by loadHeadPic. When a record id exists and a cached entry is found, this
		// returns before loadHeadPic, after setting up blockHelper as the other path does.
		if (historyId > 0 && loadCachedHeadPic()) {
			setupBlockHelper();
			return;
		}
		loadHeadPic();
		setupBlockHelper();
	}

	public final void initViews() {
		historyRecycler = findViewById(R.id.lv_history);
		blockView = findViewById(R.id.to_block_view);
		addView = findViewById(R.id.to_add_view);
		headPicView = findViewById(R.id.head_pic_view);
		phoneNumsView = findViewById(R.id.phone_nums_view);

		// Makes the title's right-hand container visible, which then shows the red "Delete" text
		// set below.
		findViewById(R.id.common_title_right_tv_rl).setVisibility(View.VISIBLE);

		titleRightView = findViewById(R.id.common_title_right_tv);
		titleRightView.setTextColor(Color.parseColor("#FF2444"));
		titleRightView.setVisibility(View.VISIBLE);

		titleRightView.setText("Delete");
	}

	public final void initData() {
		historyList = new ArrayList<>();
		historyBean = getIntent().getParcelableExtra("history");
		// A vertical, non-reversed layout lists the newest entries as the adapter orders them.
		historyRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
	}

	public final void bindClickListeners() {
		// Only these two views get this listener here; onClick dispatches by view id.
		headPicView.setOnClickListener(this);
		addView.setOnClickListener(this);
	}

	/**
	 * Fills historyList in one of two ways. With a matching contact, it lists that contact's
	 * non-blank numbers labelled by type, with the history's own number first. For numbers [B, A,
	 * C], where A is the history number, the list becomes [A, B, C]. Without a contact, it loads
	 * the stored history for the number and starts the country-name lookup.
	 */
	public final void loadHistory(String normalizedNumber) {
		historyList.clear();
		// Reset first so a contact removed since the last refresh no longer counts as linked.
		contactId = 0;
		Contact contact = HiddenContactDao2.findContactByPhoneNumber(normalizedNumber, this);
		if (contact != null) {
			contactId = contact.contactId;
		}
		if (contactId > 0) {
			addView.setVisibility(View.GONE);
			// Forcing 0 makes refreshData skip the cached picture and load the contact's photo
			// through loadHeadPic.
			historyId = 0;
			Contact contactDetails = new ContactDetails(contactId, true, this);
			historyBean.displayNumber = contactDetails.displayName;
			if (contactDetails.numbers != null && !contactDetails.numbers.isEmpty()) {
				Map<Integer, IdNameRegistry> labels = ContactLabels.getTipLabels(this);
				Set<HistoryBean> calleeSet = new HashSet<>();
				for (PhoneNumber2 phoneNumber2 : contactDetails.numbers) {
					if (phoneNumber2.number == null || TextUtil.isEmpty(phoneNumber2.number.trim())) {
						continue;
					}
					HistoryBean bean = new HistoryBean();
					// The label text is looked up by the number's category and then by its type
					// code.
					bean.displayNumber = labels.get(phoneNumber2.category).getNameById(phoneNumber2.typeCode);
					bean.normalizedNumber = phoneNumber2.number;
					bean.rawNumber = "ME";
					// the number of this history goes first
					if (bean.normalizedNumber.equals(historyBean.normalizedNumber)) {
						calleeSet.add(bean);
					} else if (!historyList.contains(bean)) {
						historyList.add(bean);
					}
				}
				// Inserting at index 0 places the history's own number before every other number
				// of the contact.
				historyList.addAll(0, calleeSet);
				calleeSet.clear();
			}
		} else {
			// Without a contact, the first stored entry's id becomes historyId, which later
			// selects the cached avatar.
			historyList.addAll(TelviVexTableOperation.getContactHistory(normalizedNumber));
			if (historyList.isEmpty()) {
				historyId = 0;
			} else {
				historyId = historyList.get(0).historyId;
			}
			addView.setVisibility(View.VISIBLE);
			// Runs on a background thread and reports back through messageHandler, so loadHistory
			// does not wait for it.
			loadCountryName();
		}
		// An empty number leaves phoneNumsView in whatever visibility the layout gives it.
		if (!TextUtil.isEmpty(normalizedNumber)) {
			phoneNumsView.setVisibility(View.VISIBLE);
			phoneNumsView.setText(normalizedNumber);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case REQUEST_PICK_PHONE:    // for call
				// checkNumberValid returns true when the number is
				// rejected, so the call stops there.
				if (RESULT_OK == resultCode) {
					if (checkNumberValid()) {
						return;
					}
					// The picked number arrives as a PhoneBean in "phone_item"; its number and
					// country code become the caller side, while the target side comes from
					// historyBean.
					PrivatePhoneItemOfMine pitem = (PhoneBean)data.getParcelableExtra("phone_item");
					intent = new Intent(this, PrivateCallActivity.class);
					intent.putExtra("phoneNumber", historyBean.normalizedNumber);
					intent.putExtra("targetCountryCode", String.valueOf(historyBean.countryCodeLength));
					intent.putExtra("localNumber", pitem.phoneNumber);
					intent.putExtra("localCountryCode", String.valueOf(pitem.countryCode));
					startActivity(intent);
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onClick(View v) {
		// Several view ids share a branch, so the same action is reached from different layouts.
		switch (v.getId()) {
			case R.id.to_message_view:// Send message
				sendTextMessage();
				DtAnalytics.trackEventNoLabel("category_tel", "PSTN_history_text_click");
				break;
			case R.id.friends_child_sms_rl:// Send message
				sendTextMessage();
				DtAnalytics.trackEventNoLabel("category_tel", "PSTN_history_text_click");
				break;

			case R.id.to_call_view:
				dialNumber();
				DtAnalytics.trackEventNoLabel("category_tel", "PSTN_history_call_click");
				break;

			case R.id.friends_child_dial_rl:
				dialNumber();
				DtAnalytics.trackEventNoLabel("category_tel", "PSTN_history_call_click");
				break;

			case R.id.common_title_right_tv_rl:
				showDeleteConfirmDialog();
				break;

			case R.id.to_add_view:
			case R.id.add_to_contacts:// Add to contacts
			case R.id.rl_add_contact_rl:
				openAddContact();
				break;

			case R.id.common_title_back_rl:// Return
				finish();
				break;

			case R.id.iv_delete:
				// The tapped view's tag carries the list position as text; parseInt throws
				// NumberFormatException if the tag holds anything else.
				deleteHistoryItem(Integer.parseInt(v.getTag().toString()));
				break;

			case R.id.friend_info_add_photo_img:// Show contact detail
			case R.id.friend_info_id_layout:
				openContactDetail(historyBean);
				break;

			case R.id.to_block_view:// Block or unblock
				// The premium check comes first, so users without premium see the guide even when
				// offline.
				if (!PremiumFeatures.isPremiumPurchased()) {
					GuideManager.openPremiumGuide("B4", this);
					return;
				}
				// This helper stops the flow on false, while
				// TelviVexUtil.checkNetworkAvailable elsewhere stops it on true.
				if (!NetworkErrorHelper.checkNetworkAvailable(this)) {
					return;
				}
				blockNumber();
				break;

			default:
				break;
		}
	}

	/**
	 * Sends a text from the user's own number found in the first stored history entry with this
	 * callee. The number must have text trial left and, unless its area code counts as special,
	 * pass checkNumberValid. When CallSmsAccess reports the service restricted, the user picks a
	 * number in PrivatePhoneNumberSelectToUseActivity (destination type 3); otherwise the chat
	 * opens directly.
	 */
	public final void sendTextMessage() {
		if (historyBean == null) {
			return;
		}
		// Here a true result means stop, the opposite of NetworkErrorHelper's check in onClick.
		if (TelviVexUtil.checkNetworkAvailable(this)) {
			return;
		}

		List<HistoryBean> tmpList = PrivateHistoryTableOperation.getHistoryListWithFriend(
		  String.valueOf(UserSession.getInstance().getCurrentUserId()), historyBean.normalizedNumber);
		if (tmpList == null || tmpList.size() == 0) {
			return;
		}

		// The first entry's rawNumber is taken as the user's sending number, and its
		// areaCodeLength decides the special-country handling below.
		HistoryBean tmpBean = tmpList.get(0);
		if (!TelviVexTableOperation.hasAvailableTrial(
		  String.valueOf(UserSession.getInstance().getCurrentUserId()), tmpBean.rawNumber, "query_text")) {
			showUnusableNumberDialog(tmpBean.rawNumber, false, historyBean.normalizedNumber);
			return;
		}

		// For special-country numbers the validity check is skipped entirely.
		if (PhoneNumberUtils.isSpecialCountry(tmpBean.areaCodeLength)) {
		} else if (checkNumberValid()) {
			return;
		}
		String fromPhoneNumber = tmpBean.rawNumber;
		String currentUserId = String.valueOf(UserSession.getInstance().getCurrentUserId());
		PhoneBean item = TelviVexTableOperation.queryActivePhoneBean(currentUserId, fromPhoneNumber);
		final ArrayList<PhoneBean> list = TelviVexTableOperation.getPhoneBeansForUserFlagged(
		  currentUserId, "query_text", true);
		if (CallSmsAccess.isServiceRestricted(list.size(), item, "use_to_sms")) {
			intent = new Intent();
			intent.setClass(this, PrivatePhoneNumberSelectToUseActivity.class);
			intent.putExtra("title", "query_text");
			intent.putParcelableArrayListExtra("phone_list", list);
			intent.putExtra("historyBean", historyBean);
			intent.putExtra("extra_dest_type", 3);
			intent.putExtra("extra_dest_phone_number", historyBean.normalizedNumber);
			startActivity(intent);
		} else {
			// Special-country numbers open the Mc variant of the virtual chat; all others open the
			// standard one.
			if (PhoneNumberUtils.isSpecialCountry(tmpBean.areaCodeLength)) {
				PhoneCallUtil.openVirtualChatMc(this, historyBean.normalizedNumber, tmpBean.rawNumber, historyBean.displayNumber);
			} else {
				PhoneCallUtil.openVirtualChat(this, historyBean.normalizedNumber, tmpBean.rawNumber, historyBean.displayNumber);
			}
		}
	}

	public final void openAddContact() {
		Intent intent = new Intent(this, AddContactsActivity.class);
		intent.putExtra("Contacts", false);
		intent.putExtra("number", historyBean.normalizedNumber);
		// The result comes back as REQUEST_ADD_CONTACT; the new contact is picked up by the
		// refresh in onResume.
		startActivityForResult(intent, REQUEST_ADD_CONTACT);
	}

	public final void blockNumber() {
		// Does nothing until setupBlockHelper has run; the helper toggles the blacklist state and
		// updates blockView.
		if (historyBean != null && blockHelper != null) {
			blockHelper.toggleBlacklist(blockView, this);
		}
	}

	/**
	 * Deletes every stored record with this callee for the current account; only when the delete
	 * succeeds does the screen finish with RESULT_OK, otherwise it stays open.
	 */
	public final void removeHistoryRecords() {
		String accountId = String.valueOf(UserSession.getInstance().getCurrentUserId());
		if (PrivateHistoryTableOperation.deleteHistoryByCallee(accountId, historyBean.normalizedNumber)) {
			setResult(RESULT_OK);
			finish();
		}
	}

	public final void openContactDetail(HistoryBean historyBean) {
		// Returns when no contact is linked, so tapping an unknown number does nothing.
		if (contactId <= 0) {
			return;
		}
		Intent intent = new Intent(this, PrivateContactDetailActivity.class);
		intent.putExtra("from_friend_activity", false);
		intent.putExtra("contacts_id", contactId);
		intent.putExtra("contacts_from", true);
		// FLAG_ACTIVITY_CLEAR_TOP reuses an existing detail screen in the task instead of stacking
		// another one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, REQUEST_CONTACT_DETAIL);
	}

	/**
	 * Calls back from the row the user selected in the adapter: that row's rawNumber is the caller
	 * number, while the target is always this.historyBean's number. The checks run in the same
	 * order as in dialNumber, and an unrestricted call goes through startPstnCall, which also asks
	 * for the microphone.
	 */
	public void callHistoryItem(HistoryBean historyBean) {
		if (TelviVexUtil.checkNetworkAvailable(this)) {
			return;
		}
		if (historyBean == null) {
			return;
		}

		String fromPhoneNumber = historyBean.rawNumber;
		if (!TelviVexTableOperation.hasAvailableTrial(
		  String.valueOf(UserSession.getInstance().getCurrentUserId()), fromPhoneNumber, "query_min")) {
			showUnusableNumberDialog(fromPhoneNumber, true, this.historyBean.normalizedNumber);
			return;
		}

		if (checkNumberValid()) {
			return;
		}
		String currentUserId = String.valueOf(UserSession.getInstance().getCurrentUserId());
		PhoneBean item = TelviVexTableOperation.queryActivePhoneBean(currentUserId, fromPhoneNumber);
		final ArrayList<PhoneBean> list = TelviVexTableOperation.getPhoneBeansForUserFlagged(
		  currentUserId, "query_min", true);
		if (CallSmsAccess.isServiceRestricted(list.size(), item, "use_to_call")) {
			intent = new Intent();
			intent.setClass(this, PrivatePhoneNumberSelectToUseActivity.class);
			intent.putExtra("title", "query_min");
			intent.putParcelableArrayListExtra("phone_list", list);
			intent.putExtra("historyBean", this.historyBean);
			intent.putExtra("extra_dest_type", 2);
			intent.putExtra("extra_dest_phone_number", this.historyBean.normalizedNumber);
			startActivity(intent);
		} else {
			startPstnCall(fromPhoneNumber, historyBean);
		}
	}

	/**
	 * If RECORD_AUDIO is not yet granted, checkAndRequestPermissions returns false and the method
	 * stops; onAllowed then calls dialNumber again from the start, so every later check reruns
	 * after the grant.
	 */
	public final void dialNumber() {
		if (!checkAndRequestPermissions("PrivateHistoryActivityDial", "microphone", true,
		  new String[]{"android.permission.RECORD_AUDIO"},
		  new PermissionManager.ResultCallback() {
			  @Override
			  public void onAllowed(PermissionManager.RequestResult request) {
				  dialNumber();
			  }

			  @Override
			  public void onDenied(PermissionManager.RequestResult request, boolean neverAsk) {}
		  })) {
			return;
		}
		if (TelviVexUtil.checkNetworkAvailable(this)) {
			return;
		}
		List<HistoryBean> tmpList = PrivateHistoryTableOperation.getHistoryListWithFriend(
		  String.valueOf(UserSession.getInstance().getCurrentUserId()), historyBean.normalizedNumber);
		if (tmpList == null || tmpList.size() == 0) {
			return;
		}

		HistoryBean tmpBean = tmpList.get(0);
		if (!TelviVexTableOperation.hasAvailableTrial(
		  String.valueOf(UserSession.getInstance().getCurrentUserId()), tmpBean.rawNumber, "query_min")) {
			showUnusableNumberDialog(tmpBean.rawNumber, true, historyBean.normalizedNumber);
			return;
		}

		if (checkNumberValid()) {
			return;
		}

		// The caller number and its areaCodeLength both come from the first stored history entry,
		// not from historyBean.
		String fromPhoneNumber = tmpBean.rawNumber;
		String currentUserId = String.valueOf(UserSession.getInstance().getCurrentUserId());
		PhoneBean item = TelviVexTableOperation.queryActivePhoneBean(currentUserId, fromPhoneNumber);
		final ArrayList<PhoneBean> list = TelviVexTableOperation.getPhoneBeansForUserFlagged(
		  currentUserId, "query_min", true);
		if (CallSmsAccess.isServiceRestricted(list.size(), item, "use_to_call")) {
			intent = new Intent();
			intent.setClass(this, PrivatePhoneNumberSelectToUseActivity.class);
			intent.putExtra("title", "query_min");
			intent.putParcelableArrayListExtra("phone_list", list);
			intent.putExtra("historyBean", historyBean);
			intent.putExtra("extra_dest_type", 2);
			intent.putExtra("extra_dest_phone_number", historyBean.normalizedNumber);
			startActivity(intent);
		} else {
			intent = new Intent(this, PrivateCallActivity.class);
			intent.putExtra("phoneNumber", historyBean.normalizedNumber);
			// The target's countryCodeLength and the caller's areaCodeLength are sent as strings;
			// PrivateCallActivity reads them by these extra names.
			intent.putExtra("targetCountryCode", String.valueOf(historyBean.countryCodeLength));
			intent.putExtra("localNumber", tmpBean.rawNumber);
			intent.putExtra("localCountryCode", String.valueOf(tmpBean.areaCodeLength));
			startActivity(intent);
		}
	}

	/**
	 * Like dialNumber, re-enters itself with the same arguments once the microphone is granted;
	 * the call is logged to analytics only after PrivateCallActivity starts.
	 */
	public final void startPstnCall(final String fromPhoneNumber, final HistoryBean tmpBean) {
		if (!checkAndRequestPermissions("PrivateHistoryActivityClickCall", "microphone", true,
		  new String[]{"android.permission.RECORD_AUDIO"},
		  new PermissionManager.ResultCallback() {
			  @Override
			  public void onAllowed(PermissionManager.RequestResult request) {
				  startPstnCall(fromPhoneNumber, tmpBean);
			  }

			  @Override
			  public void onDenied(PermissionManager.RequestResult request, boolean neverAsk) {}
		  })) {
			return;
		}
		Intent intent = new Intent(this, PrivateCallActivity.class);
		intent.putExtra("phoneNumber", historyBean.normalizedNumber);
		intent.putExtra("targetCountryCode", String.valueOf(historyBean.countryCodeLength));
		intent.putExtra("localNumber", fromPhoneNumber);
		intent.putExtra("localCountryCode", String.valueOf(tmpBean.areaCodeLength));
		startActivity(intent);
		DtAnalytics.trackEventNoLabel("category_tel", "call_pstn_tel_call_history_events");
	}

	/**
	 * Returns true when the number is rejected, after showing an error toast. It rejects a US-type
	 * area code paired with a country code outside the group that isNorthAmericaChinaMexico
	 * accepts. It also rejects a Spain-or-UK area code whose value differs from the country code.
	 * Callers treat true as "stop".
	 */
	public final boolean checkNumberValid() {
		if (isUsCode(this.historyBean.areaCodeLength)
		  && !isNorthAmericaChinaMexico(this.historyBean.countryCodeLength)) {
			ToastUtils.showToast(this, this.getResources().getString(R.string.contact_phone_number_error));
			return true;
		}

		if (isSpainOrUk(this.historyBean.areaCodeLength)
		  && this.historyBean.areaCodeLength != this.historyBean.countryCodeLength) {
			ToastUtils.showToast(this, this.getResources().getString(R.string.contact_phone_number_error));
			return true;
		}

		return false;
	}

	/**
	 * Index 0 of the items deletes the row at the given position; choosing Cancel leaves the list
	 * as is.
	 */
	public void showDeleteMenu(final int position) {
		String[] items = new String[2];
		items[0] = "Delete";
		items[1] = getResources().getString(R.string.cancel);
		AlertDialog.Builder dlg = new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					deleteHistoryItem(position);
				}
			}
		});
		dlg.create();
		dlg.show();
	}

	/**
	 * Removes a row from the adapter only; nothing is deleted from the database here. With one row
	 * left, it finishes with RESULT_OK instead of removing it. With 3 rows, deleting position 1
	 * leaves 2 and keeps the screen open.
	 */
	public final void deleteHistoryItem(int position) {
		if (historyAdapter == null || historyAdapter.getItems().size() == 0) {
			return;
		}
		HistoryBean bean = historyAdapter.getItemAt(position);
		if (bean == null) {
			return;
		}
		if (historyAdapter.getItems().size() == 1) {
			setResult(RESULT_OK);
			finish();
			return;
		}
		historyAdapter.removeAt(position);
		// Finishes once the removal leaves the adapter empty.
		if (historyAdapter.getItems().size() == 0) {
			setResult(RESULT_OK);
			finish();
		}
	}

	public final void showDeleteConfirmDialog() {
		final MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(R.string.info);
		dialog.setMessageText(getString(R.string.private_dialog_message_sure_delete_history, historyBean.getFallbackNumber()));
		// Only Yes acts, by deleting all records for this callee; No is given no listener.
		dialog.setPositiveButton(R.string.yes, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.debugInfo("PrivateHistoryActivity", " DeleteListener22 == callee:" + historyBean.normalizedNumber);
				removeHistoryRecords();
			}
		});
		dialog.setNegativeButton(R.string.no, null);
		dialog.show();
	}

	/**
	 * Handles a caller number with no trial left. After the microphone and TelviVexDialogs checks,
	 * a number not found as an active PhoneBean is routed through CallRouter. Otherwise the user's
	 * numbers with the same country code are counted for calls or for texts, as toShowUseCall
	 * selects. Zero leads to the renew dialog; otherwise a dialog lists the alternatives.
	 */
	public final void showUnusableNumberDialog(final String currentUsedNumber, final boolean toShowUseCall,
	                                      final String targetNumber) {
		if (!checkAndRequestPermissions("PrivateHistoryActivityPrivateUnuseableDlg", "microphone", true,
		  new String[]{"android.permission.RECORD_AUDIO"},
		  new PermissionManager.ResultCallback() {
			  @Override
			  public void onAllowed(PermissionManager.RequestResult request) {
				  showUnusableNumberDialog(currentUsedNumber, toShowUseCall, targetNumber);
			  }

			  @Override
			  public void onDenied(PermissionManager.RequestResult request, boolean neverAsk) {}
		  })) {
			return;
		}
		// A false result from checkNumberAndPrompt ends the flow; that helper is left to show any
		// prompt.
		if (!TelviVexDialogs.checkNumberAndPrompt(this)) {
			return;
		}
		PhoneBean item = TelviVexTableOperation.queryActivePhoneBean(
		  String.valueOf(UserSession.getInstance().getCurrentUserId()), currentUsedNumber);
		String tips;
		if (item != null) {
			tips = item.displayName + item.getFormattedPhoneNumber();
		} else {
			tips = currentUsedNumber;
		}
		tips = getString(R.string.private_number_unuse, tips);
		if (item == null) {
			CallRouter.routeDialByNumber(UserSession.getInstance().getCurrentUserId(), currentUsedNumber, "", this, targetNumber);
			return;
		}
		// Both lists are narrowed to numbers sharing the current number's country code, so only
		// compatible replacements are offered.
		final ArrayList<PhoneBean> useCallList =
		  filterByCountryCode(item.countryCode, TelviVexTableOperation.getAllPhoneBeansForUser(
			String.valueOf(UserSession.getInstance().getCurrentUserId()), "query_min"));
		final ArrayList<PhoneBean> useTextList =
		  filterByCountryCode(item.countryCode, TelviVexTableOperation.getAllPhoneBeansForUser(
			String.valueOf(UserSession.getInstance().getCurrentUserId()), "query_text"));
		int totalItemCount = 0;
		if (toShowUseCall) {
			totalItemCount = useCallList.size();
		} else {
			totalItemCount = useTextList.size();
		}
		if (totalItemCount == 0) {
			TelviVexDialogs.showRenewDialog(this);
		} else {
			if (toShowUseCall) {
				TelviVexDialogs.showNumberNotExistDialog(useCallList, historyBean, this);
			} else {
				TelviVexDialogs.showNumberNotExistHistoryDialog(useTextList, historyBean, this);
			}
		}
	}

	public final void notifyHistoryChanged() {
		// Runs only when the record has calls to clear; it marks this callee's missed calls read
		// and broadcasts so the bottom badge count updates.
		if (historyBean.callCount > 0) {
			PrivateHistoryTableOperation.markMissedCallsRead(
			  String.valueOf(UserSession.getInstance().getCurrentUserId()), historyBean.normalizedNumber);

			Intent intent = new Intent(BroadcastSender.ACTION_UPDATE_BOTTOM_COUNT);
			// setPackage limits the broadcast to receivers in this app.
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
			// RESULT_OK tells the opening screen that read state changed, even if the user just
			// backs out.
			setResult(RESULT_OK);
		}
	}

	public final void loadHeadPic() {
		// Only a linked contact has a photo to load; contact_friend_bg is the placeholder used by
		// the loader.
		if (contactId > 0) {
			ImageLoader imageLoader = new ImageLoader(this, R.drawable.contact_friend_bg);
			imageLoader.setImageWithDiskCache(headPicView, contactId);
		}
	}

	/**
	 * Returns true whenever a cached record exists, even one without an avatar, so refreshData
	 * then skips loadHeadPic.
	 */
	public final boolean loadCachedHeadPic() {
		HistoryBean temp = TelviVexUtil.loadContactHistory(this, historyId);
		if (temp != null) {
			if (temp.avatar != null) {
				Drawable drawable = new BitmapDrawable(getResources(), temp.avatar);
				// The avatar is set as the view's background rather than as its image.
				headPicView.setBackgroundDrawable(drawable);
			}
			return true;
		}
		return false;
	}

	/**
	 * On a worker thread, parses the country list from the raw resource on every call and picks a
	 * country. When countryCodeLength is 1, the three characters after the first digit of the
	 * number decide Canada or US. For "14165550100", substring(1, 4) gives "416", which is passed
	 * to isCanadaAreaCode. Numbers of five or fewer characters find no country, and the name stays
	 * empty.
	 */
	public final void loadCountryName() {
		new Thread() {
			@Override
			public void run() {
				String countryName = "";

				List<Country> countryList = CountryXmlParser.parseCountries(getResources().openRawResource(R.raw.country_code));
				Country country = null;
				if (historyBean.countryCodeLength == 1) {
					String tmpNumber = String.valueOf(historyBean.normalizedNumber);
					if (tmpNumber.length() > 5) {
						String nxx = tmpNumber.substring(1, 4);
						// parseInt throws NumberFormatException if those three characters are not
						// all digits.
						if (CountryCodeDatabase.getInstance().isCanadaAreaCode(Integer.parseInt(nxx))) {
							country = findCountryByIso(countryList, "CA");
						} else {
							country = findCountryByIso(countryList, "US");
						}
					}
				} else {
					country = findCountryByCode(countryList, String.valueOf(historyBean.countryCodeLength));
				}
				if (country != null) {
					// The Chinese or English name is chosen by the current language.
					countryName = FileUtils.isChineseLanguage(PrivateHistoryActivity.this)
					  ? country.chineseName : country.englishName;
				}

				// obtainMessage reuses a pooled Message; the name, possibly empty, is posted back
				// to messageHandler.
				Message message = messageHandler.obtainMessage();
				message.what = MSG_COUNTRY_NAME;
				message.obj = countryName;
				messageHandler.sendMessage(message);
			}
		}.start();
	}

	/**
	 * Linear scan that returns the first country whose phoneCode equals the given code, or null
	 * when none matches.
	 */
	public final Country findCountryByCode(List<Country> countryList, String country_code) {
		// return from a list to find country object
		for (Country c : countryList) {
			if (country_code.equals(c.phoneCode)) {
				return c;
			}
		}
		return null;
	}

	public Country findCountryByIso(List<Country> countryList, String isoName) {
		// Upper-casing lets callers pass ISO names in any case; matching is against domainName.
		String iso = isoName.toUpperCase();
		// return from a list to find country object
		for (Country c : countryList) {
			if (iso.equals(c.domainName)) {
				return c;
			}
		}
		return null;
	}

	public final void setupBlockHelper() {
		if (historyBean != null) {
			blockHelper = new ChatBlockHelper();
			blockHelper.setAutoUpdate(true);
			// The record's normalizedNumber is set as the own number and its rawNumber as the
			// number to block, then refreshLabel shows the current block state in blockView.
			blockHelper.setOwnNumber(historyBean.normalizedNumber);
			blockHelper.setNumber(historyBean.rawNumber);
			blockHelper.setLabel(blockView);
			blockHelper.refreshLabel(blockView);
		}
	}

	public final void setupAdapter() {
		// A new adapter is built on every refresh from the stored history for this callee,
		// replacing the one from the previous resume.
		List<HistoryBean> list = PrivateHistoryTableOperation.getHistoryListWithFriend(
		  String.valueOf(UserSession.getInstance().getCurrentUserId()), historyBean.normalizedNumber);
		historyAdapter = new CallsHistoryAdapter(this);
		historyAdapter.setClickListener(new BaseListAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position, Object model) {
				// A plain tap on a row only opens the delete menu; calling is reached through the
				// select listener below.
				showDeleteMenu(position);
			}
		});
		historyAdapter.setSelectListener(new BaseListAdapter.OnItemSelectListener() {
			@Override
			public void onItemSelect(int action, Object model) {
				// Only HistoryBean models start a call; other models are ignored.
				if (model != null && model instanceof HistoryBean) {
					callHistoryItem((HistoryBean)model);
				}
			}
		});
		historyRecycler.setAdapter(historyAdapter);
		historyAdapter.setItems(list);
	}
}
