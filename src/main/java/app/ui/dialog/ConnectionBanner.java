/*
 * Shows, switches and hides a disconnect banner (the view with id disconnect_layout) inside an
 * Activity or any ViewGroup. The show and check methods decide from
 * NetworkManager.getNetworkStatus() or from a shared flag. They then call the update methods,
 * which find the banner's two children and pass them to applyDisconnectState; that method shows
 * either the disconnected item or the connecting item. KexinApp.getInstance().permissionRequested
 * is the shared state: it is set to true when the banner is made visible and back to false when it
 * is hidden, and checkDisconnect reads it to re-show the banner on another screen.
 * scheduleManualConnectDelay is separate and only arms a delayed in-package broadcast.
 */
package app.ui.dialog;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.call.intercept.NetworkManager;
import app.session.UserSession;
import app.util.TelviVexUtil;

import java.util.Calendar;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.others.NetworkUnavailableActivity;

public class ConnectionBanner {

    public ConnectionBanner() {
    }


    /**
     * A status of 1 hides the banner. Any other status shows the disconnected item only when
     * animation is true; when it is false the banner is left as it is.
     */
    public static void showDisconnect(final Activity activtiy, boolean animation) {
        if (1 == NetworkManager.getNetworkStatus()) {
            hideDisconnect(activtiy);
        } else if (animation) {
            updateDisconnectState(activtiy, true);
        }

    }

    /**
     * Same decision as showDisconnect, applied to a banner found inside group instead of an
     * activity.
     */
    public static void showDisconnectInGroup(final ViewGroup group, boolean animation) {
        if (1 == NetworkManager.getNetworkStatus()) {
            hideDisconnectInGroup(group);
        } else if (animation) {
            updateDisconnectStateInGroup(group, true);
        }

    }


    /**
     * check disconnect
     *
     * @param currentActivity
     */
    public static void checkDisconnect(final Activity currentActivity) {
        // All three must hold: the flag set when a banner was last shown, no verified number in
        // the session, and a non-null activity.
        if (KexinApp.getInstance().permissionRequested && !UserSession.getInstance().hasVerifiedNumber
                && currentActivity != null) {

            final LinearLayout linearLayout = (LinearLayout) currentActivity
                    .findViewById(R.id.disconnect_layout);
            if (linearLayout != null) {
                // Only a hidden banner is switched to the disconnected item, so a visible banner
                // keeps whichever item it already shows.
                if (linearLayout.getVisibility() == View.GONE) {
                    updateDisconnectState(currentActivity, true);
                }
            }
        }
    }

    /**
     * hide disconnect banner
     *
     * @param currentActivity
     */
    public static void hideDisconnect(final Activity currentActivity) {
        if (currentActivity != null) {
            final LinearLayout linearLayout = (LinearLayout) currentActivity
                    .findViewById(R.id.disconnect_layout);
            if (linearLayout != null) {
                linearLayout.setVisibility(View.GONE);
                // Clearing the flag stops checkDisconnect from re-showing the banner on later
                // screens; it is cleared only when a banner was actually found.
                KexinApp.getInstance().permissionRequested = false;
            }
        }
    }

    /**
     * hide disconnect banner
     *
     * @param group
     */
    public static void hideDisconnectInGroup(final ViewGroup group) {
        if (group != null) {
            final LinearLayout linearLayout = (LinearLayout) group
                    .findViewById(R.id.disconnect_layout);
            if (linearLayout != null) {
                linearLayout.setVisibility(View.GONE);
                KexinApp.getInstance().permissionRequested = false;
            }
        }
    }


    /**
     * schedule manual connect delay, check result
     */
    public static void scheduleManualConnectDelay() {
        final Application application = KexinApp.getInstance();
        final Intent manualConnectDelayResultIntent = new Intent(
                "action_manual_connect_delay_result");
        // Restricting the intent to this app's package keeps the broadcast from reaching receivers
        // in other apps.
        manualConnectDelayResultIntent.setPackage(application
                .getPackageName());
        final PendingIntent pendIntent = TelviVexUtil
                .getBroadcastPendingIntent(application, 0,
                        manualConnectDelayResultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        // set alarm
        final Calendar calendar = Calendar.getInstance();
        // The trigger time is now plus 3000 ms, so a call at 10000 ms schedules 13000 ms; the
        // Calendar only carries this value to the alarm.
        final long delayTime = System.currentTimeMillis()
                + 3000L;
        calendar.setTimeInMillis(delayTime);
        AlarmManager alarmManager = (AlarmManager) application
                .getSystemService(Context.ALARM_SERVICE);
        // AlarmManager.RTC fires at wall-clock time without waking a sleeping device, so the
        // broadcast can arrive later than three seconds.
        alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(),
                pendIntent);
    }

