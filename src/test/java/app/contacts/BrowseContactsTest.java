package app.contacts;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.contacts.adapter.ContactTopAdapter;
import app.contacts.fragment.PrivateContactFragment;
import app.session.UserSession;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.newfriends.FriendActivity;

/** The private tab of the contacts screen lists the private contacts. */
@RunWith(RobolectricTestRunner.class)
public class BrowseContactsTest {

    @Test
    public void thePrivateTabListsThePrivateContacts() {
        Context context = OnlineUser.signIn().getAppContext();
        for (String name : new String[]{"Dana", "Ann"}) {
            ContactDetails details = new ContactDetails();
            details.accountId = OnlineUser.USER;
            details.numbers = new ArrayList<PhoneNumber2>();
            UserSession.getInstance().getContacts().addContact(name, "", "", null, details, details, context);
        }
        FragmentActivity screen = Robolectric.buildActivity(FriendActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        PrivateContactFragment tab = null;
        // The tabs belong to the screen's fragment manager (FragmentStateAdapter of the activity).
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof PrivateContactFragment) {
                tab = (PrivateContactFragment) f;
            }
        }
        ContactTopAdapter adapter = (ContactTopAdapter) tab.recyclerView.getAdapter();
        // Row 0 of the list is the header; the contacts follow it.
        assertEquals(2, adapter.getItems().size());
        assertEquals(3, adapter.getItemCount());
    }
}
