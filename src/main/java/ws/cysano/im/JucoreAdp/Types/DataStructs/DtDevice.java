/*
 * Device description with preallocated 8, 8 and 16 byte buffers plus an OS type code.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class DtDevice {

	public byte[] version = new byte[8];
	
	public byte[] manufactory = new byte[8];
	
	public byte[] deviceName = new byte[16];
	
	public int enum_OS_Type;
}
