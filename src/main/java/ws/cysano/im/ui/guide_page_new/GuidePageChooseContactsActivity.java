/*
 * Offers two ways to start a private chat. btn_1 opens the private phone number manager, but only
 * while PhoneNumberGiftController reports idle; btn_2 opens the add-friend screen. Both children
 * are started with request code 0. When either returns RESULT_OK, onActivityResult closes this
 * screen with RESULT_OK, passing the success up to whoever started it.
 */
package ws.cysano.im.ui.guide_page_new;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics.AnalyticsReporter;
import app.analytics.PurchaseTracker;
import app.guide.GuideKeys;
import app.telvivex.gift.PhoneNumberGiftController;
import app.util.Logger;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.friends.AddFriendActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class GuidePageChooseContactsActivity extends BaseActivity implements View.OnClickListener{
  public TextView firstOption;
  public TextView secondOption;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.guide_page_choose_2_to_1);
    setCommonTitle(this.getString(R.string.Key_6522_private_chat));
    bindViews();
    reserveSetup();
  }

  public final void reserveSetup() {
  }

  @Override
  public void onClick(View v) {
    Intent intent = null;
    switch (v.getId()) {
      case R.id.btn_1:
        if (PhoneNumberGiftController.getInstance().isIdle()) {
          // Sets the shared GuideKeys.guideNone to the compose source before the analytics calls
          // and the launch.
          GuideKeys.guideNone = GuideKeys.SOURCE_COMPOSE;

          AnalyticsReporter.sendLogEvent(this, "Private Number", "Compose获取号码", null, 0L);
          PurchaseTracker.recordPrimaryPurchase("sms_to_select_country_view", "ss");

          intent = new Intent();
          intent.setClass(this, PrivatePhoneNumberManagerActivity.class);
          startActivityForResult(intent, 0);
        } else {
          // When the gift controller is not idle, the screen stays where it is, writes a log line
          // and shows a short toast instead of navigating.
          Logger.logInfo("GuidePageChooseContactsActivity", "can not enter TelviVex");
          Toast.makeText(this, this.getString(R.string.Key_7000), Toast.LENGTH_SHORT).show();
        }
        return;

      case R.id.btn_2:
        intent = new Intent();
        intent.setClass(this, AddFriendActivity.class);
        startActivityForResult(intent, 0);
        return;

      // The title bar's back area closes the screen without setting a result.
      case R.id.common_title_back_rl:
        finish();
        break;
      default:
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 0 is shared by both buttons, so either child finishing OK closes this screen,
    // while a cancel leaves it open. setResult passes no Intent, so extras from the child are not
    // forwarded.
    if (requestCode == 0) {
      if (resultCode == RESULT_OK) {
        setResult(RESULT_OK); 
        finish();
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  public final void bindViews() {
    firstOption = findViewById(R.id.choose_contacts_11_textview);
    secondOption = findViewById(R.id.choose_contacts_21_textview);
  }
}
