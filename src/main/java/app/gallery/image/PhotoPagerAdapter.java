/*
 * Feeds a ViewPager with zoomable PhotoView pages for a list of album entries, each showing a
 * decrypted picture. instantiateItem decodes a small thumbnail synchronously, and setPrimaryItem
 * starts a background thread that decodes a screen-sized picture for the page in focus and returns
 * it through the handler. The host activity is chosen from the context's class and supplies
 * albumType, which selects how paths are derived. setAlbums must be called before the pager asks
 * for pages, since getCount and both decoders read the list.
 */
package app.gallery.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import app.imagecache.ThumbnailGenerator;
import app.session.UserSession;
import app.crypto2.LocalCrypto;
import app.util.FileUtils;
import app.util.Logger;
import app.util.TextUtil;

import java.io.File;
import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.ui.albums.SinglePhotoActivity1;
import ws.cysano.im.ui.albums.photoview.PhotoView;
import ws.cysano.im.ui.chat.ChatSinglePhotoActivity;

public class PhotoPagerAdapter extends PagerAdapter {

	private SinglePhotoActivity1 singleActivity = null;
	private ChatSinglePhotoActivity chatActivity = null;
	private int sourceType;
	private ArrayList<AlbumData> albums;
	private Context context;
	private int startPosition;
	private int viewMode;
	private String albumType;
	private ViewGroup container;

