/*
 * Collects a passcode into enteredDigits from a keypad and draws up to four digits into the
 * fields; when takeStoredPasswordForm switches to letters, the passcode comes from a single text
 * field instead. Keypad keys reach addDigit and onClearClick only while inputEnabled is set, and a
 * shared Handler masks each shown digit 300 ms after entry. passcodeLength is four unless
 * takeStoredPasswordForm reads the stored password's length, and it decides when the joined
 * passcode is passed to onPasscodeEntered. resetPasscodeInput returns everything, including the
 * digit list and the text field, to an empty start.
 */
package ws.cysano.im.ui.main.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.drawer.callback.ActionListener;
import app.telvivex.db.SettingTable;
import app.util.ToastUtils;
import j.a.a.g.session.BlPasswordManager;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.main.widget.KeyBoardPassView;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Lock screen that collects a four-digit passcode. Digits are stored and shown; the last one hands
 * the passcode to onPasscodeEntered, a toast here. The sign-in and lock screens take the stored
 * password on this keypad (takeStoredPasswordForm) and check it in their onPasscodeEntered.
 */
public class LockScreenPageActivity extends BaseActivity implements ActionListener {
    public KeyBoardPassView keyBoardView;
    public View lockTipsPicView;
    public List<String> enteredDigits;
    /**
     * Gates both keypad callbacks and the text watcher; resetPasscodeInput sets it back to true.
     */
    public boolean inputEnabled;
    private static final int DIGITS_COUNT = 4;
    public TextView passDescView;
    public View passErrorDescView;
    public EditText passNum1View;
    public EditText passNum2View;
    public EditText passNum3View;
    public EditText passNum4View;
    /** Where a password with letters is typed (takeStoredPasswordForm). */
    public EditText passTextView;
    /** Digits taken before the passcode is handed on. */
    public int passcodeLength = DIGITS_COUNT;

    // Masks a digit field after a short delay, or resets the input views on message 6
    public Handler inputTypeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    passNum1View.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    break;

                case 2:
                    passNum2View.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    break;

                case 3:
                    passNum3View.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    break;

                case 4:
                    passNum4View.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    break;

