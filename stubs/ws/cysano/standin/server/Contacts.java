/*
 * Stand-in server's contact requests (part of the IM/number server stand-in, see StandInServer):
 * the address book a user's system-contacts query hands in (kept per user by the MD5 of each
 * number, so it can be renamed and deleted later) matched against the numbers of registered users,
 * social accounts bound to users and looked up, friend renames, buddy pairs, the check whether an
 * email belongs to an account (activated or not: its restore) or a number to an activated user, and the network-quality ping (answered over the
 * connection; the client stamps the arrival time).
 */
package ws.cysano.standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import ws.cysano.standin.server.StandInServer.Conn;

final class Contacts {
    private Contacts() {
    }

    /** a string field; "" for a missing or null one */
    private static String str(JSONObject o, String k) {
        return o == null || o.isNull(k) ? "" : o.optString(k);
    }

    private static String digits(String number) {
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }

    /** the user's address book: MD5 of the number -> {number, name, localId} */
    private static JSONObject book(JSONObject u) throws Exception {
        if (!u.has("contacts")) {
            u.put("contacts", new JSONObject());
        }
        return u.getJSONObject("contacts");
    }

    /** the user whose profile number or a bound number is this one; 0 for none */
    private static long userByPhone(Store s, String number) throws Exception {
        String d = digits(number);
        if (d.isEmpty()) {
            return 0;
        }
        JSONObject users = s.table("users");
        for (String k : users.keySet()) {
            JSONObject u = users.getJSONObject(k);
            if (d.equals(digits(u.getJSONObject("profile").optString("phone")))) {
                return u.getLong("userId");
            }
            JSONArray ph = u.optJSONArray("phones");
            for (int i = 0; ph != null && i < ph.length(); i++) {
                if (d.equals(digits(ph.optString(i)))) {
                    return u.getLong("userId");
                }
            }
        }
        return 0;
    }

