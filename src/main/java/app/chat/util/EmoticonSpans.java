/*
 * Turns chat text that contains six-character smiley codes, each a backslash plus five characters,
 * into spannable text and search snippets. Codes are found either by scanning the text against
 * SmileyHelper.smileyKeys or from a comma-separated list of start offsets such as extractCodes
 * produces. Each recognised code gets an ImageSpan whose drawable comes from
 * SmileyHelper.smileyCodeMap. For search results, findEmoticonRange chooses a window around a hit
 * without cutting a code, highlightRange cuts a snippet described by a ChatNotifyInfo, and
 * applyHighlight colours the first case-insensitive match of the query in it.
 */
package app.chat.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;

import java.util.HashMap;

import ws.cysano.burnerline.R;

public class EmoticonSpans {
    /**
     * True when wholeText contains queryTerm, except that the pair typeIndex 0 and indexInOnes 2
     * never matches.
     */
    public static boolean matchesSearch(String queryTerm, String wholeText,
                                        int typeIndex, int indexInOnes) {
        return wholeText.contains(queryTerm) && (typeIndex != 0 || indexInOnes != 2);
    }

    /**
     * indexs lists code start offsets in text. Null or empty means there are no offsets, so the
     * first occurrence of query is accepted as it is. Returns null when no acceptable occurrence
     * exists.
     */
    public static ChatNotifyInfo findEmoticonRange(Context context,
                                                   String text, String indexs, String query) {
        boolean isEncrypt = false;
        String[] emoticons = null;
        if (indexs != null && !"".equals(indexs)) {
            isEncrypt = false;
            emoticons = indexs.split(",");
        } else {
            isEncrypt = true;
            SpannableString decodedText = new SpannableString(text);
        }

        int int4 = 0;
        int found = 0;
        int j = 0;
        // Each pass looks for query at or after int4. A hit inside a code moves int4 past that
        // code and searches again. A hit before code j, or after the last code, ends the search
        // with found set to 1.
        while (int4 < text.length()) {
            int4 = text.indexOf(query, int4);
            if (int4 == -1) {
                break;
            }
            if (isEncrypt) {
                found = 1;
            } else {
                // j keeps its position from the previous search
                for (; j < emoticons.length; ++j) {
                    if (int4 < Integer.parseInt(emoticons[j])) {
                        found = 1;
                        break;
                    }

                    if (int4 >= Integer.parseInt(emoticons[j])
                            && int4 < Integer.parseInt(emoticons[j]) + 6) {
                        // the match lies inside an emoticon code, search again behind it
                        int4 = Integer.parseInt(emoticons[j]) + 6;
                        break;
                    }

                    if ((j == emoticons.length - 1 && int4 >= Integer
                            .parseInt(emoticons[j]) + 6)) {
                        j = emoticons.length - 1;
                        found = 1;
                        break;
                    }
                }
            }

            // found is still 0 only after a hit inside a code, so the outer loop retries from the
            // moved int4. An int4 at or past the end of the text ends the loop, and the method
            // then returns null.
            if (found != 1) {
                continue;
            }
            break;
        }

        int startschoolbasedtext = 0;
        int endschoolbasedtext = 0;
        if (found != 0) {
            if (isEncrypt) {
                startschoolbasedtext = 0;
                endschoolbasedtext = 0;
            } else {
                // The span of the first code, used when j is 0 to keep the window edges off that
                // code.
                startschoolbasedtext = Integer.parseInt(emoticons[0]);
                endschoolbasedtext = Integer.parseInt(emoticons[0]) + 6;
            }

            System.out.println("i=" + int4);

            // pinned records that the hit starts more than six characters in. It stays true even
            // if firstindex later moves to a code start.
            boolean pinned = false;
            int firstindex = 0;
            // The window starts six characters before the hit. If that start falls in (start,
            // start + 6] of the code before j, it moves back to that code's start. Example:
            // offsets 3,20 and a hit at 12 give 6, which lies in (3, 9], so firstindex becomes 3.
            if (int4 > 6) {
                firstindex = int4 - 6;
                pinned = true;

                if (!isEncrypt && j > 0) {
                    if (firstindex > Integer.parseInt(emoticons[j - 1])
                            && firstindex <= Integer
                            .parseInt(emoticons[j - 1])
                            + 6) {
                        firstindex = Integer.parseInt(emoticons[j - 1]);
                    } else {
                        firstindex = int4 - 6;
                    }
                } else if (!isEncrypt && j == 0) {
                    if (firstindex > startschoolbasedtext
                            && firstindex <= endschoolbasedtext) {
                        firstindex = Integer.parseInt(emoticons[0]);
                    } else {
                        firstindex = int4 - 6;
                    }
                }
            }
            boolean read = false;
            int secondindex = text.length();
            // The window ends six characters after the hit, but only when the hit ends more than
            // six before the end of the text. lastindex is that end. If lastindex lands
            // in (start, start + 6] of code j, the end moves to that code's start.
            // startConbasedText holds the end of code j and endConbasedText its start.
            if (int4 + query.length() < secondindex - 6) {
                // Example: text length 40, query length 2 and a hit at 14 with j = 1 at offset 20
                // give lastindex 22. That lies in (20, 26], so secondindex becomes 20.
                secondindex = int4 + query.length() + 6;
                int lastindex = secondindex;
                read = true;
                int startConbasedText = 0;
                int endConbasedText = 0;
                if (j > 0) {
                    startConbasedText = Integer.parseInt(emoticons[j]) + 6;
                    endConbasedText = Integer.parseInt(emoticons[j]);
                }
                if (!isEncrypt && j > 0 && lastindex > endConbasedText
                        && lastindex <= startConbasedText) {
                    secondindex = Integer.parseInt(emoticons[j]);
                } else if (!isEncrypt && j == 0) {
                    if (lastindex > startschoolbasedtext
                            && lastindex <= endschoolbasedtext) {
                        secondindex = Integer.parseInt(emoticons[0]);
                    }
                }
            }

            // index is the first occurrence of query anywhere in the text, which is not
            // necessarily the hit int4 that the window was built around.
            int index = text.indexOf(query);
            return new ChatNotifyInfo(firstindex, secondindex, pinned, read,
                    index);
        } else {
            return null;
        }
    }

