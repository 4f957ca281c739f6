/*
 * Stand-in server's cloud storage (part of the IM/number server stand-in, see StandInServer): the
 * S3 storage the client core reaches for the app's cloud backup and its S3 uploads. Objects live in
 * containers: a cloud space (made for an account by CloudSpace, named by an unguessable url and
 * recording the user who made it) or an S3 bucket (keys begin with the uploading user's id).
 * Uploads go in numbered parts, each written block by block under objects/cloud/<space>/ or
 * objects/s3/<bucket>/ and given the MD5 of its bytes as etag; completing an upload with the parts'
 * etags joins them into the object and gives it a new version. The state keeps every container's
 * objects (key, file, length, etag, version, content type, owner) and open uploads. Each request
 * is answered with one line {"r": op, ...}, or {"r": op, "err": code, "reason": text}. S3 objects
 * can also be fetched with a plain HTTP GET of the url S3Upload returned, until the url's life ends.
 */
package ws.cysano.standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import ws.cysano.standin.server.StandInServer.Conn;

final class Cloud {
    /** the most bytes one CloudRead answers */
    private static final int MAX_READ = 4 * 1024 * 1024;

    private Cloud() {
    }

    private static JSONObject root(Store s) throws Exception {
        if (!s.root.has("cloud")) {
            s.root.put("cloud", new JSONObject().put("spaces", new JSONObject()).put("buckets", new JSONObject()));
        }
        return s.root.getJSONObject("cloud");
    }

    static boolean handle(Handlers h, Conn c, String op, JSONArray a) throws Exception {
        switch (op) {
            case "CloudAuth": auth(h, c, a); return true;
            case "CloudSpace": space(h, c, a); return true;
            case "CloudBegin": begin(h, c, a); return true;
            case "CloudData": data(h, c, a); return true;
            case "CloudPartEnd": partEnd(h, c, a); return true;
            case "CloudComplete": complete(h, c, a); return true;
            case "CloudStat": stat(h, c, a); return true;
            case "CloudRead": read(h, c, a); return true;
            default: return false;
        }
    }

    private static void reply(Conn c, String op, JSONObject o) throws Exception {
        c.send(o.put("r", op));
    }

    private static void fail(Conn c, String op, int code, String reason) throws Exception {
        reply(c, op, new JSONObject().put("err", code).put("reason", reason));
    }

    /** device id, user id, token: the user the cloud requests of this connection act for (0: nobody) */
    private static void auth(Handlers h, Conn c, JSONArray a) throws Exception {
        JSONObject dev = h.store().device(Handlers.str(a, 0));
        JSONObject u = h.store().user(a.optLong(1));
        boolean ok = dev != null && dev.optBoolean("activated") && dev.optLong("userId") == a.optLong(1) && u != null
                && Handlers.str(a, 2).equals(u.optString("token"));
        c.cloudUser = ok ? a.optLong(1) : 0;
        reply(c, "CloudAuth", new JSONObject().put("user", c.cloudUser));
    }

    private static String base(Handlers h, Conn c) {
        return "http://" + c.socket.getLocalAddress().getHostAddress() + ":" + h.server().getPort();
    }

    /** name: the account's space of that name when the caller already made one, else a new space */
    private static void space(Handlers h, Conn c, JSONArray a) throws Exception {
        JSONObject spaces = root(h.store()).getJSONObject("spaces");
        String name = Handlers.md5(Handlers.str(a, 0));
        String id = null;
        if (c.cloudUser != 0) {
            for (String k : spaces.keySet()) {
                JSONObject sp = spaces.getJSONObject(k);
                if (sp.optLong("owner") == c.cloudUser && name.equals(sp.optString("name"))) {
                    id = k;
                }
            }
        }
        if (id == null) {
            id = h.server().randomHex(16);
            spaces.put(id, new JSONObject().put("owner", c.cloudUser).put("name", name).put("created", System.currentTimeMillis())
                    .put("dir", "cloud/" + id).put("objects", new JSONObject()).put("uploads", new JSONObject()));
            h.store().save();
        }
        reply(c, "CloudSpace", new JSONObject().put("url", base(h, c) + "/cloud/" + id));
    }

