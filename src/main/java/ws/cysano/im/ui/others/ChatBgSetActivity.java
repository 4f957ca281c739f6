/*
 * Lets the user pick the chat background from built-in pictures, system albums, private albums or
 * the camera, and previews it. bgPath decides the mode. When the launching intent supplies one,
 * each pick is sent back through setResult as a "bgPath" extra and pickers are awaited under
 * request code 1. When it is null, pickers are started without awaiting a result, and a camera
 * photo or a delete is written to the current user's ChatPersonalSettings record, whose label
 * holds the path. The preview is rebuilt on the first window-focus change after a stop, resolving
 * built-in names such as "R.drawable.chat_background_02" to resources and decoding any other path
 * on a background task.
 */
package ws.cysano.im.ui.others;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.telvivex.db.ChatPersonalSettings;
import app.call.intercept.ShakeLockouter;
import app.permission.PermissionManager.RequestResult;
import app.permission.PermissionManager.ResultCallback;
import app.session.UserSession;
import j.a.a.g.model.NumberInfo;
import app.message.secure.MediaPaths;
import app.chat.util.PhotoUtil;
import app.premium.util.PremiumFeatures;
import app.util.AppInstallUtil;
import app.util.BitmapUtils;
import app.util.BitmapUtils2;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.PremiumDialogs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.albums.bitmapfun.RecyclingImageView;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * this Activity is for choose the background picture of chatting, we can select a picture frome default background, album, private album, also can take photo for it.
 */
public class ChatBgSetActivity extends BaseActivity implements OnClickListener {
	public RelativeLayout defaultLayout;
	public RelativeLayout albumsLayout;
	public RelativeLayout privateAlbumsLayout;
	public RelativeLayout takePhotoLayout;
	public RecyclingImageView bgImageView;
	public ImageView delPicView;
	/**
	 * Set by onResume after a stop and consumed by onWindowFocusChanged, which does the actual
	 * reload of the preview.
	 */
	public boolean pendingBgRefresh = false;
	/**
	 * mark this activity toggle between onStop() and onResume().
	 */
	public boolean wasStopped = true;
	/**
	 * background picture path of current chat user.
	 */
	public String bgPath = null;

	/**
	 * take photo request code
	 */
	public final int photoRequestCode = 65518;
	/**
	 * screen params
	 */
	public int screenMinSide = 0;
	public int screenMaxSide = 0;
	/**
	 * filePath save the taken photo which is created before launching system camera.
	 */
	public MediaPaths filePath = null;

