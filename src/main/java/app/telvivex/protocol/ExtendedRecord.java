/*
 * Extends BaseRecord with a second time range and call and media fields; startTime2 and endTime2
 * stay separate from the inherited startTime and endTime.
 */
package app.telvivex.protocol;

public class ExtendedRecord extends BaseRecord {
    public byte kind;
    public long startTime2;
    public long endTime2;
    public int count;
    public long size;
    public long offset;
    public short mode;
    public long callId;
    public long fromId;
    public long toId;
    public long peerId;
    public long sessionId;
    public byte callState;
    public int mediaPort;
    public long mediaIp;
    public long mediaSsrc;
    public short codec;
}
