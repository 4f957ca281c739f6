package app.chat.background;

import android.os.AsyncTask;
import android.os.Handler;

import app.config2.StoragePaths;
import app.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one zip of the sticker pack (Aa1-N.bin) into StoragePaths.stickerDirectory, first as
 * the name + ".tmp" and renamed when complete. Tasks run one after another (AsyncTask's serial
 * executor); once all eight zips are there they are unzipped and the handler gets message 0.
 */
public class StickerZipDownloadTask extends AsyncTask<String, Void, Boolean> {

    /** where the pack's zips are served: the app's download host, as for the chat backgrounds */
    public static String stickerUrl = "http://downloads.example/android/sticker/";

    /** true while any sticker zip task is queued or running */
    public static boolean downloading;

    /** zips downloaded since the batch started */
    public static int completedCount;

    private static int running;

    public String fileName;
    public Handler handler;

    public StickerZipDownloadTask(String fileName, Handler handler) {
        this.fileName = fileName;
        this.handler = handler;
    }

    @Override
    protected void onPreExecute() {
        running++;
        downloading = true;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        String name = params[0];
        File target = new File(StoragePaths.stickerDirectory + name);
        File temp = new File(target.getPath() + ".tmp");
        HttpURLConnection conn = null;
        try {
            target.getParentFile().mkdirs();
            conn = (HttpURLConnection) new URL(stickerUrl + name).openConnection();
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            if (conn.getResponseCode() != 200) {
                Logger.logInfo("StickerZipDownloadTask", name + " response " + conn.getResponseCode());
                return false;
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
            if (!temp.renameTo(target)) {
                return false;
            }
        } catch (Exception e) {
            Logger.logInfo("StickerZipDownloadTask", name + " failed: " + e.getMessage());
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            temp.delete();
        }
        if (FileUtil.countStickerFiles() == FileUtil.STICKER_ZIP_COUNT) {
            FileUtil.unzipAllStickers();
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        running--;
        downloading = running > 0;
        if (ok) {
            completedCount++;
            if (FileUtil.countStickerFiles() == FileUtil.STICKER_ZIP_COUNT && handler != null) {
                handler.sendEmptyMessage(0);
            }
        }
    }
}
