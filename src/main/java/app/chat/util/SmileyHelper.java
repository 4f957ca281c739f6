/*
 * Maps smiley escape codes to drawable ids and builds a regex that finds the app's smiley strings
 * in text. smileyIcons, smileyCodes and the layout tables are parallel static arrays. When the
 * class loads, a static block pairs smileyCodes[i] with smileyIcons[i] into smileyCodeMap. The
 * instance reads its strings from R.array.smiley_array and compiles them into smileyPattern. init
 * must run with a Context before getInstance, which returns null until then, and each init
 * replaces the earlier instance.
 */
package app.chat.util;

import android.content.Context;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.regex.Pattern;

import ws.cysano.burnerline.R;

public class SmileyHelper {
	/**
	 * Holds the application context rather than the one passed in, so the static instance keeps no
	 * reference to the caller's context.
	 */
	public final Context appContext;

	public final String[] smileyTexts;
	public final Pattern smileyPattern;

	/**
	 * Holds 59 entries: faces 1 to 20, delete, faces 21 to 40, delete, faces 41 to 57. Index i
	 * must stay aligned with smileyCodes[i], since the static block pairs them by position.
	 */
	public static final int[] smileyIcons = { R.drawable.sms_face1,
			R.drawable.sms_face2, R.drawable.sms_face3, R.drawable.sms_face4,
			R.drawable.sms_face5, R.drawable.sms_face6, R.drawable.sms_face7,
			R.drawable.sms_face8, R.drawable.sms_face9, R.drawable.sms_face10,
			R.drawable.sms_face11, R.drawable.sms_face12, R.drawable.sms_face13,
			R.drawable.sms_face14, R.drawable.sms_face15, R.drawable.sms_face16,
			R.drawable.sms_face17, R.drawable.sms_face18, R.drawable.sms_face19,
			R.drawable.sms_face20, R.drawable.sms_face_delete,
			R.drawable.sms_face21, R.drawable.sms_face22, R.drawable.sms_face23,
			R.drawable.sms_face24, R.drawable.sms_face25, R.drawable.sms_face26,
			R.drawable.sms_face27, R.drawable.sms_face28, R.drawable.sms_face29,
			R.drawable.sms_face30, R.drawable.sms_face31, R.drawable.sms_face32,
			R.drawable.sms_face33, R.drawable.sms_face34, R.drawable.sms_face35,
			R.drawable.sms_face36, R.drawable.sms_face37, R.drawable.sms_face38,
			R.drawable.sms_face39, R.drawable.sms_face40,
			R.drawable.sms_face_delete, R.drawable.sms_face41,
			R.drawable.sms_face42, R.drawable.sms_face43, R.drawable.sms_face44,
			R.drawable.sms_face45, R.drawable.sms_face46, R.drawable.sms_face47,
			R.drawable.sms_face48, R.drawable.sms_face49, R.drawable.sms_face50,
			R.drawable.sms_face51, R.drawable.sms_face52, R.drawable.sms_face53,
			R.drawable.sms_face54, R.drawable.sms_face55, R.drawable.sms_face56,
			R.drawable.sms_face57, };

	/**
	 * Holds 63 entries in three groups of 21, where index 20 of each group is the delete layout;
	 * the third group holds faces 41 to 57 and pads with three 0s before its delete.
	 * faceLayoutsAlt below uses groups of 22 instead: faces 1 to 21, delete, faces 22 to 42,
	 * delete, then faces 43 to 57, six 0s and delete, for 66 entries.
	 */
	public static final int[] faceLayouts = { R.drawable.sms_face1_layout,
			R.drawable.sms_face2_layout, R.drawable.sms_face3_layout,
			R.drawable.sms_face4_layout, R.drawable.sms_face5_layout,
			R.drawable.sms_face6_layout, R.drawable.sms_face7_layout,
			R.drawable.sms_face8_layout, R.drawable.sms_face9_layout,
			R.drawable.sms_face10_layout, R.drawable.sms_face11_layout,
			R.drawable.sms_face12_layout, R.drawable.sms_face13_layout,
			R.drawable.sms_face14_layout, R.drawable.sms_face15_layout,
			R.drawable.sms_face16_layout, R.drawable.sms_face17_layout,
			R.drawable.sms_face18_layout, R.drawable.sms_face19_layout,
			R.drawable.sms_face20_layout, R.drawable.sms_face_delete_layout,
			R.drawable.sms_face21_layout, R.drawable.sms_face22_layout,
			R.drawable.sms_face23_layout, R.drawable.sms_face24_layout,
			R.drawable.sms_face25_layout, R.drawable.sms_face26_layout,
			R.drawable.sms_face27_layout, R.drawable.sms_face28_layout,
			R.drawable.sms_face29_layout, R.drawable.sms_face30_layout,
			R.drawable.sms_face31_layout, R.drawable.sms_face32_layout,
			R.drawable.sms_face33_layout, R.drawable.sms_face34_layout,
			R.drawable.sms_face35_layout, R.drawable.sms_face36_layout,
			R.drawable.sms_face37_layout, R.drawable.sms_face38_layout,
			R.drawable.sms_face39_layout, R.drawable.sms_face40_layout,
			R.drawable.sms_face_delete_layout, R.drawable.sms_face41_layout,
			R.drawable.sms_face42_layout, R.drawable.sms_face43_layout,
			R.drawable.sms_face44_layout, R.drawable.sms_face45_layout,
			R.drawable.sms_face46_layout, R.drawable.sms_face47_layout,
			R.drawable.sms_face48_layout, R.drawable.sms_face49_layout,
			R.drawable.sms_face50_layout, R.drawable.sms_face51_layout,
			R.drawable.sms_face52_layout, R.drawable.sms_face53_layout,
			R.drawable.sms_face54_layout, R.drawable.sms_face55_layout,
			R.drawable.sms_face56_layout, R.drawable.sms_face57_layout, 0, 0, 0,
			R.drawable.sms_face_delete_layout };

