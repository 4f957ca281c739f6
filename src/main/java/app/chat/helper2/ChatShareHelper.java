/*
 * Turns a share or forward request into either an opened chat screen or stored outgoing messages.
 * handleShare checks the target number, which comes from a contact or a typed number. It then
 * opens a chat through PhoneCallUtil or calls createGroupMessages, and it finishes the activity
 * unless it stopped early to show an error dialog or toast. createGroupMessages finds or inserts
 * the chat group for the target and owner. It rewrites each forwarded message as a new outgoing
 * one, stores it and sends a notification for it. For type-102 messages, forwardMessage copies
 * three stored file variants to fresh paths and re-encrypts the stored message column.
 */
package app.chat.helper2;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import app.call.intercept.BroadcastSender;
import app.contacts.Contact;
import app.message.secure.MediaPaths;
import app.phone.number.PhoneNumberParser;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.ChatGroupTable;
import app.ui.dialog.MessageDialog;
import app.util.DateUtil;
import app.util.PhoneCallUtil;
import app.util.TelviVexUtil;
import app.util.TextUtil;
import app.util.ToastUtils;
import app.briveto.codec.ChatGroupNotifier;
import app.briveto.codec.PhoneNumberUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PSTNPhoneNumber;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;

public class ChatShareHelper {

	/**
	 * Derives two sibling paths from the message's stored path by replacing the first "scompress"
	 * segment. For example, .../scompress/a.jpg gives .../fcompress/a.jpg and
	 * .../original/encrypttmp/a.jpg. If the segment is absent, all three copies read the same
	 * file. The stored row is re-encrypted against the new thumbnail path only when all three
	 * copies succeed. An empty message or any failed copy leaves the row as it was inserted.
	 */
	public static void forwardMessage(Context context, ChatGroupMessage forwardMsg, int authority) {
		MediaPaths paths = new MediaPaths();
		paths.prepareAudioPaths();
		String orig = forwardMsg.message;
		if (!TextUtil.isEmpty(orig)) {
			String scompress = orig.replaceFirst("scompress", "fcompress");
			String oringinal = orig.replaceFirst("scompress", "original/encrypttmp");
			boolean successOri = copyFileSafely(oringinal, paths.documentPath);
			boolean successNew = copyFileSafely(orig, paths.thumbPath);
			boolean successCom = copyFileSafely(scompress, paths.scaledPath);
			if (successOri && successNew && successCom) {
				String name = "message";
				ChatGroupMessageTableOperation.encryptAndUpdateSelfColumn(context, forwardMsg.jucoreMsgId, paths.thumbPath, name, authority);
			}
		}
	}