    /** a container named by kind ("space": its url, "s3": the bucket); null when there is none */
    private static JSONObject container(Handlers h, String kind, String ref, boolean create) throws Exception {
        JSONObject r = root(h.store());
        if ("space".equals(kind)) {
            String url = ref == null ? "" : ref.replaceAll("/+$", "");
            String id = url.substring(url.lastIndexOf('/') + 1);
            return r.getJSONObject("spaces").optJSONObject(id);
        }
        if ("s3".equals(kind) && ref != null && ref.matches("[A-Za-z0-9._-]+")) {
            JSONObject buckets = r.getJSONObject("buckets");
            if (!buckets.has(ref) && create) {
                buckets.put(ref, new JSONObject().put("dir", "s3/" + ref).put("objects", new JSONObject()).put("uploads", new JSONObject()));
            }
            return buckets.optJSONObject(ref);
        }
        return null;
    }

    private static File dir(Handlers h, JSONObject container) {
        return new File(new File(h.store().dir(), "objects"), container.optString("dir"));
    }

    private static File partFile(Handlers h, JSONObject container, String uploadId, int part) {
        return new File(new File(new File(dir(h, container), "uploads"), uploadId), part + ".part");
    }

    /** kind, ref, key, upload id ("": a new upload), content type, options (S3: fileName, expires, public) */
    private static void begin(Handlers h, Conn c, JSONArray a) throws Exception {
        String op = "CloudBegin";
        String kind = Handlers.str(a, 0);
        JSONObject ct = container(h, kind, Handlers.str(a, 1), true);
        if (ct == null) {
            fail(c, op, Handlers.ERR_NOT_FOUND, "no such storage space");
            return;
        }
        String key = Handlers.str(a, 2);
        JSONObject opts = a.optJSONObject(5) == null ? new JSONObject() : a.getJSONObject(5);
        if ("s3".equals(kind)) {
            if (c.cloudUser == 0) {
                fail(c, op, Handlers.ERR_NOT_LOGGED_IN, "not logged in");
                return;
            }
            if (key.isEmpty()) {
                key = c.cloudUser + "/" + h.server().randomHex(8) + "/" + opts.optString("fileName", "object");
            } else if (!key.startsWith(c.cloudUser + "/")) {
                fail(c, op, Handlers.ERR_DENIED, "not the owner's key");
                return;
            }
        }
        if (key.isEmpty()) {
            fail(c, op, Handlers.ERR_NOT_FOUND, "no key");
            return;
        }
        JSONObject uploads = ct.getJSONObject("uploads");
        String uploadId = Handlers.str(a, 3);
        JSONObject up;
        if (uploadId.isEmpty()) {
            uploadId = h.server().randomHex(12);
            up = new JSONObject().put("key", key).put("contentType", Handlers.str(a, 4)).put("owner", c.cloudUser)
                    .put("opts", opts).put("parts", new JSONObject()).put("started", System.currentTimeMillis());
            uploads.put(uploadId, up);
            h.store().save();
        } else {
            up = uploads.optJSONObject(uploadId);
            if (up == null || !key.equals(up.optString("key"))) {
                fail(c, op, Handlers.ERR_NOT_FOUND, "no such upload");
                return;
            }
        }
        reply(c, op, new JSONObject().put("uploadId", uploadId).put("key", key).put("parts", up.getJSONObject("parts")));
    }

    private static JSONObject upload(Handlers h, JSONArray a) throws Exception {
        JSONObject ct = container(h, Handlers.str(a, 0), Handlers.str(a, 1), false);
        return ct == null ? null : ct.getJSONObject("uploads").optJSONObject(Handlers.str(a, 2));
    }

