/*
 * Callback pair for reacting to a confirmed or a cancelled action.
 */
package app.permission;

public interface ActionListener {
	void onConfirm();

	void onCancel();
}
