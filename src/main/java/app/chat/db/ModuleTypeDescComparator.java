/*
 * Orders file tasks by descending moduleType. A null on either side counts as equal, so such pairs
 * keep no defined order.
 */
package app.chat.db;

import java.util.Comparator;

public class ModuleTypeDescComparator implements Comparator<ChatFileTask> {
    @Override
    public int compare(ChatFileTask arg1Record, ChatFileTask arg2Record) {
        if (arg1Record == null || arg2Record == null) {
            return 0;
        }

        if (arg1Record.moduleType < arg2Record.moduleType) {
            return 1;
        } else if (arg1Record.moduleType > arg2Record.moduleType) {
            return -1;
        }
        return 0;
    }
}
