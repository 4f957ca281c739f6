package ws.cysano.im.ui.passwordmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.telvivex.db.DatabaseHelper;
import app.telvivex.db.PasswordTableOperation;
import ws.cysano.burnerline.R;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.others.advancedversion.PremiumFeaturesChlidActivity;

/**
 * Entries typed in the details screen (a category's add, a template) are saved, counted, stored encrypted and
 * read back; an unpaid user's eleventh add opens the premium guide (the 10-password limit that stays in force).
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordEntryTest {

    private static Intent tapAdd(PasswordChildManagerActivity folder) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        folder.findViewById(R.id.common_title_right_question_rl).performClick();
        return shadowOf(folder).getNextStartedActivity();
    }

    @Test
    public void typedEntriesAreSavedEncryptedUpToTheFreeLimit() {
        OnlineUser.signIn();
        PasswordManagerActivity manager = Robolectric.buildActivity(PasswordManagerActivity.class).setup().get();
        int bank = 0;
        while (manager.items.get(bank).category != 2) {
            bank++;
        }
        ((ViewGroup) manager.findViewById(R.id.ll_all_group)).getChildAt(bank).findViewById(R.id.ll_layout).performClick();
        PasswordChildManagerActivity folder = Robolectric.buildActivity(PasswordChildManagerActivity.class,
                shadowOf(manager).getNextStartedActivity()).setup().get();
        PasswordDetalisActivity details = null;
        for (int n = 0; n < 10; n++) {
            PasswordSelectActivity templates = Robolectric.buildActivity(PasswordSelectActivity.class, tapAdd(folder)).setup().get();
            ((ListView) templates.findViewById(R.id.lv_select)).performItemClick(null, 1, 0);
            details = Robolectric.buildActivity(PasswordDetalisActivity.class, shadowOf(templates).getNextStartedActivity()).setup().get();
            ViewGroup rows = (ViewGroup) ((ViewGroup) details.findViewById(R.id.ll_all_group)).getChildAt(0);
            ((EditText) rows.getChildAt(0).findViewById(R.id.edt_value)).setText("Tq7!vR2#" + n);
            details.findViewById(R.id.common_title_right_tv_rl).performClick();
        }

        assertEquals(10, PasswordTableOperation.queryPasswordCount(String.valueOf(OnlineUser.USER), details));
        assertEquals(1, PasswordTableOperation.queryDecryptedDetails(details.detailsItem.itemId, details).values().stream()
                .flatMap(g -> g.stream()).filter(i -> "Tq7!vR2#9".equals(i.account)).count());
        Cursor c = DatabaseHelper.instance.getReadableDatabase().rawQuery("select data2 from tb_password_details", null);
        while (c.moveToNext()) {
            assertFalse(String.valueOf(c.getString(0)).contains("Tq7!vR2#"));
        }
        c.close();
        assertEquals(PremiumFeaturesChlidActivity.class.getName(), tapAdd(folder).getComponent().getClassName());
    }

    @Test
    public void backSavesTheGroupListAndLeavesEditMode() {
        OnlineUser.signIn();
        PasswordManagerActivity manager = Robolectric.buildActivity(PasswordManagerActivity.class).setup().get();
        manager.findViewById(R.id.common_title_right_tv_rl).performClick();
        assertTrue(manager.editMode);

        manager.onBackPressed();

        assertFalse(manager.editMode);
        assertFalse(manager.isFinishing());
    }
}
