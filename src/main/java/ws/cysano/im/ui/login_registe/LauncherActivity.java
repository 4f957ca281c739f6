/*
 * Shows the splash screen, makes sure consent has been given, then hands off to WelcomeActivity.
 * onCreate either closes a duplicate launcher instance or calls playStartAnimation. That method
 * either plays a one-time Lottie animation and waits for it to end, or goes straight to
 * checkLoginAndProceed. The consent check shows ConsentDialog until agreement is stored, then
 * proceedToWelcome, navigateToWelcome and scheduleWelcomeLaunch start WelcomeActivity after a
 * short delay. onActivityResult is a second exit that turns a returned kexinId into an extra on
 * the WelcomeActivity intent.
 */
package ws.cysano.im.ui.login_registe;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.airbnb.lottie.LottieAnimationView;

import app.analytics.DtAnalytics;
import app.telvivex.db.KexinUserTable;
import app.telvivex.db.ProfileDb;
import app.telvivex.db.SettingTable;
import app.consent.ConsentDialog;
import app.consent.ConsentManager;
import app.permission.PermissionManager;
import lockscreen.RssGlobals;
import app.util.AppInstallUtil;
import app.util.Logger;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.KexinApp;

/**
 * Launcher screen activity with splash animation.
 * Handles the consent flow and navigation to WelcomeActivity.
 */
public class LauncherActivity extends Activity {
    private static final String TAG = "LauncherActivity";

    public PermissionManager mPermissionManager;
    /**
     * Set only on the first-run branch of playStartAnimation and stays null when the animation is
     * skipped.
     */
    public LottieAnimationView mLottieView;
    public boolean mIsAnimationPlayed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logInfo("#### UI SWITCH #### onCreate", this.getLocalClassName() + "," + getPackageName());
        setContentView(R.layout.launcher);

