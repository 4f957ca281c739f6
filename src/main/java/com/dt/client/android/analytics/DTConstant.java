package com.dt.client.android.analytics;

public class DTConstant {
    public static String IDFA;
    public static String APP_NAME;
    public static long USER_ID;
    public static String COUNTRY_CODE_ID;
    public static long INIT_TIME;
    public static  int PUSH_TIME_MINTERS = 10;
    public static  int PUSH_CUT_NUMBER = 100;
    public static String COLLECT_URL = "http://collector.example:9230/report/log";
    public static String DEVICE_ID;
    public static final String TAG = "DTEvent-->";
    public static final String DB_NAME = "dt_event.db";
    public static final int DB_VERSION = 1;
    public static volatile boolean SWITCH_OFF = false;
    public static volatile boolean DEVELOP_MODE = true;  // debug switch
}
