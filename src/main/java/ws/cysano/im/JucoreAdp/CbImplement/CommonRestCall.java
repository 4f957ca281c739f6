/*
 * Builds parameter strings for server REST commands and passes each one to the client instance's
 * CommonRestCall, together with a numeric command id and a server path. Most public methods build
 * ampersand-prefixed key=value pairs from the user id in the user session, the device id from the
 * client instance and fields specific to the request. The bind, delete and replace number requests
 * share handlerBindPhoneNumberParams, and queryRates embeds a real JSON object produced by
 * createCountryJson. The class keeps no state: each call fetches the client instance from the
 * Jucore singleton at call time. No method waits for a reply; the boolean results only say whether
 * a request was sent.
 */
package ws.cysano.im.JucoreAdp.CbImplement;

import app.analytics.DtAnalytics;
import app.session.UserSession;
import app.util.AppInstallUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import ws.cysano.im.JucoreAdp.AdaptorToJni.SystemContext.ISystemContext;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.KexinApp;

/**
 * 基于restful的通用调用接口
 */
public class CommonRestCall {

    /**
     * 购买高级功能
     */
    public static void addAdvancedFeature() {
        IClientInstance clntInst = Jucore.getInstance().getClientInstance();
        // 1.拼装json字符串
        StringBuffer json = new StringBuffer();

        // The buffer starts with '&', so the text sent looks like
        // "&userId=..&deviceId=..&appId=MAINAPP" rather than JSON, despite the variable name.
        json.append("&userId=");
        json.append(UserSession.getInstance().getSettingsStore().userId);

        json.append("&deviceId=");
        json.append(clntInst.GetDeviceID(null, 0));

        json.append("&appId=");
        // appId is CMN only when AppInstallUtil.isExcmnPackage is true for the app instance; every
        // other install sends MAINAPP.
        if (AppInstallUtil.isExcmnPackage(KexinApp.getInstance())) {
            json.append("CMN");
        } else {
            json.append("MAINAPP");
        }

        // Nothing is returned, so the caller cannot learn from this method whether the feature was
        // added.
        clntInst.CommonRestCall(0, 43, json.toString(), "/billing/addAdvancedFeature", 0);
    }

    /**
     * 申请绑定手机号
     * @param bindBean 号码信息对象
     * @param trascationId 作为 planId 发送的编号
     * @return true 标识已下发申请绑定号码命令，但并不代表手机号绑定成功了
     * false 标识绑定命令参数非法，并没有下发申请绑定号码命令
     */
    public static boolean bindPhoneNumber(CodeBean bindBean, int trascationId) {
        // A null bean or a zero transaction id returns false before the analytics event is
        // tracked, so rejected calls neither send a request nor record an event.
        if(bindBean == null || trascationId == 0) {
            return false;
        }
        //埋点
        DtAnalytics.trackEventNoLabel("guide_process", "adpromote_PhoneList_bindPhone");
        IClientInstance clntInst = Jucore.getInstance().getClientInstance();
        // The parameters come from the builder that the delete and replace requests also use, so a
        // field added there reaches all three commands.
        String json = handlerBindPhoneNumberParams(bindBean, trascationId, clntInst);
        // True is returned as soon as the request is handed over; it does not mean the number was
        // bound.
        clntInst.CommonRestCall(0, 52, json, "/billing/bindTelviVex", 0);
        return true;
    }

    /**
     * 根据手机国家号码，生成json字符串
     * @param code 手机国家号码
     * @return json字符串
     */
    private static String createCountryJson(String code) {
        // Starts as null so the ternary at the end can fall back to an empty string if
        // construction itself fails.
        JSONObject jsonObject = null; 
        try {
            jsonObject = new JSONObject();
            jsonObject.put("PGId", 0);
            jsonObject.put("smsFromISOCC", "IN");
            // Integer.parseInt throws for a null or non-numeric code, and the empty catch swallows
            // it. Because jsonObject already exists at that point, the result is an object holding
            // only PGId and smsFromISOCC, not an empty string.
            jsonObject.put("callFrom", Integer.parseInt(code));
            jsonObject.put("toCCode", Integer.parseInt(code));
            jsonObject.put("toISOCC", "IN");
            
            JSONObject object = new JSONObject();
            object.put("countryCode", code);
            object.put("PGId", 0);
            object.put("callType", 2);
            object.put("phoneNumber", code);
            
            // targetNums holds a single entry that uses the code as both countryCode and
            // phoneNumber. For example, code "1" gives countryCode "1" and phoneNumber "1", and
            // callbackNum below repeats the same pair.
            JSONArray array = new JSONArray();
            array.put(object);
            
            jsonObject.put("targetNums", array);
            
            JSONObject callbackNum = new JSONObject();
            callbackNum.put("countryCode", code);
            callbackNum.put("phoneNumber", code);
            
            jsonObject.put("callbackNum", callbackNum);
        } catch (Exception e) {
        }
        // An empty string here becomes an empty json parameter in queryRates.
        return (jsonObject != null) ? jsonObject.toString() : "";
    }
    
