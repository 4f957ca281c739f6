/*
 * Downloads a voice mail given as an HLS-style playlist on a background thread, then decrypts one
 * audio segment and re-encrypts it for local storage. startDownload fetches the playlist from url,
 * and readPlaylist with parseLine derives keyUrl and segmentUrl from it; downloadTo then fetches
 * both into the download directory. Each fetch runs openStream and then saveStream, which share
 * the inputStream field: openStream sets it on HTTP 200 and saveStream drains and closes it, so
 * they must run in that order on one instance. The re-encrypted file's path is written to the
 * message table and the temporary files are deleted.
 */
package voicemail.download;

import android.util.Log;

import app.chat.background.FileUtil;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.config2.StoragePaths;
import app.crypto2.LocalCrypto;
import app.voicemail.audio.VoiceMailHelper;
import app.util.FileUtils;
import app.util.Logger;
import app.util.PathUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class VoiceMailDownloader {
    private String url;
    private long voiceMailId;

    private int mailType;
    public long createdTime;
    private String keyUrl;
    private String segmentUrl;
    public InputStream inputStream = null;

    /**
     * Shared across all instances and threads; the synchronized wrapper serializes the removal
     * each worker thread makes at its end with any other access.
     */
    public static Set<Long> activeIds = Collections.synchronizedSet(new HashSet<Long>());

    public VoiceMailDownloader(String url, long voiceMailId, int mailType, long createdTime) {
        this.url = url;
        this.voiceMailId = voiceMailId;
        this.mailType = mailType;
        this.createdTime = createdTime;
    }

    /**
     * Example: folder "d", prefix "key_" and id 42 give "d" + separator + "key_42", the same name
     * downloadTo writes under downloadDir, so these paths point at the downloaded files.
     */
    private String buildFilePath(String folderdir, String prefixName) {
        return folderdir + File.separator + prefixName + voiceMailId;
    }

    /**
     * Returns false only when getFileInDir throws IOException; the File it returns is discarded.
     */
    private boolean storeFile(String directory, String downloadedFileName) {
        FileUtil fileUtil = new FileUtil();
        try {
            fileUtil.getFileInDir(directory, downloadedFileName);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns 0 on success and -1 if any exception escapes openStream or saveStream; the finally
     * block closes the stream again whether or not the copy succeeded.
     */
    public int downloadFile(String downloadUrl, String saveFilePath) {
        int result = 0;
        try {
            openStream(downloadUrl);
            saveStream(StoragePaths.downloadDir, saveFilePath);
        } catch (Exception e) {
            Logger.logInfo("VoiceMailDownloadUtil", "downFile exception " + e.getLocalizedMessage());
            result = -1;
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;

    }

    /**
     * Returns at once; each pipeline step runs only if the one before it succeeded, but the
     * cleanup at the end of run always runs.
     */
    public void startDownload() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                String playlistPath = buildFilePath(StoragePaths.downloadDir, "m3u8_");
                String encryptionKeyPath = buildFilePath(StoragePaths.downloadDir, "key_");
                String keyMp3Path = buildFilePath(StoragePaths.downloadDir, "mp3_");
                String decryptedMp3Path = buildFilePath(StoragePaths.decryptDir, "mp3_");
                String encryptedMp3Path = buildFilePath(StoragePaths.encryptDir, "mp3_");
                // Saved as "m3u8_<id>" in downloadDir, the exact name readPlaylist opens.
                boolean downloaded = downloadTo(url, "m3u8_" + voiceMailId);
                if (downloaded) {
                    // A failure while reading the playlist is only printed, and the key and
                    // segment downloads still run with whatever keyUrl and segmentUrl hold.
                    try {
                        readPlaylist();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    boolean download_key = downloadTo(keyUrl, "key_" + voiceMailId);
                    boolean download_mp3 = downloadTo(segmentUrl, "mp3_" + voiceMailId);
                    if (download_key && download_mp3) {
                        Logger.logInfo("VoiceMailDownloadUtil", "download all success . id =" + voiceMailId);
                        // Both results are ignored.
                        storeFile(StoragePaths.encryptDir, "mp3_" + voiceMailId);
                        storeFile(StoragePaths.decryptDir, "mp3_" + voiceMailId);
                        VoiceMailHelper voiceMailHelper = new VoiceMailHelper();
                        // Decrypts the downloaded segment with the downloaded key into decryptDir.
                        boolean decrypted = voiceMailHelper.decryptVoiceMail(encryptionKeyPath, keyMp3Path, decryptedMp3Path);
                        if (decrypted) {
                            Logger.logInfo("VoiceMailDownloadUtil", "decryptVoiceMailMp3 success . id =" + voiceMailId);
                            LocalCrypto localCrypto = new LocalCrypto();
                            // Re-encrypts according to mailType into encryptDir; this is the only
                            // output file the cleanup below keeps.
                            boolean encrypted = localCrypto.encryptFileToPath(decryptedMp3Path, encryptedMp3Path, mailType);
                            if (encrypted) {
                                Logger.logInfo("VoiceMailDownloadUtil", "encryptFileSuccess success . id =" + voiceMailId);
                                // Stores the relative form of the path in the "message" column of
                                // the row for this voiceMailId.
                                ChatGroupMessageTableOperation.encryptAndUpdateColumnById(null, voiceMailId, PathUtil.toRelativePath(encryptedMp3Path), "message", mailType);
                            }

                        }
                    }
                }
                // These run whether or not the steps above succeeded.
                FileUtils.deleteFile(new File(playlistPath));
                FileUtils.deleteFile(new File(encryptionKeyPath));
                FileUtils.deleteFile(new File(keyMp3Path));
                FileUtils.deleteFile(new File(decryptedMp3Path));
                // voiceMailId is autoboxed to Long, so it matches the set's elements by equals.
                activeIds.remove(voiceMailId);
            }

        }).start();
    }

    /**
     * filePath is a bare file name resolved against downloadDir; returns false if the file cannot
     * be prepared or the download returns non-zero.
     */
    private boolean downloadTo(String dUrl, String filePath) {
        boolean result = true;
        boolean stored = storeFile(StoragePaths.downloadDir, filePath);
        if (!stored) {
            return false;
        }
        int downloadResult = downloadFile(dUrl, filePath);
        if (downloadResult != 0) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * The stream is handed over through the inputStream field, and the return value is always
     * null. A non-200 response disconnects and leaves the field unchanged, and exceptions are
     * logged, not thrown, so a failure shows up only later in saveStream.
     */
    public InputStream openStream(String playListUrl) {

        try {

            URL url = new URL(playListUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Read and connect each time out after 10 seconds.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(10000 /* milliseconds */);
            conn.setDoInput(true);
            conn.setRequestMethod("GET");
            conn.connect();
            Logger.logInfo("VoiceMailDownloadUtil", "response Code = " + conn.getResponseCode() + " id = " + voiceMailId);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Logger.logInfo("VoiceMailDownloadUtil", "GetInputStream is ok. id = " + voiceMailId + " url = " + playListUrl);
                inputStream = conn.getInputStream();
            } else {
                conn.disconnect();
            }
        } catch (MalformedURLException e) {
            Log.i("VoiceMailDownloadUtil", "getInputStreamFromURL exception =" + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.i("VoiceMailDownloadUtil", "getInputStreamFromURL exception =" + e.getMessage());
            e.printStackTrace();
        }
        return null;

    }

    private void parseLine(String line, BufferedReader bufferedReader) throws IOException {
        // The two checks together mean the line starts with the AES-128 key tag.
        if (line.contains("#EXT-X-KEY:METHOD=AES-128")
                && line.indexOf("#EXT-X-KEY:METHOD=AES-128") == 0) {// Key
            // line
            String html = line.substring(line.indexOf("URI=\"") + 5,
                    line.length() - 1);
            // The URI runs from after URI=" to just before the line's last character, the closing
            // quote, so the URI must be the last attribute. Example: "a/b/k" gives
            // posFoldSeperator 3, urlPath "a/b" and fileName "k".
            Logger.logInfo("VoiceMailDownloadUtil", "keyUrlPart = " + html);
            int posFoldSeperator = html.lastIndexOf("/");
            if (posFoldSeperator > 0) {
                String urlPath = html.substring(0, posFoldSeperator);
                String fileName = html.substring(posFoldSeperator + 1);
                // keyUrl is set only when the playlist URL contains that directory part, and
                // becomes the playlist URL with "trial.m3u8" replaced by the key file name;
                // replaceFirst reads the pattern as a regular expression, so its dot matches any
                // character.
                if (url.contains(urlPath)) {
                    keyUrl = url.replaceFirst("trial.m3u8", fileName);
                }
            }
        } else if (line.contains("#EXTINF")) {
            // The line after an #EXTINF tag is taken as the segment file name and consumed here,
            // so the outer loop never sees it; each later #EXTINF overwrites segmentUrl, leaving
            // the last one.
            String mp3File = bufferedReader.readLine();
            segmentUrl = url.replaceFirst("trial.m3u8", mp3File);
        }
    }

    /**
     * Nothing is parsed if getFileInDir returns null.
     */
    private void readPlaylist() throws IOException {

        FileUtil fu = new FileUtil();

        File file = fu.getFileInDir(StoragePaths.downloadDir, "m3u8_" + voiceMailId);
        if (file != null) {
            InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(file));
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            try {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    parseLine(line, bufferedReader);
                }
            } finally {
                // Closing the BufferedReader also closes the InputStreamReader and FileInputStream
                // it wraps.
                bufferedReader.close();
            }

        }
    }

    /**
     * subfix is the parent directory. Copies the stream in 1024-byte chunks, closes both streams
     * in finally, and rethrows any exception to downloadFile.
     */
    public File saveStream(String subfix, String saveFileName) throws IOException {
        File file = new File(subfix, saveFileName);
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(file);
            byte[] b = new byte[1024];
            int lengths = 0;
            while ((lengths = inputStream.read(b)) != -1) {
                fout.write(b, 0, lengths);
            }
            fout.flush();
            Log.i("VoiceMailDownloadUtil", "write finished all length " + lengths + " lengths from inputStream fileName=" + saveFileName);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
                if (fout != null)
                    fout.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return file;
    }
}
