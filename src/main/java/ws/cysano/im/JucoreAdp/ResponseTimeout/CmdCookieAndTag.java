package ws.cysano.im.JucoreAdp.ResponseTimeout;

/**
 * Hands out the cookie and tag that go with each request to the core, so that its response (and
 * its TimeoutItem) can be matched to the request. Each call returns the next value.
 */
public class CmdCookieAndTag {
	private static long cmdCookie = 0;
	private static int cmdTag = 0;

	public static synchronized long getIncCmdCookie() {
		return ++cmdCookie;
	}

	public static synchronized int getIncCmdTag() {
		return ++cmdTag;
	}
}