    /** kind, ref, upload id, part number, offset in the part, bytes */
    private static void data(Handlers h, Conn c, JSONArray a) throws Exception {
        String op = "CloudData";
        JSONObject ct = container(h, Handlers.str(a, 0), Handlers.str(a, 1), false);
        JSONObject up = upload(h, a);
        int part = a.optInt(3);
        if (up == null || part < 1) {
            fail(c, op, Handlers.ERR_NOT_FOUND, "no such upload");
            return;
        }
        byte[] bytes = a.isNull(5) ? new byte[0] : Base64.getDecoder().decode(a.getString(5));
        File f = partFile(h, ct, Handlers.str(a, 2), part);
        f.getParentFile().mkdirs();
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            r.seek(a.optLong(4));
            r.write(bytes);
        }
        reply(c, op, new JSONObject().put("received", a.optLong(4) + bytes.length));
    }

    /** kind, ref, upload id, part number, part length: the part is kept with the MD5 of its bytes as etag */
    private static void partEnd(Handlers h, Conn c, JSONArray a) throws Exception {
        String op = "CloudPartEnd";
        JSONObject ct = container(h, Handlers.str(a, 0), Handlers.str(a, 1), false);
        JSONObject up = upload(h, a);
        int part = a.optInt(3);
        if (up == null || part < 1) {
            fail(c, op, Handlers.ERR_NOT_FOUND, "no such upload");
            return;
        }
        File f = partFile(h, ct, Handlers.str(a, 2), part);
        f.getParentFile().mkdirs();
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            r.setLength(a.optLong(4));
        }
        String etag = md5(f);
        up.getJSONObject("parts").put(String.valueOf(part), new JSONObject().put("etag", etag).put("length", f.length()));
        h.store().save();
        reply(c, op, new JSONObject().put("etag", etag));
    }

    /** kind, ref, upload id, ["n_etag", ...]: the listed parts, in order, become the object */
    private static void complete(Handlers h, Conn c, JSONArray a) throws Exception {
        String op = "CloudComplete";
        String kind = Handlers.str(a, 0);
        JSONObject ct = container(h, kind, Handlers.str(a, 1), false);
        JSONObject up = upload(h, a);
        JSONArray list = a.optJSONArray(3);
        if (up == null || list == null || list.length() == 0) {
            fail(c, op, Handlers.ERR_NOT_FOUND, "no such upload");
            return;
        }
        String uploadId = Handlers.str(a, 2);
        JSONObject parts = up.getJSONObject("parts");
        StringBuilder etags = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            String e = list.optString(i);
            int cut = e.indexOf('_');
            JSONObject p = parts.optJSONObject(String.valueOf(i + 1));
            if (cut < 0 || !e.substring(0, cut).equals(String.valueOf(i + 1)) || p == null || !p.optString("etag").equals(e.substring(cut + 1))) {
                fail(c, op, Handlers.ERR_BAD_CODE, "part " + (i + 1) + " missing or changed");
                return;
            }
            etags.append(p.optString("etag"));
        }
        String key = up.getString("key");
        File target = new File(dir(h, ct), Handlers.md5(key) + ".bin");
        File tmp = new File(dir(h, ct), Handlers.md5(key) + ".tmp");
        long length = 0;
        try (OutputStream o = new FileOutputStream(tmp)) {
            byte[] buf = new byte[64 * 1024];
            for (int i = 1; i <= list.length(); i++) {
                try (InputStream in = new FileInputStream(partFile(h, ct, uploadId, i))) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        o.write(buf, 0, n);
                        length += n;
                    }
                }
            }
        }
        java.nio.file.Files.move(tmp.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        File upDir = partFile(h, ct, uploadId, 1).getParentFile();
        File[] left = upDir.listFiles();
        for (int i = 0; left != null && i < left.length; i++) {
            left[i].delete();
        }
        upDir.delete();
        String eTag = list.length() == 1 ? etags.toString() : Handlers.md5(etags.toString()) + "-" + list.length();
        String version = String.valueOf(h.store().next("nextCloudVersion", 1L));
        JSONObject opts = up.optJSONObject("opts") == null ? new JSONObject() : up.getJSONObject("opts");
        JSONObject meta = new JSONObject().put("file", target.getName()).put("length", length).put("eTag", eTag)
                .put("version", version).put("contentType", up.optString("contentType")).put("owner", up.optLong("owner"))
                .put("modified", System.currentTimeMillis()).put("expires", opts.optLong("expires"));
        ct.getJSONObject("objects").put(key, meta);
        ct.getJSONObject("uploads").remove(uploadId);
        h.store().save();
        JSONObject r = new JSONObject().put("key", key).put("uploadId", uploadId).put("eTag", eTag).put("version", version)
                .put("contentType", up.optString("contentType")).put("length", length);
        if ("s3".equals(kind)) {
            r.put("url", base(h, c) + "/s3/" + Handlers.str(a, 1) + "/" + encodePath(key));
        }
        reply(c, op, r);
    }

    /** an object that may be read: an S3 object only until its url's life ends */
    private static JSONObject object(Handlers h, String kind, String ref, String key) throws Exception {
        JSONObject ct = container(h, kind, ref, false);
        JSONObject meta = ct == null ? null : ct.getJSONObject("objects").optJSONObject(key);
        if (meta == null || (meta.optLong("expires") > 0 && meta.optLong("expires") * 1000 < System.currentTimeMillis())) {
            return null;
        }
        return meta;
    }

    /** kind, ref, key */
    private static void stat(Handlers h, Conn c, JSONArray a) throws Exception {
        JSONObject meta = object(h, Handlers.str(a, 0), Handlers.str(a, 1), Handlers.str(a, 2));
        if (meta == null) {
            fail(c, "CloudStat", Handlers.ERR_NOT_FOUND, "no such object");
            return;
        }
        reply(c, "CloudStat", new JSONObject().put("length", meta.optLong("length")).put("version", meta.optString("version"))
                .put("eTag", meta.optString("eTag")).put("contentType", meta.optString("contentType")));
    }

    /** kind, ref, key, version, offset, size */
    private static void read(Handlers h, Conn c, JSONArray a) throws Exception {
        String op = "CloudRead";
        JSONObject meta = object(h, Handlers.str(a, 0), Handlers.str(a, 1), Handlers.str(a, 2));
        if (meta == null || !meta.optString("version").equals(Handlers.str(a, 3))) {
            fail(c, op, Handlers.ERR_NOT_FOUND, meta == null ? "no such object" : "object changed");
            return;
        }
        JSONObject ct = container(h, Handlers.str(a, 0), Handlers.str(a, 1), false);
        long offset = a.optLong(4);
        int size = (int) Math.max(0, Math.min(Math.min(a.optInt(5), MAX_READ), meta.optLong("length") - offset));
        byte[] b = new byte[size];
        try (RandomAccessFile r = new RandomAccessFile(new File(dir(h, ct), meta.getString("file")), "r")) {
            r.seek(offset);
            r.readFully(b);
        }
        reply(c, op, new JSONObject().put("data", Base64.getEncoder().encodeToString(b)));
    }

    // ---- plain HTTP GET of an S3 url ---------------------------------------------------------------

    /** answers "GET /s3/<bucket>/<key> HTTP/1.x" with the object's bytes */
    static void httpGet(Handlers h, Conn c, String requestLine) throws Exception {
        String[] p = requestLine.split(" ");
        String path = p.length > 1 ? p[1] : "";
        JSONObject meta = null;
        File f = null;
        synchronized (h.store()) {
            if (path.startsWith("/s3/")) {
                String rest = path.substring(4);
                int cut = rest.indexOf('/');
                if (cut > 0) {
                    String bucket = rest.substring(0, cut);
                    meta = object(h, "s3", bucket, URLDecoder.decode(rest.substring(cut + 1), "UTF-8"));
                    if (meta != null) {
                        f = new File(dir(h, container(h, "s3", bucket, false)), meta.getString("file"));
                    }
                }
            }
        }
        OutputStream o = c.socket.getOutputStream();
        if (meta == null || !f.isFile()) {
            o.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        } else {
            String type = meta.optString("contentType").isEmpty() ? "application/octet-stream" : meta.optString("contentType");
            o.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + f.length()
                    + "\r\nETag: \"" + meta.optString("eTag") + "\"\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            java.nio.file.Files.copy(f.toPath(), o);
        }
        o.flush();
    }

    private static String encodePath(String key) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String seg : key.split("/", -1)) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(URLEncoder.encode(seg, "UTF-8").replace("+", "%20"));
        }
        return sb.toString();
    }

    private static String md5(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte x : md.digest()) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
