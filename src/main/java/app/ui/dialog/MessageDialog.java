/*
 * Builds one reusable dialog from the kexin_dialog layout. A caller turns on its sections (title,
 * message, edit field, list item, progress bar and two button rows) with setters before show().
 * Each constructor inflates the layout, installs it as the window content, binds the views in
 * initViews and sizes the window; the setters then only change visibility and text on those bound
 * views. All button taps go through buttonClickListener, which runs the stored positive or
 * negative listener and then dismisses. The two-button row and the single-button row exclude each
 * other, and whichever setter ran last decides which one is visible.
 */
package app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.PasswordTransformationMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.session.FileLog;
import app.util.Logger;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.albums.ShareActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;

/**
 * dialog module
 * 
 */
public class MessageDialog extends Dialog {
	/**
	 * Every text setter that takes a resource id resolves it through this context.
	 */
	public Context context;

	public View titleLayout;
	public TextView titleText; // the title
	public View contentView; // the view of content
	public TextView messageText; // the message

	public EditText editText; // the edittext
	public ListView listView;
	public ProgressBar progressBar;

	public RelativeLayout messageLayout;
	public RelativeLayout editLayout;
	public RelativeLayout listItemLayout;
	public LinearLayout phoneNumberLayout;
	public RelativeLayout progressLayout;

	public Button positiveButton;
	public Button negativeButton;
	public Button singleButton;

	public int styleRes;

	public View.OnClickListener positiveListener;
	public View.OnClickListener negativeListener;

	public ShareActivity shareActivity;
	public AndroidPayMainActivity payActivity;

	// call the methord which set from external
	// default is true
	public boolean dismissOnPositive = true;
	/**
	 * This must be set before initViews runs for the progress bar to appear at construction; the
	 * second constructor assigns it first for that reason.
	 */
	public boolean showProgress = false;

	public MessageDialog(Context context) {
		super(context, R.style.MyDialog);
		this.context = context;
		styleRes = R.style.MyDialog;
		contentView = LayoutInflater.from(context).inflate(
				R.layout.kexin_dialog, null);
		// The layout must be the window content before initViews runs, because some views are
		// looked up through the dialog's findViewById, which searches that content.
		getWindow().setContentView(contentView);
		initViews();
		adjustWindowSize();
	}

	public MessageDialog(Context context, boolean showProgress) {
		super(context, R.style.MyDialog);
		this.context = context;
		styleRes = R.style.MyDialog;
		contentView = LayoutInflater.from(context).inflate(
				R.layout.kexin_dialog, null);
		getWindow().setContentView(contentView);
		this.showProgress = showProgress;
		initViews();
		adjustWindowSize();
	}

	/**
	 * The progress bar sits inside the edit area, so that area is shown while the text field
	 * itself is hidden; the caller sets progress on the returned bar.
	 */
	public ProgressBar showProgressBar() {
		editLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		editText.setVisibility(View.GONE);
		return progressBar;
	}

	/**
	 * init all views
	 */
	public final void initViews() {
		messageLayout = (RelativeLayout) contentView
				.findViewById(R.id.kexin_dialog_message_relativelayout);
		editLayout = (RelativeLayout) contentView
				.findViewById(R.id.kexin_dialog_edit_relativelayout);
		listItemLayout = (RelativeLayout) contentView
				.findViewById(R.id.kexin_dialog_listitem_relativelayout);
		phoneNumberLayout = (LinearLayout) contentView
				.findViewById(R.id.kexin_dialog_pn_linearlayout);
		progressLayout = (RelativeLayout) contentView
				.findViewById(R.id.kexin_dialog_pb_relativelayout);

		// Dialog.findViewById searches the window content installed in the constructor, so it
		// finds the same views as contentView.findViewById.
		titleLayout = findViewById(R.id.kexin_dialog_title_relativelayout);
		titleText = (TextView) contentView
				.findViewById(R.id.kexin_dialog_title);
		messageText = (TextView) contentView
				.findViewById(R.id.kexin_dialog_message_text);
		editText = (EditText) contentView
				.findViewById(R.id.kexin_dialog_edittext);
		listView = (ListView) contentView
				.findViewById(R.id.kexin_dialog_listview);
		progressBar = (ProgressBar) contentView
				.findViewById(R.id.progress_horizontal);

		// Only the bar and the text field are switched here; the edit area around them keeps its
		// layout visibility until a setter shows it.
		if (showProgress) {
			progressBar.setVisibility(View.VISIBLE);
			editText.setVisibility(View.GONE);
		}

		negativeButton = (Button) contentView
				.findViewById(R.id.kexin_dialog_negative_button);
		// All three buttons share one listener, which tells them apart by view id.
		negativeButton.setOnClickListener(buttonClickListener);
		positiveButton = (Button) contentView
				.findViewById(R.id.kexin_dialog_positive_button);
		positiveButton.setOnClickListener(buttonClickListener);
		singleButton = (Button) findViewById(R.id.kexin_dialog_single_positive_button);
		singleButton.setOnClickListener(buttonClickListener);

	}

