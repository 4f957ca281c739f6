/*
 * Keeps one lazily created, process-wide record of carrier name, MCC and MNC, whose public fields
 * are read and written directly.
 */
package ws.cysano.im.JucoreAdp.AdaptorToJni.SystemContext;

public class CarrierInfo {
    private static CarrierInfo carrierInfo;
    public String carrierName;
    public int mcc;
    public int mnc;

    private CarrierInfo() {
    }

    public static CarrierInfo getInstance() {
        if (null == carrierInfo) {
            carrierInfo = new CarrierInfo();
        }
        return carrierInfo;
    }
}
