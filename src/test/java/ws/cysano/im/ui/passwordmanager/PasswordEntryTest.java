package ws.cysano.im.ui.passwordmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.database.Cursor;

import app.config2.StoragePaths;
import app.crypto2.KeyManager;
import app.session.UserSession;
import app.telvivex.db.DatabaseHelper;
import app.telvivex.db.PasswordTableOperation;
import app.telvivex.db.PreferenceStore;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;

/** J49: an entry saved as PasswordDetalisActivity saves it is counted, stored encrypted and read back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PasswordEntryTest {

    private static final int USER = 7;
    private Context context;

    @Before
    public void signedInUser() {
        context = RuntimeEnvironment.getApplication();
        DatabaseHelper.instance = null;
        DatabaseHelper.openHelper = null;
        context.deleteDatabase("kexin.db");
        UserSession.getOrCreate(context);
        PreferenceStore.putInt2("currentUserId", USER, context);
        StoragePaths.applyRoot(new File(context.getFilesDir(), "vault").getAbsolutePath() + File.separator);
        KeyManager.keyChain = null;
        new KeyManager().addFirstUserKey(USER);
    }

    @After
    public void close() {
        if (DatabaseHelper.instance != null) {
            DatabaseHelper.instance.closeAll();
        }
        DatabaseHelper.instance = null;
        DatabaseHelper.openHelper = null;
    }

    private static PasswordItem row(String name, String value, int isPassword) {
        PasswordItem item = new PasswordItem();
        item.title = name;
        item.account = value;
        item.saveFlag = isPassword;
        return item;
    }

    @Test
    public void savedEntryIsCountedStoredEncryptedAndReadBack() {
        PasswordItem folder = new PasswordItem();
        folder.title = "Bank";
        folder.iconName = "password_icon_qitacustom";
        int folderId = PasswordTableOperation.insertPasswordItem(folder, String.valueOf(USER), context);

        PasswordItem entry = new PasswordItem();
        entry.itemId = -1;
        entry.category = folderId;
        TreeMap<Integer, ArrayList<PasswordItem>> details = new TreeMap<Integer, ArrayList<PasswordItem>>();
        ArrayList<PasswordItem> group = new ArrayList<PasswordItem>();
        group.add(row("Account", "alice.w", 0));
        group.add(row("Password", "Tq7!vR2#", 1));
        details.put(0, group);
        PasswordTableOperation.insertPasswordDetails(details, entry, context);

        assertNotEquals(-1, entry.itemId);
        assertEquals(1, PasswordTableOperation.queryPasswordCount(String.valueOf(USER), context));

        ArrayList<PasswordItem> read = PasswordTableOperation.queryDecryptedDetails(entry.itemId, context).get(0);
        assertEquals(2, read.size());
        assertEquals("Password", read.get(1).title);
        assertEquals("Tq7!vR2#", read.get(1).account);
        assertEquals(1, read.get(1).saveFlag);

        Cursor c = DatabaseHelper.instance.getReadableDatabase().rawQuery("select data2 from tb_password_details", null);
        while (c.moveToNext()) {
            assertFalse(String.valueOf(c.getString(0)).contains("Tq7!vR2#"));
        }
        c.close();
    }
}
