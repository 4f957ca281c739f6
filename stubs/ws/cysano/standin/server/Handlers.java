/*
 * Stand-in server's request handlers (part of the IM/number server stand-in, see StandInServer):
 * one method per request the client core sends, each reading and changing the Store and answering
 * with the callbacks the native core would make. Cookie and tag (the first two arguments of most
 * requests) are echoed in every answer.
 */
package ws.cysano.standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ws.cysano.standin.server.StandInServer.Conn;

class Handlers {
    static final int OK = 0;
    static final int ERR_NOT_LOGGED_IN = 401;
    static final int ERR_NOT_FOUND = 404;
    static final int ERR_BAD_CODE = 406;
    static final int ERR_DENIED = 403;
    static final int ERR_UNPAID = 402;
    static final int ERR_DEACTIVATED = 60011;

    private final StandInServer server;
    private final Store store;
    final Sessions sessions = new Sessions();

    Handlers(StandInServer server) {
        this.server = server;
        this.store = server.store;
    }

    void handle(Conn c, String op, JSONArray a) throws Exception {
        synchronized (store) {
            switch (op) {
                case "Ping": c.send(new JSONObject().put("server", "stand-in").put("country", "")); c.close(); return;
                case "Connect": connect(c, a); break;
                case "Heartbeat": break;
                case "Register":
                case "RegisterDevice": register(c, a); break;
                case "Activation":
                case "ActivationEmail":
                case "ActivationDevice": activate(c, a); break;
                case "RegisterEmail": registerEmail(c, a); break;
                case "ActivationPassword": activatePassword(c, a); break;
                case "Login": login(c, a); break;
                case "Logout": logout(c); break;
                case "DeActive": deactivate(c, a); break;
                case "CommonRestCall": Rest.call(this, c, a); break;
                case "SearchUser": searchUser(c, a); break;
                case "AddToFriendList": addFriends(c, a); break;
                case "DeleteFriends": deleteFriends(c, a); break;
                case "DownloadFriendList": downloadFriendList(c, a); break;
                case "QueryFriendsPresence": presence(c, a, "OnQueryFriendsPresenceResponse", toLongs(a.optJSONArray(2))); break;
                case "QueryFriendListPresence": presence(c, a, "OnQueryFriendListPresenceResponse", friendIds(c.userId)); break;
                case "SetPresence": setPresence(c, a); break;
                case "UpdateMyProfile": updateProfile(c, a); break;
                case "DownloadProfile": downloadProfile(c, a); break;
                case "UpdateMyHeadImg": updateHead(c, a); break;
                case "DeleteMyHeadImg": deleteHead(c, a); break;
                case "DownloadHeadImg": downloadHead(c, a); break;
                case "QueryPublicID": queryPublicId(c, a); break;
                case "BlockSearchMe": blockSearch(c, a); break;
                case "RegistPushToken": setField(c, a, "pushToken", Handlers.str(a, 2), "OnRegistPushTokenResponse"); break;
                case "UpdateMyPublicKey": setField(c, a, "publicKey", Handlers.str(a, 2), "OnUpdateMyPublicKeyResponse"); break;
                case "UpdateMyNotificationSetting": setField(c, a, "notificationSetting",
                        new JSONArray().put(a.optInt(2)).put(a.optInt(3)).put(a.optInt(4)).put(a.optInt(5)).put(a.optInt(6)),
                        "OnUpdateMyNotificationSettingResponse"); break;
                case "AddGroup": addGroup(c, a); break;
                case "DownloadGroup": downloadGroup(c, a); break;
                case "UpdateGroupUsers": updateGroupUsers(c, a); break;
                case "UpdateGroupName": updateGroupName(c, a); break;
                case "DeleteGroup": deleteGroup(c, a); break;
                case "QuitGroup": quitGroup(c, a); break;
                case "GetGroupOwner": groupOwner(c, a); break;
                case "SendMsgToUser": sendToUser(c, a, 0); break;
                case "SendMsgExToUser": sendToUser(c, a, 0); break;
                case "SignalingMessage": sendToUser(c, a, 0); break;
                case "SendMsgToGroup": sendToGroup(c, a); break;
                case "SendMsgToFriends": broadcast(c, a, friendIds(c.userId)); break;
                case "SendMsgToFollowers": broadcast(c, a, followerIds(c.userId)); break;
                case "SendSecondNumActivateMsgToFollowers": {
                    JSONArray r = new JSONArray().put(a.opt(7));
                    for (int i = 0; i < 7; i++) {
                        r.put(a.opt(i));
                    }
                    broadcast(c, r, followerIds(c.userId));
                    break;
                }
                case "RequestMessage": redeliver(c, a.optLong(1)); break;
                case "RequestAllMessage": flushOffline(c); break;
                case "ConfirmOfflineMsgDelivered": confirmOffline(c, a); break;
                case "CreateUpload": Transfers.createUpload(this, c, a); break;
                case "StartUpload": Transfers.startUpload(this, c); break;
                case "UploadData": Transfers.uploadData(this, c, a); break;
                case "CloseUpload": Transfers.closeUpload(this, c); break;
                case "CreateDownload": Transfers.createDownload(this, c, a); break;
                case "StartDownload": Transfers.startDownload(this, c, a); break;
                case "DownloadData": Transfers.downloadData(this, c, a); break;
                case "CloseDownload": Transfers.closeDownload(this, c); break;
                default:
                    if (!Numbers.handle(this, c, op, a) && !Pstn.handle(this, c, op, a) && !sessions.handle(this, c, op, a) && !Accounts.handle(this, c, op, a)
                            && !Cloud.handle(this, c, op, a) && !Contacts.handle(this, c, op, a)) {
                        System.err.println("stand-in server: no handler for " + op);
                    }
            }
        }
    }

