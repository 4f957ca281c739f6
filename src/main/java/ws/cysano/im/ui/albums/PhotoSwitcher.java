/*
 * Runs a timed slideshow of album images in an ImageSwitcher. onCreate reads the slideshow
 * settings and intent extras, sets the transition animations, and schedules a TimerTask. On each
 * tick the task first queues release of the oldest cached bitmap, then sends the handler a message
 * naming the image to show or saying the end was reached. The handler runs on the main thread: it
 * decodes the image, shows it and appends it to bitmapCache. Entry types "1" and "3" decrypt from
 * albumList; "2" reads file paths from visibleAlbumList. currentIndex is advanced from both the
 * timer thread and the handler, and playedIndices with startIndex limit the random picks.
 */
package ws.cysano.im.ui.albums;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import app.session.UserSession;
import app.config.SlideSettings;
import app.crypto2.LocalCrypto;
import app.util.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.albums.VisibleAlbumData;
import ws.cysano.im.ui.view.BaseActivity;

public class PhotoSwitcher extends BaseActivity implements ViewSwitcher.ViewFactory {

	public ImageSwitcher switcher;
	/**
	 * In sequential play this is the next albumList position to show, and reaching
	 * albumList.size() makes the timer send message 7. In random play it only counts picks,
	 * because the position comes from a random draw.
	 */
	public int currentIndex = 0;
	public boolean randomPlay; // 是否随机播放
	public boolean looping; // 是否循环播放
	/**
	 * Timer period in milliseconds, set from slideDuration seconds times 1000; for example, 3
	 * becomes 3000.
	 */
	public int intervalMillis;// 每张停留的时间
	/**
	 * Positions already drawn in the current random round. A draw is retried until it lands
	 * outside this list, and message 9 clears it to begin a new round.
	 */
	public ArrayList<Integer> playedIndices = new ArrayList<Integer>(); // 存储已经播放过的张数
	public ArrayList<AlbumData> albumList;
	public ArrayList<VisibleAlbumData> visibleAlbumList;
	public Timer timer;
	/**
	 * Set to 0 (the reset currentIndex) only in handler cases 7 and 9. Random draws below it are
	 * rejected.
	 */
	public int startIndex; // 随机选取时允许的最小索引
	/**
	 * Screen size read from the default display in onCreate. The height and width bound
	 * decryptBitmapWithKey, and the width sets the sample size for file decoding.
	 */
	public int screenWidth;
	public int screenHeight;
	/** bitmap缓存,存1张，释放1张 */
	public LinkedList<Bitmap> bitmapCache = new LinkedList<Bitmap>();
	public String animationType; // 动画效果类型
	/**
	 * Taken from the intent extra of the same name. It selects the image source: "1" and "3" use
	 * albumList with decryption, and "2" uses visibleAlbumList file paths.
	 */
	public String entryType;
	public boolean running = true;

