/*
 * Adds call, peer and reason fields to BaseRecord's header and timing fields.
 */
package app.telvivex.protocol;

public class BaseExtraRecord extends BaseRecord {
    public long callId;
    public long peerId;
    public int reason;
}
