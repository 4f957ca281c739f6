package ws.cysano.im.ui.newfriends;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import app.contacts.fragment.ContactMainFragment;

import ws.cysano.im.ui.view.BaseActivity;

/**
 * The friends screen: private and phone contacts (ContactMainFragment). The contact detail, import
 * and profile screens it opens for a result name it as their result's target; their results reach
 * the fragment that asked for them.
 */
public class FriendActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!super.isAppInitialized()) {
			return;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		FrameLayout container = new FrameLayout(this);
		container.setId(View.generateViewId());
		setContentView(container);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(container.getId(), ContactMainFragment.newInstance())
					.commit();
		}
	}
}
