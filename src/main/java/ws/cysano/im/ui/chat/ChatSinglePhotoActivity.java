/*
 * Shows chat photos and videos full screen in a swipeable pager and lets the user save, apply to
 * save, share, delete or play the current item. onCreate reads the launching intent and registers
 * broadcast receivers. initViews then chooses one of three displays: a single decoded bitmap, a
 * one-item pager built from srcFile, or the full pager that loadPhotos fills from the chat group's
 * messages. albumList, currentIndex and currentAlbumData are shared state; the pager, the delete
 * flow, both receivers and updateForPosition all read and rewrite them. When the screen is left,
 * finishWithResult deletes a received lockLevel 2 message, unless the screen was opened from
 * loginActivity.
 */
package ws.cysano.im.ui.chat;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import app.call.intercept.BroadcastSender;
import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.ChatGroupTable;
import app.session.UserSession;
import app.crypto2.LocalCrypto;
import app.guide.GuideManager;
import app.mms.download.MmsDownloadTask;
import app.chat.groupsend.SendMsgUtil;
import app.chat.message.ChatGroupMessageHelper;
import app.chat.save.SavedMessageHelper;
import app.ui.dialog.ListMenuDialog;
import app.ui.dialog.MessageDialog;
import app.gallery.image.PhotoPagerAdapter;
import app.video.VideoUtil;
import app.premium.util.PremiumFeatures;
import app.util.AppInstallUtil;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.PremiumDialogs;
import app.util.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.albums.SelectAlbumActivity;
import ws.cysano.im.ui.albums.ShareActivity;
import ws.cysano.im.ui.albums.bitmapfun.RecyclingImageView;
import ws.cysano.im.ui.albums.photoview.CMViewPager;
import ws.cysano.im.ui.chat.broadcast.MsgDeleteBroadcastReceiver;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * One activity handles its own view clicks. Most fields are written during onCreate and then
 * changed as the user pages, deletes or receives broadcasts.
 */
public class ChatSinglePhotoActivity extends BaseActivity implements View.OnClickListener {
	public RecyclingImageView imageView;
	public TextView titleNameTextView;

	/**
	 * Path passed in by the caller. initViews decodes it directly for loginActivity, or turns it
	 * into the one album entry for locked or pending messages.
	 */
	public String srcFile;
	public Bitmap bitmap;
	public String fromActivity;
	/**
	 * Defaults to -12 when the extra is absent. For type 102 messages, initViews shows the item at
	 * once on -12, starts a download on 0 or -10, and otherwise only shows the loading dialog.
	 */
	public int downloadStatus;

	public RelativeLayout topLayout;
	public RelativeLayout belowLayout;
	public Button shareButton;
	public Button deleteButton;
	public RelativeLayout rightTitleLayout;
	public TextView rightTitleText;
	public CMViewPager viewPager;
	public PhotoPagerAdapter adapter;
	public ArrayList<AlbumData> albumList;
	/**
	 * Pager position of the shown item. loadPhotos sets it from the opening message, and
	 * deleteCurrentPhoto and the apply-save receiver re-read it from the pager.
	 */
	public int currentIndex;
	/**
	 * Decrypted copy of the current video, derived from its path in onClick. The playback handler
	 * reads it after the decrypt thread has written it.
	 */
	public String tmpPath;
	public ImageView videoImageView;
	/**
	 * Set once the back button has already run finishWithResult, so onStop does not run it a
	 * second time.
	 */
	public boolean backPressed = false;
	public ChatGroupMessage chatMessage;
	/**
	 * Stays null unless loadPhotos ran. updateForPosition checks it before marking messages read.
	 */
	public List<ChatGroupMessage> chatMessages;
	public ListMenuDialog applySaveDialog;
	public LinearLayout hiddenLayout;
	public Button singleDeleteButton;

	public MsgDeleteBroadcastReceiver deleteReceiver;
	public LoadingDialog progressDialog;
	/**
	 * The item that every button, both receivers and the apply-save dialog act on.
	 * updateForPosition replaces it whenever the page changes.
	 */
	public AlbumData currentAlbumData;
	/**
	 * Id of the message the viewer opened on, -1 if absent. loadPhotos compares it with
	 * jucoreMsgId to choose the start page.
	 */
	public long msgId;
	/**
	 * 用于判断隐藏/显示界面
	 */
	public boolean fadeEnabled = true;

	/**
	 * Looked up only when a chat message was passed in.
	 */
	public ChatGroup chatGroup;

