/*
 * Notified with the wheel and its old and new values after each change.
 */
package app.ui.dialog;

import ws.cysano.im.ui.view.WheelView;

public interface OnWheelChangedListener {

    void onChanged(WheelView wheel, int oldValue, int newValue);
}
