package app.core.lib.session.chat.cache;

import java.util.HashSet;
import java.util.Set;

import ws.cysano.im.JucoreAdp.Message.IMessageIDCache;

/**
 * The message ids handed out in this process, so that MessageInstance.AllocMessageID never hands
 * out the same id twice.
 */
public class MessageIdCache implements IMessageIDCache {
    public final Set<Long> ids = new HashSet<Long>();

    @Override
    public synchronized boolean contains(long msgID) {
        return ids.contains(msgID);
    }

    @Override
    public synchronized void addToCache(long msgID) {
        ids.add(msgID);
    }
}
