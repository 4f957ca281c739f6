package ws.cysano.im.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.ContactsContract;

import java.time.Duration;
import java.util.function.Predicate;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.choosefriend.ContactListAdapter;
import app.contacts.Contact;
import app.contacts.ContactDetails;
import app.contacts.PhoneNumber2;
import app.permission.PermissionManager;
import app.session.UserSession;
import app.telvivex.db.AutoAddFriendDao;
import ws.cysano.burnerline.R;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.friends.AddFriendActivity;
import ws.cysano.im.ui.friends.SMSInviteFriendActivity;
import ws.cysano.standin.server.StandInServer;

/**
 * The invite link comes from the invite server, which keeps who invites, and the invite is kept to add the
 * friend later; the SMS invite screen's Send sends the contacts chosen there one SMS, with the link.
 */
@RunWith(RobolectricTestRunner.class)
public class SendSmsActivityTest {

    @Test
    public void theInviteScreensSendOpensTheSmsWithTheLinkForTheChosenContacts() throws Exception {
        OnlineUser.signIn();
        StandInServer server = OnlineUser.server(); // the invite pages
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        HideContactsTest.PhoneContacts phone = Robolectric.setupContentProvider(HideContactsTest.PhoneContacts.class,
                ContactsContract.AUTHORITY);
        phone.add("Alice Moreno", "2125550141");
        phone.add("Bob Tanaka", "2125550187");
        phone.add("Carmen Ruiz", "3125550110");
        try {
            // Messages > Add friend > the invite row; Alice and Carmen ticked, Send
            AddFriendActivity add = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
            add.findViewById(R.id.new_add_friend_invite_layout).performClick();
            SMSInviteFriendActivity invite = Robolectric.buildActivity(SMSInviteFriendActivity.class,
                    shadowOf(add).getNextStartedActivityForResult().intent).setup().get();
            SendSmsActivity send = tickAndSend(invite, number -> !number.equals("2125550187"));

            Intent sms = shadowOf(send).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, sms.getAction());
            assertEquals("smsto:2125550141;3125550110", sms.getData().toString());
            assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains("http://127.0.0.1:" + server.getPort() + "/i/"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void contactsAllowedOnTheInviteScreensOwnAskTheSmsGoesToThePickedPhoneContact() throws Exception {
        UserSession session = OnlineUser.signIn();
        StandInServer server = OnlineUser.server(); // the invite pages
        Contact dora = new Contact(); // a hidden contact, added as AddContactsActivity adds one
        dora.displayName = "Dora Hale";
        dora.numbers.add(new PhoneNumber2(0, 2, "4155550123"));
        ContactDetails details = new ContactDetails();
        details.numbers.addAll(dora.numbers);
        session.getContacts().addContact("Dora", "Hale", "", "", dora, details, session.getAppContext());
        HideContactsTest.PhoneContacts phone = Robolectric.setupContentProvider(HideContactsTest.PhoneContacts.class,
                ContactsContract.AUTHORITY);
        phone.add("Alice Moreno", "2125550141");
        phone.add("Bob Tanaka", "2125550187");
        phone.add("Carmen Ruiz", "3125550110");
        OnlineUser.until(() -> PermissionManager.getInstance().allDeclared(new String[] {Manifest.permission.READ_CONTACTS})); // the app's permission thread
        try {
            // Messages > Add friend > the invite row; the screen asks for the contacts and the user allows
            AddFriendActivity add = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
            add.findViewById(R.id.new_add_friend_invite_layout).performClick();
            SMSInviteFriendActivity invite = Robolectric.buildActivity(SMSInviteFriendActivity.class,
                    shadowOf(add).getNextStartedActivityForResult().intent).setup().get();
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(invite).getNextStartedActivityForResult().intent.getAction());
            ShadowActivity.PermissionsRequest ask = shadowOf(invite).getLastRequestedPermission();
            assertEquals(Manifest.permission.READ_CONTACTS, ask.requestedPermissions[0]);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
            invite.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
            assertEquals(4, invite.contactAdapter.getCount()); // Dora, then the phone's three

            // Alice ticked, Send
            SendSmsActivity send = tickAndSend(invite, "2125550141"::equals);

            assertEquals("smsto:2125550141", shadowOf(send).getNextStartedActivity().getData().toString());
        } finally {
            session.getContacts().removeContact(dora, session.getAppContext()); // the other cases share this JVM's database
            server.stop();
        }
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

    /** the rows whose number passes ticked, then Send: the SMS screen the invite screen opens */
    private static SendSmsActivity tickAndSend(SMSInviteFriendActivity invite, Predicate<String> ticked) throws Exception {
        for (int i = 0; i < invite.contactAdapter.getCount(); i++) {
            String number = ((ContactListAdapter.ContactItem) invite.contactAdapter.getItem(i)).contact.numbers.get(0).number;
            if (ticked.test(number)) {
                invite.contactAdapter.getView(i, null, invite.contactsListView).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a tap right after another is dropped
        invite.findViewById(R.id.common_title_right_rl).performClick();
        OnlineUser.until(() -> shadowOf(invite).peekNextStartedActivityForResult() != null);
        return Robolectric.buildActivity(SendSmsActivity.class,
                shadowOf(invite).getNextStartedActivityForResult().intent).setup().get();
    }
}