    void gone(Conn c) throws Exception {
        synchronized (store) {
            sessions.leave(c);
            if (c.userId != 0 && server.online(c.userId).isEmpty()) {
                announcePresence(c.userId, 0, "");
            }
        }
    }

    // ---- helpers ---------------------------------------------------------------------------------

    Store store() {
        return store;
    }

    StandInServer server() {
        return server;
    }

    /** a string argument; "" for a null one */
    static String str(JSONArray a, int i) {
        return a.isNull(i) ? "" : a.optString(i);
    }

    static long[] toLongs(JSONArray a) throws Exception {
        long[] r = new long[a == null ? 0 : a.length()];
        for (int i = 0; i < r.length; i++) {
            r[i] = a.optLong(i);
        }
        return r;
    }

    JSONObject me(Conn c) throws Exception {
        return c.userId == 0 ? null : store.user(c.userId);
    }

    /** answers a plain (cookie, tag, errCode, errMsg) command */
    void plain(Conn c, JSONArray a, String method, int err, String msg) throws Exception {
        c.call("client", method, a.optLong(0), a.optInt(1), err, msg);
    }

    JSONObject newUser(String deviceId) throws Exception {
        long id = store.next("nextUserId", 10000001L);
        JSONObject u = new JSONObject()
                .put("userId", id)
                .put("publicId", store.next("nextPublicId", 6000001L))
                .put("token", server.randomHex(16))
                .put("devices", new JSONArray().put(deviceId))
                .put("profile", new JSONObject().put("userID", id).put("fullName", "").put("phone", "")
                        .put("email", "").put("aboutme", "").put("birthday", "").put("address_state", "")
                        .put("enum_gender_type", 0).put("profileVersionCode", 1))
                .put("profileVersion", 1)
                .put("headVersion", 0)
                .put("friends", new JSONObject())
                .put("friendVersion", 1)
                .put("presence", 0)
                .put("presenceMessage", "")
                .put("balance", 0)
                .put("created", System.currentTimeMillis());
        store.table("users").put(String.valueOf(id), u);
        return u;
    }

    // ---- connection and account --------------------------------------------------------------------

    private void connect(Conn c, JSONArray a) throws Exception {
        String deviceId = Handlers.str(a, 0);
        long userId = a.optLong(1);
        String token = Handlers.str(a, 2);
        c.deviceId = deviceId;
        JSONObject dev = store.device(deviceId);
        JSONObject u = userId == 0 ? null : store.user(userId);
        long self = 0;
        if (dev != null && dev.optBoolean("activated") && dev.optLong("userId") == userId && u != null
                && token.equals(u.optString("token"))) {
            self = userId;
            c.userId = userId;
        }
        int local = c.socket.getPort();
        c.call("client", "OnClientConnected", self, StandInServer.SERVER_ID, 0L, (long) local, OK, "", 0);
    }

    private void register(Conn c, JSONArray a) throws Exception {
        // cookie, tag, phone, model, os version, device name, public key, [country, area, os, reask, through, language](, device info)
        String deviceId = c.deviceId;
        JSONObject dev = store.device(deviceId);
        if (dev == null) {
            dev = new JSONObject().put("userId", 0L).put("activated", false);
            store.table("devices").put(deviceId, dev);
        }
        JSONArray ca = a.optJSONArray(7);
        dev.put("phone", Handlers.str(a, 2)).put("model", Handlers.str(a, 3)).put("osVersion", Handlers.str(a, 4))
                .put("name", Handlers.str(a, 5)).put("publicKey", Handlers.str(a, 6))
                .put("countryCode", ca == null ? 0 : ca.optInt(0)).put("info", Handlers.str(a, 8));
        int code = 1000 + server.randomInt(9000);
        dev.put("code", code).put("codeIssued", System.currentTimeMillis());
        store.save();
        c.call("client", "OnRegisterResponse", a.optLong(0), a.optInt(1), 0, code, OK, "");
    }

    private void activate(Conn c, JSONArray a) throws Exception {
        // cookie, tag, confirm code, push token, push provider(, device info)
        long cookie = a.optLong(0);
        int tag = a.optInt(1);
        JSONObject dev = store.device(c.deviceId);
        if (dev == null || !dev.has("code")) {
            c.call("client", "OnActivationResponse", cookie, tag, 0L, 0L, 0, new JSONArray(), ERR_NOT_FOUND, "device not registered");
            return;
        }
        if (dev.optInt("code") != a.optInt(2)) {
            c.call("client", "OnActivationResponse", cookie, tag, 0L, 0L, 0, new JSONArray(), ERR_BAD_CODE, "wrong activation code");
            return;
        }
        JSONObject u = dev.optLong("userId") == 0 ? null : store.user(dev.optLong("userId"));
        String email = dev.optString("pendingEmail");
        if (!email.isEmpty()) {
            // an email registration: the device joins the account that owns the email, or a new one that does
            JSONObject emails = store.table("emails");
            String key = md5(email);
            u = emails.has(key) ? store.user(emails.getLong(key)) : null;
            if (u == null) {
                u = newUser(c.deviceId);
                emails.put(key, u.getLong("userId"));
                u.put("email", key).put("emailAddress", email);
            }
            dev.remove("pendingEmail");
        }
        if (u == null) {
            u = newUser(c.deviceId);
        }
        dev.put("pushToken", str(a, 3));
        bind(c, dev, u, cookie, tag, "OnActivationResponse", null);
    }

