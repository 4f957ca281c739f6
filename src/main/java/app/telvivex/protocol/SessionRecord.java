package app.telvivex.protocol;

/**
 * Header fields plus count, a time window and a flag; all start at zero.
 */
public class SessionRecord extends BaseHeader {
    public int count;
    public long startTime;
    public long endTime;
    public byte flag;
}
