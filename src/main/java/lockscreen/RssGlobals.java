/*
 * Process-wide static state: an enable flag and the last URL.
 */
package lockscreen;

public class RssGlobals {

  public static boolean enabled = false;

  public static String lastUrl = "";

}
