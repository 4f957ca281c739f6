package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

/**
 * One contact of a system-contacts query that belongs to a registered user: the contact's local id
 * and the number that matched, with the user it matched.
 */
public class SystemContactElemementResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	public int localId;
	public String phoneNumber;
	public long userID;
}
