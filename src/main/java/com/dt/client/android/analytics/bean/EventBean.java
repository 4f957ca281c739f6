package com.dt.client.android.analytics.bean;

import java.util.Map;

/**
 * 单个事件 (the "data" items the server receives)
 */
public class EventBean {
    public String label;
    public String eventType;
    public String extra;
    public long valueNum;
    public Map deriveAd;
    public long time;
}
