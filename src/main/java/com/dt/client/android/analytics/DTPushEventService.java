package com.dt.client.android.analytics;

import com.dt.client.android.analytics.bean.DTEventBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 事件汇报服务: reports the queued events (at most PUSH_CUT_NUMBER at a time) through DTNetHelper
 * and drops them from the queue once the server took them. Reports go only to a collector named
 * by the system property "dt.collect.url"; without one the events stay in the local queue and the
 * log, and no host named in the code is ever contacted.
 */
public class DTPushEventService implements OnNetResponseListener {
    private static volatile DTPushEventService sInstance;
    private final List<DTEventBean> sending = new ArrayList<>();

    public static DTPushEventService getSingleInstance() {
        if (sInstance == null) {
            synchronized (DTPushEventService.class) {
                if (sInstance == null)
                    sInstance = new DTPushEventService();
            }
        }
        return sInstance;
    }

    private static boolean running() {
        return !DTConstant.SWITCH_OFF && DTEventManager.getInstance().hasInit;
    }

    private static String collector() {
        return System.getProperty("dt.collect.url");
    }

    /**
     * 批量汇报缓存的事件
     */
    public void executePushEvent() {
        com.dt.client.android.analytics.thread.DTPoolExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                pushQueued();
            }
        });
    }

    /**
     * 立即汇报一个事件
     */
    public void executePushEvent(final DTEventBean dtEventBean) {
        com.dt.client.android.analytics.thread.DTPoolExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String url = collector();
                if (!running() || url == null) {
                    DTDBHelper.addEventData(dtEventBean);
                    DTLogger.logWrite(DTConstant.TAG, "event kept in the local queue " + dtEventBean.getData());
                    return;
                }
                DTConstant.COLLECT_URL = url;
                DTNetHelper.create(DTEventManager.getInstance().getContext(), DTPushEventService.this).sendEvent(dtEventBean);
            }
        });
    }

    private void pushQueued() {
        if (!running() || DTNetHelper.getIsLoading()) {
            return;
        }
        List<DTEventBean> events = DTDBHelper.getEventData(DTConstant.PUSH_CUT_NUMBER);
        if (events.isEmpty()) {
            return;
        }
        DTEventManager.getInstance().setLastTimePushEvent(System.currentTimeMillis());
        String url = collector();
        if (url == null) {
            DTLogger.logWrite(DTConstant.TAG, "no collector set: " + DTDBHelper.getEventCount() + " events stay in the local queue");
            return;
        }
        DTConstant.COLLECT_URL = url;
        synchronized (sending) {
            sending.clear();
            sending.addAll(events);
        }
        DTNetHelper.create(DTEventManager.getInstance().getContext(), this).sendEvent(events);
    }

    @Override
    public void onPushSuccess(int count) {
        final List<DTEventBean> done;
        synchronized (sending) {
            done = new ArrayList<>(sending.subList(0, Math.min(count, sending.size())));
            sending.clear();
        }
        DTLogger.logWrite(DTConstant.TAG, "reported " + done.size() + " events");
        com.dt.client.android.analytics.thread.DTPoolExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                DTDBHelper.deleteEventData(done);
            }
        });
    }

    @Override
    public void onPushError(int code) {
        synchronized (sending) {
            sending.clear();
        }
        DTLogger.logWrite(DTConstant.TAG, "report failed, events stay in the local queue");
    }

    /**
     * 停止汇报
     */
    public void stopEventService() {
        synchronized (sending) {
            sending.clear();
        }
        DTLogger.logWrite(DTConstant.TAG, "event reports stopped");
    }
}
