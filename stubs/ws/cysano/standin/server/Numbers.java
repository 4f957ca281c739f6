/*
 * Stand-in server's private numbers, plans and balances (part of the IM/number server stand-in,
 * see StandInServer): a small catalogue configured in catalogue.json in the server's data folder
 * (written on first start with versions and channels, a few numbers, the trial switches and where
 * addresses are; edit it to change what is offered), numbers locked, ordered and set up per user in
 * the Store. Paid plans and balance are never granted by a request.
 */
package ws.cysano.standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ws.cysano.standin.server.StandInServer.Conn;

final class Numbers {
    private Numbers() throws Exception {
    }

    /** the configured catalogue (versions, countries, numbers on offer, trial plan) */
    static JSONObject config(Store s) throws Exception {
        File f = new File(s.dir(), "catalogue.json");
        try {
            if (!f.isFile()) {
                JSONObject c = new JSONObject()
                        .put("latestVersion", new JSONArray().put(1).put(0).put(0))
                        .put("configVersion", 1).put("featureListVersion", 1)
                        .put("channels", new JSONArray().put("GooglePlay")).put("lockMinutes", 15)
                        .put("featuredNumTrialEnabled", 1).put("autoTrialRandomNumEnabled", 1).put("autoTrialSelectedNumEnabled", 1)
                        .put("ipLocations", new JSONObject().put("127.0.0.1", new JSONObject().put("city", "New York")
                                .put("region", "New York").put("countryName", "United States").put("isoCC2", "US")))
                        .put("trialPlan", new JSONObject().put("planId", 1).put("days", 3).put("minutes", 10).put("sms", 10))
                        .put("numbers", new JSONArray()
                                .put(new JSONObject().put("number", "12025550101").put("countryCode", 1).put("areaCode", 202))
                                .put(new JSONObject().put("number", "12025550102").put("countryCode", 1).put("areaCode", 202))
                                .put(new JSONObject().put("number", "12125550105").put("countryCode", 1).put("areaCode", 212))
                                .put(new JSONObject().put("number", "12125550106").put("countryCode", 1).put("areaCode", 212))
                                .put(new JSONObject().put("number", "14155550103").put("countryCode", 1).put("areaCode", 415))
                                .put(new JSONObject().put("number", "14155550104").put("countryCode", 1).put("areaCode", 415)));
                Files.write(f.toPath(), c.toString(1).getBytes(StandardCharsets.UTF_8));
            }
            return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("catalogue not readable: " + f, e);
        }
    }

    static List<JSONObject> ownedNumbers(Store s, long userId) throws Exception {
        List<JSONObject> r = new ArrayList<>();
        JSONObject nums = s.table("numbers");
        for (String k : nums.keySet()) {
            JSONObject n = nums.getJSONObject(k);
            if (n.optLong("userId") == userId && n.optBoolean("ordered")) {
                r.add(n.put("number", k));
            }
        }
        return r;
    }

