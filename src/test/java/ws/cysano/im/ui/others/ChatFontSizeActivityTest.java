package ws.cysano.im.ui.others;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.call.intercept.ShakeLockouter;
import app.telvivex.db.ChatPersonalSettings;
import ws.cysano.im.ui.login_registe.StartPath;
import ws.cysano.burnerline.R;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.standin.server.StandInServer;

/**
 * A chat font size chosen under Appearance is stored for the user and shown when coming back; a recommended
 * chat background is downloaded, then chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatFontSizeActivityTest {

    @Test
    public void chosenFontSizeIsStoredAndShownOnAppearance() {
        OnlineUser.signIn();
        VaultMenuActivity menu = Robolectric.buildActivity(VaultMenuActivity.class).setup().get();
        menu.findViewById(R.id.setting_appearance_relativelayout).performClick();
        Intent open = shadowOf(menu).getNextStartedActivity();
        ActivityController<AppearanceActivity> appearance = Robolectric.buildActivity(AppearanceActivity.class, open).setup();

        ChatFontSizeActivity sizes = StartPath.open(appearance.get(), R.id.appear_chat_font_size_relativelayout, ChatFontSizeActivity.class);
        sizes.findViewById(R.id.appear_fontsize_large_relativelayout).performClick();
        sizes.finish();
        appearance.pause().resume();

        assertEquals(2, ChatPersonalSettings.getOrCreate(sizes, OnlineUser.USER).extra);
        TextView shown = appearance.get().findViewById(R.id.appear_chat_font_size_option);
        assertEquals(sizes.getString(R.string.appearance_chatfont_large), shown.getText().toString());
    }

    @Test
    public void aRecommendedBackgroundIsDownloadedThenChosen() throws Exception {
        OnlineUser.signIn();
        StandInServer server = OnlineUser.server(); // the pictures
        try {
            RecommandPhotoActivity photos = Robolectric.buildActivity(RecommandPhotoActivity.class,
                    new Intent().putExtra("isChatBg", true)).setup().get();
            View third = photos.adapter.getView(2, null, photos.gridView);
            photos.gridView.performItemClick(third, 2, 2);
            OnlineUser.until(() -> photos.adapter.getItem(2).getState() == 3);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the grid ignores a tap that comes too fast
            photos.gridView.performItemClick(third, 2, 2);
            assertEquals("R.drawable.chat_background_03", ChatPersonalSettings.getOrCreate(photos, OnlineUser.USER).label);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aCancelledCameraForTheBackgroundLeavesTheBackgroundLockOn() {
        OnlineUser.signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VaultMenuActivity menu = Robolectric.buildActivity(VaultMenuActivity.class).setup().get();
        menu.findViewById(R.id.setting_appearance_relativelayout).performClick();
        AppearanceActivity appearance = Robolectric.buildActivity(AppearanceActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        ChatBgSetActivity background = StartPath.open(appearance, R.id.appear_chat_background_relativelayout, ChatBgSetActivity.class);
        background.findViewById(R.id.appear_take_photo_relativelayout).performClick();
        Intent camera = shadowOf(background).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(background).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertTrue(ShakeLockouter.needLockInBg); // the app locks again when sent to the background
    }
}
