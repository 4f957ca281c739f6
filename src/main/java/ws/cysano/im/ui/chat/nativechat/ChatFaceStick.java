/*
 * Shows a scrolling screen that jumps back to its top on every resume; onCreate binds the scroll
 * view and also builds a list of 40 image file names.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.os.Bundle;
import android.view.Window;
import android.widget.ScrollView;

import java.util.ArrayList;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class ChatFaceStick extends BaseActivity {

    public ScrollView stickScrollView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat_face_stick_gridview);
        initViews();

        ArrayList<String> faceImgStick = new ArrayList<String>();
        for (int i = 1; i < 41; i++) {
            String imgId;
            // Single-digit numbers get an extra 0, so each name has four digits: i = 7 gives
            // Aa1007s.png and i = 23 gives Aa1023s.png.
            if (i < 10) {
                imgId = "Aa100" + i + "s" + ".png";
            } else {
                imgId = "Aa10" + i + "s" + ".png";
            }
            faceImgStick.add(imgId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scrolling to 0, 0 on each resume shows the start of the content again after the user
        // returns.
        stickScrollView.smoothScrollTo(0, 0);
    }

    public final void initViews() {
        stickScrollView = (ScrollView) findViewById(R.id.stick_introduce_scrollview);
    }

}
