/*
 * Shows one album's photos or videos full screen in a swipeable pager, with buttons to delete,
 * share, move, save and play. onCreate reads the display size and slideshow settings, then
 * loadIntentData uses the "entryType" extra ("1", "4" or "3") to pick the record list and the
 * button bar, and fills the pager. The play buttons hide the pager and start a Timer. On its own
 * thread the Timer's task picks the next index and sends numbered messages to the main-thread
 * handler, which decrypts the bitmap into the ImageSwitcher; the two share currentIndex,
 * playIndex, playEndIndex, switchIndex and shownIndexes. Stopping (back key, a tap on the
 * switcher, or messages 9 and 10) cancels the timer and brings the pager back. For entry type "3",
 * a broadcast receiver refreshes records when an apply-save result arrives.
 */
package ws.cysano.im.ui.albums;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher.ViewFactory;

import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import app.call.intercept.BroadcastSender;
import app.session.UserSession;
import app.config.SlideSettings;
import app.crypto2.LocalCrypto;
import app.crypto.file.SecureMediaStore;
import app.guide.GuideManager;
import app.config2.StoragePaths;
import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.ffmpeg.FfmpegManager;
import app.chat.groupsend.SendMsgUtil;
import app.chat.message.ChatGroupMessageHelper;
import app.chat.save.SavedMessageHelper;
import app.ui.dialog.ListMenuDialog;
import app.ui.dialog.MessageDialog;
import app.dropbox.transfer.DropboxHelper;
import app.gallery.image.PhotoPagerAdapter;
import app.video.VideoUtil;
import app.premium.util.PremiumFeatures;
import app.util.BitmapUtils2;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.HandlerManager;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.ScanSdFilesReceiver;
import ws.cysano.im.ui.albums.photoview.CMViewPager;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.private_document.PrivateDocFolderActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * 单个图片
 */
public class SinglePhotoActivity1 extends BaseActivity implements OnClickListener, ViewFactory {
	public TextView titleText;
	public TextView rightTitleText;

	public CMViewPager photoPager;
	public Button shareButton, deleteButton, moveButton, playButton, videoShareButton, videoMoveButton, videoDeleteButton;
	public Button receiveDeleteButton, receiveForwardButton, receivePlayButton;
	public ImageView photoImageView;

	/**
	 * Passed unchanged to SelectAlbumActivity as the album an item is moved or saved from; for
	 * entry types "1" and "4" it also selects which records are loaded.
	 */
	public String albumId;
	/**
	 * Mode from the intent: "1" and "4" load album records of those types, "3" loads chat media
	 * chosen by isReceive. It decides which button bar is visible, which delete path runs and
	 * whether a slideshow can start.
	 */
	public String entryType;
	public String albumName;
	/**
	 * One of "LeftRight", "UpDown" or "Alpha" selects the switcher animations in onCreate; any
	 * other value leaves the switcher without animations.
	 */
	public String transitionType;
	/**
	 * Path of the playable copy of the current video; the click handler writes it, and the decrypt
	 * thread may rewrite it before message 12 plays it.
	 */
	public String videoPath;
	public String chat;

	/**
	 * Position in albumDataList; during a slideshow it is the next slide the timer task will
	 * handle, not the one on screen.
	 */
	public int currentIndex;
	public int screenWidth;
	public int screenHeight;
	/**
	 * Milliseconds between slides: the settings value in seconds times 1000, so 3 becomes 3000. It
	 * is used as the Timer period.
	 */
	public int slideDuration;

	/**
	 * Display size in pixels, passed as the target size when decrypting slideshow bitmaps and
	 * handed to the pager adapter.
	 */
	public int viewWidth;
	public int viewHeight;
	/**
	 * Slide the slideshow started on; comparing it with playEndIndex tells the timer task whether
	 * the pass wraps past the end of the list.
	 */
	public int playIndex;
	/**
	 * Last slide of one pass: the item before the start, or the final item when the start is 0, so
	 * a pass shows every item once.
	 */
	public int playEndIndex;
	/**
	 * Index of the slide last handed to the handler; when the slideshow stops, the pager jumps
	 * here. It can equal the list size after the sequential end marker, and the stop code lowers
	 * it by one.
	 */
	public int switchIndex;

	/**
	 * Both come from the slideshow settings in onCreate: shuffle picks random unseen slides, and
	 * loop starts a new pass after every slide has been shown.
	 */
	public boolean shuffle;
	public boolean loop;

	/**
	 * Created by startSlideshow; the stop paths that cancel it run only once a slideshow has
	 * started.
	 */
	public Timer slideTimer;
	public ScanSdFilesReceiver scanReceiver = null;
	public UserSession userSettings;
	public ListMenuDialog moveDialog;

	public LinearLayout hiddenLayout;
	public LinearLayout videoLayout;
	public RelativeLayout middleLayout;
	public RelativeLayout receiveLayout;
	public RelativeLayout topLayout;
	public RelativeLayout bottomLayout;
	public RelativeLayout rightTitleLayout;


	/**
	 * True from a play button until any stop; while set, the back key ends the slideshow instead
	 * of leaving.
	 */
	public boolean playing;
	public boolean isReceive;
	public boolean fadeOutEnabled = true;

	public ArrayList<AlbumData> albumDataList;
	/**
	 * Indexes already shown in the current shuffled pass; the pass ends when its size equals the
	 * list size.
	 */
	public ArrayList<Integer> shownIndexes;
	/**
	 * Bitmaps handed to the switcher, oldest first. The timer recycles the oldest when two or more
	 * are held, and onDestroy recycles what is left.
	 */
	public LinkedList<Bitmap> bitmapCache = new LinkedList<Bitmap>();

	public ImageSwitcher photoSwitcher;

	public PhotoPagerAdapter pagerAdapter;

	public AlbumData currentData;

	public ListMenuDialog applySaveDialog;
	/**
	 * Latest ViewPager scroll state: 0 idle, 1 dragging, 2 settling.
	 */
	public int scrollState;
	/**
	 * Set when a new page is selected and cleared once scrolling goes idle, so the adapter resets
	 * its views only after the swipe settles.
	 */
	public boolean pageChanged;
	/**
	 * Stays -1 until updateForPosition first runs, so the edge toasts cannot fire before that.
	 */
	public int currentPosition = -1;

	public KexinApp app3;
	public LoadingDialog progressDialog;

	/**
	 * Starts with the slideshow stopped and an empty shuffle list, before any lifecycle call.
	 */
	public SinglePhotoActivity1() {
		this.playing = false;
		this.isReceive = false;
		this.shownIndexes = new ArrayList<Integer>();
	}

