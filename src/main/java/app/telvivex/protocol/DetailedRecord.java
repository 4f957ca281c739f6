/*
 * Standalone public-field holder outside the BaseHeader hierarchy, so its flag and time range are
 * declared directly rather than inherited. It has no constructor or methods; unset numeric fields
 * stay 0 under Java defaults.
 */
package app.telvivex.protocol;

public class DetailedRecord {
    public byte flag;
    public long startTime;
    public long endTime;
    public long budget;
    public long limit;
    public byte mode;
    public short code;
    public long timestamp;
    public byte state;
    public long offset;
    public long size;
    public int count;
    public long baseValue;
    public long peak;
    public long callId;
    public long fromId;
    public long toId;
    public long peerId;
    public long sessionId;
    public byte callType;
    public byte callState;
    public int timeout;
    public byte mediaType;
    public short codec;
    public int mediaPort;
    public long mediaIp;
    public long mediaSsrc;
}
