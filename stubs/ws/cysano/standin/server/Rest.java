/*
 * Stand-in server's CommonRestCall APIs (part of the IM/number server stand-in, see StandInServer):
 * the API names the app sends, answered from the Store as JSON {"Result": 1, ...} or
 * {"Result": 0, "ErrCode": n, "Reason": text}. Billing APIs never grant anything: an order or a
 * purchase stays unpaid.
 */
package ws.cysano.standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

import ws.cysano.standin.server.StandInServer.Conn;

final class Rest {
    private Rest() throws Exception {
    }

    static JSONObject ok() throws Exception {
        return new JSONObject().put("Result", 1);
    }

    static JSONObject fail(int code, String reason) throws Exception {
        return new JSONObject().put("Result", 0).put("ErrCode", code).put("Reason", reason);
    }

    /** cookie, tag, "&k=v..." parameters, API name, time limit */
    static void call(Handlers h, Conn c, JSONArray a) throws Exception {
        Map<String, String> q = Handlers.query(Handlers.str(a, 2));
        String api = Handlers.str(a, 3);
        JSONObject r = answer(h, c, api, q);
        c.call("client", "OnCommonRestCallResponse", a.optLong(0), a.optInt(1), r.toString(), r.optInt("Result") == 1 ? 0 : r.optInt("ErrCode"));
    }

