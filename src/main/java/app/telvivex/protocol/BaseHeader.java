/*
 * Root of the header-based record classes; holds only public fields with no behavior.
 */
package app.telvivex.protocol;

public class BaseHeader {
    public long sequence;
    public byte code;
    public short length;
    public int type;
}
