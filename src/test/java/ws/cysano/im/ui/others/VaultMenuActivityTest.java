package ws.cysano.im.ui.others;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

import app.config2.StoragePaths;
import app.session.UserSession;
import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.ChatGroupTable;
import app.ui.dialog.MessageDialog;
import app.util.FileUtils;
import app.util.LoadingDialog;
import ws.cysano.burnerline.R;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.others.vault.VaultEmailSetConfirmActivity;

/** The vault settings menu: a confirmed "clear histories" removes the user's chats and chat photos; logout signs the user out; the advanced row opens the purchase screen; the vault's email confirm shows its progress while not online. */
@RunWith(RobolectricTestRunner.class)
public class VaultMenuActivityTest {

    @Test
    public void confirmedClearRemovesChatsAndChatPhotos() throws Exception {
        OnlineUser.signIn();
        VaultMenuActivity menu = Robolectric.buildActivity(VaultMenuActivity.class).setup().get();

        ChatGroup chat = new ChatGroup();
        chat.groupType = 1;
        chat.groupId = "5550001";
        chat.authorityId = OnlineUser.USER;
        ChatGroupTable.insert(chat, menu);
        File photo = new File(StoragePaths.appRoot, "fcompress/p1.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        AlbumData row = new AlbumData();
        row.title = photo.getPath();
        row.coverHeight = 2;
        row.visibility = 1;
        row.flag = OnlineUser.USER;
        AlbumDataTableOperation.insertAlbumData(row, menu);
        assertEquals(1, ChatGroupTable.getAllGroups().size());
        assertEquals(1, AlbumDataTableOperation.getOwnType2Albums(menu).size());

        menu.findViewById(R.id.setting_clearhistories_relativelayout).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        ((MessageDialog) confirm).positiveButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, ChatGroupTable.getAllGroups().size());
        assertEquals(0, AlbumDataTableOperation.getOwnType2Albums(menu).size());
        assertFalse(photo.exists());
    }

    @Test
    public void logoutSignsOutToTheSignInScreen() {
        UserSession session = OnlineUser.signIn();
        VaultMenuActivity menu = Robolectric.buildActivity(VaultMenuActivity.class).setup().get();

        menu.findViewById(R.id.setting_logout_button).performClick();
        ((MessageDialog) ShadowDialog.getLatestDialog()).singleButton.performClick();

        assertEquals(SignInActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, session.getCurrentUserId());
        assertFalse(session.isLandscape);
    }

    @Test
    public void advancedRowOpensThePurchaseScreen() {
        OnlineUser.signIn();
        VaultMenuActivity menu = Robolectric.buildActivity(VaultMenuActivity.class).setup().get();

        menu.findViewById(R.id.setting_advanced_relativelayout).performClick();

        assertEquals(AdvancedVersionActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void vaultEmailConfirmWhileNotOnlineShowsTheProgress() {
        OnlineUser.signIn().hasVerifiedNumber = false; // signed in, not online
        FileUtils.setRegisterFlag(true); // registered: login state 3
        VaultEmailSetConfirmActivity confirm = Robolectric.buildActivity(VaultEmailSetConfirmActivity.class,
                new Intent().putExtra("email", "owner@example.org")).setup().get();

        confirm.findViewById(R.id.email_set_confirm_button_layout).performClick();
        FileUtils.setRegisterFlag(false);

        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
