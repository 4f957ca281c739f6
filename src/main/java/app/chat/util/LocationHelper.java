/*
 * Looks up the device position once and writes it onto a stored login log record. requestLocation
 * gives up without a user session or fine-location permission. Otherwise it registers
 * LocationUpdateListener on the network provider, or on GPS when network is disabled, and uses
 * that provider's last known fix at once when one exists. Either the cached fix or the listener's
 * first fix reaches saveLocation, which stores a Point2 in the success or failed login store
 * chosen by loginSucceeded, keyed by logId. requestLocation sets locationManager and listener, and
 * stopLocationUpdates reads them to unregister the listener after a fix.
 */
package app.chat.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import app.geometry.Point2;
import app.permission.PermissionManager;
import app.telvivex.db.FailedLoginStore;
import app.telvivex.db.SuccessLoginStore;
import app.session.UserSession;
import app.util.Logger;

public class LocationHelper {

	public LocationManager locationManager;
	public LocationUpdateListener listener;
	public String latitude;
	public String longitude;
	/**
	 * -1 means there is no log record, and saveLocation then writes nothing.
	 */
	public long logId = -1;
	public boolean loginSucceeded = false;
	public static String TAG = "LocationHelper";
	public Point2 location = null;

	public LocationHelper(long logId, boolean loginSucceeded) {
		this.logId = logId;
		this.loginSucceeded = loginSucceeded;
	}

	public void requestLocation(Activity activity) {
		String locationProvider;
		Logger.logInfo(TAG, "getCurrentLocation!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		// if have no kexindata,do nothing
		if (UserSession.getInstance() == null) {
			Logger.logInfo(TAG, "kexinData null!");
			return;
		}

		String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
		// Both provider requests need fine location, so the method returns before touching
		// LocationManager when it is denied.
		if (PermissionManager.anyPermissionDenied(activity, permissions)){
			Logger.logInfo(TAG, "no location permission");
			return;
		}

		// Replaces any earlier listener, so stopLocationUpdates only removes the one created by
		// the latest call.
		listener = new LocationUpdateListener();
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Location lastLocation = null;
		try {

			if (locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				locationProvider = LocationManager.NETWORK_PROVIDER;
				Logger.logInfo(TAG, "NETWORK_PROVIDER  enable");

				// Zero minimum time and distance ask for every update, and the listener
				// unregisters itself after the first one.
				locationManager.requestLocationUpdates(locationProvider, 0, 0, listener);
				lastLocation = locationManager.getLastKnownLocation(locationProvider);
				if (lastLocation != null) {

					latitude = String.valueOf(lastLocation.getLatitude());
					longitude = String.valueOf(lastLocation.getLongitude());
					Logger.logInfo(TAG, "NETWORK_PROVIDER LastKnown Location: " + "Lat: " + lastLocation.getLatitude() + " Lng: " + lastLocation.getLongitude());
						// With a cached fix, updates are removed right away and that fix is what
						// gets stored.
						stopLocationUpdates();
						 saveLocation(lastLocation);

				}
			} else if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				locationProvider = LocationManager.GPS_PROVIDER;
				Logger.logInfo(TAG, "NETWORK_PROVIDER  unable,GPS_PROVIDER enable");
				locationManager.requestLocationUpdates(locationProvider, 0, 0, listener);

					lastLocation = locationManager.getLastKnownLocation(locationProvider);
					if (lastLocation != null) {
						latitude = String.valueOf(lastLocation.getLatitude());
						longitude = String.valueOf(lastLocation.getLongitude());
						Logger.logInfo(TAG, "GPS_PROVIDER LastKnown Location: " + "Lat: " + lastLocation.getLatitude() + " Lng: " + lastLocation.getLongitude());

						stopLocationUpdates();
						saveLocation(lastLocation);

					}

			} else {
				Logger.logInfo(TAG, "NETWORK_PROVIDER  unable,GPS_PROVIDER  unable");
			}

		} catch (Throwable t) {
			// Any error from the provider calls lands here. Updates are removed only when a cached
			// fix was already read; otherwise the listener stays registered.
			Logger.logInfo(TAG, "exception = " + t.getLocalizedMessage());
			if (lastLocation != null) {
				stopLocationUpdates();
			}
		}
	}

	public void stopLocationUpdates() {
		if (locationManager != null && listener != null) {
			locationManager.removeUpdates(listener);
		}
	}

	/**
	 * Point2 takes longitude before latitude. With logId -1 even the location field is left
	 * unchanged.
	 */
	public final void saveLocation(Location location) {
		if (-1 == logId) {
			return;
		}

		this.location = new Point2(location.getLongitude(), location.getLatitude());
		if (loginSucceeded) {
			Logger.logInfo(TAG, "update db LoginSuccessLogTable location id=" + logId);
			SuccessLoginStore.updateSuccessLoginLocation(this.location, logId);
		}else {
			Logger.logInfo(TAG, "update db LoginFailedLogTable location id=" + logId);
			FailedLoginStore.updateFailedLoginLocation(this.location, logId);
		}
	}

	/**
	 * Non-static so it can set the outer latitude and longitude and call stopLocationUpdates.
	 */
	public class LocationUpdateListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			// Null fixes are ignored; a non-null one is saved and then updates stop.
			if (location != null) {
				latitude = String.valueOf(location.getLatitude());
				longitude = String.valueOf(location.getLongitude());
				Logger.logInfo(TAG, "sign in Location changed : " + "Lat: " + location.getLatitude() + " Lng: " + location.getLongitude());
				handleLocation(LocationHelper.this,location);
				stopLocationUpdates();
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	public static void handleLocation(LocationHelper helper, Location location){
		helper.saveLocation(location);
	}
}
