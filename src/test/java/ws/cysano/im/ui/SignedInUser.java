package ws.cysano.im.ui;

import android.content.Context;

import app.crypto2.KeyManager;
import app.session.UserSession;
import app.telvivex.db.PreferenceStore;
import app.util.FileUtils;

import org.robolectric.RuntimeEnvironment;

/**
 * What a local login leaves behind (WelcomeActivity.localLogin, BlPasswordManager.localLogin,
 * ClientInstCallback.OnLoginResponse), set up directly on the started app instead of running the start.
 */
public final class SignedInUser {

    public static final int USER = 1;

    private SignedInUser() {
    }

    public static UserSession signIn() {
        Context context = RuntimeEnvironment.getApplication();
        KexinApp.sessionStarted = true;
        UserSession session = UserSession.getOrCreate(context);
        FileUtils.initStorageDirs(); // the folders WelcomeActivity.initData makes
        KeyManager.keyChain = null;
        new KeyManager().addFirstUserKey(USER);
        PreferenceStore.putInt2("currentUserId", USER, context);
        session.isLandscape = true;
        session.initAll();
        session.hasVerifiedNumber = true;
        return session;
    }
}
