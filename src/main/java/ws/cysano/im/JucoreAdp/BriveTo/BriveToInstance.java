/*
 * Implements IBriveToInstance as a thin pass-through: each method fetches the adapter API from
 * Jucore.getInstance() at call time and returns that API's result unchanged. Most request methods
 * take a sequence id and account id first. ApplyPSTNCallRequest, OrderTelviVex and TelviVexSetting
 * first flatten a parameter object into a fixed-order int array and pass the remaining fields as
 * separate arguments. The serializer and deserializer methods take no handle, so any position or
 * buffer they act on lives behind the API and is shared by every caller.
 */
package ws.cysano.im.JucoreAdp.BriveTo;

import java.util.Vector;

import ws.cysano.im.JucoreAdp.AdaptorToJni.Api.JucoreAdpApi;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Trace.CMJTracer;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ApplyPSTNCallRequestParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.OrderTelviVexParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PSTNPhoneNumber;
import ws.cysano.im.JucoreAdp.Types.DataStructs.TelviVexSettingParam;

/**
 * Holds no fields, so separate instances behave the same; the only state involved is what the API
 * returned by Jucore keeps.
 */
public class BriveToInstance implements IBriveToInstance {

    @Override
    public boolean ApplyPSTNCallRequest(long seqId, int accountId, ApplyPSTNCallRequestParam param) {
        // Ten slots, read by the API by position: 0 to 7 come from scalar fields of param, 8 is
        // the target number's phone type and 9 the caller's. Putting a value in the wrong slot
        // still compiles, but the API then reads it as a different field.
        int[] params = new int[10];

        params[0] = param.enum_pstn_call_type;
        params[1] = param.callerESCloudId;
        params[2] = param.callerESId;
        params[3] = param.preferredPid;
        params[4] = param.preferredPGID;
        params[5] = param.PGId;
        params[6] = param.callVersion;
        params[7] = param.fromCountryCode;
        // A null targetPhoneNumer or callerPhoneNumber throws NullPointerException here, before
        // any API call is made, and a null param already fails at slot 0.
        params[8] = param.targetPhoneNumer.enum_pstn_phone_type;
        params[9] = param.callerPhoneNumber.enum_pstn_phone_type;

        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        PSTNPhoneNumber targetPhoneNumer = param.targetPhoneNumer;
        PSTNPhoneNumber callerPhoneNumber = param.callerPhoneNumber;
        // Each phone number is spread into the same five positional arguments, target first and
        // then caller, with the int array last.
        return api.ApplyPSTNCallRequest(seqId,
                accountId,
                param.callerId,
                param.networkId,
                targetPhoneNumer.countryCode,
                targetPhoneNumer.destCode,
                targetPhoneNumer.remainNum,
                targetPhoneNumer.fullNumber,
                targetPhoneNumer.international,
                callerPhoneNumber.countryCode,
                callerPhoneNumber.destCode,
                callerPhoneNumber.remainNum,
                callerPhoneNumber.fullNumber,
                callerPhoneNumber.international,
                params);
    }

    @Override
    public boolean CheckNumberStatus(long seqId, int accountId, int countryId, int areaId, int orderType, String numberId) {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        return api.CheckNumberStatus(seqId, accountId, countryId, areaId, orderType, numberId);
    }

    @Override
    public boolean CreateDeserializer(byte[] bytes) {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        // The length comes from the array itself, so the API always gets the whole buffer; a null
        // array throws NullPointerException here instead of reaching the API.
        return api.CreateDeserializer(bytes, bytes.length);
    }

    @Override
    public boolean CreateSerializer() {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        return api.CreateSerializer();
    }

    @Override
    public byte DeserializeByte() {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        return api.DeserializeByte();
    }

    @Override
    public int DeserializeInt() {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        return api.DeserializeInt();
    }

    @Override
    public long DeserializeLong() {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        return api.DeserializeLong();
    }

    @Override
    public int DeserializeSeek(int offset) {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        return api.DeserializeSeek(offset);
    }

    @Override
    public short DeserializeShort() {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        return api.DeserializeShort();
    }

    @Override
    public int DeserializeSize() {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        return api.DeserializeSize();
    }

    @Override
    public int DeserializeSkip(int bytes) {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        return api.DeserializeSkip(bytes);
    }

    @Override
    public String DeserializeString(int offset) {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        return api.DeserializeString(offset);
    }

    @Override
    public int DeserializeTellPos() {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        return api.DeserializeTellPos();
    }

