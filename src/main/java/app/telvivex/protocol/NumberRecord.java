/*
 * Header-based holder for paging, message, result and number fields, with no behavior. Each of
 * phoneNumber, displayName, callerNumber and calleeNumber has its own length field that nothing
 * here sets from the string.
 */
package app.telvivex.protocol;

public class NumberRecord extends BaseHeader {
    public long sequence2;
    public int rowCount;
    public int pageSize;
    public long startTime;
    public long endTime;
    public int index;
    public String title;
    public int level;
    public String subtitle;
    public int status;
    public int rank;
    public String label;
    public int score;
    public String note;
    public byte flag;
    /**
     * primaryCode and secondaryCode are boxed Short, so they start as null rather than 0, and
     * unboxing an unset one throws NullPointerException.
     */
    public Short primaryCode;
    public Short secondaryCode;
    public int total;
    public int version;
    public long messageId;
    public byte messageType;
    public short bodyLength;
    public long requestId;
    public int resultCode;
    public int reason;
    public long callId;
    public long timestamp;
    public int phoneNumberLength;
    public String phoneNumber;
    public int displayNameLength;
    public String displayName;
    public int countryCode;
    public int callerNumberLength;
    public String callerNumber;
    public int calleeNumberLength;
    public String calleeNumber;
    public byte numberType;
    public short localPort;
    public short remotePort;
    public int codec;
}
