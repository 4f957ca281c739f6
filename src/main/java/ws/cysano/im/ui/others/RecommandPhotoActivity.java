/*
 * Shows a grid of preset pictures and lets the user pick either one chat background or any number
 * of lock-screen images, depending on the "isChatBg" intent extra. onCreate finds the grid, then
 * initData reads the extras, measures the display and builds the adapter, which sets each item's
 * download state and restores the current selection from stored settings. In chat-background mode,
 * tapping an item whose files are absent starts a DownloadThread that fetches a portrait and a
 * landscape file into photoDir and refreshes the grid on the UI thread; tapping a present item
 * makes it the background. In lock-screen mode taps toggle entries in selectedItems, which finish
 * writes to the lock-screen store.
 */
package ws.cysano.im.ui.others;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.telvivex.db.ChatPersonalSettings;
import app.telvivex.db.LockScreenStore;
import app.session.UserSession;
import app.chat.util.NetworkErrorHelper;
import app.util.BitmapUtils2;
import app.util.ClickDebounce;
import app.util.NetworkMonitor;
import app.util.FileUtils;
import app.util.Logger;
import j.a.a.g.model.NumberInfo;
import app.config2.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.albums.LockScreenData;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * This activity display the recommand wall-paper according to screen size(portrait, landscape), the item include two states, such as selected and no selected. It also
 * can allow user to select more than one photo such as put lock-screen, and also allow user to select only one photo such as put background image. when user is select
 * the photo then it will be display the checked icon.
 */
