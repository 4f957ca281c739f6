package ws.cysano.im.ui.chat.secretary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.message.click.MessagesFragment;
import app.chat.secretary.SecretaryAlarms;
import app.telvivex.db.SecretaryDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.OnlineUser;

/** A secretary message heads the conversation list; tapped, its screen lists it and it is read. */
@RunWith(RobolectricTestRunner.class)
public class SecretaryListViewActivityTest {

    @Test
    public void secretaryMessageIsListedOpenedAndRead() {
        Context context = RuntimeEnvironment.getApplication();
        OnlineUser.saveFirstUser(context);
        OnlineUser.signIn().hasVerifiedNumber = false; // signed in, not online
        SecretaryAlarms.insertSecretaryMessage(context, 4);
        assertEquals(1, SecretaryDao.countUnread(context));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView rows = ((MessagesFragment) main.pagerAdapter.fragments.get(0)).recyclerView;
        View row = rows.getLayoutManager().findViewByPosition(0);
        assertEquals(context.getString(R.string.cysano_team),
                ((android.widget.TextView) row.findViewById(R.id.name_view)).getText().toString());
        row.performClick();
        Intent open = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(SecretaryListViewActivity.class.getName(), open.getComponent().getClassName());

        SecretaryListViewActivity screen = Robolectric.buildActivity(SecretaryListViewActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = screen.findViewById(R.id.chat_secretary_list_view);
        assertTrue(list.getAdapter().getCount() >= 1);
        assertEquals(0, SecretaryDao.countUnread(context));
    }
}