    /**
     * 构建 ip2loc 命令所需要的参数
     */
    private static String createJsonIp2loc(IClientInstance instance, String ip) {
        // The IP is appended as given, so a null ip is sent as the text "null". A fixed TrackCode
        // and the current login token travel with it.
        StringBuffer json = new StringBuffer();
        
        json.append("&QueryIP=")
            .append(ip);
        json.append("&token=")
            .append(instance.GetLoginToken());
        json.append("&userId=");
        json.append(UserSession.getInstance().getSettingsStore().userId);
        json.append("&TrackCode=").append("YOUR_TRACK_CODE");
        json.append("&deviceId=");
        json.append(instance.GetDeviceID(null, 0));
        
        return json.toString();
    }
    
    /**
     * 构建请求试用号码信息命令所需要的参数
     */
    private static String createJsonTrialNumberInfo(IClientInstance instance) {
        StringBuffer json = new StringBuffer();
        
        // apiVersion is always sent as 0. The user id, login token and device id follow it.
        json.append("&apiVersion=0");
        json.append("&userId=");
        json.append(UserSession.getInstance().getSettingsStore().userId);
        json.append("&token=");
        json.append(instance.GetLoginToken());
        json.append("&deviceId=");
        json.append(instance.GetDeviceID(null, 0));
        
        return json.toString();
    }
    
    /**
     * 删除绑定号码
     */
    public static void delBindedPhoneNumber(CodeBean bindedBean, int purchasedTranscationId) {
        // Same guard as bindPhoneNumber, but a rejected call fails silently because the method
        // returns nothing.
        if(bindedBean == null || purchasedTranscationId == 0) {
            return;
        }
        IClientInstance clntInst = Jucore.getInstance().getClientInstance();
        // 1.拼装json字符串
        String json = handlerBindPhoneNumberParams(bindedBean, purchasedTranscationId, clntInst);
        clntInst.CommonRestCall(0, 54, json, "/billing/delTelviVex", 0);
    }

    /**
     * 获取服务器支持的国家列表
     */
    public static void getNumberCountries() {
        IClientInstance clntInst = Jucore.getInstance().getClientInstance();
        // 1.拼装json字符串
        StringBuffer json = new StringBuffer();

        json.append("&userId=");
        json.append(UserSession.getInstance().getSettingsStore().userId);

        json.append("&deviceId=");
        json.append(clntInst.GetDeviceID(null, 0));

        // Only the user and device ids are sent; this method returns nothing.
        clntInst.CommonRestCall(0, 44, json.toString(), "/pstn/getNumberCountries", 0);
    }

    /**
     * 获取回收缓存的时间
     */
    public static void getNumberRecycleBufferTime() {
        IClientInstance clntInst = Jucore.getInstance().getClientInstance();
        // 1.拼装json字符串
        StringBuffer json = new StringBuffer();

        // appType is fixed at 0. Unlike the other requests, this one carries no user id, device id
        // or token.
        json.append("&appType=");
        json.append(0);

        clntInst.CommonRestCall(0, 48, json.toString(), "/pstn/getNumberRecycleBufferTime", 0);
    }

