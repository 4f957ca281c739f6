/*
 * Offers two ways to set up or verify a geo fence: use the current location, or search for an
 * address. Each choice first checks the fine-location permission, retrying itself once it is
 * granted, and then checks the network, showing an error dialog if there is none. The "from" extra
 * selects the target: no value or "modifypwd" opens the setup flow with locationRequestCode, while
 * "resetpwd" opens the verify flow with searchRequestCode and passes on the gpshint and
 * questionIndex extras. An OK result from either closes this screen; only the location code
 * returns the child's data.
 */
package ws.cysano.im.ui.my_account;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.permission.PermissionManager;
import app.ui.dialog.MessageDialog;
import app.util.FileUtils;
import app.util.SoftInputUtil;
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class SuperPasswordSetupGeoFenceChooseActivity extends BaseActivity implements
		View.OnClickListener {
	public String from;
	/**
	 * Code for launches in the setup flow; an OK result is returned with its data.
	 */
	public final int locationRequestCode = 2;
	/**
	 * Code for launches in the "resetpwd" flow; an OK result is returned without data.
	 */
	public final int searchRequestCode = 3;
	/**
	 * gpsHint and questionIndex are read only when "from" is "resetpwd".
	 */
	public String gpsHint;
	public int questionIndex;

	public TextView titleView;
	public TextView tipView;
	public TextView rememberNameView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the app is not initialised, onCreate returns before any layout or views are set up.
		if (!super.isAppInitialized()) {
			return;
		}
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set_super_password_geo_fence_choose_layout);
		// findViews must run first, because readIntentExtras writes to the views it binds.
		findViews();
		readIntentExtras();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case locationRequestCode:

				if (resultCode == RESULT_OK) {
					// The child's data is forwarded to this screen's caller.
					setResult(RESULT_OK, data);
					this.finish();
				}
				break;
			case searchRequestCode:
				if (resultCode == RESULT_OK) {
					// Only RESULT_OK is returned here; the child's data is not passed on.
					setResult(RESULT_OK);
					this.finish();
				}
				break;

			default:
				break;
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.common_title_back_rl:
				SoftInputUtil.hideKeyboard(this);
				this.finish();
				break;
			case R.id.geo_fence_use_my_location:
				useMyLocation();
				break;
			case R.id.geo_fence_enter_an_address:
				enterAddress();
				break;
		}
	}

	public final void enterAddress() {
		String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
		PermissionManager permissionManager = PermissionManager.getInstance();
		// When checkAndRequest returns false, the method stops here; onAllowed runs enterAddress
		// again, and a denial does nothing.
		if (!permissionManager.checkAndRequest("SuperPasswordSetupGeoFenceSearch", "location", true, permissions, new PermissionManager.ResultCallback() {
			@Override
			public void onAllowed(PermissionManager.RequestResult result) {
				enterAddress();
			}

			@Override
			public void onDenied(PermissionManager.RequestResult result, boolean neverAsk) {

			}
		}, this)) {
			return;
		}
		if (FileUtils.isNetworkAvailable(this)) {
			Intent intent = new Intent(SuperPasswordSetupGeoFenceChooseActivity.this, SuperPasswordSearchActivity.class);

			// "modifypwd" is passed on only when set, so an empty "from" reaches the search screen
			// without the extra. Any value other than these three launches nothing.
			if ("modifypwd".equals(from) || TextUtil.isEmpty(from)) {
				if ("modifypwd".equals(from)) {
					intent.putExtra("from", "modifypwd");
				}
				startActivityForResult(intent, locationRequestCode);
			} else if ("resetpwd".equals(from)) {
				// The "resetpwd" flow carries the hint and question index on to the search screen.
				intent.putExtra("from", "resetpwd");
				intent.putExtra("gpshint", gpsHint);
				intent.putExtra("questionIndex", questionIndex);
				startActivityForResult(intent, searchRequestCode);
			}
		} else {
			MessageDialog messageDialog = new MessageDialog(
					SuperPasswordSetupGeoFenceChooseActivity.this);
			messageDialog.setTitle(R.string.net_error_title);
			messageDialog.setMessage(R.string.net_error2);
			messageDialog.setSingleButton(R.string.ok, null);
			messageDialog.show();
		}
	}

	public final void useMyLocation() {
		String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
		PermissionManager permissionManager = PermissionManager.getInstance();
		// Same permission pattern as enterAddress; granting runs useMyLocation again.
		if (!permissionManager.checkAndRequest("SuperPasswordSetupGeoFenceClick", "location", true, permissions, new PermissionManager.ResultCallback() {
			@Override
			public void onAllowed(PermissionManager.RequestResult result) {
				useMyLocation();
			}

			@Override
			public void onDenied(PermissionManager.RequestResult result, boolean neverAsk) {

			}
		}, this)) {
			return;
		}

		if (FileUtils.isNetworkAvailable(this)) {
			// Stays null when "from" has another value, and then nothing is launched.
			Intent intent = null;
			if ("modifypwd".equals(from) || TextUtil.isEmpty(from)) {
				intent = new Intent(SuperPasswordSetupGeoFenceChooseActivity.this, SuperPasswordSecurityLocationActivity.class);
				if ("modifypwd".equals(from)) {
					intent.putExtra("from", "modifypwd");
				}
				startActivityForResult(intent, locationRequestCode);
			} else if ("resetpwd".equals(from)) {
				// The "resetpwd" flow goes straight to the verify-location screen with the hint
				// and question index.
				intent = new Intent(SuperPasswordSetupGeoFenceChooseActivity.this, ReSetSuperPasswordVeryifyLocationActivity.class);
				intent.putExtra("from", "resetpwd");
				intent.putExtra("gpshint", gpsHint);
				intent.putExtra("questionIndex", questionIndex);
				startActivityForResult(intent, searchRequestCode);
			}
		} else {
			MessageDialog messageDialog = new MessageDialog(
					SuperPasswordSetupGeoFenceChooseActivity.this);
			messageDialog.setTitle(R.string.net_error_title);
			messageDialog.setMessage(R.string.net_error2);
			messageDialog.setSingleButton(R.string.ok, null);
			messageDialog.show();
		}
	}

	public final void readIntentExtras() {
		Intent intent = getIntent();
		from = intent.getStringExtra("from");
		// The "resetpwd" flow switches the title and tip text and shows the remembered name from
		// gpshint.
		if ("resetpwd".equals(from)) {
			titleView.setText(R.string.Key_6422_verify_geo);
			gpsHint = intent.getStringExtra("gpshint");
			// Defaults to 0 when the extra is missing.
			questionIndex = intent.getIntExtra("questionIndex", 0);
			tipView.setText(R.string.Key_6427_remember_name_colon);
			rememberNameView.setVisibility(View.VISIBLE);
			rememberNameView.setText(gpsHint);
		}
	}

	public final void findViews() {
		titleView = (TextView) findViewById(R.id.common_title_tv);
		// Default title; readIntentExtras replaces it for the "resetpwd" flow.
		titleView.setText(R.string.Key_6415_set_up_geo_fence);
		tipView = (TextView) findViewById(R.id.geo_fence_choose_tip);
		rememberNameView = (TextView) findViewById(R.id.geo_fence_remember_name);
	}
}