        // When the app is already running, tapping the launcher icon can create this activity on
        // top of the existing task. A MAIN/LAUNCHER intent in a task where this activity is not
        // the root is such a relaunch, so it closes itself and the screen already open stays in
        // front.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction.equals(Intent.ACTION_MAIN)) {
                Logger.logInfo("restartlaunch launcheractivity", this.getLocalClassName() + "," + getPackageName());
                finish();
                return;
            }
        }

        playStartAnimation();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logInfo("#### UI SWITCH #### onDestroy", this.getLocalClassName() + "," + getPackageName());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mPermissionManager.handleRequestResult(this, requestCode, permissions, grantResults);
    }

    /**
     * The animation plays only on a first run, when the stored flag is false and KexinUserTable
     * has no rows. An install that already holds one user skips straight to the consent check even
     * if the flag was never set.
     */
    public final void playStartAnimation() {
        boolean isShowStartAppAnimation = SettingTable.getBooleanSetting(
                "isShowStartAppAnimation", this);

        if (isShowStartAppAnimation || (KexinUserTable.countAll(this) > 0)) {
            checkLoginAndProceed();
        } else {
            // The flag is saved before the animation starts, so leaving mid-animation still keeps
            // the next launch from replaying it.
            SettingTable.saveBooleanSetting("isShowStartAppAnimation", true, this);

            mLottieView = findViewById(R.id.lav);
            mLottieView.playAnimation();
            // Only onAnimationEnd moves on to the consent step; this listener is the sole link
            // from the animation branch to navigation.
            mLottieView.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {
                    checkLoginAndProceed();
                }

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });

            DtAnalytics.trackEventNoLabel("register", "app_start_animation");
        }
    }

    public final void checkLoginAndProceed() {
        if (ConsentManager.getInstance().isConsentGranted()) {
            proceedToWelcome();
        } else {
            ConsentDialog consentDialog = new ConsentDialog(this);
            consentDialog.setOnAgreeListener(new ConsentDialog.OnAgreeListener() {
                @Override
                public void onAgree() {
                    // Analytics is started only after agreement. Storing the agreement makes the
                    // next launch take the direct branch above.
                    consentDialog.dismiss();
                    KexinApp.getInstance().initAnalytics();
                    ConsentManager.getInstance().setAgreed(true);
                    proceedToWelcome();
                }
            });
            consentDialog.show();
        }
    }

    public final void proceedToWelcome() {
        navigateToWelcome();
    }

    public final void navigateToWelcome() {
        scheduleWelcomeLaunch();
    }

    /**
     * The Handler is created on the calling UI thread, so the Runnable runs there 100 ms later.
     * isTaskRoot is checked again at that moment; if it is false, nothing is started and the
     * activity is not finished.
     */
    public final void scheduleWelcomeLaunch() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isTaskRoot()) {
                    // Both branches start WelcomeActivity and finish. When both install checks
                    // pass, the intent also carries 65292 under the RssGlobals.lastUrl key.
                    if (AppInstallUtil.isExcmnPackage(LauncherActivity.this)
                            && AppInstallUtil.hasMultipleExApps(LauncherActivity.this)) {
                        Intent intent = new Intent(LauncherActivity.this, WelcomeActivity.class);
                        intent.putExtra(RssGlobals.lastUrl, 65292);
                        Logger.logInfo(TAG, "You have install multiple cysano app");
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(LauncherActivity.this, WelcomeActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        }, 100);
    }

    /**
     * For each handled requestCode, that same code is put under RssGlobals.lastUrl only when the
     * returned kexinId is usable: non-null, non-empty and not "0". For example, kexinId "0" with
     * code 65290 starts WelcomeActivity with no extra. An unhandled requestCode also starts it
     * with a plain intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Intent intent = new Intent(LauncherActivity.this, WelcomeActivity.class);

        switch (requestCode) {
            case 65287:
                String kexinId = data.getStringExtra("kexinId");
                if (kexinId != null && !"".equals(kexinId) && !"0".equals(kexinId)) {
                    Logger.logInfo(TAG, "onActivityResult,CMN has private data,CysaNo also has private data,so CMN must pop dialog!");
                    intent.putExtra(RssGlobals.lastUrl, 65287);
                } else {
                    Logger.logInfo(TAG, "onActivityResult,CMN has private data,CysaNo do not have,so CMN work normal!");
                }
                break;
            case 65289:
                kexinId = data.getStringExtra("kexinId");
                // For 65289 the returned id must also equal the id stored in ProfileDb. A
                // different non-empty id only logs an error, and no extra is added.
                String currentKexinId = ProfileDb.getKexinId(this);
                if (kexinId != null && !"".equals(kexinId) && !"0".equals(kexinId)) {
                    if (kexinId.equals(currentKexinId)) {
                        Logger.logInfo(TAG, "onActivityResult,CysaNo has private data,CMN also have the same KexinId,so CysaNo must pop dialog!");
                        intent.putExtra(RssGlobals.lastUrl, 65289);
                    } else {
                        Logger.logError(TAG, "onActivityResult The situation is IMPOSSIBLE,because CysaNo and CMN can not be use alone!");
                    }
                } else {
                    Logger.logInfo(TAG, "onActivityResult,CysaNo has private data,CMN do not have,so CysaNo work normal!");
                }
                break;
            case 65290:
                kexinId = data.getStringExtra("kexinId");
                if (kexinId != null && !"".equals(kexinId) && !"0".equals(kexinId)) {
                    Logger.logInfo(TAG, "onActivityResult,CysaNo do not have private data,CMN have private data,so CysaNo must pop dialog!");
                    intent.putExtra(RssGlobals.lastUrl, 65290);
                } else {
                    Logger.logInfo(TAG, "onActivityResult,CysaNo do not have private data,CMN do not have,so CysaNo work normal!");
                }
                break;
        }

        Logger.logInfo(TAG, "onActivityResult,start WelcomeActivity");
        startActivity(intent);
        // Finishing is delayed by one second after startActivity instead of happening at once.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1 * 1000);
    }
}
