package ws.cysano.im.ui.private_document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.ListView;

import app.config2.StoragePaths;
import app.crypto.CryptoManager;
import app.crypto.FileCrypto;
import app.ui.dialog.ListMenuDialog;
import app.util.doc.PrivateDocFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.friends.MsgChooseFriendActivity;
import ws.cysano.im.ui.login_registe.StartPath;
import ws.cysano.im.ui.vault.SafeboxActivity;

/**
 * A vault document, reached from the main screen's menu (Privacy, documents, My Document) and shared from
 * its properties to a friend, opens the chat, which stores it as a document message (61) and uploads it: the
 * friend gets its manifest under the chat's key and its data file under the key the manifest names, and reads
 * the document back; a document the friend sends is kept as the vault keeps one and its row opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareDocumentToChatTest {
    private static final String TEXT = "Lease contract, flat 4B, 1,150 a month";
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
    public void sharedDocumentReachesTheFriendAsADocumentMessage() throws Exception {
        Context context = online.session.getAppContext();
        OnlineUser.saveFirstUser(context);
        OnlineUser.Peer peer = new OnlineUser.Peer(online.server, "dana");
        peer.chatFriendOf(online, "Dana");
        MainActivity main = StartPath.main(); // it makes the vault's folders
        // a document in the vault, as the import stores it (encrypted data file and manifest)
        File source = new File(online.folder, "lease.txt");
        Files.write(source.toPath(), TEXT.getBytes(StandardCharsets.UTF_8));
        int user = online.session.getCurrentUserId();
        new PrivateDocFile(context, StoragePaths.rootPath + user + "/My Document/2001.dat").saveLocal(source.getPath(), "lease.txt", user);

        // menu → Privacy → documents → My Document → lease.txt → share → "send to a friend" → Dana
        SafeboxActivity vault = StartPath.open(main, R.id.left_private_view, SafeboxActivity.class);
        PrivateDocumentActivity list = StartPath.open(vault, R.id.tv_safebox_document, PrivateDocumentActivity.class);
        for (int i = 0; i < 2; i++) { // the folder, then the document in it
            SystemClock.sleep(600);
            list.listView.performItemClick(list.adapter.getView(0, null, list.listView), 0, 0);
        }
        SystemClock.sleep(600);
        PrivateDocShareActivity share = StartPath.open(Robolectric.buildActivity(PrivateDocPropertyActivity.class,
                Shadows.shadowOf(list).getNextStartedActivity()).setup().get(), R.id.doc_property_share, PrivateDocShareActivity.class);
        ListView options = ((ListMenuDialog) ShadowDialog.getLatestDialog()).listView;
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        ShadowActivity.IntentForResult choose = Shadows.shadowOf(share).getNextStartedActivityForResult();
        MsgChooseFriendActivity chooser = Robolectric.buildActivity(MsgChooseFriendActivity.class, choose.intent).setup().get();
        peer.pickIn(chooser);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(chooser).getResultCode());
        Shadows.shadowOf(share).receiveResult(choose.intent, Activity.RESULT_OK, Shadows.shadowOf(chooser).getResultIntent());
        Intent open = Shadows.shadowOf(share).getNextStartedActivity();
        assertEquals(ChatListViewActivity.class.getName(), open.getComponent().getClassName());
        OnlineUser.core(peer.userId);
        ChatListViewActivity chat = Robolectric.buildActivity(ChatListViewActivity.class, open).setup().get();

        // stored as a document message, uploaded and announced to Dana
        OnlineUser.until(() -> chat.messages.size() == 1);
        assertEquals(61, chat.messages.get(0).messageType);
        JSONArray in = peer.expect("OnMessageIn");
        assertEquals(61, in.getInt(1));
        JSONArray meta = OnlineUser.meta(in);
        assertEquals(chat.messages.get(0).jucoreMsgId, meta.getLong(9));
        byte[] object = peer.download(meta);
        int manifestLength = meta.getInt(6);

        // the manifest opens with the chat's key and names the data file's key; the data opens with it
        String plist = new String(new CryptoManager().aesDecryptById(Arrays.copyOf(object, manifestLength), 0,
                peer.userId, 0), StandardCharsets.UTF_8);
        assertTrue(plist, plist.contains("<string>lease.txt</string>"));
        String aes = plist.substring(plist.indexOf("<key>aes</key>"));
        aes = aes.substring(aes.indexOf("<string>") + 8, aes.indexOf("</string>"));
        File received = new File(online.folder, "received.dat");
        Files.write(received.toPath(), Arrays.copyOfRange(object, manifestLength, object.length));
        File plain = new File(online.folder, "received.txt");
        assertTrue(new FileCrypto(Base64.getDecoder().decode(aes)).decryptFile(received.getPath(), plain.getPath()));
        assertEquals(TEXT, new String(Files.readAllBytes(plain.toPath()), StandardCharsets.UTF_8));

        // Dana sends it back the same way: stored as the vault keeps a document, its row opens it
        meta.put(1, peer.publicId).put(4, String.valueOf(peer.upload(object))).put(9, 8002L);
        peer.sendMsg(online.userId, 8002L, 61, 52, meta);
        OnlineUser.until(() -> chat.messages.size() == 2);
        ChatGroupMessage back = chat.messages.get(1);
        assertEquals(61, back.messageType);
        File backData = new File(back.message.substring(0, back.message.length() - ".manifest".length()));
        OnlineUser.until(() -> backData.length() == object.length - manifestLength);
        Shadows.shadowOf((Application) context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chat.listView.performItemClick(chat.adapter.getView(1, null, chat.listView), 1, back.id);
        Intent info = Shadows.shadowOf(chat).getNextStartedActivity();
        assertEquals(ChatPrivateDocInfoActivity.class.getName(), info.getComponent().getClassName());
        ChatPrivateDocInfoActivity shown = Robolectric.buildActivity(ChatPrivateDocInfoActivity.class, info).setup().get();
        assertEquals("lease.txt", shown.titleText.getText().toString());
        peer.close();
    }
}
