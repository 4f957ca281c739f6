/*
 * Contact record with ids, name, update element type and two phone number lists, created empty so
 * callers can add entries without null checks.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.util.Vector;

public class SystemContactElement {
	public long userID;
	public Vector<String> aPhoneNumbers = new Vector<String>();
	public Vector<String> aPhoneAESNumbers = new Vector<String>();
	public int enum_contact_update_elmentType;
	public String displayName;
	public int localId;
}
