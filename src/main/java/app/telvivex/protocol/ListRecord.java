package app.telvivex.protocol;

/**
 * Header fields plus sequence, count, page size and a time window.
 */
public class ListRecord extends BaseHeader {
    public long sequence3;
    public int count;
    public int pageSize;
    public long startTime;
    public long endTime;
}
