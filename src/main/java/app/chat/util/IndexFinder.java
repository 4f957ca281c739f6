package app.chat.util;

import java.util.ArrayList;

public class IndexFinder {
    /**
     * Finds the position of subStr Strings within str.
     * 
     * @param str the text to search in
     * @param subStr the text to search for
     * @return ArrayList<Integer> having items as the index of substrings within str.
     */
    public static ArrayList<Integer> indicesOf(String str, String subStr) {
        int fromIndex = 0;
        int tempIndex = 0;
        ArrayList<Integer> indexArrayList = new ArrayList<Integer>();
        tempIndex = str.indexOf(subStr, fromIndex);
        while (-1 != tempIndex) {
            indexArrayList.add(tempIndex);
            // Matches do not overlap: "aaaa" with "aa" gives 0 and 2. subStr must not be empty,
            // since the next search starts subStr.length() past the last hit.
            fromIndex = tempIndex + subStr.length();
            tempIndex = str.indexOf(subStr, fromIndex);
        }
        return indexArrayList;
    }
}
