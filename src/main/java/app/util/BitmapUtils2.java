/*
 * Static helpers that decode images from files, streams and app resources into memory-reduced
 * bitmaps, then rotate, scale, round or encode them. The file loaders share a two-pass pattern: a
 * bounds-only decode fills outWidth and outHeight, a sample size is derived, and a second decode
 * with RGB_565 produces the pixels. Most loaders catch their failures and return null instead of
 * throwing. rotateBitmap and scaleBitmap recycle their input when they create a new bitmap, so
 * callers must keep only the returned bitmap.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.applock.AppLockManager;
import app.config2.StoragePaths;
import ws.cysano.burnerline.R;

public class BitmapUtils2 {

	
	/**
	 * Encodes at JPEG quality 100, the highest setting, so the output is large; any alpha channel
	 * is lost because JPEG has none.
	 */
	public static byte[] toJpegBytes(Bitmap bmp) {
		ByteArrayOutputStream bbos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, bbos);
		return bbos.toByteArray();
	}
	

	/**
	 * load sampled file. 
	 * 
	 * decode file
	 * @param _path Absolute path including the file name, and file suffix;
	 * @return decoded file bitmap 
	 */
	public static final Bitmap decodeSampledFile(String _path, int _reqWidth, int _reqHeight) {
		Bitmap bmpDefault = null;
		// Calculate inSampleSize
        	File f = new File(_path);
        	if(!f.exists())return null;
	 		// Decode bitmap with inSampleSize set
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        
	        try {
	        	FileInputStream fis = new FileInputStream(f);
				int length;
				try {
					// available() on a FileInputStream serves as the file size in bytes; the
					// stream is closed at once, and the real decode reopens the file by its path.
					length = fis.available();
				} finally {
					fis.close();
				}
				// The sample size follows the file's byte size, not its pixel dimensions:
				// 1,000,000 bytes gives 1,000,000/307200 = 3, doubled to 6; files under 307200
				// bytes give 0 and are raised to 1, and anything of 16 or more is capped at 15.
				int nsamples = length/307200;
				int ninsamples = nsamples*2;
				int inSampleSize = ninsamples;
				if(ninsamples < 1) {
					inSampleSize = 1;
				} else if( ninsamples > 15) {
					inSampleSize = 15;
				}
		        options.inJustDecodeBounds = false;
		        options.inSampleSize = inSampleSize;
		        options.inPurgeable = true;
		        options.inInputShareable = true;
		        // RGB_565 stores two bytes per pixel and no alpha, half the memory of ARGB_8888.
		        options.inPreferredConfig = Bitmap.Config.RGB_565;
		
		        bmpDefault = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
			} catch (Exception e) {
				
			}
        
        // Null when the file is missing, when reading fails, or when the decoder cannot parse the
        // file.
        return bmpDefault;
        
	}
	
	/**
	 * load an image as background.
	 * 
	 * @param _iconName the image name under the icon directory
	 * @param _resID the fallback resource id of the image
	 * @return 
	 */
	public static final Bitmap loadBackground(Context _context, String _iconName, int _resID, int _reqWidth, int _reqHeight) {
		
		// Looks first for a PNG named _iconName in getImageDir and only otherwise reads a bundled
		// resource; both branches decode twice, bounds first, then pixels at the computed sample
		// size.
		Bitmap resultBmp = null;
		int sampleSize = 1;
		// Decode bitmap with inSampleSize set
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        

        if (new File(getImageDir(_context) + _iconName + ".png").exists()) {
        	File f =null;

        	try {

        		f = new File(getImageDir(_context) + _iconName + ".png");
                BitmapFactory.decodeFile(f.getAbsolutePath(), options);

            	// Without a positive requested width and height the sample size stays 1, so the
            	// image decodes at full resolution.
            	if (_reqWidth > 0 && _reqHeight > 0)
            		sampleSize = BitmapUtils.calculateSampleSize(options.outWidth, options.outHeight, _reqWidth, _reqHeight);

                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;
                // A zero or negative result from calculateSampleSize is clamped to 1, meaning no
                // downsampling.
                options.inSampleSize = sampleSize <= 0 ? 1 : sampleSize;
                options.inPurgeable = true;
                options.inInputShareable = true;
                options.inPreferredConfig = Bitmap.Config.RGB_565;

                resultBmp = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
			} catch (Exception e) {
				// An exception while reading the file falls back to the full-size resource _resID,
				// ignoring the requested size.
				resultBmp = BitmapFactory.decodeResource(_context.getResources(), _resID);
			}
        } else {
        	InputStream is = null;
        	try {
        		// Two fixed names select specific chat background drawables regardless of _resID;
        		// the match ignores case.
        		if(_iconName.equalsIgnoreCase("R.drawable.chat_background_07")){
        			is = _context.getResources().openRawResource(R.drawable.chat_background_07);
        		}else if(_iconName.equalsIgnoreCase("R.drawable.chat_background_07_land")){
        			is = _context.getResources().openRawResource(R.drawable.chat_background_07_land);
        		}else{
        			is = _context.getResources().openRawResource(_resID);
        		}
    			// mark and reset rewind the same resource stream so the pixel pass reads from the
    			// start after the bounds pass has consumed it.
    			is.mark(Integer.MAX_VALUE);
    			BitmapFactory.decodeStream(is, null, options);
    			is.reset();

    	    	if (_reqWidth > 0 && _reqHeight > 0)
            		sampleSize = BitmapUtils.calculateSampleSize(options.outWidth, options.outHeight, _reqWidth, _reqHeight);

                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSize <= 0 ? 1 : sampleSize;
                options.inPurgeable = true;
                options.inInputShareable = true;
                options.inPreferredConfig = Bitmap.Config.RGB_565;

                resultBmp = BitmapFactory.decodeStream(is, null, options);
        	} catch (Throwable t) {

			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
        }

		// In the resource branch any Throwable, OutOfMemoryError included, leaves the result null.
		return resultBmp;
	}
	
	
	/**
	 * The context is not used; the directory comes from StoragePaths.iconRootPath, and callers
	 * append the file name and ".png" directly to it.
	 */
	public static final String getImageDir(Context _context) {
		return StoragePaths.iconRootPath;
	}
	
	/**
	 * load an image to a drawable as background.
	 * @param _imageName the image name under the icon directory
	 * @param _resId the fallback resource id of the image
	 * @return 
	 */
	public static final Drawable loadBackgroundDrawable(Context _context, String _imageName, int _resId, int _reqWidth, int _reqHeight) {	
		// A null result from loadBackground still yields a BitmapDrawable, one with no bitmap.
		return new BitmapDrawable(_context.getResources(), loadBackground(_context, _imageName, _resId, _reqWidth, _reqHeight));
	}
	
	public static Bitmap loadThumbnail(String _path, int _thumbnail_size) {
		// Produces a thumbnail rotated upright from EXIF data, then passed through a JPEG round
		// trip; null on decode failure or out of memory.
		Bitmap bmp = null;
		
		InputStream is = null;

    	try {

    		File f = new File(_path);
            //This part is to calculate the size of the bitmap:
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The EXIF rotation is read before decoding and applied after any cropping.
            int degree = BitmapUtils.getExifRotation(_path);

            try {
                FileInputStream boundsIs = new FileInputStream(f);
                try {
                    // The bounds pass uses its own stream, closed immediately; the pixel pass
                    // opens a fresh stream in is, which the outer finally closes.
                    BitmapFactory.decodeStream(boundsIs, null, options);
                } finally {
                    boundsIs.close();
                }

                options.inJustDecodeBounds=false;
                options.inSampleSize = BitmapUtils.computeDefaultSampleSize(options.outWidth, options.outHeight, _thumbnail_size, _thumbnail_size);
                options.inPurgeable = true;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
    		    is = new FileInputStream(f);
    		    bmp = BitmapFactory.decodeStream(is, null, options);
    		    // Only a bitmap wider than the target is cropped: extractThumbnail scales and
    		    // center-crops it to exactly _thumbnail_size square, while a narrower bitmap keeps
    		    // its shape. A null decode makes getWidth throw, and the Throwable handler then
    		    // returns null.
    		    if(bmp.getWidth() > _thumbnail_size) {
    			    bmp = ThumbnailUtils.extractThumbnail(bmp,_thumbnail_size,_thumbnail_size);    			    	
    		    }
    		    bmp = rotateBitmap(bmp, degree);
            } catch(FileNotFoundException fne) {
    		    fne.printStackTrace();
            } catch (OutOfMemoryError  oome) {
        	    oome.printStackTrace();
        	    return null;
    	    } catch (Throwable t) {
			    Logger.logException(t);
			    return null;
		    }
    		
    		// re-encode as JPEG at quality 50
    		try {
    		    // Encoding at quality 50 and decoding again gives a bitmap carrying JPEG
    		    // compression loss; if this step fails, the rotated bitmap is returned unchanged.
    		    ByteArrayOutputStream boas = new ByteArrayOutputStream();
    		    bmp.compress(Bitmap.CompressFormat.JPEG, 50, boas);
    		    byte[] imgbytes = boas.toByteArray();
    		    bmp = BitmapFactory.decodeByteArray(imgbytes, 0, imgbytes.length);
    		} catch (Exception e) {
    		    e.printStackTrace();
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					
				}
			}
		}

		return bmp;
	}

	public static Bitmap loadScaledBitmap(String _path, int _maxSize) {
		// Decodes at a sample size aimed at _maxSize width and rotates from EXIF, with no cropping
		// and no JPEG round trip.
		Bitmap bmp = null;

		InputStream is = null;

		try {
			File f = new File(_path);
			BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            int degree = BitmapUtils.getExifRotation(_path);

            try {
                FileInputStream boundsIs = new FileInputStream(f);
                try {
                    BitmapFactory.decodeStream(boundsIs, null, options);
                } finally {
                    boundsIs.close();
                }

                options.inJustDecodeBounds=false;
                int width = options.outWidth;
                int height = options.outHeight;
                // The target height keeps the aspect ratio: a 4000x3000 image with _maxSize 1000
                // asks for 1000x750.
                options.inSampleSize = BitmapUtils.computeDefaultSampleSize(width, height, _maxSize, _maxSize * height / width);
                options.inPurgeable = true;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
    		    is = new FileInputStream(f);
    		    bmp = BitmapFactory.decodeStream(is, null, options);
    		    bmp = rotateBitmap(bmp, degree);
		    } catch (FileNotFoundException fne) {
			    fne.printStackTrace();
		    } catch (OutOfMemoryError oome) {
			    oome.printStackTrace();
			    return null;
		    } catch (Throwable t) {
			    Logger.logException(t);
			    return null;
		    }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {

                }
            }
        }

        return bmp;
    }

	
	/**
	 * 对bitmap进行角度旋转
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
		// Zero degrees returns the same object without copying.
		if (degrees == 0)
			return bitmap;
		Bitmap newBitmap = null;
		
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Matrix m = new Matrix();
		m.postRotate(degrees);
		// With a rotation matrix, createBitmap sizes the result to the rotated bounds, so 90 or
		// 270 degrees swaps width and height; filtering smooths the resampling.
		newBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, m, true);
		// The source is recycled only when createBitmap returned a different object, so after a
		// real rotation the caller's original reference must not be drawn.
		if( !bitmap.isRecycled() && !newBitmap .equals(bitmap ) ) {
			bitmap.recycle();
			Logger.logError("postRotateBitamp", "=============recycle bitmap3333======= degree = " + degrees);
		}
		return newBitmap;
		 
	 }

	
	public static Bitmap decodeRawResource(Context _context, int _resId) {
        return AppLockManager.decodeBitmap(_context, _resId, 1);
	}
	
	/**
	 * 安全的回收图片
	 */
	public static boolean recycleBitmap(Bitmap bitmap) { 
		// Null or already recycled bitmaps are skipped; the method returns true in every case.
		if (null != bitmap && !bitmap.isRecycled()) {
			bitmap.recycle(); 
		}
		return true;
	}
	
	
	/**
	 * 存储图片
	 */
	public static boolean saveBitmap(Bitmap bitmap, String fileName) {
		// Writes JPEG at quality 100, creating or overwriting fileName; true only after flush and
		// close succeed, false for a null bitmap or any exception.
		if (bitmap == null)
			return false;
		
		File file = new File(fileName);
			
		try {
			FileOutputStream fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	

	
	public static final void setViewBackground(View _view, String _imageName, int _resId) {
		// Prefers the laid-out size, then the measured size, so the background is sampled to what
		// the view shows; before measurement both are zero.
		final int width = _view.getWidth();
		final int height = _view.getHeight();
		if (width > 0 && height > 0) {
			_view.setBackgroundDrawable(loadBackgroundDrawable(_view.getContext(), _imageName, _resId, width, height));
		} else {
			final int w = _view.getMeasuredWidth();
			final int h = _view.getMeasuredHeight();
			if (w > 0 && h > 0) {
				_view.setBackgroundDrawable(loadBackgroundDrawable(_view.getContext(), _imageName, _resId, w, h));
			} else {
				// With no size known, the PNG is loaded by path at full resolution and the _resId
				// fallback is not used.
				_view.setBackgroundDrawable(new BitmapDrawable(_view.getResources(), getImageDir(_view.getContext()) + _imageName +  ".png"));
			}
		}
	}
	
	public static Bitmap toRoundedCorners(Bitmap _bmp, int _radius) {
        // The output is ARGB_8888 because the corners must be transparent.
        Bitmap output = Bitmap.createBitmap(_bmp.getWidth(),
                _bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, _bmp.getWidth(), _bmp.getHeight());
        final RectF rectF = new RectF(rect);
		final float roundPx = _radius;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // The rounded rectangle is an opaque mask; only its alpha matters, so the gray color never
        // shows.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps the source pixels only where the mask is opaque, leaving the corners
        // transparent; the input bitmap is not recycled.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(_bmp, rect, rect, paint);
 
        return output;
	}
	
	public static Bitmap scaleBitmap(Bitmap bitmap, double newWidth, double newHeight) {
		Bitmap newbmp = null;

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Matrix m = new Matrix();
		// Each axis scales independently, so the aspect ratio is not kept: 200x100 scaled to
		// 100x100 uses factors 0.5 and 1.0.
		m.postScale((float)newWidth/(float)w, (float)newHeight/(float)h);
        newbmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, m, true);
        // Same recycling rule as rotateBitmap: the input is recycled only when a distinct bitmap
        // was created.
        if(!bitmap.isRecycled() && !newbmp.equals(bitmap) ) {
    	    bitmap.recycle();
    	    Logger.logError("zoomBitmap", "=============recycle bitmap3333=======");
        }
        return newbmp;
	}
}
