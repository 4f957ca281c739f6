// Stand-in for the old Dropbox Android SDK (no registry serves it): transfer progress callback.
package com.dropbox.client2;

public abstract class ProgressListener {

    public abstract void onProgress(long bytes, long total);

    /** Least time in milliseconds between two onProgress calls. */
    public long progressInterval() {
        return 500;
    }
}
