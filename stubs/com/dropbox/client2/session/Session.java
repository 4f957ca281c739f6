// Stand-in for the old Dropbox Android SDK (no registry serves it): what DropboxAPI needs of a
// session.
package com.dropbox.client2.session;

public interface Session {

    boolean isLinked();

    void unlink();
}
