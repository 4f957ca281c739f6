package app.ui.values;

import android.content.Context;

import app.notification.push.AddressFormatter;

/**
 * The value KexinApp keeps in its ValueHolder at start: the app's version name.
 */
public class ValueSource {
    public static String from(Context context) {
        return AddressFormatter.getVersionName(context);
    }
}