	public void setShareActivity(ShareActivity shareActivity) {
		this.shareActivity = shareActivity;
	}

	/**
	 * Touches outside the window no longer cancel the dialog; the back key still does.
	 */
	public void disableOutsideCancel() {
		setCanceledOnTouchOutside(false);
	}

	/**
	 * edittext's hint
	 * 
	 * @param id
	 */
	public void setEditHint(int id) {
		editLayout.setVisibility(View.VISIBLE);
		editText.setHint(context.getText(id));
	}

	/**
	 * message
	 * 
	 * @param id
	 */
	public void setMessage(int id) {
		// The timeout message is logged together with a stack trace, so the code path that raised
		// it can be found in the logs.
		if (id == R.string.timeout_content) {
			Logger.logDebug("MyDialog timeout", "WHAT_Response_Timeout");
			FileLog.logStackTrace();
		}
		messageLayout.setVisibility(View.VISIBLE);
		messageText.setText(context.getText(id));
	}

	public void setSpannedMessage(Spanned spanned) {
		messageLayout.setVisibility(View.VISIBLE);
		messageText.setText(spanned);
	}

	/**
	 * message text
	 * 
	 * @param str
	 */
	public void setMessageText(String str) {
		// str must not be null, because equals is called on it; the timeout text, matched by
		// value, triggers the same logging as setMessage.
		if (str.equals(context.getString(R.string.timeout_content))) {
			Logger.logDebug("MyDialog timeout", "WHAT_Response_Timeout");
			FileLog.logStackTrace();
		}
		messageLayout.setVisibility(View.VISIBLE);
		messageText.setText(str);
	}

	/**
	 * Negative button
	 * 
	 * @param id
	 * @param listener
	 */
	public void setNegativeButton(int id, View.OnClickListener listener) {
		phoneNumberLayout.setVisibility(View.VISIBLE);
		progressLayout.setVisibility(View.GONE);
		String textString = context.getString(id);
		// An empty resource string keeps the label from the layout, but the listener is still
		// stored.
		if (textString != null && !"".equals(textString)) {
			negativeButton.setText(textString);
		}
		this.negativeListener = listener;
	}

	/**
	 * Positive button
	 * 
	 * @param id
	 * @param listener
	 */
	public void setPositiveButton(int id, View.OnClickListener listener) {
		// Shows the two-button row and hides progressLayout, the area setSingleButton shows, so
		// this setter and the negative one undo setSingleButton.
		phoneNumberLayout.setVisibility(View.VISIBLE);
		progressLayout.setVisibility(View.GONE);

		String textString = context.getString(id);
		if (textString != null && !"".equals(textString)) {
			positiveButton.setText(textString);
		}
		// Replaces any listener set by setSingleButton, because both buttons read this field.
		this.positiveListener = listener;
	}

	/** The left button of the two-button row: the negative button. */
	public void setLeftButton(int id, View.OnClickListener listener) {
		setNegativeButton(id, listener);
	}

	/** The right button of the two-button row: the positive button. */
	public void setRightButton(int id, View.OnClickListener listener) {
		setPositiveButton(id, listener);
	}

	/**
	 * setPositiveEnabled
	 * 
	 * @param enabled
	 */
	public void setPositiveEnabled(boolean enabled) {
		// Both clickable and enabled are switched, and the background drawable changes to show the
		// state.
		if (enabled) {
			positiveButton.setClickable(true);
			positiveButton.setEnabled(true);
			positiveButton.setBackgroundResource(R.drawable.bt_clear_dlg);
		} else {
			positiveButton.setClickable(false);
			positiveButton.setEnabled(false);
			positiveButton.setBackgroundResource(R.drawable.bt_clear_noclick);
		}
	}

	/**
	 * the dialog which have a single button
	 */
	public void setSingleButton(int id, View.OnClickListener listener) {
		phoneNumberLayout.setVisibility(View.GONE);
		progressLayout.setVisibility(View.VISIBLE);

		String textString = context.getString(id);
		if (textString != null && !"".equals(textString)) {
			singleButton.setText(textString);
		}
		// The single button shares positiveListener with the positive button, but its tap always
		// dismisses and ignores dismissOnPositive.
		this.positiveListener = listener;
	}

