package com.dt.client.android.analytics.bean;

import java.util.List;

/**
 * 汇报给服务端的结构: the common fields once, then the events of one session.
 */
public class PostToServerBean {
    private String appName;
    private long userid;
    private String country;
    private String sign;
    private String bid;
    private String idfa;
    private String osVersion;
    private String appVersion;
    private String osType;
    private String deviceid;
    private String sessionid;
    private List<EventBean> data;

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setUserid(long userid) {
        this.userid = userid;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setBid(String bid) {
        this.bid = bid;
    }

    public void setIdfa(String idfa) {
        this.idfa = idfa;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public void setData(List<EventBean> data) {
        this.data = data;
    }
}
