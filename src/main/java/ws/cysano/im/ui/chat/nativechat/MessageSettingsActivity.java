/*
 * Per-chat message settings screen with a font-size label, a chat background picker,
 * send-original-photo and synchronized-delete switches, and a row of member avatars ending in an
 * add button. onCreate binds the views, then loadIntentData reads the chat identity from the
 * Intent and loads the ChatGroup record, which seeds both switches and the background path;
 * updateLayoutVisibility then hides rows according to groupType. onResume refreshes the font label
 * and rebuilds the member row. Switch changes are written as "1"/"0" strings into ChatGroupTable
 * columns. A background picked in ChatBgSetActivity returns through onActivityResult and is stored
 * in the FriendTable, CircleDao or ChatGroupTable, chosen by groupType.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.telvivex.db.PhotoDao;
import app.telvivex.db.ChatGroupTable;
import j.a.a.g.model.NumberInfo;
import app.telvivex.db.CircleMemberDao;
import app.telvivex.db.CircleDao;
import app.telvivex.db.FriendTable;
import app.telvivex.db.ChatPersonalSettings;
import app.session.UserSession;
import user.profile.UserProfile;
import app.circle.msg.GroupMemberInfo;
import app.circle.msg.GroupRequest;
import app.util.AsyncImageLoader;
import app.util.TextUtil;
import app.util.BitmapUtils;
import app.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.ui.friends.ChooseFriendActivity;
import ws.cysano.im.ui.others.ChatBgSetActivity;
import ws.cysano.im.ui.others.ChatFontSizeActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;

public class MessageSettingsActivity extends BaseActivity implements View.OnClickListener{
	public RelativeLayout chatFontSizeLayout, chatBackgroundLayout;

	public TextView chatFontSizeText;
	/**
	 * Starts empty, is set by loadBackgroundPath and replaced in onActivityResult; it is handed to
	 * ChatBgSetActivity as the "bgPath" extra.
	 */
	public String backgroundPath = "";
	public CMCheckBox originalPicCheckBox, syncDeleteCheckBox;
	public TextView syncDeleteTip;
	public RelativeLayout syncDeleteLayout;
	public RelativeLayout originalPicLayout;
	public TextView originalPicTip;
	public RelativeLayout addMemberLayout;
	/**
	 * 1 means checked and any other value unchecked, matching setOriginalPicChecked; persisted
	 * into column data2.
	 */
	public int sendOriginalPhoto;
	/**
	 * Same 1/0 convention as sendOriginalPhoto, persisted into column data1.
	 */
	public int synchronizedDelete;

	public ChatGroup chatGroup;
	/**
	 * Parsed from chatGroup.groupId and left at 0 when there is no record or the text is not a
	 * number; 0 makes loadBackgroundPath skip the per-chat lookup and onActivityResult skip
	 * storing the new background.
	 */
	public long groupId;

	public TableRow memberRow;
	public ArrayList<GroupMemberInfo> memberList;
	/**
	 * Decides the form of the "id" extra: a numeric string giving contactId when true, or an
	 * Object[] of member ids when false.
	 */
	public boolean senderPart;
	public int chatGroupId;
	/**
	 * -1 when the Intent carries no "groupType" extra.
	 */
	public int groupType;
	/**
	 * Only filled when senderPart is true; otherwise it stays 0, including when it is used for the
	 * groupType 10 lookup.
	 */
	public long contactId;
	/**
	 * Each element is cast to Long in refreshMemberList, so any other element type throws
	 * ClassCastException there.
	 */
	public Object[] memberIds;
	public AsyncImageLoader avatarLoader;
	public long myUserId;
	public long chatGroupOwnerId;

	/**
	 * Shared by both switches: maps the checked state to 1 or 0, re-applies it to the checkbox,
	 * and writes it as text into the chat group row. When chatGroup is null, nothing is persisted
	 * and the value lives only in the field until the screen closes.
	 */
	public CMCheckBox.OnCheckedChangeListener checkedChangeListener = new CMCheckBox.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CMCheckBox buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.message_setting_orignialpic_checkbox: {
				if (isChecked) {
					sendOriginalPhoto = 1;
				} else {
					sendOriginalPhoto = 0;
				}
				updateOriginalPicCheck(MessageSettingsActivity.this, sendOriginalPhoto);

				if (chatGroup != null) {
					ChatGroupTable
							.updateStringColumn(MessageSettingsActivity.this,
									chatGroup.id, sendOriginalPhoto + "",
									"data2");
				}
				break;
			}
			case R.id.message_setting_sycdelete_checkbox: {
				if (isChecked) {
					synchronizedDelete = 1;
				} else {
					synchronizedDelete = 0;
				}
				updateSyncDeleteCheck(MessageSettingsActivity.this, synchronizedDelete);
				if (chatGroup != null) {
					ChatGroupTable
							.updateStringColumn(MessageSettingsActivity.this,
									chatGroup.id, synchronizedDelete + "",
									"data1");
				}
				break;
			}
			}
		}
	};

	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, as Android requires window features
		// to be set before content is added.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.message_setting_layout);
		setCommonTitle(getString(R.string.message_setting_title));

		// findViews must precede loadIntentData because loading the record sets the checkboxes,
		// and updateLayoutVisibility comes last because it reads groupType.
		findViews();
		loadIntentData();
		onSetupComplete();

		updateLayoutVisibility();

	}

	public final void onSetupComplete() {
	}

	/**
	 * Only groupType 0 keeps the sync-delete row, so a missing extra (-1) hides it too. Type 3
	 * also hides add-member, type 2 hides the background row, and type 10 hides sync-delete,
	 * add-member and original-photo.
	 */
	public final void updateLayoutVisibility() {

		if (groupType != 0) {
			syncDeleteTip.setVisibility(View.GONE);
			syncDeleteLayout.setVisibility(View.GONE);
		}

		if (3 == groupType) {
			addMemberLayout.setVisibility(View.GONE);
		}

		if (2 == groupType) {
			chatBackgroundLayout.setVisibility(View.GONE);
		}

		if (10 == groupType) {
			syncDeleteLayout.setVisibility(View.GONE);
			syncDeleteTip.setVisibility(View.GONE);
			addMemberLayout.setVisibility(View.GONE);
			originalPicLayout.setVisibility(View.GONE);
			originalPicTip.setVisibility(View.GONE);
		}
	}

	public final void loadIntentData() {
		myUserId = UserSession.getInstance().getSettingsStore().userId;
		avatarLoader = new AsyncImageLoader(this, R.drawable.contact_friend_bg);
		Intent intent = getIntent();
		senderPart = intent.getBooleanExtra("senderPart",
				false);
		groupType = intent.getIntExtra("groupType", -1);

		// Long.parseLong throws NumberFormatException when the "id" extra is absent or not a
		// number.
		if (senderPart) {
			contactId = Long.parseLong(intent
					.getStringExtra("id"));
		} else {
			memberIds = (Object[]) intent
					.getSerializableExtra("id");
		}

		chatGroupId = intent.getIntExtra("chatGroupId", 0);

		if (10 == groupType) {
			chatGroupOwnerId = intent
					.getLongExtra("chatGroupOwnerId", 0L);
			// Chats of type 10 are found by group, owner and current user rather than by row id.
			chatGroup = ChatGroupTable.getByGroupAndOwner(this, contactId,
					chatGroupOwnerId, groupType, UserSession.getInstance()
							.getCurrentUserId());
		} else {
			chatGroup = ChatGroupTable.getById(this, chatGroupId);
		}

		if (chatGroup != null) {
			try {
				// An unparseable groupId is ignored and leaves groupId at 0.
				groupId = Long.parseLong(chatGroup.groupId);
			} catch (NumberFormatException e) {
			}
			sendOriginalPhoto = chatGroup.sendOriginalPhoto;
			synchronizedDelete = chatGroup.synchronizedDelete;
			loadBackgroundPath();
			setOriginalPicChecked(sendOriginalPhoto);
			setSyncDeleteChecked(synchronizedDelete);
		} else {
			// Without a record, the switches keep their unchecked default and backgroundPath stays
			// empty.
			Logger.logInfo("MessageSettingsActivity", "chatGroup null . groupId = " + contactId
					+ " id = " + chatGroupId + " chatGroupOwnerId = "
					+ chatGroupOwnerId + " groupType = " + groupType);
		}
	}

	public final void findViews() {

		chatFontSizeLayout = (RelativeLayout) findViewById(R.id.message_setting_chat_font_size_relativelayout);
		// The font and background rows both route to onClick, which tells them apart by view id.
		chatFontSizeLayout.setOnClickListener(this);
		chatBackgroundLayout = (RelativeLayout) findViewById(R.id.message_setting_chat_background_relativelayout);
		chatBackgroundLayout.setOnClickListener(this);

		chatFontSizeText = (TextView) findViewById(R.id.message_setting_chat_font_size_textview);

		syncDeleteTip = (TextView) findViewById(R.id.message_setting_syndelete_tip);
		syncDeleteLayout = (RelativeLayout) findViewById(R.id.message_setting_sycdelete_relativelayout);
		originalPicCheckBox = (CMCheckBox) findViewById(R.id.message_setting_orignialpic_checkbox);
		originalPicCheckBox.setOnCheckedChangeListener(checkedChangeListener);
		syncDeleteCheckBox = (CMCheckBox) findViewById(R.id.message_setting_sycdelete_checkbox);
		syncDeleteCheckBox.setOnCheckedChangeListener(checkedChangeListener);
		memberRow = (TableRow) findViewById(R.id.row);
		addMemberLayout = (RelativeLayout) findViewById(R.id.message_setting_add_relativelayout);
		originalPicLayout = (RelativeLayout) findViewById(R.id.message_setting_orignialpic_relativelayout);
		originalPicTip = (TextView) findViewById(R.id.message_setting_originalpic_tip);
	}

	/**
	 * A per-chat path is looked up only for types 0, 3 and 10 with a non-zero groupId, and a
	 * non-empty result is kept. For example, type 2 with groupId 5 matches no branch, so
	 * backgroundPath stays "" and falls through to the user's default.
	 */
	public final void loadBackgroundPath() {
		if (0 != groupId) {
			if (groupType == 0) {
				backgroundPath = FriendTable
						.getPhotoPath(MessageSettingsActivity.this, groupId);
			} else if (3 == groupType) {
				backgroundPath = CircleDao.getCircleExtra(
						MessageSettingsActivity.this, groupId);
			} else if (10 == groupType) {
				if (chatGroup != null) {
					backgroundPath = chatGroup.backgroudPhoto;
				}
			}

			if (backgroundPath != null && !"".equals(backgroundPath)) {
				return;
			}

		}

		// fall back to the user's default chat background
		NumberInfo chatPersonalSettings = ChatPersonalSettings
				.getOrCreate(this, UserSession.getInstance().getCurrentUserId());
		if (chatPersonalSettings != null && chatPersonalSettings.label != null) {
			backgroundPath = chatPersonalSettings.label;
		} else {
			// The last fallback is the resource name as plain text, not a resolved drawable id.
			backgroundPath = "R.drawable.chat_background_01";
		}
	}

	/**
	 * extra 0 shows normal, 1 shows middle, and any other value shows large. It runs on every
	 * resume, so a change made in ChatFontSizeActivity shows on return.
	 */
	public final void updateChatFontText() {
		NumberInfo chatPersonalSettings = ChatPersonalSettings
				.getOrCreate(this, UserSession.getInstance().getCurrentUserId());
		if (chatPersonalSettings == null) {
			return;
		}

		if (chatPersonalSettings.extra == 0) {
			chatFontSizeText
					.setText(getString(R.string.appearance_chatfont_normal));
		} else if (chatPersonalSettings.extra == 1) {
			chatFontSizeText
					.setText(getString(R.string.appearance_chatfont_middle));
		} else {
			chatFontSizeText
					.setText(getString(R.string.appearance_chatfont_large));
		}
	}

	/**
	 * Rebuilds the row from scratch each time: one friend for type 0, circle members or the passed
	 * ids for types 2 and 3, and no members for other types, which get only the add button. A
	 * member whose ownerId matches a friend takes that friend's name and photo id.
	 */
	public final void refreshMemberList() {
		memberList = new ArrayList<GroupMemberInfo>();
		removeAllRowViews(memberRow);
		if (groupType == 0) {
			GroupMemberInfo memberInfo = createContact(contactId);
			if (memberInfo != null) {
				memberList.add(memberInfo);
			}
		} else {
			if (3 == groupType
					|| 2 == groupType) {
				if (senderPart) {
					ArrayList<GroupMemberInfo> list = CircleMemberDao
							.listByCircle(contactId, this);
					// The circle list replaces nothing; it is appended to the fresh empty list.
					memberList.addAll(list);
				} else {
					for (Object memberId : memberIds) {
						GroupMemberInfo memberInfo = createContact((Long) memberId);
						if (memberInfo != null) {
							memberList.add(memberInfo);
						}
					}
				}
			}
		}

		long photoId;
		for (GroupMemberInfo member : memberList) {
			long userId = member.userId;
			long ownerId = member.ownerId;
			photoId = 0;

			Friend friend = null;
			boolean friendBool = false;

			friend = UserSession.getInstance()
					.getOwnFriends().getFriendByKId(ownerId);

			if (friend != null) {
				friendBool = true;
				member.displayName = friend.getName();
				photoId = friend.phoId;
			}

			View view = createContactView(member, friendBool, photoId);

			memberRow.addView(view);
			// After the loop, the row's tag is the last member view added.
			memberRow.setTag(view);
		}

		// add button
		if (2 == groupType) {
			return;
		}

		View view = createAddButtonView();
		memberRow.addView(view);

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent;
				intent = new Intent(MessageSettingsActivity.this,
						ChooseFriendActivity.class);

				new HashSet<Long>();

				// Passes the same identity extras this screen was opened with, so
				// ChooseFriendActivity can rebuild the current group, then closes this screen.
				if (isSenderPart(MessageSettingsActivity.this)) {
					intent.putExtra("groupType", getGroupType(MessageSettingsActivity.this));
					intent.putExtra("id", ""
							+ getContactId(MessageSettingsActivity.this));
					intent.putExtra("senderPart", true);
				} else {
					intent.putExtra("senderPart", false);
					intent.putExtra("id", memberIds);
				}

				intent.putExtra("fromMessageSetting", "fromMessageSetting");
				startActivity(intent);
				finish();
			}
		});

	}

	/**
	 * The child count is read once and index 0 is removed each time, because the remaining
	 * children shift down after every removal; removing at i would skip every other view.
	 */
	public void removeAllRowViews(TableRow row) {
		int count = row.getChildCount();
		for (int i = 0; i < count; i++) {
			row.removeViewAt(0);
		}
	}

	/**
	 * Returns null when the id is not in the user's friend list; callers drop those entries.
	 */
	public final GroupMemberInfo createContact(Long contactId) {
		Friend friend = UserSession.getInstance()
				.getOwnFriends().getFriendById(contactId);
		if (friend == null) {
			return null;
		}
		GroupMemberInfo member = new GroupMemberInfo();
		member.userId = contactId;
		member.ownerId = friend.kID;
		member.displayName = friend.getName();
		return member;
	}

	/**
	 * Uses the same group_item layout as members, showing only the add icon with no name.
	 */
	public final View createAddButtonView() {
		View view = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.group_item, null);
		ImageView icon = (ImageView) view.findViewById(R.id.group_item_img);
		TextView nameText = (TextView) view.findViewById(R.id.group_item_name);

		icon.setBackgroundResource(R.drawable.new_group_add_img);

		return view;
	}

	/**
	 * The avatar is chosen in order: placeholder when sequence is NONE; own bitmap rounded with
	 * radius 20 for the current user; the friend's photo when a non-zero photoId is known; then a
	 * photo id stored for ownerId; else the placeholder. The label is the "me" string for the
	 * current user, the ownerId digits when the name is empty, otherwise the name.
	 */
	public final View createContactView(GroupMemberInfo member, boolean friend,
			long photoId) {
		View view = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.group_item, null);
		ImageView icon = (ImageView) view.findViewById(R.id.group_item_img);
		TextView nameText = (TextView) view.findViewById(R.id.group_item_name);

		// Overwrites lastResult on every rebuild with the stored photo id for this owner, 0 when
		// none is found.
		member.lastResult = PhotoDao.getPhotoIdByTarget(member.ownerId, this);

		UserProfile sp = UserSession.getInstance().getSettingsStore();
		if (member.sequence == GroupRequest.NONE) {
			icon.setBackgroundResource(R.drawable.contact_friend_bg);
		} else if (sp.userId == member.userId) {
			Bitmap selfPhoto = UserSession.getInstance().getSettingsStore()
					.getPhotoBitmap();
			if (selfPhoto != null) {
				icon.setImageBitmap(BitmapUtils.toRoundedBitmap(selfPhoto, 20));
			} else {
				icon.setImageResource(R.drawable.contact_friend_bg);
			}
		} else if (friend) {
			if (photoId != 0) {
				avatarLoader.displayImage(icon, photoId);
			} else {
				icon.setBackgroundResource(R.drawable.contact_friend_bg);
			}
		} else if (member.lastResult != 0) {
			avatarLoader.displayImage(icon, member.lastResult);
		} else {
			icon.setBackgroundResource(R.drawable.contact_friend_bg);
		}

		if (member.userId == myUserId) {
			nameText.setText(R.string.friends_me);
		} else if (TextUtil.isEmpty(member.displayName)) {
			nameText.setText(member.ownerId + "");
		} else {
			nameText.setText(member.displayName);
		}

		return view;
	}

	/**
	 * Only 1 checks the box; 0, -1 or any other value unchecks it.
	 */
	public final void setOriginalPicChecked(int status) {
		if (1 == status) {
			originalPicCheckBox.setChecked(true);
		} else {
			originalPicCheckBox.setChecked(false);
		}
	}

	public final void setSyncDeleteChecked(int status) {
		if (1 == status) {
			syncDeleteCheckBox.setChecked(true);
		} else {
			syncDeleteCheckBox.setChecked(false);
		}
	}

	/**
	 * Runs after onCreate and again after returning from the font, background or friend screens.
	 * Type 3 skips the member row, and its add row is hidden too.
	 */
	@Override
	public void onResume() {
		super.onResume();
		updateChatFontText();

		if (3 != groupType) {
			refreshMemberList();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 is the one used when opening ChatBgSetActivity from onClick.
		if (requestCode == 1) {
			if (RESULT_OK == resultCode && data != null) {
				String newBgPath = data
						.getStringExtra("bgPath");

				// Storage follows groupType: friend table for 0, circle extra for 3, column data4
				// for 10. Other types, such as 2, update only the in-memory path.
				if (0 != groupId && -1 != groupType) {
					if (groupType == 0) {
						FriendTable.setPhotoPath(MessageSettingsActivity.this,
								groupId, newBgPath);
					} else if (3 == groupType) {
						CircleDao.setCircleExtra(MessageSettingsActivity.this,
								groupId, newBgPath);
					} else if (10 == groupType) {
						if (chatGroup != null) {
							ChatGroupTable.updateStringColumn(this,
									chatGroup.id, newBgPath,
									"data4");
						}
					}
				}

				backgroundPath = newBgPath;
				// Forwards the picker's result data to whoever started this screen.
				setResult(RESULT_OK, data);
			}
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.common_title_back_rl:
			finish();
			break;
		// Opened without a result because onResume re-reads the font setting.
		case R.id.message_setting_chat_font_size_relativelayout:
			intent = new Intent();
			intent.setClass(MessageSettingsActivity.this,
					ChatFontSizeActivity.class);
			startActivity(intent);
			break;
		case R.id.message_setting_chat_background_relativelayout:
			intent = new Intent(MessageSettingsActivity.this,
					ChatBgSetActivity.class);
			intent.putExtra("bgPath", backgroundPath);
			startActivityForResult(intent,
					1);
			break;
		}
	}

	/**
	 * Static accessors give the anonymous listeners access to the activity's fields.
	 */
	public static boolean isSenderPart(MessageSettingsActivity aMessageSettingsActivity) {
		return aMessageSettingsActivity.senderPart;
	}

	public static int getGroupType(MessageSettingsActivity aMessageSettingsActivity) {
		return aMessageSettingsActivity.groupType;
	}

	public static long getContactId(MessageSettingsActivity aMessageSettingsActivity) {
		return aMessageSettingsActivity.contactId;
	}

	public static int getSynchronizedDelete(MessageSettingsActivity aMessageSettingsActivity) {
		return aMessageSettingsActivity.synchronizedDelete;
	}

	/**
	 * Returns the value just assigned.
	 */
	public static int setSynchronizedDelete(MessageSettingsActivity aMessageSettingsActivity,
			int aValue) {
		return aMessageSettingsActivity.synchronizedDelete = aValue;
	}

	/**
	 * Re-applies a 1/0 value to the sync-delete checkbox using the same rule as
	 * setSyncDeleteChecked.
	 */
	public static void updateSyncDeleteCheck(MessageSettingsActivity aMessageSettingsActivity,
			int aSynchronizedDelete) {
		aMessageSettingsActivity.setSyncDeleteChecked(aSynchronizedDelete);
	}

	public static ChatGroup getChatGroup(MessageSettingsActivity aMessageSettingsActivity) {
		return aMessageSettingsActivity.chatGroup;
	}

	public static int getSendOriginalPhoto(MessageSettingsActivity aMessageSettingsActivity) {
		return aMessageSettingsActivity.sendOriginalPhoto;
	}

	public static int setSendOriginalPhoto(MessageSettingsActivity aMessageSettingsActivity,
			int aValue) {
		return aMessageSettingsActivity.sendOriginalPhoto = aValue;
	}

	public static void updateOriginalPicCheck(MessageSettingsActivity aMessageSettingsActivity,
			int aSendOriginalPhoto) {
		aMessageSettingsActivity.setOriginalPicChecked(aSendOriginalPhoto);
	}

}
