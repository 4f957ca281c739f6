/*
 * Runs the dial test of the hide-mode setup: it shows the saved launch key, and the turn-on button
 * sets "hideTestMode" and opens the dialer with "##" plus that key. The test passes either when
 * the "ws.cysano.im.action.APP_LAUNCH_CALL_CATCHED" broadcast arrives while "hideTestMode" is set,
 * or when both "callLaunched" and "hideTestMode" are true on resume. Either case opens
 * HideSetActivity with "isSetted" true and closes this screen. The back button and the back key
 * clear both flags. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package ws.cysano.im.ui.hidemode;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.permission.PermissionManager;
import app.telvivex.db.PreferenceStore;
import app.launcher.HideAppUtil;
import app.util.FileUtils;
import app.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class TestDialActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Set from the "isSetted" extra. When it is false, the dial hint is never filled with the key.
     */
    public boolean isSetted = false;

    public BroadcastReceiver callCatchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("ws.cysano.im.action.APP_LAUNCH_CALL_CATCHED")){
                // The flag check keeps a broadcast that arrives before the turn-on button is
                // pressed, or after the test was abandoned, from moving on.
                if(PreferenceStore.getFlag("hideTestMode",TestDialActivity.this)) {
                    Intent intentTxt = new Intent(TestDialActivity.this, HideSetActivity.class);
                    intentTxt.putExtra("isSetted", true);
                    startActivity(intentTxt);
                    finish();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.test_dial);
        bindButtons();

        IntentFilter callCatchFilter = new IntentFilter("ws.cysano.im.action.APP_LAUNCH_CALL_CATCHED");
        // From Android 13 the not-exported flag is passed, so broadcasts from other apps are not
        // delivered to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(callCatchReceiver, callCatchFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(callCatchReceiver, callCatchFilter);
        }

        Intent intent = this.getIntent();
        if(intent != null){
            isSetted = intent.getBooleanExtra("isSetted", false);
            if(isSetted){
                initDialText();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every return to the screen, so a "callLaunched" flag set while the dialer was
        // in front also passes the test, provided the turn-on button set "hideTestMode".
        boolean isCallLaunched = PreferenceStore.getFlag("callLaunched",TestDialActivity.this);
        boolean isHideTestMode = PreferenceStore.getFlag("hideTestMode",TestDialActivity.this);
        if(isCallLaunched == true && isHideTestMode == true){
            Intent intent = new Intent(TestDialActivity.this, HideSetActivity.class);
            intent.putExtra("isSetted", true);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(callCatchReceiver);
    }

    public final void initDialText(){
        TextView dialText = (TextView) findViewById(R.id.test_dial_try);
        dialText.setText(getString(R.string.hiddenmode_dial, HideAppUtil.getLaunchKey(this)));
    }

    public final void bindButtons(){

        Button backBtn = (Button) findViewById(R.id.test_dial_back_btn);
        backBtn.setOnClickListener(this);

        Button okBtn = (Button) findViewById(R.id.test_dial_turnon_btn);
        okBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(final View view){

        int id = view.getId();

        switch (id){

            case R.id.test_dial_back_btn:
                // Clearing both flags means a later broadcast or resume no longer forwards to
                // HideSetActivity.
                PreferenceStore.putBoolean2("hideTestMode", false, this);
                PreferenceStore.putBoolean2("callLaunched", false, this);
                finish();
                break;

            case R.id.test_dial_turnon_btn:
                // The dialled key reaches AppLaunchCallReceiver only with this permission: asked
                // first, then the same tap goes on.
                if (!checkAndRequestPermissions("TestDialActivityTurnOn", "phone", true,
                        new String[]{Manifest.permission.PROCESS_OUTGOING_CALLS}, new PermissionManager.ResultCallback() {
                            // A refusal does nothing: "hideTestMode" is left as it was and no
                            // dialer opens.
                            @Override
                            public void onDenied(PermissionManager.RequestResult result, boolean noAskNext) {
                            }

                            @Override
                            public void onAllowed(PermissionManager.RequestResult result) {
                                onClick(view);
                            }
                        })) {
                    break;
                }
                // The flag is set before the dialer opens, so the broadcast or resume that follows
                // is accepted as a passed test.
                PreferenceStore.putBoolean2("hideTestMode", true, this);
                String txtNum = HideAppUtil.getLaunchKey(TestDialActivity.this);
                if(txtNum != null){
                    // For a key of 1234 the dialled text becomes "##1234".
                    txtNum = "##" + txtNum;
                    launchDialer(txtNum);
                } else{
                    Logger.logError("launchDialer","appLaunchKey is null!");
                }
                break;
        }
    }

    /**
     * 拨打号码方法
     * */
    public final void launchDialer(String phoneNumber) {

        int sdk = Build.VERSION.SDK_INT;

        try {
            // Encoding is needed because '#' would otherwise start a URI fragment. "##1234"
            // becomes "%23%231234", which keeps the whole code in the tel: URI. If encoding fails,
            // the method returns without opening any dialer.
            phoneNumber = URLEncoder.encode(phoneNumber, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            Logger.logError("launchDialer", "get url phoneNumber error!");
            return;
        }

        // Below API 19 the explicit target is the contacts package's DialtactsActivity, and from
        // 19 on it is the dialer package's. Apart from that, both branches run the same steps.
        if(sdk < 19){
            boolean success = false;
            String manufacturer = FileUtils.getManufacturer(TestDialActivity.this);
            // When the manufacturer string equals "mi", the explicit activity is skipped and only
            // the generic ACTION_DIAL intent is used.
            if(!manufacturer.equals("mi")) {
                if (FileUtils.isActivityAvailable("com.android.contacts", "com.android.contacts.DialtactsActivity", this)) {
                    try {
                        Uri dialerUri = Uri.parse("tel:" + phoneNumber);
                        Intent intent = new Intent(Intent.ACTION_DIAL, dialerUri);

                        intent.setClassName("com.android.contacts", "com.android.contacts.DialtactsActivity");
                        startActivity(intent);
                        // Set only after startActivity returns, so any exception leaves it false
                        // and the generic dialer below is tried instead.
                        success = true;
                    } catch (Exception e) {
                        // nothing to do, success == false will launch the generic dialer;
                    }
                }
            }
            if (!success) {
                Uri dialerUri = Uri.parse("tel:" + phoneNumber);
                startActivity(new Intent(Intent.ACTION_DIAL, dialerUri));
            }
        }else {
            boolean success = false;
            String manufacturer = FileUtils.getManufacturer(TestDialActivity.this);
            if(!manufacturer.equals("mi")) {
                if (FileUtils.isActivityAvailable("com.android.dialer", "com.android.dialer.DialtactsActivity", this)) {
                    try {
                        Uri dialerUri = Uri.parse("tel:" + phoneNumber);
                        Intent intent = new Intent(Intent.ACTION_DIAL, dialerUri);

                        intent.setClassName("com.android.dialer", "com.android.dialer.DialtactsActivity");
                        startActivity(intent);
                        success = true;
                    } catch (Exception e) {
                        // nothing to do, success == false will launch the generic dialer;
                    }
                }
            }
            if (!success) {
                Uri dialerUri = Uri.parse("tel:" + phoneNumber);
                startActivity(new Intent(Intent.ACTION_DIAL, dialerUri));
            }

        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only the down event of the back key clears the flags. The event is still passed on, so
        // normal back handling happens too.
        if((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)){
            PreferenceStore.putBoolean2("hideTestMode", false, this);
            PreferenceStore.putBoolean2("callLaunched", false, this);
        }

        return super.dispatchKeyEvent(event);
    }
}
