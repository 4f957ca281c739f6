/*
 * Lets the user pick one of four preset reasons for an order problem and mails the choice as
 * feedback. Each option click first resets all four icons and typefaces, then marks the tapped one
 * and stores its text in questionText. Only the fourth option makes the text box focusable and
 * sets isOtherChosen. The send button builds the mail body from that state and hands it to
 * PhoneCallUtil.
 */
package ws.cysano.im.ui.telvivex;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.PhoneCallUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class PrivateOrderFeedbackActivity extends BaseActivity implements View.OnClickListener {

	public ImageView q1Icon;
	public ImageView q2Icon;
	public ImageView q3Icon;
	public ImageView q4Icon;
	public TextView q1Text;
	public TextView q2Text;
	public TextView q3Text;
	public TextView q4Text;
	public EditText feedbackEdit;

	/**
	 * Text of the last tapped preset option. It is the whole mail body whenever the fourth option
	 * is not the current choice.
	 */
	public String questionText = "";
	/**
	 * True only while the fourth option is the current choice. clearSelection resets it, so every
	 * other option click turns it off.
	 */
	public boolean isOtherChosen = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_private_order_feedback);
		setCommonTitle(getString(R.string.phone_order_feedback_title));

		initViews();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_back_rl:
			finish();
			break;
		// Each option case runs the same steps in order: reset all options, highlight the tapped
		// one, record its text, then set whether the text box takes input.
		case R.id.q1_ll:
			clearSelection();
			clearTypefaces();
			q1Icon.setBackgroundResource(R.drawable.green_choose_selected_new);
			boldText(q1Text);
			questionText = getString(R.string.phone_order_feedback_q1);
			setFeedbackEditable(false);
			break;
		case R.id.q2_ll:
			clearSelection();
			clearTypefaces();
			q2Icon.setBackgroundResource(R.drawable.green_choose_selected_new);
			boldText(q2Text);
			questionText = getString(R.string.phone_order_feedback_q2);
			setFeedbackEditable(false);
			break;
		case R.id.q3_ll:
			clearSelection();
			clearTypefaces();
			q3Icon.setBackgroundResource(R.drawable.green_choose_selected_new);
			boldText(q3Text);
			questionText = getString(R.string.phone_order_feedback_q3);
			setFeedbackEditable(false);
			break;
		case R.id.q4_ll:
			clearSelection();
			clearTypefaces();
			q4Icon.setBackgroundResource(R.drawable.green_choose_selected_new);
			boldText(q4Text);
			questionText = getString(R.string.phone_order_feedback_q4);
			// Must come after clearSelection, which sets this flag back to false.
			isOtherChosen = true;
			setFeedbackEditable(true);
			break;
		case R.id.feedback_btn:
			sendFeedback();
			break;
		default:
			break;
		}
	}

	/**
	 * Shows every option as unselected and drops the fourth-option flag. It runs before each new
	 * highlight, so at most one option looks chosen.
	 */
	public final void clearSelection() {
		q1Icon.setBackgroundResource(R.drawable.cysano_select_no);
		q2Icon.setBackgroundResource(R.drawable.cysano_select_no);
		q3Icon.setBackgroundResource(R.drawable.cysano_select_no);
		q4Icon.setBackgroundResource(R.drawable.cysano_select_no);
		isOtherChosen = false;
	}

	public final void clearTypefaces() {
		q1Text.setTypeface(null, Typeface.NORMAL);
		q2Text.setTypeface(null, Typeface.NORMAL);
		q3Text.setTypeface(null, Typeface.NORMAL);
		q4Text.setTypeface(null, Typeface.NORMAL);
	}

	public final void initViews() {
		q1Icon = (ImageView) findViewById(R.id.order_feedback_q1_iv);
		q2Icon = (ImageView) findViewById(R.id.order_feedback_q2_iv);
		q3Icon = (ImageView) findViewById(R.id.order_feedback_q3_iv);
		q4Icon = (ImageView) findViewById(R.id.order_feedback_q4_iv);
		feedbackEdit = (EditText) findViewById(R.id.phone_feedback_edittext);
		q1Text = (TextView) findViewById(R.id.q1_tv);
		q2Text = (TextView) findViewById(R.id.q2_tv);
		q3Text = (TextView) findViewById(R.id.q3_tv);
		q4Text = (TextView) findViewById(R.id.q4_tv);

		// The text box starts non-focusable, so free text can only be typed once the fourth option
		// is picked.
		setFeedbackEditable(false);
	}

	/**
	 * Toggles focusability rather than disabling or clearing the field, so text typed earlier
	 * stays and is included again if the fourth option is re-chosen. Does nothing if the field was
	 * not found in the layout.
	 */
	public final void setFeedbackEditable(boolean editable) {
		if (feedbackEdit != null) {
			if (editable) {
				feedbackEdit.setFocusableInTouchMode(true);
				feedbackEdit.setFocusable(true);
			} else {
				feedbackEdit.setFocusableInTouchMode(false);
				feedbackEdit.setFocusable(false);
			}
		}
	}

	public final void boldText(TextView textView) {
		textView.setTypeface(null, Typeface.BOLD);
	}

	/**
	 * With the fourth option, the body is its label, a colon and a space, then the typed text.
	 * Otherwise the body is just questionText. Both branches send to the same recipient list with
	 * the feedback title as subject.
	 */
	public final void sendFeedback() {
		StringBuffer bodyBuffer = new StringBuffer();
		if (isOtherChosen) {
			bodyBuffer.append(getString(R.string.phone_order_feedback_q4))
					.append(": ")
					.append(feedbackEdit.getText().toString());

			PhoneCallUtil.sendFeedbackEmail(
					new String[]{"support@mail.example"},
					this.getString(R.string.phone_order_feedback_title),
					bodyBuffer.toString(),
					PrivateOrderFeedbackActivity.this);
		}else {
			PhoneCallUtil.sendFeedbackEmail(new String[]{"support@mail.example"},
						this.getString(R.string.phone_order_feedback_title),
						questionText,
						PrivateOrderFeedbackActivity.this);
		}
	}
}