    /** activates the connection's device for the account and answers with the account's ids */
    private void bind(Conn c, JSONObject dev, JSONObject u, long cookie, int tag, String method, Integer remain) throws Exception {
        long uid = u.getLong("userId");
        dev.put("userId", uid).put("activated", true).put("activatedAt", System.currentTimeMillis()).remove("code");
        if (!dev.optString("phone").isEmpty()) {
            u.getJSONObject("profile").put("phone", dev.optString("phone"));
        }
        JSONArray others = new JSONArray();
        JSONArray devs = u.getJSONArray("devices");
        boolean listed = false;
        for (int i = 0; i < devs.length(); i++) {
            String d = devs.getString(i);
            if (d.equals(c.deviceId)) {
                listed = true;
                continue;
            }
            JSONObject od = store.device(d);
            if (od != null && od.optBoolean("activated")) {
                others.put(new JSONObject().put("deviceID", d).put("deviceName", od.optString("name")));
                od.put("activated", false); // the account lives on one device: its login answers 60011
            }
        }
        if (!listed) {
            devs.put(c.deviceId);
        }
        store.save();
        c.userId = uid;
        JSONObject line = remain == null
                ? StandInServer.callLine("client", method, cookie, tag, uid, u.getLong("publicId"), 0, others, OK, "")
                : StandInServer.callLine("client", method, cookie, tag, uid, u.getLong("publicId"), 0, others, OK, "", remain);
        line.put("set", new JSONObject().put("userId", uid).put("token", u.getString("token")));
        c.send(line);
        for (Conn o : server.online(uid)) {
            if (o != c) {
                o.call("client", "OnDeviceActivation", c.deviceId, dev.optString("name"), System.currentTimeMillis() / 1000);
            }
        }
    }

    static String md5(String text) throws Exception {
        byte[] d = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte x : d) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private void registerEmail(Conn c, JSONArray a) throws Exception {
        // cookie, tag, email, country, os, model, os version, name, re-ask, language, show access code
        JSONObject dev = store.device(c.deviceId);
        if (dev == null) {
            dev = new JSONObject().put("userId", 0L).put("activated", false);
            store.table("devices").put(c.deviceId, dev);
        }
        int code = 1000 + server.randomInt(9000);
        dev.put("model", str(a, 5)).put("osVersion", str(a, 6)).put("name", str(a, 7)).put("pendingEmail", str(a, 2))
                .put("code", code).put("codeIssued", System.currentTimeMillis());
        if (!store.root.has("outbox")) {
            store.root.put("outbox", new JSONArray());
        }
        store.root.getJSONArray("outbox").put(new JSONObject().put("kind", "mail").put("to", str(a, 2)).put("code", code)
                .put("time", System.currentTimeMillis()));
        store.save();
        c.call("client", "OnRegisterResponse", a.optLong(0), a.optInt(1), 0, a.optInt(10) != 0 ? code : 0, OK, "");
    }

    /** one try of a password or answers on the account, counted under key (five wrong in a row lock it):
     *  -1 when it lets in, else the tries left */
    static int tryPassword(Store s, JSONObject u, String key, boolean right) throws Exception {
        boolean in = right && u.optInt(key) < 5;
        u.put(key, in ? 0 : u.optInt(key) + 1);
        s.save();
        return in ? -1 : Math.max(0, 5 - u.optInt(key));
    }

    private void activatePassword(Conn c, JSONArray a) throws Exception {
        // cookie, tag, country, push token, push provider, os, model, os version, name, user id, password, device info
        long cookie = a.optLong(0);
        int tag = a.optInt(1);
        JSONObject u = store.user(a.optLong(9));
        // the app password, or the master password as FirstLoginActivity sends it (its double MD5: the stored
        // token is one more MD5 of it)
        boolean master = u != null && u.has("superPassword") && u.getJSONObject("superPassword").optString("passwordToken").equals(md5(str(a, 10)));
        int left = u == null ? 0 : tryPassword(store, u, "passwordFailures",
                master || u.has("appPassword") && u.getString("appPassword").equals(md5(str(a, 10))));
        if (left >= 0) {
            c.call("client", "OnActivationPasswordResponse", cookie, tag, 0L, 0L, 0, new JSONArray(), ERR_DENIED, "wrong user or password", left);
            return;
        }
        JSONObject dev = store.device(c.deviceId);
        if (dev == null) {
            dev = new JSONObject();
            store.table("devices").put(c.deviceId, dev);
        }
        dev.put("model", str(a, 6)).put("osVersion", str(a, 7)).put("name", str(a, 8));
        bind(c, dev, u, cookie, tag, "OnActivationPasswordResponse", 5);
    }

