/*
 * Handles server replies for phone-number, calling-plan, SMS-gateway, product and outbound PSTN
 * call requests. Each reply becomes local database writes, session state and broadcasts limited to
 * this app's package. Most callbacks follow one pattern: build an Intent for an action, set its
 * package, attach errCode, command tag and usually the cookie, save successful data through
 * TelviVexTableOperation or BriveToStore, send the broadcast, then log through writeLog. The
 * command tag picks the path in several callbacks: 22 leads to the gift actions, 23 also notifies
 * TrialNumberManager, and 1 fills the verified code list. The PSTN reply is the one multi-step
 * flow: validate, store the transaction id, build a call request from the SIP providers, encode it
 * and hand it to PstnCallManager.
 */
package ws.cysano.im.JucoreAdp.CbImplement;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import app.briveto.codec.ChatGroupNotifier;
import app.analytics.DtAnalytics;
import app.backup.db.CloudPackageStore;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.ChatGroupTable;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.BriveToStore;
import app.call.quality.NetworkPacketRecord;
import app.chat.secretary.SecretaryAlarms;
import app.telvivex.gateway.TelviVexGateway;
import app.session.UserSession;
import app.plan.Base64Util;
import app.plan.RsaCipher;
import app.billing.android.CallPlanState;
import voicemail.download.VoiceMailDownloader;
import app.config2.AppContextHolder;
import app.phone.number.CallMessageCodec;
import app.phone.number.PhoneNumberParser;
import app.alert.PhoneExpireAlarm;
import app.telvivex.gift.FreeChanceHelper;
import app.telvivex.gift.PhoneNumberGiftController;
import app.plan.number.AreaCodePreselector;
import app.plan.number.CallplanManager;
import app.plan.number.TrialNumberManager;
import app.pstn.call.PstnCallHandler;
import app.pstn.call.PstnCallManager;
import app.telvivex.protocol.CodeRecord;
import app.telvivex.protocol.PhoneServiceRecord;
import app.telvivex.protocol.SessionSnapshot;
import app.util.Logger;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ApplyPSTNCallRequestResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetSMSGatewayResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetVirtualProductResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.MyBalanceInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.OrderTelviVexResult;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PSTNPGSInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneInfoCanApply;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneList;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ResignCallRecordURLResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SIPProviderInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SMSGatewayItem;
import ws.cysano.im.JucoreAdp.Types.DataStructs.VirtualProduct;
import ws.cysano.im.JucoreAdp.BriveTo.IBriveToCallback;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.OrderTelviVexResultBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.telvivex.bean.VirtualProductBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.call.network.qulity.CMNetworkQulityMonitor;

/**
 * Implements the callback interface, so each method runs when the matching reply arrives. The
 * boolean each returns is mostly errCode == 0. OnResignCallRecordURLResponse, OnUdpPingConfirm and
 * SetVirtuanNumberSMSKey always return false.
 */
public class BriveToCallback implements IBriveToCallback {
    private static final String TAG = "BriveToCallback";

    /**
     * Writes one log line per reply. A status of 0 is logged as info with the word success; any
     * other value is logged as an error with the code and the reason text.
     */
    private void writeLog(String api, int status, String message) {
        if (status == 0) {
            Logger.logInfo(TAG, api + " success");
        } else {
            Logger.logError(TAG, api + " faiulure. errCode:" + status + " = errReason: " + message);
        }
    }

