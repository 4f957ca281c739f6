package ws.cysano.im.ui.view.swipeListView;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One cell of a swipe menu: its width in pixels, background, optional icon and title.
 */
public class SwipeMenuItem {

	public Context context;
	public String title;
	public Drawable icon;
	public Drawable background;
	public int titleColor;
	public int titleSize;
	public int width;
	public boolean bold;

	public SwipeMenuItem(Context context) {
		this.context = context;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Drawable getIcon() {
		return icon;
	}

	public Drawable getBackground() {
		return background;
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	public int getTitleColor() {
		return titleColor;
	}

	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}

	public int getTitleSize() {
		return titleSize;
	}

	public void setTitleSize(int titleSize) {
		this.titleSize = titleSize;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public boolean isBold() {
		return bold;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}
}
