package app.telvivex.protocol;

/**
 * Header fields plus level, name, code and description; the strings start null.
 */
public class LabelRecord extends BaseHeader {
    public int level;
    public String name;
    public int code3;
    public String description;
    public byte flag;
}