    private void login(Conn c, JSONArray a) throws Exception {
        long cookie = a.optLong(0);
        int tag = a.optInt(1);
        JSONObject u = me(c);
        int[] attrs = new int[18];
        JSONObject dev = store.device(c.deviceId);
        boolean moved = dev != null && dev.optLong("userId") != 0 && !dev.optBoolean("activated");
        if (u == null || moved) {
            c.call("client", "OnLoginResponse", cookie, tag, attrs, 0L, 0L, "", "", moved ? ERR_DEACTIVATED : ERR_NOT_LOGGED_IN,
                    moved ? "account activated on another device" : "device not activated",
                    System.currentTimeMillis() / 1000, "127.0.0.1");
            return;
        }
        u.put("presence", a.optInt(2)).put("presenceMessage", Handlers.str(a, 3)).put("timeZone", Handlers.str(a, 4))
                .put("lastLogin", System.currentTimeMillis());
        store.save();
        int offline = store.offline(c.userId).length();
        JSONObject cfg = Numbers.config(store);
        JSONArray dist = cfg.getJSONArray("latestVersion");
        attrs[0] = u.optInt("friendVersion");
        attrs[1] = u.optInt("profileVersion");
        attrs[2] = 0;
        attrs[3] = offline;
        attrs[4] = offline;
        attrs[5] = u.optInt("presence");
        attrs[6] = dist.optInt(0);
        attrs[7] = dist.optInt(1);
        attrs[8] = dist.optInt(2);
        attrs[9] = dist.optInt(0);
        attrs[10] = dist.optInt(1);
        attrs[11] = dist.optInt(2);
        attrs[12] = Numbers.ownedNumbers(store, c.userId).size();
        attrs[13] = u.has("email") ? 1 : 0;
        attrs[14] = 1;
        attrs[15] = cfg.optInt("featureListVersion", 1);
        attrs[16] = cfg.optInt("configVersion", 1);
        attrs[17] = 0;
        c.call("client", "SetVirtuanNumberSMSKey", (Object) Pstn.smsKey(store, c.userId)); // for the texts to its numbers
        c.call("client", "OnLoginResponse", cookie, tag, attrs, 0L, 0L, u.optString("presenceMessage"), "", OK, "",
                System.currentTimeMillis() / 1000, c.socket.getInetAddress().getHostAddress());
        announcePresence(c.userId, u.optInt("presence"), u.optString("presenceMessage"));
        if (offline > 0) {
            c.call("message", "OnOfflineMessageIndication", offline);
        }
    }

    private void logout(Conn c) throws Exception {
        long uid = c.userId;
        c.userId = 0;
        if (uid != 0 && server.online(uid).isEmpty()) {
            announcePresence(uid, 0, "");
        }
    }

    private void deactivate(Conn c, JSONArray a) throws Exception {
        JSONObject u = me(c);
        JSONObject dev = store.device(c.deviceId);
        if (u == null || dev == null) {
            c.call("client", "OnDeActiveResponse", a.optLong(0), a.optInt(1), 0, 0, ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        dev.put("activated", false);
        int rest = 0;
        JSONArray devs = u.getJSONArray("devices");
        for (int i = 0; i < devs.length(); i++) {
            JSONObject d = store.device(devs.getString(i));
            if (d != null && d.optBoolean("activated")) {
                rest++;
            }
        }
        store.save();
        c.call("client", "OnDeActiveResponse", a.optLong(0), a.optInt(1), a.optInt(2), rest, OK, "");
        c.userId = 0;
    }

    // ---- people ----------------------------------------------------------------------------------------

    JSONObject userInfo(JSONObject u) throws Exception {
        JSONObject p = u.getJSONObject("profile");
        return new JSONObject().put("userId", u.getLong("userId")).put("publicUserId", u.getLong("publicId"))
                .put("displayName", p.optString("fullName")).put("address_country", p.optString("address_state"));
    }

    private void searchUser(Conn c, JSONArray a) throws Exception {
        // cookie, tag, type, value; or cookie, tag, [{type, value}, ...]
        List<String> patterns = new ArrayList<>();
        JSONArray items = a.optJSONArray(2);
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it != null && !it.isNull("value")) {
                patterns.add(it.optString("value").trim());
            }
        }
        if (items == null) {
            patterns.add(Handlers.str(a, 3).trim());
        }
        JSONArray found = new JSONArray();
        JSONObject users = store.table("users");
        for (String k : users.keySet()) {
            JSONObject u = users.getJSONObject(k);
            if (u.optBoolean("blockSearch") || u.getLong("userId") == c.userId) {
                continue;
            }
            JSONObject p = u.getJSONObject("profile");
            String phone = p.optString("phone");
            for (String pattern : patterns) {
                // the phone number is searched as it is or as the MD5 of the whole number
                if (pattern.equals(String.valueOf(u.getLong("publicId"))) || pattern.equals(k)
                        || (!pattern.isEmpty() && (pattern.equals(phone) || (!phone.isEmpty() && pattern.equalsIgnoreCase(md5(phone)))
                        || pattern.equalsIgnoreCase(p.optString("email"))))) {
                    found.put(new JSONObject().put("searchedUser", userInfo(u)));
                    break;
                }
            }
        }
        c.call("client", "OnSearchUserResponse", a.optLong(0), a.optInt(1), found, OK, "");
    }

    List<Long> friendIds(long uid) throws Exception {
        List<Long> r = new ArrayList<>();
        JSONObject u = store.user(uid);
        if (u != null) {
            for (String k : u.getJSONObject("friends").keySet()) {
                r.add(Long.parseLong(k));
            }
        }
        return r;
    }

