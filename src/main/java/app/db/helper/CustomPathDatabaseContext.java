/*
 * Wraps a context so SQLite database files are placed in a directory chosen at construction.
 * getDatabasePath ensures the directory and an empty file exist, and openOrCreateDatabase opens
 * that file directly, giving null if either step fails.
 */
package app.db.helper;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import app.util.FileUtils;

import java.io.File;
import java.io.IOException;

public class CustomPathDatabaseContext extends ContextWrapper {
    /**
     * Prefix for every database file; it is joined to the name without a separator, so it should
     * end with one.
     */
    public String dbDirectory;

    /**
     * specify the custompath database context
     *
     * @param context
     * @param dbDirectory
     */
    public CustomPathDatabaseContext(Context context, String dbDirectory) {
        super(context);
        this.dbDirectory = dbDirectory;
    }

    @Override
    public File getDatabasePath(String name) {

        if (!FileUtils.ensureDirectory(dbDirectory)) {
            return null;
        }
        String fileName = dbDirectory + name;
        File file = new File(fileName);
        if (!file.exists()) {
            boolean created;
            try {
                // SQLite treats the new empty file as a fresh database.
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
        File file = getDatabasePath(name);
        if (file != null) {
            // Mode, factory and error handler are not passed on here, so defaults are used.
            return SQLiteDatabase.openOrCreateDatabase(file, null);
        } else {
            return null;
        }

    }
}
