/*
 * Popup with three buttons that reports the user's save choice back to VcardContactShowActivity.
 * The first button returns RESULT_OK with "result" set to "saveHiddenContact", and the second
 * returns "saveVisibleContact". Cancel finishes without setting a result, so the caller gets
 * RESULT_CANCELED and saves nothing.
 */
package ws.cysano.im.ui.chat.vcard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class VcardSavePopupActivity extends BaseActivity implements View.OnClickListener {
    public Button firstButton;
    public Button secondButton;
    public Button cancelButton;

    public final void bindButtons() {
        firstButton = (Button) findViewById(R.id.first_btn);
        firstButton.setOnClickListener(this);
        secondButton = (Button) findViewById(R.id.second_btn);
        secondButton.setOnClickListener(this);
        cancelButton = (Button) findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.first_btn:
            // The intent only carries the extra back through setResult; its target class is not
            // used to start anything.
            Intent savePrivateContact = new Intent(VcardSavePopupActivity.this, VcardContactShowActivity.class);
            savePrivateContact.putExtra("result", "saveHiddenContact");
            setResult(RESULT_OK, savePrivateContact);
            finish();
            break;
        case R.id.second_btn:
            Intent saveSystemContact = new Intent(VcardSavePopupActivity.this, VcardContactShowActivity.class);
            saveSystemContact.putExtra("result", "saveVisibleContact");
            setResult(RESULT_OK, saveSystemContact);
            finish();
            break;
        case R.id.cancel_btn:
            finish();
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat_save_popup);
        bindButtons();

    }
}
