/*
 * Turns a settings item code into the screen it leads to. Each case sets the target activity on
 * one shared Intent, adds any extras, and starts it for a result, with request code 200 plus the
 * item code for items below 100 and 230 or 231 for items 300 and 301. Some cases change state
 * first: item 8 turns on background auto-lock, 12 publishes presence, 13 blocks search, and 300
 * sets the session's isMuted flag. Items 24 and 31 instead return the intent as the caller's
 * result and finish it. The context is cast to Activity in every case that starts or finishes a
 * screen.
 */
package j.a.a.g.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.session.UserSession;
import app.config.ProtocolJson;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.SettingTable;
import app.util.LoadingDialog;
import app.util.TextUtil;

import java.util.List;

import org.json.JSONException;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.chat.nativechat.ChatLockIllustrateActivity;
import ws.cysano.im.ui.friends.AddFriendActivity;
import ws.cysano.im.ui.friends.SMSInviteFriendActivity;
import ws.cysano.im.ui.graphical_psw.SetLockActivity;
import ws.cysano.im.ui.hidemode.HideSetPasswordActivity;
import ws.cysano.im.ui.login_registe.LoginFailedListActivity;
import ws.cysano.im.ui.login_registe.SetupActivity;
import ws.cysano.im.ui.messages.WebViewActivity;
import ws.cysano.im.ui.my_account.MyLoginAccountActivity;
import ws.cysano.im.ui.my_account.ReSetSuperPasswordFirstActivity;
import ws.cysano.im.ui.my_account.SetupAccountActivity;
import ws.cysano.im.ui.notification_set.NotificationsActivity;
import ws.cysano.im.ui.notification_set.NotifyPersonalizeActivity;
import ws.cysano.im.ui.others.AppearanceActivity;
import ws.cysano.im.ui.others.LockScreenSetActivity;
import ws.cysano.im.ui.others.PasswordActivity;
import ws.cysano.im.ui.others.SecuritySettingsActivity;
import ws.cysano.im.ui.others.help.IssueTypeActivity;
import ws.cysano.im.ui.others.help.TipsTricksActivity;
import ws.cysano.im.ui.telvivex.PrivateContactPermissionActivity;
import ws.cysano.im.ui.telvivex.PrivateFilterActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberDetailsActivity;
import ws.cysano.im.ui.telvivex.PrivateRenewDetailActivity;
import ws.cysano.im.ui.telvivex.PrivateSetNumListActivity;

