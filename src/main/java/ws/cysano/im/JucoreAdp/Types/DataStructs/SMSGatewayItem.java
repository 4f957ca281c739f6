/*
 * Plain holder for SMS gateway data: primary and backup gateway ids with their pid strings, two
 * phone number strings and an SMS rate.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class SMSGatewayItem {
	public String gatewayPrimaryPids;
	public String gatewayBackupPids;
	public String myPhoneNumber;
	public long gatewayPrimary;
	public long gatewayBackup;
	public String phoneNumber;
	public float smsRate;
	
}
