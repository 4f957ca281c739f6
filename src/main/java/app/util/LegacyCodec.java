package app.util;

/**
 * The spelling for devices before Android 4.0; the same rules as ModernCodec, which this class
 * hands the work to.
 */
public class LegacyCodec {

    public static String toPinyin(String text) {
        return ModernCodec.toPinyin(text);
    }

    public static String encode(String text) {
        return ModernCodec.encode(text);
    }

    public static String encodeAlternate(String text) {
        return ModernCodec.encodeAlternate(text);
    }

    /** logs the spellings of a name (test screen) */
    public static void log(String text) {
        Logger.logInfo("LegacyCodec", text + " -> " + encode(text) + " / " + encodeAlternate(text));
    }
}
