package app.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * zip compress util
 *
 */
public class ZipUtil {
	/**
	 * compress the file in the path
	 * 
	 * @param path
	 *            compress file path
	 * @param file
	 *            the zip file to create
	 */
	public static void zipDirectory(String path, File file) {
		// An existing archive at the target is removed even when nothing new gets written, so an
		// empty or missing source directory leaves no archive behind.
		if (file.exists()) {
			file.delete();
		}

		File fileList = new File(path);

		if (fileList.exists()) {
			File[] files = fileList.listFiles();
			if (files.length > 0) {
				ArrayList<File> fileList1 = new ArrayList<File>();
				for (int i = 0; i < files.length; i++) {
					fileList1.add(files[i]);
				}
				try {
					// Each direct child becomes a top-level entry, so the source directory's own
					// name never appears in entry paths.
					zipFilesWithComment(fileList1, file, "");
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Throwable e) {
					// any other failure is ignored
				}
			}
		}
	}

	/**
	 * unzip
	 * 
	 * @param file
	 *            zip file
	 * @param path
	 *            out path
	 * @throws IOException
	 */
	public static void unzip(File file, String path) throws IOException {
		File path1 = new File(path);
		if (!path1.exists()) {
			path1.mkdirs();
		}
		String basePath = path + File.separator;
		String baseDir = new File(basePath).getCanonicalPath();
		// The canonical base gets a trailing separator before the prefix test, so a sibling such
		// as "out2" is not accepted as lying inside "out".
		String baseDirPrefix = baseDir.endsWith(File.separator) ? baseDir
				: baseDir + File.separator;
		ZipFile zipFile = new ZipFile(file);
		try {
			Enumeration<?> entries = zipFile.entries();

			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();

				String outPath = (path + File.separator + entry.getName());
				// The entry path is built from the same path as the base path, so both sides of
				// the containment check are formed alike.
				File file2 = new File(outPath);
				String targetPath = file2.getCanonicalPath();
				// One entry that resolves outside the target aborts the whole extraction, but entries
				// already written stay on disk.
				if (!targetPath.equals(baseDir) && !targetPath.startsWith(baseDirPrefix)) {
					throw new IOException("Entry is outside of the target directory: "
							+ entry.getName());
				}

				// A folder entry is made a folder; the files inside it come as their own entries.
				if (entry.isDirectory()) {
					file2.mkdirs();
					continue;
				}

				InputStream in = zipFile.getInputStream(entry);
				try {
					if (!file2.exists()) {
						File parent = file2.getParentFile();
						if (!parent.exists()) {
							parent.mkdirs();
						}
						file2.createNewFile();
					}

					OutputStream out = new FileOutputStream(file2);
					try {
						byte[] buf1 = new byte[3 * 1024 * 1024];
						int len;
						while ((len = in.read(buf1)) > 0) {
							out.write(buf1, 0, len);
						}
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
			}
		} finally {
			zipFile.close();
		}
	}

	public static void addToZip(File file, ZipOutputStream out, String path)
			throws IOException {
		String entryName;

		// The platform separator joins names: file "b.txt" in directory "a" becomes "a" +
		// separator + "b.txt". Top-level entries get no leading separator because path is empty.
		entryName = path + (path.trim().length() == 0 ? "" : File.separator)
				+ file.getName();
		// Directories get no entry of their own, so an empty directory leaves nothing in the
		// archive.
		if (!file.isDirectory()) {
			int BUFFER_SIZE = 3 * 1024 * 1024;
			byte[] buf = new byte[BUFFER_SIZE];
			int len;

			BufferedInputStream in = new BufferedInputStream(
					new FileInputStream(file), BUFFER_SIZE);
			out.putNextEntry(new ZipEntry(entryName));
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			out.flush();
			out.closeEntry();
		} else {
			File[] listFiles = file.listFiles();
			for (File f : listFiles) {
				addToZip(f, out, entryName);
			}
		}
	}

	/**
	 * change the collection of file to zip file
	 */
	public static void zipFileList(Collection<File> srcfile, File zipfile) {
		int BUFFER_SIZE = 3 * 1024 * 1024;

		try {
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
					new FileOutputStream(zipfile), BUFFER_SIZE));
			for (File file : srcfile) {
				addToZip(file, out, "");
			}
			out.close();
		} catch (IOException e) {
			// Rethrows the IOException unchecked, so callers see the failure even though this
			// method has no throws clause.
			throw sneakyThrow(e);
		}
	}

	public static void zipFilesWithComment(Collection<File> srcfile,
			File zipFile, String decription) throws IOException {
		final int BUFFER_SIZE = 3 * 1024 * 1024;
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
				new FileOutputStream(zipFile), BUFFER_SIZE));
		for (File file : srcfile) {
			addToZip(file, out, "");
		}
		// The comment is set before close, because close writes the central directory that holds
		// it.
		out.setComment(decription);
		out.close();
	}

	/** Rethrows a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	public static void zip(Collection<File> files, File zipFile) {
		zipFileList(files, zipFile);
	}
}
