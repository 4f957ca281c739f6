/*
 * Shows the graphical dot lock screen: it animates the dots in, then lets GrapicalTouchView judge
 * the drawn pattern and report back through onInputRight or onInputWrong. A correct pattern either
 * plays the door-opening animation through a delayed handler message or finishes at once,
 * depending on the need_open_door extra; both paths return RESULT_OK with input_correct true.
 * Running out of tries opens the lockout screen, and the bottom text offers recovery through a
 * super-password dialog or the forget-pattern screen. Super-password checks go through the client
 * instance, and their outcome is read by a receiver that is registered only between onResume and
 * onPause. The retry counter is the static GrapicalTouchView.remainingTries, which several paths
 * here reset to 5.
 */
package ws.cysano.im.ui.graphical_psw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.telvivex.db.KexinUserTable;
import app.session.UserSession;
import app.superpassword.SuperPasswordHelper;
import app.ui.dialog.MessageDialog;
import app.util.AccountHelper;
import app.util.ClickDebounce;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PremiumDialogs;
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.graphical_psw.GrapicalTouchView.InputOverListen;
import ws.cysano.im.ui.my_account.ReSetSuperPasswordFirstActivity;
import ws.cysano.im.ui.others.LockoutActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class DrawDotLockActivity extends BaseActivity implements OnClickListener,
        InputOverListen {
    /**
     * Read from index 4 of the current user's decrypted record in initData and again on each
     * onResume; it keeps its value when no record is found.
     */
    public String userCode = null;
    /**
     * Indexes 0-7 hold dot1-dot4 and dot6-dot9, and index 8 holds dot5 (see initViews).
     */
    public ImageView[] dots = new ImageView[9];
    public ImageView leftEdge;
    public ImageView leftLock;
    public ImageView rightEdge;
    public ImageView rightLock;
    public RelativeLayout leftPanel;
    public RelativeLayout rightPanel;
    public RelativeLayout dotPanel;
    public TextView midTextView;
    public TextView bottomTextView;
    public GrapicalTouchView touchView;
    /**
     * Overwritten in initData from the need_open_door extra. On success it chooses between the
     * door animation and an immediate finish. After a correct super password it chooses between
     * drawing a new pattern and an immediate finish.
     */
    public boolean needOpenDoor = true;
    public LoadingDialog loadingDialog12;
    public Jucore jucore;
    public IClientInstance clientInstance;
    public boolean hasSuperPassword;
    public String accountEmail;
    /**
     * Holds the bindedEmail setting read in initData; verifySuperPassword digests it once.
     */
    public String storedPassword;
    /**
     * Last text entered in the super-password dialog, kept so the failure branches in the receiver
     * can report it.
     */
    public String inputPassword;
    /**
     * Used only as a loop bound in animateDots, where dotCount + 7 = 8 dots are animated.
     */
    public final int dotCount = 1;
    public boolean inputSent = false;
    public Handler handler = new DotLockHandler(this);
    /**
     * Registered in onResume with a filter for the VERIFY.SUPER_PASSWORD action only. The errCode
     * extra selects the outcome; it defaults to -1, which matches no case.
     */
    public BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.ACTION_PIN".equals(intent.getAction())) {
                if (!intent.getBooleanExtra("input_correct", false)) {
                    finish();
                }
            }
            if ("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD".equals(intent.getAction())) {
                Bundle bundle = new Bundle();
                double leftTime;
                // Closes the spinner shown when the super password was submitted, whatever the
                // outcome.
                if (loadingDialog12 != null && loadingDialog12.isShowing()) {
                    loadingDialog12.dismiss();
                }

                int status = intent.getIntExtra("errCode", -1);
                switch (status) {
                case 0:
                    // 如果取出门标志为true
                    if (needOpenDoor) {
                        // With doors required, a correct super password leads to drawing a new
                        // pattern, whose result comes back under request code 1 in
                        // onActivityResult.
                        Intent intent2 = new Intent(DrawDotLockActivity.this, CreateDotLockActivity.class);
                        startActivityForResult(intent2, 1);
                    } else {
                        // Without doors, a correct super password counts as an unlock: tries are
                        // reset and the caller gets input_correct true.
                        GrapicalTouchView.remainingTries = 5;
                        Intent intent1 = new Intent();
                        intent1.putExtra("input_correct", true);
                        DrawDotLockActivity.this.setResult(RESULT_OK, intent1);
                        finish();
                    }
                    break;
                case 80853:
                    bundle.putInt("superpasswordTryLoginleftTimes",
                            intent.getIntExtra("extra_left_time", -1));
                    // An extra_left_time of 3 or more picks dialog type 7, and 1 or 2 picks type
                    // 8. A value of 0, or a missing value (-1), shows no dialog, but the failed
                    // attempt is still reported.
                    if (intent.getIntExtra("extra_left_time", -1) >= 3) {
                        PremiumDialogs.showSuperPasswordDialog(7,
                                DrawDotLockActivity.this, bundle);
                    } else if (intent.getIntExtra("extra_left_time", -1) >= 1) {
                        PremiumDialogs.showSuperPasswordDialog(8,
                                DrawDotLockActivity.this, bundle);
                    }
                    AccountHelper.reportAccess(false, inputPassword, "super", DrawDotLockActivity.this, accountEmail);
                    break;
                case 80866:
                    // leftTime is a double, so dividing by 3600 keeps the fraction before rounding
                    // up. For example, 5400 gives 1.5 and then 2, 7200 gives exactly 2, and a
                    // missing value (-1) rounds to 0.
                    leftTime = intent.getIntExtra("extra_left_hour", -1);
                    bundle.putInt("leftSuperpasswordLoginHours", (int) Math.ceil(leftTime / 3600));
                    PremiumDialogs.showSuperPasswordDialog(9,
                            DrawDotLockActivity.this, bundle);
                    AccountHelper.reportAccess(false, inputPassword, "super", DrawDotLockActivity.this, accountEmail);
                    break;
                }
            }
        }
    };

    /*
     * back key: broadcast the PIN action and cancel the result
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of Back is handled, so the key-up does not broadcast a second time;
        // passing the event to super keeps the normal Back handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent("ws.cysano.im.model.constant.ACTION_PIN");
            // Restricts delivery of the broadcast to receivers in this app's package.
            intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
            sendBroadcast(intent);
            this.setResult(RESULT_CANCELED);
        }
        return super.dispatchKeyEvent(event);
    }

    public void verifySuperPassword(String password) {
        // Three digests are derived: the stored value hashed once, the input hashed twice (kept in
        // the session as authToken), and the input hashed three times. The once-hashed and
        // thrice-hashed values are the ones sent for verification.
        String password1 = clientInstance.MD5Digest(storedPassword);
        String password2 = clientInstance.MD5Digest(clientInstance.MD5Digest(password));
        String password3 = clientInstance.MD5Digest(clientInstance.MD5Digest(clientInstance
                .MD5Digest(password)));
        UserSession.getInstance().authToken = password2;
        // Nothing is returned here; the screen waits for the receiver to handle the
        // VERIFY.SUPER_PASSWORD broadcast while the loading dialog stays up.
        clientInstance.VeryfyEmailAccount(0L, 0xa, password1, password3, 0L);
    }

    /**
     * play animation, that dots shows one by one
     */
    public final void animateDots() {
        // The eight animations are loaded in the same order as dots[0..7]; dot5, in dots[8], gets
        // no animation and is only made visible.
        Animation animations[] = new Animation[8];
        animations[0] = AnimationUtils.loadAnimation(this, R.anim.dot1_anim);
        animations[1] = AnimationUtils.loadAnimation(this, R.anim.dot2_anim);
        animations[2] = AnimationUtils.loadAnimation(this, R.anim.dot3_anim);
        animations[3] = AnimationUtils.loadAnimation(this, R.anim.dot4_anim);
        animations[4] = AnimationUtils.loadAnimation(this, R.anim.dot6_anim);
        animations[5] = AnimationUtils.loadAnimation(this, R.anim.dot7_anim);
        animations[6] = AnimationUtils.loadAnimation(this, R.anim.dot8_anim);
        animations[7] = AnimationUtils.loadAnimation(this, R.anim.dot9_anim);
        dots[8].setVisibility(View.VISIBLE);
        // listener to enable touch after animation end
        animations[7].setAnimationListener(new TouchEnableAnimListener(this));
        // play animation
        for (int i = 0; i < (dotCount + 7); i++) {
            dots[i].setVisibility(View.VISIBLE);
            dots[i].startAnimation(animations[i]);
        }
    }

    public String getUserCode() {
        return userCode;
    }

    /*
     * load user info and settings
     */
    public final void initData() {
        Intent intent = getIntent();
        // userInfo is null when no record exists for the current user; in that case userCode keeps
        // its current value.
        String[] userInfo = KexinUserTable.getDecryptedFields(UserSession.getInstance().getCurrentUserId(), this);
        hasSuperPassword = SettingTable.getBooleanSetting(PreferenceStore.hasSuperPassword, this);
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        storedPassword = SettingTable.getStringSetting(PreferenceStore.bindedEmail, this);
        if (userInfo != null) {
            userCode = userInfo[4];
        }
        // A missing extra defaults to true, so callers that don't pass it get the door animation.
        needOpenDoor = intent.getBooleanExtra("need_open_door", true);
    }

    /*
     * init each view
     */
    public final void initViews() {
        // Must run after setContentView, since every lookup here searches the inflated layout.
        loadingDialog12 = new LoadingDialog(this);
        touchView = (GrapicalTouchView) findViewById(R.id.touch_view);
        touchView.setInputOverListener(this);
        touchView.setContext(this);
        dotPanel = (RelativeLayout) findViewById(R.id.dot_panel);
        midTextView = (TextView) findViewById(R.id.mid_textview);
        bottomTextView = (TextView) findViewById(R.id.bottom_textview);
        bottomTextView.setOnClickListener(this);
        // Array order is not layout order: dot1-dot4 and dot6-dot9 fill indexes 0-7 and dot5 comes
        // last at 8, which animateDots relies on when it treats dots[8] separately.
        dots[0] = (ImageView) findViewById(R.id.dot1);
        dots[1] = (ImageView) findViewById(R.id.dot2);
        dots[2] = (ImageView) findViewById(R.id.dot3);
        dots[3] = (ImageView) findViewById(R.id.dot4);
        dots[4] = (ImageView) findViewById(R.id.dot6);
        dots[5] = (ImageView) findViewById(R.id.dot7);
        dots[6] = (ImageView) findViewById(R.id.dot8);
        dots[7] = (ImageView) findViewById(R.id.dot9);
        dots[8] = (ImageView) findViewById(R.id.dot5);
        leftPanel = (RelativeLayout) findViewById(R.id.left_panel);
        leftEdge = (ImageView) findViewById(R.id.panel_left_edge);
        leftLock = (ImageView) findViewById(R.id.panel_left_lock);
        rightPanel = (RelativeLayout) findViewById(R.id.right_panel);
        rightEdge = (ImageView) findViewById(R.id.panel_right_edge);
        rightLock = (ImageView) findViewById(R.id.panel_right_lock);
        // All nine dots are registered with the touch view in array order.
        for (int i = 0; i < 9; i++) {
            touchView.addKeyView(dots[i]);
        }
    }

    /**
     * Both door halves start together. The left listener hides the input UI when its animation
     * starts, and the right listener ends the activity with a successful result when its animation
     * finishes.
     */
    public final void openDoors() {
        Animation a1 = AnimationUtils.loadAnimation(this, R.anim.open_left_door);
        a1.setAnimationListener(new LeftDoorAnimListener(this));
        Animation a2 = AnimationUtils.loadAnimation(this, R.anim.open_right_door);
        a2.setAnimationListener(new RightDoorAnimListener(this));

        leftPanel.startAnimation(a1);
        rightPanel.startAnimation(a2);
    }

    public void showPasswordDialog(int dialogType) {
        // Avoids showing a dialog on an activity that is already finishing.
        if (this.isFinishing()) {
            return;
        }
        /*
         * 弹出的dialog类型
         */
        if (dialogType == 5) {
            final MessageDialog dialog = new MessageDialog(DrawDotLockActivity.this);
            // The title and link text come from the rewrite_ strings when SuperPasswordHelper
            // reports a super password. That check is separate from the hasSuperPassword field
            // that led to this dialog.
            if (SuperPasswordHelper.hasSuperPassword()) {
                dialog.setTitleSpanned(Html.fromHtml(getString(R.string.rewrite_Key_5107_master_password_login_box_title)));
                dialog.setLinkMessage(getString(R.string.rewrite_Key_5216_forget_master_password));
            } else {
                dialog.setTitleSpanned(Html.fromHtml(getString(R.string.Key_5107_master_password_login_box_title)));
                dialog.setLinkMessage(getString(R.string.Key_5216_forget_master_password));
            }
            final EditText editText = dialog.showPasswordEdit();
            // Tapping the message area opens the super-password reset flow under request code 2
            // and closes the dialog.
            dialog.messageLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DrawDotLockActivity.this, ReSetSuperPasswordFirstActivity.class);
                    intent.putExtra("from", "resetpwd");
                    startActivityForResult(intent, 2);
                    dialog.dismiss();
                }
            });
            // The dialog cannot be cancelled, so it closes only through OK with non-empty text,
            // through Cancel, or through the reset link.
            dialog.setCancelable(false);
            dialog.setPositiveButton(R.string.ok, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String superPassword = editText.getText().toString();
                    inputPassword = superPassword;

                    // Empty input returns before dismiss, which leaves the dialog open for another
                    // try.
                    if (TextUtil.isEmpty(inputPassword)) {
                        return;
                    }

                    // The spinner stays up until the receiver handles a verification result.
                    loadingDialog12.show();
                    verifySuperPassword(superPassword);
                    dialog.dismiss();
                }
            });
            dialog.setNegativeButton(R.string.cancel, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is shared by CreateDotLockActivity and ForgetGraphicalPasswordActivity.
        // If either returns off true, this screen ends as a correct input with forget true and the
        // tries are reset to 5.
        if (1 == requestCode && RESULT_OK == resultCode) {
            if (data != null) {
                if (data.getBooleanExtra("off", false)) {
                    Intent intent1 = new Intent();
                    intent1.putExtra("input_correct", true);
                    intent1.putExtra("forget", true);
                    setResult(RESULT_OK, intent1);
                    GrapicalTouchView.remainingTries = 5;
                    finish();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Rapid repeated taps are dropped.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
        case R.id.common_title_back_rl:
            Intent intent1 = new Intent("ws.cysano.im.model.constant.ACTION_PIN");
            intent1.setPackage(UserSession.getInstance().getAppContext().getPackageName());
            sendBroadcast(intent1);
            setResult(RESULT_CANCELED);
            finish();
            break;
        case R.id.bottom_textview:
            // With a super password the user verifies it in a dialog; otherwise the forget-pattern
            // screen opens under request code 1.
            if (hasSuperPassword) {
                showPasswordDialog(5);
                break;
            } else {
                Intent intent = new Intent(DrawDotLockActivity.this, ForgetGraphicalPasswordActivity.class);
                startActivityForResult(intent, 1);
            }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.graphic_password_layout);
        // initViews runs before initData. The dot animation starts after a 200 ms delay through
        // message 0x1.
        initViews();
        initData();
        handler.sendEmptyMessageDelayed(0x1, 200);
    }

    @Override
    public void onInputRight(int user_code, int buid, String psw) {
        // A correct pattern resets the shared try counter. With doors, the result is set only when
        // the right door animation ends.
        GrapicalTouchView.remainingTries = 5;
        if (needOpenDoor) {
            handler.sendEmptyMessageDelayed(0x2, 200); // START OPEN_DOOR ANIM
        } else {
            Intent intent = new Intent();
            intent.putExtra("input_correct", true);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onInputWrong(int remaining, int errMessage) {
        // A non-zero remaining count shows the error string formatted with that count; for
        // example, remaining 2 fills its placeholder with 2. Zero is the lockout path: it
        // broadcasts ACTION_PIN, returns input_correct false, resets the static counter to 5 for
        // the next use, opens LockoutActivity and finishes.
        if (remaining != 0) {
            midTextView.setTextColor(Color.RED);
            String wrongMessage = String.format(getString(errMessage), remaining);
            midTextView.setText(wrongMessage);
        } else {
            Intent intent = new Intent("ws.cysano.im.model.constant.ACTION_PIN");
            intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
            sendBroadcast(intent);
            midTextView.setText(errMessage);
            Intent intent2 = new Intent();
            intent2.putExtra("input_correct", false);
            setResult(RESULT_OK, intent2);
            GrapicalTouchView.remainingTries = 5;
            Intent lockIntent = new Intent(DrawDotLockActivity.this, LockoutActivity.class);
            startActivity(lockIntent);
            Logger.logError("DrawDotLock", "onInputWrong");
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is registered only while the
        // activity is resumed.
        unregisterReceiver(unlockReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD");
        // From API 33 an export flag can be passed; RECEIVER_NOT_EXPORTED limits the receiver to
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(unlockReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(unlockReceiver, intentFilter);
        }
        // userCode is refreshed on each resume and keeps its previous value if no record is found.
        String[] userInfo = KexinUserTable.getDecryptedFields(UserSession.getInstance().getCurrentUserId(), this);
        if (userInfo != null) {
            userCode = userInfo[4];
        }
    }

    // The first level inner listener, others inner listener extend it.
    public abstract class AnimationListenerAdapter implements AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Attached to the last dot animation; it switches on touch input in the touch view when that
     * animation ends.
     */
    private class TouchEnableAnimListener extends
            AnimationListenerAdapter {
        private DrawDotLockActivity outerClass;

        public TouchEnableAnimListener(DrawDotLockActivity activity) {
            this.outerClass = activity;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            outerClass.touchView.setTouchEnable(true);
        }
    }

    /**
     * Drives the left door half. At its start it hides the title back button, both texts, the dot
     * panel and the touch view, and shows the left edge and lock images; at its end it hides the
     * whole left panel.
     */
    private class LeftDoorAnimListener extends
            AnimationListenerAdapter {
        private DrawDotLockActivity outerClass;

        public LeftDoorAnimListener(DrawDotLockActivity which) {
            this.outerClass = which;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            outerClass.findViewById(R.id.common_title_back_rl).setVisibility(View.GONE);
            outerClass.midTextView.setVisibility(View.GONE);
            outerClass.bottomTextView.setVisibility(View.GONE);
            outerClass.dotPanel.setVisibility(View.GONE);
            outerClass.touchView.setVisibility(View.GONE);
            // show left lock image views above the door
            outerClass.leftEdge.setVisibility(View.VISIBLE);
            outerClass.leftLock.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // just hide panel_left which contains those once visible views
            outerClass.leftPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Drives the right door half. Its end delivers the success result and finishes, so the
     * activity closes only once this animation completes.
     */
    private class RightDoorAnimListener extends
            DrawDotLockActivity.AnimationListenerAdapter {
        private DrawDotLockActivity outerClass;

        public RightDoorAnimListener(DrawDotLockActivity which) {
            this.outerClass = which;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            outerClass.rightEdge.setVisibility(View.VISIBLE);
            outerClass.rightLock.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            outerClass.rightPanel.setVisibility(View.GONE);
            Intent intent = new Intent();
            intent.putExtra("input_correct", true);
            outerClass.setResult(RESULT_OK, intent);
            outerClass.finish();
        }
    }
}
