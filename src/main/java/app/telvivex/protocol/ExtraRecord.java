/*
 * Extends BaseRecord with a second flag and time range, message fields, and call, transfer, media
 * and stream fields. flag2, startTime3 and endTime3 are distinct from the inherited flag,
 * startTime and endTime; mediaPort is a short here.
 */
package app.telvivex.protocol;

public class ExtraRecord extends BaseRecord {
    public byte flag2;
    public long startTime3;
    public long endTime3;
    public short mode;
    public long offset;
    public long size;
    public short code4;
    public int version;
    public long messageId;
    public byte messageType;
    public short bodyLength;
    public byte command;
    public long callId;
    public long peerId;
    public byte transferType;
    public long fromId;
    public long toId;
    public short mediaPort;
    public long mediaIp;
    public long mediaSsrc;
    public short codec;
    public byte inviteType;
    public long streamId;
    public long remainSec;
    public long deadline;
    public long sessionId;
}
