/*
 * Standalone holder with no header fields: flag, time range, call and peer ids, and action.
 */
package app.telvivex.protocol;

public class CompactRecord {
    public byte flag;
    public long startTime;
    public long endTime;
    public long callId;
    public long peerId;
    public byte action;
}
