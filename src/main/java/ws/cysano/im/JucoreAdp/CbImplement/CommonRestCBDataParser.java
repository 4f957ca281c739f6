/*
 * Converts JSON reply strings from REST calls into response objects, one parser per reply shape.
 * Most parsers read an integer Result, treat 1 as success with errCode 0 and copy optional fields,
 * and otherwise copy the server's ErrCode and Reason. The subscription-order,
 * subscription-delivery and report parsers instead read a boolean success and report failure
 * through msg and, except in subscription delivery, code. Parsers differ on failure: most return
 * null when the text is not a JSON object or a required key is missing. The call-plan,
 * friend-product, discount, location and ad parsers log and return what they had built, and
 * parseAppsFlyerResult returns false. The class has no fields, so calls need no order.
 */
package ws.cysano.im.JucoreAdp.CbImplement;

import app.analytics.PayloadItem;
import app.tips.model.TipGroup;
import app.tips.model.TipRecord;
import app.session.UserSession;
import app.util.Logger;
import user.profile.ContactRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ws.cysano.im.JucoreAdp.CbImplement.androidPay.CommonRestCreateOrderRespone;
import ws.cysano.im.JucoreAdp.CbImplement.androidPay.CommonRestDeliverRespone;
import ws.cysano.im.JucoreAdp.CbImplement.androidPay.CommonRestReportRespone;
import ws.cysano.im.JucoreAdp.CbImplement.androidPay.CommonRestVerifyPurchaseDataRespone;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonCmdResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonSuperPasswordResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ExtendedBalanceInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetQuestionAndGpsHintResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PaypalRefundResponse;

public class CommonRestCBDataParser {

    /**
     * Result 1 gives errCode 0 and nothing else; any other Result copies ErrCode and Reason. Text
     * that is not a JSON object, or a missing Result, ErrCode or Reason, is logged and returns
     * null.
     */
    public CommonCmdResponse ParseCommonResponse(String response) {
        CommonCmdResponse cmdResponse = new CommonCmdResponse();
        try {
            JSONObject jsonObj = new JSONObject(response);
            int result = jsonObj.getInt("Result");
            if (result == 1) {
                cmdResponse.errCode = 0;
            } else {
                cmdResponse.errCode = jsonObj.getInt("ErrCode");
                // A failure reply carrying ErrCode 0 would look the same as success, which also
                // sets errCode 0, so it is raised to 1; {"Result":0,"ErrCode":0,"Reason":"x"}
                // yields errCode 1 with errReason x.
                if (0 == cmdResponse.errCode) {
                    cmdResponse.errCode = 1;
                }
                cmdResponse.errReason = jsonObj.getString("Reason");
            }

        } catch (Exception ex) {
            Logger.logError("ParseCommonResponse",
                    "Exception:" + ex.getMessage());
            return null;
        }
        return cmdResponse;
    }

