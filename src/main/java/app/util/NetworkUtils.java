/*
 * Reports whether a VPN is active, reading the ConnectivityManager VPN entry where available and
 * otherwise scanning network interfaces by name. Every failure path falls back to the interface
 * scan, which itself returns false on error.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;

public class NetworkUtils {

    public static boolean isNetworkConnected(Context ctx) {
        // Before Lollipop or without a context, the interface scan is the only check; the result
        // describes VPN state, not general connectivity.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || ctx == null) {
            // 如果系统版本比Android5.0低，或者获取不到系统上下文，则通过其他方式检测vpn
            return isVpnActive();
        }
        ConnectivityManager connectMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectMgr != null) {
            try {
                NetworkInfo vpnInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_VPN);
                // A device reporting no VPN network info falls back to the scan instead of
                // returning false.
                if (vpnInfo == null) {
                    return isVpnActive();
                }
                return connectMgr.getNetworkInfo(ConnectivityManager.TYPE_VPN).isConnectedOrConnecting();
            } catch (Exception e) {
                return isVpnActive();
            }

        }
        return isVpnActive();
    }

    /**
     * 常规检测vpn的方案，主要检测tun0和ppp0网络的标志
     */
    public static boolean isVpnActive() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                    // Interfaces that are down or have no addresses are skipped, so an idle tunnel
                    // does not count.
                    if (!networkInterface.isUp() || networkInterface.getInterfaceAddresses().size() == 0) {
                        continue;
                    }
                    Logger.logDebug("VpnUtils", "checkvpn Net name: " + networkInterface.getName());
                    // Only the exact names tun0 and ppp0 match; tunnels under other names are not
                    // detected.
                    if ("tun0".equals(networkInterface.getName()) || "ppp0".equals(networkInterface.getName())) {
                        return true;
                    }
                }
            }
        } catch (Throwable t) {
            // Any Throwable during enumeration is printed and treated as no VPN.
            t.printStackTrace();
        }
        return false;
    }
}
