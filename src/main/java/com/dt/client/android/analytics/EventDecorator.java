package com.dt.client.android.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.dt.client.android.analytics.bean.DTEventBean;
import com.dt.client.android.analytics.bean.EventBean;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;

/**
 * 事件实体构造: the event itself, then the cached form with the app and device fields.
 */
public final class EventDecorator {
    /** one session per process: the server groups a report by it */
    private static final String SESSION_ID = UUID.randomUUID().toString();

    public static EventBean generateEventBean(String label, String eventType, String extra, long valueNum, Map deriveAd) {
        EventBean eventBean = new EventBean();
        eventBean.label = label;
        eventBean.eventType = eventType;
        eventBean.extra = extra;
        eventBean.valueNum = valueNum;
        eventBean.deriveAd = deriveAd;
        eventBean.time = System.currentTimeMillis();
        return eventBean;
    }

    public static DTEventBean generateDTEventBean(EventBean eventBean) {
        Context context = DTEventManager.getInstance().getContext();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String data = gson.toJson(eventBean);

        DTEventBean dtEventBean = new DTEventBean();
        dtEventBean.setAppName(DTConstant.APP_NAME);
        dtEventBean.setUserid(DTConstant.USER_ID);
        dtEventBean.setCountry(DTConstant.COUNTRY_CODE_ID);
        dtEventBean.setBid(context.getPackageName());
        dtEventBean.setIdfa(DTConstant.IDFA);
        dtEventBean.setOsVersion(Build.VERSION.RELEASE);
        dtEventBean.setAppVersion(appVersion(context));
        dtEventBean.setOsType("android");
        dtEventBean.setDeviceid(DTConstant.DEVICE_ID);
        dtEventBean.setSessionid(SESSION_ID);
        dtEventBean.setData(data);
        dtEventBean.setSign(md5(data));
        return dtEventBean;
    }

    private static String appVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
