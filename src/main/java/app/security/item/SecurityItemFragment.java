/*
 * Shows one page of a security-feature showcase: a picture, a title and a description chosen by
 * the page index passed at creation. onCreateView inflates the layout. onActivityCreated then
 * finds the views, sizes the picture and fills them for the stored index. Indexes 0 to 6 each map
 * to one feature. All titles and the descriptions for 0, 4, 5 and 6 are literal text, while the
 * descriptions for 1 to 3 come from string resources.
 */
package app.security.item;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.dialog.ConnectStatusFragment;
import app.util.display.DisplayUtil;

import ws.cysano.burnerline.R;

public class SecurityItemFragment extends ConnectStatusFragment {
    public ImageView picView;
    public TextView titleView;
    public TextView descView;
    /**
     * Page index read from the arguments; bindContent switches on it.
     */
    public int position;

    /**
     * The index is stored under the key "itemCounts" in the arguments Bundle, which the framework
     * keeps across fragment recreation, so the page is rebuilt with the same content.
     */
    public static SecurityItemFragment newInstance(int itemCounts) {
        SecurityItemFragment f = new SecurityItemFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("itemCounts", itemCounts);
        f.setArguments(bundle);
        return f;
    }

    /**
     * Order matters: bindViews must fill the view fields before loadItem writes into them, and
     * getView() is non-null only once onCreateView has returned.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindViews();
        setupListeners();
        loadItem();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_security_item_view, container, false);
        return view;
    }

    /**
     * Despite its name, this returns the page index. With no arguments it falls back to 0, which
     * shows the first feature.
     */
    public int getItemCounts() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            return bundle.getInt("itemCounts");
        } else {
            return 0;
        }
    }

    public final void loadItem() {
        position = getItemCounts();
        bindContent();
    }

    public final void bindViews() {
        picView = (ImageView) getView().findViewById(R.id.item_pic_view);
        titleView = (TextView) getView().findViewById(R.id.title_view);
        descView = (TextView) getView().findViewById(R.id.desc_view);

        // The picture's height is set to 28% of the screen height, truncated, so a 2000-pixel-tall
        // screen gives 560 pixels. The existing layout params object is changed in place.
        ViewGroup.LayoutParams lp = picView.getLayoutParams();
        int height = (int) (DisplayUtil.getScreenHeight(getActivity()) * 0.28);
        lp.height = height;
    }

    public final void setupListeners() {
    }

    public void bindContent() {
        // An index outside 0 to 6 matches no case and leaves the views as inflated.
        switch (position) {
            case 0:
                titleView.setText("Intruder Detection");
                descView.setText("A picture will be taken once intrusion is detected.");
                picView.setImageResource(R.drawable.security_fragment_detection_pic);
                break;


            case 1:
                titleView.setText("Secure Cloud");
                descView.setText(getString(R.string.key_security_cloud_desc));
                picView.setImageResource(R.drawable.security_fragment_secure_cloud_pic);
                break;

            case 2:
                titleView.setText("Mask Screen");
                descView.setText(getString(R.string.key_security_shake_desc));
                picView.setImageResource(R.drawable.security_fragment_maskscreen_pic);
                break;

            case 3:
                titleView.setText("Mutiple Password");
                descView.setText(getString(R.string.key_security_pass_desc));
                picView.setImageResource(R.drawable.security_fragment_password_pic);
                break;

            case 4:
                titleView.setText("Smart Lockout");
                descView.setText("Your screen will be automatically locked up if there is no operation within a few minutes.");
                picView.setImageResource(R.drawable.security_fragment_lockout_pic);
                break;

            case 5:
                titleView.setText("Magical Notification");
                descView.setText("You can set up personalized notifications for incoming messages!");
                picView.setImageResource(R.drawable.security_fragment_notification_pic);
                break;

            case 6:
                titleView.setText("Call Screen");
                descView.setText("You can set up a blacklist to block unwanted incoming calls, and a whitelist allowing only people on the list to reach you.");
                picView.setImageResource(R.drawable.security_fragment_call_screen_pic);
                break;
        }
    }
}