    /**
     * 构建申请绑定号码、删除绑定号码和更换绑定号码命令所需要的参数
     * @param bindBean          号码对象
     * @param transactionId     作为 planId 发送的编号
     * @param clntInst          公共函数接口
     * @return 参数字符串
     */
    private static String handlerBindPhoneNumberParams(CodeBean bindBean, int transactionId, IClientInstance clntInst) {
        //1.构建json字符串
        StringBuffer json = new StringBuffer();

        // The bean's fields are read with no null check on the bean. Callers must reject a null
        // bean first, as bindPhoneNumber, delBindedPhoneNumber and replaceBindedPhoneNumber all
        // do.
        json.append("&countryCode=");
        json.append(bindBean.countryCode);

        json.append("&areaCode=");
        json.append(bindBean.areaCode);

        // The caller's transaction id is sent under the planId key.
        json.append("&planId=");
        json.append(transactionId);

        json.append("&numberType=");
        json.append(1);

        json.append("&packageServiceId=");
        json.append(bindBean.packageServiceId);

        json.append("&phoneNumber=");
        json.append(bindBean.phoneNumber);

        json.append("&providerId=");
        json.append(bindBean.providerId);

        json.append("&userId=");
        json.append(UserSession.getInstance().getSettingsStore().userId);

        json.append("&deviceId=");
        json.append(clntInst.GetDeviceID(null, 0));

        // Get user ip address
        ISystemContext sysContext = Jucore.getInstance().getSystemContext();
        // When the system context is missing, actualIP is sent with an empty value rather than
        // left out, so the key is always present.
        String ipAddress = (sysContext != null) ? sysContext.getLocalIpAddress() : "";
        json.append("&actualIP=");
        json.append(ipAddress);

        return json.toString();
    }

    /**
     * 查询 IP 所在地
     * @param ip
     */
    public static void ip2loc(String ip) {
        IClientInstance clntInst = Jucore.getInstance().getClientInstance();
        // The query is built from the current client instance, so the token sent is the one in
        // effect at call time.
        String json = createJsonIp2loc(clntInst, ip);
        clntInst.CommonRestCall(0, 34, json, "/websvr/ip2loc", 0);
    }

    /**
     * 锁定这一个号码
     * @param phoneNumber
     * @param phoneCode         手机号码国家码
     * @param carrierCode       手机运营商编码
     * @param shareNumber       业务类型
     */
    public static void lockNumber(String phoneNumber, String phoneCode, String carrierCode, boolean shareNumber) {
        // Typed as IClientInstanceBase; only CommonRestCall is called on it. Unlike most requests
        // here, no device id is added.
        IClientInstanceBase clntInst = Jucore.getInstance().getClientInstance();

        //1.拼装处理字符串
        StringBuffer json = new StringBuffer();

        json.append("&userId=");
        json.append(UserSession.getInstance().getSettingsStore().userId);

        json.append("&phoneNumber=");
        json.append(phoneNumber);

        json.append("&countryCode=");
        json.append(phoneCode);

        json.append("&providerId=");
        json.append(carrierCode);

        // Both branches send the same parameters to the same path. shareNumber only selects the
        // command id: 49 when true, 46 when false.
        if(shareNumber) {
            clntInst.CommonRestCall(0, 49, json.toString(), "/pstn/share/numberCenter/lockNumber", 0);
        } else {
            clntInst.CommonRestCall(0, 46, json.toString(), "/pstn/share/numberCenter/lockNumber", 0);
        }
    }

    /**
     * 查询资费
     * @param code 国家码
     */
    public static void queryRates(String code) {
        // The JSON body is built first and appended last as the json parameter. The request
        // therefore mixes key=value pairs with raw JSON text, e.g.
        // "...&domainId=...&json={"PGId":0,...}".
        String jsonTmp = createCountryJson(code);
        IClientInstance clntInst = Jucore.getInstance().getClientInstance();
        StringBuffer jsonBuf = new StringBuffer();
        jsonBuf.append("&userId=");
        jsonBuf.append(UserSession.getInstance().getSettingsStore().userId);
        jsonBuf.append("&token=");
        jsonBuf.append(clntInst.GetLoginToken());
        jsonBuf.append("&deviceId=");
        jsonBuf.append(clntInst.GetDeviceID(null, 0));
        jsonBuf.append("&rateLevelId=1");
        jsonBuf.append("&clientUserType=");
        jsonBuf.append("2");
        // Build type 1 selects networkId DN1; every other build type sends PN1.
        if(clntInst.GetBuildType() == 1) {
            jsonBuf.append("&networkId=DN1");
        } else {
            jsonBuf.append("&networkId=PN1");
        }
        jsonBuf.append("&domainId=").append("com.example.im");

        jsonBuf.append("&json=");
        jsonBuf.append(jsonTmp);
        clntInst.CommonRestCall(0, 45, jsonBuf.toString(), "/pstn/queryRate", 0);
    }

