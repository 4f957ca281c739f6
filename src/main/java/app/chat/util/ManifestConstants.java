package app.chat.util;

/**
 * Names of the manifest files that describe backed-up data (a ".dat" file is described by its
 * ".manifest", see LocalFileSync).
 */
public class ManifestConstants {
    public static final String MANIFEST_SUFFIX = ".manifest";
}
