/*
 * Header-based record holding timing, message, call, peer, session and media fields as plain
 * public fields with no behavior. type3 and code2 are separate fields from the inherited type and
 * code, so an instance carries both sets.
 */
package app.telvivex.protocol;

public class ExtendedTimedRecord extends BaseHeader {
    public byte type3;
    public long startTime;
    public long endTime;
    public long duration;
    public long deadline;
    public byte flag;
    public short code2;
    public long limit;
    public byte state;
    public long offset;
    public long size;
    public int count;
    public long baseValue;
    public long peak;
    public int version;
    public long messageId;
    public byte messageType;
    public short bodyLength;
    public byte command;
    public long callId;
    public long fromId;
    public long toId;
    public byte callState;
    public short resultCode;
    public long peerId;
    public byte peerType;
    public long sessionId;
    public long sessionTime;
    public int mediaPort;
    public long mediaIp;
    public long mediaSsrc;
}
