package ws.cysano.im.ui.contacts;

import android.os.Bundle;

import java.util.Arrays;

import app.util.PhoneCallUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Sends the invite text to several chosen numbers at once. The "deviceID" extra is the invite
 * link put into invite_message_content, "phones" the numbers and "names" their contact names;
 * the message goes out through the SMS composer with every number as a recipient, and RESULT_OK
 * tells the caller it was handed over.
 */
public class SendSmsActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!super.isAppInitialized()) {
			return;
		}
		String deviceId = getIntent().getStringExtra("deviceID");
		String[] phones = getIntent().getStringArrayExtra("phones");
		if (phones != null && phones.length > 0) {
			String message = String.format(getResources().getString(R.string.invite_message_content), deviceId);
			PhoneCallUtil.sendGroupSms(this, Arrays.asList(phones), message);
			setResult(RESULT_OK);
		}
		finish();
	}
}
