package j.a.a.g.r0.pnsetting.bean;

/**
 * Record encoded by the setter. flags carries the 0x01/0x02/0x04/0x10 bits.
 */
public class TelviVexSettings {
    public byte version;

    public byte type;

    public byte subType;

    public byte flags; // bit flags built from the setter's switches

    public long phoneNumberLength;

    public String phoneNumber;  //private number

}
