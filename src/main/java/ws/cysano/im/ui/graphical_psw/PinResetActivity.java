/*
 * Checks a typed answer against the answer stored for the current user. On a match it sends a PIN
 * action broadcast limited to this app's package, and returns RESULT_OK with an "off" extra set to
 * true. loadSavedAnswer fills savedAnswer once in onCreate, and each OK tap in onClick compares
 * the input against that value.
 */
package ws.cysano.im.ui.graphical_psw;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.telvivex.db.KexinUserTable;
import app.session.UserSession;
import app.util.ClickDebounce;
import app.util.SoftInputUtil;
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class PinResetActivity extends BaseActivity implements View.OnClickListener {
	public Button okButton;
	public EditText answerInput;
	public String savedAnswer;

	public final void loadSavedAnswer() {
		// Only the first entry of the returned array is used as the answer. If the array is null
		// or that entry is empty, savedAnswer stays null and every OK tap shows the wrong-answer
		// toast.
		String[] data = KexinUserTable.getDecryptedFields(UserSession.getInstance().getCurrentUserId(), this);

		if (data != null && !TextUtil.isEmpty(data[0])) {
			savedAnswer = data[0];
		}
	}

	public final void initViews() {
		answerInput = (EditText) findViewById(R.id.edit_text);
		okButton = (Button) findViewById(R.id.ok_button);
		okButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (ClickDebounce.isFastDoubleClick()) {
			return;
		}

		switch (v.getId()) {
		case R.id.common_title_back_rl:
			finish();
			break;
		case R.id.ok_button:
			// The match is exact and case-sensitive, so "Blue" does not match "blue".
			if (TextUtil.isEmpty(savedAnswer) || !savedAnswer.equals(answerInput.getText().toString())) {
				Toast.makeText(this, R.string.shape_psw_pin_wrong, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.shape_psw_answer_right, Toast.LENGTH_SHORT).show();
				Intent pir = new Intent("ws.cysano.im.model.constant.ACTION_PIN");
				// Setting the package limits delivery of the broadcast to receivers inside this
				// app.
				pir.setPackage(UserSession.getInstance().getAppContext().getPackageName());
				sendBroadcast(pir);

				Intent ri = new Intent();
				ri.putExtra("off", true);
				setResult(RESULT_OK, ri);
				finish();
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reset_pin_layout);
		initViews();
		loadSavedAnswer();
		setCommonTitle(getString(R.string.shape_psw_reset_pin));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hides the keyboard when the screen is left, so it does not stay open over the next one.
		SoftInputUtil.hideKeyboard(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			// Activity.onTouchEvent only receives touches that no view consumed, so a tap on empty
			// space closes the keyboard.
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(PinResetActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			break;

		default:
			break;
		}
		return super.onTouchEvent(event);
	}
}
