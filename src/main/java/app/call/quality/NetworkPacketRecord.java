/*
 * Holds one ping probe's request tag, send tick and response arrival tick.
 */
package app.call.quality;

import app.util.Logger;

/**
 * 网络监测记录
 */
public class NetworkPacketRecord {
    public int requestTag;
    public int startTick;
    public int responseArrivalTick;

    /**
     * 日志输出网络监测对象
     */
    @Override
    public String toString() {
        Logger.logInfo("RecevieNetworkPackage", "requestTag = " + requestTag
                + " nStartTick = " + startTick
                + " nResponseArrivalTick = " + responseArrivalTick);
        // Returns Object's default string, not the logged text.
        return super.toString();
    }
}
