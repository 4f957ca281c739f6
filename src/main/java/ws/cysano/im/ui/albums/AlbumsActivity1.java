/*
 * Shows the current user's photo albums (mode "hidden") or video albums (mode "visible") as a
 * list, and lets the user open, add, rename and delete them, or pick media for a chat. currentId
 * holds the mode: it comes from the starting intent, defaults to "hidden", and onResume reloads
 * the matching list through loadHiddenAlbums or loadVisibleAlbums. Those loaders call
 * buildAlbumList, which fills the shared albumList and albumNames; AlbumAdapter reads albumList
 * directly, and the add, rename and delete dialogs change both collections and then notify the
 * adapter. When a chat id is present, tapping an album starts a picker for a result, and
 * onActivityResult packs the picked AlbumData into this screen's own result before finishing. A
 * PIN broadcast reporting wrong input closes the screen, and a handler registered under key 140
 * reloads the list on messages 6 and 7.
 */
package ws.cysano.im.ui.albums;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.AnalyticsReporter;
import app.telvivex.db.AlbumDao;
import app.telvivex.db.AlbumDataTableOperation;
import app.ui.dialog.MessageDialog;
import app.imagecache.ImageLoader;
import app.lock.dot.DotLockHelper;
import app.premium.util.PremiumFeatures;
import app.session.UserSession;
import app.config2.StoragePaths;
import app.crypto2.LocalCrypto;
import app.product.AlbumInfo;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.HandlerManager;
import app.util.PathUtil;
import app.util.TextUtil;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.passwordmanager.DropBox;
import ws.cysano.im.ui.private_document.DropboxListActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;

