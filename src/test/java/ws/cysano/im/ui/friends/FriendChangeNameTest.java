package ws.cysano.im.ui.friends;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import app.friends.FriendDetail;
import app.friends.SequencedPayload;
import app.telvivex.db.FriendTable;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.newfriends.FriendActivity;

/** A friend renamed from his details (FriendChangeName) shows under the new name when the friends screen is back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class FriendChangeNameTest {

    @Test
    public void theNewNameShowsOnTheFriendsScreenOnReturn() throws Exception {
        OnlineUser me = OnlineUser.start();
        OnlineUser.Peer dana = new OnlineUser.Peer(me.server, "dana");
        Friend friend = dana.becomeFriendOf(me, "Dana");
        ActivityController<FriendActivity> friends = Robolectric.buildActivity(FriendActivity.class).setup();
        int row = 0;
        while (((SequencedPayload) friends.get().adapter.getItem(row)).sequence != 1) { // Dana's row
            row++;
        }
        friends.get().friendsView.performItemClick(null, row, row);
        FriendDetailsActivity details = Robolectric.buildActivity(FriendDetailsActivity.class,
                shadowOf(friends.get()).getNextStartedActivity()).setup().get();
        details.findViewById(R.id.friend_info_modify_alias_relativelayout).performClick();
        FriendChangeName rename = Robolectric.buildActivity(FriendChangeName.class, shadowOf(details).getNextStartedActivity()).setup().get();
        ((EditText) rename.findViewById(R.id.friend_change_name_edittext)).setText("  Dana from work ");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // a user's taps are a second apart (the screens drop double taps)
        rename.findViewById(R.id.friend_change_name_search_btn).performClick();

        friends.pause().resume(); // back on the friends screen
        TextView name = friends.get().friendsView.getAdapter().getView(row, null, friends.get().friendsView)
                .findViewById(R.id.friends_child_item_name_textview);
        assertEquals("Dana from work", name.getText().toString());
        assertEquals("Dana from work", FriendTable.getFriendByKid(friend.kID, me.session.getAppContext()).reserveName);
        dana.close();
        me.stop();
    }

    @Test
    public void aProfilesCountryNameGivesTheFriendItsCountry() {
        UserProfileInfo profile = new UserProfileInfo();
        profile.address_country = "Canada";
        FriendDetail detail = new FriendDetail();
        detail.updateFromProfile(profile, RuntimeEnvironment.getApplication());
        assertEquals(30, detail.countryId); // Canada's id in the country list (res/raw/country_code.xml)
    }
}