    /**
     * update disconnect banner
     *
     * @param currentActivity
     */
    public static void updateDisconnectState(final Activity currentActivity, boolean showAnimation) {
        // A null activity, or one without the banner, makes this a no-op.
        if (currentActivity != null) {
            final LinearLayout linearLayout = (LinearLayout) currentActivity
                    .findViewById(R.id.disconnect_layout);
            if (linearLayout != null) {
                final RelativeLayout disconnectItemLayout = (RelativeLayout) linearLayout
                        .findViewById(R.id.disconnect_item_layout);
                final RelativeLayout connectingLayout = (RelativeLayout) linearLayout
                        .findViewById(R.id.connecting_layout);
                // The children may be null; applyDisconnectState checks each one before use.
                applyDisconnectState(disconnectItemLayout, connectingLayout, linearLayout, showAnimation);
            }
        }
    }

    /**
     * update disconnect banner
     *
     * @param group
     */
    public static void updateDisconnectStateInGroup(final ViewGroup group, boolean showAnimation) {
        // A null group, or one without the banner, makes this a no-op; otherwise the same children
        // are passed on as for an activity.
        if (group != null) {
            final LinearLayout linearLayout = (LinearLayout) group
                    .findViewById(R.id.disconnect_layout);
            if (linearLayout != null) {
                final RelativeLayout disconnectItemLayout = (RelativeLayout) linearLayout
                        .findViewById(R.id.disconnect_item_layout);
                final RelativeLayout connectingLayout = (RelativeLayout) linearLayout
                        .findViewById(R.id.connecting_layout);
                applyDisconnectState(disconnectItemLayout, connectingLayout, linearLayout, showAnimation);
            }
        }
    }

    /**
     * showAnimation selects the target: true shows the disconnected item with a click action,
     * false shows the connecting item with no click action. linearLayout must be non-null, because
     * both branches read its visibility; the update methods ensure this. If the chosen target
     * child is null, nothing changes.
     */
    public static void applyDisconnectState(final RelativeLayout disconnectItemLayout, final RelativeLayout connectingLayout,
                                             final LinearLayout linearLayout, boolean showAnimation) {
        if (showAnimation) {
            if (disconnectItemLayout != null) {
                // Acts only when the target item or the banner is hidden, so repeated calls neither
                // reassign the listener nor reset visibility.
                if (disconnectItemLayout.getVisibility() == View.GONE
                        || linearLayout.getVisibility() == View.GONE) {
                    // update state
                    linearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Application application = KexinApp.getInstance();
                            // The activity is started from the Application context rather than an
                            // Activity, so FLAG_ACTIVITY_NEW_TASK is required for startActivity to
                            // work.
                            Intent intent = new Intent(application, NetworkUnavailableActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            application.startActivity(intent);
                        }
                    });

                    linearLayout.setVisibility(View.VISIBLE);
                    disconnectItemLayout.setVisibility(View.VISIBLE);

                    if (connectingLayout != null) {
                        connectingLayout.setVisibility(View.GONE);
                    }

                    // Marks the banner as shown, which checkDisconnect later reads.
                    KexinApp.getInstance().permissionRequested = true;
                }
            }
        } else {
            if (connectingLayout != null) {
                if (connectingLayout.getVisibility() == View.GONE
                        || linearLayout.getVisibility() == View.GONE) {
                    // update state
                    linearLayout.setOnClickListener(null);
                    linearLayout.setVisibility(View.VISIBLE);
                    if (disconnectItemLayout != null) {
                        disconnectItemLayout.setVisibility(View.GONE);
                    }
                    connectingLayout.setVisibility(View.VISIBLE);
                    KexinApp.getInstance().permissionRequested = true;
                }
            }
        }
    }
}
