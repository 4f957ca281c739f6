package com.dt.client.android.analytics;

import com.dt.client.android.analytics.bean.DTEventBean;
import com.dt.client.android.analytics.bean.EventBean;
import com.dt.client.android.analytics.thread.DTPoolExecutor;

import java.util.Map;
import java.util.concurrent.FutureTask;

/**
 * 外部调用服务-统计方法
 */
public final class DTEvent {
    /**
     * 事件上传
     *
     * @param label
     * @param eventType
     * @param extra
     */
    public static void event(String label, String eventType, String extra) {
        event(label, eventType, extra, 0);
    }

    /**
     * 事件上传--立即上传到服务器,不缓存.
     * @param label
     * @param eventType
     * @param extra
     */
    public static void eventSendNow(String label, String eventType, String extra) {
        eventSendNow(label, eventType, extra, 0,null);
    }


    /**
     * 事件上传
     *
     * @param label     事件类型
     * @param eventType
     * @param extra     事件值
     */
    public static void event(String label, String eventType, String extra, long valueNum) {
        event(label, eventType, extra, valueNum,null);
    }

    /**
     * 事件上传--立即上传到服务器,不缓存 valueNum表示点击次数
     *
     * @param label     事件类型 uuid
     * @param eventType
     * @param extra     事件值
     * @param valueNum  数值
     * @param deriveAd 渠道参数
     */
    public static void eventSendNow(String label, String eventType, String extra, long valueNum,Map deriveAd) {
        EventBean eventBean = EventDecorator.generateEventBean(label, eventType, extra, valueNum,deriveAd);
        DTEventBean dtEventBean = EventDecorator.generateDTEventBean(eventBean);
        DTPushEventService.getSingleInstance().executePushEvent(dtEventBean);
    }



    /**
     * 事件上传
     *
     * @param label     事件类型 ---点击动作,进入应用/关闭应用,IM消息类型（聊天消息,系统通知）,
     *                  eventType = "im";
     * @param eventType "行为类型" 观察员,快捷键，聊天窗
     * @param extra     对应行为的数值
     * @param valueNum  数值
     * @param deriveAd 渠道参数
     */
    public static void event(String label, String eventType, String extra, long valueNum,Map deriveAd) {
        try {
            EventTask eventTask = new EventTask(label, eventType, extra, valueNum,deriveAd);
            FutureTask futureTask = new FutureTask(eventTask, null);
            DTPoolExecutor.getInstance().execute(futureTask);
        } catch (Exception e) {
            e.printStackTrace();
            DTLogger.logWrite(DTConstant.TAG, "event error " + e.getMessage());
        }
    }


}
