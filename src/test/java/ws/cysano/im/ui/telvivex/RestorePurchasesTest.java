package ws.cysano.im.ui.telvivex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.ui.dialog.MessageDialog;
import ws.cysano.burnerline.R;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;

/** Restoring purchases asks the store, which answers unpaid here: the screen says the store can't be reached. */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class RestorePurchasesTest {

    @Test
    public void anUnpaidStoreRestoresNothing() throws Exception {
        OnlineUser.signIn();
        PrivateRestoreActivity restore = Robolectric.buildActivity(PrivateRestoreActivity.class).setup().get();
        restore.findViewById(R.id.restore_btn).performClick();
        Intent pay = shadowOf(restore).getNextStartedActivityForResult().intent;
        assertEquals(25, pay.getIntExtra("tag", 0));

        AndroidPayMainActivity store = Robolectric.buildActivity(AndroidPayMainActivity.class, pay).setup().get();
        OnlineUser.until(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        TextView said = ShadowDialog.getLatestDialog().findViewById(R.id.kexin_dialog_message_text);
        assertEquals(store.getString(R.string.pay_connect_play_store_warn), said.getText().toString());
    }
}
