/*
 * Lists lock-screen related rows for notification style, lock-screen background and multiple
 * passwords, each opening its own settings activity when tapped. onCreateView binds the rows and
 * registers this fragment as their click listener only for premium purchasers. Other users see the
 * rows without compound drawables and with no listener. The notification title, its content view
 * and the divider images are hidden when the session's chat settings turn notification content
 * off.
 */
package ui.hidemode.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.session.UserSession;
import app.premium.util.PremiumFeatures;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.notification_set.NotifyPersonalizeActivity;
import ws.cysano.im.ui.others.AppearanceActivity;
import ws.cysano.im.ui.others.SetPasswordsActivity;

public class LockScreenSettingsFragment extends Fragment implements
        View.OnClickListener {

    public TextView notifyName;
    public TextView lockScreenPic;
    public TextView multiPassword;
    public TextView contentUpView;
    public ImageView line1View;
    public ImageView line2View;
    public ImageView imageUpView;

    @Override
    public void onClick(View v) {
        // The intent is built before the switch; an id other than the three rows starts nothing.
        Intent intent = new Intent();
        // Each target activity class is resolved against the application context, but the
        // fragment's own startActivity launches it.
        Context context = getActivity().getApplicationContext();
        switch (v.getId()) {
            case R.id.notify_content_title:// set notify style
                intent.setClass(context, NotifyPersonalizeActivity.class);
                startActivity(intent);
                break;
            case R.id.lockscrn_pic:// set lockscreen background
                intent.setClass(context, AppearanceActivity.class);
                startActivity(intent);
                break;
            case R.id.multi_pwd: // set multi passwords.
                intent.setClass(context, SetPasswordsActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lockscrnfragment_layout, null);

        // This title row is the click target for the notification style screen and is also among
        // the views hidden below.
        notifyName = (TextView) view.findViewById(R.id.notify_content_title);

        lockScreenPic = (TextView) view.findViewById(R.id.lockscrn_pic);

        multiPassword = (TextView) view.findViewById(R.id.multi_pwd);

        contentUpView = (TextView) view.findViewById(R.id.content_up);
        line1View = (ImageView) view.findViewById(R.id.line1);
        line2View = (ImageView) view.findViewById(R.id.line2);
        imageUpView = (ImageView) view.findViewById(R.id.image_view_up);

        // Without a listener, taps do nothing for non-purchasers. Passing nulls to
        // setCompoundDrawables removes any icons the layout placed beside the row text.
        if (PremiumFeatures.isPremiumPurchased()) {
            notifyName.setOnClickListener(this);
            lockScreenPic.setOnClickListener(this);
            multiPassword.setOnClickListener(this);

        } else {

            notifyName.setCompoundDrawables(null, null, null, null);
            lockScreenPic.setCompoundDrawables(null, null, null, null);

            multiPassword.setCompoundDrawables(null, null, null, null);
        }

        // hide the notification part when the setting is off
        if (!UserSession.getInstance().getChatSettings().showNotifyContent) {
            contentUpView.setVisibility(View.GONE);
            line1View.setVisibility(View.GONE);
            line2View.setVisibility(View.GONE);
            imageUpView.setVisibility(View.GONE);
            notifyName.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