    /** requests about numbers; false if op is not one of them */
    static boolean handle(Handlers h, Conn c, String op, JSONArray a) throws Exception {
        Store s = h.store();
        long cookie = a.optLong(0);
        int tag = a.optInt(1);
        JSONObject u = h.me(c);
        switch (op) {
            case "RequestTelviVex": {
                // cookie, tag, country code, area code (or its first digits with the exchange; 0: any area), method, debug,
                // nearby area codes, level: the free numbers of that area, then those of the nearby areas; answers with the
                // free (trial) chances left
                int country = a.optInt(2);
                String area = a.optInt(3) > 0 ? String.valueOf(a.optInt(3)) : "";
                JSONArray nearby = a.optJSONArray(6);
                JSONArray list = new JSONArray();
                List<JSONObject> near = new ArrayList<>();
                for (JSONObject n : available(s, c.userId)) {
                    String national = n.optString("number").substring(String.valueOf(n.optInt("countryCode")).length());
                    if (country > 0 && n.optInt("countryCode") != country) {
                        continue;
                    }
                    if (national.startsWith(area)) {
                        list.put(offer(n));
                        continue;
                    }
                    for (int i = 0; nearby != null && i < nearby.length(); i++) {
                        if (nearby.optString(i).equals(String.valueOf(n.optInt("areaCode")))) {
                            near.add(n);
                            break;
                        }
                    }
                }
                for (JSONObject n : near) {
                    list.put(offer(n));
                }
                c.call("client", "OnRequestTelviVexResponse", cookie, tag, list, u == null ? Handlers.ERR_NOT_LOGGED_IN : Handlers.OK,
                        u == null ? "not logged in" : "", u == null || u.optBoolean("trialUsed") ? 0 : 1);
                return true;
            }
            case "RequestSpecialNumberList": {
                JSONArray list = new JSONArray();
                for (JSONObject n : available(s, c.userId)) {
                    if (n.optBoolean("special")) {
                        list.put(offer(n));
                    }
                }
                c.call("client", "OnRequestSpecialNumberListResponse", cookie, tag, list, Handlers.OK, "",
                        u == null || u.optBoolean("trialUsed") ? 0 : 1);
                return true;
            }
            case "RequestNXXList": {
                JSONArray areas = new JSONArray();
                List<Integer> seen = new ArrayList<>();
                for (JSONObject n : available(s, c.userId)) {
                    if (!seen.contains(n.optInt("areaCode"))) {
                        seen.add(n.optInt("areaCode"));
                        areas.put(n.optInt("areaCode"));
                    }
                }
                int[] values = new int[areas.length()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = areas.getInt(i);
                }
                c.call("client", "OnRequestNXXListResponse", cookie, tag, values, Handlers.OK, "", values.length);
                return true;
            }
            case "LockSelectedNumber": {
                // cookie, tag, country, area, number, operator
                String number = Handlers.str(a, 4);
                JSONObject n = catalogued(s, number);
                int result;
                String info;
                if (u == null) {
                    result = Handlers.ERR_NOT_LOGGED_IN;
                    info = "not logged in";
                } else if (n == null) {
                    result = Handlers.ERR_NOT_FOUND;
                    info = "number not offered";
                } else if (!free(s, number, c.userId)) {
                    result = Handlers.ERR_DENIED;
                    info = "number taken";
                } else {
                    JSONObject st = state(s, number);
                    st.put("lockedBy", c.userId).put("lockedUntil", System.currentTimeMillis() + config(s).optInt("lockMinutes", 15) * 60000L);
                    s.save();
                    result = Handlers.OK;
                    info = "";
                }
                c.call("client", "OnLockSelectedNumberResponse", cookie, tag, result, info);
                return true;
            }
            case "CheckNumberStatus": {
                // cookie, tag, country, area, order type, number
                String number = Handlers.str(a, 5);
                int state = catalogued(s, number) == null ? 2 : free(s, number, c.userId) ? 0 : 1;
                c.call("client", "OnCheckNumberStatusResponse", cookie, tag, state, String.valueOf(config(s).optInt("configVersion", 1)));
                return true;
            }
            case "TrialCallPlan": {
                // cookie, tag, number, extra
                JSONArray plans = new JSONArray();
                if (u == null) {
                    c.call("client", "OnTrialCallplanResponse", cookie, tag, Handlers.ERR_NOT_LOGGED_IN, "not logged in", plans);
                    return true;
                }
                if (u.optBoolean("trialUsed")) {
                    c.call("client", "OnTrialCallplanResponse", cookie, tag, Handlers.ERR_DENIED, "trial already used", plans);
                    return true;
                }
                JSONObject t = config(s).getJSONObject("trialPlan");
                long now = System.currentTimeMillis();
                JSONObject plan = new JSONObject().put("planId", t.optInt("planId")).put("planName", "trial").put("planType", 0)
                        .put("phoneNum", Handlers.str(a, 2)).put("phoneNums", new JSONArray().put(Handlers.str(a, 2))).put("productId", "CM_TRIAL_CALLINGPLAN").put("startTime", now).put("endTime", now + t.optInt("days") * 86400000L)
                        .put("maxTotalMinutes", t.optInt("minutes")).put("maxTotalTexts", t.optInt("sms")).put("expiration", t.optInt("days")).put("status", 1)
                        .put("trial", true);
                u.put("trialUsed", true).put("plans", new JSONArray().put(plan));
                JSONObject held = s.table("numbers").optJSONObject(Handlers.str(a, 2));
                if (held != null && held.optLong("userId") == c.userId && held.optBoolean("trialPending")) {
                    // the number ordered for the trial (pay type 1) runs under the trial plan
                    held.put("expires", plan.getLong("endTime")).remove("trialPending");
                }
                s.save();
                c.call("client", "OnTrialCallplanResponse", cookie, tag, Handlers.OK, "", new JSONArray().put(plan));
                return true;
            }
            case "OrderTelviVex": {
                order(h, c, a);
                return true;
            }
            case "TelviVexSetting": {
                // cookie, tag, number, display name, forward number, voicemail id, auto SMS text, filter, [flags]
                String number = Handlers.str(a, 2);
                JSONObject st = s.table("numbers").optJSONObject(number);
                if (st == null || st.optLong("userId") != c.userId || !st.optBoolean("ordered")) {
                    c.call("client", "OnTelviVexSettingResponse", cookie, tag, Handlers.ERR_NOT_FOUND, "not your number");
                    return true;
                }
                JSONArray f = a.optJSONArray(8);
                st.put("displayName", Handlers.str(a, 3)).put("forwardNumber", Handlers.str(a, 4)).put("voicemailId", Handlers.str(a, 5))
                        .put("autoSMSContent", Handlers.str(a, 6)).put("filterString", Handlers.str(a, 7)).put("flags", f == null ? new JSONArray() : f);
                s.save();
                c.call("client", "OnTelviVexSettingResponse", cookie, tag, Handlers.OK, "");
                return true;
            }
            case "GetTelviVexList": {
                JSONArray list = new JSONArray();
                for (JSONObject n : ownedNumbers(s, c.userId)) {
                    list.put(mine(n));
                }
                c.call("client", "OnGetTelviVexListResponse", cookie, tag, list, "", 0, 0.0,
                        u == null ? Handlers.ERR_NOT_LOGGED_IN : Handlers.OK, u == null ? "not logged in" : "");
                return true;
            }
            case "GetMyBalance": {
                if (u == null) {
                    c.call("client", "OnGetMyBalanceResponse", cookie, tag, Handlers.ERR_NOT_LOGGED_IN, "not logged in", new float[5],
                            new JSONArray(), new JSONArray(), new JSONArray(), new JSONArray(), new JSONArray(), new JSONArray(), new JSONArray());
                    return true;
                }
                JSONArray valid = new JSONArray();
                JSONArray expired = new JSONArray();
                JSONArray plans = u.optJSONArray("plans");
                long now = System.currentTimeMillis();
                for (int i = 0; plans != null && i < plans.length(); i++) {
                    JSONObject p = plans.getJSONObject(i);
                    (p.optLong("endTime") > now ? valid : expired).put(p);
                }
                // cloud storage plans (CloudPackage, times in seconds): only ones a test granted
                JSONArray validCloud = new JSONArray();
                JSONArray expiredCloud = new JSONArray();
                JSONArray packages = u.optJSONArray("cloudPackages");
                for (int i = 0; packages != null && i < packages.length(); i++) {
                    JSONObject p = packages.getJSONObject(i);
                    (p.optLong("endTime") > now / 1000 ? validCloud : expiredCloud).put(p);
                }
                float cents = u.optInt("balance") / 100f;
                c.call("client", "OnGetMyBalanceResponse", cookie, tag, Handlers.OK, "", new float[] {cents, 1f, 0f, cents, 0f},
                        valid, validCloud, expiredCloud, new JSONArray(), new JSONArray(), new JSONArray(), expired);
                return true;
            }
            case "RebindPhoneNumToCallPlan": {
                // cookie, tag, area, operator, number, reason, country, primary, token, token type
                String number = Handlers.str(a, 4);
                JSONObject st = s.table("numbers").optJSONObject(number);
                JSONObject plan = null;
                JSONArray plans = u == null ? null : u.optJSONArray("plans");
                for (int i = 0; plans != null && i < plans.length(); i++) {
                    if (plans.getJSONObject(i).optLong("endTime") > System.currentTimeMillis()) {
                        plan = plans.getJSONObject(i);
                    }
                }
                if (st == null || st.optLong("userId") != c.userId || !st.optBoolean("ordered") || plan == null) {
                    c.call("client", "OnRebindPhoneNumToCallPlanResponse", cookie, tag,
                            plan == null ? Handlers.ERR_UNPAID : Handlers.ERR_NOT_FOUND, plan == null ? "no valid plan" : "not your number",
                            0, 0, 0, 0.0, number);
                    return true;
                }
                plan.put("phoneNum", number).put("phoneNums", new JSONArray().put(number)); // the numbers the plan covers
                st.put("expires", plan.optLong("endTime"));
                s.save();
                c.call("client", "OnRebindPhoneNumToCallPlanResponse", cookie, tag, Handlers.OK, "", plan.optInt("planId"),
                        st.optInt("providerId"), 0, (double) (plan.optLong("endTime") - System.currentTimeMillis()), number);
                return true;
            }
            case "GetSMSGatewayEx":
            case "GetSMSGateway": {
                // cookie, tag, [my numbers as "country|rest"] (Ex: cookie, tag, target country, target number, my number, ...)
                JSONArray gw = new JSONArray();
                JSONArray mineList = op.equals("GetSMSGateway") ? a.optJSONArray(2) : new JSONArray().put(Handlers.str(a, 4));
                for (int i = 0; mineList != null && i < mineList.length(); i++) {
                    JSONObject st = s.table("numbers").optJSONObject(mineList.getString(i).replace("|", ""));
                    if (st != null && st.optLong("userId") == c.userId && st.optBoolean("ordered")) {
                        // the server itself is the gateway (texts sent to it land in its outbox, see Handlers.deliver)
                        gw.put(new JSONObject().put("myPhoneNumber", mineList.getString(i))
                                .put("phoneNumber", op.equals("GetSMSGateway") ? mineList.getString(i) : Handlers.str(a, 3))
                                .put("gatewayPrimary", StandInServer.SERVER_ID).put("gatewayBackup", StandInServer.SERVER_ID)
                                .put("gatewayPrimaryPids", "standin").put("gatewayBackupPids", "standin").put("smsRate", 0.0));
                    }
                }
                c.call("client", "OnGetSMSGatewayResponse", cookie, tag, u == null ? Handlers.ERR_NOT_LOGGED_IN : gw.length() == 0
                        ? Handlers.ERR_NOT_FOUND : Handlers.OK, u == null ? "not logged in" : gw.length() == 0 ? "not your number" : "", "standin", gw);
                return true;
            }
            default:
                return false;
        }
    }

