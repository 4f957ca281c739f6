/*
 * Confirms unlinking the account's primary phone number. Tapping the button sends an unregister
 * request with a fresh command cookie and tag. A callback registered in onResume delivers the
 * reply to resultHandler as message 26, carrying an "unregister" flag. On success the stored
 * mobile number is cleared, matched friends for the current user are deleted and the SIM country's
 * domain name and phone code are saved. Every activity tracked by ActivityStack is then closed and
 * MainActivity is restarted.
 */
package ws.cysano.im.ui.friends;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import app.telvivex.db.MatchedFriendTable;
import app.telvivex.db.PreferenceStore;
import j.a.a.g.model.Country;
import app.session.ActivityStack;
import app.session.UserSession;
import app.util.AppInstallUtil;
import app.util.PhoneCallUtil;
import user.profile.UserProfile;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class RemoveNOConfirmActivity extends BaseActivity implements OnClickListener {
    public Button removeButton;

    public UserProfile phoneNumberInfo;


    /**
     * Set in onCreate through initJucore; onResume and onPause use it, so it must be set before
     * the first onResume.
     */
    public Jucore jucore = null;
    public IClientInstance clientInstance = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.remove_phoneno_confirm);

        setCommonTitle(getString(R.string.cancel_link_phone_number));

        initViews();
        initJucore();

    }

    public final void initJucore() {
        jucore = Jucore.getInstance();

        clientInstance = jucore.getClientInstance();
    }

    public final void initViews() {
        removeButton = (Button) this.findViewById(R.id.remove_phoneno_button_layout);

        this.removeButton.setOnClickListener(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the callback registration made in onResume.
        jucore.unRegistInstCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The vault build uses its own callback type; both variants register resultHandler before
        // being handed to jucore.
        if (AppInstallUtil.isVaultPackage(this)) {
            MyVaultClientInstCallback clientInstCallback = new MyVaultClientInstCallback(this);
            clientInstCallback.registHandler(resultHandler);
            jucore.registInstCallback(clientInstCallback);
        } else {
            MyClientInstCallback clientInstCallback = new MyClientInstCallback(this);
            clientInstCallback.registHandler(resultHandler);
            jucore.registInstCallback(clientInstCallback);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.remove_phoneno_button_layout:
            {
                // Each request takes a new cookie and tag from CmdCookieAndTag; the outcome is
                // handled in resultHandler as message 26.
                clientInstance.UnregisterPrimaryPhoneNumber(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag());
            }
            break;

            case R.id.common_title_back_rl:
                finish();
                break;

            default:
                break;
        }

    }

    /**
     * Created with the no-argument constructor while the activity is built, so it handles messages
     * on that thread's looper.
     */
    public Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int propType = msg.what;
            // 26: response to unregistering the primary phone number
            if (propType == 26) {
                Bundle data = msg.getData();
                boolean result = data.getBoolean("unregister");
                // On success the mobile number is cleared from the settings store, validated and
                // saved back, and matched friends for the current user are deleted.
                if (result) {
                    phoneNumberInfo = UserSession.getOrCreate(RemoveNOConfirmActivity.this).getSettingsStore();
                    phoneNumberInfo.mobile = null;
                    phoneNumberInfo.isValid(RemoveNOConfirmActivity.this);
                    UserSession.getOrCreate(RemoveNOConfirmActivity.this).setSettingsStore(phoneNumberInfo);
                    MatchedFriendTable.deleteByAuthorityId(UserSession.getInstance().getCurrentUserId(), RemoveNOConfirmActivity.this);
                    // The calling code for later use is reset to the country detected from the
                    // SIM, stored as text through string concatenation.
                    Country country = PhoneCallUtil.detectSimCountry(RemoveNOConfirmActivity.this);
                    PreferenceStore.putString2("domainName", "" + country.domainName, RemoveNOConfirmActivity.this);
                    PreferenceStore.putString2("phoneCode", "" + country.phoneCode, RemoveNOConfirmActivity.this);
                    Toast.makeText(RemoveNOConfirmActivity.this, R.string.cancel_link_phone_number_success, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.setClass(RemoveNOConfirmActivity.this, MainActivity.class);
                    intent.putExtra("toFriends", true);
                    intent.putExtra("enterMyAccountActivity", true);
                    // finishAll closes the activities tracked by ActivityStack, and MainActivity
                    // is then started with toFriends and enterMyAccountActivity set.
                    ActivityStack.getInstance().finishAll();

                    startActivity(intent);
                } else {
                    // A false result only shows a failure toast, and the screen stays open.
                    Toast.makeText(RemoveNOConfirmActivity.this, R.string.cancel_link_phone_number_fail, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
}