	/**
	 * Message 10 means a decrypted video copy is ready, either straight from the click or from the
	 * decrypt thread. Playback starts with request code 11, and onActivityResult uses that code to
	 * clear the videoPlaying flag.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 10) {
				// The decrypt thread can finish after the user has left, so playback is not
				// launched on a closing activity.
				if (isFinishing())
					return;

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				VideoUtil.playVideo(ChatSinglePhotoActivity.this, new File(tmpPath), 11);
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 4) {
			// RESULT_OK from SelectAlbumActivity, started with request code 4.
			if (RESULT_OK == resultCode) {
				Toast.makeText(this, R.string.save_success, Toast.LENGTH_SHORT).show();
				// Only a successful save closes the viewer; any other result leaves it open with a
				// failure toast.
				finish();
			} else {
				Toast.makeText(this, R.string.save_fail, Toast.LENGTH_SHORT).show();
			}
		}
		//只需将Boolean的值重置即可
		else if (11 == requestCode) {
			UserSession.getInstance().videoPlaying = false;
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		// The debounce runs before the switch, so a quick second tap on any button is dropped. The
		// intent created above is used only by the save and share branches.
		if(ClickDebounce.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.common_title_back_rl: {
			// Back runs finishWithResult before finishing. backPressed then stops onStop from
			// running it again.
			finishWithResult();
			backPressed = true;
			finish();
			break;
		}

		case R.id.common_title_right_tv_rl: {
			//检测是否是特殊安装包
			if (AppInstallUtil.isExcmnPackage(this)&&!PremiumFeatures.isPremiumPurchased()){
				PremiumDialogs.showPrivatePremiumDialog(ChatSinglePhotoActivity.this);
				return;
			}

			// 申请保存
			if (rightTitleText.getText().equals(getString(R.string.applysave))) {
				// ApplySaveClickListener writes visibility 2 after sending a request, so a second
				// request for the same item is refused with a toast.
				if(currentAlbumData.visibility == 2) {
					Toast.makeText(this, R.string.chat_apply_save_over, Toast.LENGTH_SHORT).show();
					return;
				}
				else {
					// The dialog is built once and kept. Later taps call toggleShowing on the same
					// instance instead of creating another one.
					if (applySaveDialog != null) {
						applySaveDialog.toggleShowing();
					}
					else {
						// Item 0 is the request and item 1 is cancel; ApplySaveClickListener acts
						// only on index 0.
						String[] applySaveDialogText = new String[2];
						applySaveDialogText[0] = getString(R.string.applysave);
						applySaveDialogText[1] = getString(R.string.cancel);

						applySaveDialog = new ListMenuDialog(this, new ApplySaveClickListener());
						applySaveDialog.showTitle(getString(R.string.chat_apply_save_tip));
						applySaveDialog.setItems(applySaveDialogText);
						applySaveDialog.show();
					}
				}
			}
			else if (rightTitleText.getText().equals(getString(R.string.save))) {
				//免费用户判断
				if (!PremiumFeatures.isPremiumPurchased()) {
					//判断是否还能添加图片
					if (currentAlbumData.privacy == 0) {
						// For free users, a full image quota (or, below, video quota) opens the
						// premium guide and no save screen is started.
						if (!AlbumDataTableOperation.canAddImage(this, String.valueOf(UserSession.getInstance().getCurrentUserId()), 0)) {
							GuideManager.openPremiumGuide("B5", ChatSinglePhotoActivity.this);
							return;
						}
					}
					//判断是否还能添加视频
					else if (currentAlbumData.privacy == 1) {
						if (!AlbumDataTableOperation.canAddVideo(this, String.valueOf(UserSession.getInstance().getCurrentUserId()), 0)) {
							GuideManager.openPremiumGuide("B5", ChatSinglePhotoActivity.this);
							return;
						}
					}
				}
				// The current item travels alone as a one-element list under "datas". Its outcome
				// returns to onActivityResult as request code 4.
				ArrayList<AlbumData> albumDataList = new ArrayList<AlbumData>();
				albumDataList.add(currentAlbumData);

				Bundle bundle = new Bundle();
				bundle.putString("backTag", "ChatSinglePhotoActivity");
				bundle.putString("moveType", "chat2hidden");
				bundle.putParcelableArrayList("datas", albumDataList);
				intent.putExtras(bundle);
				intent.setClass(this, SelectAlbumActivity.class);
				startActivityForResult(intent, 4);
			}
			break;
		}

		case R.id.chatsinglephoto_video_imgeview: {
			// Only the first "videos" is replaced, so /x/videos/a.mp4 becomes /x/tmp/a.mp4.
			tmpPath = currentAlbumData.ownerName.replaceFirst("videos", "tmp");
			File tmpFile = new File(tmpPath);
			// Decryption only runs when no decrypted copy exists yet and the free-space check
			// passes. If a decrypted copy exists, the handler is signalled at once without decrypting.
			if (!tmpFile.exists() && FileUtils.checkFreeSpace(this, true, 204800)) {
				// The dialog cannot be cancelled while decryption runs; the handler dismisses it
				// once message 10 arrives.
				progressDialog.setCancelable(false);
				progressDialog.show();
				// Decryption runs off the main thread, and the handler message brings playback
				// back to the main thread.
				new Thread() {
					@Override
					public void run() {
						LocalCrypto localCrypto = new LocalCrypto();
						localCrypto.decryptFile(currentAlbumData.ownerName, tmpPath, UserSession.getInstance().getCurrentUserId());

						Message msg = handler.obtainMessage();
						msg.what = 10;
						handler.sendMessage(msg);
					}
				}.start();
			}
			else if (tmpFile.exists()) {
				Message msg = handler.obtainMessage();
				msg.what = 10;
				handler.sendMessage(msg);
			}
			break;
		}
		case R.id.chatsinglephoto_single_delete_btn:
		case R.id.chatsinglephoto_delete_btn: {
			// Both delete buttons share this dialog. Which one is visible depends on
			// updateForPosition.
			final MessageDialog messageDialog = new MessageDialog(this);
			if (currentAlbumData.privacy == 1) {
				messageDialog.setTitle(R.string.delete_single_video_title);
				messageDialog.setMessage(R.string.delete_video_data);
			}
			else {
				messageDialog.setTitle(R.string.delete_single_photo_title);
				messageDialog.setMessage(R.string.delete_photo_data);
			}

			messageDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(ClickDebounce.isFastDoubleClick()) {
						return;
					}
					// 删除实体文件操作
					String filePath = "";
					String imgTmpFilePath = "";

					// A photo keeps its full-size file in title and a smaller copy beside it, so
					// /a/fcompress/1.jpg also removes /a/scompress/1.jpg. A video keeps its file
					// in ownerName and its thumbnail under videothumb. Both files are deleted.
					if (currentAlbumData.privacy == 0) {
						filePath = currentAlbumData.title;
						imgTmpFilePath = filePath.replace("fcompress", "scompress");
					}
					else {
						filePath = currentAlbumData.ownerName;
						imgTmpFilePath = filePath.replace("videos", "videothumb");
					}
					// createTime holds the message id here, because loadPhotos and initViews copy
					// it from the message. The chat message row is removed by that id.
					ChatGroupMessageTableOperation.deleteMessageById(currentAlbumData.createTime, ChatSinglePhotoActivity.this);
					File filePathFile = new File(filePath);
					File imgTmpFilePathFile = new File(imgTmpFilePath);
					FileUtils.deleteFile(filePathFile);
					FileUtils.deleteFile(imgTmpFilePathFile);

					//删除数据库对应的图片数据
					AlbumDataTableOperation.deleteAlbumData(String.valueOf(currentAlbumData.type), ChatSinglePhotoActivity.this);

					//申请保存
					SavedMessageHelper.removeMessage( currentAlbumData.createTime, ChatSinglePhotoActivity.this);
					// The page is dropped from the pager only after the files and rows are gone.
					// That removal finishes the activity when nothing is left.
					deleteCurrentPhoto();
				}
			});

			messageDialog.setNegativeButton(R.string.cancel, null);
			messageDialog.show();
			break;
		}
		case R.id.chatsinglephoto_share_btn: {
			Bundle bundle = new Bundle();
			bundle.putString("enterType", "3");

			boolean isRealFileExist = false;// true 文件已经被删除：false 文件还存在
			File sourceFile = null;

			if (currentAlbumData.privacy == 0) {
				sourceFile = new File(currentAlbumData.title);
			}
			else {
				sourceFile = new File(currentAlbumData.ownerName);
			}

			// The flag is set when the source file is missing on disk. In that case only a toast
			// appears and ShareActivity is not started.
			if (!sourceFile.exists()) {
				isRealFileExist = true;
			}

			ArrayList<AlbumData> albumDatas = new ArrayList<AlbumData>();
			albumDatas.add(currentAlbumData);
			bundle.putParcelableArrayList("datas", albumDatas);

			if (isRealFileExist) {
				Toast.makeText(this, R.string.share_losed, Toast.LENGTH_SHORT).show();
			}
			else {
				intent.putExtras(bundle);
				intent.setClass(this, ShareActivity.class);
				startActivity(intent);
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// FLAG_SECURE keeps this window out of screenshots and off non-secure displays.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.chat_singlephoto);

		// Screen size is stored for loadPhotos, which hands it to the pager adapter.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;

		albumList = new ArrayList<AlbumData>();

		// 得到从上一个Activity传来的数据
		Intent intent = getIntent();
		if (intent != null) {
			fromActivity = intent.getStringExtra("fromActivity");
			srcFile = intent.getStringExtra("srcFile");
			chatMessage = (ChatGroupMessage) intent.getSerializableExtra("cgm");
			msgId = intent.getLongExtra("msgId", -1);
			downloadStatus = intent.getIntExtra("downloadStatus", -12);
		}

		if (chatMessage != null) {
			chatGroup = ChatGroupTable.getById(this, chatMessage.chatGroupId);
		}

		// Registered here and unregistered in onDestroy, like the activity's own receiver.
		deleteReceiver = new MsgDeleteBroadcastReceiver(this, msgId, chatMessage);
		deleteReceiver.registerReceivers();

		registerReceivers();

		initViews();

		setPageListener();

		// This is the exact negation of the test in initViews. A present, non-102 message that is
		// self-sent, or not lockLevel 1 or 2, gets the full pager; everything else keeps what
		// initViews built.
		if (chatMessage != null && chatMessage.messageType != 102 && (chatMessage.isSelf == 1 || (chatMessage.lockLevel != 2 && chatMessage.lockLevel != 1))) {
			loadPhotos();

			fadeControls();
		}
		else {
			// When there is no message, fadeControls is skipped and the bars stay on screen.
			rightTitleLayout.setVisibility(View.GONE);
			if (chatMessage != null) {
				fadeControls();
			}
		}

		// 未读消息查看大图时，隐藏下边“分享”和“删除”按钮
		if (fromActivity != null && "ChatListViewActivityUnreadMsg".equals(fromActivity)) {
			belowLayout.setVisibility(View.GONE);
			rightTitleLayout.setVisibility(View.GONE);
			shareButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
		}

		// With no caller tag, group types 2 and 3 hide the title action unless the message is
		// lockLevel 3. updateForPosition applies the same rule again for each page.
		if (fromActivity == null) {
			if ((chatGroup.groupType == 3 || chatGroup.groupType == 2) && chatMessage.lockLevel != 3) {
				rightTitleLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Removes the pager's current entry and moves to a neighbour: the same index if an entry slid
	 * into it, otherwise the one before. For example, deleting index 2 of 3 leaves 2 entries, so
	 * the index drops to 1. Setting the adapter again and calling setCurrentItem redraws the
	 * pager. An empty list finishes the activity instead.
	 */
	public void deleteCurrentPhoto() {
		if (albumList.size() == 0) {
			finish();
		}
		else {
			currentIndex = viewPager.getCurrentItem();
			albumList.remove(currentIndex);
			if (albumList.size() > 0) {
				if (currentIndex < albumList.size()) {
					this.currentAlbumData = albumList.get(currentIndex);
				}
				else {
					currentIndex --;
					this.currentAlbumData = albumList.get(currentIndex);
				}

				adapter.setAlbums(albumList);
				viewPager.setAdapter(adapter);
				viewPager.setCurrentItem(currentIndex);
			}
			else {
				finish();
			}
		}
	}

