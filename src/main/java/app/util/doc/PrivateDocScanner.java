/*
 * Lists and searches private document folders under rootPath, turning manifest files and
 * subdirectories into PrivateDocData entries. listDocuments reads a single level. search stores
 * the keyword and walks rootPath through scanRecursive, which filters each level with matches and
 * converts it with buildList. buildList leaves out the user's temp directory and puts the default
 * "My Document" folder first. The static tempDir is shared by all instances and is recomputed for
 * the current user on each construction.
 */
package app.util.doc;

import android.content.Context;

import app.config2.StoragePaths;
import app.session.UserSession;
import app.util.DateUtil;
import app.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Date;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.private_doc.PrivateDocData;

public class PrivateDocScanner {
	public String rootPath;
	public Context context;
    public String keyword;

    public static String tempDir;

	public PrivateDocScanner(Context context, String rootPath) {
		this.context = context;
		this.rootPath = rootPath;		
        tempDir = StoragePaths.basePath+UserSession.getInstance().getCurrentUserId()+"/temp";
	}

	public ArrayList<PrivateDocData> listDocuments() {
		File dir = new File(rootPath);
		if (dir.isDirectory()) {
			File[] files = dir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					// Accepts directories and names containing ".manifest"; every other file is
					// rejected.
					File file = new File(dir.getAbsolutePath() + "/" + filename);
					if (file.isDirectory()) {
						return true;
                    } else if (filename.contains(".manifest")) {
                        return true;
                    } else {
                        // Data files without the .dat suffix are renamed so they pair with their manifest
                        if (!filename.endsWith(".dat")) {
                            file.renameTo(new File(dir.getAbsolutePath() + "/" + filename + ".dat"));
                        }
                        return false;
                    }
				}
			});
			
			return buildList(files);
		} else {
			return new ArrayList<PrivateDocData>();
		}		
	}
	
	public final ArrayList<PrivateDocData> buildList(File[] files) {
		ArrayList<PrivateDocData> result = new ArrayList<PrivateDocData>();
		if (files != null) {
			for (File file : files) {
				if (!file.isDirectory()) {
                    PrivateDocData d = PrivateDocUtils.loadPrivateDoc(file);
                    // A document is kept only when its manifest loads and its remark names a file
                    // that exists.
                    if (d != null && d.remark != null) {
                        if (!new File(d.remark).exists()) {
                            continue;
                        }
                    } else {
                        continue;
                    }

					result.add(d);
				} else {
                    PrivateDocData d = new PrivateDocData();
                    // The default folder's path is tempDir with "temp" replaced by "My Document".
                    String myDocDir = tempDir.replace("temp","My Document");
                    d.remark = file.getAbsolutePath();
					d.mimeType = "folder";
                    d.thumbPath = DateUtil.formatDateTime(new Date(file.lastModified()));
                    // The temp staging directory is never listed.
                    if (d.remark.equalsIgnoreCase(tempDir)) {
                        continue;
                    }if(d.remark.equalsIgnoreCase(myDocDir)) {
                        d.name = context.getString(R.string.privatedoc_my_folder);
                        // Inserted at index 0 so the default folder heads the list.
                        result.add(0,d);
                    } else {
                        d.name = file.getName();
                        result.add(d);
                    }
				}
			}
		}
		
		return result;
	}

	public void ensureDir() {
		File dir = new File(rootPath);
		if (!dir.exists()) {
			// mkdir creates only the last directory, so its parent must already exist.
			dir.mkdir();
		}
	}
	
	public void clearRoot() {
		File dir = new File(rootPath);
		FileUtils.deleteRecursive(dir);
	}
	
	public final ArrayList<PrivateDocData> scanRecursive(File dir) {
		ArrayList<PrivateDocData> result = new ArrayList<PrivateDocData>();
		File[] files = dir.listFiles(new FilenameFilter() {
			
			public boolean accept(File dir, String name) {
				return matches(dir, name);
			}
		});
		
		// A matching directory appears as a folder entry, but every subdirectory is still searched
		// below, whatever its name.
		result = buildList(files);
		
		files = dir.listFiles(new FileFilter() {
			
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});
		
		if (files != null)
		for (File subDir : files) {
			// The temp directory is skipped during the descent.
			if (!subDir.getAbsolutePath().equals(tempDir))
			result.addAll(scanRecursive(subDir));
		}
		
		return result;
	}
	
	/**
	 * keyword must be non-null, which search ensures by setting it first. A file matches only
	 * through the name stored in its manifest.
	 */
	public final boolean matches(File dir, String name) {
		File file = new File(dir.getAbsolutePath() + "/" + name);
		if (file.isDirectory()) {
			return name.contains(keyword);
		} else {
            if (name.contains(".manifest")) {
                PrivateDocData pd = PrivateDocUtils.loadPrivateDoc(file);
                return pd != null && pd.name.contains(keyword);
            }else {
                return false;
            }
		}
	}

	public ArrayList<PrivateDocData> search(String keyword) {
		File dir = new File(rootPath);
		this.keyword = keyword;
		return scanRecursive(dir);
	}
}
