package ws.cysano.im.ui.private_document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.choosefriend.ContactListAdapter;
import app.config2.StoragePaths;
import app.crypto.CryptoManager;
import app.crypto.FileCrypto;
import app.crypto.KeyManager;
import app.download.MessageSender;
import app.util.doc.PrivateDocFile;
import app.util.doc.PrivateDocUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.ContentObjectDownloadCallback;
import ws.cysano.im.JucoreAdp.CbImplement.ContentObjectUploadCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.friends.MsgChooseFriendActivity;

/**
 * J46: a vault document shared from its properties to a friend opens the chat, which stores it as
 * a document message (61) and uploads it: the friend gets its manifest under the chat's key and its
 * data file under the key the manifest names, and reads the document back; a document the friend
 * sends is kept as the vault keeps one and its row opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class ShareDocumentToChatTest {
    private static final String TEXT = "Lease contract, flat 4B, 1,150 a month";
    private OnlineUser online;

    @Before
    public void setUp() throws Exception {
        online = OnlineUser.start();
        // WelcomeActivity.initJucore: the transfer callbacks and the upload/download threads
        Jucore.getInstance().setBaseUploaderCallback(new ContentObjectUploadCallback());
        Jucore.getInstance().setBaseDownloaderCallback(new ContentObjectDownloadCallback());
        MessageSender.initHandlers();
        online.session.hasVerifiedNumber = true;
    }

    @After
    public void tearDown() {
        online.stop();
    }

    @Test
    public void sharedDocumentReachesTheFriendAsADocumentMessage() throws Exception {
        Context context = online.session.getAppContext();
        int user = online.session.getCurrentUserId();
        OnlineUser.saveFirstUser(context);
        OnlineUser.Peer peer = new OnlineUser.Peer(online.server, "dana");
        peer.becomeFriendOf(online, "Dana");
        KeyManager danaKeys = new KeyManager(); // only friends with a key can be chosen
        danaKeys.generateKeyPair(1024, context);
        new CryptoManager().addFriendPubKey(peer.userId, danaKeys.getMyPublicKeyString(), context);
        byte[] chatKey = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        new CryptoManager().addAESKey(0, peer.userId, 0, chatKey, 0, context);

        // a document in the vault, as the import stores it (encrypted data file and manifest)
        File source = new File(online.folder, "lease.txt");
        Files.write(source.toPath(), TEXT.getBytes(StandardCharsets.UTF_8));
        File docs = new File(StoragePaths.rootPath + user, "My Document");
        docs.mkdirs();
        new File(StoragePaths.basePath + user, "temp").mkdirs();
        new PrivateDocFile(context, docs + "/2001.dat").saveLocal(source.getPath(), "lease.txt", user);
        PrivateDocData doc = PrivateDocUtils.loadPrivateDoc(new File(docs, "2001.manifest"));
        ArrayList<PrivateDocData> datas = new ArrayList<PrivateDocData>(Arrays.asList(doc));

        // properties → share → "send to a friend" → Dana
        Intent props = new Intent(context, PrivateDocPropertyActivity.class).putParcelableArrayListExtra("datas", datas);
        PrivateDocPropertyActivity property = Robolectric.buildActivity(PrivateDocPropertyActivity.class, props).setup().get();
        property.findViewById(R.id.doc_property_share).performClick();
        Intent shareIntent = Shadows.shadowOf(property).getNextStartedActivityForResult().intent;
        PrivateDocShareActivity share = Robolectric.buildActivity(PrivateDocShareActivity.class, shareIntent).setup().get();
        share.new ShareOptionListener().onClick(null, 0);
        ShadowActivity.IntentForResult choose = Shadows.shadowOf(share).getNextStartedActivityForResult();
        assertEquals(MsgChooseFriendActivity.class.getName(), choose.intent.getComponent().getClassName());
        MsgChooseFriendActivity chooser = Robolectric.buildActivity(MsgChooseFriendActivity.class, choose.intent).setup().get();
        View tapped = new View(chooser);
        tapped.setTag(friendRow(chooser, peer.userId));
        chooser.adapter.itemClickListener.onClick(tapped);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(chooser).getResultCode());
        Shadows.shadowOf(share).receiveResult(choose.intent, Activity.RESULT_OK, Shadows.shadowOf(chooser).getResultIntent());
        Intent open = Shadows.shadowOf(share).getNextStartedActivity();
        assertEquals(ChatListViewActivity.class.getName(), open.getComponent().getClassName());
        CMCoreService core = Robolectric.buildService(CMCoreService.class).create().get();
        core.connectJucore(); // the message dispatcher behind the core
        Intent bind = new Intent(context, CMCoreService.class).setData(Uri.parse(String.valueOf(peer.userId)));
        Shadows.shadowOf((Application) context).setComponentNameAndServiceForBindService(
                new ComponentName(context, CMCoreService.class), core.onBind(bind));
        ChatListViewActivity chat = Robolectric.buildActivity(ChatListViewActivity.class, open).setup().get();

        // stored as a document message, uploaded and announced to Dana
        OnlineUser.until(() -> chat.messages.size() == 1);
        assertEquals(61, chat.messages.get(0).messageType);
        JSONArray in = peer.expect("OnMessageIn");
        assertEquals(61, in.getInt(1));
        String metaText = new String(Base64.getDecoder().decode(in.getString(7)), StandardCharsets.UTF_8);
        JSONArray meta = new JSONArray(metaText.substring(0, metaText.indexOf('\0')));
        assertEquals(chat.messages.get(0).jucoreMsgId, meta.getLong(9));
        int length = Integer.parseInt(meta.getString(5));
        int manifestLength = meta.getInt(6);
        peer.send("CreateDownload", Long.parseLong(meta.getString(4)), 0L, length);
        peer.send("StartDownload", 0);
        assertEquals(0, peer.expect("OnStartDownload").getInt(0));
        peer.send("DownloadData", 0L, length);
        byte[] object = Base64.getDecoder().decode(peer.expect("OnDataDownload").getString(1));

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
        peer.send("CreateUpload", -1L, 0L, object.length);
        long objectId = peer.expect("OnCreateObject").getLong(1);
        peer.send("StartUpload");
        peer.expect("OnStartUpload");
        peer.send("UploadData", 0, Base64.getEncoder().encodeToString(object), object.length);
        peer.expect("OnUploadConfirm");
        peer.send("CloseUpload");
        meta.put(1, peer.publicId).put(4, String.valueOf(objectId)).put(9, 8002L);
        byte[] metaBytes = (meta.toString() + "\0").getBytes(StandardCharsets.UTF_8);
        peer.send("SendMsgToUser", online.userId, 0, 8002L, 61, 52, 0, "", metaBytes.length,
                Base64.getEncoder().encodeToString(metaBytes));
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

    private static ContactListAdapter.ContactItem friendRow(MsgChooseFriendActivity chooser, long userId) {
        for (ContactListAdapter.ContactItem item : chooser.listItems) {
            if (1 == item.itemType && item.friend.userId == userId) {
                return item;
            }
        }
        return null;
    }
}