public class SettingsNavigator {
	/**
	 * itemNumber is read only by items 25, 26, 27 and 29, where it selects the current user's
	 * active phone record; the other items ignore it.
	 */
	public void openPage(final Context context, final int itemType, final String itemNumber) {
		// Declared final so the item-31 Runnable can still fill and return this same intent.
		final Intent intent = new Intent();
		switch (itemType) {
		case 1:// NEW NOTIFICATIONS
			intent.setClass(context, NotificationsActivity.class);
			((Activity) context).startActivityForResult(intent, 201);
			break;
		case 2:// PERSONALIZE
			intent.setClass(context, NotifyPersonalizeActivity.class);
			((Activity) context).startActivityForResult(intent, 202);
			break;
		case 3:// LOGIN ACCOUNT
			// With no bound email the user goes to account setup, otherwise to the existing login
			// account screen; both use request code 203.
			String mEmail = SettingTable.getStringSetting(PreferenceStore.bindedEmail, context);
			if (TextUtil.isEmpty(mEmail)) {
				intent.setClass(context, SetupAccountActivity.class);
			} else {
				intent.setClass(context, MyLoginAccountActivity.class);
			}

			((Activity) context).startActivityForResult(intent, 203);
			break;
		case 4:// HIDDEN PWD
			// PROTECTION
			intent.setClass(context,
							HideSetPasswordActivity.class);
			((Activity) context).startActivityForResult(intent, 204);
			break;
		case 5:// APPEARANCE
			intent.setClass(context, AppearanceActivity.class);
			((Activity) context).startActivityForResult(intent, 205);
			break;
		case 6:// Lockscreen
			intent.setClass(context, LockScreenSetActivity.class);
			((Activity) context).startActivityForResult(intent, 206);
			break;
		case 7:// Password
			intent.setClass(context, PasswordActivity.class);
			((Activity) context).startActivityForResult(intent, 207);
			break;
		case 8:
            // Item 8 sets background auto-lock in the in-memory chat settings and also stores it
            // in preferences as the string "true", then opens security settings with code 208.
            // Item 10 opens the same screen with no changes.
            UserSession.obtain(context).getChatSettings().autoLockInBackground=true;
			PreferenceStore.putString2("securitysettings_auto_lock_in_background", "true", context);
			intent.setClass(context, SecuritySettingsActivity.class);
			((Activity) context).startActivityForResult(intent, 208);
			break;
		case 9:// Login Attempts Detection
			intent.setClass(context, LoginFailedListActivity.class);
			((Activity) context).startActivityForResult(intent, 209);
			break;
		case 10:
			intent.setClass(context, SecuritySettingsActivity.class);
			((Activity) context).startActivityForResult(intent, 210);
			break;
		case 11:
			intent.setClass(context, SetLockActivity.class);
			((Activity) context).startActivityForResult(intent, 211);
			break;
		case 12:// publish presence state 2
			// Starts empty so that, if building the JSON fails, presence 2 is still published,
			// just with an empty status string.
			String userState = "";
			try {
				userState = new ProtocolJson().buildStatusJson();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Jucore.getInstance().getClientInstance().SetPresence(2, userState);
			intent.setClass(context, SecuritySettingsActivity.class);
			((Activity) context).startActivityForResult(intent, 212);
			break;
		case 13:// not allow online users to search me
			// Tells the client to block search, records the choice under BlockSearchMe in
			// preferences, then opens the security screen with code 213.
			Jucore.getInstance().getClientInstance().BlockSearchMe(0, 0, true);
			PreferenceStore.putBoolean2("BlockSearchMe", true, context);
			intent.setClass(context, SecuritySettingsActivity.class);
			((Activity) context).startActivityForResult(intent, 213);
			break;
		case 14:// chat lock illustrate
			intent.setClass(context, ChatLockIllustrateActivity.class);
			((Activity) context).startActivityForResult(intent, 214);
			break;
		case 15:// find friends
			intent.setClass(context, AddFriendActivity.class);
			((Activity) context).startActivityForResult(intent, 215);
			break;
		case 23:// TIPS_AND_TRICKS
			intent.setClass(context, TipsTricksActivity.class);
			((Activity) context).startActivityForResult(intent,
					223);
			break;
		case 20:// Help Report Problem
			intent.setClass(context, IssueTypeActivity.class);
			intent.putExtra("issue_only_get_issueId", false);
			((Activity) context).startActivityForResult(intent,
					220);
			break;
		// Item 24 opens nothing itself: it hands back an intent naming the chat list as this
		// activity's RESULT_OK result and closes the activity.
		case 24:
			intent.setClass(context, ChatListViewActivity.class);
			((Activity) context).setResult(Activity.RESULT_OK, intent);
			((Activity) context).finish();
			break;
		case 19:
			intent.putExtra("type", "2");
			intent.setClass(context, WebViewActivity.class);
			((Activity) context).startActivityForResult(intent,
					219);
			break;
		case 300:// SETUP SUPER PWD
			intent.setClass(context, ReSetSuperPasswordFirstActivity.class);
			// The session's isMuted flag is set before the super-password screen starts, which
			// uses request code 230.
			UserSession.getInstance().isMuted = true;
			((Activity) context).startActivityForResult(intent,
					230);
			break;
		case 301:// REINSTALL
			// Setup is opened with activate false and IncompleteRestore true, and uses request
			// code 231.
			intent.setClass(context, SetupActivity.class);
			intent.putExtra("activate", false);
			intent.putExtra("IncompleteRestore", true);
			((Activity) context).startActivityForResult(intent,
					231);
			break;
		case 31:// INVITE FRIENDS
			// Item 31 shows a loading dialog only while the activity is not finishing, then builds
			// the invite link inside a Runnable.
			final LoadingDialog loadingDialog = new LoadingDialog(context);
			boolean isActivityNotFinish = !loadingDialog.isShowing()
					&& !((Activity) context).isFinishing();
			if (isActivityNotFinish) {
				loadingDialog.show();
			}

			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String bindId = SMSInviteFriendActivity.generateInviteLink(0L, context);
					if (!TextUtil.isEmpty(bindId)) {
						// The link is filled into the placeholder of the invite_friend_share_text
						// string resource.
						String inviteString = context.getResources().getString(R.string.invite_friend_share_text, bindId);
						// The dialog is dismissed only if it is still showing and the activity is
						// not finishing.
						boolean isActivityNotFinish = loadingDialog != null && loadingDialog.isShowing() && !((Activity)(context)).isFinishing();
						if (isActivityNotFinish) {
							loadingDialog.dismiss();
						}

						// As with item 24, the result goes back to the caller, here with the
						// invite text under invite_string, and the activity finishes.
						intent.setClass(context, ChatListViewActivity.class);
						intent.putExtra("invite_string", inviteString);
						((Activity) context).setResult(Activity.RESULT_OK, intent);
						((Activity) context).finish();
					}
				}
			});
			break;
		case 17:
			// Item 17 takes the first phone record found for the current user's id. If there are
			// no records, or its number is empty, nothing is started.
			List<PhoneBean> phoneBeans = TelviVexTableOperation.getPhoneBeansMode1(String.valueOf(UserSession.getInstance().getCurrentUserId()));
			String phoneNumber = "";
			if (phoneBeans != null && phoneBeans.size() > 0) {
				phoneNumber = phoneBeans.get(0).phoneNumber;
				if (!TextUtil.isEmpty(phoneNumber)) {
					intent.setClass(context, PrivatePhoneNumberDetailsActivity.class);
					intent.putExtra("phone_number", phoneNumber);
					((Activity) context).startActivityForResult(intent, 217);
				}
			}
			break;
		case 29:
			intent.setClass(context, PrivateFilterActivity.class);
			// Items 29, 26, 25 and 27 look up the active phone record for the current user and
			// itemNumber, read its fields directly, and pass its phoneNumber on as phone_number.
			String userId = String.valueOf(UserSession.getInstance().getCurrentUserId());
			PhoneBean activePhoneBean = TelviVexTableOperation.queryActivePhoneBean(userId, itemNumber);
			intent.putExtra("phone_number", activePhoneBean.phoneNumber);
			((Activity) context).startActivityForResult(intent, 229);
			break;
		case 26:
			intent.setClass(context, PrivateContactPermissionActivity.class);
			String userId2 = String.valueOf(UserSession.getInstance().getCurrentUserId());
			PhoneBean activePhoneBean2 = TelviVexTableOperation.queryActivePhoneBean(userId2, itemNumber);
			String activeNumber = activePhoneBean2.phoneNumber;
			intent.putExtra("phone_number", activeNumber);
			((Activity) context).startActivityForResult(intent, 226);
			break;
		case 25:
			intent.setClass(context, PrivateSetNumListActivity.class);
			String userId3 = String.valueOf(UserSession.getInstance().getCurrentUserId());
			PhoneBean activePhoneBean3 = TelviVexTableOperation.queryActivePhoneBean(userId3, itemNumber);
			intent.putExtra("phone_number", activePhoneBean3.phoneNumber);
			// The list screen gets type as the integer 2, while item 19 passes type as the string
			// "2".
			intent.putExtra("type", 2);
			((Activity) context).startActivityForResult(intent, 225);
			break;
		case 27:
			intent.setClass(context, PrivateRenewDetailActivity.class);
			String userId4 = String.valueOf(UserSession.getInstance().getCurrentUserId());
			PhoneBean activePhoneBean4 = TelviVexTableOperation.queryActivePhoneBean(userId4, itemNumber);
			intent.putExtra("phone_number", activePhoneBean4.phoneNumber);
            // Item 27 also copies the record's pay type, number, country and area codes into a
            // CodeBean sent as code_bean; the record's defaultFlag is stored as the bean's
            // expiredFlag.
            CodeBean codeBean = new CodeBean();
            codeBean.phoneType = activePhoneBean4.payType;
            codeBean.phoneNumber = activePhoneBean4.phoneNumber;
            codeBean.countryCode = activePhoneBean4.countryCode;
            codeBean.areaCode = activePhoneBean4.areaCode;
            codeBean.expiredFlag = activePhoneBean4.defaultFlag;
            intent.putExtra("code_bean", codeBean);
			((Activity) context).startActivityForResult(intent, 227);
			break;
		// Codes with no case, such as 16, 18, 21, 22, 28 and 30, do nothing and start no screen.
		default:
			break;
		}

	}
}
