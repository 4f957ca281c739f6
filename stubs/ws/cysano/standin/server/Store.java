/*
 * Stand-in server's state (part of the IM/number server stand-in, see StandInServer): one JSON
 * document kept on disk in the server's data folder (state.json, rewritten after every change),
 * uploaded objects beside it under objects/.
 */
package ws.cysano.standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Store {
    private final File dir;
    private final File file;
    final JSONObject root;

    public Store(File dir) throws Exception {
        this.dir = dir;
        dir.mkdirs();
        new File(dir, "objects").mkdirs();
        file = new File(dir, "state.json");
        JSONObject r;
        try {
            r = file.isFile() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
        } catch (Exception e) {
            throw new IllegalStateException("state not readable: " + file, e);
        }
        root = r;
        for (String k : new String[] {"devices", "users", "groups", "offline", "objects", "numbers", "emails"}) {
            if (!root.has(k)) {
                root.put(k, new JSONObject());
            }
        }
        if (!root.has("messages")) {
            root.put("messages", new JSONArray());
        }
    }

    public File dir() {
        return dir;
    }

    public synchronized void save() {
        try {
            File tmp = new File(dir, "state.json.tmp");
            Files.write(tmp.toPath(), root.toString(1).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            throw new IllegalStateException("state not written: " + file, e);
        }
    }

    public synchronized long next(String counter, long first) throws Exception {
        long v = root.optLong(counter, first);
        root.put(counter, v + 1);
        return v;
    }

    public JSONObject table(String name) throws Exception {
        return root.getJSONObject(name);
    }

    public JSONObject device(String id) throws Exception {
        return table("devices").optJSONObject(id);
    }

    public JSONObject user(long id) throws Exception {
        return table("users").optJSONObject(String.valueOf(id));
    }

    public JSONObject group(long id) throws Exception {
        return table("groups").optJSONObject(String.valueOf(id));
    }

    public JSONArray offline(long userId) throws Exception {
        JSONObject o = table("offline");
        String k = String.valueOf(userId);
        if (!o.has(k)) {
            o.put(k, new JSONArray());
        }
        return o.getJSONArray(k);
    }

    public File object(long id) {
        return new File(new File(dir, "objects"), id + ".bin");
    }
}
