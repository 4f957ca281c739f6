package app.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

/**
 * Spells names for sorting and searching: each Chinese character as its (first) pinyin reading in
 * upper case, other characters as they are (letters upper-cased).
 */
public class ModernCodec {

    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    /** the pinyin of a character, or null when it is not a Chinese character */
    static String pinyinOf(char c) {
        if (c < 128) {
            return null;
        }
        try {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            return readings == null || readings.length == 0 ? null : readings[0];
        } catch (Exception e) {
            return null;
        }
    }

    /** the whole spelling run together: "张三a" gives "ZHANGSANA" */
    public static String toPinyin(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String py = pinyinOf(c);
            sb.append(py != null ? py : String.valueOf(Character.toUpperCase(c)));
        }
        return sb.toString();
    }

    /**
     * Syllables apart: each Chinese character's pinyin as a word, the other characters kept
     * together ("我们we" gives "WO MEN WE").
     */
    public static String encode(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean lastWasPinyin = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String py = pinyinOf(c);
            if (py != null) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(py);
                lastWasPinyin = true;
            } else {
                if (lastWasPinyin) {
                    sb.append(' ');
                }
                sb.append(Character.toUpperCase(c));
                lastWasPinyin = false;
            }
        }
        return sb.toString();
    }

    /** the initials: the first letter of each Chinese character's pinyin, other letters as they are */
    public static String encodeAlternate(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String py = pinyinOf(c);
            if (py != null) {
                sb.append(py.charAt(0));
            } else if (Character.isLetterOrDigit(c)) {
                sb.append(Character.toUpperCase(c));
            }
        }
        return sb.toString();
    }
}
