package app.promo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Spanned;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.session.FileLog;
import app.util.Logger;

import ws.cysano.burnerline.R;

/**
 * Dialog with an optional title and message and up to three buttons. Every button dismisses the
 * dialog after running its listener.
 */
public class MessageDialog extends Dialog {
	public Context context;
	public RelativeLayout messageLayout;
	public RelativeLayout titleLayout;
	public LinearLayout buttonLayout;
	public View contentView;

	public TextView titleText;
	public TextView messageText;
	public Button oneButton;
	public Button twoButton;
	public Button threeButton;

	public View.OnClickListener oneClickListener;
	public View.OnClickListener twoClickListener;
	public View.OnClickListener threeClickListener;

	public MessageDialog(Context context) {
		super(context, R.style.MyDialog);
		this.context = context;
		contentView = LayoutInflater.from(context).inflate(R.layout.remindcomment_dialog, null);

		getWindow().setContentView(contentView);

		// initViews must run after setContentView, because the title layout is looked up through
		// the dialog window rather than contentView.
		initViews();
		applyLayoutParams();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// context must be an Activity, or this cast throws. Each touch is also sent to the
		// activity as a copied ACTION_DOWN at (0, 0) with edge flags cleared, before the dialog
		// handles the original event.
		Activity activity = (Activity) context;
		if (activity != null) {
			MotionEvent event = MotionEvent.obtain(ev);
			event.setAction(MotionEvent.ACTION_DOWN);
			event.setEdgeFlags(0);
			event.setLocation(0, 0);
			activity.dispatchTouchEvent(event);
			event.recycle();
		}

		return super.dispatchTouchEvent(ev);
	}

	public final void initViews() {
		//content
		messageLayout = (RelativeLayout) contentView
				.findViewById(R.id.kexin_dialog_message_relativelayout);
		//pn
		buttonLayout = (LinearLayout) contentView
				.findViewById(R.id.kexin_dialog_pn_linearlayout);
		//top
		titleLayout = (RelativeLayout) findViewById(R.id.kexin_dialog_title_relativelayout);

		titleText = (TextView) contentView
				.findViewById(R.id.kexin_dialog_title);

		messageText = (TextView) contentView
				.findViewById(R.id.kexin_dialog_message_text);

		oneButton = (Button) contentView.findViewById(R.id.btnOne);
		oneButton.setOnClickListener(buttonClickHandler);

		twoButton = (Button) contentView.findViewById(R.id.btnTwo);
		twoButton.setOnClickListener(buttonClickHandler);

		threeButton = (Button) contentView.findViewById(R.id.btnThree);
		threeButton.setOnClickListener(buttonClickHandler);
	}

	/**
	 * Runs the listener of the clicked button, then dismisses the dialog.
	 */
	public View.OnClickListener buttonClickHandler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The button's listener runs first. The dialog is then dismissed even when no listener
			// is set.
			switch (v.getId()) {
				case R.id.btnOne:
					if (oneClickListener != null) {
						oneClickListener.onClick(v);
					}
					dismiss();
					break;
				case R.id.btnTwo:
					if (twoClickListener != null) {
						twoClickListener.onClick(v);
					}
					dismiss();
					break;

				case R.id.btnThree:
					if (threeClickListener != null) {
						threeClickListener.onClick(v);
					}
					dismiss();
					break;

				default:
					break;
			}
		}
	};

	public void setOneButton(int btnText, android.view.View.OnClickListener listener) {
		String text = context.getString(btnText);
		// An empty string keeps the button text from the layout. The listener is stored either
		// way, and a null listener just dismisses the dialog.
		if (text != null && !"".equals(text)) {
			oneButton.setText(text);
		}
		this.oneClickListener = listener;
	}

	public void setThreeButton(int btnText,
							   android.view.View.OnClickListener clickListener) {
		String btnNameString = context.getString(btnText);
		if (btnNameString != null && !"".equals(btnNameString)) {
			threeButton.setText(btnNameString);
		}
		this.threeClickListener = clickListener;

	}

	public void setTwoButton(int btnText,
							 android.view.View.OnClickListener clickListener) {
		String btnNameString = context.getString(btnText);
		if (btnNameString != null && !"".equals(btnNameString)) {
			twoButton.setText(btnNameString);
		}
		this.twoClickListener = clickListener;
	}

	public void setMessage(int messageRId) {
		// Showing the timeout text also writes a debug line and a stack trace to the logs.
		if (messageRId == R.string.timeout_content) {
			Logger.logDebug("MyDialog timeout", "WHAT_Response_Timeout");
			FileLog.logStackTrace();
		}
		messageLayout.setVisibility(View.VISIBLE);
		messageText.setText(context.getText(messageRId));
	}

	public void setMessage(Spanned messageSpanned) {
		messageLayout.setVisibility(View.VISIBLE);
		messageText.setText(messageSpanned);
	}

	public void setMessage(String messageString) {
		// messageString must not be null. Matching the timeout text triggers the same logging as
		// the resource-id variant.
		if (messageString.equals(context.getString(R.string.timeout_content))) {
			Logger.logDebug("MyDialog timeout", "WHAT_Response_Timeout");
			FileLog.logStackTrace();
		}
		messageLayout.setVisibility(View.VISIBLE);
		messageText.setText(messageString);
	}

	public void setTitleText(String titleTextParam) {
		titleLayout.setVisibility(View.VISIBLE);
		titleText.setText(titleTextParam);
	}

	@Override
	public void setTitle(int titleString) {
		titleLayout.setVisibility(View.VISIBLE);
		titleText.setText(context.getText(titleString));
	}

	/**
	 * Only the third button is hidden; the other two stay visible.
	 */
	public void hideThreeButton() {
		if (threeButton != null) {
			threeButton.setVisibility(View.GONE);
		}
	}

	public final void applyLayoutParams() {
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams windowParams = getWindow().getAttributes();
		windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// The width is 80% of the display width, e.g. 864 px on a 1080 px display. The height
		// follows the content.
		windowParams.width = (int) (display.getWidth() * 0.8);
		windowParams.dimAmount = 0.5f;
		windowParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		getWindow().setAttributes(windowParams);
		// This call replaces the gravity set in the attributes above, so the window ends up
		// centered.
		getWindow().setGravity(Gravity.CENTER);
	}
}
