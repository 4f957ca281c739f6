/*
 * Watches three storage directories for deletions and reports analytics events. The singleton from
 * getInstance() builds all three FileObserver objects at construction, tagged with the public user
 * id when a session exists. They fire only between startWatching() and stopWatching(). Each
 * directory reports its own event when a delete arrives with no path, and the hidden directory
 * also counts rapid file deletions to report a burst.
 */
package app.call.intercept;

import android.os.FileObserver;

import app.analytics.AnalyticsReporter;
import app.config2.StoragePaths;
import app.session.UserSession;
import app.util.DateUtil;

import ws.cysano.im.ui.KexinApp;

public class PhotoDeleteWatcher {

    /**
     * Kept in fields because a FileObserver stops delivering events once garbage collected; the
     * singleton holds all three.
     */
    public FileObserver hiddenDirObserver;
    public FileObserver imagesDirObserver;
    public FileObserver cysaNoDirObserver;
    /**
     * Stays null when no session exists at construction, and that null is then sent with every
     * event.
     */
    public String userTag;
    /**
     * lastDeleteTime and deleteCount are used only by the hidden directory observer.
     */
    public long lastDeleteTime;
    public int deleteCount;
    public static PhotoDeleteWatcher instance;

    public PhotoDeleteWatcher() {
        UserSession session = UserSession.getInstance();
        if (session != null) {
            userTag = String.valueOf(session.getSettingsStore().publicUserId);
        }
        createObservers();
    }

    public static PhotoDeleteWatcher getInstance() {
        if (instance == null) {
            instance = new PhotoDeleteWatcher();
        }
        return instance;
    }

    public void createObservers() {
        hiddenDirObserver = new FileObserver(StoragePaths.hiddenDir,
                FileObserver.DELETE | FileObserver.DELETE_SELF) {

            @Override
            public void onEvent(int event, String path) {
                if (event == FileObserver.DELETE || event == FileObserver.DELETE_SELF) {
                    long currentTime = DateUtil.currentTimeMillis();
                    // An event without a path, as for the watched directory itself, is reported
                    // under its own event name and skips the counting.
                    if (path == null) {
                        AnalyticsReporter.sendLogEvent(KexinApp.getInstance(),
                                "error", "photo_continuous_delete_hidden_directory_delete",
                                userTag, currentTime);
                        return;
                    }

                    // Each delete within 5000 ms of the previous one adds 1 and a longer gap
                    // resets to 0. Example: 21 deletes 1 s apart: the first resets the count since
                    // lastDeleteTime starts at 0, the next 20 raise it to 20, so the 21st reports
                    // and resets.
                    if (Math.abs(currentTime - lastDeleteTime) < 5000) {
                        deleteCount++;
                    } else {
                        deleteCount = 0;
                    }

                    lastDeleteTime = currentTime;

                    if (deleteCount >= 20) {
                        AnalyticsReporter.sendLogEvent(KexinApp.getInstance(),
                                "error", "photo_continuous_delete", userTag, currentTime);
                        deleteCount = 0;
                    }
                }
            }
        };

        imagesDirObserver = new FileObserver(StoragePaths.imagesDir,
                FileObserver.DELETE | FileObserver.DELETE_SELF) {

            @Override
            public void onEvent(int event, String path) {
                if (event == FileObserver.DELETE || event == FileObserver.DELETE_SELF) {
                    // This directory and the next report only events without a path; individual
                    // file deletions there are ignored.
                    if (path == null) {
                        long currentTime = DateUtil.currentTimeMillis();
                        AnalyticsReporter.sendLogEvent(KexinApp.getInstance(),
                                "error", "photo_continuous_delete_images_directory_delete",
                                userTag, currentTime);
                    }
                }
            }
        };

        cysaNoDirObserver = new FileObserver(StoragePaths.cysaNoDir,
                FileObserver.DELETE | FileObserver.DELETE_SELF) {

            @Override
            public void onEvent(int event, String path) {
                if (event == FileObserver.DELETE || event == FileObserver.DELETE_SELF) {
                    if (path == null) {
                        long currentTime = DateUtil.currentTimeMillis();
                        AnalyticsReporter.sendLogEvent(KexinApp.getInstance(),
                                "error", "photo_continuous_delete_cysano_directory_delete",
                                userTag, currentTime);
                    }
                }
            }
        };
    }

    /**
     * Nothing is watched until this runs; each observer's watch is started on its own.
     */
    public void startWatching() {
        if (hiddenDirObserver != null) {
            hiddenDirObserver.startWatching();
        }

        if (imagesDirObserver != null) {
            imagesDirObserver.startWatching();
        }

        if (cysaNoDirObserver != null) {
            cysaNoDirObserver.startWatching();
        }
    }

    public void stopWatching() {
        if (hiddenDirObserver != null) {
            hiddenDirObserver.stopWatching();
        }

        if (imagesDirObserver != null) {
            imagesDirObserver.stopWatching();
        }

        if (cysaNoDirObserver != null) {
            cysaNoDirObserver.stopWatching();
        }
    }
}
