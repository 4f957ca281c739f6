/*
 * Starts and stops a location request made through app.chat.util.LocationHelper. Nothing starts
 * when fine-location permission is denied. When LocaleUtil.isChinaOrNonGooglePlay returns true for
 * the SIM and network country codes, locationBlocked is set instead of creating a request.
 */
package app.location;

import android.app.Activity;

import app.permission.PermissionManager;
import app.util.Logger;
import app.util.locale.LocaleUtil;

public class LocationHelper {
    public final String logTag = "LocationMagic";
    public boolean locationBlocked;
    public app.chat.util.LocationHelper locationRequest;

    public void stopLocation() {
        // Does nothing until startLocation has created a request.
        if (locationRequest != null) {
            locationRequest.stopLocationUpdates();
        }
    }

    public void startLocation(long locationLetter, boolean callInProgress, String simCountryISO, String networkCountryISO, Activity activity) {
        if (PermissionManager.anyPermissionDenied(activity, new String[]{"android.permission.ACCESS_FINE_LOCATION"})) {
            Logger.logInfo(logTag, "no location permission");
            return;
        }

        if (LocaleUtil.isChinaOrNonGooglePlay(simCountryISO, networkCountryISO)) {
            // Nothing in this class clears the flag, so once set it stays set for this helper.
            locationBlocked = true;
        } else {
            // Each successful start replaces the stored request with a new one built from the
            // call's arguments.
            locationRequest = new app.chat.util.LocationHelper(locationLetter, callInProgress);
            locationRequest.requestLocation(activity);
        }
    }

    public void stopLocationIfNotBlocked() {
        if (!locationBlocked && locationRequest != null) {
            locationRequest.stopLocationUpdates();
        }
    }
}
