package app.telvivex.protocol;

import java.util.Vector;

public class PhoneServiceRecord {
    public int pageSize;
    public byte flag;
    public Vector<CodeRecord> codes;
    public String label;
    public String countryCode;
    public long deadline;
    public int total;
    public byte status;
    public short levelA;
    public long expiry;
    public int count;
    public byte mode;
    public byte enabled;
    public byte type;
    public String title;
    public long timestamp;
    public int limit;
    public int index;
    public short port;
    public byte version;
    public int pageCount;
    public String displayName;
    public byte kind;
    public short levelB;

    /**
     * Only version and codes get non-default values; codes starts as an empty Vector rather than
     * null, so callers can add entries straight away.
     */
    public PhoneServiceRecord() {
        version = 0x05;
        codes = new Vector<CodeRecord>();
    }
}
