package ws.cysano.im.service;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import app.call.intercept.MessageDispatcher;
import app.chat.groupsend.IncomingMsgHandler;
import app.session.UserSession;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.OnlineUser;

/** A message stored by the receivers is announced by a notification unless its chat is open. */
@RunWith(RobolectricTestRunner.class)
public class MessageNotificationTest {

    @Test
    public void newMessageIsNotifiedOnlyWhileItsChatIsClosed() {
        Context context = RuntimeEnvironment.getApplication();
        OnlineUser.saveFirstUser(context);
        OnlineUser.signIn().hasVerifiedNumber = false; // signed in, not online
        int user = UserSession.getInstance().getCurrentUserId();
        CMCoreService core = Robolectric.buildService(CMCoreService.class).create().get();
        core.connectJucore();
        IJucoreServiceCallback service = MessageDispatcher.getServiceCallback((MessageDispatcher) core.jucoreClient);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        ChatGroup chat = IncomingMsgHandler.buildChatGroup(context, 9001L, 0, user, 9001L);
        ChatGroupMessage text = ChatGroupMessage.getInstance("hello", 0, 0, "5001", -2, 0, chat.id, "5001", null, 0,
                "", "0", 77L);
        IncomingMessage in = new IncomingMessage(); // a text on the wire
        in.msg.enumMsgType = 1;
        CMCoreService.boundComponents.add("9001");
        service.newMessage(text, chat, null, in);
        assertNull(Shadows.shadowOf(notifications).getNotification(9001));

        CMCoreService.boundComponents.clear();
        service.newMessage(text, chat, null, in);
        Notification shown = Shadows.shadowOf(notifications).getNotification(9001);
        assertNotNull(shown);
        assertTrue(shown.tickerText.length() > 0);
    }

    @Test
    public void inTheBackgroundAMessageIsNotifiedThoughItsChatIsStillOpen() {
        Context context = RuntimeEnvironment.getApplication();
        OnlineUser.saveFirstUser(context);
        OnlineUser.signIn().hasVerifiedNumber = false; // signed in, not online
        int user = UserSession.getInstance().getCurrentUserId();
        CMCoreService core = Robolectric.buildService(CMCoreService.class).create().get();
        core.connectJucore();
        IJucoreServiceCallback service = MessageDispatcher.getServiceCallback((MessageDispatcher) core.jucoreClient);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // the user went to the home screen with the chat open: the process is no longer in front
        ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo(context.getPackageName(),
                android.os.Process.myPid(), null);
        app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        Shadows.shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(app));

        ChatGroup chat = IncomingMsgHandler.buildChatGroup(context, 9001L, 0, user, 9001L);
        ChatGroupMessage text = ChatGroupMessage.getInstance("hello", 0, 0, "5001", -2, 0, chat.id, "5001", null, 0,
                "", "0", 77L);
        IncomingMessage in = new IncomingMessage(); // a text on the wire
        in.msg.enumMsgType = 1;
        CMCoreService.boundComponents.add("9001"); // the chat screen stays bound until its onDestroy
        try {
            service.newMessage(text, chat, null, in);
        } finally {
            CMCoreService.boundComponents.clear();
        }
        assertNotNull(Shadows.shadowOf(notifications).getNotification(9001));
    }
}