	// in another sequence
	public static final int[] faceLayoutsAlt = { R.drawable.sms_face1_layout,
			R.drawable.sms_face2_layout, R.drawable.sms_face3_layout,
			R.drawable.sms_face4_layout, R.drawable.sms_face5_layout,
			R.drawable.sms_face6_layout, R.drawable.sms_face7_layout,
			R.drawable.sms_face8_layout, R.drawable.sms_face9_layout,
			R.drawable.sms_face10_layout, R.drawable.sms_face11_layout,
			R.drawable.sms_face12_layout, R.drawable.sms_face13_layout,
			R.drawable.sms_face14_layout, R.drawable.sms_face15_layout,
			R.drawable.sms_face16_layout, R.drawable.sms_face17_layout,
			R.drawable.sms_face18_layout, R.drawable.sms_face19_layout,
			R.drawable.sms_face20_layout, R.drawable.sms_face21_layout,
			R.drawable.sms_face_delete_layout, R.drawable.sms_face22_layout,
			R.drawable.sms_face23_layout, R.drawable.sms_face24_layout,
			R.drawable.sms_face25_layout, R.drawable.sms_face26_layout,
			R.drawable.sms_face27_layout, R.drawable.sms_face28_layout,
			R.drawable.sms_face29_layout, R.drawable.sms_face30_layout,
			R.drawable.sms_face31_layout, R.drawable.sms_face32_layout,
			R.drawable.sms_face33_layout, R.drawable.sms_face34_layout,
			R.drawable.sms_face35_layout, R.drawable.sms_face36_layout,
			R.drawable.sms_face37_layout, R.drawable.sms_face38_layout,
			R.drawable.sms_face39_layout, R.drawable.sms_face40_layout,
			R.drawable.sms_face41_layout, R.drawable.sms_face42_layout,
			R.drawable.sms_face_delete_layout, R.drawable.sms_face43_layout,
			R.drawable.sms_face44_layout, R.drawable.sms_face45_layout,
			R.drawable.sms_face46_layout, R.drawable.sms_face47_layout,
			R.drawable.sms_face48_layout, R.drawable.sms_face49_layout,
			R.drawable.sms_face50_layout, R.drawable.sms_face51_layout,
			R.drawable.sms_face52_layout, R.drawable.sms_face53_layout,
			R.drawable.sms_face54_layout, R.drawable.sms_face55_layout,
			R.drawable.sms_face56_layout, R.drawable.sms_face57_layout, 0, 0,
			0, 0, 0, 0, R.drawable.sms_face_delete_layout };

	/**
	 * A single backslash character, prepended to each key to form smileyCodes. Entries 20 and 41
	 * of smileyCodes are instead the strings "delete1" and "delete2", placed where smileyIcons has
	 * the delete drawable.
	 */
	private static final String emojiPrex = "\\";

