/*
 * Asks the current user's security question and, on a correct answer, returns a result that turns
 * the pattern lock off. loadSecurityQuestion reads the user's decrypted stored fields: entry 2 is
 * an index into the question array and entry 3 is the expected answer. onClick compares the typed
 * text with that answer. On a match it broadcasts the PIN action inside the app and returns
 * RESULT_OK with "off" set to true. The keyboard is hidden when the screen pauses and when the
 * user touches outside an input.
 */
package ws.cysano.im.ui.graphical_psw;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.telvivex.db.KexinUserTable;
import app.session.UserSession;
import app.util.Logger;
import app.util.SoftInputUtil;
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class AnswerResetActivity extends BaseActivity implements View.OnClickListener {

    public TextView questionLabel;
    public EditText answerEdit;
    public Button okButton;

    public String correctAnswer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.security_answer_layout);
        initViews();
        loadSecurityQuestion();
        setCommonTitle(getString(R.string.shape_psw_security_answer));
    }

    public final void loadSecurityQuestion() {
        String[] securityQA = KexinUserTable.getDecryptedFields(UserSession.getInstance().getCurrentUserId(), this);
        // When no fields come back, the label keeps its layout text and correctAnswer stays null,
        // so every answer is rejected.
        if (securityQA != null) {
            if (!TextUtil.isEmpty(securityQA[2])) {
                int index = -1;
                try {
                    // A non-numeric value is caught and leaves index at -1, which the range check
                    // below then skips.
                    index = Integer.valueOf(securityQA[2]);
                } catch (Throwable e) {
                    Logger.logError("AnswerResetActivity", "index error");
                }
                String[] strs = getResources().getStringArray(R.array.security_question_array);
                if (strs != null) {
                    // A question is shown only for an index inside the array. With five questions,
                    // "2" shows the third one and "7" shows nothing.
                    if (index > -1 && index < strs.length) {
                        questionLabel.setText(strs[index]);
                    }
                }
            }
            if (!TextUtil.isEmpty(securityQA[3])) {
                // The stored answer is trimmed here and the typed text is trimmed before
                // comparing, and the comparison ignores case. So a stored " Blue " matches a typed
                // "blue".
                correctAnswer = securityQA[3].trim();
            }
        }
    }

    public final void initViews() {
        questionLabel = (TextView) findViewById(R.id.label);
        answerEdit = (EditText) findViewById(R.id.edit_text);
        okButton = (Button) findViewById(R.id.ok_button);
        okButton.setOnClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hiding the keyboard here keeps it from staying up once this screen leaves the
        // foreground.
        SoftInputUtil.hideKeyboard(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.ok_button:
                if (!TextUtil.isEmpty(correctAnswer) && correctAnswer.equalsIgnoreCase(
                        answerEdit.getText().toString().trim())) {
                    Toast.makeText(this, R.string.shape_psw_answer_right, Toast.LENGTH_SHORT).show();
                    Intent sIntent = new Intent("ws.cysano.im.model.constant.ACTION_PIN");
                    // Setting the package limits delivery of the broadcast to receivers inside
                    // this app.
                    sIntent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
                    sendBroadcast(sIntent);
                    Intent intent = new Intent();
                    intent.putExtra("off", true);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Toast.makeText(this, R.string.shape_psw_answer_wrong, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }
}
