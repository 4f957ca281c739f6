package app.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.TextView;

import ws.cysano.burnerline.R;

public class LoadingDialog extends Dialog {

    public TextView messageView = null;
    public ProgressBar progressBar = null;

    public LoadingDialog(Context context) {
        super(context, R.style.CMProgressDialog);

        setContentView(R.layout.cmprogressdialog);

        getWindow().getAttributes().gravity = Gravity.CENTER;

        messageView = (TextView) findViewById(R.id.textView1);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
    }

    public void setIndeterminate(boolean f) {
        progressBar.setIndeterminate(f);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }
}