public class RecommandPhotoActivity extends BaseActivity implements
		OnClickListener, OnItemClickListener {
	public GridView gridView;
	public int screenWidth;
	public int screenHeight;
	public RecommandPhotoAdapter adapter;
	public boolean isChatBg = false;
	/**
	 * Lock-screen mode only: maps grid position to drawable resource id of each checked picture;
	 * finish saves these only when the map is non-empty.
	 */
	public HashMap<Integer, Integer> selectedItems = new HashMap<Integer, Integer>();
	/**
	 * When a caller supplies this extra, a chosen background name is kept here and returned
	 * through the activity result instead of being written to stored per-user settings.
	 */
	public String bgPath;

	// for lockscreen
	public int[] lockoutResId = { R.drawable.lockout_1, R.drawable.lockout_2,
			R.drawable.lockout_3, R.drawable.lockout_4, R.drawable.lockout_5,
			R.drawable.lockout_6 };

	// for chatbg
	public int[] chatBgResId = { R.drawable.chat_background_01,
			R.drawable.chat_background_02, R.drawable.chat_background_03,
			R.drawable.chat_background_04, R.drawable.chat_background_05,
			R.drawable.chat_background_06, R.drawable.chat_background_07 };
	/**
	 * Base location for remote backgrounds, overridable through the "chatbg.url" system property;
	 * every entry of the two arrays below is this base plus a file name.
	 */
	public final String bgPhoto = System.getProperty("chatbg.url", "http://downloads.example/android/bg_photo/");
	/**
	 * Portrait URLs, indexed like chatBgResId and chatBgResolution so position i of the grid uses
	 * entry i of each array.
	 */
	public String[] chatBgUrl = {
			bgPhoto + "chat_background_01.jpg",
			bgPhoto + "chat_background_02.jpg",
			bgPhoto + "chat_background_03.jpg",
			bgPhoto + "chat_background_04.jpg",
			bgPhoto + "chat_background_05.jpg",
			bgPhoto + "chat_background_06.jpg",
			bgPhoto + "chat_background_01.jpg" };
	/**
	 * Landscape counterparts of chatBgUrl, same indexing; DownloadThread fetches both for an item.
	 */
	public String[] chatBgLandUrl = {
			bgPhoto + "chat_background_01_land.jpg",
			bgPhoto + "chat_background_02_land.jpg",
			bgPhoto + "chat_background_03_land.jpg",
			bgPhoto + "chat_background_04_land.jpg",
			bgPhoto + "chat_background_05_land.jpg",
			bgPhoto + "chat_background_06_land.jpg",
			bgPhoto + "chat_background_01_land.jpg" };

	/**
	 * Names stored in lock-screen records; index i corresponds to lockoutResId[i], and
	 * saveLockScreenSettings writes these same strings.
	 */
	public String[] lockoutResolution = { "R.drawable.lockout_1",
			"R.drawable.lockout_2", "R.drawable.lockout_3",
			"R.drawable.lockout_4", "R.drawable.lockout_5",
			"R.drawable.lockout_6" };

	/**
	 * Names identifying each chat background; used as the stored label and as the file stem under
	 * photoDir, e.g. photoDir + "R.drawable.chat_background_02" + ".png".
	 */
	public String[] chatBgResolution = { "R.drawable.chat_background_01",
			"R.drawable.chat_background_02", "R.drawable.chat_background_03",
			"R.drawable.chat_background_04", "R.drawable.chat_background_05",
			"R.drawable.chat_background_06", "R.drawable.chat_background_07" };

	/**
	 * Set in initData before the adapter is built, because the adapter constructor checks files
	 * under this directory.
	 */
	public String photoDir;
	// key: item position, value: download task
	public HashMap<Integer, DownloadThread> downloadThreads = new HashMap<Integer, DownloadThread>();

	/**
	 * initGridView must run before initData, since initData attaches the adapter to gridView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// cancel the title
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.recommand_photo);
		this.setCommonTitle(getString(R.string.appearance_recommand_photo));

		initGridView();
		initData();
	}

	/**
	 * Run before a download so FileOutputStream can create files inside the directory.
	 */
	public final void createPhotoDir() {
		File dir = new File(photoDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * On an unreachable network, NetworkErrorHelper reports the problem and false is returned, so
	 * onItemClick starts no download thread.
	 */
	public final boolean checkNetworkAvailable() {
		NetworkMonitor networkMonitor = new NetworkMonitor();
		if (!networkMonitor.isReachable()) {
			NetworkErrorHelper.checkNetworkAvailable(this);
			return false;
		}
		return true;
	}

	public final void initData() {
		photoDir = BitmapUtils2.getImageDir(this);
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			isChatBg = bundle.getBoolean("isChatBg", false);
			bgPath = intent.getStringExtra("bgPath");
		}
		
		// Width and height are read before the adapter exists because each GridViewHolder sizes
		// its tile from them.
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		// In lock-screen mode the name array is passed as the url array and landUrl is null, so
		// items get no landscape URL; their download state is never shown because updateView hides
		// those views in this mode.
		if (isChatBg) {
			adapter = new RecommandPhotoAdapter(this, chatBgResId, chatBgUrl,
					chatBgLandUrl, chatBgResolution);
		} else {
			adapter = new RecommandPhotoAdapter(this, lockoutResId,
					lockoutResolution, null, lockoutResolution);
		}

		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
	}

	public final void initGridView() {
		gridView = (GridView) findViewById(R.id.recommand_photo_gridview);
	}

	/**
	 * Clears all stored lock-screen records first, then writes one type-1 record per selected
	 * item, so the store ends up matching the current selection exactly. The if chain maps a
	 * resource id back to its name string; an id matching none of the six leaves imageName unset.
	 */
	public final void saveLockScreenSettings() {
		FileUtils.prepare(StoragePaths.LOCK_SCREEN);
		LockScreenStore.clearLockScreen(this);
		LockScreenData setting;
		Integer value;
		Iterator iterator = selectedItems.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			value = (Integer) entry.getValue();
			setting = new LockScreenData();
			setting.type = 1;
			if (value == R.drawable.lockout_1) {
				setting.imageName = "R.drawable.lockout_1";
			} else if (value == R.drawable.lockout_2) {
				setting.imageName = "R.drawable.lockout_2";
			} else if (value == R.drawable.lockout_3) {
				setting.imageName = "R.drawable.lockout_3";
			} else if (value == R.drawable.lockout_4) {
				setting.imageName = "R.drawable.lockout_4";
			} else if (value == R.drawable.lockout_5) {
				setting.imageName = "R.drawable.lockout_5";
			} else if (value == R.drawable.lockout_6) {
				setting.imageName = "R.drawable.lockout_6";
			}
			LockScreenStore.saveLockScreen(setting, this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The back button in the common title just closes; finish takes care of the result and of
		// saving the lock-screen choice.
		case R.id.common_title_back_rl:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Builds one PhotoItem per url entry, so resId and name arrays must be at least as long as
	 * url.
	 */
	public class RecommandPhotoAdapter extends BaseAdapter {

		public ArrayList<PhotoItem> items;
		public LayoutInflater inflater;
		public Context context;
		/**
		 * Chat mode single selection; -1 means no item is highlighted.
		 */
		public int selectedPosition = -1;

		public RecommandPhotoAdapter(Context context, int[] resId, String[] url,
				String landUrl[], String[] name) {
			this.inflater = LayoutInflater.from(context);
			this.context = context;

			items = new ArrayList<PhotoItem>();

			for (int i = 0; i < url.length; i++) {
				PhotoItem item = new PhotoItem();
				item.setResId(resId[i]);
				item.setUrl(url[i]);
				item.setName(name[i]);
				if (landUrl != null) {
					item.setLandUrl(landUrl[i]);
				}

				// Positions 0 and 6 count as present (state 3) without a file check; any other
				// chat-mode item is present only when both photoDir + name + ".png" and photoDir +
				// name + "_land.png" exist.
				if (i == 0 || i == 6) {
					item.setState(3);
				} else {
					if (landUrl != null) {
						boolean flag1 = new File(photoDir + item.getName()
								+ ".png").exists();
						boolean flag2 = new File(photoDir + item.getName()
								+ "_land.png").exists();

						int state = 0;
						if (flag1 == true && flag2 == true) {
							state = 3;
						} else {
							state = 0;
						}
						item.setState(state);
					}
				}

				items.add(item);
			}

			// for chat background
			if (isChatBg) {
				// The current background name comes from bgPath when the caller supplied one,
				// otherwise from the stored per-user label, falling back to
				// "R.drawable.chat_background_01".
				String currBgName = "";
				if (bgPath != null) {
					currBgName = bgPath;
				} else {
					NumberInfo account = ChatPersonalSettings.getOrCreate(
							context, UserSession.getInstance().getCurrentUserId());
					if (account != null) {
						currBgName = account.label;
						if (currBgName == null) {
							currBgName = "R.drawable.chat_background_01";
						}
					} else {
						currBgName = "R.drawable.chat_background_01";
					}
				}

				// Finds the index whose name matches case-insensitively; e.g. i = 2 builds
				// "R.drawable.chat_background_03".
				for (int i = 0; i < url.length; i++) {
					if (currBgName
							.equalsIgnoreCase("R.drawable.chat_background_0"
									+ (i + 1))) {
						// If the current background is a downloaded one whose portrait or
						// landscape file is gone, selection reverts to item 0, stored settings are
						// reset to chat_background_01, and each missing path is logged.
						if (i != 0 && i != 6
								&& (!new File(photoDir + currBgName + ".png")
										.exists()
								|| !new File(photoDir + currBgName + "_land.png")
										.exists())) {
							selectedPosition = 0;
							NumberInfo account = ChatPersonalSettings.getOrCreate(
									RecommandPhotoActivity.this,
									UserSession.getInstance().getCurrentUserId());
							account.count = R.drawable.chat_background_01;
							account.label = "R.drawable.chat_background_01";
							ChatPersonalSettings.updateBackground(account,
									RecommandPhotoActivity.this);
							StringBuilder sb = new StringBuilder();
							if (!new File(photoDir + currBgName + ".png")
									.exists()) {
								sb.append("File").append(
										photoDir + currBgName + ".png")
										.append(" has been deleted.");
							}

							if (!new File(photoDir + currBgName + "_land.png")
									.exists()) {
								sb.append("File").append(
										photoDir + currBgName + "_land.png")
										.append(" has been deleted.");
							}

							Logger.logInfo("RecommandPhotoActivity",
									sb.toString());
						} else if (i == 6) {
							// The last item is selected and the stored settings are rewritten to
							// chat_background_07.
							selectedPosition = i;
							NumberInfo account = ChatPersonalSettings.getOrCreate(
									RecommandPhotoActivity.this,
									UserSession.getInstance().getCurrentUserId());
							account.count = R.drawable.chat_background_07;
							account.label = "R.drawable.chat_background_07";
							ChatPersonalSettings.updateBackground(account,
									RecommandPhotoActivity.this);
						} else {
							selectedPosition = i;
						}

						// Stops after the first matching name; no match leaves selectedPosition at
						// -1.
						break;
					}
				}
			} else {
				// Restores the earlier lock-screen choice: every stored type-1 record whose
				// imageName equals lockoutResolution[i] puts position i with its resource id into
				// selectedItems.
				List<LockScreenData> settings = LockScreenStore
						.listLockScreens(context);
				for (LockScreenData setting : settings) {
					if (setting.type == 1) {
						for (int i = 0; i < lockoutResolution.length; i++) {
							if (lockoutResolution[i].equals(setting.imageName)) {
								selectedItems.put(i, items.get(i).getResId());
							}
						}
					}
				}
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public PhotoItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled convertView by taking its holder from the tag set in the
		 * GridViewHolder constructor.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			boolean isview = (convertView == null) ? true : false;
			GridViewHolder gvh = null;
			if (isview) {
				convertView = inflater
						.inflate(R.layout.view_select_grid_item, null);
				gvh = new GridViewHolder(convertView);
			} else {
				gvh = (GridViewHolder) convertView.getTag();
			}
			gvh.updateView(getItem(position), position);

			return convertView;
		}

		public class GridViewHolder {
			public ImageView image;
			public ImageView cancelImage;
			public TextView downloadText;
			public ProgressBar progressBar;

			/**
			 * Decodes the bundled drawable on every bind. cancelImage is hidden first and shown
			 * only for a selected item, because a recycled view still carries the state of its
			 * previous position. In chat mode state 0 shows the download text, 1 shows the
			 * progress bar, 3 shows neither.
			 */
			public final void updateView(PhotoItem item, int position) {
				Bitmap bit = BitmapUtils2.decodeRawResource(context,
						item.getResId());
				BitmapDrawable bd = new BitmapDrawable(bit);
				image.setBackgroundDrawable(bd);
				cancelImage.setVisibility(View.GONE);
				if (isChatBg) {
					if (selectedPosition == position) {
						cancelImage.setVisibility(View.VISIBLE);
					}
					// The position stored here is read back in onItemClick as the DownloadThread
					// id and downloadThreads key.
					downloadText.setTag(position);
					switch (item.getState()) {
					case 0:
						downloadText.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);
						break;
					case 1:
						downloadText.setVisibility(View.GONE);
						progressBar.setVisibility(View.VISIBLE);
						break;
					case 3:
						downloadText.setVisibility(View.GONE);
						progressBar.setVisibility(View.GONE);
						break;
					}
				} else {
					if (selectedItems.containsKey(position)) {
						cancelImage.setVisibility(View.VISIBLE);
					}
					downloadText.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
				}

			}

			/**
			 * Sizes the tile to about a third of the screen: on 1080x1920 the width is 1080/3 - 20
			 * = 340 and the height ((1920/3 - 40)/5)*4 = (600/5)*4 = 480.
			 */
			public GridViewHolder(View convertView) {
				image = ((ImageView) convertView
						.findViewById(R.id.select_grid_item_image2));
				cancelImage = ((ImageView) convertView
						.findViewById(R.id.select_grid_item_cancel_image2));
				downloadText = ((TextView) convertView
						.findViewById(R.id.tv_download));
				progressBar = ((ProgressBar) convertView
						.findViewById(R.id.pb_download));
				LayoutParams lp = image.getLayoutParams();
				if (lp != null) {
					lp.height = ((screenHeight / 3 - 40) / 5) * 4;
					lp.width = screenWidth / 3 - 20;
				}
				image.setPadding(6, 0, 6, 0);
				convertView.setTag(this);
			}
		}
	}

	/**
	 * Debounced against fast repeat taps. In chat mode, tapping the already selected item returns
	 * without a refresh; state 1 (downloading) matches no case, so such taps only refresh the
	 * grid.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (ClickDebounce.isFastDoubleClick()) {
			return; // -- too frequent events
		}
		PhotoItem item = adapter.getItem(position);
		if (isChatBg) {
			if (adapter.selectedPosition == position) {
				return;
			}

			switch (item.getState()) {
			case 0:
				// At most one download per position: the DownloadThread constructor registers
				// itself in downloadThreads and sets state 1 before start, so a second tap is
				// ignored until the thread removes itself.
				if (!downloadThreads.containsKey(position)) {
					createPhotoDir();
					boolean flag = checkNetworkAvailable();
					if (flag) {
						DownloadThread downloadThread = new DownloadThread(
								Integer.parseInt(view
										.findViewById(R.id.tv_download)
										.getTag().toString()), item);
						downloadThread.start();
					}
				}
				break;
			case 3:
				// A present item becomes the selection; it is persisted to per-user settings
				// unless a caller-supplied bgPath is in use, in which case only bgPath changes.
				adapter.selectedPosition = position;
				if (bgPath == null) {
					// update
					NumberInfo account = ChatPersonalSettings.getOrCreate(this,
							UserSession.getInstance().getCurrentUserId());
					account.count = item.getResId();
					account.label = item.getName();
					ChatPersonalSettings.updateBackground(account, this);
				} else {
					bgPath = item.getName();
				}
				break;
			}
		} else {
			// Lock-screen mode toggles membership, allowing any number of checked pictures.
			if (selectedItems.containsKey(position)) {
				selectedItems.remove(position);
			} else {
				selectedItems.put(position, item.getResId());
			}
		}

		// Refresh so check marks and download indicators reflect the new state.
		adapter.notifyDataSetChanged();
	}

	/**
	 * The result intent is set only when bgPath is non-null; lock-screen settings are saved only
	 * when at least one picture is checked, so an empty selection leaves stored records untouched.
	 */
	@Override
	public void finish() {
		// return the new chat bg path
		if (bgPath != null) {
			Intent it = new Intent();
			it.putExtra("bgPath", bgPath);
			setResult(RESULT_OK, it);
		}

		if (!isChatBg && selectedItems.size() > 0) {
			saveLockScreenSettings();
		}
		super.finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * state holds 0 (not downloaded), 1 (downloading) or 3 (present); updateView and onItemClick
	 * switch on exactly these values.
	 */
	public class PhotoItem {
		public int resId;
		public String url;
		public String landUrl;
		public String name;
		/**
		 * 0:not download 1:downloading 3:exist
		 */
		public int state;

		public int getState() {
			return state;
		}

		public void setState(int state) {
			this.state = state;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getLandUrl() {
			return landUrl;
		}

		public void setLandUrl(String landUrl) {
			this.landUrl = landUrl;
		}

		public int getResId() {
			return resId;
		}

		public void setResId(int resId) {
			this.resId = resId;
		}
	}

	/**
	 * Downloads one item's portrait and landscape files off the UI thread; threadId is the grid
	 * position and the key in downloadThreads.
	 */
	public class DownloadThread extends Thread {
		public PhotoItem photoItem;
		public int threadId;
		public boolean cancelled;

		public DownloadThread(int threadId, PhotoItem photoItem) {
			this.threadId = threadId;
			this.photoItem = photoItem;
			downloadThreads.put(threadId, this);
			photoItem.setState(1);
		}

		/**
		 * Returns false when already cancelled or on any exception; the first exception sets
		 * cancelled and posts a toast to the UI thread, so a later call on the same thread returns
		 * false at once. The connect timeout is 5*60*1000 = 300000 ms, data is copied in 4096-byte
		 * chunks, and both streams are closed in finally.
		 */
		public final boolean downloadFile(String url, String path) {
			if (cancelled) {
				return false;
			}
			URL urlParser = null;
			HttpURLConnection urlConnection = null;
			FileOutputStream fos = null;
			InputStream in = null;
			try {
				urlParser = new URL(url);
				urlConnection = (HttpURLConnection) urlParser.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setConnectTimeout(5 * 60 * 1000);
				urlConnection.connect();
				fos = new FileOutputStream(new File(path));

				in = urlConnection.getInputStream();
				int length;
				byte[] bytes = new byte[4096];
				while ((length = in.read(bytes)) > 0) {
					fos.write(bytes, 0, length);
					if (cancelled) {
						return false;
					}
				}
			} catch (Exception e) {
				if (!cancelled) {
					cancelled = true;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(RecommandPhotoActivity.this,
									R.string.net_error_title, Toast.LENGTH_LONG)
									.show();
						}
					});
				}
				return false;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return true;
		}

		/**
		 * The first call fetches the url into name.png, the second the landUrl into name_land.png,
		 * and the second runs only if the first succeeded. Only when both succeed does the state
		 * become 3; otherwise both files are deleted and the state returns to 0, so a partial pair
		 * never counts as present.
		 */
		@Override
		public void run() {

			boolean landFlag = downloadFile(photoItem.getUrl(), photoDir
					+ photoItem.getName() + ".png");
			if (landFlag) {
				boolean portraitFlag = downloadFile(photoItem.getLandUrl(),
						photoDir + photoItem.getName() + "_land.png");

				if (portraitFlag) {
					photoItem.setState(3);
				} else {
					File file = new File(photoDir + photoItem.getName()
							+ ".png");
					if (file.exists()) {
						file.delete();
					}
					file = new File(photoDir + photoItem.getName() + "_land.png");
					if (file.exists()) {
						file.delete();
					}

					photoItem.setState(0);
				}
			} else {
				File file = new File(photoDir + photoItem.getName() + ".png");
				if (file.exists()) {
					file.delete();
				}
				file = new File(photoDir + photoItem.getName() + "_land.png");
				if (file.exists()) {
					file.delete();
				}
				photoItem.setState(0);
			}

			// Adapter refresh must happen on the UI thread; the item then leaves downloadThreads
			// so a later tap can retry it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});

			downloadThreads.remove(threadId);
		}
	}
}
