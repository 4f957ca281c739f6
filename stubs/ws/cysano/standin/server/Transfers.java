/*
 * Stand-in server's content objects (part of the IM/number server stand-in, see StandInServer):
 * uploads are written block by block into objects/<id>.bin under the server's data folder, and
 * downloads read them back; the object table in the Store keeps owner, length and bytes received.
 */
package ws.cysano.standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Base64;

import ws.cysano.standin.server.StandInServer.Conn;

final class Transfers {
    private Transfers() throws Exception {
    }

    /** object id (0: a new object), session id, total length */
    static void createUpload(Handlers h, Conn c, JSONArray a) throws Exception {
        Store s = h.store();
        if (c.userId == 0) {
            c.call("uploader", "OnCreateObject", Handlers.ERR_NOT_LOGGED_IN, 0L);
            return;
        }
        long id = a.optLong(0);
        JSONObject o = id == 0 ? null : s.table("objects").optJSONObject(String.valueOf(id));
        if (o != null && o.optLong("owner") != c.userId) {
            c.call("uploader", "OnCreateObject", Handlers.ERR_DENIED, id);
            return;
        }
        if (o == null) {
            id = s.next("nextObjectId", 90000001L);
            o = new JSONObject().put("owner", c.userId).put("received", 0L).put("created", System.currentTimeMillis());
            s.table("objects").put(String.valueOf(id), o);
        }
        o.put("length", a.optLong(2));
        s.save();
        c.scratch.put("upload", id);
        // the app's StartUpload follows, and its OnStartUpload starts the chunk chain
        c.call("uploader", "OnCreateObject", Handlers.OK, id);
    }

    private static JSONObject current(Handlers h, Conn c, String key) throws Exception {
        Object id = c.scratch.get(key);
        return id == null ? null : h.store().table("objects").optJSONObject(String.valueOf(id));
    }

    static void startUpload(Handlers h, Conn c) throws Exception {
        JSONObject o = current(h, c, "upload");
        c.call("uploader", "OnStartUpload", o == null ? Handlers.ERR_NOT_FOUND : Handlers.OK, o == null ? 0L : o.optLong("received"));
    }

    /** offset, data, size */
    static void uploadData(Handlers h, Conn c, JSONArray a) throws Exception {
        JSONObject o = current(h, c, "upload");
        if (o == null) {
            return;
        }
        long offset = a.optLong(0);
        byte[] data = a.isNull(1) ? new byte[0] : Base64.getDecoder().decode(a.getString(1));
        File f = h.store().object((Long) c.scratch.get("upload"));
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            r.seek(offset);
            r.write(data);
        } catch (Exception e) {
            System.err.println("stand-in server: object not written: " + e);
            return;
        }
        o.put("received", Math.max(o.optLong("received"), offset + data.length));
        h.store().save();
        c.call("uploader", "OnUploadConfirm", offset, data.length);
    }

    /** the app's own close: no answer (the app takes OnCloseUpload for a close it did not ask for, and moves on) */
    static void closeUpload(Handlers h, Conn c) throws Exception {
        c.scratch.remove("upload");
    }

    /** object id, session id, total length */
    static void createDownload(Handlers h, Conn c, JSONArray a) throws Exception {
        c.scratch.put("download", a.optLong(0));
    }

    static void startDownload(Handlers h, Conn c, JSONArray a) throws Exception {
        JSONObject o = current(h, c, "download");
        if (o == null || c.userId == 0) {
            c.call("downloader", "OnStartDownload", Handlers.ERR_NOT_FOUND, 0L, 0L);
            return;
        }
        c.call("downloader", "OnStartDownload", Handlers.OK, a.optLong(0), o.optLong("received"));
    }

    /** offset, block size */
    static void downloadData(Handlers h, Conn c, JSONArray a) throws Exception {
        JSONObject o = current(h, c, "download");
        if (o == null) {
            return;
        }
        long offset = a.optLong(0);
        int size = (int) Math.max(0, Math.min(a.optInt(1), o.optLong("received") - offset));
        byte[] data = new byte[size];
        try (RandomAccessFile r = new RandomAccessFile(h.store().object((Long) c.scratch.get("download")), "r")) {
            r.seek(offset);
            r.readFully(data);
        } catch (Exception e) {
            data = new byte[0];
        }
        c.call("downloader", "OnDataDownload", offset, data, (long) data.length);
    }

    /** the app's own close: no answer (its OnCloseDownload handler moves on to the next queued download) */
    static void closeDownload(Handlers h, Conn c) throws Exception {
        c.scratch.remove("download");
    }
}
