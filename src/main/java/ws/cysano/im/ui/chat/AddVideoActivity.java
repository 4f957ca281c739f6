/*
 * Shows a four-item list dialog in place of a layout, returns the picked video source through the
 * activity result, and finishes whether an item is picked or the dialog is canceled.
 */
package ws.cysano.im.ui.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import app.analytics.DtAnalytics;
import app.ui.dialog.ListMenuDialog;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class AddVideoActivity extends BaseActivity {
    public ListMenuDialog chooseDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Canceling the dialog, for example with back, finishes without setting a result, so the
        // caller sees a canceled result.
        chooseDialog = new ListMenuDialog(this, new VideoChoiceListener());
        chooseDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                AddVideoActivity.this.finish();
            }
        });
        // The item order must match the which values handled in VideoChoiceListener: 0 album, 1
        // vault, 2 take video, 3 cancel.
        String[] content = new String[4];
        content[0] = getResources().getString(R.string.chat_choose_visible_video1);
        content[1] = getResources().getString(R.string.chat_choose_hidden_video1);
        content[2] = getResources().getString(R.string.chat_choose_take_video);
        content[3] = getResources().getString(R.string.cancel);
        chooseDialog.setItems(content);
        chooseDialog.show();
    }

    /**
     * 新建视频选项对应的listener
     */
    public class VideoChoiceListener implements DialogInterface.OnClickListener {
        public Intent resultIntent = null;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    resultIntent = new Intent();
                    resultIntent.putExtra("result", "chooseVideo");
                    setResult(RESULT_OK, resultIntent);
                    DtAnalytics.trackEventNoLabel("message", "chat_video_album_click");
                    break;
                case 1:
                    resultIntent = new Intent();
                    resultIntent.putExtra("result", "chooseHiddenVideo");
                    setResult(RESULT_OK, resultIntent);
                    DtAnalytics.trackEventNoLabel("message", "chat_video_vault_click");
                    break;
                case 2:
                    resultIntent = new Intent();
                    resultIntent.putExtra("result", "takeVideo");
                    setResult(RESULT_OK, resultIntent);
                    DtAnalytics.trackEventNoLabel("message", "chat_video_take_click");
                    break;
            }
            AddVideoActivity.this.finish();
        }
    }
}
