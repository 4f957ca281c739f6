/*
 * Lets the user pan and pinch-zoom a photo behind a square crop frame, then returns the framed
 * area as JPEG bytes in the "bitmap" extra. loadImage decodes the picture from a file path or a
 * content Uri, sizes the square crop rectangle from the screen, and fits the image with initScale
 * and centerBitmap. onTouch rebuilds imageMatrix from savedMatrix on each move, then
 * checkScaleLimit and constrainTranslation keep zoom and edges within the frame. On confirm the
 * visible screen is captured, cut to the crop square and scaled to 140×140.
 */
package ws.cysano.im.ui.others;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import app.chat.util.ImageRotator;
import app.chat.util.PhotoUtil;
import app.util.BitmapUtil;
import app.util.BitmapUtils2;
import app.util.Logger;
import app.util.TextUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.contacts.ContactsDetailsEditActivity1;
import ws.cysano.im.ui.user.MyProfileEditActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.ClipView;

public class CropPictureActivity extends BaseActivity implements
		View.OnTouchListener, View.OnClickListener {
	public ImageView imageView;
	public ClipView clipView;
	public Button sureButton;
	public Button roundButton;

	public int screenHeight;
	public int screenWidth;

	public Matrix imageMatrix = new Matrix();// 用于ImageView的图片移动
	public Matrix savedMatrix = new Matrix();// 用于保存原Matrix
	public float minScale; // 最小缩放比例
	public float maxScale = 5; // 最大缩放比例
	public float initialScale = 1;
	private final static int NONE = 0;
	private final static int DRAG = 1;
	private final static int ZOOM = 2;
	public int touchMode = NONE; // 当前触摸模式（拖动、缩放、无）

	public PointF lastPoint = new PointF();
	public PointF midPoint = new PointF();
	public float oldDistance = 1f;

	// 剪切图片效果
	public int imageWidth;
	public int imageHeight;
	public int cropOffsetX = 0;
	public int cropOffsetY = 0;
	public int cropRotation = 0;
	/**
	 * Value of the "come" extra; the confirm branch of onClick compares it with the two caller
	 * names to pick the result target.
	 */
	public String sourceActivity = null;

	public Bitmap sourceBitmap = null;
	public Uri photoUri;

	/**
	 * Square crop frame in screen coordinates: as wide and tall as the screen width, centred
	 * vertically.
	 */
	public RectF cropRect = new RectF();
	public String headPath = null;

	// 我的个人信息
	private static final String ACTIVITY_COME = "MyProfileEditActivity";
	// 详细联系人
	private static final String ACTIVITY_COME_1 = "ContactsDetailsEditActivity";

	/**
	 * Scratch buffer for Matrix.getValues in checkScaleLimit.
	 */
	public float[] matrixValues = new float[9];

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.crop);
		initViews();
		loadImage();

	}

	public final void initViews() {
		roundButton = (Button) findViewById(R.id.crop_round_btn);
		roundButton.setOnClickListener(this);

		sureButton = (Button) findViewById(R.id.crop_sure_btn);
		sureButton.setOnClickListener(this);

		imageView = (ImageView) findViewById(R.id.crop_src_imageview);
		imageView.setOnTouchListener(this);

		clipView = (ClipView) findViewById(R.id.crop_clipview);

	}
	
	public final void loadImage() {
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		Intent intent = getIntent();
		if (intent != null) {
            headPath = intent.getStringExtra("headPath");
            photoUri = intent.getParcelableExtra("uriPhoto");

            // A Uri takes precedence; the file path is used only when no "uriPhoto" extra is
            // given.
            if (photoUri == null) {
            	if (!TextUtil.isEmpty(headPath)) {
        			File file = new File(headPath);
        			if (file.isFile() && file.exists()) {
        				try {
							// Rotation-aware decode is tried first; if it throws or returns null,
							// a plain sampled decode of the same file is used.
							sourceBitmap = ImageRotator.rotateIfNeeded(screenHeight, screenWidth, headPath, false);
						} catch (Exception e) {
							Logger.logInfo("savePhoto", "exception e = "+ e.getMessage());
						}
        				if (sourceBitmap == null) {
        					sourceBitmap = PhotoUtil.decodeSampledBitmap(screenHeight, screenWidth, headPath);
        				}
        			}
        		}
            } else {
                try {
                    // This local shadows the field; the field receives only the EXIF-rotated copy.
                    Bitmap sourceBitmap = BitmapUtil.decodeSampledBitmap(CropPictureActivity.this, photoUri);
                    if (sourceBitmap != null) {
                            // Check exif data and rotate if needed
                            int orientation = BitmapUtil.getExifRotation(photoUri);
                            this.sourceBitmap = BitmapUtil.rotateBitmap(sourceBitmap, orientation);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

			if (sourceBitmap != null) {
				imageWidth = sourceBitmap.getWidth();
				imageHeight = sourceBitmap.getHeight();
				imageView.setImageBitmap(sourceBitmap);
				// "come" is read only when an image loaded; otherwise the screen finishes after a
				// toast.
				sourceActivity = intent.getStringExtra("come");
			} else {
				Toast.makeText(this, R.string.select_file,
						Toast.LENGTH_LONG).show();
				finish();
			}
		}

		// 定位剪切框的位置
		float xInit = (screenWidth - imageWidth) / 2.f;
		float yInit = (screenHeight - imageHeight) / 2.f;
		// E.g. on a 1080×1920 screen this is 420, giving a crop square from (0,420) to
		// (1080,1500).
		float height = (screenHeight - screenWidth) / 2.f;
		cropRect.set(0, height, screenWidth, screenWidth + height);
		midPoint = new PointF(xInit, yInit);

		if (sourceBitmap != null) {
			initScale();
			centerBitmap(true, true);
		}
		imageView.setImageMatrix(imageMatrix);

	}

	public final void initScale() {
        // Ratio of each bitmap side to the crop side; the smaller one decides whether the image
        // must be enlarged to cover the square.
        minScale = Math.min(sourceBitmap.getWidth() / cropRect.width(), sourceBitmap.getHeight() / cropRect.width());

		// if image size is smaller then crop rect,scale to crop size
		if (minScale < 1.0) {
			// Example: a 540×800 bitmap with a 1080 crop side gives minScale 0.5, so it is scaled
			// by max(2, 1.35) = 2 to 1080×1600 and minScale becomes 2, equal to the applied scale;
			// maxScale is then 7. A 2000×3000 bitmap stays unscaled with minScale 1 and maxScale
			// 6.
			float scale = Math.max(cropRect.width() / sourceBitmap.getWidth(), cropRect.width() / sourceBitmap.getHeight());
			imageMatrix.postScale(scale, scale);
			minScale = 1 / minScale;
		} else { // if image size is bigger then crop rect,not scale
			minScale = 1;
		}
		maxScale = minScale + 5;
	}

	public final void checkScaleLimit() {
		imageMatrix.getValues(matrixValues);
		// Current zoom is read from the matrix's first two entries; the limits apply only during a
		// pinch.
		float scale = Math.max(Math.abs(matrixValues[0]),
				Math.abs(matrixValues[1]));
		if (touchMode == ZOOM) {
			if (scale < minScale) {
				// Below the floor the image is scaled back up around the origin; above the ceiling
				// the whole pinch is undone to its starting matrix.
				imageMatrix.postScale(minScale / scale, minScale / scale);
			}
			if (scale > maxScale) {
				imageMatrix.set(savedMatrix);
			}
		}
	}

	public final void constrainTranslation() {
		Matrix matrix = new Matrix();
		matrix.set(imageMatrix);
		RectF rect;

		float dx = 0f;
		float dy = 0f;
		if (sourceBitmap != null) {
			rect = new RectF(0, 0, sourceBitmap.getWidth(),
					sourceBitmap.getHeight());
			// Maps the bitmap bounds through the current matrix to find where the image sits on
			// screen.
			matrix.mapRect(rect);

			// Keeps gaps out of the crop square: a top edge below the frame top moves up,
			// otherwise a bottom edge above the frame bottom moves down. Horizontally the left
			// edge is held at 0, the frame's left.
			if (rect.top > cropRect.top) {
				dy = -rect.top + cropRect.top;
			} else if (rect.bottom < cropRect.bottom) {
				dy = cropRect.bottom - rect.bottom;
			}
			if (rect.left > 0) {
				dx = -rect.left;
			} else if (rect.right < cropRect.right) {
				dx = cropRect.right - rect.right;
			}
			imageMatrix.postTranslate(dx, dy);
		}
	}

	public void centerBitmap(boolean centerHorizontal, boolean centerVertical) {
		Matrix matrix = new Matrix();
		matrix.set(imageMatrix);
		RectF rect;

		float dx = 0f;
		float dy = 0f;
		rect = new RectF(0, 0, sourceBitmap.getWidth(),
				sourceBitmap.getHeight());
		matrix.mapRect(rect);

		float height = rect.height();
		float width = rect.width();

		if (centerVertical) {
			// The square side is the target extent on both axes; these locals shadow the
			// screen-size fields.
			float screenHeight = (int) cropRect.width();
			if (height < screenHeight) {
				// A shorter image is centred in a band from 0 to the side, e.g. height 800, side
				// 1080 and top 0 give dy = 140.
				dy = (screenHeight - height) / 2 - rect.top;
			} else if (rect.top > cropRect.top) {
				dy = -rect.top + cropRect.top;
			} else if (rect.bottom < cropRect.bottom) {
				dy = cropRect.bottom - rect.bottom;
			}

		}

		if (centerHorizontal) {
			float screenWidth = (int) cropRect.width();
			if (width < screenWidth) {
				dx = (screenWidth - width) / 2 - rect.left;
			} else if (rect.left > 0) {
				dx = -rect.left;
			} else if (rect.right > screenWidth) {
				// A wider image whose right edge passes the side is centred so equal parts
				// overhang: width 1600, side 1080 and left 0 give dx = -260.
				dx = (screenWidth - width) / 2 - rect.left;
			}

		}
		imageMatrix.postTranslate(dx, dy);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;

		switch (event.getAction() & MotionEvent.ACTION_MASK) {


		case MotionEvent.ACTION_DOWN:
			// Each drag is measured from this down point against savedMatrix, so a move applies
			// the total offset rather than an increment.
			savedMatrix.set(imageMatrix);
			lastPoint.set(event.getX(), event.getY());
			touchMode = DRAG;
			break;
		case MotionEvent.ACTION_UP:
			// After any finger lifts the mode is NONE, so a remaining finger does nothing until a
			// new down event.
			touchMode = NONE;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			touchMode = NONE;
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			// Spacing and matrix at pinch start; each move scales savedMatrix by the new spacing
			// divided by oldDistance.
			oldDistance = getFingerSpacing(event);
			savedMatrix.set(imageMatrix); // 保存上一次图片的缩放和平移信息
			calculateMidPoint(midPoint, event);
			touchMode = ZOOM;

			Logger.logDebug("11", "mode=ZOOM");
			break;

		case MotionEvent.ACTION_MOVE:
			if (touchMode == DRAG) { // 平移动作
				imageMatrix.set(savedMatrix); // 初始化移动矩阵为上一次手势的终点坐标位置
				imageMatrix.postTranslate(event.getX() - lastPoint.x, event.getY() - lastPoint.y); // 平移
			} else if (touchMode == ZOOM) { // 缩放动作
				float newDstance = getFingerSpacing(event);
				imageMatrix.set(savedMatrix); // 将原来的缩放大小和中心位置重置

				float scale = newDstance / oldDistance;
				calculateMidPoint(midPoint, event);
				imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y); // 缩放，第一个参数是横向 第二个参数是纵向
            }

			break;
		}

		// Runs after every event so scale and edge limits hold before the matrix is shown.
		checkScaleLimit();
		constrainTranslation();

		view.setImageMatrix(imageMatrix);

		return true;

	}

	// calculate the middle point between the first finger and the second finger
	public final void calculateMidPoint(PointF point, MotionEvent event) {
		// Example: fingers at (0,0) and (300,400) give midpoint (150,200) and spacing 500.
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * calculate the space between the first finger and the second finger
	 */
	public final float getFingerSpacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	public final Bitmap captureScreen() {
		View cv = getWindow().getDecorView();

		cv.setDrawingCacheEnabled(true);
		Rect frame = new Rect();
		this.getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(frame);

		// The visible frame's top is the status bar height, which is cut from the capture.
		int statusBarHeight = frame.top;

		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		Bitmap bmp = null;
		Bitmap bp = null;

		cv.setDrawingCacheEnabled(true);
		cv.buildDrawingCache();
		bmp = cv.getDrawingCache();

		if (bmp != null) {
			int bmpHeight = bmp.getHeight();

			// keep the height within the drawing cache, below the status bar
			if (height > bmpHeight) {
				height = bmpHeight - statusBarHeight;
			} else {
				height = height - statusBarHeight;
			}

			// The capture starts below the status bar; its height is the display height, or the
			// cache height if that is shorter, less the bar, e.g. a 1920 display, 1800 cache and
			// 60 bar give 1740.
			bp = Bitmap.createBitmap(bmp, 0, statusBarHeight, width, height);
		}
		return bp;

	}

	public final Bitmap cropBitmap() {

		Bitmap newbmp = null;
		Bitmap bm = null;

		Bitmap src = captureScreen();
		if (src != null) {
			try { // 保存图片的左右上下有边框，使用“+2，-2”去掉这黑边
                // Takes a square one pixel in from the left at cropRect.top, two pixels short of
                // the side.
                newbmp = Bitmap.createBitmap(src, 1, (int) cropRect.top,
                        (int) cropRect.width() - 2, (int) cropRect.width() - 2);
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				// createBitmap may return its source unchanged, so the capture is recycled only
				// when it is a different object.
				if (!src.equals(newbmp)) {
					src.recycle();
				}
			}

			if (newbmp != null) {
				try {
					// The result is fixed at 140×140; the unscaled crop is recycled once a
					// distinct scaled copy exists, and is returned instead if scaling failed.
					bm = Bitmap.createScaledBitmap(newbmp, 140, 140, true);
				} catch (Throwable e) {
					Logger.logException(e);
				}
				
				if (bm != null && !bm.equals(newbmp)) {
					BitmapUtils2.recycleBitmap(newbmp);
					return bm;
				}
			}

		}

		return newbmp;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.crop_round_btn:
			try {
				// Rotates by 90 degrees, and the matrix reset below lets initScale and
				// centerBitmap start from identity, as in loadImage.
				sourceBitmap = BitmapUtils2.rotateBitmap(sourceBitmap, 90f);
				imageView.setImageBitmap(sourceBitmap);
				
				float xInit1 = screenWidth / 2.f - imageWidth / 2.f;
				float yInit1 = screenHeight / 2.f - imageHeight / 2.f;
				float height1 = (screenHeight - screenWidth) / 2.f;
				cropRect.set(0, height1, screenWidth, screenWidth + height1);
				midPoint = new PointF(xInit1, yInit1);
				
				imageMatrix.reset();
				
				if (sourceBitmap != null) {
					initScale();
					centerBitmap(true, true);
				}
				imageView.setImageMatrix(imageMatrix);

				

			} catch (Throwable t) {
				Logger.logException(t);
			}
			break;
		case R.id.crop_sure_btn:
			Bitmap bitmap = cropBitmap();
			byte[] byteArray = null;
			if (bitmap != null) {
				try {
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					// JPEG at quality 70; byteArray stays null if cropping gave no bitmap, and the
					// bitmap is recycled once compressed.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 70, os);
					byteArray = os.toByteArray();
				} catch (Throwable e) {
					Logger.logException(e);
				}
			}
			
			BitmapUtils2.recycleBitmap(bitmap);

			Intent intent = new Intent();
			if (sourceActivity.equals(ACTIVITY_COME)) {
				intent.setClass(CropPictureActivity.this,
						MyProfileEditActivity.class);
			} else if (sourceActivity.equals(ACTIVITY_COME_1)) {
				intent.setClass(CropPictureActivity.this,
						ContactsDetailsEditActivity1.class);
			}
			intent.putExtra("bitmap", byteArray);
			setResult(RESULT_OK, intent);

			// A headPath ending in ".zip" is deleted once the result has been set.
			if (!TextUtil.isEmpty(headPath) && headPath.endsWith(".zip")) {
				File fTemp = new File(headPath);
				if (fTemp.isFile() && fTemp.exists()) {
					fTemp.delete();
				}
			}

			finish();
			break;
		default:
			break;
		}
	}

	// Release the resources of image
	@Override
	public void onDestroy() {
		// Frees the decoded image's pixel memory when the screen closes.
		if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
			sourceBitmap.recycle();
			sourceBitmap = null;
		}
		super.onDestroy();

	}
}
