/*
 * Stand-in server's telephone gateway (part of the IM/number server stand-in, see StandInServer):
 * ApplyPSTNCallRequest names this gateway as the call's agent for a caller whose private number runs
 * under an unexpired plan, and the gateway answers the agent messages the app sends it (service
 * messages, type 50, meta {"k1": type, "info": payload}) in the byte layout of the app's
 * CallMessageCodec. No audio and no telephone network: a call reaches "connected" and ends when
 * either side ends it. Calls to a private number come in through StandInServer.callIn.
 * It is also the SMS gateway GetSMSGateway names: a text the app sends is kept in the outbox (no SMS
 * leaves this machine) and answered with the status report the app waits for, and a text to a
 * private number comes in through StandInServer.smsIn, encrypted with its owner's SMS key.
 */
package ws.cysano.standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ws.cysano.standin.server.StandInServer.Conn;

final class Pstn {
    /** the gateway's user id: the agent the app sends its call messages to */
    static final long GATEWAY_ID = 2;
    /** ApplyPSTNCallRequest's answer for a number with no running plan (the app asks to recharge) */
    static final int ERR_NEED_RECHARGE = 431;

    private Pstn() {
    }

    static boolean handle(Handlers h, Conn c, String op, JSONArray a) throws Exception {
        if (!op.equals("ApplyPSTNCallRequest")) {
            return false;
        }
        // cookie, tag, caller id, network id, target [country, dest, remain, full, intl], caller [same], [ints]
        long cookie = a.optLong(0);
        int tag = a.optInt(1);
        Store s = h.store();
        String caller = Handlers.str(a, 9) + Handlers.str(a, 11);
        String target = Handlers.str(a, 4) + Handlers.str(a, 6);
        JSONObject number = s.table("numbers").optJSONObject(caller);
        int code = Handlers.OK;
        String err = "";
        if (c.userId == 0) {
            code = Handlers.ERR_NOT_LOGGED_IN;
            err = "not logged in";
        } else if (number == null || number.optLong("userId") != c.userId || !number.optBoolean("ordered")) {
            code = Handlers.ERR_NOT_FOUND;
            err = "not your number";
        } else if (number.optLong("expires") <= System.currentTimeMillis()) {
            code = ERR_NEED_RECHARGE;
            err = "the number's plan has ended";
        }
        if (code != Handlers.OK) {
            c.call("client", "OnApplyPSTNCallRequestResponse", cookie, tag, code, err, 0L,
                    new int[16], new float[8], "", "", "", JSONObject.NULL);
            return true;
        }
        long transaction = s.next("nextPstnTransaction", 1L);
        calls(s).put(new JSONObject().put("transactionId", transaction).put("userId", c.userId).put("direction", "out")
                .put("from", caller).put("to", target).put("state", "applied").put("started", System.currentTimeMillis()));
        s.save();
        JSONObject phone = new JSONObject().put("countryCode", Handlers.str(a, 4)).put("destCode", Handlers.str(a, 5))
                .put("remainNum", Handlers.str(a, 6)).put("fullNumber", target).put("international", "+" + target)
                .put("enum_pstn_phone_type", 2);
        JSONObject sip = new JSONObject().put("sipId", 1).put("sipServerAddress", "gateway.standin.invalid").put("codec", 0)
                .put("phoneInfo", phone);
        JSONArray agents = new JSONArray().put(new JSONObject().put("agentId", String.valueOf(GATEWAY_ID))
                .put("sipProviderList", new JSONArray().put(sip)));
        int[] ints = new int[16];
        ints[0] = 60; // seconds before a charge notice
        ints[1] = 60; // seconds before a balance-exhausted notice
        float[] floats = new float[8];
        floats[0] = s.user(c.userId).optInt("balance") / 100f;
        c.call("client", "OnApplyPSTNCallRequestResponse", cookie, tag, Handlers.OK, "", transaction, ints, floats,
                Long.toHexString(Double.doubleToLongBits(Math.random())), "", "", agents);
        return true;
    }

