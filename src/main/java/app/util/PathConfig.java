/*
 * Holds one process-wide, mutable base path that stays null until a caller assigns it.
 */
package app.util;

public class PathConfig {

	public static String basePath;

}
