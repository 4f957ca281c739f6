package com.dt.client.android.analytics;

import android.content.Context;

import com.dt.client.android.analytics.bean.DTEventBean;
import com.dt.client.android.analytics.bean.EventBean;
import com.dt.client.android.analytics.bean.PostToServerBean;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dt.client.android.analytics.utils.DTDeviceUtils;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DTNetHelper {
    private RequestQueue queue;
    private static OnNetResponseListener responseListener;
    private static volatile DTNetHelper mDTNetHelper;
    private static boolean isLoading;

    private DTNetHelper(Context mContext, OnNetResponseListener mListener) {
        responseListener = mListener;
        queue = Volley.newRequestQueue(mContext);
    }

    public static DTNetHelper create(Context mContext, OnNetResponseListener mListener) {
        if (mDTNetHelper == null) {
            synchronized (DTNetHelper.class) {
                if (mDTNetHelper == null) mDTNetHelper = new DTNetHelper(mContext, mListener);
            }
        }
        return mDTNetHelper;
    }


    public static boolean getIsLoading() {
        return isLoading;
    }

    public void sendEvent(List<DTEventBean> dtEventBeanList) {
        sendEventToServer(dtEventBeanList);
    }

    public void sendEvent(DTEventBean dtEventBean) {
        sendEventToServer(dtEventBean);
    }


    /**
     * 多包上传
     * 事件实体转化成服务端识别结构实体类-批量发送
     *
     * @param dtEventBeanList
     */
    public void sendEventToServer(List<DTEventBean> dtEventBeanList) {
        isLoading = true;
        List<EventBean> eventBeanList = filterSameSessionIdEvent(dtEventBeanList);
        if (eventBeanList.size() == 0) {
            responseListener.onPushError(0);
            return;
        }
        PostToServerBean postToServerBean = generatePostToServerBean(dtEventBeanList.get(0), eventBeanList);

        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String postToServerJson = gson.toJson(postToServerBean);
        DTLogger.logWrite(DTConstant.TAG, "--postToServerJson--" + postToServerJson);
        try {
            JSONObject jsonObject = new JSONObject(postToServerJson);
            JsonObjectRequest request = new JsonObjectRequest(
                    1 /* POST */, DTConstant.COLLECT_URL, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response.optInt("Result") == 1) {
                        responseListener.onPushSuccess(eventBeanList.size());
                        //重置汇报失败的次数
                        DTLogger.logWrite(DTConstant.TAG, "--onPushSuccess--" + response.toString() + "eventBeans.size() = " + eventBeanList.size());

                        DTEventManager.getInstance().clearPushEventFailTimes();

                    } else {
                        DTLogger.logWrite(DTConstant.TAG, "--onPushError--" + response.toString());
                        DTEventManager.getInstance().addPushEventFailTimes();
                    }
                    isLoading = false;

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // 错误
                    DTEventManager.getInstance().addPushEventFailTimes();
                    responseListener.onPushError(0);
                    DTLogger.logWrite(DTConstant.TAG, "--onPushError--" + error.toString());
                    isLoading = false;
                }
            });
            queue.add(request);
        }catch(Exception e){
            DTLogger.logWrite(DTConstant.TAG, "--sendEventToServer Exception --" + e.getMessage());

        }
    }

    /**
     * 过滤筛选出sessionid一致的事件实体
     *
     * @param dtEventBeanList
     * @return
     */
    private List<EventBean> filterSameSessionIdEvent(List<DTEventBean> dtEventBeanList) {
        List<EventBean> eventBeanList = new ArrayList<>();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String orignSessionId = dtEventBeanList.get(0).getSessionid();
        for (int i = 0, size = dtEventBeanList.size(); i < size; i++) {
            String itemSessionId = dtEventBeanList.get(i).getSessionid();
            if (orignSessionId.equals(itemSessionId)) {
                EventBean eventBean = gson.fromJson(dtEventBeanList.get(i).getData(), EventBean.class);
                eventBeanList.add(eventBean);
            } else {
                break;
            }
        }

        return eventBeanList;
    }

    /**
     * 构造服务端识别事件实体
     *
     * @param dtEventBean
     * @param eventBeanList
     * @return
     */
    private PostToServerBean generatePostToServerBean(
            DTEventBean dtEventBean, List<EventBean> eventBeanList) {
        PostToServerBean postToServerBean = new PostToServerBean();
        postToServerBean.setAppName(dtEventBean.getAppName());
        postToServerBean.setUserid(dtEventBean.getUserid());
        postToServerBean.setCountry(dtEventBean.getCountry());
        postToServerBean.setSign(dtEventBean.getSign());
        postToServerBean.setBid(dtEventBean.getBid());
        postToServerBean.setIdfa(dtEventBean.getIdfa());
        postToServerBean.setOsVersion(dtEventBean.getOsVersion());
        postToServerBean.setAppVersion(dtEventBean.getAppVersion());
        postToServerBean.setOsType(dtEventBean.getOsType());
        postToServerBean.setDeviceid(dtEventBean.getDeviceid());
        postToServerBean.setSessionid(dtEventBean.getSessionid());
        postToServerBean.setData(eventBeanList);

        return postToServerBean;
    }


    /**
     * 单包上传
     * 事件实体转化成服务端识别结构实体类-单条发送
     *
     * @param dtEventBean
     */
    public void sendEventToServer(final DTEventBean dtEventBean) {
        Context mContext = DTEventManager.getInstance().getContext();

        if (mContext == null) {
            DTLogger.logWrite(DTConstant.TAG, " DTEventManager.getContext() 为空,返回");
            return;
        }
        if (!DTDeviceUtils.isNetworkConnected(mContext)) {
            DTLogger.logWrite(DTConstant.TAG, "判断网络状况是否良好,网络未连接,返回");
            DTDBHelper.addEventData(dtEventBean);
            return;
        }

        if (getIsLoading()) {
            DTLogger.logWrite(DTConstant.TAG, "正在进行网络请求,返回");
            DTDBHelper.addEventData(dtEventBean);
            return;
        }
        isLoading = true;

        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        EventBean eventBean = gson.fromJson(dtEventBean.getData(), EventBean.class);
        List<EventBean> eventBeanList = new ArrayList<>();
        eventBeanList.add(eventBean);

        PostToServerBean postToServerBean = generatePostToServerBean(dtEventBean, eventBeanList);
        String postToServerJson = gson.toJson(postToServerBean);
        DTLogger.logWrite(DTConstant.TAG, "--postToServerJson--" + postToServerJson);
        try {
            JSONObject jsonObject = new JSONObject(postToServerJson);
            JsonObjectRequest request = new JsonObjectRequest(
                    1 /* POST */, DTConstant.COLLECT_URL, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response.optInt("Result") == 1) {
                        DTLogger.logWrite(DTConstant.TAG, "--onPushSuccess--" + response.toString());
                    } else {
                        DTLogger.logWrite(DTConstant.TAG, "--onPushError--" + response.toString());
                        DTDBHelper.addEventData(dtEventBean);
                    }
                    isLoading = false;
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // 发送失败，把数据缓存入本地数据库
                    DTDBHelper.addEventData(dtEventBean);
                    DTLogger.logWrite(DTConstant.TAG, "--onPushError--" + error.toString());
                    isLoading = false;
                }
            });
            queue.add(request);
        }catch(Exception e){
            DTLogger.logWrite(DTConstant.TAG, "--sendEventToServer Exception --" + e.getMessage());

        }
    }


}
