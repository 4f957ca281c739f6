/*
 * Adds a flag and a start and end time to BaseHeader; three records here extend it.
 */
package app.telvivex.protocol;

public class BaseRecord extends BaseHeader {
    public byte flag;
    public long startTime;
    public long endTime;
}
