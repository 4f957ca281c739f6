/*
 * Header-based holder for name, description and server name and address fields; each string has a
 * separate length field that nothing here derives from it.
 */
package app.telvivex.protocol;

public class LabelRecord extends BaseHeader {
    public int level;
    public String name;
    public int code3;
    public String description;
    public byte flag;
    public int version;
    public long messageId;
    public byte messageType;
    public short bodyLength;
    public int serverNameLength;
    public String serverName;
    public int serverAddressLength;
    public String serverAddress;
    public byte serverType;
}
