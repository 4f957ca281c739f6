package app.common.im.ui.chat.init;

import app.chat.util.SmileyHelper;
import app.session.UserSession;

/**
 * Readies what the chat screens share before they draw messages: the smiley table that turns the
 * face codes of texts into images.
 */
public class ChatSetup {

    public static void init() {
        if (null == SmileyHelper.getInstance()) {
            SmileyHelper.init(UserSession.getInstance().getAppContext());
        }
    }
}
