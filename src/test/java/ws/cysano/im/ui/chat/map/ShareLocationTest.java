package ws.cysano.im.ui.chat.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import app.chat.listview.adapter.ChatMessageViewHolder;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

/**
 * The chat's location tab opens the map; on the map's own callback it shows the fix, and Done sends the
 * snapshot with its position to the friend, twice (the second after relocate and a moved fix). A location
 * the friend sends back opens the map on it; the rows show the map pictures.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareLocationTest {
    @Test
    public void locationsGoOutWithTheirPositionAndAReceivedOneOpensTheMap() throws Exception {
        OnlineUser online = OnlineUser.start().transfers();
        Context context = RuntimeEnvironment.getApplication();
        Shadows.shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        OnlineUser.saveFirstUser(context);
        OnlineUser.Peer peer = new OnlineUser.Peer(online.server, "dana");
        peer.chatFriendOf(online, "Dana");
        OnlineUser.core(peer.userId);
        ChatListViewActivity chat = peer.openChat();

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
            meta = OnlineUser.meta(peer.expect("OnMessageIn"));
            assertEquals(fix[1] + "," + fix[0] + ",13", meta.getString(13));
        }

        // the friend sends the last one back (its position only in the object): its row opens the map on it
        peer.sendMsg(online.userId, 7001L, 3, 52, meta.put(1, peer.publicId).put(9, 7001L).put(13, ""));
        OnlineUser.until(() -> chat.messages.size() == 3 && "-73.9855,40.758,13".equals(chat.messages.get(2).subPath));
        for (int row : new int[] {0, 2}) { // a location row shows its map picture, not its file's name
            ChatMessageViewHolder vh = (ChatMessageViewHolder) chat.adapter.getView(row, null, chat.listView).getTag();
            assertEquals(View.VISIBLE, vh.contentIcon.getVisibility());
            assertNotEquals(R.drawable.nophoto, Shadows.shadowOf(vh.contentIcon.getDrawable()).getCreatedFromResId());
        }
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

    @Test
    public void theRouteStartsAtTheFixThatComesWhenNoneWasKnown() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GoogleMapV2RouteActivity route = Robolectric.buildActivity(GoogleMapV2RouteActivity.class,
                new Intent().putExtra("senderPosition", "-73.9855,40.758,13")).setup().get();
        Location at = new Location(route.provider);
        at.setLatitude(40.7484);
        at.setLongitude(-73.9857);
        Shadows.shadowOf(route.locationManager).simulateLocation(at);
        OnlineUser.until(() -> route.cameraPosition != null);
        assertEquals(40.7484, route.cameraPosition.target.latitude, 1e-9); // the camera goes to the own marker
        assertEquals(-73.9857, route.cameraPosition.target.longitude, 1e-9);
    }

    /** a received location locked at level 2, left by the title's back and then (the next one) by the system's back:
     * the friend gets one delete notice for each, in turn */
    @Test
    public void aLockedLocationLeftIsDeletedOnce() throws Exception {
        OnlineUser online = OnlineUser.start();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        OnlineUser.Peer peer = new OnlineUser.Peer(online.server, "dana");
        for (long id : new long[] {7101L, 7102L}) {
            ChatGroupMessage cgm = new ChatGroupMessage();
            cgm.kexinId = String.valueOf(peer.userId);
            cgm.jucoreMsgId = id;
            cgm.lockLevel = 2;
            ActivityController<GoogleMapV2RouteActivity> route = Robolectric.buildActivity(GoogleMapV2RouteActivity.class,
                    new Intent().putExtra("senderPosition", "-73.9855,40.758,13").putExtra("cgm", cgm)).setup();
            if (id == 7101L) {
                route.get().findViewById(R.id.common_title_back_rl).performClick();
            }
            route.pause().stop().destroy();
            assertEquals(id, OnlineUser.meta(peer.expect("OnMessageIn")).getLong(0));
        }
        peer.close();
        online.stop();
    }
}
