package app.util.locale;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes a text file (UTF-8) into a folder, making the folder and replacing the file. */
public class LocaleFileWriter {

    public void writeFile(String dir, String name, String content) throws IOException {
        File folder = new File(dir);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot make " + dir);
        }
        OutputStream out = new FileOutputStream(new File(folder, name));
        try {
            out.write(content.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public void writeTextFile(String dir, String name, String content) throws IOException {
        writeFile(dir, name, content);
    }

    /** Writes into the app's private files folder (KexinApp.secureFolder). */
    public void write(Context context, String name, String content) throws IOException {
        writeFile(context.getFilesDir().getAbsolutePath(), name, content);
    }
}
