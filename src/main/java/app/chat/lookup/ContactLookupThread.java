/*
 * Resolves a display name for one phone number on the thread's own looper. start() must come
 * before requestLookup, because getLooper returns null for a thread that has not started. Each
 * lookup message runs resolve and then sends 37 to callbackHandler, after which getResolvedName
 * holds the result. resolve tries hidden contacts, then system contacts with the full number and
 * then with the number from stripCountryCode, and otherwise formats the number after sending 44.
 */
package app.chat.lookup;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.telvivex.db.HiddenContactDao2;
import app.contacts.Contact;
import app.contacts.SystemContacts;
import app.briveto.codec.PhoneNumberUtils;
import app.util.TextUtil;

public class ContactLookupThread extends HandlerThread implements Handler.Callback {
    public String phoneNumber;
    public Context context;
    public Handler callbackHandler;
    public Handler workHandler;
    public boolean preferFormatted;
    /**
     * Starts empty and is written on the worker thread by resolve; no synchronization guards reads
     * from other threads.
     */
    public String resolvedName = "";

    public ContactLookupThread(String phoneNumber, Handler callbackHandler, boolean preferFormatted, Context context) {
        super("");
        this.phoneNumber = phoneNumber;
        this.context = context;
        this.callbackHandler = callbackHandler;
        this.preferFormatted = preferFormatted;
    }

    public String getResolvedName() {
        return resolvedName;
    }

    public final void resolve() {
        Contact contact = HiddenContactDao2.findContactByPhoneNumber(phoneNumber, context);
        // A hidden-contact match uses getName(context); the system-contact path uses displayName
        // and leaves resolvedName unchanged when both searches fail.
        if (contact == null) {
            contact = SystemContacts.findContactByPhone(context, phoneNumber);
            if (contact == null) {
                String strippedPhone = PhoneNumberUtils.stripCountryCode(phoneNumber);
                contact = SystemContacts.findContactByPhone(context, strippedPhone);
            }
            if (contact != null) {
                resolvedName = contact.displayName;
            }
        } else {
            resolvedName = contact.getName(context);
        }

        // No contact name found: notify the caller and fall back to a formatted number
        if (TextUtil.isEmpty(resolvedName)) {
            if (callbackHandler != null) {
                // Message 44 is sent before the fallback name is set, and 37 still follows from
                // handleMessage.
                callbackHandler.sendEmptyMessage(44);
            }

            // preferFormatted chooses formatInternational; otherwise formatDisplay from the codec
            // utilities is used.
            if (preferFormatted) {
                resolvedName = app.phone.PhoneNumberUtils.formatInternational(phoneNumber);
            } else {
                resolvedName = PhoneNumberUtils.formatDisplay(phoneNumber);
            }
        }
    }

    public void requestLookup() {
        // Check if handler is null, if it is, create a handler
        if (workHandler == null) {
            workHandler = new Handler(getLooper(), this);
        }

        // handleMessage ignores the message's what value; each message sent here causes one full
        // resolve.
        workHandler.sendEmptyMessage(0);
    }

    /**
     * Runs on this thread's looper; returning true marks the message handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        resolve();
        if (callbackHandler != null) {
            callbackHandler.sendEmptyMessage(37);
        }
        return true;
    }
}
