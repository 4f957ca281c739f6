// Stand-in for the old Dropbox Android SDK's API (no registry serves it): the account is a local
// folder (system property "dropbox.standin.root", else "dropbox-stand-in" under java.io.tmpdir),
// so listing, search, folders, delete, upload and download work on real files. Nothing goes over
// the network; calls fail as unlinked while the session holds no token (AuthActivity signs in).
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DropboxAPI<SESS_T extends Session> {
    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    static File root() {
        String dir = System.getProperty("dropbox.standin.root");
        if (dir == null) {
            dir = new File(System.getProperty("java.io.tmpdir"), "dropbox-stand-in").getPath();
        }
        File root = new File(dir);
        root.mkdirs();
        return root;
    }

    private File local(String path) throws DropboxException {
        requireLinked();
        if (path == null || path.contains("..")) {
            throw new DropboxException("bad path: " + path);
        }
        return path.equals("/") || path.isEmpty() ? root() : new File(root(), path);
    }

    private void requireLinked() throws DropboxException {
        if (!(session instanceof AndroidAuthSession) || ((AndroidAuthSession) session).getOAuth2AccessToken() == null) {
            throw new DropboxException("unlinked");
        }
    }

    static String remotePath(File file) {
        String rootPath = root().getAbsolutePath();
        String abs = file.getAbsolutePath();
        String rel = abs.length() > rootPath.length() ? abs.substring(rootPath.length()) : "/";
        return rel.replace(File.separatorChar, '/');
    }

    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        File file = local(path);
        if (!file.exists()) {
            throw new DropboxException("not found: " + path);
        }
        Entry entry = new Entry(file);
        if (list && file.isDirectory()) {
            entry.contents = new ArrayList<>();
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (entry.contents.size() >= fileLimit) {
                        break;
                    }
                    entry.contents.add(new Entry(child));
                }
            }
        }
        return entry;
    }

    public Entry createFolder(String path) throws DropboxException {
        File dir = local(path);
        if (dir.exists() || !dir.mkdirs()) {
            throw new DropboxException("cannot create folder: " + path);
        }
        return new Entry(dir);
    }

    public void delete(String path) throws DropboxException {
        File file = local(path);
        if (!file.exists()) {
            throw new DropboxException("not found: " + path);
        }
        deleteTree(file);
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    public List<Entry> search(String path, String query, int fileLimit, boolean includeDeleted) throws DropboxException {
        File dir = local(path);
        List<Entry> found = new ArrayList<>();
        if (dir.isDirectory()) {
            collect(dir, query.toLowerCase(Locale.ROOT), fileLimit, found);
        }
        return found;
    }

    private static void collect(File dir, String query, int limit, List<Entry> found) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (found.size() >= limit) {
                return;
            }
            if (child.getName().toLowerCase(Locale.ROOT).contains(query)) {
                found.add(new Entry(child));
            }
            if (child.isDirectory()) {
                collect(child, query, limit, found);
            }
        }
    }

    public DropboxFileInfo getFile(String path, String rev, OutputStream os, ProgressListener listener) throws DropboxException {
        File file = local(path);
        if (!file.isFile()) {
            throw new DropboxException("not found: " + path);
        }
        try (InputStream in = new FileInputStream(file)) {
            copy(in, os, file.length(), listener, null);
        } catch (IOException e) {
            throw new DropboxException(e);
        }
        return new DropboxFileInfo();
    }

    public ChunkedUploader getChunkedUploader(InputStream is, long length) {
        return new ChunkedUploader(is, length);
    }

    /** Copies in to out, reporting progress at most every listener.progressInterval() ms. */
    long copy(InputStream in, OutputStream out, long total, ProgressListener listener, ChunkedUploader owner)
            throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long done = 0;
        long last = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            if (owner != null && owner.aborted) {
                break;
            }
            out.write(buffer, 0, n);
            done += n;
            if (listener != null) {
                long now = System.currentTimeMillis();
                if (now - last >= listener.progressInterval() || done == total) {
                    listener.onProgress(done, total);
                    last = now;
                }
            }
        }
        out.flush();
        return done;
    }

    public static class Entry {
        public long bytes;
        public String size;
        public String path;
        public String modified;
        public String rev;
        public String mimeType;
        public String root = "dropbox";
        public boolean isDir;
        public boolean isDeleted;
        public List<Entry> contents;

        public Entry() {
        }

        Entry(File file) {
            path = remotePath(file);
            isDir = file.isDirectory();
            bytes = isDir ? 0 : file.length();
            size = bytes + " bytes";
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            modified = format.format(new Date(file.lastModified()));
            rev = Long.toHexString(file.lastModified());
            mimeType = isDir ? null : java.net.URLConnection.guessContentTypeFromName(file.getName());
        }

        public String fileName() {
            int slash = path.lastIndexOf('/');
            return path.substring(slash + 1);
        }
    }

    public static class DropboxFileInfo {
    }

    /** Reads the whole stream into a staging file outside the account folder; finish() moves it to its path. */
    public class ChunkedUploader {
        private final InputStream stream;
        private final long length;
        private File staged;
        private long sent;
        volatile boolean aborted;

        ChunkedUploader(InputStream stream, long length) {
            this.stream = stream;
            this.length = length;
        }

        public void upload(ProgressListener listener) throws DropboxException, IOException {
            requireLinked();
            staged = File.createTempFile("dropbox-upload", ".part");
            try (OutputStream out = new FileOutputStream(staged)) {
                sent = copy(stream, out, length, listener, this);
            }
        }

        public boolean isComplete() {
            return !aborted && staged != null && sent >= length;
        }

        public Entry finish(String path, String parentRev) throws DropboxException {
            File target = local(path);
            target.getParentFile().mkdirs();
            try {
                java.nio.file.Files.move(staged.toPath(), target.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new DropboxException(e);
            }
            return new Entry(target);
        }

        public void abort() {
            aborted = true;
        }
    }
}
