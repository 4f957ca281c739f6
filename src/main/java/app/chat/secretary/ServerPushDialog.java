/*
 * Dialog owned by ServerSecretaryActivity that shows a pushed message with an action button and a
 * cancel button. The constructor inflates the layout into the window, binds the views with this
 * dialog as their click listener, and sizes the window. Taps on the text or the action button are
 * forwarded to the listener from setButtonListener. Cancel and Back both call the activity's
 * closeActivity.
 */
package app.chat.secretary;

import android.app.Dialog;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.chat.secretary.ServerSecretaryActivity;

public class ServerPushDialog extends Dialog implements View.OnClickListener {

    public View contentView;
    public TextView textView;
    public TextView buttonView;
    public TextView cancelButton;
    public ServerSecretaryActivity activity;
    public int dialogStyleId;

    public View.OnClickListener clickListener;

    public ServerPushDialog(ServerSecretaryActivity ctx) {
        super(ctx, R.style.MyDialog);
        this.activity = ctx;

        dialogStyleId = R.style.MyDialog;

        contentView = LayoutInflater.from(ctx).inflate(R.layout.server_push_dialog, null);
        Window window = getWindow();
        window.setContentView(contentView);

        bindViews();
        configureWindow();
    }

    public final void bindViews() {
        textView = (TextView) contentView.findViewById(R.id.server_push_textview);
        buttonView = (TextView) contentView.findViewById(R.id.server_push_btn);
        cancelButton = (TextView) contentView.findViewById(R.id.server_push_btn_cancel);

        buttonView.setOnClickListener(this);
        textView.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    public void setRichText(boolean isClickable, SpannableStringBuilder spanned) {
        textView.setText(spanned);
        // setOnClickListener in bindViews already made the text view clickable, so only the
        // non-clickable case needs a call.
        if (!isClickable) {
            textView.setClickable(false);
        }
        // LinkMovementMethod lets link spans in the text respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setText(boolean isClickable, String message) {
        textView.setText(message);
        if (!isClickable) {
            textView.setClickable(false);
        }
    }

    public void setButtonListener(View.OnClickListener l) {
        clickListener = l;
    }

    // Dialog width is 80% of the shorter screen side
    public final void configureWindow() {
        Display d = getWindow().getWindowManager().getDefaultDisplay();
        double scale = 0.8;
        // Uses the shorter side, so a 1080 x 1920 display gives 0.8 * 1080 = 864 px.
        int width = (int) (d.getWidth() > d.getHeight() ? d.getHeight() * scale : d.getWidth() * scale);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = width;
        params.dimAmount = 0.5f;
        params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

        getWindow().setAttributes(params);
        // Window.setGravity overwrites the gravity set in params above, so the dialog ends up
        // centered.
        getWindow().setGravity(Gravity.CENTER);
    }

    @Override
    public void onBackPressed() {
        if (activity != null) {
            // The activity is told to close before the dialog handles Back itself.
            activity.closeActivity();
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.server_push_textview:
            case R.id.server_push_btn: {
                // With no listener set, taps on the text and the action button do nothing.
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
            } break;
            case R.id.server_push_btn_cancel: {
                if (activity != null) {
                    // Cancel only calls closeActivity; nothing in this method dismisses the
                    // dialog.
                    activity.closeActivity();
                }
            } break;
        }
    }
}
