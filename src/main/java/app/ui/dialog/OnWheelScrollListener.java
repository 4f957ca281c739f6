/*
 * Notified when a wheel starts scrolling and again when scrolling finishes.
 */
package app.ui.dialog;

import ws.cysano.im.ui.view.WheelView;

public interface OnWheelScrollListener {

    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
