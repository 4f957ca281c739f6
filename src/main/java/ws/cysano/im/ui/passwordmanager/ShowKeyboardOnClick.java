/*
 * Click listener that posts, 30 ms after a tap, a runnable calling TelviVexUtil.hideKeyboard for
 * the held activity and field; setupEditField attaches it in view mode.
 */
package ws.cysano.im.ui.passwordmanager;

import android.view.View;
import android.widget.EditText;

public class ShowKeyboardOnClick implements View.OnClickListener {
    public final PasswordDetalisActivity activity;
    public final EditText editText;

    public ShowKeyboardOnClick(PasswordDetalisActivity activity, EditText editText) {
        this.activity = activity;
        this.editText = editText;
    }

    @Override
    public void onClick(View view) {
        view.postDelayed(new ShowKeyboardOnClickRunnable(this), 30);
    }
}
