/*
 * Reads one file in sequential chunks through shared static state: openFile records the path and
 * byte length, each readChunk reopens the file, skips to offset, reads up to the requested size
 * and advances offset by the bytes read, and isComplete reports when offset has reached length.
 * openFile does not reset offset, so setOffset(0) is needed before reading a new file from its
 * start.
 */
package app.download;

import app.util.TextUtil;

import java.io.File;
import java.io.FileInputStream;

public class FileChunkReader {
	public static int offset = 0;
	public static String path = null;
	public static int length = 0;

	public static boolean isComplete() {
		if (offset >= length) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean openFile(String filePath) {
		if (null == filePath) {
			return false;
		} else {
			File file = new File(filePath);
			if (!file.exists()) {
				return false;
			} else {
				path = filePath;
				length = (int) file.length();
				return true;
			}
		}
	}

	public static byte[] readChunk(int size, int ignored) {
		// Clamps the request to the bytes left, e.g. length 100, offset 90, size 32 gives size 10.
		if (offset + size >= length) {
			size = length - offset;
		}

		// Once offset reaches length the clamped size is zero or negative, so the caller gets
		// null.
		if (size <= 0) {
			return null;
		}
		byte[] buffer = new byte[size];
		File file = new File(path);
		if (!file.exists()) {
			return null;
		} else {
			FileInputStream stream = null;
			int read = 0;
			try {
				stream = new FileInputStream(file);
				if (offset != 0) {
					stream.skip(offset);
				}
				read = stream.read(buffer, 0, size);
				stream.close();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			if (read != -1) {
				offset += read;
			}
			return buffer;
		}
	}

	public static void deleteFile(String filePath) {
		if (TextUtil.isEmpty(filePath)) {
			return;
		}
		File file = new File(filePath);
		if (file.exists()) {
			file.delete();
		}
	}

	public static void setOffset(int newOffset) {
		offset = newOffset;
	}
}
