/*
 * Deletes the non-VoIP call log rows that CallLogDao returns for a timestamp, one row at a time.
 */
package app.call.media;

import android.content.Context;

import app.callhistory.CallRecord;
import app.contacts.Contact;
import app.telvivex.db.CallLogDao;

import java.util.LinkedList;

public class CallRecordCleaner {
    /**
     * Only context and timestamp reach the lookup; a null context returns before any database
     * work, and a null or empty list deletes nothing.
     */
    public void deleteCallRecords(Context context, Contact contact, long timestamp, boolean isRecurring) {
        if (context == null) {
            return;
        }

        LinkedList<CallRecord> callRecords = CallLogDao.getNonVoipCallsByContact(timestamp, context);
        if (callRecords != null && callRecords.size() > 0) {
            // Each pass deletes the head record by its callId and then drops it from the local
            // list, so the loop ends after a delete has been issued for every returned record.
            while (callRecords.size() > 0) {
                CallRecord record = callRecords.get(0);
                CallLogDao.deleteById(record.callId, context);
                callRecords.remove(0);
            }
        }
    }
}
