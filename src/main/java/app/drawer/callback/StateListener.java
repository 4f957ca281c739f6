/*
 * Callbacks for something being shown and for it being hidden.
 */
package app.drawer.callback;

public interface StateListener {
    void onShow();
    void onHide();
}
