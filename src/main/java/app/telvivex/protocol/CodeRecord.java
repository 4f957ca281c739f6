package app.telvivex.protocol;

/**
 * Element type of PhoneServiceRecord.codes; strings start null and numbers zero.
 */
public class CodeRecord {
    public long timestamp;
    public int count;
    public String code;
    public int level;
    public String label;
    public short mode;
}
