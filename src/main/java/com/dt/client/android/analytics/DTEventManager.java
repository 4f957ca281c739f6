package com.dt.client.android.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dt.client.android.analytics.exception.EventException;

/**
 * SDK初始化管理器
 */

public class DTEventManager {
    private static volatile DTEventManager sInstance;
    private Application app;
    private long lastTimePushEvent = System.currentTimeMillis();  //记录上次汇报的时间点
    public boolean hasInit =false;
    private boolean isRunInBackground = false;// 当前 APP 是否在后台运行 true在后台 false前台运行
    private int appCount =1;
    private int pushEventFailTimes = 0; // 事件汇报失败次数

    public static DTEventManager getInstance() {
        if (sInstance == null) {
            synchronized (DTEventManager.class) {
                if (sInstance == null)
                    sInstance = new DTEventManager();
            }
        }
        return sInstance;
    }

    /**
     * 初始化数据
     *
     * @param application
     */
    public void init(Application application,boolean isDebug) {
        if (application == null) {
            DTLogger.logWrite(DTConstant.TAG, " DTEventManager application==null!");
            return;
        }

        if (hasInit){
            DTLogger.logWrite(DTConstant.TAG, " DTEventManager 已经初始化init(),请勿重复操作!!!!!!");
            return;
        }
        hasInit = true;// 防止多次初始化
        DTConstant.SWITCH_OFF = false;
        DTConstant.DEVELOP_MODE = isDebug;
        DTConstant.INIT_TIME = System.currentTimeMillis();
        this.app = application;
        DTLogger.logWrite(DTConstant.TAG, " DTEventManager run  on thread-->" + Thread.currentThread().getName());

        DTLogger.logWrite(DTConstant.TAG, "----DTEvent sdk init  success!----");
    }

    private void initBackgroundCallBack() {
        if (app == null) {
            return;
        }
        DTLogger.logWrite(DTConstant.TAG," initBackgroundCallBack");
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                appCount++;
                DTLogger.logWrite(DTConstant.TAG," registerActivityLifecycleCallbacks onActivityStarted appCount" + appCount);
                if(isRunInBackground){
                    back2App();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                DTLogger.logWrite(DTConstant.TAG," registerActivityLifecycleCallbacks onActivityResumed");
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                appCount--;
                DTLogger.logWrite(DTConstant.TAG," registerActivityLifecycleCallbacks onActivityStopped appCount " + appCount);
                if (appCount == 0) {

                    leaveApp();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    // 从前台切到后台的时候触发 更新事件
    private void leaveApp() {
        isRunInBackground = true;
        DTLogger.logWrite(DTConstant.TAG, " isRunInBackground 进入后台 ");

        DTPushEventService.getSingleInstance().executePushEvent();
    }

    // 从后台进入前台的时候触发 是否满足上传的条件
    private void back2App() {
        isRunInBackground = false;
        DTLogger.logWrite(DTConstant.TAG, " isRunInBackground 从后台回到前台 ");
        checkNeedPushEvent();
    }

    /**
     * 从后台进来后，上次汇报失败则重新汇报，
     * 否则距上次汇报超过设定的分钟数时汇报。
     */
    private void checkNeedPushEvent() {
        //上次汇报失败的话 重新汇报
        if (pushEventFailTimes > 0 && pushEventFailTimes < 3) {
            DTLogger.logWrite(DTConstant.TAG, " 上次汇报失败重新汇报事件 ");
            DTPushEventService.getSingleInstance().executePushEvent();
        } else {// 否则 满足汇报间隔时汇报
            if (System.currentTimeMillis() - lastTimePushEvent > DTConstant.PUSH_TIME_MINTERS * 60 * 1000) {
                DTLogger.logWrite(DTConstant.TAG, " 定期汇报事件 ");
                DTPushEventService.getSingleInstance().executePushEvent();
            }
        }
    }

    public void addPushEventFailTimes() {
        pushEventFailTimes++;
    }

    public void clearPushEventFailTimes() {
        pushEventFailTimes = 0;
    }

    public long getLastTimePushEvent() {
        return lastTimePushEvent;
    }

    public void setLastTimePushEvent(long lastTimePushEvent) {
        this.lastTimePushEvent = lastTimePushEvent;
    }

    public Context getContext() {
        if (app == null) {
            throw new EventException("请先在application中实例化DTEventManager");
        }
        return app;
    }

    /**
     * 停止服务
     */
    public void destoryEventService() {
        hasInit = false;
        DTConstant.SWITCH_OFF = true;
        DTPushEventService.getSingleInstance().stopEventService();
        DTLogger.logWrite(DTConstant.TAG, " ----DTEvent sdk is destoryEventService!---");
    }

    /**
     * 手动汇报事件
     */
    public static void pushEvent() {
        DTPushEventService.getSingleInstance().executePushEvent();
    }

    //停止汇报
    public void cancelEventPush(){
        hasInit = false;
        DTPushEventService.getSingleInstance().stopEventService();
        DTLogger.logWrite(DTConstant.TAG, " ----DTEvent sdk is cancelEventPush---");

    }
    public static class Builder {

        private Application application;
        private boolean DEVELOP_MODE =  DTConstant.DEVELOP_MODE;
        public Builder(Application application) {
            this.application = application;
        }

        public Builder setAppName(String appName) {
            DTConstant.APP_NAME = appName;
            return this;
        }

        public Builder setCountryCode(String countryCode) {
            DTConstant.COUNTRY_CODE_ID = countryCode;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            DTConstant.DEVICE_ID = deviceId;
            return this;
        }


        public Builder setIdfa(String idfa) {
            DTConstant.IDFA = idfa;
            return this;
        }

        public Builder setUserId(long userId) {
            DTConstant.USER_ID = userId;
            return this;
        }

        public Builder setPushUrl(String pushUrl) {
            DTConstant.COLLECT_URL = pushUrl;
            return this;
        }

        public Builder setPushTime(int pushTimeMinters) {
            DTConstant.PUSH_TIME_MINTERS = pushTimeMinters;
            return this;
        }

        public Builder setPushLimitNum(int pushLimitNum) {
            DTConstant.PUSH_CUT_NUMBER = pushLimitNum;
            return this;
        }

        public Builder setDebug(boolean DEVELOP_MODE) {
            this.DEVELOP_MODE = DEVELOP_MODE;
            return this;
        }

        public void start() {
            DTLogger.logWrite(DTConstant.TAG, " DTEventManager.Builder#start() ");
            if (application == null) {
                DTLogger.logWrite(DTConstant.TAG, " DTEventManager.Builder#start() application:不能为空!");
                return;
            }
           DTEventManager.getInstance().init(application,DEVELOP_MODE);
            DTEventManager.getInstance().initBackgroundCallBack();

        }
    }
}