    /**
     * Checks the reply in order: the two special return codes, then the gateway list, then the
     * transaction id and agent id. Each failure posts a call state through PstnCallHandler and
     * returns false. Only retCode 0 builds and sends a call request. A different nonzero code that
     * passes the checks stores the transaction id, posts no call state and returns false.
     */
    @Override
    public boolean OnApplyPSTNCallRequestResponse(long cookie, int tag, int retCode, String retText, ApplyPSTNCallRequestResponse resp) {
        boolean ret = false;
        Logger.logInfo("OnApplyPSTNCallRequestResponse", "errCode:" + retCode);
        if (retCode == 431) {//need recharge
            Logger.logInfo("OnApplyPSTNCallRequestResponse", "need recharge");
            DtAnalytics.trackLabeledEvent("category_tel", "pstn_call_apply_fail", String.valueOf(retCode));
            PstnCallHandler pstnCallHandler = new PstnCallHandler();
            pstnCallHandler.postCallStateSeven();
            return false;
        } else if (retCode == 4) {// phone number blocked
            Logger.logInfo("OnApplyPSTNCallRequestResponse", "phone number blocked");
            DtAnalytics.trackLabeledEvent("category_tel", "pstn_call_apply_fail", String.valueOf(retCode));
            PstnCallHandler pstnCallHandler = new PstnCallHandler();
            pstnCallHandler.postCallStateFive();
            return false;
        }

        // An empty gateway list and a bad first gateway share call state six. They get different
        // analytics labels, 100 and 101, so the two cases can be told apart.
        Vector<PSTNPGSInfo> pgsList = resp.pgsList;
        if (pgsList == null || pgsList.isEmpty()) {
            Logger.logInfo("OnApplyPSTNCallRequestResponse", "pgsList is null");
            DtAnalytics.trackLabeledEvent("category_tel", "pstn_call_apply_fail", String.valueOf(100));
            PstnCallHandler pstnCallHandler = new PstnCallHandler();
            pstnCallHandler.postCallStateSix();
            return false;
        }
        PSTNPGSInfo pstnpgs = pgsList.get(0);

        if ((resp.transactionId <= 0) || (pstnpgs.agentId.length() <= 0)) {
            DtAnalytics.trackLabeledEvent("category_tel", "pstn_call_apply_fail", String.valueOf(101));
            PstnCallHandler pstnCallHandler = new PstnCallHandler();
            pstnCallHandler.postCallStateSix();
            return false;
        }

        // The transaction id is written to the shared session snapshot before retCode is tested.
        // This happens for any reply that reaches this point, not only for successful ones.
        SessionSnapshot stateSnapshot = UserSession.getInstance().statusStore;
        stateSnapshot.transactionId = resp.transactionId;
        if (retCode == 0) {
            DtAnalytics.trackEventNoLabel("category_tel", "pstn_call_apply_success");
            PhoneServiceRecord callRequest = new PhoneServiceRecord();
            callRequest.mediaType = 5;
            callRequest.requestType = 13;
            callRequest.appPackage = "com.kexing.im";
            callRequest.headerVersion = 2;
            callRequest.headerMode = 1;
            callRequest.headerFlags = 0;

            // The dialled number comes from the session snapshot, which the outgoing request
            // filled in. For special countries the separated form is used only when it is
            // non-empty; otherwise the number keeps its raw form.
            String calledNumber = stateSnapshot.calledNumber;

            if (app.phone.PhoneNumberUtils.isSpecialCountry(stateSnapshot.calledCountryCode)) {
                String countryAndNum = app.phone.PhoneNumberUtils.getSeparatedNumber(calledNumber);
                if (!TextUtil.isEmpty(countryAndNum)) {
                    calledNumber = countryAndNum;
                }
            } else {
                PhoneNumberParser parser = new PhoneNumberParser();
                calledNumber = parser.toParsedString(calledNumber);
            }

            if (calledNumber != null) {
                callRequest.calledNumber = calledNumber;
                callRequest.calledNumberLength = calledNumber.length();
            } else {
                Logger.logError("BriveToCallback", "callernumber is null");
            }

            callRequest.userId = UserSession.getInstance().getSettingsStore().userId;

            // The flag depends on the device locale's country code, not its language. A locale
            // whose country is CN gives 1, every other locale gives 0.
            Configuration configuration = UserSession.getInstance().getAppContext().getResources().getConfiguration();
            String language = configuration.locale.getCountry();
            if ("CN".equalsIgnoreCase(language))
                callRequest.chinaLocale = 1;
            else
                callRequest.chinaLocale = 0;

            // The request needs at least one SIP provider. Index 0 supplies the caller-id
            // restriction and the country code, so an empty list stops the call with state six.
            if (pstnpgs.sipProviderList.size() == 0) {
                PstnCallHandler pstnCallHandler = new PstnCallHandler();
                pstnCallHandler.postCallStateSix();
                return false;
            }
            SIPProviderInfo sipProviderInfo = pstnpgs.sipProviderList.get(0);
            // Joins the first provider's destination code and remaining number with a pipe. For
            // example, destCode 44 and remainNum 7 give "44|7".
            String callerIdRestr = sipProviderInfo.phoneInfo.destCode + "|" + sipProviderInfo.phoneInfo.remainNum;
            callRequest.callerIdRestr = callerIdRestr;
            callRequest.callerIdRestrLength = callRequest.callerIdRestr.length();

            callRequest.transactionId = resp.transactionId;
            callRequest.securityToken = resp.securityToken;
            callRequest.securityTokenLength = callRequest.securityToken.length();
            // The balance is scaled by 10000 and truncated to a long, so 1.23456 becomes 12345.
            // The two notify times are cast to short and keep only the low 16 bits of larger
            // values.
            callRequest.balance = (long) (resp.balance * 10000);
            callRequest.timeToNotifyCharge = (short) resp.pgsCfgTimeToNotifyCharge;
            callRequest.timeToNotifyBalanceExhausted = (short) resp.pgsCfgTimeToNotifyBalanceExhausted;
            callRequest.callType = 1;
            // Integer.valueOf throws NumberFormatException if the country code is not numeric.
            // Nothing in this method catches it.
            callRequest.countryCode = Integer.valueOf(sipProviderInfo.phoneInfo.countryCode);
            callRequest.routeType = 1;
            callRequest.extraFlags = 0;

            // The count is narrowed to a byte, so it matches the list only up to 127 providers.
            // The loop below still adds every provider to codes.
            callRequest.codeCount = (byte) pstnpgs.sipProviderList.size();

            int len = pstnpgs.sipProviderList.size();
            // Turns each SIP provider, in order, into one CodeRecord. The record holds the
            // provider id, server address, full phone number and codec, and each string's length
            // is stored next to it for the encoder.
            for (int i = 0; i < len; i++) {
                CodeRecord item = new CodeRecord();
                SIPProviderInfo sipProviderInfoItem = pstnpgs.sipProviderList.get(i);

                item.sipId = sipProviderInfoItem.sipId;
                item.serverAddress = sipProviderInfoItem.sipServerAddress;
                item.serverAddressLength = item.serverAddress.length();
                item.phoneNumber = sipProviderInfoItem.phoneInfo.fullNumber;
                item.phoneNumberLength = item.phoneNumber.length();
                item.codec = sipProviderInfoItem.codec;

                callRequest.codes.add(item);
            }

            // The message id is allocated before encoding because the encoded XML carries it, and
            // the same id is then passed to sendCallRequest.
            long msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
            CallMessageCodec encoder = new CallMessageCodec();
            String xmlPayload = encoder.encodeCallRequest(callRequest, msgId);

            // agentId was only checked to be non-empty above. A value that is not a number is
            // caught here and ends the call with state six.
            Long agentId = 0L;
            try {
                agentId = Long.parseLong(pstnpgs.agentId);
            } catch (Exception e) {
                PstnCallHandler pstnCallHandler = new PstnCallHandler();
                pstnCallHandler.postCallStateSix();
                return false;
            }

            // An agent id of exactly 0 sends nothing, but the retCode check below still returns
            // true in that case.
            if (agentId != 0) {
                PstnCallManager pstnCallMng = new PstnCallManager();
                pstnCallMng.sendCallRequest(xmlPayload, msgId, agentId, resp.transactionId, 8);
                ret = true;
            }
        }

        if (retCode == 0) {
            ret = true;
        }

        return ret;
    }

