/*
 * Declares the operations that BriveToInstance forwards to the adapter API: account requests that
 * return a boolean, plus serialize and deserialize calls that take no handle and so act on state
 * held behind that API. RebindPhoneNumToCallPlan, RequestTelviVex and Serialize are overloaded,
 * and the overload chosen decides which arguments the implementation fills in itself.
 */
package ws.cysano.im.JucoreAdp.BriveTo;

import java.util.Vector;

import ws.cysano.im.JucoreAdp.Types.DataStructs.ApplyPSTNCallRequestParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.OrderTelviVexParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.TelviVexSettingParam;

public interface IBriveToInstance {
    boolean ApplyPSTNCallRequest(long seqId, int accountId, ApplyPSTNCallRequestParam param);

    boolean CheckNumberStatus(long seqId, int accountId, int countryId, int areaId, int orderType, String numberId);

    /**
     * Takes only the bytes, because the implementation takes the length from the array.
     */
    boolean CreateDeserializer(byte[] bytes);

    boolean CreateSerializer();

    byte DeserializeByte();

    int DeserializeInt();

    long DeserializeLong();

    int DeserializeSeek(int offset);

    short DeserializeShort();

    int DeserializeSize();

    int DeserializeSkip(int bytes);

    String DeserializeString(int offset);

    int DeserializeTellPos();

    int DeserializeUInt16();

    long DeserializeUint();

    boolean DestroyDeserializer();

    boolean DestroySerializer();

    boolean GetMyBalance(long seqId, int accountId);

    boolean GetTelviVexList(long seqId, int accountId);

    boolean GetSMSGateway(long seqId, int accountId, Vector<String> vector);

    boolean GetSMSGatewayEx(long seqId, int accountId, int countryCode, String phone, String host,
                            int naptr_flag, int timerout, int retry, String ext, String userId);

    byte[] GetSerializeResult();

    boolean GetVirtualProductList(long seqId, int accountId, int countryCode, int productId,
                                  String phone, String userMail, String lang);

    boolean LockSelectedNumber(long seqId, int accountId, int countryCode, int areCode, String phone, int opertorId);

    boolean OrderTelviVex(long seqId, int accountId, OrderTelviVexParam param);

    boolean OrderVoiceMail(long seqId, int accountId, int csr_category, int userKind, String vms_account, int vms_type);

    boolean TelviVexSetting(long seqId, int accountId, TelviVexSettingParam param);

    /**
     * Arguments reach the API by position; the implementation names them areaId, opertor, number,
     * reason, countryId and setPrimary. This form sends null and -1 for the token pair.
     */
    boolean RebindPhoneNumToCallPlan(long seqId, int accountId, int operation, int phoneNum, String countryCode, int appstore, int provisionId, boolean public_class);
    boolean RebindPhoneNumToCallPlan(long seqId, int accountId, int operation, int phoneNum,
    		String countryCode, int appstore, int provisionId, boolean public_class, String googleToken, int googleTokenType);

    boolean RequestNXXList(long seqId, int accountId, int userId, int questionId);

    /**
     * The implementation always sends debug as false here, while the boolean overload below sends
     * an empty Vector and level 0.
     */
    boolean RequestTelviVex(long seqId, int accountId, int limit, int page, int method, Vector<String> signCongfig, int level);

    boolean RequestTelviVex(long seqId, int accountId, int limit, int page, int method, boolean debug);

    boolean RequestSpecialNumberList(long seqId, int accountId, int offset, String countryCode, int dialNum);

    boolean ResignCallRecordingURL(long seqId, int accountId, String walletId);

    boolean SendUDPPingRequest(String ip, int port, int reponse_recv);

    /**
     * Chosen by static type, so a byte, int, long, String or short argument each reaches a
     * different API overload.
     */
    int Serialize(byte value);

    int Serialize(int index);

    int Serialize(long len);

    int Serialize(String filename);

    int Serialize(short index);

    int SerializeSeek(int NumberId);

    int SerializeSize();

    int SerializeTellPos();

    int SerializeUInt16(int filename);

    int SerializeUint(long NumberId);

    /**
     * The implementation adds a fixed empty-string argument after phone.
     */
    boolean TrialCallPlan(long seqId, int accountId, String phone);
}
