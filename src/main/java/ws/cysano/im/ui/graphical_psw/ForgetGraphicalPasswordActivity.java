/*
 * Offers two ways to recover a forgotten pattern, answering a question or resetting a PIN, and
 * opens each under the same request code, ANSWER_CODE (1). When either returns RESULT_OK with off
 * true, the current user's stored record is cleared and off true is passed back to this screen's
 * caller. DrawDotLockActivity turns that result into a successful unlock with forget true. Any
 * other result leaves this screen open.
 */
package ws.cysano.im.ui.graphical_psw;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;

import app.telvivex.db.KexinUserTable;
import app.session.UserSession;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class ForgetGraphicalPasswordActivity extends BaseActivity implements OnClickListener {
    public final int ANSWER_CODE = 1;
    public LinearLayout answerQuestionLayout;
    public LinearLayout resetPinLayout;

    /**
     * init each view
     */
    public final void initViews() {
        answerQuestionLayout = (LinearLayout) findViewById(R.id.answer_question_layout);
        answerQuestionLayout.setOnClickListener(this);

        resetPinLayout = (LinearLayout) findViewById(R.id.reset_pin_layout);
        resetPinLayout.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both child screens share the request code, so the result is handled the same way
        // whichever path was taken.
        if (requestCode == ANSWER_CODE && resultCode == RESULT_OK) {
            if (data != null) {
                if (data.getBooleanExtra("off", false)) {
                    // The record is cleared before the result is set and the screen finishes.
                    KexinUserTable.clearById(UserSession.getInstance().getCurrentUserId(), this);
                    Intent intent1 = new Intent();
                    intent1.putExtra("off", true);
                    setResult(RESULT_OK, intent1);
                    finish();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.common_title_back_rl:
            this.finish();
            break;
        case R.id.answer_question_layout:
            Intent intent1 = new Intent(ForgetGraphicalPasswordActivity.this, AnswerResetActivity.class);
            startActivityForResult(intent1, ANSWER_CODE);
            break;
        case R.id.reset_pin_layout:
            Intent intent2 = new Intent(ForgetGraphicalPasswordActivity.this, PinResetActivity.class);
            // The PIN reset path reuses ANSWER_CODE, so onActivityResult cannot tell it apart from
            // the question path.
            startActivityForResult(intent2, ANSWER_CODE);
            break;
        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.forget_psw);
        initViews();
        // The title is set after setContentView and initViews, once the layout exists.
        setCommonTitle(getString(R.string.shape_psw_forget));

    }
}
