/*
 * Stand-in server's further account requests (part of the IM/number server stand-in, see
 * StandInServer): phone numbers and emails bound to an account (codes and mails go to the
 * server's outbox in state.json - no SMS or mail leaves this machine), app password, positions and
 * nearby users, broadcast messages, call tracking, products; payments are never received here.
 */
package ws.cysano.standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import ws.cysano.standin.server.StandInServer.Conn;

final class Accounts {
    private Accounts() {
    }

    static JSONArray outbox(Store s) throws Exception {
        if (!s.root.has("outbox")) {
            s.root.put("outbox", new JSONArray());
        }
        return s.root.getJSONArray("outbox");
    }

    private static String md5(String text) throws Exception {
        return Handlers.md5(text);
    }

    private static JSONArray phones(JSONObject u) throws Exception {
        if (!u.has("phones")) {
            u.put("phones", new JSONArray());
        }
        return u.getJSONArray("phones");
    }

    /**
     * answers "GET /confirmEmail?code=... HTTP/1.x", the link of a confirmation mail: the address is confirmed; and
     * "GET /sendEmail?json=...&deviceId=..." (ReSetSuperPasswordSecondActivity's mail of the secret question, its
     * request sealed for the maker's mail service): kept in the outbox as it came
     */
    static void mailGet(Handlers h, Conn c, String requestLine) throws Exception {
        String[] p = requestLine.split(" ");
        String path = p.length > 1 ? p[1] : "";
        java.util.Map<String, String> q = Handlers.query(path.substring(path.indexOf('?') + 1));
        String code = path.startsWith("/confirmEmail") ? q.getOrDefault("code", "") : "";
        boolean done = path.startsWith("/sendEmail");
        synchronized (h.store()) {
            if (done) {
                outbox(h.store()).put(new JSONObject().put("kind", "mail").put("op", "sendEmail").put("deviceId", q.getOrDefault("deviceId", ""))
                        .put("sealed", q.getOrDefault("json", "")).put("time", System.currentTimeMillis()));
            }
            JSONObject users = h.store().table("users");
            for (String k : users.keySet()) {
                JSONObject u = users.getJSONObject(k);
                if (!code.isEmpty() && code.equals(u.optString("emailCode"))) {
                    u.put("emailConfirmed", true).remove("emailCode");
                    done = true;
                }
            }
            h.store().save();
        }
        java.io.OutputStream o = c.socket.getOutputStream();
        o.write((done ? "HTTP/1.0 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                : "HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        o.flush();
    }

    static boolean handle(Handlers h, Conn c, String op, JSONArray a) throws Exception {
        Store s = h.store();
        StandInServer server = h.server();
        JSONObject u = h.me(c);
        long cookie = a.optLong(0);
        int tag = a.optInt(1);
        int noLogin = Handlers.ERR_NOT_LOGGED_IN;
        switch (op) {
            case "RegisterPhoneNumber":
            case "RegisterPrimaryPhoneNumberWithDevice": {
                String method = op.equals("RegisterPhoneNumber") ? "OnRegisterPhoneNumberResponse" : "OnRegisterPrimaryPhoneNumberResponse";
                if (u == null) {
                    c.call("client", method, cookie, tag, noLogin, "not logged in", 0);
                    return true;
                }
                int code = 1000 + server.randomInt(9000);
                u.put("pendingPhone", new JSONObject().put("phone", Handlers.str(a, 2)).put("code", code)
                        .put("primary", op.startsWith("RegisterPrimary")));
                outbox(s).put(new JSONObject().put("kind", "sms").put("to", Handlers.str(a, 2)).put("code", code)
                        .put("time", System.currentTimeMillis()));
                s.save();
                c.call("client", method, cookie, tag, Handlers.OK, "", 0);
                return true;
            }
            case "ActivatePhoneNumber":
            case "ActivatePrimaryPhoneNumberWithDevice": {
                boolean primary = op.startsWith("ActivatePrimary");
                JSONObject p = u == null ? null : u.optJSONObject("pendingPhone");
                int err = u == null ? noLogin : p == null ? Handlers.ERR_NOT_FOUND
                        : p.optInt("code") != a.optInt(2) || !p.optString("phone").equals(Handlers.str(a, 3)) ? Handlers.ERR_BAD_CODE : Handlers.OK;
                if (err == Handlers.OK) {
                    JSONArray ph = phones(u);
                    boolean has = false;
                    for (int i = 0; i < ph.length(); i++) {
                        has |= ph.getString(i).equals(p.getString("phone"));
                    }
                    if (!has) {
                        ph.put(p.getString("phone"));
                    }
                    if (primary || p.optBoolean("primary")) {
                        u.getJSONObject("profile").put("phone", p.getString("phone"));
                    }
                    u.remove("pendingPhone");
                    s.save();
                }
                String msg = err == Handlers.OK ? "" : err == Handlers.ERR_BAD_CODE ? "wrong code" : "no number pending";
                if (primary) {
                    c.call("client", "OnActivatePrimaryPhoneNumberResponse", cookie, tag, err, msg);
                } else {
                    c.call("client", "OnActivatePhoneNumberResponse", cookie, tag, err, msg);
                }
                return true;
            }
            case "UnregisterPrimaryPhoneNumber":
            case "UnregisterSecondPhoneNumber": {
                boolean primary = op.equals("UnregisterPrimaryPhoneNumber");
                String method = primary ? "OnUnregisterPrimaryPhoneNumberResponse" : "OnUnregisterSecondPhoneNumberResponse";
                if (u == null) {
                    c.call("client", method, cookie, tag, noLogin, "not logged in");
                    return true;
                }
                String phone = primary ? u.getJSONObject("profile").optString("phone") : Handlers.str(a, 2);
                JSONArray ph = phones(u);
                boolean found = false;
                for (int i = ph.length() - 1; i >= 0; i--) {
                    if (ph.getString(i).equals(phone)) {
                        ph.remove(i);
                        found = true;
                    }
                }
                if (primary && found) {
                    u.getJSONObject("profile").put("phone", "");
                }
                s.save();
                c.call("client", method, cookie, tag, found ? Handlers.OK : Handlers.ERR_NOT_FOUND, found ? "" : "number not bound");
                return true;
            }
            case "QueryRegistedPhoneNumber":
                c.call("client", "OnQueryRegistedPhoneNumberResponse", cookie, tag, u == null ? noLogin : Handlers.OK, "",
                        u == null ? new JSONArray() : phones(u));
                return true;
            case "LinkEmailAccount": {
                // cookie, tag, email, password, link type, language
                if (u == null) {
                    c.call("client", "OnLinkEmailAccountResponse", cookie, tag, noLogin, "not logged in");
                    return true;
                }
                String key = md5(Handlers.str(a, 2));
                JSONObject emails = s.table("emails");
                if (emails.has(key) && emails.getLong(key) != c.userId) {
                    c.call("client", "OnLinkEmailAccountResponse", cookie, tag, Handlers.ERR_DENIED, "email bound to another account");
                    return true;
                }
                emails.put(key, c.userId);
                String code = server.randomHex(16); // the mail's link confirms the address (mailGet)
                u.put("email", key).put("emailAddress", Handlers.str(a, 2)).put("emailPassword", md5(Handlers.str(a, 3)))
                        .put("emailConfirmed", false).put("emailCode", code);
                outbox(s).put(new JSONObject().put("kind", "mail").put("to", Handlers.str(a, 2)).put("subject", "confirm")
                        .put("code", code).put("link", "http://" + c.socket.getLocalAddress().getHostAddress() + ":"
                                + server.getPort() + "/confirmEmail?code=" + code).put("time", System.currentTimeMillis()));
                s.save();
                c.call("client", "OnLinkEmailAccountResponse", cookie, tag, Handlers.OK, "");
                return true;
            }
            case "QueryBindedEmail":
                c.call("client", "OnQueryBindedEmailResponse", cookie, tag, u == null ? "" : u.optString("emailAddress"),
                        u == null ? noLogin : u.has("emailAddress") ? Handlers.OK : Handlers.ERR_NOT_FOUND,
                        u == null ? "not logged in" : u.has("emailAddress") ? "" : "no email bound");
                return true;
            case "UnregisterEmail": {
                boolean bound = u != null && u.has("email");
                if (bound) {
                    s.table("emails").remove(u.getString("email"));
                    u.remove("email");
                    u.remove("emailAddress");
                    u.remove("emailPassword");
                    s.save();
                }
                c.call("client", "OnUnregisterEmailResponse", cookie, tag, bound ? Handlers.OK : Handlers.ERR_NOT_FOUND, bound ? "" : "no email bound");
                return true;
            }
            case "SendEmail":
            case "NotifyPasswordWrongAlertByEmail": {
                JSONArray args = new JSONArray();
                for (int i = 2; i < a.length(); i++) {
                    args.put(a.opt(i));
                }
                outbox(s).put(new JSONObject().put("kind", "mail").put("op", op).put("from", c.userId).put("args", args)
                        .put("time", System.currentTimeMillis()));
                s.save();
                if (op.equals("SendEmail")) {
                    c.call("client", "OnSendEmailResponse", cookie, tag, u == null ? noLogin : Handlers.OK, "");
                }
                return true;
            }
            case "ChangeAppPassword": {
                // cookie, tag, old, new, linked user, confirm code, device info, time zone
                int err = u == null ? noLogin : u.has("appPassword") && !u.getString("appPassword").equals(md5(Handlers.str(a, 2)))
                        ? Handlers.ERR_DENIED : Handlers.OK;
                if (err == Handlers.OK) {
                    u.put("appPassword", md5(Handlers.str(a, 3)));
                    s.save();
                }
                c.call("client", "OnChangeAppPasswordResponse", cookie, tag, err, err == Handlers.OK ? "" : "wrong password");
                return true;
            }
            case "RtcLogin":
                c.call("client", "OnRtcLogin", u == null ? noLogin : Handlers.OK);
                return true;
            case "PostMyPositon": {
                if (u != null) {
                    u.put("position", new JSONObject().put("lat", a.optDouble(2)).put("lon", a.optDouble(3))
                            .put("addr", Handlers.str(a, 4)).put("time", System.currentTimeMillis()));
                    s.save();
                }
                c.call("client", "OnPostMyPositon", cookie, tag, u == null ? noLogin : Handlers.OK, "");
                return true;
            }
            case "FindNearbyUsers":
            case "FindNearbyFriends": {
                // cookie, tag, latitude, longitude: users whose last position is within 50 km
                JSONArray found = new JSONArray();
                JSONObject users = s.table("users");
                for (String k : users.keySet()) {
                    JSONObject o = users.getJSONObject(k);
                    JSONObject pos = o.optJSONObject("position");
                    if (pos == null || o.getLong("userId") == c.userId
                            || (op.equals("FindNearbyFriends") && (u == null || !u.getJSONObject("friends").has(k)))) {
                        continue;
                    }
                    double km = distanceKm(a.optDouble(2), a.optDouble(3), pos.optDouble("lat"), pos.optDouble("lon"));
                    if (km <= 50) {
                        found.put(h.userInfo(o).put("distance", km).put("latitude", pos.optDouble("lat")).put("longitude", pos.optDouble("lon")));
                    }
                }
                c.call("client", "On" + op, cookie, tag, found, u == null ? noLogin : Handlers.OK, "");
                return true;
            }
            case "TrackCallEvents": {
                if (!s.root.has("callEvents")) {
                    s.root.put("callEvents", new JSONArray());
                }
                s.root.getJSONArray("callEvents").put(new JSONObject().put("user", c.userId).put("kind", a.optInt(0))
                        .put("events", a.opt(1)).put("info", Handlers.str(a, 2)).put("value", a.optLong(3)));
                s.save();
                return true;
            }
            case "UpdateGroupHeadImg": {
                // cookie, tag, image, size, group
                JSONObject g = s.group(a.optLong(4));
                if (g == null || !g.getJSONObject("members").has(String.valueOf(c.userId))) {
                    c.call("client", "OnUpdateGroupHeadImageResponse", cookie, tag, 0, Handlers.ERR_NOT_FOUND, "no such group");
                    return true;
                }
                g.put("headImage", Handlers.str(a, 2)).put("version", g.optInt("version") + 1);
                s.save();
                c.call("client", "OnUpdateGroupHeadImageResponse", cookie, tag, g.optInt("version"), Handlers.OK, "");
                return true;
            }
            case "QueryProductPurchased":
                // nothing is ever purchased on this server
                c.call("client", "OnQueryProductPurchasedResponse", cookie, tag, "", 0L, Handlers.str(a, 3), 0, 0, "");
                return true;
            case "GetVirtualProductList": {
                JSONArray products = Numbers.config(s).optJSONArray("products");
                c.call("client", "OnGetVirtualProductListResponse", cookie, tag, u == null ? noLogin : Handlers.OK, "", "standin", 0,
                        products == null ? new JSONArray() : products, new JSONArray(), new int[0], "", "");
                return true;
            }
            case "GetConfigPropertyList": {
                JSONObject cfg = Numbers.config(s);
                c.call("client", "OnGetConfigPropertyListResponse", cookie, tag, Handlers.str(a, 2), cfg.optInt("configVersion", 1),
                        Handlers.OK, "", String.valueOf(cfg.getJSONObject("trialPlan").optInt("days")), cfg.optInt("featuredNumTrialEnabled"),
                        cfg.optInt("autoTrialRandomNumEnabled"), cfg.optInt("autoTrialSelectedNumEnabled"), cfg.optString("configExtend", ""));
                return true;
            }
            case "PurchaseByBrainTree":
            case "NotifyPaypalPurchaseResult":
            case "NotifyAlixpayPurchaseResult":
            case "QueryAlixpayReceipt":
            case "GetNewProductReceipt":
            case "OrderVoiceMail":
            case "ResignCallRecordingURL":
                unpaid(c, op, cookie, tag);
                return true;
            case "DeleteFriendList": {
                if (u != null) {
                    u.put("friends", new JSONObject()).put("friendVersion", u.optInt("friendVersion") + 1);
                    s.save();
                }
                c.call("client", "OnDeleteFriendListResponse", cookie, tag, 0, "");
                return true;
            }
            case "QueryRoutePath":
            case "PauseUploadTransfer":
            case "ResumeUploadTransfer":
            case "PauseDownloadTransfer":
            case "ResumeDownloadTransfer":
                return true;
            case "CreateWalkieTalkieUpload":
                Transfers.createUpload(h, c, a);
                return true;
            case "CreateWalkieTalkieDownload":
                Transfers.createDownload(h, c, a);
                return true;
            case "GetWebOfflineMessage":
            case "DelWebOfflineMessageByID":
            case "DelWebOfflineMessageByTime":
                // no web client feeds this server: there are never web messages
                if (op.equals("GetWebOfflineMessage")) {
                    c.call("message", "OnGetWebOfflineMessage", cookie, 0, Handlers.OK, "", new JSONArray());
                }
                return true;
            default:
                return false;
        }
    }

    /** answers a request that needs money or a gateway this server never has */
    private static void unpaid(Conn c, String op, long cookie, int tag) throws Exception {
        int err = Handlers.ERR_UNPAID;
        String msg = "no payment received";
        switch (op) {
            case "PurchaseByBrainTree":
                c.call("client", "OnPurchaseByBrainTreeResponse", cookie, tag, new long[11], new float[6], "", "", "", "", 0.0, "", err, msg);
                break;
            case "NotifyPaypalPurchaseResult":
                c.call("client", "OnNotifyPaypalPurchaseResult", cookie, tag, new int[11], 0L, 0f, 0f, "", "", "", 0.0, "", 0L, err, msg);
                break;
            case "NotifyAlixpayPurchaseResult":
                c.call("client", "OnNotifyAlixpayPurchaseResult", cookie, tag, 0, 0L, err, msg);
                break;
            case "QueryAlixpayReceipt":
                c.call("client", "OnQueryAlixpayReceiptResponse", cookie, tag, new int[11], new long[4], new float[4], "", 0.0, "", err, msg);
                break;
            case "GetNewProductReceipt":
                c.call("client", "OnGetNewProductReceiptResponse", cookie, tag, 0L, 0L, "", "", "", "", "", "", err, msg);
                break;
            case "OrderVoiceMail":
                c.call("client", "OnOrderVoicemailResponse", cookie, tag, err, msg, "", 0.0);
                break;
            default:
                c.call("client", "OnResignCallRecordURLResponse", cookie, tag, Handlers.ERR_NOT_FOUND, "no call recordings", new long[4],
                        new int[5], new float[2], new double[2], new boolean[2], "", "", "", "", "", "", "");
        }
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double x = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.sqrt(x));
    }
}
