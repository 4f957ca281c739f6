/*
 * Appends timestamped lines to a per-day log file. Constructing a FileLogger opens the shared
 * static writer, and the static write then formats and flushes each line; close releases it so the
 * next constructor opens a file again. Before any successful construction, write does nothing.
 */
package app.util;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.config2.StoragePaths;

public class FileLogger {
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static OutputStreamWriter writer = null;
	public static boolean logEnabled = false;
	public String logFilePath = null;

	public FileLogger() {
		// Once a file is open, further constructors return at once and leave logFilePath null.
		if (logEnabled) {
			return;
		}

		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			logEnabled = false;
			return;
		}
		if (!ensureDir(StoragePaths.logDir)) {
			logEnabled = false;
			return;
		}

		Date date = new Date();
		String fileName = dateFormat.format(date);
		fileName += ".log";
		// The name is joined to logDir with no separator added, and the file is opened in append
		// mode, so restarts on the same day add to one file.
		logFilePath = StoragePaths.logDir + fileName;

		if (openFile(logFilePath)) {
			logEnabled = true;
		} else {
			logEnabled = false;
		}
	}

	public final boolean ensureDir(String text) {
		File dir = new File(text);
		if (!dir.isDirectory()) {
			return dir.mkdirs();
		}
		return true;
	}

	public final boolean openFile(String fileName) {

		try {
			FileOutputStream out = new FileOutputStream(fileName, true);
			writer = new OutputStreamWriter(out);
		} catch (FileNotFoundException e) {
			writer = null;
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static void close() {
		if (writer == null) {
			return;
		}

		logEnabled = false;
		try {
			writer.close();
			writer = null;
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static void write(String text, Object... args) {
		if (text == null) {
			return;
		}

		try {
			// If formatting fails, for example on "50%" with no arguments, the raw text is written
			// as is.
			text = String.format(text, args);
		} catch (Exception e) {
		}

		if (writer != null) {
			Date date = new Date();
			String time = dateTimeFormat.format(date);
			try {
				writer.write(time);
				writer.write(" : ");
				writer.write(text);
				writer.write("\r\n");
				writer.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
