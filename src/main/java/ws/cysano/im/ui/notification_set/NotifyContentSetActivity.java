/*
 * Lets the user choose between default and custom notification text for a friend, call or message
 * target, and saves the choice when the screen finishes. Intent extras set the target id or phone
 * number, the starting text, which option is checked and the enterType that picks the title and
 * the storage keys. textWatcher limits the custom text to 80 units, where any code point of 256 or
 * more counts as 2. finish stores the text and a 0/1 choice: enterType 8, 9 and 7 use per-phone
 * keys through saveSetting, and any other value goes to setMsgAlert keyed by id. Every save is
 * followed by SecretaryAlarms.setFriendNotify.
 */
package ws.cysano.im.ui.notification_set;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.config.NotificationHelper;
import app.chat.secretary.SecretaryAlarms;
import app.util.Logger;
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class NotifyContentSetActivity extends BaseActivity implements OnClickListener {

    public ImageView defaultImageView;
    public ImageView customImageView;
    /**
     * Points at whichever check mark is currently visible; finish compares it with customImageView
     * to decide whether the custom option is chosen.
     */
    public ImageView selectedImageView;
    public EditText customEditText;

    public long id;
    public NotificationHelper settingsManager;

    public String phoneNumber;
    public int enterType;


    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题栏
        setContentView(R.layout.notification_content);

        initViews();
        // initViews must run first, because loadIntentData attaches the watcher to customEditText
        // and sets its text.
        loadIntentData();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public final void initViews() {
        defaultImageView =  this.findViewById(R.id.notification_content_default_imageview);
        customImageView =  this.findViewById(R.id.notification_content_custom_imageview);

        customEditText =  this.findViewById(R.id.notification_content_custom_edittext);
    }

    public final void loadIntentData() {

        settingsManager = new NotificationHelper(this);
        // The watcher is attached before setText below, so starting text longer than the limit is
        // trimmed as well.
        customEditText.addTextChangedListener(textWatcher);

        Intent intent = this.getIntent();
        if (intent != null) {
            id = intent.getLongExtra("ID", 0);
            String result = intent.getStringExtra("content");

            // Choice 0 shows the default option; any other value shows the custom option with its
            // edit box.
            int choice = intent.getIntExtra("choice", 0);

            phoneNumber = intent.getStringExtra("phone_number");
            enterType = intent.getIntExtra("enterType", 0);

            customEditText.setText(result);

            if (!TextUtil.isEmpty(result)) {
                customEditText.setSelection(result.length());
            }

            if (choice == 0) {
                defaultImageView.setVisibility(View.VISIBLE);
                selectedImageView = defaultImageView;
            } else {
                customImageView.setVisibility(View.VISIBLE);
                customEditText.setVisibility(View.VISIBLE);
                selectedImageView = customImageView;
            }

            TextView titleTextView =  this.findViewById(R.id.common_title_tv);

            // enterType 3 or 8 gets the incoming-call title, 5 or 9 the missed-call title and 7
            // the private-message title; any other value keeps the layout's title.
            if ((enterType == 3) || (enterType == 8)) {
                titleTextView.setText(R.string.notification_incomecall_content);
            } else if ((enterType == 5) || (enterType == 9)) {
                titleTextView.setText(R.string.notification_misscall_content);
            } else if (enterType == 7) {
                titleTextView.setText(R.string.private_msg_content);
            }
        }

    }

    public TextWatcher textWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void afterTextChanged(Editable s) {
            StringBuilder textSBcount = new StringBuilder(s.toString()); // 取要检测的简介
            // Set once any character is removed, and only then is the text written back. That
            // setText runs the watcher again, but the second pass finds the text within the limit,
            // leaves flag at 0 and stops.
            int flag = 0;//0 or 1, at least one greater than 80 to true;
            int cursor = customEditText.getSelectionEnd();
            try {
                int cn_count = 0;  //中文计数器
                int en_count = 0; //英文计数器
                for (int i = 0; i < textSBcount.length(); i++) {
                    // i walks UTF-16 chars, so a character outside the Basic Multilingual Plane is
                    // seen as its high surrogate and then its low surrogate, both 256 or more, and
                    // counts as 4 units.
                    int tempInt = textSBcount.codePointAt(i);
                    if (tempInt < 256) {
                        en_count++;
                    } else {
                        cn_count++;//中文占2个英文字符
                    }

                    // 判断输入的文字是否大于80
                    if ((cn_count << 1) + en_count > 80) { //中文占2个英文字符，所以 cn_count*2 + en_count
                        // Removes the character just before the cursor, not the one at i, so the
                        // latest typed character is dropped.
                        // The cursor moves back with each removal and counting starts again.
                        cursor = cursor > 0 ? cursor - 1 : i;
                        textSBcount.deleteCharAt(cursor);
                        flag = 1;
                        i = -1;
                        cn_count = 0;
                        en_count = 0;
                    }
                }
            } catch (Exception e) {
                // An unexpected error ends up here; the text is left as it was built so
                // far.
                e.printStackTrace();
            }

            if (flag != 0) {
                customEditText.setText(textSBcount.toString());
                // After a trim the cursor goes to the end of the text, not back to where the user
                // was typing.
                customEditText.setSelection(textSBcount.length());
            }
        }
    };


    @Override
    public void onClick(View v) {
        switch ( v.getId() ) {
            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.notification_content_default_relativelayout:
                // The old mark is hidden before selectedImageView is switched. Choosing default
                // hides the edit box but keeps its text.
                selectedImageView.setVisibility(View.GONE);
                selectedImageView = defaultImageView;
                defaultImageView.setVisibility(View.VISIBLE);
                customEditText.setVisibility(View.GONE);
                break;
            case R.id.notification_content_custom_relativelayout:
                selectedImageView.setVisibility(View.GONE);
                selectedImageView = customImageView;
                customEditText.setVisibility(View.VISIBLE);
                selectedImageView.setVisibility(View.VISIBLE);
                break;

        }
    }
    @Override
    public void finish() {
        // The edit box text is read whichever option is selected, so choosing default still saves
        // the current custom text, with choice 0.
        String result = customEditText.getText().toString();

        int msgChoice;
        if (selectedImageView == customImageView) {
            // A custom selection with empty text is saved as choice 0, so an empty custom message
            // never reaches storage as choice 1.
            if (result.length() == 0) {
                result = "";

                msgChoice = 0;
            } else {
                msgChoice = 1;// 1->自定义
            }

        } else {
            msgChoice = 0;// 0->默认
        }

        // enterType 8 is an incoming call, 9 a missed call and 7 a private message, each for
        // phoneNumber; each stores the text and a "0" or "1" choice string under its own pair of
        // keys.
        if (enterType == 8) {
            settingsManager.saveSetting(phoneNumber, "cm:private_phone_call", result);
            Logger.logInfo("NotifyContentSetActivity", "enterType:" + enterType + ", phoneNumber:" + phoneNumber + ", msgChoice:" + msgChoice + ", result:" + result);
            if (msgChoice == 0) {
                settingsManager.saveSetting(phoneNumber, "cm:private_phone_call_choice", "0");
            } else {
                settingsManager.saveSetting(phoneNumber, "cm:private_phone_call_choice", "1");
            }
        } else if (enterType == 9) {
            settingsManager.saveSetting(phoneNumber, "private_phone_missed_call", result);
            Logger.logInfo("NotifyContentSetActivity", "enterType:" + enterType + ", phoneNumber:" + phoneNumber + ", msgChoice:" + msgChoice + ", result:" + result);
            if (msgChoice == 0) {
                settingsManager.saveSetting(phoneNumber, "cm:private_phone_missed_call_choice", "0");
            } else {
                settingsManager.saveSetting(phoneNumber, "cm:private_phone_missed_call_choice", "1");
            }
        } else if (enterType == 7) {
            settingsManager.saveSetting(phoneNumber, "cm:private_sms_content", result);
            Logger.logInfo("NotifyContentSetActivity", "enterType:" + enterType + ", phoneNumber:" + phoneNumber + ", msgChoice:" + msgChoice + ", result:" + result);
            if (msgChoice == 0) {
                settingsManager.saveSetting(phoneNumber, "cm:private_phone_sms_choice", "0");
            } else {
                settingsManager.saveSetting(phoneNumber, "cm:private_phone_sms_choice", "1");
            }
        } else {
            // Every other enterType is stored by numeric id, passed as a string, with the text,
            // the choice and enterType handed to setMsgAlert.
            settingsManager.setMsgAlert(String.valueOf(id), result, msgChoice, enterType);
            Logger.logInfo("NotifyContentSetActivity", "enterType:" + enterType + ", id:" + id + ", msgChoice:" + msgChoice + ", result:" + result);
        }

        SecretaryAlarms.setFriendNotify(this);

        // The parent finish runs last, so the settings are saved and re-applied before the screen
        // closes.
        super.finish();
    }
}
