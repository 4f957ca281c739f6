/*
 * Shows a screen with four buttons for choosing how a video is sent, and hands the choice back to
 * the calling activity as its result. onCreate inflates the layout, makes this activity the click
 * listener of each button and plays a zoom transition. onClick turns the pressed button into an
 * integer "type" extra, sets RESULT_OK and finishes. Cancel finishes without setting a result, so
 * the caller gets RESULT_CANCELED.
 */
package ws.cysano.im.ui.albums.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import app.util.ClickDebounce;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class SelectVideoWayActivity extends BaseActivity implements
        View.OnClickListener {
    public Button visibleButton = null;
    public Button hiddenButton = null;
    public Button recordButton = null;
    public Button cancelButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView, because Android throws if window
        // features are requested after content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.select_video_way);
        visibleButton = (Button) findViewById(R.id.select_video_way_visible_button);
        visibleButton.setOnClickListener(this);
        hiddenButton = (Button) findViewById(R.id.select_video_way_hidden_button);
        hiddenButton.setOnClickListener(this);
        recordButton = (Button) findViewById(R.id.select_video_way_record_button);
        recordButton.setOnClickListener(this);
        cancelButton = (Button) findViewById(R.id.select_video_way_cancel_button);
        cancelButton.setOnClickListener(this);

        // overridePendingTransition exists only from Eclair (API 5), so it is skipped on Donut
        // (API 4) and older.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.DONUT) {
            this.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
        }
    }

    @Override
    public void onClick(View v) {
        // A quick second tap returns here, so only one result is set and finish runs once per
        // choice.
        if (ClickDebounce.isFastDoubleClick()) {// 防重复点击
            return;
        }
        switch (v.getId()) {

            case R.id.select_video_way_visible_button:
                // This intent is only passed to setResult and is never started, so its target
                // class does not matter; only the "type" extra (4369 here) tells the three choices
                // apart.
                Intent intentVisble = new Intent(this,ChatListViewActivity.class);
                intentVisble.putExtra("type", 4369);
                setResult(Activity.RESULT_OK, intentVisble);
                finish();
                break;
            case R.id.select_video_way_hidden_button:

                Intent intentHidden = new Intent(this,ChatListViewActivity.class);
                intentHidden.putExtra("type", 8738);
                setResult(Activity.RESULT_OK, intentHidden);
                finish();

                break;
            case R.id.select_video_way_record_button:
                Intent intentRecord = new Intent(this,ChatListViewActivity.class);
                intentRecord.putExtra("type", 13107);
                setResult(Activity.RESULT_OK, intentRecord);
                finish();
                break;
            case R.id.select_video_way_cancel_button:

                // No setResult call, so the caller receives RESULT_CANCELED with null data.
                finish();
                break;
            default:
                break;
        }
    }
}
