/*
 * Shows a four-page guide in a horizontal pager and closes when the user taps a page's delete
 * button or slides past the pager's edge. onCreate finds the pager first, because
 * inflateNavigationPages adds each inflated page to it and the exit listener is set on it. After
 * all pages are added, the tip texts of the first three pages get an icon prefix from
 * ContactSearchUtils: two tips on the first page and three each on the second and third, while the
 * fourth page is left as inflated.
 */
package ws.cysano.im.ui.contacts;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.contacts.search.ContactSearchUtils;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.HorizontalPager;

public class ContactNavigationActivity extends BaseActivity implements View.OnClickListener {
	private HorizontalPager pager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.navigaion_layout);
		initViews();
		inflateNavigationPages();
		pager.setExitListener(new HorizontalPager.SlideExitListener() {

			@Override
			public void exit() {
				// The transition is overridden right after finish so it applies to this activity's
				// closing; the delete-button path finishes with the default animation.
				finish();
				runExitAnimation(ContactNavigationActivity.this);
			}
		});
	}

	private void inflateNavigationPages() {
		// Pages are kept by index so their tip views can be reached after the loop; the array size
		// must match the four layouts.
		View[] pages = new View[4];
		int[] resources = new int[] { R.layout.navigaion1, R.layout.navigaion2, R.layout.navigaion3, R.layout.navigaion4 };
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < resources.length; i++) {
			View view = inflater.inflate(resources[i], null);
			// Each page layout needs a Button with this id, or the cast or the listener call fails
			// for that page.
			View del = view.findViewById(R.id.navigation_del_btn);
			((Button) del).setOnClickListener(this);
			pager.addView(view);
			pages[i] = view;
		}

		View page = pages[0];
		TextView txt1 = (TextView) page.findViewById(R.id.navigation_content_tip1);
		CharSequence span = ContactSearchUtils.createIconPrefixSpan(txt1.getText().toString(), R.drawable.navigation_tip1, this, txt1);
		txt1.setText(span);

		TextView txt2 = (TextView) page.findViewById(R.id.navigation_content_tip2);
		span = ContactSearchUtils.createIconPrefixSpan(txt2.getText().toString(), R.drawable.navigation_tip2, this, txt2);
		txt2.setText(span);

		// Pages 1 and 2 carry a third tip, tip3, that page 0 does not get.
		page = pages[1];
		txt1 = (TextView) page.findViewById(R.id.navigation_content_tip1);
		span = ContactSearchUtils.createIconPrefixSpan(txt1.getText().toString(), R.drawable.navigation_tip1, this, txt1);
		txt1.setText(span);

		txt2 = (TextView) page.findViewById(R.id.navigation_content_tip2);
		span = ContactSearchUtils.createIconPrefixSpan(txt2.getText().toString(), R.drawable.navigation_tip2, this, txt2);
		txt2.setText(span);

		TextView txt3 = (TextView) page.findViewById(R.id.navigation_content_tip3);
		span = ContactSearchUtils.createIconPrefixSpan(txt3.getText().toString(), R.drawable.navigation_tip3, this, txt3);
		txt3.setText(span);

		page = pages[2];
		txt1 = (TextView) page.findViewById(R.id.navigation_content_tip1);
		span = ContactSearchUtils.createIconPrefixSpan(txt1.getText().toString(), R.drawable.navigation_tip1, this, txt1);
		txt1.setText(span);

		txt2 = (TextView) page.findViewById(R.id.navigation_content_tip2);
		span = ContactSearchUtils.createIconPrefixSpan(txt2.getText().toString(), R.drawable.navigation_tip2, this, txt2);
		txt2.setText(span);

		txt3 = (TextView) page.findViewById(R.id.navigation_content_tip3);
		span = ContactSearchUtils.createIconPrefixSpan(txt3.getText().toString(), R.drawable.navigation_tip3, this, txt3);
		txt3.setText(span);
	}

	private void initViews() {
		pager = (HorizontalPager) findViewById(R.id.navigation_pager_layout);
	}

	private static void runExitAnimation(ContactNavigationActivity contactNavigationActivity) {
		contactNavigationActivity.applyExitAnimation();
	}

	private void applyExitAnimation() {
		int version = Build.VERSION.SDK_INT;
		// overridePendingTransition exists from API level 5, so older versions keep the default
		// animation.
		if (version > 4) {
			new overridePendingTransitionHelper().overridePending(this, R.anim.push_left_in, R.anim.push_left_out);
		}
	}

	class overridePendingTransitionHelper {
		public void overridePending(Activity activity, int animIn, int animOut) {
			// A null activity falls back to the enclosing activity's own transition.
			if (activity != null) {
				activity.overridePendingTransition(animIn, animOut);
			} else {
				overridePendingTransition(animIn, animOut);
			}
		}
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
