package ws.cysano.im.ui.security.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A top tab of the security pages: the name of the feature the page at its position shows
 * (same order as SecurityItemFragment), highlighted while its tab is selected.
 */
public class SecurityTabItemView extends TextView {

    public static final String[] TITLES = { "Intruder Detection", "Secure Cloud", "Mask Screen",
            "Mutiple Password", "Smart Lockout", "Magical Notification", "Call Screen" };

    public int position;

    public SecurityTabItemView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        setTextColor(new ColorStateList(new int[][] { { android.R.attr.state_selected }, {} },
                new int[] { Color.WHITE, Color.GRAY }));
    }

    public SecurityTabItemView bindPosition(int position) {
        this.position = position;
        setText(position >= 0 && position < TITLES.length ? TITLES[position] : "");
        return this;
    }
}
