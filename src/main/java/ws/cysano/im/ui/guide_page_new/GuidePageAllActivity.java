/*
 * Lets the user pick one of three private features (text, call, vault) by tapping rows, shows the
 * choice in three radio icons, and on the start button returns that choice to the caller and
 * closes. onClick stores the tapped choice in selectedIndex and redraws the radios through
 * updateRadios. The start button does nothing until selectedIndex is above zero; after that,
 * finishWithResult maps the choice to a "switchActivityIndex" extra. The back key is swallowed, so
 * the start button is the way out that this class provides.
 */
package ws.cysano.im.ui.guide_page_new;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.telvivex.db.SettingTable;
import app.consent.ConsentHelper;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class GuidePageAllActivity extends BaseActivity implements View.OnClickListener {
  public ImageView textIcon;
  public ImageView callIcon;
  public ImageView vaultIcon;
  public Button startButton;
  public TextView callLabel;
  public TextView textLabel;

  /**
   * Zero means nothing has been chosen yet, and it gates the start button in onClick.
   */
  public int selectedIndex = 0; // 1-private text, 2-private call, 3-private vault

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.guide_page_new_guide_page_0);
    bindViews();

    showFeatureTexts();
  }

  public final void showFeatureTexts() {
    callLabel.setText(ConsentHelper.getPrivateCallText(this));
    textLabel.setText(ConsentHelper.getPrivateTextText(this));
  }

  public final void bindViews() {
    textIcon = findViewById(R.id.text_imageview);
    callIcon = findViewById(R.id.call_imageview);
    vaultIcon = findViewById(R.id.vault_imageview);
    startButton = findViewById(R.id.start_button);

    callLabel = findViewById(R.id.private_call_textview);
    textLabel = findViewById(R.id.private_text_textview);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.private_texting_linearlayout:
        selectedIndex = 1;
        updateRadios(selectedIndex);
        break;
      case R.id.private_calling_linearlayout:
        selectedIndex = 2;
        updateRadios(selectedIndex);
        break;
      case R.id.private_vault_linearlayout:
        selectedIndex = 3;
        updateRadios(selectedIndex);
        break;

      case R.id.start_button:
        // Taps on start before any row is chosen are ignored, so finishWithResult never runs with
        // 0.
        if (0 < selectedIndex) {
          finishWithResult();
        }
        break;

      default:
        break;
    }
  }

  public final void updateRadios(int selected) {
    // Any selection gives the start button the blue background, and nothing here sets it back.
    startButton.setBackgroundResource(R.drawable.large_blue_btn);

    if (1 == selected) {
      textIcon.setBackgroundResource(R.drawable.icon_radio_s);
      callIcon.setBackgroundResource(R.drawable.icon_radio);
      vaultIcon.setBackgroundResource(R.drawable.icon_radio);
    } else if (2 == selected) {
      textIcon.setBackgroundResource(R.drawable.icon_radio);
      callIcon.setBackgroundResource(R.drawable.icon_radio_s);
      vaultIcon.setBackgroundResource(R.drawable.icon_radio);
    } else {
      textIcon.setBackgroundResource(R.drawable.icon_radio);
      callIcon.setBackgroundResource(R.drawable.icon_radio);
      vaultIcon.setBackgroundResource(R.drawable.icon_radio_s);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
    if (KeyEvent.KEYCODE_BACK == keyCode) {
      // Returning true consumes the back key, so back does not close this screen.
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  public final void finishWithResult() {
    Intent intent = new Intent();

    // The returned index is not always selectedIndex minus one: text gives 0 and call gives 1, but
    // vault gives 3. Every case sends RESULT_OK, and the caller reads the "switchActivityIndex"
    // extra.
    if (1 == selectedIndex) {
      intent.putExtra("switchActivityIndex", 0);
      this.setResult(Activity.RESULT_OK, intent);
    } else if (2 == selectedIndex) {
      intent.putExtra("switchActivityIndex", 1);
      this.setResult(Activity.RESULT_OK, intent);
    } else if (3 == selectedIndex) {
      intent.putExtra("switchActivityIndex", 3);
      this.setResult(Activity.RESULT_OK, intent);
    } 

    // Just to show dialogue after click start btn
    SettingTable.saveBooleanSetting("show3ItemDialogAfterSigin", true, this); 

    finish();
  }
}
