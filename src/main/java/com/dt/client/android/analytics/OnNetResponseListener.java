package com.dt.client.android.analytics;

/**
 * 事件汇报结果回调
 */
public interface OnNetResponseListener {

    void onPushSuccess(int count);

    void onPushError(int code);
}
