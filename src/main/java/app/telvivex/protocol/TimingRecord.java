/*
 * Header-based holder for a time range, counts, message fields, call id, timestamp, and local and
 * remote ports.
 */
package app.telvivex.protocol;

public class TimingRecord extends BaseHeader {
    public long startTime;
    public long endTime;
    public int count;
    public int size;
    public int version;
    public long messageId;
    public byte messageType;
    public short bodyLength;
    public long callId;
    public long timestamp;
    public int localPort;
    public int remotePort;
}
