package app.ui.transfer;

/**
 * Single-method callback that implementers use to reload what they show.
 */
public interface RefreshListener {
	public void refresh();
}
