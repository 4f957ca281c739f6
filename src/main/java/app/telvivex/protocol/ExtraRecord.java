package app.telvivex.protocol;

/**
 * Carries two flag/time sets: the inherited ones and flag2/startTime3/endTime3.
 */
public class ExtraRecord extends BaseRecord {
    public byte flag2;
    public long startTime3;
    public long endTime3;
    public short mode;
    public long offset;
    public long size;
    public short code4;
}