	// key back event, dispatch to close Share/Pay activity when click back button
    @Override
    public void onBackPressed() {
        // super cancels the dialog first; the attached share or pay activity is then finished
        // unless it is already finishing.
        super.onBackPressed();
        if (shareActivity != null && !shareActivity.isFinishing()) {
            shareActivity.finish();
        }
        if (payActivity != null && !payActivity.isFinishing()) {
            payActivity.finish();
        }
    }

	/**
	 * the dialog which have a single button
	 * 
	 * @param str
	 * @param listener
	 */
	public void setSingleButtonLabel(String str,
			android.view.View.OnClickListener listener) {
		phoneNumberLayout.setVisibility(View.GONE);
		progressLayout.setVisibility(View.VISIBLE);

		// A null or empty label keeps the layout's text.
		if (str != null && !"".equals(str)) {
			singleButton.setText(str);
		}
		this.positiveListener = listener;
	}

	/**
	 * dialog title
	 * 
	 * @param spanned
	 */
	public void setTitleSpanned(Spanned spanned) {
		titleLayout.setVisibility(View.VISIBLE);
		titleText.setText(spanned);
	}

	public void setTitleText(String title) {
		titleLayout.setVisibility(View.VISIBLE);
		titleText.setText(title);
	}

	/**
	 * click listener of the dialog buttons
	 * 
	 */
	public View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only the positive button honours dismissOnPositive; the negative and single buttons
			// always dismiss after their listener runs, and a null listener just dismisses.
			switch (v.getId()) {
			case R.id.kexin_dialog_positive_button:
				if (positiveListener != null) {
					positiveListener.onClick(v);
				}
				if (dismissOnPositive) {
					dismiss();
				}
				break;

			case R.id.kexin_dialog_negative_button:
				if (negativeListener != null) {
					negativeListener.onClick(v);
				}
				dismiss();
				break;
			case R.id.kexin_dialog_single_positive_button:
				if (positiveListener != null) {
					positiveListener.onClick(v);
				}
				dismiss();
				break;
			}
		}
	};

	public void setLinkMessage(String str) {
		messageLayout.setVisibility(View.VISIBLE);
		messageText.setText(str);
		// OR-ing in the underline flag keeps the paint's existing flags.
		messageText.getPaint().setFlags(
				messageText.getPaint().getFlags() | TextPaint.UNDERLINE_TEXT_FLAG);
		messageText.setTextColor(context.getResources().getColor(
				R.color.text_color_blue));
	}

	@Override
	public void setTitle(int titleId) {
		titleLayout.setVisibility(View.VISIBLE);
		titleText.setText(context.getText(titleId));
	}

	/**
	 * adjust window size
	 */
	public final void adjustWindowSize() {
		Display d = getWindow().getWindowManager().getDefaultDisplay();
		// Using the shorter side keeps the width the same in portrait and landscape; a 1080 by
		// 1920 display gives a dialog 864 pixels wide.
		int screenWidth = d.getWidth() > d.getHeight() ? d.getHeight() : d
				.getWidth();
		android.view.WindowManager.LayoutParams p = getWindow().getAttributes();
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		p.width = (int) (screenWidth * 0.8);
		p.dimAmount = 0.5f;
		p.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		getWindow().setAttributes(p);
		// This sets the window gravity again and replaces the value from the attributes above, so
		// the dialog ends up centred.
		getWindow().setGravity(Gravity.CENTER);
	}

	public void setMessageLeftAligned() {
		// The new params replace whatever rules the layout gave messageText, leaving only left
		// alignment with a 5-pixel left margin (setMargins takes pixels).
		RelativeLayout.LayoutParams messageTextLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		messageTextLayoutParams.setMargins(5, 0, 0, 0);
		messageTextLayoutParams
				.addRule(android.widget.RelativeLayout.ALIGN_PARENT_LEFT);
		messageText.setGravity(Gravity.LEFT);
		messageText.setLayoutParams(messageTextLayoutParams);
	}

	/**
	 * Returns the field without changing visibility; showEditText makes it appear.
	 */
	public EditText getEditText() {
		return editText;
	}

	/**
	 * show the edittext
	 * 
	 * @return
	 */
	public EditText showEditText() {
		editLayout.setVisibility(View.VISIBLE);
		// Only one of the edit area and the list item area is shown at a time.
		listItemLayout.setVisibility(View.GONE);
		return editText;
	}

	public EditText showPasswordEdit() {
		editLayout.setVisibility(View.VISIBLE);
		listItemLayout.setVisibility(View.GONE);
		// Masks the typed characters with the platform password transformation.
		editText.setTransformationMethod(PasswordTransformationMethod
				.getInstance());
		return editText;
	}

}
