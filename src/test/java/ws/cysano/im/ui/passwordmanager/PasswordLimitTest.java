package ws.cysano.im.ui.passwordmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.telvivex.db.PasswordTableOperation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.others.advancedversion.PremiumFeaturesChlidActivity;
import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;

/** J49: an unpaid user adds a tenth password from a category; the eleventh opens the premium guide. */
@RunWith(RobolectricTestRunner.class)
public class PasswordLimitTest {

    private static void saveEntry(PasswordItem folder, int n) {
        PasswordItem entry = new PasswordItem();
        entry.itemId = -1;
        entry.category = folder.itemId;
        entry.iconName = "password_icon_qitacustom";
        PasswordItem row = new PasswordItem();
        row.title = "Account";
        row.account = "user" + n;
        ArrayList<PasswordItem> group = new ArrayList<PasswordItem>();
        group.add(row);
        TreeMap<Integer, ArrayList<PasswordItem>> details = new TreeMap<Integer, ArrayList<PasswordItem>>();
        details.put(0, group);
        PasswordTableOperation.insertPasswordDetails(details, entry, RuntimeEnvironment.getApplication());
    }

    private static Intent tapAdd(PasswordChildManagerActivity screen) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(R.id.common_title_right_question_rl).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void tenthPasswordIsAddedTheEleventhOpensThePremiumGuide() {
        OnlineUser.signIn();
        PasswordManagerActivity manager = Robolectric.buildActivity(PasswordManagerActivity.class).setup().get();
        PasswordItem bank = null;
        for (PasswordItem item : manager.items) {
            if (item.category == 2) {
                bank = item;
            }
        }
        for (int i = 0; i < 9; i++) {
            saveEntry(bank, i);
        }
        PasswordChildManagerActivity screen = Robolectric.buildActivity(PasswordChildManagerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PasswordChildManagerActivity.class).putExtra("item", bank))
                .setup().get();
        assertEquals(PasswordSelectActivity.class.getName(), tapAdd(screen).getComponent().getClassName());

        saveEntry(bank, 9);
        assertEquals(10, PasswordTableOperation.queryPasswordCount(String.valueOf(OnlineUser.USER), screen));
        assertEquals(PremiumFeaturesChlidActivity.class.getName(), tapAdd(screen).getComponent().getClassName());
    }
}
