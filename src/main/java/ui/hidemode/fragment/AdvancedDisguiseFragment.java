/*
 * Shows a promotional page with a scaled image, a fading icon and a bottom button that opens the
 * hidden-mode password screen. onCreate records the shorter display side, and onCreateView uses it
 * to size the image and builds the looping fade. onPause and onResume cancel and restart that same
 * animation object. updateButtonState runs at view creation and on each resume, and hides or
 * disables the button depending on premium purchase, trial state and whether the app is already
 * hidden.
 */
package ui.hidemode.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.launcher.HideAppUtil;
import app.premium.util.PremiumFeatures;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.hidemode.HideSetPasswordActivity;

public class AdvancedDisguiseFragment extends Fragment implements
        View.OnClickListener {

    public ImageView imageView;
    public ImageView iconView;
    public Button bottomButton;
    /**
     * Shorter of the display's height and width, so the image fits in portrait or landscape; it is
     * set in onCreate, before onCreateView reads it.
     */
    public int screenSize;
    public Animation animation;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bottom_button:
                Intent intent = new Intent();
                // Only the bottom button is handled; the target activity is resolved against the
                // application context.
                intent.setClass(getActivity().getApplicationContext(), HideSetPasswordActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int height = display.getHeight();
        int width = display.getWidth();
        screenSize = height > width ? width : height;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated with a null parent, so its root does not take layout params from
        // the pager container.
        View view = inflater.inflate(R.layout.advancedisguisefragment_layout, null);
        imageView = (ImageView) view.findViewById(R.id.image_view);
        bottomButton = (Button) view.findViewById(R.id.bottom_button);
        bottomButton.setOnClickListener(this);
        iconView = (ImageView) view.findViewById(R.id.icon_view);

        // keep the image at a 461:355 aspect ratio
        int size = screenSize - 8;
        // For example, a 1080-pixel short side gives size 1072 and height 1072 * 355 / 461 =
        // 825.5, which the cast truncates to 825.
        int height = (int) ((float) size * 355.0f / 461.0f);

        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.height = height;
        params.width = size;
        imageView.setLayoutParams(params);

        // setup animation.
        animation = new AlphaAnimation(1.0f, 0.0f);
        // Fades from opaque to transparent over 1.5 s after a 0.5 s delay, and repeats until
        // onPause cancels it.
        animation.setDuration(1500);
        animation.setStartOffset(500);
        animation.setRepeatCount(Animation.INFINITE);
        animation.start();
        iconView.setAnimation(animation);

        updateButtonState();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        animation.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resetting before start makes the fade begin again from full opacity after the cancel in
        // onPause.
        animation.reset();
        animation.start();

        updateButtonState();
    }

    /**
     * Purchasers and active-trial users lose the button once the app is hidden, and trial users
     * also lose it when the trial has expired. Users with neither keep it visible but greyed and
     * unclickable. Nothing here sets the button back to VISIBLE, so GONE lasts for the life of the
     * view.
     */
    public void updateButtonState() {
        if (PremiumFeatures.isPremiumPurchased()) {
            boolean isInceptorEnabled = HideAppUtil.isHidden();
            if (isInceptorEnabled) {
                bottomButton.setVisibility(View.GONE);
            }
        } else if (PremiumFeatures.isPremiumInUse()) {
            if (PremiumFeatures.isTrialExpired()) {
                bottomButton.setVisibility(View.GONE);
            } else {
                if (HideAppUtil.isHidden()) {
                    bottomButton.setVisibility(View.GONE);
                }
            }
        } else {
            bottomButton.setBackgroundResource(R.drawable.bluebutton_no);
            bottomButton.setClickable(false);
        }
    }
}
