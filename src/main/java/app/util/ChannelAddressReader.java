package app.util;

import android.content.Context;

import app.promo.DownloadHelper;

/** The web addresses that depend on the market the app came from. */
public class ChannelAddressReader {

    /**
     * The store page to rate the app on: Google Play's for the Play channels ("GooglePlay",
     * "sanxing"), the package given being the one the page names; "" for other channels.
     */
    public String getRateAddress(Context context, String channel) {
        if ("GooglePlay".equalsIgnoreCase(channel) || "sanxing".equals(channel)) {
            return "market://details?id=ws.cysano.exim";
        }
        return "";
    }

    /** the page that names the newest apk for channels that update themselves */
    public String getUpdateAddress(Context context, String channel) {
        return DownloadHelper.getUpdateUrl();
    }
}