	/**
	 * Unless opened from loginActivity, a received lockLevel 2 message is deleted from the
	 * database, its album row is removed and a delete is sent for it. Result 12 is then set for
	 * the caller. This runs from the back button and from onStop; backPressed keeps it to once.
	 */
	public final void finishWithResult() {
		if (fromActivity == null || !"loginActivity".equals(fromActivity)) {
			if (chatMessage != null) {
				//收到的锁定消息，删除对应的数据库记录和文件
				if (chatMessage.isSelf == 0 && chatMessage.lockLevel == 2) {
					ChatGroupMessageTableOperation.deleteMessage(chatMessage.jucoreMsgId, chatMessage.kexinId, chatMessage.isSelf, this, chatMessage);
					AlbumDataTableOperation.deleteByMsgId(chatMessage.jucoreMsgId, this);
					SendMsgUtil.sendDelete(Long.parseLong(chatMessage.kexinId), chatMessage.jucoreMsgId);
				}
			}

			setResult(12);
		}
	}

	/**
	 * One receiver is registered twice, once per filter. The single unregisterReceiver call in
	 * onDestroy removes both registrations.
	 */
	public final void registerReceivers() {
		// 接收申请保存状态反馈
		IntentFilter applySaveFilter = new IntentFilter();
		applySaveFilter.addAction(BroadcastSender.ACTION_APPLY_SAVE_RESULT);
		IntentFilter downloadFilter = new IntentFilter("action_briveto_pic_downloaded");
		ChatSinglePhotoActivity.this.registerReceiver(receiver, applySaveFilter);
		ChatSinglePhotoActivity.this.registerReceiver(receiver, downloadFilter);
	}

