/*
 * Stand-in for the native client core (JNI in the original; no library is served). It keeps the
 * adaptors handed to CreateJuClient, persists device id, user id and token under the data folder it
 * is given, sends each request as one JSON line to the stand-in server (ws.cysano.standin.server.
 * StandInServer) over loopback - host and port from the system properties standin.server.host and
 * standin.server.port (defaults 127.0.0.1 and 47810); the server addresses named in the code are
 * never called - and delivers every answer later, in order, on one dispatcher thread through the
 * adaptor methods the native core calls, echoing the request's cookie and tag. Cloud storage (the
 * S3 calls) runs on the caller's thread over a connection of its own and returns when the transfer
 * is done, its callbacks delivered by then. Hashes, AES, message ids, the byte serializer and the
 * phone-number parser (libphonenumber) run locally.
 */
package ws.cysano.im.JucoreAdp.AdaptorToJni.Api;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collection;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ws.cysano.im.JucoreAdp.AdaptorToJni.Callback.BriveToAdpCallback;
import ws.cysano.im.JucoreAdp.AdaptorToJni.Callback.ClientInstanceAdpCallback;
import ws.cysano.im.JucoreAdp.AdaptorToJni.Callback.DownloaderAdpCallback;
import ws.cysano.im.JucoreAdp.AdaptorToJni.Callback.MessageAdpCallback;
import ws.cysano.im.JucoreAdp.AdaptorToJni.Callback.SessionAdpCallback;
import ws.cysano.im.JucoreAdp.AdaptorToJni.Callback.UploaderAdpCallback;
import ws.cysano.im.JucoreAdp.AdaptorToJni.SystemContext.SystemContextForNative;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtNodeInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.JucoreAdp.Types.DataStructs.JuCallTrackEvent;
import ws.cysano.im.JucoreAdp.Types.DataStructs.JuContact;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PhoneNumber;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SocialContactElement;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SystemContactElement;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserItem;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.search_item;

public class JucoreAdpApi {
    public static final String HOST_PROPERTY = "standin.server.host";
    public static final String PORT_PROPERTY = "standin.server.port";
    public static final String DEFAULT_HOST = "127.0.0.1";
    public static final int DEFAULT_PORT = 47810;

    private static final String IDENTITY_FILE = "jucore-standin.properties";

    private ClientInstanceAdpCallback clientAdp;
    private SessionAdpCallback sessionAdp;
    private MessageAdpCallback messageAdp;
    private UploaderAdpCallback uploaderAdp;
    private DownloaderAdpCallback downloaderAdp;
    private BriveToAdpCallback briveToAdp;
    private SystemContextForNative systemContext;

    private File dataDir;
    private final Properties identity = new Properties();
    private final AtomicLong msgSeq = new AtomicLong();

    private final Object linkLock = new Object();
    private Socket socket;
    private Writer out;
    private volatile boolean connecting;
    private ExecutorService dispatcher;

    private static String serverHost() {
        return System.getProperty(HOST_PROPERTY, DEFAULT_HOST);
    }

    private static int serverPort() {
        return Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
    }

    // ---- client instance ----------------------------------------------------------------------

    public int CreateJuClient(ClientInstanceAdpCallback client, SessionAdpCallback session, MessageAdpCallback message,
            UploaderAdpCallback uploader, DownloaderAdpCallback downloader, BriveToAdpCallback briveTo,
            SystemContextForNative context, String dataFolder, boolean socketFirst, String logPath, int[] version) {
        synchronized (linkLock) {
            boolean existed = dispatcher != null;
            clientAdp = client;
            sessionAdp = session;
            messageAdp = message;
            uploaderAdp = uploader;
            downloaderAdp = downloader;
            briveToAdp = briveTo;
            systemContext = context;
            if (!existed) {
                dispatcher = Executors.newSingleThreadExecutor(r -> {
                    Thread t = new Thread(r, "jucore-dispatcher");
                    t.setDaemon(true);
                    return t;
                });
            }
            dataDir = new File(dataFolder == null ? "." : dataFolder);
            dataDir.mkdirs();
            loadIdentity();
            return existed ? 1 : 0;
        }
    }

    public boolean DestroyJuClient() {
        synchronized (linkLock) {
            closeLink();
            if (dispatcher != null) {
                dispatcher.shutdown();
                dispatcher = null;
            }
            return true;
        }
    }

