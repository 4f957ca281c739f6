package app.keyrestore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.backup.sync.MessageSyncBridge;
import app.config2.AppContextHolder;
import app.config2.StoragePaths;
import app.crypto.CryptoManager;
import app.crypto2.KeyManager;
import app.db.helper.MsgDatabaseSchema;
import app.session.UserSession;
import app.telvivex.db.PreferenceStore;

/**
 * J51: a chat key backed up the way the message backup does it (MessageSyncBridge → KeyBackupManager,
 * under the device's RSA key, into MSGCloud.db) and restored from there comes back byte for byte.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KeyBackupRestoreTest {

    @Test
    public void aBackedUpKeyIsRestoredWithTheSameBytes() {
        Context context = RuntimeEnvironment.getApplication();
        UserSession.getOrCreate(context);
        // the storage roots KexinApp.onCreate lays out, the device's RSA pair as registration makes
        // it, and the user's key chain and id as BlPasswordManager.localLogin leaves them
        AppContextHolder.appContext = context;
        StoragePaths.setupInternalRoot(false);
        new KeyManager().addFirstUserKey(1);
        PreferenceStore.putInt2("currentUserId", 1, context);
        CryptoManager crypto = new CryptoManager();
        crypto.isRSAKeyValid(1024, context);
        crypto.initKeys(context);
        // a friend's single-chat key as KeyExchangeMessage stores it
        byte[] key = new byte[16];
        new Random(51).nextBytes(key);
        crypto.addAESKey(0L, 9L, 0, key, 1, context);

        MessageSyncBridge.clearHistory();
        MessageSyncBridge.importHistory(context);
        crypto.removeAESKey(0L, 9L, 0, context);
        assertFalse(CryptoManager.hasAESKey(0L, 9L, 0));

        MessageSyncBridge.exportHistory(MsgDatabaseSchema.DATABASE_NAME, context);
        assertArrayEquals(key, CryptoManager.getAESKeyBytes(0L, 9L, 0));
    }
}
