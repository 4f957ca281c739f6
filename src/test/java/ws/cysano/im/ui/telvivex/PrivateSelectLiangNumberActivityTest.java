package ws.cysano.im.ui.telvivex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.telvivex.version1.PrivateConfirmActivity;
import ws.cysano.im.ui.telvivex.version1.PrivateSelectRegionActivity;

/** An area code search lists that area's numbers; a listed number opens the plan page showing it once with its country code. */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class PrivateSelectLiangNumberActivityTest {

    @Test
    public void searchingAnAreaCodeListsItsNumbers() throws Exception {
        OnlineUser me = OnlineUser.start();
        try {
            PrivateSelectRegionActivity screen = Robolectric.buildActivity(PrivateSelectRegionActivity.class).setup().get();
            screen.codeEdit.setText("415");
            screen.findViewById(R.id.btn_search).performClick();
            OnlineUser.until(() -> screen.searchButton.getVisibility() == View.GONE);
            List<String> listed = new ArrayList<String>();
            for (int i = 0; i < screen.adapter.getCount(); i++) {
                listed.add(screen.adapter.getItem(i).code.phoneNumber);
            }
            assertEquals(Arrays.asList("14155550103", "14155550104"), listed);

            screen.listView.performItemClick(screen.adapter.getView(0, null, screen.listView), 0, 0);
            Intent[] next = new Intent[1];
            OnlineUser.until(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
            PrivateConfirmActivity confirm = Robolectric.buildActivity(PrivateConfirmActivity.class, next[0]).setup().get();
            assertEquals("+1 4155550103", ((TextView) confirm.findViewById(R.id.tv_phone)).getText().toString());
        } finally {
            me.stop();
        }
    }
}
