/*
 * Shows an introduction page for a filter feature, with an image and two text views, where the
 * first text can open the private phone number manager. onCreate measures the display and turns
 * the "Mode" argument, or saved state when there are no arguments, into an image resource id.
 * onCreateView applies that id and makes the first text clickable only for premium purchasers who
 * have at least one private number. onSaveInstanceState stores the current image resource id under
 * "Mode".
 */
package ui.hidemode.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.session.UserSession;
import app.telvivex.db.TelviVexTableOperation;
import app.premium.util.PremiumFeatures;
import app.util.TelviVexUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;

public class TelviVexFragment extends Fragment implements View.OnClickListener {

    public ImageView imageView;
    public TextView textView1;
    public TextView textView2;
    public int screenSize;
    /**
     * Only mode 2 assigns a resource in setImageForMode, and it is this same default, so other
     * modes keep it.
     */
    public int imageResourceId = R.drawable.advan_filter_intruduct;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.text_view1) {
            Context context = getActivity().getApplicationContext();
            // Opens the manager when the current user has an active entry or the feature is
            // unsupported on this device; otherwise the tap does nothing.
            if (TelviVexTableOperation.hasActiveTelviVex(String.valueOf(UserSession.getInstance()
                    .getCurrentUserId()))
                    || !TelviVexUtil.isFeatureSupported(context)) {
                Intent intent = new Intent(context, PrivatePhoneNumberManagerActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int height = display.getHeight();
        int width = display.getWidth();
        screenSize = height > width ? width : height;

        if (arguments != null) {
            setImageForMode(arguments.getInt("Mode"));
        } else if (savedInstanceState != null) {
            setImageForMode(savedInstanceState.getInt("Mode"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.privatenum_fragment_layout, null);

        imageView = (ImageView) view.findViewById(R.id.image_view);

        textView1 = (TextView) view.findViewById(R.id.text_view1);

        textView2 = (TextView) view.findViewById(R.id.text_view2);

        imageView.setImageResource(imageResourceId);

        // The filter title and tip are written only when the filter image is the one shown.
        if (imageResourceId == R.drawable.advan_filter_intruduct) {
            textView1.setText(R.string.advan_ver_filter);
            textView2.setText(R.string.advan_ver_filter_tip);
        }

        // Non-purchasers, and purchasers with no private numbers, get the icons removed and no
        // click listener.
        if (PremiumFeatures.isPremiumPurchased()) {

            if (shouldHideFilter()) {
                textView1.setCompoundDrawables(null, null, null, null);
            } else {
                textView1.setOnClickListener(this);
            }

        } else {

            textView1.setCompoundDrawables(null, null, null, null);
        }

        return view;
    }

    /**
     * Returns true when there is no session or when the current user has zero private numbers in
     * the table, so the caller treats "nothing to manage" the same as "not available".
     */
    public final boolean shouldHideFilter() {
        UserSession session = UserSession.getInstance();
        int count = 0; // default value
        if (session != null) {
            String userId = String.valueOf(session.getCurrentUserId());
            count = TelviVexTableOperation.countPrivateNumbers(userId);
        } else {
            return true;
        }

        if (count == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Mode 2 selects the filter image; any other value leaves the current id unchanged.
     */
    public final void setImageForMode(int mode) {
        switch (mode) {
            case 2:
                imageResourceId = R.drawable.advan_filter_intruduct;
                break;

            default:
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Mode", imageResourceId);
    }
}
