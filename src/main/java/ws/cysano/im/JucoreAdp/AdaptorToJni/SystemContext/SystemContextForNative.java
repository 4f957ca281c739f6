/*
 * Exposes the system queries of ISystemContext through a stateless pass-through. Every method
 * fetches the current context with Jucore.getInstance().getSystemContext() and returns that call's
 * result unchanged, adding no checks, caching or error handling. Because the context is looked up
 * on each call, a context replaced inside Jucore takes effect immediately. A null context would
 * make any method throw NullPointerException.
 */
package ws.cysano.im.JucoreAdp.AdaptorToJni.SystemContext;

import ws.cysano.im.JucoreAdp.Jucore;

public class SystemContextForNative {
    public boolean CreateFolder(String path) {
        return Jucore.getInstance().getSystemContext().createFolder(path);
    }

    public String CreateTempFile() {
        return Jucore.getInstance().getSystemContext().CreateTempFile();
    }

    public boolean DeleteTempFile(String filePath) {
        return Jucore.getInstance().getSystemContext().DeleteTempFile(filePath);
    }

    /**
     * The names here do not match the interface method for method: IsFileExisting calls
     * isFileExist, GetWIFIBSSID calls getWifiBssid, and GetLocalIP calls getLocalIpAddress.
     * Renaming either side means updating the pairing by hand.
     */
    public boolean IsFileExisting(String filePath) {
        return Jucore.getInstance().getSystemContext().isFileExist(filePath);
    }

    public String GetMacAddress() {
        return Jucore.getInstance().getSystemContext().getMacAddress();
    }

    public String GetWIFIBSSID() {
        return Jucore.getInstance().getSystemContext().getWifiBssid();
    }

    public String GetLocalIP() {
        return Jucore.getInstance().getSystemContext().getLocalIpAddress();
    }

    /**
     * The long is passed through untouched; its unit and reference point are set by the
     * ISystemContext implementation.
     */
    public long GetTimeIntervalFromReference() {
        return Jucore.getInstance().getSystemContext().getTimeIntervalFromReference();
    }

    /**
     * GetMobileCarrierInfo, GetMobileCarrierInfoMCC and GetMobileCarrierInfoMNC are three separate
     * calls to the context, and nothing ties their answers to one snapshot.
     */
    public String GetMobileCarrierInfo() {
        return Jucore.getInstance().getSystemContext().getCarrierInfo();
    }

    public int GetMobileCarrierInfoMCC() {
        return Jucore.getInstance().getSystemContext().getCarrierInfoMCC();
    }

    public int GetMobileCarrierInfoMNC() {
        return Jucore.getInstance().getSystemContext().getCarrierInfoMNC();
    }

    public int GetNetworkType() {
        return Jucore.getInstance().getSystemContext().getNetworkType();
    }

    public String GetISOLanguageCode() {
        return Jucore.getInstance().getSystemContext().GetISOLanguageCode();
    }

    public String GetISOCode() {
        return Jucore.getInstance().getSystemContext().getISOCode();
    }

    public String GetTimeZone() {
        return Jucore.getInstance().getSystemContext().getTimeZone();
    }

    public String GetSessionID() {
        return Jucore.getInstance().getSystemContext().GetSessionID();
    }

    public String GetLocalDateTime() {
        return Jucore.getInstance().getSystemContext().getLocalDateTime();
    }

    public String GetLocalDate() {
        return Jucore.getInstance().getSystemContext().getLocalDate();
    }

    public String GetAppShortName() {
        return Jucore.getInstance().getSystemContext().getAppShortName();
    }

    public String GetDocumentHomeFolder() {
        return Jucore.getInstance().getSystemContext().getDocumentHomeFolder();
    }

    public String GetGMTDateTime() {
        return Jucore.getInstance().getSystemContext().getGMTDateTime();
    }

    public int GetNetworkFlag() {
        return Jucore.getInstance().getSystemContext().getNetworkFlag();
    }

    public boolean isVpnFlag() {
        return Jucore.getInstance().getSystemContext().isVpnFlag();
    }
}
