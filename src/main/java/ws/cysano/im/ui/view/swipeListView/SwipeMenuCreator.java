package ws.cysano.im.ui.view.swipeListView;

/**
 * Fills the menu of a row when SwipeMenuListView builds it.
 */
public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
