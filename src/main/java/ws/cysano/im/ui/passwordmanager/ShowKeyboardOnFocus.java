/*
 * Focus listener that, only when the field gains focus, posts a runnable 30 ms later calling
 * TelviVexUtil.hideKeyboard for the held activity and field; losing focus does nothing.
 */
package ws.cysano.im.ui.passwordmanager;

import android.view.View;
import android.widget.EditText;

public class ShowKeyboardOnFocus implements View.OnFocusChangeListener {
    public final PasswordDetalisActivity activity;
    public final EditText editText;

    public ShowKeyboardOnFocus(PasswordDetalisActivity activity, EditText editText) {
        this.activity = activity;
        this.editText = editText;
    }

    @Override
    public void onFocusChange(View view, boolean gotFocus) {
        if (gotFocus) {
            view.postDelayed(new ShowKeyboardOnFocusRunnable(this), 30);
        }
    }
}
