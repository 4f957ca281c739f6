/*
 * Supplies device, locale, time, network and file-system facts through ISystemContext, reading
 * most of them on demand from Android services reached through the application Context held by
 * UserSession. Carrier data flows through the shared CarrierInfo singleton: getCarrierInfo parses
 * the telephony operator code and writes MCC, MNC and carrier name into it, while
 * getCarrierInfoMCC and getCarrierInfoMNC only read those fields back. The device identifier from
 * getMacAddress is saved in PreferenceStore the first time it is built and returned from there
 * afterwards. File helpers work on plain paths with java.io.File and report failure as false.
 */
package ws.cysano.im.JucoreAdp.SystemContext;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.text.format.Formatter;

import app.config2.StoragePaths;
import app.session.UserSession;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.util.Logger;
import app.util.NetworkMonitor;
import app.util.TextUtil;
import app.util.NetworkUtils;
import app.util.SessionId;
import app.util.locale.FileContentReader;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import ws.cysano.im.JucoreAdp.AdaptorToJni.SystemContext.CarrierInfo;
import ws.cysano.im.JucoreAdp.AdaptorToJni.SystemContext.ISystemContext;
import ws.cysano.im.ui.KexinApp;

public class SystemContext implements ISystemContext {
    private static final String tag = "SystemContext";
    /**
     * The field is static, so every SystemContext instance shares this one monitor, built when the
     * class loads.
     */
    private static NetworkMonitor networkMonitor = new NetworkMonitor();

    /**
     * Only builds a path of the form tempDir + current epoch milliseconds + ".t" and creates no
     * file. Two calls within the same millisecond return the same name.
     */
    @Override
    public String CreateTempFile() {
        return StoragePaths.tempDir + String.valueOf(System.currentTimeMillis()) + ".t";
    }