    /**
     * On success copies the optional userId, spaceUrl, secureCookie, lng and lat. On failure
     * copies the required ErrCode and Reason plus the optional leftTryTimes, leftLockTime and
     * gpsHint. Unlike ParseCommonResponse, an ErrCode of 0 is passed through unchanged.
     */
    public CommonSuperPasswordResponse ParseCommonSuperPasswordResponse(
            String response) {
        CommonSuperPasswordResponse cmdResponse = new CommonSuperPasswordResponse();

        try {
            JSONObject jsonObj = new JSONObject(response);
            int result = jsonObj.getInt("Result");
            if (result == 1) {
                cmdResponse.errCode = 0;

                // contains searches the raw reply text, not the parsed keys, so it also matches
                // the name inside a value or a nested object. If the top-level key is then absent,
                // getLong throws and the catch returns null. The same text test guards the
                // optional fields in several other parsers below.
                if (response.contains("userId")) {
                    cmdResponse.userId = jsonObj.getLong("userId");
                }
                if (response.contains("spaceUrl")) {
                    cmdResponse.spaceUrl = jsonObj.getString("spaceUrl");
                }
                if (response.contains("secureCookie")) {
                    cmdResponse.secureCookie = jsonObj
                            .getString("secureCookie");
                }
                if (response.contains("lng")) {
                    cmdResponse.lng = jsonObj.getInt("lng");
                }
                if (response.contains("lat")) {
                    cmdResponse.lat = jsonObj.getInt("lat");
                }

            } else {
                // ErrCode and Reason are required here, so a failure reply lacking either returns
                // null and the retry and lock fields are never read.
                cmdResponse.errCode = jsonObj.getInt("ErrCode");
                cmdResponse.errReason = jsonObj.getString("Reason");
                if (response.contains("leftTryTimes")) {
                    cmdResponse.leftTryTimes = jsonObj.getInt("leftTryTimes");
                }
                if (response.contains("leftLockTime")) {
                    cmdResponse.leftLockTime = jsonObj.getInt("leftLockTime");
                }
                if (response.contains("gpsHint")) {
                    cmdResponse.gpsHint = jsonObj.getString("gpsHint");
                }
            }
        } catch (Exception ex) {
            Logger.logError("ParseCommonResponse",
                    "Exception:" + ex.getMessage());
            return null;
        }

        return cmdResponse;
    }

    /**
     * On success each of domainId, bid, productId, developerPayload and TrackCode is copied only
     * when its name appears in the reply, so absent ones keep the defaults of
     * CommonRestCreateOrderRespone. A failure copies ErrCode and Reason.
     */
    public CommonRestCreateOrderRespone ParseCreateOrderCommonResponse(
            String response) {
        CommonRestCreateOrderRespone cmdResponse = new CommonRestCreateOrderRespone();
        try {
            JSONObject jsonObj = new JSONObject(response);
            int result = jsonObj.getInt("Result");
            if (result == 1) {
                cmdResponse.errCode = 0;
                if (response.contains("domainId")) {
                    cmdResponse.domainId = jsonObj.getString("domainId");
                }
                if (response.contains("bid")) {
                    cmdResponse.bid = jsonObj.getString("bid");
                }
                if (response.contains("productId")) {
                    cmdResponse.productId = jsonObj.getString("productId");
                }
                if (response.contains("developerPayload")) {
                    cmdResponse.developerPayload = jsonObj
                            .getString("developerPayload");
                }
                if (response.contains("TrackCode")) {
                    cmdResponse.TrackCode = jsonObj.getString("TrackCode");
                }
            } else {
                cmdResponse.errCode = jsonObj.getInt("ErrCode");
                cmdResponse.errReason = jsonObj.getString("Reason");
            }
        } catch (Exception ex) {
            Logger.logError("ParseCreateOrderCommonResponse", "Exception:"
                    + ex.getMessage());
            return null;
        }
        return cmdResponse;
    }

    /**
     * Subscription orders use a different envelope: a boolean success, developerPayload nested
     * under data, and code and msg on failure. optBoolean reads a missing success as false, which
     * sends the reply down the failure branch; there a missing code or msg makes the method return
     * null.
     */
    public CommonRestCreateOrderRespone ParseCreateSubsOrderCommonResponse(
            String response) {
        CommonRestCreateOrderRespone cmdResponse = new CommonRestCreateOrderRespone();
        try {
            JSONObject jsonObj = new JSONObject(response);
            boolean result = jsonObj.optBoolean("success");
            if (result) {
                cmdResponse.errCode = 0;
                // has() checks the parsed object, so unlike the text tests above, a data key
                // inside some value does not count; a success reply without data leaves
                // developerPayload unset.
                if (jsonObj.has("data")) {
                    JSONObject dataObj = jsonObj.getJSONObject("data");
                    if (dataObj.has("developerPayload")) {
                        cmdResponse.developerPayload = dataObj
                                .getString("developerPayload");
                    }
                }

                if (jsonObj.has("TrackCode")) {
                    cmdResponse.TrackCode = jsonObj.getString("TrackCode");
                }
            } else {
                cmdResponse.errCode = jsonObj.getInt("code");
                cmdResponse.errReason = jsonObj.getString("msg");
            }
        } catch (Exception ex) {
            Logger.logError("ParseCreateSubsOrderCommonResponse", "Exception:"
                    + ex.getMessage());
            return null;
        }
        return cmdResponse;
    }