    /** a service message the app sent to the gateway (m as Handlers.message builds it); true once taken */
    static boolean fromApp(Handlers h, JSONObject m) throws Exception {
        JSONObject meta = meta(m);
        Store s = h.store();
        long user = m.getLong("from");
        JSONObject call = current(s, user);
        int k1 = meta.optInt("k1");
        ByteBuffer in;
        try {
            in = ByteBuffer.wrap(Base64.getUrlDecoder().decode(meta.optString("info")));
        } catch (IllegalArgumentException notBase64) {
            return true; // not a call message: taken and dropped
        }
        if (in.remaining() < 15 + 8) {
            return true; // not a call message: taken and dropped
        }
        in.position(15); // header: version, message id, type, length
        switch (k1) {
            case 8: // the call request: the gateway takes the call and names itself as the call's agent
                if (call != null) {
                    call.put("state", "requested");
                    send(h, user, 50, 513, ByteBuffer.allocate(21).putInt(0).putLong(GATEWAY_ID)
                            .putLong(call.optLong("transactionId")).put((byte) 0));
                }
                break;
            case 511: // the invite, once the app's media session is up: the far end answers
                if (call != null) {
                    long callId = in.getLong();
                    byte[] from = call.optString("from").getBytes(StandardCharsets.UTF_8);
                    byte[] to = call.optString("to").getBytes(StandardCharsets.UTF_8);
                    call.put("state", "connected").put("callId", callId).put("connected", System.currentTimeMillis());
                    ByteBuffer b = ByteBuffer.allocate(256).putLong(call.optLong("transactionId")).putInt(0).putInt(0)
                            .putLong(callId).putLong(System.currentTimeMillis())
                            .putInt(to.length).put(to).putInt(0).putInt(1)
                            .putInt(from.length).put(from).putInt(to.length).put(to)
                            .put((byte) 2).putShort((short) 0).putShort((short) 0).putInt(0);
                    send(h, user, 50, 514, b);
                }
                break;
            case 512: // the answer to a call that came in: the gateway invites the callee to the caller's voice stream
                if (call != null) {
                    call.put("state", "connected").put("connected", System.currentTimeMillis());
                    send(h, user, 50, 8, ByteBuffer.allocate(64).put((byte) 4).putLong(call.optLong("callId")).putLong(GATEWAY_ID)
                            .put((byte) 0).putLong(Long.parseLong(call.optString("from"))).putLong(Long.parseLong(call.optString("to")))
                            .putShort((short) 0).putInt(0).putInt((int) call.optLong("transactionId")).putShort((short) 0));
                }
                break;
            case 515: // the app hung up
            case 517: // refused (or ask-call-me)
                if (call != null) {
                    call.put("state", k1 == 515 ? "ended" : "refused").put("ended", System.currentTimeMillis());
                }
                break;
            default: // acks and keypad tones
                break;
        }
        s.save();
        return true;
    }

    /** the user who holds the private number */
    private static long holder(Store s, String number) throws Exception {
        JSONObject held = s.table("numbers").optJSONObject(number);
        if (held == null || !held.optBoolean("ordered")) {
            throw new IllegalArgumentException("not a number anyone holds: " + number);
        }
        return held.optLong("userId");
    }

    /** a call from the telephone network to a private number: the owner's devices get the inbound call (type 252) */
    static long callIn(Handlers h, long sessionId, String from, String to) throws Exception {
        Store s = h.store();
        long user = holder(s, to);
        long transaction = s.next("nextPstnTransaction", 1L);
        h.sessions.open(sessionId);
        calls(s).put(new JSONObject().put("transactionId", transaction).put("userId", user).put("direction", "in")
                .put("from", from).put("to", to).put("state", "ringing").put("callId", sessionId)
                .put("started", System.currentTimeMillis()));
        // command, call id, from, to, start, call state, result, peer (the agent), peer type, session, session time, media
        ByteBuffer b = ByteBuffer.allocate(80).put((byte) 8).putLong(sessionId).putLong(Long.parseLong(from))
                .putLong(Long.parseLong(to)).putLong(System.currentTimeMillis()).put((byte) 0).putShort((short) 0)
                .putLong(GATEWAY_ID).put((byte) 1).putLong(sessionId).putLong(System.currentTimeMillis())
                .putShort((short) 0).putInt(0).putInt(0);
        send(h, user, 252, 8, b);
        s.save();
        return transaction;
    }

    /**
     * a text the app sent to the SMS gateway (type 50, meta {"k1": 561, "info": BriveToEncoder's layout}); the sender
     * gets the status report (k1 562): sent (0) from a number of theirs under an unexpired plan, else refused (3)
     */
    static boolean smsOut(Handlers h, JSONObject m) throws Exception {
        Store s = h.store();
        long user = m.getLong("from");
        StringBuilder mine = new StringBuilder();
        try {
            // header (version, message id, type, length), then text type, country code and status: the number's digits
            ByteBuffer in = ByteBuffer.wrap(Base64.getUrlDecoder().decode(meta(m).optString("info"))).position(15 + 1 + 4 + 4);
            for (byte b = in.get(); b >= '0' && b <= '9' && in.hasRemaining(); b = in.get()) {
                mine.append((char) b);
            }
        } catch (RuntimeException notAText) {
            // no number: refused below
        }
        JSONObject number = s.table("numbers").optJSONObject(mine.toString());
        boolean sent = number != null && number.optLong("userId") == user && number.optBoolean("ordered")
                && number.optLong("expires") > System.currentTimeMillis();
        Accounts.outbox(s).put(new JSONObject().put("kind", "sms").put("from", user).put("fromNumber", mine.toString())
                .put("msgId", m.getLong("msgId")).put("meta", m.opt("meta")).put("sent", sent).put("time", System.currentTimeMillis()));
        // retries, time, code, level, the text's message id, result, status (BriveToDecoder.decodeNumberInfo)
        ByteBuffer report = ByteBuffer.allocate(28).putInt(0).putLong(System.currentTimeMillis()).put((byte) 0).putShort((short) 0)
                .putLong(m.getLong("msgId")).putInt(0).put((byte) (sent ? 0 : 3));
        h.deliver(null, message(StandInServer.SERVER_ID, user, 50, s.next("nextGatewayMessageId", 1L << 40),
                new JSONObject().put("k1", 562).put("info", Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(java.util.Arrays.copyOf(report.array(), report.position()))).put("k2", ""), null));
        return true;
    }

