/*
 * Lets the user draw a new dot-pattern lock and returns it to the caller. initViews registers nine
 * dot views with a GrapicalTouchView. A handler message sent 200 ms after creation runs
 * playDotAnimations, which animates every dot except dot5 and enables touch input when the dot9
 * animation ends. The touch view reports progress through onInputRight and onInputWrong. On the
 * final right input the pattern is returned in "dot_lock_value"; outside the vault package it is
 * also stored in the user table when a super password is set.
 */
package ws.cysano.im.ui.graphical_psw;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.telvivex.db.KexinUserTable;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import app.util.AppInstallUtil;
import app.util.ClickDebounce;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class CreateDotLockActivity extends BaseActivity implements View.OnClickListener,
        GrapicalTouchView.InputOverListen {

    public RelativeLayout dotPanel;

    public GrapicalTouchView touchView;
    public TextView midTextView;
    public TextView bottomTextView;

    /**
     * Indexes 0 to 7 hold dot1–dot4 and dot6–dot9, and index 8 holds dot5, which is never
     * animated.
     */
    public ImageView dots[] = new ImageView[9];

    /**
     * Message 1 is the only message handled, and it starts the dot animations.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                playDotAnimations();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.graphic_password_layout);
        initViews();
        // Posting with a 200 ms delay makes the animations run after onCreate has returned and the
        // layout is shown.
        handler.sendEmptyMessageDelayed(1, 200);
    }

    public final void playDotAnimations() {
        // The eight animations pair with dots[0] to dots[7] by index, and dots[8] (dot5) is only
        // made visible.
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
        // Touch is turned on in the end callback of the dot9 animation, the last one created, so
        // drawing waits for that animation to finish.
        animations[7].setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                touchView.setTouchEnable(true);
            }
        });

        for (int i = 0; i < 8; i++) {
            dots[i].setVisibility(View.VISIBLE);
            dots[i].startAnimation(animations[i]);
        }

    }

    public final void initViews() {
        findViewById(R.id.top_layout).setVisibility(View.VISIBLE);
        touchView = (GrapicalTouchView) findViewById(R.id.touch_view);
        touchView.setInputOverListener(this);
        touchView.setUsedForCreateDotLock(true);
        dotPanel = (RelativeLayout) findViewById(R.id.dot_panel);
        midTextView = (TextView) findViewById(R.id.mid_textview);
        bottomTextView = (TextView) findViewById(R.id.bottom_textview);
        bottomTextView.setVisibility(View.GONE);
        dots[0] = (ImageView) findViewById(R.id.dot1);
        dots[1] = (ImageView) findViewById(R.id.dot2);
        dots[2] = (ImageView) findViewById(R.id.dot3);
        dots[3] = (ImageView) findViewById(R.id.dot4);
        dots[4] = (ImageView) findViewById(R.id.dot6);
        dots[5] = (ImageView) findViewById(R.id.dot7);
        dots[6] = (ImageView) findViewById(R.id.dot8);
        dots[7] = (ImageView) findViewById(R.id.dot9);
        dots[8] = (ImageView) findViewById(R.id.dot5);

        // Key views are registered in array order, so dot5 is added last, after dot9.
        for (int i = 0; i < 9; i++) {
            touchView.addKeyView(dots[i]);
        }
    }

    @Override
    public void onClick(View v) {

        // Rapid repeated taps are dropped before any action runs.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }

        switch (v.getId()) {
            case R.id.bottom_textview:
                startActivity(new Intent(CreateDotLockActivity.this, ForgetGraphicalPasswordActivity.class));
                break;

            case R.id.common_title_back_rl:
                finish();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onInputRight(int what, int retId, String value) {
        // A what of 1 is an intermediate step: only the message is shown, in the normal colour,
        // and nothing is saved. Any other value carries the finished pattern.
        if (what == 1) {
            midTextView.setTextColor(getResources().getColor(R.color.micro_black));
            midTextView.setText(retId);
        } else {
            Intent intent = new Intent();
            intent.putExtra("dot_lock_value", value);

            // Inside the vault package the pattern is only returned, with nothing stored and no
            // toast shown.
            if (!AppInstallUtil.isVaultPackage(this)) {
                boolean hasPsw = SettingTable.getBooleanSetting(PreferenceStore.hasSuperPassword, this);
                // The pattern is written through setData5 only when the super-password setting is
                // on, while the toast shows in either case.
                if (hasPsw) {
                    KexinUserTable.setData5(UserSession.getInstance().getCurrentUserId(), this, value);
                }
                Toast.makeText(this, R.string.shape_psw_lock_set_ok, Toast.LENGTH_SHORT).show();
            }
            setResult(RESULT_OK, intent);
            finish();
        }

    }

    @Override
    public void onInputWrong(int what, int retId) {
        midTextView.setTextColor(Color.RED);
        midTextView.setText(retId);
    }
}