    /**
     * Forwards the number check result as a broadcast. "result" carries a boolean success flag,
     * and "errCode" carries the raw code.
     */
    @Override
    public boolean OnCheckNumberStatusResponse(long cmdCookie, int commandTag, int errCode, String errReason) {
        Intent intent = new Intent("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER");
        intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
        intent.putExtra("result", errCode == 0);
        intent.putExtra("errCode", errCode);
        intent.putExtra("command_tag", commandTag);
        UserSession.getInstance().getAppContext().sendBroadcast(intent);

        writeLog("OnCheckNumberStatusResponse", errCode, errReason);
        return errCode == 0;
    }

    @Override
    public boolean OnGetMyBalanceResponse(long cmdCookie, int commandTag, int errCode, String errReason, MyBalanceInfo myBalanceInfo) {

        Intent intent = new Intent("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
        intent.putExtra("cmdCookie", (int) cmdCookie);
        intent.putExtra("command_tag", commandTag);
        intent.putExtra("errCode", errCode);
        if (errCode == 0) {
            Context ctx = UserSession.getInstance().getAppContext();
            CloudPackageStore.saveCloudPackage(ctx, myBalanceInfo.validPackageList, myBalanceInfo.expiredPackageList);
            myBalanceInfo.setCanBuySubsProductId(ctx);
            intent.putExtra("result", true);
            // With no plan list, call plans are disabled and an empty list is passed to
            // insertCallPlans with the same true flag as the normal branch. This clears the user's
            // stored plans.
            if (myBalanceInfo.thePlansList == null) {
                Logger.logInfo(TAG, "OnGetMyBalanceResponse, no plan");

                CallPlanState.getInstance().setEnabled(false);
                TelviVexTableOperation.insertCallPlans(String.valueOf(UserSession.getInstance().getCurrentUserId()), new ArrayList<Callplan>(), true);
            } else {
                Logger.logInfo(TAG, "OnGetMyBalanceResponse, plan num:" + myBalanceInfo.thePlansList.size());

                CallPlanState.getInstance().setEnabled(true);
                // Order matters here. The iOS subscription plans are converted and the expired
                // plans merged into thePlansList before it is saved. The phone numbers' plan ids
                // are updated only after the new plans are in the table.
                myBalanceInfo.convertIosSubPlan();
                CallplanManager.getInstance().mergeCallplans(myBalanceInfo.expiredPlansList, myBalanceInfo.thePlansList);
                TelviVexTableOperation.insertCallPlans(String.valueOf(UserSession.getInstance().getCurrentUserId()), myBalanceInfo.thePlansList, true);
                SecretaryAlarms.checkVirtualNumbers(UserSession.getInstance().getAppContext());
                TelviVexTableOperation.updatePhoneNumbersCallPlanId(String.valueOf(UserSession.getInstance().getCurrentUserId()), myBalanceInfo.thePlansList);
            }
            TelviVexTableOperation.updateAllPhoneStatus(String.valueOf(UserSession.getInstance().getCurrentUserId()));
        }
        UserSession.getInstance().getAppContext().sendBroadcast(intent);
        PhoneNumberGiftController.getInstance().onGetMyBalanceCallBack(commandTag, errCode, cmdCookie);

        writeLog("OnGetMyBalanceResponse", errCode, errReason);
        return (errCode == 0);
    }

    @Override
    public boolean OnGetTelviVexListResponse(long cmdCookie, int commandTag, PrivatePhoneList myPrivatePhoneList, int errCode, String errReason) {
        if (myPrivatePhoneList != null) {
            UserSession.getInstance().setCountryCode(myPrivatePhoneList.coupon);
        }
        // Cookies of 10000 or more mark a reply to a payment-return lookup rather than an ordinary
        // list request. That path decodes a phone number from the cookie and tag and settles the
        // matching order before the normal list handling runs.
        if (cmdCookie >= 10000) {
            Intent intent = new Intent("ws.cysano.im.model.constant.RETURN_FOR_PAYPAL");
            intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
            // the cookie and all but the last digit of the tag form the phone number; the last digit is the real tag
            String end = String.valueOf(commandTag).substring(0, String.valueOf(commandTag).length() - 1);
            String phoneNumber = String.valueOf(cmdCookie) + end;
            commandTag = Integer.parseInt(String.valueOf(commandTag).substring(end.length()));


            Logger.logInfo(TAG, "22end=" + end + ",phoneNumber=" + phoneNumber + ", commandTag=" + commandTag);
            PhoneBean phoneBean = TelviVexTableOperation.queryActivePhoneBean(String.valueOf(UserSession.getInstance().getCurrentUserId()), phoneNumber);
            Logger.logInfo(TAG, "33end=" + (phoneBean == null));
            if (phoneBean != null) {
                boolean hasTradeNo = TelviVexTableOperation.hasTradeNoForPhone(String.valueOf(UserSession.getInstance().getCurrentUserId()), phoneNumber);
                Logger.logInfo(TAG, "OnGetTelviVexListResponse, isRenew:" + hasTradeNo);

                // A saved trade number marks a renewal. Status -1 keeps the phone row unchanged
                // and leaves "result" unset. A new order instead becomes status 2 with the coupon
                // as plan name, or status 3 when there is no coupon.
                if (hasTradeNo) { //renew
                    phoneBean.status = -1;
                } else {
                    if (myPrivatePhoneList != null && !TextUtil.isEmpty(myPrivatePhoneList.coupon)) {
                        phoneBean.status = 2;
                        phoneBean.planName = myPrivatePhoneList.coupon;
                    } else {
                        phoneBean.status = 3;
                    }
                }

                if (phoneBean.status != -1) {
                    intent.putExtra("result", true);
                    TelviVexTableOperation.updatePhoneBean(String.valueOf(UserSession.getInstance().getCurrentUserId()), phoneBean);
                }
                intent.putExtra("phone_number", phoneBean.phoneNumber);
                // The trade record for this phone's plan code and description is removed in both
                // the renew and the new-order case, so the same order is not settled twice.
                TelviVexTableOperation.deleteTradeNoByProductAndPayment(phoneBean.planCode, phoneBean.planDescription);
            } else {
                // With no active phone matching the decoded number, the reply gets order status 3
                // and every trade number stored for the user is removed.
                intent.putExtra("orderStatus", 3);
                TelviVexTableOperation.deleteTradeNosByUser(String.valueOf(UserSession.getInstance().getCurrentUserId()));
            }
            intent.putExtra("cmdCookie", (int) cmdCookie);
            intent.putExtra("command_tag", commandTag);
            UserSession.getInstance().getAppContext().sendBroadcast(intent);
        }
        // Local tables are rewritten only for a successful reply while a user is logged in. A null
        // or missing list is treated as an empty one and passed to insertPhoneItems as an empty
        // list.
        if (errCode == 0 && UserSession.getInstance().getCurrentUserId() != 0) {
            if (myPrivatePhoneList != null && myPrivatePhoneList.a_phone_list != null) {
                Logger.logInfo("OnGetPrivateNumberListResponse2", "phoneList.coupon:" + myPrivatePhoneList.coupon);
                Logger.logInfo("OnGetTelviVexListResponse", "a_phone_list.size:" + myPrivatePhoneList.a_phone_list.size());
                TelviVexTableOperation.insertPhoneItems(String.valueOf(UserSession.getInstance().getCurrentUserId()), myPrivatePhoneList.a_phone_list, false, true);

                // Only a non-empty reply also updates BriveToStore and schedules expiry
                // alarms. The empty branch only rechecks alarms.
                BriveToStore.saveNumbers(myPrivatePhoneList.a_phone_list);
                PhoneExpireAlarm phoneExpireAlarm = new PhoneExpireAlarm();
                phoneExpireAlarm.scheduleExpireAlarms(myPrivatePhoneList.a_phone_list);
            } else {
                if (myPrivatePhoneList != null)
                    Logger.logInfo("OnGetPrivateNumberListResponse1", "phoneList.coupon:" + myPrivatePhoneList.coupon);
                Logger.logInfo("OnGetTelviVexListResponse", "a_phone_list.size: 0");
                TelviVexTableOperation.insertPhoneItems(String.valueOf(UserSession.getInstance().getCurrentUserId()), new ArrayList<>(), false, true);
                SecretaryAlarms.checkVirtualNumbers(UserSession.getInstance().getAppContext());
            }
            // Runs after either branch, so phone status is recomputed from the tables that were
            // just written.
            TelviVexTableOperation.updateAllPhoneStatus(String.valueOf(UserSession.getInstance().getCurrentUserId()));
        }
        // This list broadcast goes out for every reply, including failures and the payment-return
        // path. On that path commandTag already holds the decoded last digit.
        Intent intent = new Intent("ws.cysano.im.model.constant.GET_MY_PRIVATE_NUMBERS");
        intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
        intent.putExtra("cmdCookie", (int) cmdCookie);
        intent.putExtra("command_tag", commandTag);
        intent.putExtra("result", errCode == 0);
        intent.putExtra("errCode", errCode);
        UserSession.getInstance().getAppContext().sendBroadcast(intent);
        if (22 == commandTag) {
            PhoneNumberGiftController.getInstance().onGetTelviVexListCallBack(commandTag, errCode, cmdCookie);
        }

        writeLog("OnGetTelviVexListResponse", errCode, errReason);
        return errCode == 0;
    }

    @Override
    public boolean OnGetSMSGatewayResponse(long cmdCookie, int commandTag, int errCode, String errReason, GetSMSGatewayResponse resp) {
        if (resp == null){
            return false;
        }

        if (errCode == 0) {
            Vector<SMSGatewayItem> gatewayList = resp.gatewayList;
            if (gatewayList != null && !gatewayList.isEmpty()) {
                SMSGatewayItem smsGateway = gatewayList.get(0);
                if (smsGateway == null) {
                    return false;
                } else {
                    Logger.logInfo(TAG, "OnGetSMSGatewayResponse = " + smsGateway.phoneNumber + " PPids = " + smsGateway.gatewayPrimaryPids
                            + " backupPids" + smsGateway.gatewayBackupPids + " myphoneNum = " + smsGateway.myPhoneNumber);
                    TelviVexGateway pnGateway = new TelviVexGateway();
                    // The gateway fields are copied across in this fixed pairing: primary to
                    // gatewayTime, primary pids to gatewayCode, backup to gatewayId, backup pids
                    // to gatewayNumber. Code that reads TelviVexGateway depends on this mapping.
                    pnGateway.gatewayTime = smsGateway.gatewayPrimary;
                    pnGateway.gatewayCode = smsGateway.gatewayPrimaryPids;
                    pnGateway.gatewayId = smsGateway.gatewayBackup;
                    pnGateway.gatewayNumber = smsGateway.gatewayBackupPids;

                    String phoneNumber = ""; /* virtual number */
                    String myPhone = "";     /* phone number */
                    if (!TextUtil.isEmpty(smsGateway.phoneNumber)) {
                        // The virtual number is stored with its pipe separators removed, so
                        // "1|555" becomes "1555". The user's own number keeps only its digits.
                        phoneNumber = smsGateway.phoneNumber.replace("|", "");
                    }
                    if (!TextUtil.isEmpty(smsGateway.myPhoneNumber)) {
                        myPhone = app.briveto.codec.PhoneNumberUtils.keepDigits(smsGateway.myPhoneNumber);
                    }

                    // Update first, insert if nothing matched. With the user's own number known,
                    // rows are matched on both numbers; without it, on the virtual number alone.
                    if (!TextUtil.isEmpty(myPhone)) {
                        boolean updateSuc = BriveToStore.updateGatewayByData(pnGateway, phoneNumber, myPhone);
                        if (!updateSuc)
                            BriveToStore.insertBriveToWithData(pnGateway, true, phoneNumber, myPhone);
                    } else {
                        boolean updateSuc = BriveToStore.updateGateway(pnGateway, phoneNumber);
                        if (!updateSuc)
                            BriveToStore.insertBriveTo(pnGateway, true, phoneNumber);
                    }
                    ChatGroupNotifier.sendWaiting();

                }
            }
        }

        return (errCode == 0);
    }

    @Override
    public boolean OnGetVirtualProductListResponse(long cmdCookie, int commandTag, int errCode, String errReason, GetVirtualProductResponse dtProductList) {
        if (dtProductList != null && dtProductList.selfProductList != null) {
            int size = dtProductList.selfProductList.isEmpty() ? 0 : dtProductList.selfProductList.size();
            Logger.logInfo("OnGetVirtualProductListResponse", "old product num:" + size);
        }

        if (dtProductList != null && dtProductList.multiCountryPlanList != null) {
            Logger.logInfo("OnGetVirtualProductListResponse", "old product num:" + dtProductList.multiCountryPlanList.size());
        } else {
            Logger.logInfo("OnGetVirtualProductListResponse", "old product num: 0");
        }

        Intent intent = new Intent("ws.cysano.im.model.constant.GET_VIRTUAL_PRODUCTLIST");
        intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
        intent.putExtra("errCode", errCode);
        intent.putExtra("command_tag", commandTag);

        List<VirtualProduct> listProduct = new ArrayList<VirtualProduct>();

        String btreeInfo = null;
        byte[] decodeStr;

        // The product info string is Base64-decoded and then RSA-decrypted with a public key
        // before it is attached. Any exception in this block, including a null response or product
        // list, skips both extras, but the broadcast below is still sent.
        try {
            byte[] encodeStr = Base64Util.decode(dtProductList.braintreeInfo);

            decodeStr = RsaCipher.decryptWithPublicKey(encodeStr, AppContextHolder.pendingTextTwo);
            btreeInfo = new String(decodeStr);

            Logger.logInfo("OnGetVirtualProductListResponse", "commandTag:" + commandTag +
                    ", errCode:" + errCode + ", dtProductList.selfProductList" + dtProductList.selfProductList.size() +
                    ", Info is null:" + TextUtil.isEmpty(btreeInfo));

            Vector<VirtualProduct> productList = dtProductList.selfProductList;
            if (productList != null && productList.size() > 0) {
                listProduct = new ArrayList<VirtualProduct>();
                VirtualProduct virtualProduct;
                // Each server product is copied field by field into a VirtualProductBean, which
                // can be sent in the Intent as a Serializable list.
                for (VirtualProduct product : dtProductList.selfProductList) {
                    virtualProduct = new VirtualProductBean();
                    virtualProduct.productId = product.productId;
                    virtualProduct.name = product.name;
                    virtualProduct.enum_virtual_product_type = product.enum_virtual_product_type;
                    virtualProduct.isoCountryCode = product.isoCountryCode;
                    virtualProduct.amount = product.amount;
                    virtualProduct.subject = product.subject;
                    virtualProduct.description = product.description;
                    virtualProduct.currency = product.currency;
                    virtualProduct.price = product.price;
                    virtualProduct.minutes = product.minutes;
                    virtualProduct.texts = product.texts;
                    virtualProduct.expiration = product.expiration;
                    virtualProduct.callScope = product.callScope;
                    virtualProduct.textScope = product.textScope;
                    virtualProduct.countryCodeScope = product.countryCodeScope;
                    virtualProduct.textsArrays = product.textsArrays;
                    virtualProduct.minutesArrays = product.minutesArrays;

                    listProduct.add(virtualProduct);
                }
                // The product list and the decrypted info are attached only when at least one
                // product exists. With an empty list the broadcast carries only errCode and
                // command_tag.
                intent.putExtra("product_list", (Serializable) listProduct);
                intent.putExtra("btreeInfo", btreeInfo);
            }

        } catch (Exception e) {
            Logger.logInfo("OnGetVirtualProductListResponse", "Exception error---->" + e.toString());
            e.printStackTrace();
        }

        UserSession.getInstance().getAppContext().sendBroadcast(intent);

        writeLog("OnGetVirtualProductListResponse", errCode, errReason);
        return (errCode == 0);
    }

    @Override
    public boolean OnLockSelectedNumberResponse(long cmdCookie, int commandTag, int errCode, String errReason) {
        Intent intent = new Intent("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER");
        intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
        intent.putExtra("lock_phone_number", errCode == 0);
        intent.putExtra("result", errCode);
        intent.putExtra("errCode", errCode);
        UserSession.getInstance().getAppContext().sendBroadcast(intent);

        writeLog("OnLockSelectedNumberResponse", errCode, errReason);
        return errCode == 0;
    }

    @Override
    public boolean OnOrderTelviVexResponse(long cmdCookie, int commandTag, OrderTelviVexResult myPrivatePhoneobj, int errCode, String errReason) {
        // The bean is built from the raw result before errCode is checked, so the gift controller
        // always gets a bean, even on failure. The Intent carries it only on success.
        OrderTelviVexResultBean opTelviVexResultBean = (new OrderTelviVexResultBean()).fromResult(myPrivatePhoneobj);

        Intent intent;
        if (22 == commandTag) {
            intent = new Intent("ws.cysano.im.model.constant.GIFT_ORDER_PRIVATE_NUMBER");
        } else {
            intent = new Intent("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER");
        }

        intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
        intent.putExtra("cmdCookie", (int) cmdCookie);
        intent.putExtra("command_tag", commandTag);
        intent.putExtra("result", errCode);
        intent.putExtra("errCode", errCode);
        if (errCode == 0) {
            intent.putExtra("phone_number", opTelviVexResultBean);
        }
        UserSession.getInstance().getAppContext().sendBroadcast(intent);
        PhoneNumberGiftController.getInstance().onOrderNumberCallBack(commandTag, errCode, opTelviVexResultBean, cmdCookie);

        writeLog("OnOrderTelviVexResponse", errCode, errReason);
        return (errCode == 0);
    }

    @Override
    public boolean OnTelviVexSettingResponse(long cmdCookie, int commandTag, int errCode, String errReason) {
        Intent intent = new Intent("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
        intent.putExtra("cmdCookie", (int) cmdCookie);
        intent.putExtra("command_tag", commandTag);
        intent.putExtra("param_staus", errCode == 0);
        intent.putExtra("errCode", errCode);
        UserSession.getInstance().getAppContext().sendBroadcast(intent);

        writeLog("OnTelviVexSettingResponse", errCode, errReason);
        return errCode == 0;
    }

    @Override
    public boolean OnRebindPhoneNumToCallPlanResponse(long cmdCookie, int commandTag, int errCode, String errReason, int callPlanIDRebindTo, int orderNumberErrCode, int orderNumberPayFlag,
                                                      double orderNumberRewardTime, String orderNumberCouponId) {
        Logger.logInfo("OnRebindPhoneNumToCallPlanResponse", "cmdCookie:" + cmdCookie +
                " ;commandTag:" + commandTag +
                " ;rebindToCallPlanId:" + callPlanIDRebindTo +
                " ;orderNumberErrCode:" + orderNumberErrCode +
                " ;orderNumberPayFlag:" + orderNumberPayFlag +
                " ;orderNumberRewardTime:" + orderNumberRewardTime +
                " ;orderNumberCouponId:" + orderNumberCouponId);
        Intent intent = new Intent("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER");
        intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
        intent.putExtra("cmdCookie", (int) cmdCookie);
        intent.putExtra("command_tag", commandTag);
        intent.putExtra("result", orderNumberErrCode);
        intent.putExtra("callPlanId", callPlanIDRebindTo);
        intent.putExtra("coupon", orderNumberCouponId);
        intent.putExtra("errCode", errCode);
        UserSession.getInstance().getAppContext().sendBroadcast(intent);

        writeLog("OnRebindPhoneNumToCallPlanResponse", errCode, errReason);
        return errCode == 0;
    }

    @Override
    public boolean OnRequestNXXListResponse(long cmdCookie, int commandTag, int[] xxxList, int errCode, String errReason, int areaCode) {
        Intent intent = new Intent("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_GROUP");
        intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
        intent.putExtra("errCode", errCode);
        intent.putExtra("cmdCookie", (int) cmdCookie);
        intent.putExtra("command_tag", commandTag);

        if (xxxList != null) {
            ArrayList<PrivatePhoneInfoCanApply> privatePhones = new ArrayList<PrivatePhoneInfoCanApply>();
            try {
                PrivatePhoneInfoCanApply privatePhoneInfoCanApply;
                for (int xxx : xxxList) {
                    privatePhoneInfoCanApply = new CodeBean();
                    privatePhoneInfoCanApply.countryCode = commandTag;
                    privatePhoneInfoCanApply.areaCode = areaCode;
                    privatePhoneInfoCanApply.phoneNumber = "" + commandTag + areaCode + xxx;
                    privatePhones.add(privatePhoneInfoCanApply);
                }
                if (errCode == 0) {
                    intent.putExtra("result", true);
                    intent.putExtra("phone_number", privatePhones);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        UserSession.getInstance().getAppContext().sendBroadcast(intent);

        writeLog("OnRequestNXXListResponse", errCode, errReason);
        return errCode == 0;
    }

    @Override
    public boolean OnRequestTelviVexResponse(long cmdCookie,
                                                  int commandTag,
                                                  Vector<PrivatePhoneInfoCanApply> phones,
                                                  int errCode,
                                                  String errReason,
                                                  int freeChance) {

        // The free chance count from the reply is stored before anything else, whatever the error
        // code.
        FreeChanceHelper.setFreeChance(freeChance);

        Logger.logInfo(TAG, " OnRequestTelviVexResponse == " + errCode + " freechance = " + freeChance + " " + commandTag);
        Intent intent;
        // Tags 1, 22 and 23 use the gift action. Every other tag uses the ordinary one.
        if (22 == commandTag || 23 == commandTag || 1 == commandTag) {
            intent = new Intent("ws.cysano.im.model.constant.GIFT_GET_ORDER_PRIVATE_NUMBER");
        } else {
            intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER");
        }
        intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
        intent.putExtra("errCode", errCode);
        intent.putExtra("command_tag", commandTag);

        ArrayList<CodeBean> arrayList = null;
        if (phones != null) {
            arrayList = new ArrayList<CodeBean>();
            try {
                PrivatePhoneInfoCanApply phone;
                CodeBean item;
                // For tag 1, only category 0 numbers are kept, and at most 20 of them. The counter
                // i grows only on category 0 items, and the loop breaks at the 21st, so later
                // entries are never looked at.
                int i = 1;
                for (Iterator iterator = phones.iterator(); iterator.hasNext(); ) {

                    phone = (PrivatePhoneInfoCanApply) iterator.next();
                    item = new CodeBean();
                    TelviVexUtil.copyFields(phone, item, phone.getClass());

                    if (1 != commandTag) {
                        arrayList.add(item);
                    } else {
                        // for tag 1 keep at most 20 numbers of category 0
                        if (item.category == 0) {
                            if (i <= 20) {
                                arrayList.add(item);
                            } else {
                                break;
                            }
                            i++;
                        }
                    }

                }
                if (errCode == 0) {
                    intent.putExtra("result", true);
                    // A tag 1 list replaces the session's verified codes and resets the area code
                    // preselector. Any other tag replaces the pending codes.
                    if (1 == commandTag) {
                        UserSession.getInstance().verifiedCodes = arrayList;
                        AreaCodePreselector.resetRequest();
                    } else {
                        UserSession.getInstance().pendingCodes = arrayList;
                    }
                    Logger.logInfo(TAG, "OnRequestTelviVexResponse size = " + arrayList.size() + " commandTag = " + commandTag);
                    intent.putExtra("freechance", freeChance);
                }
            } catch (Exception e2) {
                Logger.logInfo(TAG, "exc=" + e2.getLocalizedMessage());
                e2.printStackTrace();
            }
        } else {
            Logger.logInfo(TAG, "phones null");
        }
        // The gift controller is called for every reply. It gets a null list when phones was null
        // and a partial list if copying threw midway.
        PhoneNumberGiftController.getInstance().onPrivatePhoneNumberListCallBack(commandTag, errCode, arrayList, cmdCookie);

        if (23 == commandTag) {
            TrialNumberManager.getInstance().onPrivatePhoneNumberListCallBack(commandTag, errCode, arrayList, cmdCookie);
        }

        UserSession.getInstance().getAppContext().sendBroadcast(intent);

        writeLog("OnRequestTelviVexResponse", errCode, errReason);
        Logger.logInfo(TAG, " OnRequestTelviVexResponse tag= " + commandTag);
        return (errCode == 0);
    }

    @Override
    public boolean OnRequestSpecialNumberListResponse(long cmdCookie, int commandTag, Vector<PrivatePhoneInfoCanApply> phones, int errCode, String errReason, int freeChance) {
        Intent intent = new Intent("ws.cysano.im.model.constant.GET_SPECIAL_PRIVATE_NUMBER");
        intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
        intent.putExtra("errCode", errCode);

        if (phones != null) {
            ArrayList<CodeBean> arrayList = new ArrayList<CodeBean>();
            try {
                for (Iterator iterator = phones.iterator(); iterator.hasNext(); ) {
                    PrivatePhoneInfoCanApply phone = (PrivatePhoneInfoCanApply) iterator.next();
                    CodeBean info = new CodeBean();
                    TelviVexUtil.copyFields(phone, info, phone.getClass());
                    arrayList.add(info);
                }
                if (errCode == 0) {
                    intent.putExtra("result", true);
                    intent.putParcelableArrayListExtra("phone_number", arrayList);
                    intent.putExtra("freechance", freeChance);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        UserSession.getInstance().getAppContext().sendBroadcast(intent);

        writeLog("OnRequestSpecialNumberListResponse", errCode, errReason);
        return errCode == 0;
    }

    @Override
    public boolean OnResignCallRecordURLResponse(long cmdCookie, int commandTag, int reason, String message, ResignCallRecordURLResponse dtReCallRecordUrl) {
        Context context;

        Logger.logInfo(TAG, "OnResignCallRecordURLResponse");
        ChatGroupMessage chatMessage = ChatGroupMessageTableOperation.getMessageById(null, commandTag);
        ChatGroup chatGroup = null;
        if (chatMessage != null) {
            chatGroup = ChatGroupTable.getById(null, chatMessage.chatGroupId);
        }
        if (reason == 0 && chatMessage != null && chatGroup != null) {
            context = UserSession.getInstance().getAppContext();

            VoiceMailDownloader v = new VoiceMailDownloader(
                    dtReCallRecordUrl.recordInfo.url, chatMessage.id,
                    chatGroup.authorityId, chatMessage.jucoreMsgId);
            v.startDownload();
            // The recording duration is written as text into the message's data3 column right
            // after the download starts, without waiting for it to finish.
            ChatGroupMessageTableOperation.updateStringColumnById(context, chatMessage.id,
                    (dtReCallRecordUrl.recordInfo.duration) + "", "data3");

        }

        return false;
    }

    @Override
    public boolean OnTrialCallplanResponse(long cmdCookie, int commandTag, int errCode, String errReason, Vector<Callplan> plans) {
        Intent intent;
        if (22 == commandTag) {
            intent = new Intent("ws.cysano.im.model.constant.GIFT_TRIAL_PRIVATE_NUMBER");
        } else {
            intent = new Intent("ws.cysano.im.model.constant.TRIAL_PRIVATE_NUMBER");
            if (errCode == 0) {
                FreeChanceHelper.setFreeChance(0);
            }
        }

        intent.setPackage(UserSession.getInstance().getAppContext().getPackageName());
        intent.putExtra("errCode", errCode);
        if (errCode == 0) {
            intent.putExtra("result", true);
            TelviVexTableOperation.insertCallPlans(String.valueOf(UserSession.getInstance().getCurrentUserId()), plans, false);

        }
        UserSession.getInstance().getAppContext().sendBroadcast(intent);
        PhoneNumberGiftController.getInstance().onTrialCallPlanCallBack(commandTag, errCode, cmdCookie);

        writeLog("OnTrialCallplanResponse", errCode, errReason);
        return errCode == 0;
    }


    @Override
    public boolean OnUdpPingConfirm(int pingTag, int pingTime, int arriveTime) {
        if (pingTag >= 0 && pingTag < 200 && pingTag < CMNetworkQulityMonitor.pingResults.length) {
            NetworkPacketRecord record = new NetworkPacketRecord();
            record.requestTag = pingTag;
            record.startTick = pingTime;
            record.responseArrivalTick = arriveTime;

            CMNetworkQulityMonitor.pingResults[pingTag] = record;
        }
        return false;
    }

    @Override
    public boolean SetVirtuanNumberSMSKey(byte[] keyCache) {
        KexinApp.keyCache = keyCache;
        return false;
    }

    @Override
    public boolean OnOrderVoicemailResponse(long cmdCookie, int commandTag, int errCode, String errReason, String voicemailUrl,
                                            double voicemailDuration) {
        return errCode == 0;
    }

}
