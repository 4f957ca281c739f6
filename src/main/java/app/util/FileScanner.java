package app.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import app.config2.StoragePaths;

public class FileScanner {

	/**
	 * Only subfolders of documentRoot with numeric names above zero are scanned. A missing root
	 * gives an empty list.
	 */
	public static ArrayList<String> collectDocuments() {
		ArrayList<String> docList = new ArrayList<String>();

		File docRoot = new File(StoragePaths.documentRoot);
		if (docRoot.exists()) {
			File[] accountFolders = docRoot.listFiles(numericDirFilter());
			if (accountFolders != null && accountFolders.length > 0) {
				for (File acc : accountFolders) {
					collectFilesRecursive(new File(acc.getAbsolutePath()),
							docList);
				}
			}
		}
		return docList;
	}

	public static FilenameFilter numericDirFilter() {
		return new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				try {
					// Names that are not integers or exceed the int range throw here and are
					// rejected.
					return Integer.parseInt(name) > 0 && dir.isDirectory();
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
		};
	}

	public static List<String> collectFilesRecursive(File file,
			List<String> list) {

		if (!file.exists()) {
			return list;
		}

		if (file.isDirectory()) {

			// A directory is skipped when its second path segment below documentRoot is "temp".
			// For example, "123/temp" gives ["123","temp"] when documentRoot ends with a
			// separator.
			String filePath = file.getAbsolutePath().replace(
					StoragePaths.documentRoot, "");

			if (!"".equals(filePath)) {
				String[] arry = filePath.split(File.separator);

				if (arry.length > 1 && arry[1].equals("temp")) {
					return list;
				}
			}
		}

		File[] files = file.listFiles();
		String absolute = null;
		// Subdirectories are walked depth first into the same list. Files are stored as paths made
		// relative by toRelativePath.
		for (File f : files) {
			if (f.isDirectory()) {
				collectFilesRecursive(f, list);
			} else {
				absolute = f.getAbsolutePath();
				Logger.logInfo("DocumentUtil", absolute);

				absolute = BurnerlinePathUtil.toRelativePath(absolute);
				list.add(absolute);
			}
		}

		return list;
	}

}
