/*
 * Introduces the private phone number feature with texts from ConsentHelper and a button to get a
 * number. The optional "from" extra, read once in onCreate, decides whether the visit counts as
 * the guide: it sets the GuideKeys.guideNone value and controls whether newTelviVexGuideOnce is
 * saved. Getting a number is allowed only while PhoneNumberGiftController reports idle; otherwise
 * a toast is shown and nothing changes.
 */
package ws.cysano.im.ui.guide_page_new;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics.AnalyticsReporter;
import app.telvivex.db.SettingTable;
import app.consent.ConsentHelper;
import app.guide.GuideKeys;
import app.telvivex.gift.PhoneNumberGiftController;
import app.util.Logger;
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class GuidePageNewTelviVexActivity extends BaseActivity implements View.OnClickListener{

    /**
     * This is null when the launching Intent carries no "from" string extra. It is read in
     * onCreate after the texts are filled, and it is used only in onClick.
     */
    public String fromSource;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.guide_page_new_text_3_views_3_us);
        setCommonTitle(getString(R.string.Key_6120_private_phone_number));
        showFeatureTexts();
        readFromExtra();
    }

    public final void readFromExtra(){
        fromSource = getIntent().getStringExtra("from");
    }

    public final void showFeatureTexts() {
        TextView privateCallingLabel = findViewById(R.id.private_text_annoymous_tv);
        privateCallingLabel.setText(ConsentHelper.getAnonymousText(this));
        TextView privateCallingConnectionTv = findViewById(R.id.private_text_connection_tv);
        privateCallingConnectionTv.setText(ConsentHelper.getConnectionText(this));
        // The shared title's back area is hidden, and choose_contacts_top_left_btn is the close
        // control handled in onClick.
        findViewById(R.id.common_title_back_rl).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.choose_contacts_top_left_btn:
                finish();
                break;
            case R.id.select_phone_number_button:
                if (PhoneNumberGiftController.getInstance().isIdle()) {
                    // An empty or missing source records SOURCE_GUIDE and persists
                    // newTelviVexGuideOnce. Any other source only sets SOURCE_OTHER and saves
                    // nothing.
                    if(TextUtil.isEmpty(fromSource)) {
                        GuideKeys.guideNone = GuideKeys.SOURCE_GUIDE;
                        SettingTable.saveBooleanSetting(GuideKeys.newTelviVexGuideOnce, true, GuidePageNewTelviVexActivity.this);
                    } else {
                        GuideKeys.guideNone = GuideKeys.SOURCE_OTHER;
                    }
                    AnalyticsReporter.sendLogEvent(this, "Private Number", "点击私密号码行事件(更多)-引导", null, 0L);
                    Intent intent = new Intent();
                    // The manager screen is started with request code 0, and this activity
                    // finishes right after the launch.
                    intent.setClass(GuidePageNewTelviVexActivity.this, PrivatePhoneNumberManagerActivity.class);
                    startActivityForResult(intent, 0);
                    finish();
                } else {
                    // When the gift controller is not idle, neither guideNone nor the saved flag
                    // is touched; only a log line and a toast follow.
                    Logger.logInfo("GuidePageNewTelviVexActivity", "can not enter TelviVex");
                    Toast.makeText(this, this.getString(R.string.Key_7000), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0 with RESULT_OK is forwarded, and without data; super still runs for
        // every result.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


}