    /**
     * 向服务器申请随机锁定一个号码
     * @param countryId 号码所属国家的id
     */
    public static void randomLockPhoneNumberForDirectBuy(int countryId) {
        IClientInstance clntInst = Jucore.getInstance().getClientInstance();
        // 1.拼装json字符串
        StringBuffer json = new StringBuffer();

        json.append("&userId=");
        json.append(UserSession.getInstance().getSettingsStore().userId);

        json.append("&deviceId=");
        json.append(clntInst.GetDeviceID(null, 0));

        // Get user ip address
        ISystemContext sysContext = Jucore.getInstance().getSystemContext();
        // A missing system context leaves clientIp empty. This request names the IP clientIp,
        // while the bind requests use actualIP.
        String ipAddress = (sysContext != null) ? sysContext.getLocalIpAddress() : "";
        json.append("&clientIp=");
        json.append(ipAddress);

        // The numeric country id is sent under the countryCode key.
        json.append("&countryCode=");
        json.append(countryId);

        clntInst.CommonRestCall(0, 51, json.toString(),
                "/pstn/share/numberCenter/randomLockNumber", 0);
    }

    /**
     * 替换绑定号码
     * @param bindNewBean           即将被申请的号码对象
     * @param oldBindedPhoneNumber  将被替换掉的号码
     * @param purchasedTranscationId
     * @return true 标识已下发替换绑定号码命令，但并不代表替换绑定成功了
     * false 标识绑定命令参数非法，并没有下发替换绑定号码命令
     */
    public static boolean replaceBindedPhoneNumber(CodeBean bindNewBean, int purchasedTranscationId, String oldBindedPhoneNumber) {
        // Same guard as bindPhoneNumber. The old number is not checked, so a null value is still
        // sent.
        if(bindNewBean == null || purchasedTranscationId == 0) {
            return false;
        }
        IClientInstance clntInst = Jucore.getInstance().getClientInstance();
        // 1.拼装json字符串
        String json = handlerBindPhoneNumberParams(bindNewBean, purchasedTranscationId, clntInst);
        //加上将被替换掉的旧的（已绑定）号码
        String oldJson = json + "&oldPhoneNumber=" + oldBindedPhoneNumber;

        clntInst.CommonRestCall(0, 53, oldJson, "/billing/updateTelviVex", 0);
        return true;
    }

    /**
     * 请求试用号码信息
     */
    public static void requestTrialNumberInfo() {
        IClientInstance clntInst = Jucore.getInstance().getClientInstance();
        String json = createJsonTrialNumberInfo(clntInst);

        // Like ip2loc, this request sends the login token in addition to the user and device ids.
        clntInst.CommonRestCall(0, 35, json, "/pstn/share/requestTrialNumberInfo", 0);
    }

    /**
     * Reports the app name and a test-build flag to the user info endpoint, along with the user
     * and device ids.
     */
    public static void updateAppNameAndIsTestAccount(){
        KexinApp app = KexinApp.getInstance();
        IClientInstance clntInst = Jucore.getInstance().getClientInstance();

        // 1.拼装json字符串
        StringBuffer json = new StringBuffer();

        json.append("&userId=");
        json.append(UserSession.getInstance().getSettingsStore().userId);

        json.append("&deviceId=");
        json.append(clntInst.GetDeviceID(null, 0));

        // The package checks run in order and the first match wins. If none matches, no appName
        // pair is sent at all.
        if (AppInstallUtil.isExPackage(app)) {
            json.append("&appName=");
            json.append("MainApp");
        } else if (AppInstallUtil.isExcmnPackage(app)) {
            json.append("&appName=");
            json.append("CMN");
        } else if(AppInstallUtil.isGuardPackage(app)) {
            json.append("&appName=");
            json.append("GuardApp");
        } else if(AppInstallUtil.isSelfPackage(app)) {
            json.append("&appName=");
            json.append("LockApp");
        }

        // testUser is 1 exactly when the build type is 1, the same condition queryRates uses to
        // choose networkId DN1.
        if(clntInst.GetBuildType() == 1) {
            json.append("&testUser=");
            json.append("1");
        }
        else {
            json.append("&testUser=");
            json.append("0");
        }

        clntInst.CommonRestCall(0, 50, json.toString(), "/gwebsvr/updateUserInfo", 0);
    }
}
