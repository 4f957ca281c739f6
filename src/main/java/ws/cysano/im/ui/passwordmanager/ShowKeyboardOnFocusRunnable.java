/*
 * Runnable posted by ShowKeyboardOnFocus; when run it passes that listener's activity and field to
 * TelviVexUtil.hideKeyboard.
 */
package ws.cysano.im.ui.passwordmanager;

import app.util.TelviVexUtil;

public class ShowKeyboardOnFocusRunnable implements Runnable {
    public final ShowKeyboardOnFocus input;

    public ShowKeyboardOnFocusRunnable(ShowKeyboardOnFocus showKeyboardOnFocus) {
        input = showKeyboardOnFocus;
    }

    @Override
    public void run() {
        TelviVexUtil.hideKeyboard(input.activity, input.editText);
    }
}
