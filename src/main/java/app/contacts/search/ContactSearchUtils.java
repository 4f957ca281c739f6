/*
 * Static helpers for contact search screens. They build text with icons placed over markers, pick
 * the contacts whose name, sort key or phone number matches a keyword, derive the single index
 * letter used by alphabet bars, and check the app's distribution channel. Filtering splits each
 * upper-cased sort key on spaces into word initials and joined words, so a keyword can match
 * either form. getIndexLetter first reduces a name to its pinyin initial when useNativePinyin was
 * set at class load, and returns an uppercase ASCII letter or "#".
 */
package app.contacts.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.widget.TextView;

import app.contacts.Contact;
import app.contacts.ContactList;
import app.contacts.PhoneNumber2;
import app.util.LegacyCodec;
import app.util.ModernCodec;
import app.util.FileUtils;
import app.util.TextUtil;

import java.util.List;

public class ContactSearchUtils {

    // On API levels above 17 a name is reduced to its pinyin initial before indexing
    public static boolean useNativePinyin = false;

    static {
        // Build.VERSION.SDK is the API level as a string; parsing it once at class load fixes the
        // flag for the life of the process.
        int ver = Integer.parseInt(android.os.Build.VERSION.SDK);
        if (ver > android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            useNativePinyin = true;
        }
    }