    /**
     * On success reads callPlanId and developerPayload from the nested purchase object and the
     * coupon id from coupon, each only when present; a reply with neither object still gives
     * errCode 0. Failure copies ErrCode and Reason.
     */
    public CommonRestDeliverRespone ParseDeliverCommonResponse(String response) {
        CommonRestDeliverRespone cmdResponse = new CommonRestDeliverRespone();

        try {
            JSONObject jsonObj = new JSONObject(response);
            int result = jsonObj.getInt("Result");
            if (result == 1) {
                cmdResponse.errCode = 0;

                if (response.contains("purchase")) {
                    JSONObject subJsonObj = jsonObj.getJSONObject("purchase");

                    if (subJsonObj.has("callPlanId")) {
                        cmdResponse.callPlanId = subJsonObj.getInt("callPlanId");
                    }

                    if (subJsonObj.has("developerPayload")) {
                        cmdResponse.developerPayload = subJsonObj
                                .getString("developerPayload");
                    }
                }

                // coupon is looked up with has() on the parsed object, so it is read even when
                // purchase is absent; couponId keeps its default when coupon or its id is missing.
                if (jsonObj.has("coupon")) {
                    JSONObject couponJsonObj = jsonObj.getJSONObject("coupon");
                    if (couponJsonObj.has("id")) {
                        cmdResponse.couponId = couponJsonObj.getInt("id");
                    }
                }
            } else {
                cmdResponse.errCode = jsonObj.getInt("ErrCode");
                cmdResponse.errReason = jsonObj.getString("Reason");
            }
        } catch (Exception ex) {
            Logger.logError("ParseDeliverCommonResponse",
                    "Exception:" + ex.getMessage());
            return null;
        }

        return cmdResponse;
    }

    /**
     * Parses a subscription delivery in two passes. The first, whose errors return null, reads
     * success, the data fields and attach, and returns early when data or attach is absent. The
     * second parses attach as a JSON object whose data member is itself JSON text and takes
     * userCallPlanId from it. Its errors are swallowed, so the first pass's result still comes
     * back.
     */
    public CommonRestDeliverRespone ParseSubsDeliverCommonResponse(
            String response) {
        CommonRestDeliverRespone cmdResponse = new CommonRestDeliverRespone();
        // Set before any parsing, so every non-null result, including the early returns below, is
        // marked as a subscription delivery.
        cmdResponse.isSubs = true;
        try {
            JSONObject jsonObj = new JSONObject(response);
            boolean result = jsonObj.optBoolean("success");
            if (result) {
                cmdResponse.errCode = 0;
            } else {
                // Every failed subscription delivery reports -1, and the reply's own code, if any,
                // is not read. msg is required, so a failure reply without it returns null.
                cmdResponse.errCode = -1;
                cmdResponse.errReason = jsonObj.getString("msg");
                return cmdResponse;
            }

            if (jsonObj.has("data")) {
                JSONObject dataJsonObj = jsonObj.getJSONObject("data");
                if (dataJsonObj.has("developerPayload")) {
                    cmdResponse.developerPayload = dataJsonObj
                            .getString("developerPayload");
                }

                if (dataJsonObj.has("orderStatus")) {
                    cmdResponse.orderStatus = dataJsonObj.getInt("orderStatus");
                }

                // desc lands in errReason even though errCode is 0 on this path, so on success
                // errReason holds a description rather than an error.
                if (dataJsonObj.has("desc")) {
                    cmdResponse.errReason = dataJsonObj.getString("desc");
                }

                if (dataJsonObj.has("attach")) {
                    cmdResponse.attach = dataJsonObj.getString("attach");
                } else {
                    return cmdResponse;
                }
            } else {
                return cmdResponse;
            }

        } catch (Exception ex) {
            Logger.logError("ParseSubsDeliverCommonResponse", "Exception:"
                    + ex.getMessage());
            return null;
        }

        try {
            // The expected attach layout is, for example, {"data":"{\"userCallPlanId\":7}"}: the
            // outer object's data string is parsed again, giving callPlanId 7. An attach without
            // data, or data without userCallPlanId, leaves callPlanId unchanged.
            JSONObject attachJsonObj = new JSONObject(cmdResponse.attach);
            if (attachJsonObj.has("data")) {
                JSONObject dataJsonObj = new JSONObject(
                        attachJsonObj.getString("data"));

                if (dataJsonObj.has("userCallPlanId")) {
                    cmdResponse.callPlanId = dataJsonObj
                            .getInt("userCallPlanId");
                }
            }
        } catch (Exception ex) {
            // an unparsable attach leaves callPlanId unchanged
        }

        return cmdResponse;
    }