	/**
	 * Copies the whole file with one channel transfer and returns true. It returns false when the
	 * source does not exist or an IOException occurs. FileOutputStream creates or overwrites the
	 * target. Errors while closing are swallowed, so they never change the result already chosen
	 * in the try block.
	 */
	public static boolean copyFileSafely(String sourceLocation, String targetLocation) {
		File sourceFile = new File(sourceLocation);
		if (!sourceFile.exists()) {
			return false;
		}
		File targetFile = new File(targetLocation);
		FileInputStream inputStream = null;
		FileOutputStream outputStream = null;
		FileChannel source = null;
		FileChannel target = null;
		try {
			inputStream = new FileInputStream(sourceFile);
			outputStream = new FileOutputStream(targetFile);
			source = inputStream.getChannel();
			target = outputStream.getChannel();
			source.transferTo(0, source.size(), target);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
				if (source != null)
					source.close();
				if (outputStream != null)
					outputStream.close();
				if (target != null)
					target.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Shows an info dialog with a single OK button that has no click action. Callers return right
	 * after it without finishing the activity, so the user stays on the screen to correct the
	 * number.
	 */
	public static void showPhoneError(Context context) {
		MessageDialog errorDialog = new MessageDialog(context);
		errorDialog.setTitle(R.string.info);
		String string = context.getResources().getString(R.string.contact_phone_number_error);
		errorDialog.setMessageText(string);
		errorDialog.setSingleButton(R.string.ok, null);
		errorDialog.show();
	}

	/**
	 * Routes by the calling screen. From ChatListViewActivity, a valid target always becomes group
	 * messages. From other screens a chat screen is opened, except that ShareActivity also creates
	 * messages. lookupKey is parsed as a numeric country code with Short.valueOf or
	 * Integer.valueOf, and privatePhoneNumId is parsed as the owner id with Long.parseLong.
	 */
	public static void handleShare(Activity activity, String preActivity, String phonenumber, String privatePhoneNumId, String lookupKey, Contact contact,
			String userName, int authority, List<ChatGroupMessage> forwardMsgs, List<AlbumData> urls) {
		if ("ChatListViewActivity".equals(preActivity)) {
			long destNumber = 0;
			// A contact with an owner id takes precedence over a typed number, and its number is
			// read from userName, not phonenumber.
			if (contact != null && !TextUtils.isEmpty(privatePhoneNumId)) {
				if (!TextUtils.isEmpty(lookupKey)) {
					// The country check runs only when a country code is supplied; without one,
					// the number goes straight to E.164 conversion.
					boolean valid = PhoneNumberUtils.isValidForCountry(userName, Short.valueOf(lookupKey));
					if (!valid) {
						showPhoneError(activity);
						return;
					}
				}
				String number = PhoneNumberUtils.toE164(userName);
				try {
					// A converted number that Long.parseLong rejects closes the activity without
					// sending anything.
					destNumber = Long.parseLong(number);
				} catch (NumberFormatException e) {
					activity.finish();
					return;
				}
				String ownerId = privatePhoneNumId;
				// Every call in this class passes 10 as chatGroupType, so all shares land in the
				// same kind of group.
				createGroupMessages(activity, destNumber, 10, Long.parseLong(ownerId), authority, forwardMsgs, urls);
			} else if (!TextUtil.isEmpty(phonenumber) && !TextUtil.isEmpty(privatePhoneNumId)) {
				String number = PhoneNumberUtils.toCanonicalNumber(phonenumber);
				try {
					destNumber = Long.parseLong(number);
				} catch (NumberFormatException e) {
					activity.finish();
					return;
				}
				String ownerId = privatePhoneNumId;
				createGroupMessages(activity, destNumber, 10, Long.parseLong(ownerId), authority, forwardMsgs, urls);
			}
		} else {
			if (contact != null) {
				String userNickName = contact.getName(activity);
				if (TextUtils.isEmpty(privatePhoneNumId)) {
					// Without an owner id, the contact goes to the SMS chat instead of a group.
					PhoneCallUtil.openSmsChat(activity, userName);
				} else {
					// For countries where isSpecialCountry holds, the validity check is skipped
					// and getCountryCodeAndNumber is used instead. An empty result counts as an
					// invalid number.
					if (!TextUtils.isEmpty(lookupKey) && app.phone.PhoneNumberUtils.isSpecialCountry(Integer.valueOf(lookupKey))) {
						String spainWithCode = app.phone.PhoneNumberUtils.getCountryCodeAndNumber(userName);
						if (TextUtils.isEmpty(spainWithCode)) {
							showPhoneError(activity);
							return;
						}
						PhoneCallUtil.openVirtualChatMc(activity, spainWithCode, privatePhoneNumId, userNickName);
					} else {
						// All other contacts need both a country code and a number that is valid
						// for that country.
						if (TextUtils.isEmpty(lookupKey) || !PhoneNumberUtils.isValidForCountry(userName, Short.valueOf(lookupKey))) {
							showPhoneError(activity);
							return;
						}
						String e164 = PhoneNumberUtils.toE164(userName);
						// Rejects a number when the selected country satisfies isSpainOrUk but the
						// region derived from the number itself does not.
						if (!PhoneNumberUtils.isSpainOrUk(Integer.valueOf(PhoneNumberUtils.getRegionCode(e164))) && PhoneNumberUtils.isSpainOrUk(Integer.valueOf(lookupKey))) {
							showPhoneError(activity);
							return;
						}
						// The broadcast goes out before either creating messages or opening the
						// chat, so listeners refresh private contact info in both cases.
						BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_PRIVATE_CONTACT_INFO, activity);
						if ("ShareActivity".equals(preActivity)) {
							long phone = Long.parseLong(e164);
							createGroupMessages(activity, phone, 10, Long.parseLong(privatePhoneNumId), authority, forwardMsgs, urls);
						} else {
							PhoneCallUtil.openVirtualChat(activity, e164, privatePhoneNumId, userNickName);
						}
					}
				}
			} else if (!TextUtils.isEmpty(phonenumber) && !TextUtils.isEmpty(privatePhoneNumId)) {
				// A typed number is length-checked first, and a failure is reported as a toast
				// rather than the dialog.
				if (!TelviVexUtil.isValidLength5to13(phonenumber)) {
					ToastUtils.showToastResId(activity, R.string.toast_phonenumber_error_multi_country);
					return;
				}
				if (!TextUtil.isEmpty(lookupKey) && app.phone.PhoneNumberUtils.isSpecialCountry(Integer.valueOf(lookupKey))) {
					String ops = app.phone.PhoneNumberUtils.getCountryCodeAndNumber(phonenumber);
					if (TextUtils.isEmpty(ops)) {
						showPhoneError(activity);
						return;
					}
					PhoneCallUtil.openVirtualChatMc(activity, ops, privatePhoneNumId, ops);
				} else {
					// Unlike the contact path, the validity check applies here only when the
					// country code satisfies isSpainOrUk. Other countries go straight to canonical
					// conversion.
					if (!TextUtil.isEmpty(lookupKey) && PhoneNumberUtils.isSpainOrUk(Short.valueOf(lookupKey).shortValue()) && !PhoneNumberUtils.isValidForCountry(phonenumber, Short.valueOf(lookupKey))) {
						showPhoneError(activity);
						return;
					}
					String number = PhoneNumberUtils.toCanonicalNumber(phonenumber);
					long destNumber = 0;
					try {
						destNumber = Long.parseLong(number);
					} catch (NumberFormatException e) {
						activity.finish();
						return;
					}
					if ("ShareActivity".equals(preActivity)) {
						createGroupMessages(activity, destNumber, 10, Long.parseLong(privatePhoneNumId), authority, forwardMsgs, urls);
					} else {
						// The raw typed number, not the canonical one, is passed to the chat
						// screen, and it also serves as the display name.
						PhoneCallUtil.openVirtualChatByNumber(activity, phonenumber, privatePhoneNumId, phonenumber);
					}
				}
			}
		}
		// Reached after every branch that did not return early. This includes the case where
		// neither a contact nor a typed number with an owner id was given, so nothing was sent.
		activity.finish();
	}

	/**
	 * Looks up the group by target, owner, type and authority. If there is none, it inserts a new
	 * group and uses the returned row id for every message. The target is formatted as
	 * countryCode|rest for notification: short codes become "1|" plus the number, and other
	 * numbers go through PhoneNumberParser. If parsing fails, phone stays empty, so messages are
	 * stored but no notification is sent. Entries of forwardMsgs are modified in place.
	 */
	public static void createGroupMessages(Context context, long targetId, int chatGroupType, long ownerId, int authority, List<ChatGroupMessage> forwardMsgs, List<AlbumData> urls) {
		ChatGroup chatGroup = ChatGroupTable.getByGroupAndOwner(context, targetId, ownerId, chatGroupType, authority);
		int groupId = 0;
		if (chatGroup == null) {
			chatGroup = new ChatGroup();
			chatGroup.authorityId = authority;
			chatGroup.groupType = chatGroupType;
			chatGroup.groupId = "" + targetId;
			chatGroup.groupOwnerId = "" + ownerId;
			chatGroup.lastLockLevel = 3;
			chatGroup.lastLockTime = 0;
			groupId = ChatGroupTable.insert(chatGroup, context);
		} else {
			groupId = chatGroup.id;
		}
		String number = targetId + "";
		String phone = "";
		if (PhoneNumberUtils.isShortCode(number)) {
			phone = "1|" + number;
		} else {
			PhoneNumberParser parser = new PhoneNumberParser();
			String country = PhoneNumberUtils.getRegionCode(number);
			PSTNPhoneNumber pSTNPhoneNumber = parser.toPstnNumber(number, country);
			if (pSTNPhoneNumber != null) {
				phone = pSTNPhoneNumber.countryCode + "|" + pSTNPhoneNumber.remainNum;
			}
		}
		// With no explicit messages, each album entry's createTime is used as a message id to look
		// up a stored message. Entries with zero time or no matching message are skipped, so the
		// list can end up empty.
		if (forwardMsgs == null) {
			forwardMsgs = new ArrayList<ChatGroupMessage>();
			if (urls != null) {
				for (AlbumData albumData : urls) {
					long createTime = albumData.createTime;
					if (0 != createTime) {
						ChatGroupMessage chatGroupMessage = ChatGroupMessageTableOperation.getMessageByMsgId(context, createTime, authority);
						if (chatGroupMessage == null) {
							continue;
						}
						forwardMsgs.add(chatGroupMessage);
					}
				}
			}
		}
		for (int i = 0; i < forwardMsgs.size(); i++) {
			final ChatGroupMessage message = forwardMsgs.get(i);
			message.chatGroupId = groupId;
			message.kexinId = "" + targetId;
			message.chatterName = "" + targetId;
			// Type-102 messages whose read flag is already 11 or 10 are skipped entirely: not
			// stored again and not notified. Other type-102 messages get flag 12, and all other
			// types get 10.
			if (102 == message.messageType) {
				int isReadedFlag = message.isReadedFlag;
				if (11 == isReadedFlag || 10 == isReadedFlag) {
					continue;
				}
				message.isReadedFlag = 12;
			} else {
				message.isReadedFlag = 10;
			}
			// Each kept message gets the current time, a newly allocated message id and the self
			// flag. It is therefore inserted as a new outgoing message rather than matching the
			// source row.
			message.time = DateUtil.currentDateTime();
			message.jucoreMsgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
			message.isSelf = 1;

			ChatGroupMessageTableOperation.insertMessage(message, context, authority);
			if (102 == message.messageType) {
				// File copying runs after the insert because forwardMessage updates the row by the
				// newly allocated jucoreMsgId.
				forwardMessage(context, message, authority);
			}
			if (!TextUtil.isEmpty(phone)) {
				ChatGroupNotifier.notifyMessage(phone, chatGroup.groupOwnerId, context, message);
			}
		}
	}
}
