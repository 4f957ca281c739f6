/*
 * Builds timestamped per-user paths in a temp folder for new PCM and WAV files, returning an empty
 * string when external storage is not mounted.
 */
package app.voicemail.audio;

import android.os.Environment;

import app.config2.StoragePaths;
import app.session.UserSession;

public class RecordStorage {

    /**
     * Two calls within the same millisecond yield the same file name.
     */
    public static String newPcmPath() {
        return isStorageMounted()
                ? StoragePaths.VOICEMAIL_ROOT + UserSession.getInstance().getCurrentUserId() + "/temp/"
                + System.currentTimeMillis() + ".pcm" : "";
    }

  public static String newWavPath() {
        return isStorageMounted()
                ? StoragePaths.RECORD_ROOT + UserSession.getInstance().getCurrentUserId() + "/temp/"
                + System.currentTimeMillis() + ".wav" : "";
    }

    public static boolean isStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
}
