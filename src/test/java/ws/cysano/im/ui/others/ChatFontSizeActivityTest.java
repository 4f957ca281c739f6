package ws.cysano.im.ui.others;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.telvivex.db.ChatPersonalSettings;
import ws.cysano.burnerline.R;
import ws.cysano.im.ui.SignedInUser;

/** J57: a chat font size chosen under Appearance is stored for the user and shown when coming back. */
@RunWith(RobolectricTestRunner.class)
public class ChatFontSizeActivityTest {

    @Test
    public void chosenFontSizeIsStoredAndShownOnAppearance() {
        SignedInUser.signIn();
        VaultMenuActivity menu = Robolectric.buildActivity(VaultMenuActivity.class).setup().get();
        menu.findViewById(R.id.setting_appearance_relativelayout).performClick();
        Intent open = shadowOf(menu).getNextStartedActivity();
        ActivityController<AppearanceActivity> appearance = Robolectric.buildActivity(AppearanceActivity.class, open).setup();

        appearance.get().findViewById(R.id.appear_chat_font_size_relativelayout).performClick();
        Intent font = shadowOf(appearance.get()).getNextStartedActivity();
        ChatFontSizeActivity sizes = Robolectric.buildActivity(ChatFontSizeActivity.class, font).setup().get();
        sizes.findViewById(R.id.appear_fontsize_large_relativelayout).performClick();
        sizes.finish();
        appearance.pause().resume();

        assertEquals(2, ChatPersonalSettings.getOrCreate(sizes, SignedInUser.USER).extra);
        TextView shown = appearance.get().findViewById(R.id.appear_chat_font_size_option);
        assertEquals(sizes.getString(R.string.appearance_chatfont_large), shown.getText().toString());
    }
}
