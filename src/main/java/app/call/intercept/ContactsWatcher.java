/*
 * Holds a ContentObserver aimed at the system contacts URI together with the current session.
 * Construction creates the observer and records ContactsContract.Contacts.CONTENT_URI without
 * registering them, and onResume and onPause do nothing.
 */
package app.call.intercept;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;

import app.session.UserSession;
import app.util.AppStateUtil;
import app.util.Logger;

public class ContactsWatcher {

    public Context context;
    public static int instanceCount = 0;
    public ContactsObserver observer;
    public Uri contactsUri;
    public UserSession session;

    public ContactsWatcher(Context context) {
        this.context = context;
        initObservers();
    }

    public void onResume() {

    }

    public void onPause() {

    }

    public class ContactsObserver extends ContentObserver {

        public Context context;

        public ContactsObserver(Context context, Handler handler) {
            super(handler);
            this.context = context;
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Defers to ContentObserver, whose default does not deliver changes the app caused
            // itself.
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {

            Logger.logInfo("ContactsManager", "--------------------contacts-----onChange----------");

            // The only work on a contacts change is logging, and that happens only when the
            // process is not in the background.
            if (!AppStateUtil.isProcessInBackground(context, "ContactsManager")) {
                Logger.logInfo("ContactsManager", "--------------------可信在前台，不处理联系人库表的变化,-----onChange----------");
            }
        }

    }

    public final void initObservers() {
        // new Handler() binds to the constructing thread's Looper, so the watcher must be built on
        // a thread that has one, and onChange callbacks are dispatched there.
        observer = new ContactsObserver(context, new Handler());
        contactsUri = ContactsContract.Contacts.CONTENT_URI;
        session = UserSession.getOrCreate(context);
    }

}
