package ws.cysano.im.ui.telvivex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.util.PhoneCallUtil;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

/** J42: a text typed in the chat of my private number with a phone goes out through the number's SMS gateway. */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class PrivateNumberChatSmsTest {
    private static final String MINE = "14155550104";
    private static final String TO = "14155559999";
    private OnlineUser me;

    @Before
    public void online() throws Exception {
        me = OnlineUser.start();
    }

    @After
    public void offline() {
        me.stop();
    }

    @Test
    public void typedTextGoesThroughTheGateway() throws Exception {
        OwnedNumber.own(me, MINE, 415);
        Activity contact = Robolectric.buildActivity(Activity.class).setup().get(); // e.g. a contact's details
        PhoneCallUtil.openVirtualChat(contact, TO, MINE, "Pat");
        Intent open = shadowOf(contact).getNextStartedActivity();
        ChatListViewActivity chat = Robolectric.buildActivity(ChatListViewActivity.class, open).setup().get();

        // the first text to a new phone waits for its gateway's answer; the next one goes through it
        chat.inputEditText.setText("hello");
        chat.sendButton.performClick();
        chat.inputEditText.setText("hello again");
        chat.sendButton.performClick();
        OnlineUser.until(() -> sms().length() > 1);
        assertEquals(chat.messages.get(0).jucoreMsgId, sms().getJSONObject(0).getLong("msgId"));
        assertEquals(chat.messages.get(1).jucoreMsgId, sms().getJSONObject(1).getLong("msgId"));
    }

    private JSONArray sms() {
        JSONArray texts = new JSONArray();
        try {
            File state = new File(me.server.getDataDir(), "state.json");
            JSONArray outbox = new JSONObject(new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8)).getJSONArray("outbox");
            for (int i = 0; i < outbox.length(); i++) {
                if ("sms".equals(outbox.getJSONObject(i).optString("kind"))) {
                    texts.put(outbox.getJSONObject(i));
                }
            }
        } catch (Exception notYet) {
            // no outbox yet
        }
        return texts;
    }
}
