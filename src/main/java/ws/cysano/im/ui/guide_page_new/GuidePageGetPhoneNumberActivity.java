/*
 * Shows a single start button that leads to getting a phone number. Creating the screen calls
 * PurchaseTracker.recordPrimaryPurchase with "first_to_select_country_view". Pressing start sets
 * GuideKeys.guideNone to SOURCE_GUIDE, opens PrivateGetAPhoneNumberActivity with "jumpClearTop"
 * set to true, saves the "show3ItemDialogAfterSigin" flag and finishes.
 */
package ws.cysano.im.ui.guide_page_new;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import app.analytics.PurchaseTracker;
import app.telvivex.db.SettingTable;
import app.guide.GuideKeys;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.telvivex.PrivateGetAPhoneNumberActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class GuidePageGetPhoneNumberActivity extends BaseActivity implements View.OnClickListener {
  public Button startButton;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.guide_page_get_phone_number);
    bindViews();
    reserveSetup();

    PurchaseTracker.recordPrimaryPurchase("first_to_select_country_view", "fo");
  }

  public final void reserveSetup() {
  }

  public final void bindViews() {
    startButton = findViewById(R.id.start_button);
  }

  @Override
  public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
    if (KeyEvent.KEYCODE_BACK == keyCode) {
      // Consuming back keeps the user on this screen, so only start_button moves on.
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.start_button:
        openPhoneNumberActivity();
        break;

      default:
        break;
    }

  }

  public final void openPhoneNumberActivity() {
    // guideNone is set before startActivity, so the shared value is already in place when the new
    // screen is launched.
    GuideKeys.guideNone = GuideKeys.SOURCE_GUIDE;
    Intent intent = new Intent(this, PrivateGetAPhoneNumberActivity.class);
    intent.putExtra("jumpClearTop", true);
    this.startActivity(intent);

    // Just to show dialogue after click start btn
    SettingTable.saveBooleanSetting("show3ItemDialogAfterSigin", true, this);

    finish();
  }
}