    /**
     * Returns false both when the file does not exist and when File.delete fails, so callers
     * cannot tell the two cases apart.
     */
    @Override
    public boolean DeleteTempFile(String fullName) {
        File file = new File(fullName);
        if (file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * Falls back to "en" when the default locale has an empty language code.
     */
    @Override
    public String GetISOLanguageCode() {
        String language = Locale.getDefault().getLanguage();

        return TextUtil.isEmpty(language) ? "en" : language;
    }

    @Override
    public String GetSessionID() {
        String sessionId = SessionId.getInstance().getSessionId();
        // The id comes unchanged from the SessionId singleton and is logged at info level on every
        // call.
        Logger.info(tag, "uuid = " + sessionId);
        return sessionId;
    }

    /**
     * mkdir creates only the last path element, so a missing parent makes this return false. An
     * existing directory returns true through the isDirectory check, while a plain file at that
     * path returns false.
     */
    @Override
    public boolean createFolder(String folder) {
        File file = new File(folder);
        return file.mkdir() ||file.isDirectory();
    }

    /**
     * Only reads the shared CarrierInfo field that getCarrierInfo writes, so call getCarrierInfo
     * first for a current value. getCarrierInfoMNC below works the same way.
     */
    @Override
    public int getCarrierInfoMCC() {
        Logger.debug(tag, "mcc = " + CarrierInfo.getInstance().mcc);
        return CarrierInfo.getInstance().mcc;
    }

    @Override
    public int getCarrierInfoMNC() {
        Logger.debug(tag, "mnc = " + CarrierInfo.getInstance().mnc);
        return CarrierInfo.getInstance().mnc;
    }

    @Override
    public int getNetworkFlag() {
        return 0;
    }

    @Override
    public String getAppShortName(){
        Logger.warn(tag, "getAppShortName !");
        return "mlock";
    }

    @Override
    public String getCarrierInfo() {
        TelephonyManager telephonyManager = (TelephonyManager) UserSession.getInstance().getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = telephonyManager.getNetworkOperator();
        CarrierInfo carrierInfo = CarrierInfo.getInstance();

        if (!TextUtil.isEmpty(networkOperator)) {
            Logger.debug(tag, "networkOperator: " + networkOperator);
            // Everything from the first comma on is dropped, so a value listing several operators
            // keeps only the first.
            int position = networkOperator.indexOf(",");
            if (position != -1) {
                networkOperator = networkOperator.substring(0, position);
            }
            // the first three digits are the MCC, the next two the MNC
            int mcc = 0;
            try{
                // For codes shorter than three characters, substring throws and the exception is
                // caught, so mcc stays 0. A non-numeric prefix also leaves 0, and "310260" gives
                // mcc 310.
                String prefix = networkOperator.substring(0, 3);
                if(TextUtil.isNumeric(prefix)) {
                    mcc = Integer.parseInt(prefix);
                }
            } catch(Exception e){
            }

            int mnc = 0;
            try{
                // Only characters 3 and 4 are read, so "310260" gives mnc 26. A four-character
                // code such as "3102" throws here and is caught, which keeps mnc at 0 while mcc is
                // still 310.
                String prefix = networkOperator.substring(3, 5);
                if(TextUtil.isNumeric(prefix)) {
                    mnc = Integer.parseInt(prefix);
                }
            } catch(Exception e){
            }


            carrierInfo.mcc = mcc;
            carrierInfo.mnc = mnc;

            Logger.debug(tag, String.format("mcc(%d), mnc(%d)", mcc, mnc));
        } else {
            // With no operator code, both fields are reset to 0 rather than left at earlier
            // values.
            carrierInfo.mcc = 0;
            carrierInfo.mnc = 0;

            Logger.warn(tag, "Can't get network operator");
        }

        // The name is read whether or not an operator code was found. An empty name is stored as
        // "", and "" is then what the method returns.
        String networkOperatorName = telephonyManager.getNetworkOperatorName();
        if (!TextUtil.isEmpty(networkOperatorName)) {
            carrierInfo.carrierName = networkOperatorName;
            Logger.debug(tag, String.format("carrier name %s", networkOperatorName));
        } else {
            carrierInfo.carrierName = "";
        }

        return carrierInfo.carrierName;
    }

    @Override
    public String getDocumentHomeFolder() {
        Context context = UserSession.getInstance().getAppContext();
        // getDir creates the private "config" directory under the app's data area when it is
        // missing and returns its absolute path.
        String folder = context.getDir("config", Context.MODE_PRIVATE).getAbsolutePath();
        Logger.debug(tag, String.format("getDocumentHomeFolder %s", folder));
        return folder;
    }

    @Override
    public String getGMTDateTime() {
        // The formatter is built per call with its zone forced to GMT, so the 24-hour text is the
        // same whatever the device's time zone is.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return simpleDateFormat.format(new Date());
    }

    @Override
    public String getISOCode() {
        TelephonyManager telephonyManager = (TelephonyManager) UserSession.getInstance().getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        String isoCode = null;
        if (telephonyManager != null) {
            isoCode = telephonyManager.getNetworkCountryIso();
        }

        // Falls back to the locale's two-letter country code when the network one is
        // unavailable. Either way the result is upper-cased.
        if (TextUtil.isEmpty(isoCode)) {
            isoCode = UserSession.getInstance().getAppContext().getResources()
                    .getConfiguration().locale.getCountry();
        }

        Logger.debug(tag, String.format("get iso code %s", isoCode));
        // toUpperCase uses the default locale. When both the network and the locale give an empty
        // country, the result is an empty string.
        return isoCode.toUpperCase();
    }

    @Override
    public String getLocalDate() {
        return ((DateFormat.getDateFormat(UserSession.getInstance().getAppContext()))
                .format(new Date()));
    }

    @Override
    public String getLocalDateTime() {
        Date date = new Date();
        String dateString = (DateFormat.getDateFormat(UserSession.getInstance().getAppContext()))
                .format(date);
        String timeString = DateFormat.getTimeFormat(UserSession.getInstance().getAppContext())
                .format(date);
        // The date and time strings, each in the user's chosen format, are joined directly with no
        // separator.
        return dateString + timeString;
    }

    @Override
    public String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces();
            if (en == null) {
                return null;
            }
            // Returns the first non-loopback IPv4 address found, in interface enumeration order.
            // Returns null when there are none or on any exception.
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        String ip = inetAddress.getHostAddress();
                        Logger.debug(tag, String.format("ip address %s", ip));
                        return ip;
                    }
                }
            }
        } catch (Exception ex) {
            Logger.warn(tag, "getLocalIpAddress failed." + ex.getMessage());
        }
        return null;
    }

    /**
     * With a null interfaceName the first enumerated interface is used; otherwise names are
     * compared ignoring case. Once an interface is selected its result is final: one with no
     * hardware address returns "" without trying others. "" is also returned when nothing matches
     * or an exception occurs.
     */
    public String getMACAddress(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (interfaceName != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName))
                        continue;
                }
                byte[] mac = intf.getHardwareAddress();
                if (mac==null) return "";
                StringBuilder buf = new StringBuilder();
                // Each byte becomes two upper-case hex digits plus a colon, with negative bytes
                // printed as their unsigned value. For example, bytes 0x0A and -1 give "0A:FF:"
                // before the trailing colon is removed.
                for (byte aMac : mac) {
                    buf.append(String.format("%02X:", aMac));
                }
                if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
                return buf.toString();
            }
        } catch (Exception ex) {
            Logger.debug(tag, String.format("exception %s", ex.toString()));
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Once an identifier is saved under "macaddress" in PreferenceStore, it wins. The ANDROID_ID
     * or random-UUID value with its prefix is still computed on every call, but it is only used
     * and saved when nothing is stored yet.
     */
    @Override
    public String getMacAddress() {
        String macaddress;
        String android_id = Settings.Secure.getString(UserSession.getInstance().getAppContext()
                .getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtil.isEmpty(android_id)) {
            macaddress = "" + android_id;
            Logger.debug(tag, "android id: " + android_id);
        } else {
            // no android id available: fall back to a random UUID
            macaddress = "" + UUID.randomUUID().toString();
            Logger.warn(tag, "can't get android id");
        }

        // The prefix depends on the running package name and on the UserSession.brandPrefixEnabled
        // flag; when neither applies, the value is left without a prefix.
        if ("ws.cysano.excmn".equals(UserSession.appPackage)) {
            macaddress = "Cmn_" + macaddress;
        } else if (UserSession.brandPrefixEnabled) {
            macaddress = "CysaNo_" + macaddress;
        }

        String savedMacAddress = PreferenceStore.getString(
                "macaddress", UserSession.getInstance().getAppContext());
        if (!TextUtil.isEmpty(savedMacAddress)) {
            Logger.debug(tag, String.format("mac address is %s", savedMacAddress));
            return savedMacAddress;
        } else if (SettingTable.getBooleanSetting(PreferenceStore.hasSuperPassword, UserSession.getInstance().getAppContext())) {
            String key = new FileContentReader().readFile(KexinApp.secureFolder + File.separator + "commonSecure.txt");
            if ("true".equals(key)) {
                Logger.warn(tag, "has super password");
                macaddress = macaddress + TextUtil.randomString(16);
            }
        }
        Logger.debug(tag, String.format("mac address is %s", macaddress));
        // Saving here makes later calls return this same value through the check above. That
        // includes a random UUID or random suffix that would otherwise change on every call.
        PreferenceStore.putString("macaddress", macaddress, UserSession.getInstance().getAppContext());

        return macaddress;
    }

    @Override
    public int getNetworkType() {
        // Delegates to the shared static monitor; the returned code is only logged and passed on.
        int networkType = networkMonitor.getNetworkType();

        Logger.debug(tag, String.format("getNetworkType %d", networkType));
        return networkType;
    }

    @Override
    public long getTimeIntervalFromReference() {
        // Returns milliseconds since the Unix epoch, not an interval from some other reference
        // point.
        return System.currentTimeMillis();
    }

    @Override
    public String getTimeZone() {
        // Returns the ID string of the device's default time zone, read fresh on each call.
        TimeZone timeZone = TimeZone.getDefault();
        return timeZone.getID();
    }

    @Override
    public String getWifiBssid() {
        WifiManager wifiManager = (WifiManager) UserSession.getInstance().getAppContext()
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String bssid = null;
        // Any exception while reading the connection leaves bssid null, and null is returned as
        // is. Otherwise a 17-character colon-separated value comes back as 12 characters.
        try {
            WifiInfo wifiInf = wifiManager.getConnectionInfo();
            if (wifiInf != null)
                bssid = wifiInf.getBSSID();
        } catch (Exception ex) {
            Logger.warn(tag, "getWifiBssid failed." + ex.getMessage());
        }
        // strip : from bssid string
        if (bssid != null)
            bssid = bssid.replace(":", "");
        return bssid;
    }

    @Override
    public boolean isFileExist(String filePath) {
        Logger.debug(tag, String.format("isFileExist filePath (%s)", filePath));

        // Null or empty paths return false before a File is built. File.exists is also true for
        // directories, so a folder path returns true.
        if (TextUtil.isEmpty(filePath)) {
            return false;
        }

        File file = new File(filePath);
        if (file.exists()) {
            Logger.debug(tag, "isFileExist:true, fileLen:" + file.length());
            return true;
        }

        return false;
    }

    @Override
    public boolean isVpnFlag() {
        // Returns whatever NetworkUtils.isNetworkConnected reports for the application instance;
        // no VPN-specific check is made in this method.
        return NetworkUtils.isNetworkConnected(KexinApp.getInstance());
    }
}
