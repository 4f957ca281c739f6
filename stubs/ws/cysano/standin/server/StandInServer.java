/*
 * Stand-in for the IM/number server behind the native client core (no such server can be had
 * here). A small loopback TCP server: each client (the app's JucoreAdpApi stand-in, or a test)
 * sends one JSON object per line {"op": name, "a": [arguments]} and gets back lines
 * {"cb": adaptor, "m": callback, "a": [arguments], "set": {identity}} naming the adaptor callback
 * the native core would make. Every answer is computed from the state kept on disk (Store):
 * devices, accounts, activation codes, profiles, head images, friends, groups, messages and
 * offline queues, uploaded objects, private numbers, plans and balances, bound emails, address
 * books and social accounts, cloud storage spaces and S3 objects (Cloud; an S3 object's url is also
 * served to a plain HTTP GET on the same port), and the web pages of Web on that port. Nothing paid
 * is ever granted here.
 *
 * Start: java ... ws.cysano.standin.server.StandInServer [port] [dataFolder]
 * (defaults: system properties standin.server.port / standin.server.dir, else 47810 and
 * ./standin-server-data), or StandInServer.start(port, folder) from a test; stop() ends it.
 */
package ws.cysano.standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {
    public static final int DEFAULT_PORT = 47810;
    public static final long SERVER_ID = 1;

    final Store store;
    private final ServerSocket listener;
    private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final Handlers handlers;
    private volatile boolean running = true;

    private StandInServer(int port, File dataDir) throws Exception {
        store = new Store(dataDir);
        Web.backgrounds(store.dir());
        handlers = new Handlers(this);
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(this::acceptLoop, "standin-server");
        t.setDaemon(true);
        t.start();
    }

    /**
     * starts on loopback; port 0 picks a free one (see getPort). In the process that starts it, the app's settings of
     * the web pages it answers (Web.SETTINGS: invite.url, version.url, update.url, chatbg.url) then point at it.
     */
    public static StandInServer start(int port, File dataDir) throws Exception {
        StandInServer s = new StandInServer(port, dataDir);
        for (String[] page : Web.SETTINGS) {
            System.setProperty(page[0], "http://127.0.0.1:" + s.getPort() + page[1]);
        }
        return s;
    }

    public static StandInServer start(int port) throws Exception {
        return start(port, new File(System.getProperty("standin.server.dir", "standin-server-data")));
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    public File getDataDir() {
        return store.dir();
    }

    public void stop() {
        running = false;
        try {
            listener.close();
        } catch (Exception ignored) {
        }
        for (Conn c : conns) {
            c.close();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.server.port", DEFAULT_PORT);
        File dir = new File(args.length > 1 ? args[1] : System.getProperty("standin.server.dir", "standin-server-data"));
        StandInServer s = start(port, dir);
        System.out.println("stand-in server listening on 127.0.0.1:" + s.getPort() + ", state in " + dir.getAbsolutePath());
        Thread.currentThread().join();
    }

    // ---- paid things are set only by a test's own call, never by a request ----------------------

    /** credits a user's balance (a test stands in for a completed payment) */
    public void creditBalance(long userId, int cents) throws Exception {
        synchronized (store) {
            JSONObject u = store.user(userId);
            u.put("balance", u.optInt("balance") + cents);
            store.save();
        }
    }

    /** gives a user a paid call plan on one of their numbers (a test stands in for a completed purchase) */
    public void grantPlan(long userId, String number, int planId, long expiresAtMillis) throws Exception {
        synchronized (store) {
            JSONObject n = store.table("numbers").optJSONObject(number);
            if (n == null || n.optLong("userId") != userId) {
                throw new IllegalArgumentException("number not ordered by user " + userId + ": " + number);
            }
            n.put("paid", true).put("planId", planId).put("expires", expiresAtMillis);
            store.save();
        }
    }

    /**
     * gives a user a paid cloud storage plan (a CloudPackage: unifiedProductId such as "PREMIUM_VAULT",
     * start and end in seconds) that GetMyBalance then lists; a test stands in for a completed purchase
     */
    public void grantCloudPlan(long userId, String unifiedProductId, long endTimeSeconds) throws Exception {
        synchronized (store) {
            JSONObject u = store.user(userId);
            long now = System.currentTimeMillis() / 1000;
            JSONArray packages = u.optJSONArray("cloudPackages");
            u.put("cloudPackages", (packages == null ? new JSONArray() : packages).put(new JSONObject()
                    .put("unifiedProductId", unifiedProductId).put("startTime", now).put("endTime", endTimeSeconds)
                    .put("lifeTime", endTimeSeconds - now)));
            store.save();
        }
    }

    /** a call from the telephone network (number from) to a private number (to): a test stands in for the caller */
    public long callIn(String from, String to) throws Exception {
        synchronized (store) {
            return Pstn.callIn(handlers, (System.currentTimeMillis() << 8) + 255, from, to);
        }
    }

    /** a text from the telephone network (number from) to a private number (to): a test stands in for the sender */
    public long smsIn(String from, String to, String text) throws Exception {
        synchronized (store) {
            return Pstn.smsIn(handlers, from, to, text);
        }
    }

    /** the calls the telephone gateway has seen, oldest first (a copy) */
    public JSONArray pstnCalls() throws Exception {
        synchronized (store) {
            return new JSONArray(Pstn.calls(store).toString());
        }
    }

    /** lets a user's call plans and the numbers they cover run out now (a test stands in for the time passing) */
    public void endPlans(long userId) throws Exception {
        synchronized (store) {
            long now = System.currentTimeMillis();
            JSONArray plans = store.user(userId).optJSONArray("plans");
            for (int i = 0; plans != null && i < plans.length(); i++) {
                JSONObject plan = plans.getJSONObject(i).put("endTime", now - 1);
                JSONObject n = store.table("numbers").optJSONObject(plan.optString("phoneNum"));
                if (n != null && n.optLong("userId") == userId) {
                    n.put("expires", now - 1);
                }
            }
            store.save();
        }
    }

    // ---- connections -----------------------------------------------------------------------------

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = listener.accept();
                Conn c = new Conn(s);
                conns.add(c);
                Thread t = new Thread(c::readLoop, "standin-conn");
                t.setDaemon(true);
                t.start();
            } catch (Exception e) {
                if (running) {
                    System.err.println("stand-in server: accept failed: " + e);
                }
            }
        }
    }

    /** every connection of a user (several devices may be online) */
    List<Conn> online(long userId) {
        List<Conn> r = new ArrayList<>();
        for (Conn c : conns) {
            if (c.userId == userId && userId != 0) {
                r.add(c);
            }
        }
        return r;
    }

    int randomInt(int bound) {
        return random.nextInt(bound);
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    final class Conn {
        final Socket socket;
        private final Writer out;
        volatile String deviceId = "";
        volatile long userId;
        /** the user this connection's cloud storage requests act for (Cloud), apart from the login */
        volatile long cloudUser;
        final Map<String, Object> scratch = Collections.synchronizedMap(new java.util.HashMap<>());

        Conn(Socket s) throws Exception {
            socket = s;
            out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
        }

        void readLoop() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.isEmpty()) {
                        continue;
                    }
                    if (line.startsWith("GET /confirmEmail") || line.startsWith("GET /sendEmail")) {
                        Accounts.mailGet(handlers, this, line);
                        break;
                    }
                    if (line.startsWith("GET ") || line.startsWith("POST ")) {
                        if (!Web.serve(handlers, this, line, in)) {
                            Cloud.httpGet(handlers, this, line);
                        }
                        break;
                    }
                    JSONObject req = new JSONObject(line);
                    String op = req.optString("op");
                    JSONArray a = req.optJSONArray("a");
                    try {
                        handlers.handle(this, op, a == null ? new JSONArray() : a);
                    } catch (Exception e) {
                        System.err.println("stand-in server: " + op + " failed: " + e);
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                // connection gone
            }
            close();
            try {
                handlers.gone(this);
            } catch (Exception e) {
                System.err.println("stand-in server: presence not announced: " + e);
            }
        }

        /** one callback for this client: adaptor ("client", "message", ...), method, arguments */
        void call(String adaptor, String method, Object... args) throws Exception {
            send(callLine(adaptor, method, args));
        }

        void send(JSONObject line) {
            synchronized (out) {
                try {
                    out.write(line.toString() + "\n");
                    out.flush();
                } catch (Exception e) {
                    close();
                }
            }
        }

        void close() {
            conns.remove(this);
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    static JSONObject callLine(String adaptor, String method, Object... args) throws Exception {
        JSONArray a = new JSONArray();
        for (Object o : args) {
            a.put(wire(o));
        }
        return new JSONObject().put("cb", adaptor).put("m", method).put("a", a);
    }

    static Object wire(Object o) throws Exception {
        if (o == null) {
            return JSONObject.NULL;
        }
        if (o instanceof byte[]) {
            return java.util.Base64.getEncoder().encodeToString((byte[]) o);
        }
        if (o.getClass().isArray()) {
            JSONArray a = new JSONArray();
            for (int i = 0; i < java.lang.reflect.Array.getLength(o); i++) {
                Object v = java.lang.reflect.Array.get(o, i);
                a.put(v instanceof Float ? (Object) ((Float) v).doubleValue() : v);
            }
            return a;
        }
        if (o instanceof List) {
            return new JSONArray((List<?>) o);
        }
        return o;
    }
}