    @Override
    public int DeserializeUInt16() {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        return api.DeserializeUInt16();
    }

    @Override
    public long DeserializeUint() {
        // The interface method is spelled DeserializeUint, but the API method it calls is
        // DeserializeUInt.
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        return api.DeserializeUInt();
    }

    @Override
    public boolean DestroyDeserializer() {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        return api.DestroyDeserializer();
    }

    @Override
    public boolean DestroySerializer() {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        return api.DestroySerializer();
    }

    @Override
    public boolean GetMyBalance(long seqId, int accountId) {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        return api.GetMyBalance(seqId, accountId);
    }

    @Override
    public boolean GetTelviVexList(long seqId, int accountId) {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        return api.GetTelviVexList(seqId, accountId);
    }

    @Override
    public boolean GetSMSGateway(long seqId, int accountId, Vector<String> vector) {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        return api.GetSMSGateway(seqId, accountId, vector);
    }

    @Override
    public boolean GetSMSGatewayEx(long seqId, int accountId, int countryCode, String phone, String host, int naptr_flag, int timerout,
                                   int retry, String ext, String userId) {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        return api.GetSMSGatewayEx(seqId, accountId, countryCode, phone, host, naptr_flag, timerout,
                retry, ext, userId);
    }

    @Override
    public byte[] GetSerializeResult() {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        return api.GetSerializeResult();
    }

    @Override
    public boolean GetVirtualProductList(long seqId, int accountId, int countryCode, int productType, String phone, String userMail, String lang) {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        return api.GetVirtualProductList(seqId, accountId, countryCode, productType, phone,
                userMail, lang);
    }

    @Override
    public boolean LockSelectedNumber(long seqId, int accountId, int countryCode, int areCode, String phone, int opertorId) {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        return api.LockSelectedNumber(seqId, accountId, countryCode, areCode, phone, opertorId);
    }

    @Override
    public boolean OrderTelviVex(long seqId, int accountId, OrderTelviVexParam param) {
        // Thirteen slots, read by position: 0 and 1 are country and area code, 2 to 4 phone type
        // and payment, 5 to 8 the four flags, 9 and 10 the forwarding country and destination
        // codes, 11 isSpecialNumber and 12 callPlanId.
        int[] params = new int[13];

        params[0] = param.countryCode;
        params[1] = param.areaCode;
        params[2] = param.phoneType;
        params[3] = param.payType;
        params[4] = param.payYears;
        params[5] = param.primaryFlag;
        params[6] = param.silentFlag;
        params[7] = param.suspendFlag;
        params[8] = param.callForwardFlag;
        params[9] = param.forwardCountryCode;
        params[10] = param.forwardDestCode;
        params[11] = param.isSpecialNumber;
        params[12] = param.callPlanId;

        // Traced before the request, so the line is written whether the API returns true or false.
        // Null string fields show as text, for example coupon:null. displayName, forwardNumber,
        // providerId and packageServiceId are not traced.
        CMJTracer.i("OrderTelviVex", "phone:" + param.phoneNumber
                + ", countryCode:" + param.countryCode
                + ", formerPhone:" + param.formerPhoneNumber
                + ", coupon:" + param.coupon
                + ", phoneType:" + param.phoneType
                + ", payType:" + param.payType
                + ", payYears:" + param.payYears
                + ", callPlanId:" + param.callPlanId
                + ", isSpecialNumber:" + param.isSpecialNumber);

        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        // String fields and providerId/packageServiceId follow accountId as separate arguments,
        // and the 13-slot array comes last.
        return api.OrderTelviVex(seqId,
                accountId,
                param.phoneNumber,
                param.coupon,
                param.formerPhoneNumber,
                param.displayName,
                param.forwardNumber,
                param.providerId,
                param.packageServiceId,
                params);
    }

    @Override
    public boolean OrderVoiceMail(long seqId, int accountId, int csr_category, int userKind, String vms_account, int vms_type) {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        return api.OrderVoiceMail(seqId, accountId, csr_category, userKind, vms_account, vms_type);
    }

