/*
 * Standalone public-field holder, used as the element type of PhoneServiceRecord.codes. Length
 * fields sit beside serverAddress and phoneNumber, but nothing here keeps them in step with the
 * strings.
 */
package app.telvivex.protocol;

public class CodeRecord {
    public long timestamp;
    public int count;
    public String code;
    public int level;
    public String label;
    public short mode;
    public long codeId;
    public String name;
    public int rate;
    public byte channels;
    public byte payloadType;
    public byte priority;
    public int sipId;
    public String serverAddress;
    public int serverAddressLength;
    public String phoneNumber;
    public int phoneNumberLength;
    public short codec;
}