	/**
	 * The context must be one of the two host activities: any class other than
	 * SinglePhotoActivity1 is cast to ChatSinglePhotoActivity, which throws if it is neither.
	 */
	public PhotoPagerAdapter(Context context) {
		this.context = context;
		if ((context.getClass().getName())
				.equalsIgnoreCase("ws.cysano.im.ui.albums.SinglePhotoActivity1")) {

			singleActivity = (SinglePhotoActivity1) context;
			this.albumType = singleActivity.entryType;
		} else {
			chatActivity = (ChatSinglePhotoActivity) context;
			this.albumType = "3";
		}

		this.viewMode = 0;
	}

	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}

	public void setAlbums(ArrayList<AlbumData> albums) {
		this.albums = albums;
	}

	/**
	 * Whether to be displayed in full screen
	 * */
	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
	}

	public void setStartPosition(int startPosition) {
		this.startPosition = startPosition;
	}

	@Override
	public View instantiateItem(ViewGroup container, int position) {
		Logger.e("ImagePagerAdapter", "instantiateItem position: " + position);
		PhotoView imageView = new PhotoView(context);

		// The thumbnail is decoded on the calling UI thread; a null result leaves the page blank
		// until the primary picture arrives.
		Bitmap bitmap = createThumbnail(position);

		if (bitmap != null && !bitmap.isRecycled())
			imageView.setImageBitmap(bitmap);
		imageView.setTag(position);
		imageView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (singleActivity != null) {
					singleActivity.fadeOutControls();
				}
				else {
					chatActivity.fadeControls();
				}
	
			}
		});
		container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		this.container = container;
		return imageView;
	}

	/**
	 * Last position createPageBitmap started on, guarded by synchronized(this) since a new thread
	 * reads and writes it on each setPrimaryItem.
	 */
	private int currentPosition = -1;

	/**
	 * The position of the latest setPrimaryItem call, written on the UI thread.
	 */
	private volatile int requestedPosition = -1;

	private Bitmap createPageBitmap(int position) {
		synchronized (this) {
			// ViewPager calls setPrimaryItem again for the same page, so a repeated position
			// returns null and no second decode or message follows.
			if (currentPosition == position) {
				return null;
			}
			currentPosition = position;
		}
		Bitmap bitmap = null;
		if (position < 0 || position >= albums.size()) {
			return null;
		} else if ((albumType.equals("1") || albumType.equals("3"))) {
			LocalCrypto crypto = new LocalCrypto();
			DisplayMetrics dm = new DisplayMetrics();
			if (singleActivity != null) {
				singleActivity.getWindowManager().getDefaultDisplay()
						.getMetrics(dm);
			} else {
				chatActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			}
			// With privacy 0 the title is the picture path, passed the screen's height and width;
			// otherwise every "videos" in ownerName becomes "videothumb", e.g. "m/videos/a.dat"
			// becomes "m/videothumb/a.dat".
			if (albums.get(position).privacy == 0) {
				String picPath = albums.get(position).title;
				if (TextUtil.isEmpty(picPath))
					return null;

				bitmap = crypto
						.decryptBitmapWithKey(
								picPath,
								dm.heightPixels,
								dm.widthPixels,
								UserSession.getInstance().getCurrentUserId());
			} else {
				String videoPath = albums.get(position).ownerName;
				if (TextUtil.isEmpty(videoPath))
					return null;
				videoPath = videoPath
						.replace("videos", "videothumb");
				bitmap = crypto
						.decryptThumbnail(
								videoPath,
								0,
								0,
								UserSession.getInstance().getCurrentUserId());
			}

		} else if (this.albumType.equals("4")) {
			LocalCrypto crypto = new LocalCrypto();
			String hiddenPath = albums.get(position).ownerName;
			if (TextUtil.isEmpty(hiddenPath))
				return null;

			// e.g. "s/hidden/b.dat" becomes "s/hidden/thumbnails/b.dat" before
			// FileUtils.resolvePath.
			hiddenPath = hiddenPath.replace("hidden",
					"hidden/thumbnails");
			String realPath = FileUtils
					.resolvePath(hiddenPath);
			bitmap = crypto
					.decryptThumbnail(
							realPath,
							0,
							0,
							UserSession.getInstance().getCurrentUserId());
		}

		// Any other albumType, or a decrypt that returns null, ends with the nophoto drawable.
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.nophoto);
		}

		return bitmap;
	}

	/**
	 * A Handler built in a field initializer binds to the Looper of the thread that creates the
	 * adapter, so messages from decode threads are handled there.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == 6) {
				Object[] payload = (Object[]) msg.obj;
				Bitmap bitmap = (Bitmap) payload[0];
				PhotoView image = (PhotoView) payload[1];
				// only show it if that page is still the primary one
				if (image.equals(primaryView)) {
					Logger.e("ImagePagerAdapter", "SHOWPRIMARYPIC");
					if (bitmap != null && !bitmap.isRecycled()) {
						primaryView.setImageBitmap(bitmap);
					}
				}
			}
		}

	};

	/**
	 * Unlike createPageBitmap there is no repeat guard, and title is read for every albumType
	 * before branching.
	 */
	private Bitmap createThumbnail(int position) {

		LocalCrypto crypto = new LocalCrypto();
		Bitmap bitmap = null;

		String path = null;
		if (position >= 0 && position < albums.size())
			path = albums.get(position).title;

		if (TextUtil.isEmpty(path))
			return null;

		if ((albumType.equals("1"))) {
			// Traced for "s/hidden/p.original.dat": inserting thumbnails gives
			// "s/hidden/thumbnails/p.original.dat", dropping ".dat" and ".original" gives
			// "s/hidden/thumbnails/p", and the suffix gives "s/hidden/thumbnails/p_2.dat".
			String imagePath = path.replace("hidden",
					"hidden/thumbnails").replace(".dat", "").replace(".original", "");
			imagePath = imagePath + "_2.dat";

			File file = new File(imagePath);
			if (file.exists()) {
				bitmap = crypto
						.decryptThumbnail(
								imagePath,
								0,
								0,
								UserSession.getInstance().getCurrentUserId());

			} else {
				// A missing thumbnail is queued for generation from the source path, and this call
				// falls back to nophoto.
				ThumbnailGenerator.getInstance().enqueue(path);
			}

		} else if ((albumType.equals("3"))) {
			String replacePath = null;
			// For privacy 1 only the first "videos" is replaced, whereas createPageBitmap replaces
			// each one.
			if (albums.get(position).privacy == 1) {
				// video
				replacePath = albums.get(position).ownerName
						.replaceFirst("videos", "videothumb");
			} else {
				// Entries with reserved 102 and coverHeight 2 or 5 decode the scompress picture
				// itself; if that returns null, decryptThumbnail below retries on the same path.
				if (albums.get(position).reserved == 102
						&& (albums.get(position).coverHeight == 2 || albums
								.get(position).coverHeight == 5)) {
					replacePath = path.replace("fcompress", "scompress");
					bitmap = crypto
							.decryptBitmapWithKey(
									replacePath,
									0,
									0,
									UserSession.getInstance().getCurrentUserId());

				} else {
					// e.g. "c/fcompress/m.jpg" becomes "c/scompress/m.jpg", then "c/scompress/m"
					// and "c/scompress/m_2.dat".
					replacePath = path.replace("fcompress", "scompress");
					int index = replacePath.length();
					String newPicPath = replacePath.substring(0, index - 4);// drop the four-character extension
					replacePath = newPicPath + "_2.dat";
				}
			}

			if (bitmap == null) {
				bitmap = crypto
						.decryptThumbnail(
								replacePath,
								0,
								0,
								UserSession.getInstance().getCurrentUserId());
			}
		} else if (this.albumType.equals("4")) {
			path = albums.get(position).ownerName
					.replace("hidden", "hidden/thumbnails");
			String realPath = FileUtils.resolvePath(path);
			bitmap = crypto
					.decryptThumbnail(realPath, 0, 0, UserSession.getInstance()
							.getCurrentUserId());
		}

		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.nophoto);
		}

		return bitmap;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getCount() {
		if (viewMode == 1) {
			return 1;
		} else {
			return albums.size();
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Logger.e("ImagePagerAdapter", "destroyItem position: " + position);
		PhotoView view = (PhotoView) object;
		view.setImageBitmap(null);
		container.removeView(view);
	}

	private PhotoView primaryView = null;

	/**
	 * Loads the full picture for the primary page on a background thread.
	 * */
	@Override
	public void setPrimaryItem(ViewGroup container, final int position, Object object) {
		Logger.e("ImagePagerAdapter", "setPrimaryItem position=" + position);
		final PhotoView pageView = primaryView = (PhotoView) object;

		if (singleActivity != null) {
			singleActivity.updateForPosition(position);
		} else {
			chatActivity.updateForPosition(position);
		}

		// The decode thread posts only if this is still the latest requested position, so
		// scrolling on before it finishes discards the older picture.
		requestedPosition = position;
		// Each call starts a new thread, so several may run at once, with currentPosition deciding
		// which decode proceeds.
		new Thread() {
			public void run() {
				Bitmap bitmap = createPageBitmap(position);
				if (bitmap != null && requestedPosition == position) {
					Object[] payload = new Object[] { bitmap, pageView };
					Message message = handler.obtainMessage();
					message.what = 6;
					message.obj = payload;
					message.arg1 = position;
					handler.sendMessage(message);
				}
			}
		}.start();
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		Logger.e("ImagePagerAdapter", "finishUpdate");
	}

	/**
	 * Resets every page view currently attached
	 * */
	public void resetViews() {
		if (container == null) {
			return;
		}
		int count = container.getChildCount();
		// Every child is cast to PhotoView, so the container must hold only this adapter's pages.
		for (int index = 0; index < count; index++) {
			PhotoView view = (PhotoView) container.getChildAt(index);
			if (view != null) {
				view.reset();
			}
		}
	}
	
	public void releaseViews() {
		if (container != null) {
			// Clearing primaryView first makes pending handler messages fail the equals check and
			// skip.
			primaryView = null;
			int count = container.getChildCount();
			// Walking from the last child back keeps indices valid while destroyItem removes each
			// one, e.g. 3 children are removed as 2, 1, 0; the index passed as position is only
			// logged.
			for (int index = count-1; index >= 0; index--) {
				PhotoView view = (PhotoView) container.getChildAt(index);
				destroyItem(container, index, view);
				view.onDestory();
			}
		}
		
	}

}
