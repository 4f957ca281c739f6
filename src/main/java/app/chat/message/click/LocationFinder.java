/*
 * Gets the device location and turns it into a stored map thumbnail. startLocating registers
 * network updates through requestUpdates, shows the dialog and posts handler message 18 after 5
 * seconds. The listener posts 18 sooner whenever a fix arrives while the dialog is showing. locate
 * then takes the newest fix, or the last known GPS or network fix, or fixed default coordinates.
 * downloadMap turns those coordinates into a static-map URL, fetches the image and passes the
 * bytes to LocalCrypto.encryptThumb under a timestamped .dat path. requestUpdates must run before
 * locate when no fix has arrived, because getLastKnownLocation uses the locationManager it sets.
 */
package app.chat.message.click;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;

import app.config2.StoragePaths;
import app.crypto2.LocalCrypto;
import app.util.LoadingDialog;
import app.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 位置定位工具：用于获取当前位置、下载地图缩略图、保存地图图片并更新 UI。
 */
public class LocationFinder {
    public Activity activity;
    public LoadingDialog progressDialog = null;
    /**
     * Coordinates written by locate and read by buildMapUrl.
     */
    public double latitude;
    public double longitude;
    public LocationManager locationManager;
    public String mapUrl;
    public int zoomLevel = 13;
    /**
     * Newest fix, set by the listener or by getLastKnownLocation. locate skips the last-known
     * lookup once this is non-null.
     */
    public Location lastLocation;
    public Handler handler;
    public String filePath;

    /**
     * The dialog and handler must be non-null, because startLocating and the listener use both
     * without checks.
     */
    public LocationFinder(Activity act, Handler uiHandler, LoadingDialog dialog) {
        this.activity = act;
        this.handler = uiHandler;
        this.progressDialog = dialog;
    }

    //define how location change will be handle
    public final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                lastLocation = location;
                Logger.logInfo("log", "Location changed : Lat: " + location.getLatitude() + " Lng: " + location.getLongitude());
                // Posts only while the dialog is showing. A pending 18, including the 5-second
                // fallback, is removed first, so the handler gets the message now instead of
                // twice.
                if (progressDialog.isShowing()) {
                    // notify the handler that the location is ready
                    if (handler.hasMessages(18)) {
                        handler.removeMessages(18);
                    }
                    handler.sendEmptyMessage(18);
                }
            }
        }

        //triggered after the status change(idle, out_of_service, ...)
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            switch (status) {
                case LocationProvider.AVAILABLE:
                    System.out.println("Network location available again\n");
                    break;
                case LocationProvider.OUT_OF_SERVICE:
                    System.out.println("Network location out of service\n");
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    System.out.println("Network location temporarily unavailable\n");
                    break;
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * For example, latitude 31.5 and longitude 118.25 give
     * center=31.5,118.25&zoom=13&size=180x100&markers=color:red%7C31.5,118.25&sensor=false. %7C is
     * the URL-encoded '|' separator.
     */
    public final void buildMapUrl() {
        // 根据经纬度参数，组成一个静态地图的URL
        StringBuffer sb = new StringBuffer();
        sb.append(latitude).append(",").append(longitude);
        StringBuffer url = new StringBuffer();
        url.append("http://maps.googleapis.com/maps/api/staticmap?center=");
        url.append(sb)
                .append("&zoom=").append(13)
                .append("&size=" + 180 + "x" + 100)
                .append("&markers=color:red%7C")
                .append(sb)
                .append("&sensor=false");
        this.mapUrl = url.toString();
    }

    /**
     * Names the file after the current time to the second, so two calls within the same second
     * produce the same path. The name is appended directly to StoragePaths.mapThumbnailPath, so
     * that value needs a trailing separator. The directory is created if it is missing.
     */
    public final void createFilePath() {
        StringBuffer path = new StringBuffer();
        path.append(StoragePaths.mapThumbnailPath);
        String name = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date()) + ".dat";
        File dirTest = new File(path.toString());
        if (!dirTest.exists()) {
            dirTest.mkdirs();
        }
        File directory = new File(path.toString(), name);
        this.filePath = path.append(name).toString();
    }

    //create the criteria that are offered by the manager
    public final Criteria createCriteria() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return criteria;
    }

    //update the values for latitude and longitude accordingly
    public final void updateCoordinates(Location location) {
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }

    /**
     * Falls back to the last-known fix when no update has arrived, and to the constant coordinates
     * below when there is none either.
     */
    public void locate() {
        if (lastLocation == null) {
            getLastKnownLocation(activity);
        }

        Location location = lastLocation;
        if (location != null) {
            updateCoordinates(location);
        } else {
            // 定位失败,使用默认的经纬度信息
            latitude = 31.9781161;
            longitude = 118.7567787;
        }
    }

    /**
     * Any exception from the fetch or from encryption is printed and turned into false. filePath
     * may already point at a file that was never written.
     */
    public boolean downloadMap(int encryptType) {
        buildMapUrl();

        try {
            downloadAndSave(encryptType);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    // 获取最后记录的位置
    // last location
    public final Location getLastKnownLocation(Context context) {
        // Prefers the last GPS fix and falls back to the network provider. locationManager must
        // already be set by requestUpdates.
        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (lastLocation == null) {
            lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return lastLocation;
    }

    /**
     * The delayed 18 fires after 5 seconds and ensures the handler is notified even without a fix.
     */
    public void startLocating() {
        requestUpdates();
        progressDialog.show();

        //after 5 sec notify the handler even if the location has not changed
        handler.sendEmptyMessageDelayed(18, 5000);
    }

    /**
     * Copies the stream in 1 KB chunks until read returns -1, then closes it.
     */
    public final byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int read = 0;
        while ((read = in.read(buf)) != -1) {
            bos.write(buf, 0, read);
        }
        in.close();
        byte[] result = bos.toByteArray();
        return result;
    }

    // 开始定位，请求位置更新
    public final void requestUpdates() {
        // The provider checks only log. The best provider is logged but not used. Updates are
        // registered with the network provider every 500 ms with no minimum distance.
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Logger.logInfo("LocationManager.GPS_PROVIDER", "LocationManager.GPS_PROVIDER is not useful");
        }
        if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Logger.logInfo("LocationManager.NETWORK_PROVIDER", "LocationManager.NETWORK_PROVIDER is not useful");
        }
        String locationProvider = locationManager.getBestProvider(createCriteria(), true);
        Logger.logInfo("requestLocationUpdates provider", "provider = " + locationProvider);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, locationListener);
    }

    // 定位完成，移除更新回调
    public void stopLocating() {
        // Guards against a call before requestUpdates has set the manager.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * The connect timeout is 5 seconds. An HTTP error makes getInputStream throw IOException,
     * which downloadMap reports as false.
     */
    public final void downloadAndSave(int encryptType) throws IOException {
        createFilePath();
        URL url = new URL(mapUrl);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("GET");
        urlConnection.setConnectTimeout(5000);
        final byte[] imageBytes;
        try {
            InputStream input = urlConnection.getInputStream();
            try {
                imageBytes = readAll(input);
            } finally {
                input.close();
            }
        } finally {
            urlConnection.disconnect();
        }

        LocalCrypto localCrypto = new LocalCrypto();
        // Writes the fetched bytes in encrypted form to the path chosen by createFilePath.
        localCrypto.encryptThumb(imageBytes, filePath, encryptType);
    }
}