                // Besides restoring the fields, this empties enteredDigits and the text field.
                case 6:
                    resetPasscodeInput();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_screen_page_view);
        passNum1View = (EditText) findViewById(R.id.pass_num1_view);
        passNum2View = (EditText) findViewById(R.id.pass_num2_view);
        passNum3View = (EditText) findViewById(R.id.pass_num3_view);
        passNum4View = (EditText) findViewById(R.id.pass_num4_view);
        keyBoardView = (KeyBoardPassView) findViewById(R.id.key_board_view);
        lockTipsPicView = findViewById(R.id.lock_tips_pic_view);
        passDescView = (TextView) findViewById(R.id.pass_desc_view);
        passErrorDescView = findViewById(R.id.pass_error_desc_view);
        passTextView = (EditText) findViewById(R.id.pass_text_view);

        // Must exist before setupViews, whose resetPasscodeInput clears this list; passTextView is
        // looked up above for the same reason, since the reset also blanks it.
        enteredDigits = new ArrayList<>();
        inputEnabled = true;
        setupViews();
    }

    public void setupViews() {
        keyBoardView.setKeyBoardMonitor(this);
        resetPasscodeInput();
        lockTipsPicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtils.showToast(LockScreenPageActivity.this, "帮助");
            }
        });
    }

    @Override
    public void onClearClick() {
        // Removes the last digit if there is one, then redraws all fields from the list; with an
        // empty list the fields are just blanked.
        if (inputEnabled) {
            if (enteredDigits.size() > 0) {
                enteredDigits.remove(enteredDigits.size() - 1);
            }
            refreshDigits();
        }
    }

    /**
     * Index i fills field i+1, so ["5","2"] fills fields one and two. Entries past the fourth,
     * possible when passcodeLength is above four, have no field and stay unseen.
     */
    public void refreshDigits() {
        passNum4View.setText("");
        passNum3View.setText("");
        passNum2View.setText("");
        passNum1View.setText("");
        if (enteredDigits.size() == 0) {
            return;
        }
        for (int i = 0; i < enteredDigits.size(); i++) {
            switch (i) {
                case 0:
                    passNum1View.setText(enteredDigits.get(i));
                    break;

                case 1:
                    passNum2View.setText(enteredDigits.get(i));
                    break;

                case 2:
                    passNum3View.setText(enteredDigits.get(i));
                    break;

                case 3:
                    passNum4View.setText(enteredDigits.get(i));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onSelectText(String content) {
        if (inputEnabled) {
            addDigit(content);
        }
    }

    public void addDigit(String content) {
        // Empty keys and keys past the last digit are ignored.
        if (TextUtils.isEmpty(content) || enteredDigits.size() >= passcodeLength) {
            return;
        }
        // Each new digit shows as plain text in its field and is masked 300 ms later. With
        // passcodeLength 6, the fifth and sixth digits are kept in the list but reach the default
        // case, so no field shows them; the sixth still completes the passcode.
        enteredDigits.add(content);
        int size = enteredDigits.size();
        switch (size) {
            case 1:
                passNum1View.setInputType(InputType.TYPE_CLASS_TEXT);
                passNum1View.setText(enteredDigits.get(0));
                scheduleHideDigit(1);
                break;
            case 2:
                passNum2View.setInputType(InputType.TYPE_CLASS_TEXT);
                passNum2View.setText(enteredDigits.get(1));
                scheduleHideDigit(2);
                break;

            case 3:
                passNum3View.setInputType(InputType.TYPE_CLASS_TEXT);
                passNum3View.setText(enteredDigits.get(2));
                scheduleHideDigit(3);
                break;

            case 4:
                passNum4View.setInputType(InputType.TYPE_CLASS_TEXT);
                passNum4View.setText(enteredDigits.get(3));
                scheduleHideDigit(4);
                break;

            default:
                break;
        }
        // Once all digits are entered, further keys are ignored until a clear or a reset.
        if (enteredDigits.size() == passcodeLength) {
            // Joins in entry order, so ["1","2","3","4"] is handed on as "1234".
            onPasscodeEntered(TextUtils.join("", enteredDigits));
        }
    }

    /** The whole passcode, once its last digit is in. */
    public void onPasscodeEntered(String passcode) {
        ToastUtils.showToast(this, "输入完了");
    }

    /**
     * Takes the password in the form BlPasswordManager keeps it: as many digits as it has, or,
     * with StrongPassword on (a password with letters), typed into the text field instead of the
     * keypad.
     */
    public void takeStoredPasswordForm() {
        // The stored password's length replaces four; a six-character stored password makes the
        // keypad take six digits.
        passcodeLength = BlPasswordManager.getPasswordOrDefault().length();
        // Runs only after onCreate has looked up keyBoardView and passTextView, since both are
        // used here.
        if (SettingTable.getBooleanSetting("StrongPassword", this)) {
            keyBoardView.setVisibility(View.GONE);
            passTextView.setVisibility(View.VISIBLE);
            passTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Fires on every edit, but the text is handed on only when its length equals
                    // passcodeLength exactly, so shorter or longer text is not passed.
                    if (inputEnabled && s.length() == passcodeLength) {
                        onPasscodeEntered(s.toString());
                    }
                }
            });
        }
    }

    /**
     * The field number is the message code the handler uses to choose which field to mask.
     */
    public void scheduleHideDigit(int passNumId) {
        inputTypeHandler.sendEmptyMessageDelayed(passNumId, 300);
    }

    /**
     * Also what message 6 runs. Clearing passTextView triggers its watcher with empty text, which
     * hands nothing on while passcodeLength is above zero.
     */
    public void resetPasscodeInput() {
        enteredDigits.clear();
        inputEnabled = true;
        passDescView.setText("Please enter your Passcode");
        passDescView.setVisibility(View.VISIBLE);
        passErrorDescView.setVisibility(View.GONE);
        passNum4View.setBackgroundResource(R.drawable.search_top_grey_bg_white);
        passNum3View.setBackgroundResource(R.drawable.search_top_grey_bg_white);
        passNum2View.setBackgroundResource(R.drawable.search_top_grey_bg_white);
        passNum1View.setBackgroundResource(R.drawable.search_top_grey_bg_white);
        passNum4View.setTextColor(Color.parseColor("#000000"));
        passNum3View.setTextColor(Color.parseColor("#000000"));
        passNum2View.setTextColor(Color.parseColor("#000000"));
        passNum1View.setTextColor(Color.parseColor("#000000"));
        passNum4View.setText("");
        passNum3View.setText("");
        passNum2View.setText("");
        passNum1View.setText("");
        passTextView.setText("");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending mask or reset messages so the handler does not touch views after
        // destruction.
        if (inputTypeHandler != null) {
            inputTypeHandler.removeCallbacksAndMessages(null);
        }
    }
}
