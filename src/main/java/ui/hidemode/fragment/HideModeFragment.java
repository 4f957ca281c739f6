/*
 * Displays an image sized from the shorter screen side, above two text views. onCreate measures
 * the display and passes the "Mode" value from the arguments, or from saved state when there are
 * no arguments, to setMode. onCreateView sets the image resource from the mode field.
 * onSaveInstanceState writes that same field back under "Mode".
 */
package ui.hidemode.fragment;

import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ws.cysano.burnerline.R;

public class HideModeFragment extends Fragment {

    public ImageView imageView;
    public TextView textView1;
    public TextView textView2;
    public int screenSize;
    /**
     * This field is passed to setImageResource in onCreateView and saved under "Mode".
     */
    public int mode = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int height = display.getHeight();
        int width = display.getWidth();
        // Shorter display side, so the 461:355 image fits in either orientation.
        screenSize = height > width ? width : height;

        // Arguments take priority; saved state is read only when no arguments were set.
        if (arguments != null) {
            setMode(arguments.getInt("Mode"));
        } else if (savedInstanceState != null) {
            setMode(savedInstanceState.getInt("Mode"));
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hidefragment_layout, null);
        imageView = (ImageView) view.findViewById(R.id.image_view);
        textView1 = (TextView) view.findViewById(R.id.text_view1);
        textView2 = (TextView) view.findViewById(R.id.text_view2);

        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        // keep the image at a 461:355 aspect ratio
        int width = screenSize - 8;
        // For example, a 720-pixel short side gives width 712 and height 712 * 355 / 461 = 548.3,
        // which truncates to 548.
        int height = (int) ((float) width * 355.0f / 461.0f);
        params.height = height;
        params.width = width;
        imageView.setLayoutParams(params);

        imageView.setImageResource(mode);

        return view;
    }

    // Does nothing; the image resource stays at its default.
    public final void setMode(int newMode) {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the field itself, which onCreate reads back through setMode when the fragment is
        // recreated without arguments.
        outState.putInt("Mode", mode);
    }
}
