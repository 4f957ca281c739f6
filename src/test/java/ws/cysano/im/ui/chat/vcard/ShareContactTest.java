package ws.cysano.im.ui.chat.vcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.chat.listview.adapter.ChatMessageViewHolder;
import app.choosefriend.ContactListAdapter.ContactItem;
import app.contacts.Contact;
import app.contacts.ContactDetails;
import app.contacts.PhoneNumber2;
import app.crypto.CryptoManager;
import app.permission.PermissionManager;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.chat.ChooseChatContactsActivity;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

/**
 * A contact picked in ChooseChatContactsActivity comes back to the chat screen as a vCard,
 * is stored as a contact-card message, uploaded and announced to the friend, whose download opens
 * with the chat's key to the card; the card's row opens VcardContactShowActivity on it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareContactTest {
    private OnlineUser online;

    @Before
    public void setUp() throws Exception {
        online = OnlineUser.start().transfers();
    }

    @After
    public void tearDown() {
        online.stop();
    }

    @Test
    public void pickedContactGoesOutAsACardAndItsRowShowsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Shadows.shadowOf((Application) context).grantPermissions(Manifest.permission.READ_CONTACTS);
        OnlineUser.saveFirstUser(context);
        Contact ann = new Contact(); // a private contact, added as AddContactsActivity adds one
        ann.displayName = "Ann Berg";
        ann.numbers.add(new PhoneNumber2(0, 2, "+4712345678")); // the session list holds a contact's numbers
        ContactDetails details = new ContactDetails();
        details.numbers.addAll(ann.numbers);
        online.session.getContacts().addContact("Ann", "Berg", "", "", ann, details, context);

        OnlineUser.Peer peer = new OnlineUser.Peer(online.server, "dana");
        peer.chatFriendOf(online, "Dana");

        ChatListViewActivity chat = peer.openChat();
        chat.findViewById(R.id.chat_tab_contact).performClick();
        ShadowActivity.IntentForResult request = Shadows.shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(ChooseChatContactsActivity.class.getName(), request.intent.getComponent().getClassName());

        // Ann's row (under the search header) is picked
        ChooseChatContactsActivity chooser = Robolectric.buildActivity(ChooseChatContactsActivity.class, request.intent)
                .setup().get();
        chooser.contactListView.performItemClick(null, 1, 0);
        ShadowActivity picked = Shadows.shadowOf(chooser);
        assertEquals(Activity.RESULT_OK, picked.getResultCode());
        assertNotNull(picked.getResultIntent().getStringExtra("vcardFilePath"));
        Shadows.shadowOf(chat).receiveResult(request.intent, picked.getResultCode(), picked.getResultIntent());

        // stored, uploaded, announced; the friend's download opens to the card
        OnlineUser.until(() -> chat.messages.size() == 1);
        ChatGroupMessage sent = chat.messages.get(0);
        assertEquals(4, sent.messageType);
        JSONArray in = peer.expect("OnMessageIn");
        assertEquals(4, in.getInt(1));
        JSONArray meta = OnlineUser.meta(in);
        assertEquals(sent.jucoreMsgId, meta.getLong(9));
        byte[] object = peer.download(meta);
        String card = new String(new CryptoManager().aesDecryptById(object, 0, peer.userId, 0), StandardCharsets.UTF_8);
        assertTrue(card, card.startsWith("BEGIN:VCARD") && card.contains("Ann Berg") && card.contains("12345678"));

        // the card's row shows its contact and opens the card
        ChatMessageViewHolder row = (ChatMessageViewHolder) chat.adapter.getView(0, null, chat.listView).getTag();
        assertEquals("Ann Berg", row.messageText.getText().toString());
        chat.listView.performItemClick(null, 0, chat.adapter.getItemId(0));
        Intent show = Shadows.shadowOf(chat).getNextStartedActivity();
        assertEquals(VcardContactShowActivity.class.getName(), show.getComponent().getClassName());
        VcardContactShowActivity shown = Robolectric.buildActivity(VcardContactShowActivity.class, show).setup().get();
        assertEquals("Ann Berg", shown.nicknameView.getText().toString());
        peer.close();
    }

    @Test
    public void contactsAllowedOnTheChoosersOwnAskAreListedOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OnlineUser.saveFirstUser(context);
        Contact cora = new Contact();
        cora.displayName = "Cora Lind";
        cora.numbers.add(new PhoneNumber2(0, 2, "+4787654321"));
        ContactDetails details = new ContactDetails();
        details.numbers.addAll(cora.numbers);
        online.session.getContacts().addContact("Cora", "Lind", "", "", cora, details, context);
        OnlineUser.Peer peer = new OnlineUser.Peer(online.server, "dana");
        peer.chatFriendOf(online, "Dana");
        OnlineUser.until(() -> PermissionManager.getInstance().allDeclared(new String[] {Manifest.permission.READ_CONTACTS}));

        ChatListViewActivity chat = peer.openChat();
        chat.findViewById(R.id.chat_tab_contact).performClick();
        ChooseChatContactsActivity chooser = Robolectric.buildActivity(ChooseChatContactsActivity.class,
                Shadows.shadowOf(chat).getNextStartedActivityForResult().intent).setup().get();
        // the chooser asks for the contacts and the user allows
        ShadowActivity.PermissionsRequest ask = Shadows.shadowOf(chooser).getLastRequestedPermission();
        Shadows.shadowOf((Application) context).grantPermissions(Manifest.permission.READ_CONTACTS);
        chooser.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        int rows = 0;
        for (ContactItem item : chooser.contactAdapter.getContacts()) {
            rows += "Cora Lind".equals(item.contact.displayName) ? 1 : 0;
        }
        assertEquals(1, rows);
        peer.close();
    }
}
