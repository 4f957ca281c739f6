/*
 * Holds static scaling for an 800×480 landscape design, plus a text line counter. init must run
 * before scale, offsetX, offsetY or paddingPx are read. It fits the design into the screen keeping
 * its aspect ratio and centres it along the axis with spare room. countLines estimates how many
 * lines a string needs at a given pixel width. It keeps latin words whole and counts each
 * recognised six-character emoticon code at a fixed width.
 */
package app.chat.util;

import android.app.Activity;
import android.graphics.Paint;
import android.util.DisplayMetrics;

public class ScreenScale {

    /**
     * Fit factor set by init, the smaller of the two screen-to-design ratios. It stays 0 until
     * init runs.
     */
    public static float scale;

    /**
     * Pixel offsets that centre the scaled design on the axis that has room left over.
     */
    public static float offsetX = 0.0f;
    public static float offsetY = 0.0f;

    public static int designWidth = 800;
    public static int designHeight = 480;
    public static int paddingPx = 0;

    /**
     * For example, a 1080×2340 display is treated as 2340×1080. heightScale is 2.25 and widthScale
     * is 2.925, so scale is 2.25 and offsetX is round((2340 − 1800) / 2) = 270. offsetY is 0 and
     * paddingPx is round(47.25) = 47.
     */
    public static void init(Activity activity) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int height = outMetrics.heightPixels;
        int width = outMetrics.widthPixels;
        // width becomes the longer side
        if (height >= width) {
            int swap = width;
            width = height;
            height = swap;
        }

        float heightScale = (float) height / 480.0f;
        float widthScale = (float) width / 800.0f;

        scale = Math.min(heightScale, widthScale);

        if (heightScale != widthScale) {
            if (scale == heightScale) {
                offsetY = 0.0f;
                offsetX = Math.round((width - (scale * 800.0f)) / 2.0f);
            } else {
                offsetY = Math.round((height - (scale * 480.0f)) / 2.0f);
                offsetX = 0.0f;
            }
        }

        paddingPx = Math.round(scale * 21f);

    }

    /**
     * Converts a design-space x value by its ratio to designWidth times dp. For example, 400 with
     * dp 1080 gives 540.
     */
    public static int scaleWidth(float origin_px_fromXml, int dp) {
        return Math.round(origin_px_fromXml / (float)designWidth * dp);
    }

    /**
     * Converts a design-space y value the same way against designHeight. For example, 120 with dp
     * 1080 gives 270.
     */
    public static int scaleHeight(float origin_px_fromXml, int dp) {
        return Math.round(origin_px_fromXml / (float)designHeight * dp);
    }

    /**
     * Simulates filling lines, with fixedWidth as the width used on the current line. Each
     * character adds its measured width, or twoEmoticonWidth for a recognised emoticon code. A new
     * line starts on '\n' or when the next item doesn't fit.
     */
    public static int countLines(String string, float twoEmoticonWidth, Paint paint, int width) {
        char[] chars = string.toCharArray();
        int lines = 1;

        int init = 0;
        StringBuffer sb2 = new StringBuffer();
        int nextWordPos = 0;
        float fixedWidth = 0.0f;

        while (init < chars.length) {
            sb2.append(chars[init]);

            // at the start of a latin word, wrap before it if the whole word does not fit
            if (isLatinLetter(chars[init])
                    && (init > nextWordPos || init == 0)) {

                // nextWordPos points just past the last word scanned, so letters inside that word
                // skip this look-ahead.
                float firstLetterWidth = paint.measureText(chars, init, 1);

                float keyWordWidth = 0.0f;
                for (int pos = init + 1; pos < chars.length; pos++) {
                    nextWordPos = pos;
                    char ch = chars[pos];
                    if (isPunctuationSpace(ch) || !isLatinLetter(ch)) {
                        break;
                    }

                    keyWordWidth = keyWordWidth
                            + paint.measureText(chars, pos, 1);

                    float remainder = width - (keyWordWidth + firstLetterWidth + fixedWidth);
                    // Wraps when the space left after the word would be less than one letter's
                    // width. At index 0 nothing precedes the word, so no extra line is counted.
                    if (remainder < firstLetterWidth) {
                        sb2.append('\n');
                        if (init != 0) {
                            lines++;
                        }
                        // Moves nextWordPos to the end of the word, so its remaining letters don't
                        // run the look-ahead again.
                        for (int b = pos + 1; b < chars.length; b++) {
                            if (isPunctuationSpace(chars[b]) || !isLatinLetter(chars[b])) {
                                nextWordPos = b;
                                break;
                            }
                            if (b == chars.length - 1) {
                                nextWordPos = chars.length;
                            }
                        }
                        fixedWidth = 0;
                        break;
                    }
                }
            }

            boolean isEmoticonStr = false;
            // A backslash with at least five more characters after it is checked against
            // SmileyHelper.smileyKeys. A match is measured as one item and its six characters are
            // skipped together.
            if (chars[init] == '\\' && init+5 < chars.length) {
                StringBuffer stringBuffer = new StringBuffer();
                for (int i = 1; i < 6; i++) {
                    stringBuffer.append(chars[init + i]);
                }
                String[] allSmileys = SmileyHelper.smileyKeys;
                for (String smiley : allSmileys) {
                    if (smiley.equals(stringBuffer.toString())) {
                        isEmoticonStr = true;
                        break;
                    }
                }
            }

            float riseWidth = (isEmoticonStr) ? twoEmoticonWidth : paint.measureText(chars, init,1);

            // A newline counts a line and resets the used width without adding any width of its
            // own.
            if(chars[init] == '\n') {
                lines++;
                init = init + 1;
                fixedWidth = 0;
                continue;
            }

            // An item that doesn't fit starts a new line, and its width becomes the first amount
            // on that line below.
            if (width - fixedWidth < riseWidth){
                lines++;
                fixedWidth = 0;
            }

            if (isEmoticonStr) {
                init = init + 6;
            } else {
                init = init + 1;
            }

            fixedWidth = fixedWidth + riseWidth ;

        }
        return lines;
    }

    /**
     * Only ASCII a–z and A–Z count, so digits, accented letters and other scripts end a word.
     */
    public static boolean isLatinLetter(char a) {
        return (a >= 'a' && a <= 'z') || (a >= 'A' && a <= 'Z');
    }

    public static boolean isPunctuationSpace(char a) {
        return a == '.'
                || a == ','
                || a == ' '
                || a == '!'
                || a == ':';
    }

}
