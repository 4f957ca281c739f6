/*
 * Groups usage vectors for messages, calls and invites with a walkie-talkie entry, an area and
 * device string and the connected server address.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.util.Vector;

public class UsageReport {
	public Vector<UsageCommMessage> usageCommMessages;
	public Vector<UsageCall> usageCalls;
	public Vector<UsageInvite> usageInvites;
	public UsageWalkieTalkie usageWalkieTalkie;
	public String areaDevice;

	public String connedSvrAddr;
}
