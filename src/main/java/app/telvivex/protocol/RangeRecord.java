/*
 * Standalone holder for a low and high bound, a call id and an ack code.
 */
package app.telvivex.protocol;

public class RangeRecord {
    public long low;
    public long high;
    public long callId;
    public int ackCode;
}
