package ws.cysano.im.JucoreAdp.Message;

/**
 * Message ids already in use, so that MessageInstance.AllocMessageID skips them.
 */
public interface IMessageIDCache {
	public boolean contains(long msgID);
	public void addToCache(long msgID);
}