    /**
     * Puts an icon in place of the leading "%s" and another one in place of the first "***".
     * 
     * @param keyword text starting with "%s" and containing "***"
     * @param iconId icon shown in place of the leading "%s"
     * @param iconIdInText icon shown in place of "***"
     * @param span click action attached to "***", may be null
     * @param context
     * @param textView gives the line height of the leading icon
     * @return the styled text, or null if the text does not fit
     */
    public static SpannableString createIconSpan(String keyword, int iconId, int iconIdInText,
            ClickableSpan span, Context context, TextView textView) {
        if (TextUtil.isEmpty(keyword) || context == null) {
            return null;
        }
        if (!keyword.startsWith("%s") || !keyword.contains("***")) {
            return null;
        }
        SpannableString spannableString = new SpannableString(keyword);
        try {
            // The leading "%s" (characters 0 to 2) becomes an icon one line of textView high. Any
            // failure here, such as a null textView, is swallowed and the text keeps "%s".
            Drawable fileTypeDrawable = context.getResources().getDrawable(iconId);
            int height = textView.getLineHeight();
            fileTypeDrawable.setBounds(0, 0, height, height);
            ImageSpan imgSpan = new ImageSpan(fileTypeDrawable, ImageSpan.ALIGN_BASELINE);
            spannableString.setSpan(imgSpan, 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
        }
        try {
            // The first "***" becomes the in-text icon and, if a span is given, is also made
            // clickable over the same three characters. For "%s tap *** to add", place is 7 and
            // the spans cover 7 to 10.
            int place = keyword.indexOf("***", 0);
            if (place != -1 && (place + 3) != -1) {
                ImageSpan imgSpan = new ImageSpan(context, iconIdInText, ImageSpan.ALIGN_BASELINE);
                spannableString.setSpan(imgSpan, place, place + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (span != null) {
                    spannableString.setSpan(span, place, place + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

        } catch (Exception e1) {
        }
        // Icon failures never turn the result into null; null comes only from the input checks
        // above.
        return spannableString;
    }

    /**
     * Works like the leading-icon half of createIconSpan. It returns null only for empty text, a
     * null context, or text that does not start with "%s".
     */
    public static SpannableString createIconPrefixSpan(String keyword, int iconId, Context context,
            TextView textView) {
    	if (TextUtil.isEmpty(keyword) || context == null) {
            return null;
        }
        if (!keyword.startsWith("%s")) {
        	return null;
        }
        SpannableString spannableString = new SpannableString(keyword);
        try {
            Drawable fileTypeDrawable = context.getResources().getDrawable(iconId);
            int height = textView.getLineHeight();
            fileTypeDrawable.setBounds(0, 0, height, height);
            ImageSpan imgSpan = new ImageSpan(fileTypeDrawable, ImageSpan.ALIGN_BASELINE);
            spannableString.setSpan(imgSpan, 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
        }
        return spannableString;
	}

	/**
     * 通过关键字过滤出符合条件的联系人
     * 
     * @param filteredContacts 保存结果的容器
     * @param keyword 关键字
     * @param rawContacts 待过滤的联系人
     */
    public static <T extends Contact> void filterContacts(List<T> filteredContacts, String keyword,
            List<T> rawContacts) {
        if (null == rawContacts || null == keyword) {
            return;
        }

        // Results are appended and filteredContacts is not cleared first. Each contact needs a
        // non-null sortKey, displayName and numbers list.
        String upperKeyword = keyword.toUpperCase();
        for (T contact : rawContacts) {
            String pinyinName = contact.sortKey.toUpperCase();
            // For sort key "zhang san", zm is "ZS" and quanpin is "ZHANGSAN"; keyword "zs" matches
            // the initials and "angs" matches only the joined form. Empty parts from repeated
            // spaces are skipped so charAt(0) never fails.
            String[] nameParts = pinyinName.split(" ");

            String zm = "";
            String quanpin = "";
            for (int i = 0; i < nameParts.length; i++) {
                if (TextUtil.isEmpty(nameParts[i])) {
                    continue;
                }
                zm += nameParts[i].charAt(0);
                quanpin += nameParts[i];
            }

            // The else-if adds a contact at most once even when several forms match; display name
            // and numbers are compared case-sensitively with the keyword as typed.
            if (zm.contains(upperKeyword)) { // initials of the sort key
                filteredContacts.add(contact);
            } else if (contact.displayName.contains(keyword)
                    || pinyinName.contains(upperKeyword)
                    || quanpin.contains(upperKeyword)
                    || ContactSearchUtils.containsPhoneNumber(contact, keyword)) { // name, full sort key or number
                filteredContacts.add(contact);
            }
        }
    }

    /**
     * 通过关键字过滤出符合条件的联系人
     * 
     * @param filteredContacts 保存结果的容器
     * @param keyword 关键字
     * @param rawContacts 待过滤的联系人
     */
    public static void filterContactList(List<Contact> filteredContacts, String keyword,
            ContactList rawContacts) {
        if (null == rawContacts || null == keyword) {
            return;
        }

        // Uses the same matching as filterContacts, over a ContactList instead of a generic list.
        String upperKeyword = keyword.toUpperCase();
        for (Contact contact : rawContacts) {
            String pinyinName = contact.sortKey.toUpperCase();
            String[] nameParts = pinyinName.split(" ");

            String zm = "";
            String quanpin = "";
            for (int i = 0; i < nameParts.length; i++) {
                if (TextUtil.isEmpty(nameParts[i])) {
                    continue;
                }
                zm += nameParts[i].charAt(0);
                quanpin += nameParts[i];
            }

            if (zm.contains(upperKeyword)) { // initials of the sort key
                filteredContacts.add(contact);
            } else if (contact.displayName.contains(keyword)
                    || pinyinName.contains(upperKeyword)
                    || quanpin.contains(upperKeyword)
                    || ContactSearchUtils.containsPhoneNumber(contact, keyword)) { // name, full sort key or number
                filteredContacts.add(contact);
            }
        }
    }

    /**
     * Plain substring test on each stored number with no normalization, so "5551" does not match
     * "555-1234". It returns on the first hit.
     */
    public static boolean containsPhoneNumber(Contact contact, String keyword) {
        for (PhoneNumber2 number : contact.numbers) {
            if (number.number.contains(keyword)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 获取索引字符，是就取大写英文字母，否则取'#'
     * 
     * @param name 要获取的名字
     * @return 索引字符
     */
    public static String getIndexLetter(String name) {
        // When useNativePinyin is set, the name is first cut to a one-character initial or "#", so
        // the checks below see a single character.
        if (useNativePinyin) {
            name = toPinyinInitial(name);
        }

        if (name != null) {
            name = name.trim();
            if (!"".equals(name)) {
                char ch = name.charAt(0);
                // Anything but an ASCII letter, such as a digit or a character from another
                // script, gives "#".
                if (!((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z'))) {
                    return "#";
                }

                if (ch >= 'a' && ch <= 'z') {
                    // Subtracting 32 turns a lowercase ASCII letter into its uppercase form: 'b'
                    // (98) becomes 'B' (66).
                    ch -= 32;
                }

                return ch + "";
            }
        }
        return "#";
    }

    /**
     * Upper-cases the name and keeps its first character, returning an ASCII letter as is.
     * Anything else is converted by LegacyCodec below API 14 or by ModernCodec otherwise, and the
     * first character of that result is returned, or "#" when the result is empty. For "anna" the
     * result is "A" with no conversion.
     */
    public static String toPinyinInitial(String name) {
        if (TextUtil.isEmpty(name)) {
            return "#";
        }
        name = name.toUpperCase();
        name = name.substring(0, 1);
        if (!TextUtil.isEmpty(name) && name.charAt(0) >= 'A' && name.charAt(0) <= 'Z') {
            return name;
        }
        String zm = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            zm = LegacyCodec.toPinyin(name);
            if (TextUtil.isEmpty(zm)) {
                return "#";
            } else {
                return zm.substring(0, 1);
            }
        } else {
            zm = ModernCodec.toPinyin(name);
            if (TextUtil.isEmpty(zm)) {
                return "#";
            } else {
                return zm.substring(0, 1);
            }
        }
    }

    /**
     * Returns false only when the channel equals one of the two names; the literals are the
     * receivers of equals, so a null channel returns true.
     */
    public static boolean isNotGooglePlay(Context context) {
        String version = FileUtils.getChannel(context);
        if (("GooglePlay".equals(version)) || ("sanxing".equals(version))) {
            return false;
        } else {
            return true;
        }
    }

	/**
	 * Runs the same channel test as isNotGooglePlay.
	 */
	public static boolean isNotGooglePlayVersion(Context context) {
		String version = FileUtils.getChannel(context);
        if (("GooglePlay".equals(version)) || ("sanxing".equals(version))) {
            return false;
        } else {
            return true;
        }
	}

}
