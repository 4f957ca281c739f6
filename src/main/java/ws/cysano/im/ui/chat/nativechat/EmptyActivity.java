/*
 * Acts only as a relay. On creation it opens MainActivity if the session has a verified number, or
 * WelcomeActivity otherwise, using the CLEAR_TOP and NEW_TASK flags. It then finishes itself right
 * away.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.session.UserSession;

import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.login_registe.WelcomeActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class EmptyActivity  extends BaseActivity{

    public final void redirectToStart(Context context) {
        UserSession appSettings = UserSession.getOrCreate(context);
        // If no session is returned, nothing is started, but onCreate still finishes this
        // activity.
        if (appSettings != null) {
            if (appSettings.hasVerifiedNumber) {
                Intent intent = new Intent(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(context, WelcomeActivity.class);
                context.startActivity(intent);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        redirectToStart(this);
        finish();
    }
}
