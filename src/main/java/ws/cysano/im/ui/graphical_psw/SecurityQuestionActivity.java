/*
 * Lets the user pick a security question and type its answer, then stores both and opens
 * CreateDotLockActivity. The chosen question is kept in questionIndex as a decimal string.
 * loadQuestion reads it from storage in onCreate, a pick from SelectSecurityQuestionActivity
 * replaces it, and the save button writes it together with the answer before pattern creation
 * starts. When the pattern screen returns RESULT_OK, its result is passed up and this screen
 * closes.
 */
package ws.cysano.im.ui.graphical_psw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.telvivex.db.KexinUserTable;
import app.session.UserSession;
import app.util.SoftInputUtil;
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class SecurityQuestionActivity extends BaseActivity implements View.OnClickListener {
	public RelativeLayout chooseLayout;
	public EditText answerInput;
	public TextView questionLabel;
	public final int requestChoose = 1;
	public final int requestCreate = 2;
	/**
	 * Holds the question's position in R.array.security_question_array as text, for example "2".
	 * Null or empty means no question has been chosen.
	 */
	public String questionIndex;

	public final void loadQuestion() {
		String[] data = KexinUserTable.getDecryptedFields(UserSession.getInstance().getCurrentUserId(), this);
		// The third stored field is read as the question index.
		final String question = data[2];
		questionIndex = question;
		if (TextUtil.isEmpty(question)) {
			// With no stored question, the answer field stays disabled until the user picks one.
			answerInput.setEnabled(false);
		} else {
			if (!TextUtil.isEmpty(question)) {
				int index = Integer.valueOf(question);
				String[] array = getResources().getStringArray(R.array.security_question_array);
				// An index outside the array, such as -1, leaves the label as it is in the layout.
				if (array != null && index > -1 && index < array.length) {
					questionLabel.setText(array[index]);
				}
			}
		}
	}

	public final void initViews() {
		chooseLayout = (RelativeLayout) findViewById(R.id.choose_layout);
		chooseLayout.setOnClickListener(this);
		answerInput = (EditText) findViewById(R.id.edit_text);
		questionLabel = (TextView) findViewById(R.id.label);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case requestChoose:
			if (data != null && resultCode == Activity.RESULT_OK) {
				String question = data.getStringExtra("question");
				if (!TextUtil.isEmpty(question)) {
					questionLabel.setText(question);
					answerInput.setText("");
					if (!answerInput.isEnabled()) {
						answerInput.setEnabled(true);
					}
					// The picker's position is stored in string form, so position 3 becomes "3". A
					// missing extra gives "-1".
					questionIndex = "" + data.getIntExtra("index", -1);
				}
			}
			break;
		case requestCreate:
			if (resultCode == Activity.RESULT_OK) {
				// delegation
				setResult(Activity.RESULT_OK, data);
				finish();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_back_rl:
			finish();
			break;
		case R.id.common_title_right_rl:
			final String answer = answerInput.getText().toString();
			int len = answer.length();
			// When the answer has fewer than 4 characters, its byte count under the platform
			// default charset is used instead. So two characters of three bytes each count as 6
			// and pass.
			if (len < 4) {
				len = answer.getBytes().length;
			}
			if (len < 4) {
				Toast t = Toast.makeText(this, R.string.shape_psw_answer_too_short, Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			} else {
				// The question index and answer are saved before the pattern screen opens, so they
				// stay stored even if no pattern is finished.
				KexinUserTable.setData3And4(UserSession.getInstance().getCurrentUserId(), this, questionIndex, answer);
				Intent intent = new Intent(this, CreateDotLockActivity.class);
				startActivityForResult(intent, requestCreate);
			}
			break;
		case R.id.choose_layout:
			Intent intent = new Intent(this, SelectSecurityQuestionActivity.class);
			int defaultIndex = -1;
			if (!TextUtil.isEmpty(questionIndex)) {
				defaultIndex = Integer.valueOf(questionIndex);
			}
			// Passes the current choice so the picker can mark it, or -1 when there is none.
			intent.putExtra("index", defaultIndex);
			startActivityForResult(intent, requestChoose);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.security_question_layout);
		initViews();
		loadQuestion();
		setCommonTitle(getString(R.string.shape_psw_security_question));
		// Shows the title bar's right button, which onClick handles as the save action.
		findViewById(R.id.common_title_right_rl).setVisibility(View.VISIBLE);
	}

	@Override
	public void onPause() {
		super.onPause();
		SoftInputUtil.hideKeyboard(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(SecurityQuestionActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			break;

		default:
			break;
		}
		return super.onTouchEvent(event);
	}
}
