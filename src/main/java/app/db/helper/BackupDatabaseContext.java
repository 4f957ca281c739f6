/*
 * Wraps a context so that SQLite database files are placed under the data root path instead of the
 * default database folder. getDatabasePath makes sure the directory and an empty file exist, and
 * openOrCreateDatabase opens that file directly, returning null whenever the path step fails.
 */
package app.db.helper;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import app.config2.StoragePaths;
import app.util.FileUtils;

import java.io.File;
import java.io.IOException;

public class BackupDatabaseContext extends ContextWrapper {
    /**
     * Database context whose databases live in the data root path
     *
     * @param context
     */
    public BackupDatabaseContext(Context context) {
        super(context);
    }

    @Override
    public File getDatabasePath(String name) {

        if (!FileUtils.ensureDirectory(StoragePaths.dataRootPath)) {
            return null;
        }
        // The name is joined to the root with no separator, so the root path must end in one.
        String fileName = StoragePaths.dataRootPath + name;
        File file = new File(fileName);
        if (file.exists() == false) {
            boolean created;
            try {
                // SQLite opens a new empty file as a fresh database.
                created = file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                created = false;
            }
            if (created) {
                return file;
            }
            return null;
        }
        return file;

    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
            DatabaseErrorHandler errorHandler) {
        File dbFile = getDatabasePath(name);
        if (dbFile == null) {
            return null;
        }
        // Mode, factory and error handler are not passed on; the file is opened with defaults.
        return SQLiteDatabase.openOrCreateDatabase(dbFile, null);
    }


}
