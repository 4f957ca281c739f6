/*
 * Header-based holder for a time range, message fields, and session state, id, peer and reason.
 */
package app.telvivex.protocol;

public class SessionRecord extends BaseHeader {
    public int count;
    public long startTime;
    public long endTime;
    public byte flag;
    public int version;
    public long messageId;
    public byte messageType;
    public short bodyLength;
    public int sessionState;
    public long sessionId;
    public long peerId;
    public byte reason;
}
