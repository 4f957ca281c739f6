/*
 * Stand-in server's call sessions and voice streams (part of the IM/number server stand-in, see
 * StandInServer): who is in which session, which streams exist and who subscribed; session
 * messages and roster changes go to the other members. No audio is carried. Sessions live only
 * while the server runs.
 */
package ws.cysano.standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import ws.cysano.standin.server.StandInServer.Conn;

final class Sessions {
    private static final class Session {
        final long id;
        final Map<Conn, Object> nodes = new LinkedHashMap<>();
        final Map<Long, Conn> streams = new HashMap<>();
        final Map<Long, java.util.Set<Conn>> listeners = new HashMap<>();

        Session(long id) {
            this.id = id;
        }
    }

    private final Map<Long, Session> sessions = new HashMap<>();
    private final Map<Conn, Session> current = new HashMap<>();
    private long nextId = 1;

    boolean handle(Handlers h, Conn c, String op, JSONArray a) throws Exception {
        switch (op) {
            case "CreateSession": {
                long sid = a.optLong(0);
                if (sid == 0 || sessions.containsKey(sid)) {
                    sid = (System.currentTimeMillis() << 8) + nextId++;
                }
                leave(c);
                Session s = new Session(sid);
                sessions.put(sid, s);
                s.nodes.put(c, a.opt(1));
                current.put(c, s);
                c.call("session", "OnSessionCreate", sid, c.userId == 0 ? Handlers.ERR_NOT_LOGGED_IN : Handlers.OK);
                return true;
            }
            case "JoineSession": {
                Session s = sessions.get(a.optLong(0));
                if (s == null) {
                    c.call("session", "OnSessionJoin", a.optLong(0), Handlers.ERR_NOT_FOUND);
                    return true;
                }
                leave(c);
                s.nodes.put(c, a.opt(1));
                current.put(c, s);
                c.call("session", "OnSessionJoin", s.id, Handlers.OK);
                for (Map.Entry<Conn, Object> e : s.nodes.entrySet()) {
                    if (e.getKey() != c) {
                        e.getKey().call("session", "OnNodeRosterAdd", c.userId, 0, a.opt(1));
                        c.call("session", "OnNodeRosterAdd", e.getKey().userId, 0, e.getValue());
                    }
                }
                return true;
            }
            case "SetNodeInfo": {
                Session s = current.get(c);
                if (s != null) {
                    s.nodes.put(c, a.opt(0));
                    for (Conn o : s.nodes.keySet()) {
                        if (o != c) {
                            o.call("session", "OnNodeRosterUpdate", c.userId, 0, a.opt(0));
                        }
                    }
                }
                return true;
            }
            case "LeaveSession":
            case "Close":
                if (current.containsKey(c)) {
                    leave(c);
                    c.call("session", "OnSessionClose", 0);
                }
                return true;
            case "SendMessage": {
                // msg id, type, sub type, content length, content, meta length, meta, receiver (0: everyone)
                Session s = current.get(c);
                if (s == null) {
                    return true;
                }
                long to = a.optLong(7);
                for (Conn o : s.nodes.keySet()) {
                    if (o != c && (to == 0 || o.userId == to)) {
                        o.call("session", "OnSessionMessageIn", s.id, 0, c.userId, o.userId, a.optLong(0), a.optInt(1), a.optInt(2),
                                System.currentTimeMillis() / 1000, a.opt(4), a.optLong(5), a.opt(6));
                    }
                }
                return true;
            }
            case "CreateVoiceStream": {
                // session, stream id, parameters, codec
                Session s = current.get(c);
                long stream = a.optLong(1);
                if (s == null || s.id != a.optLong(0)) {
                    c.call("session", "OnStreamCreate", Handlers.ERR_NOT_FOUND, stream, null);
                    return true;
                }
                s.streams.put(stream, c);
                s.listeners.put(stream, new java.util.HashSet<>());
                c.call("session", "OnStreamCreate", Handlers.OK, stream, null);
                return true;
            }
            case "SubscribeVoiceStream": {
                Session s = current.get(c);
                long stream = a.optLong(0);
                if (s == null || !s.streams.containsKey(stream)) {
                    c.call("session", "OnStreamJoin", Handlers.ERR_NOT_FOUND, stream, null);
                    return true;
                }
                s.listeners.get(stream).add(c);
                c.call("session", "OnStreamJoin", Handlers.OK, stream, null);
                return true;
            }
            case "StopStream":
            case "LeaveStream": {
                Session s = current.get(c);
                long stream = a.optLong(0);
                if (s != null && s.streams.get(stream) == c) {
                    s.streams.remove(stream);
                    for (Conn o : s.listeners.remove(stream)) {
                        o.call("session", "OnStreamClose", stream, 0);
                    }
                } else if (s != null && s.listeners.containsKey(stream)) {
                    s.listeners.get(stream).remove(c);
                }
                c.call("session", "OnStreamClose", stream, 0);
                return true;
            }
            case "StartStream":
            case "PauseStream":
            case "GetPlayDelayEstimate":
                return true;
            default:
                return false;
        }
    }

    /** a session the telephone gateway opens for a call coming in; the callee joins it (JoineSession) */
    void open(long sid) {
        sessions.put(sid, new Session(sid));
    }

    /** takes the connection out of its session; the others see it leave, an empty session ends */
    void leave(Conn c) throws Exception {
        Session s = current.remove(c);
        if (s == null) {
            return;
        }
        Object info = s.nodes.remove(c);
        for (Map.Entry<Long, Conn> e : new HashMap<>(s.streams).entrySet()) {
            if (e.getValue() == c) {
                s.streams.remove(e.getKey());
                for (Conn o : s.listeners.remove(e.getKey())) {
                    o.call("session", "OnStreamClose", e.getKey(), 0);
                }
            }
        }
        for (java.util.Set<Conn> l : s.listeners.values()) {
            l.remove(c);
        }
        for (Conn o : s.nodes.keySet()) {
            o.call("session", "OnNodeRosterRemove", c.userId, 0, info == null ? JSONObject.NULL : info);
        }
        if (s.nodes.isEmpty()) {
            sessions.remove(s.id);
        }
    }
}