    /**
     * Builds one Callplan for each element of callPlans. Every plan key is required, so a missing
     * or mistyped key throws, is logged, and leaves thePlansList holding only the plans parsed
     * before it. A Result other than 1 returns null. Unreadable text returns an
     * ExtendedBalanceInfo whose thePlansList keeps its initial value.
     */
    public ExtendedBalanceInfo ParseOnExtendCallPlanResponse(String response) {
        ExtendedBalanceInfo resultInfo = new ExtendedBalanceInfo();
        try {
            JSONObject jsonObj = new JSONObject(response);
            int result = jsonObj.getInt("Result");
            if (result == 1) {
                // A fresh list is made per call, so a success reply with an empty callPlans array
                // gives an empty, non-null list.
                resultInfo.thePlansList = new Vector<Callplan>();
                JSONArray callPlans = jsonObj.getJSONArray("callPlans");
                int count = callPlans.length();
                for (int i = 0; i < count; i++) {
                    JSONObject planJSonObj = callPlans.getJSONObject(i);

                    Callplan callplanItem = new Callplan();

                    // JSON names differ from field names: flag feeds giftFlag, id feeds planId,
                    // type feeds planType and name feeds planName.
                    callplanItem.giftSender = planJSonObj.getLong("giftSender");
                    callplanItem.giftFlag = planJSonObj.getInt("flag");
                    callplanItem.planId = planJSonObj.getInt("id");

                    callplanItem.planType = planJSonObj.getInt("type");
                    callplanItem.productId = planJSonObj.getString("productId");
                    callplanItem.phoneNum = planJSonObj.getString("phoneNum");
                    callplanItem.planName = planJSonObj.getString("name");

                    callplanItem.usedMinutesIn = planJSonObj.getInt("usedMinutesIn");
                    callplanItem.usedMinutesOut = planJSonObj.getInt("usedMinutesOut");
                    callplanItem.maxTotalMinutes = planJSonObj.getInt("maxTotalMinutes");
                    callplanItem.usedTextsIn = planJSonObj.getInt("usedTextsIn");
                    callplanItem.usedTextsOut = planJSonObj.getInt("usedTextsOut");
                    callplanItem.maxTotalTexts = planJSonObj.getInt("maxTotalTexts");

                    callplanItem.expiration = planJSonObj.getInt("expiration");
                    callplanItem.startTime = planJSonObj.getLong("startTime");
                    callplanItem.endTime = planJSonObj.getLong("endTime");

                    // callScope and textScope are copied element by element into int arrays of the
                    // same length; an empty JSON array gives a zero-length array, not null.
                    JSONArray callScope = planJSonObj.getJSONArray("callScope");
                    int callScopeSize = callScope.length();
                    int[] theCallScopes = new int[callScopeSize];
                    for (int callScopeIndex = 0; callScopeIndex < callScopeSize; callScopeIndex++) {
                        theCallScopes[callScopeIndex] = callScope.getInt(callScopeIndex);
                    }
                    callplanItem.callScope = theCallScopes;

                    JSONArray textScope = planJSonObj.getJSONArray("textScope");
                    int textScopeSize = textScope.length();
                    int[] theTextScopes = new int[textScopeSize];
                    for (int textScopeIndex = 0; textScopeIndex < textScopeSize; textScopeIndex++) {
                        theTextScopes[textScopeIndex] = textScope.getInt(textScopeIndex);
                    }
                    callplanItem.textScope = theTextScopes;
                    // Adding only after every key of the plan has been read means a plan that
                    // throws part way is never added half filled.
                    resultInfo.thePlansList.add(callplanItem);
                }
            } else {
                resultInfo = null;
            }

        } catch (Exception ex) {
            Logger.logError("OnExtendCallPlanResponse",
                    "Exception:" + ex.getMessage());
        }
        return resultInfo;
    }

