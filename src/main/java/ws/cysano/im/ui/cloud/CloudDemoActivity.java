/*
 * Shows a screen with upload and restore status texts and progress bars, which are driven only by
 * messages posted to its public handler. Messages 801 and 901 carry a Boolean outcome in obj and
 * close the dialog. Messages 802 and 902 carry dealtSize and sumSize longs in a Bundle and update
 * the matching bar. The upload and restore buttons only open a dialog through showDialog; no code
 * here starts a transfer or posts to the handler. initData stores the current user id from
 * UserSession.
 */
package ws.cysano.im.ui.cloud;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.session.UserSession;
import app.util.ToastUtils;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;

public class CloudDemoActivity  extends  BasePrivateActivity implements View.OnClickListener {
    public TextView uploadStatusText = null;
    public TextView restoreStatusText = null;
    
    public ProgressBar uploadProgressBar = null;
    public ProgressBar restoreProgressBar = null;
    /**
     * Holds the int returned by UserSession's getCurrentUserId, set in initData.
     */
    public int storedCount;
    public String remotePath = "/BUCKET_PLACEHOLDER/vd1/5/store/USER_ID_PLACEHOLDER/APP_ID_PLACEHOLDER/FOLDER_ID_PLACEHOLDER/";
    
    public String accountEmail = "demo.user@example.com";
    public String accountPassword = "PASSWORD_PLACEHOLDER";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.backuprestoredemo);
        initWidget();
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    public final void initData() {
        storedCount = UserSession.getInstance().getCurrentUserId();
        
    }

    public final void initWidget() {
        uploadStatusText = (TextView) findViewById(R.id.tv_file_to_upload);
        restoreStatusText = (TextView) findViewById(R.id.tv_file_to_restore);
        uploadProgressBar = (ProgressBar) findViewById(R.id.progressBar_upload);
        restoreProgressBar = (ProgressBar) findViewById(R.id.progressBar_restore);
    }
    /**
     * Codes 801 and 802 drive the upload widgets, and 901 and 902 the restore widgets; any other
     * code is ignored.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b = null;
            switch (msg.what) {
            case 801:
                // Closes the dialog that onClick opened through showDialog before reporting the
                // result.
                dismissDialog();
                // The false branch shows a failure message. The status
                // text shows "true" or "false".
                boolean uploadSuccess = (Boolean) msg.obj;
                if (uploadSuccess) {
                    ToastUtils.showToast(CloudDemoActivity.this, "上传成功！");
                } else {
                    ToastUtils.showToast(CloudDemoActivity.this, "上传失败！");
                }
                uploadStatusText.setText("" + uploadSuccess);
                break;
            case 802:
                b = msg.getData();
                if (b != null) {
                    // Missing keys default to 0. Sizes above Integer.MAX_VALUE are shifted down
                    // before the casts to int, so the bar keeps its proportions.
                    long success = b.getLong("dealtSize", 0);
                    long sumSize = b.getLong("sumSize", 0);
                    int shift = 0;
                    // Example: a sumSize of 5,000,000,000 needs a shift of 2 to get to
                    // 1,250,000,000, and a dealtSize of 2,500,000,000 then becomes 625,000,000,
                    // still half of the bar.
                    while ((sumSize >> shift) > Integer.MAX_VALUE || (success >> shift) > Integer.MAX_VALUE) {
                        shift++;
                    }
                    uploadProgressBar.setMax((int) (sumSize >> shift));
                    uploadProgressBar.setProgress((int) (success >> shift));
                }
                break;

            case 901:
                dismissDialog();
                // For restore, msg.obj must be a Boolean in the same way as for message 801.
                boolean restoreSuccess = (Boolean) msg.obj;
                if (restoreSuccess) {
                    ToastUtils.showToast(CloudDemoActivity.this, "恢复成功！");
                } else {
                    ToastUtils.showToast(CloudDemoActivity.this, "恢复失败！");
                }
                restoreStatusText.setText("" + restoreSuccess);
                break;
            case 902:
                b = msg.getData();
                if (b != null) {
                    // This uses the same scaling as message 802. With both sizes at or below
                    // Integer.MAX_VALUE the shift stays 0 and the values are used as they are.
                    long success = b.getLong("dealtSize", 0);
                    long sumSize = b.getLong("sumSize", 0);
                    int shift = 0;
                    while ((sumSize >> shift) > Integer.MAX_VALUE || (success >> shift) > Integer.MAX_VALUE) {
                        shift++;
                    }
                    restoreProgressBar.setMax((int) (sumSize >> shift));
                    restoreProgressBar.setProgress((int) (success >> shift));
                }
                break;

            default:
                break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Both buttons only open the dialog; the handler expects another component to post the
        // result and progress messages.
        switch (v.getId()) {
        case R.id.btn_upload:
            showDialog();
            break;

        case R.id.btn_restore:
            showDialog();
            break;

        default:
            break;
        }
    }
}
