/*
 * Collects a security question and answer while linking an email, then drives the link through a
 * chain of broadcasts. onCreate binds the views, restores an earlier choice by matching the stored
 * question hash against candidate indices, and registers one receiver for three actions. Next
 * checks storage permission and answer length, stores the question and answer on the shared
 * UserSession, saves the question hash, shows the progress dialog and starts
 * SuperPasswordSetup.linkEmail. A LINK_EMAIL_REWRITE success starts a CloudKeyUploadThread, a
 * SET_SPACEURL success saves the email and opens NewConfirmEmailActivity, and an OK result from
 * that screen is passed back to this activity's caller.
 */
package ws.cysano.im.ui.my_account.bindEmail;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import app.superpassword.SuperPasswordSetup;
import app.permission.PermissionManager;
import app.permission.PermissionManager.RequestResult;
import app.ui.dialog.MessageDialog;
import app.sync.tasks.CloudKeyUploadThread;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.SoftInputUtil;
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.graphical_psw.SelectSecurityQuestionActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class NewSuperPasswordSecurityQuestionActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Question texts from resources; a question's position in this array is the number kept in
     * questionIndex and hashed into settings.
     */
    public String[] questionArray;
    public EditText answerEdit;
    public TextView questionView;
    public TextView rightTitleView;
    public RelativeLayout chooseLayout;
    public String from;
    @SuppressWarnings("unused")
    public IClientInstance clientInstance;
    public UserSession userSession;
    public Jucore jucore;
    /**
     * Decimal string of the chosen array position, null until one is restored or picked; a pick
     * result without an index extra makes it "-1".
     */
    public String questionIndex;
    /**
     * Both request codes are constant expressions, which lets onActivityResult use them as switch
     * case labels.
     */
    public final int requestSelectQuestion = 1;
    public final int requestConfirmEmail = 2;
    public LoadingDialog progressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay ahead
        // of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.set_super_password_security_question_layout_new);
        setCommonTitle(getString(R.string.Key_5270_secret_question));
        // bindViews must run first because initData writes to questionView and answerEdit and
        // builds the progress dialog that the receiver later dismisses.
        bindViews();
        initData();
        registerResultReceiver();
    }

    public final void bindViews() {
        chooseLayout = (RelativeLayout) findViewById(R.id.choose_layout);
        chooseLayout.setOnClickListener(this);
        answerEdit = (EditText) findViewById(R.id.set_super_password_answer_edit_text);
        rightTitleView = (TextView) findViewById(R.id.common_title_right_tv);
        rightTitleView.setText(R.string.Key_5159_next);
        findViewById(R.id.common_title_right_tv_rl).setVisibility(View.VISIBLE);
        questionView = (TextView) findViewById(R.id.label);
    }

    public final void initData() {
        userSession = UserSession.getInstance();
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        from = getIntent().getStringExtra("from");
        questionArray = getResources().getStringArray(R.array.security_question_array);

        // A missing or unmatched stored hash gives -1, so no question is shown.
        int index = findQuestionIndex(SettingTable.getStringSetting("question", this));
        // findQuestionIndex can return up to 19, so the index is checked against the real array
        // length before it is used.
        if (questionArray != null && index >= 0 && index < questionArray.length) {
            questionIndex = index + "";
            questionView.setText(questionArray[index]);
        }
        // With no question shown the answer field stays disabled until onActivityResult receives a
        // pick.
        if (TextUtil.isEmpty(questionView.getText().toString().trim()))
            answerEdit.setEnabled(false);
        progressDialog = new LoadingDialog(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterResultReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        SoftInputUtil.hideKeyboard(this);
    }

    @Override
    public void onClick(View v) {
        if (ClickDebounce.isFastDoubleClick())
            return;
        switch (v.getId()) {
            case R.id.choose_layout:
                Intent intent = new Intent(this, SelectSecurityQuestionActivity.class);
                // Sends -1 when nothing is chosen yet; questionIndex is only ever set from an int
                // turned into a string, so parsing it does not throw.
                int questionIndexInt = TextUtil.isEmpty(questionIndex) ? -1 : Integer.valueOf(questionIndex);
                intent.putExtra("index", questionIndexInt);
                startActivityForResult(intent, requestSelectQuestion);
                break;
            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.common_title_right_tv_rl:
                submitAnswer();
                break;
        }
    }

    public final void submitAnswer() {
        // If this returns false the method stops; once the storage permissions are allowed the
        // callback calls submitAnswer again, which repeats the check and then proceeds.
        if (!checkAndRequestPermissions("NewSuperPasswordSecruityQuestionActivity", "storage",
                true, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE }, new PermissionManager.ResultCallback() {
                    @Override
                    public void onAllowed(RequestResult requestResult) {
                        submitAnswer();
                    }

                    @Override
                    public void onDenied(RequestResult requestResult, boolean forever) {
                    }
                }))
            return;

        // Trimming and lowercasing make the answer case-insensitive, so " Blue " becomes "blue".
        String answer = answerEdit.getText().toString().trim().toLowerCase();

        // short answers are measured in bytes so that multi-byte characters count more
        int currLen = answer.length();
        // For example "ab" is 2 characters and 2 bytes and is rejected, while two Chinese
        // characters encode to 6 bytes in UTF-8, Android's default charset, and pass; answers of 4
        // or more characters skip the byte count.
        if (currLen < 4) {
            byte[] temp = answer.getBytes();
            currLen = temp.length;
        }

        if (currLen < 4) {
            Toast.makeText(this, R.string.shape_psw_answer_too_short, Toast.LENGTH_SHORT).show();
            return;
        }

        // Offline, nothing is written to the session or settings and only the error dialog
        // appears.
        if (FileUtils.isNetworkConnected(this)) {
            userSession.question = questionIndex;
            userSession.answer = answer;
            IClientInstance clientInstance = Jucore.getInstance().getClientInstance();
            // Stores MD5(MD5(index)), the form findQuestionIndex matches by hashing candidate
            // indices; index "3" is saved as MD5(MD5("3")).
            String questionHash = clientInstance.MD5Digest(clientInstance.MD5Digest(questionIndex));
            SettingTable.putStringSetting("question", questionHash, this);

            // The SET_SPACEURL success branch and the LINK_EMAIL_REWRITE failure branch of the
            // receiver dismiss this.
            progressDialog.show();
            // pendingEmail is read from the shared session; this class does not set it.
            SuperPasswordSetup.linkEmail(clientInstance, jucore, this, userSession.pendingEmail);
        } else {
            showNetErrorDialog();
        }
    }

    public final void showNetErrorDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.net_error_title);
        dialog.setMessage(R.string.net_error2);
        dialog.setSingleButton(R.string.ok, null);
        dialog.show();
    }

    // returns the question index whose double MD5 matches the stored hash, or -1
    public int findQuestionIndex(String questionHash) {
        IClientInstance clientInstance = Jucore.getInstance().getClientInstance();
        // Only indices 0 to 19 are tried, so a hash of any other index, or a null stored value,
        // ends at -1.
        for (int ii = 0; ii < 20; ++ii) {
            String hash = "" + ii;
            hash = clientInstance.MD5Digest(clientInstance.MD5Digest(hash));
            if (hash.equals(questionHash)) {
                return ii;
            }
        }
        return -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case requestSelectQuestion:
                // A cancelled pick or missing data leaves the current question and answer as they
                // were.
                if (data != null) {
                    if (resultCode == Activity.RESULT_OK) {
                        String question = data.getStringExtra("question");
                        if (!TextUtil.isEmpty(question)) {
                            questionView.setText(question);
                            // when select is changed,clear the input
                            answerEdit.setText("");
                            if (!answerEdit.isEnabled()) {
                                answerEdit.setEnabled(true);
                            }
                            // A missing index extra stores "-1" here.
                            questionIndex = data.getIntExtra("index", -1) + "";
                        }
                    }
                }
                break;
            case requestConfirmEmail:
                // OK forwards the confirm screen's data to this activity's caller; any other
                // result registers the receiver again, since the SET_SPACEURL handler unregistered
                // it, so a second submit can hear its broadcasts.
                if (resultCode == Activity.RESULT_OK) {
                    setResult(Activity.RESULT_OK, data);
                    finish();
                } else {
                    registerResultReceiver();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Registered in onCreate, and again when the confirm screen returns without OK. It is
     * unregistered after SET_SPACEURL success or in onDestroy.
     */
    public final void registerResultReceiver() {
        // One receiver listens for all three actions, and onReceive tells them apart by action
        // string.
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.CANCEL.SET_SUPER_PASSWORD");
        intentFilter.addAction("ws.cysano.im.model.constant.LINK_EMAIL_REWRITE");
        intentFilter.addAction("ws.cysano.im.model.constant.SET_SPACEURL");
        registerReceiver(receiver, intentFilter);
    }

    public final void unregisterResultReceiver() {
        try {
            unregisterReceiver(receiver);
        } catch (Exception ignored) {
            // the receiver may already be unregistered
        }
    }

    public BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.CANCEL.SET_SUPER_PASSWORD".equals(intent.getAction())) {
                int errorCode = intent.getIntExtra("errCode", -1);
            } else if ("ws.cysano.im.model.constant.LINK_EMAIL_REWRITE".equals(intent.getAction())) {
                int errCode = intent.getIntExtra("errCode", -1);
                // A missing errCode reads as -1 and takes the failure branch.
                if (errCode == 0) {
                    UserSession v = UserSession.getInstance();
                    // userSession.pendingEmail must be non-null here, since it is lowercased for the
                    // renew task.
                    CloudKeyUploadThread renewSuperPassItem = new CloudKeyUploadThread(NewSuperPasswordSecurityQuestionActivity.this, v.getSlideshowSettings, userSession.pendingEmail.toLowerCase());
                    renewSuperPassItem.start();
                } else {
                    dismissProgress();
                    showNetErrorDialog();
                }
            } else if ("ws.cysano.im.model.constant.SET_SPACEURL".equals(intent.getAction())) {
                int errCode = intent.getIntExtra("errCode", -1);
                if (errCode == 0) {
                    dismissProgress();
                    // The email is saved as linked before the confirm screen opens, so it stays
                    // saved even if that screen returns without OK.
                    SettingTable.putStringSetting(PreferenceStore.linkEmail, userSession.pendingEmail, NewSuperPasswordSecurityQuestionActivity.this);

                    Intent confirmIntent = new Intent(NewSuperPasswordSecurityQuestionActivity.this, NewConfirmEmailActivity.class);
                    startActivityForResult(confirmIntent, requestConfirmEmail);

                    // This stops further broadcasts from acting while the confirm screen is open.
                    // Unless it is registered again, the later call from onDestroy falls into the catch.
                    unregisterResultReceiver();
                }
            }
        }
    };

    public final void dismissProgress() {
        // Skips null or hidden dialogs, so the receiver branches can call this without checking
        // first.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The activity only gets touches that no view consumed, so an ACTION_DOWN on empty space
        // closes the keyboard.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        // The event still goes on to the default handling after the keyboard is hidden.
        return super.onTouchEvent(event);
    }
}
