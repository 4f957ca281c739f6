package ws.cysano.im.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.session.UserSession;
import app.telvivex.db.AutoAddFriendDao;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.standin.server.StandInServer;

/**
 * J31: the invite link comes from the invite server, which keeps who invites, and the invite is kept to add the
 * friend later; an invite to several chosen numbers goes out as one SMS to all of them, with the link.
 */
@RunWith(RobolectricTestRunner.class)
public class SendSmsActivityTest {

    @Test
    public void theInviteGoesToEveryChosenNumberWithTheLink() {
        Context context = OnlineUser.signIn().getAppContext();
        Intent intent = new Intent(context, SendSmsActivity.class)
                .putExtra("deviceID", "https://invite.example/abc")
                .putExtra("phones", new String[]{"14155550100", "14155550101"})
                .putExtra("names", new String[]{"Ann", "Bo"});
        SendSmsActivity screen = Robolectric.buildActivity(SendSmsActivity.class, intent).setup().get();

        Intent sms = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:14155550100;14155550101", sms.getData().toString());
        assertTrue(sms.getStringExtra("sms_body").contains("https://invite.example/abc"));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void theInviteLinkComesFromTheInviteServer() throws Exception {
        UserSession session = OnlineUser.signIn();
        session.getSettingsStore().publicUserId = 6000001;
        StandInServer server = OnlineUser.server(); // the invite pages
        try {
            String link = SelectPhoneActivity.fetchInviteLink(0, RuntimeEnvironment.getApplication());
            assertTrue(link, link.startsWith("http://127.0.0.1:" + server.getPort() + "/i/"));
            JSONObject invite = OnlineUser.state(server).getJSONObject("invites").getJSONObject(link.substring(link.lastIndexOf('/') + 1));
            assertEquals("6000001", invite.getString("kexinId"));
            assertEquals(OnlineUser.USER, AutoAddFriendDao.getAuthorityIdByInviteId(Long.parseLong(invite.getString("inviteId")),
                    RuntimeEnvironment.getApplication()));
        } finally {
            server.stop();
        }
    }
}
