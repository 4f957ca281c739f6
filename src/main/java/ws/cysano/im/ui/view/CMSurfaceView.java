/*
 * Plays a fixed sequence of drawable frames on a translucent surface drawn above the window. A
 * render thread starts when the surface is created and stops when it is destroyed. It draws one
 * frame about every 33 ms until the last frame, then rewinds to the first frame and waits.
 * resumeRendering makes the view visible and wakes the thread, and the thread also waits while the
 * view is GONE.
 */
package ws.cysano.im.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import app.config.NotificationHelper;
import app.util.BitmapUtils2;

import java.lang.ref.WeakReference;

import ws.cysano.burnerline.R;

public class CMSurfaceView extends SurfaceView implements
		SurfaceHolder.Callback {
	public SurfaceHolder holder;
	public RenderThread renderThread;
	/**
	 * Index of the next frame to draw; only the render thread advances or resets it.
	 */
	public int frameIndex;
	/**
	 * There are 64 frames, so with a 33 ms sleep after each, one run takes at least 64 × 33 = 2112
	 * ms.
	 */
	public int[] frameIds = { R.drawable.gz_0001, R.drawable.gz_0002,
			R.drawable.gz_0003, R.drawable.gz_0004, R.drawable.gz_0005,
			R.drawable.gz_0006, R.drawable.gz_0007, R.drawable.gz_0008,
			R.drawable.gz_0009, R.drawable.gz_0010, R.drawable.gz_0011,
			R.drawable.gz_0012, R.drawable.gz_0013, R.drawable.gz_0014,
			R.drawable.gz_0015, R.drawable.gz_0016, R.drawable.gz_0017,
			R.drawable.gz_0018, R.drawable.gz_0019, R.drawable.gz_0020,
			R.drawable.gz_0021, R.drawable.gz_0022, R.drawable.gz_0023,
			R.drawable.gz_0024, R.drawable.gz_0025, R.drawable.gz_0026,
			R.drawable.gz_0027, R.drawable.gz_0028, R.drawable.gz_0029,
			R.drawable.gz_0030, R.drawable.gz_0031, R.drawable.gz_0032,
			R.drawable.gz_0033, R.drawable.gz_0034, R.drawable.gz_0035,
			R.drawable.gz_0036, R.drawable.gz_0037, R.drawable.gz_0038,
			R.drawable.gz_0039, R.drawable.gz_0040, R.drawable.gz_0041,
			R.drawable.gz_0042, R.drawable.gz_0043, R.drawable.gz_0044,
			R.drawable.gz_0045, R.drawable.gz_0046, R.drawable.gz_0047,
			R.drawable.gz_0048, R.drawable.gz_0049, R.drawable.gz_0050,
			R.drawable.gz_0051, R.drawable.gz_0052, R.drawable.gz_0053,
			R.drawable.gz_0054, R.drawable.gz_0055, R.drawable.gz_0056,
			R.drawable.gz_0057, R.drawable.gz_0058, R.drawable.gz_0059,
			R.drawable.gz_0060, R.drawable.gz_0061, R.drawable.gz_0062,
			R.drawable.gz_0063, R.drawable.gz_0064 };

	public CMSurfaceView(Context context) {
		super(context);

		initHolder();
	}

	public final void initHolder() {
		// Draws the surface above the window in a translucent format, so transparent frame pixels
		// show what lies beneath.
		setZOrderOnTop(true);

		holder = getHolder();
		holder.setFormat(PixelFormat.TRANSLUCENT);
		holder.addCallback(this);
	}

	/**
	 * Decodes the current frame anew on each call, clears the previous one with CLEAR, draws it at
	 * the top-left corner, recycles it and posts the canvas. Exceptions are swallowed, so a failed
	 * frame is skipped and playback continues.
	 */
	public void drawFrame() {
		try {
			Canvas canvas = holder.lockCanvas();
			if (canvas != null) {
				Bitmap bitmap = BitmapFactory.decodeResource(getContext()
						.getResources(), frameIds[frameIndex]);
				if (bitmap != null) {
					WeakReference<Bitmap> frame = new WeakReference<Bitmap>(
							bitmap);
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); // clear canvas
					canvas.drawBitmap(frame.get(), 0, 0, null);
					BitmapUtils2.recycleBitmap(bitmap);
				}
				holder.unlockCanvasAndPost(canvas);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A new thread starts on each surface creation and surfaceDestroyed stops it, so frames
		// are drawn only while the surface exists.
		renderThread = new RenderThread();
		renderThread.start();

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		renderThread.shutdown();

	}

	/**
	 * Wakes a thread parked after the last frame or blocked while GONE; before the surface exists
	 * there is no thread and only the visibility changes.
	 */
	public void resumeRendering() {
		this.setVisibility(View.VISIBLE);
		if (renderThread != null)
			renderThread.wakeUp();
	}

	public final class RenderThread extends Thread {
		public boolean running = true;
		public boolean wakeRequested;

		@Override
		public void run() {
			NotificationHelper mNotificationHelper = new NotificationHelper();

			while (running) {
				if (frameIndex < frameIds.length) {

					if (getVisibility() == View.GONE) {
						synchronized (this) {
							// Checking running inside the lock means a shutdown that has already
							// run does not leave the thread waiting.
							if (running) {
								try {
									wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}
					// Cleared on every frame, so only a wakeUp during or after the last frame
					// starts another run; earlier ones are dropped.
					wakeRequested = false;
					drawFrame();
					try {
						Thread.sleep(33);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					++frameIndex;

				} else {
					frameIndex = 0;
					synchronized (this) {
						// Checked under the lock, so a wakeUp that came before this point skips
						// the wait instead of being lost.
						if (!wakeRequested) {
							try {
								wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						wakeRequested = false;
					}
				}
			}
			// Reset so that the next thread starts at the first frame.
			frameIndex = 0;

		}

		public final void wakeUp() {
			wakeRequested = true;
			synchronized (this) {
				notify();
			}
		}

		/**
		 * Clears running, interrupts to break a sleep or wait, and notifies in case the thread is
		 * waiting; the caught InterruptedException lets the loop re-check running and exit.
		 */
		public final void shutdown() {
			renderThread.running = false;

			wakeRequested = true;
			try {
				renderThread.interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Notify thread
			synchronized (this) {
				renderThread.notify();
			}

		}
	}

}
