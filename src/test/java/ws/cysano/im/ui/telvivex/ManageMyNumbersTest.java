package ws.cysano.im.ui.telvivex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.numbers.ui.NumbersFragment;
import ws.cysano.im.ui.login_registe.StartPath;
import ws.cysano.burnerline.R;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.OnlineUser;

/** The numbers tab lists the number the server holds for me; its row opens its details, whose rename reaches the server and the list. */
@RunWith(RobolectricTestRunner.class)
public class ManageMyNumbersTest {
    private static final String NUMBER = "14155550103";
    private OnlineUser me;

    @After
    public void offline() {
        me.stop();
    }

    @Test
    public void myNumberIsListedAndRenamed() throws Exception {
        me = OnlineUser.start();
        OwnedNumber.own(me, NUMBER, 415);
        MainActivity main = StartPath.main();
        main.findViewById(R.id.numbers_view).performClick();
        ShadowLooper.idleMainLooper();
        Fragment numbers = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof NumbersFragment).findFirst().get();
        RecyclerView list = numbers.getView().findViewById(R.id.recyc_view);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        PrivatePhoneNumberDetailsActivity number = Robolectric.buildActivity(PrivatePhoneNumberDetailsActivity.class, details).setup().get();
        number.findViewById(R.id.rl_phone_name).performClick();

        PrivateModifyPhoneNameActivity rename = Robolectric.buildActivity(PrivateModifyPhoneNameActivity.class,
                shadowOf(number).getNextStartedActivity()).setup().get();
        ((EditText) rename.findViewById(R.id.phone_name_edit_edittext)).setText("Work");
        rename.findViewById(R.id.common_title_right_tv_rl).performClick();
        OnlineUser.until(rename::isFinishing);
        assertEquals("Work", OwnedNumber.numbers(me).getJSONObject(NUMBER).getString("displayName"));
        assertEquals("Work", TelviVexTableOperation.queryActivePhoneBean(String.valueOf(me.session.getCurrentUserId()), NUMBER).displayName);
    }
}