    private void loadIdentity() {
        identity.clear();
        File f = new File(dataDir, IDENTITY_FILE);
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                identity.load(in);
            } catch (Exception e) {
                warn("identity not read: " + e);
            }
        }
        if (identity.getProperty("deviceId") == null) {
            byte[] b = new byte[16];
            new SecureRandom().nextBytes(b);
            identity.setProperty("deviceId", hex(b));
            saveIdentity();
        }
    }

    private void saveIdentity() {
        if (dataDir == null) {
            return;
        }
        try (OutputStream o = new FileOutputStream(new File(dataDir, IDENTITY_FILE))) {
            identity.store(o, "jucore stand-in identity");
        } catch (Exception e) {
            warn("identity not saved: " + e);
        }
    }

    public String GetDeviceID() {
        return identity.getProperty("deviceId", "");
    }

    public String CopyDeviceID() {
        return GetDeviceID();
    }

    public long GetUserID() {
        return Long.parseLong(identity.getProperty("userId", "0"));
    }

    public String GetLoginToken() {
        return identity.getProperty("token", "");
    }

    /** a per-device key of the given kind, made once and kept with the identity */
    public byte[] GetTmpKey(int keyType) {
        String name = "tmpKey" + keyType;
        if (identity.getProperty(name) == null) {
            byte[] b = new byte[16];
            new SecureRandom().nextBytes(b);
            identity.setProperty(name, hex(b));
            saveIdentity();
        }
        return unhex(identity.getProperty(name));
    }

    public String Encrypt(String text) {
        return MD5Digest(text);
    }

    public String MD5Digest(String text) {
        return text == null ? null : hex(digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    public String MD5String(String text) {
        return MD5Digest(text);
    }

    public String GetFileMD5(String filePath) {
        try (InputStream in = new FileInputStream(filePath)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            return hex(md.digest());
        } catch (Exception e) {
            return null;
        }
    }

    public int GetBuildType() {
        return 0;
    }

    public long GetClientCoreVersion() {
        return 1;
    }

    public boolean WriteIntValueToFileAtPos(int value, int pos, String filePath) {
        try (RandomAccessFile f = new RandomAccessFile(filePath, "rw")) {
            f.seek(pos);
            f.writeInt(value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public long AllocMessageID() {
        // time-based and strictly increasing within this process
        while (true) {
            long last = msgSeq.get();
            long next = Math.max(last + 1, System.currentTimeMillis() * 1000);
            if (msgSeq.compareAndSet(last, next)) {
                return next;
            }
        }
    }

    // ---- link to the stand-in server -----------------------------------------------------------

    /** answered here, at once: the best server is the configured stand-in server if it accepts a connection */
    public PingRespond Ping(int requestId) {
        PingRespond r = new PingRespond();
        r.PingRequestID = requestId;
        r.bestServerPing = serverHost();
        r.nPort = serverPort();
        r.IPtoISOCountryCode = "";
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(serverHost(), serverPort()), 3000);
            s.setSoTimeout(3000);
            Writer w = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            w.write(new JSONObject().put("op", "Ping").toString() + "\n");
            w.flush();
            String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
            JSONObject o = new JSONObject(line);
            r.IPtoISOCountryCode = o.optString("country", "");
            r.errorCode = 0;
        } catch (Exception e) {
            r.errorCode = 1;
        }
        return r;
    }

    /** the given address is not used: the stand-in server from the settings is */
    public boolean Connect(String dnsName, int port) {
        synchronized (linkLock) {
            if (dispatcher == null || connecting) {
                return false;
            }
            closeLink();
            connecting = true;
        }
        Thread t = new Thread(this::openLink, "jucore-link");
        t.setDaemon(true);
        t.start();
        return true;
    }

    private void openLink() {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(serverHost(), serverPort()), 5000);
            Writer w = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            synchronized (linkLock) {
                socket = s;
                out = w;
                connecting = false;
            }
            final Socket mine = s;
            Thread reader = new Thread(() -> readLoop(mine), "jucore-reader");
            reader.setDaemon(true);
            reader.start();
            send(new JSONObject().put("op", "Connect").put("a", new JSONArray()
                    .put(GetDeviceID()).put(GetUserID()).put(GetLoginToken())));
        } catch (Exception e) {
            synchronized (linkLock) {
                connecting = false;
            }
            try {
                s.close();
            } catch (Exception ignored) {
            }
            dispatch(callback("client", "OnClientConnected", 0L, 0L, 0L, 0L, 1, "", 0));
        }
    }

    private void readLoop(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject o = new JSONObject(line);
                if ("OnUdpPingConfirm".equals(o.optString("m"))) {
                    o.getJSONArray("a").put(2, tick());
                }
                dispatch(o);
            }
        } catch (Exception e) {
            // closed
        }
        boolean lost;
        synchronized (linkLock) {
            lost = socket == s;
            if (lost) {
                socket = null;
                out = null;
            }
        }
        if (lost) {
            dispatch(callback("client", "OnClientDisconnected", 1));
        }
    }

    private void closeLink() {
        synchronized (linkLock) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
            }
            socket = null;
            out = null;
        }
    }

    public boolean Disconnect() {
        closeLink();
        return true;
    }

    public boolean IsConnected() {
        synchronized (linkLock) {
            return socket != null;
        }
    }

    public boolean IsConnecting() {
        return connecting;
    }

    public boolean Heartbeat(boolean keepAlive) {
        return request("Heartbeat", keepAlive);
    }

    public int Login(long cookie, int tag, int presence, String presenceMessage, String timeZone) {
        return request("Login", cookie, tag, presence, presenceMessage, timeZone) ? 0 : 1;
    }

    public int DeActive(long cookie, int tag, int flag) {
        return request("DeActive", cookie, tag, flag) ? 0 : 1;
    }

    private boolean send(JSONObject o) {
        synchronized (linkLock) {
            if (out == null) {
                return false;
            }
            try {
                out.write(o.toString() + "\n");
                out.flush();
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /** sends one request; its answer comes later through the adaptors */
    private boolean request(String op, Object... args) {
        JSONArray a = new JSONArray();
        for (Object arg : args) {
            a.put(toJson(arg));
        }
        try {
            return send(new JSONObject().put("op", op).put("a", a));
        } catch (JSONException e) {
            return false;
        }
    }

    /** a callback line made here (link events the core reports itself) */
    private static JSONObject callback(String cb, String m, Object... args) {
        JSONArray a = new JSONArray();
        for (Object arg : args) {
            a.put(toJson(arg));
        }
        try {
            return new JSONObject().put("cb", cb).put("m", m).put("a", a);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** queues one server line for the dispatcher thread: identity updates first, then the adaptor call */
    private void dispatch(JSONObject o) {
        ExecutorService d = dispatcher;
        if (d == null) {
            return;
        }
        try {
            d.execute(() -> deliver(o));
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // the client instance was destroyed meanwhile: nobody is left to tell
        }
    }

    private void deliver(JSONObject o) {
        JSONObject set = o.optJSONObject("set");
        if (set != null) {
            for (String k : set.keySet()) {
                identity.setProperty(k, String.valueOf(set.opt(k)));
            }
            saveIdentity();
        }
        String m = o.optString("m", null);
        if (m == null) {
            return;
        }
        Object target;
        switch (o.optString("cb")) {
            case "client": target = clientAdp; break;
            case "message": target = messageAdp; break;
            case "session": target = sessionAdp; break;
            case "uploader": target = uploaderAdp; break;
            case "downloader": target = downloaderAdp; break;
            default: target = briveToAdp; break;
        }
        JSONArray a = o.optJSONArray("a");
        note(m, a);
        int n = a == null ? 0 : a.length();
        try {
            for (Method method : target.getClass().getMethods()) {
                if (method.getName().equals(m) && method.getParameterCount() == n) {
                    Type[] types = method.getGenericParameterTypes();
                    Object[] values = new Object[n];
                    for (int i = 0; i < n; i++) {
                        values[i] = fromJson(a.opt(i), types[i]);
                    }
                    if (("OnStreamCreate".equals(m) || "OnStreamJoin".equals(m)) && n == 3) {
                        Object cookie = streamCookies.get((Long) values[1]);
                        values[2] = cookie == Boolean.FALSE ? null : cookie;
                    }
                    method.invoke(target, values);
                    return;
                }
            }
            warn("no adaptor method " + m + "/" + n);
        } catch (Exception e) {
            Throwable c = e.getCause() != null ? e.getCause() : e;
            warn(m + " failed: " + c);
        }
    }

    static Object toJson(Object v) {
        if (v == null) {
            return JSONObject.NULL;
        }
        if (v instanceof String || v instanceof Boolean || v instanceof Integer || v instanceof Long
                || v instanceof Short || v instanceof Byte || v instanceof Character || v instanceof JSONObject
                || v instanceof JSONArray) {
            return v instanceof Character ? String.valueOf(v) : v;
        }
        if (v instanceof Float || v instanceof Double) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof byte[]) {
            return Base64.getEncoder().encodeToString((byte[]) v);
        }
        if (v.getClass().isArray()) {
            JSONArray a = new JSONArray();
            for (int i = 0; i < Array.getLength(v); i++) {
                a.put(toJson(Array.get(v, i)));
            }
            return a;
        }
        if (v instanceof Collection) {
            JSONArray a = new JSONArray();
            for (Object e : (Collection<?>) v) {
                a.put(toJson(e));
            }
            return a;
        }
        JSONObject o = new JSONObject();
        for (Field f : v.getClass().getFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                try {
                    o.put(f.getName(), toJson(f.get(v)));
                } catch (Exception ignored) {
                }
            }
        }
        return o;
    }

    static Object fromJson(Object v, Type type) throws Exception {
        Class<?> c = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        if (v == null || v == JSONObject.NULL) {
            if (!c.isPrimitive()) {
                return null;
            }
            v = c == boolean.class ? (Object) Boolean.FALSE : (Object) 0;
        }
        if (c == long.class || c == Long.class) return ((Number) v).longValue();
        if (c == int.class || c == Integer.class) return ((Number) v).intValue();
        if (c == short.class || c == Short.class) return ((Number) v).shortValue();
        if (c == byte.class || c == Byte.class) return ((Number) v).byteValue();
        if (c == float.class || c == Float.class) return ((Number) v).floatValue();
        if (c == double.class || c == Double.class) return ((Number) v).doubleValue();
        if (c == boolean.class || c == Boolean.class) return v;
        if (c == String.class) return String.valueOf(v);
        if (c == byte[].class) return Base64.getDecoder().decode((String) v);
        if (c.isArray()) {
            JSONArray a = (JSONArray) v;
            Object arr = Array.newInstance(c.getComponentType(), a.length());
            for (int i = 0; i < a.length(); i++) {
                Array.set(arr, i, fromJson(a.get(i), c.getComponentType()));
            }
            return arr;
        }
        if (Collection.class.isAssignableFrom(c)) {
            Type elem = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            Vector<Object> list = new Vector<>();
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) {
                list.add(fromJson(a.get(i), elem));
            }
            return list;
        }
        if (c == Object.class) {
            return v;
        }
        JSONObject o = (JSONObject) v;
        Object obj = c.getDeclaredConstructor().newInstance();
        for (Field f : c.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && o.has(f.getName())) {
                f.set(obj, fromJson(o.get(f.getName()), f.getGenericType()));
            }
        }
        return obj;
    }

    // ---- AES (128-bit key, CBC with PKCS#7 padding; a zero IV when none fits) -------------------

    public byte[] JuAES128EncryptEx(byte[] data, int length, byte[] key) {
        return aes(Cipher.ENCRYPT_MODE, data, length, key);
    }

    public byte[] JuAES128DecryptEx(byte[] data, int length, byte[] key) {
        return aes(Cipher.DECRYPT_MODE, data, length, key);
    }

    private static byte[] aes(int mode, byte[] data, int length, byte[] key) {
        if (data == null || key == null) {
            return null;
        }
        try {
            byte[] k = new byte[16];
            System.arraycopy(key, 0, k, 0, Math.min(16, key.length));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(new byte[16]));
            return cipher.doFinal(data, 0, Math.min(length, data.length));
        } catch (Exception e) {
            return null;
        }
    }

    // ---- byte serializer (big-endian, strings as their UTF-8 bytes) ----------------------------

    private ByteBuffer ser;
    private int serEnd;
    private ByteBuffer des;

    public boolean CreateSerializer() {
        ser = ByteBuffer.allocate(64 * 1024);
        serEnd = 0;
        return true;
    }

    public boolean DestroySerializer() {
        ser = null;
        return true;
    }

    private int wrote(int n) {
        serEnd = Math.max(serEnd, ser.position());
        return n;
    }

    public int Serialize(byte v) { ser.put(v); return wrote(1); }
    public int Serialize(short v) { ser.putShort(v); return wrote(2); }
    public int Serialize(int v) { ser.putInt(v); return wrote(4); }
    public int Serialize(long v) { ser.putLong(v); return wrote(8); }

    public int Serialize(String v) {
        byte[] b = v == null ? new byte[0] : v.getBytes(StandardCharsets.UTF_8);
        ser.put(b);
        return wrote(b.length);
    }

    public int SerializeUInt16(int v) { ser.putShort((short) v); return wrote(2); }
    public int SerializeUint(long v) { ser.putInt((int) v); return wrote(4); }

    public int SerializeSeek(int pos) {
        ser.position(pos);
        return pos;
    }

    public int SerializeTellPos() {
        return ser.position();
    }

    public int SerializeSize() {
        return serEnd;
    }

    public byte[] GetSerializeResult() {
        byte[] b = new byte[serEnd];
        System.arraycopy(ser.array(), 0, b, 0, serEnd);
        return b;
    }

    public boolean CreateDeserializer(byte[] bytes, int length) {
        if (bytes == null) {
            return false;
        }
        des = ByteBuffer.wrap(bytes, 0, Math.min(length, bytes.length)).slice();
        return true;
    }

    public boolean DestroyDeserializer() {
        des = null;
        return true;
    }

    public byte DeserializeByte() { return des.get(); }
    public short DeserializeShort() { return des.getShort(); }
    public int DeserializeInt() { return des.getInt(); }
    public long DeserializeLong() { return des.getLong(); }
    public int DeserializeUInt16() { return des.getShort() & 0xffff; }
    public long DeserializeUInt() { return des.getInt() & 0xffffffffL; }

    public String DeserializeString(int length) {
        byte[] b = new byte[Math.max(0, Math.min(length, des.remaining()))];
        des.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    public int DeserializeSeek(int pos) {
        des.position(pos);
        return pos;
    }

    public int DeserializeSkip(int bytes) {
        des.position(des.position() + bytes);
        return des.position();
    }

    public int DeserializeTellPos() {
        return des.position();
    }

    public int DeserializeSize() {
        return des.limit();
    }

    // ---- phone-number parser (libphonenumber) ---------------------------------------------------

    private final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

    public boolean CreatePhoneParser() {
        return true;
    }

    private Phonenumber.PhoneNumber parse(short countryCode, String number) {
        try {
            String region = phoneUtil.getRegionCodeForCountryCode(countryCode);
            String n = number == null ? "" : number.trim();
            return phoneUtil.parse(n, n.startsWith("+") ? "ZZ" : region);
        } catch (Exception e) {
            return null;
        }
    }

    public short GetCountryCode(String isoCountryName) {
        // the app hands it a region ("US") or a phone number ("17185550123"): a number answers its leading calling code
        String s = isoCountryName == null ? "" : isoCountryName;
        String digits = s.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            return (short) phoneUtil.getCountryCodeForRegion(s.toUpperCase());
        }
        try {
            return (short) phoneUtil.parse("+" + digits, "ZZ").getCountryCode();
        } catch (Exception e) {
            return 0;
        }
    }

    public String GetInternationalPrefix(short countryCode) {
        // the prefix dialled before a foreign number's country code, read off a number formatted for calling abroad
        String region = phoneUtil.getRegionCodeForCountryCode(countryCode);
        String abroad = "GB".equals(region) ? "US" : "GB";
        Phonenumber.PhoneNumber p = phoneUtil.getExampleNumber(abroad);
        if (p == null) {
            return "";
        }
        String f = phoneUtil.formatOutOfCountryCallingNumber(p, region);
        int cut = f.indexOf(" " + p.getCountryCode() + " ");
        return cut > 0 ? f.substring(0, cut) : "";
    }

    public String GetSampleMobileNumber(short countryCode) {
        Phonenumber.PhoneNumber p = phoneUtil.getExampleNumberForType(phoneUtil.getRegionCodeForCountryCode(countryCode),
                PhoneNumberUtil.PhoneNumberType.MOBILE);
        return p == null ? "" : String.valueOf(p.getNationalNumber());
    }

    public String FormatNumberOnFly(short countryCode, String plain) {
        com.google.i18n.phonenumbers.AsYouTypeFormatter f = phoneUtil.getAsYouTypeFormatter(phoneUtil.getRegionCodeForCountryCode(countryCode));
        String r = "";
        for (char ch : (plain == null ? "" : plain).toCharArray()) {
            r = f.inputDigit(ch);
        }
        return r;
    }

    public String FormatToWholeNumber(short countryCode, String plain) {
        Phonenumber.PhoneNumber p = parse(countryCode, plain);
        return p == null ? "" : p.getCountryCode() + "" + p.getNationalNumber();
    }

    private int areaCodeLength(Phonenumber.PhoneNumber p) {
        return p == null ? 0 : phoneUtil.getLengthOfGeographicalAreaCode(p);
    }

    /** [0] error code (0 valid, 1 invalid), [1] area-code length */
    public long[] IsValidNumber(short countryCode, String number) {
        Phonenumber.PhoneNumber p = parse(countryCode, number);
        return new long[] { p != null && phoneUtil.isValidNumber(p) ? 0 : 1, areaCodeLength(p) };
    }

    public long[] IsValidMobileNumber(short countryCode, String number) {
        Phonenumber.PhoneNumber p = parse(countryCode, number);
        boolean mobile = p != null && phoneUtil.isValidNumber(p) && isMobile(p);
        return new long[] { mobile ? 0 : 1, areaCodeLength(p) };
    }

    private boolean isMobile(Phonenumber.PhoneNumber p) {
        PhoneNumberUtil.PhoneNumberType t = phoneUtil.getNumberType(p);
        return t == PhoneNumberUtil.PhoneNumberType.MOBILE || t == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE;
    }

    public int IsValidNumber(short countryCode, long areaCodeLen, String localNumber) {
        return (int) IsValidNumber(countryCode, localNumber)[0];
    }

    public int IsValidMobileNumber(short countryCode, long areaCodeLen, String localNumber) {
        return (int) IsValidMobileNumber(countryCode, localNumber)[0];
    }

    public PhoneNumber ParseNumber(String target, short countryCode, int areaCode, byte localNumLen, String whole, int version) {
        Phonenumber.PhoneNumber p = parse(countryCode, target);
        if (p == null) {
            return null;
        }
        PhoneNumber r = new PhoneNumber();
        r.countryCode = (short) p.getCountryCode();
        String national = String.valueOf(p.getNationalNumber());
        int al = areaCodeLength(p);
        r.areacode = al > 0 ? Integer.parseInt(national.substring(0, al)) : 0;
        r.localNumLen = (byte) (national.length() - al);
        r.wholePhoneNum = p.getCountryCode() + national;
        return r;
    }

    public String BuildWholeNumber(String target, short countryCode, int areaCode, byte localNumLen, String whole, int version) {
        if (target == null) {
            return null;
        }
        String digits = target.replaceAll("[^0-9+]", "");
        if (digits.startsWith("+")) {
            return digits.substring(1);
        }
        Phonenumber.PhoneNumber p = parse(countryCode, digits);
        if (p != null && phoneUtil.isValidNumber(p)) {
            return p.getCountryCode() + "" + p.getNationalNumber();
        }
        if (areaCode > 0 && localNumLen > 0 && digits.length() == localNumLen) {
            return countryCode + "" + areaCode + digits;
        }
        return countryCode + digits;
    }

    public Vector<String> BuildWholeNumbers(Vector<String> targets, short countryCode, int areaCode, byte localNumLen, String whole) {
        Vector<String> r = new Vector<>();
        for (String t : targets) {
            r.add(BuildWholeNumber(t, countryCode, areaCode, localNumLen, whole, 0));
        }
        return r;
    }

    // ---- tracer --------------------------------------------------------------------------------

    public void DebugLog(String s) { log("D", s); }
    public void ErrorLog(String s) { log("E", s); }
    public void KeyInfoLog(String s) { log("I", s); }
    public void WarnLog(String s) { log("W", s); }

    private static void log(String level, String s) {
        System.out.println("jucore/" + level + ": " + s);
    }

    private static void warn(String s) {
        log("W", s);
    }

    // ---- device state kept here ----------------------------------------------------------------

    private final long[][] dataUsage = new long[4][2];
    private int dataUsageType;

    public long[] GetDataUsageMonitorNetworkStats(int type) {
        return dataUsage[Math.floorMod(type, dataUsage.length)].clone();
    }

    public boolean ResetDataUsageMonitorNetworkStats(int type, int what) {
        dataUsage[Math.floorMod(type, dataUsage.length)] = new long[2];
        return true;
    }

    public boolean SetDataUsageMonitorNetworkType(int type) {
        dataUsageType = type;
        return true;
    }

    private boolean speaker;
    private volatile boolean foreground = true;

    public boolean EnableSpeaker(boolean on) {
        speaker = on;
        return true;
    }

    public boolean AppDidBecomeActive() {
        foreground = true;
        return true;
    }

    public boolean AppDidEnterBackground() {
        foreground = false;
        return true;
    }

    /** a network that comes back while the link is down makes no new link; the app calls Connect */
    public boolean OnNetworkChange(int active, int type) {
        return true;
    }

    /** servers named by the app are not used: the stand-in server is the only one */
    public boolean SetTopPriorityServer(String server, int port) {
        return true;
    }


    // ---- sessions, streams, uploads: ids the server handed out, noted as they are delivered ----

    private volatile long sessionId;
    private volatile long uploadObjectId;
    private volatile long uploadSessionId;

    private void note(String m, JSONArray a) {
        if (a == null) {
            return;
        }
        if ("OnSessionCreate".equals(m) || "OnSessionJoin".equals(m)) {
            sessionId = a.optLong(0);
        } else if ("OnSessionClose".equals(m)) {
            sessionId = 0;
        } else if ("OnCreateObject".equals(m)) {
            uploadObjectId = a.optLong(1);
            uploadSessionId = a.optLong(1);
        }
    }

    public int GetSelfNodeID() {
        return (int) GetUserID();
    }

    public long GetSelfUserID() {
        return GetUserID();
    }

    public long GetSessionID() {
        return sessionId;
    }

    public long GetUploadObjectID() {
        return uploadObjectId;
    }

    public long GetUploadSessionID() {
        return uploadSessionId;
    }

    /** sends one block of the open upload; returns the bytes handed over (0 when not connected) */
    public int UploadData(int offset, byte[] data, int size) {
        byte[] b = data;
        if (data != null && size < data.length) {
            b = new byte[Math.max(0, size)];
            System.arraycopy(data, 0, b, 0, b.length);
        }
        return request("UploadData", offset, b, size) ? size : 0;
    }

    // no audio here: streams carry no media, so statistics are zero

    public long[] GetNetworkStatistics(long streamId, boolean reset) {
        return new long[31];   // the 31 figures SessionInstance.GetNetworkStatistics reads
    }

    public long[] GetPacketStatistics(long streamId) {
        return new long[16];
    }

    public int GetVoiceVolume(long streamId) {
        return 0;
    }

    public boolean SetPlayoutMode(long streamId, boolean mode) {
        return true;
    }

    public boolean SetStreamTransferMode(long streamId) {
        return true;
    }

    public boolean setStreamProtocolType(long streamId) {
        return true;
    }

    public boolean QueryRoutePath(String path) {
        return request("QueryRoutePath", path);
    }

    private final AtomicLong streamSeq = new AtomicLong();

    /** asks the server for a stream in the current session; the id is local, the answer comes as OnStreamCreate */
    public long CreateVoiceStream(Object cookie, byte[] param) {
        return CreateVoiceStreamWithCodec(cookie, param, 0);
    }

    public long CreateVoiceStreamWithCodec(Object cookie, byte[] param, int codec) {
        long id = (GetUserID() << 20) | (streamSeq.incrementAndGet() & 0xfffff);
        streamCookies.put(id, cookie == null ? Boolean.FALSE : cookie);
        return request("CreateVoiceStream", sessionId, id, param, codec) ? id : 0;
    }

    /** the player object stays here and comes back with OnStreamJoin */
    public boolean SubscribeVoiceStream(long streamId, long prevStreamId, Object player, byte[] userKey, long skipBytes,
            long blockSize, boolean resume, boolean bedtime) {
        streamCookies.put(streamId, player == null ? Boolean.FALSE : player);
        return request("SubscribeVoiceStream", streamId, prevStreamId, skipBytes, blockSize, resume);
    }

    /** stream id -> the cookie (player) the app gave for it, handed back in OnStreamCreate/OnStreamJoin */
    private final java.util.Map<Long, Object> streamCookies = new java.util.concurrent.ConcurrentHashMap<>();

    // ---- walkie-talkie: voice files are kept as they are (no codec here) -----------------------
    // Mode 0 records: the microphone (android.media.MediaRecorder) into the voice file path; every
    // 200 ms the time recorded, and once the app has started the walkie-talkie upload the bytes the
    // file gained, go to the live upload (OnWTUploadDataAndTime). WTStopRecord ends the recording,
    // hands over the rest (when the upload has started, else as soon as it starts), copies the file
    // to the transfer file (name) and answers the bytes recorded. Modes 1 and 2 (playing, a download)
    // keep nothing here: the files go as they are (WTVoiceDataTransfer2Local).

    private final Object wtLock = new Object();
    private android.media.MediaRecorder wtRecorder;
    private java.util.Timer wtTicker;
    private String wtVoicePath;
    private String wtTransferPath;
    private long wtStartedAt;
    private int wtSent;
    private boolean wtUploadOpen;
    private boolean wtUploadStarted;

    public void CreateWalkieTalkie(String path, String name, int type, long id, byte[] a, byte[] b, int c, boolean d) {
        if (type != 0) {
            return;
        }
        WTStopRecord();
        synchronized (wtLock) {
            wtVoicePath = path;
            wtSent = 0;
            wtUploadStarted = false;
            wtStartedAt = android.os.SystemClock.uptimeMillis();
            try {
                File parent = new File(path).getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                android.media.MediaRecorder r = new android.media.MediaRecorder();
                r.setAudioSource(android.media.MediaRecorder.AudioSource.MIC);
                r.setOutputFormat(android.media.MediaRecorder.OutputFormat.AMR_NB);
                r.setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AMR_NB);
                r.setOutputFile(path);
                r.prepare();
                r.start();
                wtRecorder = r;
            } catch (Exception e) {
                warn("record " + path + ": " + e);
            }
            wtTicker = new java.util.Timer("walkie-talkie", true);
            wtTicker.schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                    wtFeed();
                }
            }, 200, 200);
            wtTransferPath = name;
        }
    }

    /** the time recorded and, once the upload has started, what the voice file gained */
    private void wtFeed() {
        byte[] chunk = new byte[0];
        int time;
        synchronized (wtLock) {
            if (wtVoicePath == null) {
                return;
            }
            File f = new File(wtVoicePath);
            if (wtUploadStarted && f.length() > wtSent) {
                try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
                    chunk = new byte[(int) (r.length() - wtSent)];
                    r.seek(wtSent);
                    r.readFully(chunk);
                } catch (Exception e) {
                    chunk = new byte[0];
                }
                wtSent += chunk.length;
            }
            time = (int) (android.os.SystemClock.uptimeMillis() - wtStartedAt);
            if (wtRecorder == null && wtTicker == null && wtSent >= f.length()) {
                wtVoicePath = null; // stopped and all handed over
            }
        }
        dispatch(callback("uploader", "OnWTUploadDataAndTime", chunk, (long) chunk.length, time));
    }

    public boolean WTPlayVoice(long id) {
        return false;
    }

    public boolean WTPauseVoice(long id) {
        return false;
    }

    public boolean WTStopVoice(long id) {
        return false;
    }

    public int WTStopRecord() {
        String voice;
        String transfer;
        synchronized (wtLock) {
            if (wtTicker == null) {
                return 0;
            }
            wtTicker.cancel();
            wtTicker = null;
            if (wtRecorder != null) {
                try {
                    wtRecorder.stop();
                } catch (RuntimeException e) {
                    // nothing was recorded
                }
                wtRecorder.release();
                wtRecorder = null;
            }
            voice = wtVoicePath;
            transfer = wtTransferPath;
        }
        if (voice == null) {
            return 0;
        }
        int total = (int) new File(voice).length();
        if (transfer != null && total > 0) {
            copy(voice, transfer);
        }
        wtFeed();
        return total;
    }

    public boolean WTVoiceDataBuffer2Local(String path, byte[] data, int size, byte[] key) {
        try (OutputStream o = new FileOutputStream(path)) {
            o.write(data, 0, Math.min(size, data.length));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public byte[] WTVoiceDataLocal2Buffer(String path, byte[] key) {
        try {
            return java.nio.file.Files.readAllBytes(new File(path).toPath());
        } catch (Exception e) {
            return null;
        }
    }

    public void WTVoiceDataLocal2Transfer(String from, String to, byte[] a, byte[] b) {
        copy(from, to);
    }

    /** the voice path is written from the transfer file (the reverse of Local2Transfer) */
    public void WTVoiceDataTransfer2Local(String voicePath, String transferPath, byte[] a, byte[] b) {
        copy(transferPath, voicePath);
    }

    private static void copy(String from, String to) {
        try {
            File parent = new File(to).getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            java.nio.file.Files.copy(new File(from).toPath(), new File(to).toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            warn("copy " + from + ": " + e);
        }
    }

    // ---- cloud storage: objects kept by the stand-in server (Cloud) ----------------------------
    // Each transfer runs on the caller's thread over a connection of its own to the server and returns
    // when done; its progress and part callbacks go through the dispatcher and are delivered before
    // the call returns. Callback arguments are those the app's IClientInstCallback reads: progress
    // (key, total, now) and part completed (key, upload id, part number, the part's etag).

    /** the app counts the parts of a multipart upload as 5 MB each */
    private static final int CLOUD_PART_SIZE = 5 * 1024 * 1024;
    private static final int CLOUD_BLOCK = 1024 * 1024;

    private volatile boolean cancelUpload;
    private volatile boolean cancelDownload;

    /** one connection for the cloud requests of one transfer, acting for this client's account */
    private final class CloudLink implements AutoCloseable {
        private final Socket socket = new Socket();
        private final Writer w;
        private final BufferedReader r;

        CloudLink() throws Exception {
            socket.connect(new InetSocketAddress(serverHost(), serverPort()), 5000);
            socket.setSoTimeout(60000);
            w = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            r = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            call("CloudAuth", GetDeviceID(), GetUserID(), GetLoginToken());
        }

        /** one request and its answer; an answer with an error code throws */
        JSONObject call(String op, Object... args) throws Exception {
            JSONArray a = new JSONArray();
            for (Object arg : args) {
                a.put(toJson(arg));
            }
            w.write(new JSONObject().put("op", op).put("a", a).toString() + "\n");
            w.flush();
            String line;
            while ((line = r.readLine()) != null) {
                JSONObject o = new JSONObject(line);
                if (op.equals(o.optString("r"))) {
                    if (o.has("err")) {
                        throw new java.io.IOException(op + ": " + o.optInt("err") + " " + o.optString("reason"));
                    }
                    return o;
                }
            }
            throw new java.io.EOFException(op + ": connection closed");
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }

    /** waits until the callbacks queued so far are delivered (not when called from a callback) */
    private void drain() {
        ExecutorService d = dispatcher;
        if (d == null || "jucore-dispatcher".equals(Thread.currentThread().getName())) {
            return;
        }
        try {
            d.submit(() -> { }).get(30, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception ignored) {
            // destroyed or stuck: the transfer's result stands
        }
    }

    /**
     * uploads a local file as one object (parts: in 5 MB parts from firstPart on, the parts before it
     * sent earlier under uploadId with the etags "n_etag" in sent); the server's completion answer with
     * "completed" true, or {"completed": false, "uploadId": the upload's id} when it failed or was cancelled
     */
    private JSONObject cloudUpload(String kind, String ref, String key, String localPath, String contentType, String uploadId,
            int firstPart, Vector<String> sent, boolean parts, JSONObject options) {
        cancelUpload = false;
        String k = key;
        String id = uploadId == null ? "" : uploadId;
        int part = 0;
        JSONObject done = null;
        try (CloudLink link = new CloudLink()) {
            File f = new File(localPath);
            if (!f.isFile()) {
                throw new java.io.FileNotFoundException(localPath);
            }
            JSONObject begin = link.call("CloudBegin", kind, ref, key == null ? "" : key, id, contentType == null ? "" : contentType,
                    options == null ? new JSONObject() : options);
            id = begin.getString("uploadId");
            k = begin.getString("key");
            long size = f.length();
            long partSize = parts ? CLOUD_PART_SIZE : Math.max(1, size);
            int count = (int) Math.max(1, (size + partSize - 1) / partSize);
            JSONArray etags = new JSONArray();
            for (int i = 0; sent != null && i < sent.size() && i < Math.max(1, firstPart) - 1; i++) {
                etags.put(sent.get(i));
            }
            try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
                for (part = etags.length() + 1; part <= count; part++) {
                    long start = (part - 1) * partSize;
                    int len = (int) Math.min(partSize, size - start);
                    byte[] buf = new byte[Math.min(CLOUD_BLOCK, Math.max(len, 1))];
                    in.seek(start);
                    for (int off = 0; off < len; ) {
                        if (cancelUpload) {
                            throw new java.io.InterruptedIOException("upload cancelled");
                        }
                        int n = Math.min(buf.length, len - off);
                        in.readFully(buf, 0, n);
                        byte[] block = n == buf.length ? buf : java.util.Arrays.copyOf(buf, n);
                        link.call("CloudData", kind, ref, id, part, off, block);
                        off += n;
                        dispatch(callback("client", "OnAwsCloudStorageUploadProgress", k, (double) len, (double) off));
                    }
                    String etag = link.call("CloudPartEnd", kind, ref, id, part, len).getString("etag");
                    etags.put(part + "_" + etag);
                    if (parts) {
                        dispatch(callback("client", "OnAwsCloudStoragePartCompleted", k, id, part, etag));
                    }
                }
                part = 0;
            }
            done = link.call("CloudComplete", kind, ref, id, etags).put("completed", true);
            dispatch(callback("client", "OnAwsCloudStorageWholeFileCompleted", k));
        } catch (Exception e) {
            warn("upload of " + localPath + " failed: " + e);
            if (parts && part > 0) {
                dispatch(callback("client", "OnAwsCloudStoragePartFailed", k, id, part));
            }
            dispatch(callback("client", "OnAwsCloudStorageWholeFileFailed", k));
        }
        drain();
        if (done == null) {
            try {
                done = new JSONObject().put("completed", false).put("uploadId", id);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return done;
    }

    /** downloads one object into a local file; false when it is missing, changed meanwhile or cancelled */
    private boolean cloudDownload(String kind, String ref, String key, String localPath) {
        cancelDownload = false;
        boolean ok = false;
        try (CloudLink link = new CloudLink()) {
            JSONObject stat = link.call("CloudStat", kind, ref, key);
            long total = stat.getLong("length");
            try (OutputStream o = new FileOutputStream(localPath)) {
                for (long got = 0; got < total; ) {
                    if (cancelDownload) {
                        throw new java.io.InterruptedIOException("download cancelled");
                    }
                    byte[] b = Base64.getDecoder().decode(link.call("CloudRead", kind, ref, key, stat.getString("version"), got,
                            CLOUD_BLOCK).getString("data"));
                    if (b.length == 0) {
                        throw new java.io.EOFException(key);
                    }
                    o.write(b);
                    got += b.length;
                    dispatch(callback("client", "OnAwsCloudStorageDownloadProgress", key, (double) total, (double) got));
                }
            }
            ok = true;
            dispatch(callback("client", "OnAwsCloudStorageWholeFileCompleted", key));
        } catch (Exception e) {
            warn("download of " + key + " failed: " + e);
            dispatch(callback("client", "OnAwsCloudStorageWholeFileFailed", key));
        }
        drain();
        return ok;
    }

    /** the result the S3 wrapper reads: completed, uploadId (multipart only), version, eTag, contentType */
    private static String uploadResult(JSONObject done, boolean multipart, String contentType) {
        try {
            boolean ok = done.optBoolean("completed");
            return new JSONObject().put("completed", ok)
                    .put("uploadId", multipart ? done.optString("uploadId") : "")
                    .put("version", ok ? done.optString("version") : "")
                    .put("eTag", ok ? done.optString("eTag") : "")
                    .put("contentType", ok ? done.optString("contentType") : contentType == null ? "" : contentType)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * S3 upload of a file under a new key of the caller's (fileName last): the object's url, served
     * by the stand-in server until urlLife (seconds since 1970), or "fail"
     */
    public String S3Upload(String fullPath, String fileName, int domain, int acl, String fileType, boolean cdn, String urlLife,
            int lifeCycle, int accessFlag, boolean isPublic, boolean https) {
        try {
            JSONObject options = new JSONObject().put("fileName", fileName == null ? "object" : fileName)
                    .put("expires", urlLife == null || urlLife.isEmpty() ? 0L : Long.parseLong(urlLife.trim()))
                    .put("public", isPublic).put("acl", acl).put("lifeCycle", lifeCycle);
            JSONObject done = cloudUpload("s3", "domain" + domain, "", fullPath, fileType, "", 1, null, false, options);
            return done.optBoolean("completed") ? done.getString("url") : "fail";
        } catch (Exception e) {
            return "fail";
        }
    }

    public boolean S3Download(String bucket, String key, String saveToLocalPath, int timeout, boolean useSSL, boolean forcePathStyle) {
        return cloudDownload("s3", bucket, key, saveToLocalPath);
    }

    public void S3CancelUpload() {
        cancelUpload = true;
    }

    public void CloudCancelUpload() {
        cancelUpload = true;
    }

    public void CloudCancelDownload() {
        cancelDownload = true;
    }

    /** the url of a storage space for the account named (the caller's existing one of that name, else a new one) */
    public String CreateStorageSpaceRootUrl(String name) {
        try (CloudLink link = new CloudLink()) {
            return link.call("CloudSpace", name).getString("url");
        } catch (Exception e) {
            warn("no storage space: " + e);
            return null;
        }
    }

    /**
     * multipart upload (as the app calls it): local file, key, upload id ("" for a new one), first part
     * to send (1-based), three unused, content type, account email, space url, etags "n_etag" of the
     * parts sent before; the result as JSON (completed, uploadId, version, eTag, contentType)
     */
    public String UploadLargeFileToCloud(String localPath, String key, String uploadId, int firstPart, String a, String b, String c,
            String contentType, String email, String spaceUrl, Vector<String> sentParts) {
        return uploadResult(cloudUpload("space", spaceUrl, key, localPath, contentType, uploadId, firstPart, sentParts, true, null),
                true, contentType);
    }

    /** single upload: local file, key, three unused, content type, account email, space url */
    public String UploadSmallFileToCloud(String localPath, String key, String a, String b, String c, String contentType,
            String email, String spaceUrl) {
        return uploadResult(cloudUpload("space", spaceUrl, key, localPath, contentType, "", 1, null, false, null), false, contentType);
    }

    /** local file to write, key, three unused, account email, space url */
    public boolean DownloadFileFromCloud(String localPath, String key, String a, String b, String c, String email, String spaceUrl) {
        return cloudDownload("space", spaceUrl, key, localPath);
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static byte[] digest(byte[] b) {
        try {
            return MessageDigest.getInstance("MD5").digest(b);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    // ---- requests answered by the server (cookie and tag first where the call has them) --------

    public boolean ActivatePhoneNumber(long p0, int p1, int p2, String p3, int p4, int p5) {
        return request("ActivatePhoneNumber", p0, p1, p2, p3, p4, p5);
    }

    public boolean ActivatePrimaryPhoneNumberWithDevice(long p0, int p1, int p2, String p3, int p4, int p5) {
        return request("ActivatePrimaryPhoneNumberWithDevice", p0, p1, p2, p3, p4, p5);
    }

    public boolean Activation(long p0, int p1, int p2, String p3, int p4) {
        return request("Activation", p0, p1, p2, p3, p4);
    }

    public boolean ActivationDevice(long p0, int p1, int p2, String p3, int p4, String p5) {
        return request("ActivationDevice", p0, p1, p2, p3, p4, p5);
    }

    public boolean ActivationEmail(long p0, int p1, int p2, String p3, int p4) {
        return request("ActivationEmail", p0, p1, p2, p3, p4);
    }

    public boolean ActivationPassword(long p0, int p1, int p2, String p3, int p4, int p5, String p6, String p7, String p8, long p9, String p10, String p11) {
        return request("ActivationPassword", p0, p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11);
    }

    public boolean AddGroup(long p0, int p1, String p2, String p3, int p4, Vector<GroupContact> p5, boolean p6) {
        return request("AddGroup", p0, p1, p2, p3, p4, p5, p6);
    }

    public boolean AddToFriendList(long p0, int p1, Vector<UserItem> p2) {
        return request("AddToFriendList", p0, p1, p2);
    }

    public boolean ApplyPSTNCallRequest(long p0, int p1, long p2, int p3, String p4, String p5, String p6, String p7, String p8, String p9, String p10, String p11, String p12, String p13, int[] p14) {
        return request("ApplyPSTNCallRequest", p0, p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11, p12, p13, p14);
    }

    public boolean BindSocialAccount(long p0, int p1, long p2, int p3) {
        return request("BindSocialAccount", p0, p1, p2, p3);
    }

    public boolean BlockSearchMe(long p0, int p1, boolean p2) {
        return request("BlockSearchMe", p0, p1, p2);
    }

    public boolean ChangeAppPassword(long p0, int p1, String p2, String p3, long p4, int p5, String p6, String p7) {
        return request("ChangeAppPassword", p0, p1, p2, p3, p4, p5, p6, p7);
    }

    public boolean CheckActivaterUser(long p0, int p1, int p2, int p3, String p4, String p5, String p6) {
        return request("CheckActivaterUser", p0, p1, p2, p3, p4, p5, p6);
    }

    public boolean CheckNumberStatus(long p0, int p1, int p2, int p3, int p4, String p5) {
        return request("CheckNumberStatus", p0, p1, p2, p3, p4, p5);
    }

    public boolean Close() {
        return request("Close");
    }

    public boolean CloseDownload() {
        return request("CloseDownload");
    }

    public boolean CloseUpload() {
        return request("CloseUpload");
    }

    public boolean CommonRestCall(long p0, int p1, String p2, String p3, long p4) {
        return request("CommonRestCall", p0, p1, p2, p3, p4);
    }

    public boolean ConfirmOfflineMsgDelivered(long p0, long p1) {
        return request("ConfirmOfflineMsgDelivered", p0, p1);
    }

    public boolean CreateDownload(long p0, long p1, int p2) {
        return request("CreateDownload", p0, p1, p2);
    }

    public boolean CreateSession(long p0, DtNodeInfo p1) {
        return request("CreateSession", p0, p1);
    }

    public boolean CreateUpload(long p0, long p1, int p2) {
        synchronized (wtLock) {
            wtUploadOpen = false;
        }
        return request("CreateUpload", p0, p1, p2);
    }

    public boolean CreateWalkieTalkieDownload(long p0, long p1, int p2) {
        return request("CreateWalkieTalkieDownload", p0, p1, p2);
    }

    public boolean CreateWalkieTalkieUpload(long p0, long p1, int p2) {
        synchronized (wtLock) {
            wtUploadOpen = true;
        }
        return request("CreateWalkieTalkieUpload", p0, p1, p2);
    }

    public boolean DelWebOfflineMessageByID(long p0, int p1, long p2, boolean p3) {
        return request("DelWebOfflineMessageByID", p0, p1, p2, p3);
    }

    public boolean DelWebOfflineMessageByTime(long p0, int p1, long p2, boolean p3) {
        return request("DelWebOfflineMessageByTime", p0, p1, p2, p3);
    }

    public boolean DeleteContact(long p0, int p1, Vector<String> p2, boolean p3) {
        return request("DeleteContact", p0, p1, p2, p3);
    }

    public boolean DeleteFriendList(long p0, int p1) {
        return request("DeleteFriendList", p0, p1);
    }

    public boolean DeleteFriends(long p0, int p1, long[] p2, int p3) {
        return request("DeleteFriends", p0, p1, p2, p3);
    }

    public boolean DeleteGroup(long p0, int p1, long p2) {
        return request("DeleteGroup", p0, p1, p2);
    }

    public boolean DeleteMyHeadImg(long p0, int p1) {
        return request("DeleteMyHeadImg", p0, p1);
    }

    public boolean DownloadData(long p0, int p1) {
        return request("DownloadData", p0, p1);
    }

    public boolean DownloadFriendList(long p0, int p1, boolean p2) {
        return request("DownloadFriendList", p0, p1, p2);
    }

    public boolean DownloadGroup(long p0, int p1, long p2) {
        return request("DownloadGroup", p0, p1, p2);
    }

    public boolean DownloadHeadImg(long p0, int p1, long p2) {
        return request("DownloadHeadImg", p0, p1, p2);
    }

    public boolean DownloadProfile(long p0, int p1, long p2) {
        return request("DownloadProfile", p0, p1, p2);
    }

    public boolean FindNearbyFriends(long p0, int p1, float p2, float p3) {
        return request("FindNearbyFriends", p0, p1, p2, p3);
    }

    public boolean FindNearbyUsers(long p0, int p1, float p2, float p3) {
        return request("FindNearbyUsers", p0, p1, p2, p3);
    }

    public boolean GetConfigPropertyList(long p0, int p1, String p2) {
        return request("GetConfigPropertyList", p0, p1, p2);
    }

    public boolean GetGroupOwner(long p0, int p1, long p2) {
        return request("GetGroupOwner", p0, p1, p2);
    }

    public boolean GetMyBalance(long p0, int p1) {
        return request("GetMyBalance", p0, p1);
    }

    public boolean GetNewProductReceipt(long p0, int p1, String p2, String p3, long p4, String p5, int p6, String p7, String p8) {
        return request("GetNewProductReceipt", p0, p1, p2, p3, p4, p5, p6, p7, p8);
    }

    public boolean GetPlayDelayEstimate(long p0, int p1) {
        return request("GetPlayDelayEstimate", p0, p1);
    }

    public boolean GetSMSGateway(long p0, int p1, Vector<String> p2) {
        return request("GetSMSGateway", p0, p1, p2);
    }

    public boolean GetSMSGatewayEx(long p0, int p1, int p2, String p3, String p4, int p5, int p6, int p7, String p8, String p9) {
        return request("GetSMSGatewayEx", p0, p1, p2, p3, p4, p5, p6, p7, p8, p9);
    }

    public boolean GetTelviVexList(long p0, int p1) {
        return request("GetTelviVexList", p0, p1);
    }

    public boolean GetVirtualProductList(long p0, int p1, int p2, int p3, String p4, String p5, String p6) {
        return request("GetVirtualProductList", p0, p1, p2, p3, p4, p5, p6);
    }

    public boolean GetWebOfflineMessage(long p0, int p1, boolean p2) {
        return request("GetWebOfflineMessage", p0, p1, p2);
    }

    public boolean JoineSession(long p0, DtNodeInfo p1) {
        return request("JoineSession", p0, p1);
    }

    public boolean LeaveSession() {
        return request("LeaveSession");
    }

    public boolean LeaveStream(long p0) {
        return request("LeaveStream", p0);
    }

    public boolean LinkEmailAccount(long p0, int p1, String p2, String p3, int p4, int p5) {
        return request("LinkEmailAccount", p0, p1, p2, p3, p4, p5);
    }

    public boolean LockSelectedNumber(long p0, int p1, int p2, int p3, String p4, int p5) {
        return request("LockSelectedNumber", p0, p1, p2, p3, p4, p5);
    }

    public boolean Logout() {
        return request("Logout");
    }

    public boolean NotifyAlixpayPurchaseResult(long p0, int p1, String p2, long p3, String p4) {
        return request("NotifyAlixpayPurchaseResult", p0, p1, p2, p3, p4);
    }

    public boolean NotifyPasswordWrongAlertByEmail(long p0, int p1, String p2, String p3, String p4, String p5, String p6, String p7, String p8, String p9, int p10) {
        return request("NotifyPasswordWrongAlertByEmail", p0, p1, p2, p3, p4, p5, p6, p7, p8, p9, p10);
    }

    public boolean NotifyPaypalPurchaseResult(long p0, int p1, String p2, int p3, int p4, String p5, String p6) {
        return request("NotifyPaypalPurchaseResult", p0, p1, p2, p3, p4, p5, p6);
    }

    public boolean OrderTelviVex(long p0, int p1, String p2, String p3, String p4, String p5, String p6, int p7, String p8, int[] p9) {
        return request("OrderTelviVex", p0, p1, p2, p3, p4, p5, p6, p7, p8, p9);
    }

    public boolean OrderVoiceMail(long p0, int p1, int p2, int p3, String p4, int p5) {
        return request("OrderVoiceMail", p0, p1, p2, p3, p4, p5);
    }

    public boolean PauseDownloadTransfer() {
        return request("PauseDownloadTransfer");
    }

    public boolean PauseStream(long p0) {
        return request("PauseStream", p0);
    }

    public boolean PauseUploadTransfer() {
        return request("PauseUploadTransfer");
    }

    public boolean PostMyPositon(long p0, int p1, float p2, float p3, String p4, int p5) {
        return request("PostMyPositon", p0, p1, p2, p3, p4, p5);
    }

    public boolean PurchaseByBrainTree(long p0, int p1, String p2, String p3, int p4, float p5, String p6, long p7, String p8, int p9, String p10, String p11, String p12, int p13, int p14) {
        return request("PurchaseByBrainTree", p0, p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11, p12, p13, p14);
    }

    public boolean QueryAlixpayReceipt(long p0, int p1, long p2) {
        return request("QueryAlixpayReceipt", p0, p1, p2);
    }

    public boolean QueryBindedEmail(long p0, int p1) {
        return request("QueryBindedEmail", p0, p1);
    }

    public boolean QueryFriendListPresence(long p0, int p1) {
        return request("QueryFriendListPresence", p0, p1);
    }

    public boolean QueryFriendsPresence(long p0, int p1, long[] p2, int p3) {
        return request("QueryFriendsPresence", p0, p1, p2, p3);
    }

    public boolean QueryProductPurchased(long p0, int p1, long p2, String p3) {
        return request("QueryProductPurchased", p0, p1, p2, p3);
    }

    public boolean QueryPublicID(long p0, int p1, long p2) {
        return request("QueryPublicID", p0, p1, p2);
    }

    public boolean QueryRegistedPhoneNumber(long p0, int p1) {
        return request("QueryRegistedPhoneNumber", p0, p1);
    }

    public boolean QuerySocialContacts(long p0, int p1, Vector<SocialContactElement> p2) {
        return request("QuerySocialContacts", p0, p1, p2);
    }

    public boolean QuerySystemContacts(long p0, int p1, Vector<SystemContactElement> p2) {
        return request("QuerySystemContacts", p0, p1, p2);
    }

    public boolean QuitGroup(long p0, int p1, long p2) {
        return request("QuitGroup", p0, p1, p2);
    }

    public boolean RebindPhoneNumToCallPlan(long p0, int p1, int p2, int p3, String p4, int p5, int p6, boolean p7, String p8, int p9) {
        return request("RebindPhoneNumToCallPlan", p0, p1, p2, p3, p4, p5, p6, p7, p8, p9);
    }

    public boolean RegistPushToken(long p0, int p1, String p2, int p3) {
        return request("RegistPushToken", p0, p1, p2, p3);
    }

    public boolean Register(long p0, int p1, String p2, String p3, String p4, String p5, String p6, int[] p7) {
        return request("Register", p0, p1, p2, p3, p4, p5, p6, p7);
    }

    public boolean RegisterDevice(long p0, int p1, String p2, String p3, String p4, String p5, String p6, int[] p7, String p8) {
        return request("RegisterDevice", p0, p1, p2, p3, p4, p5, p6, p7, p8);
    }

    public boolean RegisterEmail(long p0, int p1, String p2, int p3, int p4, String p5, String p6, String p7, int p8, int p9, int p10) {
        return request("RegisterEmail", p0, p1, p2, p3, p4, p5, p6, p7, p8, p9, p10);
    }

    public boolean RegisterPhoneNumber(long p0, int p1, String p2, int p3, int p4, int p5) {
        return request("RegisterPhoneNumber", p0, p1, p2, p3, p4, p5);
    }

    public boolean RegisterPrimaryPhoneNumberWithDevice(long p0, int p1, String p2, int p3, int p4, int p5) {
        return request("RegisterPrimaryPhoneNumberWithDevice", p0, p1, p2, p3, p4, p5);
    }

    public boolean RequestAllMessage() {
        return request("RequestAllMessage");
    }

    public boolean RequestAllMessage(long p0, long p1) {
        return request("RequestAllMessage", p0, p1);
    }

    public boolean RequestMessage(long p0, long p1) {
        return request("RequestMessage", p0, p1);
    }

    public boolean RequestNXXList(long p0, int p1, int p2, int p3) {
        return request("RequestNXXList", p0, p1, p2, p3);
    }

    public boolean RequestSpecialNumberList(long p0, int p1, int p2, String p3, int p4) {
        return request("RequestSpecialNumberList", p0, p1, p2, p3, p4);
    }

    public boolean RequestTelviVex(long p0, int p1, int p2, int p3, int p4, boolean p5, Vector<String> p6, int p7) {
        return request("RequestTelviVex", p0, p1, p2, p3, p4, p5, p6, p7);
    }

    public boolean ResignCallRecordingURL(long p0, int p1, String p2) {
        return request("ResignCallRecordingURL", p0, p1, p2);
    }

    public boolean ResumeDownloadTransfer() {
        return request("ResumeDownloadTransfer");
    }

    public boolean ResumeUploadTransfer() {
        return request("ResumeUploadTransfer");
    }

    public boolean RtcLogin(String p0) {
        return request("RtcLogin", p0);
    }

    public boolean SearchUser(long p0, int p1, int p2, String p3) {
        return request("SearchUser", p0, p1, p2, p3);
    }

    public boolean SearchUser(long p0, int p1, Vector<search_item> p2) {
        return request("SearchUser", p0, p1, p2);
    }

    public boolean SendEmail(long p0, int p1, String p2, String p3, String p4, String p5, String p6, String p7) {
        return request("SendEmail", p0, p1, p2, p3, p4, p5, p6, p7);
    }

    public boolean SendMessage(long p0, int p1, int p2, long p3, byte[] p4, long p5, byte[] p6, int p7) {
        return request("SendMessage", p0, p1, p2, p3, p4, p5, p6, p7);
    }

    public boolean SendMsgExToUser(long p0, int p1, long p2, int p3, int p4, long p5, byte[] p6, long p7, byte[] p8, int p9, int p10, String p11, String p12, String p13, String p14) {
        return request("SendMsgExToUser", p0, p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11, p12, p13, p14);
    }

    public boolean SendMsgToFollowers(int p0, long p1, int p2, int p3, long p4, byte[] p5, long p6, byte[] p7) {
        return request("SendMsgToFollowers", p0, p1, p2, p3, p4, p5, p6, p7);
    }

    public boolean SendMsgToFriends(int p0, long p1, int p2, int p3, long p4, byte[] p5, long p6, byte[] p7) {
        return request("SendMsgToFriends", p0, p1, p2, p3, p4, p5, p6, p7);
    }

    public boolean SendMsgToGroup(long p0, int p1, int p2, long p3, int p4, int p5, long p6, byte[] p7, long p8, byte[] p9) {
        return request("SendMsgToGroup", p0, p1, p2, p3, p4, p5, p6, p7, p8, p9);
    }

    public boolean SendMsgToUser(long p0, int p1, long p2, int p3, int p4, long p5, byte[] p6, long p7, byte[] p8) {
        return request("SendMsgToUser", p0, p1, p2, p3, p4, p5, p6, p7, p8);
    }

    public boolean SendMsgToUser(long[] p0, long p1, int p2, long p3, int p4, int p5, long p6, byte[] p7, long p8, byte[] p9) {
        return request("SendMsgToUser", p0, p1, p2, p3, p4, p5, p6, p7, p8, p9);
    }

    public boolean SendSecondNumActivateMsgToFollowers(long p0, int p1, int p2, long p3, byte[] p4, long p5, byte[] p6, int p7) {
        return request("SendSecondNumActivateMsgToFollowers", p0, p1, p2, p3, p4, p5, p6, p7);
    }

    /** the network-quality ping (address unused, ping tag, reply size): answered by the server as
     * OnUdpPingConfirm(tag, send tick, arrival tick), ticks in ms of this process, the arrival stamped on receipt */
    public boolean SendUDPPingRequest(String p0, int p1, int p2) {
        return request("SendUDPPingRequest", p0, p1, p2, tick());
    }

    private static final long TICK_BASE = System.nanoTime();

    private static int tick() {
        return (int) ((System.nanoTime() - TICK_BASE) / 1000000L) + 1;
    }

    public boolean SetNodeInfo(DtNodeInfo p0) {
        return request("SetNodeInfo", p0);
    }

    public boolean SetPresence(int p0, String p1) {
        return request("SetPresence", p0, p1);
    }

    public boolean SetupBuddyPair(long p0, int p1, String p2, long p3, long p4, String p5) {
        return request("SetupBuddyPair", p0, p1, p2, p3, p4, p5);
    }

    public boolean SignalingMessage(long p0, int p1, long p2, int p3, int p4, long p5, byte[] p6, long p7, byte[] p8) {
        return request("SignalingMessage", p0, p1, p2, p3, p4, p5, p6, p7, p8);
    }

    public boolean SignalingMessage(long[] p0, long p1, int p2, long p3, int p4, int p5, long p6, byte[] p7, long p8, byte[] p9) {
        return request("SignalingMessage", p0, p1, p2, p3, p4, p5, p6, p7, p8, p9);
    }

    public boolean StartDownload(int p0) {
        return request("StartDownload", p0);
    }

    public boolean StartStream(long p0, boolean p1) {
        return request("StartStream", p0, p1);
    }

    public boolean StartUpload() {
        boolean sent = request("StartUpload");
        boolean rest;
        synchronized (wtLock) {
            // a walkie-talkie upload takes the recording from now on (the rest of a stopped one at once)
            wtUploadStarted = wtUploadOpen;
            rest = wtUploadStarted && wtTicker == null && wtVoicePath != null;
        }
        if (rest) {
            wtFeed();
        }
        return sent;
    }

    public boolean StopStream(long p0) {
        return request("StopStream", p0);
    }

    public boolean TelviVexSetting(long p0, int p1, String p2, String p3, String p4, String p5, String p6, String p7, int[] p8) {
        return request("TelviVexSetting", p0, p1, p2, p3, p4, p5, p6, p7, p8);
    }

    public boolean TrackCallEvents(int p0, Vector<JuCallTrackEvent> p1, String p2, long p3) {
        return request("TrackCallEvents", p0, p1, p2, p3);
    }

    public boolean TrialCallPlan(long p0, int p1, String p2, String p3) {
        return request("TrialCallPlan", p0, p1, p2, p3);
    }

    public boolean UnregisterEmail(long p0, int p1, String p2) {
        return request("UnregisterEmail", p0, p1, p2);
    }

    public boolean UnregisterPrimaryPhoneNumber(long p0, int p1) {
        return request("UnregisterPrimaryPhoneNumber", p0, p1);
    }

    public boolean UnregisterSecondPhoneNumber(long p0, int p1, String p2) {
        return request("UnregisterSecondPhoneNumber", p0, p1, p2);
    }

    public boolean UpdateContactName(long p0, int p1, Vector<JuContact> p2) {
        return request("UpdateContactName", p0, p1, p2);
    }

    public boolean UpdateFriendName(long p0, int p1, Vector<JuContact> p2) {
        return request("UpdateFriendName", p0, p1, p2);
    }

    public boolean UpdateGroupHeadImg(long p0, int p1, byte[] p2, int p3, long p4) {
        return request("UpdateGroupHeadImg", p0, p1, p2, p3, p4);
    }

    public boolean UpdateGroupName(long p0, int p1, long p2, String p3) {
        return request("UpdateGroupName", p0, p1, p2, p3);
    }

    public boolean UpdateGroupUsers(long p0, int p1, long p2, Vector<GroupContact> p3, long[] p4, int p5) {
        return request("UpdateGroupUsers", p0, p1, p2, p3, p4, p5);
    }

    public boolean UpdateMyHeadImg(long p0, int p1, byte[] p2, int p3) {
        return request("UpdateMyHeadImg", p0, p1, p2, p3);
    }

    public boolean UpdateMyNotificationSetting(long p0, int p1, int p2, int p3, int p4, int p5, int p6) {
        return request("UpdateMyNotificationSetting", p0, p1, p2, p3, p4, p5, p6);
    }

    public boolean UpdateMyProfile(long p0, int p1, UserProfileInfo p2) {
        return request("UpdateMyProfile", p0, p1, p2);
    }

    public boolean UpdateMyPublicKey(long p0, int p1, String p2) {
        return request("UpdateMyPublicKey", p0, p1, p2);
    }
}
