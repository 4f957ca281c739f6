/*
 * Header-based holder for paging, time range, message and result fields; sequence3 is separate
 * from the inherited sequence.
 */
package app.telvivex.protocol;

public class ListRecord extends BaseHeader {
    public long sequence3;
    public int count;
    public int pageSize;
    public long startTime;
    public long endTime;
    public int version;
    public long messageId;
    public byte messageType;
    public short bodyLength;
    public long requestId;
    public int resultCode;
    public int reason;
    public long callId;
    public long timestamp;
}
