/*
 * Converts text into an encoded spelling, using LegacyCodec before Ice Cream Sandwich and
 * ModernCodec after, and trims the result. encodeOrPlaceholder uses the codecs' alternate encoding
 * and falls back to "#". toSortKey upper-cases the encode output.
 */
package app.util;

import android.os.Build;
import android.text.TextUtils;

public class TextCodec {

	public static String encode(String text) {
		StringBuffer sb = new StringBuffer();

		// Null input skips the codec and yields an empty string.
		if (text != null && text != "") {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				sb.append(LegacyCodec.encode(text));
			} else {
				sb.append(ModernCodec.encode(text));
			}
		}
		return sb.toString().trim();
	}

	public static String encodeOrPlaceholder(String text) {
		StringBuffer sb = new StringBuffer();

		if (text != null && text != "") {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				sb.append(LegacyCodec.encodeAlternate(text));
			} else {
				sb.append(ModernCodec.encodeAlternate(text));
			}
		}

		// The placeholder also covers null input and codec output that is empty.
		if (TextUtils.isEmpty(sb.toString())) {
			sb.append("#");
		}

		return sb.toString().trim();
	}

	/** the upper-case spelling a name is sorted and searched by (pinyin for Chinese) */
	public static String toSortKey(String name) {
		if (name == null) {
			return "";
		}
		// Locale.US keeps upper-casing independent of the device locale, for example the Turkish
		// dotted and dotless i.
		return encode(name).toUpperCase(java.util.Locale.US);
	}
}
