/*
 * Stand-in server's web pages (part of the IM/number server stand-in, see StandInServer), on the
 * same port as its line protocol, for the app's settings invite.url, version.url / update.url and
 * chatbg.url: invite links (an invite posted as the form field r, or r in the query, is kept and
 * answered with its link between "cysano_begin" and "cysano_end"), the version files (the page
 * names the version list, the list gives the catalogue's latest version for each of its channels)
 * and the files of the server's data folder under d/ (downloads) and bg_photo/ (chat backgrounds,
 * written on first start).
 */
package ws.cysano.standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import ws.cysano.standin.server.StandInServer.Conn;

final class Web {
    /** the settings these pages answer, and their paths */
    static final String[][] SETTINGS = {{"invite.url", "/i/a/s"}, {"version.url", "/d/simple_version_redirect.html"},
            {"update.url", "/d/simple_version_update_normal_redirect.html"}, {"chatbg.url", "/android/bg_photo/"}};

    private Web() {
    }

    /** one HTTP request (its first line read); false when it is not one of these pages */
    static boolean serve(Handlers h, Conn c, String requestLine, BufferedReader in) throws Exception {
        String[] target = requestLine.split(" ")[1].split("\\?", 2);
        String path = target[0];
        if (!path.startsWith("/i/") && !path.startsWith("/d/") && !path.startsWith("/android/bg_photo/")) {
            return false;
        }
        String host = "127.0.0.1";
        int length = 0;
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            String name = line.substring(0, Math.max(0, line.indexOf(':'))).trim();
            if (name.equalsIgnoreCase("Host")) {
                host = line.substring(line.indexOf(':') + 1).trim();
            } else if (name.equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(line.substring(line.indexOf(':') + 1).trim());
            }
        }
        char[] body = new char[length]; // the form the app posts
        for (int got = 0, n = 0; got < length && n >= 0; got += Math.max(n, 0)) {
            n = in.read(body, got, length - got);
        }
        Store s = h.store();
        byte[] answer = null;
        String type = "text/html";
        synchronized (s) {
            if (path.equals("/i/a/s") && requestLine.startsWith("POST ")) {
                // r = kexinId:K/userId:U/inviteId:I/circleId:C/pwId:P
                Map<String, String> form = Handlers.query((target.length > 1 ? target[1] : "") + "&" + new String(body));
                String r = URLDecoder.decode(form.getOrDefault("r", ""), "UTF-8");
                JSONObject invite = new JSONObject().put("time", System.currentTimeMillis());
                for (String field : r.split("/")) {
                    invite.put(field.substring(0, Math.max(0, field.indexOf(':'))), field.substring(field.indexOf(':') + 1));
                }
                String token = h.server().randomHex(8);
                if (!s.root.has("invites")) {
                    s.root.put("invites", new JSONObject());
                }
                s.root.getJSONObject("invites").put(token, invite);
                s.save();
                answer = ("cysano_begin " + "http://" + host + "/i/" + token + "cysano_end").getBytes(StandardCharsets.UTF_8);
            } else if (path.equals(SETTINGS[1][1]) || path.equals(SETTINGS[2][1])) {
                answer = ("http://" + host + "/d/version.json").getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/d/version.json")) {
                answer = versions(s, host).toString().getBytes(StandardCharsets.UTF_8);
                type = "application/json";
            } else {
                File f = new File(s.dir(), path.startsWith("/d/") ? path.substring(1) : "bg_photo/" + path.substring(18));
                if (!path.contains("..") && f.isFile()) {
                    answer = Files.readAllBytes(f.toPath());
                    type = "application/octet-stream";
                }
            }
        }
        OutputStream o = c.socket.getOutputStream();
        o.write((answer == null ? "HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n"
                : "HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + answer.length + "\r\n")
                .concat("Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        if (answer != null) {
            o.write(answer);
        }
        o.flush();
        return true;
    }

    /** the latest version of the app ("cysaNo", files myApp_*) and of the vault ("cysaNoVault") for each channel */
    private static JSONObject versions(Store s, String host) throws Exception {
        JSONObject cfg = Numbers.config(s);
        JSONArray v = cfg.getJSONArray("latestVersion");
        String version = v.optInt(0) + "." + v.optInt(1) + "." + v.optInt(2);
        JSONArray channels = cfg.optJSONArray("channels");
        JSONObject r = new JSONObject();
        for (String[] app : new String[][] {{"cysaNo", "myApp"}, {"cysaNoVault", "myAppVault"}}) {
            JSONArray list = new JSONArray();
            String file = app[1] + "_" + version + ".apk";
            for (int i = 0; channels != null && i < channels.length(); i++) {
                list.put(new JSONObject().put("channel", channels.getString(i)).put("version", version).put("name", app[1])
                        .put("size", new File(s.dir(), "d/" + file).length()).put("url", "http://" + host + "/d/" + file));
            }
            r.put(app[0], list);
        }
        return r;
    }

    /** the chat backgrounds the app offers (chat_background_01..06, portrait and landscape), one plain colour each */
    static void backgrounds(File dir) throws Exception {
        File bg = new File(dir, "bg_photo");
        if (bg.isDirectory()) {
            return;
        }
        bg.mkdirs();
        int[] colours = {0xDCE8F5, 0xF5E6D3, 0xE3F2E1, 0xF3E0EC, 0xFFF6CC, 0xE0E0E0};
        for (int i = 0; i < colours.length; i++) {
            for (boolean land : new boolean[] {false, true}) {
                BufferedImage img = new BufferedImage(land ? 64 : 36, land ? 36 : 64, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = img.getGraphics();
                g.setColor(new Color(colours[i]));
                g.fillRect(0, 0, img.getWidth(), img.getHeight());
                g.dispose();
                ImageIO.write(img, "jpg", new File(bg, "chat_background_0" + (i + 1) + (land ? "_land" : "") + ".jpg"));
            }
        }
    }
}
