/*
 * Picks and draws a chat background for this layout based on its measured height and the
 * orientation held in ChatBackgroundLoader.spareHeight. On each non-zero size change,
 * onSizeChanged first fills in the shared offsets once through updateLayoutOffsets. It then either
 * loads a height-specific background, when the height differs from the stored base, or applies the
 * saved backgroundKey. The setBackgroundResource override turns resource backgrounds into
 * BitmapDrawables, so onDetachedFromWindow can recycle the backing bitmap. All the size values are
 * static fields of ChatBackgroundLoader, so every instance reads and writes the same numbers.
 */
package ws.cysano.im.ui.chat.nativechat.unread;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import app.chat.util.ChatBackgroundLoader;
import app.util.BitmapUtils2;
import app.util.Logger;

import ws.cysano.burnerline.R;

public class ChatListViewUnreadMsgRelativelayout extends RelativeLayout {

	public Context context;
	public ChatListViewActivityUnreadMsg chatListViewActivity;

	public RelativeLayout topBarRelativeLayout;

	public ChatListViewUnreadMsgRelativelayout(Context context) {
		super(context);
		this.context = context;
	}

	public ChatListViewUnreadMsgRelativelayout(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public ChatListViewUnreadMsgRelativelayout(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	/**
	 * Derives the shared offsets from the current height, so it must run after layout, when
	 * getHeight is no longer zero. In portrait with screenLongSide 1920, screenShortSide 1080 and
	 * a height of 1700, spareWidth becomes 220, baseWidth 860 and baseHeight 1700. In landscape,
	 * baseWidth ends up equal to the height itself.
	 */
	public final void updateLayoutOffsets() {

		if (ChatBackgroundLoader.spareHeight == Configuration.ORIENTATION_LANDSCAPE/* 2 */) {
			ChatBackgroundLoader.spareWidth = 
					ChatListViewActivityUnreadMsg.screenShortSide - getHeight();
		} else {
			ChatBackgroundLoader.spareWidth = 
					ChatListViewActivityUnreadMsg.screenLongSide - getHeight();
		}
		ChatBackgroundLoader.baseWidth = 
				ChatListViewActivityUnreadMsg.screenShortSide - ChatBackgroundLoader.spareWidth;
		ChatBackgroundLoader.baseHeight =
				ChatListViewActivityUnreadMsg.screenLongSide - ChatBackgroundLoader.spareWidth;
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		/*
		 * Wrap up and release bitmap background resource of this RelativeLayout
		 */
		final BitmapDrawable bmpDrawableBackground = (BitmapDrawable) getBackground();
		// Clearing the background first means the view stops referencing the bitmap before it is
		// recycled; the cast above relies on the background being a BitmapDrawable, which this
		// class's setBackgroundResource produces.
		setBackgroundResource(0);
		if (null != bmpDrawableBackground) {
			bmpDrawableBackground.setCallback(null);
			Bitmap bmpBackground = bmpDrawableBackground.getBitmap();
			if (null != bmpBackground && !bmpBackground.isRecycled()) {
				bmpBackground.recycle();
			}
		}
	}

	@Override
	public void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);

		Log.i("MyRelativeLayout", w + " " + h + " " + ow + " " + oh);
	
		// A zero height comes before layout; returning keeps it from being stored in the offsets
		// or used to choose a background.
		if(0==h){
			return;
		}
		// spareWidth stays zero until the first real layout, so the base is taken from that first
		// height and later heights, such as a shrunken one, are compared against it.
		if (ChatBackgroundLoader.spareWidth == 0) {
			updateLayoutOffsets();
		}

		if (ChatBackgroundLoader.spareHeight == Configuration.ORIENTATION_LANDSCAPE/* 2 */) {

			if (h != ChatBackgroundLoader.baseWidth && h > 0) {// height differs from the base: load a background for this height
				Bitmap tmpBitmap = ChatBackgroundLoader.loadLandscapeBackground(context, h, this);
				if (tmpBitmap != null) {
					setBackgroundDrawable(new BitmapDrawable(tmpBitmap));
				} else {
					setBackgroundResource(R.drawable.chat_background_01_land);
				}
			} else {// base height: apply the saved chat background
				// With a null or empty saved key the current background is left unchanged.
				if (ChatBackgroundLoader.backgroundKey != null && !"".equals(ChatBackgroundLoader.backgroundKey)) {
					
					if (ChatBackgroundLoader.backgroundKey.equalsIgnoreCase("R.drawable.chat_background_01")) {
						setBackgroundResource(R.drawable.chat_background_01_land);
						return;
					}
					
if (ChatBackgroundLoader.backgroundKey.equalsIgnoreCase("R.drawable.chat_background_07")) {
						setBackgroundResource(R.drawable.chat_background_07_land);
						return;
					}
					
					// count ends as 2 only when the key matches none of chat_background_02 to _06.
					// A match such as "R.drawable.chat_background_04" applies
					// "R.drawable.chat_background_04_land" through BitmapUtils2, with
					// chat_background_01_land as fallback.
					int count = 1;
					for (int i = 2; i <= 6; i++) {
						if (ChatBackgroundLoader.backgroundKey.equalsIgnoreCase("R.drawable.chat_background_0" + i)) {
							BitmapUtils2.setViewBackground(this, ChatBackgroundLoader.backgroundKey + "_land", R.drawable.chat_background_01_land);
							count = 1;
							break;
						} else {
							count = 2;
						}
					}

					// Any other key is decoded by decodeCroppedLandscape; a null result falls back
					// to the first built-in landscape background.
					if (count == 2) {
						Bitmap tmpBitmap = ChatBackgroundLoader.decodeCroppedLandscape(this,ChatBackgroundLoader.backgroundKey);
						if (tmpBitmap != null) {
							setBackgroundDrawable(new BitmapDrawable(tmpBitmap));
						} else {
							setBackgroundResource(R.drawable.chat_background_01_land);
						}
					}
				}
			}
		} else {
			// Portrait mirrors the landscape branch, using baseHeight, loadBackground and resource
			// names without the _land suffix.
			if (h != ChatBackgroundLoader.baseHeight && h > 0) {
				Bitmap tmpBitmap = ChatBackgroundLoader.loadBackground(context, h, this);
				if (tmpBitmap != null) {
					setBackgroundDrawable(new BitmapDrawable(tmpBitmap));
				}else {
					setBackgroundResource(R.drawable.chat_background_01);
				}
			} else {
				if (ChatBackgroundLoader.backgroundKey != null && !"".equals(ChatBackgroundLoader.backgroundKey)) {
					
					if (ChatBackgroundLoader.backgroundKey.equalsIgnoreCase("R.drawable.chat_background_01")) {
						setBackgroundResource(R.drawable.chat_background_01);
						return;
					}
					
if (ChatBackgroundLoader.backgroundKey.equalsIgnoreCase("R.drawable.chat_background_07")) {
						setBackgroundResource(R.drawable.chat_background_07);
						return;
					}
					
					int count = 1;
					for (int i = 2; i <= 6; i++) {
						if (ChatBackgroundLoader.backgroundKey.equalsIgnoreCase("R.drawable.chat_background_0" + i)) {
							BitmapUtils2.setViewBackground(this, ChatBackgroundLoader.backgroundKey, R.drawable.chat_background_01);
							count = 1;
							break;
						} else {
							count = 2;
						}
					}

					if (count == 2) {
						final Bitmap tmpBitmap = ChatBackgroundLoader.decodeScaledFile(this,ChatBackgroundLoader.backgroundKey);
						if (tmpBitmap != null) {
							setBackgroundDrawable(new BitmapDrawable(tmpBitmap));
						} else {
							setBackgroundResource(R.drawable.chat_background_01);
						}
					}
				}
			}
		}
	}

	@Override
	public void setBackgroundResource(int resid) {
		// Resource 0 clears the background through the superclass. Any other resource is decoded
		// into a BitmapDrawable so that onDetachedFromWindow can recycle it. A decoding failure,
		// including errors such as running out of memory, is only logged and leaves the current
		// background in place.
		if (resid == 0) {
			super.setBackgroundResource(resid);
		} else {
			try {
				Bitmap stretched = BitmapFactory.decodeResource(getResources(),resid);
				BitmapDrawable bd = new BitmapDrawable(getResources(),
						stretched);
				setBackgroundDrawable(bd);
			} catch (Throwable e) {
				Logger.logException(e);
			}
		}
	}

	public void setChatListViewActivity(
			ChatListViewActivityUnreadMsg chatListViewActivity2) {
		this.chatListViewActivity = chatListViewActivity2;
	}

	public void setTopBarRelativeLayout(RelativeLayout topBar) {
		this.topBarRelativeLayout = topBar;
	}
}
