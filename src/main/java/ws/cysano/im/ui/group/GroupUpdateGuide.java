/*
 * Guide screen with a single close button. Closing stores false under "isFirstOpenCircle". When
 * "from" is "GroupDetail", the guide just closes with a zoom transition. Otherwise it first starts
 * GroupActivity and then closes the same way.
 */
package ws.cysano.im.ui.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import app.telvivex.db.PreferenceStore;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class GroupUpdateGuide extends BaseActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.group_update_guide);
		Intent intent = getIntent();
		final String from = intent.getStringExtra("from");
		
		Button closeButton = (Button)this.findViewById(R.id.group_update_guide_close_button);
		closeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The preference is written before either branch, so it is stored whichever screen
				// follows.
				PreferenceStore.putBoolean2("isFirstOpenCircle", false, GroupUpdateGuide.this);
				if ("GroupDetail".equals(from)) {
					finishGuide();
					GroupUpdateGuide.this.finish();
				}else {
					startActivity(new Intent(GroupUpdateGuide.this, GroupActivity.class));
					finishGuide();
					GroupUpdateGuide.this.finish();
				}
				
			};
		});
		
	}

    /**
     * Applies the zoom transition when the platform supports overridePendingTransition.
     */
    public final void finishGuide() {
        // overridePendingTransition exists only from API level 5, hence the check against DONUT.
        // Because this is always passed, the activity != null branch is the one that runs.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
            new Object() {
                public void overrideTransition(Activity activity,
                                               int enterAnim, int exitAnim) {
                    if (activity != null) {
                        activity.overridePendingTransition(enterAnim, exitAnim);
                    } else {
                        GroupUpdateGuide.this.overridePendingTransition(enterAnim,
                                exitAnim);
                    }
                }
            }.overrideTransition(this, R.anim.zoomin,
                    R.anim.zoomout);
        }
    }

}
