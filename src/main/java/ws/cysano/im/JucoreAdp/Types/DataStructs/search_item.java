package ws.cysano.im.JucoreAdp.Types.DataStructs;

/**
 * One search of SearchUser's list form: the kind of search and what is searched for, as in the
 * single form SearchUser(cookie, tag, type, value).
 */
public class search_item {
	public int type;
	public String value;
}
