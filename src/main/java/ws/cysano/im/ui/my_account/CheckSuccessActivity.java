/*
 * Shows a dialog-styled confirmation screen with the bound email address, read from the
 * bindedEmail setting, and closes itself when the OK view is tapped. onCreate requests a window
 * without a title, inflates the layout, then setupDialogWindow resizes the window so it floats
 * over a dimmed background instead of filling the screen.
 */
package ws.cysano.im.ui.my_account;

import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class CheckSuccessActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, because Android rejects
        // feature requests once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.check_success);

        setupDialogWindow();

        TextView name = findViewById(R.id.check_success_emailaddr);
        name.setText(SettingTable.getStringSetting(PreferenceStore.bindedEmail, this));
        TextView button = findViewById(R.id.check_success_ok_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckSuccessActivity.this.finish();
            }
        });
    }

    public final void setupDialogWindow() {
        Display d = getWindow().getWindowManager().getDefaultDisplay(); //get current screen status

        //set window parameter
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Width is 80% of the display width, truncated to an int: a screen 1080 pixels wide gives
        // 864.
        p.width = (int) (d.getWidth() * 0.8); // 宽度设置为屏幕的0.8

        p.dimAmount = 0.5f; // dimmer's alpha 0->1
        p.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL; //window against left & vertical center.
        getWindow().setAttributes(p);
        //set display in center of screen.
        getWindow().setGravity(Gravity.CENTER);
    }
}