    /** the caller's account: from the parameters' userId + token (or the connection's login) */
    private static JSONObject account(Handlers h, Conn c, Map<String, String> q) throws Exception {
        Store s = h.store();
        if (q.containsKey("userId") && q.containsKey("token")) {
            try {
                JSONObject u = s.user(Long.parseLong(q.get("userId")));
                if (u != null && u.optString("token").equals(q.get("token"))) {
                    return u;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return h.me(c);
    }

    private static JSONObject byEmail(Handlers h, String emailMd5) throws Exception {
        JSONObject emails = h.store().table("emails");
        if (emailMd5 == null || !emails.has(emailMd5)) {
            return null;
        }
        return h.store().user(emails.getLong(emailMd5));
    }

    static final int ERR_EMAIL_NOT_BOUND = 80854;
    static final int ERR_WRONG_ANSWER = 80851;
    static final int ERR_WRONG_PASSWORD = 80853;

    /** secure questions and answers as the app sends them: a JSON array of {"q", "a"} (or one such object) */
    private static JSONArray qas(String text) {
        try {
            String t = text.trim();
            return t.startsWith("{") ? new JSONArray().put(new JSONObject(t)) : new JSONArray(t);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static boolean sameAnswers(String stored, String sent) throws Exception {
        JSONArray a = qas(stored);
        JSONArray b = qas(sent);
        if (a.length() == 0 || a.length() != b.length()) {
            return false;
        }
        for (int i = 0; i < a.length(); i++) {
            JSONObject x = a.getJSONObject(i);
            JSONObject y = b.getJSONObject(i);
            if (!x.optString("q").equals(y.optString("q")) || !x.optString("a").equals(y.optString("a"))) {
                return false;
            }
        }
        return true;
    }

    /** the account opened by its master password or secret answers: its secure cookie and cloud space */
    private static JSONObject opened(JSONObject u) throws Exception {
        JSONObject r = ok().put("userId", u.getLong("userId")).put("secureCookie", u.optString("secureCookie"));
        return u.has("spaceUrl") ? r.put("spaceUrl", u.getString("spaceUrl")) : r;
    }

    static JSONObject answer(Handlers h, Conn c, String api, Map<String, String> q) throws Exception {
        Store s = h.store();
        String name = api.startsWith("/") ? api : "/" + api;
        switch (name) {
            case "/setupPassword": {
                JSONObject u = account(h, c, q);
                if (u == null) {
                    return fail(Handlers.ERR_NOT_LOGGED_IN, "not logged in");
                }
                u.put("superPassword", new JSONObject().put("passwordToken", q.getOrDefault("passwordToken", ""))
                        .put("secureQAs", q.getOrDefault("secureQAs", "")).put("gpsHint", q.getOrDefault("gpsHint", ""))
                        .put("latitude", q.getOrDefault("latitude", "")).put("longitude", q.getOrDefault("longitude", "")))
                        .put("secureCookie", q.getOrDefault("secureCookie", ""));
                s.save();
                return ok();
            }
            case "/cleanupSetupPasswordCache":
                return ok();
            case "/checkPasswordSetup": {
                // the app sends its device id, the user id and its login token; the setup is done once the
                // account's email (if one is being linked) has been confirmed through the mailed link
                JSONObject u = null;
                try {
                    u = s.user(Long.parseLong(q.getOrDefault("userId", "0")));
                } catch (NumberFormatException ignored) {
                }
                if (u == null || !u.has("superPassword")) {
                    return fail(Handlers.ERR_NOT_FOUND, "no password set up");
                }
                if (!u.optString("token").equals(q.get("token"))) {
                    return fail(Handlers.ERR_DENIED, "wrong token");
                }
                return !u.has("email") || u.optBoolean("emailConfirmed", true)
                        ? ok().put("userId", u.getLong("userId")) : fail(Handlers.ERR_NOT_FOUND, "email not confirmed");
            }
            case "/changePasswordEx": {
                JSONObject u = account(h, c, q);
                if (u == null || !u.has("superPassword")) {
                    return fail(Handlers.ERR_NOT_FOUND, "no password set up");
                }
                JSONObject sp = u.getJSONObject("superPassword");
                if (!sp.optString("passwordToken").equals(q.getOrDefault("oldPasswordToken", ""))) {
                    return fail(Handlers.ERR_DENIED, "wrong password");
                }
                sp.put("passwordToken", q.getOrDefault("passwordToken", "")).put("secureQAs", q.getOrDefault("secureQAs", sp.optString("secureQAs")));
                u.put("secureCookie", q.getOrDefault("secureCookie", u.optString("secureCookie")));
                s.save();
                return ok();
            }
            case "/forgetPassword": {
                JSONObject u = null;
                try {
                    u = s.user(Long.parseLong(q.getOrDefault("userId", "0")));
                } catch (NumberFormatException ignored) {
                }
                if (u == null || !u.has("superPassword")) {
                    return fail(Handlers.ERR_NOT_FOUND, "no password set up");
                }
                JSONObject sp = u.getJSONObject("superPassword");
                if (!sameAnswers(sp.optString("secureQAs"), q.getOrDefault("secureQAs", ""))) {
                    return fail(Handlers.ERR_DENIED, "answers do not match");
                }
                sp.put("passwordToken", q.getOrDefault("passwordToken", ""));
                u.put("secureCookie", q.getOrDefault("secureCookie", u.optString("secureCookie")));
                s.save();
                return ok().put("userId", u.getLong("userId"));
            }
            case "/linkEmail": {
                JSONObject u = account(h, c, q);
                if (u == null) {
                    return fail(Handlers.ERR_NOT_LOGGED_IN, "not logged in");
                }
                // the app sends the address in "json" (Email, EmailMd5) with the master password's token,
                // secure questions and cookie (SuperPasswordSetup.linkEmail)
                JSONObject json = new JSONObject(q.getOrDefault("json", "{}"));
                String md5 = json.optString("EmailMd5", q.getOrDefault("emailMd5", q.getOrDefault("email", "")));
                JSONObject other = byEmail(h, md5);
                if (other != null && other.getLong("userId") != u.getLong("userId")) {
                    return fail(Handlers.ERR_DENIED, "email bound to another account");
                }
                s.table("emails").put(md5, u.getLong("userId"));
                u.put("email", md5).put("emailAddress", json.optString("Email")).put("emailConfirmed", false);
                if (q.containsKey("passwordToken")) {
                    JSONObject sp = u.has("superPassword") ? u.getJSONObject("superPassword") : new JSONObject();
                    u.put("superPassword", sp.put("passwordToken", q.get("passwordToken")).put("secureQAs", q.getOrDefault("secureQAs", "")))
                            .put("secureCookie", q.getOrDefault("secureCookie", u.optString("secureCookie")));
                }
                // the confirmation mail goes to the outbox: its link confirms the address (Accounts.confirmEmail)
                String code = h.server().randomHex(16);
                u.put("emailCode", code);
                Accounts.outbox(s).put(new JSONObject().put("kind", "mail").put("to", json.optString("Email")).put("subject", "confirm")
                        .put("code", code).put("link", "http://" + c.socket.getLocalAddress().getHostAddress() + ":"
                                + h.server().getPort() + "/confirmEmail?code=" + code)
                        .put("time", System.currentTimeMillis()));
                s.save();
                return ok();
            }
            case "/checkEmailConfirmed": {
                JSONObject u = account(h, c, q);
                return u != null ? ok().put("confirmed", u.optBoolean("emailConfirmed") ? 1 : 0) : fail(Handlers.ERR_NOT_FOUND, "no such account");
            }
            case "/isSecurePasswordSetted": {
                JSONObject u = byEmail(h, q.get("emailMd5"));
                return u != null && u.has("superPassword") ? ok().put("userId", u.getLong("userId")) : fail(Handlers.ERR_NOT_FOUND, "not set");
            }
            case "/verifyEmailPassword": {
                JSONObject u = byEmail(h, q.get("emailMd5"));
                if (u == null || !u.has("superPassword")) {
                    return fail(ERR_EMAIL_NOT_BOUND, "no such account");
                }
                int left = Handlers.tryPassword(s, u, "passwordFailures",
                        u.getJSONObject("superPassword").optString("passwordToken").equals(q.get("passwordToken")));
                return left >= 0 ? fail(ERR_WRONG_PASSWORD, "wrong password").put("leftTryTimes", left) : opened(u);
            }
            case "/getSecretQuestions":
            case "/getSecureInfo": {
                JSONObject u = byEmail(h, q.get("emailMd5"));
                if (u == null || !u.has("superPassword")) {
                    return fail(ERR_EMAIL_NOT_BOUND, "no such account");
                }
                JSONObject sp = u.getJSONObject("superPassword");
                if (name.equals("/getSecretQuestions")) {
                    // the questions' hashes (the answers stay on the server)
                    JSONArray questions = new JSONArray();
                    JSONArray qas = qas(sp.optString("secureQAs"));
                    for (int i = 0; i < qas.length(); i++) {
                        questions.put(qas.getJSONObject(i).optString("q"));
                    }
                    return ok().put("Questions", questions).put("gpsHint", sp.optString("gpsHint"));
                }
                if (q.containsKey("secureQAs")) {
                    // the answers open the account's secure cookie, as the master password does
                    int left = Handlers.tryPassword(s, u, "answerFailures", sameAnswers(sp.optString("secureQAs"), q.get("secureQAs")));
                    return left >= 0 ? fail(ERR_WRONG_ANSWER, "wrong answer").put("leftTryTimes", left) : opened(u);
                }
                return ok().put("secureQAs", sp.optString("secureQAs")).put("gpsHint", sp.optString("gpsHint"));
            }
            case "/checkLocation": {
                JSONObject u = byEmail(h, q.get("emailMd5"));
                if (u == null || !u.has("superPassword")) {
                    return fail(Handlers.ERR_NOT_FOUND, "no such account");
                }
                JSONObject sp = u.getJSONObject("superPassword");
                return sp.optString("latitude").equals(q.getOrDefault("latitude", "")) && sp.optString("longitude").equals(q.getOrDefault("longitude", ""))
                        ? ok() : fail(Handlers.ERR_DENIED, "location does not match");
            }
            case "/gwebsvr/getSpaceUrl": {
                JSONObject u = account(h, c, q);
                return u == null ? fail(Handlers.ERR_NOT_LOGGED_IN, "not logged in")
                        : u.has("spaceUrl") ? ok().put("spaceUrl", u.getString("spaceUrl")) : fail(Handlers.ERR_NOT_FOUND, "no space");
            }
            case "/gwebsvr/setSpaceUrl":
            case "/gwebsvr/setSecureCookie":
            case "/gwebsvr/updateUserInfo": {
                JSONObject u = account(h, c, q);
                if (u == null) {
                    return fail(Handlers.ERR_NOT_LOGGED_IN, "not logged in");
                }
                for (String k : new String[] {"spaceUrl", "secureCookie"}) {
                    if (q.containsKey(k)) {
                        u.put(k, q.get(k));
                    }
                }
                s.save();
                return ok();
            }
            case "/billing/product/checkPurchasedOfFrd": {
                // nothing is ever purchased on this server: each product asked about has status 0
                JSONArray products = new JSONArray();
                for (String id : q.getOrDefault("productIds", "").split(",")) {
                    if (!id.isEmpty()) {
                        products.put(new JSONObject().put("productId", id).put("status", 0));
                    }
                }
                return ok().put("svrSign", "").put("TrackCode", Long.parseLong(q.getOrDefault("TrackCode", "0")))
                        .put("products", products);
            }
            case "/billing/gpiab/createOrder":
            case "/billing/gpiab/deliver":
            case "/billing/gpiab/verifyPurchaseData":
            case "/billing/addAdvancedFeature":
            case "/billing/callplan/extend":
            case "/billing/coupon/get":
            case "/Subs":
            case "/checkUnfinishAndroidPayPurchase":
                return fail(Handlers.ERR_UNPAID, "no payment received");
            default: {
                JSONObject r = Numbers.rest(h, c, name, q);
                return r != null ? r : fail(Handlers.ERR_NOT_FOUND, "unknown api " + api);
            }
        }
    }
}
