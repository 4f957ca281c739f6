/*
 * Shows a guide screen for adding a private phone number and sends the user on to
 * PrivatePhoneNumberManagerActivity. The add button starts that activity for a result with a
 * push-left transition, and the title back button just finishes. A receiver registered in onCreate
 * and unregistered in onDestroy watches for the package-details broadcast. When that broadcast
 * arrives, the screen sets RESULT_OK and closes, so the caller sees success.
 */
package ws.cysano.im.ui.call;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class AddTelviVexGuideActivity extends BaseActivity implements
		OnClickListener {
	private final int requestCode = 101;
	/**
	 * Only the package-details action gets here, because the filter admits nothing else, so the
	 * equals check tests the same string a second time.
	 */
	private BroadcastReceiver detailsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS")) {
				AddTelviVexGuideActivity.this.setResult(RESULT_OK);
				onBackPressed();
			}
		}
	};

	private void registerDetailsReceiver() {
		IntentFilter intentFilter = new IntentFilter(
				"ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
		registerReceiver(detailsReceiver, intentFilter);
	}
	
	private void initViews() {
	}
	
	/**
	 * Applies the given enter and exit animation pair through overridePendingTransition, but
	 * only when SDK_INT is above 4.
	 */
	private void overrideTransition(final int enterAnim, final int exitAnim) {
		// DONUT is API level 4, so the transition is applied from API 5 onward.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
			new Object() {        
			       public void apply(Activity activity,
			    		   final int enterAnim, 
			    		   final int exitAnim) {  
			    	   
			   			if ( activity != null) {
			   				activity.overridePendingTransition(enterAnim, exitAnim);
			   			}else {
			   				AddTelviVexGuideActivity.this.overridePendingTransition(enterAnim, exitAnim);
			   			}
			    	        
			        }
		       }.apply(this, enterAnim, exitAnim);
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private void initData() {
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.common_title_back_rl:
			onBackPressed();
			break;
		case R.id.add_pri_num_btn:
			Intent intent = new Intent(this, PrivatePhoneNumberManagerActivity.class);
			// The field requestCode (101) tags this request; onActivityResult has a parameter of
			// the same name that hides the field there.
			startActivityForResult(intent, requestCode);
			overrideTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_private_number_guide);
		setCommonTitle(getString(R.string.Key_6120_private_phone_number));
		initViews();
		initData();
		registerDetailsReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is registered in onCreate, so this unregister matches it at the end of the
		// activity's life.
		if (detailsReceiver != null) {
			unregisterReceiver(detailsReceiver);
		}
	}
}
