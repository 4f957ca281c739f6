/*
 * Lets the user pick one of three chat font sizes and stores the choice in the current user's
 * ChatPersonalSettings record at once. On creation the stored extra value chooses which tick to
 * show. Each row tap then shows only that row's tick and writes 0, 1 or 2 through updateFontSize,
 * matching how initViews reads it back.
 */
package ws.cysano.im.ui.others;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.telvivex.db.ChatPersonalSettings;
import app.session.UserSession;
import j.a.a.g.model.NumberInfo;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * this Activity is for setting font size configuration of chatting, the condition would be saved.
 */
public class ChatFontSizeActivity extends BaseActivity implements OnClickListener {

	public RelativeLayout normalLayout;
	public RelativeLayout middleLayout;
	public RelativeLayout largeLayout;

	public ImageView normalCheck;
	public ImageView middleCheck;
	public ImageView largeCheck;

	public final void initViews() {
		this.normalLayout = (RelativeLayout) findViewById(R.id.appear_fontsize_normal_relativelayout);
		this.normalLayout.setOnClickListener(this);

		this.middleLayout = (RelativeLayout) findViewById(R.id.appear_fontsize_middle_relativelayout);
		this.middleLayout.setOnClickListener(this);

		this.largeLayout = (RelativeLayout) findViewById(R.id.appear_fontsize_large_relativelayout);
		this.largeLayout.setOnClickListener(this);

		this.normalCheck = (ImageView) findViewById(R.id.appear_fontsize_normal_imageview);
		this.middleCheck = (ImageView) findViewById(R.id.appear_fontsize_middle_imageview);
		this.largeCheck = (ImageView) findViewById(R.id.appear_fontsize_large_imageview);

		NumberInfo chatPersonalSettings = ChatPersonalSettings.getOrCreate(this,
				UserSession.getInstance().getCurrentUserId());
		// Values are mapped 0 to normal, 1 to middle, and anything else, such as 2 or 5, to large.
		int extra = chatPersonalSettings.extra;

		// Only one tick is made visible here; the other two keep whatever visibility the layout
		// gives them.
		if (extra == 0) {
			normalCheck.setVisibility(View.VISIBLE);
		} else if (extra == 1) {
			middleCheck.setVisibility(View.VISIBLE);
		} else {
			largeCheck.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			// Each tap is saved immediately, with no confirm step, so leaving by back keeps the
			// last choice.
			case R.id.appear_fontsize_normal_relativelayout:
				normalCheck.setVisibility(View.VISIBLE);
				middleCheck.setVisibility(View.INVISIBLE);
				largeCheck.setVisibility(View.INVISIBLE);
				ChatPersonalSettings.updateFontSize(this,
						UserSession.getInstance().getCurrentUserId(), 0);
				break;

			case R.id.appear_fontsize_middle_relativelayout:
				normalCheck.setVisibility(View.INVISIBLE);
				middleCheck.setVisibility(View.VISIBLE);
				largeCheck.setVisibility(View.INVISIBLE);
				ChatPersonalSettings.updateFontSize(this,
						UserSession.getInstance().getCurrentUserId(), 1);
				break;

			case R.id.appear_fontsize_large_relativelayout:
				normalCheck.setVisibility(View.INVISIBLE);
				middleCheck.setVisibility(View.INVISIBLE);
				largeCheck.setVisibility(View.VISIBLE);
				ChatPersonalSettings.updateFontSize(this,
						UserSession.getInstance().getCurrentUserId(), 2);
				break;

			case R.id.common_title_back_rl:
				finish();
				break;

			default:
				break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat_font_set);
		setCommonTitle(getString(R.string.appearance_chatfont));
		initViews();
	}
}
