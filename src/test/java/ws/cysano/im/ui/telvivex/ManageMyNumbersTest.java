package ws.cysano.im.ui.telvivex;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.telvivex.db.TelviVexTableOperation;
import ws.cysano.burnerline.R;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;

/** J39: the numbers the server holds for me are listed, and a rename reaches the server and the list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class ManageMyNumbersTest {
    private static final String NUMBER = "14155550103";
    private OnlineUser me;

    @Before
    public void online() throws Exception {
        me = OnlineUser.start();
    }

    @After
    public void offline() {
        me.stop();
    }

    @Test
    public void myNumberIsListedAndRenamed() throws Exception {
        OwnedNumber.own(me, NUMBER, 415);

        PrivatePhoneNumberManagerActivity manager = Robolectric.buildActivity(PrivatePhoneNumberManagerActivity.class).setup().get();
        assertEquals(1, manager.adapter.getCount());
        assertEquals(NUMBER, manager.adapter.getItem(0).phoneNumber);

        PrivateModifyPhoneNameActivity rename = Robolectric.buildActivity(PrivateModifyPhoneNameActivity.class,
                new Intent().putExtra("phone_number", NUMBER)).setup().get();
        ((EditText) rename.findViewById(R.id.phone_name_edit_edittext)).setText("Work");
        rename.findViewById(R.id.common_title_right_tv_rl).performClick();
        OnlineUser.until(rename::isFinishing);
        assertEquals("Work", OwnedNumber.numbers(me).getJSONObject(NUMBER).getString("displayName"));
        assertEquals("Work", TelviVexTableOperation.queryActivePhoneBean(String.valueOf(me.session.getCurrentUserId()), NUMBER).displayName);
    }
}