    @Override
    public boolean TelviVexSetting(long seqId, int accountId, TelviVexSettingParam param) {
        // Nine fixed slots in native order, separate from the OrderTelviVex layout even where
        // field names match. The string fields go as separate arguments.
        int[] params = new int[9];

        params[0] = param.primaryFlag;
        params[1] = param.silentFlag;
        params[2] = param.suspendFlag;
        params[3] = param.callForwardFlag;
        params[4] = param.forwardCountryCode;
        params[5] = param.forwardDestCode;
        params[6] = param.useVoicemail;
        params[7] = param.defaultGreetings;
        params[8] = param.autoSMSReply;

        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        return api.TelviVexSetting(seqId,
                accountId,
                param.phoneNumber,
                param.displayName,
                param.forwardNumber,
                param.voicemailId,
                param.autoSMSContent,
                param.filterSetting,
                params);
    }

    @Override
    public boolean RebindPhoneNumToCallPlan(long seqId, int accountId, int areaId, int opertor, String number, int reason, int countryId, boolean setPrimary) {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        // Calls the same API method as the ten-argument overload, filling googleToken with null
        // and googleTokenType with -1.
        return api.RebindPhoneNumToCallPlan(seqId, accountId, areaId, opertor, number, reason, countryId, setPrimary,
                null, -1);
    }

    @Override
    public boolean RequestNXXList(long seqId, int accountId, int userId, int questionId) {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        return api.RequestNXXList(seqId, accountId, userId, questionId);
    }

    @Override
    public boolean RequestTelviVex(long seqId, int accountId, int limit, int page, int method, Vector<String> signConfig, int level) {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        // This overload always sends debug as false, while the six-argument overload further down
        // fixes the Vector and level instead.
        return api.RequestTelviVex(seqId, accountId, limit, page, method, false, signConfig, level);
    }

    @Override
    public boolean RequestSpecialNumberList(long seqId, int accountId, int offset, String countryCode, int dialNum) {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        return api.RequestSpecialNumberList(seqId, accountId, offset, countryCode, dialNum);
    }

    @Override
    public boolean ResignCallRecordingURL(long seqId, int accountId, String walletId) {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        return api.ResignCallRecordingURL(seqId, accountId, walletId);
    }

    @Override
    public boolean SendUDPPingRequest(String ip, int port, int reponse_recv) {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        // The one request here without a sequence id or account id; only the address, port and
        // reponse_recv reach the API.
        return api.SendUDPPingRequest(ip, port, reponse_recv);
    }

    /**
     * Java picks among the five Serialize overloads by static type: Serialize(7) runs the int
     * version, Serialize((byte) 7) this one and Serialize(7L) the long one, so adding or dropping
     * a cast changes which API method is called.
     */
    @Override
    public int Serialize(byte value) {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        return api.Serialize(value);
    }

    @Override
    public int SerializeSeek(int NumberId) {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        return api.SerializeSeek(NumberId);
    }

    @Override
    public int SerializeSize() {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        return api.SerializeSize();
    }

    @Override
    public int SerializeTellPos() {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        return api.SerializeTellPos();
    }

    @Override
    public int SerializeUInt16(int filename) {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        return api.SerializeUInt16(filename);
    }

    @Override
    public int SerializeUint(long NumberId) {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        // Takes a long but, like the other serialize calls, returns the API's int result.
        return api.SerializeUint(NumberId);
    }

    @Override
    public boolean TrialCallPlan(long seqId, int accountId, String phone) {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        // Always passes an empty string as the fourth API argument; callers of this method cannot
        // set it.
        return api.TrialCallPlan(seqId, accountId, phone, "");
    }

    @Override
    public int Serialize(short value) {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        return api.Serialize(value);
    }

    @Override
    public int Serialize(int index) {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        return api.Serialize(index);
    }

    @Override
    public int Serialize(long len) {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        return api.Serialize(len);
    }

    @Override
    public int Serialize(String s) {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        return api.Serialize(s);
    }

    @Override
    public boolean RebindPhoneNumToCallPlan(long seqId, int accountId, int areaId, int opertor, String number, int reason,
    		int countryId, boolean setPrimary, String googleToken, int googleTokenType) {
        JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
        // Every argument, including the token pair, is forwarded in the order received.
        return api.RebindPhoneNumToCallPlan(seqId, accountId, areaId, opertor, number, reason, countryId, setPrimary,
        		                            googleToken, googleTokenType);
    }

  	@Override
  	public boolean RequestTelviVex(long seqId, int accountId, int limit, int page, int method, boolean debug) {
  		JucoreAdpApi api = Jucore.getInstance().getJucoreAdpApi();
  	    // Builds a new empty Vector on each call, so calls never share one, and sends level 0 with
  	    // the caller's debug flag.
  	    return api.RequestTelviVex(seqId, accountId, limit, page, method, debug, new Vector<String>(), 0);
  	}

}
