package com.dt.client.android.analytics;

import com.dt.client.android.analytics.bean.DTEventBean;
import com.dt.client.android.analytics.bean.EventBean;

import java.util.Map;

/**
 * 事件入库任务: stores one event in the local queue, then reports when enough have gathered or
 * the report interval has passed.
 */
public class EventTask implements Runnable {
    private final String label;
    private final String eventType;
    private final String extra;
    private final long valueNum;
    private final Map deriveAd;

    public EventTask(String label, String eventType, String extra, long valueNum, Map deriveAd) {
        this.label = label;
        this.eventType = eventType;
        this.extra = extra;
        this.valueNum = valueNum;
        this.deriveAd = deriveAd;
    }

    @Override
    public void run() {
        if (DTConstant.SWITCH_OFF || !DTEventManager.getInstance().hasInit) {
            DTLogger.logWrite(DTConstant.TAG, "event dropped, sdk not running: " + label + " " + eventType);
            return;
        }
        EventBean eventBean = EventDecorator.generateEventBean(label, eventType, extra, valueNum, deriveAd);
        DTEventBean dtEventBean = EventDecorator.generateDTEventBean(eventBean);
        DTDBHelper.addEventData(dtEventBean);
        DTLogger.logWrite(DTConstant.TAG, "event " + dtEventBean.getData());

        long count = DTDBHelper.getEventCount();
        long sinceLastPush = System.currentTimeMillis() - DTEventManager.getInstance().getLastTimePushEvent();
        if (count >= DTConstant.PUSH_CUT_NUMBER || sinceLastPush > DTConstant.PUSH_TIME_MINTERS * 60 * 1000L) {
            DTPushEventService.getSingleInstance().executePushEvent();
        }
    }
}
