/*
 * Builds a GDPR consent dialog whose window is sized to 80% of the shorter screen side. Touches
 * outside do not cancel it, and non-repeated back presses are consumed. onCreate inflates the
 * layout and then runs initViews, configureWindow and bindListeners in that order; bindListeners
 * needs the agree button that initViews looks up. Two of the text views get a sentence with a
 * tappable privacy-policy phrase that opens WebViewGdprActivity. Tapping agree only forwards to
 * the OnAgreeListener given through setOnAgreeListener, and the dialog does not dismiss itself on
 * agree.
 */
package app.consent;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.messages.WebViewGdprActivity;

public class ConsentDialog extends Dialog {
    /**
     * Host activity used for string lookups and as the context that launches the policy page.
     */
    public Activity activity;

    public boolean touchOutsideCancel;
    public Button agreeButton;
    public TextView text1View, text2View, text3View;
    public DialogCallback callback;
    public OnAgreeListener listener;

    public ConsentDialog(Activity activity) {
        super(activity, R.style.MyDialog);
        this.activity = activity;
        touchOutsideCancel = touchOutsideCancel;
        this.callback = callback;
    }

    /**
     * Must run after initViews, since agreeButton is null until then. A tap with no listener set
     * does nothing, and nothing here dismisses the dialog, so closing it is left to the listener.
     */
    public final void bindListeners() {
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onAgree();
                }
            }
        });
        setOnKeyListener(keyListener);
    }

    // Consumes the first back press so the dialog cannot be dismissed with it
    public DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Returning true for a back event with no repeat stops Dialog's default cancel
            // handling; held-key repeats and every other key return false and fall through.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                return true;
            } else
                return false;
        }
    };

    /**
     * text3View is looked up but, unlike the first two, gets no policy link here, so it keeps
     * whatever text the layout gives it.
     */
    public final void initViews() {
        agreeButton = (Button) findViewById(R.id.gdpr_agree_btn);
        text1View = (TextView) findViewById(R.id.gdpr_text_1);
        text2View = (TextView) findViewById(R.id.gdpr_text_2);
        text3View = (TextView) findViewById(R.id.gdpr_text_3);


        setTextWithPolicyLink(text1View, activity.getString(R.string.gdpr_dialog_text_1), activity.getString(R.string.gdpr_dialog_text_1_1));
        setTextWithPolicyLink(text2View, activity.getString(R.string.gdpr_dialog_text_2), activity.getString(R.string.gdpr_dialog_text_2_2));
    }

    /**
     * The result is firstText, one space, the linked privacy-policy phrase, then lastText with no
     * separator. For example, "Read our" and "." give "Read our <link>.", so lastText must carry
     * its own leading space if one is wanted.
     */
    public final void setTextWithPolicyLink(TextView textView, String firstText, String lastText) {

        SpannableStringBuilder signUp = new SpannableStringBuilder();
        signUp.append(firstText);
        signUp.append(" ");

        SpannableString ss = new SpannableString(activity.getResources().getString(R.string.gdpr_dialog_privacy_policy));
        // The span runs from 0 to the phrase length so every character is tappable;
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the text appended after it out of the link.
        int len = ss.length();
        ss.setSpan(new LinkSpan(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("type", "3");
                // The page is started from the host activity rather than the dialog, because the
                // dialog itself is not an activity context.
                intent.setClass(activity, WebViewGdprActivity.class);
                activity.startActivity(intent);
            }
        }), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        signUp.append(ss);
        signUp.append(lastText);

        textView.setText(signUp);

        // Without LinkMovementMethod the TextView does not route touches to the ClickableSpan, so
        // the link would render but not respond.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Returns this so the call can be chained, e.g. new
     * ConsentDialog(a).setOnAgreeListener(l).show().
     */
    public ConsentDialog setOnAgreeListener(OnAgreeListener listener) {
        this.listener = listener;
        return this;
    }

    public final void configureWindow() {
        android.view.Display d = getWindow().getWindowManager().getDefaultDisplay();
        // Using the smaller side keeps the width the same in both orientations: on a 1080x1920
        // display the base is 1080, giving an 864-pixel-wide window.
        int displayWidth = d.getWidth() > d.getHeight() ? d.getHeight() : d.getWidth();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = (int) (displayWidth * 0.8);
        lp.dimAmount = 0.5f;
        lp.gravity = Gravity.LEFT | Gravity.CENTER;

        getWindow().setAttributes(lp);
        getWindow().setGravity(Gravity.CENTER);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_request_consent);


        // Touches outside are ignored so the user has to answer through the agree button.
        setCanceledOnTouchOutside(false);
        initViews();
        configureWindow();
        bindListeners();
    }

    public interface OnAgreeListener {
        void onAgree();
    }

    public interface DialogCallback {
    }

    /**
     * Adapts a View.OnClickListener to ClickableSpan so the caller supplies the action, while
     * ClickableSpan gives the text the default underlined link style.
     */
    public class LinkSpan extends ClickableSpan implements View.OnClickListener {
        public final View.OnClickListener clickListener;

        public LinkSpan(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void onClick(View widget) {
            clickListener.onClick(widget);
        }
    }
}
