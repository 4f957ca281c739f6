// Stand-in for the old Dropbox Android SDK (no registry serves it): the session type
// DropboxAPI works with.
package com.dropbox.client2.session;

public interface Session {
}
