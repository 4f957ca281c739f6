/*
 * A screen with no layout of its own that pops up a share menu at once. Cancelling the menu closes
 * the screen. In the vault package the menu lists email and cancel; otherwise it lists friend,
 * email and cancel. The friend path waits for MsgChooseFriendActivity's result. It then opens
 * ChatListViewActivity with the document's path and manifest path, and returns RESULT_OK to its
 * caller. The email path opens SelectContactActivity with the documents and closes at once.
 */
package ws.cysano.im.ui.private_document;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import app.session.UserSession;
import app.ui.dialog.ListMenuDialog;
import app.ui.dialog.MessageDialog;
import app.util.AppInstallUtil;

import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.contacts.SelectContactActivity;
import ws.cysano.im.ui.friends.MsgChooseFriendActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class PrivateDocShareActivity extends BaseActivity {
	public ArrayList<PrivateDocData> documents;
	public ListMenuDialog shareDialog;
	public final String tag = "PrivateDocShareActivity";

	/**
	 * 重载onCreate方法
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The menu is shown before the documents load, but the load finishes within onCreate,
		// before any menu click can be handled.
		showShareDialog();
		loadDocuments();
	}

	/**
	 * 加载要分享的文件列表
	 */
	public final void loadDocuments() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		documents = bundle.getParcelableArrayList("datas");
	}

	// 显示分享列表
	public final void showShareDialog() {
		shareDialog = new ListMenuDialog(this, new ShareOptionListener());
		// Without this listener, cancelling would leave an empty activity on screen.
		shareDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				PrivateDocShareActivity.this.finish();
			}
		});
		if (AppInstallUtil.isVaultPackage(this)) {
			String[] moreItems = { getString(R.string.share_email), getString(R.string.cancel) };
			shareDialog.setItems(moreItems);
		} else {
			String[] moreItems = { getString(R.string.share_send_to_kexin_friend), getString(R.string.share_email), getString(R.string.cancel) };
			shareDialog.setItems(moreItems);
		}

		shareDialog.show();
	}

	public class ShareOptionListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Vault: 0 opens contacts (the email item) and 1 is cancel. Otherwise: 0 friends, 1
			// contacts, 2 cancel. Case 0 does not finish for friends, so the chosen activity can
			// return its result here.
			switch (which) {
				case 0:
					if (AppInstallUtil.isVaultPackage(PrivateDocShareActivity.this)) {
						handleContactsOption();
						finish();
					} else {
						handleFriendOption();
					}
					break;
				case 1:
					if (!AppInstallUtil.isVaultPackage(PrivateDocShareActivity.this)) {
						handleContactsOption();
					}
					finish();
					break;
				case 2:
					finish();
					break;
			}
		}
	}

	/**
	 * 处理手机通讯录处理方式
	 */
	protected void handleContactsOption() {
		startSelectContact();
	}

	/**
	 * 处理好友分享方式
	 */
	protected void handleFriendOption() {
		shareWithFriend();
	}

	/**
	 * 选择共同好友
	 */
	public final void shareWithFriend() {
		int friendsCount = UserSession.getInstance().getOwnFriends().size();
		// With no friends, a warning dialog is shown instead. Its button closes the screen.
		if (friendsCount > 0) {
			Intent intent = new Intent(PrivateDocShareActivity.this, MsgChooseFriendActivity.class);
			// The tag tells the friend picker which screen started it.
			intent.putExtra("from", tag);
			startActivityForResult(intent, 9);
		} else {
			MessageDialog dialog = new MessageDialog(this);
			dialog.setTitle(R.string.warning);
			dialog.setMessage(R.string.any_cysano_friends_docs);
			dialog.setSingleButton(R.string.ok, new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
			dialog.show();
		}
	}

	/**
	 * 跳转到通讯录
	 */
	public final void startSelectContact() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("datas", documents);
		// The caller finishes right after this starts, so request code 8 never reaches
		// onActivityResult here.
		bundle.putString("enterType", "6");
		intent.putExtras(bundle);
		intent.setClass(PrivateDocShareActivity.this, SelectContactActivity.class);
		startActivityForResult(intent, 8);
	}

	/**
	 * 重载onActivityResult方法
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 9:
				if (data != null) {
					if (resultCode == RESULT_OK) {
						// The picker's result intent is reused as the launch intent for the chat
						// screen, carrying its group extras along.
						data.setClass(this, ChatListViewActivity.class);
						int groupType = data.getIntExtra("groupType", 0);
						String groupId = data.getStringExtra("groupId");
						String groupName = data.getStringExtra("groupName");

						data.putExtra("groupType", groupType);
						data.putExtra("groupId", groupId);
						data.putExtra("groupName", groupName);

						Bundle bundle = new Bundle();
						bundle.putString("path", documents.get(0).remark);
						// The manifest path drops the last four characters of remark, as the file
						// picker does. For example, "/x/a.pdf" becomes "/x/a.manifest".
						String manifestPath = documents.get(0).remark.substring(0, documents.get(0).remark.length() - 4);
						manifestPath = manifestPath + ".manifest";
						bundle.putString("manifestPath", manifestPath);
						// This extra's key and value are the same string. Its presence flags the
						// message as a document share.
						bundle.putString("message_params_document_share_type", "message_params_document_share_type");
						data.putExtras(bundle);
						startActivity(data);
						// Only a completed pick reports RESULT_OK, which
						// PrivateDocPropertyActivity's request 6 uses to close itself.
						setResult(RESULT_OK);
					}
					finish();
				} else {
					finish();
				}
				break;
			default:
				break;
		}
	}

}
