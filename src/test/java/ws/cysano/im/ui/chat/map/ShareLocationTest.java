package ws.cysano.im.ui.chat.map;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;

import app.crypto.CryptoManager;
import app.download.MessageSender;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.ContentObjectDownloadCallback;
import ws.cysano.im.JucoreAdp.CbImplement.ContentObjectUploadCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

/**
 * J15: the chat's location tab opens the map; on the map's own callback it shows the fix, and Done sends the
 * snapshot with its position to the friend, twice (the second after relocate and a moved fix). A location
 * the friend sends back opens the map on it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareLocationTest {
    @Test
    public void locationsGoOutWithTheirPositionAndAReceivedOneOpensTheMap() throws Exception {
        OnlineUser online = OnlineUser.start();
        Jucore.getInstance().setBaseUploaderCallback(new ContentObjectUploadCallback());
        Jucore.getInstance().setBaseDownloaderCallback(new ContentObjectDownloadCallback());
        MessageSender.initHandlers();
        Context context = RuntimeEnvironment.getApplication();
        Shadows.shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        OnlineUser.saveFirstUser(context);
        OnlineUser.Peer peer = new OnlineUser.Peer(online.server, "dana");
        peer.becomeFriendOf(online, "Dana");
        new CryptoManager().addAESKey(0, peer.userId, 0, "0123456789abcdef".getBytes(StandardCharsets.US_ASCII), 0, context);
        CMCoreService core = Robolectric.buildService(CMCoreService.class).create().get();
        core.connectJucore(); // the message dispatcher behind the core; the chat screen binds it
        Intent bind = new Intent(context, CMCoreService.class).setData(Uri.parse(String.valueOf(peer.userId)));
        Shadows.shadowOf((Application) context).setComponentNameAndServiceForBindService(
                new ComponentName(context, CMCoreService.class), core.onBind(bind));
        Intent open = new Intent(context, ChatListViewActivity.class).putExtra("groupId", String.valueOf(peer.userId))
                .putExtra("groupType", 0).putExtra("groupName", "Dana");
        ChatListViewActivity chat = Robolectric.buildActivity(ChatListViewActivity.class, open).setup().get();

        JSONArray meta = null;
        for (double[] fix : new double[][] {{20.25, 10.5}, {40.758, -73.9855}}) {
            chat.findViewById(R.id.chat_tab_location).performClick();
            ShadowActivity.IntentForResult request = Shadows.shadowOf(chat).getNextStartedActivityForResult();
            GoogleMapV2Activity map = Robolectric.buildActivity(GoogleMapV2Activity.class, request.intent).setup().get();
            map.findViewById(R.id.relocation_imageview).performClick();
            Location at = new Location(LocationManager.NETWORK_PROVIDER);
            at.setLatitude(fix[0]);
            at.setLongitude(fix[1]);
            Shadows.shadowOf(map.locationManager).simulateLocation(at);
            OnlineUser.until(() -> map.cameraPosition != null);
            map.findViewById(R.id.common_title_right_tv_rl).performClick();
            OnlineUser.until(map::isFinishing);
            ShadowActivity result = Shadows.shadowOf(map);
            Shadows.shadowOf(chat).receiveResult(request.intent, result.getResultCode(), result.getResultIntent());
            String text = new String(Base64.getDecoder().decode(peer.expect("OnMessageIn").getString(7)), StandardCharsets.UTF_8);
            meta = new JSONArray(text.substring(0, text.indexOf('\0')));
            assertEquals(fix[1] + "," + fix[0] + ",13", meta.getString(13));
        }

        // the friend sends the last one back (its position only in the object): its row opens the map on it
        byte[] back = (meta.put(1, peer.publicId).put(9, 7001L).put(13, "").toString() + "\0").getBytes(StandardCharsets.UTF_8);
        peer.send("SendMsgToUser", online.userId, 768, 7001L, 3, 52, 0, "", back.length, Base64.getEncoder().encodeToString(back));
        OnlineUser.until(() -> chat.messages.size() == 3 && "-73.9855,40.758,13".equals(chat.messages.get(2).subPath));
        chat.listView.performItemClick(null, 2, chat.adapter.getItemId(2));
        Intent viewer = Shadows.shadowOf(chat).getNextStartedActivityForResult().intent;
        GoogleMapV2Activity shown = Robolectric.buildActivity(GoogleMapV2Activity.class, viewer).setup().get();
        OnlineUser.until(() -> shown.cameraPosition != null);
        assertEquals(40.758, shown.cameraPosition.target.latitude, 1e-9);
        assertEquals(-73.9855, shown.cameraPosition.target.longitude, 1e-9);
        assertEquals(View.GONE, shown.findViewById(R.id.common_title_right_tv_rl).getVisibility());
        peer.close();
        online.stop();
    }
}
