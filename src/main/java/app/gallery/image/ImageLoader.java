/*
 * Loads contact photos off the UI thread and shows them in ImageViews, with a soft-reference cache
 * keyed by id. display() shows a cached drawable at once, or else a placeholder decoded from
 * resId, then tags the view with the id and queues a request. One loader thread takes the newest
 * request, drops it if the view's tag has moved to another id, and hands
 * TelviVexUtil.getContactPhoto to a thread pool. The result is posted to the main handler, where
 * the listener checks the tag again before caching and showing it.
 */
package app.gallery.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import app.util.BitmapUtils2;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class ImageLoader {
	private boolean running = true;	
	private int cornerRadius = 2000;
	private boolean roundCorners;
	private int displayMode;
	private Handler mainHandler;
	private Context context;
	private ExecutorService executor;
	/**
	 * Soft references let the VM reclaim drawables under memory pressure, so a present key can
	 * still hold a cleared reference, which display() checks for.
	 */
	private HashMap<Long, SoftReference<Drawable>> cache = new HashMap<Long, SoftReference<Drawable>>();
	private Object lock = new Object();
	private int viewWidth, viewHeight;
	private boolean ready = true;
	private LoaderThread loaderThread;
	/**
	 * Filled by enqueue() on the caller's thread and drained by the loader thread; the
	 * synchronized wrapper makes each add and remove atomic.
	 */
	private List<LoadRequest> queue = Collections.synchronizedList(new ArrayList<ImageLoader.LoadRequest>());

	public interface OnImageLoadedListener {
		public void onLoaded(long threadId, Bitmap bitmap,boolean isBigPic);
	}

	class LoadRequest {

		long id;
		OnImageLoadedListener callback;
		int key;
		ImageView view;
		boolean fullSize;

		/**
		 * Equality rests on key alone, so two requests with the same key but different ids are
		 * equal; hashCode follows the same key.
		 */
		@Override
		public boolean equals(Object o) {
			return ((LoadRequest) o).key == key;
		}

		@Override
		public int hashCode() {
			return 1369 + key;
		}

	}

	class LoaderThread implements Runnable {

		LoaderThread() {

		}

		public void run() {
			// The inner loop drains the queue; when it is empty the thread parks on its own
			// monitor until enqueue() or stop() notifies it.
			while (running) {
				while (queue.size() > 0) {
					synchronized (lock) {
						if (!ready) {
							try {
								lock.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// newest request first
					final LoadRequest request = queue.remove(queue.size() - 1);
					ImageView view = request.view;
					// skip requests whose view has since been bound to another id
					if (view == null
							|| TextUtil
									.isEmpty(view.getTag().toString())
							|| request.id != Long.parseLong(request.view
									.getTag().toString())) {
						request.view = null;
						continue;
					}
					request.view = null;
					try {
					executor.execute(new Runnable() {
						public void run() {
							final Bitmap bitmap;
							try {
								bitmap = TelviVexUtil.getContactPhoto(context, request.id,request.fullSize);
							} catch (Exception e) {
								return;
							}
							if (running && mainHandler != null)
								mainHandler.post(new Runnable() {

									public void run() {
										request.callback.onLoaded(request.id,
												bitmap, false);
									}
								});
						}
					});
					} catch (RejectedExecutionException e) {
						// After stop() calls shutdownNow the pool rejects new work, so draining
						// ends and the outer loop sees running is false.
						break;
					}
				}

				synchronized (this) {
					if (!running)
						break;

					if (queue.size() <= 0)
						try {
							wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

				}
			}
			queue.clear();
			queue = null;
		}
	}

	public ImageLoader(Context context) {
		// The pool gets one thread per processor but at least two, e.g. 1 core gives 2 threads and
		// 8 cores give 8.
		int p = Runtime.getRuntime().availableProcessors();
		if (p < 2)
			p = 2;
		// new Handler() binds to the constructing thread's Looper, so the loader must be built on
		// a thread that has one for results to be delivered.
		mainHandler = new Handler();
		executor = Executors.newFixedThreadPool(p);
		this.context = context;
		loaderThread = new LoaderThread();
		new Thread(loaderThread).start();
	}

	public void stop() {
		running = false;
		cache.clear();

		// Notifying under the loaderThread monitor wakes a loader waiting on an empty queue, so it
		// sees running is false and exits.
		synchronized (loaderThread) {
			loaderThread.notify();
		}

		executor.shutdownNow();

	}

	private OnImageLoadedListener createListener(final ImageView view,
			final int resId) {

		return new OnImageLoadedListener() {

			@SuppressLint("NewApi")
			public void onLoaded(long threadId, Bitmap bitmap,boolean isBigPic) {
				// The tag is checked again because the view may have been rebound to another id
				// while the fetch ran.
				if (bitmap == null || TextUtil.isEmpty(view.getTag().toString()))
					return;

				if (threadId != Long.parseLong(view.getTag().toString()))
					return;

				if (roundCorners) {
					bitmap = BitmapUtils2.toRoundedCorners(bitmap,
							cornerRadius);
				}

				BitmapDrawable bd = new BitmapDrawable(view.getResources(),
						bitmap);
				cache.put(threadId, new SoftReference<Drawable>(bd));

				// display mode 1 draws into the image, any other mode into the background
				if (displayMode != 1) {
					view.setBackgroundDrawable(bd);
				}
				else {
					view.setImageDrawable(bd);
				}

				if (view.getAnimation() == null && isBigPic == true) {
					view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in));
				}
			}

		};
	}

	private void enqueue(ImageView view, long threadId,boolean fullSize,
			OnImageLoadedListener callback, int key) {
		LoadRequest request = new LoadRequest();
		request.id = threadId;
		request.callback = callback;
		request.key = key;
		request.view = view;
		request.fullSize = fullSize;
		queue.add(request);
		synchronized (loaderThread) {
			loaderThread.notify();
		}
	}

	public void setCornerRadius(int cornerRadius) {
		this.cornerRadius = cornerRadius;
	}

	public void setRoundCorners(boolean roundCorners) {
		this.roundCorners = roundCorners;
	}

	public void setDisplayMode(int displayMode) {
		this.displayMode = displayMode;
	}

	@SuppressLint("NewApi")
	public void display(ImageView view, long threadId,boolean fullSize,int resId, int key) {
		
		// Width and height come from the first view whose layout params are non-zero and are kept
		// after that.
		if (viewWidth == 0 || viewHeight == 0) {
			viewWidth = view.getLayoutParams().width;
			viewHeight = view.getLayoutParams().height;
		}

		// A cache hit shows the drawable and returns without queueing a load; a cleared reference
		// falls through to a reload.
		if (cache.containsKey(threadId)) {
			SoftReference<Drawable> cachedDrawable = cache.get(threadId);
			if (cachedDrawable != null && cachedDrawable.get() != null) {
				if (displayMode != 1) {
					view.setBackgroundDrawable(cachedDrawable.get());
				}
				else {
					view.setImageDrawable(cachedDrawable.get());
				}
				return;
			}
		}
		
		Bitmap bitmap = BitmapFactory.decodeResource(this.context.getResources(), resId);
		if (roundCorners) {
			bitmap = BitmapUtils2.toRoundedCorners(bitmap, cornerRadius);
		}
		BitmapDrawable bd = new BitmapDrawable(view.getResources(), bitmap);
		if (displayMode != 1) {
			view.setBackgroundDrawable(bd);
		}
		else {
			view.setImageDrawable(bd);
		}
		
		// The tag records which id this view now expects; the loader and listener compare against
		// it to drop stale results.
		view.setTag(Long.valueOf(threadId));
		
		OnImageLoadedListener listener = createListener(view, resId);

		enqueue(view, threadId,fullSize, listener, key);
	}

}
