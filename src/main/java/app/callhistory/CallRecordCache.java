/*
 * A linked list of call records whose constructor creates indexMap, a String-to-Long map, and lets
 * SystemContacts.fillDisplayNameToPhotoId fill it from the given context.
 */
package app.callhistory;

import android.content.Context;

import app.contacts.SystemContacts;

import java.util.HashMap;
import java.util.LinkedList;

public class CallRecordCache extends LinkedList<CallRecord> {

    private static final long serialVersionUID = 1L;

    public HashMap<String, Long> indexMap;

    public CallRecordCache(Context context) {

        if (indexMap == null) {
            indexMap = new HashMap<>();
        } else {
            indexMap.clear();
        }
        SystemContacts.fillDisplayNameToPhotoId(context, indexMap);

    }

}