    private static JSONObject catalogued(Store s, String number) throws Exception {
        JSONArray nums = config(s).getJSONArray("numbers");
        for (int i = 0; i < nums.length(); i++) {
            if (nums.getJSONObject(i).optString("number").equals(number)) {
                return nums.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject state(Store s, String number) throws Exception {
        JSONObject t = s.table("numbers");
        if (!t.has(number)) {
            t.put(number, new JSONObject());
        }
        return t.getJSONObject(number);
    }

    /** not ordered by anyone and not locked by another user right now */
    private static boolean free(Store s, String number, long userId) throws Exception {
        JSONObject st = s.table("numbers").optJSONObject(number);
        if (st == null) {
            return true;
        }
        if (st.optBoolean("ordered")) {
            return false;
        }
        return st.optLong("lockedBy") == userId || st.optLong("lockedUntil") < System.currentTimeMillis();
    }

    private static List<JSONObject> available(Store s, long userId) throws Exception {
        List<JSONObject> r = new ArrayList<>();
        JSONArray nums = config(s).getJSONArray("numbers");
        for (int i = 0; i < nums.length(); i++) {
            if (free(s, nums.getJSONObject(i).optString("number"), userId)) {
                r.add(nums.getJSONObject(i));
            }
        }
        return r;
    }

    private static JSONObject offer(JSONObject n) throws Exception {
        return new JSONObject().put("phoneNumber", n.optString("number")).put("displayNumber", n.optString("number"))
                .put("countryCode", n.optInt("countryCode")).put("areaCode", n.optInt("areaCode"))
                .put("isoCountryName", n.optString("iso", "US")).put("cityName", n.optString("city", ""))
                .put("category", n.optBoolean("special") ? 1 : 0).put("phoneType", 0)
                .put("providerId", n.optInt("providerId", 1)).put("packageServiceId", n.optString("packageServiceId", ""));
    }

    private static JSONObject mine(JSONObject n) throws Exception {
        JSONArray f = n.optJSONArray("flags");
        long now = System.currentTimeMillis();
        return new JSONObject().put("phoneNumber", n.optString("number")).put("countryCode", n.optInt("countryCode"))
                .put("areaCode", n.optInt("areaCode")).put("displayName", n.optString("displayName"))
                .put("gainTime", n.optLong("gained")).put("payTime", n.optLong("paid") == 0 ? 0L : n.optLong("gained"))
                .put("expireTime", (double) (n.optLong("expires") - now)).put("payType", n.optInt("payType"))
                .put("providerId", n.optInt("providerId", 1)).put("packageServiceId", n.optString("packageServiceId"))
                .put("forwardNumber", n.optString("forwardNumber")).put("voicemailId", n.optString("voicemailId"))
                .put("autoSMSContent", n.optString("autoSMSContent")).put("filterString", n.optString("filterString"))
                .put("primaryFlag", f != null && f.optInt(0) != 0).put("silentFlag", f != null && f.optInt(1) != 0)
                .put("suspendFlag", f != null && f.optInt(2) != 0).put("callForwardFlag", f != null && f.optInt(3) != 0)
                .put("forwardCountryCode", f == null ? 0 : f.optInt(4)).put("forwardDestCode", f == null ? 0 : f.optInt(5))
                .put("useVoicemail", f == null ? 0 : f.optInt(6)).put("defaultGreetings", f == null ? 0 : f.optInt(7))
                .put("autoSMSReply", f == null ? 0 : f.optInt(8));
    }

    /**
     * cookie, tag, number, coupon, former number, display name, forward number, provider, package,
     * [country, area, phone type, pay type, years, primary, silent, suspend, forward, fwd country,
     * fwd dest, special, call plan]. Only a number covered by the caller's unexpired trial plan (or
     * a plan a test granted) is given, or held expired for the free trial (pay type 1, trial not yet
     * used) until TrialCallPlan covers it; anything else needs a payment this server never receives.
     */
    private static void order(Handlers h, Conn c, JSONArray a) throws Exception {
        Store s = h.store();
        long cookie = a.optLong(0);
        int tag = a.optInt(1);
        String number = Handlers.str(a, 2);
        JSONArray p = a.optJSONArray(9);
        JSONObject u = h.me(c);
        JSONObject n = catalogued(s, number);
        String err = null;
        int code = Handlers.OK;
        JSONObject plan = null;
        if (u == null) {
            code = Handlers.ERR_NOT_LOGGED_IN;
            err = "not logged in";
        } else if (n == null) {
            code = Handlers.ERR_NOT_FOUND;
            err = "number not offered";
        } else if (!free(s, number, c.userId)) {
            code = Handlers.ERR_DENIED;
            err = "number taken";
        } else {
            JSONArray plans = u.optJSONArray("plans");
            int planId = p == null ? 0 : p.optInt(12);
            for (int i = 0; plans != null && i < plans.length(); i++) {
                JSONObject pl = plans.getJSONObject(i);
                if (pl.optInt("planId") == planId && pl.optLong("endTime") > System.currentTimeMillis()
                        && (pl.optString("phoneNum").isEmpty() || pl.optString("phoneNum").equals(number))) {
                    plan = pl;
                }
            }
            if (plan == null && p != null && p.optInt(3) == 1 && !u.optBoolean("trialUsed")) {
                // pay type 1, the free trial: the number is held, expired, until TrialCallPlan gives it the trial plan
                plan = new JSONObject().put("endTime", System.currentTimeMillis()).put("trial", true).put("pending", true);
            } else if (plan == null) {
                code = Handlers.ERR_UNPAID;
                err = "no payment received";
            }
        }
        if (err != null) {
            c.call("client", "OnOrderTelviVexResponse", cookie, tag, code, err, number, 0, 0, 0.0, 0.0, 0.0, 0, 0, 0, "");
            return;
        }
        long now = System.currentTimeMillis();
        JSONObject st = state(s, number);
        st.put("userId", c.userId).put("ordered", true).put("gained", now).put("expires", plan.optLong("endTime"))
                .put("countryCode", n.optInt("countryCode")).put("areaCode", n.optInt("areaCode"))
                .put("displayName", Handlers.str(a, 5)).put("forwardNumber", Handlers.str(a, 6))
                .put("providerId", n.optInt("providerId", 1)).put("packageServiceId", n.optString("packageServiceId", ""))
                .put("payType", p == null ? 0 : p.optInt(3)).put("trial", plan.optBoolean("trial"))
                .put("flags", new JSONArray().put(p == null ? 0 : p.optInt(5)).put(p == null ? 0 : p.optInt(6))
                        .put(p == null ? 0 : p.optInt(7)).put(p == null ? 0 : p.optInt(8)).put(p == null ? 0 : p.optInt(9))
                        .put(p == null ? 0 : p.optInt(10)).put(0).put(0).put(0))
                .remove("lockedBy");
        if (plan.optBoolean("pending")) {
            st.put("trialPending", true);
        }
        plan.put("phoneNum", number).put("phoneNums", new JSONArray().put(number));
        s.save();
        c.call("client", "OnOrderTelviVexResponse", cookie, tag, Handlers.OK, "", number, st.optInt("payType"), 0,
                (double) now, 0.0, (double) (plan.optLong("endTime") - now), 0, 0, st.optInt("providerId"), st.optString("packageServiceId"));
    }

    /** REST APIs about numbers; null if api is not one of them */
    static JSONObject rest(Handlers h, Conn c, String api, Map<String, String> q) throws Exception {
        Store s = h.store();
        switch (api) {
            case "/pstn/getNumberCountries": {
                JSONArray countries = new JSONArray();
                List<Integer> seen = new ArrayList<>();
                for (JSONObject n : available(s, c.userId)) {
                    if (!seen.contains(n.optInt("countryCode"))) {
                        seen.add(n.optInt("countryCode"));
                        countries.put(new JSONObject().put("countryCode", n.optInt("countryCode")).put("iso", n.optString("iso", "US")));
                    }
                }
                return Rest.ok().put("countries", countries);
            }
            case "/pstn/share/numberCenter/lockNumber":
            case "/pstn/share/numberCenter/randomLockNumber": {
                if (h.me(c) == null) {
                    return Rest.fail(Handlers.ERR_NOT_LOGGED_IN, "not logged in");
                }
                String number = q.get("phoneNumber");
                if (number == null || api.endsWith("randomLockNumber")) {
                    List<JSONObject> free = available(s, c.userId);
                    if (free.isEmpty()) {
                        return Rest.fail(Handlers.ERR_NOT_FOUND, "no number free");
                    }
                    number = free.get(0).optString("number");
                }
                if (catalogued(s, number) == null || !free(s, number, c.userId)) {
                    return Rest.fail(Handlers.ERR_DENIED, "number taken");
                }
                state(s, number).put("lockedBy", c.userId)
                        .put("lockedUntil", System.currentTimeMillis() + config(s).optInt("lockMinutes", 15) * 60000L);
                s.save();
                return Rest.ok().put("phoneNumber", number);
            }
            case "/websvr/ip2loc": {
                // the place an address is at, from the catalogue's table of addresses
                JSONObject where = config(s).optJSONObject("ipLocations");
                where = where == null ? null : where.optJSONObject(q.getOrDefault("QueryIP", ""));
                return where == null ? Rest.fail(Handlers.ERR_NOT_FOUND, "address not located")
                        : Rest.ok().put("QueryIPResult", new JSONObject().put("location", where));
            }
            case "/pstn/share/requestTrialNumberInfo": {
                JSONObject u = h.me(c);
                JSONObject t = config(s).getJSONObject("trialPlan");
                return Rest.ok().put("trialAvailable", u != null && !u.optBoolean("trialUsed")).put("days", t.optInt("days"))
                        .put("minutes", t.optInt("minutes")).put("sms", t.optInt("sms"));
            }
            case "/billing/delTelviVex": {
                String number = q.get("phoneNumber");
                JSONObject st = number == null ? null : s.table("numbers").optJSONObject(number);
                if (st == null || st.optLong("userId") != c.userId) {
                    return Rest.fail(Handlers.ERR_NOT_FOUND, "not your number");
                }
                s.table("numbers").remove(number);
                s.save();
                return Rest.ok();
            }
            default:
                return null;
        }
    }
}