public class AlbumsActivity1 extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	@Override
	public void onClick(View v) {
		// Returns early when ClickDebounce reports a repeat click for a window argument of 700, so
		// a double tap cannot run two actions.
		if (ClickDebounce.isRepeatClick(700)) {
			return;
		}

		switch (v.getId()) {
		case R.id.common_title_back_rl:
			finish();
			break;

		// The right-hand title item is labelled cancel in onCreate, so it closes the screen just
		// as the back item does.
		case R.id.common_title_right_tv_rl:
			finish();
			break;

		case R.id.albums_dropbox_btn:
			openDropbox();
			break;

		// This title item carries the add icon set in onCreate, so it opens the new-album dialog.
		case R.id.common_title_right_question_rl:
			showAddAlbumDialog();
			break;

		default:
			break;
		}
	}

	/**
	 * Holds one map per listed album with keys id, orderId, name, imageUrl, count and defaultFlag.
	 * Positions here match list positions, adapter rows and selectedIndex.
	 */
	public ArrayList<Map<String, Object>> albumList;
	/**
	 * Holds the display names of the listed albums, used to reject duplicates when adding or
	 * renaming. buildAlbumList rebuilds it, and onDestroy sets it to null.
	 */
	public ArrayList<String> albumNames = new ArrayList<String>();
	public AlbumAdapter adapter = null;

	public int screenWidth;
	public int screenHeight;

	public RelativeLayout albumLayout;

	public UserSession userSession;
	public int currentUserId;

	public String storageBaseDir;

	/**
	 * The row index of the last long press, read later by the options, rename and delete dialogs.
	 */
	public int selectedIndex;
	public String pendingKey = "";
	public AlertDialog optionsDialog;
	public AlertDialog renameDialog;
	public TextView titleText;
	/**
	 * The id of the last row with defaultFlag 1 that buildAlbumList read.
	 */
	public String defaultAlbumId;
	/**
	 * The mode: "hidden" lists photo albums (type "1") and "visible" lists video albums (type
	 * "4").
	 */
	public String currentId;
	public RelativeLayout rightTvLayout, backLayout;
	/**
	 * A non-empty value switches the screen into picker mode for a chat: the add button and back
	 * item are hidden, and album taps return a result.
	 */
	public String chatId;
	public String selectType;

	public RelativeLayout belowLayout;
	/**
	 * Taken from the "dropbox" intent extra; a value of 1 shows the bottom area with the dropbox
	 * button.
	 */
	public int dropboxType = 0;

	public Cursor albumCursor;

	public RelativeLayout rightQuestionLayout;

	public Button dropboxButton;

	public StretchListView albumListView;

	/**
	 * Registered with HandlerManager under key 140 in onCreate and removed in onDestroy.
	 */
	public Handler handler = new ActivityHandler(this);

	/**
	 * Reaches the activity only through a SoftReference, so a queued message never holds it
	 * strongly. Once the reference is cleared, messages are dropped.
	 */
	public static class ActivityHandler extends Handler {
		public SoftReference<AlbumsActivity1> activityRef;

		public ActivityHandler(AlbumsActivity1 hiddenAlbums) {
			activityRef = new SoftReference<AlbumsActivity1>(hiddenAlbums);
		}

		@Override
		public void handleMessage(Message msg) {
			AlbumsActivity1 album = activityRef.get();
			// Drops the message if the activity is gone or closing, because the reloads below
			// touch its views.
			if (album == null || album.isFinishing()) {
				return;
			}

			switch (msg.what) {
			// reload the photo album list
			case 7:
				// Message 7 reloads the photo list only while the screen is in photo mode, and
				// message 6 reloads the video list only in video mode. A message for the other
				// mode is ignored.
				if (album.currentId.equals("hidden")) {
					album.currentId = "hidden";
					album.loadHiddenAlbums();
				}
				break;
			// reload the video album list
			case 6:
				if (album.currentId.equals("visible")) {
					album.loadVisibleAlbums();
				}
				break;
			default:
				break;
			}

		}
	}

	/**
	 * Reacts only to the ACTION_PIN broadcast. A missing "input_correct" extra counts as false, so
	 * the screen also closes in that case.
	 */
	public BroadcastReceiver pinReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ws.cysano.im.model.constant.ACTION_PIN".equals(action)) {
				boolean isOk = intent.getBooleanExtra(
						"input_correct", false);
				if (!isOk) {
					finish();
				}
			}
		}
	};

	/**
	 * Handles the long-press menu built from opt_hidden_album_key. Item 0 opens the rename dialog
	 * (id 2) with the current name in the bundle, and item 1 opens the delete confirmation (id 1).
	 */
	public DialogInterface.OnClickListener optionListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int index) {
			switch (index) {
			case 0:
				String oldName = (String) albumList
						.get(selectedIndex).get("name");
				optionsDialog.dismiss();
				Bundle bundle = new Bundle();
				bundle.putString("name", albumList
						.get(selectedIndex).get("name").toString());
				// showDialog passes the id and bundle to onCreateDialog, which builds the dialog.
				showDialog(2, bundle);
				break;

			case 1:
				optionsDialog.dismiss();
				if (((Integer) albumList
						.get(selectedIndex).get("defaultFlag")).intValue() != 1) {
					showDialog(1, null);
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Does the same as item 0 of the options menu: it opens the rename dialog with the selected
	 * album's name.
	 */
	public DialogInterface.OnClickListener renameListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int index) {
			switch (index) {
			case 0:
				String oldName = (String) albumList
						.get(selectedIndex).get("name");

				renameDialog.dismiss();

				Bundle bundle = new Bundle();
				bundle.putString("name", albumList
						.get(selectedIndex).get("name").toString());
				showDialog(2, bundle);

				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.albums);

		userSession = UserSession.getOrCreate(this);
		currentUserId = userSession.getCurrentUserId();

		Display display = getWindowManager().getDefaultDisplay();

		// Registers the handler before any list is loaded, so reload messages sent under key 140
		// reach this instance.
		HandlerManager.registerHandler(140, handler);
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		storageBaseDir = StoragePaths.baseDir;

		// Creates the hidden, thumbnail and temp folders if they are missing; the mkdirs results
		// are not checked.
		String hiddenPath = StoragePaths.hiddenDir;
		File file = new File(hiddenPath);
		if (!file.exists()) {
			file.mkdirs();
		}

		String hiddenTubPath = StoragePaths.hiddenThumbDir;
		File thumbDir = new File(hiddenTubPath);
		if (!thumbDir.exists()) {
			thumbDir.mkdirs();
		}
		String tempFilePath = StoragePaths.tempDir;
		File tempDir = new File(tempFilePath);
		if (!tempDir.exists()) {
			tempDir.mkdirs();
		}
		albumListView = (StretchListView) findViewById(R.id.albums_hidden_listview);
		titleText = (TextView) findViewById(R.id.common_title_tv);
		titleText.setText(R.string.albums_back_hidden);
		belowLayout = (RelativeLayout) findViewById(R.id.albums_below_relativelayout);
		albumLayout = (RelativeLayout) findViewById(R.id.albums_hidden_relativelayout);
		albumListView.setOnItemClickListener(this);
		albumListView.setOnItemLongClickListener(this);

		backLayout = (RelativeLayout) this
				.findViewById(R.id.common_title_back_rl);

		dropboxButton = (Button) findViewById(R.id.albums_dropbox_btn);
		dropboxButton.setOnClickListener(this);

		rightQuestionLayout = (RelativeLayout) this
				.findViewById(R.id.common_title_right_question_rl);
		rightQuestionLayout.setVisibility(View.VISIBLE);
		View downView = this
				.findViewById(R.id.common_title_right_question_rl_iv);
		downView.setBackgroundResource(R.drawable.cysano_add_btn);

		rightTvLayout = (RelativeLayout) this
				.findViewById(R.id.common_title_right_tv_rl);
		rightTvLayout.setVisibility(View.VISIBLE);
		TextView retv = (TextView) this
				.findViewById(R.id.common_title_right_tv);
		retv.setText(R.string.cancel);

		// Reads the caller's extras: "chat" (picker target), "currentId" (mode), "selecttype" and
		// "dropbox".
		Intent intent = getIntent();
		if (intent != null) {
			chatId = intent.getStringExtra("chat");
			currentId = intent.getStringExtra("currentId");
			selectType = intent.getStringExtra("selecttype");
			dropboxType = intent.getIntExtra("dropbox", 0);
		}

		// Runs before currentId gets its default, so the dropbox area shows only when the caller
		// named a mode and also passed dropbox 1.
		if (currentId != null && dropboxType == 1) {
			belowLayout.setVisibility(View.VISIBLE);
		} else {
			belowLayout.setVisibility(View.GONE);
		}

		if (currentId == null) {
			currentId = "hidden";
		}

		// Reads the raw extra again so the lock check runs only when the caller named the mode.
		// Photo mode skips it for selectType "system", and video mode always runs it, with 255 and
		// a mode code of 1 or 2.
		if (intent != null) {
			String startId = intent.getStringExtra("currentId");
			if (!TextUtil.isEmpty(startId)) {
				if (startId.equals("hidden")) {
					if (!"system".equals(selectType)) {
						DotLockHelper.checkAndLaunch(this, 255, 1);
					}
				} else if (startId.equals("visible")) {
					DotLockHelper.checkAndLaunch(this, 255, 2);
				}
			}
		}

		// Paired with unregisterReceiver in onDestroy.
		registerPinReceiver();

		// For "system" or "passwordsystem" selection with a chat id, this skips the album list. It
		// forwards this activity's own intent, with an empty album id and name and entryType "1",
		// to SelectSendPhotosActivity under request code 2. Without a chat id, only the
		// currentnums extra is added and the list shows as usual.
		if (selectType != null && (selectType.equalsIgnoreCase("system") || 
				selectType.equalsIgnoreCase("passwordsystem"))) {
			int groupType = getIntent().getIntExtra("groupType", 0);
			int currentnums = getIntent().getIntExtra("currentnums", 0);

			Bundle bundle = new Bundle();
			bundle.putString("albumId", "");
			bundle.putString("albumName", "");
			bundle.putString("selecttype", selectType);
			bundle.putString("entryType", "1");
			intent.putExtra("currentnums", currentnums);
			if (chatId != null && !chatId.equals("")) {
				bundle.putString("chat", chatId);
				intent.putExtras(bundle);
				intent.setClass(AlbumsActivity1.this, SelectSendPhotosActivity.class);

				startActivityForResult(intent, 2);
			}
		}
	}

	/**
	 * register PIN receiver
	 */
	public final void registerPinReceiver() {
		IntentFilter intf = new IntentFilter("ws.cysano.im.model.constant.ACTION_PIN");
		registerReceiver(pinReceiver, intf);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * The list is reloaded on every resume, so counts and covers changed in screens opened from
	 * here show when the user returns.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if ("hidden".equals(currentId)) {
			titleText.setText(R.string.albums_back_hidden);
			loadHiddenAlbums();
		} else if ("visible".equals(currentId)) {
			titleText.setText(R.string.videos_back_hidden);
			if (chatId != null && !chatId.equals("")) {
				titleText.setText(R.string.videos_back_hidden);
			}
			loadVisibleAlbums();
		}

		// The lock-screen selection title overrides whichever mode title was set above.
		if (selectType != null && selectType.equals("lockscrhidden")) {
			titleText.setText(R.string.albums_photos);
		}
	}

	/**
	 * Removes the media of one album from disk and from the data table; the album row itself is
	 * deleted by the caller. In photo mode, each row's path is in data.title. Its thumbnail path
	 * replaces every "hidden" with "hidden/thumbnails", and a second thumbnail also turns ".dat"
	 * into "_2.dat". For example, ".../hidden/a.dat" gives ".../hidden/thumbnails/a.dat" and
	 * ".../hidden/thumbnails/a_2.dat".
	 */
	public void deleteAlbumFiles(int id, String currentId) {

		if (currentId.equals("hidden")) {
			List<AlbumData> datas = AlbumDataTableOperation
					.listAlbumsByTypeAndAId(AlbumsActivity1.this, String
							.valueOf(id), "1");
			for (AlbumData data : datas) {
				String albumPath = data.title;

				String tmbPath = albumPath.replace("hidden",
						"hidden/thumbnails");
				tmbPath = tmbPath.replace(".dat", "_2.dat");
				File tmbFile = new File(tmbPath);
				File thumbFile = new File(albumPath.replace("hidden",
						"hidden/thumbnails"));
				File albumFile = new File(albumPath);

				FileUtils.deleteFile(thumbFile);
				FileUtils.deleteFile(albumFile);
				FileUtils.deleteFile(tmbFile);
				// delete imageData in database
				AlbumDataTableOperation.deleteAlbumData(
						String.valueOf(data.type),
						AlbumsActivity1.this);
			}

		} else {

			// In video mode, the path is in data.ownerName. The thumbnail path uses the same
			// replacement, while the temp copy uses replaceFirst, so only the first "hidden"
			// becomes "temp": ".../hidden/v.mp4" gives ".../temp/v.mp4".
			List<AlbumData> datas = AlbumDataTableOperation
					.listAlbumsByTypeAndAId(AlbumsActivity1.this, String
							.valueOf(id), "4");
			for (AlbumData data : datas) {
				String videoPath = data.ownerName;
				File videoFile = new File(videoPath);

				String videoTmbPath = videoPath.replace("hidden",
						"hidden/thumbnails");

				File videoThumbFile = new File(videoTmbPath);

				String videoTempFilePath = videoPath.replaceFirst(
						"hidden", "temp");
				File videoTempFile = new File(videoTempFilePath);

				FileUtils.deleteFile(videoFile);
				FileUtils.deleteFile(videoThumbFile);
				FileUtils.deleteFile(videoTempFile);

				AlbumDataTableOperation.deleteAlbumData(
						String.valueOf(data.type),
						AlbumsActivity1.this);
			}

		}
	}

	/**
	 * Rebuilds the photo album list. In picker mode it hides the add and back items and shows
	 * cancel; otherwise it shows add and hides cancel.
	 */
	public void loadHiddenAlbums() {
		if (chatId != null && !chatId.equals("")) {
			rightQuestionLayout.setVisibility(View.GONE);
			rightTvLayout.setVisibility(View.VISIBLE);
			backLayout.setVisibility(View.GONE);
		} else {
			rightQuestionLayout.setVisibility(View.VISIBLE);
			rightTvLayout.setVisibility(View.GONE);
		}

		if (selectType != null && selectType.equals("lockscrhidden")) {
			backLayout.setVisibility(View.VISIBLE);
			rightTvLayout.setVisibility(View.GONE);
		}

		// Reads the user id again on each load, so the query always uses the current session's
		// user.
		currentUserId = userSession.getCurrentUserId();
		albumCursor = AlbumDao.getPhotoAlbumCursor(
				"1",
				String.valueOf(currentUserId), AlbumsActivity1.this);

		// buildAlbumList needs the cursor already on its first row. An empty or null cursor gives
		// an empty list and clears the names used for duplicate checks.
		if (albumCursor != null && albumCursor.moveToFirst()) {
			albumList = buildAlbumList(albumCursor);
		} else {
			albumList = new ArrayList<Map<String, Object>>();
			if (albumNames != null) {
				albumNames.clear();
			}
		}
		// The cursor can be closed here because buildAlbumList has already copied every row into
		// maps.
		if (albumCursor != null) {
			albumCursor.close();
		}
		adapter = null;
		// A new adapter is made on each load because it captures albumList at construction. It is
		// attached only when there are albums; otherwise the whole album area is hidden.
		adapter = new AlbumAdapter();
		if (albumList != null && albumList.size() > 0) {
			albumListView.setAdapter(adapter);
			albumLayout.setVisibility(View.VISIBLE);
		} else {
			albumLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds the video album list and forces the mode to "visible", with the same title-bar
	 * rules as the photo loader.
	 */
	public void loadVisibleAlbums() {

		currentId = "visible";

		if (chatId != null && !chatId.equals("")) {
			rightQuestionLayout.setVisibility(View.GONE);
			rightTvLayout.setVisibility(View.VISIBLE);
			backLayout.setVisibility(View.GONE);
		} else {
			rightQuestionLayout.setVisibility(View.VISIBLE);
			rightTvLayout.setVisibility(View.GONE);
		}

		Cursor videocursor = AlbumDao.getVideoAlbumCursor(
				"4", String.valueOf(currentUserId),
				AlbumsActivity1.this);
		if (videocursor != null) {
			// albumList is replaced only when the cursor has at least one row.
			if (videocursor.moveToFirst()) {
				albumList = buildAlbumList(videocursor);
			}
			videocursor.close();
		}
		adapter = new AlbumAdapter();
		if (albumList != null && albumList.size() > 0) {
			albumListView.setAdapter(adapter);
			albumLayout.setVisibility(View.VISIBLE);
		} else {
			albumLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// The names list is set to null after clearing; buildAlbumList creates a new one if it
		// finds null.
		albumNames.clear();
		albumNames = null;

		if (albumList != null) {
			albumList.clear();
			albumList = null;
		}

		// Drops the image loader's cached pictures, unregisters the receiver and frees handler key
		// 140 before the base class tears down.
		ImageLoader.getInstance(this).clearCache();

		System.gc();

		unregisterReceiver(pinReceiver);

		HandlerManager.unregisterHandler(140);

		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent albumDataListIntent = new Intent();

		// Uses an 800 window here, and returns before any extras are read.
		if (ClickDebounce.isRepeatClick(800)) {
			return;
		}

		if (parent.getId() == R.id.albums_hidden_listview) {
			// Guards against a tap on a position beyond the current list, since albumList can
			// shrink while the view is shown.
			if (position >= albumList.size()) {
				return;
			}

			String _id = String.valueOf(albumList.get(position)
					.get("id"));
			String name = (String) albumList.get(position)
					.get("name");

			// from select photos
			int groupType = getIntent().getIntExtra(
					"groupType", 0);

			int currentnums = getIntent().getIntExtra("currentnums", 0);

			Bundle bundle = new Bundle();
			bundle.putString("albumId", _id);
			bundle.putString("albumName", name);
			bundle.putString("selecttype", selectType);
			albumDataListIntent.putExtra("currentnums", currentnums);
			// entryType "4" marks a video album and "1" a photo album. onActivityResult later
			// reads it back from the picker's result.
			if (currentId.endsWith("visible")) {
				bundle.putString("entryType", "4");
			} else {
				bundle.putString("entryType", "1");
			}

			// Outside picker mode, the album opens in AlbumDataListActivity with dropboxtype 1 for
			// photos or 2 for videos, and no result is expected.
			if (chatId == null || chatId.equals("")) {
				albumDataListIntent.putExtras(bundle);
				albumDataListIntent.setClass(AlbumsActivity1.this,
						AlbumDataListActivity.class);
				if (currentId.equals("hidden")) {
					albumDataListIntent.putExtra("dropboxtype", 1);
				} else {
					albumDataListIntent.putExtra("dropboxtype", 2);
				}
				startActivity(albumDataListIntent);
			}

			else {
				bundle.putString("chat", chatId);
				albumDataListIntent.putExtras(bundle);

				// In picker mode, video albums open AlbumDataListActivity, and in this branch
				// dropboxtype always resolves to 2. Photo albums open SelectSendPhotosActivity
				// instead. Both use request code 1, handled in onActivityResult.
				if (currentId.endsWith("visible")) {
					albumDataListIntent.setClass(AlbumsActivity1.this,
							AlbumDataListActivity.class);
					if (currentId.equals("hidden")) {
						albumDataListIntent.putExtra("dropboxtype", 1);
					} else {
						albumDataListIntent.putExtra("dropboxtype", 2);
					}
				} else {
					albumDataListIntent.setClass(AlbumsActivity1.this,
							SelectSendPhotosActivity.class);
					if (currentId.equals("hidden")) {
						albumDataListIntent.putExtra("dropboxtype", 1);
					} else {
						albumDataListIntent.putExtra("dropboxtype", 2);
					}
				}
				startActivityForResult(albumDataListIntent, 1);

			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Long press works only when no chat id was given. It always returns true, so the press is
		// consumed and no item click follows it.
		if (chatId == null) {
			selectedIndex = position;

			int defaultFlag = (Integer) albumList
					.get(position).get("defaultFlag");

			String oldName = (String) albumList
					.get(selectedIndex).get("name");

			// Default albums get no menu: they cannot be renamed or deleted from here.
			if (defaultFlag == 1) {

				return true;
			}
			String[] opt_items = AlbumsActivity1.this.getResources()
					.getStringArray(R.array.opt_hidden_album_key);

			optionsDialog = new AlertDialog.Builder(this)
					.setTitle(oldName).setItems(opt_items, optionListener)
					.setNegativeButton(R.string.cancel, null).show();

		}
		return true;

	}

	/**
	 * Converts every cursor row into an album map. The caller must have called moveToFirst,
	 * because the do-while reads a row before moving. Columns are 0 id, 1 orderId, 2 encrypted
	 * name, 3 cover path, 4 item count and 5 default flag.
	 */
	public final ArrayList<Map<String, Object>> buildAlbumList(Cursor cursor) {
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (albumNames == null) {
			albumNames = new ArrayList<String>();
		} else {
			albumNames.clear();
		}
		LocalCrypto localCrypto = new LocalCrypto();
		do {

			Map<String, Object> map = new HashMap<String, Object>();
			int count = cursor.getInt(4);
			// In picker mode, empty albums are skipped. A continue in a do-while still evaluates
			// moveToNext, so the loop goes on to the next row.
			if (chatId != null) {
				// empty albums are not offered when picking for a chat
				if (count == 0) {
					continue;
				}
				map.put("count", count);
			} else {
				map.put("count", count);
			}
			map.put("id", cursor.getInt(0));
			map.put("orderId", cursor.getInt(1));
			// Names are stored encrypted and are decrypted with LocalCrypto using the current user
			// id.
			String name = localCrypto.decryptText(cursor.getString(2),
					UserSession.getInstance().getCurrentUserId());
			// For default albums, the stored English names are shown as localized strings. The
			// localized form goes into albumNames, so duplicate checks compare against what the
			// user sees.
			if (cursor.getInt(5) == 1) {
				if (name.equals("Default Album")) {
					name = getResources().getString(R.string.default_album);
				} else if (name.equals("Default Video Album")) {
					name = getResources().getString(R.string.default_video);
				}
				defaultAlbumId = String.valueOf(cursor.getInt(0));
			}
			map.put("name", name);
			map.put("imageUrl", PathUtil.toFullPath(cursor.getString(3)));
			albumNames.add(name);
			map.put("defaultFlag", cursor.getInt(5));

			list.add(map);
		} while (cursor.moveToNext());

		// ensureDefaultPreferences is true only when exactly one album is listed. For example,
		// three rows, one of them empty, in picker mode give two entries and set it to false.
		if (list.size() == 1) {
			userSession.ensureDefaultPreferences = true;
		} else {
			userSession.ensureDefaultPreferences = false;
		}
		return list;
	}

	/**
	 * Renders albumList rows. getCount and getView read activity.albumList directly instead of the
	 * list given to super, which is why each load assigns a fresh adapter after replacing the
	 * list.
	 */
	public class AlbumAdapter extends ArrayAdapter<Map<String, Object>>
			implements AbsListView.OnScrollListener {

		public Context c = AlbumsActivity1.this;
		public AlbumsActivity1 activity = null;

		public AlbumAdapter() {
			super(AlbumsActivity1.this, R.layout.photo_list_item1, albumList);
			activity = AlbumsActivity1.this;
		}

		@Override
		public int getCount() {
			// A null or empty list gives zero rows.
			int count = 0;

			if (activity.albumList != null && activity.albumList.size() > 0) {
				count = activity.albumList.size();
			}
			return count;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			View v;

			// Inflates and caches the child views only for a new row; a recycled row reuses the
			// holder stored in its tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				v = LayoutInflater.from(c).inflate(R.layout.photo_list_item1,
						null);
				viewHolder.name = (TextView) v
						.findViewById(R.id.photo_list_item_name);
				viewHolder.count = (TextView) v
						.findViewById(R.id.photo_list_item_number2);
				viewHolder.pic = (ImageView) v
						.findViewById(R.id.photo_list_item_pic);
				viewHolder.picFrame = (RelativeLayout) v
						.findViewById(R.id.photo_list_item_pic_frame);
				v.setTag(viewHolder);
			} else {
				v = convertView;
				viewHolder = (ViewHolder) v.getTag();
			}

			viewHolder.name.setText(activity.albumList
					.get(position).get("name").toString());
			// Names longer than 17 by TextUtil.getByteLength get a fixed width chosen from the
			// screen width, plus an end ellipsis. Widths up to 480 get 256, 481 to 560 get 290,
			// exactly 720 gets 350, exactly 800 gets 400, and above 800 gets 600. Any other width,
			// such as 600, keeps WRAP_CONTENT; for example, 1080 gets 600.
			if (TextUtil.getByteLength(activity.albumList
					.get(position).get("name").toString()) > 17) {
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				if (activity.screenWidth <= 480) {
					layoutParams.width = 256;
				} else if (activity.screenWidth > 480
						&& activity.screenWidth <= 560) {
					layoutParams.width = 290;
				} else if (activity.screenWidth == 720) {
					layoutParams.width = 350;
				} else if (activity.screenWidth == 800) {
					layoutParams.width = 400;
				} else if (activity.screenWidth > 800) {
					layoutParams.width = 600;
				}

				viewHolder.name.setLayoutParams(layoutParams);
				viewHolder.name.setEllipsize(TextUtils.TruncateAt.END);

				viewHolder.count.setText("("
						+ activity.albumList.get(position).get(
								"count") + ")");
			} else {

				viewHolder.count.setText("("
						+ activity.albumList.get(position).get(
								"count") + ")");
			}

			String urlStr = (String) activity.albumList
					.get(position).get("imageUrl");

			viewHolder.pic.setTag(urlStr);
			int albumId = (Integer) activity.albumList
					.get(position).get("id");

			ImageView videoSignImageView = (ImageView) v
					.findViewById(R.id.video_sign_imgeview);
			// A non-empty cover path goes through toRelativePath and then toFullPath before
			// loading, with nophoto as the placeholder and the album id passed along.
			if (urlStr != null && !"".equals(urlStr)) {
				urlStr = PathUtil.toRelativePath(urlStr);
				urlStr = PathUtil.toFullPath(urlStr);
				ImageLoader imageLoader = ImageLoader.getInstance(c);
				imageLoader.displayWithRequestSize(viewHolder.pic, urlStr,
						"hidden", R.drawable.nophoto, albumId);

				viewHolder.pic.setVisibility(View.VISIBLE);
				viewHolder.picFrame.setBackgroundResource(0);
			} else {
				// Without a cover, the image is hidden and the frame shows an empty-video or
				// empty-album background, depending on the mode.
				viewHolder.pic.setVisibility(View.GONE);
				if (activity.currentId.equals("visible")) {
					viewHolder.picFrame
							.setBackgroundResource(R.drawable.hidden_no_video);
				} else {
					viewHolder.picFrame
							.setBackgroundResource(R.drawable.hidden_no_album);
				}
			}

			return v;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		public class ViewHolder {
			public RelativeLayout picFrame;
			public TextView name;
			public TextView count;
			public ImageView pic;
		}
	}

	public void showAddAlbumDialog() {
		final MessageDialog dialog = new MessageDialog(this);
		final EditText text = dialog.showEditText();
		// Limits names to 42 characters. The watcher enables OK only while the trimmed text is
		// non-empty.
		text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(42) });
		text.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().trim().length() > 0) {
					dialog.setPositiveEnabled(true);
				} else {
					dialog.setPositiveEnabled(false);
				}
			}
		});
		if (currentId.equals("hidden")) {
			dialog.setTitle(R.string.add_new_album);
			dialog.setMessage(R.string.albums_name);
			dialog.setEditHint(R.string.enter_album_name_hint);
		} else {
			dialog.setTitle(R.string.add_new_album);
			dialog.setMessage(R.string.albums_name);
			dialog.setEditHint(R.string.enter_album_name_hint);
		}
		dialog.setPositiveEnabled(false);
		dialog.setMessageLeftAligned();
		dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = text.getText().toString().trim();
				// A duplicate name shows a notice and closes this dialog. Dismissing the notice
				// reopens a fresh, empty add dialog.
				if (albumNames.contains(name)) {
					final MessageDialog duplicateDialog = new MessageDialog(
							AlbumsActivity1.this);
					duplicateDialog.setTitle(R.string.duplicated_album_name);
					duplicateDialog.setSpannedMessage(Html.fromHtml(getResources()
							.getString(R.string.enter_different_album_name)));
					duplicateDialog.setSingleButton(R.string.ok, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							duplicateDialog.dismiss();
							showAddAlbumDialog();
						}
					});
					duplicateDialog.show();
					dialog.dismiss();
					return;
				}

				AlbumInfo albumInfo = new AlbumInfo();
				albumInfo.albumName = name;

				// Photo albums get type 1 and video albums type 4, matching the types the two
				// loaders query. New albums always have defaultFlag 0 and belong to the current
				// user.
				if (currentId.equals("hidden")) {
					albumInfo.albumType = 1;

					AnalyticsReporter.trackFirstInstall(AlbumsActivity1.this, "photo_ga",
							"Vault Photo",
							"create_photo_album", null);
				} else {
					albumInfo.albumType = 4;
				}
				albumInfo.defaultFlag = 0;
				albumInfo.authorityId = currentUserId;
				AlbumDao.insertAlbum(albumInfo, getApplicationContext());

				// Builds the list entry from albumInfo after the insert, reading its id and
				// orderId from it, so the new row appears without reloading from the database.
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("id", albumInfo.id);
				item.put("orderId", albumInfo.orderId);
				item.put("name", albumInfo.albumName);
				item.put("imageUrl", null);
				item.put("videoUrl", null);
				item.put("count", 0);
				item.put("defaultFlag", 0);
				albumNames.add(albumInfo.albumName);
				if (albumList == null) {
					albumList = new ArrayList<Map<String, Object>>();
				}
				albumList.add(item);
				// Uses the adapter made by the last load in onResume.
				adapter.notifyDataSetChanged();
				if (albumList != null && albumList.size() > 0) {
					// Here the flag is set to false whenever the list is non-empty, which after an
					// add is always the case.
					userSession.ensureDefaultPreferences = false;
					albumLayout.setVisibility(View.VISIBLE);
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle bundle) {
		// Both dialogs are shown directly and null is returned. The Activity therefore keeps
		// nothing, and each showDialog call builds a new dialog.
		switch (id) {
		// rename album
		case 2:
			final String oldName = bundle.getString("name");
			final MessageDialog dialog = new MessageDialog(this);
			final EditText text = dialog.showEditText();
			text.setHint(R.string.enter_album_name_hint);
			text.setText(oldName);
			// Prefills the old name with the cursor at its end; the same 42-character limit and
			// OK-enabling rule apply as when adding.
			text.setSelection(oldName.length());
			text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(42) });
			text.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
										  int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
											  int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (s.toString().trim().length() > 0) {
						dialog.setPositiveEnabled(true);
					} else {
						dialog.setPositiveEnabled(false);
					}
				}
			});
			dialog.setTitle(R.string.enter_album_name);
			dialog.setMessage(R.string.albums_name);
			dialog.setMessageLeftAligned();
			dialog.setNegativeButton(R.string.cancel, null);
			dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String name = text.getText().toString().trim();
					// An unchanged name does nothing. A name that belongs to another album shows a
					// notice and changes nothing. Otherwise the names list, the row map, the
					// adapter and then the database row with the same id are updated.
					if (!oldName.equals(name)) { // name changed
						// check the name duplicate or not,if yes, show error
						// message
						if (albumNames.contains(name)) {

							MessageDialog dialog = new MessageDialog(
									AlbumsActivity1.this);
							dialog.setTitle(R.string.duplicated_album_name);
							dialog.setSpannedMessage(Html.fromHtml(getResources()
									.getString(
											R.string.enter_different_album_name)));
							dialog.setSingleButton(R.string.ok, null);
							dialog.show();

						} else {
							if (!oldName.equals(name)) {
								albumNames.remove(oldName);
								albumNames.add(name);
								albumList.get(selectedIndex)
										.put("name", name);
								adapter.notifyDataSetChanged();
								AlbumDao.updateAlbumName(name,(Integer)albumList.get(selectedIndex).get("id"), AlbumsActivity1.this);
							}
						}
					}
				}
			});
			dialog.show();
			break;

		// delete album
		case 1:
			final MessageDialog deleteDialog = new MessageDialog(
					this);
			deleteDialog.setTitle(R.string.delete_album);
			if (currentId.equals("hidden")) {
				deleteDialog.setSpannedMessage(Html
						.fromHtml(getString(R.string.confirm_delete_album)));
			} else {
				deleteDialog
						.setSpannedMessage(Html
								.fromHtml(getString(R.string.confirm_delete_video_album)));
			}
			// The confirming action is attached to the negative slot labelled ok; the positive
			// slot is labelled cancel and has no listener.
			deleteDialog.setPositiveButton(R.string.cancel, null);
			deleteDialog.setNegativeButton(R.string.ok, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (ClickDebounce.isRepeatClick(800)) {
						return;
					}
					// Guards against a stale index. Files and data rows are removed first, then
					// the album row, and only then the list entries at selectedIndex.
					if (selectedIndex < albumList.size()) {
						int albumId = (Integer) albumList
								.get(selectedIndex).get("id");
						String albumName = (String) albumList.get(
								selectedIndex).get("name");
						deleteAlbumFiles(albumId, currentId);
						if(currentId.equals("hidden")){
							AnalyticsReporter.trackFirstInstall(AlbumsActivity1.this,
									"delphoto_album_ga",
									"Vault Photo",
									"delete_photo_album", null);
						}
						
						
						AlbumDao.deleteAlbum(albumId, getApplicationContext());

						albumNames.remove(albumName);
						albumList.remove(selectedIndex);

						adapter.notifyDataSetChanged();
						if (albumList != null && albumList.size() > 0) {
							// Applies the same rule as buildAlbumList: true only when exactly one
							// album remains. An empty list hides the album area.
							if (albumList.size() == 1) {
								userSession.ensureDefaultPreferences = true;
							} else {
								userSession.ensureDefaultPreferences = false;
							}
							albumLayout.setVisibility(View.VISIBLE);
						} else {
							albumLayout.setVisibility(View.GONE);
						}
					}
				}
			});
			deleteDialog.show();
			break;
		default:
			break;
		}

		return null;
	}

	/**
	 * Debounced like the title clicks. The DropBox result arrives in onActivityResult as request
	 * code 8.
	 */
	public void openDropbox() {
		if (ClickDebounce.isRepeatClick(700))
			return;

		Intent dropboxIntent = new Intent(AlbumsActivity1.this,
				DropBox.class);
		startActivityForResult(dropboxIntent, 8);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Intent dropboxListIntent = new Intent();

		switch (requestCode) {
		// picked from an album list
		case 1:
			// Handles the picker started from an album tap; -1 is RESULT_OK. The returned intent
			// is reused as this screen's result, retargeted to ChatListViewActivity, with the
			// chosen items under "datas".
			if (-1 == resultCode) {
				List<AlbumData> datas = new ArrayList<AlbumData>();
				data.setClass(AlbumsActivity1.this,
						ChatListViewActivity.class);

				String albumType = data.getExtras().getString("entryType");
				int groupType = getIntent().getIntExtra(
						"groupType", 0);
				data.putExtra("albumType", albumType);

				// For entryType "1" (photos), "albumData" holds a list. Any other type holds a
				// single AlbumData, which is wrapped in a one-item list.
				if (albumType.equals("1")) {
					datas = (List<AlbumData>) data.getExtras().getSerializable("albumData");
				} else {
					AlbumData aData = (AlbumData) data.getExtras().getSerializable("albumData");

					datas.add(aData);
				}
				data.putParcelableArrayListExtra("datas",(ArrayList<? extends Parcelable>) datas);

				setResult(RESULT_OK, data);
				AlbumsActivity1.this.finish();

			} else if (resultCode == RESULT_CANCELED) {
				AlbumsActivity1.this.finish();
			}

			break;
		// picked directly for a system selection
		case 2:
			// Handles the direct selection started in onCreate. Only entryType "2" copies the
			// list, so any other type returns an empty "datas". The screen closes for every result
			// code.
			if (-1 == resultCode) {
				List<AlbumData> datas = new ArrayList<AlbumData>();
				data.setClass(AlbumsActivity1.this,
						ChatListViewActivity.class);
				String albumType = data.getExtras().getString("entryType");
				Intent volumeIntent = getIntent();
				int groupType = volumeIntent.getIntExtra(
						"groupType", 0);
				data.putExtra("albumType", albumType);

				if (albumType.equals("2")) {
					datas = (List<AlbumData>) data.getExtras().getSerializable("albumData");
				}

				data.putParcelableArrayListExtra("datas",(ArrayList<? extends Parcelable>) datas);
				setResult(RESULT_OK, data);
			}
			AlbumsActivity1.this.finish();

			break;

		// drop box
		case 8:
			// After DropBox returns OK, users without the premium purchase get the upgrade dialog
			// and stay here. Others open DropboxListActivity with dropboxtype 1 for photos or 2
			// for videos.
			if (-1 == resultCode) {
				if(!PremiumFeatures.isPremiumPurchased()) {
					showUpgradeDialog();
					return;
				}
				if (currentId.equals("hidden")) {
					dropboxListIntent.putExtra("dropboxtype", 1);
				} else {
					dropboxListIntent.putExtra("dropboxtype", 2);
				}
				dropboxListIntent.setClass(AlbumsActivity1.this,
						DropboxListActivity.class);

				startActivity(dropboxListIntent);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Cannot be dismissed by back or an outside touch; the upgrade button opens
	 * AdvancedVersionActivity, and cancel has no listener.
	 */
	public final void showUpgradeDialog() {
		MessageDialog upgradeDialog = new MessageDialog(AlbumsActivity1.this);
		upgradeDialog.setTitle(R.string.premium_feature);
		upgradeDialog.setMessage(R.string.private_premium_tip);
		upgradeDialog.setCancelable(false);
		upgradeDialog.setPositiveButton(R.string.upgrade, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent upgradeIntent = new Intent(AlbumsActivity1.this,
						AdvancedVersionActivity.class);
				AlbumsActivity1.this.startActivity(upgradeIntent);
			}
		});
		upgradeDialog.setNegativeButton(R.string.cancel, null);
		upgradeDialog.show();
	}
}
