/*
 * Serializable holder for one typed, timestamped byte payload. The constructor stores length as
 * given, apart from the array's size, and leaves reserved at 0.
 */
package j.a.a.g.model;

import java.io.Serializable;

public class DataPacket implements Serializable {

	private static final long serialVersionUID = 1L;
	public int type;
	public int reserved;
    public long timestamp;
    public int length;
    public byte[] data;

    public DataPacket(int type, long timestamp, byte[] data, int length) {
    	this.type = type;
    	this.timestamp = timestamp;
    	this.data = data;
    	this.length = length;
    }
}
