package app.telvivex.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.geometry.Point2;
import app.update.UpdateInfo;
import app.update.UsageStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ws.cysano.im.model.albums.LockScreenData;

/** kexin.db under Robolectric's SQLite: the schema of a fresh install and the stores' rules. */
@RunWith(RobolectricTestRunner.class)
public class KexinDatabaseTest {

    private Context context;

    @Before
    public void freshInstall() {
        context = RuntimeEnvironment.getApplication();
        DatabaseHelper.instance = null;
        DatabaseHelper.openHelper = null;
        context.deleteDatabase("kexin.db");
    }

    @After
    public void close() {
        if (DatabaseHelper.instance != null) {
            DatabaseHelper.instance.closeAll();
        }
        DatabaseHelper.instance = null;
        DatabaseHelper.openHelper = null;
    }

    private SQLiteDatabase db() {
        DatabaseHelper.getInstanceForContext(context);
        return DatabaseHelper.instance.getWritableDatabase();
    }

    @Test
    public void freshInstallCreatesEveryTableTheCodeUses() {
        // Table names are compared without case, as SQLite does.
        Set<String> tables = new HashSet<>();
        Cursor c = db().rawQuery("select name from sqlite_master where type = 'table'", null);
        while (c.moveToNext()) {
            tables.add(c.getString(0).toLowerCase(Locale.ROOT));
        }
        c.close();
        List<String> used = Arrays.asList("friend", "circle", "circlemember", "kgroup", "hiddencontacts",
                "hiddencontactsdetail", "chatgroup", "chatgroupmessage", "chatnormalsms", "chatgroupmember",
                "chatpersonalset", "album", "albumdata", "lockscreen", "kexinuser", "failedloginlogs",
                "successloginlogs", "calllog", "smsmessage", "invitefriend", "matchedfriend", "friendcontrolmsg",
                "photo", "frienddetail", "rsakeychain", "aeskeychain", "localaeskey", "myprofile", "transfertask",
                "resendmsgcache", "groupmember", "grouprecommend", "note", "autoaddfriend", "saverequest",
                "privatedoc", "privatedoctransferlog", "secretary", "purchase", "tb_password_manager",
                "tb_password_child", "tb_password_details", "tb_private_history", "tb_private_number",
                "tb_private_tradeno", "tb_private_trialcall", "tb_private_whitelist",
                "tb_private_infonotification", "briveToManagerInChat", "pm_whiteblacklist", "setting",
                "appLock", "rss");
        for (String table : used) {
            assertTrue("missing table " + table, tables.contains(table.toLowerCase(Locale.ROOT)));
        }
        // record is created by the version-11 step and dropped again by the version-13 step.
        assertFalse(tables.contains("record"));
    }

    @Test
    public void successfulLoginsAreKeptPerUserNewestFirst() {
        int first = SuccessLoginStore.insertSuccessLogin(login("2024-01-01 10:00:00", 7), context);
        int second = SuccessLoginStore.insertSuccessLogin(login("2024-01-02 10:00:00", 7), context);
        SuccessLoginStore.insertSuccessLogin(login("2024-01-03 10:00:00", 8), context);
        SuccessLoginStore.updateSuccessLoginLocation(new Point2(31.5, 121.25), second);

        ArrayList<UsageStats> logins = SuccessLoginStore.listSuccessLogins(context, 7, null);
        assertEquals(2, logins.size());
        assertEquals("2024-01-02 10:00:00", logins.get(0).userAccount);
        assertEquals(second, logins.get(0).sessionStartTime);
        assertEquals(121.25, logins.get(0).settings.getY(), 0.0);
        assertEquals(first, logins.get(1).sessionStartTime);

        assertTrue(SuccessLoginStore.deleteSuccessLogins(7, context));
        assertEquals(0, SuccessLoginStore.listSuccessLogins(context, 7, null).size());
        assertEquals(1, SuccessLoginStore.listSuccessLogins(context, 8, null).size());
        assertFalse(SuccessLoginStore.deleteSuccessLogins(7, context));
    }

    @Test
    public void failedLoginsKeepTheTypedPasswordAndCanBeCleared() {
        UpdateInfo attempt = new UpdateInfo();
        attempt.url = "2024-01-01 10:00:00";
        attempt.version = "4321";
        attempt.channel = "super";
        long id = FailedLoginStore.insertFailedLogin(attempt, context);
        FailedLoginStore.updateFailedLoginLocation(new Point2(1.0, 2.0), id);

        ArrayList<UpdateInfo> attempts = FailedLoginStore.listFailedLogins(context);
        assertEquals(1, attempts.size());
        assertEquals("4321", attempts.get(0).version);
        assertEquals("super", attempts.get(0).channel);
        assertEquals(2.0, attempts.get(0).config.getY(), 0.0);

        assertTrue(FailedLoginStore.clearFailedLogins(context));
        assertEquals(0, FailedLoginStore.listFailedLogins(context).size());
    }

    @Test
    public void lockScreenDefaultsReplaceTheChoice() {
        LockScreenData own = new LockScreenData();
        own.type = 4;
        own.path = "/vault/lock/0.jpg";
        own.index = "0";
        LockScreenStore.saveLockScreen(own, context);
        assertEquals(1, LockScreenStore.listLockScreens(context).size());

        LockScreenStore.clearLockScreen(context);
        LockScreenStore.insertDefaultLockScreens(context);
        ArrayList<LockScreenData> defaults = LockScreenStore.listLockScreens(context);
        assertEquals(3, defaults.size());
        assertEquals(1, defaults.get(0).type);
        assertEquals("R.drawable.lockout_2", defaults.get(0).path);

        LockScreenStore.deleteLockScreen(defaults.get(0).id, context);
        assertEquals(2, LockScreenStore.listLockScreens(context).size());
    }

    @Test
    public void freeNoteLimitIsThirty() {
        SQLiteDatabase db = db();
        ContentValues note = new ContentValues();
        note.put("authorityID", 7);
        for (int i = 0; i < 29; i++) {
            db.insert("note", null, note);
        }
        assertTrue(NoteDao.canAddNote(context, 7));
        db.insert("note", null, note);
        assertFalse(NoteDao.canAddNote(context, 7));
    }

    private static UsageStats login(String time, int userId) {
        UsageStats stats = new UsageStats();
        stats.userAccount = time;
        stats.networkType = userId;
        stats.settings = new Point2(0.0, 0.0);
        return stats;
    }
}