    /** a text from the telephone network (number from) to a private number (to): its owner's devices get it (type 253) */
    static long smsIn(Handlers h, String from, String to, String text) throws Exception {
        Store s = h.store();
        long user = holder(s, to);
        long msgId = s.next("nextGatewayMessageId", 1L << 40);
        byte[] a = from.getBytes(StandardCharsets.UTF_8);
        byte[] b = to.getBytes(StandardCharsets.UTF_8);
        // type, id, flag, length, sender, receiver, flags, country, parts (0: a text), name (BriveToDecoder.decode)
        ByteBuffer info = ByteBuffer.allocate(40 + a.length + b.length).putInt(2).putLong(msgId).put((byte) 0).putShort((short) 0)
                .putInt(a.length).put(a).putInt(b.length).put(b).put((byte) 0).put((byte) 0).putInt(0).putInt(0);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(smsKey(s, user), "AES"), new IvParameterSpec(new byte[16]));
        byte[] content = Base64.getUrlEncoder().withoutPadding().encodeToString(aes.doFinal(text.getBytes(StandardCharsets.UTF_8)))
                .getBytes(StandardCharsets.US_ASCII);
        h.deliver(null, message(StandInServer.SERVER_ID, user, 253, msgId, new JSONObject().put("k1", 561)
                .put("info", Base64.getUrlEncoder().withoutPadding().encodeToString(java.util.Arrays.copyOf(info.array(), info.position())))
                .put("k2", ""), content));
        s.save();
        return msgId;
    }

    /** the key a user's device decrypts incoming texts with (the core hands it over at login: SetVirtuanNumberSMSKey) */
    static byte[] smsKey(Store s, long user) throws Exception {
        JSONObject u = s.user(user);
        if (!u.has("smsKey")) {
            byte[] k = new byte[16];
            new SecureRandom().nextBytes(k);
            u.put("smsKey", Base64.getEncoder().encodeToString(k));
            s.save();
        }
        return Base64.getDecoder().decode(u.getString("smsKey"));
    }

    /** the calls the gateway has seen, oldest first */
    static JSONArray calls(Store s) throws Exception {
        if (!s.root.has("pstnCalls")) {
            s.root.put("pstnCalls", new JSONArray());
        }
        return s.root.getJSONArray("pstnCalls");
    }

    private static JSONObject current(Store s, long user) throws Exception {
        JSONArray calls = calls(s);
        for (int i = calls.length() - 1; i >= 0; i--) {
            JSONObject call = calls.getJSONObject(i);
            if (call.optLong("userId") == user) {
                String state = call.optString("state");
                return state.equals("ended") || state.equals("refused") ? null : call;
            }
        }
        return null;
    }

    private static JSONObject meta(JSONObject m) {
        try {
            String text = new String(Base64.getDecoder().decode(m.optString("meta")), StandardCharsets.UTF_8);
            int end = text.indexOf('\0');
            return new JSONObject(end < 0 ? text : text.substring(0, end));
        } catch (Exception notJson) {
            return new JSONObject();
        }
    }

    /** wraps a body in the codec's header (version 1, message id, type 1, length) and delivers it from the gateway */
    private static void send(Handlers h, long to, int type, int k1, ByteBuffer body) throws Exception {
        long msgId = h.store().next("nextGatewayMessageId", 1L << 40);
        int length = body.position();
        ByteBuffer all = ByteBuffer.allocate(15 + length).putInt(1).putLong(msgId).put((byte) 1).putShort((short) length);
        all.put(body.array(), 0, length);
        String info = Base64.getUrlEncoder().withoutPadding().encodeToString(all.array());
        h.deliver(null, message(GATEWAY_ID, to, type, msgId, new JSONObject().put("k1", k1).put("info", info), null));
    }

    /** a message from the gateway (as Handlers.message builds one) */
    private static JSONObject message(long from, long to, int type, long msgId, JSONObject meta, byte[] content) throws Exception {
        byte[] m = meta.toString().getBytes(StandardCharsets.UTF_8);
        return new JSONObject().put("from", from).put("to", to).put("ctrl", 0).put("msgId", msgId)
                .put("type", type).put("subType", 0).put("contentLen", content == null ? 0L : (long) content.length)
                .put("content", content == null ? JSONObject.NULL : Base64.getEncoder().encodeToString(content))
                .put("metaLen", (long) m.length).put("meta", Base64.getEncoder().encodeToString(m))
                .put("fromPhone", "").put("ts", System.currentTimeMillis() / 1000);
    }
}
