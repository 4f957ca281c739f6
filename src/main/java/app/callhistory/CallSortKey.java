/*
 * Pairs a payload with a category, sequence and sortKey; compareTo reverses the key comparison, so
 * sorting puts larger sortKey strings first.
 */
package app.callhistory;

import java.io.Serializable;

public class CallSortKey implements Comparable<CallSortKey>, Serializable {
    private static final long serialVersionUID = 4515605490632371479L;
    public String sortKey;
    public Object payload;
    public int category;
    public int sequence;

    @Override
    public int compareTo(CallSortKey another) {
        return another.sortKey.compareTo(this.sortKey);
    }
}