	/**
	 * Created as an activity field, so it is bound to the main thread. Views and bitmapCache are
	 * therefore only touched there, while the timer thread only sends messages. Codes 1 and 6 show
	 * albumList at arg1, 7 ends or restarts, 8 shows visibleAlbumList at arg1, and 9 starts a new
	 * random round.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
			case 6:// 显示相册中指定位置的图片
				// The album entry's title is used as the encrypted image path and is decrypted for
				// the current user. A null result leaves the previous image on screen and adds
				// nothing to the cache.
				AlbumData albumData_temp = albumList.get(msg.arg1);
				String path1 = albumData_temp.title;
				LocalCrypto local1 = new LocalCrypto();
				Bitmap map1 = local1.decryptBitmapWithKey(path1, screenHeight, screenWidth, UserSession.getInstance().getCurrentUserId());

				if (null != map1) {
					if (map1.getWidth() >= screenWidth) {
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
								LayoutParams.MATCH_PARENT);
						switcher.setLayoutParams(lp);
					} else {
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
								LayoutParams.MATCH_PARENT);
						switcher.setLayoutParams(lp);
					}
					BitmapDrawable drawable = new BitmapDrawable(map1);
					switcher.setImageDrawable(drawable);
					// The cache is trimmed by each tick before the next image arrives: with [A, B]
					// the tick recycles A and this then adds C, leaving [B, C].
					bitmapCache.add(map1);// 存一张
				}
				break;
			case 7:// 播放到末尾：循环则从头开始，否则结束播放
				// A loop restart resets currentIndex to 0, shows the image for arg1 and advances
				// to 1. The next sequential tick therefore sends message 6 for position 1.
				if (looping) {
					currentIndex = 0;

					startIndex = currentIndex;

					if (entryType.equals("1") || entryType.equals("3")) {
						AlbumData albumData = albumList.get(msg.arg1);
						String path = albumData.title;

						LocalCrypto local = new LocalCrypto();
						Bitmap map = local.decryptBitmapWithKey(path, screenHeight, screenWidth, UserSession.getInstance().getCurrentUserId());
						if (null != map) {
							if (map.getWidth() >= screenWidth) {
								RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
										LayoutParams.MATCH_PARENT);
								switcher.setLayoutParams(lp);
							} else {
								RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
										LayoutParams.MATCH_PARENT);
								switcher.setLayoutParams(lp);
							}
							BitmapDrawable drawable = new BitmapDrawable(map);
							switcher.setImageDrawable(drawable);
							bitmapCache.add(map);// 存一张

							advanceIndex();
						}
					} else if (entryType.equals("2")) {
						// For entry type "2" the restart shows the first visibleAlbumList entry.
						VisibleAlbumData data = visibleAlbumList.get(0);
						String path = data.path;
						// Two-pass decode: the first pass reads only the dimensions into opt. The
						// second uses inSampleSize = outWidth / screenWidth, truncated and at
						// least 1. For example, 3000 px on a 1080 px screen gives 2, decoding at
						// 1500 px; a 700 px image gives 0, so 1.
						BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(path, opt);
						opt.inJustDecodeBounds = false;
						int w = (int) ((float) opt.outWidth / getScreenWidth());
						opt.inSampleSize = ((w <= 0) ? 1 : w);
						opt.inPurgeable = true;
						Bitmap map = BitmapFactory.decodeFile(path, opt);
						if (null != map) {
							if (map.getWidth() >= getScreenWidth()) {
								RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
										LayoutParams.MATCH_PARENT);
								switcher.setLayoutParams(lp);
							} else {
								RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
										LayoutParams.MATCH_PARENT);
								switcher.setLayoutParams(lp);
							}
							BitmapDrawable drawable = new BitmapDrawable(map);
							switcher.setImageDrawable(drawable);
							bitmapCache.add(map);// 存一张

							advanceIndex();
						}
					}
				} else {
					// Without looping, reaching the end stops ticks, clears the history and closes
					// the activity.
					timer.cancel();
					playedIndices.clear();
					PhotoSwitcher.this.finish();
				}
				break;
			case 8: {
				// Decodes visibleAlbumList at arg1 the same way as the file branch of case 7, but
				// does not advance currentIndex.
				VisibleAlbumData data = visibleAlbumList.get(msg.arg1);
				String path = data.path;
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, opt);
				opt.inJustDecodeBounds = false;
				int w = (int) ((float) opt.outWidth / getScreenWidth());
				opt.inSampleSize = ((w <= 0) ? 1 : w);
				opt.inPurgeable = true;
				Bitmap map = BitmapFactory.decodeFile(path, opt);
				if (null != map) {
					if (map.getWidth() >= getScreenWidth()) {
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
								LayoutParams.MATCH_PARENT);
						switcher.setLayoutParams(lp);
					} else {
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
								LayoutParams.MATCH_PARENT);
						switcher.setLayoutParams(lp);
					}
					BitmapDrawable drawable = new BitmapDrawable(map);
					switcher.setImageDrawable(drawable);
					bitmapCache.add(map);// 存一张
				}
				break;
			}
			// Begins a new random round: the counters are reset and the history is cleared, so the
			// first draw is always accepted.
			case 9:// 随机循环播放
				currentIndex = 0;

				startIndex = currentIndex;
				playedIndices.clear();

				// The pool size depends on the entry type; for any other type it stays 0.
				int count = 0;
				if (entryType.equals("1") || entryType.equals("3")) {
					count = albumList.size();
				} else if (entryType.equals("2")) {
					count = visibleAlbumList.size();
				}

				int index;
				while (true) {
					// 获取整型的随机数
					Random ran3 = new Random();
					// Maps a random int to a position: its absolute value modulo count. For
					// example, 17 with count 5 gives 2.
					index = ran3.nextInt();
					index = Math.abs(index);
					index = index % count;
					// 排除小于起始位置的图片和已经播放过的图片
					if (index >= startIndex && !playedIndices.contains(index))
						break;
				}
				playedIndices.add(index);
				if (entryType.equals("1") || entryType.equals("3")) {
					AlbumData albumData = albumList.get(index);
					String path = albumData.title;

					LocalCrypto local = new LocalCrypto();
					Bitmap map = local.decryptBitmapWithKey(path, screenHeight, screenWidth, UserSession.getInstance().getCurrentUserId());
					if (null != map) {
						if (map.getWidth() >= screenWidth) {
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
									LayoutParams.MATCH_PARENT);
							switcher.setLayoutParams(lp);
						} else {
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
									LayoutParams.MATCH_PARENT);
							switcher.setLayoutParams(lp);
						}
						BitmapDrawable drawable = new BitmapDrawable(map);
						switcher.setImageDrawable(drawable);
						bitmapCache.add(map);// 存一张
					}
				} else if (entryType.equals("2")) {
					VisibleAlbumData data = visibleAlbumList.get(index);
					String path = data.path;
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(path, opt);
					opt.inJustDecodeBounds = false;
					int w = (int) ((float) opt.outWidth / getScreenWidth());
					opt.inSampleSize = ((w <= 0) ? 1 : w);
					opt.inPurgeable = true;
					Bitmap map = BitmapFactory.decodeFile(path, opt);
					if (null != map) {
						if (map.getWidth() >= getScreenWidth()) {
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
									LayoutParams.MATCH_PARENT);
							switcher.setLayoutParams(lp);
						} else {
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
									LayoutParams.MATCH_PARENT);
							switcher.setLayoutParams(lp);
						}
						BitmapDrawable drawable = new BitmapDrawable(map);
						switcher.setImageDrawable(drawable);
						bitmapCache.add(map);// 存一张
					}
				}
				// Moves currentIndex to 1, so later timer ticks take the random branch that keeps
				// drawing until currentIndex passes the last position.
				advanceIndex();
				break;
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The no-title feature is requested before setContentView because Android rejects window
		// features once content has been set.
		setContentView(R.layout.image_switcher_1);

		// 取出幻灯片播放配置
		SlideSettings settings = UserSession.getOrCreate(this).getSlideshowSettings();

		// 获取屏幕宽度和高度

		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		Logger.logInfo("屏幕的宽度：", String.valueOf(screenWidth));

		// 取出每张图片播放的间隔时长
		intervalMillis = (settings.slideDuration) * 1000;
		// 取出播放过渡效果
		animationType = settings.slideTransition;

		// 取出是否随机
		boolean durationEnable = settings.durationEnabled;
		// randomPlay comes from durationEnabled and looping comes from transitionEnabled. These
		// fields, not the setting names, drive the timer branches.
		randomPlay = durationEnable;
		// 取出是否循环播放
		boolean transitionEnable = settings.transitionEnabled;
		looping = transitionEnable;

		switcher = (ImageSwitcher) findViewById(R.id.switcher);
		switcher.setFactory(this);
		// Only these three exact strings set animations. Any other value leaves the switcher
		// changing images without a transition.
		if (animationType.equals("LeftRight")) { // 从左到右
			switcher.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
			switcher.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
		} else if (animationType.equals("UpDown")) { // 从下到上
			switcher.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_in));
			switcher.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_out));
		} else if (animationType.equals("Alpha")) { // 淡入淡出
			switcher.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha_in));
			switcher.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha_out));
		}

		Bundle bundle = getIntent().getExtras();
		entryType = bundle.getString("entryType");
		albumList = bundle.getParcelableArrayList("albumList");
		// An empty album has no first image to start again from, so its show ends as without looping.
		if (albumList != null && albumList.isEmpty()) {
			looping = false;
		}
		// 启动计时器
		timer = new Timer("StartUpdateLocationTimer");
		// 开始播放循环任务
		final TimerTask task = new TimerTask() {
			// Runs on the Timer's background thread and never touches views. All display work goes
			// through handler messages.
			@Override
			public void run() {
				// 释放之前的bitmap
				// Posted ahead of this tick's slide, so the cache is only touched on the main
				// thread, where handler adds to it and onDestroy releases it.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Keeps the newest bitmap; the image this tick then adds makes two again.
						if (bitmapCache.size() > 1) {
							Bitmap map = bitmapCache.poll();// 取1张
							map.recycle();
							map = null;
						}
					}
				});

				// Sequential play only handles entry types "1" and "3", and its looping and
				// non-looping branches send the same messages. Message 7 itself decides whether to
				// restart or finish.
				if (!randomPlay)// 不随机播放
				{
					if (!looping)
						// 不循环播放
					{
						Logger.logInfo("play type:", "不随机不循环播放");

						// 播放完或者没有图片
						if (entryType.equals("1") || entryType.equals("3")) {
							// With 3 albums the ticks show positions 0, 1 and 2, and the fourth
							// tick finds currentIndex == 3 and sends 7. The message carries
							// currentIndex before advanceIndex increments it.
							if (currentIndex == albumList.size()) {
								Message msg = handler.obtainMessage();
								msg.what = 7;
								handler.sendMessage(msg);

							} else // 没有播放完，继续播放
							{
								Message msg = handler.obtainMessage();
								msg.what = 6;
								msg.arg1 = currentIndex;
								handler.sendMessage(msg);
								advanceIndex();
							}
						}
					} else {
						Logger.logInfo("play type:", "不随机循环播放");
						// 播放完或者没有图片
						if (entryType.equals("1") || entryType.equals("3")) {
							if (currentIndex == albumList.size()) {
								Message msg = handler.obtainMessage();
								msg.what = 7;
								handler.sendMessage(msg);

							} else {
								Message msg = handler.obtainMessage();
								msg.what = 6;
								msg.arg1 = currentIndex;
								handler.sendMessage(msg);
								advanceIndex();

							}
						}
					}
				} else {
					Logger.logInfo("play type:", "随机播放");

					// 播放完或者没有图片
					if (entryType.equals("1") || entryType.equals("3")) {
						// Both branches below behave alike. With 3 albums, ticks one to three each
						// draw a new unplayed position. On the fourth, currentIndex is 3, above 2,
						// so 7 finishes or 9 starts a new round depending on looping.
						if (currentIndex == 0) {
							if (currentIndex <= albumList.size() - 1) // 没有播放完，继续播放
							{
								// 从所有图片池中随机取出一张图片,并显示
								int size = albumList.size();
								int imagePosition;
								while (true) {
									Random ran2 = new Random();
									imagePosition = ran2.nextInt();
									imagePosition = Math.abs(imagePosition);
									imagePosition = imagePosition % size;
									// 排除小于起始位置的图片和已经播放过的图片
									if (imagePosition >= startIndex && !playedIndices.contains(imagePosition))
										break;
								}
								// 把当前图片的索引存入容器中
								playedIndices.add(imagePosition);

								Message msg = handler.obtainMessage();
								msg.what = 6;
								msg.arg1 = imagePosition;
								handler.sendMessage(msg);
								advanceIndex();
							} else if (currentIndex > albumList.size() - 1) {
								if (!looping)
									// 不循环播放
								{
									Message msg = handler.obtainMessage();
									msg.what = 7;
									handler.sendMessage(msg);
								} else {
									Message msg = handler.obtainMessage();
									msg.what = 9;
									handler.sendMessage(msg);
								}
							}
						} else {
							if (currentIndex <= albumList.size() - 1) // 没有播放完，继续播放
							{
								// 从所有图片池中随机取出一张图片,并显示
								int size = albumList.size();
								int imagePosition;
								while (true) {
									Random ran2 = new Random();
									imagePosition = ran2.nextInt();
									imagePosition = Math.abs(imagePosition);
									imagePosition = imagePosition % size;
									// 排除小于起始位置的图片和已经播放过的图片
									if (imagePosition >= startIndex && !playedIndices.contains(imagePosition))
										break;
								}
								// 把当前图片的索引存入容器中
								playedIndices.add(imagePosition);

								Message msg = handler.obtainMessage();
								msg.what = 6;
								msg.arg1 = imagePosition;
								handler.sendMessage(msg);
								advanceIndex();
							} else if (currentIndex > albumList.size() - 1) {
								if (!looping)
									// 不循环播放
								{
									Message msg = handler.obtainMessage();
									msg.what = 7;
									handler.sendMessage(msg);
								} else {
									Message msg = handler.obtainMessage();
									msg.what = 9;
									handler.sendMessage(msg);
								}
							}
						}
					}
				}
			}
		};

		// First tick after 100 ms, then one every intervalMillis with fixed delay. Timer.schedule
		// throws if the period is not positive.
		timer.schedule(task, 100, intervalMillis);

	}

	@Override
	public View makeView() {
		// Called by the ImageSwitcher through setFactory to build each view it switches between.
		// FIT_CENTER scales the image to fit while keeping its aspect ratio on a black background.
		// FrameLayout parameters are used because ImageSwitcher is a FrameLayout.
		ImageView view = new ImageView(this);
		view.setBackgroundColor(0xff000000);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		view.setLayoutParams(lp);
		return view;
	}

	@Override
	public void onBackPressed() {
		// 增加监听键盘BACK键的事件
		super.onBackPressed();
		// Cancelling the timer stops further ticks from sending slides.
		timer.cancel();
		playedIndices.clear();
		finish();

	}

	@Override
	public void onDestroy() {
		// Cancelling stops further ticks and the queued slides are dropped, so neither reaches
		// the cache once it is released.
		timer.cancel();
		handler.removeCallbacksAndMessages(null);
		// Clearing drops the references without recycling the bitmaps. An already empty cache
		// keeps its list.
		if (bitmapCache.size() > 0) {
			bitmapCache.clear();
			bitmapCache = null;
		}
		super.onDestroy();
	}

	private int getScreenWidth() {
		return screenWidth;
	}

	/**
	 * Post-increment returns the old value; the callers here ignore it.
	 */
	private int advanceIndex() {
		return currentIndex++;
	}
}
