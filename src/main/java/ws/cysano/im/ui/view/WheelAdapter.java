package ws.cysano.im.ui.view;

/**
 * The values a WheelView shows.
 */
public interface WheelAdapter {

	int getItemsCount();

	/** The text of item index, or null outside the range. */
	String getItem(int index);

	/** The length of the longest item text, used to size the wheel. */
	int getMaximumLength();
}