	/**
	 * Builds the screen in a fixed order: views and listeners first, then slideshow settings and
	 * switcher animations, then loadIntentData, and last the control fade and page listener.
	 * loadIntentData needs the buttons, title views and viewWidth/viewHeight to exist first.
	 */
	@SuppressWarnings("unchecked")
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.newsinglephoto);
		app3 = (KexinApp) getApplicationContext();

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		progressDialog = new LoadingDialog(this);

		this.hiddenLayout = (LinearLayout) findViewById(R.id.singlephoto_hidden_linearlayout);
		this.videoLayout = (LinearLayout) findViewById(R.id.singlephoto_video_linearlayout);
		this.receiveLayout = (RelativeLayout) findViewById(R.id.singlephoto_receive_linearlayout);
		this.topLayout = (RelativeLayout) findViewById(R.id.singlephoto_top_relativelayout);
		this.bottomLayout = (RelativeLayout) findViewById(R.id.singlephoto_below_relativelayout);
		this.middleLayout = (RelativeLayout) findViewById(R.id.singlephoto_middle_relativelayout);
		this.middleLayout.setBackgroundResource(R.color.black);

		moveButton = (Button) findViewById(R.id.singlephoto_move_btn);
		moveButton.setOnClickListener(this);

		shareButton = (Button) findViewById(R.id.singlephoto_share_btn);
		shareButton.setOnClickListener(this);

		deleteButton = (Button) findViewById(R.id.singlephoto_delete_btn);
		deleteButton.setOnClickListener(this);

		playButton = (Button) findViewById(R.id.play_btn);
		playButton.setOnClickListener(this);

		videoShareButton = (Button) findViewById(R.id.singlephoto_video_share_btn);
		videoShareButton.setOnClickListener(this);

		videoMoveButton = (Button) findViewById(R.id.singlephoto_video_move_btn);
		videoMoveButton.setOnClickListener(this);

		videoDeleteButton = (Button) findViewById(R.id.singlephoto_video_delete_btn);
		videoDeleteButton.setOnClickListener(this);

		receiveDeleteButton = (Button) findViewById(R.id.singlephoto_receive_delete_btn);
		receiveDeleteButton.setOnClickListener(this);

		receiveForwardButton = (Button) findViewById(R.id.singlephoto_receive_forward_btn);
		receiveForwardButton.setOnClickListener(this);
		// Forward stays hidden until updateForPosition shows it for items that allow it.
		receiveForwardButton.setVisibility(View.GONE);

		receivePlayButton = (Button) findViewById(R.id.receive_play_btn);
		receivePlayButton.setOnClickListener(this);

		rightTitleText = (TextView) findViewById(R.id.common_title_right_tv);
		rightTitleLayout = (RelativeLayout) findViewById(R.id.common_title_right_tv_rl);
		// The save or apply-save title action is hidden unless loadIntentData or updateForPosition
		// turns it on for entry type "3".
		rightTitleLayout.setVisibility(View.GONE);
		titleText = (TextView) findViewById(R.id.common_title_tv);

		photoImageView = (ImageView) findViewById(R.id.singlephoto_photo_imgeview);
		photoImageView.setOnClickListener(this);

		photoSwitcher = (ImageSwitcher) findViewById(R.id.switcher);
		photoSwitcher.setOnClickListener(this);
		// setFactory calls makeView to build the image views the switcher alternates between.
		photoSwitcher.setFactory(this);

		userSettings = UserSession.getOrCreate(this);
		SlideSettings playSettings = userSettings.getSlideshowSettings();

		Display display = this.getWindowManager().getDefaultDisplay();
		this.viewWidth = display.getWidth();
		this.viewHeight = display.getHeight();

		this.slideDuration = ((playSettings.slideDuration) * 1000);
		this.transitionType = playSettings.slideTransition;
		this.shuffle = playSettings.durationEnabled;
		this.loop = playSettings.transitionEnabled;

		// handler is a field initialiser, so it already exists here; it was created on the main
		// thread and so handles its messages there.
		HandlerManager.registerHandler(140, handler);

		// A transitionType other than these three names leaves the switcher without in and out
		// animations, so slides change instantly.
		if (this.transitionType.equals("LeftRight")) {
			this.photoSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
			this.photoSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
		} else if (this.transitionType.equals("UpDown")) {
			this.photoSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_in));
			this.photoSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_out));
		} else if (this.transitionType.equals("Alpha")) {
			this.photoSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha_in));
			this.photoSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha_out));
		}

		photoPager = (CMViewPager) findViewById(R.id.horizontalpager);
		// Must run after the pager is found, since it sets the pager's adapter and start item.
		loadIntentData();

		fadeOutControls();
		setPageChangeListener();
	}

	/**
	 * The top and bottom bars stay fully visible for 2.5 s, then fade to transparent over another
	 * 2.5 s. The listener then makes them INVISIBLE, because without fillAfter the views would
	 * return to full opacity when the animation ends. With fadeOutEnabled false the bars simply
	 * stay visible.
	 */
	public void fadeOutControls() {
		if (fadeOutEnabled) {
			AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(2500);
			animation.setStartOffset(2500);
			// One animation object drives both bars, so they fade in step and its single end
			// callback hides both.
			animation.setAnimationListener(new FadeOutAnimationListener());
			this.topLayout.startAnimation(animation);
			this.bottomLayout.startAnimation(animation);
		} else {
			this.topLayout.setVisibility(View.VISIBLE);
			this.bottomLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only onAnimationEnd acts; after it the bars stay hidden until a play or stop path sets their
	 * visibility again.
	 */
	public class FadeOutAnimationListener implements AnimationListener {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			topLayout.setVisibility(View.INVISIBLE);
			bottomLayout.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * Releases what the screen holds: the timer, the loading dialog, the receivers, the temp and
	 * decrypt directories, the cached slideshow bitmaps and the adapter's views.
	 */
	public void onDestroy() {
		super.onDestroy();
		// A slideshow still playing would go on posting slides to the closed screen.
		if (slideTimer != null) {
			slideTimer.cancel();
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (scanReceiver != null) {
			unregisterReceiver(scanReceiver);
		}
		// loadIntentData registers the data receiver only for entry type "3", so it is
		// unregistered only then; unregistering a receiver that was never registered throws
		// IllegalArgumentException.
		if (entryType.equals("3")) {
			unregisterReceiver(dataChangedReceiver);
		}
		// Files written to these two directories while the screen was open are removed along with
		// them.
		FileUtils.deleteDirectory(StoragePaths.TEMP_DIR);
		FileUtils.deleteDirectory(StoragePaths.DECRYPT_DIR);
		// Already recycled bitmaps are skipped, since the timer may have recycled some of them.
		if (bitmapCache.size() > 0) {
			for (int i = 0; i < bitmapCache.size(); i++) {
				Bitmap bitmap = bitmapCache.get(i);
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		}
		pagerAdapter.releaseViews();
	}

	/**
	 * While a slideshow plays, back stops it and returns to the pager at switchIndex without
	 * calling super, so the screen stays open; otherwise back goes to super. Any other key is
	 * reported unhandled without reaching super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (playing) {
				// 点击播放图片时，点击back按钮播放结束
				slideTimer.cancel();
				shownIndexes.clear();
				if (entryType.equals("1") || entryType.equals("3")) {
					// Sequential play can leave switchIndex equal to the list size, one past the
					// last item; with 5 items, 5 becomes 4.
					if (switchIndex == albumDataList.size()) {
						switchIndex--;
					}
					currentData = albumDataList.get(switchIndex);
					photoPager.setCurrentItem(switchIndex);
				}
				topLayout.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.VISIBLE);
				photoSwitcher.setVisibility(View.GONE);
				photoPager.setVisibility(View.VISIBLE);
				if (bitmapCache.size() > 0) {
					bitmapCache.clear();
				}
				playing = false;
				// The switcher's child views are hidden so no stale slide shows until a new slide
				// is set.
				for (int i = 0; i < photoSwitcher.getChildCount(); i++) {
					photoSwitcher.getChildAt(i).setVisibility(View.GONE);
				}
				return false;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}

		return false;
	}

	/**
	 * Share is re-enabled on every return to the screen. If BaseActivity.initialized is set,
	 * MainActivity is started with the "valut" extra and the flag is cleared, so this happens once
	 * each time the flag is set.
	 */
	public void onResume() {
		super.onResume();
		shareButton.setClickable(true);
		shareButton.setEnabled(true);
		if (BaseActivity.initialized) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("valut", true);
			startActivity(intent);
			BaseActivity.initialized = false;
		}
	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * 从intent中取出参数
	 */
	@SuppressWarnings("unchecked")
	public final void loadIntentData() {
		// Reads the extras, then for each entry type shows one button bar and loads the records.
		// "1" and "4" load records of that type for albumId. "3" loads type "2" records when
		// isReceive is true and type "5" otherwise, taken from receivedFID when it is given or
		// from the id-less list methods when it is -1. The pager then opens at "position".
		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		entryType = extras.getString("entryType");
		albumId = extras.getString("albumId");
		chat = extras.getString("chat");
		albumName = extras.getString("albumName");
		// playIndex starts equal to currentIndex, the intent's position.
		playIndex = currentIndex = extras.getInt("position");

		if (entryType.equals("1")) {
			this.hiddenLayout.setVisibility(View.VISIBLE);
			this.videoLayout.setVisibility(View.GONE);
			this.receiveLayout.setVisibility(View.GONE);
			this.albumDataList = AlbumDataTableOperation.listAlbumsByTypeAndAId(this, albumId, "1");
		} else if (entryType.equals("4")) {
			this.hiddenLayout.setVisibility(View.GONE);
			this.videoLayout.setVisibility(View.VISIBLE);
			this.receiveLayout.setVisibility(View.GONE);
			this.albumDataList = AlbumDataTableOperation.listAlbumsByTypeAndAId(this, albumId, "4");
		} else if (entryType.equals("3")) {
			this.hiddenLayout.setVisibility(View.GONE);
			this.videoLayout.setVisibility(View.GONE);
			this.receiveLayout.setVisibility(View.VISIBLE);

			this.isReceive = extras.getBoolean("isReceive", false);
			// -1 is the default when no receivedFID extra is present; it selects the list methods
			// that take no id.
			int receivedId = extras.getInt("receivedFID", -1);
			if (this.isReceive) {
				if (receivedId == -1) {
					this.albumDataList = AlbumDataTableOperation.listOwnType2Albums(this);
				} else {
					this.albumDataList = AlbumDataTableOperation.listAlbumsByTypeAndAId(this, String.valueOf(receivedId), "2");
				}
			} else {
				if (receivedId == -1) {
					this.albumDataList = AlbumDataTableOperation.listOwnType5Albums(this);
				} else {
					this.albumDataList = AlbumDataTableOperation.listAlbumsByTypeAndAId(this, String.valueOf(receivedId), "5");
				}
			}

			// The move and share buttons are hidden for chat media; the entry "3" bar has its own
			// forward button.
			moveButton.setVisibility(View.INVISIBLE);
			shareButton.setVisibility(View.INVISIBLE);
			// A null list or an index past the end calls finish(), which only schedules closing;
			// this method keeps running afterwards.
			if (albumDataList != null) {
				if (albumDataList.size() > currentIndex) {
					currentData = albumDataList.get(currentIndex);
					titleText.setText((currentIndex + 1) + "/" + albumDataList.size());
				} else {
					finish();
				}
			} else {
				finish();
			}
			// For received items, the title action is hidden unless the item has visibility 3 or
			// no current item was found; for other items in this mode it is shown.
			if (this.isReceive) {
				if (currentData != null && currentData.visibility != 3) {
					rightTitleLayout.setVisibility(View.GONE);
				} else {
					rightTitleLayout.setVisibility(View.VISIBLE);
				}
			} else {
				rightTitleLayout.setVisibility(View.VISIBLE);
			}
			// The receiver is registered only here, matching the single unregister case in
			// onDestroy.
			registerDataReceiver();
		}
		// The title reads position over count: index 2 of 10 items gives "3/10".
		if (albumDataList.size() > currentIndex) {
			currentData = albumDataList.get(currentIndex);
			titleText.setText((currentIndex + 1) + "/" + albumDataList.size());
		} else {
			finish();
		}
		pagerAdapter = new PhotoPagerAdapter(this);
		pagerAdapter.setAlbums(albumDataList);
		// The adapter receives the display height through setSourceType and the width through
		// setStartPosition.
		pagerAdapter.setSourceType(viewHeight);
		pagerAdapter.setStartPosition(viewWidth);
		photoPager.setAdapter(pagerAdapter);
		photoPager.setPageMargin(20);
		// One page on each side of the current one is kept alive, which limits how many page views
		// the pager holds.
		photoPager.setOffscreenPageLimit(1);
		photoPager.setCurrentItem(currentIndex);
	}

	/**
	 * 设置Pager页切换监听
	 */
	public final void setPageChangeListener() {
		// Tracks scroll state and selections. Selecting a page only sets pageChanged, and the
		// adapter's views are reset once the pager returns to idle, so the reset does not run in
		// the middle of a swipe. The scroll callback shows a toast when the user drags against the
		// first or last page.
		photoPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
				System.out.println("onPageScrollStateChanged: arg0=" + arg0);
				scrollState = arg0;
				// Resetting only at idle, and only once per selection, avoids repeated resets
				// while the pager settles.
				if (arg0 == 0 && pageChanged) {
					pageChanged = false;
					pagerAdapter.resetViews();
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				System.out.println("onPageScrolled: position=" + position);
				// scroll state 1 means the user is dragging
				if (currentPosition == 0) {
					// On the first page, zero offset pixels while dragging means the pager cannot
					// move, so the drag pushes against the edge; the same check at the last index
					// gives the last-page toast.
					if (positionOffsetPixels == 0 && scrollState == 1) {
						ToastUtils.showToastResId(SinglePhotoActivity1.this, R.string.first_page);
					}
				} else if (currentPosition == albumDataList.size() - 1) {
					if (positionOffsetPixels == 0 && scrollState == 1) {
						ToastUtils.showToastResId(SinglePhotoActivity1.this, R.string.last_page);
					}
				}
			}

			@Override
			public void onPageSelected(int position) {
				System.out.println("onPageSelected: position=" + position);
				pageChanged = true;
			}
		});
	}

	/**
	 * Refreshes the title, the video button, the forward button and the title action for the item
	 * at position. For entry type "3" it also marks the chat message whose id is the item's
	 * createTime as read. The data receiver calls it after a record changes.
	 */
	public void updateForPosition(int position) {
		this.currentPosition = position;
		titleText.setText((position + 1) + "/" + albumDataList.size());
		// This class handles items with privacy 1 as videos (their file is ownerName and deletes
		// use the video texts), so the play-video image is shown and forwarding is hidden for
		// them.
		if (albumDataList.get(position).privacy == 1) {
			photoImageView.setVisibility(View.VISIBLE);
			receiveForwardButton.setVisibility(View.GONE);
		} else {
			photoImageView.setVisibility(View.GONE);
			if (albumDataList.get(position).visibility == 3) {
				receiveForwardButton.setVisibility(View.VISIBLE);
			} else {
				receiveForwardButton.setVisibility(View.GONE);
			}
		}
		// Items the user did not receive always show the forward button, overriding the choice
		// above.
		if (entryType.equals("3")) {
			if (!isReceive) {
				receiveForwardButton.setVisibility(View.VISIBLE);
			}
		}
		currentData = albumDataList.get(photoPager.getCurrentItem());
		if (entryType.equals("3")) {
			//如果有未读消息，修改chatMessage状态
			ChatGroupMessage msg = ChatGroupMessageTableOperation.getMessageByMsgId(this, currentData.createTime, UserSession.getInstance().getCurrentUserId());
			if (msg != null) {
				ChatGroupMessageHelper.markRead(msg, this);
			}
			AlbumData albumData = currentData;
			// Received items with visibility 1 or 2 offer apply-save. Received items with
			// visibility 3 or 4, and every non-received item, offer save. Other received values
			// hide the action; for example, a received item with visibility 0 shows none.
			if (albumData.visibility != 3 && albumData.visibility != 4 && isReceive) {
				if (albumData.visibility == 1 || albumData.visibility == 2) {
					rightTitleLayout.setVisibility(View.VISIBLE);
					rightTitleText.setText(R.string.applysave);
				} else {
					rightTitleLayout.setVisibility(View.GONE);
				}
			} else {
				rightTitleLayout.setVisibility(View.VISIBLE);
				rightTitleText.setText(R.string.save);
			}
		} else {
			rightTitleLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * One dispatcher for all buttons, chosen by view id. Actions on the current item first re-read
	 * photoPager.getCurrentItem(), because currentIndex and currentData may lag behind swipes.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.common_title_back_rl:
				finish();
				break;
			case R.id.common_title_right_tv_rl:
				// The label decides what the title action does: the apply-save label asks the
				// sender to allow saving, and any other label saves the item into a hidden album.
				if (rightTitleText.getText().equals(getString(R.string.applysave))) {
					// ApplySaveListener sets visibility 2 after a request, so a second request
					// only shows a toast.
					if (currentData.visibility == 2) {
						ToastUtils.showToastResId(this, R.string.chat_apply_save_over);
						return;
					}
					// The dialog is built once; later taps toggle it.
					if (applySaveDialog != null) {
						applySaveDialog.toggleShowing();
						return;
					}
					String[] itemNames = {getString(R.string.applysave), getString(R.string.cancel)};
					applySaveDialog = new ListMenuDialog(this, new ApplySaveListener());
					applySaveDialog.showTitle(getString(R.string.chat_apply_save_tip));
					applySaveDialog.setItems(itemNames);
					applySaveDialog.show();
					return;
				} else {
					// Free users are checked against the quota for photos (privacy 0) or videos
					// (privacy 1) and are sent to the premium guide when it is full; other privacy
					// values skip the check.
					if (!PremiumFeatures.isPremiumPurchased()) {
						int privacy = currentData.privacy;
						if (privacy == 0) {
							if (!AlbumDataTableOperation.canAddImage(this, String.valueOf(UserSession.getInstance().getCurrentUserId()),
									0)) {
								GuideManager.openPremiumGuide("B5", this);
								return;
							}
						} else if (privacy == 1) {
							if (!AlbumDataTableOperation.canAddVideo(this, String.valueOf(UserSession.getInstance().getCurrentUserId()),
									0)) {
								GuideManager.openPremiumGuide("B5", this);
								return;
							}
						}
					}
					Intent intent = new Intent();
					ArrayList<AlbumData> packageDatas = new ArrayList<AlbumData>();
					packageDatas.add(currentData);
					Bundle extras = new Bundle();
					extras.putString("albumId", albumId);
					extras.putString("backTag", "SinglePhotoActivity1");
					extras.putString("moveType", "receive2hidden");
					extras.putParcelableArrayList("datas", packageDatas);
					intent.putExtras(extras);
					intent.setClass(this, SelectAlbumActivity.class);
					// Request code 4 makes onActivityResult show the save-success toast.
					startActivityForResult(intent, 4);
				}
				break;
			case R.id.singlephoto_delete_btn:
				if (entryType.equals("1")) {
					MessageDialog dialog = new MessageDialog(this);
					dialog.setTitle(R.string.delete_single_photo_title);
					dialog.setMessage(R.string.delete_photo_data);
					// In this dialog OK is the negative button and cancel the positive one; the
					// receive delete below uses the opposite order.
					dialog.setNegativeButton(R.string.ok, new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The debounce drops a quick second tap, so the same item is not
							// deleted twice.
							if (ClickDebounce.isFastDoubleClick()) {
								return;
							}
							currentIndex = photoPager.getCurrentItem();
							currentData = albumDataList.get(currentIndex);
							String hidden = currentData.title;
							File file = new File(hidden);
							// Thumbnail paths are derived from the file path: "/a/hidden/x.dat"
							// gives "/a/hidden/thumbnails/x.dat" and
							// "/a/hidden/thumbnails/x_2.dat". String.replace changes every
							// "hidden" in the path.
							String thumbnailPath = hidden.replace("hidden", "hidden/thumbnails");
							File thumbnail = new File(thumbnailPath);
							File thumbnail2 = new File(thumbnailPath.replace(".dat", "_2.dat"));
							FileUtils.deleteFile(file);
							FileUtils.deleteFile(thumbnail);
							FileUtils.deleteFile(thumbnail2);
							AlbumDataTableOperation.deleteAlbumData(String.valueOf(currentData.type), SinglePhotoActivity1.this);
							// The item leaves the list and pager only after its files and row are
							// gone; if the list becomes empty the screen closes.
							SinglePhotoActivity1.this.removeCurrentPhoto();
							AlbumDataListActivity.ignoreLock = true;
							userSettings.refreshPhotoList();
						}
					});
					dialog.setPositiveButton(R.string.cancel, null);
					dialog.show();
				}
				break;
			case R.id.singlephoto_video_delete_btn:
				if (entryType.equals("4")) {
					MessageDialog dialog = new MessageDialog(this);
					dialog.setTitle(R.string.delete_single_video_title);
					dialog.setMessage(R.string.delete_video_data);
					dialog.setNegativeButton(R.string.ok, new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (ClickDebounce.isFastDoubleClick()) {
								return;
							}
							currentIndex = photoPager.getCurrentItem();
							currentData = albumDataList.get(currentIndex);

							// Videos live at ownerName, not title; the temp copy's path swaps the
							// first "hidden" for "temp".
							String video = currentData.ownerName;
							File file = new File(video);
							String thumbPath = video.replace("hidden", "hidden/thumbnails");
							File thumb = new File(thumbPath);
							String dat = video.replaceFirst("hidden", "temp");
							dat.replaceFirst(".dat", ".mp4");
							File decyDir = new File(dat);

							FileUtils.deleteFile(file);
							FileUtils.deleteFile(thumb);
							FileUtils.deleteFile(decyDir);
							AlbumDataTableOperation.deleteAlbumData(String.valueOf(currentData.type), SinglePhotoActivity1.this);
							SinglePhotoActivity1.this.removeCurrentPhoto();
							AlbumDataListActivity.ignoreLock = true;
							userSettings.refreshVideoList();
						}
					});
					dialog.setPositiveButton(R.string.cancel, null);
					dialog.show();
				}
				break;
			case R.id.singlephoto_receive_delete_btn:
				if (entryType.equals("3")) {
					// The item is read before the dialog is built, so its privacy can pick the
					// photo or video texts.
					currentIndex = photoPager.getCurrentItem();
					currentData = albumDataList.get(currentIndex);
					MessageDialog dialog = new MessageDialog(this);
					if (currentData.privacy == 0) {
						dialog.setTitle(R.string.delete_single_photo_title);
						dialog.setMessage(R.string.delete_photo_data);
					} else {
						dialog.setTitle(R.string.delete_single_video_title);
						dialog.setMessage(R.string.delete_video_data);
					}
					dialog.setPositiveButton(R.string.ok, new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (ClickDebounce.isFastDoubleClick()) {
								return;
							}
							// The chat message, the album row and the saved message are all found
							// by createTime, which serves as the message id for chat media.
							ChatGroupMessageTableOperation.deleteMessageById(currentData.createTime, SinglePhotoActivity1.this);
							if (currentData.privacy == 0) {
								String compress = currentData.title;
								File file = new File(compress);
								// Photo thumbnails swap "fcompress" for "scompress"; video
								// thumbnails and temp copies swap the first "videos" for
								// "videothumb" and "tmp".
								String thumbnailPath = compress.replace("fcompress", "scompress");
								File thumbnail = new File(thumbnailPath);
								FileUtils.deleteFile(file);
								FileUtils.deleteFile(thumbnail);
								userSettings.refreshPhotoList();
							} else {
								String video = currentData.ownerName;
								File file = new File(video);
								String thumbPath = video.replaceFirst("videos", "videothumb");
								File thumb = new File(thumbPath);
								String dat = video.replaceFirst("videos", "tmp");
								File decyDir = new File(dat);
								FileUtils.deleteFile(file);
								FileUtils.deleteFile(thumb);
								FileUtils.deleteFile(decyDir);
								userSettings.refreshVideoList();
							}
							AlbumDataTableOperation.deleteByMsgId(currentData.createTime, SinglePhotoActivity1.this);
							SavedMessageHelper.removeMessage(currentData.createTime, SinglePhotoActivity1.this);
							SinglePhotoActivity1.this.removeCurrentPhoto();
							AlbumDataListActivity.ignoreLock = true;
						}
					});
					dialog.setNegativeButton(R.string.cancel, null);
					dialog.show();
				}
				break;
			case R.id.singlephoto_share_btn:
			case R.id.singlephoto_video_share_btn:
			case R.id.singlephoto_receive_forward_btn:
				// Share, video share and forward take one path: the current item goes to
				// ShareActivity. It does not go if coverWidth is 1, which shows a toast, or if its
				// file (title for photos, ownerName otherwise) does not exist. Other entry types
				// send only enterType.
				if (FileUtils.isStorageReady(this, true)) {
					boolean losed = false;
					Intent intent = new Intent();
					Bundle extras = new Bundle();
					extras.putString("enterType", entryType);
					if (entryType.equals("1") || entryType.equals("3") || entryType.equals("4")) {
						currentIndex = photoPager.getCurrentItem();
						currentData = albumDataList.get(currentIndex);
						File file = currentData.privacy == 0 ? new File(currentData.title) : new File(currentData.ownerName);
						if (!file.exists()) {
							losed = true;
						}
						if (currentData.coverWidth == 1) {
							Toast.makeText(SinglePhotoActivity1.this, "此照片不能转发", Toast.LENGTH_SHORT).show();
							return;
						} else {
							ArrayList<AlbumData> dataList = new ArrayList<AlbumData>();
							dataList.add(currentData);
							extras.putParcelableArrayList("datas", dataList);
						}
					}
					if (losed) {
						Toast.makeText(this, R.string.share_losed, Toast.LENGTH_SHORT).show();
					} else {
						intent.putExtras(extras);
						intent.setClass(SinglePhotoActivity1.this, ShareActivity.class);
						startActivity(intent);
					}
				}
				break;
			// Both move menus use MoveOptionsListener; the fourth item, cancel, has no case there.
			case R.id.singlephoto_move_btn://移动
				String[] itemNames = {getString(R.string.move_to_another_album), getString(R.string.move_to_visible_album),
						getString(R.string.Key_5009_photo_vault_big_photo_dropbox), getString(R.string.cancel)};
				moveDialog = new ListMenuDialog(SinglePhotoActivity1.this, new MoveOptionsListener());
				moveDialog.setItems(itemNames);
				moveDialog.show();
				break;
			case R.id.singlephoto_video_move_btn:
				String[] strings = {getString(R.string.move_to_another_video_album), getString(R.string.move_to_visible_album),
						getString(R.string.Key_5009_photo_vault_big_photo_dropbox), getString(R.string.cancel)};
				moveDialog = new ListMenuDialog(SinglePhotoActivity1.this, new MoveOptionsListener());
				moveDialog.setItems(strings);
				moveDialog.show();
				break;
			// Starts a slideshow. playEndIndex is the item before the start, or the last item when
			// the start is 0, so one pass covers every item once. For example, start 3 of 5 gives
			// end 2, and start 0 of 5 gives end 4.
			case R.id.play_btn:
				if (FileUtils.isStorageReady(this, true)) {
					if (entryType.equals("1") || entryType.equals("3")) {
						currentIndex = photoPager.getCurrentItem();
						playIndex = currentIndex;
						currentData = albumDataList.get(currentIndex);
						if (playIndex > 0) {
							playEndIndex = playIndex - 1;
						} else {
							playEndIndex = albumDataList.size() - 1;
						}
						topLayout.setVisibility(View.INVISIBLE);
						bottomLayout.setVisibility(View.GONE);
						photoPager.setVisibility(View.GONE);
						photoSwitcher.setVisibility(View.VISIBLE);
						playing = true;
						startSlideshow();

					}
				}
				break;
			// Same start as play_btn, for the entry "3" bar, but without the storage check, and
			// the bottom bar is made INVISIBLE rather than GONE.
			case R.id.receive_play_btn:
				if (entryType.equals("3")) {
					currentIndex = photoPager.getCurrentItem();
					playIndex = currentIndex;
					currentData = albumDataList.get(currentIndex);
					if (playIndex > 0) {
						playEndIndex = playIndex - 1;
					} else {
						playEndIndex = albumDataList.size() - 1;
					}
					topLayout.setVisibility(View.INVISIBLE);
					bottomLayout.setVisibility(View.INVISIBLE);
					photoPager.setVisibility(View.GONE);
					photoSwitcher.setVisibility(View.VISIBLE);
					playing = true;
					startSlideshow();
				}
				break;
			// A video tap plays a decrypted copy. When the copy is absent and there is enough
			// space, it is made first on a worker thread behind a non-cancelable loading dialog.
			// Both paths end by sending message 12, which plays the video on the main thread.
			case R.id.singlephoto_photo_imgeview:
				currentIndex = photoPager.getCurrentItem();
				currentData = albumDataList.get(currentIndex);
				Logger.logInfo("SinglePhotoActivity1", "click play video!!");
				// Items without an ownerName do nothing on tap.
				if (currentData.ownerName == null) {
					return;
				}
				if (entryType.equals("3")) {
					videoPath = currentData.ownerName.replaceFirst("videos", "tmp");
				} else if (entryType.equals("4")) {
					videoPath = currentData.ownerName.replaceFirst("hidden", "temp");
				}
				File file = new File(videoPath);

				// A copy already on disk is played at once. The space check is passed 200 * 1024 =
				// 204800; when it fails, the thread is skipped and message 12 is still sent.
				if (!file.exists() && FileUtils.hasEnoughSpace(SinglePhotoActivity1.this, true, 200 * 1024)) {
					progressDialog.setCancelable(false);
					progressDialog.show();
					new Thread() {
						@Override
						public void run() {
							LocalCrypto localCrypto = new LocalCrypto();
							// An ownerName that contains ".dat" or has no dot is decrypted
							// straight to videoPath. Other files go through
							// SecureMediaStore.encryptMedia to videoPath and are then
							// stream-copied to a new temp path, which becomes videoPath.
							if (currentData.ownerName.contains(".dat") || !currentData.ownerName.contains(".")) {
								localCrypto.decryptFile(currentData.ownerName, videoPath, userSettings.getCurrentUserId());
							} else {
								SecureMediaStore secureMediaStore = new SecureMediaStore();
								secureMediaStore.encryptMedia(currentData.ownerName, videoPath, String.valueOf(UserSession.getInstance()
										.getCurrentUserId()));
								String path = FileUtils.createTempPath(videoPath);
								FfmpegManager.copyStreams(videoPath, path);
								videoPath = path;
							}
							// Message 12 runs on the main thread, where it dismisses the dialog
							// and starts playback.
							Message message = handler.obtainMessage();
							message.what = 12;
							handler.sendMessage(message);
						}
					}.start();
				} else {
					Message message = handler.obtainMessage();
					message.what = 12;
					handler.sendMessage(message);
				}
				break;
			// Tapping a slide stops the slideshow the same way back does, and also sets the title
			// to the slide it stopped on.
			case R.id.switcher:
				if (FileUtils.isStorageReady(this, true)) {
					slideTimer.cancel();
					shownIndexes.clear();
					if (entryType.equals("1") || entryType.equals("3")) {
						if (switchIndex == albumDataList.size()) {
							switchIndex--;
						}
						currentData = albumDataList.get(switchIndex);
						titleText.setText((switchIndex + 1) + "/" + albumDataList.size());
						photoPager.setCurrentItem(switchIndex);
					}
					topLayout.setVisibility(View.VISIBLE);
					bottomLayout.setVisibility(View.VISIBLE);
					photoSwitcher.setVisibility(View.GONE);
					photoPager.setVisibility(View.VISIBLE);
					if (bitmapCache.size() > 0) {
						bitmapCache.clear();
					}
					playing = false;
					for (int i = 0; i < photoSwitcher.getChildCount(); i++) {
						photoSwitcher.getChildAt(i).setVisibility(View.GONE);
					}
				}
				break;
		}
	}

	/**
	 * Handles the move menu by item index. Item 0 moves to another hidden album (request 1), item
	 * 1 moves to a visible album (request 2), and item 2 hands the item to
	 * PrivateDocFolderActivity. Items 0 and 1 check the item's file first and show move_losed when
	 * it does not exist.
	 */
	public class MoveOptionsListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case 0:
					if (FileUtils.isStorageReady(SinglePhotoActivity1.this, true)) {
						Intent intent = new Intent();
						// Only entry types "1" and "4" can move into another hidden album; when
						// userSettings.ensureDefaultPreferences is set, a warning is shown
						// instead.
						if (entryType.equals("1") || entryType.equals("4")) {
							if (userSettings.ensureDefaultPreferences) {
								MessageDialog warningDialog = new MessageDialog(SinglePhotoActivity1.this);
								warningDialog.setTitle(R.string.warning);
								warningDialog.setMessage(R.string.only_one_hidden_album);
								warningDialog.setSingleButton(R.string.ok, null);
								warningDialog.show();
							} else {
								currentData = albumDataList.get(photoPager.getCurrentItem());
								File file = currentData.privacy == 0 ? new File(currentData.title) : new File(currentData.ownerName);
								if (!file.exists()) {
									Toast.makeText(SinglePhotoActivity1.this, R.string.move_losed, Toast.LENGTH_SHORT).show();
								} else {
									ArrayList<AlbumData> packageDatas = new ArrayList<AlbumData>();
									packageDatas.add(currentData);
									Bundle extras = new Bundle();
									extras.putString("albumId", albumId);
									extras.putString("backTag", "SinglePhotoActivity1");
									extras.putString("moveType", "hidden2hidden");
									extras.putParcelableArrayList("datas", packageDatas);
									intent.putExtras(extras);
									intent.setClass(SinglePhotoActivity1.this, SelectAlbumActivity.class);
									startActivityForResult(intent, 1);
								}
							}
						}
					}
					break;
				case 1:
					if (FileUtils.isStorageReady(SinglePhotoActivity1.this, true)) {
						currentData = albumDataList.get(photoPager.getCurrentItem());
						File file = currentData.privacy == 0 ? new File(currentData.title) : new File(currentData.ownerName);
						if (!file.exists()) {
							Toast.makeText(SinglePhotoActivity1.this, R.string.move_losed, Toast.LENGTH_SHORT).show();
						} else {
							Intent intent = new Intent();
							ArrayList<AlbumData> datas = new ArrayList<AlbumData>();
							datas.add(currentData);
							Bundle extras = new Bundle();
							extras.putInt("makeVisible", 1);
							extras.putParcelableArrayList("datas", datas);
							intent.putExtras(extras);
							// Entry "1" goes to PhotosActivity; any other entry type reaching here
							// goes to VideosActivity.
							if (SinglePhotoActivity1.this.entryType.equals("1")) {
								intent.setClass(SinglePhotoActivity1.this, PhotosActivity.class);
							} else {
								intent.setClass(SinglePhotoActivity1.this, VideosActivity.class);
							}
							startActivityForResult(intent, 2);
						}
					}
					break;
				case 2:
					// Free users get the upgrade dialog; premium users whose account is not linked
					// get nothing.
					if (!PremiumFeatures.isPremiumPurchased()) {
						showPremiumDialog();
					} else {
						if (DropboxHelper.isLinked(SinglePhotoActivity1.this, UserSession.getInstance().getCurrentUserId())) {
							currentData = albumDataList.get(photoPager.getCurrentItem());
							// The document record reuses its fields: remark holds the file path,
							// ownerId is "-1", hash is a prefix plus the current time in
							// milliseconds, name is the file name and docId is the size.
							PrivateDocData data = new PrivateDocData();
							if (currentData.privacy == 1) {
								data.remark = currentData.ownerName;
								data.ownerId = "-1";
								data.hash = StoragePaths.VIDEO_DOC_PREFIX + System.currentTimeMillis();
							} else {
								data.remark = currentData.title;
								data.ownerId = "-1";
								data.hash = StoragePaths.PHOTO_DOC_PREFIX + System.currentTimeMillis();
							}
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							String str = data.remark;
							// Name example: "/a/hidden/x.dat" gives "x.jpg" for a photo, or "x."
							// plus the item's thumbnail field for a video. A path without "/"
							// leaves name unset.
							int index = str.lastIndexOf("/");
							if (index >= 0) {
								data.name = str.substring(index + 1);
								if (currentData.privacy == 1) {
									data.name = data.name.replace(".dat", "." + currentData.thumbnail);
								} else {
									data.name = data.name.replace(".dat", ".jpg");
								}
							}
							File file = new File(str);
							if (file.exists()) {
								FileInputStream fis;
								// available() on a freshly opened local file gives its length in
								// bytes; any failure leaves docId at its default.
								try {
									fis = new FileInputStream(file);
									data.docId = fis.available();
									fis.close();
								} catch (Exception e) {
								}
							}
							Intent intent = new Intent();
							ArrayList<PrivateDocData> datas = new ArrayList<>();
							datas.add(data);
							Bundle extras = new Bundle();
							extras.putInt("openModule", 1);
							extras.putInt("operation", 3);
							extras.putParcelableArrayList("datas", datas);
							intent.setClass(SinglePhotoActivity1.this, PrivateDocFolderActivity.class);
							intent.putExtra("dropboxtype", 1);
							intent.putExtras(extras);
							startActivity(intent);
						}
					}
					break;
			}

		}

	}

	/**
	 * Item 0 requests saving for the current chat item and marks it as applied; any other item
	 * does nothing.
	 */
	public class ApplySaveListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == 0) {// 申请转存
				ChatGroupMessage message = ChatGroupMessageTableOperation.getMessageByMsgId(SinglePhotoActivity1.this,
						currentData.createTime, UserSession.getInstance().getCurrentUserId());
				// The request is sent only when the chat message exists and its lockLevel is 0;
				// its data5 column is then set to 10.
				if (message != null && message.lockLevel == 0) {
					SendMsgUtil.sendRequestSave(Long.parseLong(message.kexinId), message.jucoreMsgId, 2,
							message.fileObjectId);
					ChatGroupMessageTableOperation.updateLongColumnById(SinglePhotoActivity1.this, message.id, 10L, "data5");
				}
				// The album row and the in-memory item get visibility 2 even if no request was
				// sent, so the next tap on the title action only shows the already-applied toast.
				AlbumDataTableOperation.updateFieldByMsgId(currentData.createTime, SinglePhotoActivity1.this, 2);
				currentData.visibility = 2;
			}
		}
	}

	/**
	 * Drops the pager's current item from the list and sets the adapter again so the pages
	 * rebuild, staying on the same index or moving to the new last one. For example, removing
	 * index 2 of 3 leaves 2 items and moves to index 1. The screen closes if the list is or
	 * becomes empty.
	 */
	public void removeCurrentPhoto() {
		if (albumDataList.size() == 0) {
			finish();
		} else {
			currentIndex = photoPager.getCurrentItem();
			albumDataList.remove(currentIndex);
			if (albumDataList.size() > 0) {
				if (currentIndex < albumDataList.size()) {
					currentData = albumDataList.get(currentIndex);
				} else {
					currentIndex--;
					currentData = albumDataList.get(currentIndex);
				}
				pagerAdapter.setAlbums(albumDataList);
				photoPager.setAdapter(pagerAdapter);
				photoPager.setPageMargin(20);
				photoPager.setCurrentItem(currentIndex);
			} else {
				finish();
			}
		}
	}

	/**
	 * Request codes: 1 is a move to another hidden album, 2 a move to a visible album (after which
	 * this screen also closes), 4 a save from chat, and 11 the return from video playback started
	 * by message 12. A canceled request 2 with the "damage" extra shows move_losed.
	 */
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			if (Activity.RESULT_OK == resultCode) {
				AlbumDataListActivity.ignoreLock = true;
				removeCurrentPhoto();
				Toast.makeText(this, R.string.move_success, Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {
				AlbumDataListActivity.ignoreLock = true;
				removeCurrentPhoto();
				Toast.makeText(this, R.string.move_success, Toast.LENGTH_SHORT).show();
				SinglePhotoActivity1.this.finish();
			} else if (resultCode == Activity.RESULT_CANCELED && (data != null && data.getBooleanExtra("damage", false))) {
				Toast.makeText(this, R.string.move_losed, Toast.LENGTH_SHORT).show();
			}
		} else if (4 == requestCode) {
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(this, R.string.save_success, Toast.LENGTH_SHORT).show();
			}
		} else if (11 == requestCode) {
			UserSession.getInstance().isWifiOnly = false;
		}
	}

	/**
	 * Non-cancelable upgrade prompt: upgrade opens AdvancedVersionActivity, and cancel only closes
	 * it.
	 */
	public final void showPremiumDialog() {
		MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(R.string.premium_feature);
		dialog.setMessage(R.string.private_premium_tip);
		dialog.setCancelable(false);
		dialog.setPositiveButton(R.string.upgrade, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SinglePhotoActivity1.this, AdvancedVersionActivity.class);
				startActivity(intent);
			}
		});
		dialog.setNegativeButton(R.string.cancel, null);
		dialog.show();
	}

	/**
	 * Main-thread side of the slideshow and video playback. The timer task and the decrypt thread
	 * only post numbered messages, and every view change and slide decrypt happens here. Codes: 6
	 * shows slide arg1, 9 and 10 end or restart a pass, 7 removes the current item, 12 plays the
	 * decrypted video.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// A new LocalCrypto per message, used to decrypt slide bitmaps with the current user's
			// id.
			LocalCrypto localCrypto = new LocalCrypto();
			switch (msg.what) {
				// shuffled slideshow finished without looping
				case 9:
					slideTimer.cancel();
					shownIndexes.clear();
					playing = false;
					for (int i = 0; i < photoSwitcher.getChildCount(); i++) {
						photoSwitcher.getChildAt(i).setVisibility(View.GONE);
					}
					topLayout.setVisibility(View.VISIBLE);
					bottomLayout.setVisibility(View.VISIBLE);
					photoSwitcher.setVisibility(View.GONE);
					photoPager.setVisibility(View.VISIBLE);
					// Only the oldest bitmap is recycled; the rest leave the cache without being
					// recycled here.
					if (bitmapCache.size() > 0) {
						BitmapUtils2.recycleBitmap(bitmapCache.poll());
						bitmapCache.clear();
					}
					break;

				// end of the list reached in sequential slideshow
				case 10:
					// Without loop the slideshow ends and currentIndex and playIndex go back to 0;
					// with loop a new pass begins below.
					if (loop == false) {
						slideTimer.cancel();
						shownIndexes.clear();
						currentIndex = 0;
						playIndex = currentIndex;
						playing = false;
						for (int i = 0; i < photoSwitcher.getChildCount(); i++) {
							photoSwitcher.getChildAt(i).setVisibility(View.GONE);
						}
						topLayout.setVisibility(View.VISIBLE);
						bottomLayout.setVisibility(View.VISIBLE);
						photoSwitcher.setVisibility(View.GONE);
						photoPager.setVisibility(View.VISIBLE);
						if (bitmapCache.size() > 0) {
							BitmapUtils2.recycleBitmap(bitmapCache.poll());
							bitmapCache.clear();
						}
						break;
					}
					Bitmap bm = null;
					// playIndex <= playEndIndex means the pass started at item 0 and ran to the
					// list end, so looping restarts at 0: the first item is shown, and
					// currentIndex becomes 1 for the next tick.
					if (playIndex <= playEndIndex) {
						currentIndex = 0;
						playIndex = currentIndex;
						switchIndex = currentIndex;
						if (entryType.equals("1") || entryType.equals("3")) {
							bm = localCrypto.decryptBitmapWithKey(albumDataList.get(currentIndex).title, viewHeight, viewWidth,
									userSettings.getCurrentUserId());
						}
						if (bm != null) {
							int width = bm.getWidth();
							// Both width cases give the switcher the same fill-parent size.
							if (width >= viewWidth) {
								LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
								photoSwitcher.setLayoutParams(layoutParams);
							} else {
								LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
								photoSwitcher.setLayoutParams(layoutParams);
							}
							Drawable drawable = new BitmapDrawable(bm);
							photoSwitcher.setImageDrawable(drawable);
							bitmapCache.add(bm);
						}
						currentIndex++;
					} else {
						if (entryType.equals("1") || entryType.equals("3")) {
							bm = localCrypto.decryptBitmapWithKey(albumDataList.get(currentIndex).title, viewHeight, viewWidth,
									userSettings.getCurrentUserId());
						}
						if (bm != null) {
							int width = bm.getWidth();
							if (width >= viewWidth) {
								LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
								photoSwitcher.setLayoutParams(layoutParams);
							} else {
								LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
								photoSwitcher.setLayoutParams(layoutParams);
							}
							Drawable drawable = new BitmapDrawable(bm);
							photoSwitcher.setImageDrawable(drawable);
							bitmapCache.add(bm);
						}
						currentIndex++;
					}
					break;
				case 7:
					removeCurrentPhoto();
					break;
				// decrypted video is ready to play
				case 12:
					// The decrypt thread can finish after the screen has closed; nothing is played
					// then.
					if (isFinishing()) {
						return;
					}
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					Logger.logInfo("SinglePhotoActivity1", "begin play video!!");
					try {
						// Request code 11 brings the return to onActivityResult.
						VideoUtil.playVideo(SinglePhotoActivity1.this, new File(videoPath), 11);
					} catch (Exception e) {
						Logger.logInfo("SinglePhotoActivity1", "play video exception e:" + e.toString());
					}
					break;
				// show the image at position arg1
				case 6:
					// arg1 can be out of range if items were removed while the timer ran; such
					// messages are ignored.
					if (msg.arg1 >= albumDataList.size()) {
						return;
					}
					Bitmap bitmap = localCrypto.decryptBitmapWithKey(albumDataList.get(msg.arg1).title, viewHeight, viewWidth,
							userSettings.getCurrentUserId());

					if (bitmap != null) {
						int width = bitmap.getWidth();
						if (width >= viewWidth) {
							LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
							photoSwitcher.setLayoutParams(layoutParams);
						} else {
							LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
							photoSwitcher.setLayoutParams(layoutParams);
						}
						BitmapDrawable bd = new BitmapDrawable(bitmap);
						photoSwitcher.setImageDrawable(bd);
						bitmapCache.add(bitmap);
					}
					break;

			}
		}

	};

	/**
	 * Runs on a Timer thread: the first tick comes after 200 ms, then one every slideDuration ms.
	 * Each tick picks the next index and sends message 6 (show), 10 (end of a sequential pass) or
	 * 9 (end of a shuffled pass) to the handler. Sequential example with 5 items, start 3 (end 2):
	 * the ticks show 3, 4, 0, 1 and 2, then send 10.
	 */
	public void startSlideshow() {
		slideTimer = new Timer("StartUpdateLocationTimer");
		TimerTask slideTimerTask = new TimerTask() {
			@Override
			public void run() {
				// Posted before each new slide, so it runs on the main thread, which adds the slides
				// and clears the cache. When more than one bitmap is cached, the oldest is recycled,
				// so only the last shown bitmap stays alive when the next one is added.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (bitmapCache.size() > 1) {
							bitmapCache.poll().recycle();
						}
					}
				});
				if (shuffle == false) {
					if (entryType.equals("1") || entryType.equals("3")) {
						// When the start is after 0, slides are shown up to the list end, the pass
						// wraps to 0, then climbs to playEndIndex. At the wrap, currentIndex is
						// set to 0 and shown without advancing, and on the next tick the < branch
						// increments before showing.
						if (playIndex > playEndIndex) {
							Logger.logInfo("***********" + currentIndex, "^^^^^^^^^^^^^^^^" + playEndIndex);
							if (currentIndex == albumDataList.size()) {
								currentIndex = 0;
								Message message = handler.obtainMessage();
								message.what = 6;
								message.arg1 = currentIndex;
								handler.sendMessage(message);
								switchIndex = currentIndex;
							} else if (currentIndex == playEndIndex) {
								Message message = handler.obtainMessage();
								message.what = 10;
								message.arg1 = currentIndex;
								handler.sendMessage(message);
								switchIndex = currentIndex;
							} else if (currentIndex < playEndIndex) {
								currentIndex++;
								Message message = handler.obtainMessage();
								message.what = 6;
								message.arg1 = currentIndex;
								handler.sendMessage(message);
								switchIndex = currentIndex;
							} else if (currentIndex > playEndIndex) {
								Message message = handler.obtainMessage();
								message.what = 6;
								message.arg1 = currentIndex;
								handler.sendMessage(message);
								switchIndex = currentIndex;
								currentIndex++;
							}
						} else {
							// When the start is 0, each item is shown in order; once currentIndex
							// reaches the list size, 10 is sent after 1 s.
							if (currentIndex == albumDataList.size()) {
								Message message = handler.obtainMessage();
								message.what = 10;
								handler.sendMessageDelayed(message, 1000);
								switchIndex = currentIndex;
							} else {
								Message message = handler.obtainMessage();
								message.what = 6;
								message.arg1 = currentIndex;
								handler.sendMessage(message);
								switchIndex = currentIndex;
								currentIndex++;
							}
						}
					}
				} else {
					if (entryType.equals("1") || entryType.equals("3")) {
						// Shuffle draws random indexes and retries until it finds one not yet
						// shown in this pass, so each pass shows every item once in random order.
						// With 4 items and 3 already shown, only one value is accepted.
						if (shownIndexes.size() != albumDataList.size()) {
							Random random = new Random();
							int count = albumDataList.size();
							int index = 0;
							do {
								index = Math.abs(random.nextInt()) % count;

							} while (shownIndexes.contains(index) == true);

							currentIndex = index;
							switchIndex = currentIndex;
							shownIndexes.add(index);
							Message message = handler.obtainMessage();
							message.what = 6;
							message.arg1 = index;
							handler.sendMessage(message);
						} else {
							// With loop, the finished pass is forgotten and a new one starts with
							// a fresh random index.
							if (loop == false) {
								Message message = handler.obtainMessage();
								message.what = 9;
								handler.sendMessage(message);
							} else {
								shownIndexes.clear();
								Random random = new Random();
								int count = albumDataList.size();
								int index = Math.abs(random.nextInt()) % count;
								currentIndex = index;
								switchIndex = currentIndex;
								shownIndexes.add(index);
								Message message = handler.obtainMessage();
								message.what = 6;
								message.arg1 = index;
								handler.sendMessage(message);
							}
						}
					}
				}
			}
		};
		// Timer.schedule needs a positive period and throws IllegalArgumentException when
		// slideDuration is 0.
		slideTimer.schedule(slideTimerTask, 200, slideDuration);
	}

	/**
	 * Called through setFactory for the switcher's views: each has a black background, scales the
	 * image to fit inside while keeping its proportions, and fills the switcher.
	 */
	@Override
	public View makeView() {
		ImageView imageView = new ImageView(this);
		imageView.setBackgroundColor(Color.BLACK);
		imageView.setScaleType(ScaleType.FIT_CENTER);
		imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));
		return imageView;
	}

	/**
	 * Handles only ACTION_APPLY_SAVE_RESULT. The first item whose createTime equals the
	 * broadcast's msgId is replaced by a fresh row read from the database, and then the current
	 * page's controls are refreshed. msgId is -1 when the extra is absent.
	 */
	public BroadcastReceiver dataChangedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (BroadcastSender.ACTION_APPLY_SAVE_RESULT.equals(intent.getAction())) {
				long msgId = intent.getExtras().getLong("msgId", -1);
				for (int i = 0; i < albumDataList.size(); i++) {
					if (msgId == albumDataList.get(i).createTime) {
						AlbumData albumData = AlbumDataTableOperation.getAlbumDataByMsgId(msgId, context);
						albumDataList.set(i, albumData);
						break;
					}
				}
				currentIndex = photoPager.getCurrentItem();
				updateForPosition(currentIndex);
			}
		}
	};

	/**
	 * Called from loadIntentData for entry type "3" only, and undone in onDestroy for that same
	 * type.
	 */
	public final void registerDataReceiver() {
		IntentFilter intentFilter = new IntentFilter(BroadcastSender.ACTION_APPLY_SAVE_RESULT);
		registerReceiver(dataChangedReceiver, intentFilter);
	}

}
