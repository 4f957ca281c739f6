package ws.cysano.im.ui.hidemode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.launcher.HideAppUtil;
import app.telvivex.db.PreferenceStore;
import app.util.TextUtil;

import ws.cysano.im.ui.login_registe.WelcomeActivity;

/**
 * Catches the hidden-mode launch code dialled on the phone (Intent.ACTION_NEW_OUTGOING_CALL, needs
 * Manifest.permission.PROCESS_OUTGOING_CALLS): "##" followed by the key, as TestDialActivity dials
 * it. The call is dropped, callLaunched is set for TestDialActivity and MainActivity, the waiting
 * test screen is told, and once hidden mode is on (no launcher icon) the app opens. Any other
 * number goes through untouched.
 */
public class AppLaunchCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String launchKey = HideAppUtil.getLaunchKey(context);
        if (TextUtil.isEmpty(launchKey) || !("##" + launchKey).equals(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER))) {
            return;
        }
        setResultData(null);
        PreferenceStore.putBoolean2("callLaunched", true, context);
        context.sendBroadcast(new Intent("ws.cysano.im.action.APP_LAUNCH_CALL_CATCHED")
                .setPackage(context.getPackageName()));
        if (HideAppUtil.isHidden()) {
            context.startActivity(new Intent(context, WelcomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
