package ws.cysano.im.ui.passwordmanager;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.security.SecureRandom;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Makes a password for an empty password row of an entry: a random one is proposed and may be
 * edited; OK returns it as "password" with the row's "item", "groupId" and "index", which
 * PasswordDetalisActivity puts back at the same place.
 */
public class PasswordCreateActivity extends BaseActivity implements View.OnClickListener {

    public static final String CHARS =
            "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789!@#$%&*?";
    public static final int LENGTH = 12;

    public EditText passwordEdit;
    public Button okButton;
    public Button cancelButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        passwordEdit = new EditText(this);
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        passwordEdit.setText(generatePassword());
        root.addView(passwordEdit);
        okButton = new Button(this);
        okButton.setText(R.string.ok);
        okButton.setOnClickListener(this);
        root.addView(okButton);
        cancelButton = new Button(this);
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(this);
        root.addView(cancelButton);
        setContentView(root);
    }

    public static String generatePassword() {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(LENGTH);
        for (int i = 0; i < LENGTH; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    @Override
    public void onClick(View v) {
        if (v == okButton) {
            String password = passwordEdit.getText().toString();
            if (password.trim().length() == 0) {
                return;
            }
            Intent intent = getIntent();
            Intent data = new Intent();
            data.putExtra("item", (android.os.Parcelable) intent.getParcelableExtra("item"));
            data.putExtra("groupId", intent.getIntExtra("groupId", 1));
            data.putExtra("index", intent.getIntExtra("index", 0));
            data.putExtra("password", password);
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
