package ws.cysano.im.JucoreAdp.BriveTo;

import java.util.Vector;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ApplyPSTNCallRequestResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetSMSGatewayResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetVirtualProductResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.MyBalanceInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.OrderTelviVexResult;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneInfoCanApply;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneList;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ResignCallRecordURLResponse;

public interface IBriveToCallback {
	public boolean OnApplyPSTNCallRequestResponse(long cookie, int tag, int retCode, String retText, ApplyPSTNCallRequestResponse resp);
	public boolean OnCheckNumberStatusResponse(long cmdCookie, int commandTag, int errCode, String errReason);
	public boolean OnGetMyBalanceResponse(long cmdCookie, int commandTag, int errCode, String errReason, MyBalanceInfo myBalanceInfo);
	public boolean OnGetTelviVexListResponse(long cmdCookie, int commandTag, PrivatePhoneList myPrivatePhoneList, int errCode, String errReason);
	public boolean OnGetSMSGatewayResponse(long cmdCookie, int commandTag, int errCode, String errReason, GetSMSGatewayResponse resp);
	public boolean OnGetVirtualProductListResponse(long cmdCookie, int commandTag, int errCode, String errReason, GetVirtualProductResponse dtProductList);
	public boolean OnLockSelectedNumberResponse(long cmdCookie, int commandTag, int errCode, String errReason);
	public boolean OnOrderTelviVexResponse(long cmdCookie, int commandTag, OrderTelviVexResult myPrivatePhoneobj, int errCode, String errReason);
	public boolean OnTelviVexSettingResponse(long cmdCookie, int commandTag, int errCode, String errReason);
	public boolean OnRebindPhoneNumToCallPlanResponse(long cmdCookie, int commandTag, int errCode, String errReason, int callPlanIDRebindTo, int orderNumberErrCode, int orderNumberPayFlag, double orderNumberRewardTime, String orderNumberCouponId);
	public boolean OnRequestNXXListResponse(long cmdCookie, int commandTag, int[] xxxList, int errCode, String errReason, int areaCode);
	public boolean OnRequestTelviVexResponse(long cmdCookie, int commandTag, Vector<PrivatePhoneInfoCanApply> phones, int errCode, String errReason, int freeChance);
	public boolean OnRequestSpecialNumberListResponse(long cmdCookie, int commandTag, Vector<PrivatePhoneInfoCanApply> phones, int errCode, String errReason, int freeChance);
	public boolean OnResignCallRecordURLResponse(long cmdCookie, int commandTag, int reason, String message, ResignCallRecordURLResponse dtReCallRecordUrl);
	public boolean OnTrialCallplanResponse(long cmdCookie, int commandTag, int errCode, String errReason, Vector<Callplan> plans);
	public boolean OnUdpPingConfirm(int pingTag, int pingTime, int arriveTime);
	public boolean SetVirtuanNumberSMSKey(byte[] keyCache);
	public boolean OnOrderVoicemailResponse(long cmdCookie, int commandTag, int errCode, String errReason, String voicemailUrl, double voicemailDuration);
}
