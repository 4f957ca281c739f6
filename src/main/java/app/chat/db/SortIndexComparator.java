/*
 * Orders file tasks by ascending sortIndex. Each comparison first re-runs parseSortIndexes on both
 * tasks, rewriting their sortIndex and subIndex; subIndex does not affect the order, and null
 * counts as equal.
 */
package app.chat.db;

import java.util.Comparator;

public class SortIndexComparator implements Comparator<ChatFileTask> {
    @Override
    public int compare(ChatFileTask left, ChatFileTask right) {
        if (left == null || right == null) {
            return 0;
        }
        left.parseSortIndexes();
        right.parseSortIndexes();
        if (left.sortIndex < right.sortIndex) {
            return -1;
        } else if (left.sortIndex > right.sortIndex) {
            return 1;
        }
        return 0;
    }
}