    /**
     * questions is set to a new Vector on both branches, so any non-null result has a list, empty
     * on failure. Null comes back only for unreadable text or a missing Result, Questions, ErrCode
     * or Reason.
     */
    public GetQuestionAndGpsHintResponse ParseOnGetSecretQuestionsResponse(String response) {
        GetQuestionAndGpsHintResponse cmdResponse = new GetQuestionAndGpsHintResponse();

        try {
            JSONObject jsonObj = new JSONObject(response);
            int result = jsonObj.getInt("Result");
            if (result == 1) {
                cmdResponse.errCode = 0;
                cmdResponse.questions = new Vector<String>();
                JSONArray questionArray = jsonObj.getJSONArray("Questions");
                int questionCount = questionArray.length();
                for (int i = 0; i < questionCount; i++) {
                    String question = questionArray.getString(i);
                    cmdResponse.questions.add(question);
                }

                if (response.contains("gpsHint")) {
                    cmdResponse.gpsHint = jsonObj.getString("gpsHint");
                }
            } else {
                cmdResponse.errCode = jsonObj.getInt("ErrCode");
                cmdResponse.errReason = jsonObj.getString("Reason");
                cmdResponse.questions = new Vector<String>();
            }
        } catch (Exception ex) {
            Logger.logError("ParseOnGetSecretQuestionsResponse",
                    "Exception:" + ex.getMessage());
            return null;
        }

        return cmdResponse;
    }

