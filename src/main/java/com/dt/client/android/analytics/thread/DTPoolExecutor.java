package com.dt.client.android.analytics.thread;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 事件线程池: one worker, so events are stored in the order they were tracked.
 */
public final class DTPoolExecutor extends ThreadPoolExecutor {
    private static volatile DTPoolExecutor sInstance;

    private DTPoolExecutor() {
        super(1, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "DTEvent-pool");
                thread.setDaemon(true);
                return thread;
            }
        });
        allowCoreThreadTimeOut(true);
    }

    public static DTPoolExecutor getInstance() {
        if (sInstance == null) {
            synchronized (DTPoolExecutor.class) {
                if (sInstance == null)
                    sInstance = new DTPoolExecutor();
            }
        }
        return sInstance;
    }
}