	// escaped codes, index for index with smileyIcons
	public static final String[] smileyCodes = { emojiPrex + "ue415",
			emojiPrex + "ue056",
			emojiPrex + "ue057",
			emojiPrex + "ue414",
			emojiPrex + "ue405",
			emojiPrex + "ue106",
			emojiPrex + "ue418",
			emojiPrex + "ue417",
			emojiPrex + "ue40d",
			emojiPrex + "ue40a",
			emojiPrex + "ue404",
			emojiPrex + "ue105",
			emojiPrex + "ue409",
			emojiPrex + "ue40e",
			emojiPrex + "ue402",
			emojiPrex + "ue108",
			emojiPrex + "ue403",
			emojiPrex + "ue058",
			emojiPrex + "ue407",
			emojiPrex + "ue401",
			"delete" + 1,
			emojiPrex + "ue40f",
			emojiPrex + "ue411",
			emojiPrex + "ue416",
			emojiPrex + "ue05a",
			emojiPrex + "ue419",
			emojiPrex + "ue00e",
			emojiPrex + "ue421",
			emojiPrex + "ue41c",
			emojiPrex + "ue022",
			emojiPrex + "ue023",
			emojiPrex + "ue034",
			emojiPrex + "ue10b",
			emojiPrex + "ue054",
			emojiPrex + "ue306",
			emojiPrex + "ue110",
			emojiPrex + "ue305",
			emojiPrex + "ue04a",
			emojiPrex + "ue04c",
			emojiPrex + "ue04b",
			emojiPrex + "ue048",
			"delete" + 2,
			emojiPrex + "ue045",
			emojiPrex + "ue43f",
			emojiPrex + "ue120",
			emojiPrex + "ue340",
			emojiPrex + "ue34b",
			emojiPrex + "ue046",
			emojiPrex + "ue047",
			emojiPrex + "ue345",
			emojiPrex + "ue348",
			emojiPrex + "ue30f",
			emojiPrex + "ue03c",
			emojiPrex + "ue445",
			emojiPrex + "ue11b",
			emojiPrex + "ue448",
			emojiPrex + "ue329",
			emojiPrex + "ue01d",
			emojiPrex + "ue42e"
	};

	/**
	 * Holds the 57 codes without the prefix and without the two delete placeholders, so positions
	 * shift against smileyCodes after index 19. smileyKeys[20] and smileyCodes[21] hold the same
	 * code, and from smileyKeys[40] on the shift is two.
	 */
	public static final String[] smileyKeys = { "ue415",
			"ue056",
			"ue057",
			"ue414",
			"ue405",
			"ue106",
			"ue418",
			"ue417",
			"ue40d",
			"ue40a",
			"ue404",
			"ue105",
			"ue409",
			"ue40e",
			"ue402",
			"ue108",
			"ue403",
			"ue058",
			"ue407",
			"ue401",
			"ue40f",
			"ue411",
			"ue416",
			"ue05a",
			"ue419",
			"ue00e",
			"ue421",
			"ue41c",
			"ue022",
			"ue023",
			"ue034",
			"ue10b",
			"ue054",
			"ue306",
			"ue110",
			"ue305",
			"ue04a",
			"ue04c",
			"ue04b",
			"ue048",
			"ue045",
			"ue43f",
			"ue120",
			"ue340",
			"ue34b",
			"ue046",
			"ue047",
			"ue345",
			"ue348",
			"ue30f",
			"ue03c",
			"ue445",
			"ue11b",
			"ue448",
			"ue329",
			"ue01d",
			"ue42e"
	};

	/**
	 * Keyed by the full escaped code including the backslash, and sized to smileyCodes.length. It
	 * is public and mutable, and all callers share it.
	 */
	public static HashMap<String, Integer> smileyCodeMap = new HashMap<String, Integer>(
			smileyCodes.length);

	static {
		// Loops over smileyCodes but indexes smileyIcons, so smileyIcons must be at least as long,
		// or class initialisation throws. Both hold 59 entries now.
		for (int i = 0; i < smileyCodes.length; i++) {
			smileyCodeMap.put(smileyCodes[i], smileyIcons[i]);
		}
	}

	public SmileyHelper(Context context) {
		appContext = context.getApplicationContext();

		final Resources res = appContext.getResources();
		smileyTexts = res.getStringArray(R.array.smiley_array);

		// buildPattern reads smileyTexts, so that field must be assigned before this call.
		smileyPattern = buildPattern();
	}

	public static SmileyHelper getInstance() {
		return instance;
	}

	public static void init(Context context) {
		instance = new SmileyHelper(context);
	}

	public static SmileyHelper instance;

	/**
	 * Joins every text into one capturing group of alternatives, each quoted with Pattern.quote so
	 * characters such as ')' match literally. Example: the texts ":)" and ":(" give
	 * "(\Q:)\E|\Q:(\E)". Alternatives are tried in array order, so when one text is a prefix of
	 * another at the same position, the earlier one wins.
	 */
	public final Pattern buildPattern() {
		// Build smiley pattern
		final StringBuilder patternBuilder = new StringBuilder(
				smileyTexts.length * 3);
		patternBuilder.append('(');
		for (final String s : smileyTexts) {
			patternBuilder.append(Pattern.quote(s));
			patternBuilder.append('|');
		}
		// Swaps the trailing '|' for the closing ')'. smileyTexts must be non-empty: with none,
		// the lone '(' becomes ')' and Pattern.compile throws PatternSyntaxException.
		patternBuilder.replace(patternBuilder.length() - 1,
				patternBuilder.length(), ")");

		return Pattern.compile(patternBuilder.toString());
	}
}