    private void addFriends(Conn c, JSONArray a) throws Exception {
        JSONObject u = me(c);
        if (u == null) {
            c.call("client", "OnAddToFriendList", a.optLong(0), a.optInt(1), 0, new long[0], 0, ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        JSONArray items = a.optJSONArray(2);
        List<Long> added = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            long fid = it.optLong("userId");
            if (store.user(fid) != null && fid != c.userId) {
                u.getJSONObject("friends").put(String.valueOf(fid), it.optString("displayName", ""));
                added.add(fid);
            }
        }
        if (!added.isEmpty()) {
            u.put("friendVersion", u.optInt("friendVersion") + 1);
        }
        store.save();
        long[] ids = added.stream().mapToLong(Long::longValue).toArray();
        c.call("client", "OnAddToFriendList", a.optLong(0), a.optInt(1), u.optInt("friendVersion"), ids, ids.length, OK, "");
    }

    private void deleteFriends(Conn c, JSONArray a) throws Exception {
        JSONObject u = me(c);
        if (u == null) {
            c.call("client", "OnDeleteFriendsResponse", a.optLong(0), a.optInt(1), 0, new long[0], 0, ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        long[] ids = toLongs(a.optJSONArray(2));
        List<Long> removed = new ArrayList<>();
        for (long id : ids) {
            if (u.getJSONObject("friends").remove(String.valueOf(id)) != null) {
                removed.add(id);
            }
        }
        if (!removed.isEmpty()) {
            u.put("friendVersion", u.optInt("friendVersion") + 1);
        }
        store.save();
        long[] r = removed.stream().mapToLong(Long::longValue).toArray();
        c.call("client", "OnDeleteFriendsResponse", a.optLong(0), a.optInt(1), u.optInt("friendVersion"), r, r.length, OK, "");
    }

    private void downloadFriendList(Conn c, JSONArray a) throws Exception {
        JSONObject u = me(c);
        JSONArray list = new JSONArray();
        if (u != null) {
            JSONObject fr = u.getJSONObject("friends");
            for (String k : fr.keySet()) {
                JSONObject f = store.user(Long.parseLong(k));
                list.put(new JSONObject().put("userId", Long.parseLong(k)).put("displayName", fr.optString(k))
                        .put("profileVersionCode", f == null ? 0 : f.optInt("profileVersion")).put("type", 0).put("flag", 0)
                        .put("publicUserID", f == null ? 0 : f.optLong("publicId")).put("publicKey", f == null ? "" : publicKey(f)));
            }
        }
        c.call("client", "OnDownloadFriendListResponse", a.optLong(0), a.optInt(1), list,
                u == null ? ERR_NOT_LOGGED_IN : OK, u == null ? "not logged in" : "");
    }

    private void presence(Conn c, JSONArray a, String method, Object ids) throws Exception {
        List<Long> list = new ArrayList<>();
        if (ids instanceof long[]) {
            for (long l : (long[]) ids) {
                list.add(l);
            }
        } else {
            @SuppressWarnings("unchecked")
            List<Long> l = (List<Long>) ids;
            list.addAll(l);
        }
        JSONArray r = new JSONArray();
        for (long id : list) {
            JSONObject f = store.user(id);
            if (f != null) {
                r.put(new JSONObject().put("userId", id).put("profileVersionCode", f.optInt("profileVersion"))
                        .put("publicUserID", f.optLong("publicId")).put("publicKey", publicKey(f))
                        .put("presence", server.online(id).isEmpty() ? 0 : f.optInt("presence"))
                        .put("presenceMessage", f.optString("presenceMessage")));
            }
        }
        c.call("client", method, a.optLong(0), a.optInt(1), r, OK, "");
    }

    /** the user's public key: the one he last uploaded, else the one his activated device registered with */
    private String publicKey(JSONObject u) throws Exception {
        if (!u.optString("publicKey").isEmpty()) {
            return u.optString("publicKey");
        }
        JSONArray devs = u.getJSONArray("devices");
        for (int i = devs.length() - 1; i >= 0; i--) {
            JSONObject d = store.device(devs.getString(i));
            if (d != null && d.optBoolean("activated") && !d.optString("publicKey").isEmpty()) {
                return d.optString("publicKey");
            }
        }
        return "";
    }

    private void setPresence(Conn c, JSONArray a) throws Exception {
        JSONObject u = me(c);
        if (u != null) {
            u.put("presence", a.optInt(0)).put("presenceMessage", Handlers.str(a, 1));
            store.save();
            announcePresence(c.userId, a.optInt(0), Handlers.str(a, 1));
        }
    }

    /** tells every online user who has this user as a friend */
    void announcePresence(long uid, int status, String msg) throws Exception {
        JSONObject users = store.table("users");
        for (String k : users.keySet()) {
            if (users.getJSONObject(k).getJSONObject("friends").has(String.valueOf(uid))) {
                for (Conn o : server.online(Long.parseLong(k))) {
                    o.call("client", "OnUserPresenceChanged", uid, status, msg);
                }
            }
        }
    }

    private void updateProfile(Conn c, JSONArray a) throws Exception {
        JSONObject u = me(c);
        if (u == null) {
            c.call("client", "OnUpdateMyProfileResponse", a.optLong(0), a.optInt(1), 0, ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        JSONObject in = a.optJSONObject(2);
        JSONObject p = u.getJSONObject("profile");
        for (String k : new String[] {"fullName", "phone", "email", "aboutme", "birthday", "address_state", "enum_gender_type"}) {
            if (in != null && in.has(k) && !in.isNull(k)) {
                p.put(k, in.get(k));
            }
        }
        int v = u.optInt("profileVersion") + 1;
        u.put("profileVersion", v);
        p.put("profileVersionCode", v);
        store.save();
        c.call("client", "OnUpdateMyProfileResponse", a.optLong(0), a.optInt(1), v, OK, "");
    }

    private void downloadProfile(Conn c, JSONArray a) throws Exception {
        long peer = a.optLong(2);
        JSONObject u = store.user(peer);
        if (u == null) {
            c.call("client", "OnDownloadProfileResponse", a.optLong(0), a.optInt(1), peer, null, ERR_NOT_FOUND, "no such user");
            return;
        }
        c.call("client", "OnDownloadProfileResponse", a.optLong(0), a.optInt(1), peer, u.getJSONObject("profile"), OK, "");
    }

    private void updateHead(Conn c, JSONArray a) throws Exception {
        JSONObject u = me(c);
        if (u == null) {
            c.call("client", "OnUpdateMyHeadImageResponse", a.optLong(0), a.optInt(1), 0, ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        u.put("headImage", Handlers.str(a, 2));
        u.put("headVersion", u.optInt("headVersion") + 1);
        u.put("profileVersion", u.optInt("profileVersion") + 1);
        store.save();
        c.call("client", "OnUpdateMyHeadImageResponse", a.optLong(0), a.optInt(1), u.optInt("profileVersion"), OK, "");
    }

    private void deleteHead(Conn c, JSONArray a) throws Exception {
        JSONObject u = me(c);
        if (u == null) {
            c.call("client", "OnDeleteMyHeadImageResponse", a.optLong(0), a.optInt(1), 0, ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        u.remove("headImage");
        u.put("profileVersion", u.optInt("profileVersion") + 1);
        store.save();
        c.call("client", "OnDeleteMyHeadImageResponse", a.optLong(0), a.optInt(1), u.optInt("profileVersion"), OK, "");
    }

    private void downloadHead(Conn c, JSONArray a) throws Exception {
        long peer = a.optLong(2);
        JSONObject u = store.user(peer);
        if (u == null || !u.has("headImage")) {
            c.call("client", "OnDownloadHeadImageResponse", a.optLong(0), a.optInt(1), peer, null, ERR_NOT_FOUND, "no head image");
            return;
        }
        c.call("client", "OnDownloadHeadImageResponse", a.optLong(0), a.optInt(1), peer, u.getString("headImage"), OK, "");
    }

    private void queryPublicId(Conn c, JSONArray a) throws Exception {
        long peer = a.optLong(2);
        JSONObject u = store.user(peer);
        c.call("client", "OnQueryPublicIDResponse", a.optLong(0), a.optInt(1), peer, u == null ? 0L : u.getLong("publicId"),
                u == null ? ERR_NOT_FOUND : OK, u == null ? "no such user" : "");
    }

    private void blockSearch(Conn c, JSONArray a) throws Exception {
        JSONObject u = me(c);
        if (u != null) {
            u.put("blockSearch", a.optBoolean(2));
            store.save();
        }
        plain(c, a, "OnBlockMeResponse", u == null ? ERR_NOT_LOGGED_IN : OK, u == null ? "not logged in" : "");
    }

    private void setField(Conn c, JSONArray a, String field, Object value, String method) throws Exception {
        JSONObject u = me(c);
        if (u != null) {
            u.put(field, value);
            store.save();
        }
        plain(c, a, method, u == null ? ERR_NOT_LOGGED_IN : OK, u == null ? "not logged in" : "");
    }

    // ---- groups ----------------------------------------------------------------------------------------

    private JSONArray members(JSONObject g) throws Exception {
        JSONArray r = new JSONArray();
        JSONObject m = g.getJSONObject("members");
        for (String k : m.keySet()) {
            r.put(new JSONObject().put("userID", Long.parseLong(k)).put("displayName", m.optString(k)));
        }
        return r;
    }

    private void changed(JSONObject g) throws Exception {
        g.put("version", g.optInt("version") + 1);
        for (String k : g.getJSONObject("members").keySet()) {
            for (Conn o : server.online(Long.parseLong(k))) {
                o.call("client", "OnGroupChangeIndication", g.getLong("groupId"), g.optInt("version"));
            }
        }
    }

    private void addGroup(Conn c, JSONArray a) throws Exception {
        // cookie, tag, name, public key, type, [members], add to friend list
        JSONObject u = me(c);
        if (u == null) {
            c.call("client", "OnAddGroupResponse", a.optLong(0), a.optInt(1), 0L, 0L, 0, 0, ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        long gid = store.next("nextGroupId", 70000001L);
        JSONObject members = new JSONObject().put(String.valueOf(c.userId), u.getJSONObject("profile").optString("fullName"));
        JSONArray in = a.optJSONArray(5);
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject m = in.getJSONObject(i);
            if (store.user(m.optLong("userID")) != null) {
                members.put(String.valueOf(m.optLong("userID")), m.optString("displayName", ""));
            }
        }
        JSONObject g = new JSONObject().put("groupId", gid).put("publicId", store.next("nextPublicId", 6000001L))
                .put("name", Handlers.str(a, 2)).put("publicKey", Handlers.str(a, 3)).put("type", a.optInt(4))
                .put("owner", c.userId).put("members", members).put("version", 0);
        store.table("groups").put(String.valueOf(gid), g);
        changed(g);
        store.save();
        c.call("client", "OnAddGroupResponse", a.optLong(0), a.optInt(1), gid, u.getLong("publicId"), g.optInt("version"),
                members.length(), OK, "");
    }

    private void downloadGroup(Conn c, JSONArray a) throws Exception {
        long gid = a.optLong(2);
        JSONObject g = store.group(gid);
        if (g == null || !g.getJSONObject("members").has(String.valueOf(c.userId))) {
            c.call("client", "OnDownloadGroup", a.optLong(0), a.optInt(1), 0, gid, 0L, "", 0L, new JSONArray(), ERR_NOT_FOUND, "no such group");
            return;
        }
        c.call("client", "OnDownloadGroup", a.optLong(0), a.optInt(1), g.optInt("version"), gid, g.getLong("publicId"),
                g.optString("name"), g.getLong("owner"), members(g), OK, "");
    }

    private void updateGroupUsers(Conn c, JSONArray a) throws Exception {
        // cookie, tag, group, [members to add], [ids to remove], count
        long gid = a.optLong(2);
        JSONObject g = store.group(gid);
        if (g == null || !g.getJSONObject("members").has(String.valueOf(c.userId))) {
            c.call("client", "OnUpdateGroupUsersResponse", a.optLong(0), a.optInt(1), gid, 0, 0, ERR_NOT_FOUND, "no such group");
            return;
        }
        JSONObject members = g.getJSONObject("members");
        JSONArray add = a.optJSONArray(3);
        for (int i = 0; add != null && i < add.length(); i++) {
            JSONObject m = add.getJSONObject(i);
            if (store.user(m.optLong("userID")) != null) {
                members.put(String.valueOf(m.optLong("userID")), m.optString("displayName", ""));
            }
        }
        List<Long> removedIds = new ArrayList<>();
        for (long id : toLongs(a.optJSONArray(4))) {
            if (g.getLong("owner") == c.userId || id == c.userId) {
                if (members.remove(String.valueOf(id)) != null) {
                    removedIds.add(id);
                }
            }
        }
        changed(g);
        for (long id : removedIds) {
            for (Conn o : server.online(id)) {
                o.call("client", "OnGroupChangeIndication", gid, g.optInt("version"));
            }
        }
        store.save();
        c.call("client", "OnUpdateGroupUsersResponse", a.optLong(0), a.optInt(1), gid, g.optInt("version"), members.length(), OK, "");
    }

    private void updateGroupName(Conn c, JSONArray a) throws Exception {
        long gid = a.optLong(2);
        JSONObject g = store.group(gid);
        if (g == null || !g.getJSONObject("members").has(String.valueOf(c.userId))) {
            c.call("client", "OnUpdateGroupNameResponse", a.optLong(0), a.optInt(1), gid, ERR_NOT_FOUND, "no such group");
            return;
        }
        g.put("name", Handlers.str(a, 3));
        changed(g);
        store.save();
        c.call("client", "OnUpdateGroupNameResponse", a.optLong(0), a.optInt(1), gid, OK, "");
    }

    private void deleteGroup(Conn c, JSONArray a) throws Exception {
        long gid = a.optLong(2);
        JSONObject g = store.group(gid);
        if (g == null || g.getLong("owner") != c.userId) {
            c.call("client", "OnDeleteGroupResponse", a.optLong(0), a.optInt(1), gid, g == null ? ERR_NOT_FOUND : ERR_DENIED,
                    g == null ? "no such group" : "not the owner");
            return;
        }
        JSONObject members = g.getJSONObject("members");
        g.put("members", new JSONObject());
        store.table("groups").remove(String.valueOf(gid));
        for (String k : members.keySet()) {
            for (Conn o : server.online(Long.parseLong(k))) {
                if (o != c) {
                    o.call("client", "OnGroupChangeIndication", gid, g.optInt("version") + 1);
                }
            }
        }
        store.save();
        c.call("client", "OnDeleteGroupResponse", a.optLong(0), a.optInt(1), gid, OK, "");
    }

    private void quitGroup(Conn c, JSONArray a) throws Exception {
        long gid = a.optLong(2);
        JSONObject g = store.group(gid);
        if (g == null || g.getJSONObject("members").remove(String.valueOf(c.userId)) == null) {
            c.call("client", "OnQuitGroup", a.optLong(0), a.optInt(1), gid, ERR_NOT_FOUND, "not a member");
            return;
        }
        if (g.getLong("owner") == c.userId && g.getJSONObject("members").length() > 0) {
            g.put("owner", Long.parseLong(g.getJSONObject("members").keys().next()));
        }
        changed(g);
        store.save();
        c.call("client", "OnQuitGroup", a.optLong(0), a.optInt(1), gid, OK, "");
    }

    private void groupOwner(Conn c, JSONArray a) throws Exception {
        long gid = a.optLong(2);
        JSONObject g = store.group(gid);
        c.call("client", "OnGetGroupOwner", a.optLong(0), a.optInt(1), gid, g == null ? 0L : g.getLong("owner"),
                g == null ? ERR_NOT_FOUND : OK, g == null ? "no such group" : "");
    }

    // ---- messages -------------------------------------------------------------------------------------

    private JSONObject message(Conn c, long to, JSONArray a, int at) throws Exception {
        // ctrl flag, msg id, type, sub type, content length, content, meta length, meta (from index at)
        JSONObject u = store.user(c.userId);
        return new JSONObject().put("from", c.userId).put("to", to).put("ctrl", a.optInt(at))
                .put("msgId", a.optLong(at + 1)).put("type", a.optInt(at + 2)).put("subType", a.optInt(at + 3))
                .put("contentLen", a.optLong(at + 4)).put("content", a.opt(at + 5))
                .put("metaLen", a.optLong(at + 6)).put("meta", a.opt(at + 7))
                .put("fromPhone", u == null ? "" : u.getJSONObject("profile").optString("phone"))
                .put("ts", System.currentTimeMillis() / 1000);
    }

    private Object[] messageIn(JSONObject m) throws Exception {
        long[] flags = {m.getLong("to"), m.getLong("ts"), m.getInt("ctrl"), m.getLong("from"), m.getLong("msgId"),
                m.getLong("contentLen"), m.getLong("metaLen")};
        return new Object[] {0, m.getInt("type"), m.getInt("subType"), "", m.optString("fromPhone"), flags,
                m.opt("content"), m.opt("meta")};
    }

    private void sendToUser(Conn c, JSONArray a, int unused) throws Exception {
        if (c.userId == 0) {
            return;
        }
        if (a.opt(0) instanceof JSONArray) {
            // several receivers: [ids], count, then the one-receiver layout without the receiver
            long[] to = toLongs(a.getJSONArray(0));
            JSONArray rest = new JSONArray();
            for (int i = 1; i < a.length(); i++) {
                rest.put(a.get(i));
            }
            boolean acked = false;
            for (long t : to) {
                acked |= deliver(c, message(c, t, rest, 1));
            }
            if (acked) {
                c.call("message", "OnMessageDeliverAckConfirm", rest.optLong(2));
            }
            return;
        }
        long to = a.optLong(0);
        if (deliver(c, message(c, to, a, 1))) {
            c.call("message", "OnMessageDeliverAckConfirm", a.optLong(2));
        }
    }

    /** stores the message, hands it to the receiver's online devices or queues it; false for an unknown receiver */
    boolean deliver(Conn c, JSONObject m) throws Exception {
        long to = m.getLong("to");
        if (to == Pstn.GATEWAY_ID) {
            return Pstn.fromApp(this, m); // a call message for the telephone gateway
        }
        if (to == StandInServer.SERVER_ID && m.optInt("type") == 50) {
            return Pstn.smsOut(this, m); // a text for the SMS gateway (GetSMSGateway names the server)
        }
        if (store.user(to) == null) {
            return false;
        }
        store.root.getJSONArray("messages").put(m);
        List<Conn> online = server.online(to);
        if (online.isEmpty()) {
            store.offline(to).put(m);
        } else {
            for (Conn o : online) {
                o.call("message", "OnMessageIn", messageIn(m));
            }
        }
        store.save();
        return true;
    }

    private void sendToGroup(Conn c, JSONArray a) throws Exception {
        // group, group type, ctrl flag, msg id, type, sub type, content length, content, meta length, meta
        long gid = a.optLong(0);
        JSONObject g = store.group(gid);
        if (g == null || c.userId == 0 || !g.getJSONObject("members").has(String.valueOf(c.userId))) {
            return;
        }
        JSONObject m = message(c, gid, a, 2).put("group", gid);
        store.root.getJSONArray("messages").put(m);
        for (String k : g.getJSONObject("members").keySet()) {
            long uid = Long.parseLong(k);
            if (uid == c.userId) {
                continue;
            }
            List<Conn> online = server.online(uid);
            if (online.isEmpty()) {
                store.offline(uid).put(m);
            }
            for (Conn o : online) {
                o.call("message", "OnGroupMessageIn", groupMessageIn(g, m));
            }
        }
        store.save();
        c.call("message", "OnMessageDeliverAckConfirm", m.getLong("msgId"));
    }

    private Object[] groupMessageIn(JSONObject g, JSONObject m) throws Exception {
        Object[] in = messageIn(m);
        Object[] r = new Object[in.length + 1];
        r[0] = g == null ? 0 : g.optInt("version");
        System.arraycopy(in, 0, r, 1, in.length);
        return r;
    }

    /** users who have this user as a friend */
    List<Long> followerIds(long uid) throws Exception {
        List<Long> r = new ArrayList<>();
        JSONObject users = store.table("users");
        for (String k : users.keySet()) {
            if (users.getJSONObject(k).getJSONObject("friends").has(String.valueOf(uid))) {
                r.add(Long.parseLong(k));
            }
        }
        return r;
    }

    /** one message (ctrl flag, msg id, type, sub type, lengths and buffers) to each of the users */
    private void broadcast(Conn c, JSONArray a, List<Long> to) throws Exception {
        if (c.userId == 0) {
            return;
        }
        boolean any = false;
        for (long t : to) {
            any |= deliver(c, message(c, t, a, 0));
        }
        if (any) {
            c.call("message", "OnMessageDeliverAckConfirm", a.optLong(1));
        }
    }

    private void redeliver(Conn c, long msgId) throws Exception {
        JSONArray q = store.offline(c.userId);
        for (int i = 0; i < q.length(); i++) {
            JSONObject m = q.getJSONObject(i);
            if (m.getLong("msgId") == msgId) {
                if (m.has("group")) {
                    c.call("message", "OnGroupMessageIn", groupMessageIn(store.group(m.getLong("group")), m));
                } else {
                    c.call("message", "OnMessageIn", messageIn(m));
                }
            }
        }
    }

    private void flushOffline(Conn c) throws Exception {
        if (c.userId == 0) {
            return;
        }
        JSONArray q = store.offline(c.userId);
        for (int i = 0; i < q.length(); i++) {
            JSONObject m = q.getJSONObject(i);
            if (m.has("group")) {
                c.call("message", "OnGroupMessageIn", groupMessageIn(store.group(m.getLong("group")), m));
            } else {
                c.call("message", "OnMessageIn", messageIn(m));
            }
        }
    }

    private void confirmOffline(Conn c, JSONArray a) throws Exception {
        long from = a.optLong(0);
        long msgId = a.optLong(1);
        JSONArray q = store.offline(c.userId);
        for (int i = q.length() - 1; i >= 0; i--) {
            JSONObject m = q.getJSONObject(i);
            if (m.getLong("msgId") == msgId && (m.getLong("from") == from || from == 0)) {
                q.remove(i);
            }
        }
        store.save();
    }

    // ---- REST-style calls (CommonRestCall) ---------------------------------------------------------------

    static Map<String, String> query(String params) throws Exception {
        Map<String, String> r = new LinkedHashMap<>();
        for (String kv : (params == null ? "" : params).split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) {
                String v = kv.substring(eq + 1);
                try {
                    v = URLDecoder.decode(v, "UTF-8");
                } catch (Exception ignored) {
                }
                r.put(kv.substring(0, eq), v);
            }
        }
        return r;
    }
}