	/**
	 * If the permission check returns false the method stops here. The callback calls takePhoto
	 * again once access is granted, and a denial leaves the screen unchanged.
	 */
	public final void takePhoto() {
		String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE};
		if (!checkAndRequestPermissions("ChatBgSetActivityClickCameraBtn",
				"camera", true,
				permissions, new ResultCallback() {
					@Override
					public void onAllowed(RequestResult r) {
						takePhoto();
					}

					@Override
					public void onDenied(RequestResult r, boolean permanent) {
					}
				})) {
			return;
		}
		// The background lock flag is cleared while the camera app is in front and set back when
		// the camera result arrives.
		ShakeLockouter.needLockInBg = false;
		// Kept in a field because onActivityResult needs the prepared paths after the camera
		// returns.
		filePath = PhotoUtil.launchCameraForBackground(this, photoRequestCode);
	}

	/**
	 * Same permission pattern as takePhoto, asking only for storage access.
	 */
	public final void pickAlbums() {
		String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
		if (!checkAndRequestPermissions("ChatBgSetActivityClickSysAlbums",
				"storage", true,
				permissions, new ResultCallback() {
					@Override
					public void onAllowed(RequestResult r) {
						pickAlbums();
					}

					@Override
					public void onDenied(RequestResult r, boolean permanent) {
					}
				})) {
			return;
		}

		// In settings mode the system album list (albumtype 1) is opened without a result.
		// Otherwise isSinglePath is added and the pick comes back under request code 1.
		if (bgPath == null) {

			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("albumtype", 1);
			bundle.putBoolean("isChatBg", true);
			intent.setClass(this, VisibleAlbumListActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		} else {

			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("albumtype", 1);
			bundle.putBoolean("isChatBg", true);
			intent.setClass(this, VisibleAlbumListActivity.class);
			intent.putExtras(bundle);
			intent.putExtra("isSinglePath", true);
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * @param pathName
	 * @return background picture
	 */
	public Bitmap decodeSampledBitmap(String pathName) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try {
			FileInputStream inputstream = new FileInputStream(pathName);
			BitmapFactory.decodeStream(inputstream, null, options);
			inputstream.close();
			File file = new File(pathName);
			BitmapUtils.getExifRotation(pathName);
			options.inJustDecodeBounds = false;
			int sampleSizeNumber = BitmapUtils.calculateSampleSize(
					options.outWidth, options.outHeight, bgImageView.getWidth(),
					bgImageView.getHeight());
			// A sample size of zero or less is raised to 1, which decodes at full resolution.
			if (sampleSizeNumber <= 0) {
				sampleSizeNumber = 1;
			}
			options.inSampleSize = sampleSizeNumber;
			options.inPurgeable = true;
			options.inInputShareable=true;
			// RGB_565 stores two bytes per pixel instead of four, halving memory for a full-screen
			// background that needs no alpha.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			// A fresh stream is opened because the bounds pass already consumed and closed the
			// first one.
			inputstream = new FileInputStream(file);
			bitmap = BitmapFactory.decodeStream(inputstream, null, options);
			inputstream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (bitmap != null) {
			return bitmap;
		}
		return null;
	}

	/**
	 * measure the screen size for background image, let the image fills to full screen.
	 */
	public final void measureScreen() {
		Display display = getWindowManager().getDefaultDisplay();
		int screenX = display.getWidth();
		int screenY = display.getHeight();

		if (screenY < screenX) {
			screenMinSide = screenY;
			screenMaxSide = screenX;
		} else {
			screenMinSide = screenX;
			screenMaxSide = screenY;
		}
	}

	public final void initViews() {
		measureScreen();
		this.defaultLayout = (RelativeLayout) findViewById(R.id.appear_chat_choose_default_relativelayout);
		this.defaultLayout.setOnClickListener(this);

		this.albumsLayout = (RelativeLayout) findViewById(R.id.appear_chat_choose_albums_relativelayout);
		this.albumsLayout.setOnClickListener(this);

		this.privateAlbumsLayout = (RelativeLayout) findViewById(R.id.appear_chat_choose_privatealbums_relativelayout);
		this.privateAlbumsLayout.setOnClickListener(this);

		this.takePhotoLayout = (RelativeLayout) findViewById(R.id.appear_take_photo_relativelayout);
		this.takePhotoLayout.setOnClickListener(this);
		this.bgImageView = (RecyclingImageView) findViewById(R.id.appear_screen_chat_bg);
		this.delPicView = (ImageView) findViewById(R.id.chat_bg_DelPic);
		// The delete icon stays hidden until the preview refresh decides whether a non-default
		// background is shown.
		delPicView.setVisibility(View.GONE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			if (Activity.RESULT_OK == resultCode) {
				// A successful pick under code 1 replaces bgPath. A non-null path forwards the
				// picker's data unchanged as this screen's result.
				bgPath = data.getStringExtra("bgPath");
				// set result with it is from private album or album

				if (bgPath != null) {

					setResult(Activity.RESULT_OK, data);

				}


			}
		}

		if (requestCode == photoRequestCode) {
			// The background lock flag is restored on any camera result, including a cancel.
			ShakeLockouter.needLockInBg = true;
		}

		if (requestCode == photoRequestCode && resultCode != Activity.RESULT_CANCELED && resultCode == Activity.RESULT_OK) {
			if (filePath != null) {
				if (filePath != null) {
					ShakeLockouter.needLockInBg = true;
					// Saves the captured photo for the current user, sized by the screen's longer
					// and shorter sides.
					PhotoUtil.saveChatBackground(this, screenMaxSide, screenMinSide, UserSession.getInstance().getCurrentUserId(), filePath, true);

					// Settings mode: an existing old background file is deleted, count is reset to
					// 0, and the new photo path is stored and persisted. Result mode instead
					// returns the new path to the caller.
					if (bgPath == null) {
						NumberInfo chatPersonalSettings = ChatPersonalSettings.getOrCreate(this,
								UserSession.getInstance().getCurrentUserId());
						// image is not null and new photo has saved before , should delete old photo
						if (chatPersonalSettings.label != null && new File(chatPersonalSettings.label).exists()) {
							FileUtils.deleteFile(new File(chatPersonalSettings.label));
						}
						chatPersonalSettings.count = 0;
						chatPersonalSettings.label = filePath.imageDataPath;
						ChatPersonalSettings.updateBackground(chatPersonalSettings, this);
					} else {

						Intent intent = new Intent();
						intent.putExtra("bgPath", filePath.imageDataPath);
						setResult(Activity.RESULT_OK, intent);
					}

					bgPath = filePath.imageDataPath;
				}
			}
		}
	}

	@Override
	public void onClick(View v) {

		// Rapid repeated taps are dropped so a picker or camera is not launched twice.
		if (ClickDebounce.isFastDoubleClick()) return;

		switch (v.getId()) {
			case R.id.appear_chat_choose_default_relativelayout:
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putBoolean("isChatBg", true);
				intent.setClass(this, RecommandPhotoActivity.class);
				intent.putExtras(bundle);

				// The built-in picker gets the current path only in result mode, where its answer
				// returns under code 1.
				if (bgPath == null) {
					startActivity(intent);
				} else {
					intent.putExtra("bgPath", bgPath);
					startActivityForResult(intent, 1);
				}
				break;

			case R.id.appear_chat_choose_albums_relativelayout:
				pickAlbums();

				break;

			case R.id.appear_chat_choose_privatealbums_relativelayout:
				// For that package without premium, the private album is blocked behind a dialog.
				// Otherwise it opens as albumtype 2, in the same two modes as the system album.
				if (AppInstallUtil.isExcmnPackage(this) && !PremiumFeatures.isPremiumPurchased()) {
					PremiumDialogs.showPrivatePremiumDialog(this);
				} else {
					Intent intent6 = new Intent();
					Bundle bundle6 = new Bundle();
					bundle6.putInt("albumtype", 2);
					bundle6.putBoolean("isChatBg", true);
					intent6.setClass(this, VisibleAlbumListActivity.class);
					intent6.putExtras(bundle6);

					if (bgPath == null) {
						startActivity(intent6);
					} else {
						intent6.putExtra("isSinglePath", true);
						startActivityForResult(intent6, 1);
					}
				}

				break;

			case R.id.appear_take_photo_relativelayout:
				takePhoto();

				break;

			case R.id.common_title_back_rl:
				finish();
				break;

			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat_bg_set);

		setCommonTitle(getString(R.string.appearance_chatbackground));
		initViews();
		Intent intent = getIntent();
		// A launching intent without the extra also yields null, so it starts in settings mode.
		if (intent != null) {
			bgPath = intent.getStringExtra("bgPath");
		} else {
			bgPath = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onResume() {

		super.onResume();
		// Only a resume that follows onStop schedules a reload; a resume after a mere pause does
		// not.
		if (wasStopped) {
			pendingBgRefresh = true;
			wasStopped = false;
		}

	}

	@Override

	public void onStop() {
		super.onStop();

		wasStopped = true;

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs on focus rather than in onResume, when the preview view has normally been laid out;
		// decodeSampledBitmap sizes its sampling from that view.
		if (pendingBgRefresh) {

			// Clearing both image and background first keeps an old picture from showing if the
			// new one fails to load.
			bgImageView.setImageDrawable(null);
			bgImageView.setBackgroundDrawable(null);

			String imgPath;
			// The path falls back from bgPath to the stored label and then to the default name
			// "R.drawable.chat_background_01".
			if (bgPath != null) {
				imgPath = bgPath;
			} else {
				NumberInfo chatPS = ChatPersonalSettings.getOrCreate(this,
						UserSession.getInstance().getCurrentUserId());
				if (chatPS != null) {
					imgPath = chatPS.label;
					if (imgPath == null) {
						imgPath = "R.drawable.chat_background_01";
					}
				} else {
					imgPath = "R.drawable.chat_background_01";
				}
			}

			try {
				boolean flag = false;

				// This early return also skips the delete-icon setup below.
				if (imgPath.equalsIgnoreCase("R.drawable.chat_background_01")) {
					bgImageView
							.setBackgroundResource(R.drawable.chat_background_01);
					delPicView.setVisibility(View.GONE);
					// the refresh stays pending for the default background
					return;
				} else {
					// Checks i from 1 to 5, matching the names _02 to _06; a match is loaded
					// through BitmapUtils2 with _01 as the fallback.
					for (int i = 1; i < 6; i++) {

						if (imgPath.equalsIgnoreCase("R.drawable.chat_background_0" + (i + 1))) {

							BitmapUtils2.setViewBackground(bgImageView,
									imgPath,
									R.drawable.chat_background_01);
							flag = true;
							break;
						}
					}

					if (imgPath
							.equalsIgnoreCase("R.drawable.chat_background_07")) {
						bgImageView
								.setBackgroundResource(R.drawable.chat_background_07);
						flag = true;
						delPicView.setVisibility(View.VISIBLE);
					}

					// Any path that matched no built-in name is treated as a file and decoded off
					// the main thread.
					if (flag == false) {
						new BgLoadTask(bgImageView).execute(new String[]{imgPath});
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}

			// Every non-default background, built-in or file, offers a delete that restores the
			// default picture.
			if (!imgPath.equalsIgnoreCase("R.drawable.chat_background_01")) {
				delPicView.setVisibility(View.VISIBLE);
				delPicView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						bgImageView.setImageDrawable(null);
						bgImageView
								.setBackgroundResource(R.drawable.chat_background_01);
						delPicView.setVisibility(View.GONE);

						// Result mode reports the default name to the caller, while settings mode
						// resets the stored background for the current user.
						if (bgPath != null) {

							bgPath = "R.drawable.chat_background_01";

							Intent intent = new Intent();
							intent.putExtra("bgPath", bgPath);
							setResult(Activity.RESULT_OK, intent);
						} else {

							ChatPersonalSettings.resetBackground(ChatBgSetActivity.this,
									UserSession.getInstance().getCurrentUserId());
						}
					}
				});
			}else{
				delPicView.setVisibility(View.GONE);
			}

			// Cleared so later focus changes do not reload until the next stop and resume.
			pendingBgRefresh = false;
		}
	}

	/**
	 * Holds the view weakly so a pending decode does not keep it alive. The bitmap is set only
	 * when both it and the view still exist, so a failed decode leaves the cleared preview blank.
	 */
	public class BgLoadTask extends AsyncTask<String, Void, Bitmap> {
		public final WeakReference<ImageView> viewRef;
		public String path;

		public BgLoadTask(ImageView imageView) {
			viewRef = new WeakReference<ImageView>(imageView);
		}

		@Override
		public Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			path = params[0];

			bitmap = decodeSampledBitmap(path);

			return bitmap;
		}

		@Override
		public void onPostExecute(Bitmap result) {
			if (viewRef != null && result != null) {
				ImageView imageView = viewRef.get();
				if (imageView != null) {
					imageView.setImageBitmap(result);
				}
			}
		}
	}
}
