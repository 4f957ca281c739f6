/*
 * Chat screen container that picks its background bitmap from ChatBackgroundLoader.backgroundKey
 * whenever its size changes, and frees that bitmap when it leaves the window. onSizeChanged first
 * derives, once, the static reference heights through updateLayoutOffsets, then uses
 * ChatBackgroundLoader.spareHeight == 2 to choose the landscape or portrait resources and loaders.
 * It also sends a volume level to the attached ChatListViewActivity unless its firstFocus is set.
 * The setBackgroundResource override turns non-zero resources into BitmapDrawables, which
 * onDetachedFromWindow casts and recycles.
 */
package ws.cysano.im.ui.chat.view;

import android.content.Context;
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
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

public class ChatListViewRelativelayout extends RelativeLayout{
	public ChatListViewActivity chatListViewActivity;
	public RelativeLayout topBarLayout;
	public Context context;
	public ChatListViewRelativelayout(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public ChatListViewRelativelayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public ChatListViewRelativelayout(Context context) {
		super(context);
		this.context = context;
	}
	
	/** 
	 * Derives the reference heights for both orientations from the current height.
	 */
	public final void updateLayoutOffsets(){
        if(ChatBackgroundLoader.spareHeight == 2){
        	// spareWidth is the display length not given to this layout. With spareHeight not 2,
        	// displayWidth 800, displayHeight 480 and a height of 700, spareWidth is 100,
        	// baseWidth 380 and baseHeight 700, so the reference for the current branch equals the
        	// current height.
        	ChatBackgroundLoader.spareWidth=ChatListViewActivity.displayHeight-this.getHeight();
        }else{
        	ChatBackgroundLoader.spareWidth=ChatListViewActivity.displayWidth-this.getHeight();
        }
        
        ChatBackgroundLoader.baseWidth=ChatListViewActivity.displayHeight-ChatBackgroundLoader.spareWidth;
        ChatBackgroundLoader.baseHeight = ChatListViewActivity.displayWidth-ChatBackgroundLoader.spareWidth;
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		BitmapDrawable bmpDraw = (BitmapDrawable)this.getBackground();
		// The background is detached before its bitmap is recycled, so the view never draws a
		// recycled bitmap.
		this.setBackgroundResource(0); 
		if(bmpDraw != null){
			bmpDraw.setCallback(null);
			Bitmap bmp = bmpDraw.getBitmap();
			if(bmp != null && !bmp.isRecycled()){
				bmp.recycle();
			}
		}
	}

	@Override
	public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		Log.i("MyRelativeLayout", width + " " + height + " " + oldWidth + " " + oldHeight);
		// A zero height gives nothing to compare against the reference heights and is skipped.
		if(height == 0)
			return;
		// The reference heights are static and shared, so only the first sized instance computes
		// them, while spareWidth is still 0.
		if(ChatBackgroundLoader.spareWidth == 0){
			updateLayoutOffsets();
		}
		if(ChatBackgroundLoader.spareHeight == 2){
			//应该换成横屏
			if(height == ChatBackgroundLoader.baseWidth || height <= 0){
				if (chatListViewActivity!=null && !chatListViewActivity.firstFocus) {
					chatListViewActivity.sendVolumeLevel(0);
				}
				// With no key set, the current background is kept.
				if(ChatBackgroundLoader.backgroundKey == null || "".equals(ChatBackgroundLoader.backgroundKey)){
					return;
				}
				//传入的背景是系统自带的
				if(ChatBackgroundLoader.backgroundKey.equalsIgnoreCase("R.drawable.chat_background_01")){
					this.setBackgroundResource(R.drawable.chat_background_01_land);
					return;
				}
				
				if(ChatBackgroundLoader.backgroundKey.equalsIgnoreCase("R.drawable.chat_background_07")){
					this.setBackgroundResource(R.drawable.chat_background_07_land);
					return;
				}
				
				//系统自带的其它背景
				for(int i=2;i<=6;i++){
					// Keys are matched ignoring case; for example i = 3 matches
					// "R.drawable.chat_background_03", and this branch appends "_land" to the key,
					// with chat_background_01_land as the fallback resource.
					if(ChatBackgroundLoader.backgroundKey.equalsIgnoreCase("R.drawable.chat_background_0"+i)){
						BitmapUtils2.setViewBackground(this, ChatBackgroundLoader.backgroundKey+"_land", R.drawable.chat_background_01_land);
						return;
					}
				}
				
				//传入的背景是用户自定义的
				Bitmap bgMap = ChatBackgroundLoader.decodeCroppedLandscape(this, ChatBackgroundLoader.backgroundKey);
				if(bgMap != null){
					this.setBackgroundDrawable(new BitmapDrawable(bgMap));
				}else{
					this.setBackgroundResource(R.drawable.chat_background_01_land);
				}
			}else{
				if (chatListViewActivity!=null && !chatListViewActivity.firstFocus) {
					chatListViewActivity.sendVolumeLevel(1);
				}
				// A null result from any loader falls back to the first built-in background for
				// the same orientation.
				Bitmap bgMap = ChatBackgroundLoader.loadLandscapeBackground(context, height, this);
				if(bgMap != null){
					this.setBackgroundDrawable(new BitmapDrawable(bgMap));
				}else{
					this.setBackgroundResource(R.drawable.chat_background_01_land);
				}
			}
		}else{
			//应该换成竖屏
			if (chatListViewActivity!=null && !chatListViewActivity.firstFocus) {
				// In portrait, level 0 is sent for every height, before the height check.
				chatListViewActivity.sendVolumeLevel(0);
			}
			if(height == ChatBackgroundLoader.baseHeight || height <= 0){
				if(ChatBackgroundLoader.backgroundKey == null || "".equals(ChatBackgroundLoader.backgroundKey)){
					return;
				}
				//传入的背景是系统自带的
				if(ChatBackgroundLoader.backgroundKey.equalsIgnoreCase("R.drawable.chat_background_01")){
					this.setBackgroundResource(R.drawable.chat_background_01);
					return;
				}
				
				if(ChatBackgroundLoader.backgroundKey.equalsIgnoreCase("R.drawable.chat_background_07")){
					this.setBackgroundResource(R.drawable.chat_background_07);
					return;
				}
				
				//系统自带的其它背景
				for(int i=2;i<=6;i++){
					if(ChatBackgroundLoader.backgroundKey.equalsIgnoreCase("R.drawable.chat_background_0"+i)){
						BitmapUtils2.setViewBackground(this, ChatBackgroundLoader.backgroundKey, R.drawable.chat_background_01);
						return;
					}
				}
				
				//传入的背景是用户自定义的
				Bitmap bgMap = ChatBackgroundLoader.decodeScaledFile(this, ChatBackgroundLoader.backgroundKey);
				if(bgMap != null){
					this.setBackgroundDrawable(new BitmapDrawable(bgMap));
				}else{
					this.setBackgroundResource(R.drawable.chat_background_01);
				}
			}else{
				Bitmap bgMap = ChatBackgroundLoader.loadBackground(context, height, this);
				if(bgMap != null){
					this.setBackgroundDrawable(new BitmapDrawable(bgMap));
				}else{
					this.setBackgroundResource(R.drawable.chat_background_01);
				}
			}
		}
	}

	/**
	 * 设置背景：非0的资源解码为BitmapDrawable
	 */
	@Override
	public void setBackgroundResource(int resid)
	{
		if(resid == 0)
		{
			super.setBackgroundResource(resid);
			return;
		}
		else
		{
			try {
				// Decoding the resource directly makes every non-zero background a BitmapDrawable;
				// any Throwable from decoding, such as an OutOfMemoryError, is logged and the
				// previous background stays.
				setBackgroundDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), resid)));
			} catch(Throwable exp) {
				Logger.logException(exp);
			}
		}
	}

	public void setChatListViewActivity(ChatListViewActivity chatListViewActivity) {
		this.chatListViewActivity = chatListViewActivity;
	}

	public void setTopBarRelativeLayout(RelativeLayout layout) {
		topBarLayout = layout;
	}
	
}
