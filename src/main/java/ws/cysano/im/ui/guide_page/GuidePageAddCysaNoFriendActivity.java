/*
 * Guide screen that opens AddFriendActivity and, when that screen returns RESULT_OK, sets
 * RESULT_OK on itself and closes, so a success reaches this screen's own caller.
 */
package ws.cysano.im.ui.guide_page;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.friends.AddFriendActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class GuidePageAddCysaNoFriendActivity extends BaseActivity implements OnClickListener {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.guide_page_add_cysano_friend);
		this.setCommonTitle(getString(R.string.Key_6002_add_cysano_friends));
		initViews();
		initData();
	}
	
	public final void initViews() {
	}
	
	public final void initData() {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_back_rl: {
			finish();
		}
			break;

		case R.id.no_friend_add_btn: {
			Intent intent = new Intent();
			intent.setClass(this, AddFriendActivity.class);
			// Request code 0 is the value onActivityResult checks; any other code would stop the
			// success result from being passed back.
			startActivityForResult(intent, 0);
		}
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed return leaves this guide open, so the user can try again or go
		// back.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
