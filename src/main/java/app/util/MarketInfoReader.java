/*
 * Reads a market name that was written into the APK's ZIP comment, and caches the first result for
 * the process. The APK path is found by reflection on an Android Context, so no Android type is
 * needed at compile time. The comment is located from the end of the file, where a fixed MAGIC
 * trailer must follow a little-endian length and the comment bytes. Failures are recorded in
 * MarketInfo.error, and the caller's default is used when no market is read.
 */
package app.util;

import java.io.DataInput;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 *  Utility for getting APP installed market info from the apk comment field
 */
public class MarketInfoReader {

    /**
     * Null until the first readMarketOrDefault call. After that it never changes, even if a later
     * call passes a different default.
     */
    private static String marketName = null;

    public static final class MarketInfo {
        public final String market;
        public final Exception error;

        MarketInfo(String marketName, Exception error) {
            this.market = marketName;
            this.error = error;
        }

        @Override
        public String toString() {
            return "MarketInfo{" +
                    "market='" + market + '\'' +
                    ", error=" + error +
                    '}';
        }
    }

    public static String readMarket(Object context) {
        // Uses an empty string as the default.
        return readMarketOrDefault(context, "");
    }

    public static synchronized String readMarketOrDefault(Object context, String defaultValue) {
        // Synchronized, so concurrent first calls read the file once. A failed read caches the
        // default, so later calls don't retry.
        if (marketName == null) {
            MarketInfo marketInfo = loadMarketInfo(context, defaultValue);
            marketName = marketInfo.market;
        }
        return marketName;
    }

    public static MarketInfo loadMarketInfo(Object context, String defaultValue) {
        String market = null;
        Exception error = null;
        try {
            String sourceDir = ApkZipReader.getApkPath(context);
            File apkFile = new File(sourceDir);
            market = ApkZipReader.readZipComment(apkFile);
        } catch (Exception e) {
            // Any failure, such as a missing file or absent magic, is recorded here instead of
            // being thrown.
            error = e;
        }
        if (market == null) {
            market = defaultValue;
        }
        return new MarketInfo(market, error);
    }

    private static class ApkZipReader {

        /**
         * Must match the last MAGIC.length bytes of the APK exactly.
         */
        private static final byte[] MAGIC = {0x21, 'Z', 'X', 'K', 0x21};

        public static String getApkPath(Object context) throws
                ClassNotFoundException,
                IllegalAccessException,
                NoSuchFieldException,
                NoSuchMethodException,
                InvocationTargetException {
            return findApkPath(context);
        }

        /**
         * <code>
         * context.getApplicationInfo().sourceDir
         * o
         * context.getApplicationInfo().publicSourceDir
         * o
         * context.getPackageCodePath()
         * </code>
         */
        public static String findApkPath(Object context)
                throws ClassNotFoundException,
                NoSuchMethodException,
                InvocationTargetException,
                IllegalAccessException,
                NoSuchFieldException {
            // Classes are looked up by name, so this compiles without Android on the classpath.
            Class<?> androidContext = Class.forName("android.content.Context");
            Class<?> androidApplicationInfo = Class.forName("android.content.pm.ApplicationInfo");

            Object applicationInfo =
                    androidContext
                            .getMethod("getApplicationInfo")
                            .invoke(context);

            String sourceDir =
                    (String) androidApplicationInfo
                            .getField("sourceDir")
                            .get(applicationInfo);

            // Falls back to publicSourceDir, then to getPackageCodePath, when sourceDir is null.
            if (sourceDir == null) {
                sourceDir = (String) androidApplicationInfo
                        .getField("publicSourceDir")
                        .get(applicationInfo);
            }
            if (sourceDir == null) {
                sourceDir = (String) androidContext
                        .getMethod("getPackageCodePath")
                        .invoke(context);
            }
            return sourceDir;

        }

        private static boolean isZipEndMagic(byte[] bytes) {
            // A length mismatch fails before any byte is compared.
            if (bytes.length != MAGIC.length) {
                return false;
            }
            for (int i = 0; i < MAGIC.length; i++) {
                if (bytes[i] != MAGIC[i]) {
                    return false;
                }
            }
            return true;
        }

        public static String readZipComment(File apkFile) throws IOException {
            return readZipCommentFile(apkFile);
        }

        private static short readLittleEndianShort(DataInput dataInput) throws IOException {
            byte[] bytes = new byte[2];
            dataInput.readFully(bytes);
            // Bytes 0x0C 0x00 give 12.
            return ByteBuffer.wrap(bytes)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .getShort(0);
        }

        private static String readZipCommentFile(File apkFile) throws IOException {
            RandomAccessFile accessFile = null;
            try {
                accessFile = new RandomAccessFile(apkFile, "r");

                long flen = accessFile.length();

                // For a 1000-byte file with a 12-byte comment, the magic sits at 995 to 999, the
                // length at 993 to 994, and the comment at 981 to 992.
                final long min = flen - MAGIC.length;
                byte[] magic = new byte[MAGIC.length];
                accessFile.seek(min);
                accessFile.readFully(magic);
                if (!isZipEndMagic(magic)) {
                    throw new ZipCommentException("Zip comment magic bytes not found");
                }

                final long lenPos = min - 2L;
                accessFile.seek(lenPos);
                //uint16
                short commentLength = readLittleEndianShort(accessFile);
                // The length is read as a signed short, so only values from 1 to 32767 pass. Zero
                // means the comment is empty.
                if (commentLength <= 0) {
                    throw new ZipCommentException("Zip comment content not found");
                }
                final long startPos = lenPos - commentLength;
                accessFile.seek(startPos);
                byte[] bytes = new byte[commentLength];
                accessFile.readFully(bytes);
                // The comment bytes are decoded as UTF-8.
                return new String(bytes, "UTF-8");
            } finally {
                // The file is closed on both success and exception.
                if (accessFile != null) accessFile.close();
            }
        }
    }

    /**
     * Extends IOException so it passes through readZipComment's throws clause and ends up in
     * MarketInfo.error.
     */
    private static class ZipCommentException extends IOException {
        private ZipCommentException(String detailMessage) {
            super(detailMessage);
        }
    }
}
