/*
 * Shows the mobile number linked to the account, read from the session's settings store, and opens
 * RemoveNOConfirmActivity when the remove button is tapped; the title back button closes the
 * screen. The number is read once in onCreate, so it shows what was stored when the screen opened.
 */
package ws.cysano.im.ui.friends;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.session.UserSession;
import user.profile.UserProfile;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class RemoveNumberActivity extends BaseActivity implements OnClickListener {


	public Button removeButton;

	public UserSession userSession;

	public UserProfile phoneNumberInfo;

	public TextView numberView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.remove_phoneno);

		setCommonTitle(getString(R.string.cancel_link_phone_number));

		initViews();
		// initViews must run first so numberView exists before the number is set.
		initPhoneNumber();
	}

	public final void initPhoneNumber() {
		userSession = UserSession.getOrCreate(this);
		phoneNumberInfo = userSession.getSettingsStore();
		numberView.setText(phoneNumberInfo.mobile);
	}

	public final void initViews() {
		removeButton = (Button) this.findViewById(R.id.remove_phoneno_button);
		this.removeButton.setOnClickListener(this);

		numberView = (TextView) findViewById(R.id.remove_phoneno_show_number);

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onClick(View v) {
		
		int keyId = v.getId();
		switch (keyId) {
		case R.id.remove_phoneno_button :
			Intent intent = new Intent();
			intent.setClass(this,RemoveNOConfirmActivity.class);
			// This screen is not finished here, so backing out of the confirm screen returns to
			// it.
			this.startActivity(intent);
			break;
			
		case R.id.common_title_back_rl:
			finish();
			break;

		default:
			break;
		}
	}
}
