/*
 * Opens the news list screen, but only when isExcmnPackage passes and KexinUserTable has at least
 * one row.
 */
package lockscreen;

import android.content.Context;
import android.content.Intent;

import app.telvivex.db.KexinUserTable;
import app.util.AppInstallUtil;

import ws.cysano.im.ui.cmn.RssNewsListActivity;

public class RssLauncher {

  /**
   * Returns null when the conditions fail, so callers must check.
   */
  public static Intent buildLaunchIntent(Context context) {
    int userCount = KexinUserTable.countAll(context);

    if (AppInstallUtil.isExcmnPackage(context) && userCount > 0) {
      Intent intent = new Intent(context, RssNewsListActivity.class);
      // NEW_TASK lets the intent be started from a non-Activity context.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      return intent;
    }

    return null;
  }

  public static void launchNewsList(Context context) {
    int userCount = KexinUserTable.countAll(context);

    if (AppInstallUtil.isExcmnPackage(context) && userCount > 0) {
      Intent intent = new Intent(context, RssNewsListActivity.class);
      // This intent has no NEW_TASK flag, so the context should be an Activity.
      context.startActivity(intent);
    }
  }
}
