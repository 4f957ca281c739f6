/*
 * Runnable posted by ShowKeyboardOnClick; when run it passes that listener's activity and field to
 * TelviVexUtil.hideKeyboard.
 */
package ws.cysano.im.ui.passwordmanager;

import app.util.TelviVexUtil;

public class ShowKeyboardOnClickRunnable implements Runnable {
    public final ShowKeyboardOnClick input;

    public ShowKeyboardOnClickRunnable(ShowKeyboardOnClick showKeyboardOnClick) {
        input = showKeyboardOnClick;
    }

    @Override
    public void run() {
        TelviVexUtil.hideKeyboard(input.activity, input.editText);
    }
}
