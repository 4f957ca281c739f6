/*
 * Lets the user pick a security question and type an answer while setting up the super password.
 * On start, the stored setting (a double MD5 of the question index) is matched against indexes 0
 * to 19 to restore the chosen question from the string array. Tapping the chooser opens the
 * question list; the picked question is shown, and the answer field is cleared and enabled. Next
 * checks the answer length and the network, stores the index and answer in UserSession, saves the
 * hashed index and opens the geo-fence chooser. An OK result from that chooser is returned to this
 * screen's caller.
 */
package ws.cysano.im.ui.my_account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.telvivex.db.SettingTable;
import app.session.UserSession;
import app.ui.dialog.MessageDialog;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.SoftInputUtil;
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.graphical_psw.SelectSecurityQuestionActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class SuperPasswordSecurityQuestionActivity extends BaseActivity implements
		View.OnClickListener {

	public RelativeLayout chooseLayout;
	public EditText answerEditText;
	public TextView titleRightView;
	public TextView questionLabel;
	/**
	 * The chosen question index as a decimal string; null or empty while no question is chosen.
	 */
	public String selectedIndex;
	/**
	 * Request code for the question list; its result sets the label and the index.
	 */
	public final int questionRequestCode = 1;
	/**
	 * Request code for the geo-fence chooser; an OK result ends this screen too.
	 */
	public final int answerRequestCode = 2;
	public String from;
	public String[] questions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set_super_password_security_question_layout);
		setCommonTitle(getString(R.string.Key_5270_secret_question));
		findViews();
		initData();
	}

	@Override
	public void onPause() {
		super.onPause();
		SoftInputUtil.hideKeyboard(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case questionRequestCode:
				// A cancel or missing data leaves the current question and answer unchanged.
				if (data == null) {
					return;
				}
				if (resultCode != RESULT_OK) {
					return;
				}
				String question = data.getStringExtra("question");
				if (!TextUtil.isEmpty(question)) {
					questionLabel.setText(question);
					// open the answer edittext
					answerEditText.setText("");
					if (!answerEditText.isEnabled()) {
						answerEditText.setEnabled(true);
					}
					selectedIndex = data.getIntExtra("index", -1) + "";
				}
				break;
			case answerRequestCode:
				if (resultCode == RESULT_OK) {
					setResult(RESULT_OK, data);
					this.finish();
				}
				break;

			default:
				break;
		}

	}

	public final void initData() {
		Intent intent = getIntent();
		from = intent.getStringExtra("from");

		questions = getResources().getStringArray(R.array.security_question_array);

		// get the stored question hash
		String questionString = SettingTable.getStringSetting("question", this);

		int questionIndex = findQuestionIndex(questionString);
		// findQuestionIndex returns -1 when nothing matches, so no question is preselected.
		if (questions != null && questionIndex >= 0 && questionIndex < questions.length) {
			selectedIndex = "" + questionIndex;
			questionLabel.setText(questions[questionIndex]);
		}

		// The answer field stays disabled until a question is shown.
		if (TextUtil.isEmpty(questionLabel.getText().toString().trim())) {
			answerEditText.setEnabled(false);
		}
	}

	/**
	 * Tries indexes 0 to 19, comparing MD5(MD5(index as text)) with the stored value. For example,
	 * a stored MD5(MD5("3")) gives 3. A null argument, or an index of 20 or more, gives -1.
	 */
	public int findQuestionIndex(String jukeyQuestion) {
		IClientInstance clientInstance = Jucore.getInstance().getClientInstance();
		for (int i = 0; i < 20; i++) {
			String question = clientInstance.MD5Digest(clientInstance.MD5Digest("" + i));
			if (question.equals(jukeyQuestion)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void onClick(View view) {
		if (ClickDebounce.isFastDoubleClick()) {
			return;
		}
		switch (view.getId()) {
			case R.id.common_title_back_rl:
				finish();
				break;
			case R.id.choose_layout:
				Intent intent = new Intent(SuperPasswordSecurityQuestionActivity.this, SelectSecurityQuestionActivity.class);
				// Passes the current index, or -1 when none is chosen.
				intent.putExtra("index", TextUtil.isEmpty(selectedIndex) ? -1 : Integer.valueOf(selectedIndex).intValue());
				startActivityForResult(intent, questionRequestCode);
				break;
			case R.id.common_title_right_tv_rl:
				// Trimming and lower-casing make answers match regardless of case and surrounding
				// spaces.
				String answerString = answerEditText.getText().toString().trim().toLowerCase();

				int length = answerString.length();
				// Under 4 characters, the byte count in Android's default UTF-8 is used instead.
				// For example, two CJK characters are 2 characters but 6 bytes, so they pass.
				if (length < 4) {
					length = answerString.getBytes().length;
				}

				if (length >= 4) {
					if (!FileUtils.isNetworkAvailable(this)) {
						MessageDialog messageDialog = new MessageDialog(this);
						messageDialog.setTitle(R.string.net_error_title);
						messageDialog.setMessage(R.string.net_error2);
						messageDialog.setSingleButton(R.string.ok, null);
						messageDialog.show();
						return;
					}
					UserSession session = UserSession.getInstance();
					// The session holds the index and answer for later steps of the flow.
					session.question = selectedIndex;
					session.answer = answerString;

					IClientInstance clientInstance = Jucore.getInstance().getClientInstance();
					// The same double digest that findQuestionIndex looks for on the next start.
					String secretQuestionSetting = clientInstance.MD5Digest(clientInstance.MD5Digest(selectedIndex));
					SettingTable.saveSetting("question", secretQuestionSetting, this);

					intent = new Intent(SuperPasswordSecurityQuestionActivity.this, SuperPasswordSetupGeoFenceChooseActivity.class);
					if ("modifypwd".equals(from)) {
						intent.putExtra("from", "modifypwd");
					}
					startActivityForResult(intent, answerRequestCode);

				} else {
					Toast.makeText(this, R.string.shape_psw_answer_too_short, Toast.LENGTH_SHORT).show();
				}

				break;
		}
	}

	public final void findViews() {

		chooseLayout = (RelativeLayout) findViewById(R.id.choose_layout);
		chooseLayout.setOnClickListener(this);
		answerEditText = (EditText) findViewById(R.id.set_super_password_answer_edit_text);
		titleRightView = (TextView) findViewById(R.id.common_title_right_tv);
		titleRightView.setText(R.string.Key_5159_next);
		// Shows the Next button, which runs the answer check in onClick.
		findViewById(R.id.common_title_right_tv_rl).setVisibility(View.VISIBLE);

		questionLabel = (TextView) findViewById(R.id.label);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (this.getCurrentFocus() != null && this.getCurrentFocus().getWindowToken() != null) {
				((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}
}
