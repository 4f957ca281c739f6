/*
 * Converts stored file paths between two forms: a full path under StoragePaths.basePath and the
 * part after that base. Both methods try the same three forms in order: a known prefix from
 * StoragePaths.prefixes, the base path itself, and then a burnerline directory segment.
 */
package app.util;

import java.io.File;

import app.config2.StoragePaths;

//path tool
public class BurnerlinePathUtil {

    //full path under the app's storage base path
    public static String toBurnerlinePath(String path) {
        if (path == null) return null;
        // The first matching prefix wins, and its remainder is appended directly to basePath. A
        // null path returns null.
        for (String relativePrefix : StoragePaths.prefixes) {
            if (path.startsWith(relativePrefix)) {
                String relativePath = path.substring(relativePrefix.length());
                return new StringBuffer(StoragePaths.basePath).append(relativePath).toString();
            }
        }

        // A path already under basePath is returned unchanged, so calling this twice gives the
        // same result.
        if (path.startsWith(StoragePaths.basePath)) {
            return path;
        }

        String burnerlinePath = BurnerlinePathUtil.extractBurnerlinePath(path);
        if (burnerlinePath != null) {
            return new StringBuffer(StoragePaths.basePath).append(burnerlinePath).toString();
        } else {
            // With no recognizable form, the whole input is appended to basePath as it is.
            return new StringBuffer(StoragePaths.basePath).append(path).toString();
        }
    }

    //path relative to the app's storage base path
    public static String toRelativePath(String path) {
        if (path == null) return null;
        for (String relativePrefix : StoragePaths.prefixes) {
            if (path.startsWith(relativePrefix)) {
                return path.substring(relativePrefix.length());
            }
        }
        // Strips the base path, so basePath + "img/a.jpg" becomes "img/a.jpg".
        if (path.startsWith(StoragePaths.basePath)) {
            return path.substring(StoragePaths.basePath.length());
        }
        // If no form matches, the input is returned unchanged.
        String relativePath = extractBurnerlinePath(path);
        if (relativePath != null) {
            return relativePath;
        } else return path;
    }

    public static String extractBurnerlinePath(String path) {
        // The segment uses the platform separator. On Android, "/x/burnerline/img/a.jpg" yields
        // "img/a.jpg", and a path without the segment yields null.
        String segment = new StringBuffer(File.separator).append("burnerline").append(File.separator).toString();
        int index = path.indexOf(segment);
        if (-1 != index) {
            int start = index + segment.length();
            if (start >= 0 && start <= path.length()) {
                return path.substring(start);
            }
        }
        return null;
    }
}