    /**
     * Scans decodeString itself for codes instead of using an offset list. A code needs all five
     * characters after the backslash, so i + 5 must still fall inside the text.
     */
    public static SpannableString applyImageSpans(Context context,
                                                  String decodeString) {
        char[] ch = decodeString.toCharArray();
        SpannableString retString = new SpannableString(decodeString);
        int i = 0;
        while (i < ch.length) {
            boolean isEmoji = false;
            // a smiley code is a backslash followed by five characters
            if (ch[i] == '\\' && i + 5 < ch.length) {
                StringBuffer strBuf = new StringBuffer();
                for (int j = 1; j < 6; j++) {
                    strBuf.append(ch[i + j]);
                }

                // A code counts only if its five characters appear in smileyKeys. Its drawable is
                // then looked up under the form with the backslash in smileyCodeMap, and a missing
                // entry leaves the code as plain text.
                for (String smileyKey : SmileyHelper.smileyKeys) {
                    if (smileyKey.equals(strBuf.toString())) {
                        isEmoji = true;
                        break;
                    } else {
                        isEmoji = false;
                    }
                }

                if (isEmoji) {
                    String key = "\\" + strBuf.toString();
                    if (key != null
                            && SmileyHelper.smileyCodeMap.containsKey(key)) {
                        Integer value = SmileyHelper.smileyCodeMap.get(key);
                        retString.setSpan(new ImageSpan(context, value, ImageSpan.ALIGN_BOTTOM),
                                i, i + 6,
                                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            // A recognised code is skipped whole, so its characters are not scanned again. Any
            // other character advances the scan by one.
            if (isEmoji) {
                i += 6;
            } else {
                i++;
            }
        }
        return retString;
    }

    /**
     * Uses the offsets in emoticons instead of scanning. Each offset must start a six-character
     * code present in smileyCodeMap to get a span. The first offset outside the text stops
     * processing but keeps spans already set. A non-numeric entry, such as the empty piece in
     * "3,,9", makes Integer.parseInt throw NumberFormatException, while a trailing comma is
     * dropped by split.
     */
    public static SpannableString buildEmoticonSpans(Context context,
                                                     String text, String emoticons) {
        SpannableString ss = new SpannableString(text);

        if (text.length() == 0) {
            return ss;
        }

        if ((emoticons == null) || ("".equals(emoticons.trim()))) {
            return ss;
        }

        String[] startindexs = emoticons.split(",");

        for (int i = 0; i < startindexs.length; i++) {
            int j = Integer.parseInt(startindexs[i]);
            int k = j + 6;

            // 如果表情图片的索引超过了text的长度，则返回ss
            if ((j < 0) || (k > text.length())) {
                return ss;
            } else {
                String key = text.substring(j, k);
                if (key != null && SmileyHelper.smileyCodeMap.containsKey(key)) {
                    Integer value = SmileyHelper.smileyCodeMap.get(key);
                    ss.setSpan(new ImageSpan(context, value, ImageSpan.ALIGN_BOTTOM), j, k,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
        }

        return ss;
    }

    /**
     * Same as buildEmoticonSpans, but each drawable is given px by px bounds, so the image size
     * follows px instead of the drawable's own size.
     */
    public static SpannableString buildSizedEmoticonSpans(Context context,
                                                          String text, String emoticons, int px) {
        SpannableString ss = new SpannableString(text);
        if (text.length() == 0) {
            return ss;
        }

        if ((emoticons == null) || ("".equals(emoticons.trim()))) {
            return ss;
        }

        String[] startindexs = emoticons.split(",");

        for (int i = 0; i < startindexs.length; i++) {
            int j = Integer.parseInt(startindexs[i]);
            int k = j + 6;

            // 如果表情图片的索引超过了text的长度，则返回ss
            if ((j < 0) || (k > text.length())) {
                return ss;
            } else {
                String key = text.substring(j, k);
                if (key != null && SmileyHelper.smileyCodeMap.containsKey(key)) {
                    Integer value = SmileyHelper.smileyCodeMap.get(key);
                    Drawable d = context.getResources().getDrawable(value);
                    d.setBounds(0, 0, px, px);
                    ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
                    ss.setSpan(span, j, k, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
        }

        return ss;
    }

    public static HashMap<Integer, String> extractCodes(String text) {
        // Removes all \\codes from the text; key 1 holds the cleaned text, key 2 their comma separated positions
        HashMap<Integer, String> ret = new HashMap<Integer, String>();
        String text2 = new String(text);
        StringBuffer buf = new StringBuffer();
        char[] ch = text.toCharArray();
        int i = 0;
        while (i < ch.length) {
            boolean isEmoji = false;
            if (ch[i] == '\\' && i + 5 < ch.length) {
                StringBuffer strBuf = new StringBuffer();
                for (int j = 1; j < 6; j++) {
                    strBuf.append(ch[i + j]);
                }

                for (String smileyKey : SmileyHelper.smileyKeys) {
                    if (smileyKey.equals(strBuf.toString())) {
                        isEmoji = true;
                        break;
                    } else {
                        isEmoji = false;
                    }
                }
                if (isEmoji) {
                    String s = strBuf.toString();
                    // Offsets are positions in the input text before any removal, and each is
                    // followed by a comma. For example, "hi" followed by one recognised code gives
                    // "2," under key 2.
                    buf.append(i);
                    buf.append(",");
                    // replace removes every copy of the code at once. Later copies are still found
                    // in ch, so their offsets are recorded too.
                    text2 = text2.replace("\\" + s, "");
                }
            }

            if (isEmoji) {
                i += 6;
            } else {
                i++;
            }
        }
        ret.put(1, text2);
        ret.put(2, buf.toString());
        return ret;
    }

    /**
     * Tries the query in lower and upper case against the text in lower and upper case, returning
     * on the first match. The exclusion of categoryIndex 0 with indexInCategory 2 from
     * matchesSearch applies to all four tries.
     */
    public static boolean matchesIgnoreCase(String queryTerm, String wholeText,
                                            int categoryIndex, int indexInCategory) {
        String LowerCaseWholeText = wholeText.toLowerCase();
        String WholeText = wholeText.toUpperCase();

        String queryTerm_l = queryTerm.toLowerCase();
        String queryTerm_u = queryTerm.toUpperCase();

        boolean ret = matchesSearch(queryTerm_l, LowerCaseWholeText,
                categoryIndex, indexInCategory);
        if (ret) {
            return ret;
        }
        ret = matchesSearch(queryTerm_l, WholeText, categoryIndex,
                indexInCategory);
        if (ret) {
            return ret;
        }
        ret = matchesSearch(queryTerm_u, LowerCaseWholeText, categoryIndex,
                indexInCategory);
        if (ret) {
            return ret;
        }
        ret = matchesSearch(queryTerm_u, WholeText, categoryIndex, indexInCategory);
        if (ret) {
            return ret;
        }

        return ret;
    }

    /**
     * Cuts text from curInfo.type up to curInfo.index. A leading "..." is added when read is set
     * and the cut does not start at 0, and a trailing "..." when pinned is set. Image spans and
     * the highlight are computed on this snippet, so their offsets include the leading ellipsis.
     */
    public static SpannableString highlightRange(ChatNotifyInfo curInfo,
                                                 String text, Context context, String searchWord) {
        StringBuffer sb = new StringBuffer();
        if (curInfo.read && curInfo.type != 0) {
            sb.append("...");
        }
        sb.append(text.substring(curInfo.type, curInfo.index));
        if (curInfo.pinned) {
            sb.append("...");
        }
        SpannableString ss = applyImageSpans(context, sb.toString());
        return applyHighlight(context, sb.toString(), searchWord, ss, curInfo);
    }

    /**
     * Colours only the first match, and enabled selects lower-case or upper-case comparison.
     * highlightRange builds retVal and textWithEmoticons from the same string, so the length check
     * compares matching offsets.
     */
    public static SpannableString applyHighlight(Context context, String textWithEmoticons, String queryTerm, SpannableString retVal, ChatNotifyInfo curInfo) {
        int searchStart = 0;
        if (curInfo.enabled) {
            searchStart = textWithEmoticons.toLowerCase().indexOf(queryTerm.toLowerCase());
        } else {
            searchStart = textWithEmoticons.toUpperCase().indexOf(queryTerm.toUpperCase());
        }
        if (searchStart + queryTerm.length() > retVal.length()) { // highlight would run past the end of the text
            return retVal;
        }
        if (searchStart < 0) { // search term not found
            return retVal;
        }

        retVal.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_3095fc)),
                searchStart,
                searchStart + queryTerm.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        return retVal;
    }
}