	/**
	 * Apply-save results replace the matching entry with a fresh database row and rebuild the
	 * toolbar. A finished download points the current item at its full-size file and shows it.
	 */
	public BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BroadcastSender.ACTION_APPLY_SAVE_RESULT.equals(intent.getAction())) {
				Bundle bundle = intent.getExtras();
				// The incoming msgId is matched against createTime, which holds the message id.
				// Only the first match is replaced.
				long key = bundle.getLong("msgId", -1);
				for (int i = 0; i < albumList.size(); i++) {
					AlbumData entry = albumList.get(i);
					if (key == entry.createTime) {
						AlbumData albumData = AlbumDataTableOperation.getAlbumDataByMsgId(key, context);
						albumList.set(i, albumData);
						break;
					}
				}
				// The toolbar is refreshed for the visible page even when no entry matched.
				currentIndex = viewPager.getCurrentItem();

				updateForPosition(currentIndex);
			}
			else if ("action_briveto_pic_downloaded".equals(intent.getAction())) {
				//数据库搜索图片对应的下载地址
				ChatGroupMessage messageEntry = ChatGroupMessageTableOperation.getMessageByMsgId(ChatSinglePhotoActivity.this, currentAlbumData.createTime, UserSession.getInstance().getCurrentUserId());
				if (messageEntry != null && messageEntry.message != null) {
					// For example, .../scompress/p.jpg becomes .../fcompress/p.jpg, so the
					// full-size file is shown.
					currentAlbumData.title = messageEntry.message.replace("scompress", "fcompress");
				}
				else {
					return;
				}

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// The downloaded item is appended once, and the pager adapter is reset so it shows the
				// new item.
				if (!albumList.contains(currentAlbumData)) {
					albumList.add(currentAlbumData);
				}
				adapter.setAlbums(albumList);
				viewPager.setAdapter(adapter);
			}
		}
	};

	/**
	 * Builds albumList from the group's media messages, or from just the passed message when
	 * viewing an unread one, and finds the entry to open on. Titleless photo rows are filled in
	 * from the message path, and video entries are rebuilt from the thumbnail path. Both kinds are
	 * skipped when an entry with the same path, compared case-insensitively, is already listed.
	 */
	public final void loadPhotos() {
		// lockLevel 0 or 3 shows the title action and other levels hide it; updateForPosition can
		// override this per page.
		if (chatMessage.lockLevel == 0 || 3 == chatMessage.lockLevel) {
			rightTitleLayout.setVisibility(View.VISIBLE);
		}
		else {
			rightTitleLayout.setVisibility(View.GONE);
		}
		if (fromActivity != null && fromActivity.equals("ChatListViewActivityUnreadMsg")) {
			chatMessages = new ArrayList<ChatGroupMessage>();
			chatMessages.add(chatMessage);
		}
		else {
			chatMessages = ChatGroupMessageTableOperation.getMessagesByType(this, chatMessage.chatGroupId);
		}
		for (ChatGroupMessage cgm : chatMessages) {
			if (cgm.isSelf == 0 && cgm.isDeleteFromRemote == 10) {//对象已删除状态 跳过
				continue;
			}
			String filePath = cgm.message;
			AlbumData albumDataQueryEntry = AlbumDataTableOperation.getAlbumDataByMsgId(cgm.jucoreMsgId, this);
			// Any message path containing "video" forces the video branch, whatever the stored row
			// says.
			if (filePath.contains("video")) {
				albumDataQueryEntry.privacy = 1;
			}

			// A photo only enters this branch while its album row has no title. A photo row that
			// already has one skips both branches and is added as stored.
			if (albumDataQueryEntry.title == null && albumDataQueryEntry.privacy == 0) {
				if (cgm.isSelf == 1) {
					albumDataQueryEntry.coverHeight = 5;//自己发送的消息
				}
				else {
					albumDataQueryEntry.coverHeight = 2;//收到的消息
					// Received lockLevel 1 or 2 photos are left out of the pager entirely.
					if (cgm.lockLevel == 1 || cgm.lockLevel == 2) {
						continue;
					}
				}
				filePath = filePath.replace("scompress", "fcompress");

				albumDataQueryEntry.title = filePath;
				albumDataQueryEntry.privacy = 0;
				// lockLevel 3 becomes visibility 3, which makes updateForPosition offer save and
				// share for a received item.
				if (cgm.lockLevel == 3) {
					albumDataQueryEntry.visibility = 3;
				}
				albumDataQueryEntry.createTime = cgm.jucoreMsgId;

				boolean isExits = false;
				for (int i = 0; i < albumList.size(); i++) {
					if (albumDataQueryEntry.title.equalsIgnoreCase((albumList.get(i)).title)) {
						isExits = true;
						// If the duplicate is the opening message, the earlier entry becomes
						// current and msgId takes that entry's createTime.
						if (albumDataQueryEntry.createTime == msgId) {
							msgId = albumList.get(i).createTime;
							currentAlbumData = albumList.get(i);
						}
					}
				}
				if (isExits) {
					continue;
				}
			}
			else if (albumDataQueryEntry.privacy == 1) {
				if (cgm.isSelf == 1) {
					albumDataQueryEntry.coverHeight = 5;//自己发送的消息
				}
				else {
					albumDataQueryEntry.coverHeight = 2;//收到的消息
				}
				// For example, .../videothumb/v.mp4 becomes .../videos/v.mp4.
				filePath = filePath.replace("videothumb", "videos");
				albumDataQueryEntry.ownerName = filePath;
				albumDataQueryEntry.privacy = 1;
				if (cgm.lockLevel == 3) {
					albumDataQueryEntry.visibility = 3;
				}
				albumDataQueryEntry.createTime = cgm.jucoreMsgId;

				boolean isExits = false;
				for (int i = 0; i < albumList.size(); i++) {
					if (albumDataQueryEntry.ownerName.equalsIgnoreCase((albumList.get(i)).ownerName)) {
						isExits = true;
						if (albumDataQueryEntry.createTime == msgId) {
							msgId = albumList.get(i).createTime;
							currentAlbumData = albumList.get(i);
						}
					}
				}
				if (isExits) {
					continue;
				}
			}

			// The entry for the opening message becomes current and decides the start page below.
			if (cgm.jucoreMsgId == msgId) {
				currentAlbumData = albumDataQueryEntry;
			}
			albumDataQueryEntry.reserved = cgm.messageType;
			albumList.add(albumDataQueryEntry);
		}

		// The start page is found by path: title for photos, ownerName otherwise. The last
		// matching index wins, and currentIndex stays 0 if nothing matches.
		for (int i = 0; i < albumList.size(); i++) {
			if (currentAlbumData != null && currentAlbumData.privacy == 0) {
				if (currentAlbumData.title.equalsIgnoreCase((albumList.get(i)).title)) {
					currentIndex = i;
				}
			}
			else if (currentAlbumData != null && currentAlbumData.ownerName.equalsIgnoreCase((albumList.get(i)).ownerName)) {
				currentIndex = i;
			}
		}

		adapter.setAlbums(albumList);
		adapter.setSourceType(screenHeight);
		adapter.setStartPosition(screenWidth);
		viewPager.setAdapter(adapter);
		viewPager.setOffscreenPageLimit(1);// 设置预先加载照片的数量（暂设置1个）
		// The jump happens after the adapter is set, so the pager already has its pages.
		viewPager.setCurrentItem(currentIndex);
	}

	/**
	 * Only page selection has an effect: it calls resetViews on the adapter. The other two
	 * callbacks just print to standard output.
	 */
	public final void setPageListener() {
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
				System.out.println("onPageScrollStateChanged: arg0=" + arg0);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				System.out.println("onPageScrolled: arg0=" + arg0 + " arg2=" + arg2);
			}

			@Override
			public void onPageSelected(int arg0) {
				System.out.println("onPageSelected: position=" + arg0);
				adapter.resetViews();
			}
		});
	}

	/**
	 * Looks up the views, then picks the display mode. Cases loadPhotos will not handle (no
	 * message, type 102, or a received lockLevel 1 or 2) get a decoded bitmap when opened from
	 * loginActivity, or otherwise a one-item pager built from srcFile. All other cases only make
	 * the pager visible and leave the filling to loadPhotos.
	 */
	public final void initViews() {
		belowLayout = (RelativeLayout) findViewById(R.id.chatsinglephoto_below_relativelayout);
		topLayout = (RelativeLayout) findViewById(R.id.chatsinglephoto_top_relativelayout);
		shareButton = (Button) findViewById(R.id.chatsinglephoto_share_btn);
		shareButton.setOnClickListener(this);
		deleteButton = (Button) findViewById(R.id.chatsinglephoto_delete_btn);
		deleteButton.setOnClickListener(this);

		rightTitleLayout = (RelativeLayout) findViewById(R.id.common_title_right_tv_rl);

		rightTitleText = (TextView) findViewById(R.id.common_title_right_tv);

		imageView = (RecyclingImageView) findViewById(R.id.chatsinglephoto_imgeview);
		viewPager = (CMViewPager) findViewById(R.id.chathorizontalview);
		adapter = new PhotoPagerAdapter(this);
		//未读消息查看大图时
		if (fromActivity != null && fromActivity.equals("ChatListViewActivityUnreadMsg")) {
			adapter.setViewMode(1);
		}
		titleNameTextView = (TextView) findViewById(R.id.common_title_tv);
		videoImageView = (ImageView) findViewById(R.id.chatsinglephoto_video_imgeview);
		videoImageView.setOnClickListener(this);
		hiddenLayout = (LinearLayout) findViewById(R.id.chatsinglephoto_hidden_linearlayout);
		singleDeleteButton = (Button) findViewById(R.id.chatsinglephoto_single_delete_btn);
		singleDeleteButton.setOnClickListener(this);

		// Created before the branches below, because a pending download shows it at once.
		progressDialog = new LoadingDialog(this);

		if (chatMessage == null || chatMessage.messageType == 102 || (chatMessage.isSelf != 1 && (chatMessage.lockLevel == 2 || chatMessage.lockLevel == 1))) {
			if (fromActivity != null && "loginActivity".equals(fromActivity)) {
				imageView.setVisibility(View.VISIBLE);
				viewPager.setVisibility(View.GONE);
				belowLayout.setVisibility(View.GONE);
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size of 1 decodes the image at full resolution.
				options.inSampleSize = 1;
				bitmap = BitmapFactory.decodeFile(srcFile, options);
				imageView.setImageBitmap(bitmap);
			}
			else {
				imageView.setVisibility(View.GONE);
				viewPager.setVisibility(View.VISIBLE);
				belowLayout.setVisibility(View.VISIBLE);

				int currentId = UserSession.getInstance().getCurrentUserId();
				currentAlbumData = new AlbumData();
				// A srcFile containing "video" is treated as a video, and its thumbnail folder is
				// swapped for the video folder.
				if (!TextUtil.isEmpty(srcFile) && srcFile.contains("video")) {
					currentAlbumData.privacy = 1;
					currentAlbumData.ownerName = srcFile.replace("videothumb", "videos");
					videoImageView.setVisibility(View.VISIBLE);
				}
				else {
					currentAlbumData.privacy = 0;
					currentAlbumData.title = srcFile;
					videoImageView.setVisibility(View.GONE);
				}

				if (chatMessage.isSelf == 1){
					currentAlbumData.coverHeight = 5;//自己发送的消息
				}
				else {
					currentAlbumData.coverHeight = 2;//收到的消息
				}
				currentAlbumData.flag = currentId;
				// createTime carries msgId, so the delete, download and apply-save lookups find
				// this message.
				currentAlbumData.createTime = msgId;
				currentAlbumData.reserved = chatMessage.messageType;

				//判断如果是未下载消息
				if (chatMessage != null && chatMessage.messageType == 102) {
					// -12 is the intent default, so without a status the item shows at once. 0 or
					// -10 start a download and wait for the download broadcast; any other status
					// only shows the dialog.
					if (downloadStatus == -12) {
						albumList.add(currentAlbumData);
						adapter.setAlbums(albumList);
						viewPager.setAdapter(adapter);
					} else if (downloadStatus == 0 || downloadStatus == -10) {
						progressDialog.show();
						MmsDownloadTask.startDownload(chatMessage, currentId);
					}
					else {
						progressDialog.show();
					}
				}
				else {
					// a locked message: the pager shows this item alone
					albumList.add(currentAlbumData);
					adapter.setAlbums(albumList);
					viewPager.setAdapter(adapter);
				}
				// If nothing was added yet, updateForPosition(0) returns early because the list is
				// empty.
				updateForPosition(0);
				titleNameTextView.setVisibility(View.GONE);
				hiddenLayout.setVisibility(View.GONE);
				singleDeleteButton.setVisibility(View.VISIBLE);
			}
		}
		else {
			imageView.setVisibility(View.GONE);
			viewPager.setVisibility(View.VISIBLE);
			belowLayout.setVisibility(View.VISIBLE);
			// Type 5 shows the play icon before loadPhotos runs; updateForPosition later sets it
			// from privacy.
			if (chatMessage.messageType == 5) {
				videoImageView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Filled in onCreate from the display metrics before loadPhotos passes them on.
	 */
	public int screenWidth = 0;
	public int screenHeight = 0;

	/**
	 * Refreshes the counter, the read state and the buttons for one page. Unread viewing hides the
	 * title and returns, and a position past the end of the list changes nothing. For example,
	 * position 0 of 3 shows "1/3".
	 */
	public void updateForPosition(int position) {
		if (fromActivity != null && fromActivity.equals("ChatListViewActivityUnreadMsg")) {
			titleNameTextView.setVisibility(View.GONE);
			return;
		}
		if(position >= albumList.size()){
			return;
		}
		titleNameTextView.setText(String.valueOf(position + 1) + "/" + albumList.size());
		
		currentAlbumData = albumList.get(position);

		if (chatMessages != null) {
			for (ChatGroupMessage cgm : chatMessages) {
				// Only received messages are marked read, and only the first that matches this
				// item's id. isReadedFlag -1 records this in the loaded list.
				if (currentAlbumData.createTime == cgm.jucoreMsgId && cgm.isSelf == 0) {
					ChatGroupMessageHelper.markRead(cgm, ChatSinglePhotoActivity.this);
					cgm.isReadedFlag = -1;
					break;
				}
			}
		}
		// Self-sent items always offer save and share. For received items, visibility 3 shows
		// share; visibility 3 or 4 offers save, 1 or 2 offers apply-save, and any other value
		// hides the title action.
		if (currentAlbumData.coverHeight == 5) {//自己发送的消息
			rightTitleLayout.setVisibility(View.VISIBLE);
			rightTitleText.setText(R.string.save);
			shareButton.setVisibility(View.VISIBLE);
			hiddenLayout.setVisibility(View.VISIBLE);
			singleDeleteButton.setVisibility(View.GONE);
		}
		else {
			if (currentAlbumData.visibility == 3) {
				shareButton.setVisibility(View.VISIBLE);
				hiddenLayout.setVisibility(View.VISIBLE);
				singleDeleteButton.setVisibility(View.GONE);
			}
			else {
				hiddenLayout.setVisibility(View.GONE);
				singleDeleteButton.setVisibility(View.VISIBLE);
			}

			if (currentAlbumData.visibility == 3 || currentAlbumData.visibility == 4) {
				rightTitleLayout.setVisibility(View.VISIBLE);
				rightTitleText.setText(R.string.save);
			}
			else if (currentAlbumData.visibility == 1 || currentAlbumData.visibility == 2) {
				// 申请保存
				rightTitleLayout.setVisibility(View.VISIBLE);
				rightTitleText.setText(R.string.applysave);
			}
			else {
				rightTitleLayout.setVisibility(View.GONE);
			}
		}
		if (chatMessages != null && chatMessage.messageType == 102) {
			rightTitleLayout.setVisibility(View.VISIBLE);
			rightTitleText.setText(R.string.save);
		}
		if (currentAlbumData.privacy == 1) {
			videoImageView.setVisibility(View.VISIBLE);
		}
		else {
			videoImageView.setVisibility(View.GONE);
		}
		//未读消息查看大图时，隐藏下边“分享”和“删除”按钮
		if (fromActivity != null && "ChatListViewActivityUnreadMsg".equals(fromActivity)) {
			belowLayout.setVisibility(View.GONE);
			rightTitleLayout.setVisibility(View.GONE);
			shareButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
		}
		// Same group rule as in onCreate. It runs last so it overrides the choices above.
		if (fromActivity == null) {
			if ((chatGroup.groupType == 3 || chatGroup.groupType == 2) && chatMessage.lockLevel != 3) {
				rightTitleLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 隐藏标题栏、工具栏动画监听器
	 */
	public class HideAnimationListener implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd(Animation arg0) {
			// Without fillAfter an AlphaAnimation leaves the views opaque when it ends. Setting
			// INVISIBLE here keeps the bars hidden.
			topLayout.setVisibility(View.INVISIBLE);
			belowLayout.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {
		}

		@Override
		public void onAnimationStart(Animation arg0) {
		}
	}

	public void fadeControls() {
		if (fadeEnabled) {
			// Both bars share one animation: they stay opaque for 2.5 s, then fade over 2.5 s, so
			// they are gone about 5 s after opening.
			AlphaAnimation anim = new AlphaAnimation(1, 0);
			anim.setDuration(2500);
			anim.setStartOffset(2500);// 设置为2.5秒后再执行淡出隐藏动画
			HideAnimationListener animationListener = new HideAnimationListener();// 监听动画，当动画完成时自动隐藏
			anim.setAnimationListener(animationListener);
			topLayout.startAnimation(anim);
			belowLayout.startAnimation(anim);
		}
		else {
			topLayout.setVisibility(View.VISIBLE);
			belowLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroy() {
		// Undoes the registrations from onCreate. A loading dialog that is still showing is
		// dismissed so it does not outlive the window.
		unregisterReceiver(deleteReceiver);
		unregisterReceiver(receiver);
		BaseActivity.initialized = false;
		Dialog dialog = progressDialog;
		if (dialog != null) {
			if (dialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		// Any stop not preceded by the back button, such as opening another screen or leaving the
		// app, still runs finishWithResult.
		if (!backPressed) {
			finishWithResult();
		}
		super.onStop();
	}

	public class ApplySaveClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Index 0 sends a save request only while the message row exists with lockLevel 0. It
			// then writes 10 into data5 of the message row and 2 into the album row. Setting
			// visibility 2 locally makes onClick refuse a repeat request.
			if (which == 0) {
				ChatGroupMessage message = ChatGroupMessageTableOperation.getMessageByMsgId(ChatSinglePhotoActivity.this, currentAlbumData.createTime, UserSession.getInstance().getCurrentUserId());
				if (null != message && message.lockLevel == 0) {
					SendMsgUtil.sendRequestSave(Long.parseLong(message.kexinId), message.jucoreMsgId, 2, message.fileObjectId);

					ChatGroupMessageTableOperation.updateLongColumnById(ChatSinglePhotoActivity.this, message.id, 10L, "data5");
					AlbumDataTableOperation.updateFieldByMsgId(currentAlbumData.createTime, ChatSinglePhotoActivity.this, 2);
					currentAlbumData.visibility = 2;
				}
			}
		}
	}
}