    /**
     * Maps each productId to its integer status. A Result other than 1 returns null. An exception
     * after that is logged and returns the map filled so far, so an empty map may mean no products
     * or a failed parse.
     */
    public HashMap<String, Integer> ParseOnQueryFriendProductPurchasedResponse(String response) {
        HashMap<String, Integer> productStatusMap = new HashMap<String, Integer>();
        try {
            JSONObject jsonObj = new JSONObject(response);
            int result = jsonObj.getInt("Result");
            if (result != 1) {
                return null;
            }
            // svrSign and TrackCode are fetched only so that a reply lacking them, or with a
            // TrackCode that cannot be read as a long, throws and ends with an empty map; their
            // values are discarded.
            jsonObj.getString("svrSign");
            jsonObj.getLong("TrackCode");
            long currentUserId = UserSession.getInstance().getCurrentUser().recordId;
            JSONArray productArray = jsonObj.getJSONArray("products");
            int count = productArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject productJsonObj = productArray.getJSONObject(i);
                // A productId listed twice keeps the status of its last occurrence, since put
                // overwrites.
                productStatusMap.put(productJsonObj.getString("productId"),
                        productJsonObj.getInt("status"));
            }
        } catch (Exception ex) {
            Logger.logError("OnQueryFriendProductPurchasedResponse",
                    "Exception:" + ex.getMessage());
        }
        return productStatusMap;
    }

    /**
     * Maps the confirmation reply to errCode. Confirmed 1 gives 0; otherwise confirmed 0 or
     * expired 0 gives 1, then expired 1 gives 2, and any other combination leaves errCode at the
     * value a new CommonCmdResponse holds. A Result other than 1 gives 3 with Reason. Unreadable
     * text or a missing confirmed returns null.
     */
    public CommonCmdResponse ParseParseOncheckEmailConfirmed(String response) {
        CommonCmdResponse cmdResponse = new CommonCmdResponse();
        try {
            JSONObject jsonObj = new JSONObject(response);
            int result = jsonObj.getInt("Result");
            if (result == 1) {
                int confirmed = jsonObj.getInt("confirmed");
                // -1 stands for an absent expired key and matches neither 0 nor 1 in the tests
                // below; for example, confirmed 2 without expired sets no errCode.
                int expired = -1;
                if (response.contains("expired")) {
                    expired = jsonObj.getInt("expired");
                }
                if (confirmed == 1) {
                    cmdResponse.errCode = 0;
                } else if (confirmed == 0 || expired == 0) {
                    cmdResponse.errCode = 1;
                } else if (confirmed == 0 || expired == 1) {
                    cmdResponse.errCode = 2;
                }
            } else {
                cmdResponse.errCode = 3;
                cmdResponse.errReason = jsonObj.getString("Reason");
            }
        } catch (Exception ex) {
            Logger.logError("ParseParseOncheckEmailConfirmed",
                    "Exception:" + ex.getMessage());
            return null;
        }
        return cmdResponse;
    }

    /**
     * On success copies transaction_id and payment_type when their names appear in the reply; on
     * failure copies ErrCode and Reason. Errors are logged and return null.
     */
    public PaypalRefundResponse ParsePaypalRefundResponse(String response) {
        PaypalRefundResponse cmdResponse = new PaypalRefundResponse();
        try {
            JSONObject jsonObj = new JSONObject(response);
            int result = jsonObj.getInt("Result");
            if (result == 1) {
                cmdResponse.errCode = 0;
                if (response.contains("transaction_id")) {
                    cmdResponse.transactionId = jsonObj.getString("transaction_id");
                }
                if (response.contains("payment_type")) {
                    cmdResponse.paymentType = jsonObj.getString("payment_type");
                }
            } else {
                cmdResponse.errCode = jsonObj.getInt("ErrCode");
                cmdResponse.errReason = jsonObj.getString("Reason");
            }
        } catch (Exception ex) {
            Logger.logError("ParseOnGetSecretQuestionsResponse",
                    "Exception:" + ex.getMessage());
            return null;
        }
        return cmdResponse;
    }

    /**
     * Stores the success flag itself as well as errCode. data and sign are taken with optString,
     * so a number or nested object there becomes its text instead of failing the parse. Failure
     * copies code and msg, and their absence returns null.
     */
    public CommonRestReportRespone ParseReportCommonResponse(String response) {
        CommonRestReportRespone cmdResponse = new CommonRestReportRespone();
        try {
            JSONObject jsonObj = new JSONObject(response);
            cmdResponse.success = jsonObj.optBoolean("success");
            if (cmdResponse.success) {
                cmdResponse.errCode = 0;
                if (jsonObj.has("data")) {
                    cmdResponse.data = jsonObj.optString("data");
                }
                if (jsonObj.has("sign")) {
                    cmdResponse.sign = jsonObj.optString("sign");
                }
            } else {
                cmdResponse.errCode = jsonObj.getInt("code");
                cmdResponse.errReason = jsonObj.getString("msg");
            }
        } catch (Exception ex) {
            Logger.logError("ParseCreateSubsOrderCommonResponse", "Exception:"
                    + ex.getMessage());
            return null;
        }
        return cmdResponse;
    }

    /**
     * On success copies developerPayload and TrackCode when their names appear in the reply.
     * Failure copies ErrCode and Reason, and errors return null.
     */
    public CommonRestVerifyPurchaseDataRespone ParseVerifyPurchaseDataCommonResponse(
            String response) {
        CommonRestVerifyPurchaseDataRespone cmdResponse = new CommonRestVerifyPurchaseDataRespone();
        try {
            JSONObject jsonObj = new JSONObject(response);
            int result = jsonObj.getInt("Result");
            if (result == 1) {
                cmdResponse.errCode = 0;
                if (response.contains("developerPayload")) {
                    cmdResponse.developerPayload = jsonObj
                            .getString("developerPayload");
                }
                if (response.contains("TrackCode")) {
                    cmdResponse.TrackCode = jsonObj.getString("TrackCode");
                }
            } else {
                cmdResponse.errCode = jsonObj.getInt("ErrCode");
                cmdResponse.errReason = jsonObj.getString("Reason");
            }
        } catch (Exception ex) {
            Logger.logError("ParseVerifyPurchaseDataCommonResponse", "Exception:"
                    + ex.getMessage());
            return null;
        }
        return cmdResponse;
    }

    /**
     * Returns true only for a JSON object whose Result reads as 1; a missing Result, any other
     * value, or text that does not parse gives false without logging.
     */
    public boolean parseAppsFlyerResult(String response) {
        boolean result = false;

        try {
            JSONObject jsonObj = new JSONObject(response);
            if (jsonObj.has("Result")) {
                int resultValue = jsonObj.getInt("Result");
                if (1 == resultValue) {
                    result = true;
                }
            }
        } catch (Exception ex) {
            result = false;
        }

        return result;
    }

    /**
     * Reuses TipGroup and TipRecord slots: id holds 0 or ErrCode and title holds Reason. Each
     * coupon_pay_discount coupon becomes a TipRecord with couponId in expiresAt, lifeTime in
     * timestamp and discount in priority. Errors are logged and the group built so far is
     * returned, never null.
     */
    public TipGroup parseDiscountResponse(String response) {
        TipGroup tipGroupResult = new TipGroup();

        try {
            JSONObject jsonObj = new JSONObject(response);
            int result = jsonObj.getInt("Result");
            if (result == 1) {
                tipGroupResult.id = 0;
                // items is created only when the reply text mentions coupons, so a success reply
                // without them leaves items at whatever TipGroup starts with.
                if (response.contains("coupons")) {
                    tipGroupResult.items = new ArrayList<TipRecord>();

                    JSONArray couponJSONArray = jsonObj.getJSONArray("coupons");
                    int count = couponJSONArray.length();
                    for (int i = 0; i < count; i++) {
                        JSONObject couponJsonObject = couponJSONArray.getJSONObject(i);

                        // Coupons without a schema or with another schema are skipped; a matched
                        // coupon missing couponId, lifeTime or discount keeps that TipRecord
                        // default.
                        if (couponJsonObject.has("schema")) {
                            String schemaString = couponJsonObject.getString("schema");
                            if ("coupon_pay_discount".equals(schemaString)) {
                                TipRecord tipRecordItem = new TipRecord();

                                if (couponJsonObject.has("couponId")) {
                                    tipRecordItem.expiresAt = couponJsonObject.getLong("couponId");
                                }

                                if (couponJsonObject.has("lifeTime")) {
                                    tipRecordItem.timestamp = couponJsonObject.getLong("lifeTime");
                                }

                                if (couponJsonObject.has("discount")) {
                                    tipRecordItem.priority = couponJsonObject.getInt("discount");
                                }
                                tipGroupResult.items.add(tipRecordItem);
                            }
                        }
                    }
                }
            } else {
                tipGroupResult.id = jsonObj.getInt("ErrCode");
                tipGroupResult.title = jsonObj.getString("Reason");
            }
        } catch (Exception ex) {
            Logger.logError("parseDiscountResponse",
                    "Exception:" + ex.getMessage());
        }

        return tipGroupResult;
    }

    /**
     * Uses the same slot reuse as parseDiscountResponse in a single TipRecord, with code holding 0
     * or ErrCode and name holding Reason. A found coupon is marked by priority 20; when none
     * matches, priority, expiresAt and timestamp keep their initial values. For discounts 10, 20,
     * 20 the second coupon is copied.
     */
    public TipRecord parseDiscount8RateResponse(String response) {
        TipRecord tipResult = new TipRecord();

        try {
            JSONObject jsonObj = new JSONObject(response);
            int result = jsonObj.getInt("Result");
            if (result == 1) {
                tipResult.code = 0;
                if (response.contains("coupons")) {

                    JSONArray couponJSONArray = jsonObj.getJSONArray("coupons");
                    int count = couponJSONArray.length();
                    for (int i = 0; i < count; i++) {
                        JSONObject couponJsonObject = couponJSONArray.getJSONObject(i);

                        if (couponJsonObject.has("schema")) {
                            String schemaString = couponJsonObject.getString("schema");
                            if ("coupon_pay_discount".equals(schemaString)) { // only a 20% discount coupon is taken
                                if (couponJsonObject.has("discount")) {
                                    if (20 == couponJsonObject.getInt("discount")) {
                                        tipResult.priority = 20;

                                        if (couponJsonObject.has("couponId")) {
                                            tipResult.expiresAt = couponJsonObject.getLong("couponId");
                                        }

                                        if (couponJsonObject.has("lifeTime")) {
                                            tipResult.timestamp = couponJsonObject.getLong("lifeTime");
                                        }

                                        break; // the first 20% coupon wins
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                tipResult.code = jsonObj.getInt("ErrCode");
                tipResult.name = jsonObj.getString("Reason");
            }
        } catch (Exception ex) {
            Logger.logError("parseDiscountResponse",
                    "Exception:" + ex.getMessage());
        }

        return tipResult;
    }

    /**
     * Reuses ContactRecord slots. publicId holds 0 or ErrCode, photoId holds Reason, and region,
     * countryName, city and isoCC2 go to nickName, gender, birthday and mobile. Each location key
     * is optional.
     */
    public ContactRecord parseIp2Loc(String response) {
        // Never returns null: a parse error is logged and the partly filled record comes back. A
        // success reply without QueryIPResult or location leaves the four location slots at their
        // defaults.
        ContactRecord resultInfo = new ContactRecord();
        try {
            JSONObject jsonObj = new JSONObject(response);
            int result = jsonObj.getInt("Result");
            if (result == 1) {
                resultInfo.publicId = 0;

                //parse QueryIPResult
                if (jsonObj.has("QueryIPResult")) {
                    JSONObject ip2locObj = jsonObj.getJSONObject("QueryIPResult");

                    //parse location
                    if (ip2locObj.has("location")) {
                        JSONObject locationObj = ip2locObj.getJSONObject("location");

                        if (locationObj.has("region")) {
                            resultInfo.nickName = locationObj.getString("region");
                        }

                        if (locationObj.has("countryName")) {
                            resultInfo.gender = locationObj.getString("countryName");
                        }

                        if (locationObj.has("city")) {
                            resultInfo.birthday = locationObj.getString("city");
                        }

                        if (locationObj.has("isoCC2")) {
                            resultInfo.mobile = locationObj.getString("isoCC2");
                        }
                    }//end parse location
                }//end parse QueryIPResult
            } else {  //end Result success
                // ErrCode and Reason are required on failure; if either is missing, the exception
                // is logged and publicId or photoId keeps its initial value.
                resultInfo.publicId = jsonObj.getInt("ErrCode");
                resultInfo.photoId = jsonObj.getString("Reason");
            }
        } catch (Exception ex) {
            Logger.logError("parseIp2Loc",
                    "Exception:" + ex.getMessage());
        }
        return resultInfo;
    }

    /**
     * Reuses PayloadItem slots: code holds 0 or ErrCode, count holds reportType and label holds
     * Reason. Errors are logged under the InstallReferResponse tag and the partly filled item is
     * returned, never null.
     */
    public PayloadItem parseReportAd(String response) {
        PayloadItem resultInfo = new PayloadItem();
        try {
            JSONObject jsonObj = new JSONObject(response);
            int result = jsonObj.getInt("Result");
            if (result == 1) {
                resultInfo.code = 0;

                if (jsonObj.has("reportType")) {
                    resultInfo.count = jsonObj.getInt("reportType");
                }

            } else {
                resultInfo.code = jsonObj.getInt("ErrCode");
                resultInfo.label = jsonObj.getString("Reason");
            }
        } catch (Exception ex) {
            Logger.logError("InstallReferResponse", "Exception:"
                    + ex.getMessage());
        }
        return resultInfo;
    }
}
