/*
 * Header-based holder for a time range, duration, deadline, limit, expiry, message and call fields
 * including forwarding ids; type2 is separate from the inherited type.
 */
package app.telvivex.protocol;

public class TimedRecord extends BaseHeader {
    public byte type2;
    public long startTime;
    public long endTime;
    public long duration;
    public long deadline;
    public byte flag;
    public long limit;
    public long expiry;
    public int version;
    public long messageId;
    public byte messageType;
    public short bodyLength;
    public byte command;
    public long callId;
    public long fromId;
    public long toId;
    public byte callState;
    public long forwardFromId;
    public long forwardToId;
}