    static boolean handle(Handlers h, Conn c, String op, JSONArray a) throws Exception {
        Store s = h.store();
        JSONObject u = h.me(c);
        long cookie = a.optLong(0);
        int tag = a.optInt(1);
        int noLogin = Handlers.ERR_NOT_LOGGED_IN;
        switch (op) {
            case "QuerySystemContacts": {
                // cookie, tag, [{userID, aPhoneNumbers, aPhoneAESNumbers, displayName, localId, ...}]
                if (u == null) {
                    c.call("client", "OnQuerySystemContactsResponse", cookie, tag, 0, new JSONArray(), noLogin, "not logged in");
                    return true;
                }
                JSONObject book = book(u);
                JSONArray found = new JSONArray();
                JSONArray in = a.optJSONArray(2);
                for (int i = 0; in != null && i < in.length(); i++) {
                    JSONObject e = in.getJSONObject(i);
                    JSONArray numbers = e.optJSONArray("aPhoneNumbers");
                    for (int j = 0; numbers != null && j < numbers.length(); j++) {
                        String number = numbers.isNull(j) ? "" : numbers.optString(j);
                        if (digits(number).isEmpty()) {
                            continue;
                        }
                        book.put(Handlers.md5(digits(number)), new JSONObject().put("number", digits(number))
                                .put("name", str(e, "displayName")).put("localId", e.optInt("localId")));
                        long uid = userByPhone(s, number);
                        if (uid != 0 && uid != c.userId) {
                            found.put(new JSONObject().put("localId", e.optInt("localId")).put("phoneNumber", number).put("userID", uid));
                        }
                    }
                }
                s.save();
                c.call("client", "OnQuerySystemContactsResponse", cookie, tag, u.optInt("friendVersion"), found, Handlers.OK, "");
                return true;
            }
            case "QuerySocialContacts": {
                // cookie, tag, [{socialID, socialType}]
                if (u == null) {
                    c.call("client", "OnQuerySocialContactsResponse", cookie, tag, 0, new JSONArray(), noLogin, "not logged in");
                    return true;
                }
                JSONArray found = new JSONArray();
                JSONArray in = a.optJSONArray(2);
                for (int i = 0; in != null && i < in.length(); i++) {
                    JSONObject e = in.getJSONObject(i);
                    long uid = userBySocial(s, e.optInt("socialType"), e.optLong("socialID"));
                    if (uid != 0 && uid != c.userId) {
                        found.put(new JSONObject().put("socialID", e.optLong("socialID")).put("socialType", e.optInt("socialType"))
                                .put("userID", uid));
                    }
                }
                c.call("client", "OnQuerySocialContactsResponse", cookie, tag, u.optInt("friendVersion"), found, Handlers.OK, "");
                return true;
            }
            case "BindSocialAccount": {
                // cookie, tag, social id, social type
                long socialId = a.optLong(2);
                int type = a.optInt(3);
                long other = userBySocial(s, type, socialId);
                int err = u == null ? noLogin : other != 0 && other != c.userId ? Handlers.ERR_DENIED : Handlers.OK;
                if (err == Handlers.OK) {
                    if (!u.has("social")) {
                        u.put("social", new JSONObject());
                    }
                    u.getJSONObject("social").put(String.valueOf(type), socialId);
                    s.save();
                }
                c.call("client", "OnBindSocialAccountResponse", cookie, tag, err,
                        err == Handlers.OK ? "" : err == noLogin ? "not logged in" : "bound to another account");
                if (err == Handlers.OK) {
                    long now = System.currentTimeMillis() / 1000;
                    for (Conn o : h.server().online(c.userId)) {
                        if (o != c) {
                            o.call("client", "OnDeviceBindSocial", socialId, type, now, false);
                        }
                    }
                    for (long f : h.followerIds(c.userId)) {
                        for (Conn o : h.server().online(f)) {
                            o.call("client", "OnFriendBindSocial", c.userId, socialId, type,
                                    u.getJSONObject("profile").optString("fullName"), false);
                        }
                    }
                }
                return true;
            }
            case "UpdateFriendName": {
                // cookie, tag, [{userID, phoneNumber, displayName}]: one answer per friend
                JSONArray in = a.optJSONArray(2);
                if (u == null) {
                    c.call("client", "OnUpdateFriendNameResponse", cookie, tag, noLogin, "");
                    return true;
                }
                JSONObject friends = u.getJSONObject("friends");
                boolean changed = false;
                for (int i = 0; in != null && i < in.length(); i++) {
                    JSONObject e = in.getJSONObject(i);
                    String id = String.valueOf(e.optLong("userID"));
                    boolean known = friends.has(id);
                    if (known) {
                        friends.put(id, str(e, "displayName"));
                        changed = true;
                    }
                    String number = digits(str(e, "phoneNumber"));
                    c.call("client", "OnUpdateFriendNameResponse", cookie, tag, known ? Handlers.OK : Handlers.ERR_NOT_FOUND,
                            number.isEmpty() ? "" : Handlers.md5(number));
                }
                if (changed) {
                    u.put("friendVersion", u.optInt("friendVersion") + 1);
                    s.save();
                }
                return true;
            }
            case "UpdateContactName": {
                // cookie, tag, [{userID, phoneNumber, displayName}]: one answer per contact
                JSONArray in = a.optJSONArray(2);
                if (u == null) {
                    c.call("client", "OnUpdateContactNameResponse", cookie, tag, noLogin, "");
                    return true;
                }
                JSONObject book = book(u);
                for (int i = 0; in != null && i < in.length(); i++) {
                    JSONObject e = in.getJSONObject(i);
                    String key = Handlers.md5(digits(str(e, "phoneNumber")));
                    JSONObject entry = book.optJSONObject(key);
                    if (entry != null) {
                        entry.put("name", str(e, "displayName"));
                    }
                    c.call("client", "OnUpdateContactNameResponse", cookie, tag, entry != null ? Handlers.OK : Handlers.ERR_NOT_FOUND, key);
                }
                s.save();
                return true;
            }
            case "DeleteContact": {
                // cookie, tag, [numbers or their MD5], delete all
                if (u == null) {
                    c.call("client", "OnDeleteContactResponse", cookie, tag, noLogin, "");
                    return true;
                }
                JSONObject book = book(u);
                if (a.optBoolean(3)) {
                    u.put("contacts", new JSONObject());
                    s.save();
                    c.call("client", "OnDeleteContactResponse", cookie, tag, Handlers.OK, "");
                    return true;
                }
                JSONArray ids = a.optJSONArray(2);
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    String id = ids.isNull(i) ? "" : ids.optString(i);
                    String key = book.has(id) ? id : Handlers.md5(digits(id));
                    boolean removed = book.remove(key) != null;
                    c.call("client", "OnDeleteContactResponse", cookie, tag, removed ? Handlers.OK : Handlers.ERR_NOT_FOUND, id);
                }
                s.save();
                return true;
            }
            case "CheckActivaterUser": {
                // cookie, tag, kind (1 email, otherwise phone number), country code, device id, package, email or number
                String value = Handlers.str(a, 6).trim();
                JSONArray list = new JSONArray();
                JSONObject users = s.table("users");
                for (String k : users.keySet()) {
                    JSONObject o = users.getJSONObject(k);
                    boolean match;
                    if (a.optInt(2) == 1) {
                        match = !value.isEmpty() && (value.equalsIgnoreCase(o.optString("emailAddress"))
                                || Handlers.md5(value).equals(o.optString("email")) || Handlers.md5(value.toLowerCase()).equals(o.optString("email")));
                    } else {
                        match = !digits(value).isEmpty() && userByPhone(s, value) == o.getLong("userId");
                    }
                    if (match && (a.optInt(2) == 1 || activated(s, o))) {
                        list.put(new JSONObject().put("userId", o.getLong("userId"))
                                .put("displayName", o.getJSONObject("profile").optString("fullName")));
                    }
                }
                c.call("client", "OnCheckActivatedUserResponse", cookie, tag, list.length(), list, Handlers.OK, "");
                return true;
            }
            case "SetupBuddyPair": {
                // cookie, tag, public key, buddy's user id, public id, display name
                long buddyId = a.optLong(3);
                JSONObject b = s.user(buddyId);
                if (u == null || b == null || buddyId == c.userId || b.optLong("publicId") != a.optLong(4)) {
                    c.call("client", "OnSetupBuddyPair", cookie, tag, 0L, u == null ? 0 : u.optInt("friendVersion"), "");
                    return true;
                }
                u.getJSONObject("friends").put(String.valueOf(buddyId), Handlers.str(a, 5));
                if (!u.has("buddyKeys")) {
                    u.put("buddyKeys", new JSONObject());
                }
                u.getJSONObject("buddyKeys").put(String.valueOf(buddyId), Handlers.str(a, 2));
                u.put("friendVersion", u.optInt("friendVersion") + 1);
                s.save();
                c.call("client", "OnSetupBuddyPair", cookie, tag, buddyId, u.optInt("friendVersion"), String.valueOf(StandInServer.SERVER_ID));
                return true;
            }
            case "SendUDPPingRequest":
                // address (the server itself), ping tag, reply size, the client's send tick: echoed back
                c.call("client", "OnUdpPingConfirm", a.optInt(1), a.optInt(3), 0);
                return true;
            default:
                return false;
        }
    }

    /** a user with at least one activated device */
    private static boolean activated(Store s, JSONObject u) throws Exception {
        JSONArray devs = u.optJSONArray("devices");
        for (int i = 0; devs != null && i < devs.length(); i++) {
            JSONObject d = s.device(devs.optString(i));
            if (d != null && d.optBoolean("activated") && d.optLong("userId") == u.getLong("userId")) {
                return true;
            }
        }
        return false;
    }

    private static long userBySocial(Store s, int type, long socialId) throws Exception {
        JSONObject users = s.table("users");
        for (String k : users.keySet()) {
            JSONObject social = users.getJSONObject(k).optJSONObject("social");
            if (social != null && social.has(String.valueOf(type)) && social.optLong(String.valueOf(type)) == socialId) {
                return users.getJSONObject(k).getLong("userId");
            }
        }
        return 0;
    }
}
