package ws.cysano.im.ui.chat.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import app.crypto.CryptoManager;
import app.crypto2.LocalCrypto;
import app.download.MessageSender;
import app.util.BitmapUtils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.ContentObjectDownloadCallback;
import ws.cysano.im.JucoreAdp.CbImplement.ContentObjectUploadCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

/**
 * J15: the location tab opens the map screen; its fix and snapshot come back to the chat screen,
 * which stores a location message and uploads the snapshot; the friend gets it with its position.
 * A location the friend sends is stored with its position, and its row opens the map on it.
 * (Under Robolectric the map itself does not draw: the snapshot is what its callback writes.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class ShareLocationTest {
    private OnlineUser online;

    @Before
    public void setUp() throws Exception {
        online = OnlineUser.start();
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
    public void locationGoesOutWithItsPositionAndAReceivedOneOpensTheMap() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Shadows.shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        OnlineUser.saveFirstUser(context);
        OnlineUser.Peer peer = new OnlineUser.Peer(online.server, "dana");
        peer.becomeFriendOf(online, "Dana");
        new CryptoManager().addAESKey(0, peer.userId, 0, "0123456789abcdef".getBytes(StandardCharsets.US_ASCII), 0, context);

        // the core service: its connect thread puts the dispatcher behind the message callback
        Robolectric.buildService(CMCoreService.class).create().get().connectJucore();

        Intent open = new Intent(context, ChatListViewActivity.class).putExtra("groupId", String.valueOf(peer.userId))
                .putExtra("groupType", 0).putExtra("groupName", "Dana");
        ChatListViewActivity chat = Robolectric.buildActivity(ChatListViewActivity.class, open).setup().get();
        View tab = new View(chat);
        tab.setId(R.id.chat_tab_location);
        chat.onClick(tab);
        ShadowActivity.IntentForResult request = Shadows.shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(GoogleMapV2Activity.class.getName(), request.intent.getComponent().getClassName());

        // the map screen: a network fix, then the snapshot its Done button takes
        GoogleMapV2Activity map = Robolectric.buildActivity(GoogleMapV2Activity.class, request.intent).setup().get();
        assertTrue(null != map.locationManager); // a location to send asks for a fix, and offers Done
        assertEquals(View.VISIBLE, map.findViewById(R.id.common_title_right_tv_rl).getVisibility());
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLongitude(10.5);
        fix.setLatitude(20.25);
        map.locationListener.onLocationChanged(fix);
        String snapshot = map.buildSnapshotPath();
        new LocalCrypto().encryptThumb(BitmapUtils.toJpegBytes(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)),
                snapshot, map.userInfo.recordId);
        map.handler.sendEmptyMessage(2);
        OnlineUser.until(map::isFinishing);
        ShadowActivity result = Shadows.shadowOf(map);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        Shadows.shadowOf(chat).receiveResult(request.intent, result.getResultCode(), result.getResultIntent());

        // stored, uploaded and announced with its position
        OnlineUser.until(() -> chat.messages.size() == 1);
        ChatGroupMessage sent = chat.messages.get(0);
        assertEquals(3, sent.messageType);
        assertEquals("10.5,20.25,13", sent.subPath);
        JSONArray in = peer.expect("OnMessageIn");
        JSONArray meta = meta(in);
        assertEquals(sent.jucoreMsgId, meta.getLong(9));
        assertEquals("10.5,20.25,13", meta.getString(13));

        // the friend shares a location back: its row opens the map on the position
        JSONArray back = new JSONArray().put(0).put(peer.publicId).put(0).put(1).put(meta.getString(4))
                .put(meta.getString(5)).put(0).put("0").put("4_0_6").put(7001L).put("tag").put(0).put(0)
                .put("-0.12,51.5,13").put(0);
        byte[] backMeta = (back.toString() + "\0").getBytes(StandardCharsets.UTF_8);
        peer.send("SendMsgToUser", online.userId, 768, 7001L, 3, 52, 0, "", backMeta.length,
                Base64.getEncoder().encodeToString(backMeta));
        OnlineUser.until(() -> {
            chat.reloadMessages();
            return chat.messages.size() == 2;
        });
        int row = 0 == chat.messages.get(0).isSelf ? 0 : 1;
        assertEquals("-0.12,51.5,13", chat.messages.get(row).subPath);
        chat.listView.performItemClick(null, row, chat.adapter.getItemId(row));
        Intent viewer = Shadows.shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(GoogleMapV2Activity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("-0.12,51.5", viewer.getStringExtra("from"));
        GoogleMapV2Activity shown = Robolectric.buildActivity(GoogleMapV2Activity.class, viewer).setup().get();
        assertTrue(null == shown.locationManager); // a received location asks for no fix of its own
        assertEquals(View.GONE, shown.findViewById(R.id.common_title_right_tv_rl).getVisibility());
        peer.close();
    }

    static JSONArray meta(JSONArray in) throws Exception {
        String text = new String(Base64.getDecoder().decode(in.getString(7)), StandardCharsets.UTF_8);
        return new JSONArray(text.substring(0, text.indexOf('\0')));
    }
}
