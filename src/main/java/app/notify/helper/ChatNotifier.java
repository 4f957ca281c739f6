/*
 * Shows a SearchPopup that is created on first use and then reused, either with a listener or with
 * an on/off option.
 */
package app.notify.helper;

import android.content.Context;

import j.a.a.k.i.callback.PhoneSelectListener;
import app.ui.search.SearchPopup;

public class ChatNotifier {
    public SearchPopup notifier;


    public void showNotification(Context context, PhoneSelectListener listener) {
        // The context matters only on the first call to either method; later contexts are ignored
        // while the popup exists.
        if (notifier == null) {
            notifier = new SearchPopup(context);
        }

        notifier.setListener(listener);
        notifier.showPopup();
    }

    public void setNotifyEnabled(Context context, boolean enable) {
        if (notifier == null) {
            notifier = new SearchPopup(context);
        }

        notifier.showPopupWithOption(enable);
    }
}
