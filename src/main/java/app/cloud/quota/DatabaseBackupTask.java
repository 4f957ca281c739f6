/*
 * Copies two app databases between the app's databases folder and a temporary folder, in either
 * direction, on an AsyncTask worker thread. doInBackground takes a direction word and a user name
 * and builds per-user file names in the temp folder. It hands each pair of files to copyFile,
 * which moves the bytes through file channels.
 */
package app.cloud.quota;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.config2.StoragePaths;
import app.util.TelviVexUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class DatabaseBackupTask extends AsyncTask<String, Void, Integer> {
    /**
     * Kept for the task's lifetime and used in doInBackground to resolve database paths and the
     * package name.
     */
    public Context context;

    public DatabaseBackupTask(Context context) {
        this.context = context;
    }

    @Override
    public Integer doInBackground(String... params) {
        File bclDb = context.getDatabasePath("BCL.db");
        File btlDb = context.getDatabasePath("BTL_2015.db");
        context.getDatabasePath("MSGCloud.db");

        // Makes sure the databases folder exists so that a restore can write files into it. The
        // path is built from the package name, not from getDatabasePath.
        String destinationDb = "/data/data/" + context.getApplicationContext().getPackageName() + "/databases";
        File fileDst = new File(destinationDb);
        if (!fileDst.exists()) {
            fileDst.mkdirs();
        }

        // At least two params are needed, or this throws. params[0] must match "backupDatabase" or
        // "restroeDatabase" exactly.
        String backupStyle = params[0];
        String userName = params[1];

        TelviVexUtil.ensureDirExists(StoragePaths.tempDirPath);

        // The user name goes after the extension, so user "u1" gets the temp file "BCL.dbu1" and
        // each user keeps separate copies.
        File bclDstFile = new File(StoragePaths.tempDirPath + "BCL.db" + userName);
        File btlDstFile = new File(StoragePaths.tempDirPath + "BTL_2015.db" + userName);
        File bclCloudDstFile = new File(StoragePaths.tempDirPath + "MSGCloud.db" + userName);

        if (backupStyle.equals("backupDatabase")) {
            try {
                bclDstFile.createNewFile();
                btlDstFile.createNewFile();
                bclCloudDstFile.createNewFile();
                copyFile(bclDb, bclDstFile);
                copyFile(btlDb, btlDstFile);
                // The returned Integer is the int that Log.d returns, not a status code. Success
                // and failure differ only in the logged text.
                return Log.d("backup", "success");
            } catch (Exception e) {
                e.printStackTrace();
                return Log.d("backup", "fail");
            }
        } else if (backupStyle.equals("restroeDatabase")) {
            try {
                copyFile(bclDstFile, bclDb);
                copyFile(btlDstFile, btlDb);
                return Log.d("restore", "success");
            } catch (Exception e) {
                e.printStackTrace();
                return Log.d("restore", "fail");
            }
        }
        // Any other direction word copies nothing and gives null.
        return null;
    }

    /**
     * Copies src over dst with one transferTo call. An IOException from the transfer is printed
     * and rethrown. Exceptions from opening either file also reach the caller.
     */
    public final void copyFile(File src, File dst) throws IOException {

        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = new FileOutputStream(dst).getChannel();

        try {
            try {
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }
}
