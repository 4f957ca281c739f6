package app.chat.util;

/**
 * Stateless helper that replaces several search strings in one left-to-right pass, optionally
 * repeating whole passes until nothing matches.
 */
public class StringReplacer {
	
	
	/**
     * <p>
     * Replaces all occurrences of Strings within another String.
     * </p>
     * 
     * <pre>
     * replaceEach(null, *, *) = null
     * replaceEach("", *, *) = ""
     * replaceEach("aba", null, null) = "aba"
     * replaceEach("aba", new String[0], null) = "aba"
     * replaceEach("aba", null, new String[0]) = "aba"
     * replaceEach("aba", new String[]{"a"}, null) = "aba"
     * replaceEach("aba", new String[]{"a"}, new String[]{""}) = "b"
     * replaceEach("aba", new String[]{null}, new String[]{"a"}) = "aba"
     * replaceEach("abcde", new String[]{"ab", "d"}, new String[]{"w", "t"}) = "wcte"
     *                                                                                 (example of how it does 
     * not repeat)
     * replaceEach("abcde", new String[]{"ab", "d"}, new String[]{"d", "t"}) = "dcte"
     * </pre>
     * 
     * @param text
     *            text to search and replace in, no-op if null
     * @param searchList
     *            the Strings to search for, no-op if null
     * @param replacementList
     *            the Strings to replace them with, no-op if null
     * @return the text with any replacements processed, <code>null</code> if null String input
     * @throws java.lang.IllegalArgumentException
     *             if the lengths of the arrays are not the same (null is ok, and/or size 0)
     */
    public static String replaceEach(String text, String[] searchList, String[] replacementList) {
        return replaceEachRepeated(text, searchList, replacementList, false, 0);
    }

    /**
     * <p>
     * Replaces all occurrences of Strings within another String.
     * </p>
     * 
     * @param text
     *            text to search and replace in, no-op if null
     * @param searchList
     *            the Strings to search for, no-op if null
     * @param replacementList
     *            the Strings to replace them with, no-op if null
     * @param repeat
     *            if true, then replace repeatedly until there are no more possible replacements or timeToLive < 0
     * @param timeToLive
     *            - if less than 0 then there is a circular reference and endless loop
     * @return the text with any replacements processed, <code>null</code> if null String input
     * @throws java.lang.IllegalStateException
     *             if the search is repeating and there is an endless loop due to outputs of one being inputs to another
     * @throws java.lang.IllegalArgumentException
     *             if the lengths of the arrays are not the same (null is ok, and/or size 0)
     */
    public static String replaceEachRepeated(String text, String[] searchList, String[] replacementList, boolean repeat, int timeToLive) {

    	// Any null or empty input returns the text unchanged. This check runs before the
    	// timeToLive check, so a repeat pass that ends in an empty string returns instead of
    	// throwing.
    	if (text == null || text.length() == 0 || searchList == null || searchList.length == 0 || replacementList == null || replacementList.length == 0) {
            return text;
        }
        
        // if recursing, this shouldn't be less than 0
        if (timeToLive < 0) {
        	// A repeat call recurses with timeToLive - 1 until a pass finds no match. Starting at
        	// 2 allows at most three passes that replace something, and the fourth call throws.
        	throw new IllegalStateException("Aborting to protect against StackOverflowError - "
        			+ "output of one loop is the input of another");
        }

        final int searchLength = searchList.length;
        final int replacementLength = replacementList.length;

        // make sure lengths are ok, these need to be equal
        if (searchLength != replacementLength) {
            throw new IllegalArgumentException("Search and Replace array lengths don't match: "
                + searchLength
                + " vs "
                + replacementLength);
        }
        
        // keep track of which still have matches 
        final boolean[] noMoreMatchesForReplIndex = new boolean[searchLength];

        // index on index that the match was found
        int textIndex = -1;
        int replaceIndex = -1;
        int tempIndex = -1;
        
        // index of replace array that will replace the search string found
        // NOTE: logic duplicated below START
        for (int i = 0; i < searchLength; i++) {
            // Empty search strings are skipped because indexOf("") matches at the start position.
            // start would then never advance, and the loop would never end.
            if (noMoreMatchesForReplIndex[i] || searchList[i] == null 
                    || searchList[i].length() == 0 || replacementList[i] == null) {
                continue;
            }
            tempIndex = text.indexOf(searchList[i]);

            // see if we need to keep searching for this
            if (tempIndex == -1) {
                noMoreMatchesForReplIndex[i] = true;
            } else {
                // The leftmost match wins. On a tie the lower array index wins, because the
                // comparison is strict.
                if (textIndex == -1 || tempIndex < textIndex) {
                    textIndex = tempIndex;
                    replaceIndex = i;
                }
            }
        }
        // NOTE: logic mostly below END

        // no search strings found, we are done
        if (textIndex == -1) {
            return text;
        }

        int start = 0;

        // get a good guess on the size of the result buffer so it doesnt have to double if it goes over a bit
        int increase = 0;

        // count the replacement text elements that are larger than their corresponding text being replaced
        for (int i = 0; i < searchList.length; i++) {
            if (searchList[i] == null || replacementList[i] == null) {
                continue;
            }
            int greater = replacementList[i].length() - searchList[i].length();
            if (greater > 0) {
                increase += 3 * greater; // assume 3 matches
            }
        }
        // have upper-bound at 20% increase, then let Java take over
        increase = Math.min(increase, text.length() / 5);

        // Example: a 100-char text with the pair "a" -> "xyz" adds 3 * 2 = 6, which is under the
        // cap of 100 / 5 = 20, so the capacity is 106.
        final StringBuilder buf = new StringBuilder(text.length() + increase);

        while (textIndex != -1) {

            for (int i = start; i < textIndex; i++) {
                buf.append(text.charAt(i));
            }
            buf.append(replacementList[replaceIndex]);

            // Skipping past the matched text means replacement output is never rescanned in the
            // same pass. That is why {"ab","d"} -> {"d","t"} on "abcde" gives "dcte" and not
            // "tcte".
            start = textIndex + searchList[replaceIndex].length();

            textIndex = -1;
            replaceIndex = -1;
            tempIndex = -1;
            // find the next earliest match
            // NOTE: logic mostly duplicated above START
            for (int i = 0; i < searchLength; i++) {
                if (noMoreMatchesForReplIndex[i] || searchList[i] == null 
                        || searchList[i].length() == 0 || replacementList[i] == null) {
                    continue;
                }
                tempIndex = text.indexOf(searchList[i], start);

                // see if we need to keep searching for this
                if (tempIndex == -1) {
                    noMoreMatchesForReplIndex[i] = true;
                } else {
                    if (textIndex == -1 || tempIndex < textIndex) {
                        textIndex = tempIndex;
                        replaceIndex = i;
                    }
                }
            }
            // NOTE: logic duplicated above END
            
        }
        final int textLength = text.length();
        for (int i = start; i < textLength; i++) {
            buf.append(text.charAt(i));
        }
        final String result = buf.toString();
        if (!repeat) {
            return result;
        }

        // Each pass runs on the whole previous result, so one replacement's output can feed
        // another search string.
        return replaceEachRepeated(result, searchList, replacementList, repeat, timeToLive - 1);
    }

}
